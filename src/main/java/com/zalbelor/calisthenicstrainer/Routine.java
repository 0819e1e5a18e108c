/*
 * Holds one workout routine: its settings (cycles, HIIT, rest and countdown times, level, focus,
 * video playback), an ordered list of RoutineListItem entries, and local state such as access
 * count, a recorded time and a selection flag. A routine can be built from an Intent whose extras
 * packageIntent writes under the shared key constants, from a name, from explicit values, or from
 * another routine. Static comparators order routine lists by name, user, creation date, access
 * count, level or focus. exclude and renameExercise walk the items to drop or rename exercises,
 * and getProgress averages a progress figure taken from each item's exercise history.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Intent;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Routine implements Comparable<Routine>, Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String imageFileName;
	private int drawableResId;	
	@Expose private String name;
	@Expose private String userName;
	@Expose private int userId = 0;
	@Expose private int networkItemId = 0;
	@Expose private int version = 0;
	@Expose private int level = 0;
	@Expose private int focus = 0;
	/**
	 * getProgress divides by this list's size, and exclude removes entries from it in place.
	 */
	@Expose private ArrayList<RoutineListItem> routine = new ArrayList<RoutineListItem>();
	@Expose private boolean cycles;	
	@Expose private int numCycles = 3;
	@Expose private boolean hiit;
	@Expose private long restTime = 60000;
	@Expose private long cycleRestTime = 10000;
	@Expose private long countdownTime = 10000;
	@Expose private long dateCreated;
	@Expose private String description;
	@Expose private String videoID;
	@Expose private int startPlaybackAt;
	@Expose private long duration;
	@Expose private boolean supersetModeOn;
	public static final String NAME = "name";
	public static final String USERNAME = "username";
	public static final String DATE_CREATED = "date_created";
	public static final String DESCRIPTION = "description";
	public static final String VIDEO_ID = "video_id";
	public static final String START_PLAYBACK_AT = "start_playback_at";
	public static final String DURATION = "duration";
	public static final String CYCLES = "cycles";
	public static final String HIIT = "hiit";
	/**
	 * Read once from the JVM system property, so it is the line separator of the running platform.
	 */
	public static final String ITEM_SEP = System.getProperty("line.separator");

	/**
	 * Set by setCurrentDate or setTimeInMillis; getDate and getDateAndTime format it, and for HIIT
	 * routines getProgress reports 100 only when it is above zero.
	 */
	private long timeInMillis;

	/**
	 * Raised by accessed() and read by RoutineFrequencyComparator.
	 */
	private long accessFrequency;
	private boolean showPage = true;
	private boolean selected;
	
	/**
	 * Upper-cases both names in the default locale to compare without regard to case; both
	 * routines need a non-null name.
	 */
	public static Comparator<Routine> RoutineNameComparator = new Comparator<Routine>() {
		public int compare(Routine s1, Routine s2) {
			String RoutineName1 = s1.name.toUpperCase();
			String RoutineName2 = s2.name.toUpperCase();  
	
			//ascending order
			return RoutineName1.compareTo(RoutineName2);
		}
	};
	
	/**
	 * Same case-insensitive ordering as the name comparator, applied to userName, which must be
	 * non-null on both routines.
	 */
	public static Comparator<Routine> UserNameComparator = new Comparator<Routine>() {
		public int compare(Routine s1, Routine s2) {
			String UserName1 = s1.userName.toUpperCase();
			String UserName2 = s2.userName.toUpperCase();  
	
			//ascending order
			return UserName1.compareTo(UserName2);
		}
	};
	
	public static Comparator<Routine> RoutineLastCreatedComparator = new Comparator<Routine>() {

		public int compare(Routine p1, Routine p2) {

			// The values are passed to compareTo in swapped order, so a larger dateCreated sorts
			// first.
			long RoutineLastCreated1 = p1.dateCreated;
			long RoutineLastCreated2 = p2.dateCreated;

			//descending order
			return Long.valueOf(RoutineLastCreated2).compareTo(RoutineLastCreated1);
		}
	};
	
	public static Comparator<Routine> RoutineFrequencyComparator = new Comparator<Routine>() {

		public int compare(Routine p1, Routine p2) {

			// Swapped order again, so routines opened more often through accessed() come first.
			long RoutineFrequency1 = p1.accessFrequency;
			long RoutineFrequency2 = p2.accessFrequency;

			//descending order
			return Long.valueOf(RoutineFrequency2).compareTo(RoutineFrequency1);
		}
	};
	
	/**
	 * Boxes the int codes to use Integer.compareTo, giving plain numeric order.
	 */
	public static Comparator<Routine> LevelComparator = new Comparator<Routine>() {
		public int compare(Routine s1, Routine s2) {
			Integer Level1 = s1.getLevel();
			Integer Level2 = s2.getLevel();  

			//ascending order
			return Level1.compareTo(Level2);
		}};
		
	public static Comparator<Routine> FocusComparator = new Comparator<Routine>() {
		public int compare(Routine s1, Routine s2) {
			Integer Focus1 = s1.getFocus();
			Integer Focus2 = s2.getFocus();  

			//ascending order
			return Focus1.compareTo(Focus2);
		}};

	/**
	 * Constructor.
	 */
	public Routine() {}

	/**
	 * Reads the same extra keys packageIntent writes; absent numeric extras fall back to 0, absent
	 * booleans to false, absent strings to null, and the item list starts empty.
	 */
	public Routine(Intent intent) {
		this.name = intent.getStringExtra(NAME);
		this.dateCreated = intent.getLongExtra(DATE_CREATED, 0);
		this.description = intent.getStringExtra(DESCRIPTION);
		this.videoID = intent.getStringExtra(VIDEO_ID);
		this.startPlaybackAt = intent.getIntExtra(START_PLAYBACK_AT, 0);
		this.duration = intent.getLongExtra(DURATION, 0);
		this.cycles = intent.getBooleanExtra(CYCLES, false);
		this.hiit = intent.getBooleanExtra(HIIT, false);
		this.routine = new ArrayList<RoutineListItem>();
	}
	
	/**
	 * Copy Constructor.
	 */
	public Routine(Routine r) {
		// The item list reference is shared, not copied, so adding or removing items through
		// either routine changes both.
		this.id = r.id;
		this.name = r.name;
		this.userName = r.userName;
		this.userId = r.userId;
		this.level = r.level;
		this.focus = r.focus;
		this.routine = r.routine;
		this.cycles = r.cycles;
		this.numCycles = r.numCycles;
		this.hiit = r.hiit;
		this.restTime = r.restTime;
		this.cycleRestTime = r.cycleRestTime;
		this.countdownTime = r.countdownTime;
		this.accessFrequency = r.accessFrequency;
		this.dateCreated = r.dateCreated;
		this.description = r.description;
		this.videoID = r.videoID;
		this.startPlaybackAt = r.startPlaybackAt;
		this.showPage = r.showPage;
		this.duration = r.duration;
		this.supersetModeOn = r.supersetModeOn;
	}

	/**
	 * Starts with an empty item list; every other setting keeps its field default.
	 */
	public Routine(String name) {
		this.name = name;
		this.routine = new ArrayList<RoutineListItem>();
	}
	
	/**
	 * numCycles, restTime, cycleRestTime and countdownTime keep their field defaults, and the item
	 * list keeps its initial empty list.
	 */
	public Routine(String name, long dateCreated, String description,
			String videoID, int startPlaybackAt, long duration, boolean cycles,
			boolean hiit, int level, int focus) {
		this.name = name;
		this.dateCreated = dateCreated;
		this.description = description;
		this.videoID = videoID;
		this.duration = duration;
		this.cycles = cycles;
		this.hiit = hiit;
		this.startPlaybackAt = startPlaybackAt;
		this.level = level;
		this.focus = focus;
	}
	
	/**
	 * Writes the extras the Intent constructor reads back; level, focus and user data are not
	 * written, so a routine rebuilt from this intent has them at 0 or null.
	 */
	public static void packageIntent(Intent intent, String name, long dateCreated,
			String description, String videoID, int startPlaybackAt, long duration,
			boolean cycles, boolean hiit) {
		intent.putExtra(NAME, name);
		intent.putExtra(DATE_CREATED, dateCreated);
		intent.putExtra(DESCRIPTION, description);
		intent.putExtra(VIDEO_ID, videoID);
		intent.putExtra(DURATION, duration);
		intent.putExtra(CYCLES, cycles);
		intent.putExtra(HIIT, hiit);
		intent.putExtra(START_PLAYBACK_AT, startPlaybackAt);
	}
	
	public int getId(){
		return id;
	}

	public void setId(int id){
		this.id = id;
	}

	public String getImageFileName() {  
		return imageFileName;  
	}
	public void setImageFileName(String imageFileName){  
		this.imageFileName = imageFileName;
	}
	public int getDrawableResId() {  
		return drawableResId;  
	}
	public void setDrawableResId(int drawableResId){  
		this.drawableResId = drawableResId;
	}
	public String getName() {  
		return name;  
	}
	public void setName(String name){  
		this.name = name;
	}
	public String getUserName(){
		return userName;
	}
	public void setUserName(String userName){
		this.userName = userName;
	}
	public int getUserId(){
		return userId;
	}
	public void setUserId(int userId){
		this.userId = userId;
	}
	public int getNetworkItemId(){
		return networkItemId;
	}
	public void setNetworkItemId(int networkItemId){
		this.networkItemId = networkItemId;
	}
	public int getVersion(){
		return version;
	}
	public void setVersion(int version){
		this.version = version;
	}	
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getFocus() {
		return focus;
	}
	public void setFocus(int focus) {
		this.focus = focus;
	}
	public long getRestTime() {  
		return restTime;  
	}
	public void setRestTime(long restTime) {
		this.restTime = restTime;
	}	
	public long getDateCreated() {  
		return dateCreated;  
	}
	public void setDateCreated(long dateCreated){  
		this.dateCreated = dateCreated;
	}
	public long getAccessFrequency() {  
		return accessFrequency;  
	}
	public void setAccessFrequency(long accessFrequency) {
		this.accessFrequency = accessFrequency;
	}
	public String getDescription() {  
		return description;  
	}
	public void setDescription(String description){  
		this.description = description;
	}
	public boolean isShowPage() {
		return showPage;
	}
	public void setShowPage(boolean hidePage) {
		this.showPage = hidePage;
	}
	public String getVideoID() {
		return videoID;
	}
	public void setVideoID(String videoID) {
		this.videoID = videoID;
	}
	public int getStartPlaybackAt() {
		return startPlaybackAt;
	}
	public void setStartPlaybackAt(int startPlaybackAt) {
		this.startPlaybackAt = startPlaybackAt;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}	
	public boolean isSupersetModeOn() {
		return supersetModeOn;
	}
	public void setSupersetModeOn(boolean supersetModeOn) {
		this.supersetModeOn = supersetModeOn;
	}
	/**
	 * Stamps timeInMillis with the current system time, which also turns a HIIT routine's progress
	 * to 100.
	 */
	public void setCurrentDate() {
    	timeInMillis = System.currentTimeMillis();
    }
    
    /**
     * Formats timeInMillis with a full date and short time in the default locale; if it was never
     * set, the result is the start of the epoch.
     */
    public String getDateAndTime() {
    	return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(timeInMillis);
    }
    
    public String getDate() {
    	DateFormat currentFormat = DateFormat.getDateInstance( DateFormat.SHORT);
    	return currentFormat.format(timeInMillis);
    }
    
    public long getTimeInMillis() {
    	return timeInMillis;
    }
    
    public void setTimeInMillis(long timeInMillis) {
    	this.timeInMillis = timeInMillis;
    }	
	public boolean isCycles() {
		return cycles;
	}
	public void setCycles(boolean cycles) {
		this.cycles = cycles;
	}
	public int getNumCycles() {
		return numCycles;
	}
	public void setNumCycles(int numCycles) {
		this.numCycles = numCycles;
	}
	public boolean isHiit() {
		return hiit;
	}
	public void setHiit(boolean hiit) {
		this.hiit = hiit;
	}
	public long getcycleRestTime() {
		return cycleRestTime;
	}
	public void setcycleRestTime(long cycleRestTime) {
		this.cycleRestTime = cycleRestTime;
	}
	public long getCountdownTime() {
		return countdownTime;
	}
	public void setCountdownTime(long countdownTime) {
		this.countdownTime = countdownTime;
	}
	/**
	 * Each call adds one to the count that RoutineFrequencyComparator sorts on.
	 */
	public void accessed() {
		this.accessFrequency += 1;
	}
	/**
	 * Returns the live list, so changes made through it change this routine.
	 */
	public ArrayList<RoutineListItem> getRoutineListItems() {
		return this.routine;

	}
	public void add(RoutineListItem rli) {
		this.routine.add(rli);

	}
	/**
	 * Removes the items that hold this exercise.
	 */
	public void exclude(Exercise e) {
		// Superset items are matched only through their superset; other items only through their
		// single exercise, if present.
		for(int i = 0; i < this.routine.size(); i++)  
		{    
		    if(this.routine.get(i).getSuperset() != null)
		    {
		    	if(this.routine.get(i).getSuperset().containsExercise(e))
		    	{
		    		this.routine.remove(i);
		    		// Stepping i back after a removal makes the loop look at the entry that
		    		// shifted into slot i, so two matching items in a row are both removed.
		    		i--;
		    	}
		    }
		    else
		    {
		    	if(this.routine.get(i).getExercise() != null && this.routine.get(i).getExercise().containsExercise(e))
		    	{
		    		this.routine.remove(i);
		    		i--;
		    	}
		    }
		  
		}
	}
	
	/**
	 * Each item passes the rename to its superset if it has one, otherwise to its exercise when
	 * that is non-null.
	 */
	public void renameExercise(String old_name, String new_name) {
		for(int i = 0; i < this.routine.size(); i++)  
		{    
		    if(this.routine.get(i).getSuperset() != null)
		    {
		    	this.routine.get(i).getSuperset().renameExercise(old_name, new_name);		    		
		    }
		    else
		    {
		    	if(this.routine.get(i).getExercise() != null)
		    	{		    		
		    		this.routine.get(i).getExercise().renameExercise(old_name, new_name);
		    		
		    	}
		    }
		  
		}
	}
	
	/**
	 * Returns an integer average over all items; each item contributes the progress of the first
	 * history entry after sorting, and items with no history or no exercise add 0 but still count
	 * in the divisor.
	 */
	public int getProgress() {
		int avgProgress = 0;
		if(isHiit()) {
			 avgProgress =  (timeInMillis > 0) ? 100 : 0;
		}
		else {
			int progress = 0;
			if(this.routine.size() > 0) {
				for(RoutineListItem rli : this.routine) {					
					int exerciseType = rli.getType();
					if(rli.getSuperset() != null) {
						SuperSet superset = rli.getSuperset();
						int srProgress = 0;
						// A superset scores the sum of its exercises' progress divided by its
						// exercise count; exercises without history add 0, so 80 and a second
						// exercise with no history give 80 / 2 = 40.
						if(superset.getExercises().size() > 0) {
							for (Exercise e : superset.getExercises()) {
								int exProgress = 0;
								if(e.isForTime()) {
									if(e.getTimeHistory().isEmpty()) {
										continue;
									}
									else {
										// Collections.sort reorders the exercise's own history
										// list in place before its first entry is read.
										Collections.sort(e.getTimeHistory(), PRHistoryItem.PRHistoryItemDateComparator);
										exProgress += e.getTimeHistory().get(0).getProgress(); 
									}
								}
								else {
									if(e.getHistory().isEmpty()) {
										continue;
									}
									else {
										Collections.sort(e.getHistory(), Workout.WorkoutDateComparator);
										exProgress += e.getHistory().get(0).getProgress(); 
									}									
								}								
							
								srProgress += exProgress; 
							}							
							srProgress /= superset.getExercises().size();
						}
						progress += srProgress;						
						continue;
					}
					
					Exercise e = rli.getExercise();
					if(e == null) {
						continue;
					}
					int exProgress = 0;
					// Timed exercises always use the time history; otherwise the item's type code
					// picks the history list, and a code outside 1 to 5 leaves exProgress at 0
					// while the item still counts.
					if(e.isForTime()) {
						if(e.getTimeHistory().isEmpty()) {
							continue;
						}
						else {
							Collections.sort(e.getTimeHistory(), PRHistoryItem.PRHistoryItemDateComparator);
							exProgress = e.getTimeHistory().get(0).getProgress(); 
						}
					}
					else switch(exerciseType) {
					case 1:
						if(e.getHistory().isEmpty()) {
							continue;
						}
						else {
							Collections.sort(e.getHistory(), Workout.WorkoutDateComparator);
							exProgress = e.getHistory().get(0).getProgress(); 
						}						
						break;
					case 2:
						if(e.getTriangleHistory().isEmpty()) {
							continue;
						}
						else {
							Collections.sort(e.getTriangleHistory(), PRHistoryItem.PRHistoryItemDateComparator);
							exProgress = e.getTriangleHistory().get(0).getProgress(); 
						}						
						break;
					case 3:
						if(e.getwHistory().isEmpty()) {
							continue;
						}
						else {
							Collections.sort(e.getwHistory(), PRHistoryItem.PRHistoryItemDateComparator);
							exProgress = e.getwHistory().get(0).getProgress(); 
						}						
						break;
					case 4:
						if(e.getMaxHistory().isEmpty()) {
							continue;
						}
						else {
							// Any recorded max entry counts as a flat 100 rather than reading a
							// stored progress value.
							exProgress += 100;
						}						
						break;
					case 5:
						if(e.getCycleHistory().isEmpty()) {
							continue;
						}
						else {
							Collections.sort(e.getCycleHistory(), Workout.WorkoutDateComparator);
							exProgress = e.getCycleHistory().get(0).getProgress(); 
						}					
						break;
					}
					
					progress += exProgress; 
				}
				// Integer division over every item: progress 90 and 60 plus one item without
				// history give 150 / 3 = 50.
				avgProgress = progress / this.routine.size(); 
			}
		}
		return avgProgress;
	}

	@Override
	public int hashCode() {
		// Uses only name and userId, matching equals; a null name with userId 5 hashes to 31 * 31
		// + 5 = 966.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + userId;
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
		// Two routines with the same name and userId are equal even when their items and settings
		// differ.
		Routine other = (Routine) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (userId != other.userId)
			return false;
		return true;
	}
	
	/**
	 * Returns the name, which may be null.
	 */
	@Override public String toString() {  
		return name; 
	}

	@Override
	public int compareTo(Routine another) {
		return 0;
	}

}
