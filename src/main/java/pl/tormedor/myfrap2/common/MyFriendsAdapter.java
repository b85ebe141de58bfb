/*
 * Binds a list of MyFriend entries to RecyclerView rows showing name, email, last GPS position
 * with its age, private-mode status and whether the contact is shown on the map. Construction and
 * binding read per-user data from MyFriendsCache (removed-from-map flag, display name, head icon
 * URL) and write it back into the list entries. Each view holder handles two taps. The map icon
 * either re-adds a removed contact after confirmation or broadcasts a zoom-to-location event and
 * closes the activity. The remove icon confirms and then runs an AsyncTask that posts a disconnect
 * request; on success it drops the entry, asks the map to refresh markers and rebinds.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class MyFriendsAdapter extends RecyclerView.Adapter<MyFriendsAdapter.MyFriendsViewHolder> {

    /**
     * Backing list shared by binding and all click handlers; binding writes cache data into its
     * entries, a successful disconnect removes from it, and replaceAll swaps it for another list.
     */
    List<MyFriend> friends;
    private final Activity ctx;
    /**
     * Device identifier sent as "uid" in the disconnect request; it stays empty until
     * onCreateViewHolder runs, which happens before any holder, and so any click listener, exists.
     */
    String android_id = "";
    MyFriendsCache myFriendsCache;

    public MyFriendsAdapter(Activity context, List<MyFriend> friends) {
        this.friends = friends;
        myFriendsCache = new MyFriendsCache(context);

        // The removed-from-map flag is read from the cache once, for the entries present at
        // construction only.
        for (MyFriend myFriend : friends) {
            myFriend.removedfrommap = myFriendsCache.getRemoveFromTheMapFlag(context, myFriend.user_email);
        }

        this.ctx = context;
    }

    @Override
    public MyFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_myfriends, parent, false);
        // Read here because the parent's context gives access to the content resolver.
        android_id = LocalConfiguration.getUniqueDeviceUID(parent.getContext().getContentResolver(), parent.getContext());
        return new MyFriendsViewHolder(view);
    }

    /**
     * Fills every view of the holder for one entry; each branch sets both states (text or
     * visibility, colour) because recycled holders keep whatever the previous row left.
     */
    private void fillMyFriendDetails(final MyFriendsViewHolder myFriendsViewHolder, int position) {

        MyFriend myFriend = friends.get(position);
        // Stores the bound index so the click listeners and the removal task look up the entry
        // later, at click time.
        myFriendsViewHolder.position = position;

        // For a blocked DEVICE contact the position line shows a waiting-for-approval text; every
        // other contact shows coordinates, timestamp and a relative age.
        if (friends.get(position).blocked == 1 && friends.get(position).getContactType() == MyFriend.FriendContactType.DEVICE) {
            myFriendsViewHolder.textGPSPosition.setText(R.string.waiting_for_exisiting_owner_to_approve);
        } else {
            String ago = GeoHelper.generateAgo(ctx, myFriend.reportdate);
            myFriendsViewHolder.textGPSPosition.setText(myFriend.getFormattedGPSPositions() + " @ " + myFriend.getFormattedGPSTimestamp() + ", " + ago);
        }

        // A null flag counts as not removed. A removed contact gets a plus-marker in the messages
        // colour, offering to re-add it; otherwise the person pin is tinted yellow.
        if (myFriend.removedfrommap != null && myFriend.removedfrommap) {
            myFriendsViewHolder.imageViewShowOnTheMap.setImageResource(R.drawable.ic_map_marker_plus_black_24dp);
            myFriendsViewHolder.imageViewShowOnTheMap.setColorFilter(ContextCompat.getColor(ctx, R.color.colorImageMessages), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            myFriendsViewHolder.imageViewShowOnTheMap.setImageResource(R.drawable.ic_person_pin_circle_black_24dp);
            myFriendsViewHolder.imageViewShowOnTheMap.setColorFilter(ContextCompat.getColor(ctx, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // A private_mode_date of 0 or less means no private mode, and the label is set to GONE so
        // it takes no space in the row.
        if (myFriend.private_mode_date > 0) {
            String ago = GeoHelper.generateAgo(ctx, myFriend.private_mode_date);
            myFriendsViewHolder.textHasPrivateMode.setText(ctx.getString(R.string.in_private_mode_since) + " " + myFriend.getFormattedPrivateMode() + ", " + ago);
            myFriendsViewHolder.textHasPrivateMode.setVisibility(TextView.VISIBLE);
        } else {
            myFriendsViewHolder.textHasPrivateMode.setVisibility(TextView.GONE);
        }

        // CAMPAIGN contacts show no email. Others show the address with the fixed device-domain
        // suffix removed, so a device address consisting of "abc" plus that suffix shows as "abc".
        if (myFriend.getContactType() == MyFriend.FriendContactType.CAMPAIGN) {
            myFriendsViewHolder.textViewEmail.setText("");
        } else {
            myFriendsViewHolder.textViewEmail.setText(myFriend.user_email.replace("@devices.tracker.example", ""));
        }

        // setting default icon. If a head icon url is known it is updated later
        myFriendsViewHolder.imageViewUserHead.setImageResource(myFriend.getDefaultIconResource());

        // The cache fills gaps: its head-icon URL is used only when the entry has none, while a
        // non-empty cached name replaces the entry's name every time.
        MyFriend fromCache = myFriendsCache.getDisplayNameAndProfileUrl(myFriend.user_email);

        if (myFriend.fb_headicon == null || myFriend.fb_headicon.isEmpty()) {
            if (fromCache != null && !fromCache.fb_headicon.isEmpty()) { // myFriend has no url but cache has
                friends.get(position).fb_headicon = fromCache.fb_headicon;
                myFriend.fb_headicon = fromCache.fb_headicon;
            }
        }

        if (fromCache != null && fromCache.user_name != null && !fromCache.user_name.isEmpty()) {
            myFriend.user_name = fromCache.user_name;
        }

        // Blocked contacts get a gray name with a suffix, "waiting" for devices and "blocked"
        // otherwise; unblocked ones are reset to black.
        if (friends.get(position).blocked == 1) {
            if (friends.get(position).getContactType() == MyFriend.FriendContactType.DEVICE) {
                myFriendsViewHolder.textViewDisplayName.setText(myFriend.user_name + " (" + ctx.getString(R.string.text_waiting) + ")");
            } else {
                myFriendsViewHolder.textViewDisplayName.setText(myFriend.user_name + " (" + ctx.getString(R.string.text_blocked) + ")");
            }
            myFriendsViewHolder.textViewDisplayName.setTextColor(ContextCompat.getColor(ctx, R.color.gray));
        } else {
            myFriendsViewHolder.textViewDisplayName.setText(myFriend.user_name);
            myFriendsViewHolder.textViewDisplayName.setTextColor(ContextCompat.getColor(ctx, R.color.black));
        }

        // The default icon set above remains unless a URL is known, in which case the helper loads
        // the real icon into the same view.
        if (myFriend.fb_headicon != null && !myFriend.fb_headicon.isEmpty()) {
            MyFriendsHelper.loadMyFriendIconTo(ctx, myFriend, myFriendsViewHolder.imageViewUserHead);
        }

    }

    @Override
    public void onBindViewHolder(MyFriendsViewHolder holder, int position) {
        fillMyFriendDetails(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return friends == null ? 0 : friends.size();
    }

    public List<MyFriend> getItems() { return friends; }

    /**
     * Rebinds every row from the new list; unlike the constructor, this does not read the
     * removed-from-map flag from the cache.
     */
    public void replaceAll(List<MyFriend> myFriends) {
        friends = myFriends;
        notifyDataSetChanged();
    }

    // View holder pattern use
    class MyFriendsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Index of the row last bound to this holder, updated on every bind.
         */
        int position = 0;

        TextView textViewDisplayName;
        TextView textViewEmail;
        TextView textGPSPosition;
        TextView textHasPrivateMode;
        ImageView imageViewUserHead;
        ImageView imageViewShowOnTheMap;
        ImageView imageRemoveRelationWithPerson;
        ProgressBar progressBarBlocking;

        public MyFriendsViewHolder(View itemView) {
            super(itemView);

            textViewDisplayName = itemView.findViewById(R.id.list_item_text);
            textViewEmail = itemView.findViewById(R.id.list_item_email);

            textGPSPosition = itemView.findViewById(R.id.list_item_gps_conditions);
            // Italic is set once here because it is the same for every row.
            textGPSPosition.setTypeface(null, Typeface.ITALIC);
            textHasPrivateMode = itemView.findViewById(R.id.list_item_has_private_mode);
            textHasPrivateMode.setTypeface(null, Typeface.ITALIC);
            imageViewShowOnTheMap = itemView.findViewById(R.id.imageViewShowOnTheMap);
            imageRemoveRelationWithPerson = itemView.findViewById(R.id.imageRemoveRelationWithPerson);
            imageViewUserHead = itemView.findViewById(R.id.imageViewUserHead);
            progressBarBlocking = itemView.findViewById(R.id.progressBarBlocking);

            // The remove icon is swapped for the progress bar before the dialog opens, and the
            // dialog cannot be dismissed by back or an outside tap, so one of its two buttons must
            // proceed or restore the icon.
            imageRemoveRelationWithPerson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View stdView) {
                    updateItemUI(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(stdView.getContext());
                    builder.setTitle(stdView.getContext().getString(R.string.remove_relation_with) + " " + textViewDisplayName.getText() + "?");
                    builder.setMessage(stdView.getContext().getString(R.string.remove_relation_with_message) + " " + textViewDisplayName.getText() + "?")
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    // The request is sent for the entry bound at the moment Yes is
                                    // tapped; the progress bar stays until the task finishes.
                                    Long user_id = friends.get(position).user_id;
                                    sendRemoveUserRelationRequest(user_id);
                                }
                            })
                            .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    // Declining restores the remove icon and hides the progress
                                    // bar.
                                    updateItemUI(false);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            imageViewShowOnTheMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A null name becomes empty so the dialog text does not read "null".
                    String userName = friends.get(position).user_name != null ? friends.get(position).user_name : "";

                    // A contact removed from the map is offered for re-adding; otherwise the tap
                    // zooms the map to its position.
                    if (friends.get(position).removedfrommap != null && friends.get(position).removedfrommap) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(R.string.add_person_device_to_the_map);
                        builder.setMessage(userName + " " + ctx.getString(R.string.add_person_device_to_the_map_message))
                                .setCancelable(false)
                                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The flag is cleared in both the cache and the entry, and
                                        // the rebind switches the icon back to the yellow pin.
                                        myFriendsCache.setRemoveFromTheMap(ctx, friends.get(position).user_email, false);
                                        friends.get(position).removedfrommap = false;
                                        notifyDataSetChanged(); // refresh our list
                                    }
                                });
                        builder.create().show();
                    } else {
                        // A contact with no position gets an error message instead of a zoom
                        // request.
                        if (friends.get(position).getPosition() == null)
                            AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.text_error), ctx.getString(R.string.contact_has_no_location_information_message));
                        else {
                            // Local receivers of "zoom-to-location-event" get the coordinates as
                            // "lat" and "lon", and this activity is then finished.
                            Intent intent = new Intent("zoom-to-location-event");
                            intent.putExtra("lat", friends.get(position).getPosition().latitude);
                            intent.putExtra("lon", friends.get(position).getPosition().longitude);
                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                            ctx.finish();
                        }
                    }
                }
            });
        }

        /**
         * true shows the busy state (progress bar visible, remove icon hidden); false reverses it.
         */
        private void updateItemUI(boolean refreshing) {
            if (refreshing) {
                progressBarBlocking.setVisibility(View.VISIBLE);
                imageRemoveRelationWithPerson.setVisibility(View.GONE);
            } else {
                progressBarBlocking.setVisibility(View.GONE);
                imageRemoveRelationWithPerson.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sends the given map action to local receivers of "gmap-action-event" under the
         * "gmapaction" extra.
         */
        public void executeGMapAction(DialogActionProcessor.GMapAction action) {
            Intent intent = new Intent("gmap-action-event");
            intent.putExtra("gmapaction", action);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }

        /// Sends the request that removes the relation with the given user
        public class RemoveUserRelationRequestTask extends AsyncTask<String, String, String> {
            private final String urlStr;
            private final String android_id;
            private final Long user_id;
            // The friend the request is for, taken when it starts: the holder may show another
            // row by the time the response arrives.
            private final MyFriend friend = friends.get(position);

            public RemoveUserRelationRequestTask(String android_id, Long user_id) {
                this.android_id = android_id;
                this.user_id = user_id;
                // The endpoint is the service base URL plus "/disconnect/".
                this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/disconnect/";
            }

            @Override
            protected String doInBackground(String... args) {
                // Returns the raw server response, or an empty string if the request could not be built
                String retval = "";
                try {
                    // Request body is {"uid": device id, "user_id": id}; processUnauthorized
                    // receives the context before the response body is read.
                    JSONObject json = new JSONObject();
                    json.put("uid", android_id);

                    json.put("user_id", user_id);
                    HttpConnectionResult httpResult = HttpHelper.openHttpsConnection(urlStr, json, HttpHelper.DEFAULT_READ_TIMEOUT);
                    httpResult.processUnauthorized(ctx);
                    retval = HttpHelper.readFromHttpStandardOutput(httpResult.is);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return retval;
            }

            @Override
            protected void onPostExecute(String jsonStr) {
                super.onPostExecute(jsonStr);

                try {
                    // An empty or non-JSON response throws JSONException here, which is caught,
                    // leaving the list unchanged; removal needs "success" present and true.
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.has("success")) {

                        if (jsonObject.getBoolean("success") == true) {
                            // The contact is marked not visible on the map in the cache before it
                            // leaves the list.
                            myFriendsCache.setVisibleOnTheMap(ctx, friend.user_email, false);

                            // This removes the friend the request was for. The map markers are
                            // then refreshed and the list is rebound.
                            friends.remove(friend);
                            executeGMapAction(DialogActionProcessor.GMapAction.REFRESH_MARKERS);
                            notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after success, a false or missing "success", or a parse error, so the busy
                // state is cleared in each of these outcomes.
                updateItemUI(false);
            }
        }

        private void sendRemoveUserRelationRequest(Long user_id) {
            // Shows the busy state, then starts the task, which keeps it until onPostExecute.
            updateItemUI(true);
            new RemoveUserRelationRequestTask(android_id, user_id).execute();
        }
    }
}
