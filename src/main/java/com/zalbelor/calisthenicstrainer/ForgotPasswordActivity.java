/*
 * Runs one screen in one of two modes chosen by the MODE extra: password recovery or resending the
 * verification e-mail. The mode sets the title, the explanation text and the button label, and it
 * is read again on click to pick the task. Each task shows a progress dialog that cannot be
 * cancelled, posts the trimmed e-mail to the server, and reads the integer "success" field. It
 * then dismisses the dialog and shows a result dialog. Any other mode value keeps the layout's
 * texts, and the button does nothing for a non-empty e-mail.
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
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {

	/**
	 * One parser shared by both tasks of this activity.
	 */
	JSONParser jsonParser = new JSONParser();

	static final String HOST = "email-smtp.us-west-2.amazonaws.com";
	static final int PORT = 587;

	/**
	 * Kept as a field so onDestroy can dismiss whichever task's dialog is showing.
	 */
	private ProgressDialog mDialog;
	private Context mContext;
	private EditText emailEditText;
	private Toast mToast;

	private static final String TAG_SUCCESS = "success";

	private static final String TAG = "ForgotPasswordActivity";

	public static final String MODE = "mode";

	/**
	 * Values expected in the MODE extra; 0, the default when it is absent, matches neither.
	 */
	public static final int FORGOT_PASSWORD = 1;
	public static final int RESEND_VERIFICATION = 2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forgot_password);

		mContext = this;
		mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

		emailEditText = (EditText)findViewById(R.id.emailEditText);

		TextView appTextView = (TextView)findViewById(R.id.appTitleBar);
		TextView contextTextView = (TextView)findViewById(R.id.textView);
		LinearLayout backImageViewContainer = (LinearLayout)findViewById(R.id.backImageViewContainer);
		Button actionButton = (Button)findViewById(R.id.resetPasswordButton);

		Intent intent = getIntent();

		int mode = intent.getIntExtra(MODE, 0);

		switch (mode) {
		case FORGOT_PASSWORD:
			appTextView.setText(getString(R.string.account_recovery));
			contextTextView.setText(getString(R.string.to_reset_your_password_));
			actionButton.setText(getString(R.string.reset_my_password_caps));
			break;
		case RESEND_VERIFICATION:
			appTextView.setText(getString(R.string.resend_verification_email));
			contextTextView.setText(getString(R.string.resend_verification_text));
			actionButton.setText(getString(R.string.resend_my_verification));
			break;
		}

		backImageViewContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty or whitespace-only entry shows a toast and sends nothing.
				if (!(emailEditText.getText().toString().trim()).isEmpty()) {
					Intent intent = getIntent();
					int action = intent.getIntExtra(MODE, 0);

					switch (action) {
					case FORGOT_PASSWORD:
						new ResetPassword().execute(emailEditText.getText()
								.toString().trim());
						break;
					case RESEND_VERIFICATION:
						new ResendVerification().execute(emailEditText.getText()
								.toString().trim());
						break;

					}
				} else {
					mToast.setText(R.string.please_enter_your_e_mail_);
					mToast.show();
				}

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Globals saves its lists before the bundle is written and reloads them in
		// onRestoreInstanceState.
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Globals.getInstance().getListsOutstate(this);
		
		SharedPreferences activityWasKilledSP = getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor activityWasKilledEditor = activityWasKilledSP.edit();
		// A restore resets the activity_that_was_killed preference to false.
		activityWasKilledEditor.putBoolean("activity_that_was_killed", false);
		activityWasKilledEditor.commit();
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from staying attached to a window that is being
		// destroyed.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Sends the recovery request for the e-mail passed to execute().
	 */
	class ResetPassword extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(getString(R.string.please_wait_));
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			// The user cannot dismiss the dialog and must wait for the request to finish.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int success = 0;
			// The e-mail and the two body parts are converted with toUTF8, but the subject is sent
			// as is.
			String email = Globals.getInstance().toUTF8(params[0]);
			String subject = getString(R.string.account_recovery);
			String text_before_pass =
					getString(R.string.your_password_has_been_temporarily_set_to_);
			// Body text is sent in two fields, before and after, with a period and line breaks
			// leading the second part.
			String text_after_pass = "." +
					"\n" +
					getString(R.string.please_log_in_to_your_account_immediately_and_change_this_password_) + 
					"\n\n" +
					getString(R.string.thank_you_for_using_zalbelor_);

			text_before_pass = Globals.getInstance().toUTF8(text_before_pass);
			text_after_pass = Globals.getInstance().toUTF8(text_after_pass);

			try {
				// Building Parameters
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("email", email));

				postParams.add(new BasicNameValuePair("subject", subject));

				postParams.add(new BasicNameValuePair("text_before_pass",
						text_before_pass));

				postParams.add(new BasicNameValuePair("text_after_pass",
						text_after_pass));

				Log.d("request!", "starting");

				// Send the account recovery request
				JSONObject json = jsonParser.makeHttpRequest(
						Globals.ACCOUNT_RECOVERY_URL,
						"POST", postParams);

				Log.d("Login attempt", json.toString().trim());

				// A missing field, a null response or any other failure is caught, leaving success
				// at 0.
				success = json.getInt(TAG_SUCCESS);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);
			// Skips all UI work if the activity was destroyed while the request ran.
			if (isDestroyed()) {
				return;
			}
			mDialog.dismiss();
			// Codes 1 and 2 show the same confirmation and clear the field; 0 or any other value
			// shows the network error.
			switch (success) {
			case 2:
				emailEditText.getText().clear();
				Globals.getInstance()
				.showInformationDialog(
						mContext,
						getString(R.string.account_recovery),
						getString(R.string.instructions_have_been_sent_to_the_e_mail_you_provided_));
				break;
			case 1:
				emailEditText.getText().clear();
				Globals.getInstance()
				.showInformationDialog(
						mContext,
						getString(R.string.account_recovery),
						getString(R.string.instructions_have_been_sent_to_the_e_mail_you_provided_));
				break;
			case 0:
			default:
				Globals.getInstance()
				.showInformationDialog(mContext,
						getString(R.string.oops_),
						getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			}
		}
	}

	/**
	 * Asks the server to resend the verification e-mail for the given address.
	 */
	class ResendVerification extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(getString(R.string.please_wait_));
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			int success = 0;
			String email = Globals.getInstance().toUTF8(params[0]);
			// The device language code, e.g. "en", is sent along with the e-mail.
			String language_code = Locale.getDefault().getLanguage();

			try {
				// Building Parameters
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("email", email));
				postParams.add(new BasicNameValuePair("language_code", language_code));

				Log.d("request!", "starting");

				// Send the resend verification request
				JSONObject json = jsonParser.makeHttpRequest(
						Globals.RESEND_VERIFICATION_URL,
						"POST", postParams);

				Log.d("Login attempt", json.toString().trim());

				// As in ResetPassword, any failure leaves success at 0.
				success = json.getInt(TAG_SUCCESS);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return success;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);
			if (isDestroyed()) {
				return;
			}
			mDialog.dismiss();
			// Here 2 means no pending verification and 1 means the e-mail was sent; both clear the
			// field, and any other value shows the network error.
			switch (success) {
			case 2:
				emailEditText.getText().clear();
				Globals.getInstance()
				.showInformationDialog(
						mContext,
						getString(R.string.email_verification_title),
						getString(R.string.no_pending_verification));
				break;
			case 1:
				emailEditText.getText().clear();
				Globals.getInstance()
				.showInformationDialog(
						mContext,
						getString(R.string.email_verification_title),
						getString(R.string.instructions_have_been_sent_to_the_e_mail_you_provided_));
				break;
			case 0:
			default:
				Globals.getInstance()
				.showInformationDialog(mContext,
						getString(R.string.oops_),
						getString(R.string.there_was_a_network_problem_please_try_again_));
				break;
			}
		}
	}
}
