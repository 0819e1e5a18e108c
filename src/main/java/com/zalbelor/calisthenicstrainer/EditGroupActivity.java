/*
 * Form for one group's name, topic, pictures and three-level place. Editing fetches the stored
 * values with GetGroupInfo before the place lists load, while a new group loads the country list
 * straight away. The place picker runs as a chain: LoadPlaces fills one level and enablePlace
 * turns that row into a dialog. choosePlace then stores the chosen geonameId, cancels and resets
 * the lower levels and loads the next level. The photo comes from UploadPhoto and the background
 * from BackgroundSelectFragment; both only set photoUrl or backgroundUrl until accept. Accept runs
 * CreateGroup then UpdateGroup, or only UpdateGroup, which sends just the values that are known.
 * All tasks share jsonParser, pDialog, thisGroupId and the place arrays.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group (no "group_id" extra) or edits one (int "group_id"): the name, topic, photo and
 * background that GroupActivity shows, and the place (country, state, city from geonames) that
 * BrowseGroupsActivity's location filter finds it by. A new group is created with its name first,
 * then saved like an edited one. The callers reload whatever the result.
 */
public class EditGroupActivity extends FragmentActivity implements
		BackgroundSelectFragment.BackgroundSelectFragmentListener {

	private static final String TAG = "EditGroupActivity";
	/**
	 * Request code of the image picker, matched again in onActivityResult.
	 */
	private static final int PICK_PHOTO_REQUEST = 1;

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_GROUP_ID = "group_id";
	private static final String TAG_GROUP_NAME = "group_name";
	private static final String TAG_GROUP_TOPIC = "group_topic";
	private static final String TAG_GROUP_PHOTO_URL = "group_photo_url";
	private static final String TAG_GROUP_BACKGROUND_URL = "group_background_url";
	private static final String TAG_URL = "url";
	/** The place's levels, 0 country, 1 state, 2 city: what they are sent as, and their texts. */
	private static final String[] TAG_PLACE_IDS = { "country_id", "state_id", "city_id" };
	/**
	 * Both arrays are indexed by level, like TAG_PLACE_IDS: the prompt shown on a row and the text
	 * of its "none" entry.
	 */
	private static final int[] CHOOSE_PLACE = { R.string.location_choose_a_country,
			R.string.location_choose_a_state, R.string.location_choose_a_city };
	private static final int[] NO_PLACE = { R.string.location_no_country, R.string.location_no_state,
			R.string.location_no_city };

	JSONParser jsonParser = new JSONParser();

	private Context mContext;
	private SharedPreferences sp;
	private ProgressDialog pDialog;
	private TextView appTitleBar;
	private LinearLayout backImageViewContainer, acceptImageViewContainer;
	private EditText groupNameEditText, groupTopicEditText;
	private ImageView groupPhotoImageView, groupBackgroundImageView;
	private Button changePhotoButton, changeBackgroundButton;
	private LinearLayout[] placeRows;
	private TextView[] placeTextViews;
	private ColorStateList originalTextViewColor;
	/**
	 * One slot per level holds the newest LoadPlaces, so choosePlace can cancel lower-level loads
	 * that are still running.
	 */
	private AsyncTask[] loadPlacesTasks = new AsyncTask[3];

	/** 0 until the group exists. */
	int thisGroupId;
	/** Sent only once known, so an unloaded picture is never cleared. */
	String photoUrl, backgroundUrl;
	/** The geonameId of each level of the place, "" for none; likewise null until known. */
	String[] placeIds = new String[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_group);

		mContext = this;
		sp = getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);
		// With no extra this gives 0, which makes the screen create a group.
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
		placeRows = new LinearLayout[] { (LinearLayout) findViewById(R.id.chooseCountryLinearLayout),
				(LinearLayout) findViewById(R.id.chooseStateLinearLayout),
				(LinearLayout) findViewById(R.id.chooseCityLinearLayout) };
		placeTextViews = new TextView[] { (TextView) findViewById(R.id.chooseCountryTextView),
				(TextView) findViewById(R.id.chooseStateTextView), (TextView) findViewById(R.id.chooseCityTextView) };

		// each row waits, disabled, for its list
		originalTextViewColor = placeTextViews[0].getTextColors();
		for (int level = 0; level < 3; level++) {
			disablePlace(level);
		}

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
						// The trimmed name is passed as args[0] to CreateGroup.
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
				// Any image type may be picked; the chosen uri comes back in onActivityResult.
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
			// The help dialog opens while the "seen_create_group_dialog" flag in settingsPrefs is
			// false.
			if (!settings.getBoolean("seen_create_group_dialog", false)) {
				LauncherExplanationsFragment.newInstance(LauncherExplanationsFragment.CREATE_GROUP)
						.show(getSupportFragmentManager(), "create_group_help");
			}
			// A new group has no stored place, so only the country list loads and placeIds stays
			// null until the user chooses.
			loadPlaces(0, null);
		} else {
			appTitleBar.setText(R.string.edit_group);
			// When editing, the countries load only after GetGroupInfo has filled placeIds, so
			// each list can show the stored place.
			new GetGroupInfo().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without a uri starts no upload.
		if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
			new UploadPhoto(data.getData()).execute();
		}
	}

	@Override
	public void onFinishBackgroundSelectFragment(String url) {
		// Shown at once but stored only in backgroundUrl; it reaches the server with the next
		// UpdateGroup.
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

	private void loadPlaces(int level, String parentId) {
		// execute returns the task itself, which is kept so it can be cancelled.
		loadPlacesTasks[level] = new LoadPlaces(level).execute(parentId);
	}

	private void disablePlace(int level) {
		// The row stops responding and turns grey, but its text is left as it is.
		placeRows[level].setClickable(false);
		placeTextViews[level].setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
	}

	/**
	 * Makes the level's row choose from its loaded places in a list dialog, filtered by the text
	 * typed in its header, whose first row chooses none.
	 */
	private void enablePlace(final int level, ArrayList<HashMap<String, String>> places) {
		// Built once per loaded list and reused each time the dialog opens. Names are sorted by
		// BrowseGroupsActivity.sortList, and each geonameId is bound to a hidden view.
		final SimpleAdapter adapter = new SimpleAdapter(mContext, BrowseGroupsActivity.sortList(places), R.layout.simple_list_item_1_hidden_field,
				new String[] { "name", "geonameId" }, new int[] { R.id.text1, R.id.hiddenTextView });

		placeRows[level].setClickable(true);
		placeTextViews[level].setTextColor(originalTextViewColor);
		placeTextViews[level].setText(CHOOSE_PLACE[level]);
		placeRows[level].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog, header and filter are built on every click.
				final Dialog dialog = new Dialog(mContext);
				dialog.setContentView(R.layout.dialog_list);
				dialog.setCancelable(true);
				dialog.setTitle(CHOOSE_PLACE[level]);
				ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);

				LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_header_with_edittext, null);
				EditText editText = (EditText) headerLayout.findViewById(R.id.editText1);
				TextView noPlaceTextView = (TextView) headerLayout.findViewById(R.id.text1);
				noPlaceTextView.setText(NO_PLACE[level]);
				noPlaceTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// "None" shows the level's prompt again and stores "", so the cleared
						// level is sent to the server rather than left out.
						choosePlace(level, getString(CHOOSE_PLACE[level]), "");
						dialog.dismiss();
					}
				});
				// Typing in the header filters the shared adapter.
				BrowseGroupsActivity.addTextFilter(editText, adapter);
				dialogListView.addHeaderView(headerLayout);

				dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					@SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions count the header row; getItemAtPosition goes through the
						// list's header-aware adapter, so it returns the matching filtered entry.
						HashMap<String, String> place = (HashMap<String, String>) parent.getItemAtPosition(position);
						choosePlace(level, place.get("name"), place.get("geonameId"));
						dialog.dismiss();
					}
				});
				dialogListView.setAdapter(adapter);
				dialog.show();
			}
		});
	}

	/**
	 * Shows the place chosen on the level (geonameId "" for none), clears the levels below it and
	 * loads the next level's list in it.
	 */
	private void choosePlace(int level, String name, String geonameId) {
		// For example, choosing a country on level 0 stores its id, resets the state and city rows
		// to "" and disabled, and then loads that country's states.
		placeIds[level] = geonameId;
		placeTextViews[level].setText(name);
		for (int below = level + 1; below < 3; below++) {
			if (loadPlacesTasks[below] != null) {
				// A cancelled AsyncTask skips onPostExecute, so a late list for the old parent
				// cannot re-enable the row.
				loadPlacesTasks[below].cancel(true);
			}
			// "" rather than null, so UpdateGroup sends the cleared levels as well.
			placeIds[below] = "";
			disablePlace(below);
			placeTextViews[below].setText(CHOOSE_PLACE[below]);
		}
		// Nothing loads below the city level, or after "none" was chosen.
		if (level < 2 && geonameId.length() > 0) {
			loadPlaces(level + 1, geonameId);
		}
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

		/**
		 * Filled in the background and copied into the form in onPostExecute on the UI thread.
		 */
		String name, topic, photo_url, background_url;
		String[] place_ids = new String[3];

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
				// This lookup sends only the group and user ids, without credentials.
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
					for (int level = 0; level < 3; level++) {
						// getString throws when a key is missing; because success is assigned only
						// after every read, that case returns 0 and shows the network problem.
						place_ids[level] = json.getString(TAG_PLACE_IDS[level]);
					}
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
					for (int level = 0; level < 3; level++) {
						// A JSON null becomes "", meaning no place on that level; null would
						// instead stop the level from being sent.
						placeIds[level] = place_ids[level].equalsIgnoreCase("null") ? "" : place_ids[level];
					}
					// the lists show the group's place as they load
					loadPlaces(0, null);
					break;
				// 3 means the server has no such group.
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

		/**
		 * Stays 0 unless the server answered 1 with an id.
		 */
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
					// The new id is kept before UpdateGroup runs. If that update fails, a later
					// accept updates this group instead of creating another.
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
	 * Checks that the name is free (the group's own name counts as free), then saves name, topic,
	 * the chosen pictures and the known place. Done closes the screen.
	 */
	class UpdateGroup extends AsyncTask<String, String, Integer> {

		String name, topic;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The form is read in onPreExecute because the background thread must not touch views.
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
				// The group id lets the server count the group's own name as available; for a new
				// group it is the just-created id.
				check.add(new BasicNameValuePair("group_id", thisGroupId + ""));
				JSONObject json = jsonParser.makeHttpRequest(Globals.IS_NAME_AVAILABLE_URL, "POST", check);
				Log.d(TAG, "Is name available: " + json.toString());
				// Any number other than 1 becomes 2 and shows showNameInUse. A reply that cannot
				// be read throws instead and gives 0.
				if (json.getInt(TAG_SUCCESS) != 1) {
					// the answer update_group_info.php gives for a name in use
					return 2;
				}

				List<NameValuePair> params = Globals.getInstance().credentials(mContext);
				params.add(new BasicNameValuePair("group_id", thisGroupId + ""));
				params.add(new BasicNameValuePair("group_name", name));
				params.add(new BasicNameValuePair("group_topic", topic));
				// Values still null are left out. For example, an untouched new group sends no
				// picture or place keys at all. A group whose user chose only a country sends that
				// id plus "" for state and city, which choosePlace set.
				if (photoUrl != null) {
					params.add(new BasicNameValuePair("group_photo_url", photoUrl));
				}
				if (backgroundUrl != null) {
					params.add(new BasicNameValuePair("group_background_url", backgroundUrl));
				}
				for (int level = 0; level < 3; level++) {
					if (placeIds[level] != null) {
						params.add(new BasicNameValuePair(TAG_PLACE_IDS[level], placeIds[level]));
					}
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
					// Only a saved group returns RESULT_OK and closes the screen; every other
					// result keeps the form open.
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
					// 4 means the server refused the change to this user.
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
				// The picture at the uri is read and base64-encoded by Globals off the UI thread.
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
					// Only shown and remembered here; the group keeps its old photo on the server
					// until UpdateGroup sends photoUrl.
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

	/**
	 * Loads a level's places from geonames: the countries, or the states or cities in the place
	 * chosen above (args[0], its geonameId). The group's stored place on the level shows once
	 * its list has loaded, and loads the next level; a list that fails to load keeps it.
	 */
	class LoadPlaces extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		int level;

		LoadPlaces(int level) {
			this.level = level;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The row is disabled and shows the loading text in its own colour until the list
			// arrives.
			disablePlace(level);
			placeTextViews[level].setText(R.string.loading);
			placeTextViews[level].setTextColor(getResources().getColor(R.color.exercise_mode_color));
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Countries need no parent. States and cities send the parent's geonameId, names
				// come in the device language, and only cities ask for up to 1000 rows.
				if (level > 0) {
					params.add(new BasicNameValuePair(Globals.GEONAMES_PARAMS_GEONAME_ID, args[0]));
				}
				params.add(new BasicNameValuePair(Globals.GEONAMES_PARAMS_USERNAME, Globals.GEONAMES_USERNAME));
				params.add(new BasicNameValuePair(Globals.GEONAMES_PARAMS_LANG, Locale.getDefault().getLanguage()));
				if (level == 2) {
					params.add(new BasicNameValuePair("maxRows", "1000"));
				}
				JSONObject json = jsonParser.makeHttpRequest(level == 0 ? Globals.GEONAMES_COUNTRY_WEBSERVICE
						: Globals.GEONAMES_CHILDREN_WEBSERVICE, "GET", params);
				JSONArray geonames = json.getJSONArray(Globals.GEONAMES_RESPONSE_ARRAY);
				ArrayList<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < geonames.length(); i++) {
					JSONObject obj = geonames.getJSONObject(i);
					// Country entries carry their name under a different key from child places.
					String name = obj.getString(level == 0 ? Globals.GEONAMES_RESPONSE_COUNTRY_NAME
							: Globals.GEONAMES_RESPONSE_NAME);
					HashMap<String, String> place = new HashMap<String, String>();
					// Each name is converted by toIso88591 before it is shown and sorted.
					place.put("name", Globals.getInstance().toIso88591(name));
					place.put("geonameId", obj.getString(Globals.GEONAMES_RESPONSE_GEONAME_ID));
					places.add(place);
				}
				return places;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure returns null, which onPostExecute shows as a list that failed to load.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> places) {
			super.onPostExecute(places);
			if (places == null) {
				// The row stays disabled and placeIds[level] is left unchanged.
				placeTextViews[level].setText(R.string.failed_to_load_list);
				return;
			}
			// The row is enabled first, and then the stored place is looked up in the new list.
			enablePlace(level, places);
			for (HashMap<String, String> place : places) {
				// Null (new group) or "" matches no id. A match shows the place's name and loads
				// the next level with it as parent, so a stored country, state and city show one
				// after another.
				if (place.get("geonameId").equals(placeIds[level])) {
					placeTextViews[level].setText(place.get("name"));
					if (level < 2) {
						loadPlaces(level + 1, placeIds[level]);
					}
				}
			}
		}
	}
}
