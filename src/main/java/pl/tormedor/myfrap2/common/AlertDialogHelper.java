/*
 * Static helpers for showing dialogs and the share chooser. They cover a plain OK message, a map
 * link shared through the chooser, a sign-in prompt that sends a local broadcast, a notice that
 * can open the device-add screen, and the report of a watch command's result.
 * showWatchResponseMessage uses getFragmentTransaction to replace any dialog tagged "dialog". If
 * that fails with IllegalStateException, it passes the result to SettingsHelper instead.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.activity.DeviceOfflineDialogFragment;
import pl.tormedor.myfrap2.activity.KidsWatchDeviceAddDialog;
import pl.tormedor.myfrap2.helpers.SettingsHelper;

public class AlertDialogHelper {

  /**
   * The dialog cannot be dismissed by back or an outside tap; only OK closes it.
   */
  public static void showInformationMessage(Context ctx, String title, String message) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(title);
    builder.setMessage(message)
      .setCancelable(false)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * The share text depends on whether an address is given. Latitude 52.1 and longitude 21.0 give a
   * link ending "maps?q=52.1,21.0". The message argument becomes the chooser title.
   */
  public static void showShareLocationMapDialog(Context ctx, String message, double latitude, double longitude, String address) {
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.share_subject));
    if ((address != null) && (!address.isEmpty())) {
      sharingIntent.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.share_message2) + " (" + address + ") http://maps.google.com/maps?q=" + latitude + "," + longitude);
    } else {
      sharingIntent.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.share_message1) + " http://maps.google.com/maps?q=" + latitude + "," + longitude);
    }
    ctx.startActivity(Intent.createChooser(sharingIntent, message));
  }

  /**
   * The message is the sign-in text, a space, then forAction. Sign-in sends the
   * "signin-google-plus-event" intent through LocalBroadcastManager, which reaches only receivers
   * registered inside this app, then finishes activityToFinish when it is given. Cancel just
   * closes the dialog.
   */
  public static void showDialogCannotContinueUntilSignIn(final Context ctx, final Activity activityToFinish, String forAction) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(R.string.please_signin);
    builder.setMessage(ctx.getString(R.string.alert_create_must_signin_message)+" "+forAction)
      .setCancelable(false)
      .setPositiveButton(R.string.text_signin, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          Intent intent = new Intent("signin-google-plus-event");
          LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
          if (activityToFinish != null) {
            activityToFinish.finish();
          }
        }
      })
      .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * When showAddDialog is true, OK opens the KidsWatchDeviceAddDialog activity before dismissing
   * the dialog; otherwise OK only closes it.
   */
  public static void showTempSMSDisabledMessage(final Context ctx, final boolean showAddDialog) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle("Automatic registration");
    builder.setMessage("Due to new Google policy about SMS permissions we temporarily disabled automatic registration mode. Please use Manual Registration mode.")
      .setCancelable(false)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          if (showAddDialog) {
            Intent i = new Intent(ctx, KidsWatchDeviceAddDialog.class);
            ctx.startActivity(i);
          }
          dialog.cancel();
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Removes any fragment already tagged with dialogClassName and adds the transaction to the back
   * stack, so Back pops the new dialog. The caller commits the returned transaction, here through
   * DialogFragment.show.
   */
  public static FragmentTransaction getFragmentTransaction(FragmentActivity activity, String dialogClassName) {
    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
    Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(dialogClassName);
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    return ft;
  }

  /**
   * queuefull is checked before queued, and both open the same dialog fragment with queueFull set
   * accordingly and the queue size. Any other result shows a message box whose title is offline
   * when response is "OFFLINE" and failure otherwise, with tag as the body.
   */
  public static void showWatchResponseMessage(FragmentActivity activity, MyCommandServiceTaskResult res, String tag) {
    try {
      if (res.queuefull) {
        FragmentTransaction ft = getFragmentTransaction(activity, "dialog");
        DeviceOfflineDialogFragment deviceOfflineDialogFragment = new DeviceOfflineDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("queueFull", true);
        bundle.putInt("queueSize", res.qsize);
        deviceOfflineDialogFragment.setArguments(bundle);
        deviceOfflineDialogFragment.show(ft, "dialog");
      } else if (res.queued) {
        FragmentTransaction ft = getFragmentTransaction(activity, "dialog");
        DeviceOfflineDialogFragment deviceOfflineDialogFragment = new DeviceOfflineDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("queueFull", false);
        bundle.putInt("queueSize", res.qsize);
        deviceOfflineDialogFragment.setArguments(bundle);
        deviceOfflineDialogFragment.show(ft, "dialog");
      } else {
        String ttl = (res.response.equals("OFFLINE") ? activity.getString(R.string.text_offline) : activity.getString(R.string.text_failure));
        AlertDialogHelper.showInformationMessage(activity, ttl, tag);
      }
    } catch (IllegalStateException e){
      e.printStackTrace();
      SettingsHelper.saveShowWatchOfflineMessageOnStartup(activity, res, tag);
    }
  }
}
