/*
 * Plain unit tests of Project: how its progress is averaged over its steps, and how exclude drops
 * the steps that hold a given exercise or routine. Each step is built through the same Intent
 * round trip that AddStepActivity uses.
 */
package com.zalbelor.calisthenicstrainer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectStepTest {

	/** Makes a step the way AddStepActivity does: packageIntent, then Step(Intent). */
	private static Step step(String name, Exercise e, Routine r, Project p, int rliType) {
		Intent in = new Intent();
		// The name and the trailing text are the only strings passed. The step's target is
		// whichever of the exercise, routine and project is not null.
		Step.packageIntent(in, name, "", System.currentTimeMillis(), e, r, p, rliType, "");
		return new Step(in);
	}

	private static Exercise exercise(int id) {
		Exercise e = new Exercise("exercise " + id);
		e.setId(id);
		return e;
	}

	@Test
	public void progressAveragesTheStepsCappingEachAtAHundred() {
		Exercise pullUps = exercise(1);
		Workout best = new Workout();
		best.setProgress(150);
		pullUps.getHistory().add(best);
		Exercise dips = exercise(2);
		PRHistoryItem triangle = new PRHistoryItem(10);
		triangle.setProgress(40);
		dips.getTriangleHistory().add(triangle);

		Project project = new Project("Muscle-up");
		project.add(step("pull-ups", pullUps, null, null, 1));
		project.add(step("dips", dips, null, null, 2));
		project.add(step("skill", null, null, new Project("empty"), 0));

		// Integer division gives (100 + 40 + 0) / 3 = 46. The pull-ups progress of 150 counts as
		// 100, the dips triangle gives 40, and the step that points at an empty project gives 0.
		assertEquals((100 + 40 + 0) / 3, project.getProgress());
	}

	@Test
	public void excludeRemovesEveryStepHoldingTheItem() {
		Exercise pullUps = exercise(1);
		Routine routine = new Routine();
		routine.setId(7);
		Project project = new Project("Front lever");
		project.add(step("a", pullUps, null, null, 1));
		// A separate Exercise object with the same id as pullUps. Both a and b are expected to go,
		// so exclude matches by id.
		project.add(step("b", exercise(1), null, null, 0));
		project.add(step("c", exercise(2), null, null, 1));
		project.add(step("d", null, routine, null, 0));

		project.exclude(pullUps);
		assertEquals(2, project.getSteps().size());
		assertEquals("c", project.getSteps().get(0).getName());

		// Excluding the routine with id 7 removes step d and leaves only c.
		project.exclude(routine);
		assertEquals(1, project.getSteps().size());
	}
}
