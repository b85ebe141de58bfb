/*
 * Shows a full-screen dialog promoting an app on Google Play, and logs "rwm_gplay_start" to
 * Firebase Analytics when it is created. Either button logs its own event, stores the current time
 * under "ridewithme_notifTimestamp" in "user_local_preferences", and dismisses the dialog. Only
 * the send button also opens the store page.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import pl.tormedor.myfrap2.R;

public class RideWithMeNotificationWindow extends Dialog {

    /**
     * The Activity is used both to start the store intent and to reach shared preferences.
     */
    Activity context;

    private static final String TAG = "RideWithMeNotificationWindow";

    private final Button btnSend;
    private final Button btnLater;

    private final FirebaseAnalytics mFirebaseAnalytics;

    public RideWithMeNotificationWindow(Activity _context) {
        super(_context);

        context = _context;

        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // The start event is logged in the constructor, so it counts every construction, whether
        // or not show() is called.
        mFirebaseAnalytics.logEvent("rwm_gplay_start", new Bundle());


        // Android requires the no-title feature to be requested before content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.ridewithme_notification_layout);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);

        btnSend = findViewById(R.id.btnSend);


        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openGooglePlay();

                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("rwm_gplay_open", bundle);

                storeLastTimestamp("ridewithme_notif");

                dismiss();
            }
        });

        btnLater = findViewById(R.id.btnLater);

        btnLater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("rwm_gplay_later", bundle);

                storeLastTimestamp("ridewithme_notif");

                dismiss();
            }


        });
    }

    private void openGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW on an https link lets the system choose the Play Store app or a browser to
        // open the listing.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=eu.bigdotsoftware.ridewithme"));
        context.startActivity(intent);
    }

    /**
     * The key is prefix + "Timestamp". commit() writes synchronously on the calling thread, and
     * its boolean result is ignored.
     */
    private void storeLastTimestamp(String prefix) {
        SharedPreferences prefs = context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(prefix + "Timestamp", System.currentTimeMillis());
        editor.commit();
    }

}
