/*
 * Robolectric tests that drive the app's group features against the test web service held in
 * `server`: finding groups by place, creating and editing a group, joining and leaving, posts,
 * comments, censoring, member roles and bans, and the logged-out redirect. Each test first builds
 * server state directly through `api` calls made as other users. It then drives the screens by
 * clicking views and waiting with `idleUntil` for the asynchronous loads to land. Finally it
 * checks both list rows and the server's answers. Results between screens are delivered by hand
 * with `receiveResult`, and started screens are picked up with `next` or `getNextStartedActivity`.
 */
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends AppTest {

	/** Another verified user, acting through the web service; password "pw". */
	static int other(String name) {
		// The returned id is what `api` and `group` take as the acting user, paired with the key
		// "pw".
		return server.registerVerifiedUser(name, name + "@example.com", "pw");
	}

	/** A web-service call as that user, sent the way the app sends it. */
	static JSONObject api(int id, String key, String php, String... kv) {
		// The full address is `Globals.HOST`, then the service folder, then the script name. The
		// cast hands the strings over as `call`'s own varargs array of alternating names and
		// values, rather than wrapping them as one element.
		return call(id, key, Globals.HOST + Globals.WEBSERVICE_FOLDER + php, (Object[]) kv);
	}

	/**
	 * Creates a group with `founder` as the acting user and returns the new id read from the
	 * reply's `group_id`.
	 */
	static int group(int founder, String key, String name) throws Exception {
		return api(founder, key, "creategroup.php", "group_name", name).getInt("group_id");
	}

	/**
	 * Reads one JSON field from each adapter item, in adapter order. Before a list has an adapter
	 * it yields an empty list, so `idleUntil` conditions built on it can be tested before the
	 * first load.
	 */
	static List<String> rows(ListView list, String key) {
		ListAdapter adapter = FirstStartTest.items(list);
		List<String> values = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			values.add(row(adapter, i, key));
		}
		return values;
	}

	/**
	 * The accept tap is what triggers the save. Callers then wait for either a name-in-use dialog
	 * or the screen finishing.
	 */
	static void saveAs(EditGroupActivity edit, String name) {
		((TextView) edit.findViewById(R.id.groupNameEditText)).setText(name);
		edit.findViewById(R.id.acceptImageViewContainer).performClick();
	}

	static GroupActivity openGroup(int groupId) {
		// `setup()` runs the activity through create, start and resume, so its group load begins
		// here.
		return Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("group_id", groupId)).setup().get();
	}

	static void visible(Activity activity, int id) {
		// Used after actions whose outcome arrives asynchronously, such as a join, a leave or a
		// load that decides which buttons show.
		idleUntil(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
	}

	/** The row view the list shows for an item (the header comes first). */
	static View row(ListView list, int item) {
		// A null convertView makes the adapter build a fresh view. For example, item 0 is read at
		// adapter position 1.
		return list.getAdapter().getView(item + 1, null, list);
	}

	static View firstRow(ListView list) {
		return row(list, 0);
	}

	static String rank(ListView list, int item) {
		return ((TextView) row(list, item).findViewById(R.id.rankTextview)).getText().toString();
	}

	/** Chooses the place on the screen's rows, each once its list has loaded: country, then state, then city. */
	static void choosePlace(Activity screen, String... place) {
		// Levels map by index to these rows, so a single place such as "Germany" taps only the
		// country row. A country and state tap two rows.
		int[] rows = {R.id.chooseCountryLinearLayout, R.id.chooseStateLinearLayout, R.id.chooseCityLinearLayout};
		for (int level = 0; level < place.length; level++) {
			View row = screen.findViewById(rows[level]);
			// Tapping before the row becomes clickable would have no effect, and `chooseInDialog`
			// would find no list of places.
			idleUntil(row::isClickable);
			row.performClick();
			chooseInDialog(place[level]);
		}
	}

	/** The browse screen, opened from the launcher's community page, with its location rows shown. */
	static BrowseGroupsActivity browseGroups() {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class,
				new Intent().putExtra("goto", 4)).setup().get();
		// `next` picks up the activity the groups button starts on the launcher.
		FirstStartTest.pageView(launcher, CommunityFragment.class).findViewById(R.id.groupsButton).performClick();
		BrowseGroupsActivity browse = next(launcher, BrowseGroupsActivity.class);
		browse.findViewById(R.id.groupsInYourCityButton).performClick();
		return browse;
	}

	/** The names of the groups the browse screen lists once filtered by the place. */
	static List<String> groupsIn(BrowseGroupsActivity browse, String... place) {
		choosePlace(browse, place);
		View loading = browse.findViewById(R.id.footerProgressBar);
		// Waiting for the footer spinner to go away keeps the rows from being read while they
		// still hold the previous filter's results.
		idleUntil(() -> loading.getVisibility() == View.GONE);
		return rows(browse.findViewById(R.id.listView), "group_name");
	}

	@Test
	public void findGroupsWithAndWithoutTheLocationFilter() throws Exception {
		// Ann is the app's user. Bob's groups are built through the service, so both exist before
		// the browse screen loads.
		loginAs("ann");
		int bob = other("bob");
		int munich = group(bob, "pw", "Munich Bars");
		// Only Munich gets a country, state and city. Paris has no location, which is why every
		// filtered query below leaves it out.
		api(bob, "pw", "update_group_info.php", "group_id", munich + "", "country_id", "2921044", "state_id", "2951839",
				"city_id", "2867714");
		group(bob, "pw", "Paris Street");

		BrowseGroupsActivity browse = browseGroups();
		ListView list = browse.findViewById(R.id.listView);
		idleUntil(() -> rows(list, "group_name").size() == 2);
		// The expected order puts the group created later first.
		assertEquals("[Paris Street, Munich Bars]", rows(list, "group_name").toString());

		assertEquals(List.of("Munich Bars"), groupsIn(browse, "Germany"));
		assertEquals(List.of("Munich Bars"), groupsIn(browse, "Germany", "Bavaria", "Munich"));
		assertEquals("Groups in Munich", text(browse, R.id.locationFilterInfoTextView));

		// Position 1 is the first row after the list header, here the only filtered result.
		list.performItemClick(null, 1, 0);
		assertEquals(munich, shadowOf(browse).getNextStartedActivity().getIntExtra("group_id", 0));

		// Closing the filter info restores the unfiltered list of both groups.
		browse.findViewById(R.id.locationFilterInfoCloseImageView).performClick();
		idleUntil(() -> rows(list, "group_name").size() == 2);
	}

	@Test
	public void createAGroupFromMyGroupsThenEditIt() throws Exception {
		loginAs("ann");
		// Bob's existing group makes "Paris Street" a taken name for both the create and the edit
		// attempts below.
		group(other("bob"), "pw", "Paris Street");
		MyGroupsActivity myGroups = Robolectric.buildActivity(MyGroupsActivity.class).setup().get();
		TextView noGroups = myGroups.findViewById(R.id.noResultsTextView);
		idleUntil(() -> noGroups.getVisibility() == View.VISIBLE);
		assertEquals(myGroups.getString(R.string.you_aren_t_a_member_of_any_groups_), noGroups.getText().toString());

		myGroups.findViewById(R.id.newGroupButton).performClick();
		EditGroupActivity create = next(myGroups, EditGroupActivity.class);
		// The help fragment appears asynchronously on first open, so its tag is awaited before its
		// OK button is pressed.
		idleUntil(() -> create.getSupportFragmentManager().findFragmentByTag("create_group_help") != null);
		((LauncherExplanationsFragment) create.getSupportFragmentManager().findFragmentByTag("create_group_help"))
				.getView().findViewById(R.id.okButton).performClick();
		// Pressing OK records in `settingsPrefs` that this help has been seen.
		assertTrue(create.getSharedPreferences("settingsPrefs", 0).getBoolean("seen_create_group_dialog", false));

		saveAs(create, "Paris Street");
		// A taken name brings up the in-use dialog and the screen stays open. The remaining fields
		// are filled in on the same screen before saving again.
		awaitDialog(R.string.group_name_is_already_in_use);
		((TextView) create.findViewById(R.id.groupTopicEditText)).setText("Saturday sessions");
		create.findViewById(R.id.changeBackgroundButton).performClick();
		idleUntil(() -> create.getSupportFragmentManager().findFragmentByTag("background_select") != null);
		ListView backgrounds = create.getSupportFragmentManager().findFragmentByTag("background_select").getView()
				.findViewById(R.id.listView);
		// Position 1 picks the second of the four backgrounds, which the server check below
		// expects as `background_2_red.png`.
		idleUntil(() -> backgrounds.getAdapter().getCount() == 4);
		backgrounds.performItemClick(null, 1, 1);
		create.findViewById(R.id.changePhotoButton).performClick();
		Intent pickPhoto = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pickPhoto.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// A few bytes are registered as the content behind the picked URI, so the screen has
		// something to read when the result comes back.
		shadowOf(create.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
		shadowOf(create).receiveResult(pickPhoto, Activity.RESULT_OK, new Intent().setData(photo));
		// `photoUrl` is set only once the picked image has been handled, so the save waits for it.
		idleUntil(() -> create.photoUrl != null);
		choosePlace(create, "Germany", "Bavaria", "Munich");
		saveAs(create, "Munich Bars");
		idleUntil(create::isFinishing);

		// The finished create screen's result is handed to My Groups, which reloads and should now
		// list the new group.
		shadowOf(myGroups).receiveResult(create.getIntent(), Activity.RESULT_OK, null);
		ListView list = myGroups.findViewById(R.id.listView);
		idleUntil(() -> rows(list, "group_name").equals(List.of("Munich Bars")));
		// The creator's row carries operator level 1, the same level the members test expects for
		// the founder.
		assertEquals("1", rows(list, "operator_level").get(0));
		// Read back as user 0 with an empty key, checking what the server stored rather than what
		// the screen shows.
		JSONObject info = api(0, "", "getgroupinfo.php", "group_id", create.thisGroupId + "");
		assertEquals("Saturday sessions", info.getString("group_topic"));
		assertTrue(info.getString("group_background_url").endsWith("background_2_red.png"));
		assertTrue(info.getString("group_photo_url").startsWith(server.baseUrl() + "exampleuserimages/photo_"));

		list.performItemClick(null, 1, 0);
		GroupActivity group = next(myGroups, GroupActivity.class);
		View editButton = group.findViewById(R.id.editButton);
		// The edit button turns visible only after the group has loaded, so it is awaited before
		// being clicked.
		idleUntil(() -> editButton.getVisibility() == View.VISIBLE);
		editButton.performClick();
		EditGroupActivity edit = next(group, EditGroupActivity.class);
		TextView topic = edit.findViewById(R.id.groupTopicEditText);
		// The edit screen fills its fields from the server asynchronously. Both the topic and the
		// city are awaited before saving.
		idleUntil(() -> "Saturday sessions".contentEquals(topic.getText()));
		idleUntil(() -> "Munich".equals(text(edit, R.id.chooseCityTextView)));
		assertEquals("Germany", text(edit, R.id.chooseCountryTextView));
		saveAs(edit, "Paris Street");
		awaitDialog(R.string.group_name_is_already_in_use);
		saveAs(edit, "Munich Calisthenics");
		idleUntil(edit::isFinishing);
		// The edit result is handed back by hand. The group screen then reloads and shows the new
		// name in its title bar.
		shadowOf(group).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		TextView title = group.findViewById(R.id.appTitleBar);
		idleUntil(() -> "Munich Calisthenics".contentEquals(title.getText()));

		BrowseGroupsActivity browse = browseGroups();
		// A fresh browse screen checks the renamed group under its country and full place. Under
		// another country it shows an empty list with the no-results text.
		assertEquals(List.of("Munich Calisthenics"), groupsIn(browse, "Germany"));
		assertEquals(List.of("Munich Calisthenics"), groupsIn(browse, "Germany", "Bavaria", "Munich"));
		assertEquals(List.of(), groupsIn(browse, "France"));
		assertEquals(View.VISIBLE, browse.findViewById(R.id.noResultsTextView).getVisibility());
	}

	@Test
	public void joinAndLeaveAGroup() throws Exception {
		int ann = loginAs("ann");
		int group = group(other("bob"), "pw", "Munich Bars");
		GroupActivity activity = openGroup(group);
		// Before joining, only the join button shows and the members-only part stays hidden.
		visible(activity, R.id.joinButton);
		assertEquals(View.GONE, activity.findViewById(R.id.membersOnlyLayout).getVisibility());

		activity.findViewById(R.id.joinButton).performClick();
		visible(activity, R.id.membersOnlyLayout);
		assertEquals(View.GONE, activity.findViewById(R.id.joinButton).getVisibility());
		// A `membership_id` above zero is how the server reports Ann as a member. After leaving,
		// the same query answers 0.
		assertTrue(api(0, "", "getgroupinfo.php", "group_id", group + "", "user_id", ann + "").getInt("membership_id") > 0);

		activity.findViewById(R.id.leaveButton).performClick();
		// Leaving asks for confirmation first, and only the positive button carries it out.
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		visible(activity, R.id.joinButton);
		assertEquals(0, api(0, "", "getgroupinfo.php", "group_id", group + "", "user_id", ann + "").getInt("membership_id"));
	}

	@Test
	public void postInAGroupThenEditAndDeleteThePost() throws Exception {
		int ann = loginAs("ann");
		int group = group(other("bob"), "pw", "Munich Bars");
		// Ann joins through the service with her own key, so the group screen opens already in the
		// members-only state.
		api(ann, "secret-ann", "joingroup.php", "group_id", group + "");
		GroupActivity activity = openGroup(group);
		visible(activity, R.id.membersOnlyLayout);
		ListView list = activity.findViewById(R.id.listView);
		TextView box = activity.findViewById(R.id.commentEditText);
		box.setText("Saturday session?");
		activity.findViewById(R.id.postButton).performClick();
		idleUntil(() -> rows(list, "group_post").equals(List.of("Saturday session?")));
		// A successful post empties the comment box.
		assertEquals("", box.getText().toString());

		firstRow(list).findViewById(R.id.editPostImageView).performClick();
		// The row's edit icon opens a choice dialog. Choosing Edit leads to a text prompt that
		// `answer` fills in.
		chooseInDialog(activity.getString(R.string.edit));
		answer("Saturday 10am?");
		idleUntil(() -> rows(list, "group_post").equals(List.of("Saturday 10am?")));
		assertEquals("Saturday 10am?", ((TextView) firstRow(list).findViewById(R.id.postTextView)).getText().toString());

		firstRow(list).findViewById(R.id.editPostImageView).performClick();
		chooseInDialog(activity.getString(R.string.delete));
		// Delete asks for confirmation. Afterwards the screen shows the no-posts text and the
		// server lists no posts for Ann.
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		TextView noPosts = activity.findViewById(R.id.noResultsTextView);
		idleUntil(() -> activity.getString(R.string.no_posts).contentEquals(noPosts.getText()) && noPosts.getVisibility() == View.VISIBLE);
		assertEquals(0, api(ann, "secret-ann", "postsbygroup.php", "group_id", group + "").getJSONArray("items").length());
	}

	@Test
	public void discussAPostInItsComments() throws Exception {
		int ann = loginAs("ann");
		int bob = other("bob");
		int group = group(bob, "pw", "Munich Bars");
		api(ann, "secret-ann", "joingroup.php", "group_id", group + "");
		// Bob's post is made before the screen opens, so the first load already holds exactly one
		// post.
		api(bob, "pw", "post_to_group.php", "group_id", group + "", "group_post", "Who trains Sunday?");
		GroupActivity activity = openGroup(group);
		ListView posts = activity.findViewById(R.id.listView);
		idleUntil(() -> rows(posts, "group_post").size() == 1);
		// Position 1 is the first post after the list header. It opens that post's comment screen.
		posts.performItemClick(firstRow(posts), 1, 0);
		GroupPostActivity post = next(activity, GroupPostActivity.class);
		TextView none = post.findViewById(R.id.noResultsTextView);
		idleUntil(() -> post.getString(R.string.no_comments).contentEquals(none.getText()) && none.getVisibility() == View.VISIBLE);
		assertEquals("Who trains Sunday?", text(post, R.id.postTextView));

		ListView comments = post.findViewById(R.id.listView);
		((TextView) post.findViewById(R.id.commentEditText)).setText("I'm in");
		post.findViewById(R.id.submitButton).performClick();
		idleUntil(() -> rows(comments, "comment").equals(List.of("I'm in")));

		firstRow(comments).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(post.getString(R.string.edit));
		answer("I'm in, 9am");
		idleUntil(() -> rows(comments, "comment").equals(List.of("I'm in, 9am")));
		// The server's copy is read through `commentsbyitem.php` keyed by the post's id,
		// confirming the edit was stored and not only shown.
		assertEquals("I'm in, 9am", api(0, "", "commentsbyitem.php", "code", "3", "appitem_id",
				post.thisPostId + "").getJSONArray("items").getJSONObject(0).getString("comment"));

		firstRow(comments).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(post.getString(R.string.delete));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// After the confirmed delete, the list goes back to showing the no-comments text.
		idleUntil(() -> post.getString(R.string.no_comments).contentEquals(none.getText()) && none.getVisibility() == View.VISIBLE);
	}

	@Test
	public void censorAPostThenReadAndAllowIt() throws Exception {
		// Bob is logged in and founds the group, so his screen offers the moderator menu on Ann's
		// post.
		int bob = loginAs("bob");
		int ann = other("ann");
		int group = group(bob, "secret-bob", "Munich Bars");
		api(ann, "pw", "joingroup.php", "group_id", group + "");
		api(ann, "pw", "post_to_group.php", "group_id", group + "", "group_post", "Cheap pills here");
		GroupActivity activity = openGroup(group);
		ListView list = activity.findViewById(R.id.listView);
		// The post's `is_censored` flag starts at "0". Censoring and allowing flip it to "1" and
		// back.
		idleUntil(() -> rows(list, "is_censored").equals(List.of("0")));

		firstRow(list).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(activity.getString(R.string.censor_post));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> rows(list, "is_censored").equals(List.of("1")));
		assertEquals(activity.getString(R.string.this_post_has_been_censored_by_the_group_moderators_),
				((TextView) firstRow(list).findViewById(R.id.postTextView)).getText().toString());
		// Tapping a censored post shows a toast instead of opening it.
		list.performItemClick(firstRow(list), 1, 0);
		assertEquals(activity.getString(R.string.this_post_has_been_censored), ShadowToast.getTextOfLatestToast());
		// Ann, the author, also gets the post back from the server with `is_censored` 1.
		assertEquals(1, api(ann, "pw", "postsbygroup.php", "group_id", group + "").getJSONArray("items").getJSONObject(0).getInt("is_censored"));

		firstRow(list).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(activity.getString(R.string.read_post));
		// "Read post" shows the original text in an alert, even while the list row shows the
		// censored notice.
		assertEquals("Cheap pills here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		firstRow(list).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(activity.getString(R.string.allow_post));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> rows(list, "is_censored").equals(List.of("0")));
	}

	@Test
	public void manageMembersRolesAndBansAndReadTheLog() throws Exception {
		int bob = loginAs("bob");
		int group = group(bob, "secret-bob", "Munich Bars");
		for (String name : new String[] {"ann", "carl"}) {
			// Ann and Carl join in that order, giving the member list Bob, Ann, Carl.
			api(other(name), "pw", "joingroup.php", "group_id", group + "");
		}
		GroupActivity activity = openGroup(group);
		// The operator icon shows only once the group has loaded, and it opens the group's
		// moderation activity screen.
		visible(activity, R.id.operatorImageView);
		activity.findViewById(R.id.operatorImageView).performClick();
		assertEquals(GroupDynamicsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.leaveButton).performClick();
		// As founder, Bob pressing leave gets a dialog titled with the founder string.
		assertEquals(activity.getString(R.string.founder_), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		activity.findViewById(R.id.membersButton).performClick();
		GroupMembersActivity members = next(activity, GroupMembersActivity.class);
		ListView list = members.findViewById(R.id.listView);
		idleUntil(() -> rows(list, "name").equals(List.of("bob", "ann", "carl")));
		// `rank` goes through `row`, so index 0 is Bob's row after the header.
		assertEquals(members.getString(R.string.founder), rank(list, 0));
		row(list, 1).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(members.getString(R.string.make_moderator));
		// Only Ann's level changes when she is made moderator. Bob's and Carl's levels stay as
		// they were.
		idleUntil(() -> rows(list, "operator_level").equals(List.of("1", "3", "66")));
		assertEquals(members.getString(R.string.moderator), rank(list, 1));
		row(list, 2).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(members.getString(R.string.ban));
		// A ban removes Carl from the member list at once.
		idleUntil(() -> rows(list, "name").equals(List.of("bob", "ann")));

		members.findViewById(R.id.bannedListLinearLayout).performClick();
		GroupMembersActivity banned = next(members, GroupMembersActivity.class);
		ListView bannedList = banned.findViewById(R.id.listView);
		idleUntil(() -> rows(bannedList, "name").equals(List.of("carl")));
		// Here position 0 is read directly with no header offset, and it holds Carl's row in the
		// banned list.
		assertEquals(banned.getString(R.string.banned), ((TextView) bannedList.getAdapter().getView(0, null, bannedList)
				.findViewById(R.id.rankTextview)).getText().toString());
		bannedList.getAdapter().getView(0, null, bannedList).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(banned.getString(R.string.unban));
		visible(banned, R.id.noResultsTextView);
		// The banned screen's result is delivered to the members screen by hand. The reload then
		// brings Carl back, giving three rows again.
		shadowOf(members).receiveResult(banned.getIntent(), Activity.RESULT_OK, null);
		idleUntil(() -> rows(list, "name").size() == 3);

		row(list, 1).findViewById(R.id.overflowImageView).performClick();
		chooseInDialog(members.getString(R.string.transfer_foundership));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// After the transfer Ann becomes first in the list and Bob's level changes. The rest of
		// the list keeps its levels.
		idleUntil(() -> rows(list, "operator_level").equals(List.of("1", "2", "66")) && rows(list, "name").get(0).equals("ann"));

		members.findViewById(R.id.moderatorActivityLinearLayout).performClick();
		GroupActionsActivity log = next(members, GroupActionsActivity.class);
		ListView actions = log.findViewById(R.id.listView);
		// The log lists the actions taken above as codes in the order the server returns them.
		idleUntil(() -> rows(actions, "action_code").equals(List.of("10", "5", "4", "8", "11", "11")));
		actions.getAdapter().getView(0, null, actions).performClick();
		assertEquals(GroupDynamicsActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBannedMemberSeesBannedOnTheGroupInMyGroups() throws Exception {
		int ann = loginAs("ann");
		int bob = other("bob");
		int group = group(bob, "pw", "Munich Bars");
		api(ann, "secret-ann", "joingroup.php", "group_id", group + "");
		// Bob bans Ann through the service, so her My Groups row shows the banned rank when it
		// loads.
		api(bob, "pw", "update_banned_status.php", "group_id", group + "", "affected", ann + "", "is_banned", "1");
		MyGroupsActivity myGroups = Robolectric.buildActivity(MyGroupsActivity.class).setup().get();
		ListView list = myGroups.findViewById(R.id.listView);
		idleUntil(() -> rows(list, "is_banned").equals(List.of("1")));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.rankLayout).getVisibility());
		assertEquals(myGroups.getString(R.string.banned), rank(list, 0));
	}

	@Test
	public void findingGroupsLoggedOutAsksToLogInFirst() throws Exception {
		// An activity that finishes in onCreate is not started or resumed.
		BrowseGroupsActivity browse = Robolectric.buildActivity(BrowseGroupsActivity.class).create().get();
		assertTrue(browse.isFinishing());
		// Nothing else may follow, such as a group load answered "invalid credentials".
		Thread.sleep(1000);
		// Idling after the wait runs anything posted to the main thread during it, so a late
		// result would show up in the checks below.
		idle();
		assertEquals(browse.getString(R.string.please_log_in), ShadowToast.getTextOfLatestToast());
		Intent login = shadowOf(browse).getNextStartedActivity();
		// The login screen is started with `goto` set to 4. It carries a redirect bundle whose
		// `activity` entry names the browse screen's class.
		assertEquals(4, login.getIntExtra("goto", 0));
		assertEquals(BrowseGroupsActivity.class, login.getBundleExtra("redirect").getSerializable("activity"));
		// The login screen is the only activity started.
		assertEquals(null, shadowOf(browse).getNextStartedActivity());
	}
}
