/*
 * Shows the members of one group, or its banned users when started with the is_banned extra set to
 * 1, in a list loaded from the server by LoadMembersList. Row menus are opened through the
 * GroupMembersListAdapter callbacks showFounderMenu, showSuperOpMenu and showBannedMenu. Each menu
 * choice starts UpdateOps or UpdateBannedStatus, which POST the change with the stored
 * credentials, and a result code of 1 or 4 starts a new LoadMembersList. All three tasks share
 * thisGroupId, the preferences in sp, the mode flag is_banned_list and the single pDialog field,
 * so onCreate must set these before the first load runs. The banned list is this same activity,
 * started for result, so returning from it reloads the members list.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

	/**
	 * Displays group members and banned users
	 */
	public class GroupMembersActivity extends Activity implements GroupMembersListAdapter.GroupMembersListAdapterListener, SaveListsTask.SaveListsTaskListener{

		//Logger
		private static final String TAG = "GroupMembersActivity";

		//HTTP
		private ProgressDialog pDialog;
		/**
		 * A single parser is used by all three task classes, and each calls makeHttpRequest on it
		 * from its background thread.
		 */
		JSONParser jsonParser = new JSONParser();

		/**
		 * Every task reads this key from the server response to choose its onPostExecute branch.
		 */
		private static final String TAG_SUCCESS = "success";
		private static final String TAG_MESSAGE = "message";
		/**
		 * These public keys serve three roles: JSON field names in server responses, keys of the
		 * per-row HashMaps given to the adapter, and Intent extra names (group_id, is_banned and
		 * user_id are passed between activities).
		 */
		public static final String TAG_MEMBERSHIP_ID = "membership_id";
		public static final String TAG_OPERATOR_LEVEL = "operator_level";
		public static final String TAG_THIS_USER_OPERATOR_LEVEL = "this_user_operator_level";
		public static final String TAG_USER_ID = "user_id";
		public static final String TAG_NAME = "name";
		public static final String TAG_PHOTO_URL = "photo_url";
		public static final String TAG_IS_BANNED = "is_banned";
		public static final String TAG_ITEMS = "items";
		public static final String TAG_GROUP_ID = "group_id";

		/**
		 * Request code used when opening the banned list. onActivityResult does not check it; any
		 * returning result reloads the list.
		 */
		private static final int VIEW_BANNED_LIST_REQUEST = 0;

		//GUI
		private TextView appTitleBar, noResultsTextView;
		private ProgressBar progressBar;
		private ListView listView;
		/**
		 * A fresh adapter is built on every successful load, so the row click handler always reads
		 * from the newest one.
		 */
		private GroupMembersListAdapter mAdapter;
		private Button retryButton;

		//Views
		private LinearLayout overflowButtonContainer, retryLayout, bannedListLinearLayout,
		moderatorActivityLinearLayout;

		//Misc
		private AdView mAdView;
		private Context mContext;
		SharedPreferences sp;
		/**
		 * Set only in members mode, where a header row sits at list position 0; the row click
		 * handler subtracts one from the position while this is true.
		 */
		private boolean headerAdded = false;

		//Items
		int is_banned_list = 0;	//False
		int thisUserId;
		/**
		 * Taken from the group_id extra, with 0 if the extra is missing, and sent with every
		 * request.
		 */
		int thisGroupId;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must run before setContentView; Android rejects window features requested after
			// content has been set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_view_user_profile);

			mContext = this;
			//GUI
			listView = (ListView) findViewById(R.id.listView);
			appTitleBar = (TextView) findViewById(R.id.appTitleBar);
			overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);
			retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
			retryButton = (Button) findViewById(R.id.retryButton);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);

			//AdMob
			mAdView = (AdView) findViewById(R.id.adView);
			// The ad request comes from the Globals singleton; visibility is decided later in
			// onResume.
			mAdView.loadAd(Globals.getInstance().buildAdRequest());

			//hide temporarily
			listView.setVisibility(ListView.GONE);
			// All three content states stay hidden until LoadMembersList.onPreExecute shows the
			// progress bar.
			progressBar.setVisibility(ProgressBar.GONE);
			retryLayout.setVisibility(LinearLayout.GONE);

			overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Globals.getInstance().showCommunityPopup(v, mContext);
				}
			});

			// Same preferences file the tasks read credentials_id and credentials_key from at
			// request time, so a later login is picked up by the next request.
			sp = getSharedPreferences("UserLoginPrefsFile", 0);
			thisUserId = sp.getInt(TAG_USER_ID, 0);

			//Get group ID
			Intent intent = getIntent();
			thisGroupId = intent.getIntExtra(TAG_GROUP_ID, 0);

			//Check if user wants to view banned list
			is_banned_list = intent.getIntExtra(TAG_IS_BANNED, 0);
			// Only members mode (0) gets the header with the banned list and moderator activity
			// entries; any other value shows the banned-list title and no header.
			if(is_banned_list == 0){	//False
				appTitleBar.setText(R.string.members_common);
				// Inflated with no parent because addHeaderView attaches it to the list later.
				LinearLayout headerLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.group_members_activity_header, null);
				bannedListLinearLayout = (LinearLayout) headerLinearLayout.findViewById(R.id.bannedListLinearLayout);
				moderatorActivityLinearLayout = (LinearLayout) headerLinearLayout.findViewById(R.id.moderatorActivityLinearLayout);
				//User clicked banned list
				bannedListLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(GroupMembersActivity.this, GroupMembersActivity.class);
						i.putExtra(TAG_GROUP_ID, thisGroupId);
						i.putExtra(TAG_IS_BANNED, 1);
						// Opens this same activity in banned mode, for result, so coming back runs
						// onActivityResult and refreshes the members list.
						startActivityForResult(i, VIEW_BANNED_LIST_REQUEST);
					}
				});
				//User clicked on moderator activity
				moderatorActivityLinearLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mContext, GroupActionsActivity.class);
						i.putExtra(TAG_GROUP_ID, thisGroupId);
						startActivity(i);
					}
				});
				//Add header
				listView.addHeaderView(headerLinearLayout);
				// The header takes list position 0, so every member row is shifted down by one.
				headerAdded = true;	//We need to remember this
			}else{
				//Edit action bar title to view banned users
				appTitleBar.setText(R.string.banned_list);
			}

			//Create footer layout
			LinearLayout footerlayout = (LinearLayout) getLayoutInflater().inflate(R.layout.community_page_footer, null);
			// The footer holds the text view used for the empty-list message, which stays hidden
			// until a load returns no items.
			noResultsTextView = (TextView) footerlayout.findViewById(R.id.noResultsTextView);
			//Hide the no results text view
			noResultsTextView.setVisibility(TextView.GONE);

			//Add footer
			listView.addFooterView(footerlayout, null, false);  //We are not adding items yet, the adapter does not exist

			//Load list
			new LoadMembersList().execute(is_banned_list);
		}

		/**
		 * Any returning activity, whatever its request or result code, triggers a reload in the
		 * current mode.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			//Refresh list
			new LoadMembersList().execute(is_banned_list);
		}

		/**
		 * Clears every content view and shows a dialog whose only button finishes the activity,
		 * leaving a blank screen behind it.
		 */
		public void showItemNotFoudDialog(){
			//Hide current layout, and show error message
			retryLayout.setVisibility(LinearLayout.GONE);
			progressBar.setVisibility(LinearLayout.GONE);
			listView.setVisibility(LinearLayout.GONE);
			noResultsTextView.setVisibility(TextView.GONE);
			//Show dialog
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setTitle(R.string.group_not_found);
			// Not cancelable, so back cannot dismiss it; the user must press OK, which finishes
			// the activity.
			alert.setMessage(R.string.this_group_is_no_longer_in_our_database_).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.create().show();
		}


		/**
		 * The four options are always in a fixed order: operator toggle, moderator toggle, ban,
		 * transfer. The click handler below depends on that order. For example, operator_level 3
		 * lists make operator, take moderator status, ban, transfer; tapping position 0 sends
		 * {membership_id, 2, 0, user_id}.
		 */
		@Override
		public void showFounderMenu(final int membership_id, final int operator_level, final int user_id) {
			Log.d(TAG, "Entered showFounderMenu");
			final ArrayList<String> options = new ArrayList<String>();
			// Levels 2 and 3 get a matching take-status label; any other level is handled as a
			// plain member and offered both promotions.
			switch (operator_level) {
			case 2:
				//User is an operator
				options.add(getString(R.string.take_operator_status));
				options.add(getString(R.string.make_moderator));
				break;
			case 3:
				//User is a moderator
				options.add(getString(R.string.make_operator));
				options.add(getString(R.string.take_moderator_status));
				break;
			default:
				//User is a member
				options.add(getString(R.string.make_operator));
				options.add(getString(R.string.make_moderator));
				break;
			}
			// Ban and transfer are always positions 2 and 3, whatever the current level.
			options.add(getString(R.string.ban));
			options.add(getString(R.string.transfer_foundership));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, options);
			final Dialog dialog = new Dialog(this);
			dialog.setTitle(R.string.founder_options);
			dialog.setContentView(R.layout.dialog_list);
			ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
			dialogListView.setAdapter(adapter);
			dialog.setCancelable(true);
			dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// arg2 is the position in the dialog's own list, which has no header, so it
					// matches the options list index directly.
					switch (arg2) {
					case 0:
						//User selected MAKE/RELINQUISH OPERATOR
						switch (operator_level) {
						case 2:
							//Operator to member
							Integer[] OpsParams0 = {membership_id, 66, 0, user_id};
							new UpdateOps().execute(OpsParams0);
							break;
						case 3:
							//Moderator to operator
							Integer[] OpsParams1 = {membership_id, 2, 0, user_id};
							new UpdateOps().execute(OpsParams1);
							break;
						default:
							//Member to operator
							Integer[] OpsParams2 = {membership_id, 2, 0, user_id};
							new UpdateOps().execute(OpsParams2);
							break;
						}
						break;
					// Position 1 swaps moderator status: an operator is made moderator (3), a
					// moderator is sent 66, any other level is promoted to 3.
					case 1:
						//User selected MAKE/RELINQUISH MODERATOR
						switch (operator_level) {
						case 2:
							//Operator to moderator
							Integer[] ModParams0 = {membership_id, 3, 0, user_id};
							new UpdateOps().execute(ModParams0);
							break;
						case 3:
							//Moderator to member
							Integer[] ModParams1 = {membership_id, 66, 0, user_id};
							new UpdateOps().execute(ModParams1);
							break;
						default:
							//Member to moderator
							Integer[] ModParams2 = {membership_id, 3, 0, user_id};
							new UpdateOps().execute(ModParams2);
							break;
						}
						break;
					// UpdateBannedStatus expects three values: membership_id, the banned flag (1
					// here, 0 for unban) and user_id.
					case 2:
						//User selected BAN
						Integer[] params = {membership_id, 1, user_id};
						//Update banned status
						new UpdateBannedStatus().execute(params);
						break;
					case 3:
						//User selected TRANSFER FOUNDERSHIP
						tansferFounderShip(membership_id, user_id);
						break;
					}
					// The menu closes after any choice; the started task shows its own progress
					// dialog.
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		/**
		 * Offers only two options: position 0 toggles moderator status and position 1 bans. Level
		 * 3 is sent 66 and any other level, including 2, is sent 3.
		 */
		@Override
		public void showSuperOpMenu(final int membership_id, final int operator_level, final int user_id){
			Log.d(TAG, "Entered showSuperOpMenu");
			//Show super op menu
			ArrayList<String> options = new ArrayList<String>();
			switch (operator_level) {
			case 3:
				//User is moderator
				options.add(getString(R.string.take_moderator_status));
				options.add(getString(R.string.ban));
				break;				
			default:
				//User is member
				options.add(getString(R.string.make_moderator));
				options.add(getString(R.string.ban));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, options);
			final Dialog dialog = new Dialog(this);
			dialog.setTitle(R.string.operator_options);
			dialog.setContentView(R.layout.dialog_list);
			ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
			dialogListView.setAdapter(adapter);
			dialog.setCancelable(true);
			dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switch (position) {
					case 0:
						//User selected make/relinquish moderator
						switch (operator_level) {
						case 3:
							//Remove moderator
							Integer[] OpsParams = {membership_id, 66, 0, user_id};
							new UpdateOps().execute(OpsParams);
							break;
						default:
							//Make moderator
							Integer[] ModParams = {membership_id, 3, 0, user_id};
							new UpdateOps().execute(ModParams);
							break;
						}
						break;
					case 1:
						//User selected ban
						Integer[] params = {membership_id, 1, user_id};
						new UpdateBannedStatus().execute(params);
						break;
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		/**
		 * A single unban option; position 0 sends banned flag 0 for the member and reloads on
		 * success.
		 */
		@Override
		public void showBannedMenu(final int membership_id, final int user_id) {
			Log.d(TAG, "Entered showBannedMenu");
			//Show banned menu
			ArrayList<String> options = new ArrayList<String>();
			options.add(getString(R.string.unban));
			ArrayAdapter<String> adapter = new ArrayAdapter<String> (GroupMembersActivity.this, R.layout.simple_list_item_1, options);
			final Dialog dialog = new Dialog(GroupMembersActivity.this);
			// Set before setContentView, as for the activity window.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_list);

			ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
			dialogListView.setAdapter(adapter);
			dialog.setCancelable(true);
			dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
					case 0:
						//User selected unban
						Integer[] params = {membership_id, 0, user_id};
						//Update banned status
						new UpdateBannedStatus().execute(params);
						break;
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		/**
		 * Asks for confirmation; only the positive button acts, sending new_level 1 with the
		 * relinquish flag 1, which makes UpdateOps add the relinquish parameter. Cancel uses a
		 * null listener, so it just closes the dialog.
		 */
		private void tansferFounderShip(final int membership_id, final int user_id){
			//Confirm to transfer foundership
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.relinquish_foundership_);
			alert.setMessage(R.string.each_group_can_have_only_one_founder_you_are_about_to_relinquish_founderhsip_of_this_group_continue_);
			alert.setNegativeButton(R.string.cancel, null);
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Transfer founderhip
					Integer[] params = {membership_id, 1, 1, user_id};
					new UpdateOps().execute(params);
				}
			});
			alert.show();
		}

		/**
		 * Shows only the retry layout. The click listener is set again on every call, replacing
		 * the last one, and reloads in the current mode.
		 */
		public void showRetry(){
			retryLayout.setVisibility(LinearLayout.VISIBLE);
			progressBar.setVisibility(ProgressBar.GONE);
			listView.setVisibility(ListView.GONE);
			noResultsTextView.setVisibility(TextView.GONE);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new LoadMembersList().execute(is_banned_list);
				}
			});
		}

		/**
		 * Callback from SaveListsTask. It opens LauncherPagerActivity with the goto extra 4 and
		 * clears the activities above it. If that throws, a critical-error dialog is shown, but
		 * only when the Globals instance exists.
		 */
		@Override
		public void onFinishSaveListsTask() {
			//Lists have been saved, start LauncherPagerActivity
			try {
				//All lists saved sucessfully
				Intent mainPage = new Intent(mContext,LauncherPagerActivity.class);
				mainPage.putExtra("goto", 4);
				mainPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainPage);
			}catch (Exception e) {
				Globals g = Globals.getInstance();
				if(g != null)
					g.showInformationDialog(mContext, getString(R.string.critical_error), getString(R.string.please_restart_the_app_));
			}
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// The lists are saved through Globals before the superclass saves its own state.
			Globals globals = Globals.getInstance();
			globals.putListsOutstate(this);
			super.onSaveInstanceState(outState);
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			//Refresh our lists in case it was destroyed in the background
			Globals globals = Globals.getInstance();
			// Restores the lists held by Globals, then writes false to activity_that_was_killed.
			// commit writes synchronously, so the flag is stored before restoration goes on.
			globals.getListsOutstate(this);
			SharedPreferences prefs = getSharedPreferences("ActivtyResultsPrefsFile", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("activity_that_was_killed", false);   //Consumer is here & list restored
			editor.commit();
			super.onRestoreInstanceState(savedInstanceState);
		}

		@Override
		protected void onResume() {
			// Ads are shown only while connected, checked again on each resume; the AdView's
			// lifecycle calls follow the activity's.
			if(Globals.getInstance().isConnected(mContext))
				mAdView.setVisibility(AdView.VISIBLE);
			else
				mAdView.setVisibility(AdView.GONE);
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
			// The AdView is destroyed before the activity so it releases its resources.
			mAdView.destroy();
			super.onDestroy();
		}

		/**
		 * Updates a member's banned status
		 */
		class UpdateBannedStatus extends AsyncTask<Integer, String, Integer> {
			/**
			 * Filled from the execute arguments in doInBackground.
			 */
			int membership_id , user_id, banned;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// pDialog is one field shared by both update tasks. Each creates a new dialog here
				// and dismisses it in onPostExecute. It cannot be cancelled, so the screen is
				// blocked until the request ends.
				pDialog = new ProgressDialog(GroupMembersActivity.this);
				pDialog.setMessage(GroupMembersActivity.this.getString(R.string.updating_status_));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected Integer doInBackground(Integer... args) {
				// Stays 0 if the request or parsing throws, and onPostExecute treats 0 as a
				// network problem.
				Integer success = 0;
				membership_id = args[0];
				banned = args[1];
				user_id = args[2];
				try {
					// Building Parameters
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// Prefixing "" turns the int into the string value the form parameter needs.
					params.add(new BasicNameValuePair(TAG_MEMBERSHIP_ID, "" + membership_id));
					params.add(new BasicNameValuePair(TAG_IS_BANNED, "" + banned));
					params.add(new BasicNameValuePair("affected", "" + user_id));
					params.add(new BasicNameValuePair("group_id", "" + thisGroupId));
					//Pass in our credentials
					params.add(new BasicNameValuePair("credentials_id", "" + sp.getInt("user_id", 0) ));
					params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "") ));
					//Add App Version
					params.add(new BasicNameValuePair("version", getString(R.string.app_version) ));
					//Pass in client's time zone
					params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

					Log.d("request!", "starting");
					// POSTs the form parameters to the ban endpoint held in Globals and gets back
					// a parsed JSON object.
					JSONObject json = jsonParser.makeHttpRequest(Globals.UPDATE_BANNED_URL,
							"POST", params);

					// full json response
					Log.d("Update ops attempt", json.toString());
					// json success element
					success = json.getInt(TAG_SUCCESS);
				}catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e){
					e.printStackTrace();
				}
				return success;
			}

			protected void onPostExecute(Integer success) {
				super.onPostExecute(success);
				pDialog.dismiss();
				// Codes 1 and 4 both reload, so the list shows the server's state even when the
				// change was refused. Code 3 clears the screen and shows the not-found dialog,
				// which finishes the activity.
				switch (success) {
				case 0:
					//Success = 0, Networking issue
					Globals.getInstance().showInformationDialog(mContext,getString(R.string.oops_) ,getString(R.string.there_was_a_network_problem_please_try_again_));
					break;
				case 4:
					//Success = 4, users don't have the previliges to ban other users
					Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
					new LoadMembersList().execute(is_banned_list);
					break;
				case 1:
					//Success = 1, reload list
					new LoadMembersList().execute(is_banned_list);
					break;
				case 3:
					//Success = 3, Item no longer exists in DB
					retryLayout.setVisibility(LinearLayout.GONE);
					progressBar.setVisibility(ProgressBar.GONE);
					listView.setVisibility(ListView.GONE);
					noResultsTextView.setVisibility(TextView.GONE);
					showItemNotFoudDialog();
					break;
				case 666:
					//Success = 666, App are outdated
					Globals.getInstance().forceUpdate(GroupMembersActivity.this);
					break;
				case 66:
					//Success = 66, invalid credentials
					Globals.getInstance().handleInavlidCredentials(GroupMembersActivity.this);
					break;
				default:
					//Success = x, problem with uploading data
					Globals.getInstance().showInformationDialog(mContext,getString(R.string.oops_) ,getString(R.string.there_was_a_problem_please_try_again_));
					break;
				}
			}
		}

		/**
		 * Updates a member's operator level
		 */
		class UpdateOps extends AsyncTask<Integer, String, Integer> {
			/**
			 * relinquish is 1 only on the transfer-foundership path; every menu path sends 0.
			 */
			int membership_id , user_id, new_level, relinquish;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(GroupMembersActivity.this);
				pDialog.setMessage(GroupMembersActivity.this.getString(R.string.updating_status_));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected Integer doInBackground(Integer... args) {
				Integer success = 0;
				membership_id = args[0];
				new_level = args[1];
				relinquish = args[2];
				user_id = args[3];
				Log.d(TAG, "membership_id: " + membership_id);
				Log.d(TAG, "new_level: " + new_level);
				Log.d(TAG, "bool_reqlinquish: " + relinquish);
				try {
					// Building Parameters
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair(TAG_MEMBERSHIP_ID, "" + membership_id));
					params.add(new BasicNameValuePair("new_level", "" + new_level));
					params.add(new BasicNameValuePair("group_id", "" + thisGroupId));
					params.add(new BasicNameValuePair("affected", "" + user_id));
					// The relinquish parameter is sent only when the flag is 1, so ordinary level
					// changes omit it entirely.
					if (relinquish == 1) {
						params.add(new BasicNameValuePair("relinquish", "" + relinquish));
					}
					//Pass in our credentials
					params.add(new BasicNameValuePair("credentials_id", "" + sp.getInt("user_id", 0) ));
					params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "") ));
					//Add App Version
					params.add(new BasicNameValuePair("version", getString(R.string.app_version) ));
					//Pass in client's time zone
					params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

					Log.d("request!", "starting");
					JSONObject json = jsonParser.makeHttpRequest(Globals.UPDATE_OPS_URL,
							"POST", params);

					// full json response
					Log.d("Update ops attempt", json.toString());
					// json success element
					success = json.getInt(TAG_SUCCESS);
				}catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e){
					e.printStackTrace();
				}
				return success;
			}

			protected void onPostExecute(Integer success) {
				super.onPostExecute(success);
				pDialog.dismiss();
				switch (success) {
				case 0:
					//Success = 0, Networking issue
					Globals.getInstance().showInformationDialog(mContext,getString(R.string.oops_) ,getString(R.string.there_was_a_network_problem_please_try_again_));
					break;
				case 4:
					//Success = 4, users don't have the previliges to update ops
					Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
					new LoadMembersList().execute(is_banned_list);
					break;
				case 1:
					//Success = 1, reload list
					new LoadMembersList().execute(is_banned_list);
					break;
				case 3:
					//Success = 3, Item no longer exists in DB
					retryLayout.setVisibility(LinearLayout.GONE);
					progressBar.setVisibility(ProgressBar.GONE);
					listView.setVisibility(ListView.GONE);
					noResultsTextView.setVisibility(TextView.GONE);
					showItemNotFoudDialog();
					break;
				case 666:
					//Success = 666, App are outdated
					Globals.getInstance().forceUpdate(GroupMembersActivity.this);
					break;
				case 66:
					//Success = 66, invalid credentials
					Globals.getInstance().handleInavlidCredentials(GroupMembersActivity.this);
					break;
				default:
					//Success = x, problem with uploading data
					Globals.getInstance().showInformationDialog(mContext,getString(R.string.oops_) ,getString(R.string.there_was_a_problem_please_try_again_));
					break;
				}
			}
		}

		/**
		 * Loads members in group
		 */
		private class LoadMembersList extends AsyncTask<Integer, Void, Integer>{
			/**
			 * Starts at 1 and keeps that value if the request fails before the field is read. It
			 * is handed to the adapter constructor on success.
			 */
			int this_user_operator_level = 1;
			ArrayList<HashMap<String, String>> mItemsList;
			protected void onPreExecute() {
				super.onPreExecute();
				// A new list for each run, so a reload never adds rows on top of old ones.
				mItemsList = new ArrayList<HashMap<String,String>>();
				listView.setVisibility(ListView.GONE);
				progressBar.setVisibility(ProgressBar.VISIBLE);
				retryLayout.setVisibility(LinearLayout.GONE);
			}
			@Override
			protected Integer doInBackground(Integer... args) {
				Integer success = 0;
				// This local copy shadows the activity field; the mode comes in as the execute
				// argument.
				int is_banned_list = args[0];
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(TAG_GROUP_ID, "" + thisGroupId)); //Passing in group ID
				// Tells the server which list to return: 0 for members, 1 for banned users.
				params.add(new BasicNameValuePair("banned_list", "" + is_banned_list));
				params.add(new BasicNameValuePair("credentials_id", "" + sp.getInt("user_id", 0) ));
				params.add(new BasicNameValuePair("credentials_key", sp.getString("user_password", "") ));
				//Add App Version
				params.add(new BasicNameValuePair("version", GroupMembersActivity.this.getString(R.string.app_version) ));
				//Pass in client's time zone
				params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
				Log.d("request!", "starting");
				JSONObject json;
				try {
					json = jsonParser.makeHttpRequest(Globals.MEMBERS_BY_GROUP_URL,
							"POST", params);
					// full json response
					Log.d("Loading items...", json.toString());
					// Read before success, so a response without this key throws JSONException and
					// the whole load ends as 0, showing retry.
					this_user_operator_level = json.getInt(TAG_THIS_USER_OPERATOR_LEVEL);
					Log.d(TAG, "this_user_operator_level: " + this_user_operator_level);
					// json success tag
					success = json.getInt(TAG_SUCCESS);
					// With org.json, a missing items key throws JSONException rather than
					// returning null, and that also ends the load as 0.
					if (json.getJSONArray(TAG_ITEMS) != null){
						// Getting Array of members
						JSONArray items = json.getJSONArray(TAG_ITEMS);
						// looping through All Items
						for (int i = 0; i < items.length(); i++) {

							JSONObject c = items.getJSONObject(i);
							// Storing each json item in variable
							int membership_id = c.getInt(TAG_MEMBERSHIP_ID);
							int operator_level = c.getInt(TAG_OPERATOR_LEVEL);
							int user_id = c.getInt(TAG_USER_ID);
							String name = c.getString(TAG_NAME);
							String photo_url = c.getString(TAG_PHOTO_URL);
							String is_banned = c.getString(TAG_IS_BANNED);
							//Populate our items list
							HashMap<String,String> map = new HashMap<String,String>();
							map.put(TAG_MEMBERSHIP_ID, ""+membership_id);
							map.put(TAG_OPERATOR_LEVEL, ""+operator_level);
							map.put(TAG_USER_ID, ""+user_id);
							map.put(TAG_NAME, name);
							map.put(TAG_PHOTO_URL, photo_url);
							map.put(TAG_IS_BANNED, is_banned);
							mItemsList.add(map);
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
					// Any exception forces 0, even after success was read as 1, so a half-parsed
					// list is never shown.
					success = 0;
				}catch (Exception e){
					e.printStackTrace();
					success = 0;
				}
				return success;
			}
			@Override
			protected void onPostExecute(Integer success) {
				super.onPostExecute(success);
				// Codes 0 and any value without its own case show the retry layout.
				switch (success) {
				case 0:
					//Show Retry button
					showRetry();
					break;
				case 1:
					//Group found and user is a member
					mAdapter = new GroupMembersListAdapter(GroupMembersActivity.this, this_user_operator_level);

					//List found successfully, set adapter to ListView
					listView.setAdapter(mAdapter);
					// An empty result still shows the list, with its header in members mode, plus
					// the no-members footer text.
					if(mItemsList.isEmpty()){
						mAdapter.clear();
						noResultsTextView.setText(R.string.no_members);
						noResultsTextView.setVisibility(TextView.VISIBLE);
					}else{
						//List is not empty, populate it with data
						noResultsTextView.setVisibility(TextView.GONE); //Hide no results text view
						for(HashMap<String,String> item: mItemsList)
							mAdapter.add(item); //Add the items to the adapter, causes the list to populate
						// Setting items onclick listener
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// With the header present, the first member is at position 1 and
								// becomes index 0. In banned mode there is no header, and the
								// position is used as it is.
								if(headerAdded) position--;	//Account for header                        
								HashMap<String, String> clickedItem = (HashMap<String, String>) mAdapter.getItem(position);
								Intent i = new Intent(mContext, ViewUserProfileActivity.class);
								//We need to pass in the user id of the item we clicked
								i.putExtra(TAG_USER_ID, Integer.parseInt(clickedItem.get(TAG_USER_ID)));
								startActivity(i);
							}
						});
						// Returning true consumes the long press, so it never counts as a normal
						// click. This listener is set only when the list is not empty.
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> adapterView,
									View view, int position, long id) {
								//Consume long presses
								return true;
							}
						});
					}
					// Reached for both empty and filled results, replacing the progress bar with
					// the list.
					listView.setVisibility(ListView.VISIBLE);
					progressBar.setVisibility(ProgressBar.GONE);
					retryLayout.setVisibility(LinearLayout.GONE);

					break;
				case 666:
					//Success = 666, App are outdated
					Globals.getInstance().forceUpdate(GroupMembersActivity.this);
					break;
				case 66:
					//Success = 66, invalid credentials
					Globals.getInstance().handleInavlidCredentials(GroupMembersActivity.this);
					break;
				default:
					//Something went wrong, show retry button
					showRetry();
					break;
				}
			}
		}
}
