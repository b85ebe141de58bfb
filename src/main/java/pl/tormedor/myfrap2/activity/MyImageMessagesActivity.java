/*
 * Shows cached image messages in a two-column grid and keeps the cache in step with the server.
 * onCreate first draws what the cache holds, then registers for new-image broadcasts and starts an
 * import. Each import, whether from onCreate or from a broadcast, fetches the list on a background
 * thread and upserts valid entries into MyImageMessagesCache. It then reloads the grid from the
 * cache rather than from the fetched list. selectedPerson, set once from the intent, narrows both
 * the cache query and the server request.
 */
package pl.tormedor.myfrap2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.MyImageMessage;
import pl.tormedor.myfrap2.common.MyImageMessagesAdapter;
import pl.tormedor.myfrap2.common.MyImageMessagesCache;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

/**
 * Lists image messages (photos from watches) kept in MyImageMessagesCache. When the intent names a
 * person with an email (MyFriend.toIntent extras, from DialogActionProcessor), the list is limited
 * to that person. The adapter downloads missing files, shares and deletes; after a delete it calls
 * refreshMyImageFilesList.
 */
public class MyImageMessagesActivity extends AppCompatActivity {

    private TextView txtNoImagesFound;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MyImageMessagesAdapter adapter;
    /**
     * Shared with the import task, which writes to it from its background thread.
     */
    MyImageMessagesCache mMyImageMessagesCache;
    MyFriendsCache myFriendsCache;
    /**
     * Null means all senders; otherwise it always has a non-empty email, as enforced in onCreate.
     */
    private MyFriend selectedPerson;

    /**
     * Unregisters the receiver that onCreate registers.
     */
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registration in onCreate; without it, the local broadcast manager would keep
        // a reference to this destroyed activity.
        LocalBroadcastManager.getInstance(MyImageMessagesActivity.this).unregisterReceiver(mNewImageMessageReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_image_messages);

        mMyImageMessagesCache = new MyImageMessagesCache(this);
        myFriendsCache = new MyFriendsCache(this);

        SharedPreferences myLocalPref = getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        // Passed on to MyFriend.fromIntent; it is true when the preference was never stored.
        Boolean derivedEnableShowLastGPS = myLocalPref.getBoolean("showLastGPS", true);

        // Without extras, selectedPerson stays null and the screen shows images from every sender.
        if (getIntent().getExtras() != null) {
            selectedPerson = MyFriend.fromIntent(getIntent(), derivedEnableShowLastGPS);
            // A person without an email is dropped, so all images are shown.
            if (selectedPerson != null) {
                if (selectedPerson.user_email == null || selectedPerson.user_email.isEmpty())
                    selectedPerson = null;
            }
        }

        txtNoImagesFound = findViewById(R.id.txtNoImagesFound);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        recyclerView = findViewById(R.id.main_recycler);
        progressBar = findViewById(R.id.main_progress);

        // Cached images first; the import then fetches the server's list and reloads.
        refreshMyImageFilesList();

        // From here on, each new-image broadcast starts a fresh import; imports may overlap, and
        // each ends with its own reload.
        LocalBroadcastManager.getInstance(MyImageMessagesActivity.this).registerReceiver(
                mNewImageMessageReceiver, new IntentFilter(MyFriend.BROADCAST_ACTION_NEW_IMAGE_ARRIVED));

        importNewImageMessages();
    }

    private BroadcastReceiver mNewImageMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Ignored once the activity is finishing, so no task starts for a closing screen.
            if (!MyImageMessagesActivity.this.isFinishing()) {
                // AsyncTask.execute must be called on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        importNewImageMessages();
                    }
                });
            }
        }
    };

    private void importNewImageMessages()
    {
        // The device UID becomes part of the request path, as SAFE_SERVICE_URL + "/imagemessages/"
        // + uid.
        String androidID = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
        MyImageFilesImporterAsync importer = new MyImageFilesImporterAsync(androidID);
        importer.execute();
    }

    public void showProgress(boolean shown)
    {
        if (shown)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Reloads the not-deleted images (of the selected person, or all) from the cache, newest first.
     */
    public void refreshMyImageFilesList()
    {
        final List<MyImageMessage> filteredList = mMyImageMessagesCache.getAllImageMessages(true, selectedPerson != null ? selectedPerson.user_email : "");

        for (MyImageMessage imageFile : filteredList) {
            // Each image gets its sender's display data from the friends cache; an image from an
            // unknown sender keeps associatedPerson as it was.
            MyFriend friend = myFriendsCache.getDisplayNameAndProfileUrl(imageFile.email);
            if (friend != null) {
                imageFile.associatedPerson = friend;
                // Runs on the calling thread, which is the main thread here, once for every
                // matched image.
                imageFile.associatedPerson.tryToLoadDefaultHeadIcon(this);
            }
        }

        showMyImagesList(filteredList);
    }

    private void showMyImagesList(List<MyImageMessage> items) {
        recyclerView.setVisibility(View.VISIBLE);

        // The grid stays visible even when the list is empty; the text is shown alongside it.
        if (items.isEmpty()) {
            txtNoImagesFound.setVisibility(View.VISIBLE);
        } else {
            txtNoImagesFound.setVisibility(View.GONE);
        }
        // Every reload replaces the adapter and layout manager, so the adapter sees no later cache
        // changes until the next reload.
        this.adapter = new MyImageMessagesAdapter(this, items);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(MyImageMessagesActivity.this, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fetches the list of image messages (without file data) and upserts each into the cache by
     * fname; the files themselves are downloaded by the adapter.
     */
    class MyImageFilesImporterAsync extends AsyncTask<String, Void, List<MyImageMessage>> {

        private final String androidID;
        /**
         * Built once in the constructor, which runs on the main thread, so selectedPerson is read
         * there and not in the background.
         */
        private String urlStr;

        public MyImageFilesImporterAsync(String androidID) {
            this.androidID = androidID;
            this.urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/imagemessages/" + androidID;
            if (MyImageMessagesActivity.this.selectedPerson != null) {
                this.urlStr = this.urlStr + "?email=" + Uri.encode(MyImageMessagesActivity.this.selectedPerson.user_email.toLowerCase());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected List<MyImageMessage> doInBackground(String... args) {

            List<MyImageMessage> myImages = new ArrayList<>();

            HttpConnectionResult httpConnectionResult = HttpHelper.openHttpsConnection(urlStr);
            // Called before reading, with the activity as context; the stream is read afterwards
            // in every case.
            httpConnectionResult.processUnauthorized(MyImageMessagesActivity.this);
            InputStream ins = httpConnectionResult.is;

            String strFromServer = HttpHelper.readFromHttpStandardOutput(ins);
            try {
                JSONObject jObject = new JSONObject(strFromServer);
                // getJSONArray throws when "hits" is missing, which lands in the catch and returns
                // an empty list.
                JSONArray jsonArray = jObject.getJSONArray("hits");
                if (jsonArray != null) {
                    for (int idx = 0; idx < jsonArray.length(); idx++) {
                        JSONObject pageObject = jsonArray.getJSONObject(idx);
                        MyImageMessage imageFromServer = MyImageMessage.fromJson(pageObject);
                        // An entry needs a file name and a sender to be downloaded later.
                        if (imageFromServer != null && imageFromServer.fname != null && imageFromServer.email != null) {
                            // Upserted as each entry is parsed, so entries before a malformed one
                            // stay in the cache even if parsing then fails.
                            mMyImageMessagesCache.upsertMyImageMessage(imageFromServer);
                            myImages.add(imageFromServer);
                        }
                    }
                }
            }
            catch (JSONException ex)
            {
                // Parse errors are only logged; the task still returns, and the grid is reloaded
                // from the cache.
                ex.printStackTrace();
            }

            // The returned list is not used for display, because onPostExecute reloads from the
            // cache.
            return myImages;
        }

        protected void onPostExecute(List<MyImageMessage> myImages) {
            super.onPostExecute(myImages);
            // Runs on the main thread: the grid reloads first, then the progress bar is hidden.
            refreshMyImageFilesList();
            showProgress(false);
        }
    }
}
