/*
 * Lists the signed-in user's alerts from the local cache and lets the user create new ones through
 * the editor activity. The floating button checks the stored sign-in values and the contact-sync
 * timestamp before it opens the editor. When the editor returns, the alert is saved locally and
 * then sent with AlertSendToServerTask, which receives this activity as its receiver. Both the
 * startup load and the receiver-interface reloadMyAlerts() read the cache for
 * MapsActivityHelper.myProfile's email, so that profile must be set before this activity is
 * created.
 */
package pl.tormedor.myfrap2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.AlertSendToServerTaskReceiverInterface;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyAlert;
import pl.tormedor.myfrap2.common.MyAlertsAdapter;
import pl.tormedor.myfrap2.common.MyAlertsCache;
import pl.tormedor.myfrap2.http.AlertSendToServerTask;

public class MyAlertsListActivity extends AppCompatActivity implements AlertSendToServerTaskReceiverInterface {

    /**
     * Request code that links the editor launch in the button handler to the check in
     * onActivityResult.
     */
    public final static int REQUEST_ALERT_EDIT = 3000;

    ProgressBar progressBar;
    RecyclerView recyclerView;
    MyAlertsAdapter adapter;
    private TextView txtNoAlertsFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alerts_list);

        recyclerView = findViewById(R.id.main_recycler);
        progressBar = findViewById(R.id.main_progress);
        txtNoAlertsFound = findViewById(R.id.txtNoAlertsFound);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The name and email are re-read on every click, so a sign-in made after the
                // activity opened is seen here.
                SharedPreferences pref = getSharedPreferences("last_signin_values", MODE_PRIVATE);
                String displayName = pref.getString("displayName", "");
                String displayEmail = pref.getString("displayEmail", "");
                String urlProfileImg = pref.getString("urlProfileImg", "");
                SharedPreferences gplusContactsSync = getSharedPreferences("gplus_imported_contacts", MODE_PRIVATE);
                // The default of 0 means a missing "lastcheck" key counts as never synced and
                // takes the sync-dialog branch.
                Long lastGplusContactsSyncTicks = gplusContactsSync.getLong("lastcheck", 0L);
                if(displayName == null || displayEmail == null || displayName.isEmpty() || displayEmail.isEmpty())
                    //Nie mo¿na kontynuowaæ dope³nienia rekordu, przeszkoli brak nazwy i maila
                {
                    AlertDialogHelper.showDialogCannotContinueUntilSignIn(MyAlertsListActivity.this, MyAlertsListActivity.this, MyAlertsListActivity.this.getString(R.string.text_create_alerts));
                }
                else
                {
                    if (lastGplusContactsSyncTicks == 0)
                    //Kontakty niezsynchronizowane, wyœwietl alert o synchronizacji
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyAlertsListActivity.this);
                        builder.setTitle(R.string.contacts_sync_needed);
                        builder.setMessage(R.string.contacts_sync_needed_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.text_synchronize, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        // The sync itself is left to whatever listens for this
                                        // local broadcast; the list closes so the user is not left
                                        // on a stale screen.
                                        Intent intent = new Intent("synchronize-contacts-event");
                                        LocalBroadcastManager.getInstance(MyAlertsListActivity.this).sendBroadcast(intent);
                                        MyAlertsListActivity.this.finish();
                                    }
                                })
                                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    {
                        Intent intent = new Intent(MyAlertsListActivity.this, MyAlertsEditorActivity.class);
                        MyAlertsListActivity.this.startActivityForResult(intent, REQUEST_ALERT_EDIT);
                    }
                }
            }
        });

        // Fills the list from the local cache on startup, with no server call.
        reloadMyAlerts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code and non-null data are checked, not resultCode, so any editor
        // result that carries an Intent is stored and sent.
        if(requestCode == REQUEST_ALERT_EDIT && data != null)
        {
            MyAlert alert = MyAlert.fromIntent(data.getExtras());
            // The alert is stored locally before the upload starts, so it stays in the cache even
            // if the send fails.
            alert.storeInLocalCache(this, MapsActivityHelper.myProfile.getDisplayEmail());
            showProgress(true);
            //AlertSendToServerTask
            String androidID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
            SharedPreferences pref = getSharedPreferences("last_signin_values", MODE_PRIVATE);
            String displayName = pref.getString("displayName", "");
            String displayEmail = pref.getString("displayEmail", "");
            String urlProfileImg = pref.getString("urlProfileImg", "");
            // Passing this as the receiver lets the task reach showProgress and reloadMyAlerts
            // through the interface; the progress bar was shown just above so the upload is
            // visible.
            new AlertSendToServerTask(this, this, androidID, displayName, displayEmail, alert).execute();
        }
    }

    @Override
    public void showProgress(boolean shown)
    {
        if(shown == true)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the whole adapter and layout manager from the given list, so each call replaces the
     * list rather than merging into it. It also hides the progress bar, which ends the spinner
     * that onActivityResult starts. An empty list shows the "no alerts" text above an empty
     * recycler.
     */
    public void reloadMyAlerts(List<MyAlert> inputAlertsList)
    {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if(inputAlertsList.isEmpty()) {
            txtNoAlertsFound.setVisibility(View.VISIBLE);
        } else {
            txtNoAlertsFound.setVisibility(View.GONE);
        }

        this.adapter = new MyAlertsAdapter(this, inputAlertsList);


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MyAlertsListActivity.this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void setEmptyListTextVisible(boolean isVisible) {
        if(isVisible) {
            txtNoAlertsFound.setVisibility(View.VISIBLE);
        } else {
            txtNoAlertsFound.setVisibility(View.GONE);
        }

    }

    @Override
    public void reloadMyAlerts() {
        MyAlertsCache mMyAlertsCache = new MyAlertsCache(this);
        // Ownership is claimed before the query, so records claimed here are included in the list
        // read next for the same email.
        mMyAlertsCache.takeOwnershipOverEmptyRecords(MapsActivityHelper.myProfile.getDisplayEmail());

        List<MyAlert> myAlertList = mMyAlertsCache.getAllAlerts(MapsActivityHelper.myProfile.getDisplayEmail());

        reloadMyAlerts(myAlertList);
    }
}
