/*
 * Robolectric tests of the community features, run signed in as alice, with a second user, bob,
 * whose shares, comments, messages and deletions go straight to the server through callSucceeding
 * and share. Each test puts its data on the server first and only then opens screens, starting
 * from the launcher built in startSignedIn. The community helper moves the launcher to page 4 and
 * blocks until its newest list holds the expected count. Later screens are reached by clicks and
 * picked up with next, and their asynchronous results are awaited with idleUntil rather than read
 * at once. Local routines are checked through the list held by Globals, which routine searches by
 * network id.
 */
package com.zalbelor.calisthenicstrainer;

import static com.zalbelor.calisthenicstrainer.FirstStartTest.items;
import static com.zalbelor.calisthenicstrainer.FirstStartTest.pageView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SharedDatabaseJobsTest extends AppTest {

	/**
	 * Built once per test after alice's login; each test navigates from it.
	 */
	LauncherPagerActivity launcher;
	/**
	 * me is alice's id from loginAs; bob is a second verified account, registered with the
	 * password "pw" that callSucceeding uses for any user not stored in the login preferences.
	 */
	int me, bob;

	@Before
	public void startSignedIn() {
		me = loginAs("alice");
		bob = server.registerVerifiedUser("bob", "bob@example.com", "pw");
		// Built only after the login above and bob's registration.
		launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
	}

	/** A call to the stand-in as the given user, which must succeed; pairs of name, value. */
	static JSONObject callSucceeding(String url, int userId, String... pairs) throws Exception {
		SharedPreferences login = RuntimeEnvironment.getApplication().getSharedPreferences(Globals.USER_LOGIN_PREFS, 0);
		// The stored password is used only when userId matches the id in the app's login
		// preferences. For example, a call as bob while alice is signed in finds alice's id there
		// and sends "pw", bob's registration password.
		String key = login.getInt(Globals.USER_ID, 0) == userId ? login.getString(Globals.USER_PASSWORD, "") : "pw";
		// The cast makes the name and value array itself the varargs array, so the pairs arrive
		// flat rather than as one nested element.
		JSONObject json = call(userId, key, url, (Object[]) pairs);
		// The whole answer is the failure message, so a refused call shows what the server
		// replied; success must be exactly 1.
		assertEquals(json.toString(), 1, json.getInt("success"));
		return json;
	}

	/** Shares an item as its user would (createappitem.php); returns its id. */
	static int share(int userId, int type, String title, String videoId, String json) throws Exception {
		// The title doubles as the description, level and body_part are fixed at 1, and
		// network_item_id "0" is sent, whereas the update in getASharedRoutine... passes the
		// existing id. In these tests type 1 items appear under exercises and type 2 under
		// routines.
		return callSucceeding(Globals.UPLOAD_ITEM_URL, userId, "title", title, "video_id", videoId, "description", title,
				"encoded_json", json, "type", "" + type, "level", "1", "body_part", "1", "network_item_id", "0")
				.getInt("network_item_id");
	}

	/** Launcher page 4, once its list of newest items holds the given number of rows. */
	View community(int rows) {
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(4);
		// The page is found by fragment class after the switch to index 4.
		View page = pageView(launcher, CommunityFragment.class);
		// Waiting on the count instead of reading once keeps the test from seeing the list before
		// it is filled.
		idleUntil(() -> items((ListView) page.findViewById(R.id.listView)).getCount() == rows);
		return page;
	}

	@Test
	public void communityPageShowsMarksBlogPostHighlightAndNewestItems() throws Exception {
		share(bob, 1, "Archer push-up", "vid42", "{}");
		share(bob, 2, "Core blast", "", "{}");
		// share(me, ...) runs while this argument list is built, before the comment call, so bob's
		// comment lands on alice's own "Wall sit".
		callSucceeding(Globals.ADD_COMMENT_URL, bob, "code", "1", "appitem_id", "" + share(me, 1, "Wall sit", "", "{}"), "comment", "nice");
		callSucceeding(Globals.NEW_MESSAGE_URL, bob, "to_id", "" + me, "message", "hi alice");

		// Three items are expected: Archer push-up, Core blast and Wall sit.
		View page = community(3);
		ImageView banner = page.findViewById(R.id.banner);
		// Both conditions are needed: the banner counts as loaded only once the progress bar is
		// gone and an image is set.
		idleUntil(() -> page.findViewById(R.id.loadPicProgressBar).getVisibility() == View.GONE && banner.getDrawable() != null);
		assertEquals("Core blast", row(items((ListView) page.findViewById(R.id.listView)), 1, "item_title"));
		// The inbox and notifications icons are expected as their "new" drawables after bob's
		// message and comment.
		assertEquals(R.drawable.email_005b7a_new_32, shadowOf(((ImageView) page.findViewById(R.id.inboxImageView)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.geography_005b7a_new_32, shadowOf(((ImageView) page.findViewById(R.id.notificationsImageView)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, page.findViewById(R.id.highlightLayout).getVisibility());
		// Archer push-up is the only item shared with a video id, and it is expected as the
		// highlight.
		assertEquals("Archer push-up", ((TextView) page.findViewById(R.id.highlightTv1)).getText().toString());
		// The highlight is attributed to "Trainer Team", not to bob.
		assertEquals("Trainer Team", ((TextView) page.findViewById(R.id.attribution1TextView)).getText().toString());

		banner.performClick();
		ReadBlogPostActivity post = next(launcher, ReadBlogPostActivity.class);
		idleUntil(() -> post.findViewById(R.id.textView).getVisibility() == View.VISIBLE);
		assertEquals("Welcome to the community", text(post, R.id.appTitleBar));
		assertTrue(text(post, R.id.textView).startsWith("Share your exercises"));
	}

	@Test
	public void browseEachOrderAndSearchWithAndWithoutResults() throws Exception {
		// Archer's id is kept so one download can be counted for it, making it the most
		// downloaded.
		int archer = share(bob, 1, "Archer push-up", "", "{}");
		share(bob, 1, "Diamond push-up", "", "{}");
		share(bob, 2, "Core blast", "", "{}");
		callSucceeding(Globals.COUNT_DOWNLOAD, bob, "item_id", "" + archer);

		// Core blast is type 2, so the exercise list is expected to hold only the two type 1 rows.
		community(3).findViewById(R.id.getExercisesButton).performClick();
		BrowseDatabaseActivity browse = next(launcher, BrowseDatabaseActivity.class);
		ListAdapter rows = items((ListView) browse.findViewById(R.id.listView));
		TextView sort = browse.findViewById(R.id.sortByButton);
		// Each click moves to the next label. Starting at most recent gives Diamond (shared after
		// Archer), then most downloaded gives Archer, then a second click returns to most recent.
		String[] orders = {"Sort by most recent", "Sort by most downloaded", "Sort by most recent"};
		String[] firsts = {"Diamond push-up", "Archer push-up", "Diamond push-up"};
		for (int i = 0; i < orders.length; i++) {
			if (i > 0) {
				sort.performClick();
			}
			// Copied into a local so the lambda below can read the current order.
			String order = orders[i];
			// Waiting on the label as well as the count makes sure row 0 is read after the new
			// order has been applied.
			idleUntil(() -> rows.getCount() == 2 && sort.getText().toString().equals(order));
			assertEquals(firsts[i], row(rows, 0, "item_title"));
		}

		launcher.findViewById(R.id.searchContainer).performClick();
		SearchActivity search = next(launcher, SearchActivity.class);
		TextView box = search.findViewById(R.id.searchBoxEditText);
		ListAdapter found = items((ListView) search.findViewById(R.id.listView));
		View none = search.findViewById(R.id.noResultsTextView);
		box.setText("blast");
		// Each query is sent through the keyboard's search action after the text is set.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleUntil(() -> found.getCount() == 1);
		// "blast" finds the type 2 item, so the search covers routines as well as exercises.
		assertEquals("Core blast", row(found, 0, "item_title"));
		assertEquals(View.GONE, none.getVisibility());
		box.setText("handstand");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// With no match, the no-results view is expected and the adapter is empty.
		idleUntil(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(0, found.getCount());
	}

	/**
	 * Returns the first local routine whose network item id equals networkId, or null if none
	 * does; a non-numeric networkId throws NumberFormatException from parseInt.
	 */
	static Routine routine(String networkId) {
		for (Routine r : Globals.getInstance().getRoutinesArrayList()) {
			if (r.getNetworkItemId() == Integer.parseInt(networkId)) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void getASharedRoutineThenUpdateItThenKeepANewCopy() throws Exception {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		// The Gson round trip yields a separate Routine object, so renaming it below leaves the
		// local routine unchanged.
		Routine shared = gson.fromJson(gson.toJson(Globals.getInstance().getRoutinesArrayList().get(0)), Routine.class);
		shared.setName("Core blast");
		shared.setUserId(bob);
		shared.setUserName("bob");
		String id = "" + share(bob, 2, "Core blast", "", gson.toJson(shared));
		// The count before downloading; after each of the three steps it must be exactly one more.
		int routines = Globals.getInstance().getRoutinesArrayList().size();

		community(1).findViewById(R.id.getRoutinesButton).performClick();
		BrowseDatabaseActivity browse = next(launcher, BrowseDatabaseActivity.class);
		ListView rows = browse.findViewById(R.id.listView);
		idleUntil(() -> items(rows).getCount() == 1);
		// Position 1 opens the first row: the list view's positions run one ahead of the adapter
		// read through items, where that row is index 0.
		rows.performItemClick(null, 1, 0);
		ViewDBItemActivity item = next(browse, ViewDBItemActivity.class);
		TextView getThis = item.findViewById(R.id.getThisTextView);
		// This label shows once the item's details have loaded.
		idleUntil(() -> getThis.getText().toString().equals("Do this routine"));

		// download it, then update it once the sharer changed it, then keep a new copy
		Intent opened = null;
		// Pass 0 downloads, pass 1 updates and pass 2 keeps a new copy; the last two need a
		// confirming dialog.
		for (int i = 0; i < 3; i++) {
			// The toast count is snapshotted so the wait below detects a new toast, not an older
			// one with the same text.
			int toasts = ShadowToast.shownToastCount();
			if (i == 0) {
				item.findViewById(R.id.getThisButton).performClick();
			} else {
				item.findViewById(i == 1 ? R.id.updateItemButton : R.id.newCopyButton).performClick();
				pressDialogButton(DialogInterface.BUTTON_POSITIVE);
			}
			idleUntil(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals("Added to My routines", ShadowToast.getTextOfLatestToast());
			opened = shadowOf(item).getNextStartedActivity();
			// The started routine screen must carry the local id of the routine that has this
			// network id.
			assertEquals(routine(id).getId(), opened.getIntExtra("routine_id_extra", 0));
			assertEquals(routines + 1, Globals.getInstance().getRoutinesArrayList().size());
			if (i == 0) {
				shared.setDescription("harder now");
				// Once the routine is downloaded, bob re-uploads it under the same network id with
				// a new description, so an update is on offer in pass 1.
				callSucceeding(Globals.UPLOAD_ITEM_URL, bob, "title", "Core blast", "encoded_json", gson.toJson(shared), "type", "2",
						"network_item_id", id);
			}
			// A cancelled result stands for coming back from the routine screen, after which the
			// item screen refreshes.
			shadowOf(item).receiveResult(opened, Activity.RESULT_CANCELED, null);
			// Each step counts as a download: pass 0 expects "1 download", pass 1 "2 downloads"
			// and pass 2 "3 downloads".
			String count = (i + 1) + (i == 0 ? " download" : " downloads");
			idleUntil(() -> getThis.getText().toString().equals("OPEN") && text(item, R.id.detailsTextView).startsWith(count));
			// The update button shows only after pass 0, while bob's change is still unapplied.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, item.findViewById(R.id.updateItemButton).getVisibility());
		}
		// The update brought bob's second upload, so the version is 2.
		assertEquals(2, routine(id).getVersion());
		assertEquals("harder now", routine(id).getDescription());

		// only its sharer may upload it
		RoutineActivity open = Robolectric.buildActivity(RoutineActivity.class, opened).setup().get();
		open.findViewById(R.id.uploadLinearLayout).performClick();
		// Alice is not the sharer, so the upload screen refuses and hides its edit layout.
		AddProjectActivity upload = next(open, AddProjectActivity.class);
		assertEquals("Sorry, but only bob can upload this routine.", text(upload, R.id.uploadInstructionsTextView));
		assertEquals(View.GONE, upload.findViewById(R.id.editLayout).getVisibility());
	}

	@Test
	public void anItemNoLongerSharedSaysSoAndCloses() throws Exception {
		String id = "" + share(bob, 1, "Archer push-up", "", "{}");
		ListView newest = community(1).findViewById(R.id.listView);
		// Deleted after the list loaded, so the row is still shown but its item is gone.
		callSucceeding(Globals.DELETE_ITEM_URL, bob, "item_id", id);
		newest.performItemClick(null, 1, 0);
		ViewDBItemActivity item = next(launcher, ViewDBItemActivity.class);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Item not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog is expected to close the item screen.
		idleUntil(item::isFinishing);
	}

	@Test
	public void commentOnASharedItemThenEditTheComment() throws Exception {
		share(bob, 1, "Archer push-up", "", "{}");
		ListView newest = community(1).findViewById(R.id.listView);
		newest.performItemClick(null, 1, 0);
		ViewDBItemActivity item = next(launcher, ViewDBItemActivity.class);
		ListView list = item.findViewById(R.id.listView);
		// The no-results view marks that the item's empty comment list has loaded.
		idleUntil(() -> item.findViewById(R.id.noResultsTextView).getVisibility() == View.VISIBLE);
		TextView box = item.findViewById(R.id.commentEditText);
		box.setText("Great one");
		item.findViewById(R.id.submitButton).performClick();
		// Checked before idling: the box is cleared at once on submit.
		assertEquals("", box.getText().toString());
		idleUntil(() -> items(list).getCount() == 1);
		View comment = items(list).getView(0, null, list);
		assertEquals("alice", ((TextView) comment.findViewById(R.id.nameTextView)).getText().toString());
		assertEquals("Great one", ((TextView) comment.findViewById(R.id.commentTextView)).getText().toString());

		comment.findViewById(R.id.overflowImageView).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 0, 0);
		answer("Great one, hard on the core");
		idleUntil(() -> items(list).getCount() == 1 && row(items(list), 0, "comment").equals("Great one, hard on the core"));
	}

	@Test
	public void shareMyRoutineThenItIsInBrowseAndSearch() throws Exception {
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(2);
		idle();
		ListView mine = pageView(launcher, RoutineManagerFragment.class).findViewById(R.id.projectsListView);
		// The same object is read again after the upload to compare its network id with the shared
		// row.
		Routine shared = (Routine) items(mine).getItem(0);
		String name = shared.getName();
		mine.performItemClick(null, 0, 0);
		RoutineActivity routine = next(launcher, RoutineActivity.class);
		routine.findViewById(R.id.uploadLinearLayout).performClick();
		AddProjectActivity upload = next(routine, AddProjectActivity.class);
		upload.findViewById(R.id.acceptImageViewContainer).performClick();
		// Accepting asks "Upload?" first; nothing is sent until the positive button.
		idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Upload?"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		idleUntil(upload::isFinishing);
		// After uploading, the next screen is alice's own profile.
		Intent profile = shadowOf(upload).getNextStartedActivity();
		assertEquals(ViewUserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(me, profile.getIntExtra("user_id", 0));

		// Only alice's routine is on the server, so the newest list holds one row.
		community(1).findViewById(R.id.getRoutinesButton).performClick();
		BrowseDatabaseActivity browse = next(launcher, BrowseDatabaseActivity.class);
		ListAdapter rows = items((ListView) browse.findViewById(R.id.listView));
		idleUntil(() -> rows.getCount() == 1);
		assertEquals(name, row(rows, 0, "item_title"));
		assertEquals("alice", row(rows, 0, "uploaded_by"));
		// The upload is expected to write the new network id into the local routine object.
		assertEquals(row(rows, 0, "id"), "" + shared.getNetworkItemId());
		launcher.findViewById(R.id.searchContainer).performClick();
		SearchActivity search = next(launcher, SearchActivity.class);
		TextView box = search.findViewById(R.id.searchBoxEditText);
		box.setText(name);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListAdapter found = items((ListView) search.findViewById(R.id.listView));
		idleUntil(() -> found.getCount() == 1);
		assertEquals(name, row(found, 0, "item_title"));
	}
}
