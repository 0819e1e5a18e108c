/*
 * Checks that a first launch fills Globals with its starting lists (13 routines, 7 projects and
 * more than 20 exercises) and that each launcher page shows them. The speed dial holds 4 entries
 * led by the routine Pull-up drop set, each manager page has one row per item, and the community
 * page shows its login layout. items and pageView are shared with other tests.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends AppTest {

	/**
	 * ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added;
	 * unwrapping makes counts and positions cover the items alone.
	 */
	static ListAdapter items(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/**
	 * Returns the view of the first fragment of the given class that the support manager holds
	 * now; if no such fragment exists yet, the test fails.
	 */
	static View pageView(LauncherPagerActivity activity, Class<? extends Fragment> page) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError(page.getSimpleName() + " not shown");
	}

	@Test
	public void firstStartFillsTheListsAndEachTabShowsItsPage() {
		LauncherPagerActivity activity = Robolectric.buildActivity(LauncherPagerActivity.class).setup().get();
		Globals globals = Globals.getInstance();
		assertEquals(13, globals.getRoutinesArrayList().size());
		assertEquals(7, globals.getProjectsArrayList().size());
		assertTrue(globals.getExercisesArrayList().size() > 20);

		ListAdapter speedDial = items((ListView) activity.findViewById(R.id.speedDialListView));
		assertEquals(4, speedDial.getCount());
		assertEquals("Pull-up drop set", ((SpeedDialObject) speedDial.getItem(0)).getRoutine().getName());

		ViewPager pager = activity.findViewById(R.id.viewPager);
		Class<?>[] managers = {ExerciseManagerFragment.class, RoutineManagerFragment.class, ProjectManagerFragment.class};
		// The exercise count is taken from Globals, because the test only bounds it from below.
		int[] sizes = {globals.getExercisesArrayList().size(), 13, 7};
		for (int page = 1; page <= 3; page++) {
			pager.setCurrentItem(page);
			shadowOf(getMainLooper()).idle();
			@SuppressWarnings("unchecked")
			View view = pageView(activity, (Class<? extends Fragment>) managers[page - 1]);
			assertEquals(sizes[page - 1], items((ListView) view.findViewById(R.id.projectsListView)).getCount());
		}
		// Page 4 is the community page; no user is signed in here, and the page shows its login
		// layout.
		pager.setCurrentItem(4);
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, pageView(activity, CommunityFragment.class).findViewById(R.id.loginLayout).getVisibility());
	}
}
