/*
 * Shows one group post with its comments and lets the signed-in user add, edit and delete their
 * own comments through a remote API. Loading runs as a chain of AsyncTasks: GetPostInfo fills the
 * list header with the post, then GetUserFoto loads the current user's picture, then LoadComments
 * refills the shared CommentsListAdapter. AddComment and UpdateComment post changes and, on
 * success, start LoadComments again so the list always shows what the server holds. All of these
 * tasks read the post id and user id that onCreate stores in fields, and each request carries the
 * device's time-zone id.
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
import android.view.Window;
import android.view.WindowManager;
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

/**
 * Also receives edit/delete requests for a comment row from CommentsListAdapter, and a callback
 * when a SaveListsTask finishes.
 */
public class GroupPostActivity extends Activity implements CommentsListAdapter.CommentsListAdapterListener, SaveListsTask.SaveListsTaskListener{
	
	private static final String TAG = "GroupPostActivity";
	/**
	 * One parser is shared by every request task in this activity.
	 */
	JSONParser jsonParser = new JSONParser();
		
	// API TAGS
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_SUCCESS = "success";
	/**
	 * These keys name fields in the server's JSON, and LoadComments stores each comment in a
	 * HashMap under the same keys before handing it to the adapter.
	 */
	public static final String TAG_GROUP_POSTS_ID = "group_posts_id";
	public static final String TAG_ID = "id";
	public static final String TAG_ITEM_ID = "item_id";
	public static final String TAG_NAME = "name";
	public static final String TAG_COMMENT = "comment";
	public static final String TAG_POSTED_BY_ID = "posted_by_id";
	public static final String TAG_GROUP_POST = "group_post";
	public static final String TAG_DATE = "date";
	public static final String TAG_PHOTO_URL = "photo_url";
	public static final String TAG_USER_ID = "user_id";
	public static final String TAG_BY_THIS_USER = "by_this_user";
	public static final String TAG_ITEMS = "items";	
	
	// UI
	private ListView listView;
	private TextView appTitleBar, postTextView, nameTextView, dateTextView, noResultsTextView;
	private EditText commentEditText;
	/**
	 * Holds the progress dialog of whichever add or update task started last; that task's
	 * onPostExecute dismisses whatever the field holds at that point.
	 */
	private ProgressDialog mDialog;
	private Button retryButton, submitButton;
	private LinearLayout retryLayout, overflowButtonContainer;
	private ProgressBar progressBar, footerProgressBar;
	private ImageView userImageView, byImageView;
	private AdView mAdView;
	
	// Adapters
	private CommentsListAdapter mAdapter;
	/**
	 * Used as the Context for dialogs, Picasso and Globals calls made from inner classes and
	 * listeners.
	 */
	private Context mContext;
	
	// Variables
	private int thisPostBy = 0;	
	/**
	 * thisUserId is 0 when no user id is stored; thisPostBy (above) stays 0 until GetPostInfo
	 * reads the author's id.
	 */
	int thisPostId, thisUserId;
	/**
	 * Login preferences, also read by the add and update tasks for the credentials they send.
	 */
	SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_view_user_profile);
		
		mContext = this;		
		
		// When the caller sets this extra, the shared Globals lists are built and the initial
		// setup is run before the screen loads.
		if (getIntent().getBooleanExtra("perfom_initial_setup", false)) {
			Globals global = Globals.getInstance();
			global.initializeAndLoadArrayLists(this);
			global.performInitialSetup(mContext, false);
		}
						
		sp = getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE); 	
		// Missing login data gives a user id of 0, which is then sent as-is in every request.
		thisUserId =  sp.getInt("user_id", 0);
			
		// Get post id
		if (getIntent().getStringExtra(TAG_GROUP_POSTS_ID) != null) {
			// The caller may pass the post id either as a numeric string or as an int; the string
			// form wins when present, otherwise the int extra is used with 0 as its default.
			thisPostId = Integer.parseInt(getIntent().getStringExtra(TAG_GROUP_POSTS_ID));			
		} else {
			thisPostId = getIntent().getIntExtra(TAG_GROUP_POSTS_ID, 0);
		}
		 
        // Init UI
		listView = (ListView)findViewById(R.id.listView);
		appTitleBar = (TextView)findViewById(R.id.appTitleBar);
		overflowButtonContainer = (LinearLayout)findViewById(R.id.overflowButtonContainer); 
		retryLayout = (LinearLayout)findViewById(R.id.retryLayout); 
		retryButton = (Button)findViewById(R.id.retryButton); 
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		mAdView = (AdView)findViewById(R.id.adView);
		
		// Show ads
		AdRequest adRequest = Globals.getInstance().buildAdRequest();
		mAdView.loadAd(adRequest);
		
		// The list, spinner and retry panel start hidden; GetPostInfo's onPreExecute then shows
		// the spinner.
		listView.setVisibility(View.GONE); 
		progressBar.setVisibility(View.GONE); 
		retryLayout.setVisibility(View.GONE);
		
		// Buttons
		overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
			// Opens the shared community menu anchored to the tapped overflow button.
			@Override
			public void onClick(View v) {
				Globals.getInstance().showCommunityPopup(v, mContext);
			}
		});
		
		// Create adapter		
		mAdapter = new CommentsListAdapter(this, 0);	
				
        // Create header view
		LayoutInflater layoutInflater = getLayoutInflater();
		// The header carries the post itself, the author's name, date and photo, plus the comment
		// box and submit button, so it scrolls together with the comments.
		LinearLayout header = (LinearLayout)layoutInflater.inflate(R.layout.group_post_activity_header, null);
		byImageView  = (ImageView)header.findViewById(R.id.byImageView);
		nameTextView  = (TextView)header.findViewById(R.id.nameTextView);
		dateTextView  = (TextView)header.findViewById(R.id.dateTextView);
		postTextView  = (TextView)header.findViewById(R.id.postTextView);
		userImageView  = (ImageView)header.findViewById(R.id.userImageView);
		commentEditText  = (EditText)header.findViewById(R.id.commentEditText);
		submitButton  = (Button)header.findViewById(R.id.submitButton);
		
        submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input is ignored, so no request is sent and the box is
				// not cleared.
				if (commentEditText.getText().toString().trim().length() > 0) {
					// Add new comment
					String newCommentEncoded = toUTF8(commentEditText.getText().toString().trim());					
					// The text is cleared right away, before the server replies, so a failed post
					// loses what was typed.
					new AddComment(newCommentEncoded, 0).execute();					
					
					commentEditText.getText().clear();
				}
			}
		});
        
        // Tapping your own picture opens the profile of the signed-in user, not the post author.
        userImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupPostActivity.this, ViewUserProfileActivity.class);
				intent.putExtra(TAG_USER_ID, thisUserId);
				startActivity(intent);
			}
		});
        
        // Create footer view
		LayoutInflater layoutInflater2 = getLayoutInflater();
		// The footer and header are added before setAdapter, as ListView requires on older
		// platforms. GetPostInfo may start before the header is attached, because its
		// onPostExecute runs on the main thread only after onCreate returns.
		LinearLayout footer = (LinearLayout)layoutInflater2.inflate(R.layout.community_page_footer, null);
		noResultsTextView = (TextView)footer.findViewById(R.id.noResultsTextView);
		footerProgressBar = (ProgressBar)footer.findViewById(R.id.footerProgressBar);
		
		noResultsTextView.setVisibility(View.GONE);
		footerProgressBar.setVisibility(View.GONE);
				
		// Add footer to app
		listView.addFooterView(footer, null, false);
        
        // Get posts data
        new GetPostInfo().execute();
		
		// Add header to app
		listView.addHeaderView(header, null, false);

		// Add adapter to app
		listView.setAdapter(mAdapter);
	}
	
	/**
	 * Called when the server reports the post as missing; the dialog cannot be cancelled, so the
	 * only way out is OK, which closes the activity.
	 */
	public void showItemNotFoudDialog() {
		listView.setVisibility(View.GONE); 
		progressBar.setVisibility(View.GONE); 
		retryLayout.setVisibility(View.GONE);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(R.string.post_not_found);
		alertDialogBuilder
			.setMessage(R.string.this_post_is_no_longer_in_our_database_)
			.setCancelable(false)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {						
				// Closing the activity here returns the user to wherever they came from.
				public void onClick(DialogInterface dialog,int id) {
					finish();
				}
			  });

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
	
	/**
	 * Encodes the text to UTF-8 bytes and reads those bytes back as ISO-8859-1, so each byte
	 * becomes one char; for example "é", which is the two UTF-8 bytes C3 A9, becomes the two-char
	 * string "Ã©". If the charset is unsupported, the text is returned unchanged.
	 */
	private String toUTF8(String string) {
		String result;		

		try {
			result = new String(string.getBytes("UTF-8"), "ISO-8859-1");
		} catch(UnsupportedEncodingException e) {
			result = string;
		}

		return result;
	}
	
	/**
	 * Called by the adapter when the user long-presses or opens the menu on one of their comments;
	 * offers Edit and Delete in a small list dialog. The page and comment id are copied into
	 * finals for the click listener.
	 */
	@Override
	public void showEditDeleteMenu(int page, int commentId, String comment, int itemId) {
		final int thisCommentId = commentId;
		final int thisPage = page;
		
		final String thisComment = comment;
		Log.d(TAG, "Entered showEditDeleteMenu");
		ArrayList<String> strings = new ArrayList<String>();				
		
		strings.add(getString(R.string.edit));	
		strings.add(getString(R.string.delete));
				
		// Show popup
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(GroupPostActivity.this, // Context 				     
		         R.layout.simple_list_item_1, // Layout 
		         strings); // Array
		
		// A plain Dialog with a custom list layout is used rather than an AlertDialog list.
		final Dialog dialog = new Dialog(GroupPostActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_list);
		 
		// set the custom dialog components						
		ListView listView = (ListView)dialog.findViewById(R.id.dialogListView);
		listView.setAdapter(adapter);
		
		dialog.setCancelable(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				// Positions follow the order the strings were added: 0 is Edit, 1 is Delete.
				switch (position) {
					case 0:
						// Update
						editComment(thisPage, thisCommentId, thisComment);
						break;
					case 1:
						// Delete					
						deleteComment(thisPage, thisCommentId);					
						break;
					// Any other position returns early and leaves the menu open.
					default:
						return;
				}
				
				// Hide the popup
				dialog.dismiss();
			}
		});		
		
		dialog.show();
	}
	
	/**
	 * Opens an edit box pre-filled with the existing comment, fully selected so typing replaces
	 * it.
	 */
	private void editComment(int page, int commentId, String comment) {
		final int thisCommentId = commentId;
		final int thisPage = page;
		
		final EditText editText = new EditText(this);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.edit_comment);
		
		alert.setView(editText);
		
		editText.setText(comment);
		editText.selectAll();
		editText.setFocusableInTouchMode(true);
		editText.setFocusable(true);
		
		alert.setNegativeButton(R.string.cancel, null);
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Saving blank text does nothing; the dialog still closes because it is a dialog
			    // button.
			    if (editText.getText().toString().trim().length() > 0) {
			    	// Save changes
			    	String newCommentEncoded = toUTF8(editText.getText().toString().trim());
			    	
			    	// Passing false selects the edit path in UpdateComment, which sends the new
			    	// text under "comment".
			    	new UpdateComment(thisPage, thisCommentId, newCommentEncoded, false).execute();							   
				}
			  }				  
			});		
		
		final AlertDialog dialog = alert.create();
		dialog.show();		
		
		// The soft keyboard is forced visible once the text field gains focus; the listener is set
		// after show() so getWindow() returns the shown dialog's window.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {  		 
					dialog.getWindow().setSoftInputMode(			 
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);  
				}		   
			}
		});		
			    
		// Requesting focus triggers the listener above, which opens the keyboard without an extra
		// tap.
		editText.requestFocus();
	}
	
	/**
	 * Asks for confirmation before deleting; Cancel has no listener and only closes the dialog.
	 */
	private void deleteComment(int page, int commentId) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.delete_);
		alert.setMessage(R.string.are_you_sure_you_want_to_delete_your_comment_);
		
		alert.setNegativeButton(R.string.cancel, null);
		
		final int thisCommentId = commentId;
		final int thisPage = page;
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  // A null comment with isDelete true makes UpdateComment send the "delete" flag
				  // instead of any text.
				  new UpdateComment(thisPage, thisCommentId, null, true).execute();
			  }				  
			});		
		
		alert.show();		
	}
	
	/**
	 * Posts one new comment to the current post and reloads the comment list when the server
	 * accepts it. The comment must already be encoded by toUTF8.
	 */
	class AddComment extends AsyncTask<Integer, String, Integer> {

		String comment;
		int pos;
		
		public AddComment(String c, int p) {
			comment = c;
		   			
			pos = p;
		}
		
		

		/**
		* Before starting background thread
		* Show Progress Dialog
		* */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The progress dialog cannot be cancelled, so the user waits until onPostExecute
			// dismisses it.
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(getString(R.string.adding_comment_));
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.show();
		}

		/**
		* Post the new comment, notifying the post's author if it is someone else
		* */
		@Override
		protected Integer doInBackground(Integer... args) {

		  int success = 0;			 
		  int isNotify = 0;	
		  
		  // The author is notified only when someone else comments; since thisPostBy is 0 until
		  // the post loads, any logged-in user counts as "someone else" before then.
		  if (thisUserId != thisPostBy) {
			  isNotify = 1;
		  } 
		  

		  try {
			
			  // Building Parameters
			  List<NameValuePair> params = new ArrayList<NameValuePair>();
			  // concerns_id carries the post author's id so the server knows whom to notify.
			  params.add(new BasicNameValuePair("code", "3"));
			  params.add(new BasicNameValuePair("comment", comment));
			  params.add(new BasicNameValuePair("appitem_id", "" + thisPostId));
			  params.add(new BasicNameValuePair("concerns_id", "" + thisPostBy));
			  params.add(new BasicNameValuePair("is_notify", "" + isNotify));
			  	
			  // append saved credentials to request 
			  params.add(new BasicNameValuePair("credentials_id", "" + sp.getInt("user_id", 0)));
			  // The saved user id and password are sent with each write so the server can check
			  // the caller.
			  params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
			  
			  // Send version
			  params.add(new BasicNameValuePair("version", getString(R.string.app_version)));	
			  
			  // Send client time-zone
			  params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));				  


	          Log.d("request!", "starting");
	          JSONObject json = jsonParser.makeHttpRequest(Globals.ADD_COMMENT_URL, "POST", params);
	          // Check your log cat for JSON reponse
			  Log.d("Add comment attempt", json.toString().trim());
			
			  // Any exception, including a missing "success" field, leaves success at 0 and is
			  // reported as a network error.
			  success = json.getInt(TAG_SUCCESS);
							
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }catch (Exception e) {
			  e.printStackTrace();
		  }

		  return success;
		}

		/**
		* After completing background task
		* **/
		@Override
		protected void onPostExecute(final Integer success) {
			super.onPostExecute(success);
			mDialog.dismiss();

			// Result codes: 0 network or parse failure, 1 saved (list reloaded), 2 post gone
			// (activity closes), 66 bad credentials, 666 app must update; any other value shows a
			// general error.
			switch (success) {
			case 0:
				// Network error
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), 
						getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			case 1:
				// Success
				new LoadComments(mAdapter).execute(thisPostId);
				break;
			case 2:
				// Not found
				finish();
				break;
			case 66:
				// Invalid credentials
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
			case 666:
				// Force update
				Globals.getInstance().forceUpdate(mContext);
				break;
			default:
				// Any other problem
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), 
						getString(R.string.there_was_a_problem_please_try_again_));
				break;
			}
		}
	}	
	
	/**
	 * Edits or deletes one comment of the current post, chosen by isDelete, then reloads the list
	 * on success. The page argument is accepted but not stored.
	 */
	private class UpdateComment extends AsyncTask<String, String, Integer> {
		  
		int comment_id;
		String comment;
		boolean isDelete;
			  
		/**
		 * c is the comment id and co the new text, which is null when deleting.
		 */
		public UpdateComment(int p, int c, String co, boolean b) {
			    comment_id = c;
			    comment = co;
			    isDelete = b;    
		}
			  
		  /**
		   * Before starting background thread
		   * Show Progress Dialog
		   * */
		  @Override
		  protected void onPreExecute() {
			super.onPreExecute();
			
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(getString(R.string.editing_comment_));
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.show();
		  }
		
		  /**
		   * Edit or delete the comment
		   * */
		  @Override
		  protected Integer doInBackground(String... args) {	
				
		    int success = 0;

		    try {
					
			  // Building Parameters
			  List<NameValuePair> params = new ArrayList<NameValuePair>();
			  params.add(new BasicNameValuePair("comment_id", "" + comment_id));
			  params.add(new BasicNameValuePair("item_id", "" + thisPostId));
			  params.add(new BasicNameValuePair("code", "3"));
			  	
			  // Only one of "delete" or "comment" is sent; for a delete the value sent is the
			  // string "true".
			  if (isDelete) {
				  params.add(new BasicNameValuePair("delete", "" + isDelete));
			  } else {
				  params.add(new BasicNameValuePair("comment", comment));
			  }
			  	
			  // append saved credentials to request 
			  params.add(new BasicNameValuePair("credentials_id", "" + sp.getInt("user_id", 0)));
			  params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
			  
			  // Send version
			  params.add(new BasicNameValuePair("version", getString(R.string.app_version)));	
			  
			  // Send client time-zone
			  params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));				  


	          Log.d("request!", "starting");
	          JSONObject json = jsonParser.makeHttpRequest(Globals.EDIT_COMMENT_URL, "POST", params);
	          // Check your log cat for JSON reponse
			  Log.d("Update comment attempt", json.toString().trim());
			
			  // As in AddComment, a failed request or missing field yields 0, which is shown as a
			  // network error.
			  success = json.getInt(TAG_SUCCESS);
						
		    } catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}		  
		    
		    return success;		  
		  }		
		  
		
			/**
			* After completing background task
			* **/
			@Override
			protected void onPostExecute(final Integer success) {
				super.onPostExecute(success);
				mDialog.dismiss();

				// Uses the same result codes as AddComment; on success both edit and delete reload
				// the whole list.
				switch (success) {
				case 0:
					// Network error
					Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), 
							getString(R.string.there_was_a_network_problem_please_try_again_));
					break;
				case 1:
					// Success					
					if (isDelete) {
						new LoadComments(mAdapter).execute(thisPostId);
					} else {
						new LoadComments(mAdapter).execute(thisPostId);
					}
					break;
				case 2:
					// Not found
					finish();
					break;
				case 66:
					// Invalid credentials
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;
				case 666:
					// Force update
					Globals.getInstance().forceUpdate(mContext);
					break;
				default:
					// Any other problem
					Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), 
							getString(R.string.there_was_a_problem_please_try_again_));
					break;
				}
			}
		}

	/**
	 * Fetches every comment for one post id and replaces the adapter's contents with them. The
	 * post id is passed to execute() as the only argument.
	 */
	private class LoadComments extends AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>> {
		
		CommentsListAdapter cls;
		
		public LoadComments(CommentsListAdapter a) {
			cls = a;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Clearing first means the list is empty while loading, and the footer spinner shows
			// in its place.
			cls.clear();
			noResultsTextView.setVisibility(View.GONE);
			footerProgressBar.setVisibility(View.VISIBLE);		
		}
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Integer... args) {			

			// Only the first argument is read.
			Integer thisItemId = args[0];

			// Create item list
			ArrayList<HashMap<String, String>> loadedComments = new ArrayList<HashMap<String, String>>();			

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appitem_id", "" + thisItemId));
			params.add(new BasicNameValuePair("code", "3"));
			  	
			// append current user id to request 
			params.add(new BasicNameValuePair("user_id", "" + thisUserId));
			  	
			// Send client time-zone
			params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

			Log.d("request!", "starting");
			// Posting user data to script
			JSONObject json;
			try {
				json = jsonParser.makeHttpRequest(Globals.COMMENTSBYITEMS_URL, "POST", params);

				// full json response
				Log.d("Loading items...", json.toString().trim());

				// Get JSON Array from URL
				JSONArray items = json.getJSONArray(TAG_ITEMS);
				
				// An empty "items" array returns an empty list, which onPostExecute shows as "no
				// comments".
				if(items.length() == 0) {
					return loadedComments;
				}

				// Every item must have all eight fields; one missing or mistyped field throws, and
				// the whole load returns null.
				for (int i = 0;i < items.length(); i++) {
					JSONObject c = items.getJSONObject(i);
					// Storing each json item values in variable
					String name = c.getString(TAG_NAME);
					String comment = c.getString(TAG_COMMENT);
					String date = c.getString(TAG_DATE);
					String picUrl = c.getString(TAG_PHOTO_URL);
					int user_id = c.getInt(TAG_USER_ID);	
					int id = c.getInt(TAG_ID);	
					int item_id = c.getInt(TAG_ITEM_ID);
					// Numbers and the boolean are stored as strings, e.g. true becomes "true",
					// since the map holds only strings.
					boolean by_this_user = c.getBoolean(TAG_BY_THIS_USER);

					// Create HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					
					map.put(TAG_NAME, name);
					map.put(TAG_COMMENT, comment);
					map.put(TAG_DATE, date);
					map.put(TAG_PHOTO_URL, picUrl);
					map.put(TAG_USER_ID, "" + user_id);
					map.put(TAG_ID, "" + id);						
					map.put(TAG_ITEM_ID, "" + item_id);
					map.put(TAG_BY_THIS_USER, "" + by_this_user);		

					// Add HashList to ArrayList
					loadedComments.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Null, unlike an empty list, tells onPostExecute that the load failed.
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}				
			
			// All done, return loadedComments
			return loadedComments;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> commentList) {
			
			// Three outcomes: null shows the retry panel, an empty list shows the "no comments"
			// text, and otherwise each map is added to the adapter in server order.
			if (commentList != null) {
				if (commentList.isEmpty()) {
					noResultsTextView.setText(R.string.no_comments);
					noResultsTextView.setVisibility(View.VISIBLE);
					
				} else {
					noResultsTextView.setVisibility(View.GONE); // safe
					
					for (HashMap<String, String> item : commentList){
						// Add to ArrayList
						cls.add(item);    												
					}
				}
	    	} else {
	    		// A failed comment load hides the whole list, post header included, behind the
	    		// retry panel.
	    		showRetry();
	    	}
			
			footerProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces the content with the retry panel. Retry runs GetPostInfo again, which restarts the
	 * full chain of post, photo and then comments. The click listener is set anew on each call,
	 * replacing the previous one.
	 */
	public void showRetry() {		
		retryLayout.setVisibility(View.VISIBLE); 
		progressBar.setVisibility(View.GONE); 
		listView.setVisibility(View.GONE); 
		noResultsTextView.setVisibility(View.GONE); // safe  		
		
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetPostInfo().execute();
			}
		});		
	}
	
	/**
	 * Fetches the signed-in user's photo URL and loads it into the given image view with Picasso,
	 * then starts the comment load.
	 */
	class GetUserFoto extends AsyncTask<String, String, String> {
		
		ImageView imageView;
		boolean failure = true;	
		String photo_url = null;
		
		public GetUserFoto(ImageView i) {
			imageView = i;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
		          // Building Parameters
		          List<NameValuePair> params = new ArrayList<NameValuePair>();
		          // The user whose photo is fetched is always the current user, not the post
		          // author.
		          params.add(new BasicNameValuePair("user_id", "" + thisUserId));
		          
		          Log.d("request!", "starting");
		          JSONObject json = jsonParser.makeHttpRequest(Globals.GET_USER_INFO_URL, "POST", params);

		          // Check your log cat for JSON reponse
				  Log.d("Get user foto attempt", json.toString().trim());
				
				  // json success tag
				  int success = json.getInt(TAG_SUCCESS);
		          // photo_url is set only when success is 1, so any other result or an exception
		          // leaves it null and no image is loaded.
		          if (success == 1) {
		           Log.d("Get user foto Success!", json.toString().trim());
		           photo_url = json.getString(TAG_PHOTO_URL);
		           failure = false;	           
				   return json.getString(TAG_MESSAGE);
		          }else{
		           Log.d("Get user foto Failure!", json.getString(TAG_MESSAGE));
		           failure = true;
		           return json.getString(TAG_MESSAGE);
		          }
		    } catch (JSONException e) {
		    		e.printStackTrace();
		    		failure = true;
		    } catch (Exception e) {
		    		e.printStackTrace();
		    		failure = true;
		    }
			return null;

		}
		
	    @Override
	    protected void onPostExecute(String file_url) {
	    	super.onPostExecute(file_url);
	    	
			// Comments load whether or not the photo request succeeded, so a photo failure never
			// blocks the list.
			if (photo_url != null) {
				
				Picasso.with(mContext)
				.load(photo_url)
				.into(imageView);
			}
			
			// load comments
			new LoadComments(mAdapter).execute(thisPostId);
	    }
	}
	
	/**
	 * Loads the post's text, author, date and author photo into the header, or shows retry or
	 * not-found. It runs first in the load chain.
	 */
	class GetPostInfo extends AsyncTask<String, String, Integer> {			
		 
		/**
		 * Only photo_url starts as null explicitly; the other strings are null by default as
		 * fields.
		 */
		String group_post, date, name, photo_url = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Hides the list and shows the main spinner, also when started again from the retry
			// button.
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			retryLayout.setVisibility(View.GONE);
		}
			 
		@Override
		protected Integer doInBackground(String... args) {
			 
		  int success = 0;

		  try {
			
			  // Building Parameters
			  List<NameValuePair> params = new ArrayList<NameValuePair>();
			  params.add(new BasicNameValuePair("group_posts_id", "" + thisPostId));
			  params.add(new BasicNameValuePair("user_id", "" + thisUserId));
			  
			  // Send client time-zone
			  params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));				  

 
	          Log.d("request!", "starting");
	          JSONObject json = jsonParser.makeHttpRequest(Globals.GET_POST_URL, "POST", params);
	          // Check your log cat for JSON reponse
			  Log.d("Get post attempt", json.toString().trim());
			
			  // json success tag
			  int result = json.getInt(TAG_SUCCESS);
			  // thisPostBy is written here on the background thread and read later on the main
			  // thread by AddComment and the profile listeners.
			  if (result == 1) {
			   // successfully received information
			   Log.d("Get post Success!", json.toString().trim());
			   thisPostBy = json.getInt(TAG_POSTED_BY_ID);
			   name = json.getString(TAG_NAME);
			   group_post = json.getString(TAG_GROUP_POST);
			   date = json.getString(TAG_DATE);
			   photo_url = json.getString(TAG_PHOTO_URL);	     
			  }		
			  // only reported once every field was read
			  success = result;
						
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }catch (Exception e) {
			  e.printStackTrace();
		  }

		  // Because success is copied only after all five fields are read, a missing field leaves
		  // it at 0 and leads to the retry panel rather than a half-filled header.
		  return success;
		}
			 
		/**
		* After completing background task
		* **/
		@Override
		protected void onPostExecute(final Integer success) {
			super.onPostExecute(success);

			// Results 0, 1 and 3 have cases; any other value matches none and leaves the spinner
			// as onPreExecute set it.
			switch (success) {
			case 0:
				// Error
				showRetry();
				break;
			case 1:
				// Success
				if (name != null) {
					// org.json's getString turns a JSON null into the text "null", so that text is
					// treated as absent and the view keeps its layout default.
					if (!name.equalsIgnoreCase("null")) {
						nameTextView.setText(name);
						nameTextView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(GroupPostActivity.this, ViewUserProfileActivity.class);
								intent.putExtra(TAG_USER_ID, thisPostBy);
								startActivity(intent);
							}
						});					
					}
				}
							
				if (date != null) {
					if (!date.equalsIgnoreCase("null")) {
						dateTextView.setText(date);
					}
				}
				
				if (group_post != null) {
					if (!group_post.equalsIgnoreCase("null")) {						
						postTextView.setText(group_post);
						appTitleBar.setText(group_post);
					}
				}
							
				// The author's photo and name both open the author's profile; the listeners are
				// attached only when the values are present.
				if (photo_url != null) {
					if (!photo_url.equalsIgnoreCase("null")) {
						
						Picasso.with(mContext)
						.load(photo_url)
						.into(byImageView);
						
						byImageView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(GroupPostActivity.this, ViewUserProfileActivity.class);
								intent.putExtra(TAG_USER_ID, thisPostBy);
								startActivity(intent);
							}
						});						
					}
				}				
				
				// The list, with its header, is shown only after a successful load.
				listView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				retryLayout.setVisibility(View.GONE);

				// get user foto
				new GetUserFoto(userImageView).execute();
				break;
			// Code 3 means the post no longer exists on the server.
			case 3:
				// Not found
				showItemNotFoudDialog();				
				break;
			}
		}
	}

	/**
	 * Called when a SaveListsTask finishes; goes back to the launcher pager with "goto" set to 4.
	 */
	@Override
	public void onFinishSaveListsTask() {
		try {
		   Intent intent = new Intent(mContext, LauncherPagerActivity.class);
		   intent.putExtra("goto", 4);
		   // CLEAR_TOP removes activities above an existing LauncherPagerActivity instead of
		   // stacking a new one on top.
		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   startActivity(intent);
		} catch (Exception e) {
			// If the launch throws, a critical-error dialog asks the user to restart, shown only
			// when Globals returns an instance.
			Globals global = Globals.getInstance();
			if (global != null) {
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.critical_error), 
						getString(R.string.please_restart_the_app_));
			}
		}
	}  		
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The shared Globals lists are saved before the framework saves the rest of the state.
		Globals.getInstance().putListsOutstate(this);		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the shared lists and then clears the "activity_that_was_killed" flag in the
		// results preferences.
		Globals.getInstance().getListsOutstate(this);
		
		SharedPreferences prefs = getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);					
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("activity_that_was_killed", false);
		editor.commit();
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The ad view is shown only when Globals reports a connection; this is checked on every
	 * resume, so it follows connectivity changes between visits.
	 */
	@Override
	protected void onResume() {
		// Show ads only when connected
		if (Globals.getInstance().isConnected(mContext)) {
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdView.setVisibility(View.GONE);
		}
		
		super.onResume();
		mAdView.resume();
	}
	
	@Override
	protected void onPause() {
		// The ad view is paused before the activity and destroyed before super.onDestroy, matching
		// its resume call in onResume.
		mAdView.pause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}
	
}
