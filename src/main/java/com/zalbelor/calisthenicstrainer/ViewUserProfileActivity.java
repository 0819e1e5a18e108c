/*
 * Shows a member's profile and, for the signed-in owner, lets them add photos and delete their
 * shared items. onCreate builds a list with a header (name, phrase, images, photo pager, buttons)
 * and a footer, then starts GetUserInfo. Only when that succeeds does it chain LoadImages and
 * LoadItems, whose results fill galleryAdapter and dbListAdapter. UploadImage and DeleteItem share
 * the pDialog progress dialog and, on success, rerun LoadImages or LoadItems. All five tasks post
 * their forms through the shared jsonParser and handle the answer on the UI thread in
 * onPostExecute.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A member's profile (extra "user_id", an int): name, phrase, photo and background, a strip of
 * their photos (GalleryPagerAdapter, which opens UserGalleryActivity with request 4) and the items
 * they shared. On the own profile the user adds photos and deletes his shared items; on another
 * member's profile he can write to them.
 */
public class ViewUserProfileActivity extends Activity
		implements SaveListsTask.SaveListsTaskListener, DbListAdapter.DbListAdapterListener {

	/**
	 * Response keys: success carries the result code that the tasks switch on, and items holds the
	 * array that LoadImages and LoadItems walk.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_ITEMS = "items";
	/**
	 * Request code for the system image picker started by the add-photo button; onActivityResult
	 * uploads the chosen image.
	 */
	private static final int PICK_IMAGE_REQUEST = 1;
	/** GalleryPagerAdapter starts UserGalleryActivity with this code. */
	private static final int GALLERY_REQUEST = 4;

	/**
	 * One parser shared by all background tasks; each doInBackground posts a form through it and
	 * gets back the parsed JSON object.
	 */
	JSONParser jsonParser = new JSONParser();

	private Context mContext;
	private SharedPreferences sp;
	/**
	 * Profile shown, taken from the "user_id" extra; it is 0 when the extra is missing.
	 */
	private int thisUserId;
	private boolean ownProfile;
	/**
	 * Set from getuserinfo.php so the message button can pass them to the conversation screen;
	 * they are null until GetUserInfo succeeds.
	 */
	private String thisName;
	private String thisPhotoUrl;

	/**
	 * Created by showProgressDialog in the onPreExecute of UploadImage and DeleteItem, and
	 * dismissed in their onPostExecute.
	 */
	private ProgressDialog pDialog;
	private ListView listView;
	private ProgressBar progressBar;
	private LinearLayout retryLayout;
	private TextView appTitleBar;
	private TextView userNameTextView;
	private TextView userPhraseTextView;
	private ImageView userPicImageView;
	private ImageView userProfileBackImageView;
	private ViewPager galleryViewPager;
	private TextView noResultsTextView;
	private ProgressBar footerProgressBar;

	private GalleryPagerAdapter galleryAdapter;
	private DbListAdapter dbListAdapter;
	/**
	 * Rows behind the list's click handler, looked up by position minus the header. LoadItems
	 * replaces it together with the adapter contents, so both must keep the same order.
	 */
	private ArrayList<HashMap<String, String>> mItemsList = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_user_profile);
		mContext = this;

		// The login prefs hold the signed-in member's id under "user_id", which is 0 when nobody
		// is signed in.
		sp = getSharedPreferences("UserLoginPrefsFile", 0);
		thisUserId = getIntent().getIntExtra("user_id", 0);
		// The non-zero check keeps a missing extra from matching a signed-out user. When both
		// values are 0, the profile is still not treated as the user's own, so the add-photo
		// button stays hidden.
		ownProfile = thisUserId != 0 && thisUserId == sp.getInt("user_id", 0);

		listView = (ListView) findViewById(R.id.listView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		((AdView) findViewById(R.id.adView)).loadAd(Globals.getInstance().buildAdRequest());

		findViewById(R.id.overflowButtonContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.getInstance().showCommunityPopup(v, mContext);
			}
		});
		// Retry reruns the whole chain from GetUserInfo, whose onPreExecute hides the retry layout
		// again.
		findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetUserInfo().execute();
			}
		});

		// The header is inflated with no parent, so its views are looked up here and kept in
		// fields for the tasks to fill later.
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.view_user_profile_header, null);
		userNameTextView = (TextView) header.findViewById(R.id.userNameTextView);
		userPhraseTextView = (TextView) header.findViewById(R.id.userPhraseTextView);
		userPicImageView = (ImageView) header.findViewById(R.id.userPicImageView);
		userProfileBackImageView = (ImageView) header.findViewById(R.id.userProfileBackImageView);
		galleryViewPager = (ViewPager) header.findViewById(R.id.galleryViewPager);
		Button addPhotoButton = (Button) header.findViewById(R.id.addPhotoButton);
		Button sendMessageButton = (Button) header.findViewById(R.id.sendMessageButton);

		// The adapter is told whether this is the own profile and whose photos it shows;
		// LoadImages fills it later.
		galleryAdapter = new GalleryPagerAdapter(this, 0.33f, ownProfile, thisUserId);
		galleryViewPager.setAdapter(galleryAdapter);

		// The own profile shows only add-photo and any other profile shows only send-message, so
		// exactly one of the two buttons is visible.
		addPhotoButton.setVisibility(ownProfile ? View.VISIBLE : View.GONE);
		sendMessageButton.setVisibility(ownProfile ? View.GONE : View.VISIBLE);

		addPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE_REQUEST);
			}
		});

		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// thisName and thisPhotoUrl are passed as loaded; before GetUserInfo succeeds they
				// are still null.
				Intent intent = new Intent(mContext, ViewConverstionActivity.class);
				intent.putExtra("with_id", thisUserId);
				intent.putExtra("name", thisName);
				intent.putExtra("photo_url", thisPhotoUrl);
				startActivity(intent);
			}
		});

		ViewGroup footer = (ViewGroup) getLayoutInflater().inflate(R.layout.community_page_footer, null);
		noResultsTextView = (TextView) footer.findViewById(R.id.noResultsTextView);
		footerProgressBar = (ProgressBar) footer.findViewById(R.id.footerProgressBar);
		noResultsTextView.setVisibility(View.GONE);

		// Header and footer are added before setAdapter, which older ListView versions require.
		// Passing false makes them unselectable, so clicks reach only the item rows.
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);
		// Masking screenLayout leaves just the size class, for example SCREENLAYOUT_SIZE_LARGE
		// (3), which is handed to DbListAdapter as is.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		dbListAdapter = new DbListAdapter(this, screenSize);
		listView.setAdapter(dbListAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header
				Intent intent = new Intent(mContext, ViewDBItemActivity.class);
				// With the header at position 0 and unselectable, the first item row is position 1
				// and maps to mItemsList index 0. The id string is parsed back to the int that the
				// item screen reads.
				intent.putExtra("id", Integer.parseInt(mItemsList.get(position - 1).get("id")));
				startActivity(intent);
			}
		});

		new GetUserInfo().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((AdView) findViewById(R.id.adView)).resume();
	}

	@Override
	protected void onPause() {
		((AdView) findViewById(R.id.adView)).pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		((AdView) findViewById(R.id.adView)).destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the gallery reloads the whole profile, header included, whatever the
		// result code.
		if (requestCode == GALLERY_REQUEST) {
			new GetUserInfo().execute();
		}
		// The upload starts only for an accepted pick that carries a Uri; a cancelled picker
		// returns RESULT_CANCELED and nothing happens.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			new UploadImage(data.getData()).execute();
		}
	}

	/** Own shared item's menu: delete it. */
	@Override
	public void showDbItemMenu(final int itemID, String itemTitle) {
		// Confirmation dialog: only the positive button starts DeleteItem, while cancel just
		// closes it.
		new AlertDialog.Builder(mContext)
				.setTitle(itemTitle)
				.setMessage(R.string.are_you_sure_you_want_to_delete_this_item_)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DeleteItem().execute(itemID);
					}
				})
				.show();
	}

	/**
	 * Failure view with the list and spinner hidden and the retry layout shown. It is used when
	 * the header load fails and when LoadItems gets an unhandled code.
	 */
	public void showRetry() {
		retryLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}

	private void showImage(String url, ImageView imageView) {
		// Skips null and the literal "null", which optString returns for a JSON null, so no
		// request is made for a missing image.
		if (url != null && !url.equalsIgnoreCase("null")) {
			try {
				// Picasso throws IllegalArgumentException for a url it rejects, such as an empty
				// one; the image view then keeps what it had.
				Picasso.with(mContext).load(url).placeholder(R.drawable.loading_16).into(imageView);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private void showProgressDialog(int message) {
		// Not cancelable, so back cannot close it while the task runs; only the task's
		// onPostExecute dismisses it.
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(getString(message));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	/** getuserinfo.php: the header; then the photos and the shared items are loaded. */
	class GetUserInfo extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides everything but the spinner, also when the load is a retry.
			listView.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_id", "" + thisUserId));
				JSONObject json = jsonParser.makeHttpRequest(Globals.GET_USER_INFO_URL, "POST", params);
				// A success other than 1, a missing key and a network error all become null, which
				// onPostExecute shows as the retry view.
				return json.getInt(TAG_SUCCESS) == 1 ? json : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (json == null) {
				showRetry();
				return;
			}
			// optString returns an empty string for a missing key, so thisName is non-null from
			// here on.
			thisName = json.optString("name");
			thisPhotoUrl = json.optString("photo_url");
			String phrase = json.optString("phrase");
			appTitleBar.setText(thisName);
			userNameTextView.setText(thisName);
			// An empty or "null" phrase hides the line instead of showing it blank.
			if (phrase.equalsIgnoreCase("null") || phrase.isEmpty()) {
				userPhraseTextView.setVisibility(View.GONE);
			} else {
				userPhraseTextView.setText(phrase);
				userPhraseTextView.setVisibility(View.VISIBLE);
			}
			showImage(thisPhotoUrl, userPicImageView);
			showImage(json.optString("background_url"), userProfileBackImageView);

			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Photos and items are loaded only after the header succeeded, each in its own task.
			new LoadImages().execute();
			new LoadItems().execute();
		}
	}

	/** userimagesbyuserid.php: the photo strip; it is hidden while there are no photos. */
	class LoadImages extends AsyncTask<String, String, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(String... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_id", "" + thisUserId));
				JSONObject json = jsonParser.makeHttpRequest(Globals.GET_USER_IMAGES_URL, "POST", params);
				// Only the url of each entry is kept. A missing items array or url throws and
				// returns null, which leaves the strip as it was.
				JSONArray items = json.getJSONArray(TAG_ITEMS);
				ArrayList<String> urls = new ArrayList<String>();
				for (int i = 0; i < items.length(); i++)
					urls.add(items.getJSONObject(i).getString("url"));
				return urls;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<String> urls) {
			super.onPostExecute(urls);
			if (urls == null)
				return;
			// The pager is cleared first so that a reload after an upload does not duplicate
			// photos; an empty list hides the pager.
			galleryAdapter.clear();
			for (String url : urls)
				galleryAdapter.add(url);
			galleryViewPager.setVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	/** appitems.php type 4: the items this user shared; by_this_user marks the own ones. */
	class LoadItems extends AsyncTask<String, String, Integer> {

		/**
		 * Filled in the background and handed to the UI only when the code is 1, so a failed load
		 * keeps the old rows.
		 */
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			footerProgressBar.setVisibility(View.VISIBLE);
			noResultsTextView.setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(String... args) {
			try {
				// credentials() supplies the login fields. The added pairs select this user's
				// items and the device language, for example "en".
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				params.add(new BasicNameValuePair("type", "4"));
				params.add(new BasicNameValuePair("order", "1"));
				params.add(new BasicNameValuePair("user_id", "" + thisUserId));
				params.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
				JSONObject json = jsonParser.makeHttpRequest(Globals.APPITEMS_URL, "POST", params);
				// success is read before the items are parsed, and any exception, including a
				// missing items key, becomes 0.
				int success = json.getInt(TAG_SUCCESS);
				JSONArray array = json.getJSONArray(TAG_ITEMS);
				for (int i = 0; i < array.length(); i++) {
					JSONObject c = array.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// Every key must be present: a single missing field makes getString throw, and
					// the whole load then counts as failed.
					for (String key : new String[] {"id", "item_title", "video_id", "uploaded_by", "downloads", "type", "by_this_user"})
						map.put(key, c.getString(key));
					items.add(map);
				}
				return success;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			footerProgressBar.setVisibility(View.GONE);
			switch (result) {
			case 1:
				// mItemsList takes the same list that fills the adapter, in the same order, so
				// clicks map to the right id.
				mItemsList = items;
				dbListAdapter.clear();
				for (HashMap<String, String> map : items)
					dbListAdapter.add(map);
				// An empty result shows the no-items text in the footer instead of an empty list.
				if (items.isEmpty()) {
					noResultsTextView.setText(R.string.no_shared_items);
					noResultsTextView.setVisibility(View.VISIBLE);
				}
				break;
			// 66 and 666 are handed to Globals; any other code, including 0 from an exception,
			// shows the retry view.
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

	/** upload_image_to_bucket.php: the picked image, base64, joins the user's photos. */
	class UploadImage extends AsyncTask<String, String, Integer> {

		Uri uri;

		UploadImage(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.updating_);
		}

		@Override
		protected Integer doInBackground(String... args) {
			try {
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				// The image behind the Uri is sent as a base64 string inside the form.
				params.add(new BasicNameValuePair("image", Globals.getInstance().imageAsBase64(mContext, uri)));
				JSONObject json = jsonParser.makeHttpRequest(Globals.UPLOAD_IMAGE_URL, "POST", params);
				return json.getInt(TAG_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the switch, so every outcome, failures included,
			// removes it.
			pDialog.dismiss();
			switch (result) {
			case 1:
				Toast.makeText(getApplicationContext(), R.string.photo_added_, Toast.LENGTH_SHORT).show();
				// Only the photo strip is reloaded after an upload; the header and the items stay
				// as they are.
				new LoadImages().execute();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
				break;
			case 66:
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
			case 666:
				Globals.getInstance().forceUpdate(mContext);
				break;
			default:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			}
		}
	}

	/** delete_app_item.php: 1 deleted, 2 not the uploader, 3 already gone. */
	class DeleteItem extends AsyncTask<Integer, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.progress_dialog_deleting_);
		}

		@Override
		protected Integer doInBackground(Integer... args) {
			try {
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				params.add(new BasicNameValuePair("item_id", "" + args[0]));
				JSONObject json = jsonParser.makeHttpRequest(Globals.DELETE_ITEM_URL, "POST", params);
				return json.getInt(TAG_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			switch (result) {
			// Codes 1 and 3 both reload the list, so an item already gone on the server also
			// leaves the list; code 2 leaves the list unchanged.
			case 1:
				new LoadItems().execute();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), R.string.item_not_found, Toast.LENGTH_SHORT).show();
				new LoadItems().execute();
				break;
			case 66:
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
			case 666:
				Globals.getInstance().forceUpdate(mContext);
				break;
			default:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			}
		}
	}

	/** "home" in the community popup: back to the network page. */
	@Override
	public void onFinishSaveListsTask() {
		// CLEAR_TOP together with NEW_TASK returns to a running launcher and closes the activities
		// above it, and goto 4 selects its network page.
		Intent intent = new Intent(mContext, LauncherPagerActivity.class);
		intent.putExtra("goto", 4);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Globals saves its lists before the framework saves the bundle, and reads them back on
		// restore.
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Globals.getInstance().getListsOutstate(this);
		// On restore, activity_that_was_killed is reset to false; commit writes it synchronously
		// before the views are restored.
		SharedPreferences.Editor editor = getSharedPreferences("ActivtyResultsPrefsFile", 0).edit();
		editor.putBoolean("activity_that_was_killed", false);
		editor.commit();
		super.onRestoreInstanceState(savedInstanceState);
	}
}
