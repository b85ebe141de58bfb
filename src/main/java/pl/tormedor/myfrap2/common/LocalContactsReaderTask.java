/*
 * Reads the device contacts on a background thread into one entry per email address, each with a
 * name and a photo URI, and then hands the list on. onPreExecute saves the requested orientation
 * and locks it. onPostExecute restores it, except on the Google Plus path, where
 * GooglePlusContactsTask receives the saved value instead. A null list shows a message. A
 * signed-in Google Plus profile passes the list to GooglePlusContactsTask. Otherwise an empty list
 * shows a dialog and broadcasts a zero-match result, and a non-empty list refreshes MyFriendsCache
 * and starts MatchContactsTask.
 */
package pl.tormedor.myfrap2.common;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.tormedor.myfrap2.MapsActivity;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.http.GooglePlusContactsTask;
import pl.tormedor.myfrap2.http.MatchContactsTask;

public class LocalContactsReaderTask extends AsyncTask<String, Void, List<PersonToImport>> {
    private final MapsActivity context;
    private final String androidID;
    private final Set<String> emails2skip;
    private final String displayName;
    private final String email;
    private final String lastUserIdToken;
    /**
     * Holds the orientation requested before the lock. It is restored on the null and
     * non-Google-Plus paths and passed on to GooglePlusContactsTask on the Google Plus path.
     */
    private int previousOrientation_;

    public LocalContactsReaderTask(MapsActivity context, String displayName, String email, String androidID, Set<String> emails2skip, String lastUserIdToken) {
        this.androidID = androidID;
        this.emails2skip = emails2skip;
        this.displayName = displayName;
        this.email = email;
        this.lastUserIdToken = lastUserIdToken;
        this.context = context;
    }

    @Override
    protected List<PersonToImport> doInBackground(String... params) {
        return getNameEmailDetails();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Keep the screen from rotating while reading contacts
        previousOrientation_ = context.getRequestedOrientation();
        // A rotation would recreate the activity while this task still holds a reference to the
        // old instance.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    protected void onPostExecute(List<PersonToImport> currentSetOfContacts) {
        super.onPostExecute(currentSetOfContacts);
        if (currentSetOfContacts == null) {
            // probably app has no permission
            restoreScrrenOrientationMode();
            AlertDialogHelper.showInformationMessage(context, context.getString(R.string.cannot_access_contacts), context.getString(R.string.cannot_access_contacts_message));
        } else {
            // The branch depends on the shared static profile in MapsActivityHelper, not on
            // anything passed to this task.
            if (MapsActivityHelper.myProfile.signedInByGooglePlus) {
                // if signed in by google plus, continue with the google contacts task
                context.mGooglePlusContactsTask = new GooglePlusContactsTask(context, displayName, email, androidID, emails2skip, currentSetOfContacts, previousOrientation_).execute(lastUserIdToken);
            } else {
                // signed in by any other provider, just synchronize the contacts with result
                restoreScrrenOrientationMode();
                if (currentSetOfContacts.isEmpty()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(R.string.local_contacts_not_found);
                    alertDialog
                            .setMessage(R.string.local_contacts_not_found_message)
                            .setCancelable(true)
                            .setPositiveButton(R.string.text_signin, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Local broadcasts reach only receivers registered in this
                                    // app's process.
                                    Intent addNewFriend = new Intent("signin-google-plus-event");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(addNewFriend);
                                    // alert is closed anyway
                                }
                            })
                            .setNegativeButton(R.string.text_add_contact, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent addNewFriend = new Intent("action-invite-single-contact");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(addNewFriend);
                                    // alert is closed anyway
                                }
                            });
                    alertDialog.create().show();
                    // This is sent right after the dialog is shown, without waiting for the user's
                    // choice, and reports success with zero friends matched.
                    Intent intent = new Intent("matched-new-friends-event");
                    intent.putExtra("friendsmatched", 0);
                    intent.putExtra("success", true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // refresh the friends cache on local contacts added to MyFRAP already
                    MyFriendsCache myFriendsCache = new MyFriendsCache(context);
                    // The cache is synchronised before MatchContactsTask starts, so that task
                    // starts after the cache update.
                    myFriendsCache.synchronizeCache(context, currentSetOfContacts);
                    new MatchContactsTask(context, context, displayName, email, androidID, currentSetOfContacts).execute();
                }
            }
        }
    }

    private void restoreScrrenOrientationMode() {
        // Restore the previous screen orientation
        context.setRequestedOrientation(previousOrientation_);
    }

    @SuppressWarnings("deprecation")
    public List<PersonToImport> getNameEmailDetails() {
        List<PersonToImport> lst = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        try {
            Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (contactsCursor.getCount() > 0) {
                String contactName;
                String emailId;
                String photoUri;
                // Cancellation is checked once per contact, so a cancelled run stops between
                // contacts; AsyncTask then calls onCancelled, not onPostExecute.
                while (contactsCursor.moveToNext() && isCancelled() == false) {
                    String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{contactId}, null);
                    while (emailCursor.moveToNext()) {
                        contactName = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                        emailId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        // Email rows with no address are skipped. A contact with two addresses
                        // gives two entries with the same name and photo URI.
                        if (emailId != null) {
                            Uri profilePhotoUri = getPhotoUri(contactId);
                            // A contact without a photo gets an empty string rather than null.
                            photoUri = profilePhotoUri != null ? profilePhotoUri.toString() : "";
                            lst.add(new PersonToImport(contactName, emailId, photoUri));
                        }
                    }
                    emailCursor.close();
                }
            }
            contactsCursor.close();
            return lst;
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        } catch (java.lang.RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the contact's photo URI only when a photo data row exists for the contact id, and
     * null when there is none, the query returns no cursor, or the query throws.
     */
    public Uri getPhotoUri(String contactsId) {
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=" + contactsId + " AND "
                            + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Built by appending the numeric contact id to Contacts.CONTENT_URI and then adding the
        // photo directory segment.
        return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactsId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }
}
