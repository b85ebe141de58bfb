/*
 * Shows a list of notification messages in a RecyclerView, one card per message.
 * onCreateViewHolder inflates the row layout and NotificationsViewHolder looks up its views once.
 * onBindViewHolder hands each row to fillNotificationDetails, which sets the message text, a
 * date-and-age line, and an icon and card colour chosen by message_type. replaceAll swaps in a new
 * list and redraws every row, and getItemCount treats a null list as empty.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationsViewHolder>
{
    /**
     * Held by reference, not copied, and replaced as a whole by replaceAll.
     */
    List<MyNotyficationMessage> messages;
    private final Context ctx;
    MyFriendsCache myFriendsCache;
    /**
     * Starts empty and is overwritten each time a holder is created, so it holds the value read
     * through the most recent parent's context.
     */
    String android_id="";

    /**
     * A new MyFriendsCache is built from ctx on every construction.
     */
    public NotificationsAdapter(Context ctx, List<MyNotyficationMessage> messages, List<MyFriend> myFriends)
    {
        this.messages=messages;
        this.myFriendsCache=new MyFriendsCache(ctx);
        this.ctx=ctx;

    }


    @Override
    public NotificationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_mynotifications, parent, false);
        // Runs only when a new holder is created, not when a recycled holder is bound again.
        android_id = LocalConfiguration.getUniqueDeviceUID(parent.getContext().getContentResolver(),parent.getContext());
        return new NotificationsViewHolder(view);
    }

    /**
     * Replaces the whole list and rebinds every row without per-item change animations; passing
     * null leaves zero rows through getItemCount.
     */
    public void replaceAll(List<MyNotyficationMessage> messages)
    {
        this.messages=messages;
        notifyDataSetChanged();
    }
    private void fillNotificationDetails(final NotificationsAdapter.NotificationsViewHolder holder, final int position) {

        // get throws if position is out of range, so the list must still match the size
        // getItemCount last reported when RecyclerView binds.
        MyNotyficationMessage myNotyficationMessage = messages.get(position);
        // Kept on the holder as the index it was last bound to; it goes stale if rows shift
        // without a rebind.
        holder.position = position;
        holder.list_item_text.setText(myNotyficationMessage.message);

        String ago=GeoHelper.generateAgo(ctx,myNotyficationMessage.message_timestamp);
        // Joins the formatted report date and the relative age from GeoHelper with a single space.
        holder.list_item_details.setText(myNotyficationMessage.getFormattedReportDate() + " " +ago);

        // Icon and card background colour depend on the notification type
        switch (myNotyficationMessage.message_type)
        {
            // Types 1 and 2 get the same alert icon and colour; types 9 and 10 share the block
            // icon but use different colours.
            case 1:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_add_alert_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorAlertAlpha50, null));
                break;
            case 2:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_add_alert_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorAlertAlpha50, null));
                break;
            case 3:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_photo_library_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorImageMessagesAlpha50, null));
                break;
            case 4:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_queue_music_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorAudioMessagesAlpha50, null));
                break;
            case 5:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_battery_10_black_18dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorRemoteMonitorAlpha50, null));
                break;
            case 6:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_human_handsup_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorHeartAlpha50, null));
                break;
            case 7:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_watch_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorSMSAlertsAlpha50, null));
                break;
            case 8:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_person_add_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorPrimaryAlpha50, null));
                break;
            case 9:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_block_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorBuzzerAlpha50, null));
                break;
            case 10:
                holder.imageViewNotificationIcon.setImageResource(R.drawable.ic_block_black_24dp);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.colorDontDisturbAlpha50, null));
                break;


            // Other types get no icon and the plain card colour, so a recycled holder does not
            // keep those of the row it last showed.
            default:
                // Clearing the drawable rather than leaving it matters because holders are reused
                // across rows.
                holder.imageViewNotificationIcon.setImageDrawable(null);
                holder.cardViewHolder.setCardBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), android.R.color.white, null));
                break;

        }



    }
    @Override
    public void onBindViewHolder(NotificationsViewHolder holder, int position) {

        // All binding work lives in fillNotificationDetails, so this is the single entry point
        // RecyclerView calls per visible row.
        fillNotificationDetails(holder, position);
    }



    @Override
    public int getItemCount()
    {
        // A null list counts as zero rows, so the RecyclerView shows nothing instead of failing.
        return messages == null ? 0 : messages.size();
    }


    /**
     * A non-static inner class, so every holder keeps a reference to its adapter.
     */
    class NotificationsViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Starts at 0 and is set on every bind.
         */
        int position=0;
        CardView cardViewHolder;
        TextView list_item_text;
        TextView list_item_details;
        ImageView imageViewNotificationIcon;

        public NotificationsViewHolder(View view)
        {
            super(view);
            // Each view is looked up once when the holder is created, so binding during scrolling
            // needs no findViewById calls.
            cardViewHolder=view.findViewById(R.id.cardViewHolder);
            list_item_text = view.findViewById(R.id.list_item_text);
            list_item_details = view.findViewById(R.id.list_item_details);
            imageViewNotificationIcon = view.findViewById(R.id.imageViewNotificationIcon);
        }
    }
}
