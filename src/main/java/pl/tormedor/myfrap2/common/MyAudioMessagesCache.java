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

/**
 * SQLite cache of audio and text messages, looked up by fname. Deleted messages stay as rows with
 * deleted=1.
 */
public class MyAudioMessagesCache extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "auiomsgcache.db";
    /**
     * Raising this runs onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String AUDIOMSG_CACHE_TABLE_NAME = "auiomsgcache";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FNAME = "fname";
    public static final String COLUMN_REPORTDATE = "reportdate";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_MINE = "mine";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            AUDIOMSG_CACHE_TABLE_NAME + "( " + COLUMN_ID +
            " integer primary key autoincrement, " + COLUMN_FNAME +
            " text not null," + COLUMN_REPORTDATE +
            " integer not null," + COLUMN_EMAIL +
            " text not null," + COLUMN_DELETED +
            " integer not null," + COLUMN_MINE +
            " integer not null);";

    public MyAudioMessagesCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
        // Indexes cover the email filter, the deleted filter and the reportdate sort.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx1 ON " + AUDIOMSG_CACHE_TABLE_NAME + "(" + COLUMN_EMAIL +")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx2 ON " + AUDIOMSG_CACHE_TABLE_NAME + "(" + COLUMN_REPORTDATE +")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx3 ON " + AUDIOMSG_CACHE_TABLE_NAME + "(" + COLUMN_DELETED +")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        Log.w(MyFriendsCache.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Existing rows are kept: the column is added where it is missing, and onCreate's IF NOT
        // EXISTS statements create only what is missing. Rows from before have mine as NULL.
        try {
            db.execSQL("ALTER TABLE " + AUDIOMSG_CACHE_TABLE_NAME + " ADD COLUMN " + COLUMN_MINE + " integer");
        } catch(SQLException e){
            // The table already has the column (or is missing, and onCreate makes it).
        }
        onCreate(db);
    }

    /**
     * Returns newest first. limit must not be null; a null or empty userFilter returns every
     * sender.
     */
    public List<MyAudioMessage> getAllAudioMessages(boolean skipDeleted, String userFilter, Integer limit) {
        List<MyAudioMessage> myAudioMessages = new ArrayList<>();

        SQLiteDatabase dbReadable = this.getReadableDatabase();
        String [] columns = {COLUMN_ID, COLUMN_FNAME, COLUMN_REPORTDATE, COLUMN_EMAIL, COLUMN_DELETED, COLUMN_MINE};

        String selection = null;
        String[] selectionArgs = null;
        if(skipDeleted) selection = COLUMN_DELETED +"=0";

        if(userFilter != null && !userFilter.isEmpty()){
            // Joins the deleted filter and the email filter with AND; the email is passed as a
            // bound argument.
            if(selection != null && !selection.isEmpty()) selection += " AND ";
            else selection = "";
            selection += COLUMN_EMAIL +"=? ";
            selectionArgs = new String[]{userFilter};
        }

        Cursor cursor = dbReadable.query(
                AUDIOMSG_CACHE_TABLE_NAME,  // The table to query
                columns,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                COLUMN_REPORTDATE +" DESC",               // The sort order
                limit.toString()
        );

        // Columns are read by index in the order of the columns array; keep both in step.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            MyAudioMessage myAudioMessage = MyAudioMessage.fromMyAudioMessageDef(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5));

            myAudioMessages.add(myAudioMessage);
            cursor.moveToNext();
        }

        cursor.close();

        return myAudioMessages;
    }

    /**
     * Matches an existing row by fname. On insert it returns the new id, or -1 on failure; on
     * update it returns the matched row's id, which becomes the message's localCacheID and is the
     * id the update targets. A row deleted here stays deleted.
     */
    public long upsertMyAudioMessage(MyAudioMessage myAudioMessage){
        SQLiteDatabase dbReadable = this.getReadableDatabase();

        Cursor cursor = dbReadable.query(
                AUDIOMSG_CACHE_TABLE_NAME,  // The table to query
                new String[]{COLUMN_ID, COLUMN_DELETED},             // The array of columns to return (pass null to get all)
                COLUMN_FNAME + "=?",              // The columns for the WHERE clause
                new String[]{myAudioMessage.fnameOrText},          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );
        cursor.moveToFirst();
        // Zero means no match; autoincrement ids start at 1.
        Long id = 0L;
        while(!cursor.isAfterLast()){
            id = cursor.getLong(0);
            myAudioMessage.deleted |= cursor.getLong(1) == 1;
            break;
        }
        cursor.close();

        if(id == 0){
            id = addMyAudioMessage(myAudioMessage);
            myAudioMessage.localCacheID = id;
        } else {
            myAudioMessage.localCacheID = id;
            updateMyAudioMessage(myAudioMessage);
        }

        return id;
    }

    /**
     * New rows always start with deleted=0, whatever the message's flag.
     */
    public long addMyAudioMessage(MyAudioMessage myAudioMessage) {
        long _insertresult = -1;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_FNAME, myAudioMessage.fnameOrText);
            values.put(COLUMN_REPORTDATE, myAudioMessage.reportdate);
            values.put(COLUMN_EMAIL, myAudioMessage.email);
            values.put(COLUMN_DELETED, 0);
            values.put(COLUMN_MINE, myAudioMessage.mine ? 1 : 0);

            _insertresult = db.insert(AUDIOMSG_CACHE_TABLE_NAME, null, values);
        } catch(SQLException e){
            e.printStackTrace();
        }

        return _insertresult;
    }

    public void updateMyAudioMessage(MyAudioMessage myAudioMessage) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_FNAME, myAudioMessage.fnameOrText);
        values.put(COLUMN_REPORTDATE, myAudioMessage.reportdate);
        values.put(COLUMN_EMAIL, myAudioMessage.email);
        values.put(COLUMN_DELETED, myAudioMessage.deleted ? 1 : 0);
        values.put(COLUMN_MINE, myAudioMessage.mine ? 1 : 0);


        // An update keyed by a localCacheID of 0 matches no row.
        String _where = COLUMN_ID +"=" + myAudioMessage.localCacheID;
        db.update(AUDIOMSG_CACHE_TABLE_NAME, values, _where, null);
    }

    public void removeMyAudioMessageById(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + AUDIOMSG_CACHE_TABLE_NAME + " WHERE " + COLUMN_ID + " = " + id);
    }
}
