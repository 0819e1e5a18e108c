/*
 * Shows a group's activity log as a list inside the layout of the user-profile screen. A header
 * row opens GroupDynamicsActivity, and a footer holds the no-results text. onCreate reads the
 * group id from the launching intent, builds the header and footer, and starts LoadActionsList.
 * That task posts the group id and the device time zone to the notifications URL and parses the
 * returned items into string maps. onPostExecute then fills a fresh adapter, or calls showRetry if
 * loading failed, and the retry button starts the task again. Saved and restored instance state is
 * delegated to Globals for its shared lists.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActionsActivity extends Activity implements SaveListsTask.SaveListsTaskListener {
    private static final String TAG = "GroupActionsActivity";

    private Context mContext;

    SharedPreferences sp;
    int thisUserId;
    int thisGroupId;

    // url to get all notifications in the group
    private static String url_notifications_by_group = Globals.NOTIFICATIONS_BY_GROUP_URL;

    // JSON Node names
    public static final String TAG_ITEMS = "items";
    public static final String TAG_ACTION_CODE = "action_code";
    public static final String TAG_GROUP_ID = "group_id";
    public static final String TAG_DOER_ID = "doer_id";
    public static final String TAG_DOER = "doer";
    public static final String TAG_PHOTO_URL = "photo_url";
    public static final String TAG_AFFECTED = "affected";
    public static final String TAG_DATE = "date";

    JSONParser jsonParser = new JSONParser();

    private GroupActionsListAdpater mAdapter;
    private ProgressDialog pDialog;

    private LinearLayout retryLayout;
    private Button retryButton;

    private ProgressBar progressBar;
    private TextView noResultsTextView;

    private ListView listView;
    private TextView appTitleBar;
    private LinearLayout overflowButtonContainer;
    private AdView mAdView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_view_user_profile);

        mContext = this;

        Intent intent = getIntent();
        // When the launching intent asks for it, Globals loads its lists and runs its initial
        // setup before the screen is built.
        if (intent.getBooleanExtra("perfom_initial_setup", false))
        {
            Globals g = Globals.getInstance();
            g.initializeAndLoadArrayLists(this);
            g.performInitialSetup(mContext, false);
        }

        // NOTE!: many of the views come from the ViewUserProfileActivity layout.
        listView = (ListView) findViewById(R.id.listView);
        appTitleBar = (TextView) findViewById(R.id.appTitleBar);
        overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);
        retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
        retryButton = (Button) findViewById(R.id.retryButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mAdView = (AdView) findViewById(R.id.adView);

        mAdView.loadAd(Globals.getInstance().buildAdRequest());

        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);

        appTitleBar.setText(R.string.member_activity_log);

        overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals g = Globals.getInstance();
                // The overflow container opens the community popup from Globals, anchored to the
                // tapped view.
                g.showCommunityPopup(v, mContext);
            }
        });

        sp = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);
        thisUserId = sp.getInt("user_id", 0);
        // group_id may arrive as a String or as an int extra. A String such as "12" is parsed to
        // 12; otherwise the int extra is used, with 0 as the default. Reading an int extra with
        // getStringExtra gives null, and that is what selects the second branch.
        if (getIntent().getStringExtra("group_id") != null)
            thisGroupId = Integer.parseInt(getIntent().getStringExtra("group_id"));
        else
            thisGroupId = getIntent().getIntExtra("group_id", 0);


        // add header to listView
        LinearLayout item_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.group_actions_activity_header, null);
        // The header is added as non-selectable, but it still takes list position 0, which the
        // item click handler offsets.
        listView.addHeaderView(item_layout, null, false);
        item_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, GroupDynamicsActivity.class);
                startActivity(intent);
            }
        });

        // add footer to listView
        LinearLayout item_layout2 = (LinearLayout) getLayoutInflater().inflate(R.layout.community_page_footer, null);
        noResultsTextView = (TextView) item_layout2.findViewById(R.id.noResultsTextView);
        noResultsTextView.setVisibility(View.GONE);
        // The footer keeps noResultsTextView inside the list, so the no-activity message shows
        // below the header.
        listView.addFooterView(item_layout2, null, false);


        new LoadActionsList().execute();
    }

    @Override
    public void onFinishSaveListsTask() {
        // Called when SaveListsTask finishes. It returns to LauncherPagerActivity with goto 4, and
        // the flags reuse an existing instance on the back stack and clear the activities above
        // it, rather than stacking a new one.
        Intent i = new Intent(mContext, LauncherPagerActivity.class);
        i.putExtra("goto", 4);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(i);
    }

    public void showRetry()
    {
        retryLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        noResultsTextView.setVisibility(View.GONE);
        // The listener is set each time retry is shown. A tap hides the retry view through
        // onPreExecute and loads the list again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadActionsList().execute();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Globals g = Globals.getInstance();
        // The lists held in Globals are written out before the Bundle is saved, and they are read
        // back in onRestoreInstanceState.
        g.putListsOutstate(this);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Globals g = Globals.getInstance();
        g.getListsOutstate(this);

        // restoring from a saved instance state has been performed
        SharedPreferences sp = getSharedPreferences("ActivtyResultsPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("activity_that_was_killed", false);
        spe.commit();

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        Globals g = Globals.getInstance();
        // The ad view is hidden while there is no connection and shown again once a connection is
        // back at resume.
        if (g.isConnected(mContext))
            mAdView.setVisibility(View.VISIBLE);
        else
            mAdView.setVisibility(View.GONE);
        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Background Async Task to get all of the group's notifications
     * */
    private class LoadActionsList extends AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>> {
        boolean failure = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list and retry views and shows the spinner for the whole load, including
            // loads started from the retry button.
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Integer... args) {
            // Will contain the results to be retrieved
            ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
            // The device's time zone id is sent alongside the group id.
            params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
            // Get a JSON object from the HTTP response
            Log.d("request!", "starting");
            try {
                JSONObject json = jsonParser.makeHttpRequest(url_notifications_by_group, "POST", params);
                Log.d("Loading items...", json.toString());
                // Get the JSON array
                JSONArray items = json.getJSONArray("items");
                // An empty items array counts as success: the empty list makes onPostExecute show
                // the no-activity message instead of the retry view.
                if( items.length() == 0 ) {
                    failure = false;
                    return results;
                } else {
                    failure = false;
                    // Begin to loop through the array
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject oneObject = items.getJSONObject(i);

                        // Store JSONObjects as Strings in a HashMap
                        int action_code = oneObject.getInt(TAG_ACTION_CODE);
                        String doer_id = oneObject.getString(TAG_DOER_ID);
                        String doer = oneObject.getString(TAG_DOER);
                        String photo_url = oneObject.getString(TAG_PHOTO_URL);
                        String affected = oneObject.getString(TAG_AFFECTED);
                        String date = oneObject.getString(TAG_DATE);

                        // Create new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        // Add JSON data to the map object
                        map.put(TAG_ACTION_CODE, "" + action_code);
                        map.put(TAG_DOER_ID, doer_id);
                        map.put(TAG_DOER, doer);
                        map.put(TAG_PHOTO_URL, photo_url);
                        map.put(TAG_AFFECTED, affected);
                        map.put(TAG_DATE, date);

                        // Add the HashMap to the results list
                        results.add(map);
                    }
                }
            } catch (JSONException e) {
                // Any failure, including a single item missing a field, discards the whole list
                // and returns null. onPostExecute turns that null into the retry view.
                e.printStackTrace();
                failure = true;
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                failure = true;
                return null;
            }
            // Return the result
            return results;
        }

        /**
         * Method called when doInBackground() is finished.
         */
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            if (result != null)
            {
                // A new adapter is made on every load, so a retry replaces the earlier rows
                // instead of adding to them.
                mAdapter = new GroupActionsListAdpater(mContext);
                listView.setAdapter(mAdapter);

                Log.d(TAG, "result.size(): " + result.size());

                if (!result.isEmpty())
                    noResultsTextView.setVisibility(View.GONE);

                for (HashMap<String, String> item : result)
                {
                    mAdapter.add(item);
                }

                if (result.isEmpty())
                {
                    // With no items, the adapter is emptied and the footer message tells the user
                    // there is no activity.
                    mAdapter.clear();
                    noResultsTextView.setText(R.string.no_significant_activity);
                    noResultsTextView.setVisibility(View.VISIBLE);
                } else {
                    noResultsTextView.setVisibility(View.GONE);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                            // Positions count the header row, so the first log entry arrives as
                            // position 1 and maps to adapter item 0.
                            HashMap<String, String> hm = (HashMap<String, String>) mAdapter.getItem(position-1);  // -1 because there's a header

                            // action code 11 opens the doer's profile
                            if ((hm.get(TAG_ACTION_CODE)).equals("11"))
                            {
                                // The doer id is stored as a String and parsed back to an int for
                                // the user_id extra. Entries with any other action code do nothing
                                // when tapped.
                                Intent i = new Intent(mContext, ViewUserProfileActivity.class);
                                i.putExtra("user_id", Integer.parseInt(hm.get(TAG_DOER_ID)));
                                startActivity(i);
                            }
                        }
                    });
                }

                // Only the success path shows the list again after onPreExecute hid it.
                listView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                retryLayout.setVisibility(View.GONE);
            } else {
                showRetry();
            }
        }
    }
}
