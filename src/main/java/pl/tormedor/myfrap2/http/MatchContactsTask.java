/*
 * Sends the user's contact list to the matchfriends endpoint and broadcasts the result counts.
 * doInBackground removes duplicate emails, builds a JSON body with uid, owner, matchtype and
 * items, sends it through openHttpsConnection as a PUT with no read timeout, and reads success and
 * the hit counts from the reply. onPostExecute sends a local "matched-new-friends-event" broadcast
 * with those values and marks one-entry lists from two particular email domains. A missing or
 * unreadable reply leaves the defaults false, 0 and 0.
 */
package pl.tormedor.myfrap2.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;

import pl.tormedor.myfrap2.common.PersonToImport;

public class MatchContactsTask extends AsyncTask<Void, Void, MatchContactsTaskResult>
{
    /**
     * Only used when non-null, to pass the connection result to processUnauthorized.
     */
    private final Activity ctx;
    /**
     * When null, onPostExecute sends no broadcast.
     */
    private final Context notificationCtx;
    private final List<PersonToImport> list;
    private final String displayName;
    private final String email;
    private String androidID;
    private String urlStr;

    public MatchContactsTask(Activity ctx, Context notificationCtx, String displayName, String email, String androidID, List<PersonToImport> list)
    {
        this.androidID = androidID;
        this.list = list;
        this.ctx = ctx;
        this.notificationCtx = notificationCtx;
        this.displayName = displayName;
        this.email = email;

        this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/matchfriends";
    }

    @Override
    protected MatchContactsTaskResult doInBackground(Void... params)
    {
        JSONObject response;
        boolean success = false;
        int blockedyou = 0;
        int friendsmatched = 0;
        try
        {
            // The first entry for each email wins, so of two contacts sharing an address only the
            // first display name is sent; the comparison is case-sensitive, unlike the lowercased
            // owner email.
            HashSet<String> emails = new HashSet<>();
            JSONArray items = new JSONArray();
            for (int i = 0; i < list.size(); i++)
            {
                if (!emails.contains(list.get(i).email))
                {
                    JSONObject item = new JSONObject();
                    item.put("displayname", list.get(i).displayname);
                    item.put("email", list.get(i).email);
                    items.put(item);
                    emails.add(list.get(i).email);
                }
            }

            JSONObject owner = new JSONObject();
            // A null email throws a NullPointerException here, which the JSONException handler
            // does not catch.
            owner.put("email", email.toLowerCase());
            owner.put("displayname", displayName);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", androidID);
            jsonObject.put("owner", owner);
            jsonObject.put("matchtype", "email");
            jsonObject.put("items", items);

            // NO_READ_TIMEOUT skips setReadTimeout, so the read waits as long as the connection's
            // default allows.
            HttpConnectionResult result = HttpHelper.openHttpsConnection(urlStr, jsonObject, HttpHelper.NO_READ_TIMEOUT);
            if (this.ctx != null)
            {
                result.processUnauthorized(this.ctx);
            }

            // If result.is is null, for example on a 404 or a failed connection, the text is ""
            // and new JSONObject("") throws JSONException, so the defaults are returned.
            response = new JSONObject(HttpHelper.readFromHttpStandardOutput(result.is));
            if (response.has("success"))
            {
                success = response.getBoolean("success");
            }
            // Each count is checked on its own, so a reply with hits holding only friendsmatched
            // still leaves blockedyou at 0.
            if (response.has("hits") && response.getJSONObject("hits").has("blockedyou"))
            {
                blockedyou = response.getJSONObject("hits").getInt("blockedyou");
            }

            if (response.has("hits") && response.getJSONObject("hits").has("friendsmatched"))
            {
                friendsmatched = response.getJSONObject("hits").getInt("friendsmatched");
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return new MatchContactsTaskResult(success, friendsmatched, blockedyou);
    }

    @Override
    protected void onPostExecute(MatchContactsTaskResult result)
    {
        super.onPostExecute(result);
        Intent intent = new Intent("matched-new-friends-event");
        intent.putExtra("friendsmatched", result.friendsmatched);
        intent.putExtra("blockedyou", result.blockedyou);
        intent.putExtra("success", result.success);
        // Both flags test the original list, not the deduplicated one, and are only set when
        // exactly one contact was sent.
        if (list.size() == 1 && list.get(0).email.endsWith("@devices.tracker.example"))
        {
            intent.putExtra("deviceMatchAttempt", true);
            intent.putExtra("deviceEmail", list.get(0).email);
        }
        if (list.size() == 1 && list.get(0).email.endsWith("@campaigns.tracker.example"))
        {
            intent.putExtra("campaignMatchAttempt", true);
            intent.putExtra("campaignEmail", list.get(0).email);
        }
        if (this.notificationCtx != null)
        {
            LocalBroadcastManager.getInstance(this.notificationCtx).sendBroadcast(intent);
        }

    }

}
