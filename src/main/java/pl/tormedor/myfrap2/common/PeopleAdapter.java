/*
 * Feeds a RecyclerView of friends, one row each, showing the name (grayed and marked when
 * blocked), the email, the last-activity text and a round profile picture loaded with Glide. A
 * friend with no picture URL falls back to the one in MyFriendsCache. Each row's block and remove
 * icons ask for confirmation in an AlertDialog, then start an AsyncTask that posts the device id,
 * user id and email as JSON to a service endpoint. The invite icon instead starts a
 * MatchContactsTask and syncs the cache. Binding, listeners and tasks all share the adapter's
 * people list, and they find their row through the holder's position field at the moment they run.
 */
package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;
import pl.tormedor.myfrap2.http.MatchContactsTask;
import pl.tormedor.myfrap2.other.CircleTransform;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.PeopleViewHolder> {

    /**
     * The list being shown, held by reference. Binding writes fetched picture URLs back into its
     * items, and a successful block request flips their blocked flag.
     */
    List<MyFriend> people;

    /**
     * Empty means block requests and dialog texts target the friend's account. Otherwise they
     * target this device address through the blockdev/unblockdev endpoints.
     */
    private final String device_email;
    private final Activity ctx;
    MyFriendsCache myFriendsCache;
    /**
     * Sent as "uid" by both request tasks. It stays empty until the first holder is created, and
     * each new holder refreshes this one shared value.
     */
    String android_id = "";


    public PeopleAdapter(Activity ctx, String device_email, List<MyFriend> people)
    {
        this.people = people;
        this.device_email = device_email;
        myFriendsCache = new MyFriendsCache(ctx);

        this.ctx = ctx;
    }

    @Override
    public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Resolved here because the parent supplies a Context; every holder's tasks read this
        // adapter-wide field.
        android_id = LocalConfiguration.getUniqueDeviceUID(parent.getContext().getContentResolver(), parent.getContext());
        return new PeopleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false));
    }

    /**
     * Swaps the whole list and redraws every row. A null list makes getItemCount report 0 rows.
     */
    public void replaceAll(List<MyFriend> people) {
        this.people = people;
        notifyDataSetChanged();
    }

    /**
     * Binds row `position` and stores that position in the holder, where click listeners and tasks
     * later read it through people.get(position). Runs on each bind and again after a successful
     * disconnect.
     */
    private void fillMyFriendDetails(PeopleViewHolder holder, int position) {
        MyFriend friend = people.get(position);
        holder.position = position;

        // Only the value 1 counts as blocked; any other value gets the plain name in black.
        if (people.get(position).blocked == 1){
            holder.textViewDisplayName.setText(friend.user_name + " (" + ctx.getString(R.string.text_blocked) + ")");
            holder.textViewDisplayName.setTextColor(ContextCompat.getColor(ctx, R.color.gray));
        }
        else {
            holder.textViewDisplayName.setText(friend.user_name);
            holder.textViewDisplayName.setTextColor(ContextCompat.getColor(ctx, R.color.black));
        }

        MyFriend cachedMyFriend = myFriendsCache.getDisplayNameAndProfileUrl(friend.user_email);
        // The invite icon is hidden only when a cache entry exists and its showonmap is true; a
        // missing entry or a null flag leaves it visible.
        if (cachedMyFriend!=null && cachedMyFriend.showonmap!=null && cachedMyFriend.showonmap)
            holder.imageViewInviteUser.setVisibility(View.GONE);
        else
            holder.imageViewInviteUser.setVisibility(View.VISIBLE);

        // Set before any Glide load, so a recycled row with no picture URL does not keep the
        // previous friend's image.
        holder.imageViewUserHead.setImageResource(friend.getDefaultIconResource());
        holder.textViewEmail.setText(friend.user_email);

        //show the last activity time and how long ago it was
        String hb_ago = GeoHelper.generateAgo(ctx, friend.heartbeat_date);
        // Builds "<active text> <formatted heartbeat> <ago text>" as one line.
        holder.txtViewDetials.setText(ctx.getString(R.string.text_active) + " " + friend.getFormattedHeartbeat() + " " + hb_ago);

        //fall back to the cached profile image
        if (friend.fb_headicon==null || friend.fb_headicon.isEmpty()) {
            MyFriend cachedFriend = myFriendsCache.getDisplayNameAndProfileUrl(friend.user_email);
            if (cachedFriend!=null && !cachedFriend.fb_headicon.isEmpty()){
                // friend is the same list item, so both lines set one field, and later binds of
                // this row skip the cache lookup.
                people.get(position).fb_headicon = cachedFriend.fb_headicon;
                friend.fb_headicon = cachedFriend.fb_headicon;
            }
        }

        //set headicon
        if (friend.fb_headicon!=null && !friend.fb_headicon.isEmpty()) {
            try {
                // Loads a half-size thumbnail first, cross-fades it, crops it to a circle and
                // caches all variants on disk. The default icon is the placeholder. An
                // IllegalArgumentException only logs, leaving the default icon.
                Glide
                        .with(ctx)
                        .load(friend.fb_headicon)
                        .crossFade()
                        .placeholder(friend.getDefaultIconResource())
                        .thumbnail(0.5f)
                        .bitmapTransform(new CircleTransform(ctx))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.imageViewUserHead);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onBindViewHolder(PeopleViewHolder holder, int position) {
        // All binding work is in fillMyFriendDetails, which the disconnect task also reuses.
        fillMyFriendDetails(holder, position);
    }

    /**
     * Holds one row's views and wires its click listeners. The inner task classes reach the
     * adapter's list, context and id through the enclosing instances.
     */
    class PeopleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Rewritten on each bind. Listeners and tasks read it when they run, not when they were
         * created, so they act on the row the holder shows at that time.
         */
        int position = 0;
        TextView textViewDisplayName;
        TextView textViewEmail;
        TextView txtViewDetials;
        ImageView imageViewBlockUser;
        ImageView imageViewRemoveUser;
        ImageView imageViewUserHead;
        ImageView imageViewInviteUser;
        ProgressBar progressBarBlocking;

        public PeopleViewHolder(View itemView) {
            super(itemView);

            textViewDisplayName = itemView.findViewById(R.id.list_item_text);
            textViewEmail = itemView.findViewById(R.id.list_item_email);
            txtViewDetials = itemView.findViewById(R.id.list_item_details);
            imageViewBlockUser = itemView.findViewById(R.id.imageViewBlockUser);
            imageViewInviteUser = itemView.findViewById(R.id.imageViewInviteUser);
            imageViewRemoveUser = itemView.findViewById(R.id.imageViewRemoveUser);
            imageViewUserHead = itemView.findViewById(R.id.imageViewUserHead);

            progressBarBlocking = itemView.findViewById(R.id.progressBarBlocking);

            // The remove icon is hidden when the holder is built, and this adapter never sets it
            // visible.
            imageViewRemoveUser.setVisibility(View.GONE);

            // Starts idle: progress bar hidden, block icon shown.
            updateItemUI(false);

            imageViewRemoveUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows progress while the dialog is open. "No" restores the icon; "Yes"
                    // leaves the progress bar up until the task's onPostExecute.
                    updateItemUI(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    // Uses the displayed name text, which for a blocked friend already carries the
                    // blocked suffix.
                    builder.setTitle(v.getContext().getString(R.string.remove_relation_with)+" " + textViewDisplayName.getText() + "?");

                    String msg = v.getContext().getString(R.string.remove_relation_with_message)+" " + textViewDisplayName.getText() + "?";
                    builder.setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Reads the row at the time of the tap, so a rebound holder
                                    // disconnects the friend it currently shows.
                                    sendRemoveUserRelationRequest(people.get(position).user_id, people.get(position).user_email);
                                }
                            })
                            .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    updateItemUI(false);
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });

            imageViewInviteUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inviting needs the last sign-in values. Both name and email must be
                    // non-empty, or a dialog explains that sign-in is required.
                    SharedPreferences sharedPref = v.getContext().getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
                    String displayName = sharedPref.getString("displayName", "");
                    String displayEmail = sharedPref.getString("displayEmail", "");
                    String urlProfileImg = sharedPref.getString("urlProfileImg", "");

                    if (displayName!=null && displayEmail!=null && !displayName.isEmpty() && !displayEmail.isEmpty()) {
                        List<PersonToImport> persons = new ArrayList<>();
                        String email = people.get(position).user_email;
                        // A one-entry import list holding only the row's email, with empty display
                        // name and photo URL.
                        PersonToImport personToImport = new PersonToImport("",email,"");
                        persons.add(personToImport);
                        String android_id = LocalConfiguration.getUniqueDeviceUID(v.getContext().getContentResolver(), v.getContext());
                        MatchContactsTask matchTask = new MatchContactsTask(ctx, ctx, displayName, displayEmail, android_id, persons);
                        matchTask.execute();

                        // The cache is synchronized with the same one-person list right after
                        // execute, without waiting for the match task's result.
                        MyFriendsCache cache = new MyFriendsCache(v.getContext());
                        cache.synchronizeCache(v.getContext(), persons);

                        // Hidden at once, whatever the match task later returns.
                        imageViewInviteUser.setVisibility(View.GONE);

                        AlertDialogHelper.showInformationMessage(
                                v.getContext(),
                                v.getContext().getString(R.string.contact_added),
                                v.getContext().getString(R.string.contact_added_message)
                        );
                    } else {
                        AlertDialogHelper.showDialogCannotContinueUntilSignIn(
                                v.getContext(),
                                null,
                                v.getContext().getString(R.string.text_invite_person));
                    }

                }
            });

            imageViewBlockUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    updateItemUI(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    // The current flag picks the verb: blocked == 1 gives "unblock", any other
                    // value gives "block".
                    String title = (people.get(position).blocked==1?v.getContext().getString(R.string.text_unblock):v.getContext().getString(R.string.text_block))+" " + textViewDisplayName.getText() + "?";
                    builder.setTitle(title);
                    String msg = "";
                    // An empty device_email chooses the account-visibility texts; otherwise the
                    // device-visibility texts are used.
                    if (device_email.isEmpty())
                        msg = (people.get(position).blocked==1?v.getContext().getString(R.string.text_visible_for_user):v.getContext().getString(R.string.text_invisible_for_user)) + " " + textViewDisplayName.getText() + "?";
                    else
                        msg = (people.get(position).blocked==1?v.getContext().getString(R.string.text_device_visible_for_user):v.getContext().getString(R.string.text_device_invisible_for_user)) + " " + textViewDisplayName.getText() + "?";

                    builder.setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Passes the current flag; sendBlockRequest turns it into
                                    // toBlock = (blocked != 1).
                                    sendBlockRequest(people.get(position).user_id, people.get(position).user_email, device_email, people.get(position).blocked);
                                }
                            })
                            .setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    updateItemUI(false);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        /**
         * Shows progress, then posts the disconnect. The task's onPostExecute clears the progress
         * bar.
         */
        private void sendRemoveUserRelationRequest(Long friend_user_id, String friend_user_email) {
            updateItemUI(true);
            RemoveUserRelationRequestTask task = new RemoveUserRelationRequestTask(android_id,
                    friend_user_id,
                    friend_user_email
            );
            task.execute();
        }

        /**
         * For example, blocked 0 gives toBlock true and a block URL; blocked 1 gives toBlock false
         * and an unblock URL.
         */
        private void sendBlockRequest(Long block_user_id, String block_user_email, String block_device_email, int blocked) {
            updateItemUI(true);
            BlockRequestTask task = new BlockRequestTask(android_id,
                    block_user_id,
                    block_user_email,
                    block_device_email,
                    blocked!=1
            );
            task.execute();
        }

        /**
         * Toggles only the progress bar and the block icon; the invite and remove icons are left
         * alone.
         */
        private void updateItemUI(boolean isPending) {
            if (isPending) {
                progressBarBlocking.setVisibility(View.VISIBLE);
                imageViewBlockUser.setVisibility(View.GONE);
            } else {
                progressBarBlocking.setVisibility(View.GONE);
                imageViewBlockUser.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sends the row's user to a block or unblock endpoint. On success, it flips the local
         * blocked flag and redraws the rows.
         */
        public class BlockRequestTask extends AsyncTask<String, String, String> {
            private final String android_id;
            private final Long user_id;
            private final String user_email;
            private final String urlStr;
            private final String device_email;
            // The friend the request is for, taken when it starts: the holder may show another
            // row by the time the reply arrives.
            private final MyFriend friend = people.get(position);
            public BlockRequestTask(String android_id, Long user_id, String user_email, String device_email, boolean toBlock) {
                this.android_id = android_id;
                this.user_id = user_id;
                this.user_email = user_email;
                this.device_email = device_email;
                // Empty device_email picks the account endpoints /block/ or /unblock/. Otherwise
                // it picks /blockdev/ or /unblockdev/, with the lowercased address appended as the
                // email query parameter.
                if (device_email.isEmpty())
                    if (toBlock)
                       this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/block/";
                    else
                        this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/unblock/";
                else
                    if (toBlock)
                        this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/blockdev/?email="+device_email.toLowerCase();
                    else
                        this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/unblockdev/?email="+device_email.toLowerCase();
            }
            @Override
            protected String doInBackground(String... params) {
                // Stays "" if building the JSON body fails. onPostExecute then cannot parse it and
                // only logs.
                String response = "";
                try {
                    JSONObject requestObject = new JSONObject();
                    // The body carries the device id from onCreateViewHolder plus the target
                    // user's id and email.
                    requestObject.put("uid", android_id);
                    requestObject.put("user_id", user_id);
                    requestObject.put("user_email", user_email);

                    HttpConnectionResult httpRes = HttpHelper.openHttpsConnection(urlStr,
                            requestObject,
                            HttpHelper.DEFAULT_READ_TIMEOUT);
                    httpRes.processUnauthorized(ctx);
                    response = HttpHelper.readFromHttpStandardOutput(httpRes.is);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String requestResult) {
                super.onPostExecute(requestResult);
                try {
                    // An empty or non-JSON reply throws JSONException here, so nothing is toggled.
                    JSONObject jObject = new JSONObject(requestResult);
                    if (jObject.has("success") && jObject.getBoolean("success")) {
                        // Sets 0 to 1 and any other value to 0, on the friend the request was
                        // for. All rows are redrawn, as the holder may show another row by now.
                        if (friend.blocked==0)
                            friend.blocked = 1;
                        else
                            friend.blocked = 0;

                        notifyDataSetChanged();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs whether the reply succeeded, failed or could not be parsed, so the progress
                // bar is cleared after every request.
                updateItemUI(false);
            }
        }

        /**
         * Posts the same JSON body shape as BlockRequestTask, always to /disconnect/.
         */
        public class RemoveUserRelationRequestTask extends AsyncTask<String, String, String> {
            private final String android_id;
            private final Long user_id;
            private final String user_email;
            private final String urlStr;

            public RemoveUserRelationRequestTask(String android_id, Long user_id, String user_email) {
                this.android_id = android_id;
                this.user_id = user_id;
                this.user_email = user_email;
                this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/disconnect/";
            }
            @Override
            protected String doInBackground(String... params) {
                String response = "";
                try {
                    JSONObject requestObject = new JSONObject();
                    requestObject.put("uid", android_id);
                    requestObject.put("user_id", user_id);
                    requestObject.put("user_email", user_email);

                    HttpConnectionResult httpRes = HttpHelper.openHttpsConnection(urlStr,
                            requestObject,
                            HttpHelper.DEFAULT_READ_TIMEOUT);
                    httpRes.processUnauthorized(ctx);
                    response = HttpHelper.readFromHttpStandardOutput(httpRes.is);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(String requestResult) {
                super.onPostExecute(requestResult);
                try {
                    JSONObject jObject = new JSONObject(requestResult);
                    if (jObject.has("success") && jObject.getBoolean("success")) {
                        // On success, rebinds this holder from the list as it stands, at the
                        // position it holds now. The list itself is not changed here.
                        fillMyFriendDetails(PeopleViewHolder.this, position);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                updateItemUI(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows instead of throwing.
        return people == null ? 0 : people.size();
    }


}
