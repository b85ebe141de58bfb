/*
 * Shows the locally cached alerts in a RecyclerView and opens an icon context menu when a card is
 * tapped, with zoom, show GPS, navigate, edit and delete actions. Each row is built from the
 * alert, its place and friend names from the friends cache. The constructor starts a background
 * fetch of per-alert execution statistics from the service. When that fetch finishes, the adapter
 * stores the records in enrichmentAlertData, writes any server alerts missing from the local cache
 * into it, reloads the list for the signed-in email if it added any, and redraws. Deleting an
 * alert that has a server id goes through a background request, and its row is removed only after
 * the server reports success. The alerts list is shared by the menu handlers and both tasks'
 * onPostExecute, which all run on the UI thread.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.activity.MyAlertsEditorActivity;
import pl.tormedor.myfrap2.activity.MyAlertsListActivity;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class MyAlertsAdapter extends RecyclerView.Adapter<MyAlertsAdapter.MyAlertsViewHolder> {
    /**
     * Rows in display order. The info task replaces the whole list when it adds server alerts, and
     * deletions remove entries from whichever list is current.
     */
    List<MyAlert> alerts;
    MyAlertsCache myAlertsCache;
    MyFriendsCache myFriendsCache;
    private final MyAlertsListActivity ctx;
    /**
     * Device id as last read in onCreateViewHolder.
     */
    String android_id="";
    /**
     * Execution statistics keyed by the alert's global id, taken from each record's alert_id. It
     * is filled only in the info task's onPostExecute, so rows bound before the fetch completes
     * show blank execution info until the redraw that follows.
     */
    Map<Long, MyAlertExt> enrichmentAlertData = new HashMap<>();


    public MyAlertsAdapter(MyAlertsListActivity ctx, List<MyAlert> alerts) {
        super();
        this.alerts = alerts;
        myAlertsCache = new MyAlertsCache(ctx);
        myFriendsCache = new MyFriendsCache(ctx);
        this.ctx = ctx;

        // The device id and the email stored at the last sign-in identify the caller to the alerts
        // service. The email is empty if nothing was stored.
        String android_id = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);
        SharedPreferences lastSignInValues = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
        String emailStr = lastSignInValues.getString("displayEmail", "");

        // Started at construction, so statistics arrive asynchronously after the first layout.
        AlertGetExtraInfoFromServerTask alertsTask = new AlertGetExtraInfoFromServerTask(ctx, android_id, emailStr);
        alertsTask.execute();
    }

    @Override
    public MyAlertsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem = layoutInflater.inflate(R.layout.list_item_myalerts, parent, false);
        android_id = LocalConfiguration.getUniqueDeviceUID(parent.getContext().getContentResolver(), parent.getContext());
        return new MyAlertsViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(MyAlertsViewHolder holder, int position) {
        fillMyAlertDetails(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of throwing.
        return (alerts == null) ? 0 : alerts.size();
    }

    /**
     * Each text field is set only when its source is present. A null place or null userids leaves
     * that view as it was from the holder's previous binding; missing enrichment clears the
     * execution info.
     */
    private void fillMyAlertDetails(MyAlertsViewHolder holder, int position) {
        MyAlert myAlert = alerts.get(position);
        holder.textViewDisplayName.setText(myAlert.alertname);
        if (myAlert.place != null) {
            // The radius text is joined straight to the formatted radius, so any spacing between
            // them comes from the string resource, e.g. "Home: <positions> <in radius
            // text><radius> km".
            holder.textGPSPosition.setText(myAlert.place.placename + ": " +
                    myAlert.place.getFormattedGPSPositions() + " " + ctx.getString(R.string.text_in_radius) +
                    myAlert.place.getFormattedRadius() + " km");
        }
        if (myAlert.userids != null) {
            String emailFriendlyIDs = "";
            // Builds a comma-separated list that prefers friend names. For example, ids a@x and
            // b@y, where only a@x is a cached friend named Ann, give "Ann, b@y". A cached friend
            // with an empty name falls back to the email.
            for (String email : myAlert.getUsersAsList()) {
                // A separator goes before every entry except the first.
                if (!emailFriendlyIDs.isEmpty()) {
                    emailFriendlyIDs += ", ";
                }
                MyFriend mf = myFriendsCache.getDisplayNameAndProfileUrl(email);
                if (mf != null) {
                    emailFriendlyIDs += (mf.user_name.isEmpty() ? email : mf.user_name);
                } else {
                    emailFriendlyIDs += email; // display all email addresses separated by comma - no names to display
                }
            }
            holder.textViewEmail.setText(emailFriendlyIDs);
        }
        // The click listener reads alerts.get(position), so this must be refreshed on every bind.
        holder.position = position;
        // take the image from place and set it as header
        if ((myAlert.place != null) && (myAlert.place.snapshot != null)) {
            // Without a place snapshot the row falls back to a placeholder icon, so a recycled
            // holder never keeps the previous row's image.
            holder.imageViewUserHead.setImageBitmap(myAlert.place.snapshot);
        } else {
            holder.imageViewUserHead.setImageResource(R.drawable.ic_photo_black_48dp);
        }

        // Looked up by global id, so a local-only alert, or any alert with no statistics record,
        // gets a blank line.
        if (enrichmentAlertData.containsKey(myAlert.alertGlobalId)) {
            MyAlertExt enrichment = enrichmentAlertData.get(myAlert.alertGlobalId);
            // A positive alert_triggered is treated as a trigger time and turned into a relative
            // "ago" phrase. The result reads like "<last exec> <date> (<ago>) <triggered> 3
            // <times>". Zero or less means the alert never fired.
            if (enrichment.alert_triggered > 0) {
                String ago = GeoHelper.generateAgo(ctx, enrichment.alert_triggered);
                holder.txtExecutionInfo.setText(ctx.getString(R.string.text_last_exec) + " " + enrichment.getFormattedTriggerDate() +
                        " (" + ago + ") " + ctx.getString(R.string.text_triggered) + " " +
                        enrichment.alert_notifications_sent_count + " " + ctx.getString(R.string.text_times));
            } else {
                holder.txtExecutionInfo.setText(R.string.text_never_triggered);
            }
        } else {
            // Cleared explicitly because holders are recycled; otherwise the previous row's
            // execution text would stay.
            holder.txtExecutionInfo.setText("");
        }
    }


    /**
     * Caches a row's views and connects the card tap to the context menu for the alert at the
     * holder's current position.
     */
    class MyAlertsViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDisplayName;
        TextView textViewEmail;
        TextView textGPSPosition;
        TextView txtExecutionInfo;
        /**
         * Stays -1 until the first bind. The tap handler indexes alerts with it, so it is only
         * meaningful after onBindViewHolder has set it.
         */
        int position = -1;
        ImageView imageViewUserHead;
        final ProgressBar progressBarBlocking;
        /**
         * The alert whose menu was last opened from this holder. The menu listener reads this
         * field rather than the method parameter.
         */
        private MyAlert selectedAlert = null;

        public MyAlertsViewHolder(View itemView) {
            super(itemView);
            textViewDisplayName = itemView.findViewById(R.id.list_item_text);
            textViewEmail = itemView.findViewById(R.id.list_item_email);
            textGPSPosition = itemView.findViewById(R.id.list_item_gps_conditions);
            textGPSPosition.setTypeface(null, Typeface.ITALIC);
            txtExecutionInfo = itemView.findViewById(R.id.txtExecutionInfo);
            imageViewUserHead = itemView.findViewById(R.id.imageViewUserHead);
            progressBarBlocking = itemView.findViewById(R.id.progressBarBlocking);
            // Hidden until a server-side delete starts; the delete task hides it again when it
            // finishes.
            progressBarBlocking.setVisibility(View.GONE);

            CardView cvMyAlertItem = itemView.findViewById(R.id.cardViewHolder);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resolves the alert at tap time from the bound position, so it reflects the
                    // latest bind, not the construction-time row.
                    showCustomContextMenu(alerts.get(position), progressBarBlocking);
                }
            };
            cvMyAlertItem.setOnClickListener(onClickListener);
        }

        /**
         * Builds the menu from the alertscontextmenu resource, titled with the alert name. The
         * zoom, GPS and navigate actions do nothing when the alert has no place.
         */
        private void showCustomContextMenu(MyAlert selectedItem, final ProgressBar progressBarBlocking) {
            if (selectedItem == null) {
                return;
            }
            selectedAlert = selectedItem;
            IconContextMenu icm = new IconContextMenu(ctx, R.menu.alertscontextmenu);
            icm.setTitle(selectedItem.alertname);
            icm.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
                @Override
                public void onIconContextItemSelected(MenuItem item, Object info) {
                    switch (item.getItemId()) {
                        case R.id.action_places_contextmenu_zoom_in:
                            if (selectedAlert != null) {
                                if (selectedAlert.place != null) {
                                    // A local broadcast carries the place centre to any receiver
                                    // registered for zoom-to-location-event. The list activity is
                                    // then finished.
                                    Intent intent = new Intent("zoom-to-location-event");
                                    intent.putExtra("lat", selectedAlert.place.getCenterLat());
                                    intent.putExtra("lon", selectedAlert.place.getCenterLon());
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                                    ctx.finish();
                                }
                            }
                            break;

                        case R.id.action_places_contextmenu_show_gps:
                            if (selectedAlert.place != null) {
                                // Shows the centre as "lat , lon" in an information dialog.
                                AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.gps_position), selectedAlert.place.getCenterLat() + " , " + selectedAlert.place.getCenterLon());
                            }
                            break;
                        case R.id.action_places_contextmenu_navigate_to:
                            if (selectedAlert != null) {
                                if (selectedAlert.place != null) {
                                    // A navigation URI of the form q=lat,lon, e.g. q=52.2,21.0.
                                    // setPackage limits the intent to that single maps package.
                                    Uri uri = Uri.parse("google.navigation:q=" + selectedAlert.place.getCenterLat() + "," + selectedAlert.place.getCenterLon());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.setPackage("com.google.android.apps.maps");
                                    ctx.startActivity(intent);
                                }
                            }
                            break;
                        case R.id.action_places_contextmenu_edit:
                            if (selectedAlert != null) {
                                // The alert is written into the intent extras. The editor's result
                                // returns to the list activity under REQUEST_ALERT_EDIT.
                                Intent intent = new Intent(ctx, MyAlertsEditorActivity.class);
                                selectedAlert.toIntent(intent);
                                ctx.startActivityForResult(intent, MyAlertsListActivity.REQUEST_ALERT_EDIT);
                            }
                            break;
                        case R.id.action_places_contextmenu_delete:
                            if (selectedAlert != null) {
                                // A positive global id means the server also holds the alert. It
                                // is deleted there first, and the row and cache entry go only when
                                // the task succeeds.
                                if (selectedAlert.alertGlobalId > 0) {
                                    // it has been defined on the server as well
                                    String android_id = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);
                                    SharedPreferences lastSignInValues = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
                                    String displayName = lastSignInValues.getString("displayName", "");
                                    String displayEmail = lastSignInValues.getString("displayEmail", "");
                                    String urlProfileImg = lastSignInValues.getString("urlProfileImg", "");
                                    AlertDeleteFromServerTask adfs = new AlertDeleteFromServerTask(ctx, selectedAlert, android_id, displayName, displayEmail, progressBarBlocking);
                                    adfs.execute();
                                    // Shown after the task is started; onPostExecute hides it
                                    // whether or not the delete succeeded.
                                    progressBarBlocking.setVisibility(View.VISIBLE);
                                }
                                // A local-only alert (global id 0, positive local id) is removed
                                // from the list and the cache at once, with no request. An alert
                                // matching neither branch is left untouched.
                                if ((selectedAlert.alertGlobalId == 0) && (selectedAlert.id > 0)) {
                                    MyAlertsCache myAlertsCache = new MyAlertsCache(ctx);
                                    alerts.remove(selectedAlert);
                                    myAlertsCache.removeMyAlertById(selectedAlert.id);
                                    notifyDataSetChanged();
                                }
                            }
                            break;
                    }
                }
            });
            icm.show();
        }
    }

    ////////////////////////////////////////////////////////////////
    //            TASK FOR DELETING AN ALERT                      //
    ////////////////////////////////////////////////////////////////
    class AlertDeleteFromServerTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Activity used for the unauthorized check and for the failure dialog.
         */
        private final Activity ctx;
        private final String urlStr;
        private final String android_id;
        private final ProgressBar progressBarBlocking;
        private final String displayName;
        private final String email;
        private final MyAlert alert;

        public AlertDeleteFromServerTask(Activity ctx,
                                         MyAlert alert,
                                         String android_id,
                                         String displayName,
                                         String email,
                                         ProgressBar progressBarBlocking) {
            this.ctx = ctx;
            // The alert's global id is appended at request time, giving e.g. .../deletealert/42.
            urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/deletealert/";
            this.android_id = android_id;
            this.displayName = displayName;
            this.email = email;
            this.alert = alert;
            this.progressBarBlocking = progressBarBlocking;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Returns true only when the reply parses as JSON with success set to true. A missing
            // or false flag logs the raw reply, and a JSON error also leaves the result false.
            Boolean result = false;
            try {
                JSONObject userObj = new JSONObject();
                // The owner email is lowercased before sending.
                userObj.put("email", email.toLowerCase());
                userObj.put("displayname", displayName);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("uid", android_id);
                jsonObj.put("owner", userObj);
                HttpConnectionResult conn = HttpHelper.openHttpsConnection(urlStr + alert.alertGlobalId, jsonObj, HttpHelper.DEFAULT_READ_TIMEOUT);
                conn.processUnauthorized(ctx);

                String response = HttpHelper.readFromHttpStandardOutput(conn.is);
                JSONObject json = new JSONObject(response);
                if (json.has("success") && json.getBoolean("success")) {
                    result = true;
                } else {
                    Log.d("MyAlertsListActivity", response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Hidden in both outcomes so the row is never left blocked.
            progressBarBlocking.setVisibility(View.GONE);
            if (result) {
                // Removes by object from the adapter list and by local _id from the cache, then
                // toggles the activity's empty-list text from the new size.
                MyAlertsCache myAlertsCache = new MyAlertsCache(MyAlertsAdapter.this.ctx);
                alerts.remove(alert);
                myAlertsCache.removeMyAlertById(alert.id);
                notifyDataSetChanged();
                MyAlertsAdapter.this.ctx.setEmptyListTextVisible(alerts.size() == 0);
            } else {
                // On failure the row stays and a communication error dialog is shown.
                AlertDialogHelper.showInformationMessage(ctx,
                        ctx.getString(R.string.communication_error),
                        ctx.getString(R.string.communication_error_message));
            }
        }
    }

    /**
     * Fetches execution statistics, and alert definitions where the server includes them, for this
     * device and email. Then merges them into the adapter on the UI thread.
     */
    class AlertGetExtraInfoFromServerTask extends AsyncTask<String, Void, List<MyAlertExt>> {
        private final Activity ctx;
        private final String urlStr;
        private final String android_id;
        private final String email;

        public AlertGetExtraInfoFromServerTask(Activity ctx,
                                               String android_id,
                                               String emailStr) {
            this.ctx = ctx;
            urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/alerts/";
            this.android_id = android_id;
            this.email = emailStr;
        }

        @Override
        protected List<MyAlertExt> doInBackground(String... params) {
            List<MyAlertExt> resultLst = new ArrayList<>();
            try {
                HttpConnectionResult conn = HttpHelper.openHttpsConnection(urlStr + android_id
                        + "?email=" + Uri.encode(email.toLowerCase()) + "&get_config=1");
                conn.processUnauthorized(ctx);

                String response = HttpHelper.readFromHttpStandardOutput(conn.is);
                JSONObject jsonResp = new JSONObject(response);
                // Parsing needs success true and a hits array. Otherwise the reply is logged and
                // an empty list is returned.
                if (jsonResp.has("success") && jsonResp.getBoolean("success") && jsonResp.has("hits")) {
                    JSONArray jsonArray = jsonResp.getJSONArray("hits");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        // A JSONException on a later hit stops the loop, but hits parsed before it
                        // are still returned because the list outlives the try block.
                        MyAlertExt alertExt = MyAlertExt.fromJson(jsonObj, ctx.getString(R.string.text_place_for));
                        resultLst.add(alertExt);
                    }
                } else {
                    Log.d("MyAlertsListActivity", response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resultLst;
        }

        @Override
        protected void onPostExecute(List<MyAlertExt> ext) {
            super.onPostExecute(ext);
            MyAlertsCache mac = new MyAlertsCache(ctx);
            // Ownerless rows are claimed for the current profile email before reading.
            // getAllAlerts filters by owner, so without this step unclaimed rows would look
            // missing and be stored again.
            mac.takeOwnershipOverEmptyRecords(MapsActivityHelper.myProfile.getDisplayEmail());
            List<MyAlert> localCachedAlerts = mac.getAllAlerts(MapsActivityHelper.myProfile.getDisplayEmail());
            boolean anyChanges = false;
            for (MyAlertExt aex : ext) {
                // add ext record
                enrichmentAlertData.put(aex.alert_id, aex);
                // if there is any alert that is not on the list, refresh it
                if (localAlertsContains(localCachedAlerts, aex.alert_id) == false) {
                    // Only records that carry a definition can be stored. For example, server ids
                    // 7 and 9 with only 7 cached store 9 and set anyChanges.
                    if (aex.alertDef != null) {
                        aex.alertDef.storeInLocalCache(ctx, MapsActivityHelper.myProfile.getDisplayEmail());
                        anyChanges = true;
                    }
                }
            }
            if (anyChanges) {
                // Runs again after the writes so any rows just stored without an owner are claimed
                // before the reload.
                mac.takeOwnershipOverEmptyRecords(MapsActivityHelper.myProfile.getDisplayEmail());
                // take only alerts that match with given email address
                // do not take records that do not have owner when logged in with different account
                alerts = mac.getAllAlerts(MapsActivityHelper.myProfile.getDisplayEmail());
            }
            // Always redraws, so statistics appear even when no alerts were added.
            notifyDataSetChanged();
        }

        private boolean localAlertsContains(List<MyAlert> localCachedAlerts, long alertGlobalId) {
            // Linear scan by global id; the first match returns true.
            for (MyAlert ma : localCachedAlerts) {
                if (ma.alertGlobalId == alertGlobalId) {
                    return true;
                }
            }
            return false;
        }
    }

}
