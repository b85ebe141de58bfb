/*
 * Shows a chat-like list of audio and text messages from the local cache, either for every contact
 * or, when the launching Intent names a friend with an email, for that friend only. The cached
 * list is shown first. An AsyncTask then downloads new messages, writes each one into the cache
 * and reloads the list from the cache when it finishes. A local "new-audio-arrived" broadcast
 * starts that import again. The search box narrows the shown list by name, email or message text.
 * The recorder and text dialogs, which exist only when a friend is selected, refresh the list when
 * they are dismissed. fullList holds the unfiltered list, and the adapter holds the rows currently
 * shown.
 */
package pl.tormedor.myfrap2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.AlertDialogHelper;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyAudioMessage;
import pl.tormedor.myfrap2.common.MyAudioMessagesAdapter;
import pl.tormedor.myfrap2.common.MyAudioMessagesCache;
import pl.tormedor.myfrap2.common.MyFrapMessageBox;
import pl.tormedor.myfrap2.common.MyFrapServerError;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.VersionInformation;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;
import pl.tormedor.myfrap2.http.SendErrorToServerTask;

public class MyAudioMessagesActivity extends AppCompatActivity {

    /**
     * Unfiltered list from the last cache load; the search box filters from this, and the total
     * count in the "(shown/total)" label uses its size.
     */
    private List<MyAudioMessage> fullList;

    private TextView txtNoContactsFound;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MyAudioMessagesAdapter adapter;
    MyAudioMessagesCache mMyAudioMessagesCache;
    MyFriendsCache myFriendsCache;
    /**
     * Null means all contacts; otherwise it limits both the cache query and the server request to
     * this friend's email.
     */
    private MyFriend selectedPerson;
    private FloatingActionButton btnMic;
    private FloatingActionButton btnTextMessage;
    private TextView txtVoiceChatDetails;
    private TextView txtTotalNumber;
    private EditText mSearchFriendName;

    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registration in onCreate, so no broadcast reaches the activity after it is
        // destroyed.
        LocalBroadcastManager.getInstance(MyAudioMessagesActivity.this).unregisterReceiver(mNewAudioMessageReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_audio_messages);

        mMyAudioMessagesCache = new MyAudioMessagesCache(this);
        myFriendsCache = new MyFriendsCache(this);

        SharedPreferences myLocalPref = MyAudioMessagesActivity.this.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        // Missing preference defaults to true and is only handed to MyFriend.fromIntent when the
        // friend is read from the Intent.
        Boolean derivedEnableShowLastGPS =  myLocalPref.getBoolean("showLastGPS", true);


        if (getIntent().getExtras() != null) {
            selectedPerson = MyFriend.fromIntent(MyAudioMessagesActivity.this.getIntent(), derivedEnableShowLastGPS);
            if(selectedPerson != null) {
                // A friend without an email cannot be used as a filter or recipient, so the screen
                // falls back to the all-contacts mode.
                if(selectedPerson.user_email == null || selectedPerson.user_email.isEmpty())
                    selectedPerson = null;
            }
        }

        txtNoContactsFound = findViewById(R.id.txtNoContactsFound);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        recyclerView = findViewById(R.id.main_recycler);
        progressBar = findViewById(R.id.main_progress);
        btnMic = findViewById(R.id.btnMic);
        btnTextMessage = findViewById(R.id.btnTextMessage);

        // Sending needs a recipient, so the mic and text buttons work only in single-friend mode
        // and are hidden otherwise.
        if(selectedPerson != null)
        {
            btnMic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    KidsWatchDeviceSoundRecorderDialog cdd = new KidsWatchDeviceSoundRecorderDialog(MyAudioMessagesActivity.this, selectedPerson);
                    cdd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Reloads from the cache after the dialog closes, so a just-recorded
                            // message appears without waiting for the server.
                            refreshMyAudioFilesList();
                        }
                    });
                    cdd.show();
                }
            });

            btnTextMessage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    KidsWatchDeviceTextMessageDialog cdd = new KidsWatchDeviceTextMessageDialog(MyAudioMessagesActivity.this, selectedPerson);
                    cdd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            refreshMyAudioFilesList();
                        }
                    });
                    cdd.show();
                }
            });
        }
        else
        {
            btnMic.setVisibility(android.view.View.GONE);
            btnTextMessage.setVisibility(android.view.View.GONE);
        }


        txtVoiceChatDetails = findViewById(R.id.txtVoiceChatDetails);
        txtTotalNumber = findViewById(R.id.txtTotalNumber);
        mSearchFriendName = findViewById(R.id.txtSearchFriendName);

        mSearchFriendName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // fullList and adapter are assigned together in showMyAudioMessagesList, so a non-null
                // fullList means adapter exists.
                if(fullList != null) {
                    List<MyAudioMessage> filteredMessages = filter(fullList, s.toString());

                    adapter.replaceAll(filteredMessages);
                    updateTotalNumberText();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Cached messages are shown before the receiver is registered and before the server import
        // starts, so the screen has content while the download runs.
        refreshMyAudioFilesList();

        LocalBroadcastManager.getInstance(MyAudioMessagesActivity.this).registerReceiver(
            mNewAudioMessageReceiver, new IntentFilter("new-audio-arrived"));

        // Tells the user that only the newest VOICE_CHAT_LIMIT messages are shown, which is the
        // limit passed to the cache query.
        txtVoiceChatDetails.setText(this.getString(R.string.text_showing_last) + " " + LocalConfiguration.VOICE_CHAT_LIMIT + " " + this.getString(R.string.text_voice_messages));
        importNewAudioMessages();

    }

    private BroadcastReceiver mNewAudioMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (MyAudioMessagesActivity.this.isFinishing()) {/* activity is closing, skip the import */}
            else
            {
                // The import is posted to the UI thread because AsyncTask.execute and its
                // onPreExecute view changes must run there.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        importNewAudioMessages();

                    }
                });
            }
        }
    };

    /**
     * Each call starts a new download task, so several broadcasts in a row can run several
     * imports.
     */
    private void importNewAudioMessages()
    {
        String androidID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
        MyAudioFilesImporterAsync importer = new MyAudioFilesImporterAsync(androidID);
        importer.execute();
    }

    /**
     * Case-insensitive substring match on the contact's name, on the contact's email and, for text
     * messages only, on the message text; audio file names are never searched. Every model must
     * have an associatedPerson. Example: query "Ann" becomes "ann" and keeps a message from
     * user_name "Joanna". An empty query keeps every model that has a name or email, or that is a
     * text message.
     */
    private static List<MyAudioMessage> filter(List<MyAudioMessage> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<MyAudioMessage> filteredModelList = new ArrayList<>();
        for (MyAudioMessage model : models) {
            final String userName = model.associatedPerson.user_name;
            final String userEmail = model.associatedPerson.user_email;
            final String fnameOrText = model.fnameOrText;
            if ((userName != null && userName.toLowerCase().contains(lowerCaseQuery))
                || (userEmail != null && userEmail.toLowerCase().contains(lowerCaseQuery))
                || (model.IsTextMessage() && fnameOrText.toLowerCase().contains(lowerCaseQuery))) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    public void showProgress(boolean shown)
    {
        if(shown)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    public void refreshMyAudioFilesList()
    {
        try
        {
            // An empty email is passed when no friend is selected; the true flag and the limit
            // keep the result to at most VOICE_CHAT_LIMIT entries.
            final List<MyAudioMessage> filteredList = mMyAudioMessagesCache.getAllAudioMessages(true, selectedPerson != null ? selectedPerson.user_email : "", LocalConfiguration.VOICE_CHAT_LIMIT);

            for (MyAudioMessage audioFile : filteredList) {
                // Contacts missing from the friends cache keep whatever associatedPerson the cache
                // returned.
                MyFriend friend = myFriendsCache.getDisplayNameAndProfileUrl(audioFile.email);
                if(friend != null) {
                    audioFile.associatedPerson = friend;
                    audioFile.associatedPerson.tryToLoadDefaultHeadIcon(this);
                }
            }

            showMyAudioMessagesList(filteredList);
        }
        catch (OutOfMemoryError e)
        {
            String androidID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), MyAudioMessagesActivity.this);
            SendErrorToServerTask sendErrorToServerTask = new SendErrorToServerTask(androidID, "na", new MyFrapServerError("MyAudioMessagesActivity:" + e.getMessage(),
                                                        "Android_" + VersionInformation.GetAppVersion(MyAudioMessagesActivity.this), "OutOfMemoryError"));
            sendErrorToServerTask.execute();

            MyFrapMessageBox msgbox = new MyFrapMessageBox(MyAudioMessagesActivity.this.getString(R.string.text_error), MyAudioMessagesActivity.this.getString(R.string.mobile_running_out_of_memory));
            Intent intent = new Intent("message-box-show-event");
            msgbox.toIntent(intent);

            LocalBroadcastManager.getInstance(MyAudioMessagesActivity.this).sendBroadcast(intent);

            AlertDialogHelper.showInformationMessage(this, this.getString(R.string.text_error), MyAudioMessagesActivity.this.getString(R.string.mobile_running_out_of_memory));
        }

    }

    private void showMyAudioMessagesList(List<MyAudioMessage> items) {
        recyclerView.setVisibility(View.VISIBLE);

        if(items.isEmpty()) {
            txtNoContactsFound.setVisibility(View.VISIBLE);
        } else {
            txtNoContactsFound.setVisibility(View.GONE);
        }
        // fullList and adapter are replaced together, so the search watcher's filtering and the
        // count label always use the same load.
        fullList = items;
        this.adapter = new MyAudioMessagesAdapter(this, items, MapsActivityHelper.myProfile);
        updateTotalNumberText();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MyAudioMessagesActivity.this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void updateTotalNumberText()
    {
        // The first number is the row count after search filtering and the second is the loaded
        // count, e.g. 3 matches out of 10 cached messages gives "(3/10)". Needs both adapter and
        // fullList to be set.
        txtTotalNumber.setText("(" +adapter.getItemCount() + "/" + fullList.size() + ")");
    }

    class MyAudioFilesImporterAsync extends AsyncTask<String, Void, List<MyAudioMessage>> {

        private final String androidID;
        /**
         * The URL is fixed when the task is built; in single-friend mode the lowercased,
         * URL-encoded email is added as a query parameter so the server returns only that
         * conversation.
         */
        private String urlStr;

        public MyAudioFilesImporterAsync(String androidID) {
            this.androidID = androidID;
            this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/audiomessages/" + androidID;
            if(MyAudioMessagesActivity.this.selectedPerson != null) {
                this.urlStr = this.urlStr + "?email=" + Uri.encode(MyAudioMessagesActivity.this.selectedPerson.user_email.toLowerCase());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);
        }
        @Override
        protected List<MyAudioMessage> doInBackground(String... args) {

            List<MyAudioMessage> myAudios = new ArrayList<>();

            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr);
            // Lets the activity react to an unauthorized response before the body is read.
            httpConnectionResult.processUnauthorized(MyAudioMessagesActivity.this);
            InputStream ins = httpConnectionResult.is;

            String strFromServer = HttpHelper.readFromHttpStandardOutput(ins);
            try {
                JSONObject jObject = new JSONObject(strFromServer);
                JSONArray jsonArray = jObject.getJSONArray("hits");
                if(jsonArray != null) {

                    for(int idx = 0; idx < jsonArray.length(); idx++) {
                        JSONObject pageObject = jsonArray.getJSONObject(idx);
                        // Entries that fromJson cannot parse (null) are skipped and are neither
                        // cached nor counted.
                        MyAudioMessage audioFromServer = MyAudioMessage.fromJson(pageObject);
                        if(audioFromServer != null) {
                            MyFriend displayNameAndProfileUrl = myFriendsCache.getDisplayNameAndProfileUrl(audioFromServer.email);
                            if(displayNameAndProfileUrl != null) {
                                audioFromServer.associatedPerson = displayNameAndProfileUrl;
                                audioFromServer.associatedPerson.tryToLoadDefaultHeadIcon(MyAudioMessagesActivity.this);
                            }
                            // Each downloaded message is written to the cache on the background
                            // thread; the UI is refreshed later from the cache, not from this
                            // list.
                            mMyAudioMessagesCache.upsertMyAudioMessage(audioFromServer);
                            myAudios.add(audioFromServer);
                        }
                    }

                }
            }
            catch (JSONException ex)
            {
                // On malformed JSON the error is only logged, and the messages parsed before the
                // failure are still returned and kept in the cache.
                ex.printStackTrace();
            }

            return myAudios;

        }

        protected void onPostExecute(List<MyAudioMessage> myAudios) {
            super.onPostExecute(myAudios);
            // The returned list is not shown directly; reloading from the cache applies the friend
            // filter and VOICE_CHAT_LIMIT, so cached and downloaded messages appear together.
            refreshMyAudioFilesList();

            showProgress(false);
        }
    }
}
