/*
 * Robolectric tests of the library tabs: creating, editing, deleting, searching and sorting
 * exercises, routines and projects, and editing a routine's items, rest and type. Robolectric
 * starts no screen by itself, so follow builds each started activity from its recorded intent, and
 * back hands the result to the caller and resumes it in the order Android uses. The static paused
 * set holds controllers by identity, so each is paused only once until back resumes it. The test
 * only ever adds to and removes from this set. Items of different classes are read through public
 * getters by name using reflection, and inOrder checks neighbouring items against each stored sort
 * code.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LibraryItemsJobsTest extends AppTest {

	// ---- helpers shared with ProjectJobsTest ----

	private static final Set<Object> paused = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Set.add returns false for a controller that is already in the set, so pause runs at most
	 * once per controller until back removes it.
	 */
	static void pause(ActivityController<? extends Activity> controller) {
		if (paused.add(controller)) {
			controller.pause();
		}
	}

	/** The screen the activity started last, opened over it as the system would. */
	static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> cls) {
		// The caller is paused first, as when a new screen covers it.
		pause(from);
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		// Fails at once if the last started screen is not the expected class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The child closes and its caller comes back: result first, then resume, as Android does. */
	static void back(ActivityController<? extends Activity> parent, ActivityController<? extends Activity> child) {
		Activity c = child.get();
		// The child is paused before its result reaches the parent, and the parent resumes only
		// after receiving it.
		pause(child);
		// The result is matched to the request by the child's intent, together with the result
		// code and data the child set.
		shadowOf(parent.get()).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		parent.resume();
		// Removing the resumed parent lets a later follow pause it again.
		paused.remove(parent);
		child.stop().destroy();
	}

	static void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so clicking a view with no
		// listener fails the test.
		assertTrue(activity.findViewById(id).performClick());
	}

	static ActivityController<LauncherPagerActivity> launcherOnPage(int page) {
		// The launcher is set up first, then moved to the tab and allowed to idle so the page's
		// fragment views exist.
		ActivityController<LauncherPagerActivity> launcher = Robolectric.buildActivity(LauncherPagerActivity.class).setup();
		((ViewPager) launcher.get().findViewById(R.id.viewPager)).setCurrentItem(page);
		idle();
		return launcher;
	}

	static ListView pageList(ActivityController<LauncherPagerActivity> launcher, Class<? extends Fragment> page) {
		return FirstStartTest.pageView(launcher.get(), page).findViewById(R.id.projectsListView);
	}


	static String nameOf(Object item) {
		// Reflection lets the same helper read the name of exercises, routines and projects alike.
		return (String) value(item, "getName");
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < FirstStartTest.items(list).getCount(); i++) {
			names.add(nameOf(FirstStartTest.items(list).getItem(i)));
		}
		return names;
	}

	/** The "+" of a launcher tab opens AddProjectActivity; an empty name is refused with a toast. */
	static ActivityController<AddProjectActivity> plusRefusingEmptyName(ActivityController<LauncherPagerActivity> launcher, int refusal) {
		// The tab's plus opens the form. Accepting with no name must show the given refusal toast
		// and leave the form open for the caller to fill in.
		click(launcher.get(), R.id.addImageViewContainer);
		ActivityController<AddProjectActivity> add = follow(launcher, AddProjectActivity.class);
		click(add.get(), R.id.acceptImageViewContainer);
		assertEquals(add.get().getString(refusal), ShadowToast.getTextOfLatestToast());
		return add;
	}

	static void longPress(ListView list, int position) {
		// The position is also passed as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	@Test
	public void createAnExerciseFromThePlusOfTheExercisesTab() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(1);
		ActivityController<AddProjectActivity> add = plusRefusingEmptyName(launcher, R.string.you_must_give_the_exercise_a_name);
		AddProjectActivity form = add.get();

		((TextView) form.findViewById(R.id.projectName)).setText("Test dips");
		form.findViewById(R.id.repsRadio).performClick();
		click(form, R.id.beginnerTextView);
		click(form, R.id.acceptImageViewContainer);
		idleUntil(form::isFinishing);

		// Accepting a new exercise opens its workout screen from the form, which is then checked
		// by title.
		ActivityController<NewOneMoreRepActivity> workout = follow(add, NewOneMoreRepActivity.class);
		assertEquals("TEST DIPS", text(workout.get(), R.id.appTitleBar));
		// The workout controller is left as it is, and only the form's result is handed back to
		// the launcher.
		back(launcher, add);

		ListView list = pageList(launcher, ExerciseManagerFragment.class);
		int row = names(list).indexOf("Test dips");
		assertTrue(row >= 0);
		assertEquals("BEGINNER", rowText(list, row, R.id.levelTextView));
		// No focus is chosen in the form, and the new row shows UPPER BODY.
		assertEquals("UPPER BODY", rowText(list, row, R.id.focusTextView));
		assertEquals("REPS", rowText(list, row, R.id.infoTextView));
	}

	@Test
	public void createARoutineFromThePlusOfTheRoutinesTab() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(2);
		ActivityController<AddProjectActivity> add = plusRefusingEmptyName(launcher, R.string.you_must_give_the_routine_a_name);
		AddProjectActivity form = add.get();
		((TextView) form.findViewById(R.id.projectName)).setText("Morning");
		click(form, R.id.acceptImageViewContainer);
		// A routine with a name but no duration is refused with its own toast.
		assertEquals(form.getString(R.string.please_enter_a_valid_duration), ShadowToast.getTextOfLatestToast());

		((TextView) form.findViewById(R.id.minEditText)).setText("20");
		form.findViewById(R.id.hiitRadio).performClick();
		click(form, R.id.acceptImageViewContainer);
		idleUntil(form::isFinishing);

		ActivityController<RoutineActivity> routine = follow(add, RoutineActivity.class);
		assertEquals("Morning", text(routine.get(), R.id.appTitleBar));
		assertEquals(form.getString(R.string.interval_training_workout), text(routine.get(), R.id.routineTypeTextView));
		assertEquals(View.VISIBLE, routine.get().findViewById(R.id.addStepsTipTextView).getVisibility());
		back(launcher, add);
		assertTrue(names(pageList(launcher, RoutineManagerFragment.class)).contains("Morning"));
	}

	@Test
	public void addAnExerciseToANewRoutineAcrossTheAppBeingKilled() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(1);
		ListView list = pageList(launcher, ExerciseManagerFragment.class);
		int row = names(list).indexOf("Dips");
		((Exercise) FirstStartTest.items(list).getItem(row)).setPreferredNumberOfSets(5);
		longPress(list, row);
		chooseInDialog(launcher.get().getString(R.string.add_to_routine));
		chooseInDialog(launcher.get().getString(R.string.new_routine));
		ActivityController<AddProjectActivity> add = follow(launcher, AddProjectActivity.class);

		// Both screens are stopped with their state kept; the app is killed and the form comes back.
		Bundle launcherState = new Bundle();
		// The launcher was already paused by follow, so it is only stopped before its state is
		// saved.
		launcher.stop().saveInstanceState(launcherState);
		Bundle formState = new Bundle();
		// The form's saved bundle is used to build a fresh form from the same intent, as Android
		// does after killing the app.
		add.pause().stop().saveInstanceState(formState);
		add = Robolectric.buildActivity(AddProjectActivity.class, add.getIntent()).setup(formState);
		AddProjectActivity form = add.get();
		((TextView) form.findViewById(R.id.projectName)).setText("Evening");
		((TextView) form.findViewById(R.id.minEditText)).setText("20");
		click(form, R.id.acceptImageViewContainer);
		idleUntil(form::isFinishing);
		// The finished form is paused and no result is delivered. The launcher is then rebuilt
		// from its saved state and the routine is read from Globals.
		add.pause();

		Robolectric.buildActivity(LauncherPagerActivity.class).setup(launcherState);
		// The new routine's first item must be Dips with the 5 sets set earlier.
		Exercise added = routine("Evening").getRoutineListItems().get(0).getExercise();
		assertEquals("Dips", added.getName());
		assertEquals(5, added.getPreferredNumberOfSets());
	}

	@Test
	public void createAProjectFromThePlusOfTheProjectsTab() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(3);
		ActivityController<AddProjectActivity> add = plusRefusingEmptyName(launcher, R.string.you_must_give_the_project_a_name);
		AddProjectActivity form = add.get();
		((TextView) form.findViewById(R.id.projectName)).setText("Back lever");
		click(form, R.id.acceptImageViewContainer);
		idleUntil(form::isFinishing);

		ActivityController<ProjectActivity> project = follow(add, ProjectActivity.class);
		assertEquals("Back lever", text(project.get(), R.id.appTitleBar));
		assertEquals(View.VISIBLE, project.get().findViewById(R.id.addStepsTipTextView).getVisibility());
		back(launcher, add);
		assertTrue(names(pageList(launcher, ProjectManagerFragment.class)).contains("Back lever"));
	}

	@Test
	public void editAnExercisesDetailsFromItsLongPressMenu() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(1);
		ListView list = pageList(launcher, ExerciseManagerFragment.class);
		longPress(list, names(list).indexOf("Dips"));
		chooseInDialog(launcher.get().getString(R.string.edit_description));
		ActivityController<AddProjectActivity> edit = follow(launcher, AddProjectActivity.class);
		AddProjectActivity form = edit.get();
		assertEquals("Dips", text(form, R.id.projectName));

		((TextView) form.findViewById(R.id.projectName)).setText("Push-ups");
		click(form, R.id.acceptImageViewContainer);
		// Renaming to an existing exercise's name is refused with a toast and the form stays open.
		assertEquals(form.getString(R.string.you_ve_already_added_an_exercise_with_this_name_), ShadowToast.getTextOfLatestToast());

		((TextView) form.findViewById(R.id.projectName)).setText("Bench dips");
		click(form, R.id.advancedTextView);
		click(form, R.id.acceptImageViewContainer);
		idleUntil(form::isFinishing);
		back(launcher, edit);

		int row = names(list).indexOf("Bench dips");
		assertEquals("ADVANCED", rowText(list, row, R.id.levelTextView));
		// The routine "Chest day" holds this exercise as its item at index 2, and it now shows the
		// new name.
		assertEquals("Bench dips", routine("Chest day").getRoutineListItems().get(2).getExercise().getName());
	}

	@Test
	public void deleteExercisesWithTheDeleteScreen() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(1);
		assertTrue(FirstStartTest.pageView(launcher.get(), ExerciseManagerFragment.class).findViewById(R.id.deleteItemsLinearLayout).performClick());
		ActivityController<DeleteProjectsActivity> delete = follow(launcher, DeleteProjectsActivity.class);
		DeleteProjectsActivity screen = delete.get();
		click(screen, R.id.deleteImageView);
		// Delete with nothing checked only shows a toast.
		assertEquals(screen.getString(R.string.you_haven_t_checked_any_items_), ShadowToast.getTextOfLatestToast());

		ListView checklist = screen.findViewById(R.id.projectsCheckList);
		int dips = names(checklist).indexOf("Dips");
		checklist.performItemClick(null, dips, dips);
		click(screen, R.id.deleteImageView);
		// The confirmation dialog must be accepted before the screen deletes and closes.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		idleUntil(screen::isFinishing);
		back(launcher, delete);

		assertEquals(-1, names(pageList(launcher, ExerciseManagerFragment.class)).indexOf("Dips"));
		for (Routine routine : Globals.getInstance().getRoutinesArrayList()) {
			for (RoutineListItem item : routine.getRoutineListItems()) {
				// An item with no exercise is allowed; only a reference to Dips fails.
				assertTrue(item.getExercise() == null || !item.getExercise().getName().equals("Dips"));
			}
		}
		// Reloading the lists through Globals checks that the deletion reached storage and not
		// only memory.
		Globals.getInstance().initializeAndLoadArrayLists(launcher.get());
		for (Exercise exercise : Globals.getInstance().getExercisesArrayList()) {
			assertTrue(!exercise.getName().equals("Dips"));
		}
	}

	@Test
	public void findAnExerciseBySearching() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(1);
		View page = FirstStartTest.pageView(launcher.get(), ExerciseManagerFragment.class);
		assertTrue(page.findViewById(R.id.searchLinearLayout).performClick());
		((TextView) page.findViewById(R.id.searchBoxEditText)).setText("pushup");
		idle();
		ListView results = page.findViewById(R.id.searchListView);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertTrue(names(results).size() > 0);
		for (String name : names(results)) {
			// Each result must contain "pushup" once case and hyphens are ignored, so "Push-ups"
			// matches.
			assertTrue(name, name.toLowerCase().replace("-", "").contains("pushup"));
		}
		// The search back button hides the results and shows the main list again.
		assertTrue(page.findViewById(R.id.searchBoxBackButton).performClick());
		assertEquals(View.VISIBLE, page.findViewById(R.id.projectsListView).getVisibility());
	}

	@Test
	public void eachSortModeOfTheThreeManagersOrdersTheList() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(1);
		// Each row gives the pager page, the page's fragment, its preferences key, and the code
		// stored for each option index of the sort dialog. The projects tab has a seventh option
		// that stores code 4.
		Object[][] managers = {
			{1, ExerciseManagerFragment.class, "exerciseManagerSortedBy", new int[] {1, 2, 3, 5, 6, 7}},
			{2, RoutineManagerFragment.class, "routineManagerSortedBy", new int[] {1, 2, 3, 5, 6, 7}},
			{3, ProjectManagerFragment.class, "projectManagerSortedBy", new int[] {1, 2, 4, 3, 5, 6, 7}},
		};
		for (Object[] manager : managers) {
			((ViewPager) launcher.get().findViewById(R.id.viewPager)).setCurrentItem((Integer) manager[0]);
			idle();
			@SuppressWarnings("unchecked")
			View page = FirstStartTest.pageView(launcher.get(), (Class<? extends Fragment>) manager[1]);
			ListView list = page.findViewById(R.id.projectsListView);
			int[] codes = (int[]) manager[3];
			for (int option = 0; option < codes.length; option++) {
				assertTrue(page.findViewById(R.id.sortLinearLayout).performClick());
				ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
				options.performItemClick(null, option, option);
				// Choosing option i must store codes[i] under the manager's key in
				// "settingsPrefs".
				assertEquals(codes[option], launcher.get().getSharedPreferences("settingsPrefs", 0).getInt((String) manager[2], 0));
				List<Object> shown = new ArrayList<>();
				for (int i = 0; i < FirstStartTest.items(list).getCount(); i++) {
					shown.add(FirstStartTest.items(list).getItem(i));
				}
				// Only neighbouring pairs are checked, which is enough for the whole list to
				// follow the order.
				for (int i = 1; i < shown.size(); i++) {
					assertTrue(manager[1] + " option " + option + " at " + i, inOrder(codes[option], shown.get(i - 1), shown.get(i)));
				}
			}
		}
	}

	@Test
	public void aNewExerciseTakesItsPlaceInTheLevelSort() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(1);
		View page = FirstStartTest.pageView(launcher.get(), ExerciseManagerFragment.class);
		assertTrue(page.findViewById(R.id.sortLinearLayout).performClick());
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(null, 4, 4);

		click(launcher.get(), R.id.addImageViewContainer);
		ActivityController<AddProjectActivity> add = follow(launcher, AddProjectActivity.class);
		((TextView) add.get().findViewById(R.id.projectName)).setText("Wall push-ups");
		add.get().findViewById(R.id.repsRadio).performClick();
		click(add.get(), R.id.beginnerTextView);
		click(add.get(), R.id.acceptImageViewContainer);
		idleUntil(add.get()::isFinishing);
		back(launcher, add);

		ListView list = pageList(launcher, ExerciseManagerFragment.class);
		assertTrue(names(list).contains("Wall push-ups"));
		for (int i = 1; i < FirstStartTest.items(list).getCount(); i++) {
			// A new exercise must be placed by level, not simply appended.
			assertTrue("at " + i, inOrder(Globals.SORT_BY_LEVEL, FirstStartTest.items(list).getItem(i - 1), FirstStartTest.items(list).getItem(i)));
		}
	}

	/** Whether a may come before b in the sort stored under this code (Globals.SORT_BY_*). */
	static boolean inOrder(int code, Object a, Object b) {
		// Equal keys pass in both directions, because each case uses <= or >=. For example, "dips"
		// and "Dips" upper-case to the same string, so either order is accepted under code 1.
		switch (code) {
			case 1: return nameOf(a).toUpperCase().compareTo(nameOf(b).toUpperCase()) <= 0;
			// Code 2 sorts by descending use, read through getFrequency for exercises and
			// getAccessFrequency for other items.
			case 2: String use = a instanceof Exercise ? "getFrequency" : "getAccessFrequency";
				return get(a, use) >= get(b, use);
			// Codes 3 and 4 sort newest and highest progress first. Code 5 sorts by user name,
			// ignoring case. Code 6 and any other code sort by ascending level or focus.
			case 3: return get(a, "getDateCreated") >= get(b, "getDateCreated");
			case 4: return get(a, "getProgress") >= get(b, "getProgress");
			case 5: return ((String) value(a, "getUserName")).compareToIgnoreCase((String) value(b, "getUserName")) <= 0;
			case 6: return get(a, "getLevel") <= get(b, "getLevel");
			default: return get(a, "getFocus") <= get(b, "getFocus");
		}
	}

	static long get(Object item, String getter) {
		// Any numeric getter is widened to long, so int and long fields compare alike.
		return ((Number) value(item, getter)).longValue();
	}

	static Object value(Object item, String getter) {
		try {
			// Only public no-argument getters are found. A missing method or a throwing getter
			// becomes an AssertionError that fails the test.
			return item.getClass().getMethod(getter).invoke(item);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// ---- a routine opened from the routines tab ----

	static ActivityController<RoutineActivity> openRoutine(ActivityController<LauncherPagerActivity> launcher, String name) {
		ListView list = pageList(launcher, RoutineManagerFragment.class);
		int row = names(list).indexOf(name);
		// The routine's row position is also passed as its id, and the routine screen is then
		// followed from the launcher.
		list.performItemClick(null, row, row);
		return follow(launcher, RoutineActivity.class);
	}

	static Routine routine(String name) {
		for (Routine routine : Globals.getInstance().getRoutinesArrayList()) {
			if (routine.getName().equals(name)) {
				return routine;
			}
		}
		// An unknown routine name fails the test and carries the name.
		throw new AssertionError(name);
	}

	@Test
	public void readARoutinesDescriptionWatchItsVideoAndPreviewItsExercises() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(2);
		routine("Beginner full body").setVideoID("fg4sgtlacfw"); // no preinstalled item has a video
		ActivityController<RoutineActivity> routine = openRoutine(launcher, "Beginner full body");
		// With a video set, the routine's button offers to watch it.
		assertEquals(routine.get().getString(R.string.watch_the_video_caps), text(routine.get(), R.id.watchButton));

		click(routine.get(), R.id.watchButton);
		ActivityController<ProjectPageActivity> page = follow(routine, ProjectPageActivity.class);
		assertEquals(routine("Beginner full body").getDescription(), text(page.get(), R.id.descriptionTextView));
		assertEquals(page.get().getString(R.string.watch_video), text(page.get(), R.id.playVideoTextView));
		click(page.get(), R.id.playVideoLayout);
		idle();
		ViewGroup player = page.get().findViewById(R.id.youtubeplayerview);
		assertEquals(View.VISIBLE, page.get().findViewById(R.id.youTubeViewLayout).getVisibility());
		// The player view's first child is a TextView showing the video ID.
		assertEquals("fg4sgtlacfw", ((TextView) player.getChildAt(0)).getText().toString());
		back(routine, page);

		click(routine.get(), R.id.previewExercisesLinearLayout);
		List<String> previewed = new ArrayList<>();
		while (shadowOf(routine.get()).peekNextStartedActivity() != null) { // "next" on the last one ends it
			// Each preview is followed, named by its title, moved on with next, and then closed
			// back to the routine.
			ActivityController<ProjectPageActivity> preview = follow(routine, ProjectPageActivity.class);
			previewed.add(text(preview.get(), R.id.appTitleBar));
			click(preview.get(), R.id.previewNextImageView);
			back(routine, preview);
		}
		assertEquals(Arrays.asList("Push-ups", "Pull-ups", "Squats"), previewed);
	}

	@Test
	public void addTwoExercisesAndThenASupersetToARoutine() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(2);
		ActivityController<RoutineActivity> routine = openRoutine(launcher, "Warm-up");
		ListView items = routine.get().findViewById(R.id.routineListView);

		click(routine.get(), R.id.addExericsesLinearLayout);
		ActivityController<AddExerciseToRoutineActivity> add = follow(routine, AddExerciseToRoutineActivity.class);
		ListView choices = add.get().findViewById(R.id.addExerciseListView);
		for (String name : new String[] {"Lunges", "Dips"}) {
			// Picker rows are one past the item index, so the list has a row before the first
			// exercise.
			int row = names(choices).indexOf(name) + 1;
			choices.performItemClick(null, row, row);
		}
		click(add.get(), R.id.acceptImageViewContainer);
		back(routine, add);
		assertEquals(Arrays.asList("Jumping jacks", "Arm circles", "Squats"), itemNames(items).subList(0, 3));
		// The two new exercises are added after the three existing ones, and their order is not
		// checked.
		assertEquals(new HashSet<>(Arrays.asList("Lunges", "Dips")), new HashSet<>(itemNames(items).subList(3, 5)));

		click(routine.get(), R.id.addExericsesLinearLayout);
		add = follow(routine, AddExerciseToRoutineActivity.class);
		choices = add.get().findViewById(R.id.addExerciseListView);
		click(add.get(), R.id.supersetModeButton);
		int row = names(choices).indexOf("Push-ups") + 1;
		choices.performItemClick(null, row, row);
		click(add.get(), R.id.acceptImageViewContainer);
		// In superset mode, accepting with one exercise chosen is refused and the screen stays
		// open for the second choice.
		assertEquals(add.get().getString(R.string.superset_mode_select_two_exercises_), ShadowToast.getTextOfLatestToast());
		row = names(choices).indexOf("Pull-ups") + 1;
		choices.performItemClick(null, row, row);
		click(add.get(), R.id.acceptImageViewContainer);
		back(routine, add);
		assertEquals(6, FirstStartTest.items(items).getCount());
		// The sixth item is one superset row that names both exercises.
		String superset = rowText(items, 5, R.id.exerciseTextView);
		assertTrue(superset, superset.contains("Push-ups") && superset.contains("Pull-ups"));
	}

	@Test
	public void createAnExerciseFromTheRoutinesPickerThenSearchTheList() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(2);
		ActivityController<RoutineActivity> routine = openRoutine(launcher, "Warm-up");
		click(routine.get(), R.id.addExericsesLinearLayout);
		ActivityController<AddExerciseToRoutineActivity> add = follow(routine, AddExerciseToRoutineActivity.class);
		click(add.get(), R.id.newExerciseLayout);
		ActivityController<AddProjectActivity> create = follow(add, AddProjectActivity.class);
		((TextView) create.get().findViewById(R.id.projectName)).setText("Ring dips");
		create.get().findViewById(R.id.repsRadio).performClick();
		click(create.get(), R.id.beginnerTextView);
		click(create.get(), R.id.acceptImageViewContainer);
		// The exercise is created from the routine's picker, and the form returns to the picker
		// rather than to the routine.
		idleUntil(create.get()::isFinishing);
		back(add, create);
		ListView choices = add.get().findViewById(R.id.addExerciseListView);
		List<String> listed = names(choices);
		// The newly created exercise is listed first in the picker.
		assertEquals("Ring dips", listed.get(0));

		click(add.get(), R.id.searchLinearLayout);
		((TextView) add.get().findViewById(R.id.searchBoxEditText)).setText("dips");
		// Searching reorders the picker without filtering it: the same names stay, and the matches
		// for "dips" come first.
		idleUntil(() -> !names(choices).equals(listed));
		assertEquals(listed.size(), names(choices).size());
		assertEquals(new HashSet<>(listed), new HashSet<>(names(choices)));
		assertEquals(Arrays.asList("Ring dips", "Dips"), names(choices).subList(0, 2));
	}

	static List<String> itemNames(ListView items) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < FirstStartTest.items(items).getCount(); i++) {
			// The names come from each row's text, so a superset row gives its combined text.
			names.add(rowText(items, i, R.id.exerciseTextView));
		}
		return names;
	}

	@Test
	public void reorderRemoveRetypeAndSetTheRestOfARoutine() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(2);
		ActivityController<RoutineActivity> routine = openRoutine(launcher, "Beginner full body");
		RoutineActivity screen = routine.get();
		ListView items = screen.findViewById(R.id.routineListView);

		click(screen, R.id.editLinearLayout);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.configureItemsLinearLayout).getVisibility());
		click(screen, R.id.reorderExericsesLinearLayout);
		// The drag list is its own screen; its accepted order is returned to the routine.
		ActivityController<DragNDropList> reorder = follow(routine, DragNDropList.class);
		// Dragging the second row onto the first swaps Push-ups and Pull-ups.
		drag(reorder.get().findViewById(android.R.id.list), 1, 0);
		click(reorder.get(), R.id.acceptImageViewContainer);
		idleUntil(reorder.get()::isFinishing);
		back(routine, reorder);
		assertEquals(Arrays.asList("Pull-ups", "Push-ups", "Squats"), itemNames(items));

		click(screen, R.id.editLinearLayout);
		click(screen, R.id.removeExericsesLinearLayout);
		ActivityController<DeleteProjectsActivity> remove = follow(routine, DeleteProjectsActivity.class);
		ListView checklist = remove.get().findViewById(R.id.projectsCheckList);
		// In this checklist, position 2 is Squats, the third item after the reorder.
		checklist.performItemClick(null, 2, 2);
		click(remove.get(), R.id.deleteImageView);
		idleUntil(remove.get()::isFinishing);
		back(routine, remove);
		assertEquals(Arrays.asList("Pull-ups", "Push-ups"), itemNames(items));

		// Routine list position 2 is item index 1 (Push-ups), so this list also has a row before
		// its items.
		longPress(items, 2);
		chooseInDialog(screen.getString(R.string.change_type));
		chooseInDialog(screen.getString(R.string.triangle));
		assertEquals("T2", rowText(items, 1, R.id.setsNRepsTextView));
		items.performItemClick(null, 2, 2);
		Intent triangle = shadowOf(screen).getNextStartedActivity();
		assertEquals(TriangleActivity.class.getName(), triangle.getComponent().getClassName());
		// Opening the retyped item starts TriangleActivity with the pyramid_mode extra set to 11.
		assertEquals(11, triangle.getIntExtra("pyramid_mode", 0));

		click(screen, R.id.editRestLinearLayout);
		idle();
		// The rest picker is a DialogFragment found by its tag, and its own dialog holds the
		// buttons.
		Dialog picker = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag?")).getDialog();
		assertTrue(picker.findViewById(R.id.minPlusButton).performClick());
		assertTrue(picker.findViewById(R.id.submitButton).performClick());
		assertEquals("02:00", text(screen, R.id.editRestValueTextView));
		// The new rest is stored in milliseconds, so 02:00 is 120000.
		assertEquals(120000, routine("Beginner full body").getRestTime());
	}

	/** Drags the handle of one row of a DragNDropListView onto another row. */
	static void drag(ListView list, int from, int to) {
		// An exact 480 by 800 measure and layout give the rows real positions, and child indexes
		// are taken as list positions.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View handle = list.getChildAt(from).findViewById(R.id.handler);
		Rect box = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		// Converts the handle's bounds into list coordinates so the touch lands on its centre.
		list.offsetDescendantRectToMyCoords(handle, box);
		View target = list.getChildAt(to);
		long now = SystemClock.uptimeMillis();
		// The touch goes down on the handle, moves to the target row's vertical centre, and lifts
		// there, with the events 10 ms apart.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, box.centerX(), target.getTop() + target.getHeight() / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, box.centerX(), target.getTop() + target.getHeight() / 2f, 0));
	}
}
