/*
 * Shows one swipeable tab per device from the friends cache, each listing the people the service
 * returns for that device, or for the user when the device e-mail is empty. onCreate clears the
 * static cachedContacts map and builds the pager. Each page's onCreateView then reads the map in
 * one of three states: absent starts a PeoplesAsync fetch, a list is shown at once, and a null
 * placeholder means a fetch is running and will fill the page when it ends. Typing in the search
 * box filters the cached full list by name or e-mail and refreshes the "(shown/total)" counter.
 */
package pl.tormedor.myfrap2.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.common.MyFriendsCache;
import pl.tormedor.myfrap2.common.PeopleAdapter;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class WhoSeeMe extends AppCompatActivity {
    // A null value marks an e-mail whose contact list is still being loaded
    private static HashMap<String, List<MyFriend>> cachedContacts = new HashMap<String, List<MyFriend>>();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_who_see_me);
        // Clearing on every create makes each new activity fetch fresh lists rather than show ones
        // kept from an earlier instance in the same process.
        cachedContacts.clear();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        MyFriendsCache myFriendsCache = new MyFriendsCache(this);
        // Each returned device becomes one tab; an empty list gives a pager with no pages.
        List<MyFriend> devices = myFriendsCache.getMyDevices(true);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), devices);
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Tab titles come from the adapter; it does not override getPageTitle, so they fall back
        // to the FragmentPagerAdapter default.
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Maps pager position i to the i-th device in the list passed to the constructor, so the tab
     * order follows that list's order.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final List<MyFriend> devices;

        public SectionsPagerAdapter(FragmentManager fm, List<MyFriend> devices) {
            super(fm);
            this.devices = devices;
        }

        @Override
        public Fragment getItem(int i) {
            MyFriend myFriend = devices.get(i);
            // Section numbers are 1-based: position 0 of three devices gives section 1 with count
            // 3.
            return PlaceholderFragment.newInstance(i + 1, devices.size(), myFriend);
        }

        @Override
        public int getCount() {
            return devices.size();
        }
    }

    public static class PlaceholderFragment extends Fragment {
        public TextView txtPeopleWhoSee;
        public TextView txtNoContactsFound;
        public RecyclerView recyclerView;
        public ProgressBar progressBar;
        private TextView txtTotalNumber;
        private EditText mSearchFriendName;

        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_SECTION_COUNT = "section_count";
        private static final String ARG_SECTION_USER_EMAIL = "user_email";
        private static final String ARG_SECTION_USER_NAME = "user_name";

        /**
         * Keeps every input in the arguments Bundle so the values survive when the framework
         * recreates the fragment through the empty constructor.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, int sectionCount, MyFriend devInfo) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putInt(ARG_SECTION_COUNT, sectionCount);
            args.putString(ARG_SECTION_USER_EMAIL, devInfo.user_email);
            args.putString(ARG_SECTION_USER_NAME, devInfo.user_name);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs a public no-argument constructor to rebuild the fragment, which then
         * reads its state back from the arguments.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_whoseeme, container, false);
            txtPeopleWhoSee = rootView.findViewById(R.id.txtPeopleWhoSee);
            txtNoContactsFound = rootView.findViewById(R.id.txtNoContactsFound);
            recyclerView = rootView.findViewById(R.id.main_recycler);
            progressBar = rootView.findViewById(R.id.main_progress);
            txtTotalNumber = rootView.findViewById(R.id.txtTotalNumber);
            mSearchFriendName = rootView.findViewById(R.id.txtSearchFriendName);

            mSearchFriendName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters the full cached list, not the adapter's current rows, so deleting
                    // characters widens the results again. Nothing happens while the entry is
                    // still the null placeholder.
                    String searchedEmail = getArguments().getString(ARG_SECTION_USER_EMAIL);
                    List<MyFriend> contactList = cachedContacts.get(searchedEmail);
                    if (contactList != null) {
                        List<MyFriend> filteredModelList = filter(contactList, s.toString());
                        PeopleAdapter peopleAdapter = ((PeopleAdapter) recyclerView.getAdapter());
                        peopleAdapter.replaceAll(filteredModelList);
                        updateTotalNumberText();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            String searchedEmail = getArguments().getString(ARG_SECTION_USER_EMAIL);
            String userName = getArguments().getString(ARG_SECTION_USER_NAME);
            int section = getArguments().getInt(ARG_SECTION_NUMBER);
            int cnt = getArguments().getInt(ARG_SECTION_COUNT);
            // An empty e-mail means the user's own page and gets the generic headline. Otherwise
            // the user name is shown, falling back to the e-mail when the name is empty.
            if (searchedEmail.equals("")) {
                txtPeopleWhoSee.setText(getActivity().getString(R.string.people_who_see_me_hint_headline));
            } else {
                txtPeopleWhoSee.setText(getActivity().getString(R.string.people_who_see) + " " + (userName.equals("") ? searchedEmail : userName) + " " + getActivity().getString(R.string.swipe_left_right));
            }

            if (!cachedContacts.containsKey(searchedEmail)) {
                // The placeholder goes in before the task starts, so a page rebuilt while loading
                // takes the else branch and does not fire a second request.
                cachedContacts.put(searchedEmail, null);
                String uid = LocalConfiguration.getUniqueDeviceUID(getActivity().getContentResolver(), getActivity());
                SharedPreferences myPrefs = getActivity().getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
                // Defaults to true when the preference has never been saved.
                Boolean isShowLastGPSMode = myPrefs.getBoolean("showLastGPS", true);
                new PeoplesAsync(uid, searchedEmail, progressBar, recyclerView, isShowLastGPSMode).execute();
            } else {
                // A null entry means the task is still running; its onPostExecute fills this
                // fragment's views when it finishes.
                if (cachedContacts.get(searchedEmail) != null)
                    showPeopleList(searchedEmail, cachedContacts.get(searchedEmail), progressBar, recyclerView);
            }
            return rootView;
        }

        /**
         * Shows the visible row count over the cached total: a query matching 3 of 10 people gives
         * "(3/10)". The count is 0 while the recycler has no adapter.
         */
        private void updateTotalNumberText() {
            String searchedEmail = getArguments().getString(ARG_SECTION_USER_EMAIL);
            List<MyFriend> list = cachedContacts.get(searchedEmail);

            int listNumber = 0;
            if ((recyclerView != null) && (recyclerView.getAdapter() != null))
                listNumber = recyclerView.getAdapter().getItemCount();

            String str = "(" + listNumber + "/" + list.size() + ")";
            txtTotalNumber.setText(str);
        }

        /**
         * Hides the spinner, stores the list in the cache and installs a fresh adapter and layout
         * manager on each call. An empty list turns the "no contacts" text on, and this method
         * never turns it off again.
         */
        private void showPeopleList(String searchedEmail, List<MyFriend> list, ProgressBar progressBar, RecyclerView recyclerView) {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (list.isEmpty()) {
                txtNoContactsFound.setVisibility(View.VISIBLE);
            }

            cachedContacts.put(searchedEmail, list);

            PeopleAdapter peopleAdapter = new PeopleAdapter(getActivity(), searchedEmail, list);

            RecyclerView.LayoutManager recyclerLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(recyclerLayoutManager);
            recyclerView.setAdapter(peopleAdapter);

            updateTotalNumberText();
            return;
        }

        void updateUI(ProgressBar pProgressBar) {
            pProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Keeps a friend when the lower-cased query is a substring of the lower-cased name or
         * e-mail; null fields are skipped. The query "an" matches both "Anna" and "jan@mail". An
         * empty query keeps every friend whose name or e-mail is non-null.
         */
        private static List<MyFriend> filter(List<MyFriend> models, String query) {
            final String lowerCaseQuery = query.toLowerCase();

            final List<MyFriend> filteredModelList = new ArrayList<>();
            for (MyFriend myFriend : models) {
                if (((myFriend.user_name != null) && (myFriend.user_name.toLowerCase().contains(lowerCaseQuery))) ||
                    ((myFriend.user_email != null) && (myFriend.user_email.toLowerCase().contains(lowerCaseQuery)))
                   ) {
                    filteredModelList.add(myFriend);
                }
            }
            return filteredModelList;
        }

        /**
         * An inner, non-static class, so it can reach the fragment's getActivity, updateUI,
         * showPeopleList and current views.
         */
        class PeoplesAsync extends AsyncTask<String, Void, List<MyFriend>> {
            private ProgressBar progressBar;
            private RecyclerView recyclerView;
            private final String user_email;
            private final String androidID;
            private final String urlStr;
            private Boolean showLastGPS;

            public PeoplesAsync(String androidID, String user_email, ProgressBar progressBar, RecyclerView recyclerView, Boolean showLastGPS) {
                this.androidID = androidID;
                this.progressBar = progressBar;
                this.recyclerView = recyclerView;
                this.user_email = user_email;
                if (user_email.equals("")) {
                    urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/whoseeme/" + androidID;
                } else {
                    urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/whoseemydevice/" + androidID + "?email=" + Uri.encode(user_email.toLowerCase());
                }
                this.showLastGPS = showLastGPS;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work, so the spinner shows while the
                // request is in flight.
                updateUI(progressBar);
            }

            @Override
            protected List<MyFriend> doInBackground(String... params) {
                List<MyFriend> retVal = new ArrayList<>();
                HttpConnectionResult httpConResult = HttpHelper.openHttpsConnection(urlStr);
                // Runs before the response body is read.
                httpConResult.processUnauthorized(getActivity());
                String responseString = HttpHelper.readFromHttpStandardOutput(httpConResult.is);
                try {
                    JSONObject obj = new JSONObject(responseString);
                    // Only a reply with "success" true and a "hits" array yields entries. Any
                    // other reply gives an empty list, which shows the "no contacts" text. A
                    // JSONException while parsing hits keeps the entries added before the failing
                    // one.
                    if (obj.has("success") && obj.getBoolean("success")) {
                        if (obj.has("hits")) {
                            JSONArray hits = obj.getJSONArray("hits");
                            for (int i = 0; i < hits.length(); i++) {
                                JSONObject jsonObject = hits.getJSONObject(i);
                                retVal.add(MyFriend.fromJson(jsonObject, showLastGPS, false));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return retVal;
            }

            @Override
            protected void onPostExecute(List<MyFriend> myFriends) {
                super.onPostExecute(myFriends);
                // Replaces the null placeholder in the cache with the result, even when the result
                // is empty. The fragment's current views are filled, as the pager may have rebuilt
                // the page's view meanwhile.
                showPeopleList(user_email, myFriends, PlaceholderFragment.this.progressBar, PlaceholderFragment.this.recyclerView);
            }
        }
    }
}
