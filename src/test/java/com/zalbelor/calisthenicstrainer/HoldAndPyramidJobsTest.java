package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HoldAndPyramidJobsTest extends AppTest {

	/**
	 * Robolectric reports every window as hidden, and a Chronometer only ticks in a shown window:
	 * this tells the activity's views that its window is shown (or hidden again).
	 */
	static void windowShown(Activity activity, boolean shown) {
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(shown ? View.VISIBLE : View.GONE);
	}

	static void seconds(int s) {
		for (int i = 0; i < s; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** Page 1 of the launcher with the named exercise's row position. */
	static int exerciseRow(LauncherPagerActivity launcher, String name) {
		((ViewPager) launcher.findViewById(R.id.viewPager)).setCurrentItem(1);
		idleUntil(() -> true);
		ListAdapter items = FirstStartTest.items(exerciseList(launcher));
		int row = 0;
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
		exerciseList(launcher).performItemClick(null, exerciseRow(launcher, "Plank"), 0);
		Activity hold = Robolectric.buildActivity(NewOneMoreRepActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		windowShown(hold, true);
		TextView start = hold.findViewById(R.id.stopwatchStartTextView);
		start.performClick();

		Intent looper = shadowOf(app).getNextStartedService();
		assertEquals(MusicLooperService.class.getName(), looper.getComponent().getClassName());
		ServiceController<MusicLooperService> service = Robolectric.buildService(MusicLooperService.class, looper).create().startCommand(0, 1);
		assertEquals("Plank", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
		service.destroy();

		// The default 7 s countdown shows full screen; leaving the screen for a moment does not stop it.
		TextView countdown = hold.findViewById(R.id.countdownFullScreen);
		TextView stopwatch = hold.findViewById(R.id.chronometerFullScreen);
		seconds(3);
		assertTrue(countdown.isShown());
		windowShown(hold, false);
		windowShown(hold, true);
		seconds(4);
		assertTrue(!countdown.isShown() && stopwatch.getAlpha() == 1f);
		seconds(45);
		assertEquals("00:45", stopwatch.getText().toString());

		hold.findViewById(R.id.stopwatchFullScreenLayout).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(MusicLooperService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Time Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("00:45\n00:45\n00:45", ((TextView) hold.findViewById(R.id.lastWorkoutView)).getText().toString());
		assertTrue(hold.findViewById(R.id.restTimerHoveringLayout).isShown());
		assertEquals("REPEAT", start.getText().toString());

		hold.findViewById(R.id.nextButton).performClick();
		idleUntil(hold::isFinishing);
		PRHistoryItem saved = null;
		for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
			if (e.getName().equals("Plank")) saved = e.getTimeHistory().get(0);
		}
		assertEquals(45000, saved.getRecord());
		assertEquals(75, saved.getProgress());
	}
}
