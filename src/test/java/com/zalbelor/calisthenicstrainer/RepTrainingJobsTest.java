/*
 * Tests cover the one-more-rep workout screen: logging reps, the rest countdown with its alarm and
 * notifications, changing sets and rest through ConfigureHoldForTimeActivity and
 * ManualSetupActivity, and edits kept across recreation. openRepsExercise returns the intent that
 * the launcher starts, and each test builds NewOneMoreRepActivity from it. openForResult and
 * returnTo act out the system's part of a start-for-result round trip: pause the parent, build the
 * child, hand back the child's result code and resume the parent. Number and time pickers are
 * dialog fragments found under the tag "tag?". Globals is reloaded to check that values reached
 * storage.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepTrainingJobsTest extends AppTest {

	/** Launcher page 1 → tap the first reps exercise that was never trained → its workout screen. */
	static Intent openRepsExercise() {
		// Each call builds a new launcher, so no state is carried over from an earlier screen.
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(1);
		// Idling lets the pager create page 1, so that its list can be read.
		idle();
		ListView list = FirstStartTest.pageView(launcher, ExerciseManagerFragment.class).findViewById(R.id.projectsListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// The exercise must count reps, have no history, have one-more-rep on, and prefer 3
			// sets. The tests rely on that starting point: 3 rows, and the first workout becomes
			// history entry 0.
			if (item instanceof Exercise && !((Exercise) item).isForTime() && ((Exercise) item).getHistory().isEmpty()
					&& ((Exercise) item).isOnemorerepOn() && ((Exercise) item).getPreferredNumberOfSets() == 3) {
				list.performItemClick(null, i, 0);
				// getNextStartedActivity removes the intent from the launcher's queue of started
				// activities.
				Intent intent = shadowOf(launcher).getNextStartedActivity();
				assertEquals(NewOneMoreRepActivity.class.getName(), intent.getComponent().getClassName());
				return intent;
			}
		}
		throw new AssertionError("no new reps exercise");
	}

	static Exercise exercise(Intent repIntent) {
		// The exercise id travels in the "exercise_id_extra" extra, with 0 if it is absent. The
		// match is searched in the in-memory exercise list.
		int id = repIntent.getIntExtra("exercise_id_extra", 0);
		for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
			if (e.getId() == id) return e;
		}
		throw new AssertionError("exercise " + id + " not in the list");
	}

	static ListView sets(FragmentActivity activity) {
		return activity.findViewById(R.id.workoutListView);
	}

	/** Long-press the set at index i (the header is row 0), type the reps in the picker and OK. */
	static void enterReps(FragmentActivity activity, int i, int reps) {
		ListView list = sets(activity);
		// Calls the long-click listener directly at position i + 1, because row 0 is the header.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i + 1, 0);
		idle();
		// The long press opens the number picker that pick fills in.
		pick(activity, reps);
	}

	/** Types a number into the open number picker and presses its OK button. */
	static void pick(FragmentActivity activity, int number) {
		// The picker has to be open already, or findFragmentByTag returns null and getView fails.
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag?");
		View view = picker.getView();
		((EditText) view.findViewById(R.id.getNumberEditText)).setText(String.valueOf(number));
		view.findViewById(R.id.getNumberSubmitButton).performClick();
		idle();
	}

	static List<Integer> reps(Workout workout) {
		List<Integer> reps = new ArrayList<>();
		// Collects the reps in the order the sets are stored.
		for (Set set : workout.getSets()) reps.add(set.getReps());
		return reps;
	}

	@Test
	public void repsAreLoggedSetBySetAndTheWorkoutIsSavedInTheHistory() {
		Intent intent = openRepsExercise();
		Exercise exercise = exercise(intent);
		NewOneMoreRepActivity rep = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup().get();
		assertEquals(3, FirstStartTest.items(sets(rep)).getCount());
		assertTrue(text(rep, R.id.lastWorkoutView).contains("3 sets"));

		// A plain tap on a first-time set asks for a long press.
		sets(rep).performItemClick(null, 1, 0);
		assertEquals(rep.getString(R.string.long_press_each_set_to_enter_how_many_reps_you_did_),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		int[] done = {8, 7, 6};
		for (int i = 0; i < 3; i++) {
			enterReps(rep, i, done[i]);
			// A rest follows the first two sets only; the third set leads straight to Done.
			if (i < 2) {
				assertEquals(View.VISIBLE, rep.findViewById(R.id.restTimerHoveringLayout).getVisibility());
				rep.findViewById(R.id.restTimerHoveringLayout).performClick(); // skip the rest
			}
		}
		assertEquals(View.VISIBLE, rep.findViewById(R.id.doneButton).getVisibility());
		rep.findViewById(R.id.doneButton).performClick();
		idleUntil(rep::isFinishing);

		assertEquals(1, exercise.getHistory().size());
		assertEquals(List.of(8, 7, 6), reps(exercise.getHistory().get(0)));
		// Saved: after reloading the lists the reopened screen sets the next goal at 22 reps.
		Globals.getInstance().initializeAndLoadArrayLists(RuntimeEnvironment.getApplication());
		NewOneMoreRepActivity again = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup().get();
		String header = text(again, R.id.lastWorkoutView);
		assertTrue(header, header.contains("8 - 7 - 6 (21") && header.contains("22"));

		// A single back press only warns (a second one within 2 s would quit).
		again.onBackPressed();
		assertEquals(again.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
		// The screen is still running after a single back press.
		assertTrue(!again.isFinishing());
	}

	/** Sets minutes and seconds in the open time picker and presses its OK button. */
	static void pickTime(FragmentActivity activity, int min, int sec) {
		// The open time picker is found by the same tag as the number picker. Minutes and seconds
		// go into separate fields.
		View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag?")).getView();
		((EditText) view.findViewById(R.id.minGetNumberEditText)).setText(String.valueOf(min));
		((EditText) view.findViewById(R.id.secGetNumberEditText)).setText(String.valueOf(sec));
		view.findViewById(R.id.submitButton).performClick();
		idle();
	}

	static Notification notificationWithText(String text) {
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a missing text into "null", so a notification without text only
			// matches that literal.
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				// Shown: its channel is not IMPORTANCE_NONE.
				assertTrue(nm.getNotificationChannel(n.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
				return n;
			}
		}
		throw new AssertionError("no notification " + text);
	}

	@Test
	public void theRestCountsDownInTheBackgroundRingsAndPostsRestFinished() {
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is recorded, so the test can later see that exactly one was
		// made and is playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Intent intent = openRepsExercise();
		ActivityController<NewOneMoreRepActivity> controller = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup();
		NewOneMoreRepActivity rep = controller.get();
		windowShown(rep, true);
		// Entering the first set starts the rest.
		enterReps(rep, 0, 8);
		View rest = rep.findViewById(R.id.restTimerHoveringLayout);
		assertEquals(View.VISIBLE, rest.getVisibility());
		// While resting, the other sets ignore a long press.
		sets(rep).getOnItemLongClickListener().onItemLongClick(sets(rep), null, 2, 0);
		idle();
		assertNull(rep.getSupportFragmentManager().findFragmentByTag("tag?"));

		// A long press on the rest changes it to 00:10 and restarts the countdown and the alarm.
		rest.performLongClick();
		idle();
		pickTime(rep, 0, 10);
		// The rest time is kept in milliseconds, so 00:10 becomes 10000.
		assertEquals(10000, exercise(intent).getRestTime());
		AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(RestAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The alarm is compared with the wall clock within 2000 ms, because
		// System.currentTimeMillis keeps running between scheduling and the check.
		assertEquals(System.currentTimeMillis() + 10000, alarm.triggerAtTime, 2000); // wall clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("00:05", text(rep, R.id.restTimerView)); // whole seconds left, rounded down

		// The screen is left (paused) during the rest: a "rest interval" notice; at 00:00
		// "rest finished" is posted and the alarm rings.
		controller.pause();
		notificationWithText(exercise(intent).getName());
		// Seven more seconds after the first four take the countdown past its 10 s, so it shows
		// 00:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("00:00", text(rep, R.id.restTimerView));
		notificationWithText("Rest timer finished!");
		// The alarm is due with the countdown (Robolectric delivers wall-clock alarms only on
		// request): RestAlarmReceiver rings.
		shadowOf(alarms).fireAlarm(alarm);
		idle();
		// Exactly one player was created while the alarm fired, and it is playing.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());

		// Back on the screen a tap hides the rest.
		controller.resume();
		rest.performClick();
		// A tap on the rest overlay hides it with GONE.
		assertEquals(View.GONE, rest.getVisibility());
	}

	/** Taps what starts a screen for a result, pauses the parent as the system does, and opens that screen. */
	static <T extends Activity> ActivityController<T> openForResult(ActivityController<?> parent, Runnable tap, Class<T> screen) {
		tap.run();
		// peekNextStartedActivity reads the intent without removing it from the parent's queue.
		Intent intent = shadowOf(parent.get()).peekNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The parent is paused before the child is built, the order in which the system runs the
		// two screens.
		parent.pause();
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Waits until the child screen finishes, hands its result to the parent and resumes the parent. */
	static void returnTo(ActivityController<?> parent, ActivityController<?> child) {
		idleUntil(child.get()::isFinishing);
		// Only the child's result code is handed back. The child's own intent stands in as the
		// request, and the data Intent is null.
		shadowOf(parent.get()).receiveResult(child.get().getIntent(), shadowOf(child.get()).getResultCode(), null);
		// Resuming after the result lets the parent refresh from what the child stored.
		parent.resume();
		idle();
	}

	@Test
	public void configuredSetsAndRestReachTheWorkoutAndAreSaved() {
		Intent intent = openRepsExercise();
		ActivityController<NewOneMoreRepActivity> rep = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup();
		ActivityController<ConfigureHoldForTimeActivity> configure = openForResult(rep, rep.get().findViewById(R.id.configureLinearLayout)::performClick, ConfigureHoldForTimeActivity.class);
		// For a single exercise the configure screen shows the rest row.
		assertEquals(View.VISIBLE, configure.get().findViewById(R.id.restIntervalLinearLayout).getVisibility());
		configure.get().findViewById(R.id.numberOfSetsLinearLayout).performClick();
		idle();
		pick(configure.get(), 12); // only 1..10 sets: the picker stays open
		assertNotNull(configure.get().getSupportFragmentManager().findFragmentByTag("tag?"));
		pick(configure.get(), 4);
		// The accepted count of 4 is shown straight away on the configure screen.
		assertEquals("4", text(configure.get(), R.id.numberOfSetsTextView));
		configure.get().findViewById(R.id.restIntervalLinearLayout).performClick();
		idle();
		pickTime(configure.get(), 0, 30);
		configure.get().findViewById(R.id.acceptImageView).performClick();
		returnTo(rep, configure);

		assertEquals(4, FirstStartTest.items(sets(rep.get())).getCount());
		// The new rest of 30 s shows as 00:30 before any set is done.
		assertEquals("00:30", text(rep.get(), R.id.restTimerView));
		// Reloading checks that both the set count and the rest of 30000 ms were stored.
		Globals.getInstance().initializeAndLoadArrayLists(RuntimeEnvironment.getApplication());
		assertEquals(4, exercise(intent).getPreferredNumberOfSets());
		assertEquals(30000, exercise(intent).getRestTime());

		// In a superset (a preinstalled routine's item, opened as the routine opens it) both
		// exercises' mode texts open the configure screen without the rest row.
		RoutineListItem superset = null;
		for (Routine routine : Globals.getInstance().getRoutinesArrayList()) {
			for (RoutineListItem item : routine.getRoutineListItems()) {
				// The superset == null check keeps the first superset found whose two exercises
				// both count reps.
				if (superset == null && item.getSuperset() != null && !item.getSuperset().getExercises().get(0).isForTime()
						&& !item.getSuperset().getExercises().get(1).isForTime()) superset = item;
			}
		}
		// The extras flag the item as a superset inside a routine, and the RoutineListItem is put
		// into the intent as rli_extra.
		Intent supersetIntent = new Intent(RuntimeEnvironment.getApplication(), SuperSetViewPagerActivity.class)
				.putExtra("super_set_boolean", true).putExtra("is_routine_boolean", true).putExtra("rli_extra", superset);
		ActivityController<SuperSetViewPagerActivity> pager = Robolectric.buildActivity(SuperSetViewPagerActivity.class, supersetIntent).setup();
		// One fragment per exercise of the superset.
		assertEquals(2, pager.get().getSupportFragmentManager().getFragments().size());
		for (androidx.fragment.app.Fragment exerciseAorB : pager.get().getSupportFragmentManager().getFragments()) {
			ActivityController<ConfigureHoldForTimeActivity> supersetConfigure =
					openForResult(pager, exerciseAorB.getView().findViewById(R.id.modeTextView)::performClick, ConfigureHoldForTimeActivity.class);
			// Inside a superset the configure screen hides the rest row.
			assertEquals(View.GONE, supersetConfigure.get().findViewById(R.id.restIntervalLinearLayout).getVisibility());
			// openForResult paused the pager, so it is resumed before the second fragment's mode
			// text is clicked.
			pager.resume();
		}
	}

	@Test
	public void oneMoreRepSwitchedOffAndLeftWithBackReachesTheWorkout() {
		Intent intent = openRepsExercise();
		ActivityController<NewOneMoreRepActivity> rep = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup();
		ActivityController<ConfigureHoldForTimeActivity> configure = openForResult(rep, rep.get().findViewById(R.id.configureLinearLayout)::performClick, ConfigureHoldForTimeActivity.class);
		configure.get().findViewById(R.id.onemorerepSwtichLinearLayout).performClick();
		// Leaving with back rather than accept still passes the switch change on to the workout.
		configure.get().onBackPressed();
		returnTo(rep, configure);

		assertTrue(!exercise(intent).isOnemorerepOn());
		// With one-more-rep off and no programmed sets, the workout has no rows and asks the user
		// to add sets.
		assertEquals(0, FirstStartTest.items(sets(rep.get())).getCount());
		assertEquals(rep.get().getString(R.string.touch_here_to_add_sets_to_this_exercise_), text(rep.get(), R.id.modeTextView));
	}

	@Test
	public void aProgrammedThreeByTenBecomesTheWorkoutGoal() {
		Intent intent = openRepsExercise();
		ActivityController<NewOneMoreRepActivity> rep = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup();
		ActivityController<ConfigureHoldForTimeActivity> configure = openForResult(rep, rep.get().findViewById(R.id.configureLinearLayout)::performClick, ConfigureHoldForTimeActivity.class);
		ActivityController<ManualSetupActivity> setup = openForResult(configure, configure.get().findViewById(R.id.setupWorkoutLinearLayout)::performClick, ManualSetupActivity.class);
		ManualSetupActivity manual = setup.get();
		manual.findViewById(R.id.minusButton).performClick(); // at 1 set: no change
		assertEquals("1", text(manual, R.id.tEditText));
		// Tapping row 1 opens the picker for the first set's reps.
		sets(manual).performItemClick(null, 1, 0);
		idle();
		pick(manual, 10);
		// Two plus presses give 3 sets. The stored goal is 10, 10, 10, so each added set takes the
		// 10 reps of the set before it.
		manual.findViewById(R.id.plusButton).performClick();
		manual.findViewById(R.id.plusButton).performClick();
		assertEquals("3", text(manual, R.id.tEditText));
		manual.findViewById(R.id.acceptImageView).performClick();
		returnTo(configure, setup); // the configure screen accepts by itself
		returnTo(rep, configure);

		assertEquals(rep.get().getString(R.string.your_goal_), text(rep.get(), R.id.modeTextView));
		// The goal header shows the total, 3 × 10 = 30 reps, followed by the set count.
		assertEquals("30" + rep.get().getString(R.string._reps_as_follows_) + "3 " + rep.get().getString(R.string.sets_underscore) + ".",
				text(rep.get(), R.id.lastWorkoutView));
		assertEquals(List.of(10, 10, 10), reps(exercise(intent).getProgrammed()));
		assertEquals(3, FirstStartTest.items(sets(rep.get())).getCount());
		// A plain tap marks a programmed set done (no long press needed) and starts the rest.
		sets(rep.get()).performItemClick(null, 1, 0);
		// Item 0 is the first set, which counts as done after the tap.
		assertTrue(((Set) FirstStartTest.items(sets(rep.get())).getItem(0)).getOk());
		assertEquals(View.VISIBLE, rep.get().findViewById(R.id.restTimerHoveringLayout).getVisibility());
	}

	@Test
	public void manualSetupKeepsItsEditsAndTheOpenRepsPickerWhenTheScreenIsRecreated() {
		Intent intent = openRepsExercise();
		ActivityController<NewOneMoreRepActivity> rep = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup();
		ActivityController<ConfigureHoldForTimeActivity> configure = openForResult(rep, rep.get().findViewById(R.id.configureLinearLayout)::performClick, ConfigureHoldForTimeActivity.class);
		ActivityController<ManualSetupActivity> setup = openForResult(configure, configure.get().findViewById(R.id.setupWorkoutLinearLayout)::performClick, ManualSetupActivity.class);
		// Sets 8 reps for the first set. The two plus presses below then copy it, giving 8 8 8.
		sets(setup.get()).performItemClick(null, 1, 0);
		idle();
		pick(setup.get(), 8);
		setup.get().findViewById(R.id.plusButton).performClick();
		setup.get().findViewById(R.id.plusButton).performClick();
		sets(setup.get()).performItemClick(null, 3, 0); // the reps picker of the third set is open

		// The open picker is restored together with the activity, so pick can still find it under
		// its tag and answer it.
		setup.recreate(); // e.g. the phone is turned
		idle();
		assertEquals("3", text(setup.get(), R.id.tEditText));
		pick(setup.get(), 5);
		// Only the third set changed, to 5, so the list reads "8 8 5".
		assertEquals("8 8 5", HoldAndPyramidJobsTest.sets(sets(setup.get())));
	}
}
