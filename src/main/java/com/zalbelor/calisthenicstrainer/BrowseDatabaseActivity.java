/*
 * Lists community items of one type fetched from the server, ordered by most recent or by most
 * downloaded. onCreate reads the item type from the launching intent, sets the title, adds a
 * header holding the sort button and a footer holding the no-results text, attaches a
 * DbListAdapter and starts a LoadItems task. Each LoadItems run clears the adapter, posts the
 * type, order and stored credentials in the background, parses the reply into one string map per
 * item, and on the UI thread acts on the returned code: it fills the list, asks for a retry,
 * handles bad credentials or forces an update. The sortBy field is shared by the activity and
 * every task, so the sort button toggles it and then starts a fresh load. Returning from an item's
 * detail screen also reloads the list.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browse the community database items of one type, sortable by most recent or most downloaded.
 */
public class BrowseDatabaseActivity extends Activity implements SaveListsTask.SaveListsTaskListener {

	private static final String TAG = "BrowseDatabaseActivity";
	
	/**
	 * One parser instance serves every LoadItems run started by this activity.
	 */
	JSONParser jsonParser = new JSONParser();

	/**
	 * These keys name fields of the server's JSON reply and are reused as the keys of each row map
	 * handed to the adapter.
	 */
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_ITEMS = "items";
	
	public static final String TAG_ITEM_ID = "id";
	public static final String TAG_ITEM_TITLE = "item_title";
	public static final String TAG_VIDEO_ID = "video_id";
	public static final String TAG_UPLOADED_BY = "uploaded_by";
	public static final String TAG_DOWNLOADS = "downloads";
	/**
	 * Also used as the intent extra key for the item type read in onCreate.
	 */
	public static final String TAG_ITEM_TYPE = "type";

	public static final String FRAGMENT_POSITION = "fragment_position";
	
	/**
	 * appItemType is 1 for exercises, 2 routines, 3 projects and 4 groups, going by the title
	 * switch in onCreate; sortBy 1 means most recent and 2 most downloaded, going by the sort
	 * button labels.
	 */
	private int thisUserId, appItemType, sortBy;
	
	
	private Button retryButton, sortByButton;
	private ListView listView;
	private ProgressDialog pDialog;
	private LinearLayout retryLayout, overflowButtonContainer;
	private ProgressBar progressBar, footerProgressBar;
	private DbListAdapter mAdapter;
	private Context mContext;
	private TextView appTitleBar;
	private AdView mAdView;
	private TextView noResultsTextView;
	private PopupMenu popupOptionsMenu;
	private View recentButtonUnderline, popularButtonUnderline;	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Hide title bar for this activity
		setContentView(R.layout.activity_view_user_profile);
		
		SharedPreferences pref1 = getSharedPreferences("UserLoginPrefsFile", 0);
		// Falls back to 0 when no user id has been stored.
		thisUserId = pref1.getInt("user_id", 0);
		
		Intent intent = getIntent();
		// A missing extra gives 0, which matches no title case, so the title bar keeps its layout
		// text.
		appItemType = intent.getIntExtra(TAG_ITEM_TYPE, 0);
		
		sortBy = 1; //Default
		
		mContext = this;
		
		listView = (ListView) findViewById(R.id.listView);
		
		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		
		overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);
		
		retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
		retryButton = (Button) findViewById(R.id.retryButton);
				
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		///Ad
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = Globals.getInstance().buildAdRequest();
		mAdView.loadAd(adRequest);
        
		// All three content views start hidden; LoadItems and showRetry decide which one appears.
		listView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		retryLayout.setVisibility(View.GONE);
		
		switch (appItemType) {
		case 1:
			appTitleBar.setText(R.string.exercises);
			break;
		case 4:
			appTitleBar.setText(R.string.groups);
			break;
		case 3:
			appTitleBar.setText(R.string.projects);
			break;
		case 2:
			appTitleBar.setText(R.string.routines);
			break;
		}
		
		//Click to bring up app overflow menu
		overflowButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Globals g = Globals.getInstance();				
				g.showCommunityPopup(v, mContext);
			}
		});
		
        // Inflate the header holding the sort button
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.browse_database_activity_header, null);
        
        sortByButton	= (Button) header.findViewById(R.id.sortByButton);
        
         // Passing false makes the header unselectable, but it still takes list position 0, which
         // is why the row click handler subtracts one.
         listView.addHeaderView(header, null, false);

         
         
         //Layout footer to show to no results found message, if empty
		LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.community_page_footer, null);
		
		noResultsTextView	= (TextView) footer.findViewById(R.id.noResultsTextView);
		
		//Add/set footer to list
    	listView.addFooterView(footer, null, false);
		
		
		// Keeps only the screen size bits of screenLayout, which the adapter receives to pick its
		// row layout.
		int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
       
		mAdapter = new DbListAdapter(mContext, screenLayout);
		
		listView.setAdapter(mAdapter);
		
		LoadItems loadItems = new LoadItems(mAdapter);
        // The first load; later loads come from the retry button, the sort button and
        // onActivityResult.
        loadItems.execute(appItemType);
	
	}
	
	
	
	/**
	 * Shows only the retry panel; each call replaces the button's listener with one that starts a
	 * new load of the same item type.
	 */
	public void showRetry(){
		retryLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		noResultsTextView.setVisibility(View.GONE);
		
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        LoadItems loadItems = new LoadItems(mAdapter);
		        loadItems.execute(appItemType);
				
			}
		});
	}

	
	
	/**
	 * A new instance is made for every load because an AsyncTask can run only once. The Integer
	 * parameter is the item type and the result is the server's success code, or 0 on any failure.
	 */
	private class LoadItems extends AsyncTask<Integer, Void, Integer> {
		
		
		/**
		 * Filled on the background thread and read in onPostExecute on the UI thread, after the
		 * background step has finished.
		 */
		ArrayList<HashMap<String, String>> mItemsList = new ArrayList<HashMap<String, String>>();

		DbListAdapter adapter;
		
		public LoadItems(DbListAdapter adapter){
			this.adapter = adapter;
		}
		
		/**
		 * Before starting background thread clear the list and show the progress bar
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Empties the adapter so rows from a previous order or load never mix with the new
			// results.
			adapter.clear();
			
			listView.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Fetches the items of the given type from the server
		 * */
		@Override
		protected Integer doInBackground(Integer... updateViewArg) {
			
			
			int sucessParamToReturn = 0;
			
			int updateView = updateViewArg[0];
			
			
			SharedPreferences settings = getSharedPreferences("UserLoginPrefsFile", 0);
			

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type", updateView+""));
			// sortBy is read when the background step runs, so a toggle made just before execute
			// is the order that gets sent.
			params.add(new BasicNameValuePair("order", sortBy+""));
			params.add(new BasicNameValuePair("credentials_id", settings.getInt("user_id", 0) + ""));
			params.add(new BasicNameValuePair("credentials_key", settings.getString("user_password", "")));
			params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
			params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
			params.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
			
			Log.d("request!", "starting");

			
			try{
				// getting JSON Object
				JSONObject json = jsonParser.makeHttpRequest(Globals.APPITEMS_URL, "POST", params);

				Log.d("Loading items...", json.toString());
        
		        // Checking for SUCCESS TAG
				int sucess = json.getInt(TAG_SUCCESS);
				
				
				if(json.getJSONArray(TAG_ITEMS) != null){
		            JSONArray	itemsJson 			= 		json.getJSONArray(TAG_ITEMS);
		            
			        for (int i = 0; i < itemsJson.length(); i++) {
			            JSONObject c = itemsJson.getJSONObject(i);
			           
			            
			            // Storing each json item in variable
			            String id 				= 	c.getString(TAG_ITEM_ID);
			            String item_title 		= 	c.getString(TAG_ITEM_TITLE);
			            String video_id 		= 	c.getString(TAG_VIDEO_ID);
			            String uploaded_by 		= 	c.getString(TAG_UPLOADED_BY);
			            String downloads 		= 	c.getString(TAG_DOWNLOADS);
			            String type 			= 	c.getString(TAG_ITEM_TYPE);


			            
	
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();
	
						// adding each child node to HashMap key => value
						map.put(TAG_ITEM_ID, id);
						map.put(TAG_ITEM_TITLE, item_title);
						map.put(TAG_VIDEO_ID, video_id);
						map.put(TAG_UPLOADED_BY, uploaded_by);
						map.put(TAG_DOWNLOADS, downloads);
						map.put(TAG_ITEM_TYPE, type);
						
						// adding HashList to ArrayList
						mItemsList.add(map);
			        }
		        }
		        
				// Reached only once every item has been parsed, so the code the server sent is
				// returned only with a complete list.
				sucessParamToReturn = sucess;
		    	
		    }catch(JSONException e){
		        e.printStackTrace();
				sucessParamToReturn = 0;
		    }catch(Exception e){
		        e.printStackTrace();
				sucessParamToReturn = 0;
		    }
			
			return sucessParamToReturn;
		}

		/**
		 * After completing background task fill the list or handle the error code
		 * **/
		@Override
		protected void onPostExecute(Integer sucess) {
			super.onPostExecute(sucess);
			
		
			// The codes are 1 for success, 66 for rejected credentials and 666 for a required
			// update; 0 and every other value show the retry panel.
			switch (sucess) {
				case 0:
					showRetry();
					break;
				case 1:
					if(mItemsList.isEmpty()){
						noResultsTextView.setVisibility(View.VISIBLE);
					}
				    else
				    {
						noResultsTextView.setVisibility(View.GONE);
						
						//Set the sort button text from the current sort order
						if(sortBy == 1){
							sortByButton.setText(R.string.sort_by_most_recent);
						}else{
							sortByButton.setText(R.string.sort_by_most_downloaded);
						}

						//set on click on sort by button: toggle sortBy and reload
						sortByButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								// Toggles the order (1 becomes 2, anything else becomes 1) and
								// then reloads with the new value.
								if (sortBy == 1){
									sortBy = 2;
								}else{
									sortBy = 1;
								}
								LoadItems loadfItems = new LoadItems(mAdapter);
							    loadfItems.execute(appItemType);
							
							}
						});
						
						
						for (HashMap<String, String> singleItemHashMap : mItemsList) {
							// Each add notifies the list, so the list is told of a change once per
							// item.
							adapter.add(singleItemHashMap);
						}
						
						

						
				    	//On row click
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									final View v, int position, long id) {
								//As the header is position 0, subtract 1
								if(position > 0){
									//Get item id from hash map using position, not id
									HashMap<String, String> itemHashMap = (HashMap<String, String>) adapter.getItem(position - 1);
									String itemId = itemHashMap.get(TAG_ITEM_ID);

									Intent intent = new Intent(BrowseDatabaseActivity.this, ViewDBItemActivity.class);
									// parseInt throws NumberFormatException if the server sent a
									// non-numeric id.
									intent.putExtra(TAG_ITEM_ID, Integer.parseInt(itemId));
									startActivityForResult(intent, VIEW_ITEM_REQUEST);
								}
							}
						});
	
				    }
				    
					listView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					
					break;
				// On these two codes the list and progress views are not changed here; Globals
				// takes over.
				case 66:
					Globals g = Globals.getInstance();
					g.handleInavlidCredentials(mContext);
					break;
				case 666:
					Globals.getInstance().forceUpdate(mContext);
					break;
				default:
					showRetry();
					break;
			}
		}
	}
	
	
	private static final int VIEW_ITEM_REQUEST = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "Entered onActivityResult");
		
		// Reloads on every return, whatever the request code or result, so changes made on the
		// item screen appear in the list.
		LoadItems loadItems = new LoadItems(mAdapter);
		loadItems.execute(appItemType);
	}
	
	
	/**
	 * Called back when the SaveListsTask finishes; returns to the lists page of the launcher activity.
	 */
	@Override
	public void onFinishSaveListsTask() {
        // Opens the launcher's page 4, and CLEAR_TOP removes any activities stacked above an
        // existing launcher instance.
        try {

			Intent intent = new Intent(mContext, LauncherPagerActivity.class);
			intent.putExtra("goto", 4);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
        } catch (Exception e) {
        	Globals g = Globals.getInstance();
        	if(g != null){
        		// Failing to start the launcher leaves the user with a dialog asking for a restart
        		// instead of a crash.
        		g.showInformationDialog(mContext, getString(R.string.critical_error), getString(R.string.please_restart_the_app_));
        	}
        }
	}
	
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Globals g = Globals.getInstance();
        // Globals stores the shared lists before the framework saves this activity's state.
        g.putListsOutstate(this);

        super.onSaveInstanceState(outState);
    }
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Globals g = Globals.getInstance();
        g.getListsOutstate(this); 
        
        //Clear the preference that marks an activity as killed
    	SharedPreferences pref = getSharedPreferences("ActivtyResultsPrefsFile", 0);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putBoolean("activity_that_was_killed", false);
    	editor.commit();

        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		// The ad view is hidden whenever there is no connection, checked on each resume.
		if(Globals.getInstance().isConnected(mContext)){
			mAdView.setVisibility(View.VISIBLE);
		}else{
			mAdView.setVisibility(View.GONE);
		}   
		
		super.onResume();
		mAdView.resume();
	}

	@Override
	protected void onPause() {
		// The ad is paused before the activity pauses and destroyed before the activity is torn
		// down.
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}


	
}
