/*
 * Draws friends on a Google Map through the clustering library. A single friend gets a cropped
 * photo, a location-source badge and a bottom text strip. A cluster gets a composite of up to four
 * photos plus the member count. When a photo is null, recycled or flagged for reload, a default
 * icon is drawn, and the callback can be asked to load the photo by the friend's key. Both
 * IconGenerators and their content views are shared, so each icon call overwrites a view before
 * makeIcon snapshots it.
 */
package pl.tormedor.myfrap2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsHelper;

public class PersonRenderer extends DefaultClusterRenderer<MyFriend> {
    private final IconGenerator mIconGenerator;
    private final IconGenerator mClusterIconGenerator;
    /**
     * Content view of mIconGenerator, refilled with a new layered drawable for every single-friend
     * icon.
     */
    private final ImageView mImageView;
    /**
     * Image view inside the multi_profile layout that mClusterIconGenerator renders.
     */
    private final ImageView mClusterImageView;
    private final int mDimension;
    private final PersonRendererImageLoaderInterface interf_;
    private final Context ctx;

    public PersonRenderer(Context context, GoogleMap map, ClusterManager<MyFriend> clusterManager,
                          PersonRendererImageLoaderInterface callback) {
        // The parent gets the application context, while ctx keeps the caller's context for
        // resources and strings.
        super(context.getApplicationContext(), map, clusterManager);
        this.ctx = context;

        interf_ = callback;
        mIconGenerator = new IconGenerator(context.getApplicationContext());
        mClusterIconGenerator = new IconGenerator(context.getApplicationContext());
        // The context must be an Activity to reach its layout inflater; any other context throws
        // ClassCastException here.
        Activity act = (Activity) context;
        View multiProfile = act.getLayoutInflater().inflate(R.layout.multi_profile, null);
        mClusterIconGenerator.setContentView(multiProfile);
        mClusterImageView = multiProfile.findViewById(R.id.image);

        mImageView = new ImageView(context.getApplicationContext());
        mDimension = (int) context.getResources().getDimension(R.dimen.custom_profile_image);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
        int padding = (int) context.getResources().getDimension(R.dimen.custom_profile_padding);
        mImageView.setPadding(padding, padding, padding, padding);
        mIconGenerator.setContentView(mImageView);
    }

    /**
     * Builds a cluster icon from up to four profile photos, or default images
     *
     * @param cluster the cluster to build the icon for
     * @param attemptToLoadIcon whether to request loading of missing photos
     * @return the icon bitmap
     */
    public Bitmap createMarkerIconForFriend(Cluster<MyFriend> cluster, boolean attemptToLoadIcon) {
        // Capacity is capped at four to match the loop's limit, so a cluster of 2 reserves 2 slots
        // and one of 9 reserves 4.
        List<Drawable> profilePhotos = new ArrayList<>(Math.min(4, cluster.getSize()));
        int width = mDimension;
        int height = mDimension;

        for (MyFriend p : cluster.getItems()) {
            // Only the first four friends in the cluster's iteration order get a photo.
            if (profilePhotos.size() == 4) {
                break;
            }
            Drawable drawable;
            // The null check comes first so isRecycled is never called on a null bitmap.
            if (p.getBitmap() == null || p.iconReloadNeeded() || p.getBitmap().isRecycled()) {
                drawable = p.getDefaultIcon(this.ctx);
                if (attemptToLoadIcon) {
                    // The cluster is passed so the callback knows which cluster icon to refresh
                    // once the photo arrives.
                    interf_.loadMarkerIcon(p.uniqueStirngKey(), cluster, false);
                }
            } else {
                Bitmap bm = MyFriendsHelper.getCroppedBitmap(p.getBitmap());
                drawable = new BitmapDrawable(ctx.getResources(), bm);
            }
            // Every photo gets the full square bounds; MultiDrawable decides the final placement.
            drawable.setBounds(0, 0, width, height);
            profilePhotos.add(drawable);
        }
        MultiDrawable multiDrawable = new MultiDrawable(profilePhotos);
        multiDrawable.setBounds(0, 0, mDimension, mDimension);
        mClusterImageView.setImageDrawable(multiDrawable);
        // The label is the full member count, so seven friends show "7" although at most four
        // photos appear.
        return mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
    }

    public Bitmap createMarkerIconForFriend(MyFriend person, boolean attemptToLoadIcon) {
        Drawable drawable;
        if (person.getBitmap() == null || person.iconReloadNeeded() || person.getBitmap().isRecycled()) {
            drawable = person.getDefaultIcon(this.ctx);
            if (attemptToLoadIcon) {
                // There is no cluster to notify for a single marker, so null is passed.
                interf_.loadMarkerIcon(person.uniqueStirngKey(), null, false);
            }
        } else {
            Bitmap bm = MyFriendsHelper.getCroppedBitmap(person.getBitmap());
            drawable = new BitmapDrawable(ctx.getResources(), bm);
        }

        // Only the exact, case-sensitive string "gsm" selects the antenna badge; null and every
        // other provider get the satellite badge.
        if (person.getLocProvider() != null && person.getLocProvider().equals("gsm")) {
            // Layers draw in array order, so the badge and text strip sit on top of the photo.
            Drawable[] layers = new Drawable[3];
            layers[0] = drawable;
            layers[1] = ctx.getResources().getDrawable(R.drawable.gsm_antena_top_right);
            layers[2] = bottomTextDrawable(person.bottomText(ctx));
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            mImageView.setImageDrawable(layerDrawable);
        } else {
            Drawable[] layers = new Drawable[3];
            layers[0] = drawable;
            layers[1] = ctx.getResources().getDrawable(R.drawable.gps_satelite_top_right);
            layers[2] = bottomTextDrawable(person.bottomText(ctx));
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            mImageView.setImageDrawable(layerDrawable);
        }
        // No text is passed, so the icon is just the padded image view.
        return mIconGenerator.makeIcon();
    }

    private Drawable bottomTextDrawable(String bottomText) {
        // The strip is drawn on a fixed 200 by 200 canvas and scaled to the layer bounds, not
        // sized from mDimension.
        Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // White background covers the bottom 36 pixels, from y 164 to 200.
        canvas.drawRect(0, 164, 200, 200, paint);
        paint.setTextSize(33);
        paint.setTextScaleX(1);
        // This alpha is overwritten because setColor also sets alpha, so the text below is drawn
        // in opaque black.
        paint.setAlpha(0);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        // The baseline sits 3 pixels above the bottom edge at x 0, so text wider than 200 pixels
        // is cut off on the right.
        canvas.drawText(bottomText, 0, 197, paint);
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, 164, 200, 164, paint);
        return new BitmapDrawable(ctx.getResources(), bm);
    }

    public String generateTitle(Cluster<MyFriend> cluster) {
        String firstName;
        // Takes the first friend in iteration order; an empty cluster would throw
        // NoSuchElementException here.
        firstName = cluster.getItems().iterator().next().user_name;
        return cluster.getItems().size() + " (" + ctx.getString(R.string.text_including) + " " + firstName + ")";
    }

    public String generateTitle(MyFriend person) {
        return person.generateTitle();
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<MyFriend>> clusters) {
        // The parent updates its markers first, then the callback receives the same cluster set.
        super.onClustersChanged(clusters);
        interf_.peopleClusterChanged(clusters);
    }

    /**
     * Callback that loads missing photos and is told when the clustering changes.
     */
    public interface PersonRendererImageLoaderInterface {
        void loadMarkerIcon(String loadQuery, Cluster<MyFriend> passToNotify, boolean justLoad);

        void peopleClusterChanged(Set<? extends Cluster<MyFriend>> myFriendClusterItems);
    }

    /**
     * Passing true makes a friend without a usable photo trigger a load request.
     */
    @Override
    protected void onBeforeClusterItemRendered(MyFriend person, MarkerOptions markerOptions) {
        // Draw a single person.
        // Set the info window to show their name.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIconForFriend(person, true))).title(generateTitle(person)).visible(true);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MyFriend> cluster, MarkerOptions markerOptions) {
        // Draw multiple people.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createMarkerIconForFriend(cluster, true))).title(generateTitle(cluster)).visible(true);
    }

    /**
     * A one-member cluster is drawn as a single item through onBeforeClusterItemRendered.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Render as a cluster only when it holds more than one person.
        return cluster.getSize() > 1;
    }
}
