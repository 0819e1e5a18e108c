/*
 * Shows one help screen chosen by the integer extra help_mode. Every section starts hidden, and
 * the matching switch case reveals its section and sets the title bar. The about mode instead
 * fills a credits list below a version header, and tapping a row opens its URL in a browser. The
 * activity also takes part in rebuilding list state held by Globals after the system recreates it.
 * onSaveInstanceState stores the lists and sets a flag in shared preferences. onCreate with saved
 * state reads that flag to choose between getListsOutstate and initializeAndLoadArrayLists, then
 * clears it.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

public class HelpActivity extends Activity {

	private static final String TAG = "HelpActivity";

	private Context mContext;
	private SharedPreferences activityResults;
	private SharedPreferences.Editor editor;
	
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Entered onCreate");
		// requestWindowFeature has to run before setContentView; the platform rejects it once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		mContext = this;
		
		// Get an editor we can use to store values for this activity
		activityResults = getSharedPreferences("ActivtyResultsPrefsFile", 0);
		Log.d(TAG, "activityResults initialized");
		// One editor is kept in a field and shared by onCreate and onSaveInstanceState. Its
		// changes only take effect when commit is called.
		editor = activityResults.edit();
		Log.d(TAG, "editor initialized");

		// A non-null savedInstanceState means the system is recreating this activity, so the
		// Globals lists are rebuilt before the screen is used.
		if(savedInstanceState != null) {
			Log.d(TAG, "savedInstanceState != null");
			final Globals globalVariables = Globals.getInstance();
			
			// Recreate the backstack activities first
			boolean isKilledThisActivity = activityResults.getBoolean("activity_that_was_killed", false);
			// The flag is true when onSaveInstanceState wrote it. The true branch restores the
			// lists saved there; otherwise the lists are loaded through
			// initializeAndLoadArrayLists.
			if (isKilledThisActivity) {
				Log.d(TAG, "This activity was killed");
				globalVariables.getListsOutstate(this);

				// Set this flag to false so that if this activity is killed later, we can save it again then
				editor.putBoolean("activity_that_was_killed", false);
				// commit writes synchronously, so the cleared flag is stored before onCreate
				// continues.
				editor.commit();
			} else {
				Log.d(TAG, "Recreating backstack activity");
				globalVariables.initializeAndLoadArrayLists(this);
			}
		}

		// Set up the UI
		final TextView titleBarText = (TextView) findViewById(R.id.appTitleBar);
		final ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		final LinearLayout backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
		final LinearLayout onemorerepHelpLayout = (LinearLayout) findViewById(R.id.onemorerepHelpLayout);
		final LinearLayout holdfortimeHelpLayout = (LinearLayout) findViewById(R.id.holdfortimeHelpLayout);
		final LinearLayout triangleHelpLayout = (LinearLayout) findViewById(R.id.triangleHelpLayout);
		final LinearLayout supersetHelpLayout = (LinearLayout) findViewById(R.id.supersetHelpLayout);
		final LinearLayout wHelpLayout = (LinearLayout) findViewById(R.id.wHelpLayout);
		final LinearLayout tosLayout = (LinearLayout) findViewById(R.id.tosLayout);
		final LinearLayout networkGuideLayout = (LinearLayout) findViewById(R.id.networkGuideLayout);
		final LinearLayout pleaseVerifyLayout = (LinearLayout) findViewById(R.id.pleaseVerifyLayout);
		final Button okIverifiedButton = (Button) findViewById(R.id.okIverified);
		final ListView creditsListView = (ListView) findViewById(R.id.creditsListView);

		// Hiding every section first means that at most the one chosen below becomes visible. The
		// about mode uses the credits list in place of the scroll view.
		onemorerepHelpLayout.setVisibility(View.GONE);
		holdfortimeHelpLayout.setVisibility(View.GONE);
		triangleHelpLayout.setVisibility(View.GONE);
		wHelpLayout.setVisibility(View.GONE);
		supersetHelpLayout.setVisibility(View.GONE);
		tosLayout.setVisibility(View.GONE);
		networkGuideLayout.setVisibility(View.GONE);
		pleaseVerifyLayout.setVisibility(View.GONE);
		creditsListView.setVisibility(View.GONE);
		scrollView1.setVisibility(View.GONE);

		// Check to see what help mode we need to use
		Intent intent = getIntent();
		// When the extra is missing, 0x42 is used. A value that matches no case leaves every
		// section hidden, with only the title bar and the back control active.
		int helpMode = intent.getIntExtra("help_mode", 0x42);
		switch(helpMode){
			case Globals.ONEMOREREP_HELP:
				scrollView1.setVisibility(View.VISIBLE);
				titleBarText.setText("Straight sets help");
				onemorerepHelpLayout.setVisibility(View.VISIBLE);
				break;
			case Globals.HOLD_FOR_TIME_HELP:
				scrollView1.setVisibility(View.VISIBLE);
				titleBarText.setText(R.string.stopwatch_help);
				holdfortimeHelpLayout.setVisibility(View.VISIBLE);
				break;
			case Globals.TRIANGLE_HELP:
				scrollView1.setVisibility(View.VISIBLE);
				titleBarText.setText(R.string.triangle_help);
				triangleHelpLayout.setVisibility(View.VISIBLE);
				break;
			case Globals.W_HELP:
				scrollView1.setVisibility(View.VISIBLE);
				titleBarText.setText(R.string._w_help);
				wHelpLayout.setVisibility(View.VISIBLE);
				break;
			case Globals.SUPER_SET_HELP:
				scrollView1.setVisibility(View.VISIBLE);
				titleBarText.setText(R.string.supersets);
				supersetHelpLayout.setVisibility(View.VISIBLE);
				break;
			case Globals.TOS_HELP:
				scrollView1.setVisibility(View.VISIBLE);
				titleBarText.setText(R.string.terms_of_service);
				tosLayout.setVisibility(View.VISIBLE);
				break;
			case Globals.NETWORK_HELP:
				scrollView1.setVisibility(View.VISIBLE);
				titleBarText.setText(R.string.sharing_your_moves);
				networkGuideLayout.setVisibility(View.VISIBLE);
				break;
			case Globals.VERIFY_EMAIL_HELP:
				scrollView1.setVisibility(View.VISIBLE);
				titleBarText.setText(R.string.verify_your_email);
				pleaseVerifyLayout.setVisibility(View.VISIBLE);

				// In the verify-email mode, the confirm button only closes this screen and records
				// nothing.
				okIverifiedButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				break;
			case Globals.ABOUT_HELP:
				titleBarText.setText(R.string.about);
				creditsListView.setVisibility(View.VISIBLE);
				
				// Set up an adapter and load in the data
				final CreditsAdapter mAdapter = new CreditsAdapter(mContext);
				// Add the header then set the adapter
				LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.about_header, null);
				TextView aboutHeaderText = (TextView) header.findViewById(R.id.aboutHeaderText);
				aboutHeaderText.setText(getString(R.string.version) + " " + getString(R.string.version_name) + " (" 
					+ getString(R.string.version_code) + ")\n" + getString(R.string.copyright_zalbelor));
				// The header is added as not selectable, before setAdapter, since older platform
				// versions refuse headers added after an adapter is set.
				creditsListView.addHeaderView(header, null, false);

				loadCreditsToAdapter(mAdapter);
				
				creditsListView.setAdapter(mAdapter);
				creditsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Offset by one for the header view
						@SuppressWarnings("unchecked")
						HashMap<String, String> clickedItem = (HashMap<String, String>) mAdapter.getItem(position - 1);
						// The header occupies list position 0, so tapping position 1 reads adapter
						// entry 0, the first credit. Entries without a url key do nothing when
						// tapped.
						if(clickedItem.get("url") != null) {
				            // Open browser intent.
				            Uri uri = Uri.parse(clickedItem.get("url"));
				            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				            // resolveActivity returns null when no installed app can view the URI.
				            // Calling startActivity then would throw ActivityNotFoundException, so
				            // the tap is ignored.
				            if (intent.resolveActivity(getPackageManager()) != null) {
					            startActivity(intent);
				            }
						}
					}

				});

				break;
		}
		
		
		// The back container closes the screen in every help mode.
		backImageViewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadCreditsToAdapter(CreditsAdapter mAdapter) {
		HashMap<String, String> item;
		String cSym = getString(R.string.copyright_symbol) + " ";
		String apache = getString(R.string.apache_license_2_0);
		String cc = getString(R.string.cc_license_3_0);
		
		// Populate the ListView
		item = new HashMap<String, String>();
		item.put("title", "Picasso");
		item.put("author", cSym + "Square Inc." + apache);
		item.put("url", "http://square.github.io/picasso/");
		mAdapter.add(item);
		
		item = new HashMap<String, String>();
		item.put("title", "DragNDropListView");
		item.put("author", cSym + "terlici" + apache);
		item.put("url", "https://github.com/terlici/DragNDropList");
		mAdapter.add(item);
		
		item = new HashMap<String, String>();
		item.put("title", "android-crop");
		item.put("author", cSym + "SoundCloud Ltd." + apache);
		item.put("url", "https://github.com/jdamcd/android-crop");
		mAdapter.add(item);
		
		item = new HashMap<String, String>();
		item.put("title", "Gson");
		item.put("author", cSym + "Google Inc." + apache);
		item.put("url", "https://github.com/google/gson");
		mAdapter.add(item);
		
		item = new HashMap<String, String>();
		item.put("title", "YouTube Android Player API");
		item.put("author", cSym + "Google Inc." + apache);
		item.put("url", "https://developers.google.com/youtube/android/player/");
		mAdapter.add(item);
		
		item = new HashMap<String, String>();
		item.put("title", "Facebook SDK for Android");
		item.put("author", cSym + "Facebook Inc." + apache);
		item.put("url", "https://developers.facebook.com/docs/android");
		mAdapter.add(item);
		
		item = new HashMap<String, String>();
		item.put("title", "Icons made by");
		item.put("author", "Freepik from www.flaticon.com" + cc);
		item.put("url", "http://www.freepik.com");
		mAdapter.add(item);

		item = new HashMap<String, String>();
		item.put("author", "www.flaticon.com");
		item.put("url", "http://www.flaticon.com");
		mAdapter.add(item);

		item = new HashMap<String, String>();
		item.put("author", "Creative Commons BY 3.0");
		item.put("url", "https://creativecommons.org/licenses/by/3.0/");
		mAdapter.add(item);
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "Entered onSaveInstanceState");
		final Globals globalVariables = Globals.getInstance();
		// The lists are stored before the flag is set, so onCreate never sees the flag without
		// saved lists to pair with it.
		globalVariables.putListsOutstate(this);
		// Committed synchronously so the flag survives if the process is killed right after this
		// call.
		editor.putBoolean("activity_that_was_killed", true);
		editor.commit();
		super.onSaveInstanceState(outState);
	}

}
