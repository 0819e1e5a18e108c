/*
 * Shows one user's uploaded images as swipeable pages, each with a subtitle, a comments thread
 * and, when the logged-in user owns the gallery, a menu of image options. LoadImages fetches the
 * image list on a background thread into mImagesArrayList, and populateList then copies it into
 * the pager adapter. Every successful subtitle edit, image delete, comment edit or new comment
 * reruns LoadImages at the affected page, so the pages are rebuilt from fresh server data. Each
 * write task posts form fields through the shared jsonParser, with the stored credentials, app
 * version and time zone added. It shows a blocking progress dialog kept in the shared mDialog
 * field, then switches on the server's "success" code. A page's comments load only when its
 * comments icon is tapped, through LoadComments into that page's own CommentsListAdapter.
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
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGalleryActivity extends Activity 
				implements
					CommentsListAdapter.CommentsListAdapterListener,
					SaveListsTask.SaveListsTaskListener
					{
	public static final String TAG = "UserGalleryActivity";

	// Database results
	final private static int DB_RESULT_FAIL 	= 0;
	/**
	 * Outcome codes returned by updateArrayListWithJSONdata and switched on in
	 * LoadImages.onPostExecute. FAIL (0) is the starting value, so any exception during the fetch
	 * leaves it in place.
	 */
	final private static int DB_RESULT_OK 		= 1;
	final private static int DB_RESULT_EMPTY		= 2;
	
	// Base URL of the uploaded user images
	private static final String BUCKET_URL = Globals.S3_BUCKET_PREFIX_USERIMAGES;
	
	/**
	 * Built in onCreate before the first LoadImages runs, and filled only by populateList.
	 */
	private ViewAlbumPagerAdapter galleryAdapter;
	private ViewPager galleryViewPager;
	private LinearLayout actionBarLayout;
	private LinearLayout retryLayout;
	private Button retryButton;
	private ProgressBar progressBar;
	/**
	 * Logged-in user's id, read once in onCreate and sent as user_id by LoadComments.
	 */
	int thisUserId;
	
	/**
	 * Set by GetUserFoto when the server reports success. UpdateImage compares it with a deleted
	 * image's URL to flag a profile picture.
	 */
	String thisUserPhotoUrl;
	
	// Json Node names
    public static final String TAG_SUCCESS 			= "success";
    /**
     * These keys are used both to read the server's JSON objects and as the keys of the HashMaps
     * that the pager and comment lists read back.
     */
    public static final String TAG_ITEMS 				= "items";
    public static final String TAG_MESSAGE 			= "message";
    public static final String TAG_NAME 				= "name";
    public static final String TAG_USER_ID 			= "user_id";
    public static final String TAG_UPDATED_ON 			= "updated_on";
    public static final String TAG_DOWNLOADS 			= "downloads";
	public static final String TAG_PHOTO_URL 			= "photo_url";
	public static final String TAG_URL 				= "url";
	public static final String TAG_IMAGE_ID 			= "image_id";
	public static final String TAG_UPLOADED_BY 		= "uploaded_by";
	public static final String TAG_SUBTITLE 			= "subtitle";
	public static final String TAG_DATE 				= "date";
	public static final String TAG_COMMENTS_COUNT 		= "comments_count";
	
	public static final String TAG_COMMENT 			= "comment";
	public static final String TAG_ITEM_ID 			= "item_id";
	public static final String TAG_ID 					= "id";
	
	public static final String TAG_ITEM_TYPE 			= "type";
	
	// Progress Dialog
    private ProgressDialog mDialog;
	
	// Creating JSON Parser object
	JSONParser jsonParser = new JSONParser();
	
	// Items JSONArray
	private JSONArray mImagesJsonArray = null;
	
	// Items ArrayList
	private ArrayList<HashMap<String, String>> mImagesArrayList;
	
	// Shared preferences variables 
	private SharedPreferences sp;
	private AdView mAdView;
	
	// Context 
	private Context mContext;
	
	/**
	 * Sets up the views hidden, starts the ad, picks edit rights and starts the first image load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_user_gallery);

		mContext = this;
		
		// Declare shared preferences
		sp = getSharedPreferences ("UserLoginPrefsFile", 0);
		// Defaults to 0 when no login has been stored.
		thisUserId = sp.getInt("user_id", 0);
		
		galleryViewPager = (ViewPager) findViewById(R.id.galleryViewPager);
		
		actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);
		retryLayout 	= (LinearLayout) findViewById(R.id.retryLayout);
		retryButton 	= (Button) findViewById(R.id.retryButton);
		progressBar 	= (ProgressBar) findViewById(R.id.progressBar);
		
		// Everything stays hidden until LoadImages.onPreExecute shows the progress bar and
		// onPostExecute picks the pager or the retry view.
		actionBarLayout	.setVisibility(View.GONE);
		galleryViewPager.setVisibility(View.GONE);
		progressBar		.setVisibility(View.GONE);
		retryLayout		.setVisibility(View.GONE);
		
		// Look up the AdView as a resource and load a request.
        mAdView = (AdView) this.findViewById(R.id.adView);
        // Ad loading is independent of the gallery; onResume later shows or hides the ad view by
        // connectivity.
        AdRequest adRequest = Globals.getInstance().buildAdRequest();
        mAdView.loadAd(adRequest);
		
	    // The pager is editable only when the stored login id equals the "user_id" extra of the
	    // gallery being shown; editable pages get the overflow menu in instantiateItem.
	    if (sp.getInt("user_id", 0) == getIntent().getIntExtra("user_id", 0))
			galleryAdapter = new ViewAlbumPagerAdapter(this, true);
		else
			galleryAdapter = new ViewAlbumPagerAdapter(this, false);
			
		// The "goto" extra is the page to open first. onPostExecute runs on the main thread only
		// after onCreate returns, so the adapter set two lines below is already attached when
		// populateList fills it.
		new LoadImages(getIntent().getIntExtra("goto", 0)).execute();
		
		// Page margin 5 with a divider drawable separates neighbouring pages while swiping.
		galleryViewPager.setAdapter(galleryAdapter);
		galleryViewPager.setPageMargin(5);
		galleryViewPager.setPageMarginDrawable(R.drawable.viewpager_divider);
	}
	
	/**
	 * Runs on LoadImages' background thread: posts the gallery owner's id, then turns each JSON
	 * item into a string map in a new mImagesArrayList. Returns DB_RESULT_EMPTY for an empty
	 * "items" array, DB_RESULT_OK after every item was parsed, and DB_RESULT_FAIL if anything
	 * throws.
	 */
	public int updateArrayListWithJSONdata() {
		// A new list replaces the old one before the request, so a failed fetch leaves only the
		// items parsed so far, and populateList is not called in that case.
		mImagesArrayList = new ArrayList<HashMap<String, String>>();
			
		// Building parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", "" + getIntent().getIntExtra("user_id", 0)));
			
		Log.d(TAG, "getIntent().getIntExtra(Globals.USER_ID, 0) " + getIntent().getIntExtra("user_id", 0));
		// getting JSON string from URL
		Log.d("request!", "starting");
        JSONObject json;
        int result = DB_RESULT_FAIL;
		try {
			// A null response or a missing "items" key throws here and is caught below, leaving
			// result at DB_RESULT_FAIL.
			json = jsonParser.makeHttpRequest(Globals.GET_USER_IMAGES_URL, "POST", params);
				
			Log.d("Loading items...", json.toString().trim());
									
			mImagesJsonArray = json.getJSONArray(TAG_ITEMS);
			
			// An empty gallery is reported separately so LoadImages can close the activity instead
			// of showing a retry.
			if (mImagesJsonArray.length() == 0) {
				Log.d(TAG, "mImagesJsonArray is EMPTY");
				result = DB_RESULT_EMPTY;
			} else {
				// looping through Items
				for(int i = 0; i < mImagesJsonArray.length(); i++){
					JSONObject c = mImagesJsonArray.getJSONObject(i);
						
					// Storing each json item values in variable
					String imageId 			= c.getString(TAG_IMAGE_ID);
					String uploadedBy 		= c.getString(TAG_UPLOADED_BY);
					String url 				= c.getString(TAG_URL);
					String subtitle 		= c.getString(TAG_SUBTITLE);
					String date 			= c.getString(TAG_DATE);
					// getInt throws if the count is missing or not numeric, and the whole load
					// then counts as a failure.
					int commentsCount		= c.getInt(TAG_COMMENTS_COUNT);
						
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
		 
					// adding each child node to HashMap key => value
					map.put(TAG_IMAGE_ID		, imageId);
					map.put(TAG_UPLOADED_BY		, uploadedBy);
					map.put(TAG_URL				, url);
					map.put(TAG_SUBTITLE		, subtitle);
					map.put(TAG_DATE			, date);
					// Stored as text, e.g. 3 becomes "3"; instantiateItem parses it back to decide
					// whether to show the count.
					map.put(TAG_COMMENTS_COUNT	, "" + commentsCount);
			
					// adding HashList to ArrayList
					mImagesArrayList.add(map);
					
					Log.d(TAG, "map.toString()" + map.toString().trim());
				}
				// Set only after the loop ends, so a throw on any item leaves result at
				// DB_RESULT_FAIL.
				result = DB_RESULT_OK;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * Rebuilds the adapter from mImagesArrayList and moves to gotoPage. Each add calls
     * notifyDataSetChanged, and POSITION_NONE makes the pager recreate its pages.
     */
    private void populateList(int gotoPage) {
    	Log.d(TAG, "Entered populateList");
    	// Clearing first prevents duplicate pages when a reload follows an edit, add or delete.
    	galleryAdapter.clear();
	    
	    Iterator<HashMap<String, String>> mIterator = mImagesArrayList.iterator();
	    
	    while (mIterator.hasNext()) {
	    	HashMap<String, String> map = mIterator.next();
	    	galleryAdapter.add(map);
	    	
	    	Log.d(TAG, "map.toString()" + map.toString().trim());
	    }
	    
	    // Set current item
	    if (gotoPage == mImagesArrayList.size())
	    	gotoPage--;
	    
	    // A page index equal to the list size is pulled back by one. For example, deleting the
	    // fifth and last image reloads with gotoPage 4 while the list now has 4 items, so page 3
	    // is shown. Deleting the only image gives an empty list, and LoadImages finishes before
	    // reaching here.
	    galleryViewPager.setCurrentItem(gotoPage);
	    
	    Log.d(TAG, "gotoPage: " + gotoPage);
    } 
    
	/**
	 * Prompts for a new subtitle for the image at pager position pos. A non-blank answer is sent
	 * through UpdateImage as an edit, not a delete, and a success reloads at pos.
	 */
	private void editSubtitle(final int pos, final int imageId, String subtitle) {
		final EditText editText = new EditText(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.edit_subtitle);
		alert.setView(editText);
		
		// Only set subtitle if there's a subtitle
		if (subtitle != null && !subtitle.equalsIgnoreCase("null"))
			editText.setText(subtitle);
		
		// Pre-selecting the text lets the user overwrite the old subtitle by typing.
		editText.selectAll();
		editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
		
		alert.setNegativeButton(R.string.cancel, null);
		
		// Blank or whitespace-only input closes the dialog without any request.
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
				if (editText.getText().toString().trim().length() > 0) {
					String utf8_comment_String = toUTF8(editText.getText().toString().trim());			
					// The mUrl argument is null here, so UpdateImage skips the file-name and
					// profile-picture checks used only for deletes.
					new UpdateImage(pos, imageId, utf8_comment_String, false, null).execute();
				}
			}
		});
		
		final AlertDialog dialog = alert.create();
		
		// The dialog is shown before focus is requested, so it has a window whose soft-input mode
		// the focus listener can set.
		dialog.show();
		
		// Forces the soft keyboard visible once the text field gains focus inside the dialog.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	   	     public void onFocusChange(View v, boolean hasFocus) {
	   	         if (hasFocus)
	   	            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	   	     }
		});
		
		editText.requestFocus();
	}
	
	/**
	 * Hides all gallery views and shows a dialog that cannot be cancelled; its OK button logs out
	 * through Globals. It is reached from AddComment when the server returns 2.
	 */
	public void showInvalidUserDialog() {
		retryLayout		.setVisibility(View.GONE);
		progressBar		.setVisibility(View.GONE);
		galleryViewPager.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder (mContext);
	    builder
	    .setTitle(R.string.error)
	    .setMessage(R.string.invalid_user_credentials_)
	    .setCancelable(false)
	    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {				
	    	public void onClick(DialogInterface dialog, int id) { 
	    		Globals.getInstance().logout(mContext);
	        }
	    });
	    AlertDialog alert = builder.create();
		alert.show();
	}
	
    // Convert to UTF-8
	private String toUTF8 (String comment) {
		String newComment = comment;
		try {
			// Encodes the text as UTF-8 bytes and reads those bytes back as ISO-8859-1, so each
			// byte becomes one character. An ASCII-only string comes back unchanged, and "é"
			// becomes two characters. On an unsupported-encoding exception the input is returned
			// as is.
			newComment = new String (comment.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			newComment = comment;
		}
		return newComment;
	}
	
	/**
	 * Shows the owner's menu for one image. The switch below maps list positions 0, 1 and 2 to
	 * delete, edit subtitle and set as profile image, so the order of the adds must stay in step
	 * with it.
	 */
	private void showImageOptionsMenu(final int positionSelected, final int mImageId, final String mSubtitle, final String mUrl) {
        List <String> optionsList = new ArrayList<String>();
		optionsList.add(getString(R.string.delete));
		optionsList.add(getString(R.string.edit_subtitle));
		optionsList.add("Set as profile image");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_list_item_1,optionsList);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_list);
		final ListView mListView = (ListView) dialog.findViewById(R.id.dialogListView);
		mListView.setAdapter(adapter);
		dialog.setCancelable(true);
		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long arg3) {
				// The selected action runs first, and the menu dialog is dismissed afterwards.
				switch (pos) {
				case 0 :		
					// Delete image
					AlertDialog.Builder builder = new AlertDialog.Builder (UserGalleryActivity.this);
					builder
					.setTitle(R.string.delete_)
					.setMessage(R.string.are_you_sure_you_want_to_delete_this_image_)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {				
					    public void onClick(DialogInterface dialog, int which) { 
					      	// A delete passes mUrl so UpdateImage can derive the stored file name
					      	// and check whether the image is the current profile photo.
					      	new UpdateImage(positionSelected, mImageId, null, true, mUrl).execute();
					    }
					});		
					builder.show();
					break;
				case 1 :
					editSubtitle(positionSelected, mImageId, mSubtitle);
					break;
				case 2 :
					// Sends this image's URL to the server as the user's new photo; on failure
					// SetUserPhotoUrl shows the retry view.
					new SetUserPhotoUrl(mUrl).execute();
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
     * Callback from CommentsListAdapter for a comment's long menu. Option 0 edits and option 1
     * deletes the comment with id `id` under item mItemId; pos is the pager page reloaded
     * afterwards.
     */
    @Override
    public void showEditDeleteMenu(final int pos, final int id, final String thisComment, final int mItemId) {
 		List <String> optionsList = new ArrayList<String>();
 		optionsList.add(this.getString(R.string.edit));
 		optionsList.add(this.getString(R.string.delete));
 		
 		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_list_item_1,optionsList);
 		final Dialog dialog = new Dialog(this);
 		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
 		dialog.setContentView(R.layout.dialog_list);
 		final ListView mListView = (ListView) dialog.findViewById(R.id.dialogListView);
 		mListView.setAdapter(adapter);
 		dialog.setCancelable(true);
 		mListView.setOnItemClickListener(new OnItemClickListener(){
 			@Override
 			public void onItemClick(AdapterView<?> adapter, View v, int option, long arg3) {
 				switch (option) {
 				case 0:
 					editComment(pos, id, thisComment, mItemId);
 					break;
 				case 1:
 					deleteComment(pos, id, mItemId);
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
     * Prompts with the current comment text pre-filled and selected. A non-blank answer is
     * converted with toUTF8 and sent as an edit through UpdateComment.
     */
    private void editComment(final int pos, final int id, String thisComment, final int mItemId) {
		final EditText editText = new EditText(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.edit_comment);
		alert.setView(editText);
		editText.setText(thisComment);
		editText.selectAll();
		editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
		
		alert.setNegativeButton(R.string.cancel, null);
		
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (editText.getText().toString().trim().length() > 0) {				
					// Convert to UTF-8
					String utf8_comment_String = toUTF8(editText.getText().toString().trim());
					
					// The item id goes in as the AsyncTask argument, and the comment id and page
					// position go in through the constructor.
					new UpdateComment(pos, id, utf8_comment_String, false).execute(mItemId);
					
					// Hide virtual keyboard
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    		// Hides the keyboard after submitting, since the dialog closes while the
		    		// keyboard was forced visible.
		    		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		});
		
		final AlertDialog dialog = alert.create();
		
		dialog.show();
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	   	     public void onFocusChange(View v, boolean hasFocus) {
	   	         if (hasFocus)
	   	            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	   	     }
		});
		
		editText.requestFocus();
	}
	
    /**
     * Asks for confirmation, then runs UpdateComment in delete mode, with a null comment text, for
     * the same comment and item.
     */
    private void deleteComment(final int pos, final int id, final int mItemId) {
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder
		.setTitle(R.string.delete_)
		.setMessage(R.string.are_you_sure_you_want_to_delete_your_comment_)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {				
		    public void onClick(DialogInterface dialog, int which) { 
		      	new UpdateComment(pos, id, null, true).execute(mItemId);
		    }
		});		
		builder.show();
	}
	
    /**
     * Shows the retry panel in place of the pager and progress bar. Each call sets a new listener
     * on the retry button, replacing the previous one.
     */
    public void showRetry() {
    	retryLayout	.setVisibility(View.VISIBLE);
    	progressBar	.setVisibility(View.GONE);
    	galleryViewPager.setVisibility(View.GONE);
    	retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A retry reloads at the "goto" page from the launching intent, not at the page
            	// the user was viewing.
            	new LoadImages(getIntent().getIntExtra("goto", 0)).execute();
            }
        });
    }
    
    /**
     * SaveListsTask callback: returns to LauncherPagerActivity at page 4. CLEAR_TOP removes the
     * activities stacked above an existing launcher instance.
     */
    @Override
	public void onFinishSaveListsTask() {
    	try {
    		Intent intent = new Intent(mContext, LauncherPagerActivity.class);
    		intent.putExtra("goto", 4);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    	} catch (Exception e) {
    		// If starting the activity throws, the user is told to restart the app, shown only
    		// when the Globals instance is available.
    		Globals gl = Globals.getInstance();
    		if (gl != null)
    			gl.showInformationDialog(mContext,
    				getString(R.string.critical_error),
    				getString(R.string.please_restart_the_app_)
    			);
    	}
	}
    
    /**
     * Save stuff before activity gets killed
     * @param savedInstanceState
     */
    @Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Globals writes its shared lists out before the framework saves this activity's state.
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Restore stuff if activity was killed by the system 
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores Globals' lists first, then clears the "activity_that_was_killed" flag in a
		// separate preferences file, so the restore counts as handled.
		Globals.getInstance().getListsOutstate(this);
		
		// Set flag to false
		SharedPreferences sp = getSharedPreferences("ActivtyResultsPrefsFile", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("activity_that_was_killed", false);	
		editor.commit();
		
		super.onRestoreInstanceState(savedInstanceState);
	}
    
    /**
     * The ad view is shown only while Globals reports a connection, checked on every resume.
     */
    @Override
	protected void onResume() {
    	// Call AdMob
    	if (Globals.getInstance().isConnected(mContext))
			mAdView.setVisibility(View.VISIBLE);
		else
			mAdView.setVisibility(View.GONE);	
		
		// super.onResume runs before the ad resumes. onPause below does the opposite, pausing the
		// ad before super.onPause.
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
		// Releases the ad view before the activity is torn down.
		mAdView.destroy();
		super.onDestroy();
	}
    
    /**
     * Edits or deletes one comment. doInBackground takes the item id, and onPostExecute reloads
     * the gallery at pos on success or routes the other result codes to Globals handlers or to
     * finish.
     */
    private class UpdateComment extends AsyncTask<Integer, String, Integer> {

		int comment_id;
		String comment;
		boolean isDelete;
		int pos;
		
		public UpdateComment(int pos, int comment_id, String comment, boolean isDelete) {
			this.comment_id = comment_id;
			this.comment 	= comment;
			this.isDelete   = isDelete;
			this.pos		= pos;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        // mDialog is shared by every write task: each one assigns its own dialog here and
	        // dismisses whatever mDialog holds in its onPostExecute.
	        mDialog = new ProgressDialog(mContext);
	        mDialog.setMessage(getString(R.string.editing_comment_));
	        mDialog.setIndeterminate(false);
	        mDialog.setCancelable(false);
	        mDialog.show();
		}
			
		@Override
		protected Integer doInBackground(Integer... params) {

			// Stays 0 when the request or JSON parsing throws, which onPostExecute treats as a
			// network problem.
			int success = 0;
			Integer item_id = params[0];
			
			try {
			
				// Building parameters
												
				List<NameValuePair> dparams = new ArrayList<NameValuePair>();
										
				dparams.add(new BasicNameValuePair("comment_id"			, ""  + comment_id));
				dparams.add(new BasicNameValuePair(TAG_ITEM_ID				, ""  + item_id));
				// Fixed request code "2", also sent by AddComment and LoadComments.
				dparams.add(new BasicNameValuePair("code"					, "2"));

				// Only one of "delete" or "comment" is sent; a delete sends the text "true".
				if (isDelete)
					dparams.add(new BasicNameValuePair("delete"			,  "" + isDelete));
				else
					dparams.add(new BasicNameValuePair(TAG_COMMENT			,  comment));
				
				// Set Credential keys
				dparams.add(new BasicNameValuePair("credentials_id"		, "" + sp.getInt("user_id", 0)));
				// Credentials come from the stored login: the user id, and the stored password, or
				// an empty string if none is saved.
				dparams.add(new BasicNameValuePair("credentials_key"		, sp.getString("user_password", "")));
				
				dparams.add(new BasicNameValuePair("version"		    	, getString(R.string.app_version)));
				dparams.add(new BasicNameValuePair("client_time_zone"		, TimeZone.getDefault().getID()));
							
				// getting JSON string from URL
				Log.d("request!", "starting");
		        JSONObject json = jsonParser.makeHttpRequest(Globals.EDIT_COMMENT_URL, "POST", dparams);
			        
		        Log.d("Update comment attempt", json.toString().trim());
										
				// getInt throws when "success" is missing, so success stays 0.
				success = json.getInt(TAG_SUCCESS);
	            
	            return success;
			        
			} catch (JSONException e) {
	            e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
				
	        return success;
			
		}
		
		@Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mDialog.dismiss();
            
    		// Result codes: 1 success, 0 request failure, 2 closes the activity, 66 invalid
    		// credentials, 666 forced update, and any other value gives a generic error.
    		switch (result) {
			case 1 :
				// Comment edited
				Toast.makeText(getApplicationContext(), R.string.comment_edited_, Toast.LENGTH_SHORT).show();
				// A full reload at pos redraws the page so the edited or deleted comment shows the
				// server's state.
				new LoadImages(pos).execute();
				break;
			case 0:
				// Fail
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			case 2:
				finish();
				break;
			case 66:
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
			case 666:
				Globals.getInstance().forceUpdate(mContext);
				break;
			default:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_problem_please_try_again_));
				break;
    		}
		}

	}
    
    /**
     * Edits an image's subtitle or deletes the image, chosen by isDelete. A delete also sends the
     * stored file name and whether the image is the current profile picture.
     */
    class UpdateImage extends AsyncTask<String, String, Integer> {

		int image_id;
		String subtitle;
		boolean isDelete;
		String mUrl;
		int pos;
		
		public UpdateImage(int pos, int image_id, String subtitle, boolean isDelete, String mUrl) {
			this.pos		= pos;
			this.image_id 	= image_id;
			this.subtitle 	= subtitle;
			this.isDelete   = isDelete;
			this.mUrl   	= mUrl;
		}
		
		/**
		 * Filled in doInBackground only when mUrl is given, so edits send no file name.
		 */
		String file;
		boolean is_profile_pic = false;
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage(getString(R.string.updating_));
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();
        }
		
        @Override
        protected Integer doInBackground(String... params) {
        	
        	int success = 0;
        	
        	// For a delete, the file name is the part of the URL after BUCKET_URL; a URL of
        	// BUCKET_URL followed by "abc.jpg" gives "abc.jpg".
        	if (mUrl != null) {
            	// Get file name
            	file = mUrl.substring(mUrl.indexOf(BUCKET_URL)+BUCKET_URL.length());
            	Log.d(TAG, "file:" + file);
            	
            	// Case-insensitive match against the photo URL that GetUserFoto loaded; it stays
            	// false if that fetch has not completed.
            	is_profile_pic = (mUrl.equalsIgnoreCase(thisUserPhotoUrl));
        	}

            try {

            	// Building parameters   												
            	List<NameValuePair> dparams = new ArrayList<NameValuePair>();
            										
            	dparams.add(new BasicNameValuePair(TAG_IMAGE_ID					, "" + image_id));					
            	// A subtitle edit sends only the subtitle. A delete sends delete, file and
            	// is_profile_pic, and leaves the subtitle out.
            	if (isDelete) {
            		dparams.add(new BasicNameValuePair("delete"			,  "" + isDelete));
            	    dparams.add(new BasicNameValuePair("file"				, file));
            	    dparams.add(new BasicNameValuePair("is_profile_pic"	,  "" + is_profile_pic));
            	} else {	
            		dparams.add(new BasicNameValuePair(TAG_SUBTITLE			,  subtitle));
            	}
            	
            	// Set Credential keys
            	dparams.add(new BasicNameValuePair("credentials_id"		, "" + sp.getInt("user_id", 0)));
            	dparams.add(new BasicNameValuePair("credentials_key"		, sp.getString("user_password", "")));
            	
            	dparams.add(new BasicNameValuePair("version"			    , getString(R.string.app_version)));
				dparams.add(new BasicNameValuePair("client_time_zone"		, TimeZone.getDefault().getID()));
            	
            	// getting JSON string from URL
    			Log.d("request!", "starting");
    	        JSONObject json = jsonParser.makeHttpRequest(Globals.UPDATE_USER_IMAGE_URL, "POST", dparams);
    	        	
    	        Log.d("Update comment attempt", json.toString().trim());
    	        	
				// A missing "success" key throws and leaves success at 0.
				success = json.getInt(TAG_SUCCESS);
    	            
    	        return success;
    	            
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
				e.printStackTrace();
			}
            return success;
        }
 
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mDialog.dismiss();
            
    		// Same code set as UpdateComment, except that 2 shows a not-permitted toast before
    		// closing. The default shows the network-problem message.
    		switch (result) {
			case 1 :
				// Image edited
				new LoadImages(pos).execute();
				break;
			case 0:
				// Fail
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			case 2:
				Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
	    		finish();
				break;
			case 66:
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
			case 666:
				Globals.getInstance().forceUpdate(mContext);
				break;
			default:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
    		}
        }
    }
	
    /**
     * Sets the logged-in user's profile photo to a gallery image URL. It posts the user id, fixed
     * code "1" and the URL to the upload endpoint.
     */
    class SetUserPhotoUrl extends AsyncTask<String, String, Integer> {

		String mUrl;
		
		public SetUserPhotoUrl(String mUrl) {
			this.mUrl = mUrl;
		}
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mDialog = new ProgressDialog(mContext);
	        mDialog.setMessage(getResources().getString(R.string.updating_user_photo_));
	        mDialog.setIndeterminate(false);
	        mDialog.setCancelable(false);
	        mDialog.show();
	    }
		
	    @Override
	    protected Integer doInBackground(String... params) {
	    	
	    	// Both user_id and credentials_id come from the stored login, so the photo set is
	    	// always the logged-in user's.
	    	int userId = sp.getInt("user_id", 0);
	    	int success = 0;
	    	
	        try {
	            // Building Parameters
	            List<NameValuePair> dparams = new ArrayList<NameValuePair>();
	            dparams.add(new BasicNameValuePair(TAG_USER_ID, "" + userId));
	            dparams.add(new BasicNameValuePair("code", "1"));
	            dparams.add(new BasicNameValuePair(TAG_URL, mUrl));
	            
	        	// Set Credential keys
	            dparams.add(new BasicNameValuePair("credentials_id", "" + sp.getInt("user_id", 0)));
	            dparams.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
			
				dparams.add(new BasicNameValuePair("version"		    , getString(R.string.app_version)));
				dparams.add(new BasicNameValuePair("client_time_zone"		, TimeZone.getDefault().getID()));
			
				// getting JSON Object
				Log.d("request!", "starting");
	            // This is the only task here that posts to Globals.UPLOAD_SERVER_URL.
	            JSONObject json = jsonParser.makeHttpRequest(Globals.UPLOAD_SERVER_URL, "POST", dparams);

	            // Check log cat for JSON response
	            Log.d("Login attempt", json.toString().trim());
								
				success = json.getInt(TAG_SUCCESS);
 
	            return success;
	            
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
	    protected void onPostExecute(Integer result) {
	    	
	        super.onPostExecute(result);
	        mDialog.dismiss();
	        
	        // Unlike the other tasks, a failure (0) or an unknown code shows the retry view, which
	        // hides the pager until a reload.
	        switch (result) {
            
			case 1 :
	        	Toast.makeText(getApplicationContext(), R.string.profile_image_updated_, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				showRetry();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 66:
				Globals.getInstance().handleInavlidCredentials(mContext);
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
    		
	/**
	 * Loads the image list off the main thread and then shows the pager at gotoPage, shows the
	 * retry view on failure, or closes the activity when the gallery is empty.
	 */
	public class LoadImages extends AsyncTask<Void, Void, Integer> {

        /**
         * Target page after the reload; populateList pulls it back by one when it equals the new
         * item count.
         */
        private int gotoPage;
        
        public LoadImages(int gotoPage) {
            this.gotoPage = gotoPage;
        }

		@Override
		protected void onPreExecute() {
			// Hides the pager and retry views and shows the progress bar while the fetch runs.
			super.onPreExecute();
			galleryViewPager.setVisibility(View.GONE);
			progressBar		.setVisibility(View.VISIBLE);
			retryLayout		.setVisibility(View.GONE);
		}
        
		@Override
		protected Integer doInBackground(Void... arg0) {
			// Both the network request and the JSON parsing run here, off the main thread.
			return updateArrayListWithJSONdata();
		}
		
		@Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            
    		switch (result) {
			case DB_RESULT_OK :
				populateList(this.gotoPage);
				galleryViewPager.setVisibility(View.VISIBLE);
				progressBar		.setVisibility(View.GONE);
				retryLayout		.setVisibility(View.GONE);
				break;
			case DB_RESULT_FAIL:
				showRetry();
				break;
			// An empty gallery closes the activity, for example after its last image is deleted.
			case DB_RESULT_EMPTY:
				finish();
				break;
			}
        }
    }
	    
    /**
     * Pager adapter holding one string map per image. Each page is inflated from scratch in
     * instantiateItem, and the maps are copied in by populateList.
     */
    private class ViewAlbumPagerAdapter extends PagerAdapter {
    
    	private static final String TAG = "GalleryPagerAdapter";
    	
    	private Context mContext;
    	/**
    	 * True when the logged-in user owns the gallery; it decides whether the overflow menu is
    	 * shown.
    	 */
    	private boolean mEditable;
    	/**
    	 * Separate from mImagesArrayList; it is filled only through add and emptied through clear.
    	 */
    	private ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String,String>>();

	    // Constructor
	    public ViewAlbumPagerAdapter(Context context, boolean editable) { 
	        this.mContext = context;
	    	this.mEditable = editable;
	    	
	    }
	    
	    /**
	     * clear, add and remove each call notifyDataSetChanged, so the pager redraws after every
	     * change.
	     */
	    public void clear() {
	    	mItems.clear();
	    	notifyDataSetChanged();
	    }

	    public void add(HashMap<String, String> item) {
			mItems.add(item);
			notifyDataSetChanged();
	    }

	    public void remove(int pos) {
			mItems.remove(pos);
			notifyDataSetChanged();
	    }
	    
	    @Override
	    public int getCount() {
	    	Log.d(TAG, "Entered getCount");
	        return mItems.size();
	    }
	    
	    /**
	     * POSITION_NONE makes the ViewPager destroy and recreate every page on each
	     * notifyDataSetChanged, so reloaded data always appears.
	     */
	    @Override
	    public int getItemPosition(Object object){
	        return POSITION_NONE;
	    }
	    
	    @Override
	    public void startUpdate(ViewGroup container) {}
	 
	    /**
	     * Builds one page: a ListView whose header shows the image, subtitle, comment count and
	     * comment box, with an empty comments adapter until the comments icon is tapped. mContext
	     * here is the adapter's own field, which holds the activity.
	     */
	    @Override
	    public Object instantiateItem(ViewGroup container, final int pos) {
	    	Log.d(TAG, "Entered instantiateItem");
	        LinearLayout itemView; 
	        
	        // This reuses the profile layout, and its action bar is hidden below.
	        itemView = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_view_user_profile, null);
	    	
	    	ListView mListView = (ListView) itemView.findViewById(R.id.listView);
	        LinearLayout actionBarLayout = (LinearLayout) itemView.findViewById(R.id.actionBarLayout);
	        
	        actionBarLayout.setVisibility(View.GONE);
	        mListView.setVisibility(View.VISIBLE);

	        // The header is inflated on its own so it can be attached to the page's ListView and
	        // scroll with the comments.
	        LinearLayout headerLayout = (LinearLayout) ((UserGalleryActivity) mContext).getLayoutInflater().inflate(R.layout.gallery_imageview_header, null);
	               
	        ImageView makesPhotoImageView = (ImageView) headerLayout.findViewById(R.id.imageView);
	        TextView makesSubtitleTextView = (TextView) headerLayout.findViewById(R.id.subtitleTextView);
	        ImageView overflowImageView = (ImageView) headerLayout.findViewById(R.id.overflowImageView);
	        LinearLayout commentsLayout = (LinearLayout) headerLayout.findViewById(R.id.commentsLayout);
	        TextView commentsCountTextView = (TextView) headerLayout.findViewById(R.id.commentsCountTextView);
	        ImageView commentsImageView = (ImageView) headerLayout.findViewById(R.id.commentsImageView);
	        ImageView userImageView = (ImageView) headerLayout.findViewById(R.id.userImageView);
	        EditText commentEditText = (EditText) headerLayout.findViewById(R.id.commentEditText);
	        Button submitButton = (Button) headerLayout.findViewById(R.id.submitButton);
	        
	        // The comment box stays hidden until the comments icon is tapped.
	        commentsLayout.setVisibility(View.GONE);
	        
	        HashMap<String, String> item = mItems.get(pos);
	        
	        String subtitle = (String) item.get(TAG_SUBTITLE);
			// Only set subtitle if there's a subtitle
			if (subtitle != null && !subtitle.equalsIgnoreCase("null"))
				makesSubtitleTextView.setText(subtitle);

			// Picasso throws IllegalArgumentException for an empty path; it is caught so the page
			// still shows without the image.
			final String mUrl 		= (String) item.get(TAG_URL);
			if (mUrl != null)
				try {
					Picasso.with(mContext).load(mUrl).into(makesPhotoImageView);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			
			final String commentsCount = (String) item.get(TAG_COMMENTS_COUNT);
			// A count of "0" hides the counter; otherwise the number is shown. Integer.parseInt
			// throws on non-numeric text.
			if (commentsCount != null) {
				if (Integer.parseInt(commentsCount) == 0)
					commentsCountTextView.setVisibility(View.GONE);
				else
					commentsCountTextView.setText(commentsCount);
			}			
			
			// Every page fetches the logged-in user's info to show their photo beside the comment
			// box and to set thisUserPhotoUrl.
			new GetUserFoto(userImageView).execute();
		
			
			// The image id is parsed from the map; a non-numeric value throws here.
			final int image_id = Integer.parseInt((String) item.get(TAG_IMAGE_ID));
			
			// Only show the image options to the image owner
			if (mEditable) {
				// Only an editable gallery gets the overflow button that opens the owner's image
				// menu.
				overflowImageView.setVisibility(View.VISIBLE);
				
				overflowImageView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	// The subtitle and URL are read from this page's map when tapped, so the
		            	// values match the data the page was built from.
		            	showImageOptionsMenu(pos, image_id, (String) item.get(TAG_SUBTITLE), (String) item.get(TAG_URL));
		            }
		        });
		        
			} else {
				overflowImageView.setVisibility(View.GONE);
			}
			
			// Passing false makes the header non-selectable, so taps on it are not reported as
			// list item clicks.
			mListView.addHeaderView(headerLayout, null, false);
			// The adapter gets the page position so that comment edits and deletes made through it
			// reload this same page.
			final CommentsListAdapter mAdapter = new CommentsListAdapter(UserGalleryActivity.this, pos);
			mListView.setAdapter(mAdapter);
			
			commentsImageView.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
                	// Comments load on demand; the icon and counter are hidden once the thread is
                	// shown.
                	new LoadComments(mAdapter).execute(image_id);
        	        commentsLayout.setVisibility(View.VISIBLE);
        	        commentsImageView.setVisibility(View.GONE);
        	        commentsCountTextView.setVisibility(View.GONE);
        		}
			});
					
			// Non-blank text is converted with toUTF8 and sent by AddComment for this image; the
			// field is cleared right away, before the server answers.
			submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
    		
	    			if (commentEditText.getText().toString().trim().length() > 0) {
	    				
	    				// Convert to UTF-8
	    				String commentString = toUTF8(commentEditText.getText().toString().trim());
	    								    				
	    				new AddComment(commentString, pos).execute(image_id);
	    				commentEditText.getText().clear();
	    				
	    				// Hide virtual keyboard
	    				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	    		// Hides the soft keyboard that was opened for the comment field.
	    	    		imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
	    			}
	    				
                }
            });
			
			userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent intent = new Intent(UserGalleryActivity.this, ViewUserProfileActivity.class);
                	// Opens the logged-in user's profile, which is whose photo this view shows,
                	// not the gallery owner's.
                	intent.putExtra("user_id", sp.getInt("user_id", 0));
                	startActivity(intent);
                }
            });
	        
	        ((ViewPager) container).addView(itemView, 0);
		    // The inflated page is also the key object that isViewFromObject and destroyItem
		    // receive back.
		    return itemView;
	    }
	 
	    /**
	     * Removes the same LinearLayout that instantiateItem added and returned.
	     */
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        ((ViewPager) container).removeView((LinearLayout) object);
	    }
	 
	    /**
	     * Identity comparison works because instantiateItem returns the page view itself.
	     */
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	 
	    @Override
	    public void finishUpdate(ViewGroup container) {}
	 
	    @Override
	    public void restoreState(Parcelable state, ClassLoader loader) {}
	 
	    /**
	     * No pager state is saved; restoreState is empty to match.
	     */
	    @Override
	    public Parcelable saveState() {
	        return null;
	    }
	    
		/**
		 * Posts a new comment on one image for the gallery owner. doInBackground takes the image
		 * id, and success reloads the gallery at pos.
		 */
		class AddComment extends AsyncTask<Integer, String, Integer> {
    	
	    	String comment;
	    	int pos;
    	
	    	public AddComment(String comment, int pos) {
	    		this.comment = comment;
	    		this.pos = pos;
	    	}
	    	
	    	@Override
	    	protected void onPreExecute() {
	    		super.onPreExecute();
    			mDialog = new ProgressDialog(mContext);
    			mDialog.setMessage(getString(R.string.adding_comment_));
    			mDialog.setIndeterminate(false);
    			mDialog.setCancelable(false);
    			mDialog.show();
    		}
    		
	    	@Override
	        protected Integer doInBackground(Integer... params) {
    		
	    		int success = 0;
	    		
	    		Integer item_id = params[0];
	    		int is_notify;
    		
	    		// No notification is requested when users comment on their own gallery: is_notify
	    		// is 0 when the stored login id equals the gallery owner's id and 1 otherwise.
	    		if (sp.getInt("user_id", 0) == getIntent().getIntExtra("user_id", 0))
	    			is_notify = 0;
    			else
    				is_notify = 1;
	    		
	    		try {
    			
	    			// Building Parameters   												
	    			List<NameValuePair> dparams = new ArrayList<NameValuePair>();
	    			dparams.add(new BasicNameValuePair("code"				, "2"));
	    			dparams.add(new BasicNameValuePair(TAG_COMMENT			, comment));
	    			dparams.add(new BasicNameValuePair("appitem_id"		, "" + item_id));
	    			// The gallery owner's id from the launching intent.
	    			dparams.add(new BasicNameValuePair("concerns_id"		, "" + getIntent().getIntExtra("user_id", 0)));
	    			dparams.add(new BasicNameValuePair("is_notify"		, "" + is_notify));
    			
	    			// Set Credential keys
	    			dparams.add(new BasicNameValuePair("credentials_id"	, "" + sp.getInt("user_id", 0)));
	    			dparams.add(new BasicNameValuePair("credentials_key"	, sp.getString("user_password", "")));
    			
	    			dparams.add(new BasicNameValuePair("version"			, getString(R.string.app_version)));
	    			dparams.add(new BasicNameValuePair("client_time_zone"	, TimeZone.getDefault().getID()));
    			
	    			// getting JSON string from URL
	    			Log.d("request!", "starting");
	    			JSONObject json = jsonParser.makeHttpRequest(Globals.ADD_COMMENT_URL, "POST", dparams);
    	        
	    			Log.d("Add comment attempt", json.toString().trim());
    										
	    			success = json.getInt(TAG_SUCCESS);
            
	    			return success;
    		        
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		} catch (Exception e) {
					e.printStackTrace();
				}
	    		
    			return success;
    		
	    	}
	    	
	    	@Override
	        protected void onPostExecute(Integer result) {
	            super.onPostExecute(result);
	            mDialog.dismiss();
	    		
	    		// Here a 2 result shows the invalid-user dialog, which leads to logout, instead of
	    		// closing the activity.
	    		switch (result) {
				case 1:
					// Comment added
					Toast.makeText(getApplicationContext(), R.string.comment_added_, Toast.LENGTH_SHORT).show();
					// Reloads the whole gallery at the commented page so the new comment count is
					// shown.
					new LoadImages(this.pos).execute();
					break;
				case 2:
					showInvalidUserDialog();
					break;
				case 0:
					// Fail
					Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
					break;
				case 66:
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;
				case 666:
					Globals.getInstance().forceUpdate(mContext);
					break;
				default:
					Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.there_was_a_network_problem_please_try_again_));
					break;
	    		}
	    	}
		}
		
		/**
		 * Fetches the logged-in user's info and shows their photo in the given ImageView. It shows
		 * no progress dialog and has no failure handling apart from the failure flag.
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
		    
		    @Override
		    protected String doInBackground(String... args) {
		    	
		    	// Uses the stored login id, not the gallery owner's id, and sends no credentials.
		    	int userId = sp.getInt("user_id", 0);

		        // Check for success tag
		        int success;
		        try {
		            // Building Parameters
		            List<NameValuePair> params = new ArrayList<NameValuePair>();
		            params.add(new BasicNameValuePair(TAG_USER_ID, "" + userId));
		            
					Log.d("request!", "starting");
		            JSONObject json = jsonParser.makeHttpRequest(Globals.GET_USER_INFO_URL, "POST", params);
		            
		            // Check your log cat for JSON response
		            Log.d("Get user foto attempt", json.toString().trim());

		            // json success, failure log tag
		            success = json.getInt(TAG_SUCCESS);
		            
		            // Only a success of 1 updates thisUserPhotoUrl. Any other value keeps the
		            // previous URL, which onPostExecute may still load.
		            if (success == 1) { 
		            	Log.d("Get user foto Success!", json.toString().trim());
		            	
		            	thisUserPhotoUrl = json.getString(TAG_PHOTO_URL);
		                failure = false;
		                
		                return json.getString(TAG_MESSAGE);
		            } else { 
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
				// Reached only when an exception was thrown.
				return null;
		    }
		 
		    /**
		     * After completing background task
		     * **/
		    @Override
		    protected void onPostExecute(String message) {
		        super.onPostExecute(message);
		        
		        // The image loads whenever any earlier or current fetch set a URL, whatever this
		        // fetch's result.
		        if (thisUserPhotoUrl != null)
					Picasso.with(mContext).load(thisUserPhotoUrl).into(imageView);
		    }
		}
		
    }
    
	/**
	 * Fetches the comments for one image and replaces the contents of the given page's
	 * CommentsListAdapter. A fetch failure leaves the adapter unchanged.
	 */
	private class LoadComments extends AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>> {
    	
		CommentsListAdapter mAdapter;
		
		public LoadComments(CommentsListAdapter mAdapter) {
			this.mAdapter = mAdapter;
		}
		
    	@Override
    	protected ArrayList<HashMap<String, String>> doInBackground(Integer... params) {
    			
    		Integer item_id = params[0];
    		
    	    // Items ArrayList
    	    ArrayList<HashMap<String, String>> itemsArrayList = new ArrayList<HashMap<String, String>>();
    	    	
    		// Building parameters
    		List<NameValuePair> params2 = new ArrayList<NameValuePair>();
    		// Sends fixed code "2" with the image id.
    		params2.add(new BasicNameValuePair("appitem_id"			, "" + item_id));
    		params2.add(new BasicNameValuePair("code"					, "2"));
    		// The logged-in user's id is sent with the query.
    		params2.add(new BasicNameValuePair(TAG_USER_ID			    , "" + thisUserId));
	        params2.add(new BasicNameValuePair("client_time_zone"		, TimeZone.getDefault().getID()));
    			
    		// getting JSON string from URL
    		Log.d("request!", "starting");
        	JSONObject json;
			try {
				json = jsonParser.makeHttpRequest(Globals.COMMENTSBYITEMS_URL, "POST", params2);
        	        	
        		Log.d("Loading items...", json.toString().trim());
        								
        		JSONArray mItemsJsonArray = json.getJSONArray(TAG_ITEMS);
        		
        		// An empty array returns the empty list, and onPostExecute then clears the
        		// adapter.
        		if (mItemsJsonArray.length() == 0) {
	        		return itemsArrayList;
	        	} else {
	        		
	        		// looping through Items
	        		for(int i = 0; i < mItemsJsonArray.length(); i++){
	        			JSONObject c = mItemsJsonArray.getJSONObject(i);
        				
    					// Storing each json item values in variable
    					String name 			= c.getString(TAG_NAME);
    					String comment			= c.getString(TAG_COMMENT);
    					String date				= c.getString(TAG_DATE);
    					String photoUrl			= c.getString(TAG_PHOTO_URL);
    					int userId				= c.getInt(TAG_USER_ID);
    					int id 					= c.getInt(TAG_ID);
    					int itemId 				= c.getInt(TAG_ITEM_ID);
    					// Stored as the text "true" or "false", since every map value is a string.
    					boolean byThisUser 		= c.getBoolean("by_this_user");
        				
        				// creating new HashMap
        				HashMap<String, String> map = new HashMap<String, String>();
	             
        				// adding each child node to HashMap key => value
        				map.put(TAG_NAME			, name);
        				map.put(TAG_COMMENT			, comment);
	    				map.put(TAG_DATE 			, date);
	    				map.put(TAG_PHOTO_URL 		, photoUrl);
	    				map.put(TAG_USER_ID			, "" + userId);
        				map.put(TAG_ID				, "" + id);
        				map.put(TAG_ITEM_ID			, "" + itemId);
        				map.put("by_this_user", "" + byThisUser);
        		
	        			// adding HashList to ArrayList
        				itemsArrayList.add(map);
	        		}
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
				// null, unlike an empty list, tells onPostExecute to keep the comments already
				// shown.
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
				
    		return itemsArrayList;
    		
    	}
		
		@Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            
    		// On success the adapter is cleared and refilled in server order; a null result skips
    		// the update.
    		if (result != null) {
	    		mAdapter.clear();
	    		
	    		for (Iterator<HashMap<String, String>> iterator = result.iterator(); iterator.hasNext();) {
	      		  HashMap<String, String> hashMap = iterator.next();
	      		  mAdapter.add(hashMap);
	      		}
    		}
		}
    }

}
