/*
 * Handles incoming Firebase Cloud Messaging pushes. Alert pushes only show their notification
 * part. Friend-position pushes are parsed into a MyFriend and rebroadcast locally on
 * "friend-new-pos-event", with extra local broadcasts for the image and audio notification types.
 * A parse failure, or a notification part with a title and body, is shown as a system notification
 * that opens MapsActivity. Messages with neither data key are ignored.
 */
package pl.tormedor.myfrap2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pl.tormedor.myfrap2.common.MyFriend;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SharedPreferences sp = getSharedPreferences("user_local_preferences", MODE_PRIVATE);
        // This preference defaults to true and is passed to MyFriend.fromJson as its second
        // argument.
        Boolean showLastGps = sp.getBoolean("showLastGPS", true);

        String from = remoteMessage.getFrom();

        // The alert key is checked first, so a message carrying both alert_id and myfriendpos is
        // handled only as an alert.
        if (remoteMessage.getData().containsKey("alert_id")) {
            // A data-only push has no notification part to show.
            if (remoteMessage.getNotification() != null)
                sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), "");
            return;
        }

        if (remoteMessage.getData().containsKey("myfriendpos")) {
            String myfriendpos = remoteMessage.getData().get("myfriendpos").toString();
            int notificationType = 0;
            if (remoteMessage.getData().containsKey("notificationType")){
                // A missing notificationType leaves 0, which adds no extra broadcast. A
                // non-numeric value makes parseInt throw NumberFormatException.
                notificationType = Integer.parseInt(remoteMessage.getData().get("notificationType").toString());
            }

            Log.d(TAG, "From: " + from);
            Log.d(TAG, "Notification Message Body: " + myfriendpos);

            Pair<MyFriend, String> result = MyFriend.fromJson(myfriendpos, showLastGps, false);

            if (result.first == null) { /* Nie przetworzył się */
                // The raw payload is shown, prefixed with the second value returned by fromJson
                // and a colon.
                sendNotification(myfriendpos, "Firebase Push Notification", result.second + ":");
                return;
            }

            Intent intent = new Intent("friend-new-pos-event");
            MyFriend friend = result.first;
            friend.toIntent(intent, false);

            // The position broadcast goes out before any image or audio broadcast, so receivers
            // get the new friend data first.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


            // Types 3 and 4 add a local broadcast with no extras, on "new-image-arrived" or
            // "new-audio-arrived".
            if (notificationType == 3) {

                Intent intentImg = new Intent("new-image-arrived");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentImg);
            }

            if (notificationType == 4) {

                Intent intentAudio = new Intent("new-audio-arrived");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentAudio);
            }


            // A notification is shown only when both its title and its body are non-null.
            if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null && remoteMessage.getNotification().getTitle() != null) {
                sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), "");
            }
        }
    }

    /**
     * Posts a notification whose text is the prefix followed by the body. Tapping it opens
     * MapsActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void sendNotification(String messageBody, String title, String prefix) {
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(prefix + messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each notification from this method replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
