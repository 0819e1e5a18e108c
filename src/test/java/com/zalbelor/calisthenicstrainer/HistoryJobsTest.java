/*
 * Robolectric tests for the exercise history screens. They seed workouts straight into `Exercise`
 * objects, then open the screens that show them. They check the rows shown, the long-press menu
 * for notes and delete, the goal rebuilt from the newest remaining workout, and a routine's cycle
 * history. Child screens are opened for result and their results are handed back with helpers from
 * `RepTrainingJobsTest`. Reloading with `Globals.initializeAndLoadArrayLists` then checks that
 * changes were saved, not only shown.
 */
package com.zalbelor.calisthenicstrainer;

import static com.zalbelor.calisthenicstrainer.FirstStartTest.items;
import static com.zalbelor.calisthenicstrainer.RepTrainingJobsTest.exercise;
import static com.zalbelor.calisthenicstrainer.RepTrainingJobsTest.openForResult;
import static com.zalbelor.calisthenicstrainer.RepTrainingJobsTest.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest extends AppTest {

	/**
	 * Adds one `Set` per rep count, in order; for example, `workout(t, 8, 7, 6)` gives three sets
	 * of 8, 7 and 6 reps at time t.
	 */
	static Workout workout(long time, int... reps) {
		Workout workout = new Workout();
		for (int r : reps) workout.addSet(new Set(r));
		workout.setTimeInMillis(time);
		return workout;
	}

	/** Long-press a history row and choose an entry of its menu (delete, date, time, notes). */
	static void menu(ListView list, int position, int entry) {
		// The long-click listener is invoked directly with a null view. The entry index is then
		// clicked in the dialog's list, and `idle` lets that choice take effect.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, entry, 0);
		idle();
	}

	@Test
	public void theWorkoutHistoryIsAnnotatedAndItsNewestWorkoutDeleted() {
		Intent intent = RepTrainingJobsTest.openRepsExercise();
		Exercise exercise = exercise(intent);
		long now = System.currentTimeMillis();
		// 86400000 ms is 24 × 60 × 60 × 1000, one day. The 5-5-5 workout is therefore a day older
		// than the 8-7-6 one.
		exercise.addToHistory(workout(now - 86400000L, 5, 5, 5));
		exercise.addToHistory(workout(now, 8, 7, 6));
		ActivityController<NewOneMoreRepActivity> rep = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup();
		assertTrue(text(rep.get(), R.id.lastWorkoutView).contains("8 - 7 - 6"));

		ActivityController<ExerciseHistoryActivity> history = openForResult(rep, rep.get().findViewById(R.id.historyLinearLayout)::performClick, ExerciseHistoryActivity.class);
		ListView list = history.get().findViewById(R.id.exerciseHistoryListView);
		assertEquals(2, items(list).getCount());
		// The newest workout comes first in the history list, so row 0 is the 8-7-6 workout.
		assertEquals("Set 1: 8 reps\nSet 2: 7 reps\nSet 3: 6 reps", rowText(list, 0, R.id.historySetsTextView));

		menu(list, 0, 3); // edit notes
		answer("felt easy");
		list.performItemClick(null, 0, 0); // a tap shows the notes
		View shown = items(list).getView(0, null, list);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.notesTextView).getVisibility());
		assertEquals("felt easy", ((TextView) shown.findViewById(R.id.notesTextView)).getText().toString());

		// Entry 0 is delete. The negative button leaves the row in place, and only the positive
		// one removes it.
		menu(list, 0, 0); // delete: cancel keeps the row, OK removes it
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, items(list).getCount());
		menu(list, 0, 0);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, items(list).getCount());
		assertEquals("Set 1: 5 reps\nSet 2: 5 reps\nSet 3: 5 reps", rowText(list, 0, R.id.historySetsTextView));

		// Back: the workout screen rebuilds its goal from the workout that is now the newest.
		history.get().findViewById(R.id.backImageViewContainer).performClick();
		returnTo(rep, history);
		// After the delete the 5-5-5 workout is the newest, and its total is 5 + 5 + 5 = 15 reps.
		assertTrue(text(rep.get(), R.id.lastWorkoutView).contains("5 - 5 - 5 (15"));
		// Reloading from storage shows that the delete was saved, not only removed from the list.
		Globals.getInstance().initializeAndLoadArrayLists(RuntimeEnvironment.getApplication());
		assertEquals(1, exercise(intent).getHistory().size());
	}

	@Test
	public void aLastWorkoutOfElevenSetsGivesNoFewerRepsASetNextTime() {
		Intent intent = RepTrainingJobsTest.openRepsExercise();
		exercise(intent).addToHistory(workout(System.currentTimeMillis(), 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2));
		NewOneMoreRepActivity rep = Robolectric.buildActivity(NewOneMoreRepActivity.class, intent).setup().get();
		// The last workout's sets end in 3 and 2, and ten sets of 3 plus one of 2 give 32 reps in
		// total.
		assertTrue(text(rep, R.id.lastWorkoutView).contains("3 - 2 (32"));
		// More sets than the 3 preferred: the first two come from last time's workout plus one
		// rep (33 reps, 3 a set), the last one is left to fill in.
		assertEquals("3 3 0", HoldAndPyramidJobsTest.sets(RepTrainingJobsTest.sets(rep)));
	}

	@Test
	public void aCycleRoutineShowsItsCycleHistoryAndKeepsItsExercise() {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(2);
		idle();
		ListView routines = FirstStartTest.pageView(launcher, RoutineManagerFragment.class).findViewById(R.id.projectsListView);
		int i = 0;
		while (!((Routine) routines.getAdapter().getItem(i)).isCycles()) i++;
		Routine routine = (Routine) routines.getAdapter().getItem(i);
		Exercise first = routine.getRoutineListItems().get(0).getExercise();
		// The cycle history is seeded on the first exercise's object before the routine screen
		// opens.
		first.addToCycleHistory(workout(System.currentTimeMillis(), 12, 10));
		routines.performItemClick(null, i, 0);
		ActivityController<RoutineActivity> routineScreen = Robolectric.buildActivity(RoutineActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();

		// Long-press the first exercise → "View history": this routine's cycles of that exercise.
		ListView items = routineScreen.get().findViewById(R.id.routineListView);
		// Skipping the header views makes the long-press land on the first exercise, not on a
		// header.
		int firstItem = items.getHeaderViewsCount();
		items.getOnItemLongClickListener().onItemLongClick(items, null, firstItem, 0);
		ListView cycleMenu = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
		ActivityController<ExerciseHistoryActivity> history =
				openForResult(routineScreen, () -> cycleMenu.performItemClick(null, 1, 0), ExerciseHistoryActivity.class);
		ListView list = history.get().findViewById(R.id.exerciseHistoryListView);
		assertEquals(1, items(list).getCount());
		assertEquals("Set 1: 12 reps\nSet 2: 10 reps", rowText(list, 0, R.id.historySetsTextView));

		// "All workouts" opens the general history of the exercise; back there closes both.
		ActivityController<ExerciseHistoryActivity> general = openForResult(history, history.get().findViewById(R.id.generalHistoryLayout)::performClick, ExerciseHistoryActivity.class);
		general.get().onBackPressed();
		returnTo(history, general);
		// The screens are closed in reverse order of opening: the general history first, then the
		// cycle history.
		returnTo(routineScreen, history);
		Exercise back = ((RoutineListItem) items(items).getItem(0)).getExercise();
		// The exercise is matched by name, and its one cycle workout survives the round trip
		// through both history screens.
		assertEquals(first.getName(), back.getName());
		assertEquals(1, back.getCycleHistory().size());
	}

	@Test
	public void aMaxTestHistoryRowGetsANote() {
		LauncherPagerActivity launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(1);
		idle();
		ListView exercises = FirstStartTest.pageView(launcher, ExerciseManagerFragment.class).findViewById(R.id.projectsListView);
		int i = 0;
		while (((Exercise) exercises.getAdapter().getItem(i)).isForTime()) i++;
		Exercise exercise = (Exercise) exercises.getAdapter().getItem(i);
		PRHistoryItem max = new PRHistoryItem(25);
		max.setCurrentDate();
		exercise.addToMaxHistory(max);

		// The row's "⋮" → "Max reps test" → its header's history button.
		exercises.getChildAt(i).findViewById(R.id.overflowImageView).performClick();
		idle();
		// Position 2 of the pop-up is the max reps test, which starts the screen built next.
		findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 0);
		ActivityController<TriangleActivity> triangle = Robolectric.buildActivity(TriangleActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		ActivityController<PRHistoryActivity> history = openForResult(triangle, triangle.get().findViewById(R.id.historyLinearLayout)::performClick, PRHistoryActivity.class);
		ListView list = history.get().findViewById(R.id.exerciseHistoryListView);
		// The row shows the max of 25 followed by the app's reps suffix string.
		assertEquals("25" + launcher.getString(R.string._reps), rowText(list, 0, R.id.historySetsTextView));

		menu(list, 0, 3); // edit notes
		answer("felt easy");
		history.get().findViewById(R.id.backImageViewContainer).performClick();
		returnTo(triangle, history);
		Globals.getInstance().initializeAndLoadArrayLists(RuntimeEnvironment.getApplication());
		for (Exercise saved : Globals.getInstance().getExercisesArrayList()) {
			// The reload builds new objects, so the exercise is found again by id before its first
			// max entry's note is checked.
			if (saved.getId() == exercise.getId()) assertEquals("felt easy", saved.getMaxHistory().get(0).getNotes());
		}
	}
}
