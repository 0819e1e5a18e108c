/*
 * Shows the signed-in user's groups in a list, with a header for switching to group browsing or
 * creating a group, and a footer for the empty message. LoadGroups posts the stored credentials to
 * the groups endpoint on a background thread and turns each returned item into a string map. On
 * the main thread it then refills the shared GroupsListAdapter, or shows the retry panel, a forced
 * update or the invalid-credentials handling, depending on the server's success code. Each return
 * from a started group or edit screen fires a fresh LoadGroups, so the list is rebuilt rather than
 * patched. The activity also saves and restores the global lists and drives the banner ad's
 * lifecycle.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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

public class MyGroupsActivity extends Activity implements
		SaveListsTask.SaveListsTaskListener {
	/**
	 * One parser instance is shared by LoadGroups and CreateGroup; both use it only from
	 * doInBackground.
	 */
	JSONParser jsonParser = new JSONParser();
	/**
	 * Public keys are used both to read the server's JSON fields and as the map keys stored in
	 * each adapter item, so the two always match.
	 */
	public static final String TAG_GROUP_ID = "group_id";
	public static final String TAG_GROUP_NAME = "group_name";
	public static final String TAG_GROUP_PHOTO_URL = "group_photo_url";
	public static final String TAG_MEMBERSHIP_ID = "membership_id";
	public static final String TAG_MEMBERS = "members";
	public static final String TAG_IS_BANNED = "is_banned";
	public static final String TAG_OPERATOR_LEVEL = "operator_level";
	public static final String TAG_CREATED_ON = "created_on";
	public static final String TAG_ITEMS = "items";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG = "MyGroupsActivity";
	private Context mContext;	
	private SharedPreferences sp;
	private ProgressDialog pDialog;
	
	private ListView listView;

	private TextView appTitleBar;
	private LinearLayout retryLayout;
	private ProgressBar footerProgressBar;
	private ProgressBar progressBar;
	private Button retryButton;
	private TextView noResultsTextView;
	private int thisUserId;

	private LinearLayout overflowButtonContainer;
	GroupsListAdapter mAdapter;
	/**
	 * Request codes for startActivityForResult; onActivityResult reloads for either code, so the
	 * values only keep the two launches apart.
	 */
	private static final int EDIT_GROUP_REQUEST = 1;
	private static final int VIEW_GROUP_REQUEST = 2;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_user_profile);

		sp = getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);
		// Falls back to 0 when no user id has been stored.
		thisUserId = sp.getInt("user_id", 0);
		mContext = this;

		overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);

		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
		retryButton = (Button) findViewById(R.id.retryButton);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(R.id.listView);
		
		appTitleBar.setText(R.string.my_groups);
		
		// List, spinner and retry panel all start hidden; LoadGroups.onPreExecute shows the
		// spinner before any data arrives.
		listView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		retryLayout.setVisibility(View.GONE);

		mAdView = (AdView) findViewById(R.id.adView);

		// Create an ad request.
		AdRequest adRequest = Globals.getInstance().buildAdRequest();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);
		overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.getInstance().showCommunityPopup(v, mContext);
			}
		});

		LinearLayout listViewHeader = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.browse_groups_activity_header, null);

		configureHeader(listViewHeader);

		// The header is added before setAdapter, which older platform versions require, and is
		// passed as not selectable so taps on it don't reach the item-click listener.
		listView.addHeaderView(listViewHeader, null, false);

		LinearLayout footerLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.community_page_footer, null);
		noResultsTextView = (TextView) footerLayout.findViewById(R.id.noResultsTextView);
		noResultsTextView.setVisibility(View.GONE);
		
		// The footer holds the empty-list message, so it is visible inside the list rather than
		// replacing it.
		listView.addFooterView(footerLayout, null, false);

		mAdapter = new GroupsListAdapter(this);

		// The task starts before setAdapter, but onPostExecute runs on the main thread only after
		// onCreate returns, so the adapter is attached by the time items are added.
		LoadGroups task = new LoadGroups(mAdapter);
		task.execute(thisUserId);
		listView.setAdapter(mAdapter);

	}

	/**
	 * The header layout also serves the browse screen, so this switches it into "my groups" mode:
	 * my-groups underline shown, new-group button shown, city and location-filter controls
	 * removed.
	 */
	private void configureHeader(LinearLayout header) {

		// If its an Activity to show the user's groups, hide the button
		LinearLayout findGroupsLayout = (LinearLayout) header.findViewById(R.id.findGroupsLinearLayout);
		View findGroupsUnderLine = header.findViewById(R.id.findGroupsUnderline);
		View myGroupsUnderLine = header.findViewById(R.id.myGroupsUnderline);
		Button groupsInYourCityButton = (Button) header.findViewById(R.id.groupsInYourCityButton);
		Button newGroupButton = (Button) header.findViewById(R.id.newGroupButton);
		LinearLayout groupsInYourCityLayout = (LinearLayout) header.findViewById(R.id.groupsInYourCityLinearLayout);
		LinearLayout locationFilterInfoLayout = (LinearLayout) header.findViewById(R.id.locationFilterInfoLinearLayout);
		findGroupsUnderLine.setVisibility(View.INVISIBLE);
		myGroupsUnderLine.setVisibility(View.VISIBLE);
		newGroupButton.setVisibility(View.VISIBLE);
		groupsInYourCityButton.setVisibility(View.GONE);
		groupsInYourCityLayout.setVisibility(View.GONE);
		locationFilterInfoLayout.setVisibility(View.GONE);
		
		findGroupsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, BrowseGroupsActivity.class);
				mContext.startActivity(intent);
				// Finishing here swaps screens instead of stacking this one under the browse
				// screen.
				finish();
			}

		});
		
		newGroupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent startEditGroupActIntent = new Intent(
						MyGroupsActivity.this, EditGroupActivity.class);
				// Starting for a result means coming back from the editor triggers
				// onActivityResult and a reload.
				startActivityForResult(startEditGroupActIntent,
						EDIT_GROUP_REQUEST);

			}
		});

	}

	// Reload the groups whenever a started activity returns
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
			// Reloads whatever the requestCode or resultCode, so a cancelled edit also refetches
			// the list.
			LoadGroups task = new LoadGroups(mAdapter);
			task.execute(thisUserId);
		}

		/**
		 * Hides list, spinner and empty message so only the retry panel shows; each call sets a
		 * fresh listener that starts a new LoadGroups with the same adapter.
		 */
		public void showRetry() {
			retryLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			noResultsTextView.setVisibility(View.GONE);
			retryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LoadGroups task = new LoadGroups(mAdapter);
					task.execute(thisUserId);
				}

			});
		}

		/**
		 * Result is the server's success code, or 0 when the request or parsing throws;
		 * onPostExecute branches on that number.
		 */
		private class LoadGroups extends AsyncTask<Integer, Void, Integer> {

			/**
			 * Filled only on the background thread and read only in onPostExecute, after
			 * doInBackground has finished.
			 */
			ArrayList<HashMap<String, String>> mItemsList = new ArrayList<HashMap<String, String>>();
			GroupsListAdapter adapter;

			public LoadGroups(GroupsListAdapter adapter) {
				this.adapter = adapter;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				retryLayout.setVisibility(View.GONE);
				noResultsTextView.setVisibility(View.GONE);
			}

			@Override
			protected Integer doInBackground(Integer... params) {
				// Credentials come from the login preferences, so every request carries the stored
				// id and password along with the app version and the device time zone id.
				int credentials_id = sp.getInt("user_id", 0);
				// Building Parameters
				List<NameValuePair> args = new ArrayList<NameValuePair>();
				args.add(new BasicNameValuePair("credentials_id", ""
						+ credentials_id));
				args.add(new BasicNameValuePair("credentials_key", sp.getString(
						"user_password", "")));
				args.add(new BasicNameValuePair("version",
						getString(R.string.app_version)));
				args.add(new BasicNameValuePair("client_time_zone", TimeZone
						.getDefault().getID()));

				int success = 0;
				JSONObject jsonResponse = null;
				Log.d("request!", "starting");

				try {
					jsonResponse = jsonParser.makeHttpRequest(
							Globals.GROUPS_URL, "POST", args);

					Log.d("Loading items...", jsonResponse.toString());					
					// A missing success field throws, which lands in the catch below and yields 0,
					// i.e. the retry panel.
					success = jsonResponse.getInt(TAG_SUCCESS);

					// getJSONArray throws rather than returning null when the field is absent, so
					// a response without items also ends up returning 0.
					if (jsonResponse.getJSONArray(TAG_ITEMS) != null) {
						JSONArray items = jsonResponse.getJSONArray(TAG_ITEMS);						
						// Every field is required; one missing or mistyped field in any item
						// throws, discards the whole load and shows retry.
						for (int i = 0; i < items.length(); i++) {						
							JSONObject item = items.getJSONObject(i);
							int membership_id = item.getInt(TAG_MEMBERSHIP_ID);
							int group_id = item.getInt(TAG_GROUP_ID);
							int operator_level = item.getInt(TAG_OPERATOR_LEVEL);
							String group_name = item.getString(TAG_GROUP_NAME);
							int members = item.getInt(TAG_MEMBERS);
							String group_photo_url = item.getString(TAG_GROUP_PHOTO_URL);
							String created_on = item.getString(TAG_CREATED_ON);
							String is_banned = item.getString(TAG_IS_BANNED);						
														
							// Numbers are stored as strings so every field fits one
							// HashMap<String, String>; readers such as the click listener parse
							// them back.
							HashMap<String, String> constructedItem = new HashMap<String, String>();
							constructedItem.put(TAG_MEMBERSHIP_ID, ""
									+ membership_id);
							constructedItem.put(TAG_GROUP_ID, ""
									+ group_id);
							constructedItem
									.put(TAG_OPERATOR_LEVEL, "" + operator_level);
							constructedItem
									.put(TAG_IS_BANNED, is_banned);
							constructedItem.put(TAG_GROUP_NAME, group_name);
							constructedItem
									.put(TAG_MEMBERS, "" + members);
							constructedItem
									.put(TAG_GROUP_PHOTO_URL, group_photo_url);
							constructedItem.put(TAG_CREATED_ON, "" + created_on);
							
							mItemsList.add(constructedItem);
						}

					}
					// The success code is returned even when it isn't 1, letting onPostExecute
					// handle forced updates and bad credentials.
					return success;
				} catch (JSONException e) {
					e.printStackTrace();
					return 0;
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}

			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				switch (result) {
				case 1:

					// Everything into the listview
					listView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					retryLayout.setVisibility(View.GONE);

					// Clearing first means a reload replaces the rows instead of appending
					// duplicates.
					adapter.clear();

					// With no items the list stays visible, so the header buttons can still be
					// used while the footer shows the "not a member" text.
					if (mItemsList.isEmpty()) {
						noResultsTextView.setText(R.string.you_aren_t_a_member_of_any_groups_);
						noResultsTextView.setVisibility(View.VISIBLE);
					} else {
						noResultsTextView.setVisibility(View.GONE);

						for (HashMap<String, String> u : mItemsList) {
							adapter.add(u);
						}
						// The click listener is attached only when there are rows to tap.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {										
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// position counts the header view, so step back one
								
								HashMap<String, String> thisListItem = (HashMap<String, String>) adapter.getItem(position-1);
								// Example: with the one header, tapping position 3 reads adapter
								// item 2, parses its group_id string and opens GroupActivity with
								// that id.
								int group_id = Integer.parseInt(thisListItem.get(TAG_GROUP_ID));

								Intent viewGroupIntent = new Intent(
										MyGroupsActivity.this, GroupActivity.class);
								viewGroupIntent.putExtra(TAG_GROUP_ID, group_id);					
								startActivityForResult(viewGroupIntent,
										VIEW_GROUP_REQUEST);
								
								
							}

						});
						// Returning true consumes the long press, so it does nothing and no normal
						// click follows.
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
									{

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {


						return true;
					}});				
						}

					break;
				// 666 and 66 are server codes for an outdated client and rejected credentials;
				// both are handed to Globals.
				case 666:
					Globals.getInstance().forceUpdate(mContext);
					break;

				case 66:
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;

				case 0:
					showRetry();
					break;

				// Any other code is treated like a failure and offers retry.
				default:
					showRetry();
					break;
				}
			}
		}
		
		/**
		 * Posts a new group name with the stored credentials; group_id stays 0 unless the server
		 * answers with code 1.
		 */
		class CreateGroup extends AsyncTask<String, String, Integer> {
			int group_id = 0;

					
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog can't be cancelled, so the user waits until onPostExecute dismisses
				// it.
				pDialog = new ProgressDialog(MyGroupsActivity.this);			
				pDialog.setMessage(getString(R.string.creating_group_));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			/**
			 * Create new group
			 * */
			@Override
			protected Integer doInBackground(String... group_name) {
				// Only the first string argument is used as the name, after conversion by
				// Globals.toUTF8.
				String name = Globals.getInstance().toUTF8(group_name[0]);
				SharedPreferences sp = getSharedPreferences(
						"UserLoginPrefsFile", Context.MODE_PRIVATE);
				int success = 0;

				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("group_name", name));
				params.add(new BasicNameValuePair("credentials_id", ""
						+ sp.getInt("user_id", 0)));	
				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "")));
				params.add(new BasicNameValuePair("version",
						getString(R.string.app_version)));
				params.add(new BasicNameValuePair("client_time_zone", TimeZone
						.getDefault().getID()));
				
		
				JSONObject json = null;
				Log.d("request!", "starting");

				try {
					json = jsonParser.makeHttpRequest(
							Globals.CREATE_GROUP_URL, "POST",
							params);
					Log.d("Create group attempt", json.toString());

					int responseCode = json.getInt(TAG_SUCCESS);

					if (responseCode == 1) {
						Log.d("Group Created!", json.toString());
						group_id = json.getInt(TAG_GROUP_ID);

					}
					// Any exception skips this assignment, so success stays 0 and the
					// network-problem dialog is shown.
					success = responseCode;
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

				// dismiss the dialog once done
				pDialog.dismiss();

				switch (result) {
				// On success the new group opens in the editor under EDIT_GROUP_REQUEST, so
				// returning from it reloads the list.
				case 1:
								
					Intent viewGroupIntent = new Intent(
							MyGroupsActivity.this, EditGroupActivity.class);
					viewGroupIntent.putExtra("group_id", group_id);					
					startActivityForResult(viewGroupIntent,
							EDIT_GROUP_REQUEST);					

					break;
				// Code 3 means the server rejected the name as already taken.
				case 3:
					Globals.getInstance().showInformationDialog(
							MyGroupsActivity.this, getString(R.string.sorry_),
							getString(R.string.group_name_is_already_in_use));
					break;

				case 666:
					Globals.getInstance().forceUpdate(mContext);
					break;

				case 66:
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;

				case 0:

					Globals.getInstance().showInformationDialog(
							MyGroupsActivity.this,
							getString(R.string.oops_),
							getString(R.string.there_was_a_network_problem_please_try_again_));
					break;

				default:
					Globals.getInstance().showInformationDialog(
							MyGroupsActivity.this,
							getString(R.string.oops_),
							getString(R.string.there_was_a_network_problem_please_try_again_));
					break;
				}

			}
		}

		@Override
		public void onFinishSaveListsTask() {
			try {
				Intent intent = new Intent(mContext,
						LauncherPagerActivity.class);
				intent.putExtra("goto", 4);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				Globals mGlobals = Globals.getInstance();
				if (mGlobals != null) {
					mGlobals.showInformationDialog(mContext,
							getString(R.string.critical_error),
							getString(R.string.please_restart_the_app_));
				}
			}
		}

		/** Called to save Activity state to a Bundle on stop **/
		@Override
		protected void onSaveInstanceState(Bundle savedInstanceState) {
			// Save your own states here
			Globals.getInstance().putListsOutstate(this);

			// Always call the superclass to save the
			// View hierarchy states
			super.onSaveInstanceState(savedInstanceState);
		}

		/**
		 * Restores the global lists from saved state and clears the killed flag so a later screen
		 * won't restore them a second time.
		 */
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			// Here is where you restore your own objects
			Globals.getInstance().getListsOutstate(this);

			// Reset state of the activity_that_was_killed boolean
			SharedPreferences activityResults = getSharedPreferences(
					"ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = activityResults.edit();
			editor.putBoolean("activity_that_was_killed", false);
			editor.commit();

			// Always call the superclass so it can restore the View hierarchy
			super.onRestoreInstanceState(savedInstanceState);
		}
		
		@Override
		protected void onResume() {
			// The ad is hidden when Globals reports no connection, so no empty ad space is shown.
			if(Globals.getInstance().isConnected(mContext)) {
				
				mAdView.setVisibility(View.VISIBLE);
			}					
			else {
				
				mAdView.setVisibility(View.GONE);				
			}
			super.onResume();
			mAdView.resume();
		}

		@Override
		protected void onPause() {
			// The ad is paused before and destroyed alongside the activity's own lifecycle steps,
			// keeping it from running while the screen is not shown.
			mAdView.pause();
			super.onPause();
		}

		@Override
		protected void onDestroy() {
			mAdView.destroy();
			super.onDestroy();
		}

	}
