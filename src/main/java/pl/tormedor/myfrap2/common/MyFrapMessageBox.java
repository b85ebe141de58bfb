/*
 * Carries a title and a message and copies them to and from an Intent's extras under the keys
 * title and message.
 */
package pl.tormedor.myfrap2.common;

import android.content.Intent;

public class MyFrapMessageBox {
    public String title = "";
    public String message = "";

    public MyFrapMessageBox(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public void toIntent(Intent intent){
        intent.putExtra("title", this.title);
        intent.putExtra("message", this.message);
    }

    /**
     * An Intent without these extras leaves title or message null, replacing the empty strings the
     * constructor set.
     */
    public static MyFrapMessageBox fromIntent(Intent intent){
        MyFrapMessageBox messageBox = new MyFrapMessageBox("","");
        messageBox.title = intent.getStringExtra("title");
        messageBox.message = intent.getStringExtra("message");
        return messageBox;
    }
}
