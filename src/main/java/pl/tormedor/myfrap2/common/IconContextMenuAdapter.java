/*
 * Shows the items of an Android Menu as rows of a list adapter, each row a TextView with the
 * item's title and its icon on the left. The count and item lookups go straight to the menu by
 * position, so the adapter stays in step with the menu. getView reuses or inflates the platform
 * select_dialog_item row and recolours the icon for known item ids. It then binds the title and
 * icon and sets the MenuItem as the row's tag, so code that holds the row can get the item back.
 */
package pl.tormedor.myfrap2.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import pl.tormedor.myfrap2.R;

public class IconContextMenuAdapter extends BaseAdapter {
    /**
     * Used to inflate rows and to resolve the tint colour resources.
     */
    private Context context;
    /**
     * Source of every row; nothing is cached, so each call reads the menu as it is at that moment.
     */
    private Menu menu;

    public IconContextMenuAdapter(Context context, Menu menu) {
        this.context = context;
        this.menu = menu;
    }

    @Override
    public int getCount() {
        // The size is read on each call, so items added to the menu after construction show up the
        // next time the list asks.
        return menu.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return menu.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the menu item's resource id, not the position, so two adapters over reordered
        // menus still report the same id for the same action.
        return getItem(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = getItem(position);
        // The cast assumes any recycled view is a row this adapter produced; a recycled view of
        // another type would throw ClassCastException here.
        TextView view = (TextView) convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The root of this platform layout is a TextView, which the cast relies on; inflating
            // with a null parent means no parent layout params are applied.
            view = (TextView) inflater.inflate(android.R.layout.select_dialog_item, null);
        }
        // The icon set on the menu item is the default; ids with no case below keep it untinted.
        Drawable icon = item.getIcon();
        Drawable customIcon;
        // Each case wraps the icon, tints it with one colour resource and switches to SRC_IN.
        // Several ids share a colour: the four sound profile actions all use colorSoundProfile,
        // and create_alert, invite_contacts and invite_email_single all use colorAlert.
        switch (item.getItemId()) {
            case R.id.action_start_recording:
                // The wrapped drawable takes tint through DrawableCompat on every API level. With
                // SRC_IN the icon keeps only its alpha shape and every visible pixel takes the
                // tint colour.
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorHeart));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
            break;
            case R.id.action_view_pictures:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorImageMessages));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_view_audio:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorAudioMessages));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_operating_mode:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorOperMode));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_edit_device:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorEdit));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_navigate_to:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorNavigation));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_make_remote_picture:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorBuzzer));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_call_device:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorCall2));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_find_device:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorFindDevice));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_create_alert:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorAlert));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_create_place:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorPlace));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_share_gps:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorShare));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_zoom_in:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorZoom));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_marker_contextmenu_show_gps:
                customIcon = DrawableCompat.wrap(icon);
                // The show-GPS action takes the app's primary colour rather than a dedicated one.
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorPrimary));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_silent_profile:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorSoundProfile));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_only_vibration_profile:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorSoundProfile));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_only_sound_profile:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorSoundProfile));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_sound_and_vibration_profile:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorSoundProfile));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            // Uses the same share colour as share_gps.
            case R.id.action_invite_share:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorShare));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_invite_contacts:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorAlert));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_invite_myfrap_device:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorRemoteMonitor));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_invite_facebook:
                customIcon = DrawableCompat.wrap(icon);
                // Uses the same colour as the navigate-to action.
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorNavigation));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
            case R.id.action_invite_email_single:
                customIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(customIcon, ContextCompat.getColor(context, R.color.colorAlert));
                DrawableCompat.setTintMode(customIcon, PorterDuff.Mode.SRC_IN);
                icon = customIcon;
                break;
        }
        // The tag carries the MenuItem itself, so the row is tied to the item, not to its
        // position.
        view.setTag(item);
        view.setText(item.getTitle());
        // Intrinsic bounds draw the icon at its own size on the left; a null icon leaves the row
        // with no drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The value is in pixels, not dp, so the gap looks narrower on dense screens.
        view.setCompoundDrawablePadding(5);
        return view;
    }
}
