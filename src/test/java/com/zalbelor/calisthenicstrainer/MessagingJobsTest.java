/*
 * Drives the app's messaging features end to end under Robolectric: notifications about comments
 * on a user's item, photo and group post; the inbox and conversation screens, including sending
 * and deleting; and intents handed to the push service. The helpers register users, seed server
 * data through web-service calls, and open screens by clicking a header on the launcher's
 * community page. List contents are read back as text by walking every visible TextView in every
 * adapter row. Each test builds server state first, then opens screens and waits with idleUntil
 * for their asynchronous loads before asserting. The ids map links usernames to user ids, so as()
 * can make calls on behalf of any registered user.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest extends AppTest {

	/**
	 * Base64 text sent unchanged as the "image" parameter of the upload call in the first test.
	 */
	private static final String PNG_1X1 =
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

	/**
	 * Action of the intent that push() delivers for an incoming message; the last two tests pass
	 * it with title, text and click extras.
	 */
	private static final String MESSAGE = "com.google.firebase.MESSAGING_EVENT";
	/**
	 * Prefix for click_action values; with VIEW_CONVERSATION or INBOX appended, it names the
	 * screen that a notification tap should open.
	 */
	private static final String ACTIONS = "com.zalbelor.calisthenicstrainer.action.";

	private final Map<String, Integer> ids = new HashMap<>();

	/** A call to the web service as the given user would make it from his own app. */
	private JSONObject as(String username, String url, String... params) {
		// The password is "secret-" plus the username, the same form user() registers other users
		// with. The cast spreads params as call's varargs list instead of passing the array as one
		// argument.
		return call(ids.get(username), "secret-" + username, url, (Object[]) params);
	}

	/** A verified user on the stand-in; me signed in on this device as well. */
	private int user(String name, boolean me) {
		// When me is true, the user is signed in on the device through loginAs. Otherwise a
		// verified account is registered with a derived e-mail and the "secret-" password. In both
		// cases the id is stored first and then read back.
		ids.put(name, me ? loginAs(name) : server.registerVerifiedUser(name, name + "@example.com", "secret-" + name));
		return ids.get(name);
	}

	/** The launcher on the community page, where a click on the header view with this id opened the next screen. */
	private static LauncherPagerActivity fromCommunityPage(int viewId) {
		// setup() takes the launcher through create, start and resume before the pager is switched
		// to page 4.
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(4);
		// Idling lets the pager settle on page 4 before pageView looks up the CommunityFragment's
		// view and clicks its header.
		idle();
		// The click only starts the next activity. The method returns the launcher, so callers
		// pass it to next() to obtain the screen that was started.
		FirstStartTest.pageView(launcher, CommunityFragment.class).findViewById(viewId).performClick();
		return launcher;
	}

	/** Every text the list shows, headers and footers included. */
	private static String shown(ListView list) {
		StringBuilder text = new StringBuilder();
		// When headers or footers are present, ListView returns a wrapping adapter whose count
		// includes them, so they are walked too.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate each row fresh, so no recycled view
			// leaks text from another position.
			collect(adapter.getView(i, null, list), text);
		}
		return text.toString();
	}

	private static void collect(View view, StringBuilder into) {
		// Hidden TextViews add nothing. ViewGroups are walked depth first, and each text ends with
		// a newline, which lets assertions match "name\nmessage" across two sibling views.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			into.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/** Hands an intent to the app's push service the way the push host does. */
	private static void push(String action, String... extras) {
		Intent intent = new Intent(action);
		// Extras are read as key/value pairs: index i is a key and i+1 its value, so an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// A fresh service instance runs onCreate and then onStartCommand, with flags 0 and start
		// id 1, synchronously on the test thread.
		Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void notificationsListOthersCommentsAndOpenTheItemPhotoAndPost() throws Exception {
		user("max", true);
		user("ann", false);
		// The signed-in user creates one item, one photo and a group holding one post, so the
		// other user has something to comment on.
		int item = as("max", Globals.UPLOAD_ITEM_URL, "type", "1", "title", "Pike push-up", "network_item_id", "0")
				.getInt("network_item_id");
		int photo = as("max", Globals.UPLOAD_IMAGE_URL, "image", PNG_1X1).getInt("image_id");
		String group = "" + as("max", Globals.CREATE_GROUP_URL, "group_name", "Park crew").getInt("group_id");
		as("max", Globals.CREATE_POST_URL, "group_id", group, "group_post", "Sunday session");
		// The create call's reply is not used for the post id. The id is read back as the first
		// entry of the group's post list instead.
		int post = as("max", Globals.POSTS_BY_GROUP_URL, "group_id", group).getJSONArray("items").getJSONObject(0)
				.getInt("group_posts_id");
		as("ann", Globals.JOIN_GROUP_URL, "group_id", group);
		// Codes 1, 2 and 3 target an item, a photo and a group post; the three row texts asserted
		// below match these.
		as("ann", Globals.ADD_COMMENT_URL, "code", "1", "appitem_id", "" + item, "comment", "Nice form");
		as("ann", Globals.ADD_COMMENT_URL, "code", "2", "appitem_id", "" + photo, "comment", "Great view");
		as("ann", Globals.ADD_COMMENT_URL, "code", "3", "appitem_id", "" + post, "comment", "Count me in");

		NotificationsActivity notifications = next(fromCommunityPage(R.id.notificationsLinearLayout), NotificationsActivity.class);
		ListView list = notifications.findViewById(R.id.listView);
		// Waits for all three rows. The clicks below show the order: position 0 opens the post, 1
		// the photo and 2 the item.
		idleUntil(() -> FirstStartTest.items(list).getCount() == 3);
		String rows = shown(list);
		assertTrue(rows, rows.contains("ann commented on your post: \"Count me in\""));
		assertTrue(rows, rows.contains("ann commented on your photo: \"Great view\""));
		assertTrue(rows, rows.contains("ann commented on Pike push-up: \"Nice form\""));

		list.performItemClick(null, 0, 0);
		GroupPostActivity postScreen = next(notifications, GroupPostActivity.class);
		ListView comments = postScreen.findViewById(R.id.listView);
		// The post screen loads its comments asynchronously. The post's own text is checked only
		// after the comment has appeared.
		idleUntil(() -> shown(comments).contains("Count me in"));
		assertTrue(shown(comments).contains("Sunday session"));

		list.performItemClick(null, 1, 1);
		ViewPhotoActivity photoScreen = next(notifications, ViewPhotoActivity.class);
		ListView photoComments = photoScreen.findViewById(R.id.listView);
		idleUntil(() -> shown(photoComments).contains("Great view"));

		list.performItemClick(null, 2, 2);
		ViewDBItemActivity itemScreen = next(notifications, ViewDBItemActivity.class);
		idleUntil(() -> shown((ListView) itemScreen.findViewById(R.id.listView)).contains("Nice form"));
	}

	@Test
	public void inboxOpensTheConversationWhereAReplyReachesTheOtherAndMessagesAndConversationsAreDeleted()
			throws Exception {
		int me = user("max", true);
		user("ann", false);
		as("ann", Globals.NEW_MESSAGE_URL, "to_id", "" + me, "message", "Train tonight?");

		InboxActivity inbox = next(fromCommunityPage(R.id.inboxLinearLayout), InboxActivity.class);
		ListView conversations = inbox.findViewById(R.id.listView);
		idleUntil(() -> FirstStartTest.items(conversations).getCount() == 1);
		// The sender's name and the latest message sit in separate TextViews, so shown() joins
		// them with a newline.
		assertTrue(shown(conversations).contains("ann\nTrain tonight?"));

		conversations.performItemClick(null, 0, 0);
		ViewConverstionActivity chat = next(inbox, ViewConverstionActivity.class);
		ListView messages = chat.findViewById(R.id.listView);
		// The conversation starts with the single incoming message, before the reply is sent.
		idleUntil(() -> FirstStartTest.items(messages).getCount() == 1);
		((TextView) chat.findViewById(R.id.newMessageEditText)).setText("At six");
		chat.findViewById(R.id.newMessageButton).performClick();
		// Checked straight after the click and before idling: a placeholder row with the sending
		// text shows until the send completes and the real message replaces it.
		assertTrue(shown(messages).contains(chat.getString(R.string.sending_message_)));
		idleUntil(() -> shown(messages).contains("At six"));
		JSONArray annSees = as("ann", Globals.CONVERSATION_URL, "with_id", "" + me).getJSONArray("items");
		// From the other user's side the conversation lists the original first, so the reply is at
		// index 1.
		assertEquals("At six", annSees.getJSONObject(1).getString("message"));

		// long-press my message (row 2, after the header) → Delete → Yes
		messages.getOnItemLongClickListener().onItemLongClick(messages, null, 2, 2);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 0, 0);
		// Dialog item 0 is Delete, and the confirmation's positive button carries out the
		// deletion; only the incoming message stays.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> FirstStartTest.items(messages).getCount() == 1);
		assertTrue(shown(messages).contains("Train tonight?"));

		conversations.getOnItemLongClickListener().onItemLongClick(conversations, null, 0, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 0, 0);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Deleting the only conversation leaves the inbox showing its no-messages text instead of
		// a row.
		idleUntil(() -> shown(conversations).contains(inbox.getString(R.string.no_messages)));
		// each side deletes only its own copy
		assertEquals(2, as("ann", Globals.CONVERSATION_URL, "with_id", "" + me).getJSONArray("items").length());
		assertEquals(0, as("max", Globals.INBOX_URL).getJSONArray("items").length());
	}

	@Test
	public void pushesShowANotificationWhoseTapOpensTheConversationOrInbox() throws Exception {
		int me = user("max", true);
		int ann = user("ann", false);
		as("ann", Globals.NEW_MESSAGE_URL, "to_id", "" + me, "message", "Train tonight?");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		push(MESSAGE, "title", "ann", "text", "Train tonight?", "click_action", ACTIONS + "VIEW_CONVERSATION",
				"intent_extra_with_id", "" + ann, "intent_extra_name", "ann");
		// The VIEW_CONVERSATION push posts one notification whose title and text come straight
		// from the "title" and "text" extras.
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("ann", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Train tonight?", shown.extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent reads the intent wrapped in the PendingIntent. Resolving it through the
		// package manager shows which activity a tap would start.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0);
		assertEquals(ViewConverstionActivity.class.getName(), target.activityInfo.name);
		// Starting the conversation screen with that exact intent checks that its with_id and name
		// extras are enough to load the messages.
		ActivityController<ViewConverstionActivity> chat = Robolectric.buildActivity(ViewConverstionActivity.class, tap)
				.setup();
		ListView messages = chat.get().findViewById(R.id.listView);
		idleUntil(() -> shown(messages).contains("ann wrote:\nTrain tonight?"));

		// while that conversation is in front, its push reloads it instead of notifying
		manager.cancelAll();
		// A second message reaches the server. Its push says INBOX as click_action, but its
		// with_id matches the conversation that is open.
		as("ann", Globals.NEW_MESSAGE_URL, "to_id", "" + me, "message", "Bring chalk");
		push(MESSAGE, "title", "ann", "text", "Bring chalk", "click_action", ACTIONS + "INBOX",
				"intent_extra_with_id", "" + ann);
		idleUntil(() -> shown(messages).contains("Bring chalk"));
		// The earlier cancelAll makes zero a meaningful count: the open screen reloaded instead of
		// posting a notification.
		assertEquals(0, shadowOf(manager).size());

		// Once the conversation screen is destroyed, the same push does notify, and its tap
		// follows the INBOX click_action.
		chat.pause().stop().destroy();
		push(MESSAGE, "title", "ann", "text", "Bring chalk", "click_action", ACTIONS + "INBOX",
				"intent_extra_with_id", "" + ann);
		tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(InboxActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0).activityInfo.name);

		push("com.google.firebase.messaging.NEW_TOKEN", "token", "token-42");
		assertEquals("token-42", RuntimeEnvironment.getApplication().getSharedPreferences("settingsPrefs", 0)
				.getString("firebase_token", null));
		// The token is stored in preferences at once, but reaches the server asynchronously, so
		// the server side is polled.
		idleUntil(() -> server.firebaseTokens(me).contains("token-42"));
	}

	@Test
	public void aPushWithoutAClickActionShowsANotificationWhoseTapOpensTheLauncher() throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no click_action extra, the tap falls back to the launcher, as the assertion below
		// checks.
		push(MESSAGE, "title", "Calisthenics Trainer", "text", "New routines are in");
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("New routines are in", shown.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0);
		assertEquals(LauncherPagerActivity.class.getName(), target.activityInfo.name);
	}
}
