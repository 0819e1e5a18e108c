/*
 * Lets the user create or edit a Step that points at exactly one exercise, routine or project,
 * picked through a radio group and a list dialog, with an extra set type (rliType) for exercises
 * not done for time. When accepted, it either updates the original step's name and description or
 * builds a new Step, and passes it back through Globals and the shared preferences file, with
 * RESULT_OK written as fake_result_code. Picking "new" in a list dialog starts AddProjectActivity
 * and stores a request code in fakeRequestCode first. When that activity returns,
 * fakeOnActivityResult reads the new item's id from the same preferences and resets
 * fakeRequestCode to 66. onSaveInstanceState and onCreate cooperate through the
 * activity_that_was_killed flag so the global lists can be rebuilt after the process is killed.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class AddStepActivity extends FragmentActivity
  implements TimePickerDialogFragment.TimePickerDialogListener  {

	private static final String TAG = "AddStepActivity";

	private Context mContext;

	/**
	 * These three values are stored in fakeRequestCode before AddProjectActivity is started, and
	 * fakeOnActivityResult compares against them to decide which global list to search.
	 */
	private static final int ADD_NEW_EXERCISE_REQUEST = 0;  // identifies calling activity on return
	private static final int ADD_NEW_ROUTINE_REQUEST = 1; // identifies calling activity on return
	private static final int ADD_NEW_PROJECT_REQUEST = 2;    // identifies calling activity on return
	
	private TextView nameLabelTextView,
	  appTitleBar;
	private LinearLayout acceptImageViewContainer;
	private EditText stepNameEditText,
	  descriptionEditText;
	private RadioGroup activityTypeRadioGroup;
	private RadioButton exerciseStepRadio,
	  routineStepRadio,
	  projectStepRadio;
	private Step thisStep;
	private Exercise exerciseToAdd;
	private Routine routineToAdd;
	private Project projectToAdd;
	private Project thisProject;
	private LinearLayout chooseExerciseLinearLayout,
		chooseTypeLinearLayout;
	private TextView chooseExerciseTextView,
	  chooseTypeTextView;
	
	/**
	 * Set type of the chosen exercise: 1, 2 or 3 map to the three options in chooseType, and 0
	 * means none, as for a routine, a project or a timed exercise.
	 */
	private int rliType;
	
	private SharedPreferences activityResults;
  private SharedPreferences.Editor resultsEditor;
  /**
   * 66 is the sentinel for "no request pending". Whenever this value is not 66, waitingForResults
   * becomes true in onPause and onRestoreInstanceState.
   */
  private int fakeRequestCode = 66; // can't send request code to this activity so create one
  /**
   * Gates onActivityResult so the preferences are processed only while a request is pending.
   * fakeOnActivityResult sets it back to false.
   */
  private boolean waitingForResults = false;
  
	public static final String BOOL_UPDATE_STEP = "boolean_update_step";
	public static final String EDITING = "editing";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_step);


		// save the context
		mContext = this;

		// shared preferences used to pass results between activities
		activityResults = getSharedPreferences("ActivtyResultsPrefsFile", 0);
    resultsEditor = activityResults.edit();
    
		// A non-null bundle means the activity is being recreated. If this activity itself saved
		// state, the lists are read back from the saved out-state and the flag is cleared so other
		// activities do not take that path. Otherwise the lists are reloaded from scratch.
		if (savedInstanceState != null) { // recreate lost data
			Log.d(TAG, "savedInstanceState != null");
			Globals globals = Globals.getInstance();
			if (activityResults.getBoolean("activity_that_was_killed", false)) { // this activity killed
				Log.d(TAG, "This activity was killed");
				globals.getListsOutstate(this);
				resultsEditor.putBoolean("activity_that_was_killed", false);
				resultsEditor.commit();
			} // recreating activities further up the chain
			else {
				Log.d(TAG, "Recreating backstack activity");
				globals.initializeAndLoadArrayLists(this);
			}
		}

		// Retrieve project and try to find one for stepList
		Log.d(TAG, "Get project");
		// With no project_id_extra the id defaults to 0. thisProject then stays null unless some
		// project has id 0.
		int projectId = getIntent().getIntExtra("project_id_extra", 0);
		ArrayList<Project> projects = Globals.getInstance().getProjectsArrayList();
		for (Project project : projects) {
			if (project.getId() == projectId) {
				thisProject = project;
				Log.d(TAG, "project found");
				break;
			}
		}
		
    appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		nameLabelTextView = (TextView) findViewById(R.id.nameLabelTextView);
		acceptImageViewContainer = (LinearLayout) findViewById(R.id.acceptImageViewContainer);
		stepNameEditText = (EditText) findViewById(R.id.stepNameEditText);
		descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
		activityTypeRadioGroup = (RadioGroup) findViewById(R.id.activityTypeRadioGroup);
		exerciseStepRadio = (RadioButton) findViewById(R.id.exerciseStepRadio);
		routineStepRadio = (RadioButton) findViewById(R.id.routineStepRadio);
		projectStepRadio = (RadioButton) findViewById(R.id.projectStepRadio);
		chooseExerciseLinearLayout = (LinearLayout) findViewById(R.id.chooseExerciseLinearLayout);
		chooseExerciseTextView = (TextView) findViewById(R.id.chooseExerciseTextView);
		chooseTypeLinearLayout = (LinearLayout) findViewById(R.id.chooseTypeLinearLayout);
		chooseTypeTextView = (TextView) findViewById(R.id.chooseTypeTextView);
		
		Log.d(TAG, "Views initialized");
		
		// Any change of radio button drops the current selection and the set type and hides the
		// type row. Only the prompt text is changed, so the user must pick again from the matching
		// dialog.
		activityTypeRadioGroup.setOnCheckedChangeListener 
      (new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup rG, int checkedId)
          {
              chooseTypeLinearLayout.setVisibility(View.GONE);
              exerciseToAdd = null;
              routineToAdd = null;
              projectToAdd = null;
              rliType = 0;
              switch (activityTypeRadioGroup.getCheckedRadioButtonId()) { 
                  case R.id.exerciseStepRadio : 
                      chooseExerciseTextView.setText(R.string.choose_an_exercise); 
                      break; 
                  case R.id.routineStepRadio : 
                      chooseExerciseTextView.setText(R.string.choose_a_routine); 
                      break;
                  case R.id.projectStepRadio : 
                      chooseExerciseTextView.setText(R.string.choose_a_project); 
                      break; 
              }
          }
      });
		
		Log.d(TAG, "activityTypeRadioGroup configured");

		// In edit mode the form is filled from the passed step. The radio calls below fire the
		// checked-change listener, which nulls all three selections and rliType, so each block
		// must assign its selection after calling setChecked.
		if (getIntent().getBooleanExtra(EDITING, false)) {
		  
		  appTitleBar.setText(R.string.edit_step);
		  
			Log.d(TAG, "Editing...");
			
			thisStep = (Step) getIntent().getSerializableExtra("step_extra");
			nameLabelTextView.setText(R.string.edit_step_);
			if (thisStep.getName() != null)
				stepNameEditText.setText(thisStep.getName());
			if (thisStep.getDescription() != null)
				descriptionEditText.setText(thisStep.getDescription());
			// The three blocks run in the order routine, project, exercise, so if a step carried
			// more than one of them the last non-null one decides the radio button and the
			// selection.
			if (thisStep.getRoutine() != null) {
			  routineStepRadio.setChecked(true);
			  exerciseStepRadio.setChecked(false);
			  projectStepRadio.setChecked(false);
        Log.d(TAG, "Routines radio button checked");
        chooseExerciseTextView.setText(thisStep.getRoutine().getName());
        exerciseToAdd = null;
        routineToAdd = thisStep.getRoutine();
        projectToAdd = null;
			}
			
			if (thisStep.getProject() != null) {
        routineStepRadio.setChecked(false);
        exerciseStepRadio.setChecked(false);
        projectStepRadio.setChecked(true);
        Log.d(TAG, "Projects radio button checked");
        chooseExerciseTextView.setText(thisStep.getProject().getName());
        projectToAdd = thisStep.getProject();
        exerciseToAdd = null;
        routineToAdd = null;
      }
			
			if (thisStep.getExercise() != null) {
			  routineStepRadio.setChecked(false);
			  exerciseStepRadio.setChecked(true);
        Log.d(TAG, "Exercises radio button checked");
				chooseExerciseTextView.setText(thisStep.getExercise().getName());
        exerciseToAdd = thisStep.getExercise();
        routineToAdd = null;
        projectToAdd = null;
				// The type row is shown only for exercises not done for time. If the stored
				// rliType is none of 1 to 3, no case matches and rliType keeps 0 from the
				// listener.
				if (thisStep.getExercise().isForTime())
					chooseTypeLinearLayout.setVisibility(View.GONE);
				else
					chooseTypeLinearLayout.setVisibility(View.VISIBLE);
				switch (thisStep.getRliType()) {
					case 1 : 
						chooseTypeTextView.setText(R.string.straight_sets_one_all_out_set);
						rliType = 1;
						break;
					case 2 :    
						chooseTypeTextView.setText(R.string.triangle);
						rliType = 2;
						break;
					case 3 : 
						chooseTypeTextView.setText(R.string.w); 
						rliType = 3;
						break;
					}
			}
		} else {
			appTitleBar.setText(R.string.create_step);
		}

		// Opens the list dialog that matches the checked radio button. If no button is checked, no
		// case matches and nothing happens.
		chooseExerciseLinearLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        
        switch (activityTypeRadioGroup.getCheckedRadioButtonId()) { 
            case R.id.exerciseStepRadio : 
              addExerciseToStep();
                break; 
            case R.id.routineStepRadio : 
              addRoutineToStep();
                break;
            case R.id.projectStepRadio : 
                addProjectToStep();
                break; 
        } 
      
      }});
		
		chooseTypeLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseType();
			}});

		// Builds the result when the accept area is tapped. A blank name becomes "" but a blank
		// description becomes null. Nothing is returned until one of exerciseToAdd, routineToAdd
		// or projectToAdd is set.
		acceptImageViewContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			  // get the name
			  String name = "";
			  if (stepNameEditText.getText().toString().trim().length() > 0)
			    name = stepNameEditText.getText().toString().trim();
			  
			  // get the description
			  String description = null;
				if (descriptionEditText.getText().toString().trim().length() > 0)
				  description = descriptionEditText.getText().toString().trim();
							
				if ((exerciseToAdd == null) && (routineToAdd == null) && (projectToAdd == null)) {
				  Toast.makeText(getApplicationContext(), R.string.please_select_an_activity_, Toast.LENGTH_SHORT).show();
				  return;
				} 

				// changed starts true, so every new step always takes the "make a new step"
				// branch. Only in edit mode can the checks below clear it.
				boolean changed = true;
				
				Intent returnIntent = new Intent();
				
				if (getIntent().getBooleanExtra(EDITING, false)) {
					// Each branch is chosen by what the original step held. The step counts as
					// unchanged only if the same radio type is checked and the selection has the
					// same name and user name. For example, editing a step whose project is named
					// "Legs" and re-picking a project also named "Legs" by the same user leaves
					// changed false.
					if (thisStep.getProject() != null) { // check if project changed
            if (activityTypeRadioGroup.getCheckedRadioButtonId() != R.id.projectStepRadio) {
              Log.d(TAG, "Activity changed from project to...");
            } else if ((!thisStep.getProject().getName().equals(projectToAdd.getName())) ||
                       (!thisStep.getProject().getUserName().equals(projectToAdd.getUserName()))) {
              Log.d(TAG, "Project changed");
            } else {
              changed = false;
              Log.d(TAG, "Project not changed");
            }
	        } else if (thisStep.getRoutine() != null) { // check if routine changed
            if (activityTypeRadioGroup.getCheckedRadioButtonId() != R.id.routineStepRadio) {
              Log.d(TAG, "Activity changed from routine to...");
            } else if ((!thisStep.getRoutine().getName().equals(routineToAdd.getName())) ||
                       (!thisStep.getRoutine().getUserName().equals(routineToAdd.getUserName()))) {
              Log.d(TAG, "Routine changed");
            } else {
              changed = false;
              Log.d(TAG, "Routine not changed");
            }
	        } else { // check if exercise changed
            if (activityTypeRadioGroup.getCheckedRadioButtonId() != R.id.exerciseStepRadio) {
              Log.d(TAG, "Activity changed from exercise to...");
            } else if ((!thisStep.getExercise().getName().equals(exerciseToAdd.getName())) ||
                       (!thisStep.getExercise().getUserName().equals(exerciseToAdd.getUserName()))) {
              Log.d(TAG, "Exercise changed");
            } else if (thisStep.getExercise().isForTime()) {
              changed = false;
              Log.d(TAG, "Exercise not changed");
            } else { // we need to check if the rli type changed
              Log.d(TAG, "Checking if exercise is same rli type");
              if (thisStep.getRliType() == rliType) {
                changed = false;
                Log.d(TAG, "Exercise not changed");
              } else {
                Log.d(TAG, "Exercise rli type changed");
              }
            }
	        }
	      }
	      
	      // When the activity is unchanged, the original step object is kept, so its other data
	      // survives. Only name and description are replaced, and BOOL_UPDATE_STEP tells the
	      // receiver that an existing step was updated.
	      if (changed == false) { // just change this step
	        thisStep.setName(name);
					thisStep.setDescription(description);
					Globals globals = Globals.getInstance();
					globals.fakeDataPutExtra(AddStepActivity.this, "step_extra", thisStep); // we aren't using the selections so we can just return this original step
					resultsEditor.putBoolean(AddStepActivity.BOOL_UPDATE_STEP, true);
			    resultsEditor.commit();
					Log.d(TAG, "returning ProjectActivity.STEP_EXTRA");
	      } else { // make a new step
	        
	        Log.d(TAG, "packaging new step");
	        // Notes are carried over from the edited step so that replacing its activity does not
	        // drop them. A new step starts with "".
	        String notes = "";
	        if (getIntent().getBooleanExtra(EDITING, false)) {
            notes = thisStep.getNotes();
          }
	        
				  // Every code path that sets one of the three selections nulls the other two, so
				  // exactly one of these blocks runs. Each packages the fields into returnIntent,
				  // builds a Step from it with the current time, and hands it to Globals under
				  // step_extra. Only the exercise variant passes rliType; the others pass 0.
				  if (exerciseToAdd != null) {
					  Log.d(TAG, "exerciseToAdd.getName():" + exerciseToAdd.getName());
				  	Step.packageIntent(returnIntent, name, description, System.currentTimeMillis(), exerciseToAdd, null, null, rliType, notes);
				  	Step step = new Step(returnIntent);
	            Globals globals = Globals.getInstance();	            
	            globals.fakeDataPutExtra(AddStepActivity.this, "step_extra", step);
					} 
				  
				  if (routineToAdd != null) {
				    Log.d(TAG, "routineToAdd.getName():" + routineToAdd.getName());
				  	Step.packageIntent(returnIntent, name, description, System.currentTimeMillis(), null, routineToAdd, null, 0, notes);
            Step step = new Step(returnIntent);
            Globals globals = Globals.getInstance();          
            globals.fakeDataPutExtra(AddStepActivity.this, "step_extra", step);
					} 
				  
				  if (projectToAdd != null) {
				    Log.d(TAG, "projectToAdd.getName():" + projectToAdd.getName());
				  	Step.packageIntent(returnIntent, name, description, System.currentTimeMillis(), null, null, projectToAdd, 0, notes);
            Step step = new Step(returnIntent);
            Globals globals = Globals.getInstance();          
            globals.fakeDataPutExtra(AddStepActivity.this, "step_extra", step);
					}
	        
	      }

				// hide keyboard
				stepNameEditText.clearFocus();
				// The keyboard is hidden for both fields before finishing, since either one may
				// hold focus.
				descriptionEditText.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(stepNameEditText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
				
				// return position of edited step
				resultsEditor.putInt("step_position", getIntent().getIntExtra("step_position", 0));
			  
			  // The result code goes both to setResult and to the preferences file, because the
			  // receiving side reads fake_result_code from preferences rather than from the real
			  // result.
			  setResult(RESULT_OK);
			  resultsEditor.putInt("fake_result_code", RESULT_OK);
			  resultsEditor.commit();
			  
				finish();
			}});

		Log.d(TAG, "addButton configured");
	}

	@Override
  protected void onPause() {
	  
    Log.d(TAG, "Entered onPause");
    // Pausing right after a header click finds fakeRequestCode set to one of 0, 1 or 2, so
    // waitingForResults becomes true while AddProjectActivity runs. The result read here is only
    // logged.
    waitingForResults = (fakeRequestCode != 66);
    int result = activityResults.getInt("fake_result_code", 66); // 66 will never come as a result
    Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
    Log.d(TAG, "result: " + result);
    Log.d(TAG, "waitingForResutls: " + waitingForResults);
    
  	super.onPause();
	} // end of onPause()
	
  @Override
  protected void onResume() {
    super.onResume();
    
    Log.d(TAG, "Entered onResume");
    // Android delivers onActivityResult before onResume, so the returned ids are consumed before
    // this wipe. Clearing here removes stale results so a later resume cannot pick them up again.
    resultsEditor.clear();
    resultsEditor.commit();
    Log.d(TAG, "results sharedPreferences was reset");
  } // end of onResume()
	
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Log.d(TAG, "Entered onActivityResult");
    int result = activityResults.getInt("fake_result_code", 66); // 66 will never come as a result
    Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
    Log.d(TAG, "result: " + result);
    
    // The early return skips work when no request was pending or when fakeOnActivityResult has
    // already handled it and cleared the flag.
    if (waitingForResults == false)
      return;

    fakeOnActivityResult(fakeRequestCode, result, null); // results are read from shared preferences, not from an intent
  } // end of onActivityResult()

  /**
   * Clears fakeRequestCode first so later pauses and restores see no pending request. It then
   * applies the returned item only if the request code matches and the result is RESULT_OK. For
   * example, requestCode 1 with RESULT_OK searches the routines list for routine_id_extra.
   */
  protected void fakeOnActivityResult(int requestCode, int resultCode, Intent intent) {

    Log.d(TAG, "Entered fakeOnActivityResult");
    fakeRequestCode = 66;
    Log.d(TAG, "fakeRequestCode was reset");
    
    int id;
    
    // The id comes from exercise_id_extra and defaults to 0. If no exercise in the global list has
    // that id, found stays false and the current selection is left as it was.
    if ((requestCode == (ADD_NEW_EXERCISE_REQUEST)) && (resultCode == Activity.RESULT_OK)) {
      Exercise newExercise = new Exercise();
      boolean found = false;
      ArrayList<Exercise> exercises = Globals.getInstance().getExercisesArrayList();
      for (Exercise e : exercises) {
        id = activityResults.getInt("exercise_id_extra", 0);
        if (e.getId() == id) {
          newExercise = e;
          found = true;
          Log.i(TAG, "exercise found...");
          break;
        }
      }
      if (found) {
        chooseExerciseTextView.setText(newExercise.getName());
        exerciseToAdd = new Exercise(newExercise, true, false);
        routineToAdd = null;
        projectToAdd = null;
        
        // A newly created exercise gets the same defaults as one picked from the dialog: type 1
        // with the row visible, or type 0 with the row hidden if it is for time.
        if (newExercise.isForTime() == false) {
          chooseTypeLinearLayout.setVisibility(View.VISIBLE);
          chooseTypeTextView.setText(R.string.straight_sets_one_all_out_set);
          rliType = 1;
        } else {
          rliType = 0;
          chooseTypeLinearLayout.setVisibility(View.GONE);
        }
      }
    } 
    
    // Same lookup as for exercises, but against routine_id_extra. The routine object from the
    // global list is stored directly, and rliType is not touched.
    if ((requestCode == (ADD_NEW_ROUTINE_REQUEST)) && (resultCode == Activity.RESULT_OK)) {
      Routine newRoutine = new Routine();
      boolean found = false;
      ArrayList<Routine> routines = Globals.getInstance().getRoutinesArrayList();
      for (Routine r : routines) {
        id = activityResults.getInt("routine_id_extra", 0);
        if (r.getId() == id) {
          newRoutine = r;
          found = true;
          Log.d(TAG, "routine found");
          break;
        }
      }
      if (found) {
        chooseExerciseTextView.setText(newRoutine.getName());
        exerciseToAdd = null;
        routineToAdd = newRoutine;
        projectToAdd = null;
      }
    } 
    
    // Same lookup against project_id_extra. The self-containment check done in addProjectToStep is
    // not applied to a project created here.
    if ((requestCode == (ADD_NEW_PROJECT_REQUEST)) && (resultCode == Activity.RESULT_OK)) {
      Project newProject = new Project();
      boolean found = false;
      ArrayList<Project> projects = Globals.getInstance().getProjectsArrayList();
      for (Project p : projects) {
        id = activityResults.getInt("project_id_extra", 0);
        if (p.getId() == id) {
          newProject = p;
          found = true;
          Log.i(TAG, "project found...");
          break;
        }
      }
      if (found) {
        chooseExerciseTextView.setText(newProject.getName());
        exerciseToAdd = null;
        routineToAdd = null;
        projectToAdd = newProject;
      }
    }
    // Cleared on every path, including when the id was not found or the result was not RESULT_OK,
    // so one launch is never processed twice.
    waitingForResults = false;
    Log.d(TAG, "waitingForResults set to false");
  } // end of fakeOnActivityResult()
  
  @Override
	protected void onSaveInstanceState(Bundle outState) {
	  Log.d(TAG, "Entered onSaveInstanceState");
		Globals globals = Globals.getInstance();
	  globals.putListsOutstate(this);
	  // The pending request code is saved in the bundle so that, after recreation,
	  // onRestoreInstanceState can tell whether a child activity's result is still due. The flag
	  // in preferences tells onCreate to restore the lists from saved state.
	  outState.putInt("fake_request_code", fakeRequestCode);
	  resultsEditor.putBoolean("activity_that_was_killed", true);
    resultsEditor.commit();
	  
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  Log.d(TAG, "Entered onRestoreInstanceState");
  	// If the bundle holds a pending code (not 66), the result is applied right away from
  	// preferences. This works even after the process was killed, because the result never depended
  	// on an intent.
  	fakeRequestCode = savedInstanceState.getInt("fake_request_code");
  	waitingForResults = (fakeRequestCode != 66);
  	if (waitingForResults) {
      Log.d(TAG, "waiting for results");
      int result = activityResults.getInt("fake_result_code", 66); // 66 will never come as a result
      Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
      Log.d(TAG, "result: " + result);
      fakeOnActivityResult(fakeRequestCode, result, null); // results are read from shared preferences, not from an intent
    } else {
      Log.d(TAG, "not waiting for results");
      int result = activityResults.getInt("fake_result_code", 66); // 66 will never come as a result
      Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
      Log.d(TAG, "result: " + result);
    }
  	super.onRestoreInstanceState(savedInstanceState);
	}
 
	/**
	 * Shows a dialog listing every global exercise by name and user name, with a "new exercise"
	 * header on top. The rows are built in list order, so a row's position maps back to the same
	 * index in getExercisesArrayList.
	 */
	private void addExerciseToStep() {
    // Select exercise resource for step
	  ArrayList<Exercise> exercisesArrayList = Globals.getInstance().getExercisesArrayList();

		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (Exercise e : exercisesArrayList) {
			
		  HashMap<String, String> map = new HashMap<String, String>();
			map.put("text1", e.getName());
      map.put("text2", e.getUserName());
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(mContext, data, R.layout.two_line_list_item, new String[] {"text1", "text2"}, new int[] {R.id.text1, R.id.text2});

		// use custom dialog
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_list);
		ListView list = (ListView) dialog.findViewById(R.id.dialogListView);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.choose_an_exercise);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			  // The header takes position 0, so the first exercise is at position 1. For example,
			  // a tap on position 3 selects index 2.
			  Exercise exercise = Globals.getInstance().getExercisesArrayList().get(position - 1); // -1 because of header
				exerciseToAdd = new Exercise(exercise, true, false);
				routineToAdd = null;
				projectToAdd = null;
				// A timed exercise has no set type, so rliType is 0 and the type row is hidden.
				// Otherwise the row shows the first option, which is rliType 1.
				if (exercise.isForTime() == false) {
					chooseTypeLinearLayout.setVisibility(View.VISIBLE);
					chooseTypeTextView.setText(R.string.straight_sets_one_all_out_set);
					rliType = 1;
				} else {
					rliType = 0;
					chooseTypeLinearLayout.setVisibility(View.GONE);
				}
				chooseExerciseTextView.setText(exercise.getName());
				dialog.dismiss();
			}

		});

		// add new exercise on header view click
		TextView header = (TextView) this.getLayoutInflater().inflate(R.layout.simple_list_item_1, null);
		header.setText(R.string.new_exercise);
		list.addHeaderView(header);

		// The header does not go through the item listener. It starts AddProjectActivity with mode
		// 1 and sets fakeRequestCode before launching, so onPause already sees a pending request.
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddStepActivity.this, AddProjectActivity.class);
				intent.putExtra("mode", 1);
				fakeRequestCode = ADD_NEW_EXERCISE_REQUEST;
				startActivityForResult(intent, ADD_NEW_EXERCISE_REQUEST);
				dialog.dismiss();
			}

		});

		list.setAdapter(adapter);
		dialog.show();
	}
	
	/**
	 * Works like addExerciseToStep but for routines. Selecting a routine leaves rliType as it was.
	 */
	private void addRoutineToStep() {

	  Log.d(TAG, "Entered addRoutineToStep");
	  
	  // Select routine resource for step
	  ArrayList<Routine> routinesArrayList = Globals.getInstance().getRoutinesArrayList();
	  
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		for (Routine r : routinesArrayList) {
		  HashMap<String, String> map = new HashMap<String, String>();
			map.put("text1", r.getName());
      map.put("text2", r.getUserName());
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(mContext, data, R.layout.two_line_list_item, new String[] {"text1", "text2"}, new int[] {R.id.text1, R.id.text2});

		// use custom dialog
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_list);
		ListView list = (ListView) dialog.findViewById(R.id.dialogListView);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.choose_a_routine);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			  Routine routine = Globals.getInstance().getRoutinesArrayList().get(position - 1); // -1 because of header
				exerciseToAdd = null;
				routineToAdd = routine;
				projectToAdd = null;
				chooseExerciseTextView.setText(routine.getName());
				dialog.dismiss();
			}
		});

		// add new routine on header view click
		TextView header = (TextView) this.getLayoutInflater().inflate(R.layout.simple_list_item_1, null);
		header.setText(R.string.new_routine);
		list.addHeaderView(header);

		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AddStepActivity.this, AddProjectActivity.class);
				// mode 2 and ADD_NEW_ROUTINE_REQUEST are paired so that fakeOnActivityResult
				// searches the routines list on return.
				intent.putExtra("mode", 2);
				fakeRequestCode = ADD_NEW_ROUTINE_REQUEST;
				startActivityForResult(intent, ADD_NEW_ROUTINE_REQUEST);
				dialog.dismiss();
			}

		});

		list.setAdapter(adapter);
		dialog.show();
	}

	/**
	 * Works like the other two pickers but for projects. It also refuses to pick the project that
	 * owns this step.
	 */
	private void addProjectToStep() {
	  Log.d(TAG, "Entered addProjectToStep");
    // Select project resource for step
    ArrayList<Project> projectsArrayList = Globals.getInstance().getProjectsArrayList();

    ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    for (Project p : projectsArrayList) {
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("text1", p.getName());
      map.put("text2", p.getUserName());
      data.add(map);
    }
    SimpleAdapter adapter = new SimpleAdapter(mContext, data, R.layout.two_line_list_item, new String[] {"text1", "text2"}, new int[] {R.id.text1, R.id.text2});

    // use custom dialog
    final Dialog dialog = new Dialog(mContext);
    dialog.setContentView(R.layout.dialog_list);
    ListView list = (ListView) dialog.findViewById(R.id.dialogListView);
    dialog.setCancelable(true);
    dialog.setTitle(R.string.choose_a_project);

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        // A project counts as the owning one when both its name and its user name match
        // thisProject, ignoring case. In that case nothing is selected and the dialog stays open.
        Project project = Globals.getInstance().getProjectsArrayList().get(position - 1); // -1 because of header
        if ((project.getName().equalsIgnoreCase(thisProject.getName()) == false) || 
            (project.getUserName().equalsIgnoreCase(thisProject.getUserName()) == false)) {
          exerciseToAdd = null;
          routineToAdd = null;
          projectToAdd = project;
          chooseExerciseTextView.setText(project.getName());
          dialog.dismiss();
        } else {
          // don't allow a project to be placed within itself
        }
      }
    });

    // add new project on header view click
    TextView header = (TextView) this.getLayoutInflater().inflate(R.layout.simple_list_item_1, null);
    header.setText(R.string.new_project);
    list.addHeaderView(header);

    header.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        Intent intent = new Intent(AddStepActivity.this, AddProjectActivity.class);
        // mode 3 and ADD_NEW_PROJECT_REQUEST are paired so that fakeOnActivityResult searches the
        // projects list on return.
        intent.putExtra("mode", 3);
        fakeRequestCode = ADD_NEW_PROJECT_REQUEST;
        startActivityForResult(intent, ADD_NEW_PROJECT_REQUEST);
        dialog.dismiss();
      }

    });

    list.setAdapter(adapter);
    dialog.show();
  }

	/**
	 * Lets the user pick one of three set types. List positions 0, 1 and 2 become rliType 1, 2 and
	 * 3, and the option text is copied into the type row.
	 */
	private void chooseType() {
	  
	  Log.d(TAG, "Entered selectType");
		// The order of these options fixes the position-to-type mapping used in the click listener
		// and the labels used in onCreate and fakeOnActivityResult.
		final ArrayList<String> options = new ArrayList<String>();
		options.add(getString(R.string.straight_sets_one_all_out_set));
		options.add(getString(R.string.triangle));
		options.add(getString(R.string.w));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, options);

		// use custom dialog
		final Dialog dialog = new Dialog(mContext);
		// Unlike the pickers, this dialog has no title and no header row, so positions index
		// options directly without subtracting 1.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_list);
		ListView list = (ListView) dialog.findViewById(R.id.dialogListView);
		dialog.setCancelable(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			  chooseTypeTextView.setText(options.get(arg2));
			  switch (arg2) { 
          case 0 : 
            rliType = 1; 
            break; 
          case 1 : 
            rliType = 2; 
            break; 
          case 2 : 
            rliType = 3; 
            break; 
			  }
				dialog.dismiss();
			}
		});

		list.setAdapter(adapter);
		dialog.show();
	}

	@Override
	public void onFinishTimePickerDialog(long minutes, int requestCode) {
		
	}

}
