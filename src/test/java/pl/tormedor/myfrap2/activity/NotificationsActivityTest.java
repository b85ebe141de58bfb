/*
 * Exercises the notifications screen, a ViewPager with one page per own device. The empty key
 * selects the signed-in user's own page and a device e-mail selects that device's page. Each test
 * resets the backend and phone and creates accounts and friend links through ListScreensSupport
 * helpers. It then opens the activity and reads the first row's text and icon from a page's
 * recycler.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.tormedor.myfrap2.AppTestSupport;
import pl.tormedor.myfrap2.R;

/** C3: notifications, one tab per own device, opened on the device whose menu opened it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    static final String WATCH = "123456789012345@devices.tracker.example";

    private static View firstRow(View page) {
        return rows(page.findViewById(R.id.main_recycler)).get(0);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.list_item_text)).getText().toString();
    }

    @Test
    public void showsMyAndMyWatchesNotificationsStartingAtTheChosenWatch() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        account("Bob", "bob@example.com");
        adds("alice@example.com");
        signInAs("alice@example.com");
        adds("bob@example.com", WATCH);
        // The watch reports battery level 10, which the first row on its page must show as a
        // low-battery warning with the 10% icon.
        put("/stub/watchreport?email=" + WATCH, new JSONObject().put("battery_level", 10));
        mapLoadsFriends();

        // The user_email extra names the device whose page is shown first.
        Intent intent = new Intent(ctx(), NotificationsActivity.class).putExtra("user_email", WATCH);
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        ViewPager pager = a.findViewById(R.id.container);
        // There are two pages, Alice's own and the watch's. The current index is 1 because the
        // extra chose the watch.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        View battery = firstRow(page(a, WATCH));
        assertEquals("low battery: 10%", text(battery));
        assertEquals(R.drawable.ic_battery_10_black_18dp,
                shadowOf(((ImageView) battery.findViewById(R.id.imageViewNotificationIcon)).getDrawable()).getCreatedFromResId());
        // Bob's add shows on Alice's own page under his name.
        assertEquals("Bob added you", text(firstRow(page(a, ""))));
    }

    @Test
    public void aTabRebuiltWhileItsRequestRunsStillGetsItsList() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");
        account("Bob", "bob@example.com");
        adds("alice@example.com");
        signInAs("alice@example.com");
        // Alice owns two watches here, so the screen has tabs besides her own while the first tab
        // is rebuilt.
        adds(WATCH, "123456789012346@devices.tracker.example");
        mapLoadsFriends();

        NotificationsActivity a = firstTabRebuiltWhileItsRequestRuns(NotificationsActivity.class);
        assertEquals("bob@example.com added you", text(firstRow(page(a, "")))); // Bob is not Alice's friend: no name
    }

    @Test
    public void aTabWithoutNotificationsShowsTheEmptyText() throws Exception {
        AppTestSupport.freshBackendAndPhone();
        account("Alice", "alice@example.com");

        // Alice has no friends or devices, so her own page's recycler stays empty and the
        // no-content text must be visible.
        View mine = page(Robolectric.buildActivity(NotificationsActivity.class).setup().get(), "");
        assertEquals(0, rows(mine.findViewById(R.id.main_recycler)).size());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.txtNoContactsFound).getVisibility());
    }
}
