package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Date;
import java.util.List;

import pl.tormedor.myfrap2.R;

/**
 * Lets the user pick one date from a list, shown as "yyyy-MM-dd HH:mm:ss". The item id is the
 * index in the list, and the listener gets the picked Date as its info.
 */
public class DatesContextMenu extends IconContextMenu {

    public interface DatesContextItemSelectedListener extends IconContextMenu.IconContextItemSelectedListener {
    }

    private final List<Date> dates;

    public DatesContextMenu(Activity parent, List<Date> dates) {
        super(parent);
        this.dates = dates;
        int index = 0;
        for (Date date : dates) {
            MenuItem item = getMenu().add(Menu.NONE, index, index, MyFriend.df.format(date));
            item.setIcon(R.drawable.ic_event_available_black_24dp);
            index++;
        }
    }

    public void setOnDatesContextItemSelectedListener(DatesContextItemSelectedListener listener) {
        setOnIconContextItemSelectedListener(listener);
    }

    @Override
    protected Object getItemInfo(MenuItem item) {
        int index = item.getItemId();
        return index >= 0 && index < dates.size() ? dates.get(index) : null;
    }
}
