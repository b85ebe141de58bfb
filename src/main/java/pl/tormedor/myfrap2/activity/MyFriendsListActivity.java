/*
 * Loads the device's friends list from a remote service and shows it, with a text box that filters
 * the list live by name or email. onCreate binds the views and the search watcher, then starts a
 * background task keyed by a device ID. The task shows the progress bar and reads a preference on
 * the main thread. It then downloads and parses JSON off the main thread, drops blocked campaign
 * and person contacts, and passes the result back to fill the list. fullList holds the unfiltered
 * result and adapter the shown subset; both stay null until the task finishes.
 */
package pl.tormedor.myfrap2.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsAdapter;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class MyFriendsListActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    TextView txtNoContactsFound;
    ProgressBar progressBar;
    MyFriendsAdapter adapter;
    private SearchView searchView;
    private TextView txtTotalNumber;

    private List<MyFriend> fullList;
    private EditText mSearchFriendName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends_list);
        txtNoContactsFound = findViewById(R.id.txtNoContactsFound);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }


        recyclerView = findViewById(R.id.main_recycler);
        progressBar = findViewById(R.id.main_progress);
        txtTotalNumber = findViewById(R.id.txtTotalNumber);

        mSearchFriendName = findViewById(R.id.txtSearchFriendName);

        mSearchFriendName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // fullList and adapter are assigned together in showMyFriendsList, so this check
                // guards both and ignores typing until the download has finished.
                if (fullList != null) {
                    List<MyFriend> list = filter(fullList, s.toString());
                    adapter.replaceAll(list);
                    updateTotalNumberText();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        String uuid = LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
        // The device ID is computed on the main thread and passed to the task's constructor rather
        // than to execute, which is called with no arguments.
        new MyFriendsAsync(uuid).execute();
    }

    private void updateTotalNumberText() {
        // Shows the shown count over the loaded count; for example, 3 matches out of 10 friends
        // gives "(3/10)". Both adapter and fullList must already be set.
        txtTotalNumber.setText("(" + adapter.getItemCount() + "/" + fullList.size() + ")");
    }

    /**
     * Returns a new list, in the original order, of friends whose name or email contains the
     * query, ignoring case. Null fields never match. An empty query matches every friend with at
     * least one non-null field.
     */
    private static List<MyFriend> filter(List<MyFriend> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<MyFriend> filteredModelList = new ArrayList<>();
        for (MyFriend model : models) {
            if ((model.user_name != null && model.user_name.toLowerCase().contains(lowerCaseQuery)) ||
                    (model.user_email != null && model.user_email.toLowerCase().contains(lowerCaseQuery))) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * Fetches and parses the friends list; its result goes to showMyFriendsList on the main
     * thread.
     */
    class MyFriendsAsync extends AsyncTask<String, Void, List<MyFriend>> {


        private final String androidID;
        /**
         * Read in onPreExecute on the main thread so doInBackground can pass it to
         * MyFriend.fromJson without touching preferences. It defaults to true when never stored.
         */
        Boolean showLastGPS;

        public MyFriendsAsync(String uuid) {
            androidID = uuid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateUI();
            SharedPreferences preferences = getSharedPreferences("user_local_preferences", AppCompatActivity.MODE_PRIVATE);
            showLastGPS = preferences.getBoolean("showLastGPS", true);
        }

        @Override
        protected List<MyFriend> doInBackground(String... params) {
            List<MyFriend> displayList = new ArrayList<MyFriend>();
            HttpConnectionResult myFrapFriendsResponse =
                    HttpHelper.openHttpsConnection(LocalConfiguration.SAFE_SERVICE_URL + "/registerdevice/"
                            + androidID + "?includeblocked=1");
            myFrapFriendsResponse.processUnauthorized(MyFriendsListActivity.this);
            String response = HttpHelper.readFromHttpStandardOutput(myFrapFriendsResponse.is);

            try {
                JSONObject friendsJSONobj = new JSONObject(response);
                // With org.json, a missing "hits" key throws JSONException. The catch below then
                // returns an empty list. A failure partway through keeps the friends parsed before
                // it.
                JSONArray jsonArray = friendsJSONobj.getJSONArray("hits");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MyFriend friend = MyFriend.fromJson(jsonArray.getJSONObject(i), showLastGPS, false);
                        if (friend != null) {
                            // Blocked campaign and person contacts are left out of the list
                            MyFriend.FriendContactType contactType = friend.getContactType();
                            // For example, a CAMPAIGN or PERSON contact with blocked equal to 1 is
                            // excluded. A contact of any other type is kept even when blocked.
                            Boolean isBlocked = (contactType == MyFriend.FriendContactType.CAMPAIGN
                                    || friend.getContactType() == MyFriend.FriendContactType.PERSON) && friend.blocked
                                    == 1;
                            if (friend != null && !isBlocked) {
                                displayList.add(friend);
                            }
                        }

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Never null, so showMyFriendsList can call isEmpty on it directly.
            return displayList;
        }

        @Override
        protected void onPostExecute(List<MyFriend> friends) {
            super.onPostExecute(friends);
            showMyFriendsList(friends);
        }
    }

    /**
     * Only shows the progress bar; showMyFriendsList hides it again when the task completes.
     */
    void updateUI() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showMyFriendsList(List<MyFriend> myFriendsList) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // An empty result reveals the "no contacts" text while the empty list stays visible
        // beneath it.
        if (myFriendsList.isEmpty()) {
            txtNoContactsFound.setVisibility(View.VISIBLE);
        }
        fullList = myFriendsList;
        adapter = new MyFriendsAdapter(this, myFriendsList);
        // Must run after fullList and adapter are assigned, because it reads both.
        updateTotalNumberText();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);


    }
}
