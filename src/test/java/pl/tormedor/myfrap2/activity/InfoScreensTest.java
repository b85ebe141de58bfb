/*
 * Tests the informational screens and windows: privacy policy, about, the how-to-start guide, go
 * premium and the RideWithMe offer. The windows are built over a plain host activity that stands
 * in for their owner, and the intents they start are read from that host. Where a window records
 * that it was shown or declined, the test checks the timestamp or flag it stores in shared
 * preferences.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.idle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.tormedor.myfrap2.BuildConfig;
import pl.tormedor.myfrap2.MyApplication;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.helpers.SettingsHelper;

/** C11: privacy policy, how to start, about, go premium and the RideWithMe window. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * A plain activity is enough to own the windows and to record the intents they start.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void privacyPolicyShowsItsTextAndCloses() {
        PrivacyPolicyActivity a = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals(a.getString(R.string.privacy_policy_text), ((TextView) a.findViewById(R.id.txtPrivacyPolicy)).getText().toString());
        a.findViewById(R.id.btnClosePrivacyPolicy).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionOpensTheWebsiteAndTheHowToStartGuideWhichMarksItselfShown() {
        Activity maps = host();
        AboutWindow about = new AboutWindow(maps);
        about.show();
        // Runs work the window posted while it was showing, before the test reads its views.
        idle();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.TXT_VERSION)).getText().toString());
        about.findViewById(R.id.btnDonateCoffee).performClick(); // the billing stand-in sells nothing: no purchase starts
        // The website link starts a VIEW intent for the home website, so nothing earlier must be
        // left queued.
        assertNull(shadowOf(maps).getNextStartedActivity());

        about.findViewById(R.id.TXT_WEBSITE).performClick();
        Intent web = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(maps.getString(R.string.home_website), web.getDataString());

        // The guide button closes the about window and starts the how-to-start screen.
        about.findViewById(R.id.btnShowHowToStart).performClick();
        assertFalse(about.isShowing());
        Intent guide = shadowOf(maps).getNextStartedActivity();
        assertEquals(HowToStartActivity.class.getName(), guide.getComponent().getClassName());
        HowToStartActivity howTo = Robolectric.buildActivity(HowToStartActivity.class, guide).setup().get();
        // Opening the guide records in "howtostart_settings" that it was shown.
        assertTrue(howTo.getSharedPreferences("howtostart_settings", Context.MODE_PRIVATE).getBoolean("showed", false));
        howTo.findViewById(R.id.btnCloseHowToStart).performClick();
        assertTrue(howTo.isFinishing());
    }

    @Test
    public void goPremiumFindsNoPurchaseSoPremiumStaysOff() {
        Activity maps = host();
        GoPremiumWindow premium = new GoPremiumWindow(maps);
        premium.show();
        idle();
        assertFalse(MyApplication.isPremiumSubscriptionPurchased());
        // Without a purchase, the contact text is not replaced by the premium welcome.
        assertFalse(maps.getString(R.string.welcome_premium_user)
                .equals(((TextView) premium.findViewById(R.id.txtContactUs)).getText().toString()));
        // Trying to buy does not switch premium on, because no purchase completes.
        premium.findViewById(R.id.btnSend).performClick();
        idle();
        assertFalse(MyApplication.isPremiumSubscriptionPurchased());

        // Choosing later closes the window and stores a positive timestamp of the user's interest
        // in premium.
        premium.findViewById(R.id.btnLater).performClick();
        assertFalse(premium.isShowing());
        assertTrue(maps.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE)
                .getLong("lastInterestedPremiumTimestamp", 0) > 0);
    }

    @Test
    public void rideWithMeOpensTheStorePageAndIsNotOfferedAgain() {
        Activity maps = host();
        // The offer has never been shown, so its stored timestamp starts at 0.
        assertEquals(0, SettingsHelper.readLastTimestamp(maps, "ridewithme_notif"));
        RideWithMeNotificationWindow window = new RideWithMeNotificationWindow(maps);
        window.show();
        window.findViewById(R.id.btnSend).performClick();
        assertFalse(window.isShowing());
        // Accepting opens the store page for the RideWithMe package and stores a timestamp, so the
        // offer is not made again.
        assertTrue(shadowOf(maps).getNextStartedActivity().getDataString().contains("id=eu.bigdotsoftware.ridewithme"));
        assertTrue(SettingsHelper.readLastTimestamp(maps, "ridewithme_notif") > 0);
    }
}
