/*
 * Shows the privacy policy as a static screen that the user can only read and close.
 */
package pl.tormedor.myfrap2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pl.tormedor.myfrap2.R;

/**
 * Shows the privacy policy text (R.string.privacy_policy_text) with a close button.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // The toolbar becomes the action bar only when the layout provides one.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Button btnClose = (Button) findViewById(R.id.btnClosePrivacyPolicy);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to the previous screen with no result set.
                finish();
            }
        });
    }
}
