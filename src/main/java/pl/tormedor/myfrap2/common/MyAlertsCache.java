/*
 * Stores alert definitions in the SQLite database alertscache.db. Each row holds a local
 * autoincrement _id, the server alert id, user ids, name, geoaction, place id and owner email.
 * Reads filter by owner email and turn each place id into a place through the places cache. Writes
 * take the owner explicitly. Rows without an owner stay invisible to getAllAlerts until
 * takeOwnershipOverEmptyRecords assigns them one.
 */
package pl.tormedor.myfrap2.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyAlertsCache extends SQLiteOpenHelper {

    public static final String COLUMN_ALERTNAME = "alertname";
    public static final String COLUMN_ALERT_GEOACTION = "geoaction";
    public static final String COLUMN_ALERT_PLACE_ID = "placeid";
    public static final String COLUMN_ALERT_GLOBAL_ID = "alertid";
    public static final String COLUMN_ALERT_USERIDS = "alertuserids";
    public static final String COLUMN_OWNER_EMAIL = "owneremail";
    public static final String COLUMN_ID = "_id";
    private static final String DATABASE_NAME = "alertscache.db";
    /**
     * Raising this runs onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String ALERTSCACHE_TABLE_NAME = "alertscache";
    /**
     * The owner email is the only nullable column, so rows written before it existed can hold
     * NULL.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + ALERTSCACHE_TABLE_NAME + "( " + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_ALERT_USERIDS + " text not null,"
            + COLUMN_ALERTNAME + " text not null," + COLUMN_ALERT_GEOACTION + " integer not null," + COLUMN_ALERT_PLACE_ID + " integer not null," + COLUMN_ALERT_GLOBAL_ID + " integer not null," + COLUMN_OWNER_EMAIL + " text);";
    MyPlacesCache placesCache;

    public MyAlertsCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        placesCache = new MyPlacesCache(context);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(MyFriendsCache.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // add the owner email column; a failure (e.g. column already present) is only logged
        try {
            // Existing rows are kept and get a NULL owner, which takeOwnershipOverEmptyRecords
            // later fills.
            sqLiteDatabase.execSQL("ALTER TABLE " + ALERTSCACHE_TABLE_NAME + " ADD COLUMN " + COLUMN_OWNER_EMAIL + " text");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so this only builds the
        // table if it was missing.
        onCreate(sqLiteDatabase);
    }

    /**
     * Rows with a NULL owner never match "= ?", so callers claim them first. The projection order
     * fixes the cursor indexes 0 to 5 read below, and each row makes one place lookup.
     */
    public List<MyAlert> getAllAlerts(String ownerEmail) {
        List<MyAlert> myAlertsLst = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(ALERTSCACHE_TABLE_NAME,
                new String[]{COLUMN_ID, COLUMN_ALERT_USERIDS, COLUMN_ALERTNAME, COLUMN_ALERT_GEOACTION, COLUMN_ALERT_PLACE_ID, COLUMN_ALERT_GLOBAL_ID},
                COLUMN_OWNER_EMAIL + "= ?",
                new String[]{ownerEmail},
                null,
                null,
                null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MyAlert ma = MyAlert.fromAlertDef(cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getInt(3),
                    placesCache.getPlaceById(cursor.getInt(4)),
                    cursor.getInt(5)
            );
            myAlertsLst.add(ma);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return myAlertsLst;
    }

    /**
     * Returns the new _id, or -1 when the insert fails or throws SQLException. The alert must have
     * a place, since its id is read.
     */
    public int addMyAlert(MyAlert selectedAlert, String ownerEmail) {
        int newRowId = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_ALERTNAME, selectedAlert.alertname);
            values.put(COLUMN_ALERT_USERIDS, selectedAlert.userids);
            values.put(COLUMN_ALERT_GEOACTION, selectedAlert.geoaction);
            values.put(COLUMN_ALERT_PLACE_ID, selectedAlert.place.id);
            values.put(COLUMN_ALERT_GLOBAL_ID, selectedAlert.alertGlobalId);
            values.put(COLUMN_OWNER_EMAIL, ownerEmail);
            newRowId = (int) db.insert(ALERTSCACHE_TABLE_NAME, null, values);
        } catch (SQLException se) {
            se.printStackTrace();
        }
        return newRowId;
    }

    /**
     * Matched by local _id; every column is rewritten, including the owner.
     */
    public void updateMyAlert(MyAlert selectedAlert, String ownerEmail) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ALERTNAME, selectedAlert.alertname);
        values.put(COLUMN_ALERT_USERIDS, selectedAlert.userids);
        values.put(COLUMN_ALERT_GEOACTION, selectedAlert.geoaction);
        values.put(COLUMN_ALERT_PLACE_ID, selectedAlert.place.id);
        values.put(COLUMN_ALERT_GLOBAL_ID, selectedAlert.alertGlobalId);
        values.put(COLUMN_OWNER_EMAIL, ownerEmail);
        db.update(ALERTSCACHE_TABLE_NAME, values, COLUMN_ID + "=" + selectedAlert.id, null);
    }

    /**
     * Changes only the server id of the row with local _id id.
     */
    public void updateMyAlertGlobalId(int id, Long alertGlobalId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ALERT_GLOBAL_ID, alertGlobalId);
        db.update(ALERTSCACHE_TABLE_NAME, values, COLUMN_ID + "=" + id, null);
    }

    /**
     * True when any row references the place, whatever its owner.
     */
    public boolean isPalceUsedInAlert(int id) {
        boolean isPlaceUsedInAlert = false;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(ALERTSCACHE_TABLE_NAME,
                new String[]{COLUMN_ID},
                COLUMN_ALERT_PLACE_ID + "=" + id,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            isPlaceUsedInAlert = true;
        }
        cursor.close();
        return isPlaceUsedInAlert;
    }

    /**
     * Deletes by local _id; an unknown id deletes nothing.
     */
    public void removeMyAlertById(int alertId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + ALERTSCACHE_TABLE_NAME + " WHERE " + COLUMN_ID + " = " + alertId);
    }

    /**
     * Sets the owner on rows whose owner is empty or NULL; rows owned by another email are
     * untouched.
     */
    public void takeOwnershipOverEmptyRecords(String ownerEmail) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_OWNER_EMAIL, ownerEmail);
        db.update(ALERTSCACHE_TABLE_NAME, values, COLUMN_OWNER_EMAIL + "= ? OR " + COLUMN_OWNER_EMAIL + " IS NULL", new String[]{""});
    }
}
