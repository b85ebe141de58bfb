/*
 * Opens the "user_local_preferences" file once and binds each control to one key through two
 * helpers, so every screen control reads its stored value on start and writes it back the moment
 * the user changes it. Unit spinners keep a list of display names and a parallel list of stored
 * values; switches store plain booleans. The preferences object must be opened before any binding,
 * because both helpers and their listeners read it.
 */
package pl.tormedor.myfrap2.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;

/**
 * Local preferences in "user_local_preferences": "distanceunit" (m, km, mile, yard, feet; default m)
 * and "speedunit" (mps, kph, mph; default mps) as GeoHelper reads them, and the flags "showLastGPS",
 * "showPlaces" and "zoomToMeWhenMapIsShowing" (default true). Each change is written at once.
 */
public class MyPreferencesActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the helpers run; the listeners keep using it for the life of the
     * activity.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_preferences);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        prefs = getSharedPreferences(LocalConfiguration.PREFS_USER_PREFERENCES, Context.MODE_PRIVATE);

        bindUnitSpinner((Spinner) findViewById(R.id.spinnerDistanceUnit), "distanceunit", "m",
                R.array.pref_distance_unit_names, R.array.pref_distance_unit_values);
        bindUnitSpinner((Spinner) findViewById(R.id.spinnerSpeedUnit), "speedunit", "mps",
                R.array.pref_speed_unit_names, R.array.pref_speed_unit_values);

        bindFlagSwitch((Switch) findViewById(R.id.switchShowLastGPS), "showLastGPS");
        bindFlagSwitch((Switch) findViewById(R.id.switchShowPlaces), "showPlaces");
        bindFlagSwitch((Switch) findViewById(R.id.switchZoomToMe), "zoomToMeWhenMapIsShowing");
    }

    /**
     * Shows the names and stores the value at the same position; an unknown stored value selects
     * the default.
     */
    private void bindUnitSpinner(Spinner spinner, final String key, String defaultValue, int namesRes, int valuesRes) {
        final String[] values = getResources().getStringArray(valuesRes);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(namesRes));
        spinner.setAdapter(adapter);

        // The stored string is looked up among the values, not the names; e.g. a stored value that
        // is the second entry of the values array selects position 1.
        int selected = Arrays.asList(values).indexOf(prefs.getString(key, defaultValue));
        // An unknown or renamed stored value gives -1, so the default's position is used instead.
        if (selected < 0) {
            selected = Arrays.asList(values).indexOf(defaultValue);
        }
        // The initial position is set before the listener is attached.
        spinner.setSelection(selected, false);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = prefs.edit();
                // Names and values are matched only by position, so both arrays must have the same
                // length and order or the wrong value is stored.
                editor.putString(key, values[position]);
                // commit writes synchronously, so the value is stored before the callback returns.
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void bindFlagSwitch(Switch flagSwitch, final String key) {
        // A flag never written reads as true.
        flagSwitch.setChecked(prefs.getBoolean(key, true));
        flagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, isChecked);
                editor.commit();
            }
        });
    }
}
