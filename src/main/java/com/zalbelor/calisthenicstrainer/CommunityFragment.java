/*
 * Drives the community tab: with no stored user id it shows a login form (email and password, or
 * Facebook), otherwise it fetches a list of app items from the server and shows it under a header
 * with a banner, attributions and two highlighted videos. Every server call is an AsyncTask that
 * posts name-value pairs through the shared jsonParser and reads an integer "success" code from
 * the JSON reply. After a successful list load the tasks run as a chain: CheckMail updates the
 * inbox and notification icons, then the first highlight loads, then the banner picture, then the
 * second highlight, which ends by hiding the header's picture progress bar. Both login tasks store
 * the user id, name and a credential under UserLoginPrefsFile, and LoadItems sends that id and
 * credential back with every list request.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityFragment extends Fragment {

	/**
	 * Takes no arguments and puts nothing in a Bundle, so all state is built in onCreate and
	 * onCreateView.
	 */
	public static CommunityFragment newInstance(){
		CommunityFragment communityFragment = new CommunityFragment();
		return communityFragment;
	}

	private static final String TAG = "CommunityFragment";
	
	/**
	 * Result codes passed from doInBackground to onPostExecute; DB_RESULT_OK equals the server's
	 * success value 1, and DB_RESULT_FAIL (0) is also what every caught exception maps to.
	 */
	private static final int DB_RESULT_FAIL = 0;
	private static final int DB_RESULT_OK = 1;
	private static final int DB_RESULT_EMPTY = 2;
	
	/**
	 * Keys of the server's JSON replies; several double as SharedPreferences keys (user_id, name)
	 * and as Intent extra keys (user_id, id), so renaming one changes all of those uses at once.
	 */
	private static final String TAG_USERNAME = "username";
	private static final String TAG_USER_ID = "user_id";
	private static final String TAG_NAME = "name";
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_MESSAGE = "message";
	public static final String TAG_STATUS_B4_LOGIN = "status_b4_login";
	public static final String TAG_ITEMS = "items";
	public static final String TAG_ITEM_ID = "id";
	public static final String TAG_ITEM_TITLE = "item_title";
	public static final String TAG_VIDEO_ID = "video_id";
	public static final String TAG_UPLOADED_BY = "uploaded_by";
	public static final String TAG_DOWNLOADS = "downloads";
	public static final String TAG_ITEM_TYPE = "type";
	public static final String TAG_NEW_MAIL = "new_mail";
	public static final String TAG_NEW_NOTIFICATION = "new_notification";
	public static final String TAG_PIC_URL = "pic_url";
	public static final String TAG_APPITEM_ID = "appitem_id";
	public static final String TAG_TEXT1 = "text1";
	public static final String TAG_TEXT2 = "text2";
	public static final String TAG_TEXT3 = "text3";
	public static final String TAG_TEXT4 = "text4";
	public static final String TAG_TITLE = "title";
	/**
	 * Extra keys under which the typed email and password are handed to the Register activity.
	 */
	public static final String EMAIL_EDITTEXT_VALUE = "email_edittext_value";
	public static final String PASSWORD_EDITTEXT_VALUE = "password_edittext_value";
	
	private int fakeRequestCode = 66;
	private boolean waitingForResults = false;
	
	/**
	 * Opened once per view for the profile click handler; the tasks reopen the same file
	 * themselves to read the user id and credential.
	 */
	private SharedPreferences loginPreferences;
	private SharedPreferences activityResults;
	private SharedPreferences.Editor resultsEditor;
	
	/**
	 * False until the first onResume after the view is built, so that resume does not start
	 * CheckMail while the loadItems chain is about to start it anyway.
	 */
	private boolean checkMailonResume;

	private JSONArray mComments = null;

	private ArrayList<HashMap<String, String>> mCommentList;
	
	private DbListAdapter dbListAdapter;
	
	/**
	 * Created in onCreate, before onCreateView registers mCallback on it; onActivityResult
	 * forwards every result to it so the Facebook SDK can deliver the login outcome.
	 */
	private CallbackManager callbackManager;
	private FacebookCallback<LoginResult> mCallback;

	private LinearLayout loginLayout;
	private LinearLayout retryLayout;
	private ProgressBar progressBar;
	private ListView listview;
	private Button groupsButton;
	private Button getExercisesButton;
	private Button getProjectsButton;
	private Button getRoutinesButton;
	private Button loginButton;
	private Button retryButton;
	private Button registerButton;
	private TextView forgotPasswordTextView;
	private TextView noResultsTextView;
	private TextView neverGotTheLinkTextView;
	private EditText passwordEditText;
	private EditText usernameEditText;

	private ProgressBar loadPicProgressBar;
	private ImageView banner;
	private ImageView highlightImageView;
	private ImageView highlight2ImageView;
	private ImageView pullupLifeBanner;
	private TextView highlightTv1;
	private TextView highlightTv2;
	private TextView highlightTv3;
	private TextView highlightTv4;
	private TextView highlight2Tv1;
	private TextView highlight2Tv2;
	private TextView highlight2Tv3;
	private TextView highlight2Tv4;
	private FrameLayout highlightLayout;
	private FrameLayout highlight2Layout;
	private LinearLayout attributionLayout;
	private TextView attribution1TextView;
	private TextView attribution2TextView;
	private TextView attribution3TextView;

	private LinearLayout subMenuLinearLayout;
	private LinearLayout notificationsLinearLayout;
	private LinearLayout profileLinearLayout;
	private LinearLayout inboxLinearLayout;
	private ImageView inboxImageView;
	private ImageView notificationsImageView;

	private ImageView passwordVisibilityImageView;
	
	/**
	 * Shared by AttemptLogin and AttemptFBLogin: each onPreExecute replaces it with a new dialog
	 * and the matching onPostExecute dismisses it.
	 */
	private ProgressDialog pDialog;
	
	private PopupMenu popupOptionsMenu;

	private JSONArray mItems = null;
	
	private ArrayList<HashMap<String, String>> mItemsList;
		
	/**
	 * One instance used by every task in this fragment for all its HTTP POSTs.
	 */
	JSONParser jsonParser = new JSONParser();
	
	private boolean passwordVisible = false;
	
	private LoginButton fbLoginButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.community_fragment_layout, container, false);
		
		activityResults = getActivity().getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
		resultsEditor = activityResults.edit();

		loginPreferences = getActivity().getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);

		// Hands this fragment's tag to the hosting activity only when that host is a
		// LauncherPagerActivity; other hosts are left alone.
		String fragmentTag = getTag();
		if(getActivity() instanceof LauncherPagerActivity)
			((LauncherPagerActivity)getActivity()).setfragment4Tag(fragmentTag);
		
		checkMailonResume = false;

		// Masking screenLayout leaves only the size class constant (small, normal, large or
		// xlarge), which is all the adapter receives.
		int screenSize = getResources().getConfiguration().screenLayout
			    & Configuration.SCREENLAYOUT_SIZE_MASK;
		dbListAdapter = new DbListAdapter(getActivity(), screenSize);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		listview = (ListView) rootView.findViewById(R.id.listView);
		loginLayout = (LinearLayout) rootView.findViewById(R.id.loginLayout);
		retryLayout = (LinearLayout) rootView.findViewById(R.id.retryLayout);
		retryButton = (Button) rootView.findViewById(R.id.retryButton);
		passwordVisibilityImageView = (ImageView) rootView.findViewById(R.id.passwordVisibilityImageView);
		usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
		loginButton = (Button) rootView.findViewById(R.id.loginButton);
		registerButton = (Button) rootView.findViewById(R.id.registerButton);
		forgotPasswordTextView = (TextView) rootView.findViewById(R.id.forgotPasswordTextView);
		neverGotTheLinkTextView = (TextView) rootView.findViewById(R.id.neverGotTheLinkTextView);
		fbLoginButton = (LoginButton) rootView.findViewById(R.id.facebookLoginButton);

		TextView tosLinkTextView = (TextView) rootView.findViewById(R.id.tosLinkTextView);

		// Needs fbLoginButton, found just above, and callbackManager from onCreate to be set
		// before it runs.
		setupFacebookLogin();
	
		passwordVisibilityImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips between the hidden and visible password input types; after each change
				// setSelection puts the cursor after the last typed character.
				if(passwordVisible){
					passwordVisibilityImageView.setImageResource(R.drawable.visible_66333333_48);
					passwordVisible = false;
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordEditText.setSelection(passwordEditText.getText().length());
				}
				else{
					passwordVisibilityImageView.setImageResource(R.drawable.visible_005b7a_48);
					passwordVisible = true;
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					passwordEditText.setSelection(passwordEditText.getText().length());
				}
				
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/*
				 * Start the register activity.
				 */
				Intent i = new Intent(getActivity(), Register.class);
				// The typed email and password travel to Register as extras; the activity, not
				// this fragment, starts it, so the result with REGISTER_USER_REQUEST arrives at
				// the activity's onActivityResult.
				i.putExtra(EMAIL_EDITTEXT_VALUE, usernameEditText.getText().toString());
				i.putExtra(PASSWORD_EDITTEXT_VALUE, passwordEditText.getText().toString());
				
				getActivity().startActivityForResult(i, LauncherPagerActivity.REGISTER_USER_REQUEST);
			}
		});
		
		forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/*
				 * Start the forgot password activity.
				 */

				Intent i = new Intent(getActivity(), ForgotPasswordActivity.class);
				// Both text links open ForgotPasswordActivity; only the mode extra (1 here, 2 for
				// the never-got-the-link text) tells them apart.
				i.putExtra("mode", 1);
				startActivity(i);
			}
		});

		neverGotTheLinkTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/*
				 * Start the forgot password activity.
				 */

				Intent i = new Intent(getActivity(), ForgotPasswordActivity.class);
				i.putExtra("mode", 2);
				startActivity(i);
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens when either field is empty; no message is shown to the user.
				if(!usernameEditText.getText().toString().isEmpty() && !passwordEditText.getText().toString().isEmpty()){
					new AttemptLogin().execute();
				}
			}
		});
		
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submits only on the keyboard's Done action with both fields filled; returning
				// false leaves the event unconsumed so the default keyboard handling still runs.
				if(!usernameEditText.getText().toString().isEmpty() && !passwordEditText.getText().toString().isEmpty() && actionId == EditorInfo.IME_ACTION_DONE){
					new AttemptLogin().execute();
				}
				return false;
			}
		});
		
		tosLinkTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), HelpActivity.class);
				// Opens HelpActivity in its terms-of-service mode.
				i.putExtra("help_mode", Globals.TOS_HELP);
				startActivity(i);
			}
		});

		// These views belong to the fragment layout outside the list; the ones found on header
		// below live inside the ListView's header row.
		subMenuLinearLayout = (LinearLayout) rootView.findViewById(R.id.subMenuLinearLayout);
		notificationsLinearLayout = (LinearLayout) rootView.findViewById(R.id.notificationsLinearLayout);
		profileLinearLayout = (LinearLayout) rootView.findViewById(R.id.profileLinearLayout);
		inboxLinearLayout = (LinearLayout) rootView.findViewById(R.id.inboxLinearLayout);
		inboxImageView = (ImageView) rootView.findViewById(R.id.inboxImageView);
		notificationsImageView = (ImageView) rootView.findViewById(R.id.notificationsImageView);

		LayoutInflater inflater1 = getActivity().getLayoutInflater();
		// Inflated with a null parent because ListView.addHeaderView attaches it further down.
		ViewGroup header = (ViewGroup) inflater1.inflate(R.layout.community_page_header, null);
		
		groupsButton = (Button) header.findViewById(R.id.groupsButton);
		getExercisesButton = (Button) header.findViewById(R.id.getExercisesButton);
		getProjectsButton = (Button) header.findViewById(R.id.getProjectsButton);
		getRoutinesButton = (Button) header.findViewById(R.id.getRoutinesButton);
		
		loadPicProgressBar = (ProgressBar) header.findViewById(R.id.loadPicProgressBar);
		banner = (ImageView) header.findViewById(R.id.banner);
		attributionLayout = (LinearLayout) header.findViewById(R.id.attributionLayout);
		attribution1TextView = (TextView) header.findViewById(R.id.attribution1TextView);
		attribution2TextView = (TextView) header.findViewById(R.id.attribution2TextView);
		attribution3TextView = (TextView) header.findViewById(R.id.attribution3TextView);
		
		highlightLayout = (FrameLayout) header.findViewById(R.id.highlightLayout);
		highlightImageView = (ImageView) header.findViewById(R.id.highlightImageView);
		highlightTv1 = (TextView) header.findViewById(R.id.highlightTv1);
		highlightTv2 = (TextView) header.findViewById(R.id.highlightTv2);
		highlightTv3 = (TextView) header.findViewById(R.id.highlightTv3);
		highlightTv4 = (TextView) header.findViewById(R.id.highlightTv4);

		highlight2Layout = (FrameLayout) header.findViewById(R.id.highlight2Layout);
		highlight2ImageView = (ImageView) header.findViewById(R.id.highlight2ImageView);
		highlight2Tv1 = (TextView) header.findViewById(R.id.highlight2Tv1);
		highlight2Tv2 = (TextView) header.findViewById(R.id.highlight2Tv2);
		highlight2Tv3 = (TextView) header.findViewById(R.id.highlight2Tv3);
		highlight2Tv4 = (TextView) header.findViewById(R.id.highlight2Tv4);
		
		pullupLifeBanner = (ImageView) header.findViewById(R.id.pullupLifeBanner);

		// Inbox and notifications screens; CheckMail sets their icons, and onResume re-runs it
		// when the user returns from them.
		inboxLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent inboxIntent = new Intent(getActivity(), InboxActivity.class);
				startActivity(inboxIntent);
			}
		});
		
		notificationsLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent notificationsIntent = new Intent(getActivity(), NotificationsActivity.class);
				startActivity(notificationsIntent);
			}
		});
		
		profileLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Defaults to 0 when no login is stored, and that 0 is then passed to the profile
				// screen as the user id.
				int userId = loginPreferences.getInt(TAG_USER_ID, 0);

				Intent myProfile = new Intent(getActivity(), ViewUserProfileActivity.class);
				myProfile.putExtra(TAG_USER_ID, userId);
				startActivity(myProfile);
			}
		});

		getExercisesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The three browse buttons open the same activity and differ only in the type
				// extra: 1, 2 and 3.
				Intent listActivityIntent = new Intent(getActivity(), BrowseDatabaseActivity.class);
				listActivityIntent.putExtra("type", 1);
				startActivity(listActivityIntent);
			}
		});

		getRoutinesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent listActivityIntent = new Intent(getActivity(), BrowseDatabaseActivity.class);
				listActivityIntent.putExtra("type", 2);
				startActivity(listActivityIntent);
			}
		});

		getProjectsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent listActivityIntent = new Intent(getActivity(), BrowseDatabaseActivity.class);
				listActivityIntent.putExtra("type", 3);
				startActivity(listActivityIntent);
			}
		});
		
		groupsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), BrowseGroupsActivity.class);
				startActivity(i);
			}
		});

		banner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ReadBlogPostActivity.class);
				startActivity(i);
			}
		});

		// Picks one of the two banner images with equal odds each time the view is created.
		double rand = Math.random();
		if(rand < 0.5)
			pullupLifeBanner.setImageResource(R.drawable.pullup_life_small_banner);
		else
			pullupLifeBanner.setImageResource(R.drawable.pullup_life_small_banner_female);
			
		pullupLifeBanner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent viewIntent = 
					    new Intent("android.intent.action.VIEW", 
					    		   Uri.parse("https://play.google.com/store/apps/details?id=com.pulluplife.game"));
					startActivity(viewIntent);
			}
		});
				
		
		// Header and footer are added before setAdapter and marked non-selectable; the header
		// takes list position 0, which is why the item click handler in LoadItems subtracts 1.
		listview.addHeaderView(header, null, false);

		LayoutInflater inflater2 = getActivity().getLayoutInflater();
		ViewGroup footer = (ViewGroup) inflater2.inflate(R.layout.community_page_footer, null);

		noResultsTextView = (TextView) footer.findViewById(R.id.noResultsTextView);
		
		listview.addFooterView(footer, null, false);
		
		listview.setAdapter(dbListAdapter);
		
		// Shows either the login form or starts the list load chain; 66 is passed through
		// untouched as the type parameter of the list request.
		loadItems(66);
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Profile.getCurrentProfile();
		
		// The first resume after onCreateView skips CheckMail because a successful loadItems
		// already leads to it; later resumes, such as coming back from the inbox, re-run CheckMail
		// and with it the highlight and banner chain.
		if(checkMailonResume)
			new CheckMail().execute();
		checkMailonResume = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding every result to the CallbackManager is how the LoginButton's outcome reaches
		// mCallback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs AttemptLogin with whatever the two fields hold; unlike the button handler it does not
	 * check them for empty text.
	 */
	public void tryLogin() {
		retryLayout.setVisibility(View.GONE);
		new AttemptLogin().execute();
	}
	
	/**
	 * A stored user id of 0 means nobody is logged in, so only the login form is shown; otherwise
	 * the form is hidden and LoadItems fetches the list with requestType as its type parameter.
	 * The id is reread from preferences each time, so a login just committed is seen.
	 */
	public void loadItems(int requestType) {
		retryLayout.setVisibility(View.GONE);
		
		SharedPreferences login = getActivity().getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);
		int userId = login.getInt(TAG_USER_ID, 0);
		
		if(userId == 0){
			loginLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			listview.setVisibility(View.GONE);
			subMenuLinearLayout.setVisibility(View.GONE);
			noResultsTextView.setVisibility(View.GONE);
		}
		else{
			noResultsTextView.setVisibility(View.GONE);
			loginLayout.setVisibility(View.GONE);
			new LoadItems(dbListAdapter).execute(requestType);
		}
	}
	
	/**
	 * Hides every other state so only the retry panel shows; the retry button reloads with the
	 * same type value 66 that onCreateView uses.
	 */
	public void showRetry() {
		
		retryLayout.setVisibility(View.VISIBLE);
		loginLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		listview.setVisibility(View.GONE);
		subMenuLinearLayout.setVisibility(View.GONE);
		noResultsTextView.setVisibility(View.GONE);
		
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadItems(66);
			}
		});
	}
	
	/*
	 * Checks for new mail and notifications, then gets the highlighted item.
	 */
	class CheckMail extends AsyncTask<String, String, String> {
		
		/**
		 * failure is set on any exception; the two counters stay 0 unless the reply carries
		 * success 1.
		 */
		boolean failure = false;
		int new_mail = 0, new_notification = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				SharedPreferences login = getActivity().getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);
				int userId = login.getInt(TAG_USER_ID, 0);
				
				List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
				nvPairs.add(new BasicNameValuePair(TAG_USER_ID, "" + userId));
				
				// getting JSON string from URL
				JSONObject json = jsonParser.makeHttpRequest(
						Globals.CHECK_MAIL_URL, "POST", nvPairs);
				
				// With a success value other than 1 the message is still returned, so
				// onPostExecute runs with both counters at 0 and resets both icons to their plain
				// versions; a missing message key throws and leads to a null return instead.
				if (json.getInt(TAG_SUCCESS) == 1) {
					
					new_mail = json.getInt(TAG_NEW_MAIL);
					new_notification = json.getInt(TAG_NEW_NOTIFICATION);

					return json.getString(TAG_MESSAGE);
								
				}else{
					return json.getString(TAG_MESSAGE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				failure = true;
				return null;
			}			
			catch (Exception e) { 
				e.printStackTrace();
				failure = true;
				return null;
			} 
		}
		
		protected void onPostExecute(String message) {
			// A null message means the request failed, so the icons keep their current images; the
			// highlight chain starts either way.
			if(message!=null){
				super.onPostExecute(message);
				if(new_mail == 0)
					inboxImageView.setImageResource(R.drawable.email_005b7a_32);
				else
					inboxImageView.setImageResource(R.drawable.email_005b7a_new_32);
				
				if(new_notification == 0)
					notificationsImageView.setImageResource(R.drawable.geography_005b7a_32);
				else
					notificationsImageView.setImageResource(R.drawable.geography_005b7a_new_32);
			}
			
			// Starts the chain GetHighlightedItem for the first slot, then GetHomePagePic, then
			// GetHighlightedItem for the second slot.
			GetHighlightedItem getHighlightedItem = new GetHighlightedItem();
			getHighlightedItem.execute(GetHighlightedItem.GET_ONLY_HIGHLIGHTED_ITEM);
		}
	}

	/**
	 * Fetches the banner picture URL and up to three attribution texts with links for the device
	 * language, updates the header, then always starts the second highlight.
	 */
	class GetHomePagePic extends AsyncTask<String, String, Integer> {
		String pic_url = null, attribution1 = null, attribution1_url = null, attribution2 = null, attribution2_url = null, attribution3 = null, attribution3_url = null;
		int creditUserId = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Attributions start hidden so that any the reply leaves out stay hidden.
			attributionLayout.setVisibility(View.GONE);
			attribution1TextView.setVisibility(View.GONE);
			attribution2TextView.setVisibility(View.GONE);
			attribution3TextView.setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				
				List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
				nvPairs.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
				
				// getting JSON string from URL
				JSONObject json = jsonParser.makeHttpRequest(
						Globals.HOMPAGE_BLOG_URL, "POST", nvPairs);
				
				// A missing key among those read below throws JSONException, which turns the whole
				// reply into DB_RESULT_FAIL.
				int result = json.getInt(TAG_SUCCESS);
				
				if (result == DB_RESULT_OK) {
					
					pic_url = json.getString(TAG_PIC_URL);
					attribution1 = json.getString("attribution1");
					attribution1_url = json.getString("attribution1_url");
					attribution2 = json.getString("attribution2");
					attribution2_url = json.getString("attribution2_url");
					attribution3 = json.getString("attribution3");
					attribution3_url = json.getString("attribution3_url");
					creditUserId = json.getInt("credit_user_id");
					
					return result;
				}
				else{
					
					return DB_RESULT_FAIL;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return DB_RESULT_FAIL;
			}
			catch (Exception e) { 
				e.printStackTrace();
				return DB_RESULT_FAIL;
			} 
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result == DB_RESULT_OK){
				
				Log.i(TAG, "Loading banner...");
				
				// The server marks absent values with the text "null", so that string counts as
				// missing; only when a picture URL exists are the progress bar hidden and the list
				// and sub menu shown here.
				if(pic_url!=null && !pic_url.equalsIgnoreCase("null")){
					
					progressBar.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					subMenuLinearLayout.setVisibility(View.VISIBLE);	

					try{
						// Picasso throws IllegalArgumentException for an empty path; catching it
						// leaves the banner with its current image.
						Picasso.with(getActivity()).load(pic_url).into(banner);
					} catch(IllegalArgumentException e){
						e.printStackTrace();
					}

				}
			
				// The attribution panel shows when at least one of the three texts is not "null";
				// each text then shows on its own and gets a click listener only when its URL is
				// not "null".
				if(!attribution1.equalsIgnoreCase("null") || !attribution2.equalsIgnoreCase("null") || !attribution3.equalsIgnoreCase("null")){
					attributionLayout.setVisibility(View.VISIBLE);
					
					if(!attribution1.equalsIgnoreCase("null")){
						attribution1TextView.setText(attribution1);
						attribution1TextView.setVisibility(View.VISIBLE);
						if(!attribution1_url.equalsIgnoreCase("null")){
							attribution1TextView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									openLink(attribution1_url);
								}
							});
						}
						// A view keeps one click listener, so a positive credit user id replaces
						// the link listener above: attribution1 then opens that user's profile
						// instead of its URL.
						if(creditUserId > 0){
							attribution1TextView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent viewUserIntent = new Intent(getActivity(), ViewUserProfileActivity.class);
									viewUserIntent.putExtra(TAG_USER_ID, creditUserId);
									startActivity(viewUserIntent);
								}
							});
						}
					}
					
					if(!attribution2.equalsIgnoreCase("null")){
						attribution2TextView.setText(attribution2);
						attribution2TextView.setVisibility(View.VISIBLE);
						if(!attribution2_url.equalsIgnoreCase("null")){
							attribution2TextView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									openLink(attribution2_url);
								}
							});
						}
					}
					
					if(!attribution3.equalsIgnoreCase("null")){
						attribution3TextView.setText(attribution3);
						attribution3TextView.setVisibility(View.VISIBLE);
						if(!attribution3_url.equalsIgnoreCase("null")){
							attribution3TextView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									openLink(attribution3_url);
								}
							});
						}
					}
				}
			
			}
			
			// Runs after success or failure alike, so the second highlight loads and
			// loadPicProgressBar gets hidden even when the banner request fails.
			GetHighlightedItem getHighlightedItem = new GetHighlightedItem();
			getHighlightedItem.execute(GetHighlightedItem.GET_STATIC_HIGHLIGHTED_ITEM);

		}
	}
	
	/**
	 * Loads one highlighted video for a header slot; the parameter picks the slot
	 * (GET_ONLY_HIGHLIGHTED_ITEM fills highlightLayout, GET_STATIC_HIGHLIGHTED_ITEM fills
	 * highlight2Layout) and is also sent to the server as position.
	 */
	class GetHighlightedItem extends AsyncTask<Integer, String, Integer> {
		String text1 = null, text2 = null, text3 = null, text4 = null, video_id = null;
		int appitem_id = 0;
		int position = 0;

		public static final int GET_ONLY_HIGHLIGHTED_ITEM = 1;
		public static final int GET_STATIC_HIGHLIGHTED_ITEM = 2;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The caller must pass a slot value; position is read outside the try, and its value
			// later decides which views onPostExecute touches and which task comes next.
			position = params[0];
			
			try {

				List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
				nvPairs.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
				nvPairs.add(new BasicNameValuePair("position", "" + position));
				
				// getting JSON string from URL
				JSONObject json = jsonParser.makeHttpRequest(
						Globals.GET_HIGHLIGHT_URL, "POST", nvPairs);
				
				int result = json.getInt(TAG_SUCCESS);
				
				if (result == DB_RESULT_OK) {
							
					text1 = json.getString(TAG_TEXT1);
					text2 = json.getString(TAG_TEXT2);
					text3 = json.getString(TAG_TEXT3);
					text4 = json.getString(TAG_TEXT4);
					video_id = json.getString(TAG_VIDEO_ID);
					appitem_id = json.getInt(TAG_APPITEM_ID);

					return result;
				}
				else{
					
					return DB_RESULT_FAIL;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return DB_RESULT_FAIL;
			}
			catch (Exception e) { 
				e.printStackTrace();
				return DB_RESULT_FAIL;
			} 
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch(result){
			// On failure only the requested slot's layout is hidden; any position other than the
			// static slot falls to highlightLayout.
			case DB_RESULT_FAIL:
				(position == GET_STATIC_HIGHLIGHTED_ITEM ? highlight2Layout : highlightLayout).setVisibility(View.GONE);
				break;
			case DB_RESULT_EMPTY:
				break;
			case DB_RESULT_OK:
				// Without a usable video id the whole slot is hidden in the else branch below.
				if(video_id != null && !video_id.equalsIgnoreCase("null")){
					
					// The four text checks run in order and each visible one hides the other
					// three, so the last non-empty text wins: with text1 "A" and text3 "C" set,
					// only the third TextView shows, reading C.
					if(text1!=null && !text1.equalsIgnoreCase("null") && text1.length() > 0){
						switch(position){
						case GET_ONLY_HIGHLIGHTED_ITEM:
							highlightTv1.setText(text1);
							highlightTv1.setVisibility(View.VISIBLE);
							highlightTv2.setVisibility(View.GONE);
							highlightTv3.setVisibility(View.GONE);
							highlightTv4.setVisibility(View.GONE);
							break;
						case GET_STATIC_HIGHLIGHTED_ITEM:
							highlight2Tv1.setText(text1);
							highlight2Tv1.setVisibility(View.VISIBLE);
							highlight2Tv2.setVisibility(View.GONE);
							highlight2Tv3.setVisibility(View.GONE);
							highlight2Tv4.setVisibility(View.GONE);
							break;
						}
					}
					if(text2!=null && !text2.equalsIgnoreCase("null") && text2.length() > 0){
						switch(position){
						case GET_ONLY_HIGHLIGHTED_ITEM:
							highlightTv2.setText(text2);
							highlightTv2.setVisibility(View.VISIBLE);
							highlightTv1.setVisibility(View.GONE);
							highlightTv3.setVisibility(View.GONE);
							highlightTv4.setVisibility(View.GONE);
							break;
						case GET_STATIC_HIGHLIGHTED_ITEM:
							highlight2Tv2.setText(text2);
							highlight2Tv2.setVisibility(View.VISIBLE);
							highlight2Tv1.setVisibility(View.GONE);
							highlight2Tv3.setVisibility(View.GONE);
							highlight2Tv4.setVisibility(View.GONE);
							break;
						}
					}
					if(text3!=null && !text3.equalsIgnoreCase("null") && text3.length() > 0){
						switch(position){
						case GET_ONLY_HIGHLIGHTED_ITEM:
							highlightTv3.setText(text3);
							highlightTv3.setVisibility(View.VISIBLE);
							highlightTv1.setVisibility(View.GONE);
							highlightTv2.setVisibility(View.GONE);
							highlightTv4.setVisibility(View.GONE);
							break;
						case GET_STATIC_HIGHLIGHTED_ITEM:
							highlight2Tv3.setText(text3);
							highlight2Tv3.setVisibility(View.VISIBLE);
							highlight2Tv1.setVisibility(View.GONE);
							highlight2Tv2.setVisibility(View.GONE);
							highlight2Tv4.setVisibility(View.GONE);
							break;
						}
					}
					if(text4!=null && !text4.equalsIgnoreCase("null") && text4.length() > 0){
						switch(position){
						case GET_ONLY_HIGHLIGHTED_ITEM:
							highlightTv4.setText(text4);
							highlightTv4.setVisibility(View.VISIBLE);
							highlightTv1.setVisibility(View.GONE);
							highlightTv2.setVisibility(View.GONE);
							highlightTv3.setVisibility(View.GONE);
							break;
						case GET_STATIC_HIGHLIGHTED_ITEM:
							highlight2Tv4.setText(text4);
							highlight2Tv4.setVisibility(View.VISIBLE);
							highlight2Tv1.setVisibility(View.GONE);
							highlight2Tv2.setVisibility(View.GONE);
							highlight2Tv3.setVisibility(View.GONE);
							break;
						}
					}
					
					// Builds the medium-quality thumbnail address that img.youtube.com serves for
					// the video id.
					String thumbnailUrl = "http://img.youtube.com/vi/"+video_id+"/mqdefault.jpg";
					
					try{
						switch(position){
						case GET_ONLY_HIGHLIGHTED_ITEM:
							Picasso.with(getActivity()).load(thumbnailUrl).into(highlightImageView);
							break;
						case GET_STATIC_HIGHLIGHTED_ITEM:
							Picasso.with(getActivity()).load(thumbnailUrl).into(highlight2ImageView);
							break;
						default:
							highlightLayout.setVisibility(View.GONE);
							highlight2Layout.setVisibility(View.GONE);
							break;
						}
					} catch(IllegalArgumentException e){
						switch(position){
						case GET_ONLY_HIGHLIGHTED_ITEM:
							highlightLayout.setVisibility(View.GONE);
							break;
						case GET_STATIC_HIGHLIGHTED_ITEM:
							highlight2Layout.setVisibility(View.GONE);
							break;
						default:
							highlightLayout.setVisibility(View.GONE);
							highlight2Layout.setVisibility(View.GONE);
							break;
						}
					}
					
					// The click listener captures appitem_id and opens ViewDBItemActivity with it
					// under the "id" key, the same key the list rows use.
					switch(position){
					case GET_ONLY_HIGHLIGHTED_ITEM:
						highlightLayout.setVisibility(View.VISIBLE);
						highlightLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent viewIntent = new Intent(getActivity(), ViewDBItemActivity.class);
								viewIntent.putExtra(TAG_ITEM_ID, appitem_id);
								startActivity(viewIntent);
							}
						});
						break;
					case GET_STATIC_HIGHLIGHTED_ITEM:
						highlight2Layout.setVisibility(View.VISIBLE);
						highlight2Layout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent viewIntent = new Intent(getActivity(), ViewDBItemActivity.class);
								viewIntent.putExtra(TAG_ITEM_ID, appitem_id);
								startActivity(viewIntent);
							}
						});
						break;
					default:
						highlightLayout.setVisibility(View.GONE);
						highlight2Layout.setVisibility(View.GONE);
						break;
					}
					
				}
				else{
					switch(position){
					case GET_ONLY_HIGHLIGHTED_ITEM:
						highlightLayout.setVisibility(View.GONE);
						break;
					case GET_STATIC_HIGHLIGHTED_ITEM:
						highlight2Layout.setVisibility(View.GONE);
						break;
					default:
						highlightLayout.setVisibility(View.GONE);
						highlight2Layout.setVisibility(View.GONE);
						break;
					}
				}
				break;
			}
			
			// Chain step: the first slot continues with GetHomePagePic, the second ends the chain
			// by hiding the header's picture progress bar that LoadItems showed.
			switch(position){
			case GET_ONLY_HIGHLIGHTED_ITEM:
				GetHomePagePic getHomePagePic = new GetHomePagePic();
				getHomePagePic.execute();
				break;
			case GET_STATIC_HIGHLIGHTED_ITEM:
				loadPicProgressBar.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	/**
	 * Fetches the list of app items for the logged-in user and fills the adapter; it keeps its own
	 * mItemsList so the click listener indexes exactly the rows added by this run.
	 */
	private class LoadItems extends AsyncTask<Integer, Void, Integer> {
		
		DbListAdapter dbListAdapter;
		ArrayList<HashMap<String, String>> mItemsList = new ArrayList<HashMap<String, String>>();
		
		public LoadItems(DbListAdapter dbListAdapter) {
			this.dbListAdapter = dbListAdapter;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears the adapter first, so a reload never appends to old rows; both progress bars
			// show until later steps hide them.
			dbListAdapter.clear();
			listview.setVisibility(View.GONE);
			subMenuLinearLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			loadPicProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				int requestType = params[0];
				
				SharedPreferences login = getActivity().getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);

				List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
				nvPairs.add(new BasicNameValuePair("type", "" + requestType));
				nvPairs.add(new BasicNameValuePair("order", "1"));
				nvPairs.add(new BasicNameValuePair("credentials_id", "" + login.getInt(TAG_USER_ID, 0)));
				// The credential saved at login (the typed password or the Facebook token) goes
				// back as credentials_key alongside the user id; an empty string is sent when none
				// is stored.
				nvPairs.add(new BasicNameValuePair("credentials_key", login.getString("user_password", "")));
				nvPairs.add(new BasicNameValuePair("version", getString(R.string.app_version)));
				nvPairs.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
				
				// getting JSON string from URL
				JSONObject json = jsonParser.makeHttpRequest(
						Globals.APPITEMS_URL, "POST", nvPairs);
				
				int success = json.getInt(TAG_SUCCESS);
				
				// Codes 1, 66 and 666 pass through to onPostExecute unchanged; 555 and every other
				// code become DB_RESULT_FAIL, as does any exception.
				switch (success) {
				case 1:
					
					// items found
					if (json.getJSONArray(TAG_ITEMS) != null) {
						// Getting Array of items
						JSONArray mItems = json.getJSONArray(TAG_ITEMS);

						
						// looping through all items
						for (int i = 0; i < mItems.length(); i++) {
							// Each item must carry all six keys; one missing key throws and the
							// whole load returns DB_RESULT_FAIL, which shows the retry panel.
							JSONObject c = mItems.getJSONObject(i);
							
							// Storing each json item in variable
							String id = c.getString(TAG_ITEM_ID);
							String item_title = c.getString(TAG_ITEM_TITLE);
							String video_id = c.getString(TAG_VIDEO_ID);
							String uploaded_by = c.getString(TAG_UPLOADED_BY);
							String downloads = c.getString(TAG_DOWNLOADS);
							String type = c.getString(TAG_ITEM_TYPE);
	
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
					
					return success;

				case 66:
					return success;
				case 666:
					return success;
				case 555:
					return DB_RESULT_FAIL;
				
				default:
					return DB_RESULT_FAIL;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return DB_RESULT_FAIL;
			} 
			
			catch (Exception e) { 
				e.printStackTrace();
				return DB_RESULT_FAIL;
			} 		
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			switch(result){
			
			case DB_RESULT_FAIL:
				showRetry();
				break;
			// 66 goes to the invalid-credentials handling and 666 to the forced update; in both
			// cases the list stays hidden and the progress bar stays on, as onPreExecute left
			// them.
			case 66:
				Globals.getInstance().handleInavlidCredentials(getActivity());
				break;
			case 666:
				Globals.getInstance().forceUpdate(getActivity());
				break;
			case DB_RESULT_OK:
				// An empty list shows the footer's no-results text but still goes on to CheckMail
				// and shows the list, so the header remains visible.
				if(mItemsList.isEmpty()){
					noResultsTextView.setVisibility(View.VISIBLE);
				}
				else{
					noResultsTextView.setVisibility(View.GONE);
					for(final HashMap<String, String> map : mItemsList){
						dbListAdapter.add(map);
					}
					
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, int position, long id) {
							// position 0 is the header
							if(position > 0){
								// Maps list position to row index: tapping the first row gives
								// position 1 and index 0. Item ids must be numeric text, as
								// parseInt throws otherwise.
								int id2 = Integer.parseInt(mItemsList.get(position - 1).get(
										TAG_ITEM_ID));
								Intent viewIntent = new Intent(getActivity(), ViewDBItemActivity.class);
								viewIntent.putExtra(TAG_ITEM_ID, id2);
								startActivity(viewIntent);
							}						
						}
					});
				}
				
				// Starts the header chain only after a successful load, so failures and codes 66
				// and 666 never fetch highlights or the banner.
				new CheckMail().execute();

				listview.setVisibility(View.VISIBLE);
				subMenuLinearLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
				
			}
		}
	}
	
	/**
	 * Logs in with the typed username or email and password; the constructor reads the text
	 * fields, so it must be created on the main thread while the view exists.
	 */
	class AttemptLogin extends AsyncTask<String, String, Integer> {

		private String username;
		private String password;

		private int status_b4_login = 0;
		
		/**
		 * This initializer runs at construction, so the fragment must be attached then; it
		 * supplies the stored firebase_token sent with the login.
		 */
		SharedPreferences settings = getActivity().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);

		public AttemptLogin(){
			super();
			
			// The username is trimmed and passed through toUTF8; the password is taken exactly as
			// typed, spaces included.
			this.username = Globals.getInstance().toUTF8(usernameEditText.getText().toString().trim());
			this.password = passwordEditText.getText().toString();
		}
		
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.attempting_login_));
			pDialog.setIndeterminate(false);
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			// Runs before the request and outside the try, so it happens whether or not the login
			// succeeds.
			Globals.getInstance().saveLists(getActivity());
			
			try {
				// building parameters
				List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
				nvPairs.add(new BasicNameValuePair(TAG_USERNAME, username));
				nvPairs.add(new BasicNameValuePair("password", password));
				nvPairs.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
				nvPairs.add(new BasicNameValuePair("firebase_token", settings.getString("firebase_token", "")));

				// getting JSON Object
				JSONObject json = jsonParser.makeHttpRequest(
						Globals.LOGIN_URL, "POST", nvPairs);

				int result = json.getInt(TAG_SUCCESS);
				
				// Only code 1 writes preferences; 2, 3 and any other code go back unchanged, and
				// any exception becomes 0.
				switch (result) {
				case 1:
					
					status_b4_login = json.getInt(TAG_STATUS_B4_LOGIN);
					
					SharedPreferences.Editor loginPreferencesEditor = getActivity()
							.getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE).edit();
					
					// commit writes synchronously on this background thread, so the id is stored
					// before onPostExecute navigates away; if a key read here is missing, the
					// throw skips commit and nothing is saved.
					loginPreferencesEditor.putInt(TAG_USER_ID, json.getInt(TAG_USER_ID));
					loginPreferencesEditor.putString(TAG_NAME, json.getString(TAG_NAME));
					loginPreferencesEditor.putString("user_password", password);
					loginPreferencesEditor.commit();
					
					return result;
					
				case 2:
					
					return result;
					
				case 3:

					return result;
					
				default: return result;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			}
			
			catch (Exception e) { 
				e.printStackTrace();
				return 0;
			} 

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// dismiss the dialog once done
			pDialog.dismiss();
			
			// Codes other than 0 to 3 only dismiss the dialog and show nothing.
			switch(result){
			
			case 0:
				Globals.getInstance().showInformationDialog(getActivity(), getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			case 1:
				// A status_b4_login of 1 sends the user to edit the profile first, started through
				// the activity with EDIT_PROFILE_REQUEST.
				if(status_b4_login == 1){
					Intent i = new Intent(getActivity(), EditProfileActivity.class);
					getActivity().startActivityForResult(i, LauncherPagerActivity.EDIT_PROFILE_REQUEST);
				}
				else{
					//if user wants to login in order to perform a certain action
					if(getActivity().getIntent().getBundleExtra("redirect") != null 
							&& getActivity().getIntent().getBundleExtra("redirect").getSerializable("activity") != null){
						// When the host activity was opened with a redirect bundle naming an
						// activity class, that class is started for result; otherwise
						// LauncherPagerActivity restarts with goto 4 and CLEAR_TOP, which removes
						// the activities above it.
						Class activity = (Class<?>) getActivity().getIntent().getBundleExtra("redirect").getSerializable("activity");
						Intent intent = new Intent(getActivity(), activity);
						getActivity().startActivityForResult(intent, LauncherPagerActivity.RETURN_TO_NETWORK_HOME);
					}
					else{
						Intent intent = new Intent(getActivity(), LauncherPagerActivity.class);
						intent.putExtra("goto", 4);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				break;
			case 2:
				
				Globals.getInstance().showInformationDialog(getActivity(), getString(R.string.oops_), getString(R.string.invalid_username_or_password));
				
				break;
				
			case 3:
				// Code 3 opens the help screen in its verify-email mode.
				Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
				helpIntent.putExtra("help_mode", Globals.VERIFY_EMAIL_HELP);
				startActivity(helpIntent);
				
				break;
				
			} //end of switch
		} //end of onPostExecute
	} //end of AttemptLogin class
	
	/**
	 * Sends the Facebook id, name, email, token and picture URL to the server and stores the
	 * returned user id; the access token is saved as user_password, so later list requests send it
	 * as credentials_key.
	 */
	class AttemptFBLogin extends AsyncTask<String, String, Integer> {

		private String mEmail;
		private AccessToken mAccessToken;

		private int status_b4_login = 0;
		
		SharedPreferences settings = getActivity().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
		
		public AttemptFBLogin(AccessToken accessToken, String email){
			super();
			
			this.mAccessToken = accessToken;
			this.mEmail = email;
		}
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.accessing_with_facebook));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			Globals.getInstance().saveLists(getActivity());
			
			Profile profile = Profile.getCurrentProfile();
			// Without a current Facebook profile no request is sent, and DB_RESULT_FAIL (0) leads
			// to the network error message.
			if(profile == null){
				return DB_RESULT_FAIL;
			}
			else{
				String id = Globals.getInstance().toUTF8(Profile.getCurrentProfile().getId());
				String name = Globals.getInstance().toUTF8(Profile.getCurrentProfile().getName());
				String oauth_token = Globals.getInstance().toUTF8(mAccessToken.getToken().toString());
				String email = Globals.getInstance().toUTF8(mEmail);
				// Asks the SDK for the profile picture URL at 512 by 512.
				String photo_link = Globals.getInstance().toUTF8(Profile.getCurrentProfile().getProfilePictureUri(512, 512).toString());
				
				try {
					// building parameters
					List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
					nvPairs.add(new BasicNameValuePair("fb_id", id));
					nvPairs.add(new BasicNameValuePair("fb_email", email));
					nvPairs.add(new BasicNameValuePair("fb_token", oauth_token));
					nvPairs.add(new BasicNameValuePair(TAG_NAME, name));
					nvPairs.add(new BasicNameValuePair("photo_url", photo_link));
					nvPairs.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
					nvPairs.add(new BasicNameValuePair("firebase_token", settings.getString("firebase_token", "")));
					
					// getting JSON Object
					JSONObject json = jsonParser.makeHttpRequest(Globals.FB_LOGIN_URL, "POST", nvPairs);
	
					// A null reply is treated like a network failure and returns 0.
					if (json != null) {
						int result = json.getInt(TAG_SUCCESS);
						switch (result) {
						case 1:
							// logged in
							status_b4_login = json.getInt(TAG_STATUS_B4_LOGIN);
							// Same storage as the password login, except that the Facebook access
							// token takes the place of the password.
							SharedPreferences.Editor loginPreferencesEditor = getActivity()
									.getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE).edit();
							loginPreferencesEditor.putInt(TAG_USER_ID, json.getInt(TAG_USER_ID));
							loginPreferencesEditor.putString(TAG_NAME, json.getString(TAG_NAME));
							loginPreferencesEditor.putString("user_password", mAccessToken.getToken().toString());
							loginPreferencesEditor.commit();
							
							return 1;
							
						case 666:
							return 666;
							
						default: 
							return result;
						}
					} else{
						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return 0;
				}
				
				catch (Exception e) { 
					e.printStackTrace();
					return 0;
				} 
			}

		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// dismiss the dialog once done
			pDialog.dismiss();
			// default shares the 0 branch, so every code except 1, 2 and 666 shows the network
			// error and brings the login form back; label order in a switch does not change which
			// case matches.
			switch(result){
			
			case 0:
			default:
				Globals.getInstance().showInformationDialog(getActivity(), getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
				loginLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			case 1:
				// Same navigation as the success branch of AttemptLogin.
				if(status_b4_login == 1){
					Intent i = new Intent(getActivity(), EditProfileActivity.class);
					getActivity().startActivityForResult(i, LauncherPagerActivity.EDIT_PROFILE_REQUEST);
				}
				else{
					//if user wants to login in order to perform a certain action
					if(getActivity().getIntent().getBundleExtra("redirect") != null 
							&& getActivity().getIntent().getBundleExtra("redirect").getSerializable("activity") != null){
						Class activity = (Class<?>) getActivity().getIntent().getBundleExtra("redirect").getSerializable("activity");
						Intent intent = new Intent(getActivity(), activity);
						getActivity().startActivityForResult(intent, LauncherPagerActivity.RETURN_TO_NETWORK_HOME);
					}
					else{
						Intent intent = new Intent(getActivity(), LauncherPagerActivity.class);
						intent.putExtra("goto", 4);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				break;
			case 2:
				Globals.getInstance().showInformationDialog(getActivity(), getString(R.string.oops_), getString(R.string.invalid_username_or_password));
				loginLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			
			case 666:
				Globals.getInstance().forceUpdate(getActivity());
				loginLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	public void setupFacebookLogin() 
	{
		Drawable d = getActivity().getResources().getDrawable(R.drawable.com_facebook_button_icon);
	    // Enlarges the Facebook icon by 1.45: a 24 px intrinsic icon gets 34 px bounds, since 34.8
	    // is truncated by the int cast, and setCompoundDrawables uses those bounds as given.
	    d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * 1.45f), (int)(d.getIntrinsicHeight() * 1.45f));
	    fbLoginButton.setCompoundDrawables(d, null, null, null);
	    fbLoginButton.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
	    fbLoginButton.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_left),
	            getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
	            getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_right),
	            getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
	    
	    // setFragment makes the login flow report to this fragment's onActivityResult, which
	    // forwards to callbackManager.
	    fbLoginButton.setFragment(this);
	    
	    // Only the email read permission, taken from resources, is requested.
	    List<String> permissions = Arrays.asList(getString(R.string.fb_permission_email));	    
	    fbLoginButton.setReadPermissions(permissions);
	    
	    mCallback = new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				final AccessToken accessToken = loginResult.getAccessToken();

				if(accessToken != null){
					// The login form is swapped for the progress bar before the email lookup; the
					// failure paths in the Graph callback and in AttemptFBLogin swap them back.
					loginLayout.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					
					AccessToken at = AccessToken.getCurrentAccessToken();
					Set<String> permissionsSet = at.getPermissions();
					
					// Checks the current token's granted permissions: with email granted, a Graph
					// "me" request asks for the email field alone and AttemptFBLogin starts from
					// its callback; otherwise AttemptFBLogin starts at once with a null email.
					if(permissionsSet.contains(getString(R.string.fb_permission_email))){
						GraphRequest request = GraphRequest.newMeRequest(
						accessToken,
						        new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject loggedInUser, GraphResponse response) {
										if (loggedInUser != null) {
											try{
												String email = loggedInUser.getString("email");
												if(email != null){
													AttemptFBLogin attemptFbLogin = new AttemptFBLogin(accessToken, email);
													attemptFbLogin.execute();
												}
												else{
													LoginManager.getInstance().logOut();
													Globals.getInstance().showInformationDialog(getActivity(), getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
													loginLayout.setVisibility(View.VISIBLE);
													progressBar.setVisibility(View.GONE);
												}
											} catch(JSONException e){
												// A reply without an email key throws here, so the
												// error dialog shows and the login form returns.
												e.printStackTrace();
												Globals.getInstance().showInformationDialog(getActivity(), getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
												loginLayout.setVisibility(View.VISIBLE);
												progressBar.setVisibility(View.GONE);
											}
										}
										else{
											Globals.getInstance().showInformationDialog(getActivity(), getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
											loginLayout.setVisibility(View.VISIBLE);
											progressBar.setVisibility(View.GONE);
										}
									}
						});
						Bundle parameters = new Bundle();
						parameters.putString("fields", "email");
						request.setParameters(parameters);
						request.executeAsync(); 
					}
					else{
						AttemptFBLogin attemptFbLogin = new AttemptFBLogin(accessToken, null);
						attemptFbLogin.execute();
					}
				}
				else
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.there_was_a_problem_please_try_again_), Toast.LENGTH_LONG).show();
				
			}

			// Cancelling does nothing: onSuccess never ran, so the login form was never hidden.
			@Override
			public void onCancel() {
		    }

			@Override
			public void onError(FacebookException error) {
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.there_was_a_problem_please_try_again_), Toast.LENGTH_LONG).show();
			}
		};
		
		fbLoginButton.registerCallback(callbackManager, mCallback);
		
	}
	
	//convenience method to open a link in an appropriate app or browser
	private void openLink(String url){
		// Starts the link only when some app can handle it; resolveActivity returns null otherwise
		// and the tap then does nothing.
		Uri webpage = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		//this avoids app crashing if no internet browser is installed
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		}
	}
	
}/* END OF CLASS */
