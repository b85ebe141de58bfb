/*
 * Binds a list of MyPlace records into RecyclerView cards for MyPlacesListActivity and turns a tap
 * on a card into an icon context menu of actions for that place. onBindViewHolder fills the name,
 * the formatted GPS position with radius, and the thumbnail, and records the bound index in the
 * holder. A card tap looks up the place at that index, stores it as the holder's selectedPlace,
 * and each menu action then works on that field. The actions can broadcast a zoom request and
 * close the activity, start navigation, share or show coordinates, open the editor for a result,
 * or delete. Deletion updates the in-memory list, the SQLite cache and the activity's empty-list
 * text together.
 */
package pl.tormedor.myfrap2.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.activity.MyPlacesEditorActivity;
import pl.tormedor.myfrap2.activity.MyPlacesListActivity;

public class MyPlacesAdapter extends RecyclerView.Adapter<MyPlacesAdapter.MyPlacesViewHolder>
{
    /**
     * The constructor keeps the caller's list reference, so a delete made here also removes the
     * item from the activity's list.
     */
    List<MyPlace> places;
    /**
     * Overwritten with the device UID each time a row view is inflated.
     */
    String android_id="";
    MyPlacesCache myPlacesCache;

    private final MyPlacesListActivity ctx;

    public MyPlacesAdapter(MyPlacesListActivity ctx, List<MyPlace> places) {
        this.places = places;
        myPlacesCache = new MyPlacesCache(ctx);
        this.ctx = ctx;
    }

    @Override
    public MyPlacesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_myplaces, parent, false);
        // Recomputed for every new view holder, so it always holds the latest UID lookup.
        android_id = LocalConfiguration.getUniqueDeviceUID(parent.getContext().getContentResolver(), parent.getContext());
        return new MyPlacesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyPlacesViewHolder holder, int position)
    {
       fillMyPlaceDetails(holder, position);
    }

    @Override
    public int getItemCount()
    {
        // A null list is shown as an empty list rather than failing.
        return (null == places ? 0 : places.size());
    }

    private void fillMyPlaceDetails(MyPlacesViewHolder holder, int position)
    {
        MyPlace myPlace = places.get(position);
        holder.textViewDisplayName.setText(myPlace.placename);
        // The resource text is joined straight to the radius with no space, giving "<position>
        // <text_in_radius><radius> km", where the position and radius come from MyPlace's
        // formatters.
        holder.textGPSPosition.setText(myPlace.getFormattedGPSPositions()+" "+ctx.getString(R.string.text_in_radius)+myPlace.getFormattedRadius()+" km");
        // Holders are recycled, so the index is rewritten on every bind; the card click listener
        // reads this field to find its place.
        holder.position = position;

        // The placeholder is set explicitly so a recycled view never keeps the previous row's
        // bitmap.
        if(myPlace.snapshot!=null) {
            holder.imageViewUserHead.setImageBitmap(myPlace.snapshot);
        }else{
            holder.imageViewUserHead.setImageResource(R.drawable.ic_photo_black_48dp);
        }
    }

    class MyPlacesViewHolder extends RecyclerView.ViewHolder
    {
        TextView textViewDisplayName;
        TextView textViewEmail;
        TextView textGPSPosition;
        ImageView imageViewUserHead;
        private final ImageView imgGpsConditionsCopy;
        private MyPlace selectedPlace=null;

        /**
         * Stays -1 until the holder is bound for the first time.
         */
        int position=-1;

        public MyPlacesViewHolder(View itemView)
        {
            super(itemView);
            textViewDisplayName = itemView.findViewById(R.id.list_item_text);
            textViewEmail = itemView.findViewById(R.id.list_item_email);
            textGPSPosition = itemView.findViewById(R.id.list_item_gps_conditions);
            imgGpsConditionsCopy =  itemView.findViewById(R.id.img_gps_conditions_copy);
            textGPSPosition.setTypeface(null, Typeface.ITALIC);
            imageViewUserHead = itemView.findViewById(R.id.imageViewUserHead);

            imgGpsConditionsCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the texts exactly as displayed, so the clip is "name:position in
                    // radius ... km" with the radius suffix included.
                    ClipData clip = ClipData.newPlainText("sms", textViewDisplayName.getText().toString() + ":" + textGPSPosition.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ctx, R.string.text_clipboard_copy, Toast.LENGTH_SHORT).show();
                }
            });

            final CardView cv = itemView.findViewById(R.id.cardViewHolder);
            cv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Uses the index from the most recent bind, not the adapter position at click
                    // time.
                    showCustomContextMenu(places.get(position));

                }
            });

        }

        private void showCustomContextMenu(final MyPlace placeToShow)
        {
            // A null place shows no menu and leaves selectedPlace unchanged.
            if(placeToShow==null) return;

            // The menu listener reads this field when an item is picked, so the action applies to
            // the place that opened the menu.
            selectedPlace = placeToShow;

            final IconContextMenu iconMenu = new IconContextMenu(ctx, R.menu.placescontextmenu);
            iconMenu.setTitle(placeToShow.placename);

            iconMenu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
                @Override
                public void onIconContextItemSelected(MenuItem item, Object info)
                {
                    switch (item.getItemId()) { //Menu events, triggered once sub-menu item is clicked
                        case R.id.action_places_contextmenu_zoom_in: {
                            if(selectedPlace!=null) {
                                // Local broadcast inside the app carrying lat and lon extras,
                                // received only by receivers registered for this action string.
                                // The activity finishes right afterwards, so the list closes once
                                // the request is sent.
                                Intent zoomToIntent = new Intent("zoom-to-location-event");
                                zoomToIntent.putExtra("lat", selectedPlace.getCenterLat());
                                zoomToIntent.putExtra("lon", selectedPlace.getCenterLon());

                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(zoomToIntent);
                                ctx.finish();
                            }
                        }break;
                        case R.id.action_places_contextmenu_navigate_to:
                        {
                            if(selectedPlace!=null) {
                                // Builds a URI of the form q=lat,lon; for example, lat 52.25 and
                                // lon 21.5 give "google.navigation:q=52.25,21.5". setPackage
                                // limits the intent to that one app package.
                                Uri location = Uri.parse("google.navigation:q=" + selectedPlace.getCenterLat() + "," + selectedPlace.getCenterLon());
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                ctx.startActivity(mapIntent);
                            }
                        }break;
                        case R.id.action_places_contextmenu_share_gps: {
                            if(selectedPlace!=null){
                                // The final argument is passed as an empty string.
                                AlertDialogHelper.showShareLocationMapDialog(ctx, ctx.getString(R.string.share_friend_location_via), selectedPlace.getCenterLat(), selectedPlace.getCenterLon(), "");
                            }
                        }break;
                        case R.id.action_places_contextmenu_show_gps: {
                            // The coordinates are shown as plain text in the form "lat , lon".
                            AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.gps_position), selectedPlace.getCenterLat() + " , " + selectedPlace.getCenterLon());
                        }break;
                        case R.id.action_places_contextmenu_edit:{
                            if(selectedPlace!=null){
                                final Intent editIntent = new Intent(ctx, MyPlacesEditorActivity.class);
                                // Packs the place into the intent extras; the request code lets
                                // the list activity recognise the editor's result in
                                // onActivityResult.
                                selectedPlace.toIntent("",editIntent);
                                ctx.startActivityForResult(editIntent,MyPlacesListActivity.REQUEST_PLACE_EDIT);
                            }

                        }break;
                        case R.id.action_places_contextmenu_delete:{
                            if(selectedPlace!=null){
                                MyAlertsCache myAlertsCache = new MyAlertsCache(ctx);
                                // A place referenced by any alert is kept, and an explanation
                                // dialog is shown instead.
                                if(myAlertsCache.isPalceUsedInAlert(selectedPlace.id)){
                                    AlertDialogHelper.showInformationMessage(ctx,
                                            ctx.getString(R.string.cannot_delete_place),
                                            ctx.getString(R.string.cannot_delete_place_message));
                                }else {
                                    final MyPlacesCache myPlacesCache = new MyPlacesCache(ctx);
                                    // Order matters: the place is removed from the list and its
                                    // row deleted before notifyDataSetChanged rebinds every row,
                                    // which refreshes each holder's stored index. The empty-list
                                    // text is shown when the last place is gone.
                                    places.remove(selectedPlace);
                                    myPlacesCache.removeMyPlaceById(selectedPlace.id);
                                    notifyDataSetChanged();
                                    ctx.setEmptyListTextVisible(places.size() == 0);
                                }
                            }
                        }break;
                    }
                }
            });

            iconMenu.show();

        }

    }
}
