/*
 * Shows the server's notifications in swipeable tabs, one tab per device from the friends cache,
 * each tab a fragment built from that device's email and name. onCreate loads friends and devices
 * into shared state, builds the pager and can jump to the tab whose email matches the "user_email"
 * extra. When each fragment creates its view, it either draws the list held for its email or
 * starts a background request. That request swaps friends' emails for their names in the message
 * texts and stores the list in a static map keyed by email, so a rebuilt page view reuses it. An
 * empty email stands for the user's own notifications.
 */
package pl.tormedor.myfrap2.activity;

import android.os.AsyncTask;
import android.os.Bundle;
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
import pl.tormedor.myfrap2.common.MyNotyficationMessage;
import pl.tormedor.myfrap2.common.NotificationsAdapter;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class NotificationsActivity extends AppCompatActivity {

    /**
     * Static so the static fragments can read it; it is filled in onCreate before the pager
     * exists, then read by doInBackground for the name swap and by showNotificationsList for the
     * adapter.
     */
    private static List<MyFriend> peopleOnTheMap;
    /**
     * Keyed by a page's email. A null value means a request for that email is already running, so
     * no second one starts. A list means the result is ready to draw. Being static, it is shared
     * by all pages.
     */
    private static HashMap<String,List<MyNotyficationMessage>> cachedNotifications = new HashMap<>();
    /**
     * The {@link androidx.viewpager.widget.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link androidx.fragment.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);


        // Emptied on each creation of the activity, so a newly opened screen fetches again instead
        // of showing lists from an earlier visit; entries only serve pages whose views are rebuilt
        // during this visit.
        cachedNotifications.clear();

        //get email of user to display notifications
        String showOnlyUserEmail = null;
        Bundle extras = getIntent().getExtras();
        if(extras!=null && extras.containsKey("user_email")){
            showOnlyUserEmail = extras.getString("user_email");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        MyFriendsCache mc = new MyFriendsCache(this);
        peopleOnTheMap = mc.getAllFriends(true);
        List<MyFriend> devices = mc.getMyDevices(true);
        // Stays -1 when the extra is absent or matches no device, so the pager keeps its first
        // tab.
        int currentPageNum = -1;
        int idx = 0;
        // idx counts positions in devices, the same list the adapter pages over, so it equals the
        // tab position; a match on the third device gives 2.
        if(showOnlyUserEmail!=null) {
            for (MyFriend mf : devices) {
                if (mf.user_email.equals(showOnlyUserEmail)) {
                    currentPageNum = idx;
                    break;
                }
                idx++;
            }
        }

        // Create the adapter that will return a fragment for each device.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),devices);


        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mViewPager);
        // A match at index 0 needs no call, as the first tab is already shown.
        if(currentPageNum>0){
            mViewPager.setCurrentItem(currentPageNum);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Its order is the tab order and its size the tab count.
         */
        private final List<MyFriend> devices;

        public SectionsPagerAdapter(FragmentManager fm, List<MyFriend> devices) {
            super(fm);
            this.devices = devices;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            MyFriend friend = devices.get(position);
            // The section number is 1-based, so position 0 becomes section 1 of devices.size().
            return PlaceholderFragment.newInstance(position + 1,devices.size(),friend);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_SECTION_COUNT = "section_count";
        private static final String ARG_SECTION_USER_EMAIL = "user_email";
        private static final String ARG_SECTION_USER_NAME = "user_name";
        private EditText mSearchFriendName;
        public TextView txtNotificationsInfo;
        public TextView txtNoContactsFound;
        public RecyclerView recyclerView;
        public ProgressBar progressBar;

        /**
         * Fetches one page's notifications off the main thread and hands the finished list to the
         * fragment on the main thread.
         */
        class NotificationsAsync extends AsyncTask<String,Void,List<MyNotyficationMessage>>{
            private final String androidID;
            private final String user_email;
            private final String urlStr;
            private ProgressBar progressBar;
            private RecyclerView recyclerView;

            public NotificationsAsync(String androidID, String user_email, ProgressBar progressBar,RecyclerView recyclerView) {
                this.androidID = androidID;
                this.progressBar = progressBar;
                this.recyclerView = recyclerView;
                this.user_email = user_email;
                // An empty email selects the own-notifications endpoint with skipdevices=1; any
                // other email selects the per-user endpoint with the email lowercased. The email
                // must not be null, since equals is called on it.
                if(user_email.equals("")) { //'mine'
                    urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/notyficationsmine/" + androidID + "?skipdevices=1";
                }
                else {
                    //'user'
                    urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/notyfications/" + androidID + "?email=" + user_email.toLowerCase();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the spinner passed to the constructor before the request starts.
                updateUI(progressBar);
            }

            @Override
            protected List<MyNotyficationMessage> doInBackground(String... strings) {
                List<MyNotyficationMessage> mlMessages = new ArrayList<>();
                HttpConnectionResult result = HttpHelper.openHttpsConnection(urlStr);
                result.processUnauthorized(getActivity());
                String responseBody = HttpHelper.readFromHttpStandardOutput(result.is);
                // A response without a true "success", or without "hits", yields an empty list. A
                // parse failure is only logged, and hits added before it are kept.
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    if (jo.has("success") && jo.getBoolean("success")) {
                        if (jo.has("hits")) {
                            JSONArray hits = jo.getJSONArray("hits");
                            for (int i = 0; i < hits.length(); i++) {
                                JSONObject next = hits.getJSONObject(i);
                                MyNotyficationMessage mNM = MyNotyficationMessage.fromJson(next);
                                mlMessages.add(mNM);
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                for(MyFriend f : peopleOnTheMap){
                    if(!f.user_name.equals("")){
                        for(MyNotyficationMessage nm : mlMessages){
                            nm.message = nm.message.replace(f.user_email,f.user_name);
                        }
                    }
                }
                return mlMessages;
            }

            @Override
            protected void onPostExecute(List<MyNotyficationMessage> messages) {
                super.onPostExecute(messages);
                // The fragment's current views, not the ones of the start: the pager may have
                // rebuilt the page's view meanwhile.
                showNotificationsList(user_email,messages,PlaceholderFragment.this.progressBar,PlaceholderFragment.this.recyclerView);
            }
        }

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them;
         * newInstance supplies the data through arguments instead.
         */
        public PlaceholderFragment() {
        }

        /**
         * Puts the values in the arguments bundle, which the framework keeps when it recreates the
         * fragment, unlike plain fields.
         */
        public static PlaceholderFragment newInstance(int sectionNumber,int sectionCount,MyFriend friend){
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER,sectionNumber);
            args.putInt(ARG_SECTION_COUNT,sectionCount);
            args.putString(ARG_SECTION_USER_EMAIL,friend.user_email);
            args.putString(ARG_SECTION_USER_NAME,friend.user_name);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_notifications2, container, false);
            txtNotificationsInfo = rootView.findViewById(R.id.txtNotificationsInfo);
            txtNoContactsFound = rootView.findViewById(R.id.txtNoContactsFound);
            recyclerView = rootView.findViewById(R.id.main_recycler);
            progressBar = rootView.findViewById(R.id.main_progress);

            // Set by newInstance; the email is the key for both the request and the cache.
            String onlyForUserEmail = getArguments().getString(ARG_SECTION_USER_EMAIL);
            String onlyForUserName = getArguments().getString(ARG_SECTION_USER_NAME);
            int currentPageSection = getArguments().getInt(ARG_SECTION_NUMBER);
            int totalSections = getArguments().getInt(ARG_SECTION_COUNT);

            if(onlyForUserEmail.equals("")){
                txtNotificationsInfo.setText(getActivity().getString(R.string.my_notifications_hint_headline));
            }else{
                // Uses the name when one is set, otherwise the email.
                txtNotificationsInfo.setText(getActivity().getString(R.string.notifications_for)+" "+(onlyForUserName.equals("")?onlyForUserEmail:onlyForUserName)+" "+getActivity().getString(R.string.swipe_left_right));
            }

            // Three cases: no entry starts a request, a null entry means a request is running so
            // nothing is drawn, and a list is drawn at once without a request.
            if(cachedNotifications.containsKey(onlyForUserEmail)) {
                if(cachedNotifications.get(onlyForUserEmail)!=null)
                    showNotificationsList(onlyForUserEmail,cachedNotifications.get(onlyForUserEmail),progressBar,recyclerView);
            }
            else {
                // The null placeholder goes in before the request starts, so a rebuild of this
                // page's view while the request runs does not send a second one.
                cachedNotifications.put(onlyForUserEmail,null);
                String androidID = LocalConfiguration.getUniqueDeviceUID(getActivity().getContentResolver(),getActivity());
                NotificationsAsync webCall = new NotificationsAsync(androidID, onlyForUserEmail, progressBar, recyclerView);
                webCall.execute();
            }
            return rootView;
        }

        /**
         * Hides the spinner, shows the list and stores it under the email, so later views of this
         * page draw from the cache.
         */
        private void showNotificationsList(final String onlyForUserEmail,final List<MyNotyficationMessage> messages, final ProgressBar progressBar, final RecyclerView recyclerView) {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // An empty list shows the "no contacts found" text; nothing here hides it again.
            if(messages.isEmpty()){
                txtNoContactsFound.setVisibility(View.VISIBLE);
            }
            cachedNotifications.put(onlyForUserEmail,messages);
            NotificationsAdapter adapter = new NotificationsAdapter(getActivity(),messages,peopleOnTheMap);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            updateTotalNumberText();
        }

        /**
         * Only shows the spinner; showNotificationsList hides it.
         */
        void updateUI(ProgressBar progressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }

        private void updateTotalNumberText() {
        }

    }
}
