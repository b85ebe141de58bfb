package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.R;

/** C3: notifications, one tab per own device, opened on the device the menu was opened for. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    static final String WATCH = "123456789012345@devices.tracker.example";

    private static NotificationsActivity.PlaceholderFragment tab(NotificationsActivity a, String email) throws Exception {
        rows(a.findViewById(R.id.container));
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (email.equals(f.getArguments().getString("user_email"))) {
                NotificationsActivity.PlaceholderFragment p = (NotificationsActivity.PlaceholderFragment) f;
                AppTestSupport.waitFor(() -> p.recyclerView.getAdapter() != null);
                return p;
            }
        throw new AssertionError("no tab for " + email);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.list_item_text)).getText().toString();
    }

    @Test
    public void showsMyAndMyWatchesNotificationsStartingAtTheChosenWatch() throws Exception {
        fresh();
        account("Alice", "alice@example.com");
        account("Bob", "bob@example.com");
        adds("alice@example.com");
        signInAs("alice@example.com");
        adds("bob@example.com", WATCH);
        put("/stub/watchreport?email=" + WATCH, new JSONObject().put("battery_level", 10));
        mapLoadsFriends();

        Intent intent = new Intent(ctx(), NotificationsActivity.class).putExtra("user_email", WATCH);
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        ViewPager pager = a.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        View battery = rows(tab(a, WATCH).recyclerView).get(0);
        assertEquals("low battery: 10%", text(battery));
        assertEquals(R.drawable.ic_battery_10_black_18dp,
                shadowOf(((ImageView) battery.findViewById(R.id.imageViewNotificationIcon)).getDrawable()).getCreatedFromResId());

        assertEquals("Bob added you", text(rows(tab(a, "").recyclerView).get(0)));
    }

    @Test
    public void aTabWithoutNotificationsShowsTheEmptyText() throws Exception {
        fresh();
        account("Alice", "alice@example.com");

        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        NotificationsActivity.PlaceholderFragment mine = tab(a, "");
        assertEquals(0, rows(mine.recyclerView).size());
        assertEquals(View.VISIBLE, mine.txtNoContactsFound.getVisibility());
    }
}
