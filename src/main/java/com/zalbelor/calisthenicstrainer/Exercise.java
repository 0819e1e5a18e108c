/*
 * Exercise holds one exercise's descriptive data, its timer settings, its programmed training
 * values and its history of workouts and personal-record items. Instances come from field
 * defaults, from name-based constructors, from Intent extras written by packageIntent, or by
 * copying another Exercise with optional reset of its histories. Record queries scan or sort the
 * history lists, and getFrequency counts distinct activity dates across them to drive a descending
 * comparator. The getLast methods sort their lists in place, so they reorder the same lists that
 * the history getters hand out. Identity for equals, hashCode and containsExercise rests only on
 * id.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Intent;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Exercise implements Comparable<Exercise>, Serializable{

	//fixed so that serialized data stays compatible across versions
	private static final long serialVersionUID = 1L; 
	
	/**
	 * Platform line separator, used by getRoutineElementData to join the type tag and the name
	 * into one string.
	 */
	public static final String ITEM_SEP = System.getProperty("line.separator");

	//////////////
	//intent vars
	//////////////
	public static final String NAME = "name"; 
	/**
	 * Intent extra keys shared by packageIntent and Exercise(Intent); a key written with one type
	 * must be read back with the same type, or the getter returns its default.
	 */
	public static final String DATE_CREATED = "date_created"; 
	public static final String FORTIME = "forTime"; 
	public static final String DESCRIPTION = "description"; 
	public static final String VIDEO_ID = "video_id";
	/**
	 * Written as a long by packageIntent and read with getLongExtra, then narrowed to int by the
	 * Intent constructor.
	 */
	public static final String START_PLAYBACK_AT = "start_playback_at";
	
	//////////////
	//exercise data
	//////////////
	@Expose
	private String name;
	private int id;
	@Expose
	private int userId = 0;
	@Expose
	private int networkItemId = 0;
	@Expose
	private int version = 0;
	@Expose
	private String userName;
	@Expose
	private int level = 0;
	@Expose
	private int focus = 0;
	@Expose
	private boolean forTime;
	private int drawableResId; 
	@Expose
	private long dateCreated;
	@Expose
	private String description;
	private boolean selected = false;
	/**
	 * Starts at 1; the copy constructor does not copy it, so a copy starts at 1 again.
	 */
	private int times = 1;
	private String imageFileName;
	private boolean showPage = true;
	@Expose
	private String videoID;
	@Expose
	private int startPlaybackAt;
	
	//////////////
	//programmed values and records
	//////////////
	@Expose
	private int programmedMax;

	@Expose
	private int programmedTriangle = 2;
	@Expose
	private int programmedW = 2;
	@Expose
	private boolean onemorerepOn = true;
	@Expose
	private Workout programmed = new Workout();
	private ArrayList<Workout> history = new ArrayList<Workout>();
	/**
	 * Filled only by addToCycleHistory or replaced by setCycleHistory; getFrequency does not read
	 * it.
	 */
	private ArrayList<Workout> cycleHistory = new ArrayList<Workout>(); //contains a list of previous different cycles
	/**
	 * Like cycleHistory, this list is left out of getFrequency's date count.
	 */
	private ArrayList<Workout> tempWorkouts = new ArrayList<Workout>();
	private ArrayList<PRHistoryItem> triangleHistory = new ArrayList<PRHistoryItem>();
	private ArrayList<PRHistoryItem> wHistory = new ArrayList<PRHistoryItem>();
	private ArrayList<PRHistoryItem> maxHistory = new ArrayList<PRHistoryItem>();
	private ArrayList<PRHistoryItem> timeHistory = new ArrayList<PRHistoryItem>();
	
	//////////////////////////////
	//timer settings
	//////////////////////////////
	@Expose
	private long restTime = 90000;
	@Expose
	private long countDownTime = 7000;
	@Expose
	private long notifyMeTime = 30000;
	@Expose
	private long notifyMe2Time = 60000;
	@Expose
	private long goalTime = 60000;
	@Expose
	private long restRepRatio = 10000;
	@Expose
	private boolean countDownOn = true;
	@Expose
	private boolean notificationOn = true;
	@Expose
	private boolean notificationRepeat = true;
	@Expose
	private boolean notification2On = false;
	@Expose
	private boolean notification2Repeat = false;
	@Expose
	private int preferredNumberOfSets = 3;
	
	//////////////
	//assign intent vars
	//////////////
	public static void packageIntent(Intent intent, String name) { 
		intent.putExtra(Exercise.NAME, name); 
	}

	/**
	 * startPlaybackAt is taken as a long here to match getLongExtra in the Intent constructor,
	 * though the field itself is an int.
	 */
	public static void packageIntent(Intent intent, String name, 
			boolean forTime, long dateCreated, String description, String videoID, long startPlaybackAt) { 
		intent.putExtra(Exercise.NAME, name); 
		intent.putExtra(Exercise.FORTIME, forTime);
		intent.putExtra(Exercise.DATE_CREATED, dateCreated);
		intent.putExtra(Exercise.DESCRIPTION, description);
		intent.putExtra(Exercise.VIDEO_ID, videoID);
		intent.putExtra(Exercise.START_PLAYBACK_AT, startPlaybackAt);
	}
	
	/**
	 * Leaves every field at its declared initializer, for example restTime 90000 and
	 * preferredNumberOfSets 3.
	 */
	public Exercise() {
		
	}

	public Exercise(Intent intent) {
		name = intent.getStringExtra(Exercise.NAME);
		dateCreated = intent.getLongExtra(Exercise.DATE_CREATED, 0);
		forTime = intent.getBooleanExtra(Exercise.FORTIME, false);
		description = intent.getStringExtra(Exercise.DESCRIPTION);
		videoID = intent.getStringExtra(Exercise.VIDEO_ID);
		// The cast keeps only the low 32 bits, so a long beyond the int range does not survive
		// unchanged.
		startPlaybackAt = (int) intent.getLongExtra(Exercise.START_PLAYBACK_AT, 0);
	}
	
	//creating a new exercise from an old one that stores all the needed old fields
	public Exercise(Exercise item, boolean cleanSlate, boolean keepProgrammed) {
		this.id = item.id;
		this.name = item.name;
		this.userName = item.userName;
		this.imageFileName = item.imageFileName;
		this.userId = item.userId;
		this.forTime = item.forTime;
		this.level = item.level;
		this.focus = item.focus;
		this.selected = item.selected;
		this.dateCreated = item.dateCreated;
		this.description = item.description;
		this.videoID = item.videoID;
		this.startPlaybackAt = item.startPlaybackAt;
		this.showPage = item.showPage;
		this.programmedMax = item.programmedMax;
		this.programmedTriangle = item.programmedTriangle;
		this.programmedW = item.programmedW;
		
		// keepProgrammed is consulted only when cleanSlate is true; without cleanSlate the
		// programmed workout is always carried over.
		if (cleanSlate) {
			if (keepProgrammed) {
				this.onemorerepOn = item.onemorerepOn;
				// The Workout instance is shared with item, not duplicated, so changes made
				// through either object are seen by both.
				this.programmed = item.programmed; 
			} else {
				this.onemorerepOn = true;
				this.programmed = new Workout(); 
			}
			
			// Fresh empty lists detach the copy from item's records, so the new object's record
			// queries start at 0.
			this.history = new ArrayList<Workout>();
			this.cycleHistory = new ArrayList<Workout>();
			this.tempWorkouts = new ArrayList<Workout>();
			this.triangleHistory = new ArrayList<PRHistoryItem>();
			this.wHistory = new ArrayList<PRHistoryItem>();
			this.maxHistory = new ArrayList<PRHistoryItem>();
			this.timeHistory = new ArrayList<PRHistoryItem>();						
		} else {
			this.onemorerepOn = item.onemorerepOn;
			this.programmed = item.programmed; 
			// Without cleanSlate the copy shares the very same list objects as item, so an add
			// through either Exercise appears in both.
			this.history = item.history;
			this.cycleHistory = item.cycleHistory;
			this.tempWorkouts = item.tempWorkouts;
			this.triangleHistory = item.triangleHistory;
			this.wHistory = item.wHistory;
			this.maxHistory = item.maxHistory;
			this.timeHistory = item.timeHistory;			
		}

		// Timer settings are copied in both branches, so resetting the histories never resets the
		// timer configuration.
		this.restTime = item.restTime;
		this.countDownTime = item.countDownTime;
		this.notifyMeTime = item.notifyMeTime;
		this.notifyMe2Time = item.notifyMe2Time;
		this.goalTime = item.goalTime;
		this.restRepRatio = item.restRepRatio;
		this.countDownOn = item.countDownOn;
		this.notificationOn = item.notificationOn;
		this.notificationRepeat = item.notificationRepeat;
		this.notification2On = item.notification2On;
		this.notification2Repeat = item.notification2Repeat;
		this.preferredNumberOfSets = item.preferredNumberOfSets;
	}
	
	public Exercise(String name) {
		this.name = name;
	}
	
	public Exercise(String name, boolean forTime) {
		this.name = name;
		this.forTime = forTime;
	}

	public Exercise(String name, boolean forTime, long dateCreated, 
			String description, String videoID, int startPlaybackAt, 
			int level, int focus) {
		this.name = name;
		this.forTime = forTime;
		this.dateCreated = dateCreated;
		this.description = description;
		this.videoID = videoID;
		this.startPlaybackAt = startPlaybackAt;
		this.level = level;
		this.focus = focus;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImageFileName() {
		return imageFileName;
	}
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
	public int getDrawableResId() {
		return drawableResId;
	}
	public void setDrawableResId(int drawableResId) {
		this.drawableResId = drawableResId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getNetworkItemId() {
		return networkItemId;
	}

	public void setNetworkItemId(int networkItemId) {
		this.networkItemId = networkItemId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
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

	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public boolean isForTime() {
		return forTime;
	}

	public void setForTime(boolean forTime) {
		this.forTime = forTime;
	}
	
	public long getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isShowPage() {
		return showPage;
	}

	public void setShowPage(boolean showPage) {
		this.showPage = showPage;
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
	public long getRestTime() {
		return restTime;
	}

	public void setRestTime(long restTime) {
		this.restTime = restTime;
	}

	public long getCountDownTime() {
		return countDownTime;
	}

	public void setCountDownTime(long countDownTime) {
		this.countDownTime = countDownTime;
	}

	public long getNotifyMeTime() {
		return notifyMeTime;
	}

	public void setNotifyMeTime(long notifyMeTime) {
		this.notifyMeTime = notifyMeTime;
	}
	
	public long getRestRepRatio() {
		return restRepRatio;
	}

	public void setRestRepRatio(long restRepRatio) {
		this.restRepRatio = restRepRatio;
	}

	public long getNotifyMe2Time() {
		return notifyMe2Time;
	}

	public void setNotifyMe2Time(long notifyMe2Time) {
		this.notifyMe2Time = notifyMe2Time;
	}

	public int getPreferredNumberOfSets() {
		return preferredNumberOfSets;
	}
	public void setPreferredNumberOfSets(int preferredNumberOfSets) {
		this.preferredNumberOfSets = preferredNumberOfSets;
	}
	
	public boolean isCountDownOn() {
		return countDownOn;
	}

	public void setCountDownOn(boolean countDownOn) {
		this.countDownOn = countDownOn;
	}

	public boolean isNotificationOn() {
		return notificationOn;
	}

	public void setNotificationOn(boolean notificationOn) {
		this.notificationOn = notificationOn;
	}

	public boolean isNotificationRepeat() {
		return notificationRepeat;
	}

	public void setNotificationRepeat(boolean notificationRepeat) {
		this.notificationRepeat = notificationRepeat;
	}

	public boolean isNotification2On() {
		return notification2On;
	}

	public void setNotification2On(boolean notification2On) {
		this.notification2On = notification2On;
	}

	public boolean isNotification2Repeat() {
		return notification2Repeat;
	}

	public void setNotification2Repeat(boolean notification2Repeat) {
		this.notification2Repeat = notification2Repeat;
	}

	/**
	 * Scans every item, completed or not, and keeps the largest record; records 12, 15 and 9 give
	 * 15, and an empty list or all records at or below 0 give 0.
	 */
	public long getMaxPR() {
		long maxPR = 0;
		if (!maxHistory.isEmpty()) {
			for (PRHistoryItem item : maxHistory) {
				if (item.getRecord() > maxPR) {
					maxPR = item.getRecord();
				}
			}			
		}
		
		return maxPR;
		
	}

	/**
	 * Returns element 0 after sorting by the date comparator, so which item counts as last depends
	 * on that comparator's order; the sort permanently reorders maxHistory, and an empty list
	 * yields a new PRHistoryItem instead of null.
	 */
	public PRHistoryItem getLastMax() {
		PRHistoryItem lastItem = new PRHistoryItem();
		if (!maxHistory.isEmpty()) {
			Collections.sort(maxHistory, PRHistoryItem.PRHistoryItemDateComparator);
			lastItem = maxHistory.get(0);
		}
		
		return lastItem;
		
	}
	
	
	public ArrayList<PRHistoryItem> getTriangleHistory() {
		return triangleHistory;
	}

	public ArrayList<PRHistoryItem> getwHistory() {
		return wHistory;
	}

	public ArrayList<PRHistoryItem> getMaxHistory() {
		return maxHistory;
	}

	public ArrayList<PRHistoryItem> getTimeHistory() {
		return timeHistory;
	}

	/**
	 * Only completed items count; history (20, not completed) and (14, completed) gives 14, not
	 * 20.
	 */
	public long getTrianglePR() {
		long trianglePR = 0;
		if (!triangleHistory.isEmpty()) {
			for (PRHistoryItem item : triangleHistory) {
				if (item.getRecord() > trianglePR && item.isCompleted()) {
					trianglePR = item.getRecord();
				}
			}			
		}
		 
		return trianglePR;
		
	}

	/**
	 * Same sort-in-place pattern as getLastMax, here reordering triangleHistory.
	 */
	public PRHistoryItem getLastTriangle() {
		PRHistoryItem lastItem = new PRHistoryItem();
		if (!triangleHistory.isEmpty()) { 
			Collections.sort(triangleHistory, PRHistoryItem.PRHistoryItemDateComparator);
			lastItem = triangleHistory.get(0);
		}
		
		return lastItem;
		
	}
	
	/**
	 * Mirrors getTrianglePR for wHistory: incomplete attempts are ignored, and with none completed
	 * the result is 0.
	 */
	public long getwPR() {
		long wPR = 0;
		if (!wHistory.isEmpty()) {
			for (PRHistoryItem item : wHistory) {
				if (item.getRecord() > wPR && item.isCompleted()) {
					wPR = item.getRecord();
				}
			}			
		}
				
		return wPR;
		
	}
	
	/**
	 * Sorts wHistory in place and returns its first element, or a new PRHistoryItem when the list
	 * is empty.
	 */
	public PRHistoryItem getLastW() {
		PRHistoryItem lastItem = new PRHistoryItem();
		if (!wHistory.isEmpty()) {
			Collections.sort(wHistory, PRHistoryItem.PRHistoryItemDateComparator);
			lastItem = wHistory.get(0);
		}
		
		return lastItem;
	}
	
	/**
	 * Unlike the triangle and W records, completion is not checked here, so any time entry can be
	 * the best.
	 */
	public long getTimePR() {
		long timePR = 0;
		if (!timeHistory.isEmpty()) {
			for (PRHistoryItem item : timeHistory) {
				if (item.getRecord() > timePR) {
					timePR = item.getRecord();
				}
			}
		}
				
		return timePR;
		
	}
	
	public ArrayList<Workout> getHistory() {
		return history;
	}
	public void addToHistory(Workout workout) {
		history.add(workout);
	}
	public int getProgrammedMax() {
		return programmedMax;
	}
	public void setProgrammedMax(int programmedMax) {
		this.programmedMax = programmedMax;
	}
	
	public int getProgrammedTriangle() {
		return programmedTriangle;
	}

	public void setProgrammedTriangle(int programmedTriangle) {
		this.programmedTriangle = programmedTriangle;
	}

	public int getProgrammedW() {
		return programmedW;
	}

	public void setProgrammedW(int programmedW) {
		this.programmedW = programmedW;
	}

	public Workout getProgrammed() {
		return programmed;
	}

	public void setProgrammed(Workout programmed) {
		this.programmed = programmed;
	}

	public long getGoalTime() {
		return goalTime;
	}

	public void setGoalTime(long goalTime) {
		this.goalTime = goalTime;
	}

	public boolean isOnemorerepOn() {
		return onemorerepOn;
	}

	public void setOnemorerepOn(boolean onemorerepOn) {
		this.onemorerepOn = onemorerepOn;
	}

	public void addToCycleHistory(Workout workoutWithNoRestRepData) {
		cycleHistory.add(workoutWithNoRestRepData);
	}

	public void addToTempWorkouts(Workout temp) {
		tempWorkouts.add(temp);
		
	}

	public ArrayList<Workout> getCycleHistory() {
		return cycleHistory;
	}

	public void setCycleHistory(ArrayList<Workout> cycleHistory) {
		this.cycleHistory = cycleHistory;
	}

	public ArrayList<Workout> getTempWorkouts() {
		return tempWorkouts;
	}

	public void setTempWorkouts(ArrayList<Workout> tempWorkouts) {
		this.tempWorkouts = tempWorkouts;
	}

	public void addToTriangleHistory(PRHistoryItem item) {
		triangleHistory.add(item);
	}

	public void addToWHistory(PRHistoryItem item) {
		wHistory.add(item);
	}

	public void addToMaxHistory(PRHistoryItem item) {
		maxHistory.add(item);
	}

	public void addToTimeHistory(PRHistoryItem item) {
		timeHistory.add(item);
	}
	
	/**
	 * The emptiness check keeps the division from running with a size of 0; integer division
	 * truncates, so records 30 and 31 average to 61 / 2 = 30.
	 */
	public long getAverageTime() {
		long avg = 0;  
		
		if (!timeHistory.isEmpty()) {
			for (PRHistoryItem item : timeHistory) {
				avg += item.getRecord();
			}
			avg = avg/timeHistory.size();
		}
		return avg;
		
	}
	
	/**
	 * Returns the record of the first item after the in-place date sort, or 0 when there is no
	 * time history.
	 */
	public long getLastTime() {
		long last = 0;
		if (!timeHistory.isEmpty()) {
			Collections.sort(timeHistory, PRHistoryItem.PRHistoryItemDateComparator);
			last = timeHistory.get(0).getRecord();
		}
		return last;
		
	}

	
	/**
	 * Counts distinct date strings across history and the four record lists; sorting makes equal
	 * strings adjacent, so dates "b", "a", "b" sort to a, a, b and yield 2.
	 */
	public long getFrequency() {
		
		//get a list of all the dates from history, records and timehistory. 
		ArrayList<String> recentActivity = new ArrayList<String>(); 
		
		for (Workout item : history) {
			recentActivity.add(item.getDate());
		}
		for (PRHistoryItem item : triangleHistory) {
			recentActivity.add(item.getDate());

		}
		for (PRHistoryItem item : wHistory) {
			recentActivity.add(item.getDate());

		}
		for (PRHistoryItem item : maxHistory) {
			recentActivity.add(item.getDate());

		}
		for (PRHistoryItem item : timeHistory) {
			recentActivity.add(item.getDate());
		}
		
		// Sorting is lexicographic on the strings, which is enough here because only equality
		// between neighbours is tested afterwards.
		Collections.sort(recentActivity);
		
		long frequency = 0;
		String prevDate = "";
		//equal dates are adjacent after sorting, so entries sharing a date count once
		for (String date : recentActivity) {
			if (!date.equals(prevDate)) {
				frequency++;
				prevDate = date;
			}
		}
		return frequency;
		
	}
	
	/**
	 * Produces the tag "Exercise", a line separator, then the name; a null name becomes the text
	 * "null" through string concatenation.
	 */
	public String getRoutineElementData() {
		String routineElementData = "Exercise" + ITEM_SEP + this.name;
		
		return routineElementData;
	}
	
	/**
	 * Matches on id alone, so two exercises with different names but equal ids count as contained.
	 */
	public boolean containsExercise(Exercise exercise) {
		boolean containsExercise = false;
		if (exercise.getId() == this.id) {
			containsExercise = true;
		}
		return containsExercise;
	}
	
	/**
	 * Uses exact, case-sensitive equality against the current name; any other oldName leaves the
	 * name untouched.
	 */
	public void renameExercise(String oldName, String newName) {
		if (oldName.equals(this.name)) {
			this.setName(newName);
		}
	}
	
	/*=========================== Sorting ================================= */
	
	public static Comparator<Exercise> ExerciseNameComparator = new Comparator<Exercise>() {
		// Uppercasing both names first makes the order ignore letter case.
		public int compare(Exercise exercise1, Exercise exercise2) {
			String item1 = exercise1.name.toUpperCase();
			String item2 = exercise2.name.toUpperCase();
			return item1.compareTo(item2);
		}
	};
	
	public static Comparator<Exercise> ExerciseUserNameComparator = new Comparator<Exercise>() {
		public int compare(Exercise exercise1, Exercise exercise2) {
			String item1 = exercise1.userName.toUpperCase();
			String item2 = exercise2.userName.toUpperCase();
			return item1.compareTo(item2);
		}
	};
	
	/**
	 * Compares creation times in reverse, so the newest exercise sorts first.
	 */
	public static Comparator<Exercise> ExerciseLastCreatedComparator = new Comparator<Exercise>() {
		public int compare(Exercise exercise1, Exercise exercise2) {
			Long item1 = exercise1.dateCreated;
			Long item2 = exercise2.dateCreated;
			
			// for reverse order:
			return item2.compareTo(item1);
		}
	};
	
	/**
	 * Recomputes getFrequency for both sides on each comparison, building and sorting a fresh date
	 * list every time; the order is descending, most active first.
	 */
	public static Comparator<Exercise> ExerciseFrequencyComparator = new Comparator<Exercise>() {
		public int compare(Exercise exercise1, Exercise exercise2) {
			Long item1 = exercise1.getFrequency();
			Long item2 = exercise2.getFrequency();
			
			// for reverse order:
			return item2.compareTo(item1);
		}
	};

	/**
	 * Ascending by level; FocusComparator below does the same for focus.
	 */
	public static Comparator<Exercise> LevelComparator = new Comparator<Exercise>() {
		public int compare(Exercise exercise1, Exercise exercise2) {
			Integer item1 = exercise1.getLevel();
			Integer item2 = exercise2.getLevel();
			
			return item1.compareTo(item2);
		}
	}; 
	
	public static Comparator<Exercise> FocusComparator = new Comparator<Exercise>() {
		public int compare(Exercise exercise1, Exercise exercise2) {
			Integer item1 = exercise1.getFocus();
			Integer item2 = exercise2.getFocus();
			
			return item1.compareTo(item2);
		}
	}; 
	
	/**
	 * Depends on id alone to stay consistent with equals; id 5 gives 31 * 1 + 5 = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an instance of a subclass never equals a plain
		// Exercise.
		if (getClass() != obj.getClass())
			return false;
		Exercise other = (Exercise) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	/**
	 * Returns the name as is, which is null for an Exercise built without one.
	 */
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int compareTo(Exercise another) {
		// Every pair compares as equal, so a natural-order sort with Collections.sort, which is
		// stable, keeps the existing list order.
		return 0;
	}
}
