/*
 * Lists the campaigns the server offers for this device. onCreate calls reloadCampaigns(), which
 * shows the progress bar and starts AvailableCampaignsTask. The task requests SAFE_SERVICE_URL +
 * "/campaign/" + device id off the main thread and turns each entry of the "hits" array into a
 * MyFriend. onPostExecute then passes the list to the reloadCampaigns(List) overload, which shows
 * the no-alerts text when the list is empty and installs a fresh CampaignListAdapter. Unsuccessful
 * or malformed answers arrive as an empty list, so they look the same as having no campaigns.
 */
package pl.tormedor.myfrap2.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.tormedor.myfrap2.LocalConfiguration;
import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.CampaignListAdapter;
import pl.tormedor.myfrap2.common.MyFriend;
import pl.tormedor.myfrap2.http.HttpConnectionResult;
import pl.tormedor.myfrap2.http.HttpHelper;

public class CampaignListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView txtNoAlertsFound;
    /**
     * Replaced on every load, and the previous adapter has its listeners unregistered first.
     */
    CampaignListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_list);

        recyclerView = findViewById(R.id.main_recycler);
        progressBar = findViewById(R.id.main_progress);
        txtNoAlertsFound = findViewById(R.id.txtNoAlertsFound);

        setSupportActionBar(findViewById(R.id.toolbar));

        reloadCampaigns();
    }

    private void reloadCampaigns(){
        showProgress(true);

        String android_id =  LocalConfiguration.getUniqueDeviceUID(getContentResolver(), this);
        new AvailableCampaignsTask(android_id).execute();
    }

    public void showProgress(boolean show){
        if(show){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread with a list that is never null, so isEmpty can be called directly.
     */
    private void reloadCampaigns(List<MyFriend> campaignsList){
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if(campaignsList.isEmpty()){
            txtNoAlertsFound.setVisibility(View.VISIBLE);
        }else{
            txtNoAlertsFound.setVisibility(View.GONE);
        }

        if(adapter != null) {
            adapter.UnregisterListeners();
        }

        adapter = new CampaignListAdapter(CampaignListActivity.this, campaignsList);

        recyclerView.setLayoutManager(new LinearLayoutManager(CampaignListActivity.this));
        recyclerView.setAdapter(adapter);
    }

    class AvailableCampaignsTask extends AsyncTask<String, Void, List<MyFriend>> {
        private final String urlStr;
        private final String android_id;

        public AvailableCampaignsTask(String androidId){
            super();
            urlStr = LocalConfiguration.SAFE_SERVICE_URL + "/campaign/";
            android_id = androidId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<MyFriend> doInBackground(String... params) {
            List<MyFriend> result = null;
            try {
                // This blocking network call is allowed here because doInBackground runs off the
                // main thread. processUnauthorized receives the activity as its context.
                HttpConnectionResult httpResult = HttpHelper.openHttpsConnection(urlStr + android_id);
                httpResult.processUnauthorized(CampaignListActivity.this);
                final String responseStr = HttpHelper.readFromHttpStandardOutput(httpResult.is);

                JSONObject jsonObject = new JSONObject(responseStr);
                // A missing or false "success" flag gives an empty list, and a successful answer
                // without "hits" does too.
                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                    result = new ArrayList<MyFriend>();

                    if (jsonObject.has("hits")) {
                        JSONArray hitsArray = jsonObject.getJSONArray("hits");
                        for (int i = 0; i < hitsArray.length(); i++) {
                            MyFriend campaignObj = MyFriend.fromJson(hitsArray.getJSONObject(i), false, false);
                            result.add(campaignObj);
                        }
                    }
                } else {
                    result = new ArrayList<MyFriend>();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = new ArrayList<MyFriend>();
            }
 
            return result;
        }

        /**
         * Runs on the main thread, where the views may be changed.
         */
        @Override
        protected void onPostExecute(List<MyFriend> campaigns) {
            super.onPostExecute(campaigns);
            showProgress(false);
            reloadCampaigns(campaigns);
        }


    }
}
