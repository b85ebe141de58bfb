package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.tormedor.myfrap2.R;

/**
 * Opens the user's e-mail app: a plain message, or the MyFrap! invitation to chosen addresses.
 */
public class EmailHelper {

    /**
     * Lets the user tick which of the addresses get the invitation (all ticked at first), then
     * opens the e-mail app with the invitation subject and text. With no addresses the e-mail app
     * opens with an empty recipient.
     */
    public static void showEmailInvitationDialog(final Activity activity, final List<String> emails) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (emails == null || emails.isEmpty()) {
            openEmailWindow(activity, "", activity.getString(R.string.invite_myfrap_subject),
                    activity.getString(R.string.invite_myfrap_text));
            return;
        }

        final String[] items = emails.toArray(new String[0]);
        final boolean[] checked = new boolean[items.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.invite_more_friends);
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                List<String> selected = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    if (checked[i]) {
                        selected.add(items[i]);
                    }
                }
                dialog.dismiss();
                if (!selected.isEmpty()) {
                    openEmailWindow(activity, TextUtils.join(",", selected),
                            activity.getString(R.string.invite_myfrap_subject),
                            activity.getString(R.string.invite_myfrap_text));
                }
            }
        });
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * mailTo may hold several addresses separated by commas, or be empty. Nothing happens but a
     * toast when no e-mail app is installed.
     */
    public static void openEmailWindow(Context context, String mailTo, String subject, String body) {
        String to = mailTo == null ? "" : mailTo;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to, ",@")));
        if (!to.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.no_email_app_found, Toast.LENGTH_LONG).show();
        }
    }
}
