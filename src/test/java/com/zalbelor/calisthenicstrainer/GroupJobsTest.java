package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends AppTest {

	/** Another verified user, acting through the web service; password "pw". */
	static int other(String name) {
		return server.registerVerifiedUser(name, name + "@example.com", "pw");
	}

	/** A web-service call as that user, sent the way the app sends it. */
	static JSONObject api(int id, String key, String php, String... kv) {
		List<NameValuePair> params = new ArrayList<>();
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		params.add(new BasicNameValuePair("credentials_id", id + ""));
		params.add(new BasicNameValuePair("credentials_key", key));
		return new JSONParser().makeHttpRequest(Globals.HOST + Globals.WEBSERVICE_FOLDER + php, "POST", params);
	}

	static int group(int founder, String key, String name) throws Exception {
		return api(founder, key, "creategroup.php", "group_name", name).getInt("group_id");
	}

	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	static List<String> rows(ListView list, String key) {
		ListAdapter adapter = FirstStartTest.items(list);
		List<String> values = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			values.add(((HashMap<String, String>) adapter.getItem(i)).get(key));
		}
		return values;
	}

	/** Taps the row of the latest dialog's list that shows this text. */
	static void pick(String text) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView label = row instanceof TextView ? (TextView) row : row.findViewById(R.id.text1);
			if (text.contentEquals(label.getText()) && adapter.isEnabled(i)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError(text + " not offered");
	}

	@Test
	public void findGroupsWithAndWithoutTheLocationFilter() throws Exception {
		loginAs("ann");
		int bob = other("bob");
		int munich = group(bob, "pw", "Munich Bars");
		api(bob, "pw", "update_group_info.php", "group_id", munich + "", "country_id", "2921044", "state_id", "2951839",
				"city_id", "2867714");
		group(bob, "pw", "Paris Street");

		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class,
				new Intent().putExtra("goto", 4)).setup().get();
		FirstStartTest.pageView(launcher, CommunityFragment.class).findViewById(R.id.groupsButton).performClick();
		BrowseGroupsActivity browse = next(launcher, BrowseGroupsActivity.class);
		ListView list = browse.findViewById(R.id.listView);
		idleUntil(() -> rows(list, "group_name").size() == 2);
		assertEquals("[Paris Street, Munich Bars]", rows(list, "group_name").toString());

		browse.findViewById(R.id.groupsInYourCityButton).performClick();
		View country = browse.findViewById(R.id.chooseCountryLinearLayout);
		idleUntil(country::isClickable);
		country.performClick();
		pick("Germany");
		idleUntil(() -> rows(list, "group_name").size() == 1);
		View state = browse.findViewById(R.id.chooseStateLinearLayout);
		idleUntil(state::isClickable);
		state.performClick();
		pick("Bavaria");
		View city = browse.findViewById(R.id.chooseCityLinearLayout);
		idleUntil(city::isClickable);
		city.performClick();
		pick("Munich");
		idleUntil(() -> "Groups in Munich".contentEquals(((TextView) browse.findViewById(R.id.locationFilterInfoTextView)).getText()));
		idleUntil(() -> rows(list, "group_name").equals(List.of("Munich Bars")));

		list.performItemClick(null, 1, 0);
		assertEquals(munich, shadowOf(browse).getNextStartedActivity().getIntExtra("group_id", 0));

		browse.findViewById(R.id.locationFilterInfoCloseImageView).performClick();
		idleUntil(() -> rows(list, "group_name").size() == 2);
	}

	@Test
	public void createAGroupFromMyGroupsThenEditIt() throws Exception {
		loginAs("ann");
		group(other("bob"), "pw", "Paris Street");
		MyGroupsActivity myGroups = Robolectric.buildActivity(MyGroupsActivity.class).setup().get();
		TextView noGroups = myGroups.findViewById(R.id.noResultsTextView);
		idleUntil(() -> noGroups.getVisibility() == View.VISIBLE);
		assertEquals(myGroups.getString(R.string.you_aren_t_a_member_of_any_groups_), noGroups.getText().toString());

		myGroups.findViewById(R.id.newGroupButton).performClick();
		EditGroupActivity create = next(myGroups, EditGroupActivity.class);
		idleUntil(() -> create.getSupportFragmentManager().findFragmentByTag("create_group_help") != null);
		((LauncherExplanationsFragment) create.getSupportFragmentManager().findFragmentByTag("create_group_help"))
				.getView().findViewById(R.id.okButton).performClick();
		assertTrue(create.getSharedPreferences("settingsPrefs", 0).getBoolean("seen_create_group_dialog", false));

		saveAs(create, "Paris Street");
		idleUntil(() -> nameInUseShown(create));
		((TextView) create.findViewById(R.id.groupTopicEditText)).setText("Saturday sessions");
		create.findViewById(R.id.changeBackgroundButton).performClick();
		idleUntil(() -> create.getSupportFragmentManager().findFragmentByTag("background_select") != null);
		ListView backgrounds = create.getSupportFragmentManager().findFragmentByTag("background_select").getView()
				.findViewById(R.id.listView);
		idleUntil(() -> backgrounds.getAdapter().getCount() == 4);
		backgrounds.performItemClick(null, 1, 1);
		create.findViewById(R.id.changePhotoButton).performClick();
		Intent pickPhoto = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pickPhoto.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(create.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
		shadowOf(create).receiveResult(pickPhoto, Activity.RESULT_OK, new Intent().setData(photo));
		idleUntil(() -> create.photoUrl != null);
		saveAs(create, "Munich Bars");
		idleUntil(create::isFinishing);

		shadowOf(myGroups).receiveResult(create.getIntent(), Activity.RESULT_OK, null);
		ListView list = myGroups.findViewById(R.id.listView);
		idleUntil(() -> rows(list, "group_name").equals(List.of("Munich Bars")));
		assertEquals("1", rows(list, "operator_level").get(0));
		JSONObject info = api(0, "", "getgroupinfo.php", "group_id", create.thisGroupId + "");
		assertEquals("Saturday sessions", info.getString("group_topic"));
		assertTrue(info.getString("group_background_url").endsWith("background_2_red.png"));
		assertTrue(info.getString("group_photo_url").startsWith(server.baseUrl() + "exampleuserimages/photo_"));

		list.performItemClick(null, 1, 0);
		GroupActivity group = next(myGroups, GroupActivity.class);
		View editButton = group.findViewById(R.id.editButton);
		idleUntil(() -> editButton.getVisibility() == View.VISIBLE);
		editButton.performClick();
		EditGroupActivity edit = next(group, EditGroupActivity.class);
		TextView topic = edit.findViewById(R.id.groupTopicEditText);
		idleUntil(() -> "Saturday sessions".contentEquals(topic.getText()));
		saveAs(edit, "Paris Street");
		idleUntil(() -> nameInUseShown(edit));
		saveAs(edit, "Munich Calisthenics");
		idleUntil(edit::isFinishing);
		shadowOf(group).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		TextView title = group.findViewById(R.id.appTitleBar);
		idleUntil(() -> "Munich Calisthenics".contentEquals(title.getText()));
	}

	static void saveAs(EditGroupActivity edit, String name) {
		((TextView) edit.findViewById(R.id.groupNameEditText)).setText(name);
		edit.findViewById(R.id.acceptImageViewContainer).performClick();
	}

	static boolean nameInUseShown(Activity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& activity.getString(R.string.group_name_is_already_in_use).contentEquals(shadowOf(dialog).getMessage());
	}
}
