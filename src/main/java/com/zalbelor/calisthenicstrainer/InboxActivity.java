/*
 * Shows the signed-in user's message conversations in a list and lets them open or delete one,
 * talking to a server through JSON POST requests. onCreate builds the views, the ad and the
 * adapter, and every onResume starts a LoadConversations task. That task sends the stored
 * credentials, turns each returned item into a string map, and then fills the adapter, shows a
 * retry panel, forces an update or handles bad credentials, depending on the server's success
 * code. A long press leads through a menu and a confirmation dialog to DeleteConversation, which
 * reloads the list when it succeeds. Both tasks share the preferences, the JSON parser, the
 * adapter and the progress dialog field.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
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

public class InboxActivity extends Activity implements SaveListsTask.SaveListsTaskListener {

	public static final String TAG = "InboxActivity";
	/**
	 * These keys name fields in the server's JSON and are also the keys of the per-conversation
	 * HashMaps that the adapter holds.
	 */
	public static final String TAG_DATE = "date";
	public static final String TAG_FROM_ID = "from_id";
	public static final String TAG_ID = "id";
	public static final String TAG_IS_READ = "is_read";
	public static final String TAG_ITEMS = "items";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_NAME = "name";
	public static final String TAG_PHOTO_URL = "photo_url";
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_TO_ID = "to_id";
	public static final String TAG_USER_ID = "user_id";
	public static final String TAG_WITH_ID = "with_id";
	
	private TextView appTitleBar;
	private LinearLayout overflowButtonContainer;
	private ProgressBar progressBar;
	private LinearLayout retryLayout;
	private Button retryButton;
	private Context mContext;
	
	private AdView mAdView;
	
	private ListView listView;
	private ConversationsListAdpater mAdapter;
	private TextView noResultsTextView;
	
	/**
	 * Read again on background threads by both tasks to get the credentials for each request.
	 */
	SharedPreferences sp;
	/**
	 * Falls back to 0 when no id is stored; it goes to the adapter and to each LoadConversations
	 * call, though that task reads its credentials from sp rather than from its params.
	 */
	int thisUserID;
	
	// Progress Dialog
	private ProgressDialog pDialog;
	// JSON parser class
	JSONParser jsonParser = new JSONParser();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Has to run before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_user_profile);
		mContext = this;
		
		//activity was killed
		Intent sentIntent = getIntent();
		// Absent extras read as false; true means the globals must be reloaded and set up before
		// anything else uses them.
		boolean perform_initial_setup = sentIntent.getBooleanExtra("perfom_initial_setup", false);
        if (perform_initial_setup) {
        	Globals globals = Globals.getInstance();
        	//initialize
        	globals.initializeAndLoadArrayLists(this);
        	//set up
        	globals.performInitialSetup(mContext, false);
        }
		
        listView = (ListView)findViewById(R.id.listView);
		appTitleBar = (TextView)findViewById(R.id.appTitleBar);
		overflowButtonContainer = (LinearLayout)findViewById(R.id.overflowButtonContainer);
		retryLayout = (LinearLayout)findViewById(R.id.retryLayout);
		retryButton = (Button)findViewById(R.id.retryButton);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		//load ad
		mAdView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = Globals.getInstance().buildAdRequest();
		mAdView.loadAd(adRequest);
		
		//view visibility
		listView.setVisibility(View.GONE);
		// The list, progress bar and retry panel stay hidden until LoadConversations reaches
		// onPreExecute.
		progressBar.setVisibility(View.GONE);
		retryLayout.setVisibility(View.GONE);
		
		//title
		appTitleBar.setText(R.string.messages);
		
		//overflow button listener
		overflowButtonContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.getInstance().showCommunityPopup(v, mContext);
			}
		});
		
		//get user id of current user
		sp = getSharedPreferences("UserLoginPrefsFile", 0);
		thisUserID = sp.getInt("user_id", 0);
		
		//startup listview for messages
		mAdapter = new ConversationsListAdpater(this, thisUserID);
		//footer
		LayoutInflater inflater = getLayoutInflater();
		// Inflated without a parent so it can be attached as a list footer; it carries the text
		// shown when there are no conversations.
		LinearLayout footer_view = (LinearLayout)inflater.inflate(R.layout.community_page_footer, null);
		noResultsTextView =  (TextView)footer_view.findViewById(R.id.noResultsTextView);
		noResultsTextView.setVisibility(View.GONE);
		// Added before setAdapter with isSelectable false, so the footer takes no clicks and
		// adapter positions start at 0 for the first conversation.
		listView.addFooterView(footer_view, null, false);
		listView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Ad lifecycle calls mirror the activity's: resume here, pause before super.onPause,
		// destroy before super.onDestroy.
		mAdView.resume();
        
    	//check connection
		if (Globals.getInstance().isConnected(mContext)) {
			mAdView.setVisibility(View.VISIBLE);
		}
		else {
			mAdView.setVisibility(View.GONE);
		}
		
		//load messages		
		//loads the list view with entries 
		new LoadConversations(mAdapter).execute(thisUserID);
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
	 * Builds a one-entry list dialog; position 0 is delete, so any new entry needs its own case in
	 * the switch below.
	 */
	public void showItemMenu(final int with_id) {
		final ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add(getString(R.string.delete));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, menuItems);
		//dialogs
		final Dialog dialog = new Dialog(this);
		//list dialog
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_list);
		// This local list is the dialog's own and hides the activity's listView field inside this
		// method.
		final ListView listView = (ListView) dialog.findViewById(R.id.dialogListView);
		listView.setAdapter(adapter);
		dialog.setCancelable(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
					case 0:
						// Opens the confirmation dialog first, then closes the menu dialog;
						// nothing is deleted until the user confirms.
						deleteConversation(with_id);
						dialog.dismiss();
						break;
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * The negative button has no listener, so it only closes the dialog; only the positive button
	 * starts DeleteConversation with the chosen id.
	 */
	private void deleteConversation(final int with_id) {
		//builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//title
		builder.setTitle(R.string.delete_);
		//message
		builder.setMessage(R.string.delete_this_conversation_);
		// No button
		builder.setNegativeButton(R.string.cancel, null);
		//yes Button.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	//delete conversation
		    	new DeleteConversation().execute(with_id);
		    }
		});
		//display dialog
		builder.show();
	}
	
	/**
	 * Each call sets a fresh listener, replacing the last one, and a tap starts a new
	 * LoadConversations because an AsyncTask instance can run only once.
	 */
	public void showRetry() {
		retryLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		retryButton.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				//load messages
				//loads the list view with entries 
				new LoadConversations(mAdapter).execute(thisUserID);
			}
		});
	}

	/**
	 * Posts one conversation id for deletion and maps the server's success code to a UI reaction
	 * on the main thread.
	 */
	class DeleteConversation extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared field so onPostExecute can dismiss it; being non-cancelable, it
			// blocks the screen until the request ends.
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage(getString(R.string.deleting_message_));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Stays 0 if the request or parsing throws, and onPostExecute then reports a network
			// problem.
			int success = 0;
			
			int with_id = params[0];
			
			try {
				// Building Parameters
				List<NameValuePair> passedParams = new ArrayList<NameValuePair>();
				//id
				passedParams.add(new BasicNameValuePair("with_id", "" + with_id));
				//id of shared prefs
				passedParams.add(new BasicNameValuePair("credentials_id", "" + sp.getInt("user_id", 0)));
				//password of the shared prefs
				passedParams.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
				//app version
				passedParams.add(new BasicNameValuePair("version", getString(R.string.app_version)));
				//client time zone
				String timeZoneID = TimeZone.getDefault().getID();
				// The request carries the conversation id, stored user id and password, app
				// version and the device time zone id, for example "Europe/Paris".
				passedParams.add(new BasicNameValuePair("client_time_zone", "" + timeZoneID));
				
				Log.d("request!", "starting");
				//Posting user data to script 
				JSONObject resultsJSONObject = jsonParser.makeHttpRequest(
						Globals.DELETE_CONVERSATION_URL, "POST", passedParams);

				// full json response
				Log.d("Delete attempt", resultsJSONObject.toString());
				//return success
				success = resultsJSONObject.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);
			//hide dialog
			pDialog.dismiss();
			
			// 1 reloads the list, 66 hands off to credential handling, 666 forces an update, and 0
			// or any other code shows the network error dialog.
			switch (success) {
				
			case 0:
				//error
				Globals.getInstance().showInformationDialog(
						mContext, 
						getString(R.string.error), 
						getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			
			// Reloading shows the progress bar again and replaces the whole list, so the deleted
			// conversation vanishes only if the server no longer returns it.
			case 1:
				//load messages
				//loads the list view with entries 
				new LoadConversations(mAdapter).execute(thisUserID);
				break;
			
			case 66:
				//invalid credentials
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
				
			case 666:
				//force update
				Globals.getInstance().forceUpdate(mContext);
				break;
					
			default: 
				Globals.getInstance().showInformationDialog(
						mContext, 
						getString(R.string.error), 
						getString(R.string.there_was_a_network_problem_please_try_again_));
			}
		}
	}

	/**
	 * Each instance owns its own mItemsList, filled on the background thread and read only in
	 * onPostExecute, so a new task always starts from an empty list.
	 */
	private class LoadConversations extends AsyncTask<Integer, Void, Integer> {

		//this will be a list of what the function returns 
		//it is in HashMap format so it can be put in the list view easily
		//a list of HashMaps
		ArrayList<HashMap<String, String>> mItemsList = new ArrayList<HashMap<String, String>>();
		
		//the array adapter
		ConversationsListAdpater adapter;
		
		public LoadConversations(ConversationsListAdpater adapter){
			this.adapter = adapter; // set the adapter
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Switches to the loading state: the list and retry panel hide while the progress bar
			// shows.
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			retryLayout.setVisibility(View.GONE);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Integer doInBackground(Integer... params) {
			int success = 0;
			
			// Building Parameters
			List<NameValuePair> passedParams = new ArrayList<NameValuePair>();
			//to find the corresponding user
			String credentialsID = "" + sp.getInt("user_id", 0);
			// The credentials id comes from preferences; the integer passed to execute is not
			// read.
			passedParams.add(new BasicNameValuePair("credentials_id", credentialsID));
			String credentialsKey = sp.getString("user_password", "");
			passedParams.add(new BasicNameValuePair("credentials_key", credentialsKey));
			String versionCode = getString(R.string.app_version);
			passedParams.add(new BasicNameValuePair("version", versionCode));
			String timeZoneID = TimeZone.getDefault().getID();
			passedParams.add(new BasicNameValuePair("client_time_zone", timeZoneID));

			Log.d("request!", "starting");
			//Posting user data to script 
			JSONObject resultsJSONObject;
			try {
				// The network call runs here on the worker thread; any exception from it leads to
				// a return of 0.
				resultsJSONObject = jsonParser.makeHttpRequest(
					Globals.INBOX_URL, "POST", passedParams);
				
				Log.d("Loading items...", resultsJSONObject.toString());

				// The success code is read before the items; if the response has no items array,
				// getJSONArray throws and the task returns 0 instead.
				success = resultsJSONObject.getInt(TAG_SUCCESS);
				
				if (resultsJSONObject.getJSONArray(TAG_ITEMS) != null) {
					// Obtain an array of the results, too
					JSONArray resultsJSONArray = resultsJSONObject.getJSONArray(TAG_ITEMS);

					// Every item must hold all eight fields; one missing or mistyped field throws
					// and fails the whole load with 0, not just that row.
					for (int i = 0; i < resultsJSONArray.length(); i++) {
					//get a specific single conversation
					JSONObject thisObject = resultsJSONArray.getJSONObject(i);
					
					//extract the data 
					int from_id  = thisObject.getInt(TAG_FROM_ID);
					int to_id  = thisObject.getInt(TAG_TO_ID);
					String date = thisObject.getString(TAG_DATE);
					String message = thisObject.getString(TAG_MESSAGE);
					int is_read = thisObject.getInt(TAG_IS_READ);
					String name = thisObject.getString(TAG_NAME);
					String photoURL = thisObject.getString(TAG_PHOTO_URL);
					int with_id = thisObject.getInt(TAG_WITH_ID);
					
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					//put data into the map
					//IDs can be extracted as an int by parsing it
					map.put(TAG_FROM_ID, "" + from_id);
					// Integer fields are stored as strings, so the click handlers must parse with
					// Integer.parseInt to get them back.
					map.put(TAG_TO_ID, "" + to_id);
					map.put(TAG_DATE, date);
					map.put(TAG_MESSAGE, message);
					map.put(TAG_IS_READ, "" + is_read);
					map.put(TAG_NAME, name);
					map.put(TAG_PHOTO_URL, photoURL);
					map.put(TAG_WITH_ID, "" + with_id);

					//add the hashmap to the main list of hashmaps
					mItemsList.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Returning 0 here overrides any success code already read, so onPostExecute shows
				// the retry panel.
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);

			// The same success codes as in deletion, except that 0 and unknown codes show the
			// retry panel rather than a dialog.
			switch (success) {
				
				case 0:
					//some sort of error
					showRetry();
					break;	
				// The adapter is cleared before refilling, so a reload replaces rows instead of
				// appending; three items give clear, three adds, then one notify.
				case 1:
					//"hide" progress bars
					adapter.clear();
					
					listView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					retryLayout.setVisibility(View.GONE);
					
					//if mItemsList is empty, show no msgs set
					if (mItemsList.isEmpty() == true) {
						// With no items the list stays visible but shows only the footer, now
						// reading the no-messages text.
						noResultsTextView.setText((R.string.no_messages));
						noResultsTextView.setVisibility(View.VISIBLE);
					}
					else {
						noResultsTextView.setVisibility(View.GONE);
						//if it is not empty
						//extract objects and put them in the Adapter (listview)

						//extract the data one by one from the list of hashmaps
						for(HashMap<String, String> msg : mItemsList){
							// Rows are added in the server's order, and adapter positions then
							// follow that order.
							adapter.add(msg);
						}

						//when all the data is added, the adapter is notified 
						//that the data set changed and needs to be updated
						adapter.notifyDataSetChanged();	
						
						//listener
						listView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								//intent
								Intent intent = new Intent(InboxActivity.this, ViewConverstionActivity.class);
								// The position maps straight onto adapter items because the footer
								// cannot be clicked.
								HashMap<String, String> map = (HashMap<String, String>) adapter.getItem(position);
								//put info in intent
								intent.putExtra("with_id", Integer.parseInt(map.get(TAG_WITH_ID)));
								intent.putExtra("name", map.get(TAG_NAME));
								intent.putExtra("photo_url", map.get(TAG_PHOTO_URL));
								//start intent
								startActivity(intent);
							}
						});
						//long click
						listView.setOnItemLongClickListener(new OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view,
									int position, long id) {
								//get hashmap associated with position
								HashMap<String, String> map = (HashMap<String, String>) adapter.getItem(position);
								//the id that was tapped
								int with_id =Integer.parseInt(map.get(TAG_WITH_ID));
								//show item menu
								showItemMenu(with_id);
								// Returning true consumes the long press, so the normal click that
								// opens the conversation does not also fire.
								return true;
							}
						});
					}
					break;
					
				// The server signals here that this app version must be updated before it can
				// continue.
				case 666:
					//force update
					Globals.getInstance().forceUpdate(mContext);
					break;
				
				
				case 66: 
					//invalid credentials
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;
					
				// Unknown codes are treated like errors and let the user retry.
				default:
					//some sort of error
					showRetry();
					break;
			}
		}	
	}

	/**
	 * Opens the launcher pager with "goto" set to 4; if starting it throws, a critical-error
	 * dialog asks for a restart.
	 */
	@Override
	public void onFinishSaveListsTask() {
		try {
			Intent intent = new Intent(mContext, LauncherPagerActivity.class); 
			intent.putExtra("goto", 4);
			// CLEAR_TOP removes activities above an existing LauncherPagerActivity, and NEW_TASK
			// lets the start work from this context.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (Exception e) {
			Globals globals = Globals.getInstance();
			// Checked because the dialog is the only fallback left once navigation has failed.
			if (globals != null) {
	    		globals.showInformationDialog(mContext, getString(R.string.critical_error), getString(R.string.please_restart_the_app_));
	    	}
		}
	}
	
    /*
     * Handle memory issues
     */

    @Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Hands the shared lists to Globals before the framework saves state, so a killed process
		// can get them back on restore.
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(savedInstanceState);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Restores the shared lists, then records false under "activity_that_was_killed"; commit
    	// writes at once, before the base restore runs.
    	Globals.getInstance().getListsOutstate(this);
    	
    	//shared prefs
    	SharedPreferences activityPrefs = getSharedPreferences("ActivtyResultsPrefsFile", 0);
		SharedPreferences.Editor editor = activityPrefs.edit();
		boolean activity_killed = false;
		editor.putBoolean("activity_that_was_killed", activity_killed);
		editor.commit();
    	
		super.onRestoreInstanceState(savedInstanceState);
    }

}
