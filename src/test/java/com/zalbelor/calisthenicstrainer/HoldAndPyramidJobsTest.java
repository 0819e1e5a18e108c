/*
 * Robolectric tests that drive the launcher into the timed-hold screen and the pyramid (triangle,
 * W, max-reps) screen, then check what is shown and saved. The main looper's clock is moved by
 * hand in whole seconds through seconds and secondsUntil, so the countdown and stopwatch advance
 * only when a test asks. exerciseRow must run before a row is read, because it switches the pager
 * to page 1 and idles first. row lays a list out so that rows exist as views. pyramid, sets,
 * enterReps, doneAndReopen and best then open, read, fill in and reopen a TriangleActivity for the
 * later tests.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HoldAndPyramidJobsTest extends AppTest {

	/**
	 * Moves the main looper's clock forward s times by one second, running whatever falls due at
	 * each step; s of zero or less moves nothing.
	 */
	static void seconds(int s) {
		for (int i = 0; i < s; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** Runs the clock a second at a time until the condition holds, at most the given seconds. */
	static void secondsUntil(BooleanSupplier condition, int most) {
		// Checks the condition before each second, so a condition that is already true costs no
		// time. With most = 5 the clock can move five seconds, and a sixth check that is still
		// false fails on 5 < 5.
		for (int s = 0; !condition.getAsBoolean(); s++) {
			assertTrue("not within " + most + " s", s < most);
			seconds(1);
		}
	}

	/** Page 1 of the launcher with the named exercise's row position. */
	static int exerciseRow(LauncherPagerActivity launcher, String name) {
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(1);
		// Lets the page switch settle before the list's adapter is read.
		idle();
		ListAdapter items = FirstStartTest.items(exerciseList(launcher));
		int row = 0;
		// Linear search with no bound, so the named exercise must be in the list.
		while (!((Exercise) items.getItem(row)).getName().equals(name)) {
			row++;
		}
		return row;
	}

	static ListView exerciseList(LauncherPagerActivity launcher) {
		return FirstStartTest.pageView(launcher, ExerciseManagerFragment.class).findViewById(R.id.projectsListView);
	}

	@Test
	public void timeAStaticHoldThroughTheCountdownAndSaveIt() {
		Application app = RuntimeEnvironment.getApplication();
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		// The click passes a null view and id 0, so the screen's handler has to work from the
		// position alone.
		exerciseList(launcher).performItemClick(null, exerciseRow(launcher, "Plank"), 0);
		// Robolectric only records the started intent, so the hold screen is built from that
		// intent by hand.
		Activity hold = Robolectric.buildActivity(NewOneMoreRepActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		windowShown(hold, true);
		TextView start = hold.findViewById(R.id.stopwatchStartTextView);
		start.performClick();

		// Pressing start asks for the music looper service, which is also created by hand from its
		// intent so that its foreground notification can be checked and then torn down.
		Intent looper = shadowOf(app).getNextStartedService();
		assertEquals(MusicLooperService.class.getName(), looper.getComponent().getClassName());
		ServiceController<MusicLooperService> service = Robolectric.buildService(MusicLooperService.class, looper).create().startCommand(0, 1);
		assertEquals("Plank", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
		service.destroy();

		// The default 7 s countdown shows full screen; leaving the screen for a moment does not stop it.
		TextView countdown = hold.findViewById(R.id.countdownFullScreen);
		TextView stopwatch = hold.findViewById(R.id.chronometerFullScreen);
		// Three seconds into the seven-second countdown it is still on screen.
		seconds(3);
		assertTrue(countdown.isShown());
		windowShown(hold, false);
		windowShown(hold, true);
		// The countdown has about four seconds left, so within five more the stopwatch must be
		// fully shown at alpha 1.
		secondsUntil(() -> stopwatch.isShown() && stopwatch.getAlpha() == 1f, 5);
		assertTrue(!countdown.isShown());
		secondsUntil(() -> stopwatch.getText().toString().equals("00:45"), 46);

		// Tapping the full-screen stopwatch ends the hold: a dialog opens and the looper service
		// is stopped.
		hold.findViewById(R.id.stopwatchFullScreenLayout).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(MusicLooperService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Time Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("00:45\n00:45\n00:45", text(hold, R.id.lastWorkoutView));
		assertTrue(hold.findViewById(R.id.restTimerHoveringLayout).isShown());
		assertEquals("REPEAT", start.getText().toString());

		hold.findViewById(R.id.nextButton).performClick();
		idleUntil(hold::isFinishing);
		PRHistoryItem saved = null;
		for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
			if (e.getName().equals("Plank")) saved = e.getTimeHistory().get(0);
		}
		// The record is kept in milliseconds, so 45000 is the 00:45 the stopwatch showed.
		assertEquals(45000, saved.getRecord());
		assertEquals(75, saved.getProgress());
	}

	@Test
	public void aRepeatingNotifyTimeOfZeroLeavesTheStopwatchRunning() {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		exerciseList(launcher).performItemClick(null, exerciseRow(launcher, "Plank"), 0);
		NewOneMoreRepActivity hold = Robolectric.buildActivity(NewOneMoreRepActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		windowShown(hold, true);
		// "Notify me" (repeat is on) set to 00:00; picking a time turns it on. No countdown.
		hold.findViewById(R.id.notificationTextView).performClick();
		idle();
		RepTrainingJobsTest.pickTime(hold, 0, 0);
		hold.findViewById(R.id.countDownSwitch).performClick();

		hold.findViewById(R.id.stopwatchStartTextView).performClick();
		seconds(3);
		// Three seconds after start the stopwatch reads 00:03, so a notify time of zero does not
		// stop it.
		assertEquals("00:03", ((TextView) hold.findViewById(R.id.chronometerFullScreen)).getText().toString());
	}

	/** Lays the list out as a screen would, so its rows (and header) are views that can be clicked. */
	static View row(ListView list, int position) {
		// A 480 by 20000 pixel exact measure makes the list build row views down a very tall area,
		// so rows far down the list still get child views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		// Child views are numbered from the first visible row and list positions count the header,
		// so position minus first visible position gives the child index.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The exercise row's overflow "⋮" on launcher page 1, then the popup's item: the pyramid screen it opens. */
	static TriangleActivity pyramid(LauncherPagerActivity launcher, String exercise, String item) {
		return pyramid(launcher, row(exerciseList(launcher), exerciseRow(launcher, exercise)), item);
	}

	/** The shown row's overflow "⋮", then the popup's item: the pyramid screen it opens. */
	static TriangleActivity pyramid(LauncherPagerActivity launcher, View row, String item) {
		row.findViewById(R.id.overflowImageView).performClick();
		// The overflow opens a popup window, and its menu list is found inside the popup's content
		// view.
		ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		int i = 0;
		// Searches the popup menu by title, so the item must exist.
		while (!((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(item)) {
			i++;
		}
		menu.performItemClick(null, i, 0);
		// The pyramid screen is built from the intent the launcher recorded.
		return Robolectric.buildActivity(TriangleActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	/** The set rows' reps as the list shows them, e.g. "1 2 3 2 1". */
	static String sets(ListView list) {
		StringBuilder reps = new StringBuilder();
		ListAdapter sets = FirstStartTest.items(list);
		for (int i = 0; i < sets.getCount(); i++) {
			// Joins each set's reps with single spaces and puts none before the first, as in "1 2
			// 3 2 1".
			reps.append(i == 0 ? "" : " ").append(((Set) sets.getItem(i)).getReps());
		}
		return reps.toString();
	}

	/** Long-press a set (list position) and enter its reps in the number dialog. */
	static void enterReps(ListView list, int position, int reps) {
		// Calls the long-click listener directly with a null view and id 0, so only the position
		// carries meaning.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		// The latest dialog may be an older one, so this waits for a showing dialog that has the
		// number field.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.getNumberEditText) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.getNumberEditText)).setText(String.valueOf(reps));
		dialog.findViewById(R.id.getNumberSubmitButton).performClick();
		// Waits for the submit button to close the dialog, so the entered reps are in place before
		// the caller goes on.
		idleUntil(() -> !dialog.isShowing());
	}

	/** Done, the lists saved, the screen closed; then the same screen opened again. */
	static TriangleActivity doneAndReopen(TriangleActivity pyramid) {
		// Done is only pressed if it is visible.
		assertTrue(pyramid.findViewById(R.id.doneButton).isShown());
		pyramid.findViewById(R.id.doneButton).performClick();
		idleUntil(pyramid::isFinishing);
		// Reusing the finished screen's intent reopens the same exercise in the same mode, so
		// saved results can be read.
		return Robolectric.buildActivity(TriangleActivity.class, pyramid.getIntent()).setup().get();
	}

	static String best(TriangleActivity pyramid) {
		// The best and last-attempt text sits on the list's header row at position 0.
		return ((TextView) row(pyramid.findViewById(R.id.triangleListView), 0).findViewById(R.id.bestTextView)).getText().toString();
	}

	@Test
	public void doATriangleOfThreeAndAMissedW() {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		TriangleActivity triangle = pyramid(launcher, "Push-ups", "Do a triangle");
		ListView list = triangle.findViewById(R.id.triangleListView);
		// The header's plus raises the triangle to T3, whose sets are 1 2 3 2 1.
		row(list, 0).findViewById(R.id.plusButton).performClick();
		assertEquals("T3", ((TextView) row(list, 0).findViewById(R.id.tEditText)).getText().toString());
		assertEquals("1 2 3 2 1", sets(list));
		View rest = triangle.findViewById(R.id.restTimerHoveringLayout);
		// List positions 1 to 5 are the five sets, because position 0 is the header.
		for (int set = 1; set <= 5; set++) {
			list.performItemClick(null, set, 0);
			if (set < 5) {
				assertTrue(rest.isShown());
				list.performItemClick(null, set + 1, 0); // ignored while resting
				// Adapter index set is the row just under the one clicked, which is the set that
				// was tapped during rest and must stay not ok.
				assertTrue(!((Set) FirstStartTest.items(list).getItem(set)).getOk());
				rest.performClick();
			}
		}
		triangle = doneAndReopen(triangle);
		assertEquals("Your best: T3\nLast attempt: T3 successfully completed.", best(triangle));

		TriangleActivity w = pyramid(launcher, "Push-ups", "Do a W");
		list = w.findViewById(R.id.triangleListView);
		assertEquals("2 1 2 1 2", sets(list));
		for (int set = 1; set <= 5; set++) {
			// The third W set is entered as 1 rep instead of the listed 2, and the reopened header
			// reports W2 missed by 1 rep.
			if (set == 3) {
				enterReps(list, set, 1);
			} else {
				list.performItemClick(null, set, 0);
			}
			w.findViewById(R.id.restTimerHoveringLayout).performClick();
		}
		w = doneAndReopen(w);
		assertEquals("Your best: W0\nLast attempt: W2 missed by 1 rep", best(w));
	}

	@Test
	public void startAMaxRepsTestFromASearchResultsMenu() {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		// Puts the launcher on page 1 and checks that Dips is not the first row.
		assertTrue(exerciseRow(launcher, "Dips") > 0);
		View page = FirstStartTest.pageView(launcher, ExerciseManagerFragment.class);
		assertTrue(page.findViewById(R.id.searchLinearLayout).performClick());
		((TextView) page.findViewById(R.id.searchBoxEditText)).setText("dips");
		ListView results = page.findViewById(R.id.searchListView);
		// The search list filters on the main looper, so this waits until "dips" leaves a single
		// result.
		idleUntil(() -> FirstStartTest.items(results).getCount() == 1);
		assertEquals("Dips", ((Exercise) FirstStartTest.items(results).getItem(0)).getName());
		// The overflow of the search result's own row opens the max-reps screen.
		TriangleActivity max = pyramid(launcher, row(results, 0), "Max reps test");
		assertEquals("DIPS", text(max, R.id.appTitleBar));
	}

	@Test
	public void testMaxRepsInOneSet() {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		TriangleActivity max = pyramid(launcher, "Pull-ups", "Max reps test");
		ListView list = max.findViewById(R.id.triangleListView);
		// A max-reps test starts with a single set of 0 reps.
		assertEquals("0", sets(list));
		// A plain tap on the set only shows a hint to long-press instead, and that dialog is
		// closed before the reps are entered.
		list.performItemClick(null, 1, 0);
		assertEquals(max.getString(R.string.long_press_each_set_to_enter_how_many_reps_you_did_),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		enterReps(list, 1, 25);
		max = doneAndReopen(max);
		// After 25 reps are saved, the reopened screen shows the PR and, as its one set, a goal of
		// 26.
		assertEquals("Your PR: 25 reps\nYour last attempt: 25 reps\n" + max.getString(R.string.your_goal_), best(max));
		assertEquals("26", sets(max.findViewById(R.id.triangleListView)));
	}
}
