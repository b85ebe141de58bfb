/*
 * Holds one image message, built either from a server JSON object or from locally cached fields.
 * getFormattedReportDate formats reportdate as epoch milliseconds in the device's default time
 * zone.
 */
package pl.tormedor.myfrap2.common;

import android.util.Base64;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyImageMessage {
    public String email;
    public long reportdate;
    public String fname;
    public String uri;
    public long localCacheID;
    public MyFriend associatedPerson;
    public boolean deleted = false;

    public byte[] data;
    static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public String getFormattedReportDate() {
        Date date = new Date(reportdate);
        String dateStr = df.format(date);
        return dateStr;
    }

    /**
     * A missing key leaves its default value (null, or 0 for reportdate), and a JSON null
     * reportdate is skipped, because getLong would throw on it. A wrongly typed value or bad
     * Base64 in "data" makes the whole result null, so callers must check for null.
     */
    public static MyImageMessage fromJson(JSONObject jsonObject) {
        MyImageMessage message = new MyImageMessage();
        try {
            if (jsonObject.has("email")) {
                message.email = jsonObject.getString("email");
            }
            if (jsonObject.has("reportdate")) {
                if (!jsonObject.isNull("reportdate"))
                    message.reportdate = jsonObject.getLong("reportdate");
            }
            if (jsonObject.has("fname")) {
                message.fname = jsonObject.getString("fname");
            }
            if (jsonObject.has("uri")) {
                message.uri = jsonObject.getString("uri");
            }

            if (jsonObject.has("data")) {
                message.data = Base64.decode(jsonObject.getString("data"), Base64.DEFAULT);
            }

        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            message = null;
        }
        return message;
    }

    public static MyImageMessage fromMyImageMessageDef(long id, String filename, long date, String email_sender, String fileuri, long deleted) {
        MyImageMessage message = new MyImageMessage();
        message.localCacheID = id;
        message.fname = filename;
        message.uri = fileuri;
        message.reportdate = date;
        message.email = email_sender;
        // Only a stored value of exactly 1 means deleted; 0 or any other number gives false.
        message.deleted = deleted == 1;
        return message;
    }

}
