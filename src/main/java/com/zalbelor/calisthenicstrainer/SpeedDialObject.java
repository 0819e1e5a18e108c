/*
 * Serializable holder that wraps an exercise, routine or project for one speed dial entry. Each
 * one-argument constructor sets its own field and nulls the other two. The setters don't clear the
 * other fields, so more than one can end up set, and the adapter then shows the project first,
 * then the routine.
 */
package com.zalbelor.calisthenicstrainer;

import java.io.Serializable;

public class SpeedDialObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private Exercise exercise;
	private Routine routine;
	private Project project;
	
	public SpeedDialObject(){
		
	}
	
	public SpeedDialObject(Exercise exercise){
		this.exercise = exercise;
		this.routine = null;
		this.project = null;
	}
	
	public SpeedDialObject(Routine routine){
		this.exercise = null;
		this.routine = routine;
		this.project = null;
	}
	
	public SpeedDialObject(Project project){
		this.exercise = null;
		this.routine = null;
		this.project = project;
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
	
	
}
