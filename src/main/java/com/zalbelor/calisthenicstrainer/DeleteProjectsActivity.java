/*
 * Shows a checklist of exercises, routines, projects, the items of one routine, or the steps of
 * one project, chosen by the "mode" intent extra, and deletes whatever the user ticks. Each mode
 * builds its own adapter from the shared Globals lists, then wires select-all, select-none,
 * item-toggle and delete listeners to it. Confirming a delete removes the selected objects from
 * the Globals lists and from the routines, projects and speed-dial entries that refer to them, and
 * deletes their image files. It then records RESULT_OK both with setResult and in a preferences
 * file, and starts SaveListsTask; the activity finishes only when that task calls back through
 * onFinishSaveListsTask. A preferences flag set in onSaveInstanceState tells onCreate whether to
 * restore the lists from saved state or reload them.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Implements the SaveListsTask listener so that finishing the screen can wait until the save
 * started by a delete reports that it is done.
 */
public class DeleteProjectsActivity extends Activity implements SaveListsTask.SaveListsTaskListener {

	private static final String TAG = "DeleteProjectsActivity";
	private static final String CHECKED_ITEMS_ARRAY = "checked_items_array";
	private Context mContext;
	private LinearLayout actionBarLayout;
	private TextView appTitleBar;
	private ListView projectsCheckList;
	private LinearLayout deleteImageView;
	private LinearLayout selectAllLinearLayout;
	private LinearLayout selectNoneLinearLayout;
	private ImageView discardImage;
	/**
	 * These adapters are static, so they outlive any one instance of this activity; uncheckAll
	 * therefore clears whichever of them is non-null, including adapters left over from an earlier
	 * mode.
	 */
	static ProjectCheckListAdapter mAdapter;
	static RoutineCheckListAdapter routineAdapter;
	static ExerciseCheckListAdapter exerciseAdapter;
	static StepsChecklistAdapter stepAdapter;
	static RoutineListItemChecklistAdapter routineListItemAdapter;
	
	private Routine thisRoutine;
	private Project thisProject;
	
	/**
	 * Preferences file used as a side channel between activities: "fake_result_code" carries the
	 * result, and "activity_that_was_killed" marks a recreation after onSaveInstanceState.
	 */
	private SharedPreferences activityResults;
	private Editor resultsEditor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Entered onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_delete_projects);		
		mContext = this;
		activityResults = getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
		Log.d(TAG, "activityResults initialized");
		resultsEditor = activityResults.edit();
		Log.d(TAG, "editor initialized");
		
		// A non-null bundle means the activity is being recreated. The Globals lists must be
		// rebuilt here, before any populateAdapter call below reads them. If the killed flag is
		// set, they come back from the saved state and the flag is cleared so a later normal start
		// does not take this branch; otherwise they are reloaded.
		if (savedInstanceState != null){
			Log.d(TAG, "savedInstanceState != null");
	    	Globals g = Globals.getInstance();
			if (activityResults.getBoolean("activity_that_was_killed", false)) {
				Log.d(TAG, "This activity was killed");
				g.getListsOutstate(this);
				// Turn the "was killed" flag back to false:
				resultsEditor.putBoolean("activity_that_was_killed", false);
				resultsEditor.commit();
			} else {
				Log.d(TAG, "Recreating backstack activity");
				g.initializeAndLoadArrayLists(this);
			}
		}
		
		actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);
		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		projectsCheckList = (ListView) findViewById(R.id.projectsCheckList);		
		deleteImageView = (LinearLayout) findViewById(R.id.deleteImageView);
		selectAllLinearLayout = (LinearLayout) findViewById(R.id.selectAllLinearLayout);
		selectNoneLinearLayout = (LinearLayout) findViewById(R.id.selectNoneLinearLayout);
		discardImage = (ImageView) findViewById(R.id.discardImage);
		
		// A missing extra gives 5, which falls into the default case: no adapter or listeners are
		// set, so the list stays empty and the buttons do nothing.
		final int intentMode = getIntent().getIntExtra("mode", 5);
		
		switch (intentMode) {
			case 1: // delete exercises
				actionBarLayout.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color));
				appTitleBar.setText(R.string.delete_exercises);
				exerciseAdapter = new ExerciseCheckListAdapter(getApplicationContext(), 1);
				// Must run after exerciseAdapter is assigned, because populateAdapter fills the
				// static field chosen by the same mode value.
				populateAdapter();
				selectAllLinearLayout.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View view) {
						exerciseAdapter.checkAll();	
					}
				});
				
				selectNoneLinearLayout.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View view) {
						exerciseAdapter.uncheckAll();
					}
				});
				
				deleteImageView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						
						// With nothing checked no dialog opens; a toast explains why and the click
						// ends there.
						if (exerciseAdapter.getChecked().size() > 0) {
							Builder dialog = new AlertDialog.Builder(DeleteProjectsActivity.this);
							dialog.setTitle(R.string.delete_);
							if (exerciseAdapter.getChecked().size() > 1) {
								dialog.setMessage(R.string.are_you_sure_you_want_to_delete_these_exercises_);
							} else {
								dialog.setMessage(R.string.are_you_sure_you_want_to_delete_this_exercise_);
							}
							dialog.setNegativeButton(R.string.cancel, null);
							dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								
									// After remove(i), i-- keeps the next pass on the same index,
									// where the following item sits once the removed one is gone.
									// For example, with A, B and C where A and B are ticked: A is
									// removed at 0, i returns to 0, B is removed at 0, i returns
									// to 0, C is kept, i becomes 1 and the loop ends.
									for (int i = 0; i < exerciseAdapter.getCount(); i++) {
										
										Exercise currentExercise = (Exercise) exerciseAdapter.getItem(i);
										if (currentExercise.isSelected()) {
											// currentExercise was read before this removal, so the
											// cleanup steps below still refer to the deleted
											// exercise.
											exerciseAdapter.remove(i);
											// Remove deleted Exercise from any Routines
											for (Routine r : Globals.getInstance().getRoutinesArrayList()) {
												r.exclude(currentExercise);
											}
											// Remove deleted Exercise from any Projects
											for (Project p : Globals.getInstance().getProjectsArrayList()) {
												p.exclude(currentExercise);
											}
											// Remove any speed dial objects that point to the deleted Exercise
											for (int j = 0; j < Globals.getInstance().getSpeedDialArrayList().size(); j++) {
												SpeedDialObject sdo = (SpeedDialObject) Globals.getInstance().getSpeedDialArrayList().get(j);
												// Speed-dial entries may point at a routine or
												// project instead, in which case getExercise() is
												// null and the entry is skipped.
												if (sdo.getExercise() != null) {
													Log.d(TAG, "checking " +  sdo.getExercise().getName() + ". id: " + sdo.getExercise().getId());
													if (sdo.getExercise().getId() == currentExercise.getId()) {
														Log.d(TAG, "found SDO" + sdo.getExercise().getName());
														Globals.getInstance().getSpeedDialArrayList().remove(j);
														j--;
													}
												}
											}
											// Delete the image of the deleted Exercise
											if (currentExercise.getImageFileName() != null) {
												try {
													// deleteFile resolves the name inside the app's
													// private files directory and returns whether a file
													// was removed. The IllegalArgumentException is
													// swallowed so a bad file name does not stop the
													// remaining deletions.
													Log.d(TAG, "Image deleted: " + deleteFile(currentExercise.getImageFileName()));
												} catch (IllegalArgumentException iae) { }
											}
											// Delete the deleted Exercise from the Exercises list
											Globals.getInstance().getExercisesArrayList().remove(currentExercise);
											i--;
										}
									}
									
									// Do this regardless of what happens...
									setResult(RESULT_OK);		
									resultsEditor.putInt("fake_result_code", RESULT_OK);
									resultsEditor.commit();
									new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_deleting_)).execute();
								}
							});
							dialog.show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.you_haven_t_checked_any_items_, Toast.LENGTH_SHORT).show();
							return;
						}							
					} 
				});				
				
				projectsCheckList.setOnItemClickListener(new OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> av, View view, int position, long id) {
						Log.d(TAG, "addSuperSetListView onItemClick");
						Exercise exercise = (Exercise) exerciseAdapter.getItem(position);
						exercise.setSelected(!(exercise.isSelected()));
						Log.d(TAG, exercise.getName() + ": " + exercise.isSelected());
						exerciseAdapter.notifyDataSetChanged();	
					}					
				});
				
				projectsCheckList.setAdapter(exerciseAdapter);
											
				break;
			
			case 2: // delete routines
				actionBarLayout.setBackgroundColor(getResources().getColor(R.color.routine_mode_color));
				appTitleBar.setText(R.string.delete_routines);
				// Routine deletion follows the same pattern as exercises, except that routines are
				// only excluded from projects, not from other routines.
				routineAdapter = new RoutineCheckListAdapter(getApplicationContext(), 1);
				populateAdapter();
				selectAllLinearLayout.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View view) {
						routineAdapter.checkAll();	
					}
				});
				
				selectNoneLinearLayout.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View view) {
						routineAdapter.uncheckAll();
					}
				});
				
				deleteImageView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						if (routineAdapter.getChecked().size() > 0) {
							Builder dialog = new AlertDialog.Builder(DeleteProjectsActivity.this);
							dialog.setTitle(R.string.delete_);
							if (routineAdapter.getChecked().size() > 1) {
								dialog.setMessage(R.string.are_you_sure_you_want_to_delete_these_routines_);
							} else {
								dialog.setMessage(R.string.are_you_sure_you_want_to_delete_this_routine_);
							}
							dialog.setNegativeButton(R.string.cancel, null);
							dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// Same remove(i) then i-- walk as in the exercise branch, so
									// consecutive selected routines are all removed.
									for (int i = 0; i < routineAdapter.getCount(); i++) {

										Routine currentRoutine = (Routine) routineAdapter.getItem(i);
										
										if (currentRoutine.isSelected()) {
											routineAdapter.remove(i);
											// Remove deleted Routine from any Projects
											for (Project p : Globals.getInstance().getProjectsArrayList()) {
												p.exclude(currentRoutine);
											}
											// Speed-dial entries are dropped when their routine id
											// equals the deleted routine's id; entries whose
											// getRoutine() is null belong to other kinds and are
											// left alone.
											for (int j = 0; j < Globals.getInstance().getSpeedDialArrayList().size(); j++) {
												SpeedDialObject sdo = (SpeedDialObject) Globals.getInstance().getSpeedDialArrayList().get(j);
												if (sdo.getRoutine() != null) {
													Log.d(TAG, "checking " +  sdo.getRoutine().getName() + ". id: " + sdo.getRoutine().getId());
													if (sdo.getRoutine().getId() == currentRoutine.getId()) {
														Log.d(TAG, "found SDO " + sdo.getRoutine().getName());
														Globals.getInstance().getSpeedDialArrayList().remove(j);
														j--;
													}
												}
											}
											// Delete the image of the deleted Routine
											if (currentRoutine.getImageFileName() != null) {
												try {
													Log.d(TAG, "Image deleted: " + deleteFile(currentRoutine.getImageFileName()));
												} catch (IllegalArgumentException iae) { }										
											}
											//Delete the deleted Routine from the Routines list
											Globals.getInstance().getRoutinesArrayList().remove(currentRoutine);
											i--;
										}
									}
									// Do this regardless of what happens...
									setResult(RESULT_OK);
									resultsEditor.putInt("fake_result_code", RESULT_OK);
									resultsEditor.commit();
									new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_deleting_)).execute();
								}
							});
							dialog.show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.you_haven_t_checked_any_items_, Toast.LENGTH_SHORT).show();
							return;
						}						
					} 
				});				
				
				projectsCheckList.setOnItemClickListener(new OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> av, View view, int position, long id) {
						Routine routine = (Routine) routineAdapter.getItem(position);
						routine.setSelected(!(routine.isSelected()));
						Log.d(TAG, routine.getName() + ": " + routine.isSelected());
						routineAdapter.notifyDataSetChanged();	
					}					
				});
				
				projectsCheckList.setAdapter(routineAdapter);
							
				break;
			
			case 3: // delete projects
				actionBarLayout.setBackgroundColor(getResources().getColor(R.color.project_mode_color));
				appTitleBar.setText(R.string.delete_projects);
				mAdapter = new ProjectCheckListAdapter(getApplicationContext(), 1);
				populateAdapter();
				
				Log.d(TAG, "Views and BaseAdapter intialized");
				// Only this mode sets multiple-choice mode on the ListView. Selection is still
				// tracked on each Project through setSelected in the item click listener.
				projectsCheckList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);					
				
				selectAllLinearLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mAdapter.checkAll();						
					}
				});
				
				selectNoneLinearLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mAdapter.uncheckAll();						
					}
				});
				
				deleteImageView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						
						if (mAdapter.getChecked().size() > 0) {
							Builder dialog = new AlertDialog.Builder(DeleteProjectsActivity.this);
							dialog.setTitle(R.string.delete_);
							if (mAdapter.getChecked().size() > 1) {
								dialog.setMessage(R.string.are_you_sure_you_want_to_delete_these_items_);
							} else {
								dialog.setMessage(R.string.are_you_sure_you_want_to_delete_this_item_);
							}
							dialog.setNegativeButton(R.string.cancel, null);
							dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// Same index walk as the other modes: remove(i) followed by
									// i-- re-reads the slot the next project has moved into.
									for (int i = 0; i < mAdapter.getCount(); i++) {

										Project currentProject = (Project) mAdapter.getItem(i);
										if (currentProject.isSelected()) {
											mAdapter.remove(i);
											// Remove deleted Project from any
											// other Projects 
											for (Project p : Globals.getInstance().getProjectsArrayList()) {
												p.exclude(currentProject);
											}
											for (int j = 0; j < Globals.getInstance().getSpeedDialArrayList().size(); j++) {
												SpeedDialObject sdo = (SpeedDialObject) Globals.getInstance().getSpeedDialArrayList().get(j);
												if (sdo.getProject() != null) {
													Log.d(TAG, "checking " +  sdo.getProject().getName() + ". id: " + sdo.getProject().getId());	
													if (sdo.getProject().getId() == currentProject.getId()) {
														Log.d(TAG, "found SDO" + sdo.getProject().getName());
														Globals.getInstance().getSpeedDialArrayList().remove(j);
														j--;
													}
												}
											}
											// Delete the image of the deleted
											// Project
											if (currentProject.getImageFileName() != null) {
												try {
													Log.d(TAG, "Image deleted: " + deleteFile(currentProject.getImageFileName()));
												} catch (IllegalArgumentException iae) { }					
											}
											// Delete the deleted Project from
											// the Projects list
											Globals.getInstance().getProjectsArrayList().remove(currentProject);
											i--;
										}										
									}
									// Do this regardless of what happens...
									setResult(RESULT_OK);
									resultsEditor.putInt("fake_result_code", RESULT_OK);
									resultsEditor.commit();
									// Uncheck all after deleting
									uncheckAll();	
									new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_deleting_)).execute();
								}
							});

							dialog.show();							
						} else {
							Toast.makeText(getApplicationContext(), R.string.you_haven_t_checked_any_items_, Toast.LENGTH_SHORT).show();
							return;
						}
					}
				});
				Log.d(TAG, "Action bar buttons set up");
				projectsCheckList.setOnItemClickListener(new OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						Log.d(TAG, "addSuperSetListView onItemClick");
						Project project = (Project) mAdapter.getItem(position);
						project.setSelected(!(project.isSelected()));
						Log.d(TAG, project.getName() + ": " + project.isSelected());
						mAdapter.notifyDataSetChanged();	
					}					
				});
				
				Log.d(TAG, "projectsCheckList.setOnItemClickListener set up");
	
				projectsCheckList.setAdapter(mAdapter);
				Log.d(TAG, "Adapter set");
				
				Log.d(TAG, "List populated");
				
				break;
				
			case 17: // remove items from a routine
				
				// The routine is looked up by id in the Globals list, and the first match wins.
				// thisRoutine must be set before populateAdapter runs, because mode 17 fills the
				// adapter from its items.
				int routineId = getIntent().getIntExtra("routine_id_extra", 0);
				
				for (Routine routine : Globals.getInstance().getRoutinesArrayList()) {
					if (routine.getId() == routineId) {
						thisRoutine = routine; 
						Log.d(TAG, "routine found");
						break;
					}
				}
				
				actionBarLayout.setBackgroundColor(getResources().getColor(R.color.routine_mode_color));
				appTitleBar.setText(R.string.remove_exercises);
				// In this mode the action removes items from a routine rather than deleting
				// objects, so the button shows an accept icon.
				discardImage.setImageResource(R.drawable.ic_action_accept_holo_dark);
				routineListItemAdapter = new RoutineListItemChecklistAdapter(getApplicationContext(), 3);
				populateAdapter();
				
				selectAllLinearLayout.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						routineListItemAdapter.checkAll();
					} 
				});
				
				selectNoneLinearLayout.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						routineListItemAdapter.uncheckAll();
					} 
				});
				
				deleteImageView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Unlike the other modes there is no confirmation dialog and no empty
						// check. With nothing ticked, nothing is removed, but the result is still
						// set and a save still starts.
						for (RoutineListItem rli : routineListItemAdapter.getArrayList()) {
							if (rli.isSelected()) {
								thisRoutine.getRoutineListItems().remove(rli);
							}
						}
						// The result is reported the same way as in the delete modes, and the save
						// uses the "saving" progress text instead of the "deleting" one.
						setResult(RESULT_OK);
						resultsEditor.putInt("fake_result_code", RESULT_OK);
						resultsEditor.commit();
						
						new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();
					} 
				});
				
				projectsCheckList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {
						
						RoutineListItem routineListItem = (RoutineListItem) routineListItemAdapter.getItem(position);
						routineListItem.setSelected(!(routineListItem.isSelected()));
						routineListItemAdapter.notifyDataSetChanged();
					}
					
				});
				
				projectsCheckList.setAdapter(routineListItemAdapter);
				
				break;
			case 18: // delete steps of a project
				
				// Same id lookup as mode 17, but against the projects list. thisProject must be
				// found before populateAdapter reads its steps.
				int projectId = getIntent().getIntExtra("project_id_extra", 0);
				
				for (Project project : Globals.getInstance().getProjectsArrayList()) {
					if (project.getId() == projectId) {
						thisProject = project; 
						Log.d(TAG, "project found");
						break;
					}
				}
				
				actionBarLayout.setBackgroundColor(getResources().getColor(R.color.routine_mode_color));
				appTitleBar.setText(R.string.delete_steps);
				
				stepAdapter = new StepsChecklistAdapter(getApplicationContext(), 1);
				populateAdapter();
				
				selectAllLinearLayout.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						stepAdapter.checkAll();
					} 
				});
				
				selectNoneLinearLayout.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						stepAdapter.uncheckAll();
					} 
				});
				
				deleteImageView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {

						if (stepAdapter.getChecked().size() > 0) {
							
							Builder dialog = new AlertDialog.Builder(DeleteProjectsActivity.this);
							dialog.setTitle(R.string.delete_);
							if (stepAdapter.getChecked().size() > 1) {
								dialog.setMessage(R.string.are_you_sure_you_want_to_delete_these_steps_);
							} else {
								dialog.setMessage(R.string.are_you_sure_you_want_to_delete_this_step_);
							}
							dialog.setNegativeButton(R.string.cancel, null);
							dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// Each ticked step is removed from the project's own step
									// list. Nothing else in Globals refers to steps, so no cascade
									// is needed.
									for (Step step : stepAdapter.getArrayList()) {
										if (step.isSelected()) {
											thisProject.getSteps().remove(step);
										}
									}
									setResult(RESULT_OK);
									resultsEditor.putInt("fake_result_code", RESULT_OK);
									resultsEditor.commit();
									
									new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_deleting_)).execute();
								}
							});
							
							dialog.show();
							
						} else {
							Toast.makeText(getApplicationContext(), R.string.you_haven_t_checked_any_items_, Toast.LENGTH_SHORT).show();
							return;
						}
					} 
				});
				
				projectsCheckList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
						Step step = (Step) stepAdapter.getItem(position);
						step.setSelected(!(step.isSelected()));
						Log.d(TAG, step.getName() + ": " + step.isSelected());
						stepAdapter.notifyDataSetChanged();
					}
				});
				
				projectsCheckList.setAdapter(stepAdapter);
				
				break;
				
			default:				
				break;
		}
	}
			
	/**
	 * The mode is read again from the intent, and its values must match the cases in onCreate.
	 * Modes 17 and 18 depend on thisRoutine and thisProject already being set there.
	 */
	private void populateAdapter() {
		Log.d(TAG, "Entered populateAdapter");
		switch (getIntent().getIntExtra("mode", 5)) {
			case 1:
				for (Exercise exercise : Globals.getInstance().getExercisesArrayList()) {
					exerciseAdapter.add(exercise);
				}
				break;
			
			case 2:
				for (Routine routine : Globals.getInstance().getRoutinesArrayList()) {
					routineAdapter.add(routine);
				}
				break;
			
			case 17:
				for (RoutineListItem item : thisRoutine.getRoutineListItems()) {
					routineListItemAdapter.add(item);
				}
				break;
				
			case 3:
				for (Project project : Globals.getInstance().getProjectsArrayList()) {
					mAdapter.add(project);
				}
				break;
			case 18:
				for (Step step : thisProject.getSteps()) {
					stepAdapter.add(step);
				}
				break;
			default:
				// Reached for any mode not handled above, including the default of 5.
				Toast.makeText(getApplicationContext(), "Adapter not populated. Defalut mode.", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Selection is stored on the model objects shared through Globals, so clearing it here stops
	 * items from showing as ticked when another screen or a later visit shows them.
	 */
	private void uncheckAll() {
		
		if (exerciseAdapter != null) {
			exerciseAdapter.uncheckAll();
		}
		if (routineListItemAdapter != null) {
			routineListItemAdapter.uncheckAll();
		}
		if (stepAdapter != null) {
			stepAdapter.uncheckAll();
		}
		if (routineAdapter != null) {
			routineAdapter.uncheckAll();
		}
		if (mAdapter != null) {
			mAdapter.uncheckAll();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving without deleting must still reset the selection flags, since they live on the
		// shared objects and not in this activity.
		uncheckAll();
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle oldInstanceState) {
		Log.d(TAG, "Entered onSaveInstanceState");
		Globals g = Globals.getInstance();
		// The lists are stored through Globals and the killed flag is set, so the next onCreate
		// with a bundle restores them instead of reloading from scratch.
		g.putListsOutstate(this);
		
		// Flag this as a killed activity
		resultsEditor.putBoolean("activity_that_was_killed", true);
		resultsEditor.commit();
		
		super.onSaveInstanceState(oldInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "Entered onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onFinishSaveListsTask() {
		finish();		
	}
	
}
