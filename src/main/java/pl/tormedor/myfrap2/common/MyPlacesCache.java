/*
 * Stores saved places in SQLite, one row per place, holding the name, a JSON definition, an
 * optional PNG thumbnail and the owner email. Writers serialize the center lat, lon and radius
 * into a JSON string for placedef and compress the Bitmap to PNG bytes. Readers decode the blob
 * back into a Bitmap and pass the id, name and JSON to MyPlace.fromPlaceDef. Listing is filtered
 * by owner email, and takeOwnershipOverEmptyRecords assigns rows with an empty or NULL owner to a
 * given email so they appear in that owner's list. Each method gets the database from
 * SQLiteOpenHelper and closes its cursors, but the database itself stays open.
 */
package pl.tormedor.myfrap2.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlacesCache extends SQLiteOpenHelper {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PLACENAME = "placename";
    public static final String COLUMN_PLACE_DEF = "placedef";
    public static final String COLUMN_PLACETHUMB = "placethumb";
    public static final String COLUMN_OWNER_EMAIL = "owneremail";

    private static final String DATABASE_NAME = "placescache.db";
    /**
     * Raising this number makes existing installs run onUpgrade the next time the database is
     * opened.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String PLACESCACHE_TABLE_NAME="placescache";

    // Database creation sql statement
    private static final String DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS "
            +PLACESCACHE_TABLE_NAME+"( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PLACE_DEF + " text not null,"
            + COLUMN_PLACENAME + " text not null,"
            + COLUMN_PLACETHUMB + " blob null,"
            +COLUMN_OWNER_EMAIL + " text"
            +");";

    public MyPlacesCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MyFriendsCache.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

            // Adds the owner column to tables from older versions. If the column already exists,
            // SQLite throws, and the exception is caught so the upgrade still reaches onCreate.
            try {db.execSQL("ALTER TABLE " + PLACESCACHE_TABLE_NAME + " ADD COLUMN " + COLUMN_OWNER_EMAIL + " " + "text");} catch (SQLException e) {e.printStackTrace();}

        onCreate(db);
    }

    /**
     * Rewrites every column of the row whose _id equals placeId. If no such row exists, nothing is
     * changed and no error is raised.
     */
    public void updateMyPlace(long placeId,double centerLat, double centerLon, double radius, String placeName, Bitmap snapShot, String ownerEmail)
    {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        try {
            // For example, lat 52.25, lon 21.5 and radius 0.5 produce
            // {"lat":52.25,"lon":21.5,"radius":0.5}. JSONObject.put rejects NaN or infinite
            // doubles with a JSONException, which is caught below.
            final JSONObject jsonPlaceObject = new JSONObject();
            jsonPlaceObject.put("lat",centerLat);
            jsonPlaceObject.put("lon",centerLon);
            jsonPlaceObject.put("radius",radius);
            String placedef = jsonPlaceObject.toString();

            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            snapShot.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte [] byte_arr=baos.toByteArray();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PLACENAME, placeName);
            contentValues.put(COLUMN_PLACE_DEF, placedef);
            contentValues.put(COLUMN_PLACETHUMB, byte_arr);
            contentValues.put(COLUMN_OWNER_EMAIL, ownerEmail);

            sqLiteDatabase.update(PLACESCACHE_TABLE_NAME,contentValues,COLUMN_ID+"="+placeId,null);

        } catch (JSONException e) {
        e.printStackTrace();
    }
    }

    public int addMyPlace(double centerLat, double centerLon, double radius, String placeName, Bitmap snapShot, String ownerEmail)
    {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        try {
            final JSONObject jsonPlaceObject = new JSONObject();
            jsonPlaceObject.put("lat",centerLat);
            jsonPlaceObject.put("lon",centerLon);
            jsonPlaceObject.put("radius",radius);
            String placedef = jsonPlaceObject.toString();

            // Without a snapshot, the thumbnail column is stored as SQL NULL, which the readers
            // turn back into a null Bitmap.
            byte [] byte_arr=null;
            if(snapShot!=null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                snapShot.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte_arr = baos.toByteArray();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_PLACENAME, placeName);
            contentValues.put(COLUMN_PLACE_DEF, placedef);
            contentValues.put(COLUMN_PLACETHUMB, byte_arr);
            contentValues.put(COLUMN_OWNER_EMAIL, ownerEmail);

            // insert returns the new row id, or -1 if the insert fails; the value is narrowed to
            // int for callers.
            long placeId = sqLiteDatabase.insert(PLACESCACHE_TABLE_NAME,null,contentValues);

            return (int)placeId;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also returned when the coordinates could not be put into JSON, so -1 means no row was
        // written.
        return -1;
    }
    public List<MyPlace> getAllPlaces(String ownerEmail)
    {
        final List<MyPlace> places = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // The column order here fixes the indexes 0 to 3 read below. Rows whose owner is NULL
        // never match "= ?", so they are left out until takeOwnershipOverEmptyRecords assigns them
        // an owner.
        Cursor cursor = sqLiteDatabase.query(PLACESCACHE_TABLE_NAME,
                new String[]{COLUMN_ID,COLUMN_PLACENAME,COLUMN_PLACE_DEF,COLUMN_PLACETHUMB},
                COLUMN_OWNER_EMAIL+"= ?",
                new String[]{ownerEmail},
                null,null,null);

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            byte[] byteArray = cursor.getBlob(3);
            Bitmap bmp=null;
            if(byteArray!=null){
                bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }

            final MyPlace myPlace =  MyPlace.fromPlaceDef(
                     cursor.getInt(0),
                     cursor.getString(1),
                     cursor.getString(2),
                    bmp
             );

             places.add(myPlace);
            cursor.moveToNext();
        }
        cursor.close();

        return places;
    }

    public void removeMyPlaceById(int placeId)
    {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // Deleting an id that does not exist affects no rows and raises no error.
        sqLiteDatabase.execSQL("DELETE FROM "+PLACESCACHE_TABLE_NAME+" WHERE "+COLUMN_ID+" = "+placeId);
    }

    /**
     * Returns null when no row has the given id.
     */
    public MyPlace getPlaceById(int placeId)
    {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(PLACESCACHE_TABLE_NAME,
                new String[]{COLUMN_ID,COLUMN_PLACENAME,COLUMN_PLACE_DEF,COLUMN_PLACETHUMB},
                COLUMN_ID+"="+placeId,
                null,
                null,null,null);

        MyPlace myPlace = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
        {
            byte[] byteArray = cursor.getBlob(3);
            Bitmap bmp=null;
            if(byteArray!=null){
                bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }

            myPlace =  MyPlace.fromPlaceDef(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    bmp
            );
            cursor.moveToNext();
        }
        cursor.close();

        return myPlace;
    }

    public void takeOwnershipOverEmptyRecords(String ownerEmail){
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_OWNER_EMAIL, ownerEmail);

        // Matches rows whose owner is the empty string or NULL and gives them all the given email.
        sqLiteDatabase.update(PLACESCACHE_TABLE_NAME,contentValues,COLUMN_OWNER_EMAIL+"= ? OR "+COLUMN_OWNER_EMAIL+" IS NULL",new String[]{""});
    }

}
