package pl.tormedor.myfrap2;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * A phone with one SIM that sends SMS (registered in robolectric.properties). Robolectric's own
 * default SmsManager asks a missing SMS service which subscription to use, and its divideMessage
 * refuses ("Sms is not supported"); one part per text is enough here. Each test gets a new manager.
 */
@Implements(SmsManager.class)
public class PhoneWithSms extends ShadowSmsManager {
    private static SmsManager instance;

    @Implementation
    protected static SmsManager getDefault() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(SmsManager.class,
                    ReflectionHelpers.ClassParameter.from(Context.class, null), ReflectionHelpers.ClassParameter.from(int.class, 1));
        }
        return instance;
    }

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return new ArrayList<>(Collections.singletonList(text));
    }

    @Resetter
    public static void reset() {
        instance = null;
    }
}
