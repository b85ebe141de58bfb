/*
 * Shows a title-less, full-width dialog whose grid draws one cell for each entry of DEVICE_ICONS,
 * looking each drawable up by name when the cell is drawn. The constructor builds the whole UI, so
 * the dialog is ready before show is called, and onCreate adds nothing. A grid tap reports the
 * name at the tapped position and dismisses. Cancel dismisses without calling the listener, so the
 * caller hears nothing in that case.
 */
package pl.tormedor.myfrap2.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import pl.tormedor.myfrap2.R;

/**
 * Grid of the icons a watch can be shown with. A tap hands the drawable's name (not its id) to the
 * listener, which stores it as "resid://" + name and resolves it with getIdentifier.
 */
public class KidsWatchDeviceEditSelectIconDialog extends Dialog {

    /**
     * Called once for each selection, with one entry of DEVICE_ICONS; it is not called when the
     * dialog closes through Cancel or any other way.
     */
    public interface DeviceIconEditDialogResult {
        void deviceIconResourceSelected(String resourceCode);
    }

    /**
     * Names of drawables in this package; each must be a bitmap, since the listener decodes it
     * with BitmapFactory.
     */
    public static final String[] DEVICE_ICONS = {
            "watch_icon_1",
            "watch_icon_2",
            "watch_icon_3",
            "watch_icon_4",
            "watch_icon_5",
            "watch_icon_6"
    };

    private final Context context_;
    private final DeviceIconEditDialogResult interf_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public KidsWatchDeviceEditSelectIconDialog(Context context, DeviceIconEditDialogResult interf) {
        super(context);

        context_ = context;
        interf_ = interf;

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_kids_watch_device_edit_select_icon_dialog);
        // Set after the content, so the dialog spans the screen width while its height follows the
        // grid.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        GridView gridDeviceIcons = findViewById(R.id.gridDeviceIcons);
        gridDeviceIcons.setAdapter(new DeviceIconsAdapter());
        gridDeviceIcons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes DEVICE_ICONS directly, which holds because the adapter
                // serves that array in order; for example, the third cell gives watch_icon_3.
                interf_.deviceIconResourceSelected(DEVICE_ICONS[position]);
                dismiss();
            }
        });

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private class DeviceIconsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return DEVICE_ICONS.length;
        }

        @Override
        public Object getItem(int position) {
            return DEVICE_ICONS[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; the click handler uses the position, not this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-null convertView is a cell this adapter inflated earlier, so it is reused and
            // only its image is replaced.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = (ImageView) LayoutInflater.from(context_).inflate(R.layout.grid_item_device_icon, parent, false);
            }
            // getIdentifier returns 0 when no drawable has that name; the package name is fixed
            // here rather than taken from the context.
            int resourceID = context_.getResources().getIdentifier(DEVICE_ICONS[position], "drawable", "pl.tormedor.myfrap2");
            imageView.setImageResource(resourceID);
            return imageView;
        }
    }
}
