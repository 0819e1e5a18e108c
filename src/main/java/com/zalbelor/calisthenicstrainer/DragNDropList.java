/*
 * Shows one of three lists (speed dial entries, a routine's items, or a project's steps) as a
 * drag-and-drop list and writes the new order back when the accept container is tapped. onCreate
 * picks the mode from intent extras and builds one map per row. Each map holds the domain object
 * under a mode-specific key plus a display "name", and the maps go to the adapter. On accept the
 * same extras are checked again, and the matching backing list is cleared and refilled in adapter
 * order. A result code is then stored and a SaveListsTask is started. getStepInfo and
 * getSetsandRepsText build the labels for project steps.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DragNDropList extends Activity implements SaveListsTask.SaveListsTaskListener{
	private final static String TAG = "DragNDropList";
	private TextView appTitleBar;
	private DragNDropListView listView;
	private LinearLayout acceptImageViewContainer;
	/**
	 * One map per row: the adapter shows "name", and the other key ("item", "rli" or "step") holds
	 * the object that is written back on accept.
	 */
	List<HashMap<String, Object>> fillMaps = new ArrayList<HashMap<String, Object>>();
	static List<HashMap<String, Object>> savedList = new ArrayList<HashMap<String, Object>>();
	
	DragNDropSimpleAdapter adapter;

	private Context mContext = this;
	private SharedPreferences activityResults;
	private Editor resultsEditor;
	
	Routine thisRoutine;
	Project thisProject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_drag_ndrop_list_test);
		
		mContext = this;
		
		// The editor is kept for the accept handler, which records a result code in these
		// preferences.
		activityResults = getSharedPreferences("ActivtyResultsPrefsFile", 0);
        Log.d("DragNDropList", "activityResults initialized");
        resultsEditor = activityResults.edit();
        Log.d("DragNDropList", "editor initialized");
        
		appTitleBar = (TextView)findViewById(R.id.appTitleBar);
		acceptImageViewContainer = (LinearLayout)findViewById(R.id.acceptImageViewContainer);

		listView = (DragNDropListView) findViewById(android.R.id.list);
		// Modes are tried in order: the speed dial flag, then a nonzero routine id, then a nonzero
		// project id, with 0 meaning the extra is absent. If none match, fillMaps stays empty.
		if(getIntent().getBooleanExtra("bool_speed_dial", false)){
			appTitleBar.setText(R.string.reorder_speed_dial);
			for(SpeedDialObject speedDialObject : Globals.getInstance().getSpeedDialArrayList()){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("item", speedDialObject);
				// These checks run in the order exercise, routine, project, so when several are
				// set the last non-null one sets the name. When none is set the row has no "name".
				if(speedDialObject.getExercise()!=null){
					map.put("name", speedDialObject.getExercise().getName());
				}
				if(speedDialObject.getRoutine()!=null){
					map.put("name", speedDialObject.getRoutine().getName());
				}
				if(speedDialObject.getProject()!=null){
					map.put("name", speedDialObject.getProject().getName());
				}
				fillMaps.add(map);
			}
		}
		
		else if(getIntent().getIntExtra("routine_id_extra",0)!=0){
			int routineId = getIntent().getIntExtra("routine_id_extra",0);
			for(Routine routine : Globals.getInstance().getRoutinesArrayList()){
				if(routine.getId()==routineId){
					thisRoutine = routine;
					Log.d("DragNDropList", "routine found");
					break;
				}
			}
			appTitleBar.setText(thisRoutine.getName());
			
			for(RoutineListItem routineListItem : thisRoutine.getRoutineListItems()){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("rli", routineListItem);
				// A superset's name takes priority over the exercise's name.
				if(routineListItem.getSuperset()!=null){
					map.put("name", routineListItem.getSuperset().getName());
				}else if(routineListItem.getExercise()!=null){
					map.put("name", routineListItem.getExercise().getName());
				}				
				fillMaps.add(map);
			}
		}
		
		else if(getIntent().getIntExtra("project_id_extra",0)!=0){
			int projectId = getIntent().getIntExtra("project_id_extra",0);
			for(Project project : Globals.getInstance().getProjectsArrayList()){
				if(project.getId()==projectId){
					thisProject = project;
					Log.d("DragNDropList", "project found");
					break;
				}
			}
			appTitleBar.setText(thisProject.getName());
			
			for(Step step : thisProject.getSteps()){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("step", step);
				String stepName = getStepInfo(step);
				map.put("name", stepName);
				fillMaps.add(map);
			}
		}

		// The adapter binds "name" to R.id.text and uses R.id.handler as the drag handle for each
		// row.
		adapter = new DragNDropSimpleAdapter(getApplicationContext(), fillMaps,
				R.layout.dragndrop_row, new String[] { "name" },
				new int[] { R.id.text }, R.id.handler);

		listView.setDragNDropAdapter(adapter);
		
		acceptImageViewContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Mode detection repeats onCreate's order so the same list that was loaded is
				// rebuilt. Clearing and refilling from the adapter keeps the same objects and
				// changes only their order.
				if(getIntent().getBooleanExtra("bool_speed_dial", false)){
					Globals.getInstance().getSpeedDialArrayList().clear();
					for(int i = 0; i < adapter.getCount(); i++){
						HashMap<String,Object> map = (HashMap<String,Object>)adapter.getItem(i);
						Globals.getInstance().getSpeedDialArrayList().add((SpeedDialObject)map.get("item"));
					}
				}else if(getIntent().getIntExtra("routine_id_extra",0)!=0){
					thisRoutine.getRoutineListItems().clear();
					for(int i = 0; i < adapter.getCount(); i++){
						HashMap<String,Object> map = (HashMap<String,Object>)adapter.getItem(i);
						thisRoutine.getRoutineListItems().add((RoutineListItem)map.get("rli"));
					}
					Log.d("DragNDropList", "Routine reordered");
				}else if(getIntent().getIntExtra("project_id_extra",0)!=0){
					thisProject.getSteps().clear();
					for(int i = 0; i < adapter.getCount(); i++){
						HashMap<String,Object> map = (HashMap<String,Object>)adapter.getItem(i);
						thisProject.getSteps().add((Step)map.get("step"));
					}
				}
				// The result is reported both through setResult and as an int in shared
				// preferences under "fake_result_code".
				setResult(RESULT_OK);
				resultsEditor.putInt("fake_result_code", RESULT_OK);
				resultsEditor.commit();
				// The activity is not finished here; onFinishSaveListsTask calls finish instead.
				new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute(new Integer[0]);
			}
		});

	}
	
	/**
	 * A project or routine step shows the parent's name, plus a second line with the step name
	 * only when it is non-blank. For example, project "Pull" with step name "  " gives "Pull". An
	 * exercise step shows the exercise name over a goal line. If the step has none of the three,
	 * the result is "".
	 */
	public String getStepInfo(Step step){
		String info = "";
		if(step.getProject()!=null){
			Project gzProject = step.getProject();
			if(step.getName() != null){
				if(step.getName().trim().length() > 0){
					info = (gzProject.getName() + "\n" + step.getName());
				}else{
					//stepName includes only spaces, so it should never be displayed.
					info = gzProject.getName();
				}
			}else{
				info = (gzProject.getName());
			}
		}else if(step.getRoutine()!=null){
			Routine gzRoutine = step.getRoutine();
			if(step.getName() != null){
				if(step.getName().trim().length() > 0){
					info = (gzRoutine.getName() + "\n" + step.getName());
				}else{
					//stepName includes only spaces, so it should never be displayed.
					info = gzRoutine.getName();
				}
			}else{
				info = (gzRoutine.getName());
			}
		}else if(step.getExercise()!=null){
			Exercise gzExercise = step.getExercise();
			// rliType 2 and 3 add "T" or "W" followed by the programmed triangle or W value. Any
			// other type falls back to the sets and reps text.
			switch(step.getRliType()){
			case 2:
				info = (gzExercise.getName() + "\n" + getString(R.string.be_able_to_complete_a_) + "T" + gzExercise.getProgrammedTriangle());
				break;
			case 3:
				info = (gzExercise.getName() + "\n" + getString(R.string.be_able_to_complete_a_) + "W" + gzExercise.getProgrammedW());
				break;
			default:
				info = (gzExercise.getName() + "\n" + getSetsandRepsText(gzExercise));
				break;
			}
		}
		return info;
	}
	
	/**
	 * Cases are checked in order: timed hold, one-more-rep mode, an unconfigured program, then
	 * equal versus unequal reps across the programmed sets.
	 */
	private String getSetsandRepsText(Exercise gzExercise){
		String setsRepsText = "";
		if(gzExercise.isForTime()){
			// goalTime is in milliseconds and becomes mm:ss. For example, 90000 gives 90000/60000
			// = 1 minute and 90000%60000/1000 = 30 seconds, so "01:30".
			String formatTime = String.format("%02d:%02d",gzExercise.getGoalTime() / DateUtils.MINUTE_IN_MILLIS,
				      gzExercise.getGoalTime() % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS);
			setsRepsText = mContext.getString(R.string.be_able_to_hold_for_) + formatTime;
		}else if(gzExercise.isOnemorerepOn()){
			int sets = gzExercise.getPreferredNumberOfSets();
			// With more than one preferred set the text joins do_, the set count, _sets, of,
			// max_mins and _reps; otherwise a single all-out set is asked for.
			if(sets > 1){
				String setsStr = mContext.getString(R.string.do_);
				setsStr += sets + mContext.getString(R.string._sets);
				String ofText = mContext.getString(R.string.of);
				setsStr += ofText + mContext.getString(R.string.max_mins);
				String repsStr = mContext.getString(R.string._reps);
				setsStr += repsStr;
				setsRepsText = setsStr;
			}else{
				setsRepsText = mContext.getString(R.string.do_one_all_out_set);
			}
			
		}else if(!(gzExercise.getProgrammed().getSets().size() > 0 && gzExercise.getProgrammed().totalReps() > 0)){
			setsRepsText = mContext.getString(R.string.configure_);
		}else{
			// The first set's reps are the reference, and the loop stops at the first set that
			// differs.
			int reps = ((Set) gzExercise.getProgrammed().getSets().get(0)).getReps();
			boolean areRepsEqual = true;
			for(Set gzSet : gzExercise.getProgrammed().getSets()){
				if(gzSet.getReps() != reps){
					areRepsEqual = false;
					break;
				}
			}
			// Singular or plural words are chosen separately for sets and reps.
			if(areRepsEqual){
				String repsStr = "";
				int sets = gzExercise.getProgrammed().getSets().size();
				
				String setsStr = "";
				if(sets > 1){
					setsStr = mContext.getString(R.string._sets);
				}else{
					setsStr = mContext.getString(R.string._set);
				}
				
				if(reps > 1){
					repsStr = mContext.getString(R.string._reps);
				}else{
					repsStr = mContext.getString(R.string._rep);
				}
				
				// Several sets read as a count of sets "of" reps, for example 3 sets of 10. A
				// single set of 1 rep uses the "at least" phrasing, and a single set of more reps
				// uses the "in a row" phrasing.
				if(sets > 1){
					String doSetsText = mContext.getString(R.string.be_able_to_do_);
					String ofText = mContext.getString(R.string.of);
					setsRepsText = doSetsText + sets + setsStr + ofText + reps + repsStr;
				}else if(reps == 1){
					String text = mContext.getString(R.string.be_able_to_do_at_least_);
					setsRepsText = text + reps + repsStr;
				}else{
					String text = mContext.getString(R.string.be_able_to_do_);
					String inARowText = mContext.getString(R.string._in_a_row);
					setsRepsText = text + reps + repsStr + inARowText;
				}
			}else{
				String repsStr = "";
				// Unequal sets are joined by their string forms with " - " between them, and the
				// last is followed by a single space.
				for(int j = 0; j < gzExercise.getProgrammed().getSets().size(); j++){
					if(j == (gzExercise.getProgrammed().getSets().size() - 1)){
						repsStr += String.valueOf(gzExercise.getProgrammed().getSets().get(j)) + " ";
					}else{
						repsStr += String.valueOf(gzExercise.getProgrammed().getSets().get(j)) + " - ";
					}
				}
				
				String text = mContext.getString(R.string.be_able_to_do_);
				setsRepsText = text + repsStr;
			}
		}
		return setsRepsText;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * Called when the save task reports completion, so the activity closes only after the
	 * reordered lists are saved.
	 */
	@Override
	public void onFinishSaveListsTask() {
		finish();
	}

}
