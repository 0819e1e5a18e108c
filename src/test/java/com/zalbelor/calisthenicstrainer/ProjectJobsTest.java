/*
 * Robolectric tests drive the project screens the way a user would. They open a project from
 * launcher page 3, add and edit its steps through AddStepActivity, reorder, delete and copy steps,
 * and work through one step in the step pager. The statically imported helpers move between
 * screens: follow returns the controller of the screen just started, and back returns to its
 * parent. Assertions read the rows that steps() renders. Several tests then reload Globals with
 * initializeAndLoadArrayLists to show that a change was stored and is not only on screen.
 */
package com.zalbelor.calisthenicstrainer;

import static com.zalbelor.calisthenicstrainer.LibraryItemsJobsTest.back;
import static com.zalbelor.calisthenicstrainer.LibraryItemsJobsTest.click;
import static com.zalbelor.calisthenicstrainer.LibraryItemsJobsTest.drag;
import static com.zalbelor.calisthenicstrainer.LibraryItemsJobsTest.follow;
import static com.zalbelor.calisthenicstrainer.LibraryItemsJobsTest.launcherOnPage;
import static com.zalbelor.calisthenicstrainer.LibraryItemsJobsTest.longPress;
import static com.zalbelor.calisthenicstrainer.LibraryItemsJobsTest.names;
import static com.zalbelor.calisthenicstrainer.LibraryItemsJobsTest.pageList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest extends AppTest {

	/**
	 * Clicks the row whose name matches on the ProjectManagerFragment page, then follows into the
	 * ProjectActivity it starts. The name must be listed, because indexOf gives -1 when it is not.
	 */
	static ActivityController<ProjectActivity> openProject(ActivityController<LauncherPagerActivity> launcher, String name) {
		ListView list = pageList(launcher, ProjectManagerFragment.class);
		int row = names(list).indexOf(name);
		// The row index is passed as both the position and the id of the click.
		list.performItemClick(null, row, row);
		return follow(launcher, ProjectActivity.class);
	}

	/** The steps as the project screen lists them: "name line | requirement line". */
	static List<String> steps(ListView list) {
		List<String> steps = new ArrayList<>();
		// Reads as many rows as FirstStartTest.items reports. Each row is joined as "name |
		// requirement", e.g. "Step 4: Push-ups | Level 1: …", which stepNames later splits on " |
		// ".
		for (int i = 0; i < FirstStartTest.items(list).getCount(); i++) {
			steps.add(rowText(list, i, R.id.projectNameTextView) + " | " + rowText(list, i, R.id.setsNRepsTextView));
		}
		return steps;
	}

	static Project project(String name) {
		// Searches the in-memory project list in Globals and returns the first project with an
		// equal name.
		for (Project project : Globals.getInstance().getProjectsArrayList()) {
			if (project.getName().equals(name)) {
				return project;
			}
		}
		// The missing name becomes the failure message.
		throw new AssertionError(name);
	}

	@Test
	public void addAStepToAProjectAndThenChangeIt() {
		ActivityController<ProjectActivity> project = openProject(launcherOnPage(3), "Pistol squat");
		ListView list = project.get().findViewById(R.id.stepsListView);
		// Edit mode has to be opened first, so that the add row can be clicked.
		click(project.get(), R.id.editLinearLayout);
		click(project.get(), R.id.addExericsesLinearLayout);
		ActivityController<AddStepActivity> add = follow(project, AddStepActivity.class);
		AddStepActivity form = add.get();
		// Accepting before any step kind is chosen only shows a toast, and the form stays open.
		click(form, R.id.acceptImageViewContainer);
		assertEquals(form.getString(R.string.please_select_an_activity_), ShadowToast.getTextOfLatestToast());

		// The exercise radio is chosen first, so that the exercise and type choosers apply to an
		// exercise step.
		form.findViewById(R.id.exerciseStepRadio).performClick();
		click(form, R.id.chooseExerciseLinearLayout);
		chooseInDialog("Push-ups");
		click(form, R.id.chooseTypeLinearLayout);
		chooseInDialog(form.getString(R.string.triangle));
		((TextView) form.findViewById(R.id.stepNameEditText)).setText("Level 1");
		click(form, R.id.acceptImageViewContainer);
		back(project, add);
		String requirement = project.get().getString(R.string.be_able_to_complete_a_) + "T2";
		// Three steps already exist, so the new one is row index 3, "Step 4". startsWith allows
		// for any text the row shows after the requirement.
		assertTrue(steps(list).get(3), steps(list).get(3).startsWith("Step 4: Push-ups | Level 1: " + requirement));

		// List position 1 is the first step: after the edit, steps(list).get(0) is the row that
		// changed, so position 0 is taken by something other than a step.
		longPress(list, 1);
		chooseInDialog(project.get().getString(R.string.edit));
		ActivityController<AddStepActivity> edit = follow(project, AddStepActivity.class);
		// The edit form opens filled in with the step's current exercise.
		assertEquals("Squats", text(edit.get(), R.id.chooseExerciseTextView));
		((TextView) edit.get().findViewById(R.id.stepNameEditText)).setText("Deep squats");
		click(edit.get(), R.id.chooseTypeLinearLayout);
		chooseInDialog(form.getString(R.string.w));
		click(edit.get(), R.id.acceptImageViewContainer);
		back(project, edit);
		String changed = "Step 1: Squats | Deep squats: " + project.get().getString(R.string.be_able_to_complete_a_) + "W";
		assertTrue(steps(list).get(0), steps(list).get(0).startsWith(changed));
		// The count is still 4, so editing replaced the step and added no row.
		assertEquals(4, FirstStartTest.items(list).getCount());
	}

	@Test
	public void reorderDeleteAndCopyTheStepsOfAProject() {
		ActivityController<LauncherPagerActivity> launcher = launcherOnPage(3);
		ActivityController<ProjectActivity> project = openProject(launcher, "L-sit");
		ProjectActivity screen = project.get();
		ListView list = screen.findViewById(R.id.stepsListView);

		click(screen, R.id.editLinearLayout);
		click(screen, R.id.reorderExericsesLinearLayout);
		ActivityController<DragNDropList> reorder = follow(project, DragNDropList.class);
		// Moves the row at position 2 of the drag list to the top. This gives the order L-sit,
		// Tuck hold, One leg L-sit checked below.
		drag(reorder.get().findViewById(android.R.id.list), 2, 0);
		click(reorder.get(), R.id.acceptImageViewContainer);
		// The reorder screen is allowed to finish before back() returns to the project screen and
		// its list is read.
		idleUntil(reorder.get()::isFinishing);
		back(project, reorder);
		assertEquals(Arrays.asList("Step 1: L-sit", "Step 2: Tuck hold", "Step 3: One leg L-sit"), stepNames(list, 3));

		click(screen, R.id.editLinearLayout);
		click(screen, R.id.removeExericsesLinearLayout);
		ActivityController<DeleteProjectsActivity> remove = follow(project, DeleteProjectsActivity.class);
		click(remove.get(), R.id.deleteImageView);
		// Deleting with nothing checked only shows a toast.
		assertEquals(screen.getString(R.string.you_haven_t_checked_any_items_), ShadowToast.getTextOfLatestToast());
		ListView checklist = remove.get().findViewById(R.id.projectsCheckList);
		// Checks the second row, Tuck hold, which is the one removed in the next assertion.
		checklist.performItemClick(null, 1, 1);
		click(remove.get(), R.id.deleteImageView);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		idleUntil(remove.get()::isFinishing);
		back(project, remove);
		assertEquals(Arrays.asList("Step 1: L-sit", "Step 2: One leg L-sit"), stepNames(list, 2));

		longPress(list, 1);
		// Copies the L-sit step (position 1) into the Handstand project. That project then holds
		// it at index 3, so Handstand had three steps before.
		chooseInDialog(screen.getString(R.string.add_copy_to_project));
		chooseInDialog("Handstand");
		assertEquals(screen.getString(R.string.added_to_) + "Handstand", ShadowToast.getTextOfLatestToast());
		assertEquals("L-sit", project("Handstand").getSteps().get(3).getExercise().getName());

		longPress(list, 1);
		chooseInDialog(screen.getString(R.string.delete));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Deleting from the long-press menu needs a confirmation, and it updates the list at once,
		// with no other screen involved.
		assertEquals(Arrays.asList("Step 1: One leg L-sit"), stepNames(list, 1));
		// Reloading from storage proves the deletion was saved and not just removed from memory.
		Globals.getInstance().initializeAndLoadArrayLists(screen);
		assertEquals(1, project("L-sit").getSteps().size());
	}

	/**
	 * Keeps the text before " | " of each row. It also asserts the row count, so a list with extra
	 * or missing steps fails here.
	 */
	static List<String> stepNames(ListView list, int count) {
		List<String> names = new ArrayList<>();
		for (String step : steps(list)) {
			names.add(step.substring(0, step.indexOf(" | ")));
		}
		assertEquals(count, names.size());
		return names;
	}

	/** The page of the step pager that shows the given step number. */
	static View page(AwesomePagerActivity pager, String number) {
		// Only the pages that exist as children of the pager are searched. contentEquals compares
		// the String with the TextView's CharSequence, e.g. "3 / 3".
		ViewGroup pages = pager.findViewById(R.id.awesomepager);
		for (int i = 0; i < pages.getChildCount(); i++) {
			View page = pages.getChildAt(i);
			if (number.contentEquals(((TextView) page.findViewById(R.id.stepNumber)).getText())) {
				return page;
			}
		}
		throw new AssertionError("no page " + number);
	}

	@Test
	public void workThroughAProjectStepInTheStepPager() {
		ActivityController<ProjectActivity> project = openProject(launcherOnPage(3), "Muscle-up");
		ListView list = project.get().findViewById(R.id.stepsListView);
		// Position 3 is the third step of Muscle-up, whose pager page is numbered "3 / 3".
		list.performItemClick(null, 3, 3);
		ActivityController<AwesomePagerActivity> pager = follow(project, AwesomePagerActivity.class);
		View step = page(pager.get(), "3 / 3");
		assertEquals("0%", ((TextView) step.findViewById(R.id.percentageProgessTextView)).getText().toString());

		assertTrue(step.findViewById(R.id.tryStepButton).performClick());
		ActivityController<TriangleActivity> triangle = follow(pager, TriangleActivity.class);
		ListView sets = triangle.get().findViewById(R.id.triangleListView);
		// Header and footer rows are taken off, so only the three set rows are counted.
		int count = sets.getAdapter().getCount() - sets.getHeaderViewsCount() - sets.getFooterViewsCount();
		assertEquals(3, count);
		for (int set = 1; set <= count; set++) {
			// Each set is long-pressed, confirmed with the picker's preset number, and its rest is
			// skipped by tapping the overlay.
			longPress(sets, set);
			idle();
			DialogFragment picker = (DialogFragment) triangle.get().getSupportFragmentManager().findFragmentByTag("tag?");
			assertTrue(picker.getDialog().findViewById(R.id.getNumberSubmitButton).performClick());
			idle();
			triangle.get().findViewById(R.id.restTimerHoveringLayout).performClick();
		}
		click(triangle.get(), R.id.doneButton);
		idleUntil(triangle.get()::isFinishing);
		back(pager, triangle);
		// Finishing the set screen also finishes the pager, so both have to be backed out before
		// the project list is read.
		assertTrue(pager.get().isFinishing());
		back(project, pager);
		// The progress bar of the third step's row (adapter index 2) reads 100 after the completed
		// workout.
		assertEquals(100, ((ProgressBar) FirstStartTest.items(list).getView(2, null, list).findViewById(R.id.progressBar)).getProgress());

		list.performItemClick(null, 3, 3);
		pager = follow(project, AwesomePagerActivity.class);
		step = page(pager.get(), "3 / 3");
		assertEquals(pager.get().getString(R.string.you_have_completed_this_step_), ((TextView) step.findViewById(R.id.tryStepButton)).getText().toString());
		assertEquals("100%", ((TextView) step.findViewById(R.id.percentageProgessTextView)).getText().toString());

		// Long-pressing the notes opens a second AwesomePagerActivity in which the notes can be
		// edited.
		assertTrue(step.findViewById(R.id.stepNotesLayout).performLongClick());
		ActivityController<AwesomePagerActivity> editing = follow(pager, AwesomePagerActivity.class);
		step = page(editing.get(), "3 / 3");
		((TextView) step.findViewById(R.id.stepNotesEditText)).setText("felt easy");
		assertTrue(step.findViewById(R.id.saveNotesButton).performClick());
		// Saving finishes the editing pager, which starts a fresh one that shows the saved notes.
		idleUntil(editing.get()::isFinishing);
		ActivityController<AwesomePagerActivity> saved = follow(editing, AwesomePagerActivity.class);
		assertEquals("felt easy", ((TextView) page(saved.get(), "3 / 3").findViewById(R.id.stepNotesEditText)).getText().toString());
		// Reloading from storage checks that the notes were written to the third step, index 2.
		Globals.getInstance().initializeAndLoadArrayLists(saved.get());
		assertEquals("felt easy", project("Muscle-up").getSteps().get(2).getNotes());
	}
}
