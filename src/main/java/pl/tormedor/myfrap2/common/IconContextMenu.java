package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Shows a menu as a dialog list of rows with icons (IconContextMenuAdapter). The menu comes from
 * a menu resource, or is filled by a subclass; a click on a row hands the MenuItem to the
 * listener and closes the dialog.
 */
public class IconContextMenu {

    public interface IconContextItemSelectedListener {
        void onIconContextItemSelected(MenuItem item, Object info);
    }

    protected final Activity parentActivity;
    private final Menu menu;
    private CharSequence title;
    private IconContextItemSelectedListener iconContextItemSelectedListener;

    public IconContextMenu(Activity parent, int menuRes) {
        this(parent);
        new MenuInflater(parent).inflate(menuRes, menu);
    }

    /**
     * An empty menu, for subclasses that add their own items.
     */
    protected IconContextMenu(Activity parent) {
        this.parentActivity = parent;
        // PopupMenu is only used as a source of a plain Menu; it is never shown.
        this.menu = new PopupMenu(parent, new View(parent)).getMenu();
    }

    protected Menu getMenu() {
        return menu;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
        this.iconContextItemSelectedListener = listener;
    }

    public int itemsCount() {
        return menu.size();
    }

    /**
     * The object handed to the listener with the item; null here, subclasses give the entry the
     * item stands for.
     */
    protected Object getItemInfo(MenuItem item) {
        return null;
    }

    /**
     * Does nothing while the activity is finishing.
     */
    public void show() {
        if (parentActivity.isFinishing()) {
            return;
        }
        final IconContextMenuAdapter adapter = new IconContextMenuAdapter(parentActivity, menu);
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MenuItem item = adapter.getItem(which);
                dialog.dismiss();
                if (iconContextItemSelectedListener != null) {
                    iconContextItemSelectedListener.onIconContextItemSelected(item, getItemInfo(item));
                }
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }
}
