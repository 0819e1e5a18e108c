/*
 * Models a training project: a named, ordered list of steps, each pointing to a sub-project, a
 * routine or an exercise, plus metadata such as level, focus, user, video and creation time.
 * getProgress scores a project by averaging per-step percentages, with each step capped at 100. It
 * recurses into sub-projects and routines, and for an exercise it reads the first entry of a
 * sorted history. The static comparators order projects by name, user name, creation time, access
 * count, progress, level or focus. Equality and hashing rest on name and userId alone.
 * Project(Intent) and packageIntent pass a subset of the fields between screens as Intent extras
 * under the shared key constants.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Intent;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Project implements Comparable<Project>, Serializable {

	private static final long serialVersionUID = 1L;

	public static final  String ITEM_SEP    = System.getProperty("line.separator");

	/**
	 * Extra keys shared by packageIntent and Project(Intent); both sides must use the same key for
	 * a value to survive the trip.
	 */
	public final static String NAME         = "name";
	public final static String DATE_CREATED = "date_created";
	public final static String DESCRIPTION  = "description";
	public final static String VIDEO_ID     = "video_id";
	public final static String START_PLAYBACK_AT = "start_playback_at";
	
    /**
     * Compares case-insensitively by upper-casing both names. Both projects must have a non-null
     * name, or toUpperCase throws.
     */
    public static Comparator<Project> NameComparator = new Comparator<Project>() {
    	 
        public int compare(Project one, Project two) {
        	String projectOneName = one.getName().toUpperCase();
        	String projectTwoName = two.getName().toUpperCase();
        	return projectOneName.compareTo(projectTwoName);
        }

    };
	
    /**
     * Same ordering by userName, which has no default and so must be set on every project being
     * compared.
     */
    public static Comparator<Project> UserNameComparator = new Comparator<Project>() {
   	 
        public int compare(Project one, Project two) {
        	String projectOneName = one.getUserName().toUpperCase();
        	String projectTwoName = two.getUserName().toUpperCase();
        	return projectOneName.compareTo(projectTwoName);
        }

    };

    /**
     * The arguments are reversed, so larger dateCreated values sort first.
     */
    public static Comparator<Project> LastCreatedComparator = new Comparator<Project>() {
    	 
        public int compare(Project one, Project two) {

        	Long oneDateCreated = one.getDateCreated();
        	Long twoDateCreated = two.getDateCreated();

        	return (twoDateCreated).compareTo(oneDateCreated);
        }

    };
    
    /**
     * Reversed like the creation-time order, so the projects most often counted by accessed come
     * first.
     */
    public static Comparator<Project> FrequencyComparator = new Comparator<Project>() {
    	 
        public int compare(Project one, Project two) {

        	Long oneFrequency = one.getAccessFrequency();
        	Long twoFrequency = two.getAccessFrequency();

        	return twoFrequency.compareTo(oneFrequency);
        }

    };
	

    /**
     * Highest progress first. getProgress is recomputed on each comparison, which also re-sorts
     * the exercise histories it reads.
     */
    public static Comparator<Project> ProgressComparator = new Comparator<Project>() {
    	 
        public int compare(Project one, Project two) {

        	Double oneProgress = (double) one.getProgress();
        	Double twoProgress = (double) two.getProgress();

        	return twoProgress.compareTo(oneProgress);
        }
   };
   
    /**
     * Ascending by level, unlike the reversed time, frequency and progress orders.
     */
    public static Comparator<Project> LevelComparator = new Comparator<Project>() {
	 
	    public int compare(Project one, Project two) {
	
	    	Integer oneLevel = one.getLevel();
	    	Integer twoLevel = two.getLevel();
	
	    	return oneLevel.compareTo(twoLevel);
	    }
    };

    /**
     * Ascending by focus, lowest value first.
     */
    public static Comparator<Project> FocusComparator = new Comparator<Project>() {
	 
	    public int compare(Project one, Project two) {
	
	    	Integer oneFocus = one.getFocus();
	    	Integer twoFocus = two.getFocus();
	
	    	return oneFocus.compareTo(twoFocus);
	    }
    };

	/**
	 * Reads back what packageIntent stores. Absent extras leave the strings null and dateCreated
	 * and startPlaybackAt at 0. Level, focus, stepPrefix and steps are not carried, so they keep
	 * their defaults.
	 */
	public Project(Intent in) {
		this.name = in.getStringExtra(Project.NAME);
		this.dateCreated = in.getLongExtra(Project.DATE_CREATED, 0);
		this.description = in.getStringExtra(Project.DESCRIPTION);
		this.videoID = in.getStringExtra(Project.VIDEO_ID);
		this.startPlaybackAt = in.getIntExtra(Project.START_PLAYBACK_AT, 0);
	}
	
	public static void packageIntent(Intent in, String name, long dateCreated, String description, String videoID, int playTime) {

		in.putExtra(Project.NAME, name);
		in.putExtra(Project.DATE_CREATED, dateCreated);
		in.putExtra(Project.DESCRIPTION, description);
		in.putExtra(Project.VIDEO_ID, videoID);
		in.putExtra(Project.START_PLAYBACK_AT, playTime);
		
	}
	
	private int id;
	private String imageFileName;
	private int drawableResId;
	@Expose
	private String name;
	@Expose
	private String userName;
	@Expose
	private int userId = 0;
	@Expose
	private int networkItemId = 0;
	@Expose
	private int version = 0;
	@Expose
	private int level = 0;
	@Expose
	private int focus = 0;
	@Expose
	private ArrayList<Step> steps = new ArrayList<Step>();
	@Expose
	private String description;
	@Expose
	private String stepPrefix;
	private long accessFrequency;
	@Expose
	private long dateCreated;
	@Expose
	private String videoID;
	@Expose
	private int startPlaybackAt;
	private boolean showPage = true;
	private boolean selected;
	@Expose
	private boolean trackable = true;
	
	public Project() {
	}

	public Project(String name) {
		this.name = name;
	}

	public Project(String name, long dateCreated, String description, String videoID, int startPlaybackAt, int level, int focus, String stepPrefix) {
		this.name = name;
		this.dateCreated = dateCreated;
		this.description = description;
		this.videoID = videoID;
		this.startPlaybackAt = startPlaybackAt;
		this.level = level;
		this.focus = focus;
		this.stepPrefix = stepPrefix;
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

	public void setNetworkItemId(int newId) {
		this.networkItemId = newId;
	}

	public int getVersion() {
		return version;
	}
	
	public void setVersion(int newVersion) {
		this.version = newVersion; 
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

	public ArrayList<Step> getSteps() {
		return steps;
	}

	public void setSteps(ArrayList<Step> steps) {
		this.steps = steps;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStepPrefix() {
		return stepPrefix;
	}

	public void setStepPrefix(String stepPrefix) {
		this.stepPrefix = stepPrefix;
	}

	public long getAccessFrequency() {
		return accessFrequency;
	}

	public void setAccessFrequency(long accessFrequency) {
		this.accessFrequency = accessFrequency;
	}

	/**
	 * Bumps the count that FrequencyComparator sorts by.
	 */
	public void accessed() {
		this.accessFrequency++;
	}

	public long getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(long dateCreated) {
		this.dateCreated = dateCreated;
	}

	public boolean isShowPage() {
		return showPage;
	}

	public void setShowPage(boolean showPage) {
		this.showPage = showPage;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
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

	public boolean isTrackable() {
		return trackable;
	}

	public void setTrackable(boolean trackable) {
		this.trackable = trackable;
	}

	/**
	 * Returns an integer percentage, 0 for an untrackable project or an empty step list. Each step
	 * contributes its capped score, and the sum is divided by the step count with integer
	 * division. For example, steps scoring 50, 120 and 0 give 50 + 100 + 0 = 150, and 150 / 3 =
	 * 50.
	 */
	public int getProgress() {
		int result = 0;
		if (isTrackable()) {
			int elementProgress;
			int sumProgress = 0;
			for (Step step : steps) {
				elementProgress = 0;
				// Each step is checked for a sub-project first, then a routine. Only when both are
				// null is its exercise read, which must then be non-null.
				if (step.getProject() != null) {
					// Recurses into the sub-project, so the step graph must not lead back to this
					// project.
					if (step.getProject().getProgress() > 100) {
						elementProgress = 100;
					} else {
						elementProgress += step.getProject().getProgress();
					}
				} else if (step.getRoutine() != null) {
					if (step.getRoutine().getProgress() > 100) {
						elementProgress = 100;
					} else {
						elementProgress += step.getRoutine().getProgress();
					}
				} else {
					Exercise exercise = step.getExercise();
					// 1: any reps, 2: triangle, 3: w, anything else: time
					switch (step.getRliType()) {
						case 1:
							if (! (exercise.getHistory().isEmpty())) {
								// Sorts the exercise's own history list in place, then takes its
								// first entry. An empty history leaves the step at 0.
								Collections.sort(exercise.getHistory(), Workout.WorkoutDateComparator);
								Workout recent = exercise.getHistory().get(0);
								if (recent.getProgress() > 100) {
									elementProgress = 100;
								} else {
									elementProgress += recent.getProgress();
								}
							}
							break;
						case 2:
							if (! (exercise.getTriangleHistory().isEmpty())) {
								Collections.sort(exercise.getTriangleHistory(), PRHistoryItem.PRHistoryItemDateComparator);
								PRHistoryItem recent = exercise.getTriangleHistory().get(0);
								if (recent.getProgress() > 100) {
									elementProgress = 100;
								} else {
									elementProgress += recent.getProgress();
								}
							}
							break;
						case 3:
							if (! (exercise.getwHistory().isEmpty())) {
								Collections.sort(exercise.getwHistory(), PRHistoryItem.PRHistoryItemDateComparator);
								PRHistoryItem recent = exercise.getwHistory().get(0);
								if (recent.getProgress() > 100) {
									elementProgress = 100;
								} else {
									elementProgress += recent.getProgress();
								}
							}
							break;
						default:
							// Any step type other than 1, 2 or 3 reads the time history.
							if (! (exercise.getTimeHistory().isEmpty())) {
								Collections.sort(exercise.getTimeHistory(), PRHistoryItem.PRHistoryItemDateComparator);
								PRHistoryItem recent = exercise.getTimeHistory().get(0);
								if (recent.getProgress() > 100) {
									elementProgress = 100;
								} else {
									elementProgress += recent.getProgress();
								}
							}
							break;
					}							
				}
				sumProgress += elementProgress;	
			}
			// Prevents division by zero when there are no steps.
			if (steps.size() > 0) {
				result = sumProgress / steps.size();			
			}
		}
		return result;
	}

	/**
	 * Appends to the end, so steps keep the order they were added in.
	 */
	public void add(Step s) {
		steps.add(s);
	}

	// Exclude excludes any project step that contains the given exercise
	public void exclude(Exercise e) {
		// Removing at i shifts the next step into slot i, so i is stepped back to check that slot
		// again. With steps [A, B, C] where A and B match: A goes, i returns to 0, then B goes,
		// leaving [C].
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).containsExercise(e)) {
				steps.remove(i);
				i--;
			}
		}
	}

	// Exclude excludes any project step that contains the given routine
	public void exclude(Routine r) {
		// Same back-step removal as exclude(Exercise), matched with containsRoutine.
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).containsRoutine(r)) {
				steps.remove(i);
				i--;
			}
		}
	}

	// Exclude excludes any project step that contains the given project
	public void exclude(Project p) {
		// Matched with containsProject; the back-step keeps adjacent matches from being skipped.
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).containsProject(p)) {
				steps.remove(i);
				i--;
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return prime * result + this.userId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Project other = (Project) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (this.userId != other.userId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public int compareTo(Project obj) {
		return 0;
	}

}
