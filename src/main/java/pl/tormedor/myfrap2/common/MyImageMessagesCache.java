/*
 * Caches image message records in a local SQLite table: file name, report date, email, uri and a
 * deleted flag. upsertMyImageMessage looks a record up by fname and either inserts it or updates
 * the matching row, writing the row id into localCacheID. updateMyImageMessage targets rows by
 * that id, so an update only reaches a row once localCacheID has been set. Marking a message
 * deleted keeps its row, and getAllImageMessages can leave such rows out, filter by email and
 * return the newest first.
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

public class MyImageMessagesCache extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "imagemsgcache.db";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FNAME = "fname";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_REPORTDATE = "reportdate";
    public static final String COLUMN_DELETED = "deleted";
    private static final String IMAGEMSG_CACHE_TABLE_NAME = "imagemsgcache";
    /**
     * Raising this number runs onUpgrade, which discards every cached row.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Every column is NOT NULL, so the writers store "" when the uri is missing.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + IMAGEMSG_CACHE_TABLE_NAME + "( "
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_FNAME + " text not null,"
                    + COLUMN_REPORTDATE + " integer not null,"
                    + COLUMN_EMAIL + " text not null,"
                    + COLUMN_URI + " text not null,"
                    + COLUMN_DELETED + " integer not null"
                    + ");";

    public MyImageMessagesCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The indexes on email, reportdate and deleted back the filters and the ordering used by
        // getAllImageMessages.
        sqLiteDatabase.execSQL(DATABASE_CREATE);
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx1 ON " + IMAGEMSG_CACHE_TABLE_NAME + "(" + COLUMN_EMAIL + ")");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx2 ON " + IMAGEMSG_CACHE_TABLE_NAME + "(" + COLUMN_REPORTDATE + ")");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx3 ON " + IMAGEMSG_CACHE_TABLE_NAME + "(" + COLUMN_DELETED + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(MyFriendsCache.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // There is no migration: the table is dropped and rebuilt empty.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + IMAGEMSG_CACHE_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Builds the WHERE clause from up to two filters. Example: excludeDeleted=true and email "a@b"
     * give "deleted=0 AND email=? " with args ["a@b"]. excludeDeleted=false with a null or empty
     * email gives no clause, so every row is returned. The result is sorted by reportdate, newest
     * first.
     */
    public List<MyImageMessage> getAllImageMessages(boolean excludeDeleted, String email) {
        List<MyImageMessage> result = new ArrayList<MyImageMessage>();
        SQLiteDatabase myReadableDatabase = getReadableDatabase();
        String[] columns = { COLUMN_ID, COLUMN_FNAME, COLUMN_REPORTDATE, COLUMN_EMAIL, COLUMN_URI, COLUMN_DELETED };
        Cursor cursor;
        String whereClause = null;
        String[] whereArgs = null;
        if( excludeDeleted ) {
            whereClause = COLUMN_DELETED + "=" + 0;
        }
        if( email != null && !email.isEmpty() ) {
            if( whereClause != null  &&  !whereClause.isEmpty() ) {
                whereClause += " AND ";
            }
            whereClause = (whereClause == null ? "" : whereClause) + COLUMN_EMAIL + "=? ";
            whereArgs = new String[] { email };
        }
        cursor = myReadableDatabase.query(IMAGEMSG_CACHE_TABLE_NAME, columns, whereClause, whereArgs, null, null, COLUMN_REPORTDATE + " DESC");
        cursor.moveToFirst();
        while ( !cursor.isAfterLast()) {
            // Cursor indexes follow the order of the columns array: id, fname, reportdate, email,
            // uri, deleted.
            MyImageMessage myImageMessage = MyImageMessage.fromMyImageMessageDef(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4), cursor.getLong(5));
            result.add(myImageMessage);
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Matching uses fname alone; if several rows share a name, the first one the cursor returns is
     * used.
     */
    public long upsertMyImageMessage( MyImageMessage myImageMessage)
    {
        SQLiteDatabase myReadableDatabase = getReadableDatabase();
        String[] columns = { COLUMN_ID, COLUMN_DELETED };
        Cursor cursor = myReadableDatabase.query(IMAGEMSG_CACHE_TABLE_NAME, columns, COLUMN_FNAME + "=?", new String[] { String.valueOf(myImageMessage.fname) }, null, null, null);
        cursor.moveToFirst();
        // 0 means no row was found; autoincrement ids start at 1, so an existing row never has id
        // 0.
        Long id = new Long(0);
        if( !cursor.isAfterLast()) {
            id = cursor.getLong(0);
            myImageMessage.deleted |= cursor.getLong(1) == 1;
        }
        cursor.close();
        // Both paths write the row's id back into localCacheID; the update writes the row matched
        // by fname, and a row deleted here stays deleted.
        if( id == 0 ) {
            // addMyImageMessage returns -1 on failure, and that value is then stored in
            // localCacheID.
            id = addMyImageMessage(myImageMessage);
            myImageMessage.localCacheID = id;
            return id;
        } else {
            myImageMessage.localCacheID = id;
            updateMyImageMessage(myImageMessage);
            return myImageMessage.localCacheID;
        }
    }

    /**
     * Always stores deleted as 0, whatever the message's flag says; a set flag reaches the table
     * only through a later update.
     */
    public long addMyImageMessage(MyImageMessage myImageMessage) {
        long ret = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_FNAME, myImageMessage.fname);
            values.put(COLUMN_REPORTDATE, myImageMessage.reportdate);
            values.put(COLUMN_EMAIL, myImageMessage.email);
            values.put(COLUMN_URI, myImageMessage.uri == null ? "" : myImageMessage.uri);
            values.put(COLUMN_DELETED, 0 );
            // insert returns the new row id, or -1 when SQLite rejects the row. A caught
            // SQLException also leaves -1.
            ret = db.insert(IMAGEMSG_CACHE_TABLE_NAME, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Rewrites every column of the row whose _id equals localCacheID. With a localCacheID of 0 or
     * -1, no row matches and nothing changes.
     */
    public void updateMyImageMessage(MyImageMessage myImageMessage) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_FNAME, myImageMessage.fname);
        values.put(COLUMN_REPORTDATE, myImageMessage.reportdate);
        values.put(COLUMN_EMAIL, myImageMessage.email);
        values.put(COLUMN_URI, myImageMessage.uri == null ? "" : myImageMessage.uri);
        values.put(COLUMN_DELETED, myImageMessage.deleted ? 1 : 0);

        db.update(IMAGEMSG_CACHE_TABLE_NAME, values, COLUMN_ID + "=" + myImageMessage.localCacheID, null);
    }

    /**
     * Removes the row by primary key only; no image file is touched.
     */
    public void removeMyImageMessageById(int _id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + IMAGEMSG_CACHE_TABLE_NAME + " WHERE " + COLUMN_ID + " = " + _id);
    }
}
