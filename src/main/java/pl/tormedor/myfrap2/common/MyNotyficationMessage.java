/*
 * Holds one notification message and fills it from a JSON object. Each field is taken only when
 * its key is present, so absent keys keep the Java defaults of 0 or null. fromJson returns null if
 * a present value cannot be read as the expected type. getFormattedReportDate treats
 * message_timestamp as epoch milliseconds.
 */
package pl.tormedor.myfrap2.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNotyficationMessage {

    /**
     * Static formatter shared by every instance; it uses the default locale and time zone.
     */
    static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public long user_id;
    public String user_email;

    public String message;
    long message_id;
    public int message_type;
    public long message_timestamp;

    String targetuid;

    public MyNotyficationMessage()
    {
    }

    public String getFormattedReportDate() {

        Date resultdate = new Date(message_timestamp);
        return df.format(resultdate);

    }

    public static MyNotyficationMessage fromJson(JSONObject jsonObject) {
        MyNotyficationMessage myNotyficationMessage = new MyNotyficationMessage();
        try {
            if( jsonObject.has("message_id")) {
                myNotyficationMessage.message_id = jsonObject.getLong("message_id");
            }
            // An explicit JSON null leaves message as null instead of the text getString would
            // return for it.
            if( jsonObject.has("message") && !jsonObject.isNull("message")) {
                myNotyficationMessage.message = jsonObject.getString("message");
            }
            if( jsonObject.has("user_id")) {
                myNotyficationMessage.user_id = jsonObject.getLong("user_id");
            }
            if( jsonObject.has("user_email")) {
                myNotyficationMessage.user_email = jsonObject.getString("user_email");
            }
            if( jsonObject.has("message_timestamp")) {
                myNotyficationMessage.message_timestamp = jsonObject.getLong("message_timestamp");
            }
            if( jsonObject.has("message_type")) {
                myNotyficationMessage.message_type = jsonObject.getInt("message_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A single unreadable field discards the whole message, not just that field.
            myNotyficationMessage = null;
        }

        return myNotyficationMessage;
    }



}
