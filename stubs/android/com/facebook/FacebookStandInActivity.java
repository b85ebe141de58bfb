// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The stand-in's screen, declared in the app's manifest. Started with lines of text it shows what
 * would be sent (an invitation, a shared link) and Send returns RESULT_OK with the same extras.
 * Started without, it asks for the account's e-mail (android.R.id.text1) and name (text2) and OK
 * (android.R.id.button1, as Send) returns them as EMAIL and NAME. Back returns RESULT_CANCELED.
 */
public class FacebookStandInActivity extends Activity {

    public static final int LOGIN = 0xface, SHARE = LOGIN + 1, INVITE = LOGIN + 2;
    public static final String EMAIL = "email", NAME = "name";
    private static final String LINES = "lines";

    public static void start(Activity from, int requestCode, String... lines) {
        from.startActivityForResult(new Intent(from, FacebookStandInActivity.class).putExtra(LINES, lines), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Facebook (stand-in)");
        layout.addView(title);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        String[] lines = getIntent().getStringArrayExtra(LINES);
        if (lines.length > 0) {
            for (String line : lines) {
                TextView text = new TextView(this);
                text.setText(line);
                layout.addView(text);
            }
            ok.setText("Send");
            ok.setOnClickListener(v -> done(getIntent()));
        } else {
            EditText email = field(layout, android.R.id.text1, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            EditText name = field(layout, android.R.id.text2, "Name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            ok.setText("OK");
            ok.setOnClickListener(v -> done(new Intent().putExtra(EMAIL, email.getText().toString().trim())
                    .putExtra(NAME, name.getText().toString().trim())));
        }
        layout.addView(ok);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, int id, String hint, int variation) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        layout.addView(field);
        return field;
    }

    private void done(Intent result) {
        setResult(RESULT_OK, result);
        finish();
    }
}
