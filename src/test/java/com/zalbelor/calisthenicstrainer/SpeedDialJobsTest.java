/*
 * Robolectric tests of the launcher's speed dial: opening a favourite, adding a project, dragging
 * rows into a new order and removing one. Rows are read by name through rows. Persistence is
 * checked by building a second launcher with launch and comparing its rows with those expected.
 */
package com.zalbelor.calisthenicstrainer;

import static com.zalbelor.calisthenicstrainer.FirstStartTest.items;
import static com.zalbelor.calisthenicstrainer.GeneralJobsTest.clickRow;
import static com.zalbelor.calisthenicstrainer.GeneralJobsTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Starting, adding, reordering and removing the favourites on the launcher's speed dial. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialJobsTest extends AppTest {

	/**
	 * Each row's view is built with no recycled view and no parent, and its name text is read, so
	 * the list matches what the adapter would draw.
	 */
	static List<String> rows(LauncherPagerActivity launcher) {
		ListAdapter speedDial = items((ListView) launcher.findViewById(R.id.speedDialListView));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < speedDial.getCount(); i++) {
			View row = speedDial.getView(i, null, null);
			names.add(((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
		}
		return names;
	}

	@Test
	public void tappingAFavouriteOpensIt() {
		LauncherPagerActivity launcher = launch();
		ListView speedDial = launcher.findViewById(R.id.speedDialListView);
		speedDial.performItemClick(null, 0, 0);
		// Position 0 starts nothing; favourites start at position 1, one ahead of the adapter
		// index that rows uses.
		assertNull(shadowOf(launcher).getNextStartedActivity());

		speedDial.performItemClick(null, 1, 0);
		RoutineActivity routine = Robolectric.buildActivity(RoutineActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		// Position 1 opens the favourite at rows index 0, so its name is the routine screen's
		// title.
		assertEquals(rows(launcher).get(0), text(routine, R.id.appTitleBar));
	}

	@Test
	public void anAddedProjectBecomesTheLastRow() {
		LauncherPagerActivity launcher = launch();
		launcher.findViewById(R.id.addButton).performClick();
		idle();
		// The add dialog is found by the tag it is shown with.
		DialogFragment add = (DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag("tag?");
		add.getDialog().findViewById(R.id.projectStepRadio).performClick();
		add.getDialog().findViewById(R.id.chooseExerciseLinearLayout).performClick();
		// The seventh project is picked by its name from the dialog's list.
		String project = Globals.getInstance().getProjectsArrayList().get(6).getName();
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView), project);
		idle();

		List<String> rows = rows(launcher);
		// The dial starts with four rows, so the added project becomes index 4.
		assertEquals(5, rows.size());
		assertEquals(project, rows.get(4));
		// Picking the project is expected to dismiss the add dialog.
		assertNull(launcher.getSupportFragmentManager().findFragmentByTag("tag?"));
	}

	@Test
	public void draggingARowByItsHandleReordersTheSpeedDialForGood() {
		LauncherPagerActivity launcher = launch();
		List<String> before = rows(launcher);
		launcher.findViewById(R.id.speedDialButton).performClick();
		DragNDropList reorder = Robolectric.buildActivity(DragNDropList.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		ListView list = reorder.findViewById(android.R.id.list);
		// Waits until all four rows are laid out as child views, so their positions can be
		// measured.
		idleUntil(() -> list.getChildCount() == 4);

		View first = list.getChildAt(0);
		View handle = first.findViewById(R.id.handler);
		// The handle's centre in list coordinates is the row's offset plus the handle's offset
		// plus half its size.
		float x = first.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
		float y = first.getTop() + handle.getTop() + handle.getHeight() / 2f;
		// The drop point is the vertical middle of the third row.
		float to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// All three events share one down time, so together they form one gesture: press on the
		// handle, move, release.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, to, 0));
		reorder.findViewById(R.id.acceptImageViewContainer).performClick();
		idleUntil(reorder::isFinishing);

		List<String> expected = new ArrayList<>(before);
		// The first row moves to index 2: A, B, C, D becomes B, C, A, D after the remove and
		// insert.
		expected.add(2, expected.remove(0));
		// A freshly launched launcher must show the new order, which shows it was saved.
		assertEquals(expected, rows(launch()));
	}

	@Test
	public void aRemovedFavouriteStaysRemovedAfterARelaunch() {
		// The controller is kept so the first launcher can be taken through pause, stop and
		// destroy before relaunching.
		ActivityController<LauncherPagerActivity> controller = Robolectric.buildActivity(LauncherPagerActivity.class).setup();
		LauncherPagerActivity launcher = controller.get();
		List<String> before = rows(launcher);
		ListView speedDial = launcher.findViewById(R.id.speedDialListView);
		// The long-click listener is called directly at list position 2, which is adapter index 1
		// given the one-position offset; hence before.remove(1).
		speedDial.getOnItemLongClickListener().onItemLongClick(speedDial, null, 2, 0);
		clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView), launcher.getString(R.string.remove));
		before.remove(1);
		assertEquals(before, rows(launcher));

		launcher.onBackPressed();
		assertTrue(launcher.isFinishing());
		// Ending the first launcher's lifecycle before the relaunch checks that the removal
		// survives it.
		controller.pause().stop().destroy();
		assertEquals(before, rows(launch()));
	}
}
