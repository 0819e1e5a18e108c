/*
 * Drives the jobs reached from the launcher's home page, its overflow popup and the settings
 * screen, each test starting the next screen from the intent the previous one recorded. Intents to
 * outside apps are checked, not followed: installHandler registers an outside activity for a mail,
 * share or browser filter so the app's intent can resolve, and the test then reads the recorded
 * intent. clickRow, overflow and drawableRes let tests pick list rows by text and compare
 * ImageView drawables by resource id.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The jobs on the launcher's home page, its overflow menu and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class GeneralJobsTest extends AppTest {

	/**
	 * Each call builds a new launcher from create to resume, so a second call shows what the first
	 * left behind in saved state.
	 */
	static LauncherPagerActivity launch() {
		return Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
	}

	/** Clicks the row of the list whose item is, or maps a key to, this text. */
	static void clickRow(ListView list, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// A map item matches when any of its values equals the text; any other item matches on
			// String.valueOf.
			if (item instanceof Map ? ((Map<?, ?>) item).containsValue(text) : String.valueOf(item).equals(text)) {
				// Passes a null view and the position as the id, which suits listeners that read
				// only the position.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Opens the launcher's overflow popup and picks the entry with this title. */
	static void overflow(LauncherPagerActivity launcher, String title) {
		launcher.findViewById(R.id.overflowImageViewContainer).performClick();
		// The popup is the latest one Robolectric recorded for the application, and its content
		// view is taken to be the list itself.
		clickRow((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), title);
	}

	/** An app outside this one that answers the filter, as a mail, share, or browser app would. */
	static void installHandler(IntentFilter filter) {
		ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Handler");
		// Implicit activity starts resolve only to filters with CATEGORY_DEFAULT, so it is added
		// to every filter given here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
	}

	static int drawableRes(View image) {
		// Robolectric records the resource id a drawable was created from, so tests compare
		// R.drawable ids instead of pixels.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void introductionBannerPlaysTheTutorialVideoOnceOffered() {
		LauncherPagerActivity launcher = launch();
		View banner = launcher.findViewById(R.id.watchTutorialFrameLayout);
		// On a first start the banner is shown; the fresh launch at the end checks that it is gone
		// once it was clicked.
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();

		TutorialViewActivity tutorial = Robolectric.buildActivity(TutorialViewActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		// The player view's first child is read as a TextView whose text is filled in later, so
		// the test waits for it before comparing it with the video id.
		TextView player = (TextView) ((ViewGroup) tutorial.findViewById(R.id.youtubeplayerview)).getChildAt(0);
		idleUntil(() -> player.getText().length() > 0);
		assertEquals(tutorial.getString(R.string.tut1_video_id), player.getText().toString());
		assertEquals(tutorial.getString(R.string.tut1_title), text(tutorial, R.id.titleTextView));

		assertEquals(View.GONE, launch().findViewById(R.id.watchTutorialFrameLayout).getVisibility());
	}

	@Test
	public void flameOpensWhatsNewAndStopsBeingHighlighted() {
		ActivityController<LauncherPagerActivity> controller = Robolectric.buildActivity(LauncherPagerActivity.class).setup();
		LauncherPagerActivity launcher = controller.get();
		// The highlighted flame resource marks unseen news; opening it must switch the icon to the
		// plain one.
		assertEquals(R.drawable.flame_32on48x64_highlighted, drawableRes(launcher.findViewById(R.id.whatsNewImage)));
		launcher.findViewById(R.id.whatsNewContainer).performClick();

		WhatsNewActivity news = Robolectric.buildActivity(WhatsNewActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		assertEquals(news.getString(R.string.whats_new), text(news, R.id.appTitleBar));
		assertTrue(text(news, R.id.whatsNewTextView)
				.endsWith(news.getString(R.string.whats_new_in_this_version)));
		news.findViewById(R.id.backImageViewContainer).performClick();
		assertTrue(news.isFinishing());

		// Pausing and resuming the same launcher reruns its resume step, which must refresh the
		// icon to the plain flame.
		controller.pause().resume();
		assertEquals(R.drawable.flame_32on48x64, drawableRes(launcher.findViewById(R.id.whatsNewImage)));
		// The same version code on the next start brings no news.
		assertEquals(R.drawable.flame_32on48x64, drawableRes(launch().findViewById(R.id.whatsNewImage)));
	}

	@Test
	public void feedbackOpensTheMailAppWithTheChosenSubject() {
		IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
		mail.addDataScheme("mailto");
		installHandler(mail);
		LauncherPagerActivity launcher = launch();
		overflow(launcher, "Send feedback");
		// The feedback dialog lists subjects; choosing report_problem must send a mailto intent
		// with it as the subject.
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView), launcher.getString(R.string.report_problem));

		Intent sent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto:", sent.getDataString());
		assertArrayEquals(new String[]{launcher.getString(R.string.email_hello_at_zalbelor)}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(launcher.getString(R.string.report_problem), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(launcher.getString(R.string.report_problem_body), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shareSendsTheSpreadTheWordText() {
		installHandler(IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
		LauncherPagerActivity launcher = launch();
		overflow(launcher, "Share the app");

		Intent sent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(launcher.getString(R.string.spread_the_word_body), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pushNotificationsTurnedOffStayOffAndNoPushShows() {
		LauncherPagerActivity launcher = launch();
		overflow(launcher, "Settings");
		Intent toSettings = shadowOf(launcher).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
		// The switch's drawable shows its state: the on resource first, the off one after the row
		// is clicked.
		assertEquals(R.drawable.switch_2_on_005b7a_40x80, drawableRes(settings.findViewById(R.id.pushNotificationsSwitch)));
		settings.findViewById(R.id.pushNotificationsLinearLayout).performClick();
		assertEquals(R.drawable.switch_2_off_dbdbdb_40x80, drawableRes(settings.findViewById(R.id.pushNotificationsSwitch)));

		// A second settings screen from the same intent reads the saved choice, so it still shows
		// off.
		settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
		assertEquals(R.drawable.switch_2_off_dbdbdb_40x80, drawableRes(settings.findViewById(R.id.pushNotificationsSwitch)));
		// A push is delivered by starting the app's FirebaseMessagingService with a messaging
		// intent carrying title and text extras; while the switch is off, no notification is
		// posted.
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Hello").putExtra("text", "A new post");
		Robolectric.buildService(FirebaseMessagingService.class, push).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		settings.findViewById(R.id.pushNotificationsLinearLayout).performClick();
		Robolectric.buildService(FirebaseMessagingService.class, push).create().startCommand(0, 1);
		// Once the switch is back on, the same push is posted, with its title under the
		// notification's standard title extra.
		assertEquals("Hello", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
	}

	@Test
	public void aboutShowsTheVersionAndACreditOpensItsPage() {
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addDataScheme("https");
		installHandler(browser);
		LauncherPagerActivity launcher = launch();
		overflow(launcher, "Settings");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.aboutLinearLayout).performClick();

		HelpActivity about = Robolectric.buildActivity(HelpActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(about.getString(R.string.about), text(about, R.id.appTitleBar));
		ListView credits = about.findViewById(R.id.creditsListView);
		TextView header = credits.findViewById(R.id.aboutHeaderText);
		// The header, found inside the credits list, begins with the version line and a line
		// break.
		assertTrue(header.getText().toString().startsWith("Version 1.0 (1)\n"));
		// Clicking the Gson credit must open its project page in the browser handler installed
		// above.
		clickRow(credits, "Gson");
		Intent page = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://github.com/google/gson", page.getDataString());
	}

	@Test
	public void addToCalendarOpensAWeeklyHourLongEvent() {
		LauncherPagerActivity launcher = launch();
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(2);
		// Page 2, set just above, is the routine manager; idle lets its fragment and list be
		// created before they are read.
		idle();
		ListView routines = FirstStartTest.pageView(launcher, RoutineManagerFragment.class).findViewById(R.id.projectsListView);
		Routine routine = (Routine) FirstStartTest.items(routines).getItem(0);
		// Calls the long-click listener directly for position 0 with a null view, matching the
		// routine read just above.
		routines.getOnItemLongClickListener().onItemLongClick(routines, null, 0, 0);
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView), launcher.getString(R.string.add_to_calendar));

		Intent event = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals(routine.getName(), event.getStringExtra("title"));
		assertEquals("FREQ=WEEKLY", event.getStringExtra("rrule"));
		// 60 * 60 * 1000 is 3,600,000 milliseconds, one hour between the event's begin and end
		// times.
		assertEquals(60 * 60 * 1000, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
	}
}
