/*
 * Handles notification action broadcasts. The "notificationId" extra picks the action. The
 * cancel-route action stops LocationListenerService and then turns private mode on through
 * SettingsHelper.
 */
package pl.tormedor.myfrap2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.tormedor.myfrap2.helpers.SettingsHelper;

public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing extra reads as 0, so it runs an action only if one of the action constants is
        // 0.
        int action_id = intent.getIntExtra("notificationId", 0);
        // 1000: cancel route, 1001: second notification action
        if (action_id == LocationListenerService.NOTIFICATION_CANCEL_ROUTE)
            actionCancelRoute(ctx);
        else if (action_id == LocationListenerService.NOTIFICATION_BACKTO_ROUTE)
            actionBackToRoute(ctx);
    }

    public void actionCancelRoute(Context ctx){
        ctx.stopService(new Intent(ctx, LocationListenerService.class));
        SettingsHelper.setPrivateModeEnabled(ctx, true);
    }

    public void actionBackToRoute(Context ctx){

    }
}
