/*
 * Shows a chat thread between the logged-in user and one other user, and lets the user send and
 * delete messages through background HTTP calls. onCreate reads the partner id from the launching
 * intent, builds a list with a header (partner photo and name) and a footer (text box and send
 * button), and onResume starts LoadMessages, which fetches the thread and refills the shared
 * adapter. SendMessage and DeleteMessage post to the server and, on success, start LoadMessages
 * again, so the list always shows server data after each change. Push notifications reload the
 * list with a sound, and the MediaPlayer for that sound only exists between onStart and onStop.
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
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewConverstionActivity extends Activity 
	implements SaveListsTask.SaveListsTaskListener, FirebaseMessagingService.PushNotificationHandler  {
	
	public static final String TAG = "ViewConverstionActivity";
	
	// Session Management
	SharedPreferences sp;
	
	// Progress Dialog
	private ProgressDialog dialog;

	// Creating JSON Parser object
	JSONParser jsonParser = new JSONParser();

	private Context mContext;

	private ListView listView;
	private TextView appTitleBar;
	private Button newMessageButton;
	private EditText newMessageEditText;
	private ImageView withImageView;
	private TextView nameTextView;

	String photo_url;
	
	private LinearLayout retryLayout;
	private Button retryButton;
	
	private AdView adViewTop;
	
	/**
	 * Read from preferences in onCreate and defaults to 0 when no id has been stored.
	 */
	int thisUserID;
	/**
	 * Id of the other user in the conversation; sent as to_id or with_id in requests and returned
	 * by getForegroundResourceId.
	 */
	int thisWithID;
	
	private LinearLayout overflowButtonContainer;
	
	private ProgressBar progressBar;
	/**
	 * Created in onStart and released and set to null in onStop, so it is null while the activity
	 * is not started.
	 */
	private MediaPlayer chatNotification;

	/**
	 * Holds the rows shown in the list: loaded messages plus, while sending, a placeholder row
	 * that has no message id.
	 */
	private MessagesListAdapter mAdapter;

	// All static variables
	public static final String TAG_IMAGE_ID = "InboxActivity";

	public static final String TAG_ITEMS = "items";

	public static final String TAG_FROM_ID = "from_id";
	public static final String TAG_TO_ID = "to_id";
	public static final String TAG_DATE = "date";
	public static final String TAG_MESSAGE_ID = "message_id";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_WITH_ID = "with_id";
	public static final String TAG_USER_ID = "user_id";
	public static final String TAG_NAME = "name";
	public static final String TAG_PHOTO_URL = "photo_url";
	public static final String TAG_IS_READ = "is_read";
	
	/**
	 * Key of the placeholder row added by showSendingMessageItem; loaded message rows never carry
	 * it.
	 */
	public static final String TAG_LOADING_MESSAGE = "loading_message";

	public static final String TAG_SUCCESS = "success";
	public static final String TAG_ID = "id";
	public static final String TAG_URL = "url";
	public static final String TAG_SUBTITLE = "subtitle";
	public static final String TAG_UPLOADED_BY = "uploaded_by";

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
        // Set the layout
        setContentView(R.layout.activity_view_converstion);
                 
        // Set context
       	mContext = this;
       	
       	// Perform initial setup if requested
       	if (getIntent().getBooleanExtra("perfom_initial_setup", false)) {
       		// Both steps run only when the intent asks for it, and they run before any views are
       		// set up.
       		Globals.getInstance().initializeAndLoadArrayLists(this);
       		Globals.getInstance().performInitialSetup(mContext, false);
       	}
       	
       	// Get other data
		sp = getSharedPreferences("UserLoginPrefsFile", 0);
		// Preferences file mode 0 is private to the app.
		thisUserID = sp.getInt("user_id", 0);
		// The partner id can arrive as a string or as an int extra; a string such as "42" is
		// parsed to 42, otherwise the int extra is used, falling back to 0. A non-numeric string
		// makes parseInt throw and onCreate fails.
		if (getIntent().getStringExtra(TAG_WITH_ID) != null) {
			thisWithID = Integer.parseInt(getIntent().getStringExtra(TAG_WITH_ID));
		} else {
			thisWithID = getIntent().getIntExtra(TAG_WITH_ID, 0);
		}
		String name = getIntent().getStringExtra("name");
		photo_url = getIntent().getStringExtra("photo_url");
       	
		// Set layout objects
		listView = (ListView) findViewById(R.id.listView);
		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		overflowButtonContainer = (LinearLayout)findViewById(R.id.overflowButtonContainer);
		retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
		retryButton = (Button) findViewById(R.id.retryButton);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// Together with stack-from-bottom, this keeps the newest messages visible and scrolls down
		// whenever rows are added.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setStackFromBottom(true);
		
		// Top advert
		adViewTop = (AdView)findViewById(R.id.adViewTop);
		AdRequest adRequest = Globals.getInstance().buildAdRequest();
		adViewTop.loadAd(adRequest);
		
		// Style views
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
		
		// Set title
        appTitleBar.setText(R.string.conversation);
		
		overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Globals.getInstance().showCommunityPopup(v, mContext);
			}
		});
		
		// Create the messages adapter
		mAdapter = new MessagesListAdapter(this, thisUserID, name);	
		
		// Header and footer are inflated without a parent, so their layout params come from the
		// list once they are added as header and footer views.
		LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.conversation_activity_header, null);
		
		withImageView = (ImageView) headerLayout.findViewById(R.id.withImageView);
		nameTextView = (TextView) headerLayout.findViewById(R.id.nameTextView);
		
		if (name != null) {
			nameTextView.setText(name);
		}
		// The photo is loaded only when a URL was passed; otherwise the image view keeps its
		// layout default.
		if (photo_url != null) {
			Picasso.with(mContext).load(photo_url).into(withImageView);
		}
		
		// Both the photo and the name open the partner's profile, passing thisWithID as its
		// user_id.
		withImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ViewConverstionActivity.this, ViewUserProfileActivity.class);
				i.putExtra("user_id", thisWithID);
				startActivity(i);
			}
		});
		
		nameTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ViewConverstionActivity.this, ViewUserProfileActivity.class);
				i.putExtra("user_id", thisWithID);
				startActivity(i);
			}
		});
		
		LinearLayout footerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.conversation_activity_footer, null);
		
		newMessageButton = (Button) footerLayout.findViewById(R.id.newMessageButton);
		newMessageEditText = (EditText) footerLayout.findViewById(R.id.newMessageEditText);
		newMessageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The length is checked after trim. The message is trimmed and converted before
				// it is queued.
				if (newMessageEditText.getText().toString().trim().length() > 0) {
					String newMessage = toUTF8(newMessageEditText.getText().toString().trim());
					// Execute the background task
					new SendMessage().execute(newMessage);
					newMessageEditText.getText().clear();
				}
			}
		});
        
	    // Add footer and header
		listView.addFooterView(footerLayout,null,false);
		listView.addHeaderView(headerLayout,null,false);

		// Adding data into listview
		listView.setAdapter(mAdapter);
	}
	
	/**
	 * Appends a row that has only the sender id and the loading text, so the adapter can show it
	 * as the user's own pending message. It stays in the list until a later LoadMessages clears
	 * the adapter.
	 */
	private void showSendingMessageItem(String sendingMessage) {
		// Add a placeholder item while the message is being sent
		HashMap<String, String> map = new HashMap<String, String>();
        map.put(TAG_FROM_ID, "" + thisUserID);
		map.put(TAG_LOADING_MESSAGE, sendingMessage);
		mAdapter.add(map);
	}
	
	/**
	 * A full load with the progress bar runs on every resume, including the first one after
	 * onCreate, so the list is refreshed whenever the user returns.
	 */
	@Override
	protected void onResume() {
		// Execute the background task
		new LoadMessages(mAdapter, true, false).execute(thisUserID);
		
		// ADS
		if (Globals.getInstance().isConnected(mContext)) {	
			adViewTop.setVisibility(View.VISIBLE);
		} else {
			adViewTop.setVisibility(View.GONE);
		}
		
		// Registers this activity for push handling; onPause clears it, so pushes only reach
		// onReceivePushNotification while the activity is resumed.
		Globals.getInstance().setForegroundActivity(this);

		super.onResume();
		adViewTop.resume();
	}

	@Override
	protected void onDestroy() {
		adViewTop.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		
    	// Stop tracking in foreground if it was being tracked
    	Globals.getInstance().clearForegroundActivity();

		adViewTop.pause();
		super.onPause();
	}
	
	/**
	 * The sound player is created before super.onStart and, if creation fails, stays null, which
	 * LoadMessages checks before playing.
	 */
	@Override
	protected void onStart() {
    	// The MediaPlayer
        chatNotification = MediaPlayer.create(mContext, R.raw.waterdrop);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
        // See if MediaPlayer needs to be released
        if (chatNotification != null) {
            // Release the MediaPlayer
            chatNotification.release();
            // Make it null
            chatNotification = null;
        }
		super.onStop();
	}
	
	/**
	 * Reloads in the background without hiding the list and asks LoadMessages to play the
	 * notification sound once new data arrives.
	 */
	public void onReceivePushNotification() {
        // Load the chat window
        new LoadMessages(mAdapter, false, true).execute(thisUserID);
	}

	@Override
	public int getForegroundResourceId() {
		return thisWithID;
	}
	
	/**
	 * Builds a one-entry menu (delete) for the message with the given server id; picking entry 0
	 * asks for confirmation through deleteMessage and closes the menu.
	 */
	public void showItemMenu(final int id) {
		// Arraylists; create and then add to adaptor
		ArrayList<String> arrayListMenuItems = new ArrayList<String>();

		arrayListMenuItems.add(getString(R.string.delete)); // 0

		// Create ArrayAdaptor
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, arrayListMenuItems);

		// create a Dialog component
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set custom layout
		dialog.setContentView(R.layout.dialog_list);

		ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
		dialogListView.setAdapter(listAdapter);

		dialog.setCancelable(true);

		// overflow clicks
		dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int index, long rowId) {

				switch (index) {
				case 0:
					deleteMessage(id);
					dialog.dismiss();
					break;
				}
			}

		});
		dialog.show();
	}
	
	/**
	 * Only the positive button starts DeleteMessage; cancel just closes the alert without a
	 * request.
	 */
	private void deleteMessage(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_);
		builder.setMessage(R.string.delete_this_message_);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.yes, new Dialog.OnClickListener(){
	
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Execute the background task
				new DeleteMessage().execute(id);
				
			}
		});
	
		// Show alert
		builder.show();
	}

	/**
	 * Hides the list and progress bar and shows the retry panel; its button starts a full load
	 * again, and a new listener replaces any earlier one on each call.
	 */
	public void showRetry() {
    	retryLayout.setVisibility(View.VISIBLE);
    	progressBar.setVisibility(View.GONE);
    	listView.setVisibility(View.GONE);
       	retryButton.setOnClickListener(new View.OnClickListener(){
       		public void onClick(View v) {
       			new LoadMessages(mAdapter, true, false).execute(thisUserID);
           	}
        });
	}
	
	/**
	 * Adds a placeholder row, posts one message, and reloads the thread on success. The status
	 * codes drive onPostExecute: 1 means sent, 66 goes to the credentials handler, 666 to the
	 * forced-update handler, anything else shows a network error.
	 */
	class SendMessage extends AsyncTask<String, Void, Integer> {
		static final int ERROR_FROM_SERVER = 66;
		static final int FORCE_UPDATE = 666;

		/**
		 * Before starting background thread show the sending placeholder item
		 * */
		@Override
		protected void onPreExecute() {
			showSendingMessageItem(getString(R.string.sending_message_));
			super.onPreExecute();
		}

		/**
		 * Sending the message to the server
		 * */
		protected Integer doInBackground(String... args) {
			// Grab web service parameters
			final String messageText = args[0];

			// The request carries the partner id, the text, the stored credentials, the app
			// version and the device time zone id.
			try {

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("to_id", "" + thisWithID));
				params.add(new BasicNameValuePair("message", messageText));
				params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id", 0) + ""));
				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
				params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
				params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
			
				// getting JSON string from URL
				JSONObject json = jsonParser.makeHttpRequest(Globals.NEW_MESSAGE_URL, "POST", params);

				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				return success;

			} catch (JSONException e) {
				// return nothing
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after an exception; 0 makes onPostExecute show the network error
			// dialog.
			return 0; // Value didn't exist?
		}

		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);

			// The placeholder row is not removed here; only the reload in case 1 replaces it with
			// server data.
			switch (success) {
			case 0:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.error),
						getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			case 1:
				// success!
		        // Load the chat window
		        new LoadMessages(mAdapter, false, false).execute(thisUserID);
				break;
				
			case ERROR_FROM_SERVER:
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
				
			case FORCE_UPDATE:
				Globals.getInstance().forceUpdate(mContext);
				break;

			default:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.error),
						getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			}
		}

	}
	
	/**
	 * Encodes the text as UTF-8 bytes and builds a string from them read as ISO-8859-1, so each
	 * byte becomes one char: "é" (two UTF-8 bytes) becomes a two-char string. If the charset
	 * lookup throws, the input is returned unchanged.
	 */
	private String toUTF8(String stringValue) {
		String stringIsoLatin1 = null;
	    try {
	        stringIsoLatin1 = new String(stringValue.getBytes("UTF-8"), "ISO-8859-1");
	        return stringIsoLatin1;
	    }
	    catch(UnsupportedEncodingException e) {}
	    return stringValue;
	}
	
    /**
     * Shows a blocking progress dialog, posts the message id to the delete endpoint, and reacts to
     * the status: 2 closes the activity, 1 reloads the thread, 66 and 666 go to the same handlers
     * as in SendMessage, anything else shows a network error.
     */
    class DeleteMessage extends AsyncTask<Integer, Void, Integer> {
		static final int ERROR_FROM_SERVER = 66;
		static final int FORCE_UPDATE = 666;

		@Override
		protected void onPreExecute() {
            // Show progress dialog
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(getString(R.string.deleting_message_));
            dialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it before onPostExecute runs.
            dialog.setCancelable(false);
            dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... args) {
			
			// Grab the message ID
			int messageID = args[0];

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("message_id", messageID + ""));
				params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id", 0) + ""));
				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
				params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
				params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

				JSONObject json = jsonParser.makeHttpRequest(Globals.DELETE_MESSAGE_URL, "POST", params);

				int success = json.getInt(TAG_SUCCESS);

				return success;

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any exception or a reply without a success field yields 0, which falls into the
			// default branch.
			return 0;
		}

		/**
		 * After completing background task Dismiss the progress dialog **
		 * */
		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);

			// Dismiss the progress dialog
			dialog.dismiss();

			switch (success) {

			case 2:
				// not allowed
				finish(); // Go back
				break;
				
			case 1:
				// Reload messages
				new LoadMessages(mAdapter, true, false).execute(thisUserID);
				break;

			case ERROR_FROM_SERVER:
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
				
			case FORCE_UPDATE:
				Globals.getInstance().forceUpdate(mContext);
				break;

			default:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.error),
						getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			}
		}
	}
	
    /**
     * Fetches the whole conversation and replaces the adapter contents. shouldManageState swaps
     * the list for a progress bar and back; shouldPlaySound plays the notification on a successful
     * load. An empty list means no messages, null means the request failed.
     */
    private class LoadMessages extends AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>> {
    	MessagesListAdapter adapter;
    	boolean shouldManageState;
    	boolean shouldPlaySound;

    	public LoadMessages(MessagesListAdapter adapter, boolean shouldManageState, boolean shouldPlaySound) {
    		this.adapter = adapter;
    		this.shouldManageState = shouldManageState;
    		this.shouldPlaySound = shouldPlaySound;
    	}

		@Override
		protected void onPreExecute() {
			// Only full loads hide the list; refreshes after sending or on a push keep the current
			// rows on screen.
			if (shouldManageState) {
		        listView.setVisibility(View.GONE);
		        progressBar.setVisibility(View.VISIBLE);
		       	retryLayout.setVisibility(View.GONE);
			}
			super.onPreExecute();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Integer... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("with_id", "" + thisWithID));
			params.add(new BasicNameValuePair("credentials_id", sp.getInt("user_id", 0) + ""));
			params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
			params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
			params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
			
			try {
				// getting JSON string from URL
				JSONObject json = jsonParser.makeHttpRequest(Globals.CONVERSATION_URL, "POST", params);

				// Getting array of messages
				JSONArray items = json.getJSONArray(TAG_ITEMS);
				
				// An empty items array returns an empty list rather than null, so onPostExecute
				// clears the adapter instead of showing retry.
				if (items.length() == 0) {
					return new ArrayList<HashMap<String, String>>();
				}
	
				// Arraylists; create and then add to adaptor
				ArrayList<HashMap<String, String>> images = new ArrayList<HashMap<String, String>>();
	
				// looping through all messages
				for (int i = 0; i < items.length(); i++) {

					// Get the item
					JSONObject item = items.getJSONObject(i);

					// Each field is required; a missing or mistyped field throws JSONException and
					// the whole load returns null.
					int fromID = item.getInt(TAG_FROM_ID);
					int i_messageID = item.getInt(TAG_MESSAGE_ID);
					String i_date = item.getString(TAG_DATE);
					String i_messageText = item.getString(TAG_MESSAGE);
					int is_read = item.getInt(TAG_IS_READ);
	
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
	
					// adding each child node to HashMap key => value
					map.put(TAG_FROM_ID, fromID + "");
					map.put(TAG_MESSAGE_ID, i_messageID + "");
	                map.put(TAG_DATE, i_date);
					map.put(TAG_MESSAGE, i_messageText);
	                map.put(TAG_IS_READ, is_read + "");
	
					// add HashList to ArrayList
					images.add(map);
				}
				return images;
	
			} catch (JSONException e) {
				// Print to console
				e.printStackTrace();
				// Null signals failure to onPostExecute, which then shows the retry panel.
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> images) {
			// Update layout
			if (images != null) {
				
				// Handle layout
				if (shouldManageState) {
			        listView.setVisibility(View.VISIBLE);
			        progressBar.setVisibility(View.GONE);
			       	retryLayout.setVisibility(View.GONE);
				}
				
				// Play sound
				if (shouldPlaySound && chatNotification != null) {
					chatNotification.start();
				}
	
				// Clearing first drops the sending placeholder and any deleted rows, so the
				// adapter mirrors exactly what the server returned.
				adapter.clear();
				for (HashMap<String, String> map : images) {
					adapter.add(map);
				}

				// A new listener is set after each successful load; it reads from the adapter at
				// click time, so it always sees the current rows.
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				    @SuppressWarnings("unchecked")
				    @Override
				    public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) { 
				    	// Get the index, skipping the header
				    	int index = i - 1;
				    	
				    	// The footer has no message
				    	if (index == adapter.getCount()) {
				    		return false;
				    	}
				    	
						String messageIDString = ((HashMap<String, String>) adapter.getItem(index)).get(TAG_MESSAGE_ID);
						
						// The sending placeholder has no message id, so a long press on it is
						// consumed without opening the menu.
						if (messageIDString != null) {
							showItemMenu(Integer.parseInt(messageIDString));
						}
						return true;  
				    }
				});
			} else {
				showRetry();
			}
		}
	}

	/**
	 * Callback from SaveListsTask: opens LauncherPagerActivity with goto set to 4, clearing
	 * activities above it. If starting it throws, a critical-error dialog asks the user to restart
	 * the app.
	 */
	public void onFinishSaveListsTask() {
		try {
			Intent i = new Intent(mContext, LauncherPagerActivity.class);
			i.putExtra("goto", 4);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} catch (Exception e) {
			Globals g = Globals.getInstance();
			if (g != null && mContext != null) {
				g.showInformationDialog(mContext, getString(R.string.critical_error), getString(R.string.please_restart_the_app_));
			}
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		
		// Save session so we know to reload
    	Globals.getInstance().putListsOutstate(this);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Load the data we saved
		Globals.getInstance().getListsOutstate(this);

		// Set that activity was restarted
		SharedPreferences sp = getSharedPreferences("ActivtyResultsPrefsFile", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("activity_that_was_killed", false);
		editor.commit();
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
}
