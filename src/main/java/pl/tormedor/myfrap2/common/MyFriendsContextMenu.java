package pl.tormedor.myfrap2.common;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

/**
 * Lets the user pick one friend or device from a list. The item id is the index in the list, and
 * the listener gets the picked MyFriend as its info.
 */
public class MyFriendsContextMenu extends IconContextMenu {

    public interface MyFriendsContextItemSelectedListener extends IconContextMenu.IconContextItemSelectedListener {
    }

    private final List<MyFriend> friends;

    public MyFriendsContextMenu(Activity parent, List<MyFriend> friends) {
        super(parent);
        this.friends = friends;
        int index = 0;
        for (MyFriend friend : friends) {
            String name = friend.generateNiceName();
            if (name == null || name.isEmpty()) {
                name = friend.user_email;
            }
            MenuItem item = getMenu().add(Menu.NONE, index, index, name);
            item.setIcon(friend.generateDrawableForDialog(parent));
            index++;
        }
    }

    public void setOnMyFriendContextItemSelectedListener(MyFriendsContextItemSelectedListener listener) {
        setOnIconContextItemSelectedListener(listener);
    }

    @Override
    protected Object getItemInfo(MenuItem item) {
        int index = item.getItemId();
        return index >= 0 && index < friends.size() ? friends.get(index) : null;
    }
}
