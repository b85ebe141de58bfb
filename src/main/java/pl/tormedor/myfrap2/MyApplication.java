package pl.tormedor.myfrap2;

import android.app.Application;

/**
 * Process-wide state shared by the activities: whether the map screen is in the foreground and
 * whether a premium purchase was confirmed in this process. Both start false and live only as
 * long as the process.
 */
public class MyApplication extends Application {

    private static boolean mainMapActivityVisible = false;

    /**
     * Set only by the billing checks (MapsActivity, GoPremiumWindow) once a purchase is confirmed.
     */
    private static boolean premiumSubscriptionPurchased = false;

    public static boolean isMainMapActivityVisible() {
        return mainMapActivityVisible;
    }

    public static void mainMapActivityResumed() {
        mainMapActivityVisible = true;
    }

    public static void mainMapActivityPaused() {
        mainMapActivityVisible = false;
    }

    public static boolean isPremiumSubscriptionPurchased() {
        return premiumSubscriptionPurchased;
    }

    public static void setPremiumSubscriptionPurchased(boolean purchased) {
        premiumSubscriptionPurchased = purchased;
    }
}
