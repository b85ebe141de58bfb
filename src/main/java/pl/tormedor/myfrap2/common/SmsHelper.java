package pl.tormedor.myfrap2.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

public class SmsHelper {
    public static Pair<Boolean, String> deleteSMS(Context context, boolean isSent,
                                                  String message, String number) {
        Cursor c = null;
        try {
            String WHERE_CONDITION = "address=?";

            String uri_text = "content://sms/";
            // isSent picks the sent folder; otherwise the inbox is searched.
            if(isSent)
                uri_text += "sent";
            else
                uri_text += "inbox";

            Uri sms;
            sms = Uri.parse(uri_text);

            // The query already filters on address = number, and the loop reads columns by index:
            // 0 id, 1 thread id, 2 address, 5 body.
            c = context.getContentResolver().query(sms,
                    new String[] { "_id", "thread_id", "address", "person", "date",
                            "body" }, WHERE_CONDITION, new String[] { String.valueOf(number) }, null);

            if (c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    long threadId = c.getLong(1);
                    String address = c.getString(2);
                    String msg = c.getString(5);

                    // an empty message removes every "pw," command reply from this number
                    if ((message.equals(msg) || (msg.startsWith("pw,") && message.isEmpty())) && address.equals(number)) {
                        context.getContentResolver().delete(
                                Uri.parse("content://sms/" + id), null, null);
                    }
                } while (c.moveToNext());
            }
            // The cursor is closed on both the normal and the exception path.
            if (c != null)
                c.close();
            // Reports success even when no row matched.
            return new Pair<>(true, "");

        } catch (Exception e) {
            e.printStackTrace();
            if (c != null)
                c.close();
            return new Pair<>(false, e.getMessage());
        }

    }

    public static Pair<Boolean, String> makeSMSRead(Context context, String number) {
        try {
            ContentValues values = new ContentValues();
            values.put("read", true);
            values.put("seen", true);
            // Marks every inbox row from this number in one update, and reports success even if no
            // row changed.
            context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "address=?", new String[] { String.valueOf(number) });
            return new Pair<>(true, "");
        }catch (Exception e) {
            e.printStackTrace();
            return new Pair<>(false, e.getMessage());
        }
    }
}
