/*
 * Carries a response string, a queue size and two queue flags, and copies them to and from
 * SharedPreferences under the fixed keys response, qsize, queuefull and queued.
 */
package pl.tormedor.myfrap2.common;

import android.content.SharedPreferences;

public class MyCommandServiceTaskResult {
    public String response;
    public int qsize = 0;
    public boolean queuefull = false;
    public boolean queued = false;

    /**
     * Only puts the values into the editor; the caller must commit or apply it for them to be
     * stored.
     */
    public void toEditor(SharedPreferences.Editor ed){
        ed.putString("response", this.response);
        ed.putInt("qsize", this.qsize);
        ed.putBoolean("queuefull", this.queuefull);
        ed.putBoolean("queued", this.queued);
    }

    /**
     * Missing keys give an empty response, size 0 and both flags false; a fresh instance has the
     * same values except response, which is null there.
     */
    public static MyCommandServiceTaskResult fromSettings(SharedPreferences settings){
        MyCommandServiceTaskResult myCmd = new MyCommandServiceTaskResult();

        myCmd.response = settings.getString("response", "");
        myCmd.qsize = settings.getInt("qsize", 0);
        myCmd.queuefull = settings.getBoolean("queuefull", false);
        myCmd.queued = settings.getBoolean("queued", false);

        return myCmd;
    }
}
