/*
 * Holds one entry of a routine: an exercise or a superset, a type code that decides how the entry
 * is run and shown, progress flags, and settings for the interval and cycle modes. The type codes
 * are the int constants below, and RoutineListItemAdapter branches on them when it draws rows.
 */
package com.zalbelor.calisthenicstrainer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RoutineListItem implements Serializable, Cloneable {

    /**
     * Type codes are plain ints from 0 (FOR_TIME) to 6 (HIIT_ITEM), and a new item defaults to
     * STRAIGHT_SETS.
     */
    public static final int MAX = 4;

    public static final int TRIANGLE = 2;

    public static final int W = 3;

    public static final int IN_CYCLE = 5;

    public static final int STRAIGHT_SETS = 1;
    public static final int FOR_TIME = 0;
    public static final int HIIT_ITEM = 6;

    private static final long serialVersionUID = 1L;
    @Expose private Exercise exercise;
    @Expose private SuperSet superset;
    @Expose private int type = STRAIGHT_SETS;
    private boolean done;
    private boolean selected;
    /**
     * Interval length in milliseconds, as the adapter formats it. The default 20000 shows as
     * 00:20.
     */
    @Expose private long hiitTime=20000;
    @Expose private int repsPerCycle=1;
    @Expose private boolean onemorerepOn=true;

    public RoutineListItem() {
    }

    public RoutineListItem(SuperSet superset, int i) {
        this.superset = superset;
        this.type = i;
    }

    public RoutineListItem(Exercise exercise, int i) {
        this.exercise = exercise;
        this.type = i;
    }

    /**
     * Copies every field, but exercise and superset are copied by reference, so the copy and its
     * source share those objects.
     */
    public RoutineListItem(RoutineListItem item) {
	    this.exercise=item.exercise;
	    this.superset=item.superset;
        this.type=item.type;
        this.done=item.done;
        this.selected=item.selected;

        this.hiitTime = item.hiitTime;
        this.repsPerCycle=item.repsPerCycle;
        this.onemorerepOn = item.onemorerepOn;
    }

    /**
     * @return the exercise
     */
    public Exercise getExercise() {
        return exercise;
    }

    /**
     * @param exercise the exercise to set
     */
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
    }

    public SuperSet getSuperset() {
        return superset;
    }

    public void setSuperset(SuperSet superset) {
        this.superset = superset;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        // Any int is accepted. For a code it does not know, the adapter hides the image and leaves
        // the detail text unset.
        this.type = type;
    }

    /**
     * @return the done
     */
    public boolean isDone() {
        return done;
    }

    /**
     * @param done the done to set
     */
    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * @return the selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getHiitTime() {
        return hiitTime;
    }

    public void setHiitTime(long hiitTime) {
        this.hiitTime = hiitTime;
    }

    public int getRepsPerCycle() {
        return repsPerCycle;
    }

    public void setRepsPerCycle(int repsPerCycle) {
        this.repsPerCycle = repsPerCycle;
    }

    public boolean isOnemorerepOn() {
        return onemorerepOn;
    }

    public void setOnemorerepOn(boolean onemorerepOn) {
        this.onemorerepOn = onemorerepOn;
    }



}
