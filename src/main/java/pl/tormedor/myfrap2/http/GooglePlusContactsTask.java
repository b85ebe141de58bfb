package pl.tormedor.myfrap2.http;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.MapsActivity;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.PersonToImport;

/**
 * Second step of the contacts import for users signed in with Google: the user's Google contacts
 * (People API, with the token from the Google sign-in given to execute) are added to the local
 * contacts read before, then the whole list is matched on the backend like the local-only import.
 * The screen orientation locked by LocalContactsReaderTask is restored here.
 */
public class GooglePlusContactsTask extends AsyncTask<String, Void, List<PersonToImport>> {
    private static final String PEOPLE_CONNECTIONS_URL =
            "https://people.googleapis.com/v1/people/me/connections?personFields=names,emailAddresses,photos&pageSize=1000";

    private final MapsActivity context;
    private final String displayName;
    private final String email;
    private final String androidID;
    private final Set<String> emails2skip;
    private final List<PersonToImport> localContacts;
    private final int previousOrientation_;

    public GooglePlusContactsTask(MapsActivity context, String displayName, String email, String androidID,
                                  Set<String> emails2skip, List<PersonToImport> localContacts, int previousOrientation) {
        this.context = context;
        this.displayName = displayName;
        this.email = email;
        this.androidID = androidID;
        this.emails2skip = emails2skip;
        this.localContacts = localContacts;
        this.previousOrientation_ = previousOrientation;
    }

    /**
     * Returns the local contacts followed by the Google contacts that are neither among them nor
     * in emails2skip. When Google gives nothing (no token, no answer, not JSON) only the local
     * contacts come back.
     */
    @Override
    protected List<PersonToImport> doInBackground(String... params) {
        List<PersonToImport> result = new ArrayList<>(localContacts);
        Set<String> known = new HashSet<>();
        for (PersonToImport person : localContacts) {
            if (person.email != null) {
                known.add(person.email.toLowerCase(Locale.US));
            }
        }
        if (emails2skip != null) {
            for (String skip : emails2skip) {
                if (skip != null) {
                    known.add(skip.toLowerCase(Locale.US));
                }
            }
        }

        for (PersonToImport person : readGoogleContacts(params.length > 0 ? params[0] : null)) {
            String key = person.email.toLowerCase(Locale.US);
            if (!known.contains(key)) {
                known.add(key);
                result.add(person);
            }
        }
        return result;
    }

    private List<PersonToImport> readGoogleContacts(String token) {
        List<PersonToImport> contacts = new ArrayList<>();
        if (token == null || token.isEmpty() || isCancelled()) {
            return contacts;
        }
        try {
            HttpConnectionResult result = HttpHelper.openHttpsConnection(PEOPLE_CONNECTIONS_URL + "&access_token=" + Uri.encode(token));
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            if (response.isEmpty()) {
                return contacts;
            }
            JSONObject json = new JSONObject(response);
            if (!json.has("connections")) {
                return contacts;
            }
            JSONArray connections = json.getJSONArray("connections");
            for (int i = 0; i < connections.length(); i++) {
                JSONObject person = connections.getJSONObject(i);
                String name = firstValue(person, "names", "displayName");
                String photo = firstValue(person, "photos", "url");
                if (person.has("emailAddresses")) {
                    JSONArray addresses = person.getJSONArray("emailAddresses");
                    for (int j = 0; j < addresses.length(); j++) {
                        String address = addresses.getJSONObject(j).optString("value", "");
                        if (!address.isEmpty()) {
                            contacts.add(new PersonToImport(name, address, photo));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            contacts.clear();
        }
        return contacts;
    }

    private static String firstValue(JSONObject person, String listKey, String valueKey) throws JSONException {
        if (person.has(listKey)) {
            JSONArray list = person.getJSONArray(listKey);
            if (list.length() > 0) {
                return list.getJSONObject(0).optString(valueKey, "");
            }
        }
        return "";
    }

    /**
     * An empty list still sends a zero-count "matched-new-friends-event", so the map screen ends
     * the import (it clears its task references in that receiver).
     */
    @Override
    protected void onPostExecute(List<PersonToImport> contacts) {
        super.onPostExecute(contacts);
        context.setRequestedOrientation(previousOrientation_);
        if (contacts.isEmpty()) {
            Intent intent = new Intent("matched-new-friends-event");
            intent.putExtra("friendsmatched", 0);
            intent.putExtra("success", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            MyFriendsCache myFriendsCache = new MyFriendsCache(context);
            myFriendsCache.synchronizeCache(context, contacts);
            new MatchContactsTask(context, context, displayName, email, androidID, contacts).execute();
        }
    }

    /**
     * Cancelled when the map screen stops: the orientation is given back and the import no longer
     * counts as running.
     */
    @Override
    protected void onCancelled(List<PersonToImport> contacts) {
        super.onCancelled(contacts);
        context.setRequestedOrientation(previousOrientation_);
        if (context.mGooglePlusContactsTask == this) {
            context.mGooglePlusContactsTask = null;
        }
    }
}
