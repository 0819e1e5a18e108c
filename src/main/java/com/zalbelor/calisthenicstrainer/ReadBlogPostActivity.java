/*
 * Shows one blog post fetched from the server. onCreate binds the views, starts an ad load and
 * runs GetHomePagePost. Its doInBackground posts the device language through JSONParser and keeps
 * the parsed fields on the task, and onPostExecute copies them into the banner, text and
 * attribution views, or shows the retry layout, which starts a fresh task. The lifecycle callbacks
 * forward pause, resume and destroy to the ad view, and save or restore the shared lists through
 * Globals.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadBlogPostActivity extends Activity implements
		com.zalbelor.calisthenicstrainer.SaveListsTask.SaveListsTaskListener {

	private static final String TAG = "ReadBlogPostActivity";

	private Context mContext;

	private AdView mAdView;

	/**
	 * One parser is shared by every GetHomePagePost this activity starts, including the ones
	 * started by retry taps.
	 */
	JSONParser jsonParser = new JSONParser();

	private LinearLayout retryLayout;
	private ProgressBar progressBar;
	private ImageView banner;
	private TextView appTitleBar;
	private TextView textView;
	private TextView updatedTextView;
	private LinearLayout attributionLayout;
	private TextView attribution1TextView;
	private TextView attribution2TextView;
	private TextView attribution3TextView;
	private LinearLayout overflowImageViewContainer;

	// JSON Node names
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_MESSAGE = "message";

	public static final String TAG_PIC_URL = "pic_url";
	public static final String TAG_TITLE = "title";
	public static final String TAG_TEXT = "text";
	public static final String TAG_UPDATED = "updated_on";
	public static final String TAG_ATTRIBUTION1 = "attribution1";
	public static final String TAG_ATTRIBUTION1_URL = "attribution1_url";
	public static final String TAG_ATTRIBUTION2 = "attribution2";
	public static final String TAG_ATTRIBUTION2_URL = "attribution2_url";
	public static final String TAG_ATTRIBUTION3 = "attribution3";
	public static final String TAG_ATTRIBUTION3_URL = "attribution3_url";
	/**
	 * Read with getInt, and only a value above zero makes attribution 1 open a user profile
	 * instead of a link.
	 */
	public static final String TAG_CREDIT_USER_ID = "credit_user_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_read_blog_post);

		mContext = this;

		// Create an ad request.
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = Globals.getInstance().buildAdRequest();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);

		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		overflowImageViewContainer = (LinearLayout) findViewById(R.id.overflowImageViewContainer);
		banner = (ImageView) findViewById(R.id.banner);
		textView = (TextView) findViewById(R.id.textView);
		updatedTextView = (TextView) findViewById(R.id.updatedTextView);
		attributionLayout = (LinearLayout) findViewById(R.id.attributionLayout);
		attribution1TextView = (TextView) findViewById(R.id.attribution1TextView);
		attribution2TextView = (TextView) findViewById(R.id.attribution2TextView);
		attribution3TextView = (TextView) findViewById(R.id.attribution3TextView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		retryLayout = (LinearLayout) findViewById(R.id.retryLayout);

		View.OnClickListener communityOverflowListener = new View.OnClickListener() {
			public void onClick(View v) {
				Globals.getInstance().showCommunityPopup(v, mContext);
			}
		};
		overflowImageViewContainer.setOnClickListener(communityOverflowListener);

		// onPreExecute runs synchronously inside execute(), so the progress bar is already showing
		// and the content views are hidden before onCreate returns.
		new GetHomePagePost().execute();

		// Retry button OnClick listener
		View.OnClickListener retryButtonOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is built on every tap because an AsyncTask instance can be executed
				// only once; calling execute again on it throws IllegalStateException.
				new GetHomePagePost().execute();
			}
		};
		retryLayout.setOnClickListener(retryButtonOnClickListener);
	}

	private void openLink(String url) {
		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// If no installed app handles ACTION_VIEW for this URI, startActivity would throw
		// ActivityNotFoundException, so the tap is silently ignored instead.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	/**
	 * Sets the banner height to half its measured width just before the next draw, giving a 2:1
	 * frame; for example, a 720 px wide banner becomes 360 px tall.
	 */
	private void imageViewResizing() {

		Log.d(TAG, "Resizing image views");

		// Dynamically resize the banner
		banner.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// The listener removes itself first so the resize happens only once; left
						// attached, it would run again before every later draw.
						banner.getViewTreeObserver().removeOnPreDrawListener(
								this);
						int finalWidth = banner.getMeasuredWidth();

						banner.getLayoutParams().height = finalWidth / 2;

						banner.requestLayout();

						// Returning true lets the current frame be drawn instead of cancelling it.
						return true;
					}
				});

	}

	@Override
	public void onFinishSaveListsTask() {
		try {
			Intent intent = new Intent(mContext, LauncherPagerActivity.class);
			intent.putExtra("goto", 4);
			
			// Prevent creation of many activity stacks
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
		} catch (Exception ex) {
			// Display informational dialog box
			Globals globals = Globals.getInstance();
			// Any failure to start the launcher is caught here and turned into a dialog asking the
			// user to restart.
			if (globals != null && mContext != null) {
				globals.showInformationDialog(mContext,
						getString(R.string.critical_error),
						getString(R.string.please_restart_the_app_));
			}
		}
	}

	// Save the static class items when the activity is creating its bundle
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the lists
		Globals.getInstance().putListsOutstate(this);
		// The lists are saved through Globals before the superclass builds its own saved state.
		super.onSaveInstanceState(outState);
	}

	// This method is the opposite of onSaveInstanceState
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Restore the lists
		Globals.getInstance().getListsOutstate(this);

		// Reset activity killed preferences in case this activty was killed
		// and restored after an activity restore
		SharedPreferences preferences = getSharedPreferences(
				"ActivtyResultsPrefsFile", Context.MODE_PRIVATE);

		// commit writes the flag synchronously, so it is already false before the superclass
		// restores view state.
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putBoolean("activity_that_was_killed",
				false);
		preferenceEditor.commit();

		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {

		// Checked on every resume, so the ad space collapses while offline and reappears once a
		// connection returns.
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
		// The ad is paused before the superclass pause and destroyed before the superclass
		// destroy, so the ad view stops work while the activity is still valid.
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

	class GetHomePagePost extends AsyncTask<String, String, Integer> {

		/**
		 * These fields carry the parsed response from doInBackground on the worker thread to
		 * onPostExecute on the UI thread; AsyncTask makes the writes visible there.
		 */
		String pic_url = null;
		String title = null;
		String text = null;
		String updated = null;
		String attribution1 = null;
		String attribution1_url = null;
		String attribution2 = null;
		String attribution2_url = null;
		String attribution3 = null;
		String attribution3_url = null;
		/**
		 * Zero means no credited user; only a positive id adds the profile link.
		 */
		int creditUserId = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			banner.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
			updatedTextView.setVisibility(View.GONE);
			attributionLayout.setVisibility(View.GONE);
			attribution1TextView.setVisibility(View.GONE);
			attribution2TextView.setVisibility(View.GONE);
			attribution3TextView.setVisibility(View.GONE);
			// The retry layout stays hidden while a request is in flight and is shown again only
			// from the failure branch.
			retryLayout.setVisibility(View.GONE);
		}

		/**
		 * Gets the home page blog post from server
		 * */
		@Override
		protected Integer doInBackground(String... args) {

			// Success flag
			int success = 0;

			// Any exception thrown while requesting or reading the response, such as a missing key
			// making getString or getInt throw JSONException, returns 0 and leads to the retry
			// layout.
			try {

				// Building parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// Locale.getLanguage gives an ISO 639 code, for example "en" on an English device,
				// so the server can pick a post in that language.
				params.add(new BasicNameValuePair("language_code", Locale
						.getDefault().getLanguage()));

				Log.d("request!", "starting");

				JSONObject json = jsonParser
						.makeHttpRequest(
								Globals.HOMPAGE_BLOG_URL,
								"POST", params);

				// check your log for json response
				Log.d("Get blog post attempt", json.toString());

				// json success tag
				success = json.getInt(TAG_SUCCESS);

				// Any success value other than 1 returns 0, so onPostExecute only ever receives 0
				// or 1.
				if (success == 1) {
					Log.d("Success!", json.toString());
					pic_url = json.getString(TAG_PIC_URL);
					title = json.getString(TAG_TITLE);
					text = json.getString(TAG_TEXT);
					updated = json.getString(TAG_UPDATED);
					attribution1 = json.getString(TAG_ATTRIBUTION1);
					attribution1_url = json.getString(TAG_ATTRIBUTION1_URL);
					attribution2 = json.getString(TAG_ATTRIBUTION2);
					attribution2_url = json.getString(TAG_ATTRIBUTION2_URL);
					attribution3 = json.getString(TAG_ATTRIBUTION3);
					attribution3_url = json.getString(TAG_ATTRIBUTION3_URL);
					// Because getInt throws when the key is absent, a response lacking
					// credit_user_id fails the whole fetch even though the other fields were read.
					creditUserId = json.getInt(TAG_CREDIT_USER_ID);
				} else {
					Log.d("Failure!", json.getString(TAG_MESSAGE));
					return 0;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			switch (result) {
			case 0: // Failure

				progressBar.setVisibility(View.GONE);
				retryLayout.setVisibility(View.VISIBLE);

				break;
			case 1: // Succes

				Log.i(TAG, "Loading info...");

				// The placeholder shows while Picasso fetches pic_url in the background, so the
				// banner can be made visible before the real image arrives.
				Picasso.with(mContext).load(pic_url)
						.placeholder(R.drawable.loading_2x1)
						.into(banner);

				progressBar.setVisibility(View.GONE);
				
				if (title != null) {
					// The post title replaces whatever text the title bar got from the layout.
					appTitleBar.setText(title);
				}

				if (text != null) {
					textView.setText(text);
				}

				if (updated != null) {
					updatedTextView.setText(updated);
				}

				// Get attributions
				if (!attribution1.equalsIgnoreCase("null")
						|| !attribution2.equalsIgnoreCase("null")
						|| !attribution3.equalsIgnoreCase("null")) {

					// org.json's getString returns the literal text "null" for JSON null, which is
					// why each field is compared with "null". For example, if only attribution1 is
					// set, the layout shows with just the first line.
					attributionLayout.setVisibility(View.VISIBLE);

					// Attribution 1
					if (!attribution1.equalsIgnoreCase("null")) {
						attribution1TextView.setText(attribution1);
						attribution1TextView.setVisibility(View.VISIBLE);

						if (!attribution1_url.equalsIgnoreCase("null")) {
							attribution1TextView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openLink(attribution1_url);
										}
									});
						}
						// A view keeps only one click listener, so when creditUserId is positive
						// this replaces the URL listener set just above, and the profile wins over
						// the link.
						if (creditUserId > 0) {
							attribution1TextView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The credited user's id is passed under "user_id" for
											// ViewUserProfileActivity to load.
											Intent intent = new Intent(
													mContext,
													ViewUserProfileActivity.class);
											intent.putExtra(
													"user_id",
													creditUserId);
											startActivity(intent);
										}
									});
						}
					}
					// Attribution 2
					if (!attribution2.equalsIgnoreCase("null")) {
						attribution2TextView.setText(attribution2);
						attribution2TextView.setVisibility(View.VISIBLE);

						if (!attribution2_url.equalsIgnoreCase("null")) {
							attribution2TextView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openLink(attribution2_url);
										}
									});
						}
					}
					// Attribution 3
					if (!attribution3.equalsIgnoreCase("null")) {
						attribution3TextView.setText(attribution3);
						attribution3TextView.setVisibility(View.VISIBLE);

						if (!attribution3_url.equalsIgnoreCase("null")) {
							attribution3TextView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											openLink(attribution3_url);
										}
									});
						}
					}
				}

				// The attribution layout is not touched here; it stays hidden from onPreExecute
				// unless the check above made it visible.
				progressBar.setVisibility(View.GONE);
				banner.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				updatedTextView.setVisibility(View.VISIBLE);
			}
		}
	}
}
