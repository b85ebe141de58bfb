/*
 * Holds one message, either audio data or text, built either from a service JSON record or from a
 * local cache row. It formats the message's timestamp.
 */
package pl.tormedor.myfrap2.common;

import android.util.Base64;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAudioMessage {
    //email,fname,reportdate
    public String fnameOrText;
    /**
     * Milliseconds since the epoch, as taken by java.util.Date.
     */
    public long reportdate;
    public String email;
    public byte[] data;
    public MyFriend associatedPerson;
    public long localCacheID;
    public boolean deleted = false;
    public boolean mine = false;

    /**
     * Shared by all instances and formats in the default time zone, e.g. 0 gives 1970-01-01
     * 00:00:00 under UTC.
     */
    static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public String getFormattedReportDate() {
        Date date = new Date(reportdate);
        String strDate = df.format(date);
        return strDate;
    }

    /**
     * Text messages are marked by a "txt:" prefix in fnameOrText; any other value, including null,
     * counts as audio.
     */
    public boolean IsTextMessage() {
        return ((fnameOrText != null) && (fnameOrText.startsWith("txt:")));
    }

    /**
     * Absent keys keep the defaults, so a null reportdate stays 0. The data field is
     * Base64-decoded. Any JSONException returns null rather than a partly filled message.
     */
    public static MyAudioMessage fromJson(JSONObject jsonObj) {
        MyAudioMessage message = new MyAudioMessage();
        try {
            if (jsonObj.has("email")) {
                message.email = jsonObj.getString("email");
            }
            if (jsonObj.has("reportdate")) {
                if (!jsonObj.isNull("reportdate")) {
                    message.reportdate = jsonObj.getLong("reportdate");
                }
            }
            if (jsonObj.has("fname")) {
                message.fnameOrText = jsonObj.getString("fname");
            }
            if (jsonObj.has("data")) {
                message.data = Base64.decode(jsonObj.getString("data"), Base64.DEFAULT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    /**
     * The flags arrive as numbers, and only exactly 1 counts as true, so 2 gives false.
     */
    public static MyAudioMessage fromMyAudioMessageDef(long id, String fname, long reportdate, String email, long deleted, long mine) {
        MyAudioMessage message = new MyAudioMessage();
        message.localCacheID = id;
        message.fnameOrText = fname;
        message.reportdate = reportdate;
        message.email = email;
        message.deleted = (deleted == 1);
        message.mine = (mine == 1);
        return message;
    }
}
