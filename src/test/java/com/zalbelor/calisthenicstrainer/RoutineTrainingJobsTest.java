/*
 * Tests train whole routines from RoutineActivity: a plain routine of one-more-rep exercises, a
 * superset, a timed HIIT routine and a cycles routine. openRoutine opens a routine by name from
 * launcher page 2. openItem and backTo act out the start-for-result round trip for each item.
 * openItem peeks the started intent, pauses the routine and builds the child. backTo waits for the
 * child to finish, takes that same intent off the queue, hands back the child's result code and
 * resumes the routine. Results are checked through the items' done flags and the exercise
 * histories kept in Globals.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoutineTrainingJobsTest extends AppTest {

	/** Launcher page 2 → tap the named routine → its RoutineActivity. */
	static ActivityController<RoutineActivity> openRoutine(String name) {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(2);
		idle();
		ListView list = FirstStartTest.pageView(launcher, RoutineManagerFragment.class).findViewById(R.id.projectsListView);
		ListAdapter routines = FirstStartTest.items(list);
		// Steps through the rows until the name matches. The name has to be listed, or getItem
		// runs past the end.
		int row = 0;
		while (!((Routine) routines.getItem(row)).getName().equals(name)) {
			row++;
		}
		list.performItemClick(null, row, 0);
		// getNextStartedActivityForResult takes the routine's intent off the launcher's queue. The
		// routine is then built from it.
		ActivityController<RoutineActivity> routine = Robolectric.buildActivity(RoutineActivity.class, shadowOf(launcher).getNextStartedActivityForResult().intent).setup();
		idle(); // the ads stand-in answers "no ad" to the interstitial's load
		return routine;
	}

	static ListView items(Activity routine) {
		return routine.findViewById(R.id.routineListView);
	}

	/** Tap the routine's item (list position; the header is 0): the screen it opens, with the routine paused behind it. */
	static <T extends Activity> T openItem(ActivityController<RoutineActivity> routine, int position, Class<T> screen) {
		items(routine.get()).performItemClick(null, position, 0);
		// peekNextStartedActivityForResult leaves the intent queued, so backTo can take it off
		// later.
		IntentForResult started = shadowOf(routine.get()).peekNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		routine.pause();
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** The screen opened from the routine has finished: its result is handed back and the routine resumes. */
	static void backTo(ActivityController<RoutineActivity> routine, Activity screen) {
		idleUntil(screen::isFinishing);
		// This takes off the intent that openItem only peeked, which keeps the queue empty for the
		// next item.
		IntentForResult started = shadowOf(routine.get()).getNextStartedActivityForResult();
		shadowOf(routine.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
		routine.resume();
	}

	/** One-more-rep workout, first time: long-press each set and enter the reps, skip each rest, Done. */
	static void repsWorkout(Activity screen, int reps) {
		ListView sets = screen.findViewById(R.id.workoutListView);
		View rest = screen.findViewById(R.id.restTimerHoveringLayout);
		// Sets are numbered from 1 in the form that enterReps expects. The rest is skipped only
		// when it appears, which it does not after the last set.
		for (int set = 1; set <= FirstStartTest.items(sets).getCount(); set++) {
			HoldAndPyramidJobsTest.enterReps(sets, set, reps);
			if (rest.isShown()) {
				rest.performClick();
			}
		}
		screen.findViewById(R.id.doneButton).performClick();
	}

	static RoutineListItem item(Activity routine, int position) {
		// Subtracts 1 because list position 0 is the header and the adapter item 0 is the first
		// routine item.
		return (RoutineListItem) FirstStartTest.items(items(routine)).getItem(position - 1);
	}

	@Test
	public void trainARegularRoutineFromStartToFinish() {
		ActivityController<RoutineActivity> routine = openRoutine("Beginner full body");
		RoutineActivity screen = routine.get();
		View rest = screen.findViewById(R.id.restTimerHoveringLayout);
		View done = screen.findViewById(R.id.doneButton);
		for (int position = 1; position <= 3; position++) {
			Activity exercise = openItem(routine, position, NewOneMoreRepActivity.class);
			repsWorkout(exercise, 8);
			backTo(routine, exercise);
			assertTrue(item(screen, position).isDone());
			if (position < 3) {
				assertTrue(rest.isShown());
				assertTrue(!done.isShown());
				// Clicking the next item during the routine's rest starts nothing, so the queue
				// stays empty.
				items(screen).performItemClick(null, position + 1, 0); // ignored while resting
				assertEquals(null, shadowOf(screen).peekNextStartedActivityForResult());
				rest.performClick();
			}
		}
		assertTrue(!rest.isShown());
		assertTrue(done.isShown());
		done.performClick();
		idleUntil(screen::isFinishing);
		Routine trained = null;
		for (Routine r : Globals.getInstance().getRoutinesArrayList()) {
			if (r.getName().equals("Beginner full body")) trained = r;
		}
		// A nonzero time shows that finishing the routine stored a time on it.
		assertNotEquals(0, trained.getTimeInMillis());
		for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
			if (e.getName().equals("Push-ups") || e.getName().equals("Pull-ups") || e.getName().equals("Squats")) {
				// 3 sets of 8 reps give a total of 24 for each of the three exercises.
				assertEquals(24, e.getHistory().get(0).totalReps());
			}
		}
	}

	static View page(SuperSetViewPagerActivity superset, Class<? extends Fragment> exercise) {
		for (Fragment f : superset.getSupportFragmentManager().getFragments()) {
			// Matches the exact fragment class, so OneMoreRepFragment and OneMoreRepFragment_2 are
			// told apart.
			if (f.getClass() == exercise) {
				return f.getView();
			}
		}
		throw new AssertionError(exercise.getSimpleName() + " not in the superset");
	}

	@Test
	public void doASupersetInARoutine() {
		ActivityController<RoutineActivity> routine = openRoutine("Upper body superset");
		assertEquals("Pull-ups", item(routine.get(), 1).getSuperset().getExercises().get(0).getName());
		SuperSetViewPagerActivity superset = openItem(routine, 1, SuperSetViewPagerActivity.class);
		View a = page(superset, OneMoreRepFragment.class);
		View b = page(superset, OneMoreRepFragment_2.class);
		// Pressing Done on exercise A only shows a toast; exercise B is the one that finishes the
		// superset.
		a.findViewById(R.id.doneButton).performClick();
		assertEquals(superset.getString(R.string.exercise_b_finshes_superset), ShadowToast.getTextOfLatestToast());
		for (int set = 1; set <= 3; set++) {
			HoldAndPyramidJobsTest.enterReps(a.findViewById(R.id.workoutListView), set, 8);
			// After each set of A a hint to swipe to B appears.
			assertTrue(a.findViewById(R.id.swipeLeftSlidingInBackground).isShown());
			((ViewPager) superset.findViewById(R.id.viewPager)).setCurrentItem(1);
			HoldAndPyramidJobsTest.enterReps(b.findViewById(R.id.workoutListView), set, 6);
			if (set < 3) {
				// Between rounds both pages show the rest. Skipping it on A is followed by
				// returning to page 0 for the next set of A.
				assertTrue(a.findViewById(R.id.restTimerHoveringLayout).isShown() && b.findViewById(R.id.restTimerHoveringLayout).isShown());
				a.findViewById(R.id.restTimerHoveringLayout).performClick();
				((ViewPager) superset.findViewById(R.id.viewPager)).setCurrentItem(0);
			}
		}
		b.findViewById(R.id.doneButton).performClick();
		backTo(routine, superset);
		assertTrue(item(routine.get(), 1).isDone());
		// A logged 3 × 8 = 24 reps and B logged 3 × 6 = 18.
		assertEquals(24, item(routine.get(), 1).getSuperset().getExercises().get(0).getHistory().get(0).totalReps());
		assertEquals(18, item(routine.get(), 1).getSuperset().getExercises().get(1).getHistory().get(0).totalReps());
		// After the superset the routine starts its own rest before the next item.
		assertTrue(routine.get().findViewById(R.id.restTimerHoveringLayout).isShown());
	}

	@Test
	public void runAHiitWorkout() {
		RoutineActivity hiit = openRoutine("HIIT cardio").get();
		windowShown(hiit, true);
		assertEquals("START", text(hiit, R.id.startCycleButton));
		hiit.findViewById(R.id.startCycleButton).performClick();
		// Pressing START starts MusicLooperService, whose notification text names the interval
		// workout.
		Intent looper = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("Interval training workout", looper.getStringExtra(MusicLooperService.NOTIFICATION_TEXT));
		assertEquals("Get ready", text(hiit, R.id.hiitExerciseTextView));
		assertEquals("Up next: Burpees", text(hiit, R.id.hiitNextExerciseTextView));
		// The get-ready phase must end within 11 s, and the first 20 s exercise within 21 s.
		HoldAndPyramidJobsTest.secondsUntil(() -> text(hiit, R.id.hiitExerciseTextView).equals("Burpees"), 11);
		assertEquals("Set 1", text(hiit, R.id.hiitSetTextView));
		assertEquals("Up next: rest", text(hiit, R.id.hiitNextExerciseTextView));
		HoldAndPyramidJobsTest.secondsUntil(() -> text(hiit, R.id.hiitExerciseTextView).equals("REST"), 21);
		assertEquals("Up next: Mountain climbers", text(hiit, R.id.hiitNextExerciseTextView));
		// 3 sets of the 3 exercises, 20 s each, with a 60 s rest after each one but the last
		HoldAndPyramidJobsTest.secondsUntil(() -> text(hiit, R.id.hiitSetTextView).equals("Set 3")
				&& text(hiit, R.id.hiitExerciseTextView).equals("Jump squats"), 8 * 80);
		assertEquals("Last exercise", text(hiit, R.id.hiitNextExerciseTextView));
		HoldAndPyramidJobsTest.secondsUntil(() -> text(hiit, R.id.countdownFullScreen).equals("Good job!"), 21);
		// The looper service is stopped once "Good job!" shows.
		assertEquals(MusicLooperService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		for (int position = 1; position <= 3; position++) {
			assertTrue(item(hiit, position).isDone());
		}
		hiit.findViewById(R.id.doneButton).performClick();
		idleUntil(hiit::isFinishing);
	}

	@Test
	public void runACyclesWorkout() {
		ActivityController<RoutineActivity> routine = openRoutine("500 rep workout");
		RoutineActivity screen = routine.get();
		View rest = screen.findViewById(R.id.restTimerHoveringLayout);
		for (int cycle = 1; cycle <= 5; cycle++) {
			// The button label counts cycles, e.g. "START CYCLE 2 / 5".
			assertEquals("START CYCLE " + cycle + " / 5", text(screen, R.id.startCycleButton));
			screen.findViewById(R.id.startCycleButton).performClick();
			for (int position = 1; position <= 3; position++) {
				// Each exercise of a cycle opens a TriangleActivity without any tap on the list,
				// one after another.
				IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
				routine.pause();
				TriangleActivity set = Robolectric.buildActivity(TriangleActivity.class, next.intent).setup().get();
				assertEquals("Cycle " + cycle + " of 5", ((TextView) HoldAndPyramidJobsTest.row(set.findViewById(R.id.triangleListView), 0)
						.findViewById(R.id.cycleLabelTextView)).getText().toString());
				// Exercise n logs 20 + n reps in its single set, so each item gets a different
				// total.
				HoldAndPyramidJobsTest.enterReps(set.findViewById(R.id.triangleListView), 1, 20 + position);
				if (position < 3) {
					// Between exercises the set screen's rest names the next routine item.
					assertEquals("Next: " + item(screen, position + 1).getExercise().getName(), text(set, R.id.restTimerInstrucionView));
					set.findViewById(R.id.restTimerHoveringLayout).performClick();
				}
				set.findViewById(R.id.doneButton).performClick();
				backTo(routine, set);
			}
			if (cycle < 5) {
				// The routine's own rest appears between cycles, but not after the fifth.
				assertTrue(rest.isShown());
				rest.performClick();
			}
		}
		assertTrue(screen.findViewById(R.id.doneButton).isShown() && !screen.findViewById(R.id.startCycleButton).isShown());
		for (int position = 1; position <= 3; position++) {
			assertTrue(item(screen, position).isDone());
			// Five cycles of 20 + position reps, e.g. 5 × 21 = 105 for the first item.
			assertEquals(5 * (20 + position), item(screen, position).getExercise().getCycleHistory().get(0).totalReps());
		}
		screen.findViewById(R.id.doneButton).performClick();
		idleUntil(screen::isFinishing);
		for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
			if (e.getName().equals("Sit-ups")) {
				// Sit-ups is the third item, so it totals 5 × 23 = 115.
				assertEquals(5 * 23, e.getCycleHistory().get(0).totalReps());
			}
		}
	}
}
