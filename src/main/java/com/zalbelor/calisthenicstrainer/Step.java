package com.zalbelor.calisthenicstrainer;

import android.content.Intent;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One step of a Project. A step holds exactly one of an exercise (its own copy, with its own
 * history), a routine or a nested project; rliType uses the RoutineListItem codes (0 for time,
 * 1 for sets, 2 for triangle, 3 for W) and picks the history and the screen of an exercise step.
 */
public class Step implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static String NAME         = "name";
	public final static String DESCRIPTION  = "description";
	public final static String DATE_CREATED = "date_created";
	public final static String EXERCISE     = "exercise";
	public final static String ROUTINE      = "routine";
	public final static String PROJECT      = "project";
	public final static String RLI_TYPE     = "rli_type";
	public final static String NOTES        = "notes";

	@Expose
	private String name;
	@Expose
	private String description;
	@Expose
	private long dateCreated;
	@Expose
	private Exercise exercise;
	@Expose
	private Routine routine;
	@Expose
	private Project project;
	@Expose
	private int rliType;
	@Expose
	private String notes;
	private boolean selected;
	private boolean editing;

	public Step() {
	}

	/**
	 * Reads back the extras written by packageIntent.
	 */
	public Step(Intent in) {
		this.name = in.getStringExtra(NAME);
		this.description = in.getStringExtra(DESCRIPTION);
		this.dateCreated = in.getLongExtra(DATE_CREATED, 0);
		this.exercise = (Exercise) in.getSerializableExtra(EXERCISE);
		this.routine = (Routine) in.getSerializableExtra(ROUTINE);
		this.project = (Project) in.getSerializableExtra(PROJECT);
		this.rliType = in.getIntExtra(RLI_TYPE, 0);
		this.notes = in.getStringExtra(NOTES);
	}

	/**
	 * Copies a step. With cleanSlate the copy's exercise starts with an empty history, keeping
	 * its programmed workout; the routine and project stay shared.
	 */
	public Step(Step item, boolean cleanSlate) {
		this.name = item.name;
		this.description = item.description;
		this.dateCreated = item.dateCreated;
		if (item.exercise != null) {
			this.exercise = cleanSlate ? new Exercise(item.exercise, true, true) : item.exercise;
		}
		this.routine = item.routine;
		this.project = item.project;
		this.rliType = item.rliType;
		this.notes = item.notes;
	}

	public static void packageIntent(Intent in, String name, String description, long dateCreated,
			Exercise exercise, Routine routine, Project project, int rliType, String notes) {
		in.putExtra(NAME, name);
		in.putExtra(DESCRIPTION, description);
		in.putExtra(DATE_CREATED, dateCreated);
		in.putExtra(EXERCISE, exercise);
		in.putExtra(ROUTINE, routine);
		in.putExtra(PROJECT, project);
		in.putExtra(RLI_TYPE, rliType);
		in.putExtra(NOTES, notes);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Exercise getExercise() {
		return exercise;
	}

	public void setExercise(Exercise exercise) {
		this.exercise = exercise;
	}

	public Routine getRoutine() {
		return routine;
	}

	public void setRoutine(Routine routine) {
		this.routine = routine;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public int getRliType() {
		return rliType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	public boolean containsExercise(Exercise e) {
		return exercise != null && exercise.getId() == e.getId();
	}

	public boolean containsRoutine(Routine r) {
		return routine != null && routine.getId() == r.getId();
	}

	public boolean containsProject(Project p) {
		return project != null && project.getId() == p.getId();
	}
}
