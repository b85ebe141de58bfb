// Stand-in of Google Play services (a host program of the phone, not rebuilt here) for running under
// Robolectric. Written from its callers: this app and the other stand-ins in stubs/android.
package com.google.android.gms.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Not part of the real library: the plain screen of the stand-in's own screens (Google sign-in,
 * place autocomplete), built in code: one text field per value the user types, in order, then an OK
 * button that calls onOk.
 */
public abstract class StandInScreen extends Activity {

    private final String[] hints;
    private final List<EditText> fields = new ArrayList<>();

    protected StandInScreen(String... hints) {
        this.hints = hints;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String hint : hints) {
            EditText field = new EditText(this);
            field.setHint(hint);
            field.setSingleLine();
            layout.addView(field);
            fields.add(field);
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }

    /** The text of field i, trimmed. */
    protected String text(int i) {
        return fields.get(i).getText().toString().trim();
    }

    protected void refuse(int i, String why) {
        fields.get(i).setError(why);
    }

    protected abstract void onOk();
}
