// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandInActivity;
import com.facebook.share.model.AppInviteContent;

/** Shows the invitation on the stand-in screen: Send gives callback.onSuccess, Back onCancel. */
public class AppInviteDialog {

    /** getData: the extras the screen sent back (the invitation's lines). */
    public static final class Result {
        private final Bundle data;

        Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    private final Activity activity;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.register(FacebookStandInActivity.INVITE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Result(data.getExtras()));
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(AppInviteContent content) {
        FacebookStandInActivity.start(activity, FacebookStandInActivity.INVITE, content.lines());
    }
}
