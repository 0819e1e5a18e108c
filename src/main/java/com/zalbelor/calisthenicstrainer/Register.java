/*
 * Creates a network account from a username, an e-mail and a password, with the e-mail and
 * password fields prefilled from the intent. The button checks that no field is empty, then
 * RegisterUser asks is_username_available.php first and only then posts to register.php. The
 * status it returns chooses a dialog. Only success, once its dialog is confirmed, sets RESULT_OK
 * and finishes.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Creates a network account. The login form hands over what was typed in it (e-mail or username
 * and password). The username is checked first; after register.php the new account must verify
 * its e-mail before login.php lets it in, so the screen says so and returns to its caller.
 */
public class Register extends Activity {

	/**
	 * Key of the status integer in both answers.
	 */
	private static final String TAG_SUCCESS = "success";

	/**
	 * makeHttpRequest returns null on failure, so getInt on the answer throws and the task returns
	 * 0.
	 */
	JSONParser jsonParser = new JSONParser();

	private Context mContext;
	private ProgressDialog pDialog;
	private EditText usernameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		mContext = this;

		TextView appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		LinearLayout backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		Button registerButton = (Button) findViewById(R.id.registerButton);

		appTitleBar.setText(R.string.create_account);
		// Either extra may be absent, in which case the field starts empty.
		emailEditText.setText(getIntent().getStringExtra(CommunityFragment.EMAIL_EDITTEXT_VALUE));
		passwordEditText.setText(getIntent().getStringExtra(CommunityFragment.PASSWORD_EDITTEXT_VALUE));

		backImageViewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Username and e-mail must have something besides spaces. The password is checked
				// untrimmed, so a password of only spaces passes and is sent as typed.
				if (usernameEditText.getText().toString().trim().isEmpty()
						|| emailEditText.getText().toString().trim().isEmpty()
						|| passwordEditText.getText().toString().isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.please_fill_in_all_the_fields_, Toast.LENGTH_SHORT).show();
				} else {
					new RegisterUser().execute();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Globals.getInstance().getListsOutstate(this);
		// Clears the same flag ExerciseHistoryActivity.onCreate reads after a recreation.
		SharedPreferences.Editor editor = getSharedPreferences("ActivtyResultsPrefsFile", 0).edit();
		editor.putBoolean("activity_that_was_killed", false);
		editor.commit();
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Answers 1 created, 2 username taken (is_username_available.php or register.php), 3 e-mail
	 * already registered, 666 update needed, 0 failure.
	 */
	class RegisterUser extends AsyncTask<String, String, Integer> {

		/**
		 * Read on the main thread when the task is built. Username and e-mail are trimmed and
		 * re-encoded with toUTF8, while the password goes as typed and is not passed through
		 * toUTF8.
		 */
		String username = Globals.getInstance().toUTF8(usernameEditText.getText().toString().trim());
		String email = Globals.getInstance().toUTF8(emailEditText.getText().toString().trim());
		String password = passwordEditText.getText().toString();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage(getString(R.string.creating_your_account_));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(String... args) {
			try {
				List<NameValuePair> check = new ArrayList<NameValuePair>();
				check.add(new BasicNameValuePair("username", username));
				JSONObject json = jsonParser.makeHttpRequest(Globals.IS_USERNAME_AVAILABLE_URL, "POST", check);
				// Any status but 1 is shown as a taken username. A failed request throws on the
				// null answer instead and gives 0.
				if (json.getInt(TAG_SUCCESS) != 1) {
					return 2;
				}

				// When no token was ever stored, an empty token is sent.
				SharedPreferences settings = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("password", password));
				// The device language code, such as "en".
				params.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
				params.add(new BasicNameValuePair("firebase_token", settings.getString("firebase_token", "")));
				params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
				json = jsonParser.makeHttpRequest(Globals.REGISTER_URL, "POST", params);
				// register.php's own status goes to the switch unchanged.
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
			case 1:
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.verify_your_email)
						.setMessage(R.string.we_sent_you_a_verification_link_)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								setResult(RESULT_OK);
								finish();
							}
						})
						.show();
				break;
			case 2:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.that_username_is_already_taken_));
				break;
			case 3:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.that_e_mail_is_already_registered_));
				break;
			case 666:
				Globals.getInstance().forceUpdate(mContext);
				break;
			// Covers 0 from a failure and any status the switch doesn't list.
			default:
				Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			}
		}
	}
}
