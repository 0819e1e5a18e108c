/*
 * Holds one set's rep count along with flags for its setup and an ok mark that changeOk toggles.
 * Gson serializes the fields marked @Expose when it is configured to require that annotation, and
 * the class also supports Java serialization. Equality and hash depend only on reps, so two sets
 * with the same reps but different flags count as duplicates in hash-based collections.
 */
package com.zalbelor.calisthenicstrainer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Set implements Serializable {

	@Expose
	private int reps;
	@Expose
	private boolean firstTime;
	@Expose
	private boolean inCycle;
	@Expose
	private boolean differentNumberofSets;
	@Expose
	private boolean manualSetup;
	@Expose
	private boolean ok;

	private static final long serialVersionUID = 1L;

	public Set() {

	}

	public Set(int reps) {
		this.reps = reps;
	}

	public Set(int reps, boolean firstTime) {
		this.reps = reps;
		this.firstTime = firstTime;
	}

	public Set(int reps, boolean firstTime, boolean differentNumberofSets) {
		this.reps = reps;
		this.firstTime = firstTime;
		this.differentNumberofSets = differentNumberofSets;
	}

	public int getReps() {
		return reps;
	}

	public void setReps(int reps) {
		this.reps = reps;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public boolean isFirstTime() {
		return firstTime;
	}

	public void setFirstTime(boolean firstTime) {
		this.firstTime = firstTime;
	}

	public boolean isDifferentNumberofSets() {
		return differentNumberofSets;
	}

	public void setDifferentNumberofSets(boolean differentNumberofSets) {
		this.differentNumberofSets = differentNumberofSets;
	}

	public boolean isInCycle() {
		return inCycle;
	}

	public void setInCycle(boolean inCycle) {
		this.inCycle = inCycle;
	}

	public boolean isManualSetup() {
		return manualSetup;
	}

	public void setManualSetup(boolean manualSetup) {
		this.manualSetup = manualSetup;
	}

	@Override
	public String toString() {
		String s = "";
		// toString gives only the rep count as decimal text, so 8 reps print as "8".
		s += reps;
		return s;
	}
	
	public void changeOk() {
		// Flips the mark, so a false ok becomes true and the next call sets it back to false.
		ok = !ok;
	}
	
	public boolean getOk() {
		return ok;
	}
	
	@Override
	public int hashCode() {
		// The hash is 31 plus reps, so 12 reps give 43; it matches equals because both read only
		// reps.
		int hash = 31;
		hash += reps;
		return hash;
	}
	
	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check means an instance of a subclass never equals a plain Set.
        if (getClass() != obj.getClass())
            return false;
        Set other = (Set) obj;
        return reps == other.reps;
    }

}
