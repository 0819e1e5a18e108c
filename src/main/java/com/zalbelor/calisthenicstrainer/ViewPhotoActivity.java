/*
 * Shows one photo with its subtitle and comment thread, and lets the viewer post comments and, on
 * their own uploads, delete the photo, change its subtitle or make it their profile image.
 * onCreate reads the image id from the intent and builds a ListView. The list's header holds the
 * photo and comment box, and its footer holds a loading indicator. onCreate then starts
 * GetPhotoInfo. A successful photo fetch starts GetUserFoto, which in turn starts LoadComments, so
 * comments load only after both earlier requests finish. Each write task posts stored credentials
 * to the server, shows a progress dialog kept in a field, and branches on the returned success
 * code; comment writes that succeed reload the comments.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
 * Implements two listener interfaces: the comments adapter's edit/delete callback,
 * showEditDeleteMenu, and SaveListsTask's completion callback, onFinishSaveListsTask.
 */
public class ViewPhotoActivity extends Activity implements CommentsListAdapter.CommentsListAdapterListener, SaveListsTask.SaveListsTaskListener {
	
	/**
	 * Login preferences. The write tasks send user_id and user_password from this file as
	 * credentials_id and credentials_key, and user_id defaults to 0 when absent.
	 */
	SharedPreferences sp;
    // Debug Tag
    public static final String TAG = "ViewPhotoActivity";			
	// JSON Parser
	JSONParser jsonParser = new JSONParser();	
	
	/**
	 * Keys read from the photo-info response in GetPhotoInfo. TAG_URL is also the parameter name
	 * SetUserPhotoUrl uses to send the chosen photo URL.
	 */
	public static final String TAG_URL = "url";
	public static final String TAG_DATE = "date";
	public static final String TAG_UPLOADED_BY = "uploaded_by";
	public static final String TAG_SUBTITLE = "subtitle";
	public static final String TAG_DOWNLOADS = "downloads";
	
	/* TAGS for JSON objects */	
	public static final String TAG_ITEMS = "items";
	/**
	 * Keys of each comment object in the items array of the comments response. LoadComments also
	 * uses them as the keys of each row map it gives the adapter, so changing one changes those
	 * map keys too.
	 */
	public static final String TAG_PHOTO_URL = "photo_url";
	public static final String TAG_USER_ID = "user_id";
	public static final String TAG_ITEM_ID = "item_id";
	public static final String TAG_COMMENT = "comment";
	public static final String TAG_NAME = "name";	
	public static final String TAG_ID = "id";
	public static final String TAG_ITEM_TYPE = "type";
	public static final String TAG_IMAGE_ID = "image_id";
	public static final String TAG_UPDATED_ON = "updated_on";

	/* Response Tags */
	// Success
	public static final String TAG_SUCCESS = "success";	
	// Message
	public static final String TAG_MESSAGE = "message";	
	
	/**
	 * These views come from the inflated header layout, not from the activity layout; onCreate
	 * finds them through the header's own findViewById.
	 */
	private ImageView imageView;
	private TextView subtitleTextView;
	private ImageView overflowImageView;
	private TextView commentsCountTextView;
	private ImageView commentsImageView;
	private ImageView userImageView;
	private EditText commentEditText;
	private Button submitButton;
	
	private Context mContext;
	/**
	 * thisUserId is the logged-in user from preferences (0 if none) and thisImageID is the photo
	 * shown. thisImageUrl is set only when GetPhotoInfo returns a usable URL. thisUserPhotoUrl is
	 * filled by GetUserFoto and compared against in UpdateImage.
	 */
	int thisUserId;
	int thisImageID;	
	String thisImageUrl;
	String thisUserPhotoUrl;
    private CommentsListAdapter mAdapter;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		// Content is set only after the no-title request, because Android refuses window feature
		// requests once content has been added.
		setContentView(R.layout.activity_view_user_profile);
		
		mContext = this;
		
		//If app is freshly launched, let's perform some initial startup procedures
		boolean perform_initial_setup = getIntent().getBooleanExtra("perfom_initial_setup", false); 
		// When the launching intent carries the setup flag, global lists load and initial setup
		// runs before any view work. A missing extra defaults to false.
		if (perform_initial_setup){			
			Globals global = Globals.getInstance();
			global.initializeAndLoadArrayLists(this);	
			global.performInitialSetup(mContext, false);
		}
		
		//Get user id
		sp = getSharedPreferences("UserLoginPrefsFile", 0);
		thisUserId = sp.getInt("user_id",0);
		
		// The id may arrive as a String extra, which is parsed and throws NumberFormatException if
		// not numeric, or as an int extra. With neither, thisImageID is 0.
		if (getIntent().getStringExtra("object_id")!=null)
			thisImageID = Integer.parseInt(getIntent().getStringExtra("object_id"));
		else
			thisImageID = getIntent().getIntExtra("object_id", 0);		

		// These must be assigned before GetPhotoInfo.execute, because its onPreExecute runs
		// synchronously inside execute and touches listView, progressBar and retryLayout.
		listView = (ListView) findViewById(R.id.listView);
		actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);
		retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
		retryButton = (Button) findViewById(R.id.retryButton);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);		
		
		// All three start hidden, and GetPhotoInfo's onPreExecute then shows only the progress
		// bar.
		actionBarLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		retryLayout.setVisibility(View.GONE);
		
		// The adapter starts empty; LoadComments clears and refills it on each completed load.
		mAdapter = new CommentsListAdapter(this, 0);
		
		// The header is inflated without a parent, so it joins the list only through addHeaderView
		// below.
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.gallery_imageview_header, null);
		
		imageView = (ImageView) layout.findViewById(R.id.imageView);
		subtitleTextView = (TextView) layout.findViewById(R.id.subtitleTextView);
		overflowImageView = (ImageView) layout.findViewById(R.id.overflowImageView);
		commentsCountTextView = (TextView) layout.findViewById(R.id.commentsCountTextView);
		commentsImageView = (ImageView) layout.findViewById(R.id.commentsImageView);
		userImageView = (ImageView) layout.findViewById(R.id.userImageView);
		commentEditText = (EditText) layout.findViewById(R.id.commentEditText);
		submitButton = (Button) layout.findViewById(R.id.submitButton);
		
		// The comment icon, the count and the overflow menu start hidden. Later only the overflow
		// is shown, and only when the photo's uploader is the logged-in user.
		commentsImageView.setVisibility(View.GONE);
		commentsCountTextView.setVisibility(View.GONE);
		overflowImageView.setVisibility(View.GONE);
		
		overflowImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Position 0 is passed as the selected position, along with the current subtitle
				// text and the URL recorded by GetPhotoInfo. thisImageUrl is still null if no URL
				// was loaded.
				showImageOptionsMenu(0, thisImageID, subtitleTextView.getText().toString(), thisImageUrl);				
			}
			
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Whitespace-only input is ignored. Otherwise the trimmed text is re-encoded with
				// toUTF8 and posted for this image, then the box is cleared and the soft keyboard
				// hidden.
				if (commentEditText.getText().toString().trim().length()>0){					
					String comment = toUTF8( commentEditText.getText().toString().trim() );
					new AddComment(comment, 0).execute(thisImageID);
					commentEditText.getText().clear();
					//Hide virtual keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
				}				
			}
			
		});

		userImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the profile of the logged-in user, thisUserId, which is the same user
				// whose photo GetUserFoto draws here, not the photo's uploader.
				Intent intent = new Intent(ViewPhotoActivity.this, ViewUserProfileActivity.class);
				intent.putExtra("user_id", thisUserId);
				startActivity(intent);
			}
			
		});

		// Starts the chain GetPhotoInfo, GetUserFoto, LoadComments. Its onPostExecute runs on the
		// UI thread only after onCreate returns, so the footer views assigned below are ready by
		// then.
		new GetPhotoInfo().execute();
		
		/* Page footer */

        LinearLayout footerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.community_page_footer, null);
        noResultsTextView = (TextView) footerLayout.findViewById(R.id.noResultsTextView);
        footerProgressBar = (ProgressBar) footerLayout.findViewById(R.id.footerProgressBar);
        noResultsTextView.setVisibility(View.GONE);
        footerProgressBar.setVisibility(View.GONE);
        // Footer and header are both added before setAdapter, which older ListView versions
        // require. Passing false makes them non-selectable.
        listView.addFooterView(footerLayout, null, false);
        
        /* ... Page footer */
        
        listView.addHeaderView(layout, null, false);
		listView.setAdapter(mAdapter);
	}
	
	private ListView listView;
	private LinearLayout actionBarLayout;
	private ProgressBar progressBar;
	private LinearLayout retryLayout;
	private Button retryButton;

	private ProgressBar footerProgressBar;
	private TextView noResultsTextView;
	private ProgressDialog dialog;

	/**
	 * Builds a three-item chooser whose positions map, in the order added, to delete, edit
	 * subtitle and set as profile image. The local dialog hides the progress-dialog field of the
	 * same name inside this method.
	 */
	private void showImageOptionsMenu(final int positionSelected, final int mImageId, final String mSubtitle, final String mUrl){

			ArrayList<String> optionsList = new ArrayList<String>();
			optionsList.add( getString(R.string.delete) );
			optionsList.add( getString(R.string.edit_subtitle) );
			optionsList.add("Set as profile image");

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, optionsList);

			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_list);

			ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
			dialogListView.setAdapter(adapter);
			dialog.setCancelable(true);

			dialogListView.setOnItemClickListener( new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					 // Position 0 opens a confirmation whose Yes runs UpdateImage in delete mode
					 // with the photo URL. Position 1 opens the subtitle editor, and position 2
					 // posts the URL as the profile image. Any other position returns early and
					 // leaves the chooser open.
					 switch(position){
					    case 0: AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setTitle(R.string.delete_);
								builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_image_);
								builder.setNegativeButton(R.string.cancel, null);
								builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new UpdateImage(positionSelected, mImageId, null, true, mUrl).execute();
									}
								});
								
								builder.show();				
					            break;
					    case 1: editSubtitle(positionSelected, mImageId, mSubtitle);
					    		break;	
					    case 2: new SetUserPhotoUrl(mUrl).execute();
					    		break;
					    default:
					    		return;
					 }
					// The chooser closes right after the branch runs, while any confirmation or
					// editor it opened stays on screen.
					dialog.dismiss();
				}
				
			});

			dialog.show();	
	}
	
	/**
	 * Hides the whole content area, then shows an error that cannot be cancelled and whose only
	 * button logs out through Globals. AddComment reaches it on code 2.
	 */
	public void showInvalidUserDialog(){		
		retryLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.invalid_user_credentials_)
		       .setCancelable(false)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Globals global = Globals.getInstance();
           			   global.logout(mContext);
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * Encodes the text as UTF-8 bytes and reads them back as ISO-8859-1, so each byte becomes one
     * char. For example é (bytes C3 A9) becomes the two chars Ã and ©, while ASCII text is
     * unchanged. Both charsets are standard on Java platforms, so the fallback that returns the
     * input is not expected to run.
     */
    private String toUTF8(String in){    	
		try {
			return new String(in.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {			
			return in;
		}
    }
    
	/**
	 * Fetches the logged-in user's info, keeps its photo_url in thisUserPhotoUrl, then draws that
	 * photo into the given view and starts the comment load. The user id comes from preferences,
	 * not from the photo.
	 */
	class GetUserFoto extends AsyncTask<String, String, String> {
		
		boolean failure = false;		
		ImageView imageView;
		
		public GetUserFoto(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// Fetches the current user's info
		protected String doInBackground(String... args) {

			int user_id = sp.getInt("user_id", 0);					

			// Check for success tag
			int success;

			try {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_id", "" + user_id));
				
				Log.d("request!", "starting");

				// making HTTP request
				JSONObject json = jsonParser.makeHttpRequest(Globals.GET_USER_INFO_URL, "POST", params);

				// check your log for json response
				Log.d("Get user foto attempt", json.toString().trim());

				// json success tag
				success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					Log.d("Get user foto Success!", json.toString().trim());
					
					// Written on the background thread, then read in onPostExecute and later by
					// UpdateImage to tell whether a deleted photo is the profile picture.
					thisUserPhotoUrl = json.getString(TAG_PHOTO_URL);
					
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

			// Reached only after an exception, in which case thisUserPhotoUrl keeps its earlier
			// value.
			return null;
		}

		// After completing background task
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			
			//Picasso
			if (thisUserPhotoUrl!=null){
				try{
					Picasso.with(mContext)
					  .load(thisUserPhotoUrl)
					  .into(this.imageView);
				}catch(java.lang.IllegalArgumentException e){
					e.printStackTrace();
				}
			}
			
			// Comments load whether or not the user photo fetch succeeded, so a failure here never
			// keeps the thread from appearing.
			new LoadComments(mAdapter).execute( thisImageID );
		}

	}
	
	/**
	 * Fetches the photo's uploader, URL, subtitle and date, sending credentials, app version and
	 * time zone, and maps the server's success code to a screen state.
	 */
	class GetPhotoInfo extends AsyncTask<String, String, Integer> {

		// Before starting background thread
		// Show progress bar
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the list and the retry panel and shows the spinner. This also runs on each
			// retry from showRetry.
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			retryLayout.setVisibility(View.GONE);
		}

		/**
		 * Results are kept in task fields because doInBackground returns only the code. They keep
		 * their defaults (0 and empty strings) unless the server returns 1.
		 */
		int uploaded_by = 0;
		String url = "", subtitle = "", date = "";

		// Fetches the photo details
		protected Integer doInBackground(String... args) {

			int success = 0;

			try {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(TAG_IMAGE_ID, ""+thisImageID));
				params.add(new BasicNameValuePair("credentials_id", ""+sp.getInt("user_id", 0)));
				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
				params.add(new BasicNameValuePair("version", getString(R.string.app_version) ));
				params.add(new BasicNameValuePair("client_time_zone",TimeZone.getDefault().getID()));

				Log.d("request!", "starting");

				// making HTTP request
				JSONObject json = jsonParser.makeHttpRequest(Globals.PHOTO_INFO_URL, "POST", params);

				// check your log for json response
				Log.d("Get item info attempt", json.toString().trim());

				// json success tag
				int result = json.getInt(TAG_SUCCESS);
				if (result == 1) {
					Log.d("Success!", json.toString().trim());
					uploaded_by = json.getInt(TAG_UPLOADED_BY);
					url = json.getString(TAG_URL);
					subtitle = json.getString(TAG_SUBTITLE);
					date = json.getString(TAG_DATE);
				}
				// Assigned only after all four fields parse, so a 1 with a missing field still
				// returns 0 and leads to the retry panel. Any exception also leaves 0.
				success = result;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		// After completing background task
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);

			// Code 1 draws the photo and reveals the list; 0 and unknown codes show the retry
			// panel; 66 and 666 go to Globals handlers. For url and subtitle, the literal string
			// null from the server counts as no value.
			switch (Integer.valueOf(success)) {
			case 1:
				boolean url_not_null = url != null;
				if (url_not_null&!url.equalsIgnoreCase("null")){
					thisImageUrl = url;
					//Picasso
					try{
						Picasso.with(mContext)
						  .load(url)
						  .into(imageView);
					}catch(java.lang.IllegalArgumentException e){
						e.printStackTrace();
					}
				}
				boolean subt_not_null = subtitle != null;
				if (subt_not_null&!subtitle.equalsIgnoreCase("null"))
					subtitleTextView.setText(subtitle);
				// The overflow menu shows only for the uploader. For example, uploaded_by 42 with
				// thisUserId 42 shows it. With no stored user, thisUserId is 0 and the menu shows
				// only if uploaded_by is also 0.
				if (uploaded_by==thisUserId)
					overflowImageView.setVisibility(View.VISIBLE);
				else
					overflowImageView.setVisibility(View.GONE);		
				
				listView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				retryLayout.setVisibility(View.GONE);
				
				// Next step of the chain. It runs only on code 1, so comments never load while the
				// retry panel is up.
				new GetUserFoto(userImageView).execute();
				
				break;

			case 0:
				showRetry();
				break;

			case 66:
				Globals global = Globals.getInstance();
				global.handleInavlidCredentials(mContext);
				break;

			case 666:
				global = Globals.getInstance();
				global.forceUpdate(mContext);
				break;
				
			default:
				showRetry();
				break;
			}
		}
	}
	
	/* List view items */
	class AddComment extends AsyncTask<Integer, String, Integer> {

		/**
		 * The comment arrives already re-encoded by toUTF8 in the submit handler.
		 */
		String comment;
		int pos;
		
		public AddComment(String comment, int pos) {
			this.comment = comment;
			this.pos = pos;
		}

		// Before starting background thread
		// Show Progress Dialog
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog goes into the dialog field, which UpdateComment and UpdateImage
			// also use. onPostExecute dismisses whatever that field holds at the time.
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getString(R.string.adding_comment_));
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		// Posts the comment
		protected Integer doInBackground(Integer... args) {
			// code, concerns_id and is_notify are fixed values sent with every comment; appitem_id
			// is the image id given to execute.
			int code = 2;
			int appitem_id = args[0];
			int success = 0;

			try {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("code", "" + code));
				params.add(new BasicNameValuePair("comment", comment));
				params.add(new BasicNameValuePair("appitem_id", ""	+ appitem_id));
				params.add(new BasicNameValuePair("concerns_id", ""	+ 0));
				params.add(new BasicNameValuePair("is_notify", ""+ 0));
				
				params.add(new BasicNameValuePair("credentials_id", ""+sp.getInt("user_id", 0)));
				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
				params.add(new BasicNameValuePair("version", getString(R.string.app_version) ));
				params.add(new BasicNameValuePair("client_time_zone",TimeZone.getDefault().getID()));

				Log.d("request!", "starting");

				// making HTTP request
				JSONObject json = jsonParser.makeHttpRequest(
						Globals.ADD_COMMENT_URL, "POST", params);

				// check your log for json response
				Log.d("Add comment attempt", json.toString().trim());

				// json success tag
				success = json.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		// After completing background task
		// Dismiss the progress dialog
		protected void onPostExecute(Integer success) {
			// dismiss the dialog once done
			super.onPostExecute(success);
			dialog.dismiss();

			// Code 1 toasts and reloads the comments; 2 shows the invalid-user dialog; 0 and
			// unknown codes show the same network message; 66 and 666 go to Globals.
			switch (Integer.valueOf(success)) {
			case 1:
				Toast.makeText(getApplicationContext(),getString(R.string.comment_added_), Toast.LENGTH_SHORT).show();
				new LoadComments(mAdapter).execute(thisImageID);			
				break;
			case 2:
				showInvalidUserDialog();
				break;
			case 666:
				Globals global = Globals.getInstance();
				global.forceUpdate(mContext);
				break;
			case 66:
				global = Globals.getInstance();
				global.handleInavlidCredentials(mContext);
				break;	
			case 0:
				global = Globals.getInstance();
				global.showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			default:
				global = Globals.getInstance();
				global.showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));				
				break;
			}
		}
	}

	/**
	 * Posts the image id and user id to the comments endpoint and turns each returned item into a
	 * String map keyed by the TAG constants, for the adapter it was given.
	 */
	private class LoadComments extends AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>> {

		CommentsListAdapter adapter;
		
		public LoadComments(CommentsListAdapter listAdapter) {
			this.adapter = listAdapter;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The footer spinner shows during the load, and the no-results text stays hidden until
			// the outcome is known.
			footerProgressBar.setVisibility(View.VISIBLE);
			noResultsTextView.setVisibility(View.GONE);
		}
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Integer... args) {

			int id = args[0];
			
			ArrayList<HashMap<String, String>>  comments = new ArrayList<HashMap<String, String>>();
						
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appitem_id", "" + id));
			params.add(new BasicNameValuePair("code", "2"));			
			params.add(new BasicNameValuePair("user_id", "" + thisUserId));			
			params.add(new BasicNameValuePair("client_time_zone",	TimeZone.getDefault().getID()));

			Log.d("request!", "starting");

			try{
				// getting comments json string from server
				JSONObject json = jsonParser.makeHttpRequest( Globals.COMMENTSBYITEMS_URL, "POST", params);
				// check log cat from response
				Log.d("Loading items...", json.toString().trim());

				String  name, comment, photo_url, date;
				int  user_id, _id, item_id;
				boolean by_this_user;
				JSONArray  items = null;
				// getJSONArray throws if items is absent, which returns null through the catch; an
				// empty array returns an empty list.
				items = json.getJSONArray(TAG_ITEMS);

				if (items.length() == 0)
					return comments;

				// looping through All data
				for (int i = 0; i < items.length(); i++) {
					JSONObject t = items.getJSONObject(i);

					// Storing each JSON item in variable
					name = t.getString(TAG_NAME);
					comment = t.getString(TAG_COMMENT);						
					date = t.getString(TAG_DATE);
					photo_url = t.getString(TAG_PHOTO_URL);
					user_id = t.getInt(TAG_USER_ID);
					_id = t.getInt(TAG_ID);
					item_id = t.getInt(TAG_ITEM_ID);
					// by_this_user is stored as the text true or false, since every map value is a
					// String.
					by_this_user = t.getBoolean("by_this_user");
					
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();

					// adding each child node to HashMap key => value
					map.put(TAG_NAME, name);
					map.put(TAG_COMMENT, comment);						
					map.put(TAG_DATE, date);
					map.put(TAG_PHOTO_URL, photo_url);
					map.put(TAG_USER_ID, ""+user_id);
					map.put(TAG_ID, ""+_id);
					map.put(TAG_ITEM_ID, ""+item_id);
					map.put("by_this_user", ""+by_this_user);

					// adding HashList to ArrayList
					comments.add(map);
				}

				return comments;

			}catch (JSONException e) {
				e.printStackTrace();
				// null marks a failed request and differs from an empty list, which means there
				// are no comments.
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		 }

		// After completing background task
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// Only a non-null result replaces the rows. The adapter is cleared first, so a reload
			// never duplicates rows. An empty list shows the no-comments text. On null, the rows,
			// the footer spinner and the text stay as they were.
			if (result!=null){
				adapter.clear();
				 
				if (result.isEmpty()){
					noResultsTextView.setText(R.string.no_comments);
					noResultsTextView.setVisibility(View.VISIBLE);
				}else{
					noResultsTextView.setVisibility(View.GONE);
					for(HashMap<String, String> entry : result) {
						adapter.add(entry);
					}
				}
				
				footerProgressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void showEditDeleteMenu(final int pos, final int comment_id,	final String comment, int itemId) {

		ArrayList<String> optionsList = new ArrayList<String>();
		optionsList.add(getString(R.string.edit));
		optionsList.add(getString(R.string.delete));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1, optionsList);

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_list);

		ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
		dialogListView.setAdapter(adapter);
		dialog.setCancelable(true);

		dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				// Position 0 edits and 1 deletes, and a handled choice dismisses the chooser. Any
				// other position returns early and leaves it open.
				switch (position) {
				case 0:
					editComment(pos, comment_id, comment);
					break;
				case 1:
					deleteComment(pos, comment_id);
					break;
				default:
					return;
				}
				dialog.dismiss();
			}

		});

		dialog.show();
	}

	/**
	 * Prefills an EditText with the comment and selects it all, so typing replaces the old text.
	 * OK with non-blank text sends the trimmed, toUTF8-encoded text through UpdateComment in edit
	 * mode; with blank text the dialog just closes.
	 */
	private void editComment(final int pos, final int comment_id, final String comment){
		final EditText editText = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.edit_comment);
		builder.setView(editText);

		editText.setText(comment);
		editText.selectAll();
		editText.setFocusableInTouchMode(true);
		editText.setFocusable(true);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (editText.getText().toString().trim().length() > 0) {					
							String comment = toUTF8(editText.getText().toString().trim());
							new UpdateComment(pos, comment_id, comment, false).execute();
							
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		
		// Once the field gains focus from requestFocus below, the dialog window is told to keep
		// the soft keyboard visible.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {     
			   @Override
			   public void onFocusChange(View v, boolean hasFocus) {
			      if (hasFocus) {
			         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			      }
			   }
		});
		editText.requestFocus();
	}
	
	/**
	 * Asks for confirmation. Yes runs UpdateComment in delete mode with a null comment, since only
	 * the delete flag is sent in that mode.
	 */
	private void deleteComment(final int pos, final int comment_id){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_);
		builder.setMessage(R.string.are_you_sure_you_want_to_delete_your_comment_);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new UpdateComment(pos, comment_id, null, true).execute();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Works like editComment, but the literal string null is treated as no subtitle and left out
	 * of the field. The new text is sent unencoded here; UpdateImage applies toUTF8 when it builds
	 * its request.
	 */
	private void editSubtitle(final int pos, final int image_id, final String subtitle){
		final EditText editText = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.edit_subtitle);
		builder.setView(editText);
		boolean subt_not_null = subtitle != null;
		if (subt_not_null&&!subtitle.equalsIgnoreCase("null"))
			editText.setText(subtitle);
		editText.selectAll();
		editText.setFocusableInTouchMode(true);
		editText.setFocusable(true);

		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (editText.getText().toString().trim().length() > 0) {					
							String newSubtitle = editText.getText().toString().trim();
							new UpdateImage(pos, image_id, newSubtitle, false, null).execute();							
				}
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {     
			   @Override
			   public void onFocusChange(View v, boolean hasFocus) {
			      if (hasFocus) {
			         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			      }
			   }
		});
		editText.requestFocus();
	}
	
	/**
	 * Edits or deletes one comment on this image; isDelete decides whether the delete flag or the
	 * new text is sent. The progress message says editing in both modes.
	 */
	private class UpdateComment extends AsyncTask<String, String, Integer> {

		int comment_id;
		String comment;
		boolean isDelete;
		int pos;

		public UpdateComment(int pos, int comment_id, String comment, boolean isDelete) {
			this.comment_id = comment_id;
			this.comment = comment;
			this.isDelete = isDelete;
			this.pos = pos;
		}

		// Before starting background thread
		// Show Progress Dialog
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getString(R.string.editing_comment_));
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		// Edits or deletes the comment
		protected Integer doInBackground(String... args) {

			int success = 0;

			try {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("comment_id", ""+ comment_id));
				params.add(new BasicNameValuePair("item_id", "" + thisImageID));
				params.add(new BasicNameValuePair("code", "2"));
				// Exactly one of delete or comment is sent: delete carries the text true, and
				// comment carries the new text.
				if (isDelete)
					params.add(new BasicNameValuePair("delete", "" + isDelete));
				else
					params.add(new BasicNameValuePair("comment", comment));

				params.add(new BasicNameValuePair("credentials_id", ""+sp.getInt("user_id", 0)));
				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
				params.add(new BasicNameValuePair("version", getString(R.string.app_version) ));
				params.add(new BasicNameValuePair("client_time_zone",TimeZone.getDefault().getID()));

				Log.d("request!", "starting");

				// making HTTP request
				JSONObject json = jsonParser.makeHttpRequest(Globals.EDIT_COMMENT_URL, "POST", params);

				// check your log for json response
				Log.d("Update comment attempt", json.toString().trim());

				// json success tag
				success = json.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		// After completing background task
		// Dismiss the progress dialog
		protected void onPostExecute(Integer success) {
			// dismiss the dialog once done
			super.onPostExecute(success);
			dialog.dismiss();

			// Code 1 reloads the comments; 2 closes the activity; 0 shows the network message,
			// while unknown codes show a general problem message; 66 and 666 go to Globals.
			switch (Integer.valueOf(success)) {
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.comment_edited_), Toast.LENGTH_SHORT).show();
				new LoadComments(mAdapter).execute(thisImageID);
				break;

			case 2:
				finish();
				break;

			case 0:
				Globals global = Globals.getInstance();
				global.showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;

			case 66:
				global = Globals.getInstance();
				global.handleInavlidCredentials(mContext);
				break;

			case 666:
				global = Globals.getInstance();
				global.forceUpdate(mContext);
				break;

			default:
				global = Globals.getInstance();
				global.showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_problem_please_try_again_));
				break;
			}
		}
	}
	
	/**
	 * Deletes the photo or changes its subtitle. mUrl is given only for delete, and the file name
	 * and profile-photo flag are derived from it.
	 */
	class UpdateImage extends AsyncTask<String, String, Integer> {

		String subtitle;
		boolean isDelete;
		int pos, image_id;
		String mUrl;
		
		public UpdateImage(int pos, int image_id, String subtitle, boolean isDelete, String mUrl) {
			this.pos = pos;
			this.image_id = image_id;
			this.subtitle = subtitle;
			this.isDelete = isDelete;
			this.mUrl = mUrl;
		}

		// Before starting background thread
		// Show Progress Dialog
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getString(R.string.updating_));
			dialog.setIndeterminate(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		// Edits the subtitle or deletes the image
		protected Integer doInBackground(String... args) {

			int success = 0;
			
			String file = null;
			boolean isProfilePic = false;
			
			// With mUrl null, as in subtitle edits, file stays null and isProfilePic stays false;
			// neither is sent in that mode.
			if (mUrl!=null){
				// File name is the part after the bucket prefix
				file = mUrl.substring(Globals.S3_BUCKET_PREFIX_USERIMAGES.length()+ mUrl.indexOf(Globals.S3_BUCKET_PREFIX_USERIMAGES));
				
				Log.d(TAG, "file:"+file);	
				
				// Compares case-insensitively with the URL GetUserFoto loaded. If that task has
				// not finished, thisUserPhotoUrl may still be null and the flag is false.
				isProfilePic = mUrl.equalsIgnoreCase(thisUserPhotoUrl);
			}			

			try {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(TAG_IMAGE_ID, "" + image_id));
				if (isDelete){
					params.add(new BasicNameValuePair("delete", "" + isDelete));
					params.add(new BasicNameValuePair("file", file));
					params.add(new BasicNameValuePair("is_profile_pic", "" + isProfilePic));
				}else
					params.add(new BasicNameValuePair(TAG_SUBTITLE, toUTF8(subtitle)));

				params.add(new BasicNameValuePair("credentials_id", ""+sp.getInt("user_id", 0)));
				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
				params.add(new BasicNameValuePair("version", getString(R.string.app_version) ));
				params.add(new BasicNameValuePair("client_time_zone",TimeZone.getDefault().getID()));

				Log.d("request!", "starting");

				// making HTTP request
				JSONObject json = jsonParser.makeHttpRequest(Globals.UPDATE_USER_IMAGE_URL, "POST", params);

				// check your log for json response
				Log.d("Update comment attempt", json.toString().trim());

				// json success tag
				success = json.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		// After completing background task
		// Dismiss the progress dialog
		protected void onPostExecute(Integer success) {
			// dismiss the dialog once done
			super.onPostExecute(success);
			// The field is shared with the comment tasks, so this dismisses whichever progress
			// dialog was stored there last.
			if (dialog!=null)
				dialog.dismiss();

			// Code 1 closes the activity after a delete or shows the new subtitle after an edit; 2
			// toasts and closes; 0 and unknown codes show the network message; 66 and 666 go to
			// Globals.
			switch (Integer.valueOf(success)) {
			case 1:
				if (isDelete)
					finish();
				else{
					// The new subtitle is shown only after the server accepts it, as it was typed.
					subtitleTextView.setText(subtitle);
				}
				break;

			case 2:
				Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_,Toast.LENGTH_SHORT).show();
				finish();
				break;

			case 0:
				Globals global = Globals.getInstance();
				global.showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;

			case 66:
				global = Globals.getInstance();
				global.handleInavlidCredentials(mContext);
				break;

			case 666:
				global = Globals.getInstance();
				global.forceUpdate(mContext);
				break;

			default:
				global = Globals.getInstance();
				global.showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			}
		}
	}

	/* End List view items */
	
    @Override
	public void onFinishSaveListsTask() {
    	//Start launcher activity
		try {			
			// Opens LauncherPagerActivity with goto set to 4, clearing activities above it in the
			// stack. If starting it throws, a restart message shows, provided Globals and the
			// context are available.
			Intent intent = new Intent(mContext, LauncherPagerActivity.class);
			intent.putExtra("goto", 4);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);	    	
		} catch (Exception e) {
			//Ask the user to restart the app
			Globals global = Globals.getInstance();
			if (global!=null && mContext!=null){
				global.showInformationDialog(mContext, getString(R.string.critical_error), getString(R.string.please_restart_the_app_));
			}
		}
	}

    //show retry button
 	public void showRetry(){    		
 		// Shows the retry panel in place of the list and spinner. The button's listener is
 		// replaced each time and always reruns GetPhotoInfo from the start, including when
 		// SetUserPhotoUrl was the task that failed.
 		retryLayout.setVisibility(View.VISIBLE);
 		progressBar.setVisibility(View.GONE);
 		listView.setVisibility(View.GONE);
 		 		
 		retryButton.setOnClickListener(new View.OnClickListener() {			
 			@Override
 			public void onClick(View v) {
 				new GetPhotoInfo().execute();
 			}
 		});
 	}
 		 	
 	/**
 	 * Posts the chosen photo URL with the user id to the upload server endpoint to make it the
 	 * profile image. It uses the separate mDialog field, so it does not share the progress dialog
 	 * of the other write tasks.
 	 */
 	class SetUserPhotoUrl extends AsyncTask<String, String, Integer> {

 		String mUrl;
 		
 		public SetUserPhotoUrl(String mUrl) {
 			this.mUrl = mUrl;
 		}

 		// Before starting background thread
 		// Show Progress Dialog
 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
 			mDialog = new ProgressDialog(mContext);
 			mDialog.setMessage(getResources().getString(R.string.updating_user_photo_));
 			mDialog.setIndeterminate(false);
 			mDialog.setCancelable(false);
 			mDialog.show();
 		}

 		// Sets the image as the user's profile photo
 		@Override
 		protected Integer doInBackground(String... args) {

 			int user_id = sp.getInt("user_id", 0);

 			int success = 0;

 			try {
 				// Building Parameters
 				List<NameValuePair> params = new ArrayList<NameValuePair>();
 				params.add(new BasicNameValuePair("user_id", "" + user_id));
 				// user_id and credentials_id carry the same stored value, and code 1 is a fixed
 				// value for this request.
 				params.add(new BasicNameValuePair("code", "1"));
 				params.add(new BasicNameValuePair(TAG_URL, mUrl));
 				params.add(new BasicNameValuePair("credentials_id", ""+sp.getInt("user_id", 0)));
 				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
 				params.add(new BasicNameValuePair("version", getString(R.string.app_version) ));
 				params.add(new BasicNameValuePair("client_time_zone",TimeZone.getDefault().getID()));

 				Log.d("request!", "starting");

 				// making HTTP request
 				JSONObject json = jsonParser.makeHttpRequest(Globals.UPLOAD_SERVER_URL, "POST", params);

 				// check your log for json response
 				Log.d("Login attempt", json.toString().trim());

 				// json success tag
 				success = json.getInt(TAG_SUCCESS);
 			} catch (JSONException e) {
 				e.printStackTrace();
 			} catch (Exception e) {
 				e.printStackTrace();
 			}

 			return success;
 		}

 		// After completing background task
 		// Dismiss the progress dialog
 		@Override
 		protected void onPostExecute(Integer success) {
 			// dismiss the dialog once done
 			super.onPostExecute(success);

 			mDialog.dismiss();
 			
 			// Unboxes directly here. Code 1 toasts; 2 toasts and closes; 0 and unknown codes show
 			// the retry panel; 66 and 666 go to Globals.
 			switch (success) {

 			case 1:
 				Toast.makeText(getApplicationContext(), R.string.profile_image_updated_, Toast.LENGTH_SHORT).show();
 				break;
 				
 			case 2:				
 				Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
 				
 				finish();
 				
 				break;

 			case 0:				
 				showRetry();	
 				break;

 			case 66:
 				Globals global = Globals.getInstance();
 				global.handleInavlidCredentials(mContext);
 				break;

 			case 666:
 				global = Globals.getInstance();				
 				global.forceUpdate(mContext);
 				break;				

 			default:				
 				showRetry();
 				break;
 			}
 		}
 	}
 	
 	private ProgressDialog mDialog;
 	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Globals saves its shared lists before the framework saves view state;
		// onRestoreInstanceState reloads them.
		Globals global = Globals.getInstance();
		global.putListsOutstate(this);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Globals global = Globals.getInstance();
		global.getListsOutstate(this);
		
		// After the lists are restored, clears the activity_that_was_killed flag in the results
		// preferences; commit writes synchronously.
		SharedPreferences sharedpreferences = getSharedPreferences("ActivtyResultsPrefsFile", 0);
  		SharedPreferences.Editor editor = sharedpreferences.edit();
  		editor.putBoolean("activity_that_was_killed", false);
  		editor.commit();
		super.onRestoreInstanceState(savedInstanceState);
	}
	
}
