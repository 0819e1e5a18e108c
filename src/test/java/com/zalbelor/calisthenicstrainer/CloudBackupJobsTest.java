/*
 * Tests the cloud backup screen against the StandInServer the base class starts, in three cases. A
 * full backup of the speed dial, exercise, routine and project lists is followed by a restore that
 * undoes local edits. A backup keeps picture file names in the app but leaves them out of the
 * stored JSON. A restore of a malformed backup ends in an error and leaves the lists as they were.
 * shownLists turns what the launcher displays into one list, so the states before and after
 * compare with a single equals.
 */
package com.zalbelor.calisthenicstrainer;

import static com.zalbelor.calisthenicstrainer.AccountJobsTest.awaitToast;
import static com.zalbelor.calisthenicstrainer.AccountJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupJobsTest extends AppTest {

	/** What the launcher shows: the speed dial's size, then the names on the exercise, routine and project pages. */
	private static List<Object> shownLists(LauncherPagerActivity launcher) {
		// Element 0 is the speed dial's row count as an Integer; elements 1 to 3 are the names on
		// the exercise, routine and project pages, in that order.
		List<Object> shown = new ArrayList<>();
		shown.add(FirstStartTest.items((ListView) launcher.findViewById(R.id.speedDialListView)).getCount());
		Class<?>[] pages = {ExerciseManagerFragment.class, RoutineManagerFragment.class, ProjectManagerFragment.class};
		// Pages 1 to 3 of the pager hold the three manager fragments that pages[page - 1] names;
		// after the loop the pager is left on page 3.
		for (int page = 1; page <= 3; page++) {
			((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(page);
			// Switching page posts fragment work to the main looper, and idle runs it so the
			// page's fragment and view exist before pageView looks for them.
			idle();
			@SuppressWarnings("unchecked")
			View view = FirstStartTest.pageView(launcher, (Class<? extends Fragment>) pages[page - 1]);
			// All three manager pages show their items under the same view id, projectsListView.
			shown.add(LibraryItemsJobsTest.names((ListView) view.findViewById(R.id.projectsListView)));
		}
		return shown;
	}

	// ---- cloud backup

	@Test
	public void backUpTheFourListsThenRestoreThemAfterTheyWereChanged() throws Exception {
		int me = loginAs("max");
		List<Object> before = shownLists(start(LauncherPagerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LauncherPagerActivity.class)));
		SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		settings.findViewById(R.id.myAccountLinearLayout).performClick();
		AccountConfigActivity account = start(AccountConfigActivity.class, next(settings).intent);
		account.findViewById(R.id.cloudBackupLinearLayout).performClick();
		CloudBackupActivity backup = start(CloudBackupActivity.class, next(account).intent);

		// No backup exists yet for this user, so a restore only reports that none was found.
		backup.findViewById(R.id.restoreButton).performClick();
		awaitDialog(R.string.we_didnt_find_backups);

		Globals globals = Globals.getInstance();
		backup.findViewById(R.id.backupButton).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		awaitToast(R.string.backup_complete);
		// The credentials key is the password loginAs stored, "secret-" followed by the name, so
		// this fetches the backup as max's own app would.
		JSONObject stored = call(me, "secret-max", Globals.GET_BACKUP_URL);
		// The counts match a first start: 4 speed-dial entries, 13 routines, 7 projects, and every
		// exercise Globals holds.
		assertEquals(4, new JSONArray(stored.getString("speed_dial_json")).length());
		assertEquals(globals.getExercisesArrayList().size(), new JSONArray(stored.getString("exercises_json")).length());
		assertEquals(13, new JSONArray(stored.getString("routines_json")).length());
		assertEquals(7, new JSONArray(stored.getString("projects_json")).length());

		// Drops the first exercise, routine and project and empties the speed dial, then saves, so
		// the local lists differ from the backup in all four parts.
		globals.getExercisesArrayList().remove(0);
		globals.getRoutinesArrayList().remove(0);
		globals.getProjectsArrayList().remove(0);
		globals.getSpeedDialArrayList().clear();
		globals.saveLists(backup);

		backup.findViewById(R.id.restoreButton).performClick();
		// Waits on the dialog's title, because awaitDialog only matches messages.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& backup.getString(R.string.restore_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		awaitToast(R.string.data_successfully_restored);
		// After the restore the app starts a launcher, which must show the same counts and names
		// as before the edits.
		assertEquals(before, shownLists(start(LauncherPagerActivity.class, next(backup).intent)));
	}

	@Test
	public void aBackupLeavesThePicturesOfMyItemsInTheApp() throws Exception {
		int me = loginAs("max");
		start(LauncherPagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherPagerActivity.class));
		Globals globals = Globals.getInstance();
		Routine routine = globals.getRoutinesArrayList().get(0);
		Exercise exercise = globals.getExercisesArrayList().get(0);
		Project project = globals.getProjectsArrayList().get(0);
		routine.setImageFileName("routine_picture.png");
		exercise.setImageFileName("exercise_picture.png");
		project.setImageFileName("project_picture.png");
		CloudBackupActivity backup = start(CloudBackupActivity.class, new Intent(RuntimeEnvironment.getApplication(), CloudBackupActivity.class));
		backup.findViewById(R.id.backupButton).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		awaitToast(R.string.backup_complete);

		// The upload must leave each item's file name in place in memory, while the first element
		// of each stored array carries none.
		assertEquals("routine_picture.png", routine.getImageFileName());
		assertEquals("exercise_picture.png", exercise.getImageFileName());
		assertEquals("project_picture.png", project.getImageFileName());
		JSONObject stored = call(me, "secret-max", Globals.GET_BACKUP_URL);
		for (String list : new String[] {"exercises_json", "routines_json", "projects_json"}) {
			assertFalse(new JSONArray(stored.getString(list)).getJSONObject(0).has("imageFileName"));
		}
	}

	@Test
	public void aRestoreThatFailsOnAnUnusableBackupPartShowsTheErrorAndKeepsMyLists() throws Exception {
		int me = loginAs("max");
		ActivityController<LauncherPagerActivity> launcher = Robolectric.buildActivity(LauncherPagerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LauncherPagerActivity.class)).setup();
		List<Object> before = shownLists(launcher.get());
		// The same launcher instance stays alive behind the backup screen, so the final check
		// reads this activity rather than a new one.
		launcher.pause().stop(); // left for the backup screen
		CloudBackupActivity backup = start(CloudBackupActivity.class, new Intent(RuntimeEnvironment.getApplication(), CloudBackupActivity.class));
		backup.findViewById(R.id.backupButton).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		awaitToast(R.string.backup_complete);
		// another client of the account stores a routines part that is no list
		call(me, "secret-max", Globals.UPLOAD_BACKUP_URL, "type", 2, "routines_json", "null");

		backup.findViewById(R.id.restoreButton).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& backup.getString(R.string.restore_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The failed restore ends in the generic error dialog.
		awaitDialog(R.string.there_was_a_problem_please_try_again_);
		// shownLists left the pager on page 3; once the launcher is back, it is returned to page 0
		// so the second walk starts where the first one did.
		launcher.restart().resume(); // back to the launcher, on its first page
		((ViewPager) launcher.get().findViewById(R.id.viewPager)).setCurrentItem(0);
		assertEquals(before, shownLists(launcher.get()));
	}
}
