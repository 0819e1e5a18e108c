package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepTrainingJobsTest extends AppTest {

	/** Launcher page 1 → tap the first reps exercise that was never trained → its workout screen. */
	static Intent openRepsExercise() {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(1);
		idle();
		ListView list = FirstStartTest.pageView(launcher, ExerciseManagerFragment.class).findViewById(R.id.projectsListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Exercise && !((Exercise) item).isForTime() && ((Exercise) item).getHistory().isEmpty()
					&& ((Exercise) item).isOnemorerepOn() && ((Exercise) item).getPreferredNumberOfSets() == 3) {
				list.performItemClick(null, i, 0);
				Intent intent = shadowOf(launcher).getNextStartedActivity();
				assertEquals(NewOneMoreRepActivity.class.getName(), intent.getComponent().getClassName());
				return intent;
			}
		}
		throw new AssertionError("no new reps exercise");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Exercise exercise(Intent repIntent) {
		int id = repIntent.getIntExtra("exercise_id_extra", 0);
		for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
			if (e.getId() == id) return e;
		}
		throw new AssertionError("exercise " + id + " not in the list");
	}

	static ListView sets(FragmentActivity activity) {
		return activity.findViewById(R.id.workoutListView);
	}

	static String text(FragmentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Long-press the set at index i (the header is row 0), type the reps in the picker and OK. */
	static void enterReps(FragmentActivity activity, int i, int reps) {
		ListView list = sets(activity);
		list.getOnItemLongClickListener().onItemLongClick(list, null, i + 1, 0);
		idle();
		pick(activity, reps);
	}

	/** Types a number into the open number picker and presses its OK button. */
	static void pick(FragmentActivity activity, int number) {
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag?");
		View view = picker.getView();
		((EditText) view.findViewById(R.id.getNumberEditText)).setText(String.valueOf(number));
		view.findViewById(R.id.getNumberSubmitButton).performClick();
		idle();
	}

	static List<Integer> reps(Workout workout) {
		List<Integer> reps = new ArrayList<>();
		for (Set set : workout.getSets()) reps.add(set.getReps());
		return reps;
	}

	@Test
	public void j17_repsAreLoggedSetBySetAndTheWorkoutIsSavedInTheHistory() {
		Intent intent = openRepsExercise();
		Exercise exercise = exercise(intent);
		NewOneMoreRepActivity rep = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup().get();
		assertEquals(3, FirstStartTest.items(sets(rep)).getCount());
		assertTrue(text(rep, R.id.lastWorkoutView).contains("3 sets"));

		// A plain tap on a first-time set asks for a long press.
		sets(rep).performItemClick(null, 1, 0);
		assertNotNull(ShadowDialog.getLatestDialog());

		int[] done = {8, 7, 6};
		for (int i = 0; i < 3; i++) {
			enterReps(rep, i, done[i]);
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

		// One back press only warns; a second one within 2 s quits without saving.
		again.onBackPressed();
		assertEquals(again.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
		assertTrue(!again.isFinishing());
	}
}
