package com.zalbelor.calisthenicstrainer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group (no "group_id" extra) or edits one (int "group_id"): the name, topic, photo and
 * background that GroupActivity shows. A new group is created with its name first, then saved
 * like an edited one. The callers reload whatever the result.
 */
public class EditGroupActivity extends FragmentActivity implements
		BackgroundSelectFragment.BackgroundSelectFragmentListener {

	private static final String TAG = "EditGroupActivity";
	private static final int PICK_PHOTO_REQUEST = 1;

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_GROUP_ID = "group_id";
	private static final String TAG_GROUP_NAME = "group_name";
	private static final String TAG_GROUP_TOPIC = "group_topic";
	private static final String TAG_GROUP_PHOTO_URL = "group_photo_url";
	private static final String TAG_GROUP_BACKGROUND_URL = "group_background_url";
	private static final String TAG_URL = "url";

	JSONParser jsonParser = new JSONParser();

	private Context mContext;
	private SharedPreferences sp;
	private ProgressDialog pDialog;
	private TextView appTitleBar;
	private LinearLayout backImageViewContainer, acceptImageViewContainer;
	private EditText groupNameEditText, groupTopicEditText;
	private ImageView groupPhotoImageView, groupBackgroundImageView;
	private Button changePhotoButton, changeBackgroundButton;

	/** 0 until the group exists. */
	int thisGroupId;
	/** Sent only once known, so an unloaded picture is never cleared. */
	String photoUrl, backgroundUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_group);

		mContext = this;
		sp = getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);
		thisGroupId = getIntent().getIntExtra(TAG_GROUP_ID, 0);

		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
		acceptImageViewContainer = (LinearLayout) findViewById(R.id.acceptImageViewContainer);
		groupNameEditText = (EditText) findViewById(R.id.groupNameEditText);
		groupTopicEditText = (EditText) findViewById(R.id.groupTopicEditText);
		groupPhotoImageView = (ImageView) findViewById(R.id.groupPhotoImageView);
		groupBackgroundImageView = (ImageView) findViewById(R.id.groupBackgroundImageView);
		changePhotoButton = (Button) findViewById(R.id.changePhotoButton);
		changeBackgroundButton = (Button) findViewById(R.id.changeBackgroundButton);

		backImageViewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		acceptImageViewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A group needs a name; an empty one is never sent.
				String name = groupNameEditText.getText().toString().trim();
				if (name.length() > 0) {
					if (thisGroupId == 0) {
						new CreateGroup().execute(name);
					} else {
						new UpdateGroup().execute();
					}
				}
			}
		});

		changePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO_REQUEST);
			}
		});

		changeBackgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BackgroundSelectFragment.newInstance().show(getSupportFragmentManager(), "background_select");
			}
		});

		if (thisGroupId == 0) {
			appTitleBar.setText(R.string.new_group);
			SharedPreferences settings = getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
			if (!settings.getBoolean("seen_create_group_dialog", false)) {
				LauncherExplanationsFragment.newInstance(LauncherExplanationsFragment.CREATE_GROUP)
						.show(getSupportFragmentManager(), "create_group_help");
			}
		} else {
			appTitleBar.setText(R.string.edit_group);
			new GetGroupInfo().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			new UploadPhoto(data.getData()).execute();
		}
	}

	@Override
	public void onFinishBackgroundSelectFragment(String url) {
		backgroundUrl = url;
		Picasso.with(mContext).load(url).into(groupBackgroundImageView);
	}

	private void showProgress(int message) {
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(getString(message));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	private void showNetworkProblem() {
		Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_),
				getString(R.string.there_was_a_network_problem_please_try_again_));
	}

	private void showNameInUse() {
		Globals.getInstance().showInformationDialog(mContext, getString(R.string.sorry_),
				getString(R.string.group_name_is_already_in_use));
	}

	/**
	 * Fills the form with the group as it is now.
	 */
	class GetGroupInfo extends AsyncTask<String, String, Integer> {

		String name, topic, photo_url, background_url;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.loading);
		}

		@Override
		protected Integer doInBackground(String... args) {
			int success = 0;
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
				params.add(new BasicNameValuePair("user_id", sp.getInt("user_id", 0) + ""));
				JSONObject json = jsonParser.makeHttpRequest(Globals.GET_GROUP_INFO_URL, "POST", params);
				Log.d(TAG, "Get group info: " + json.toString());
				int result = json.getInt(TAG_SUCCESS);
				if (result == 1) {
					name = json.getString(TAG_GROUP_NAME);
					topic = json.getString(TAG_GROUP_TOPIC);
					photo_url = json.getString(TAG_GROUP_PHOTO_URL);
					background_url = json.getString(TAG_GROUP_BACKGROUND_URL);
				}
				success = result;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);
			pDialog.dismiss();
			switch (success) {
				case 1:
					// org.json reads a JSON null as the text "null".
					if (!name.equalsIgnoreCase("null")) {
						groupNameEditText.setText(name);
					}
					if (!topic.equalsIgnoreCase("null")) {
						groupTopicEditText.setText(topic);
					}
					if (!photo_url.equalsIgnoreCase("null")) {
						photoUrl = photo_url;
						Picasso.with(mContext).load(photoUrl).into(groupPhotoImageView);
					}
					if (!background_url.equalsIgnoreCase("null")) {
						backgroundUrl = background_url;
						Picasso.with(mContext).load(backgroundUrl).into(groupBackgroundImageView);
					}
					break;
				case 3:
					Globals.getInstance().showInformationDialog(mContext, getString(R.string.group_not_found),
							getString(R.string.this_group_is_no_longer_in_our_database_));
					break;
				default:
					showNetworkProblem();
					break;
			}
		}
	}

	/**
	 * Creates the group with its name (the creator becomes its founder), then saves the rest of
	 * the form on it.
	 */
	class CreateGroup extends AsyncTask<String, String, Integer> {

		int group_id = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.creating_group_);
		}

		@Override
		protected Integer doInBackground(String... args) {
			int success = 0;
			try {
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				params.add(new BasicNameValuePair("group_name", Globals.getInstance().toUTF8(args[0])));
				JSONObject json = jsonParser.makeHttpRequest(Globals.CREATE_GROUP_URL, "POST", params);
				Log.d(TAG, "Create group: " + json.toString());
				int result = json.getInt(TAG_SUCCESS);
				if (result == 1) {
					group_id = json.getInt(TAG_GROUP_ID);
				}
				success = result;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);
			pDialog.dismiss();
			switch (success) {
				case 1:
					thisGroupId = group_id;
					new UpdateGroup().execute();
					break;
				case 3:
					showNameInUse();
					break;
				case 66:
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;
				case 666:
					Globals.getInstance().forceUpdate(mContext);
					break;
				default:
					showNetworkProblem();
					break;
			}
		}
	}

	/**
	 * Checks that the name is free (the group's own name counts as free), then saves name, topic
	 * and the chosen pictures. Done closes the screen.
	 */
	class UpdateGroup extends AsyncTask<String, String, Integer> {

		String name, topic;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			name = Globals.getInstance().toUTF8(groupNameEditText.getText().toString().trim());
			topic = Globals.getInstance().toUTF8(groupTopicEditText.getText().toString().trim());
			showProgress(R.string.progress_dialog_saving_changes_);
		}

		@Override
		protected Integer doInBackground(String... args) {
			int success = 0;
			try {
				List<NameValuePair> check = new ArrayList<NameValuePair>();
				check.add(new BasicNameValuePair("name", name));
				check.add(new BasicNameValuePair("group_id", thisGroupId + ""));
				JSONObject json = jsonParser.makeHttpRequest(Globals.IS_NAME_AVAILABLE_URL, "POST", check);
				Log.d(TAG, "Is name available: " + json.toString());
				if (json.getInt(TAG_SUCCESS) != 1) {
					// the answer update_group_info.php gives for a name in use
					return 2;
				}

				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
				params.add(new BasicNameValuePair("group_name", name));
				params.add(new BasicNameValuePair("group_topic", topic));
				if (photoUrl != null) {
					params.add(new BasicNameValuePair("group_photo_url", photoUrl));
				}
				if (backgroundUrl != null) {
					params.add(new BasicNameValuePair("group_background_url", backgroundUrl));
				}
				json = jsonParser.makeHttpRequest(Globals.UPDATE_GROUP_INFO_URL, "POST", params);
				Log.d(TAG, "Update group: " + json.toString());
				success = json.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);
			pDialog.dismiss();
			switch (success) {
				case 1:
					setResult(RESULT_OK);
					finish();
					break;
				case 2:
					showNameInUse();
					break;
				case 3:
					Globals.getInstance().showInformationDialog(mContext, getString(R.string.group_not_found),
							getString(R.string.this_group_is_no_longer_in_our_database_));
					break;
				case 4:
					Toast.makeText(getApplicationContext(), R.string.sorry_you_can_t_perform_this_task_, Toast.LENGTH_SHORT).show();
					break;
				case 66:
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;
				case 666:
					Globals.getInstance().forceUpdate(mContext);
					break;
				default:
					showNetworkProblem();
					break;
			}
		}
	}

	/**
	 * Uploads the picked picture (base64) to the image bucket; its url becomes the group photo.
	 */
	class UploadPhoto extends AsyncTask<String, String, Integer> {

		Uri uri;
		String url;

		UploadPhoto(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.uploading_photo_);
		}

		@Override
		protected Integer doInBackground(String... args) {
			int success = 0;
			try {
				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				params.add(new BasicNameValuePair("image", Globals.getInstance().imageAsBase64(mContext, uri)));
				JSONObject json = jsonParser.makeHttpRequest(Globals.UPLOAD_IMAGE_URL, "POST", params);
				Log.d(TAG, "Upload photo: " + json.toString());
				int result = json.getInt(TAG_SUCCESS);
				if (result == 1) {
					url = json.getString(TAG_URL);
				}
				success = result;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);
			pDialog.dismiss();
			switch (success) {
				case 1:
					photoUrl = url;
					Picasso.with(mContext).load(photoUrl).into(groupPhotoImageView);
					break;
				case 2:
					Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_),
							getString(R.string.there_was_a_problem_please_try_again_));
					break;
				case 66:
					Globals.getInstance().handleInavlidCredentials(mContext);
					break;
				case 666:
					Globals.getInstance().forceUpdate(mContext);
					break;
				default:
					showNetworkProblem();
					break;
			}
		}
	}
}
