// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookStandInActivity;
import com.facebook.share.model.ShareLinkContent;

/** Shows the link on the stand-in screen; nothing is posted anywhere. */
public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        FacebookStandInActivity.start(activity, FacebookStandInActivity.SHARE, String.valueOf(content.getContentUrl()));
    }
}
