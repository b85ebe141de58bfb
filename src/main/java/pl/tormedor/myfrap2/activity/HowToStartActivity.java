package pl.tormedor.myfrap2.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;

/**
 * The how-to-start guide. MapsActivity opens it on start until the "showed" flag in
 * "howtostart_settings" is set; the flag is set as soon as the guide is shown. AboutWindow opens it
 * again on request.
 */
public class HowToStartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_start);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        setHowToStartShowed();

        Button btnClose = (Button) findViewById(R.id.btnCloseHowToStart);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setHowToStartShowed() {
        SharedPreferences pref = getSharedPreferences(LocalConfiguration.PREFS_HOWTOSTART, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("showed", true);
        editor.commit();
    }
}
