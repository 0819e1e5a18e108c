/*
 * Shows the signed-in user's notifications in a list and fetches them from
 * Globals.NOTIFICATIONS_URL each time the screen resumes. onCreate wires up the views, footer and
 * ad, and leaves the list, spinner and retry panel hidden. onResume then starts a
 * LoadNotifications task. The task's onPreExecute shows the spinner, and doInBackground posts the
 * stored credentials and parses each item into a string map. onPostExecute then fills the shared
 * NotificationsListAdapter, hands off to a Globals handler, or calls showRetry, whose button
 * starts the same task again. Tapping a row opens a screen chosen by the row's object code, and
 * the Globals lists are saved and restored with the instance state.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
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

/**
 * Implements SaveListsTask.SaveListsTaskListener so that onFinishSaveListsTask can send the user
 * back to the launcher pager once the lists are saved.
 */
public class NotificationsActivity extends Activity implements SaveListsTask.SaveListsTaskListener {

    public static final String TAG = "NotificationsActivity";

    // adView
    private AdView mAdView;

    private Context mContext;

    private ProgressBar progressBar;
    private Button retryButton;
    private LinearLayout retryLayout;

    // UserLoginPreferences
    SharedPreferences sp;

    // Parse JSON
    JSONParser jParser = new JSONParser();

    private TextView appTitleBar;

    private LinearLayout overflowButtonContainer;

    // JSON Tags
    private static final String TAG_SUCCESS = "success";

    // set your JSON objects to element name
    public static final String TAG_ITEMS = "items";
    /**
     * These keys are used both for the JSON items and for the per-row maps, and
     * NotificationsListAdapter reads the rows back with the same constants, so renaming one
     * changes both sides.
     */
    public static final String TAG_BY_ID = "by_id";
    public static final String TAG_ACTION_CODE = "action_code";
    public static final String TAG_OBJECT_CODE = "object_code";
    public static final String TAG_OBJECT_ID = "object_id";
    public static final String TAG_COMMENT = "comment";
    public static final String TAG_DATE = "date";
    public static final String TAG_NAME = "name";
    public static final String TAG_PHOTO_URL = "photo_url";
    public static final String TAG_TITLE = "title";
    public static final String TAG_VIDEO_ID = "video_id";
    public static final String TAG_IMAGE_URL= "image_url";
    public static final String TAG_IS_READ= "is_read";

    // footer text
    private TextView noResultsTextView;

    // Notifications list
    private ListView listView;

    // Adapter
    private NotificationsListAdapter mAdapter;

    // current user's id
    int thisUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_user_profile);

        // Kept so that the anonymous listeners and the async task can pass this activity as a
        // Context.
        mContext = this;

        // initial setup when requested by the launching intent
        if (getIntent().getBooleanExtra("perfom_initial_setup", false)){
            // The Globals lists are loaded before performInitialSetup runs. The extra is looked up
            // under the exact key "perfom_initial_setup", so the launching intent must use that
            // spelling.
            Globals g = Globals.getInstance();
            g.initializeAndLoadArrayLists(this);
            g.performInitialSetup(mContext, false);
        }

        // Getting user details from UserLoginPrefsFile
        sp = getSharedPreferences("UserLoginPrefsFile", 0);
        // A missing user_id reads as 0, and this value is passed to every LoadNotifications run.
        thisUserID = sp.getInt("user_id", 0);

        listView = (ListView) findViewById(R.id.listView);

        // create adapter
        mAdapter = new NotificationsListAdapter(this);
        listView = (ListView) findViewById(R.id.listView);

        appTitleBar = (TextView) findViewById(R.id.appTitleBar);

        overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);

        // retry layouts
        retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
        retryButton = (Button) findViewById(R.id.retryButton);

        // initialize progressBar
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mAdView = (AdView) findViewById(R.id.adView);
        // create ad request
        AdRequest adRequest = Globals.getInstance().buildAdRequest();
        // start loading ads here
        mAdView.loadAd(adRequest);

        // initialize layout
        listView.setVisibility(View.GONE);
        // All three states start hidden, and the load that onResume starts shows the spinner right
        // away.
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);

        appTitleBar.setText(R.string.notifications);

        // The overflow area opens the community popup, anchored at the tapped view.
        overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals g = Globals.getInstance();
                g.showCommunityPopup(v, mContext);
            }});

        // inflate footer layout from XML
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent and used as the list footer that holds the empty-list message.
        ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.community_page_footer, null);

        // get TextViews
        noResultsTextView = (TextView) footer.findViewById(R.id.noResultsTextView);
        // The footer is added as non-selectable and before setAdapter. Because the list has no
        // header, click positions still equal adapter indices.
        noResultsTextView.setVisibility(View.GONE);

        // add footer
        listView.addFooterView(footer, null, false);

        // Adding items to listView
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();

        // Ads are shown only while isConnected reports a connection. The load below runs on every
        // resume, so returning from an opened notification refreshes the list. Each task clears
        // the adapter before filling it, so the task that finishes last decides what is shown.
        Globals g = Globals.getInstance();

        // show ads only when connected
        if (g.isConnected(mContext))
            mAdView.setVisibility(View.VISIBLE);
        else
            mAdView.setVisibility(View.GONE);

        // load notifications
        new LoadNotifications(mAdapter).execute(thisUserID);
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
     * Called from onPostExecute for any status other than 1, 66 or 666, which includes the 0
     * returned on any exception. It swaps the spinner and list for the retry panel. Each call
     * replaces the button's listener, and each tap starts a fresh LoadNotifications.
     */
    public void showRetry() {

        retryLayout.setVisibility(View.VISIBLE);

        // hide progressBar and listview
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        // set on Click listener
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // reload our data
                new LoadNotifications(mAdapter).execute(thisUserID);
            }
        });
    }

    /**
     * An AsyncTask instance runs only once, so every load creates a new one. It gathers maps in
     * its own mItemsList off the main thread and touches the adapter and views only in
     * onPreExecute and onPostExecute.
     */
    private class LoadNotifications extends AsyncTask<Integer, Void, Integer> {

        // values of the notification being parsed
        int by_id = 0, action_code = 0, object_code = 0, object_id = 0;
        /**
         * Reused for every item, but each field is reassigned on every pass, so a map never
         * carries a value over from the previous item.
         */
        String comment = null, date = null, name = null, photo_url = null, title = null, video_id = null, image_url = null;
        int is_read = 0;

        // Hashmap for ListView
        ArrayList<HashMap<String, String>> mItemsList;

        NotificationsListAdapter adapter;

        public LoadNotifications(NotificationsListAdapter adapter) {
            mItemsList = new ArrayList<>();
            this.adapter = adapter;
        }

        /**
         * Before starting background thread show the progress bar
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show loading progress
            // hide list view
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        }

        /**
         * getting All notifications from url
         * */
        protected Integer doInBackground(Integer... args) {
            // turn integers into readable variables
            int _itemId = args[0];

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The credentials are read from the same preferences file on every request. The app
            // version string and the device time zone id, for example "Europe/Paris", are sent
            // with them.
            params.add(new BasicNameValuePair("credentials_id", "" + sp.getInt("user_id", 0)));
            params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
            params.add(new BasicNameValuePair("version", getString(R.string.app_version)));

            // timezone
            TimeZone tz = TimeZone.getDefault();
            params.add(new BasicNameValuePair("client_time_zone", tz.getID()));

            // preset the failed result
            int success = 0;

            // getting JSON string from URL
            Log.d("request!", "starting");
            JSONObject json;
            try {
                // If makeHttpRequest yields null, the toString call below throws, and the generic
                // catch returns 0, which leads to showRetry.
                json = jParser
                        .makeHttpRequest(
                                Globals.NOTIFICATIONS_URL,
                                "POST", params);

                // Logcat
                Log.d("Loading items...", json.toString());

                // Checking for SUCCESS TAG
                success = json.getInt(TAG_SUCCESS);

                // get jsonarray
                if (json.getJSONArray(TAG_ITEMS) != null) {
                    // Getting Array of notifications
                    JSONArray jsonArray = json.getJSONArray(TAG_ITEMS);

                    // looping through all notifications
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A single item that lacks any of these keys, or that holds a non-number
                        // where getInt is used, throws JSONException. That discards the whole
                        // batch and returns 0.
                        JSONObject c = jsonArray.getJSONObject(i);

                        // Storing each json item in variable
                        by_id = c.getInt(TAG_BY_ID);
                        action_code = c.getInt(TAG_ACTION_CODE);
                        object_code = c.getInt(TAG_OBJECT_CODE);
                        object_id = c.getInt(TAG_OBJECT_ID);
                        comment = c.getString(TAG_COMMENT);
                        date = c.getString(TAG_DATE);
                        name = c.getString(TAG_NAME);
                        photo_url = c.getString(TAG_PHOTO_URL);
                        title = c.getString(TAG_TITLE);
                        video_id = c.getString(TAG_VIDEO_ID);
                        image_url = c.getString(TAG_IMAGE_URL);
                        is_read = c.getInt(TAG_IS_READ);

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        // add each json value to map
                        map.put(TAG_BY_ID, "" + by_id);
                        // The integers are stored as decimal strings, which the adapter and the
                        // click handler turn back into numbers with Integer.parseInt. String
                        // fields that were JSON null arrive as the text "null", and the adapter
                        // checks for it.
                        map.put(TAG_ACTION_CODE, "" + action_code);
                        map.put(TAG_OBJECT_CODE, "" + object_code);
                        map.put(TAG_OBJECT_ID, "" + object_id);
                        map.put(TAG_COMMENT, comment);
                        map.put(TAG_DATE, date);
                        map.put(TAG_NAME, name);
                        map.put(TAG_PHOTO_URL, photo_url);
                        map.put(TAG_TITLE, title);
                        map.put(TAG_VIDEO_ID, video_id);
                        map.put(TAG_IMAGE_URL, image_url);
                        map.put(TAG_IS_READ, "" + is_read);

                        // adding HashList to ArrayList
                        mItemsList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning 0 sends onPostExecute to its default branch, and therefore to
                // showRetry.
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

            // The server's status is passed on as it is, even when items were parsed, so only a
            // status of 1 puts them in the list.
            return success;
        }

        /**
         * After completing background task update the list
         * **/
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);
            /**
             * Updating parsed JSON data into ListView
             * */
            switch (success) {
                // Status 66 goes to Globals.handleInavlidCredentials and 666 goes to
                // Globals.forceUpdate. Neither branch changes the views here.
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;

                // The adapter is cleared first so that repeated resumes replace the rows instead
                // of adding to them.
                case 1:
                    // remove existing items
                    adapter.clear();

                    // show listview, hide progressBar
                    listView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.GONE);

                    // if there are no items
                    if (mItemsList.isEmpty()) {
                        // show the noResultsText
                        noResultsTextView.setText(R.string.no_notifications);
                        noResultsTextView.setVisibility(View.VISIBLE);

                    } else {
                        // if there are results
                        // remove the noResultsText
                        noResultsTextView.setVisibility(View.GONE);

                        // update the items
                        for (HashMap<String, String> map : mItemsList) {
                            // Each add triggers notifyDataSetChanged, so the list redraws once per
                            // item.
                            adapter.add(map);
                        }

                        // item clicks
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // This listener is only installed when the load returned rows.
                                // Position equals the adapter index because the footer is not
                                // clickable.
                                HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);

                                // Object code 1 opens ViewDBItemActivity with the id under "id", 2
                                // opens ViewPhotoActivity under "object_id", and 3 opens
                                // GroupPostActivity under "group_posts_id". Any other code does
                                // nothing. For example, object_code "2" with object_id "15" opens
                                // ViewPhotoActivity with object_id 15.
                                switch (Integer.parseInt(item.get(TAG_OBJECT_CODE))) {
                                    case 1:
                                        int objectId = Integer.parseInt(item.get(TAG_OBJECT_ID));

                                        // intent it
                                        Intent intent = new Intent(NotificationsActivity.this, ViewDBItemActivity.class);
                                        intent.putExtra("id", objectId);
                                        startActivity(intent);
                                        break;
                                    case 2:
                                        // intent it
                                        intent = new Intent(NotificationsActivity.this, ViewPhotoActivity.class);
                                        intent.putExtra("object_id", Integer.parseInt(item.get(TAG_OBJECT_ID)));
                                        startActivity(intent);
                                        break;
                                    case 3:
                                        // intent it
                                        intent = new Intent(NotificationsActivity.this, GroupPostActivity.class);
                                        intent.putExtra("group_posts_id", Integer.parseInt(item.get(TAG_OBJECT_ID)));
                                        startActivity(intent);
                                        break;
                                }
                            }
                        });

                        // item longclick
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                                           int position, long id) {
                                // Returning true marks the long press as handled, so it triggers
                                // no further action.
                                return true;
                            }
                        });
                    }

                    break;

                default:
                    showRetry();
                    break;
            }
        }

    }

    @Override
    public void onFinishSaveListsTask() {
        try {
            // Passes goto 4 to LauncherPagerActivity. CLEAR_TOP together with SINGLE_TOP reuses a
            // running instance and closes every activity above it, this one included.
            Intent intent = new Intent(mContext, LauncherPagerActivity.class);
            intent.putExtra("goto", 4);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        catch (Exception e){

            // If starting the launcher fails, an information dialog asks the user to restart.
            Globals g = Globals.getInstance();
            if (g != null){
                // show error dialog
                g.showInformationDialog(mContext,
                        getString(R.string.critical_error),
                        getString(R.string.please_restart_the_app_));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        // The Globals lists are written out through Globals before super saves the view state.
        Globals g = Globals.getInstance();
        g.putListsOutstate(this);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        Globals g = Globals.getInstance();
        g.getListsOutstate(this);
        // After the Globals lists are restored, activity_that_was_killed is reset to false. commit
        // writes synchronously, so the flag is stored before super restores the views.
        SharedPreferences mPrefs = getSharedPreferences("ActivtyResultsPrefsFile", 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("activity_that_was_killed", false);
        editor.commit();
        super.onRestoreInstanceState(savedInstanceState);
    }
}
