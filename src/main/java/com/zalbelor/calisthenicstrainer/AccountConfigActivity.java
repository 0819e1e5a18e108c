/*
 * Account screen for a logged-in user. onCreate first checks for a stored user_id and, when there
 * is none, sends the user to the launcher and stops. Otherwise each button starts one of two
 * AsyncTasks that post to the server with the credentials built by Globals. UpdateAccount changes
 * a single field, and AccountCall logs out or deletes the account. Both tasks share jsonParser,
 * the pDialog progress dialog and the "UserLoginPrefsFile" preferences in sp. Each task turns the
 * server's "success" number into a toast, a dialog or a Globals handler.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * "My account" (Settings): changes the username, e-mail and password, opens the cloud backup,
 * logs out and deletes the account. UserLoginPrefsFile follows every change: the password is the
 * credentials key of every later call, and the name is shown as "Logged in as".
 */
public class AccountConfigActivity extends Activity implements SaveListsTask.SaveListsTaskListener {

	/**
	 * Key of the result number in every reply. The three ints choose which field an UpdateAccount
	 * sends.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final int USERNAME = 1, EMAIL = 2, PASSWORD = 3;

	/**
	 * One parser is shared by every task this screen starts.
	 */
	JSONParser jsonParser = new JSONParser();

	private Context mContext;
	private SharedPreferences sp;
	/**
	 * Replaced on each showProgress call, so a task's onPostExecute dismisses the dialog opened
	 * most recently.
	 */
	private ProgressDialog pDialog;
	private TextView loggedInAsTextView;
	private EditText usernameEditText;
	private EditText emailEditText;
	private EditText oldPasswordEditText;
	private EditText newPasswordEditText;

	/** Set once delete_account.php succeeded, so the launcher thanks the user. */
	private boolean accountDeleted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account_config);
		mContext = this;
		sp = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);

		// Not logged in: log in first, then the network page brings the user back here.
		if (sp.getInt("user_id", 0) == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.please_log_in), Toast.LENGTH_LONG).show();
			// The class goes into the "redirect" bundle as a Serializable, telling the launcher
			// which screen to reopen. "goto" 4 picks the launcher page.
			Bundle bundle = new Bundle();
			bundle.putSerializable("activity", AccountConfigActivity.class);
			Intent intent = new Intent(mContext, LauncherPagerActivity.class);
			intent.putExtra("redirect", bundle);
			intent.putExtra("goto", 4);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// finish and return stop the rest of onCreate, which would otherwise look up views and
			// wire listeners for a screen that is being left.
			finish();
			return;
		}

		((TextView) findViewById(R.id.appTitleBar)).setText(R.string.my_account);
		loggedInAsTextView = (TextView) findViewById(R.id.loggedInAsTextView);
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		oldPasswordEditText = (EditText) findViewById(R.id.oldPasswordEditText);
		newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
		showLoggedInAs();

		findViewById(R.id.backImageViewContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.changeUsernameButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Username and e-mail are checked after trimming, so text made only of spaces is
				// never sent.
				if (!usernameEditText.getText().toString().trim().isEmpty())
					new UpdateAccount(USERNAME).execute();
			}
		});

		findViewById(R.id.changeEmailButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!emailEditText.getText().toString().trim().isEmpty())
					new UpdateAccount(EMAIL).execute();
			}
		});

		findViewById(R.id.changePasswordButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new password is checked untrimmed, so spaces count as characters and are
				// sent as typed.
				if (!newPasswordEditText.getText().toString().isEmpty())
					new UpdateAccount(PASSWORD).execute();
			}
		});

		findViewById(R.id.cloudBackupLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, CloudBackupActivity.class));
			}
		});

		findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AccountCall(Globals.LOGOUT_URL).execute();
			}
		});

		findViewById(R.id.deleteAccountButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.delete_account_)
						.setMessage(R.string.your_account_will_be_removed_)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new AccountCall(Globals.DELETE_ACCOUNT_URL).execute();
							}
						})
						.show();
			}
		});
	}

	private void showLoggedInAs() {
		// Falls back to "" when no name is stored, giving just the prefix and a full stop.
		loggedInAsTextView.setText(getString(R.string.logged_in_as_) + sp.getString("name", "") + ".");
	}

	private void showProgress() {
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(getString(R.string.please_wait_));
		pDialog.setIndeterminate(false);
		// Not cancelable, so the dialog stays up until the task's onPostExecute dismisses it.
		pDialog.setCancelable(false);
		pDialog.show();
	}

	/**
	 * update_username.php, update_email.php or update_password.php: 1 saved, 2 username or e-mail
	 * taken / current password wrong.
	 */
	class UpdateAccount extends AsyncTask<String, String, Integer> {

		int field;
		String value;
		/**
		 * This initializer runs on the UI thread when the task is constructed, so the old password
		 * is read before doInBackground starts.
		 */
		String oldPassword = oldPasswordEditText.getText().toString();

		/**
		 * The edit texts are read here on the UI thread, because doInBackground runs off it.
		 * Username and e-mail are trimmed and passed through toUTF8, while the password is kept
		 * exactly as typed.
		 */
		UpdateAccount(int field) {
			this.field = field;
			if (field == USERNAME)
				value = Globals.getInstance().toUTF8(usernameEditText.getText().toString().trim());
			else if (field == EMAIL)
				value = Globals.getInstance().toUTF8(emailEditText.getText().toString().trim());
			else
				value = newPasswordEditText.getText().toString();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected Integer doInBackground(String... args) {
			try {
				// Starts from the credentials list built by Globals, and the changed field is
				// appended to it.
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				String url;
				if (field == USERNAME) {
					url = Globals.UPDATE_USERNAME_URL;
					params.add(new BasicNameValuePair("username", value));
				} else if (field == EMAIL) {
					url = Globals.UPDATE_EMAIL_URL;
					params.add(new BasicNameValuePair("email", value));
				} else {
					url = Globals.UPDATE_PASSWORD_URL;
					params.add(new BasicNameValuePair("old_password", oldPassword));
					params.add(new BasicNameValuePair("new_password", value));
				}
				JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
				// getInt throws when "success" is missing or not a number; the catch then returns
				// 0, which shows the network error.
				int success = json.getInt(TAG_SUCCESS);
				// The stored password is replaced only after the server accepted it. commit writes
				// synchronously, which is fine because this runs on the background thread.
				if (success == 1 && field == PASSWORD) {
					sp.edit().putString("user_password", value).commit();
				}
				if (success == 1 && field == USERNAME) {
					// The shown name follows the username unless the account has its own name.
					List<NameValuePair> info = new ArrayList<NameValuePair>();
					// A second request, sent with only the user id, reads back the name to show.
					info.add(new BasicNameValuePair("user_id", "" + sp.getInt("user_id", 0)));
					JSONObject user = jsonParser.makeHttpRequest(Globals.GET_USER_INFO_URL, "POST", info);
					sp.edit().putString("name", user.getString("name")).commit();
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
			pDialog.dismiss();
			// 1 saved, 2 rejected, 66 and 666 go to the Globals handlers, and anything else,
			// including 0 from a failure, is a network error.
			switch (result) {
			case 1:
				// On any success all four fields are cleared, not only the one that changed, and
				// the "Logged in as" text is refreshed from prefs.
				usernameEditText.getText().clear();
				emailEditText.getText().clear();
				oldPasswordEditText.getText().clear();
				newPasswordEditText.getText().clear();
				showLoggedInAs();
				Toast.makeText(getApplicationContext(), R.string.changes_saved_, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// Chosen by the field that was sent; for example, PASSWORD with result 2 shows
				// the_current_password_is_wrong_.
				int message = field == USERNAME ? R.string.that_username_is_already_taken_
						: field == EMAIL ? R.string.that_e_mail_is_already_registered_ : R.string.the_current_password_is_wrong_;
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(message));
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

	/**
	 * logout.php (the push token is forgotten; whatever it answers, the user is logged out here)
	 * or delete_account.php. Both end in Globals.logout, whose SaveListsTask calls
	 * onFinishSaveListsTask.
	 */
	class AccountCall extends AsyncTask<String, String, Integer> {

		/**
		 * Serves both as the endpoint and as the switch in onPostExecute between logout and
		 * delete.
		 */
		String url;

		AccountCall(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}

		@Override
		protected Integer doInBackground(String... args) {
			try {
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				SharedPreferences settings = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
				// The push token comes from "settingsPrefs" and is sent as "" when none is stored.
				params.add(new BasicNameValuePair("firebase_token", settings.getString("firebase_token", "")));
				JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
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
			// For logout the server's answer is ignored, so even a failed request leads to the
			// local logout.
			if (url.equals(Globals.LOGOUT_URL)) {
				Globals.getInstance().logout(mContext);
				return;
			}
			switch (result) {
			case 1:
				// Set before logout starts, so onFinishSaveListsTask can pass it to the launcher
				// as "just_deleted_account".
				accountDeleted = true;
				Globals.getInstance().logout(mContext);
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

	/** Back to the network page, now logged out. */
	@Override
	public void onFinishSaveListsTask() {
		Intent intent = new Intent(mContext, LauncherPagerActivity.class);
		intent.putExtra("goto", 4);
		intent.putExtra("just_deleted_account", accountDeleted);
		// CLEAR_TOP together with NEW_TASK brings up the launcher and clears the activities above
		// it in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The lists are saved through Globals before the framework saves this instance's state.
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Globals.getInstance().getListsOutstate(this);
		// After a restore, "activity_that_was_killed" in "ActivtyResultsPrefsFile" is reset to
		// false.
		SharedPreferences.Editor editor = getSharedPreferences("ActivtyResultsPrefsFile", 0).edit();
		editor.putBoolean("activity_that_was_killed", false);
		editor.commit();
		super.onRestoreInstanceState(savedInstanceState);
	}
}
