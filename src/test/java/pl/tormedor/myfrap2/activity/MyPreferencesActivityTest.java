/*
 * Checks that the preferences screen writes the distance unit, the speed unit and three map
 * switches where GeoHelper and the app's shared preferences read them back, and that a freshly
 * opened screen shows the stored choices. Both open and select end by calling rows on the content
 * view and then idle, so each change is handled before the next assertion reads preferences.
 */
package pl.tormedor.myfrap2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.tormedor.myfrap2.activity.ListScreensSupport.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.GeoHelper;

/** C10: preferences (drawer), stored where the rest of the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class MyPreferencesActivityTest {

    /**
     * Builds a new activity instance on each call, so a second call has to take its state from
     * what the first one stored.
     */
    private static MyPreferencesActivity open() {
        MyPreferencesActivity a = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
        rows(a.findViewById(android.R.id.content));
        idle();
        return a;
    }

    private static void select(MyPreferencesActivity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        rows(a.findViewById(android.R.id.content));
        idle();
    }

    @Test
    public void changesUnitsAndFlagsThatTheAppReadsBack() {
        MyPreferencesActivity a = open();
        // These are the defaults before any change: metres, and the last-GPS switch on.
        assertEquals(GeoHelper.DistanceUnit.Meter, GeoHelper.getPrefferedDistanceUnit(a));
        assertTrue(((Switch) a.findViewById(R.id.switchShowLastGPS)).isChecked());

        select(a, R.id.spinnerDistanceUnit, 2);
        select(a, R.id.spinnerSpeedUnit, 1);
        ((Switch) a.findViewById(R.id.switchShowLastGPS)).setChecked(false);
        ((Switch) a.findViewById(R.id.switchShowPlaces)).setChecked(false);
        ((Switch) a.findViewById(R.id.switchZoomToMe)).setChecked(false);

        // These are read through a plain context rather than the activity. Position 2 of the
        // distance spinner is expected to give Mile, and position 1 of the speed spinner kph.
        assertEquals(GeoHelper.DistanceUnit.Mile, GeoHelper.getPrefferedDistanceUnit(ctx()));
        assertEquals(GeoHelper.SpeedUnit.kph, GeoHelper.getPrefferedSpeedUnit(ctx()));
        // The raw preferences file is read with a default of true, so a missing key fails these
        // assertions just as a stored true would.
        SharedPreferences prefs = ctx().getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("showLastGPS", true));
        assertFalse(prefs.getBoolean("showPlaces", true));
        assertFalse(prefs.getBoolean("zoomToMeWhenMapIsShowing", true));

        // The second screen must restore spinner position 2 and the switched-off last-GPS setting
        // from storage.
        MyPreferencesActivity again = open();
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerDistanceUnit)).getSelectedItemPosition());
        assertFalse(((Switch) again.findViewById(R.id.switchShowLastGPS)).isChecked());
        assertEquals(GeoHelper.DistanceUnit.Mile, GeoHelper.getPrefferedDistanceUnit(ctx()));
    }
}
