/*
 * Shows a RecyclerView list of campaigns, each held as a MyFriend with a campaign. Each row has a
 * header image, an icon, a title, the campaign's date status, an HTML description fetched in the
 * background, a terms checkbox, a subscribe/unsubscribe button and a share button. Whether a row
 * counts as subscribed depends only on whether its user_email is in currentlySubscribed, which
 * starts from MapsActivityHelper.allCampaigns(). Subscribing starts MatchContactsTask, whose
 * result comes back through the "matched-new-friends-event" broadcast handled by
 * mMatchedNewFriendsMessageReceiver. Unsubscribing posts to the disconnect service, and a
 * successful reply removes the email and rebinds the list.
 */
package pl.tormedor.myfrap2.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.FacebookHelper;
import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.activity.CampaignListActivity;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;
import pl.tormedor.myfrap2.http.MatchContactsTask;

public class CampaignListAdapter extends RecyclerView.Adapter<CampaignListAdapter.CampaignListViewHolder> {
    /**
     * Rows to show, indexed by each holder's position field. A null list counts as zero rows.
     */
    List<MyFriend> campaigns;
    private final CampaignListActivity ctx;
    /**
     * Emails of subscribed campaigns. The receiver adds one after a successful campaign match, and
     * a successful disconnect removes one; every bind reads it to choose the button text.
     */
    private final List<String> currentlySubscribed;
    /**
     * Stays empty until the first onCreateViewHolder sets it. RemoveUserRelationRequestTask sends
     * it as "uid".
     */
    String android_id = "";

    /**
     * Registers the match-result receiver on the activity's LocalBroadcastManager, so
     * UnregisterListeners must be called once the activity is done with this adapter.
     */
    public CampaignListAdapter(CampaignListActivity ctx, List<MyFriend> campaigns) {
        this.campaigns = campaigns;
        this.ctx = ctx;
        LocalBroadcastManager.getInstance(ctx).registerReceiver(
                mMatchedNewFriendsMessageReceiver, new IntentFilter("matched-new-friends-event"));
        currentlySubscribed = MapsActivityHelper.allCampaigns();
    }

    /**
     * Undoes the constructor's registration; until this runs, match broadcasts keep reaching this
     * adapter and rebinding it.
     */
    public void UnregisterListeners() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mMatchedNewFriendsMessageReceiver);
    }

    @Override
    public CampaignListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_campaigns, viewGroup, false);
        // The device UID is read again each time a holder is created and kept for unsubscribe
        // requests.
        android_id = LocalConfiguration.getUniqueDeviceUID(viewGroup.getContext().getContentResolver(), viewGroup.getContext());
        return new CampaignListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CampaignListViewHolder holder, int i) {
        fillCampaignDetails(holder, i);
    }

    @Override
    public int getItemCount() {
        return campaigns == null ? 0 : campaigns.size();
    }

    private void fillCampaignDetails(CampaignListViewHolder holder, int i) {
        // A recycled holder may still show the spinner from an earlier row's request, so each bind
        // puts the button back first.
        holder.showProgressBarWorking(false);
        MyFriend oneFriend = campaigns.get(i);
        // The click listeners read this index to find their item, so it is set for every row.
        holder.position = i;
        // Without a campaign, the row gets only the spinner reset and position; its other views
        // keep whatever this holder showed last.
        if (oneFriend.campaign == null) {
            return;
        }

        // Button text and checkbox follow membership in currentlySubscribed. The checkbox is set
        // first, as the subscribe button's enabled state below reads it.
        String value = findCampaignByEmail(oneFriend.user_email);
        if (value == null) {
            holder.btnSubscribeUnsubscribe.setText(R.string.text_subscribe);
            holder.chkAgreeTerms.setChecked(false);
        } else {
            holder.btnSubscribeUnsubscribe.setText(R.string.text_unsubscribe);
            holder.chkAgreeTerms.setChecked(true);
        }
        fillTheCapaignItem(ctx,
                holder.txtHeadline, holder.imgHeader, holder.imgIcon, holder.chkAgreeTerms, holder.txtStartEndTime,
                holder.btnSubscribeUnsubscribe, holder.btnShareOnFacebook, oneFriend);
        // The description is fetched only when the holder does not already show this row's. The
        // tag names the row whose reply the holder waits for, so a late reply for a row it no
        // longer shows is dropped.
        if (holder.txtHtmlDescription.getTag() != oneFriend) {
            holder.txtHtmlDescription.setTag(oneFriend);
            holder.txtHtmlDescription.setText("");
            // The task reads the tag when it is constructed, so it must be created after setTag
            // above.
            LoadCampaignDescriptionRequestAsync descriptionRequest = new LoadCampaignDescriptionRequestAsync(holder, oneFriend.campaign.desc_url);
            descriptionRequest.execute();
        }
    }

    /**
     * Linear search over currentlySubscribed; returns the matching email, or null when there is
     * none. With ["a@x", "b@x"], "b@x" is found on the second pass and "c@x" returns null.
     */
    private String findCampaignByEmail(String email) {
        for (String campEmail : currentlySubscribed) {
            if (campEmail.equals(email)) {
                return campEmail;
            }
        }
        return null;
    }

    /**
     * The subscribe button is enabled only while the campaign's dates are open and chkAgreeTerms
     * is already checked. The share button shows only for a non-empty fb_url. Callers must
     * therefore set the checkbox before calling this.
     */
    public static void fillTheCapaignItem(Context ctx,
                                          TextView txtHeadline, ImageView imgHeader, ImageView imgIcon, CheckBox chkAgreeTerms, TextView txtStartEndTime,
                                          Button btnSubscribeUnsubscribe, Button btnShareOnFacebook, MyFriend oneFriend) {
        txtHeadline.setText(oneFriend.campaign.title);
        // Glide shows the placeholder while loading, loads a half-size thumbnail first, and with
        // DiskCacheStrategy.ALL caches both the source and the resized image on disk.
        Glide.with(ctx).load(oneFriend.fb_background).crossFade()
                .placeholder(R.drawable.logo754_201)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgHeader);

        Glide.with(ctx).load(oneFriend.fb_headicon).crossFade()
                .placeholder(R.drawable.ic_event_available_black_24dp)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgIcon);
        if (datesAllowToSubsribe(ctx, txtStartEndTime, oneFriend)) {
            if (chkAgreeTerms.isChecked()) {
                btnSubscribeUnsubscribe.setEnabled(true);
            } else {
                btnSubscribeUnsubscribe.setEnabled(false);
            }
        } else {
            btnSubscribeUnsubscribe.setEnabled(false);
        }
        if (oneFriend.campaign.fb_url != null && !oneFriend.campaign.fb_url.isEmpty()) {
            btnShareOnFacebook.setVisibility(View.VISIBLE);
        } else {
            btnShareOnFacebook.setVisibility(View.GONE);
        }
    }

    /**
     * Parses dateStart and dateEnd as "yyyy-MM-dd HH:mm" in the default time zone and writes a
     * status line with a relative time into txtStartEndTime when it is not null. Returns true only
     * when start is strictly before now and now is strictly before end. For example, a start an
     * hour ago and an end tomorrow give "started" and true, while a start tomorrow gives
     * "starting" and false.
     */
    private static boolean datesAllowToSubsribe(Context ctx, TextView txtStartEndTime, MyFriend oneFriend) {
        boolean retval = false;
        // SimpleDateFormat is not thread-safe, so a new one is made on each call instead of being
        // shared.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date now = new Date();
            Date start = df.parse(oneFriend.campaign.dateStart);
            Date end = df.parse(oneFriend.campaign.dateEnd);
            if (start.after(now)) {
                String d2 = GeoHelper.generateAgo(ctx, start.getTime());
                if (txtStartEndTime != null) {
                    txtStartEndTime.setText(ctx.getString(R.string.text_starting) + " " + oneFriend.campaign.dateStart + " (" + d2 + ")");
                }
            } else if (start.before(now) && now.before(end)) {
                retval = true;
                String d2 = GeoHelper.generateAgo(ctx, start.getTime());
                if (txtStartEndTime != null) {
                    txtStartEndTime.setText(ctx.getString(R.string.text_started) + " " + oneFriend.campaign.dateStart + " (" + d2 + ")");
                }
            } else {
                String d2 = GeoHelper.generateAgo(ctx, end.getTime());
                if (txtStartEndTime != null) {
                    txtStartEndTime.setText(ctx.getString(R.string.text_ended) + " " + oneFriend.campaign.dateEnd + " (" + d2 + ")");
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            if (txtStartEndTime != null) {
                txtStartEndTime.setText("");
            }
        }
        return retval;
    }

    /**
     * An inner class, so its listeners can reach the adapter's campaigns, ctx, currentlySubscribed
     * and android_id.
     */
    class CampaignListViewHolder extends RecyclerView.ViewHolder {
        /**
         * -1 until the first bind. Listeners index campaigns with it.
         */
        int position = -1;

        final ImageView imgHeader;
        final ImageView imgIcon;
        final TextView txtHeadline;
        final TextView txtHtmlDescription;
        private final TextView txtStartEndTime;
        final Button btnSubscribeUnsubscribe;
        private final Button btnShareOnFacebook;
        private final CheckBox chkAgreeTerms;
        final ProgressBar progressBarSubscribing;

        public CampaignListViewHolder(View itemView) {
            super(itemView);
            imgHeader = itemView.findViewById(R.id.imgHeader);
            imgIcon = itemView.findViewById(R.id.imgIcon);
            txtHeadline = itemView.findViewById(R.id.txtHeadline);
            txtStartEndTime = itemView.findViewById(R.id.txtStartEndTime);

            txtHtmlDescription = itemView.findViewById(R.id.txtHtmlDescription);
            btnSubscribeUnsubscribe = itemView.findViewById(R.id.btnSubscribeUnsubscribe);
            btnShareOnFacebook = itemView.findViewById(R.id.btnShareOnFacebook);
            chkAgreeTerms = itemView.findViewById(R.id.chkAgreeTerms);
            progressBarSubscribing = itemView.findViewById(R.id.progressBarSubscribing);
            // The spinner starts hidden; showProgressBarWorking toggles it against the button.
            progressBarSubscribing.setVisibility(View.GONE);

            CardView cardView = itemView.findViewById(R.id.cardViewHolder);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyFriend oneFriend = campaigns.get(position);
                    showCustomContextMenu(oneFriend, progressBarSubscribing);
                }
            });

            // The date window is checked again at click time rather than reusing the result from
            // bind time, so a campaign that has ended since then keeps the button disabled. The
            // click also refreshes the status text.
            chkAgreeTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean retval = datesAllowToSubsribe(ctx, txtStartEndTime, campaigns.get(position));
                    if (chkAgreeTerms.isChecked() && retval) {
                        btnSubscribeUnsubscribe.setEnabled(true);
                    } else {
                        btnSubscribeUnsubscribe.setEnabled(false);
                    }
                }
            });
            btnShareOnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FacebookHelper.shareLinkDialog(ctx, campaigns.get(position).campaign.fb_url);
                }
            });
            // Whether this click subscribes or unsubscribes is decided in subscribeUnsubscribe,
            // not from the button text.
            btnSubscribeUnsubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyFriend oneFriend = campaigns.get(position);
                    subscribeUnsubscribe(oneFriend);
                }
            });
        }

        private void showCustomContextMenu(MyFriend oneFriend, ProgressBar progressBarSubscribing) {
        }

        /**
         * If user_email is not yet a known friend, subscribes by matching that email as a contact;
         * otherwise it unsubscribes by removing the relation to the row's user_id. The spinner
         * stays up until the receiver rebinds the list or the disconnect task hides it.
         */
        private void subscribeUnsubscribe(MyFriend oneFriend) {
            showProgressBarWorking(true);
            if (MapsActivityHelper.findMyFriendByNumberOrEmail(oneFriend.user_email) == null) {
                // The campaign is matched as one contact with an empty phone number and the
                // campaign's email.
                String devicePhoneNumber = "";
                String devicePhoneEmail = oneFriend.user_email;
                List<PersonToImport> contactlist = new ArrayList<>();
                PersonToImport newpers = new PersonToImport(devicePhoneNumber, devicePhoneEmail, "");
                contactlist.add(newpers);
                String uid = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);

                // The signed-in name and email are read from the "last_signin_values" preferences,
                // with empty defaults.
                SharedPreferences signinPreferences = ctx.getSharedPreferences("last_signin_values", Context.MODE_PRIVATE);
                String displayName = signinPreferences.getString("displayName", "");
                String displayEmail = signinPreferences.getString("displayEmail", "");
                MatchContactsTask task = new MatchContactsTask(ctx, ctx, displayName, displayEmail, uid, contactlist);
                // The result arrives later through the "matched-new-friends-event" broadcast, not
                // as a return value.
                task.execute();
                // The cache is synchronised with the same one-entry list right after the task
                // starts, without waiting for its result.
                MyFriendsCache myFriendsCache = new MyFriendsCache(ctx);
                myFriendsCache.synchronizeCache(ctx, contactlist);
            } else {
                Long users_id = campaigns.get(position).user_id;
                (new RemoveUserRelationRequestTask(android_id, users_id)).execute();
            }
        }

        /**
         * Shows exactly one of the spinner and the subscribe button.
         */
        private void showProgressBarWorking(boolean working) {
            if (working) {
                progressBarSubscribing.setVisibility(View.VISIBLE);
                btnSubscribeUnsubscribe.setVisibility(View.GONE);
            } else {
                progressBarSubscribing.setVisibility(View.GONE);
                btnSubscribeUnsubscribe.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Nested in the holder so onPostExecute can hide this holder's spinner and rebind the
         * adapter.
         */
        public class RemoveUserRelationRequestTask extends AsyncTask<String, String, String> {
            private final Long user_id;
            private final String android_id;
            private final String urlStr;

            public RemoveUserRelationRequestTask(String android_id, Long user_id) {
                this.android_id = android_id;
                this.user_id = user_id;
                urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/disconnect/";
            }

            /**
             * Sends {"uid": android_id, "user_id": user_id} to the disconnect URL, lets
             * processUnauthorized act on the reply, and returns the body. A JSONException while
             * building the request returns "".
             */
            @Override
            protected String doInBackground(String... params) {
                JSONObject request;
                String data = "";
                try {
                    request = new JSONObject();
                    request.put("uid", android_id);
                    request.put("user_id", user_id);

                    HttpConnectionResult result = HttpHelper.openHttpsConnection(urlStr, request, HttpHelper.DEFAULT_READ_TIMEOUT);
                    result.processUnauthorized(ctx);
                    data = HttpHelper.readFromHttpStandardOutput(result.is);
                } catch (JSONException e) {
                    data = "";
                    e.printStackTrace();
                }
                return data;
            }

            /**
             * An empty or non-JSON body throws inside new JSONObject, so only a stack trace is
             * printed. A missing or false "success" shows the failure dialog. The spinner is
             * hidden in every case.
             */
            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.has("success") || !json.getBoolean("success")) {
                        AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.campaign_subscribe),
                                ctx.getString(R.string.campaign_unsubscribe_fail));
                    } else {
                        Toast.makeText(ctx, R.string.campaign_unsubscribe_success, Toast.LENGTH_LONG).show();
                        // Map markers are keyed by the user id as a string. A found marker is
                        // removed from clustering by email; otherwise the map is asked to refresh
                        // all markers.
                        MyFriend oneFriend = MapsActivityHelper.mAllFriendsMarkers.get(user_id.toString());
                        if (oneFriend != null) {
                            executeGMapAction(DialogActionProcessor.GMapAction.REMOVE_FROM_CLUSTER, oneFriend.user_email);
                        } else {
                            executeGMapAction(DialogActionProcessor.GMapAction.REFRESH_MARKERS);
                        }
                        // The email comes from the marker entry, so currentlySubscribed changes
                        // only when that entry was found.
                        if (oneFriend != null) {
                            currentlySubscribed.remove(oneFriend.user_email);
                        }
                        // Rebinding turns the row's button back to "subscribe" once the email is
                        // gone.
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgressBarWorking(false);
            }
        }

        /**
         * Sends the map action and the user's email as a local broadcast named
         * "gmap-action-event".
         */
        public void executeGMapAction(DialogActionProcessor.GMapAction gmapAction, String userEmail) {
            Intent intent = new Intent("gmap-action-event");
            intent.putExtra("gmapaction", gmapAction);
            intent.putExtra("user_email", userEmail);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }

        /**
         * Same broadcast without a user_email extra, for actions that target no single user.
         */
        public void executeGMapAction(DialogActionProcessor.GMapAction gmapAction) {
            Intent intent = new Intent("gmap-action-event");
            intent.putExtra("gmapaction", gmapAction);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    /**
     * Handles the MatchContactsTask result. It acts only when both "friendsmatched" and "success"
     * are present; when either is missing, it shows the subscribe-failure dialog and rebinds. A
     * successful campaign match adds campaignEmail and rebinds so the row shows "unsubscribe".
     * Broadcasts that are not campaign attempts change nothing here.
     */
    private BroadcastReceiver mMatchedNewFriendsMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("friendsmatched") && intent.hasExtra("success")) {
                Integer friendsFound = intent.getIntExtra("friendsmatched", 0);
                Integer friendsBlockedForUser = 0;
                if (intent.hasExtra("blockedyou")) {
                    friendsBlockedForUser = intent.getIntExtra("blockedyou", 0);
                }
                Boolean success = intent.getBooleanExtra("success", false);
                Boolean deviceMatchAttempt = intent.getBooleanExtra("deviceMatchAttempt", false);
                Boolean campaignMatchAttempt = intent.getBooleanExtra("campaignMatchAttempt", false);
                String campaignEmail = intent.getStringExtra("campaignEmail");

                // isFinishing keeps the toast from being shown for a closing activity, and
                // BadTokenException is caught in case its window is already gone.
                if (success && campaignMatchAttempt && !ctx.isFinishing()) {
                    try {
                        if (campaignMatchAttempt) {
                            Toast.makeText(ctx, R.string.campaign_subscribe_success, Toast.LENGTH_LONG).show();
                            currentlySubscribed.add(campaignEmail);
                            CampaignListAdapter.this.notifyDataSetChanged();
                        }
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                } else if (campaignMatchAttempt) {
                    // A failed subscribe rebinds the rows too, so its spinner gives way to the
                    // button again.
                    CampaignListAdapter.this.notifyDataSetChanged();
                }
            } else {
                AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.campaign_subscribe),
                        ctx.getString(R.string.campaign_subscribe_fail));
                CampaignListAdapter.this.notifyDataSetChanged();
            }
        }
    };


    /**
     * Fetches one campaign's description HTML. It remembers the tag the holder had when the task
     * was constructed, so the reply is shown only if the holder still shows that row.
     */
    class LoadCampaignDescriptionRequestAsync extends AsyncTask<String, Void, String> {
        private final CampaignListViewHolder holder;
        private final String urlStr;
        private final Object row;

        public LoadCampaignDescriptionRequestAsync(CampaignListViewHolder holder, String urlStr) {
            this.urlStr = urlStr;
            this.holder = holder;
            this.row = holder.txtHtmlDescription.getTag();
        }

        @Override
        protected String doInBackground(String... params) {
            // A plain fetch of desc_url; the whole body is returned as one string.
            HttpConnectionResult con = HttpHelper.openHttpsConnection(urlStr);
            String data = HttpHelper.readFromHttpStandardOutput(con.is);
            return data;
        }

        @Override
        protected void onPostExecute(String charSequence) {
            super.onPostExecute(charSequence);
            // Renders the reply as HTML, unless the holder shows another row by now.
            Spanned sp = Html.fromHtml(charSequence);
            if (holder.txtHtmlDescription.getTag() == row) {
                holder.txtHtmlDescription.setText(sp);
            }
        }
    }
}
