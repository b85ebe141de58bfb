/*
 * Renders MyFriend items on a GoogleMap through the maps-utils clustering renderer. A single
 * friend gets its cropped photo, or its default icon, layered with a gsm or gps badge. A cluster
 * gets a stroked circle showing its member count. When a photo is missing or flagged for reload
 * and need_reload is true, the loader interface's loadMarkerIcon is asked to fetch it. Every
 * cluster change is forwarded to peopleClusterChanged after the base class has handled it.
 */
package pl.tormedor.myfrap2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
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

import pl.tormedor.myfrap2.common.ImageHelper;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsHelper;

public class CircleRenderer extends DefaultClusterRenderer<MyFriend> {

    /**
     * Callback supplied by the owner: loadMarkerIcon fetches a friend's photo by its key, and
     * peopleClusterChanged receives each new cluster set.
     */
    public interface CircleRendererImageLoaderInterface {

        void loadMarkerIcon(String key, Cluster<MyFriend> cluster, boolean just_refresh);

        void peopleClusterChanged(Set<? extends Cluster<MyFriend>> clusters);
    }

    private final Context ctx;
    private final CircleRendererImageLoaderInterface interf_;
    private final ImageView mClusterImageView;
    /**
     * Content view of mIconGenerator, so whatever drawable is set here is what makeIcon renders.
     * Each single-friend render overwrites it.
     */
    private final ImageView mImageView;
    private final IconGenerator mIconGenerator;

    // Size of a profile icon in pixels
    private final int mDimension;


    public CircleRenderer (
            Context ctx,
            GoogleMap map,
            ClusterManager<MyFriend> clusterManager,
            CircleRendererImageLoaderInterface interf
    ) {
        // The base renderer gets the application context, while the given ctx is kept for
        // resources and strings.
        super(ctx.getApplicationContext(), map, clusterManager);
        this.ctx = ctx;
        this.interf_ = interf;

        this.mClusterImageView = new ImageView(ctx.getApplicationContext());
        this.mClusterImageView.setImageResource(R.drawable.circle);

        this.mImageView = new ImageView(ctx.getApplicationContext());
        this.mImageView.setImageResource(R.drawable.circle);
        // Icon side length converted from a dimension resource to whole pixels, used for the view
        // size and drawable bounds.
        mDimension = (int)ctx.getResources().getDimension(R.dimen.custom_profile_image);
        this.mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
        int padding = (int)ctx.getResources().getDimension(R.dimen.custom_profile_padding);
        this.mImageView.setPadding(padding, padding, padding, padding);
        this.mIconGenerator = new IconGenerator(ctx.getApplicationContext());
        this.mIconGenerator.setContentView(this.mImageView);
    }



    /**
     * Builds a cluster's marker. Up to four member photos are gathered and set on
     * mClusterImageView. The returned bitmap is the stroked circle with the member count drawn on
     * it. For example, a cluster of 7 gathers 4 drawables and returns a circle labelled "7".
     */
    public Bitmap createMarkerIconForFriend(Cluster<MyFriend> cluster, boolean need_reload) {
        Bitmap icon;
        int width = mDimension;
        int height = mDimension;
        Drawable drawable;

        // Capacity is the number of photos actually kept, e.g. 2 for a pair and 4 for any larger
        // cluster.
        List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));

        for (MyFriend p : cluster.getItems()) {
            if (profilePhotos.size() == 4) {
                break;
            }

            if (p.getBitmap() == null || p.iconReloadNeeded()){
                drawable = p.getDefaultIcon(ctx);
                if (need_reload){
                    // Passes the cluster so the loader knows which marker the fetched photo
                    // belongs to. The default icon is used until then.
                    interf_.loadMarkerIcon(p.uniqueStirngKey(), cluster, false);
                }
            } else {
                icon = MyFriendsHelper.getCroppedBitmap(p.getBitmap());
                drawable = new BitmapDrawable(ctx.getResources(), icon);
            }

            drawable.setBounds(0, 0, width, height);
            profilePhotos.add(drawable);
        }
        MultiDrawable multiDrawable = new MultiDrawable(profilePhotos);
        multiDrawable.setBounds(0, 0, width, height);

        mClusterImageView.setImageDrawable(multiDrawable);
        Bitmap circle = ImageHelper.drawableToBitmap(ctx.getResources().getDrawable(R.drawable.circle_stroked));
        // The label counts every item, not only the four photos gathered above.
        icon = ImageHelper.drawTextToBitmap(ctx, circle, String.valueOf(cluster.getItems().size()));
        return icon;
    }

    /**
     * Returns the friend's photo with its provider badge, drawn from mImageView.
     */
    public Bitmap createMarkerIconForFriend(MyFriend element, boolean need_reload) {
        Bitmap icon;
        Drawable drawable;

        // Same fallback as the cluster path, but the loader gets a null cluster because this
        // marker stands alone.
        if (element.getBitmap() == null || element.iconReloadNeeded()){
            drawable = element.getDefaultIcon(ctx);
            if (need_reload){
                interf_.loadMarkerIcon(element.uniqueStirngKey(), null, false);
            }
        } else {
            icon = MyFriendsHelper.getCroppedBitmap(element.getBitmap());
            drawable = new BitmapDrawable(ctx.getResources(), icon);
        }

        LayerDrawable layerDrawable;
        // Only the exact value "gsm" selects the antenna badge. A null or any other provider gets
        // the satellite badge.
        if (element.getLocProvider() != null && element.getLocProvider().equals("gsm")){
            Drawable gsmDrawable = ctx.getResources().getDrawable(R.drawable.gsm_antena_top_right);
            layerDrawable = new LayerDrawable(new Drawable[]{drawable, gsmDrawable});
            mImageView.setImageDrawable(layerDrawable);
        }
        else {
            Drawable gpsDrawable = ctx.getResources().getDrawable(R.drawable.gps_satelite_top_right);
            layerDrawable = new LayerDrawable(new Drawable[]{drawable, gpsDrawable});
            mImageView.setImageDrawable(layerDrawable);
        }

        // Renders mImageView, including its padding, which now holds the layered photo and badge.
        icon = mIconGenerator.makeIcon();
        return icon;
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Render as a cluster only when it holds more than one friend.
        return cluster.getSize() > 1;
    }

    /**
     * Names the first friend the cluster's iterator yields. For 3 friends where that one is X, the
     * title is "3 (" + text_including + " X)". An empty cluster would throw on next(). Clusters
     * only render as such when they hold more than one friend.
     */
    public String generateTitle(Cluster<MyFriend> cluster) {
        String title;
        MyFriend first_friend = cluster.getItems().iterator().next();
        title = first_friend.user_name;
        title = cluster.getItems().size() + " (" + ctx.getString(R.string.text_including) + " " + title + ")";
        return title;
    }

    public String generateTitle(MyFriend element) {
        return element.generateTitle();
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<MyFriend>> clusters) {
        // Base processing runs first, so the listener is told after the renderer has taken in the
        // new set.
        super.onClustersChanged(clusters);
        interf_.peopleClusterChanged(clusters);
    }

    // One Marker
    @Override
    protected void onBeforeClusterItemRendered(MyFriend person, MarkerOptions markerOptions) {
        // Draw a single person.
        // Set the info window to show their name.
        markerOptions
                .icon(BitmapDescriptorFactory.fromBitmap(createMarkerIconForFriend(person, true)))
                .anchor(0.5f, 0.5f)
                .title(generateTitle(person))
                .visible(true);
    }

    // Cluster Marker
    @Override
    protected void onBeforeClusterRendered(Cluster<MyFriend> cluster, MarkerOptions markerOptions) {
        // Draw multiple people.
        markerOptions
                .icon(BitmapDescriptorFactory.fromBitmap(createMarkerIconForFriend(cluster, true)))
                .anchor(0.5f, 0.5f)
                .title(generateTitle(cluster))
                .visible(true);
    }
}
