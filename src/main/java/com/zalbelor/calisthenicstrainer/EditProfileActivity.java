/*
 * Loads the user's current profile into the form in the background, uploads a newly picked photo
 * at once, and saves the phrase together with any newly picked background when accept is pressed.
 * onCreate binds the views and starts GetUserInfo, which fills the phrase field and the two
 * images. A photo chosen through ACTION_GET_CONTENT goes straight to UploadProfilePhoto. The
 * background chosen in BackgroundSelectFragment only waits in backgroundUrl until UpdateProfile
 * sends it with the phrase. The two writing tasks share pDialog, which showProgress creates and
 * their onPostExecute dismisses.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sets up the user's profile: the phrase, the profile photo and the background. New accounts come
 * here after their first login (LauncherPagerActivity's request 6, which reopens the network page
 * whatever the result). A new photo is uploaded as soon as it is picked; the phrase and the
 * background are saved with the accept button.
 */
public class EditProfileActivity extends FragmentActivity implements BackgroundSelectFragment.BackgroundSelectFragmentListener {

	/**
	 * Key of the status integer read from each answer. 1 means success, and the other values
	 * choose the messages in the switches below.
	 */
	private static final String TAG_SUCCESS = "success";
	/**
	 * The only request code onActivityResult acts on.
	 */
	private static final int PICK_IMAGE_REQUEST = 1;

	/**
	 * Shared by the three tasks. makeHttpRequest returns null when a request fails, so each task's
	 * json.getInt then throws and its catch gives null or 0.
	 */
	JSONParser jsonParser = new JSONParser();

	private Context mContext;
	private SharedPreferences sp;
	private ProgressDialog pDialog;
	private ImageView userPicImageView;
	private ImageView userProfileBackImageView;
	private EditText phraseEditText;

	/** The background picked in BackgroundSelectFragment; null while none was picked. */
	private String backgroundUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_profile);
		mContext = this;
		// The user id sent by GetUserInfo and UploadProfilePhoto comes from here, with 0 when none
		// is stored.
		sp = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);

		((TextView) findViewById(R.id.appTitleBar)).setText(R.string.edit_profile);
		userPicImageView = (ImageView) findViewById(R.id.userPicImageView);
		userProfileBackImageView = (ImageView) findViewById(R.id.userProfileBackImageView);
		phraseEditText = (EditText) findViewById(R.id.phraseEditText);

		findViewById(R.id.backImageViewContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.acceptImageViewContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task for each click, since an AsyncTask instance can be executed only
				// once. Its phrase field is read from the form at this moment, on the main thread.
				new UpdateProfile().execute();
			}
		});

		findViewById(R.id.changePhotoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// The picked Uri comes back to onActivityResult under PICK_IMAGE_REQUEST.
				startActivityForResult(intent, PICK_IMAGE_REQUEST);
			}
		});

		findViewById(R.id.changeBackgroundButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BackgroundSelectFragment.newInstance().show(getSupportFragmentManager(), "background_select");
			}
		});

		// Started after the views are bound, because its onPostExecute writes into them.
		new GetUserInfo().execute();
	}

	@Override
	public void onFinishBackgroundSelectFragment(String url) {
		// Only remembered here. The image shows the choice at once, but nothing is sent until
		// UpdateProfile runs.
		backgroundUrl = url;
		Picasso.with(mContext).load(url).into(userProfileBackImageView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a Uri, does nothing. Other request codes only
		// reach super.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			new UploadProfilePhoto(data.getData()).execute();
		}
	}

	/**
	 * Replaces pDialog with a new dialog each time. The task that calls it dismisses it in its
	 * onPostExecute.
	 */
	private void showProgress(int message) {
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(getString(message));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	private void showImage(String url, ImageView imageView) {
		// org.json's optString returns the text "null" for a JSON null, so that text is skipped in
		// any letter case. A url Picasso rejects throws IllegalArgumentException, which is logged
		// and leaves the view as it was.
		if (url != null && !url.equalsIgnoreCase("null")) {
			try {
				Picasso.with(mContext).load(url).placeholder(R.drawable.loading_16).into(imageView);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/** getuserinfo.php: fills the form with what the profile has now. */
	class GetUserInfo extends AsyncTask<String, String, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user_id", "" + sp.getInt("user_id", 0)));
				JSONObject json = jsonParser.makeHttpRequest(Globals.GET_USER_INFO_URL, "POST", params);
				// Any status other than 1 gives null, and onPostExecute then leaves the form as
				// the layout built it.
				return json.getInt(TAG_SUCCESS) == 1 ? json : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (json == null)
				return;
			// optString gives "" for a missing key and "null" for a JSON null. Only "null" is
			// filtered, so a missing phrase sets an empty text.
			String phrase = json.optString("phrase");
			if (!phrase.equalsIgnoreCase("null"))
				phraseEditText.setText(phrase);
			showImage(json.optString("photo_url"), userPicImageView);
			showImage(json.optString("background_url"), userProfileBackImageView);
		}
	}

	/** upload_profile_image_to_bucket.php code 2: the picked image, base64, becomes the profile photo. */
	class UploadProfilePhoto extends AsyncTask<String, String, Integer> {

		Uri uri;
		/**
		 * Written in doInBackground only when the status is 1. It is read in onPostExecute, which
		 * AsyncTask runs after doInBackground.
		 */
		String url;

		UploadProfilePhoto(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.updating_user_photo_);
		}

		@Override
		protected Integer doInBackground(String... args) {
			try {
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				params.add(new BasicNameValuePair("user_id", "" + sp.getInt("user_id", 0)));
				params.add(new BasicNameValuePair("code", "2"));
				params.add(new BasicNameValuePair("image", Globals.getInstance().imageAsBase64(mContext, uri)));
				JSONObject json = jsonParser.makeHttpRequest(Globals.UPLOAD_SERVER_URL, "POST", params);
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1)
					url = json.getString("url");
				// The server's status goes to the switch unchanged. An exception, including the
				// one from a null answer, gives 0.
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
			// For example, status 2 shows a refusal toast, 66 goes to handleInavlidCredentials,
			// 666 goes to forceUpdate, and 0 or any other value shows the network-problem dialog.
			switch (result) {
			case 1:
				showImage(url, userPicImageView);
				Toast.makeText(getApplicationContext(), R.string.profile_image_updated_, Toast.LENGTH_SHORT).show();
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

	/** update_user_phrase.php: the phrase and, if one was picked, the background. */
	class UpdateProfile extends AsyncTask<String, String, Integer> {

		/**
		 * Field initializers run when new UpdateProfile() is called on the main thread, so the
		 * text is read before the background work starts. It is trimmed and re-encoded with
		 * toUTF8.
		 */
		String phrase = Globals.getInstance().toUTF8(phraseEditText.getText().toString().trim());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.updating_);
		}

		@Override
		protected Integer doInBackground(String... args) {
			try {
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				params.add(new BasicNameValuePair("phrase", phrase));
				// Left out when no background was picked during this visit, so only a new choice
				// is sent.
				if (backgroundUrl != null)
					params.add(new BasicNameValuePair("background_url", backgroundUrl));
				JSONObject json = jsonParser.makeHttpRequest(Globals.UPDATE_USER_INFO_URL, "POST", params);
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
			// Unlike the upload, this switch has no case 2, so status 2 shows the network-problem
			// dialog.
			switch (result) {
			case 1:
				// The only path that sets a result and leaves the screen on its own after a save.
				setResult(RESULT_OK);
				finish();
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

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Globals.getInstance().putListsOutstate(this);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Globals.getInstance().getListsOutstate(this);
		// Clears the flag that ExerciseHistoryActivity.onCreate reads to choose between restoring
		// the saved lists and reloading them.
		SharedPreferences.Editor editor = getSharedPreferences("ActivtyResultsPrefsFile", 0).edit();
		editor.putBoolean("activity_that_was_killed", false);
		editor.commit();
		super.onRestoreInstanceState(savedInstanceState);
	}
}
