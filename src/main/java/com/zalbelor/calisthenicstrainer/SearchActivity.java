/*
 * Searches items stored on a remote service and lists the results. The keyboard's search action
 * starts a SearchItems task, which cancels any earlier task and clears the list. It then posts the
 * query, sort order, stored credentials, app version, time zone and language to
 * Globals.APPITEMS_URL and parses each returned item into a map of strings. Its onPostExecute
 * switches on the response's success code to show results, force an update, handle bad credentials
 * or offer a retry. Tapping a result opens ViewDBItemActivity, and coming back from it repeats the
 * search; the sort button flips the order and searches again.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class SearchActivity extends Activity {

	// JSON keys
	public static final String TAG_DOWNLOADS = "downloads";
	/**
	 * These keys are read from the JSON response and reused as the keys of each result map handed
	 * to the adapter; TAG_ITEM_ID also names the extra passed to ViewDBItemActivity.
	 */
	public static final String TAG_ITEMS = "items";
	public static final String TAG_ITEM_ID = "id";
	public static final String TAG_ITEM_TITLE = "item_title";
	public static final String TAG_ITEM_TYPE = "type";
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_UPLOADED_BY = "uploaded_by";
	public static final String TAG_VIDEO_ID = "video_id";

	// private image views
	private ImageView backButtonImageView, cancelButtonImageView;
	private Button retryButton;
	// private layouts and list view
	private LinearLayout retryLayout;
	private ListView listView;
	// adapters
	private DbListAdapter mAdapter;
	// progress bars
	private ProgressBar progressBar, footerProgressBar;
	private ProgressDialog pDialog;
	private TextView noResultsTextView;
	private EditText searchBoxEditText;
	private String searchTerm;
	/**
	 * The most recently started search; starting another cancels it.
	 */
	private SearchItems mSearchTask;
	private Button sortByButton;
	// Creating JSON Parser object
	JSONParser jsonParser = new JSONParser();

	private Context mContext;
	/**
	 * Request code for opening an item; onActivityResult re-runs the search whatever code or
	 * result comes back.
	 */
	private static final int VIEW_ITEM_REQUEST = 1;

	// sort by type
	private int sortBy; // 1 most recent, 2 most downloaded

	private static final String TAG = "SearchActivity";

	// adservices
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);

		backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
		searchBoxEditText = (EditText) findViewById(R.id.searchBoxEditText);
		cancelButtonImageView = (ImageView) findViewById(R.id.cancelButtonImageView);
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = Globals.getInstance().buildAdRequest();

		mAdView.loadAd(adRequest);
		
		// by default sort by most recent
		sortBy = 1;

		mContext = this;
		listView = (ListView) findViewById(R.id.listView);
		retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
		retryButton = (Button) findViewById(R.id.retryButton);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		retryLayout.setVisibility(View.GONE);

		backButtonImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		cancelButtonImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBoxEditText.getText().clear();
				searchTerm = "";
				// Clearing only empties the box and the stored term; no new search starts, so the
				// current results stay on screen.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBoxEditText.getWindowToken(),
						0);
			}
		});

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		searchBoxEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the search action with a non-empty box starts a search; other
						// actions return false so the system handles them.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// check if enter has been pressed
							if (searchBoxEditText.getText().toString().length() > 0) {
								searchTerm = searchBoxEditText.getText()
										.toString();
								new SearchItems(mAdapter)
										.execute(searchTerm);
								Log.d(TAG, "Hiding keyboard");
								searchBoxEditText.clearFocus();
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										searchBoxEditText.getWindowToken(), 0);
								handled = true;
							}
						}
						return handled;
					}
				});

		LinearLayout headerLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.browse_database_activity_header, null);
		sortByButton = (Button) headerLayout.findViewById(R.id.sortByButton);
		// The header is not selectable and takes list position 0, which is why the item click
		// handler subtracts one; header and footer are added before setAdapter, which older
		// platform versions require.
		listView.addHeaderView(headerLayout, null, false);

		LinearLayout footerLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.community_page_footer, null);
		noResultsTextView = (TextView) footerLayout
				.findViewById(R.id.noResultsTextView);
		listView.addFooterView(footerLayout, null, false);

		// The screen size class, taken by masking screenLayout with SCREENLAYOUT_SIZE_MASK, is
		// passed to the adapter.
		mAdapter = new DbListAdapter(mContext, getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		listView.setAdapter(mAdapter);

	}
	
	public void showRetry() {
		retryLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		noResultsTextView.setVisibility(View.GONE);
		// The listener is set again on each failure and repeats the search with the last submitted
		// term and current sort order.
		retryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new SearchItems(mAdapter).execute(searchTerm);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Entered onActivityResult");
		// Any return from a started activity reloads the list with the current term and sort
		// order.
		new SearchItems(mAdapter).execute(searchTerm);
	}

	protected void onSaveInstanceState(Bundle outstate) {
		// The lists are stored through Globals, not in the bundle.
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(outstate);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outstate) {
		// Lists are restored from Globals, and the flag "activity_that_was_killed" is written as
		// false before the framework restores the views.
		Globals.getInstance().getListsOutstate(this);
		SharedPreferences prefs = getSharedPreferences(
				"ActivtyResultsPrefsFile", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(
				"activity_that_was_killed",
				false);
		editor.commit();
		super.onRestoreInstanceState(outstate);
	}

	@Override
	protected void onResume() {
		// The ad is shown only while Globals reports a connection.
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
		// The ad view is paused, resumed and destroyed in step with the activity.
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

	// ***************************************
	// Background process to get all items
	// ***************************************
	private class SearchItems extends AsyncTask<String, Void, Integer> {

		ArrayList<HashMap<String, String>> mItemsList = new ArrayList<HashMap<String, String>>();
		DbListAdapter adapter;

		public SearchItems(DbListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// cancel(false) does not interrupt a running request, but a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so its results never reach the list.
			if (mSearchTask != null)
				mSearchTask.cancel(false);
			mSearchTask = this;
			// clear previous results before searching
			adapter.clear();
			listView.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			// The search term arrives as the first execute argument.
			String tagSearch = arg0[0];
			Integer success = 0;

			// The user id defaults to 0 and the password to an empty string when nothing is
			// stored.
			SharedPreferences prefs = getSharedPreferences("UserLoginPrefsFile",
					0);

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The request always carries type "5" and sends the current sortBy as the order.
			params.add(new BasicNameValuePair("type",
					"5"));
			params.add(new BasicNameValuePair("searchfor", ""
					+ tagSearch));
			params.add(new BasicNameValuePair("order", "" + sortBy));
			params.add(new BasicNameValuePair("credentials_id", ""
					+ prefs.getInt("user_id", 0)));
			params.add(new BasicNameValuePair("credentials_key",
					prefs.getString("user_password", "")));
			params.add(new BasicNameValuePair("version",
					getString(R.string.app_version)));
			params.add(new BasicNameValuePair("client_time_zone", TimeZone
					.getDefault().getID()));
			params.add(new BasicNameValuePair("language_code", Locale
					.getDefault().getLanguage()));
			Log.d("request!", "starting");

			// getting JSON string from URL
			JSONObject json;
			// Any exception here, such as a network failure or a missing field in one item, throws
			// away every item parsed so far and returns 0.
			try {
				json = jsonParser.makeHttpRequest(
						Globals.APPITEMS_URL,
						"POST", params);
				// Check your log cat for JSON response
				Log.d("Loading items...", json.toString());

				// Checking for SUCCESS TAG
				success = json.getInt(TAG_SUCCESS);
				JSONArray itemsJSONArray;

				// checks if an array with the items exists
				if (json.getJSONArray(TAG_ITEMS) != null) {
					// Setting the items array
					itemsJSONArray = json.getJSONArray(TAG_ITEMS);
					// loop through items
					for (int i = 0; i < itemsJSONArray.length(); i++) {
						// Each item is copied into its own string map under the same tags,
						// building the list handed to the adapter on the UI thread.
						JSONObject c = itemsJSONArray.getJSONObject(i);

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
						map.put(TAG_ITEM_ID, "" + id);
						map.put(TAG_ITEM_TITLE, "" + item_title);
						map.put(TAG_VIDEO_ID, "" + video_id);
						map.put(TAG_UPLOADED_BY, "" + uploaded_by);
						map.put(TAG_DOWNLOADS, "" + downloads);
						map.put(TAG_ITEM_TYPE, "" + type);

						mItemsList.add(map);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A 0 result reaches the default branch of onPostExecute and shows the retry
				// panel.
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return success;
		}

		/**
		 * After completing background task
		 **/
		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);

			// 1 shows results, 666 forces an app update, 66 handles invalid credentials, and
			// anything else, including the 0 returned on failure, shows retry.
			switch (success) {
			case 1:

				// An empty result still makes the list visible, so header and footer appear with
				// the no-results text.
				if (mItemsList.isEmpty()) {
					noResultsTextView.setVisibility(View.VISIBLE);
				} else {
					noResultsTextView.setVisibility(View.GONE);
					// The button label follows the current sortBy, and its listener is attached
					// only once results exist.
					if (sortBy == 1)
						sortByButton.setText(R.string.sort_by_most_recent);
					else
						sortByButton.setText(R.string.sort_by_most_downloaded);
					sortByButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Flips between 1 and 2 and searches again with the same term.
									if (sortBy == 1)
										sortBy = 2;
									else
										sortBy = 1;
									new SearchItems(
											mAdapter)
											.execute(searchTerm);
								}
							});
					for (HashMap<String, String> map : mItemsList) {
						// Adding the items to the adapter
						adapter.add(map);
					}
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// position 0 is the header
							if (position > 0) {
								// Subtracting one skips the header, so position 3 reads adapter
								// item 2; a non-numeric id string makes parseInt throw
								// NumberFormatException.
								int itemId = Integer
										.parseInt(((HashMap<String, String>) adapter
												.getItem(position - 1))
												.get(TAG_ITEM_ID));
								Intent i = new Intent(mContext,
										ViewDBItemActivity.class);
								i.putExtra(TAG_ITEM_ID, itemId);
								startActivityForResult(i,
										VIEW_ITEM_REQUEST);
							}
						}
					});
				}

				// The list is shown and the spinner hidden for both empty and non-empty results.
				listView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			case 666:
				Globals.getInstance().forceUpdate(mContext);
				break;
			case 66:
				Globals.getInstance().handleInavlidCredentials(mContext);
				break;
			default:
				showRetry();
				break;
			}
		}
	}
}
