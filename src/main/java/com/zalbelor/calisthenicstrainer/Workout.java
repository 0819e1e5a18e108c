/*
 * Models one training session as an ordered list of Set objects, each with a rep count, plus a
 * timestamp, notes, notes visibility, progress and a last-attempt string. A session is built
 * either fresh from a max rep count and a set count, or from an earlier session so that it has the
 * same number of sets and one more total rep. Totals are computed from the list on demand. The
 * timestamp drives the date strings and the newest-first comparator, while equality and hashing
 * look only at the sets.
 */
package com.zalbelor.calisthenicstrainer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

@SuppressWarnings("serial")
public class Workout implements Comparable<Workout>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Platform line separator, written after each rep count in toString.
	 */
	public static final String ITEM_SEP = System.getProperty("line.separator");

	public static final String W = "w";

	public static final String FOR_TIME = "for_time";
	
	public static final String MAX = "max";
	
	public static final String TYPE = "type";
	
	public static final String  TRIANGLE = "triangle";
	
	@Expose
	private ArrayList<Set> sets = new ArrayList<Set>();
	/**
	 * Epoch milliseconds. It stays 0 until setCurrentDate or setTimeInMillis runs, so an unstamped
	 * workout formats as the epoch.
	 */
	private long timeInMillis = 0L;
	
	private String notes;
	
	private boolean notesVisible;
	
	private int progress;
	
	private String lastAttemptString = ""; 
	
	
	public Workout() {
		super();

	}

	public Workout(Exercise exercise, int max, int height) {
		this();
		this.sets = new ArrayList<Set>();

		// each set starts with half of the max reps
		int repsDiff = max / 2;
        // Integer division means a max of 15 gives 7 reps per set, and a height of 0 or less
        // leaves the list empty.
        for (int i = 0; i < height; i++) {
        	this.sets.add(new Set(repsDiff));
		}
		
	}
	
	/**
	 * The base count is total / sets and gap works out to total % sets + 1, so gap sets get one
	 * extra rep. For example, 3 sets totalling 10 give base 3 and gap 2, so the new sets are 4,3,4
	 * (total 11). A source with no sets makes the division throw ArithmeticException. Timestamp,
	 * notes and progress are not carried over.
	 */
	public Workout(Workout workout) {
		super();
		this.sets = new ArrayList<Set>();
		
		int gap = (workout.totalReps() + 1) - (workout.totalReps() / workout.totalSets()) * workout.totalSets();
		int strtReps = workout.totalReps() / workout.totalSets();
		

		for (Set set : workout.sets) {
			this.sets.add(new Set(strtReps));
		}
		// spread the extra reps over the first and last sets
		switch (gap) {
		// With non-negative totals, gap never exceeds the set count, so the front and back indexes
		// in each case stay in range and never hit the same set.
		case 10:
			this.sets.set(0, new Set(strtReps + 1));
			this.sets.set(1, new Set(strtReps + 1));
			this.sets.set(2, new Set(strtReps + 1));
			this.sets.set(3, new Set(strtReps + 1));
			this.sets.set(4,  new Set(strtReps + 1));
			
			this.sets.set(totalSets()-5, new Set(strtReps + 1));
			this.sets.set(totalSets()-4, new Set(strtReps + 1));
			this.sets.set(totalSets()-3, new Set(strtReps + 1));
			this.sets.set(totalSets()-2, new Set(strtReps + 1));
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			break;
		case 9:
			this.sets.set(0, new Set(strtReps + 1));
			this.sets.set(1, new Set(strtReps + 1));
			this.sets.set(2, new Set(strtReps + 1));
			this.sets.set(3, new Set(strtReps + 1));
			
			
			this.sets.set(totalSets()-5, new Set(strtReps + 1));
			this.sets.set(totalSets()-4, new Set(strtReps + 1));
			this.sets.set(totalSets()-3, new Set(strtReps + 1));
			this.sets.set(totalSets()-2, new Set(strtReps + 1));
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			break;
		case 8:
			this.sets.set(0, new Set(strtReps + 1));
			this.sets.set(1, new Set(strtReps + 1));
			this.sets.set(2, new Set(strtReps + 1));
			this.sets.set(3, new Set(strtReps + 1));
			
			this.sets.set(totalSets()-4, new Set(strtReps + 1));
			this.sets.set(totalSets()-3, new Set(strtReps + 1));
			this.sets.set(totalSets()-2, new Set(strtReps + 1));
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			break;
		case 7:
			this.sets.set(0, new Set(strtReps + 1));
			this.sets.set(1, new Set(strtReps + 1));
			this.sets.set(2, new Set(strtReps + 1));
			
			this.sets.set(totalSets()-4, new Set(strtReps + 1));
			this.sets.set(totalSets()-3, new Set(strtReps + 1));
			this.sets.set(totalSets()-2, new Set(strtReps + 1));
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			break;
		case 6:
			this.sets.set(0, new Set(strtReps + 1));
			this.sets.set(1, new Set(strtReps + 1));
			this.sets.set(2, new Set(strtReps + 1));
			
			this.sets.set(totalSets()-3, new Set(strtReps + 1));
			this.sets.set(totalSets()-2, new Set(strtReps + 1));
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			break;

		case 5:
			this.sets.set(0, new Set(strtReps + 1));
			this.sets.set(1, new Set(strtReps + 1));
			
			this.sets.set(totalSets()-3, new Set(strtReps + 1));
			this.sets.set(totalSets()-2, new Set(strtReps + 1));
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			break;
		case 4:
			this.sets.set(0, new Set(strtReps + 1));
			this.sets.set(1, new Set(strtReps + 1));
			
			this.sets.set(totalSets()-2, new Set(strtReps + 1));
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			
			break;

		case 3:
			this.sets.set(0, new Set(strtReps + 1));
			
			this.sets.set(totalSets()-2, new Set(strtReps + 1));
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			break;

		case 2:
			this.sets.set(0, new Set(strtReps + 1));
			
			this.sets.set(totalSets()-1, new Set(strtReps + 1));
			break;

		// For a gap above 10, the loop alternates ends: even i marks index i/2 and odd i marks
		// totalSets()-1-i/2. A gap of 11 marks indexes 0 to 5 and the last five sets.
		default:
			for (int i = 0; i < gap; i++) {
				int idx = (i % 2 == 0) ? i / 2 : totalSets() - 1 - i / 2;
				this.sets.set(idx, new Set(strtReps + 1));
			}
			break;
		case 1:
			this.sets.set(0, new Set(strtReps + 1));
			
			break;
		}
	}

	 public boolean isNotesVisible() {
		return notesVisible;
	}

	 public void setNotesVisible(boolean notesVisible) {
		this.notesVisible = notesVisible;
	}

	public String getNotes() {
			return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	 /**
		 * Adds one set to Workout
		 * 
		 * @param set
		 */
	    public void addSet(Set set) {
	        sets.add(set);
	    }

	/**
	 * Displays workout breakdown.
	 */
	public void show() {
		System.out.println();
		for (Set set : sets) {
			System.out.println(set);
		}
		System.out.println("Total Reps:" + totalReps());
		System.out.println("Total Sets:" + totalSets());
	}

	/**
	 * Summed on each call rather than cached, so it reflects sets added through addSet or through
	 * the list from getSets.
	 */
	public int totalReps() {
        int total = 0;
        for (Set set : sets) {
            total += set.getReps();
        }
        return total;
    }

	public int totalSets() {
		return sets.size();
	}
	
	/**
	 * Returns the live list, so a caller's changes alter this workout and its equals and hashCode
	 * results.
	 */
	public ArrayList<Set> getSets() {
		return sets;
	}
	
	public String getDateAndTime() {
		DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(
		        DateFormat.FULL, DateFormat.SHORT);
		// DateFormat.format accepts a Number and treats it as epoch milliseconds; the output
		// follows the default locale and time zone.
		return dateTimeFormat.format(this.timeInMillis);
	}
	
	public String getDate() {
		DateFormat dateTimeFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		return dateTimeFormat.format(this.timeInMillis);
	}
	

	public long getTimeInMillis() {
		return timeInMillis;
	}

	public void setTimeInMillis(long timeInMillis) {
		this.timeInMillis = timeInMillis;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getLastAttemptString() {
		return lastAttemptString;
	}

	public void setLastAttemptString(String lastAttemptString) {
		this.lastAttemptString = lastAttemptString;
	}

	public void setCurrentDate() {
		this.timeInMillis = System.currentTimeMillis();
	}

	@Override
	public int compareTo(Workout wkt) {
		return 0;
	}

	@Override
	public String toString() {
		String value = "";

		// The timestamp comes last. For example, sets 4,3,4 stamped 1000 yield 4, 3, 4 and 1000 on
		// separate lines.
		for (Iterator<Set> itr = sets.iterator(); itr.hasNext();) {
			value += itr.next().getReps() + ITEM_SEP;
		}
		return value + this.getTimeInMillis();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sets == null) ? 0 : sets.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Workout other = (Workout) obj;
		if (sets == null) {
			if (other.sets != null)
				return false;
		} else if (!sets.equals(other.sets))
			return false;
		return true;
	}

	// newest workouts first
	public static Comparator<Workout> WorkoutDateComparator 
                          = new Comparator<Workout>() {

		@Override
		public int compare(Workout wkt1, Workout wkt2) {

		Long wkt1time = wkt1.timeInMillis;
        Long wkt2time = wkt2.timeInMillis;

        // Comparing the second time against the first reverses natural order, so the larger
        // (later) timestamp sorts ahead.
        return Long.valueOf(wkt2time).compareTo(wkt1time);
    }

    };

	
}
