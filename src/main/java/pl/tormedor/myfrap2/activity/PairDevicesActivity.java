/*
 * Lets the user pick two devices from the map's contacts and asks the server to pair them. Each
 * pick button opens a menu of device-type contacts, and a choice fills slot 0 or 1; submit is
 * enabled once both slots are set. Submit checks that both emails are non-empty and different,
 * then runs PairDevicesTask. On success the task marks both devices paired, saves them to the
 * cache and shows a confirmation whose OK sends a local broadcast and closes the screen; on
 * failure it shows the server's message.
 */
package pl.tormedor.myfrap2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.MyFriendsContextMenu;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class PairDevicesActivity extends AppCompatActivity {
    private ImageView imgDevice1;
    private ImageView imgDevice2;
    private TextView txtDevice1;
    private TextView txtDevice2;
    private Button btnSubmit;
    private Button btnCancel;
    private Button btnPair1;
    private Button btnPair2;
    private ProgressBar progressBarAdding;
    /**
     * device0 is filled from the first pick button and device1 from the second; each stays null
     * until chosen.
     */
    private MyFriend device0;
    private MyFriend device1;

    /**
     * Both flags are set back to false before each submit.
     */
    private boolean firstDone=false;
    private boolean secondDone=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_devices);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Pair Devices");

        // Only contacts of type DEVICE from MapsActivityHelper.mAllFriendsMarkers are offered;
        // both menus share this list.
        final List<MyFriend> deviceslist = new ArrayList<>();
        for(MyFriend friend : MapsActivityHelper.mAllFriendsMarkers.values()){
            if(friend.getContactType()== MyFriend.FriendContactType.DEVICE){
                 deviceslist.add(friend);
            }
        }


        progressBarAdding = findViewById(R.id.progressBarAdding);
        btnPair1 = findViewById(R.id.btnPair1);
        btnPair2 = findViewById(R.id.btnPair2);
        imgDevice1 = findViewById(R.id.imgDevice1);
        imgDevice2 = findViewById(R.id.imgDevice2);
        txtDevice1 = findViewById(R.id.txtDevice1);
        txtDevice2 = findViewById(R.id.txtDevice2);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnCancel = findViewById(R.id.btnCancel);

        // Stays disabled until useDevice has filled both slots.
        btnSubmit.setEnabled(false);

        btnPair1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFriendsContextMenu mfcm = new MyFriendsContextMenu(PairDevicesActivity.this,deviceslist);
                mfcm.setTitle(getString(R.string.text_select_device));
                mfcm.setOnMyFriendContextItemSelectedListener(new MyFriendsContextMenu.MyFriendsContextItemSelectedListener() {
                    @Override
                    public void onIconContextItemSelected(MenuItem item, Object selectedObject) {
                        // The item id is used as an index into deviceslist; an id at or past its
                        // size is ignored.
                        int id = item.getItemId();
                        if(id<deviceslist.size()) {
                            useDevice(deviceslist.get(id),0);
                        }
                    }
                });
                mfcm.show();
            }
        });
        btnPair2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFriendsContextMenu mfcm = new MyFriendsContextMenu(PairDevicesActivity.this,deviceslist);
                mfcm.setTitle(getString(R.string.text_select_device));
                mfcm.setOnMyFriendContextItemSelectedListener(new MyFriendsContextMenu.MyFriendsContextItemSelectedListener() {
                    @Override
                    public void onIconContextItemSelected(MenuItem item, Object selectedObject) {
                        int id = item.getItemId();
                        if(id<deviceslist.size()) {
                            useDevice(deviceslist.get(id),1);
                        }
                    }
                });
                mfcm.show();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both slots are checked here as well, so submit still shows an error if pressed
                // with a slot empty.
                if(device0!=null && device1!=null){
                    // Rejects an empty email in either slot and the same device in both, since
                    // pairing needs two distinct addresses.
                    if(device0.user_email.isEmpty()==false &&
                            device1.user_email.isEmpty()==false &&
                            device1.user_email.equals(device0.user_email)==false){
                        firstDone=false;
                        secondDone=false;
                        showProgressInfo(getString(R.string.preparing_request));
                        String androidID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(),PairDevicesActivity.this);
                        new PairDevicesTask(androidID,device0.user_email,device1.user_email).execute();
                    }
                    else{
                        AlertDialogHelper.showInformationMessage(PairDevicesActivity.this,
                                getString(R.string.text_error),
                                getString(R.string.select_two_different_devices));
                    }
                }
                else{
                    AlertDialogHelper.showInformationMessage(PairDevicesActivity.this,
                            getString(R.string.text_error),
                            getString(R.string.select_two_devices_first));
                }
            }
        });
    }

    /**
     * number 0 fills the first slot with its text and image; any other number fills the second.
     * Picking again replaces the device in that slot.
     */
    private void useDevice(MyFriend friend,int number){
        if(number==0){
            device0 = friend;
            txtDevice1.setText(getString(R.string.text_selected2)+" "+friend.generateNiceName());
            imgDevice1.setImageBitmap(friend.getBitmap());
        }else{
            device1 = friend;
            txtDevice2.setText(getString(R.string.text_selected2)+" "+friend.generateNiceName());
            imgDevice2.setImageBitmap(friend.getBitmap());
        }
        // Submit is enabled only while both slots hold a device.
        if(device0 != null && device1 != null)
            btnSubmit.setEnabled(true);
        else
            btnSubmit.setEnabled(false);
    }

    private void closeDialog() {
        showProgressInfo(null);
        PairDevicesActivity.this.finish();
    }

    /**
     * Swaps the spinner and the submit button, so submit cannot be pressed again while a request
     * is running.
     */
    public void showProgress(final boolean show) {
        if (show) {
            progressBarAdding.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.GONE);
        } else {
            progressBarAdding.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressInfo(final String info){

    }



    class PairDevicesTask extends AsyncTask<String, Void, Pair<Boolean, String>> {
        private final String androidID;
        private final String device0_email;
        private final String device1_email;
        /**
         * Base path only; doInBackground appends androidID and both emails, URI-encoded so that
         * characters such as '+' in an address reach the server intact.
         */
        private final String urlStr;
        // The devices in the slots when the request starts; the slots may be changed meanwhile.
        private final MyFriend pairedDevice0 = device0;
        private final MyFriend pairedDevice1 = device1;

        public PairDevicesTask(String androidID, String device0_email,String device1_email) {
            this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/pairdevice/";
            this.androidID=androidID;
            this.device0_email=device0_email;
            this.device1_email=device1_email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Pair<Boolean,String> doInBackground(String ... params) {
            Pair<Boolean,String> retval;
            try {
                HttpConnectionResult result = HttpHelper.openHttpsConnection(urlStr+androidID+"?email0="+Uri.encode(device0_email)+"&email1="+Uri.encode(device1_email));
                result.processUnauthorized(PairDevicesActivity.this);
                String responseBody = HttpHelper.readFromHttpStandardOutput(result.is);
                JSONObject jo = new JSONObject(responseBody);
                // The pair's first value is the outcome and its second the text to show: empty on
                // success, otherwise the server's "message" or a fixed fallback.
                if(jo.has("success") && jo.getBoolean("success")) {
                    retval = new Pair<Boolean, String>(true, "");
                }else{
                    if(jo.has("message")) {
                        retval = new Pair<Boolean, String>(false, jo.getString("message"));
                    }else{
                        retval = new Pair<Boolean, String>(false, "Unknown error");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                retval = new Pair<Boolean,String>(false,"Unknown response recived");
            }

            return retval;
        }

        @Override
        protected void onPostExecute(final Pair<Boolean,String> success) {
            super.onPostExecute(success);
            // Restores the submit button before either branch, so the user can retry after an
            // error.
            showProgress(false);
            // Marks the two devices the request paired and saves each of them to the cache by
            // email.
            if (success.first) {
                pairedDevice0.paired = 1;
                pairedDevice1.paired = 1;
                MyFriendsCache mc = new MyFriendsCache(PairDevicesActivity.this);
                mc.updateCacheByEmail(PairDevicesActivity.this,pairedDevice0);
                mc.updateCacheByEmail(PairDevicesActivity.this,pairedDevice1);

                // On success the screen closes only through this dialog's OK, which first
                // broadcasts the event and then calls closeDialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(PairDevicesActivity.this);
                builder.setTitle(R.string.text_success);
                builder.setMessage(R.string.pairing_success_message);
                builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("context-menu-fill-btn-names-event");
                        LocalBroadcastManager.getInstance(PairDevicesActivity.this).sendBroadcast(intent);
                        closeDialog();
                    }
                });
                builder.show();
            } else {
                // The screen stays open with both selections kept, so the same pair can be
                // submitted again.
                AlertDialogHelper.showInformationMessage(PairDevicesActivity.this,
                        getString(R.string.text_error), success.second);
            }
        }
    }

}
