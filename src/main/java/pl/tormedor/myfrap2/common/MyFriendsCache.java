package pl.tormedor.myfrap2.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite cache of friends, devices and imported contacts, one row per email. The friend itself is
 * stored as its toJson text; the on-map flag (the friend is one of the map's contacts) and the
 * removed-from-map flag (the user hid it from the map) are kept in their own columns and are
 * returned as showonmap and removedfrommap.
 */
public class MyFriendsCache extends SQLiteOpenHelper {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_FRIEND_DEF = "frienddef";
    public static final String COLUMN_ONMAP = "onmap";
    public static final String COLUMN_REMOVEDFROMMAP = "removedfrommap";

    private static final String DATABASE_NAME = "friendscache.db";
    /**
     * Raising this runs onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String FRIENDSCACHE_TABLE_NAME = "friendscache";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + FRIENDSCACHE_TABLE_NAME + "( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_EMAIL + " text not null unique,"
            + COLUMN_FRIEND_DEF + " text not null,"
            + COLUMN_ONMAP + " integer not null default 0,"
            + COLUMN_REMOVEDFROMMAP + " integer not null default 0"
            + ");";

    private final Context context;

    public MyFriendsCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MyFriendsCache.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        onCreate(db);
    }

    /**
     * Last-GPS mode is on unless the user has turned it off, as everywhere else in the app.
     */
    private boolean isShowLastGPS() {
        return context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showLastGPS", true);
    }

    /**
     * toJson writes the position as "lat"/"lon" while fromJson reads "position" {x, y}, so the
     * position is added in the form fromJson reads back. blocked, which toJson leaves out, is
     * added as well.
     */
    private static String toFriendDef(MyFriend myFriend) {
        JSONObject jsonObject = new JSONObject();
        myFriend.toJson(jsonObject);
        try {
            if (jsonObject.has("lat") && jsonObject.has("lon")) {
                JSONObject jsonPosition = new JSONObject();
                jsonPosition.put("x", jsonObject.getDouble("lat"));
                jsonPosition.put("y", jsonObject.getDouble("lon"));
                jsonObject.put("position", jsonPosition);
            }
            jsonObject.put("blocked", myFriend.blocked);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Returns null when the stored text does not parse.
     */
    private MyFriend fromCursor(Cursor cursor, boolean showLastGPS) {
        MyFriend myFriend = null;
        try {
            JSONObject jsonObject = new JSONObject(cursor.getString(1));
            myFriend = MyFriend.fromJson(jsonObject, showLastGPS, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (myFriend != null) {
            // The row key wins over the stored text, so a record is always found by its email.
            myFriend.user_email = cursor.getString(0);
            myFriend.showonmap = cursor.getInt(2) == 1;
            myFriend.removedfrommap = cursor.getInt(3) == 1;
        }
        return myFriend;
    }

    private List<MyFriend> queryFriends(String selection, String[] selectionArgs) {
        final List<MyFriend> friends = new ArrayList<>();
        final boolean showLastGPS = isShowLastGPS();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(FRIENDSCACHE_TABLE_NAME,
                new String[]{COLUMN_EMAIL, COLUMN_FRIEND_DEF, COLUMN_ONMAP, COLUMN_REMOVEDFROMMAP},
                selection,
                selectionArgs,
                null, null, COLUMN_ID);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MyFriend myFriend = fromCursor(cursor, showLastGPS);
            if (myFriend != null) {
                friends.add(myFriend);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return friends;
    }

    private boolean existsEmail(SQLiteDatabase db, String email) {
        Cursor cursor = db.query(FRIENDSCACHE_TABLE_NAME,
                new String[]{COLUMN_ID},
                COLUMN_EMAIL + "= ?",
                new String[]{email},
                null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns the cached record for the email with its map flags, or null when the email is not
     * cached. The record is a new object on every call.
     */
    public MyFriend getDisplayNameAndProfileUrl(String email) {
        if (email == null) {
            return null;
        }
        List<MyFriend> friends = queryFriends(COLUMN_EMAIL + "= ?", new String[]{email});
        return friends.isEmpty() ? null : friends.get(0);
    }

    /**
     * An email that is not cached counts as not removed.
     */
    public boolean getRemoveFromTheMapFlag(Context ctx, String email) {
        if (email == null) {
            return false;
        }
        boolean removed = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(FRIENDSCACHE_TABLE_NAME,
                new String[]{COLUMN_REMOVEDFROMMAP},
                COLUMN_EMAIL + "= ?",
                new String[]{email},
                null, null, null);
        if (cursor.moveToFirst()) {
            removed = cursor.getInt(0) == 1;
        }
        cursor.close();
        return removed;
    }

    /**
     * Only rows that already exist are changed.
     */
    public void setRemoveFromTheMap(Context ctx, String email, boolean removed) {
        if (email == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_REMOVEDFROMMAP, removed ? 1 : 0);
        getWritableDatabase().update(FRIENDSCACHE_TABLE_NAME, values, COLUMN_EMAIL + "= ?", new String[]{email});
    }

    /**
     * Sets the on-map flag of an existing row; false is used when the relation is removed.
     */
    public void setVisibleOnTheMap(Context ctx, String email, boolean visible) {
        if (email == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ONMAP, visible ? 1 : 0);
        getWritableDatabase().update(FRIENDSCACHE_TABLE_NAME, values, COLUMN_EMAIL + "= ?", new String[]{email});
    }

    /**
     * Sets the on-map flag for the friend, storing the friend first when its email is not cached
     * yet.
     */
    public void updateOnMapFlag(Context ctx, MyFriend myFriend, boolean onMap) {
        if (myFriend == null || myFriend.user_email == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        if (!existsEmail(db, myFriend.user_email)) {
            updateCacheByEmail(ctx, myFriend);
        }
        setVisibleOnTheMap(ctx, myFriend.user_email, onMap);
    }

    /**
     * Stores the whole record under its email: an existing row gets the new text and keeps its
     * map flags, a new row starts with both flags off.
     */
    public void updateCacheByEmail(Context ctx, MyFriend myFriend) {
        if (myFriend == null || myFriend.user_email == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_FRIEND_DEF, toFriendDef(myFriend));

        int rows = db.update(FRIENDSCACHE_TABLE_NAME, values, COLUMN_EMAIL + "= ?", new String[]{myFriend.user_email});
        if (rows == 0) {
            values.put(COLUMN_EMAIL, myFriend.user_email);
            values.put(COLUMN_ONMAP, 0);
            values.put(COLUMN_REMOVEDFROMMAP, 0);
            db.insert(FRIENDSCACHE_TABLE_NAME, null, values);
        }
    }

    /**
     * Adds the contacts whose email is not cached yet, with their display name and photo url. For
     * a cached email, a missing name or head icon is filled from the contact; known values stay.
     */
    public void synchronizeCache(Context ctx, List<PersonToImport> persons) {
        if (persons == null) {
            return;
        }
        for (PersonToImport person : persons) {
            if (person == null || person.email == null || person.email.isEmpty()) {
                continue;
            }
            MyFriend cached = getDisplayNameAndProfileUrl(person.email);
            if (cached == null) {
                MyFriend myFriend = new MyFriend(person.displayname != null ? person.displayname : "", person.email, isShowLastGPS());
                if (person.photourl != null) {
                    myFriend.fb_headicon = person.photourl;
                }
                updateCacheByEmail(ctx, myFriend);
            } else {
                boolean changed = false;
                if ((cached.user_name == null || cached.user_name.isEmpty()) && person.displayname != null && !person.displayname.isEmpty()) {
                    cached.user_name = person.displayname;
                    changed = true;
                }
                if ((cached.fb_headicon == null || cached.fb_headicon.isEmpty()) && person.photourl != null && !person.photourl.isEmpty()) {
                    cached.fb_headicon = person.photourl;
                    changed = true;
                }
                if (changed) {
                    updateCacheByEmail(ctx, cached);
                }
            }
        }
    }

    /**
     * With onlyOnMap, only emails whose on-map flag is set; otherwise every cached email,
     * imported contacts included.
     */
    public List<String> getAllEmails(boolean onlyOnMap) {
        final List<String> emails = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(FRIENDSCACHE_TABLE_NAME,
                new String[]{COLUMN_EMAIL},
                onlyOnMap ? COLUMN_ONMAP + "= ?" : null,
                onlyOnMap ? new String[]{"1"} : null,
                null, null, COLUMN_ID);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        return emails;
    }

    /**
     * With onlyOnMap, only the friends whose on-map flag is set; otherwise every cached record.
     */
    public List<MyFriend> getAllFriends(boolean onlyOnMap) {
        if (onlyOnMap) {
            return queryFriends(COLUMN_ONMAP + "= ?", new String[]{"1"});
        }
        return queryFriends(null, null);
    }

    /**
     * The first entry stands for the signed-in user: an empty user_email and user_name. Then
     * follow the cached watch devices (with onlyOnMap, only those whose on-map flag is set).
     */
    public List<MyFriend> getMyDevices(boolean onlyOnMap) {
        final List<MyFriend> devices = new ArrayList<>();
        devices.add(new MyFriend("", "", isShowLastGPS()));

        for (MyFriend myFriend : getAllFriends(onlyOnMap)) {
            if (myFriend.getContactType() == MyFriend.FriendContactType.DEVICE) {
                devices.add(myFriend);
            }
        }

        return devices;
    }
}
