/*
 * Groups exercises into a superset, held as an ordered list marked for Gson export, whose first
 * two entries supply the display name. Lookups match exercises by id, while renaming matches by
 * name and edits the shared Exercise objects in place.
 */
package com.zalbelor.calisthenicstrainer;

import android.util.Log;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class SuperSet implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Platform line separator, used to put each exercise name on its own line in
     * getRoutineElementData.
     */
    public static final String ITEM_SEP = System.getProperty("line.separator");

    @Expose
    private ArrayList<Exercise> exercises = new ArrayList<>();

    public SuperSet() {

    }

    /**
     * Copies the list but not the exercises: both supersets hold the same Exercise objects, so
     * editing an exercise shows in both.
     */
    public SuperSet(SuperSet clone) {
        for (Exercise exercise: clone.getExercises()) {
            exercises.add(exercise);
        }
    }

    public ArrayList<Exercise> getExercises() {
        return exercises;
    }

    public void setExercises(ArrayList<Exercise> exercises) {
        this.exercises = exercises;
    }

    public void add(Exercise exercise) {
        exercises.add(exercise);
    }

    public String getName() {
        // With fewer than two exercises the missing names are null, and string concatenation
        // writes each of them as "null".
        return getExercise1Name() + " + " + getExercise2Name();
    }

    public String getExercise1Name() {
        String name = null;
        if(exercises.size() > 0) name = exercises.get(0).getName();
        return name;
    }

    public String getExercise2Name() {
        String name = null;
        if(exercises.size() > 1) name = exercises.get(1).getName();
        return name;
    }

    /**
     * Produces "SuperSet" followed by one exercise name per line, in list order.
     */
    public String getRoutineElementData() {
        String data = "SuperSet";
        for (Exercise exercise: exercises) {
            data = data + ITEM_SEP + exercise.getName();
        }
        return data;
    }

    /**
     * Scans the whole list; an exercise counts as present when its id equals the search exercise's
     * id.
     */
    public boolean containsExercise(Exercise search) {
        boolean contains = false;

        for (Exercise exercise : exercises) {
            if (search.getId() == exercise.getId()) contains = true;
        }

        return contains;
    }

    public Exercise findExercise(Exercise search) {
        for (Exercise exercise : exercises) {
            if (search.getId() == exercise.getId()) return exercise;
        }
        return null;
    }

    /**
     * Moves the first exercise to the end, so with exactly two it swaps them; on an empty list
     * get(0) throws IndexOutOfBoundsException.
     */
    public void switchExercises() {
        exercises.add(exercises.get(0));
        exercises.remove(0);
    }

    /**
     * Renames every exercise whose name equals oldName, not just the first match, by changing the
     * Exercise objects themselves.
     */
    public void renameExercise(String oldName, String newName) {
        Log.d("SuperSet", "entered renameExercise");
        for (int i = 0; i < exercises.size(); i++) {
            if (exercises.get(i).getName().equals(oldName)) {
                Log.d("SuperSet renameExercise", "exercise found in superset");
                exercises.get(i).setName(newName);
            }
        }
    }
}
