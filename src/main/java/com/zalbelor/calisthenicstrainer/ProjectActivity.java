/*
 * Shows one project's steps in a list whose header holds an edit drop-down, a progress bar and a
 * watch or description button, and opens child screens to add, edit, reorder, delete or copy
 * steps. Child screens are started with startActivityForResult, but their outcome is read from the
 * "ActivtyResultsPrefsFile" preferences and from Globals.fakeDataGetExtra rather than from the
 * result Intent. fakeRequestCode records which child is pending (66 means none), onPause turns
 * that into waitingForResults, and onActivityResult or onRestoreInstanceState then dispatch to
 * fakeOnActivityResult. onResume clears those preferences after they have been read and rebuilds
 * the list with populateAdapter, which every change path also calls.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * thisProject refers to the entry found in Globals' project list rather than a copy, so edits made
 * here change that list directly before saveLists is called.
 */
public class ProjectActivity extends FragmentActivity {

	private static final String TAG = "ProjectActivity";
	/**
	 * Request codes also serve as values of fakeRequestCode, so each must differ from the others
	 * and from the sentinel 66.
	 */
	private static final int ADD_STEP_REQUEST = 0;
	private static final int REORDER_STEPS_REQUEST = 1;
	private static final int EDIT_STEP_REQUEST = 3;
	private static final int ADD_TO_NEW_PROJECT_REQUEST = 2;
	private static final int DELETE_STEPS_REQUEST = 4;
	/**
	 * STEP_EXTRA names both the intent extra and the private file deleted after a step is
	 * returned; STEP_POSITION is used both as an intent extra and as a preferences key.
	 */
	public static final String STEP_EXTRA = "step_extra";
	public static final String IS_STEP = "is_step";
	public static final String STEP_POSITION = "step_position";
	private Project thisProject;
	private StepsListAdapter mAdapter;
	private ListView stepsListView;
	private LinearLayout configureItemsLinearLayout;
	private LinearLayout reorderExericsesLinearLayout;
	private LinearLayout removeExericsesLinearLayout;
	private LinearLayout addExericsesLinearLayout;
	private LinearLayout editLinearLayout;
	private LinearLayout uploadLinearLayout;
	/**
	 * Set by showItemMenu when a step is long-pressed; an edit result is written back at
	 * positionToEdit, and the new-project path in addToProject reuses stepToEdit as the step to
	 * copy.
	 */
	private Step stepToEdit;
	private int positionToEdit;
	private Context mContext;
	private Toast mToast;
	private ImageView treeWithFlagImageView;
	private LinearLayout runningManProgessLayout;
	private ImageView editImageView;
	private ImageView runnungManImageView;
	private View emptyProgessView;
	private ProgressBar progressBar;
	private LinearLayout addStepsTipTextView;
	private TextView percentageProgessTextView;
	private Button watchButton;
	private Animation slide_down;
	private LinearLayout trackProgressLinearLayout;
	private ImageView trackProgressImageView;
	private TextView trackProgressTextView;
	private ImageView descriptionImageView;
	private TextView appTitleBar;
	private LinearLayout descriptionImageViewContainer;
	private LinearLayout progressLayout;
	/**
	 * Preferences that child outcomes are read from (fake_result_code, boolean_update_step,
	 * project_id_extra), which also carry the activity_that_was_killed flag and STEP_POSITION;
	 * cleared on every resume.
	 */
	private SharedPreferences activityResults;
	private SharedPreferences.Editor resultsEditor;
	/**
	 * Request code of the child started for a result, or 66 when none is pending; set just before
	 * each startActivityForResult and reset to 66 at the start of fakeOnActivityResult.
	 */
	private int fakeRequestCode = 66;
	/**
	 * Snapshot, taken in onPause or onRestoreInstanceState, of whether a request was pending;
	 * onActivityResult only dispatches while it is true, and fakeOnActivityResult sets it back to
	 * false.
	 */
	private boolean waitingForResults = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_project);
		mContext = this;
		mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		
		// Mode 0 is Context.MODE_PRIVATE.
		activityResults = getSharedPreferences("ActivtyResultsPrefsFile", 0);
		Log.d(TAG, "activityResults initialized");
		resultsEditor = activityResults.edit();
		Log.d(TAG, "editor initialized");
		
		/** Get data from saved instance */
		if(savedInstanceState!=null){
			Log.d(TAG, "savedInstanceState != null");
			Globals serializedClass = Globals.getInstance();
			if(activityResults.getBoolean("activity_that_was_killed", false)){
				// If activity it was killed
				Log.d(TAG, "This activity was killed");
				serializedClass.getListsOutstate(this);
				resultsEditor.putBoolean("activity_that_was_killed", false);
				resultsEditor.commit();
			}else{
				// activity never was killed. just reloads arraylist when recreating backstack activity
				Log.d(TAG, "Recreating backstack activity");
				serializedClass.initializeAndLoadArrayLists(this);
			}
		}
				
		/** Retrieve project based on id was passed as an extra */
		Intent intent = getIntent();
		// The id defaults to 0 when the extra is absent. The rest of onCreate requires a project
		// with this id in the global list, because thisProject is used directly from here on.
		int projectSelected = intent.getIntExtra("project_id_extra", 0);		
    	for(Project x:Globals.getInstance().getProjectsArrayList()){
    		if(x.getId()==projectSelected){
    			thisProject=x;
    			x.accessed();
    			Log.d(TAG, "project found");
    			break;
    		}
    	}
	    	    	
		/** Sets activity title bar */
    	appTitleBar = (TextView) findViewById(R.id.appTitleBar);
    	
    	/** Sets description headers */
    	descriptionImageViewContainer = (LinearLayout) findViewById(R.id.descriptionImageViewContainer);
    	descriptionImageView = (ImageView) findViewById(R.id.descriptionImageView);
    	
    	/** Creates list of step items and adds listeners */
    	stepsListView = (ListView) findViewById(R.id.stepsListView);
    	
    	/** Sets click listener for back button */    	
    	LinearLayout backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
    	backImageViewContainer.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View view) {
    			onBackPressed();
    		}
    	});
    	
    	/** Sets listeners for listview's headers */
    	LayoutInflater inflater = getLayoutInflater();
        // The header is inflated separately and added to the ListView below, so every position the
        // list reports is one higher than the step's index in the adapter.
        LinearLayout v;
        v = (LinearLayout)inflater.inflate(R.layout.project_list_item_header, null);
        editLinearLayout=(LinearLayout)v.findViewById(R.id.editLinearLayout);
        editImageView = (ImageView)v.findViewById(R.id.editImageView);
        configureItemsLinearLayout=(LinearLayout)v.findViewById(R.id.configureItemsLinearLayout);
        reorderExericsesLinearLayout=(LinearLayout)v.findViewById(R.id.reorderExericsesLinearLayout);
        removeExericsesLinearLayout=(LinearLayout)v.findViewById(R.id.removeExericsesLinearLayout);
        addExericsesLinearLayout=(LinearLayout)v.findViewById(R.id.addExericsesLinearLayout);
        uploadLinearLayout=(LinearLayout)v.findViewById(R.id.uploadLinearLayout);
        treeWithFlagImageView=(ImageView)v.findViewById(R.id.treeWithFlagImageView);
        runningManProgessLayout=(LinearLayout)v.findViewById(R.id.runningManProgessLayout);
        progressLayout=(LinearLayout)v.findViewById(R.id.progressLayout);
        runnungManImageView=(ImageView)v.findViewById(R.id.runnungManImageView);
        emptyProgessView=v.findViewById(R.id.emptyProgessView);
        progressBar=(ProgressBar)v.findViewById(R.id.progressBar);
        percentageProgessTextView=(TextView)v.findViewById(R.id.percentageProgessTextView);
        addStepsTipTextView=(LinearLayout)v.findViewById(R.id.addStepsTipTextView);
        watchButton=(Button)v.findViewById(R.id.watchButton);
        trackProgressLinearLayout=(LinearLayout)v.findViewById(R.id.trackProgressLinearLayout);
        trackProgressTextView=(TextView)v.findViewById(R.id.trackProgressTextView);
        trackProgressImageView=(ImageView)v.findViewById(R.id.trackProgressImageView);
        
        slide_down = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_down);
        
        // Video present gives the watch text; no video but a description gives the description
        // text; neither gives a disabled-looking label and, since isPageMode stays false, no click
        // listener.
        boolean isPageMode = true;
		if(thisProject.getVideoID()==null){
			if(thisProject.getDescription()==null){
				// No video, no description
				watchButton.setText(getString(R.string.no_description_caps));
				watchButton.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
				isPageMode = false;
			}else{
				watchButton.setText(getString(R.string.description_caps));
			}
		}else{
			watchButton.setText(getString(R.string.watch_the_video_caps));
		}
				
        if(isPageMode){
            watchButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the project's page
					Intent intent = new Intent(ProjectActivity.this, ProjectPageActivity.class);
					intent.putExtra("mode", 3);
					intent.putExtra("project_id_extra", thisProject.getId());
					intent.putExtra("page_mode", 4);
					startActivity(intent);
				}
			});
        }
        
        editLinearLayout.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View view) {
        		// Toggles the drop-down. Opening is refused with a toast while the project has no
        		// steps, and the icon and background switch between two states, the closed one
        		// matching hideConfigurationDropDown.
        		if(configureItemsLinearLayout.isShown()){
        			configureItemsLinearLayout.setVisibility(View.GONE);
        			editLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_icon_background));
        			editImageView.setImageResource(R.drawable.edit_routine_005b7a_32);
        		}else{
        			if(thisProject.getSteps().isEmpty()){
        				// One Toast instance is reused, its text replaced before each show.
        				mToast.setText(R.string.please_add_steps_to_your_project);
        				mToast.show();
        			}else{
        				configureItemsLinearLayout.startAnimation(slide_down);
        				configureItemsLinearLayout.setVisibility(View.VISIBLE);
        				editLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.submenu_focused_background));
        				editImageView.setImageResource(R.drawable.arrow_minimize_005b7a_32);
        			}
        		}
        	}
        });
        
        reorderExericsesLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ProjectActivity.this, DragNDropList.class);
				intent.putExtra("project_id_extra", thisProject.getId());
				// fakeRequestCode must be set before launching so onPause sees a pending request;
				// every launch for a result below follows the same pattern.
				fakeRequestCode = REORDER_STEPS_REQUEST;
				startActivityForResult(intent, REORDER_STEPS_REQUEST);
				hideConfigurationDropDown();
			}
		});
        
        removeExericsesLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ProjectActivity.this, DeleteProjectsActivity.class);
				intent.putExtra("project_id_extra", thisProject.getId());
				intent.putExtra("mode", 18);
				fakeRequestCode = DELETE_STEPS_REQUEST;
				startActivityForResult(intent, DELETE_STEPS_REQUEST);
				hideConfigurationDropDown();
			}
		});
        
        trackProgressLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips tracking on this project and copies the new value to the project each step
				// links to, if any, then closes the drop-down and redraws the list and progress
				// header.
				thisProject.setTrackable(!thisProject.isTrackable());
				
				// Also update progress tracking on steps to match 
				for(Step x:thisProject.getSteps()){
					if(x.getProject()!=null){
						x.getProject().setTrackable(thisProject.isTrackable());
					}
				}
				
				hideConfigurationDropDown();
				
				populateAdapter();
			}
		});
        
        addExericsesLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent=new Intent(ProjectActivity.this, AddStepActivity.class);
		        intent.putExtra("project_id_extra", thisProject.getId());
		        fakeRequestCode = ADD_STEP_REQUEST;
		        startActivityForResult(intent, ADD_STEP_REQUEST);
		        hideConfigurationDropDown();
			}
		});
        
        uploadLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Upload is refused with a toast when there are no steps; otherwise
				// AddProjectActivity opens in editing and uploading mode with the creator's id and
				// name. Plain startActivity leaves fakeRequestCode at 66, so no result is awaited.
				if(thisProject.getSteps().isEmpty()){
    				mToast.setText(R.string.please_add_steps_to_your_project);
    				mToast.show();
				}else{
					Intent intent=new Intent(mContext, AddProjectActivity.class);
	        		intent.putExtra("mode", 3);
	        		intent.putExtra("project_id_extra", thisProject.getId());
	        		intent.putExtra("editing", true);
					intent.putExtra("uploading", true);
	        		intent.putExtra("created_by_user_id", thisProject.getUserId());
	        		intent.putExtra("created_by_user_name", thisProject.getUserName());
					startActivity(intent);
				}
			}
		});
        /****************************** Ends Header's listeners code *****************************************/
        
        mAdapter=new StepsListAdapter(this.getApplicationContext(), thisProject); // adapter for the project's steps

        // add header to the ListView
        stepsListView.addHeaderView(v, null, false);
        
        stepsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
	    		Intent intent=new Intent(ProjectActivity.this, AwesomePagerActivity.class);
	    		intent.putExtra("project_id_extra", thisProject.getId());
	    		// Subtracting one removes the header row, so the first step opens at pager index
	    		// 0.
	    		intent.putExtra("goto_position", position-1);
				startActivity(intent);
				hideConfigurationDropDown();
			}
		});
        
        stepsListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracting one for the header gives the adapter index that showItemMenu uses
				// for both getItem and positionToEdit.
				showItemMenu(position-1);
				return true;
			}
		});
        
        // The adapter is set after addHeaderView, which older ListView versions require.
        stepsListView.setAdapter(mAdapter);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Entered onActivityResult");

		// The system's requestCode, resultCode and data are ignored: the stored fake_result_code
		// (66 if no child stored one) and fakeRequestCode are used instead, and only when onPause
		// recorded a pending request.
		int result = activityResults.getInt("fake_result_code", 66);
		Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
		Log.d(TAG, "result: "+result);
		
		if(waitingForResults)
			fakeOnActivityResult(fakeRequestCode, result, null);
	}
	
	protected void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Entered fakeOnActivityResult");
		
		// Reset first so a later onPause does not treat this request as still pending. A
		// resultCode of 66 never equals RESULT_OK (-1), so if the child stored no result no branch
		// below runs.
		fakeRequestCode = 66;
		Log.d(TAG, "fakeRequestCode was reset");
		
		/***********************************************/
		/* Adds the new step to the project            */
		/***********************************************/
        if (requestCode == ADD_STEP_REQUEST && resultCode == RESULT_OK) {
    		Log.d(TAG, "(requestCode == ADD_STEP_REQUEST && resultCode == RESULT_OK)");
    		// The returned step comes from Globals under the STEP_EXTRA key and the file of that
    		// name is then deleted. Its project and routine links are swapped for the instances
    		// with the same id in the global lists, so the step points at shared objects; with no
    		// id match a new empty Project or Routine is linked instead.
    		Step step = (Step) Globals.getInstance().fakeDataGetExtra(this, STEP_EXTRA);
			deleteFile(STEP_EXTRA);
			if(step.getProject()!=null){
				Project newProject= new Project();
				for(Project project:Globals.getInstance().getProjectsArrayList()){
					if(project.getId()==step.getProject().getId()){
						newProject = project;
						Log.i(TAG, "project found...");
						break;
					}
				}
				step.setProject(newProject);
			}
			if(step.getRoutine()!=null){
				Routine newRoutine= new Routine();
				for(Routine routine:Globals.getInstance().getRoutinesArrayList()){
					if(routine.getId()==step.getRoutine().getId()){
						newRoutine = routine;
						Log.i(TAG, "routine found...");
						break;
					}
				}
				step.setRoutine(newRoutine);
			}
			// Added to both project and adapter here; onResume, which runs after this, repopulates
			// the list anyway.
			thisProject.add(step);
			mAdapter.add(step);
			Globals.getInstance().saveLists(this);
        }
        
        /********************************************************/
        /* Deletes checked steps */
        /********************************************************/        
        if (requestCode == DELETE_STEPS_REQUEST && resultCode == RESULT_OK) {
        	// The child screen has already changed the steps, so only the list and header are
        	// rebuilt.
        	populateAdapter();
        }
        
        /********************************************************/
        /* Edits checked step */
        /********************************************************/
        if (requestCode == EDIT_STEP_REQUEST && resultCode == RESULT_OK) {
        	Log.d(TAG, "(requestCode == EDIT_STEP_REQUEST && resultCode == RESULT_OK)");
        	Step step;
        	// Both branches obtain the step the same way and replace the step at positionToEdit,
        	// the index saved by showItemMenu; the stored boolean_update_step flag only selects
        	// which path and log message run.
        	if(activityResults.getBoolean("boolean_update_step", false)){
        		Log.d(TAG, "(data.getSerializableExtra(ProjectActivity.STEP_EXTRA) != null)");
        		step = (Step) Globals.getInstance().fakeDataGetExtra(this, STEP_EXTRA);
				deleteFile(STEP_EXTRA);
				if(step.getProject()!=null){
					Project newProject= new Project();
					for(Project project:Globals.getInstance().getProjectsArrayList()){
						if(project.getId()==step.getProject().getId()){
							newProject = project;
							Log.i(TAG, "project found...");
							break;
						}
					}
					step.setProject(newProject);
				}
				if(step.getRoutine()!=null){
					Routine newRoutine= new Routine();
					for(Routine routine:Globals.getInstance().getRoutinesArrayList()){
						if(routine.getId()==step.getRoutine().getId()){
							newRoutine = routine;
							Log.i(TAG, "routine found...");
							break;
						}
					}
					step.setRoutine(newRoutine);
				}
				thisProject.getSteps().set(positionToEdit, step);
	        }else{
	        	Log.d(TAG, "step = new Step(data);");
        		step = (Step) Globals.getInstance().fakeDataGetExtra(this, STEP_EXTRA);
				deleteFile(STEP_EXTRA);
				if(step.getProject()!=null){
					Project newProject= new Project();
					for(Project project:Globals.getInstance().getProjectsArrayList()){
						if(project.getId()==step.getProject().getId()){
							newProject = project;
							Log.i(TAG, "project found...");
							break;
						}
					}
					step.setProject(newProject);
				}
				if(step.getRoutine()!=null){
					Routine newRoutine= new Routine();
					for(Routine routine:Globals.getInstance().getRoutinesArrayList()){
						if(routine.getId()==step.getRoutine().getId()){
							newRoutine = routine;
							Log.i(TAG, "routine found...");
							break;
						}
					}
					step.setRoutine(newRoutine);
				}
				thisProject.getSteps().set(positionToEdit, step);
	        }
			populateAdapter();	
			Globals.getInstance().saveLists(this);
        }
        
        /********************************************************/
        /* Reorders checked steps */
        /********************************************************/
        if (requestCode == REORDER_STEPS_REQUEST && resultCode == RESULT_OK) {
        	populateAdapter();
        }
        
        /********************************************************/
        /* Add to new project - Steps */
        /********************************************************/
        if (requestCode == ADD_TO_NEW_PROJECT_REQUEST && resultCode == RESULT_OK) {
        	// Looks up the project whose id is stored under project_id_extra in the results
        	// preferences and appends a new Step built from stepToEdit, the step chosen in
        	// addToProject; if no id matches, the step goes into a fresh Project that is not in
        	// the global list.
        	Project newProject= new Project();
			for(Project project:Globals.getInstance().getProjectsArrayList()){
				if(project.getId()==activityResults.getInt("project_id_extra", 0)){
					newProject = project;
					Log.i(TAG, "project found...");
					break;
				}
			}
			newProject.add(new Step(stepToEdit, true));
			Globals.getInstance().saveLists(ProjectActivity.this);
        }
        // Cleared so onActivityResult does not dispatch this request a second time, for example
        // after onRestoreInstanceState has already handled it.
        waitingForResults = false;
        Log.d(TAG, "waitingForResults set to false");
    }

	@Override
	public void onBackPressed() {
		// Hands this screen's own STEP_POSITION extra (0 if absent) back through the results
		// preferences; commit writes synchronously, so the value is stored before the activity
		// finishes.
		resultsEditor.putInt(STEP_POSITION, getIntent().getIntExtra(STEP_POSITION, 0));
		resultsEditor.commit();
		super.onBackPressed();
	}

	private void showItemMenu(final int positionSelected){
		// This reads the field adapter of steps; the local ArrayAdapter named mAdapter declared
		// below shadows that field only for the rest of this method.
		stepToEdit = (Step) mAdapter.getItem(positionSelected);
		positionToEdit = positionSelected;
		final ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add(getString(R.string.edit));
		menuItems.add(getString(R.string.delete));
		menuItems.add(getString(R.string.add_copy_to_project));
		final ArrayAdapter<String> mAdapter=new ArrayAdapter<String>(this,R.layout.simple_list_item_1,menuItems);
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_list);
		// A null or blank step name falls back to the generic options title.
		if(stepToEdit.getName()!=null){
			if(stepToEdit.getName().trim().length()>0){
				dialog.setTitle(stepToEdit.getName());
			}else{
				dialog.setTitle(R.string.options);
			}
		}else{
			dialog.setTitle(R.string.options);
		}
		ListView list = (ListView) dialog.findViewById(R.id.dialogListView); // sets the RESOURCE for the list of texts
		list.setAdapter(mAdapter); // sets adapter to the item in xml layout
		dialog.setCancelable(true); // this works when touching the outside of the dialog
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the order menuItems was filled: 0 edit, 1 delete, 2 add copy.
				// Editing starts AddStepActivity for a result with the step attached, and the
				// dialog is dismissed in every case.
				switch(position){
					case 0 : // edits selected item
						Intent intent=new Intent(ProjectActivity.this, AddStepActivity.class);
				        intent.putExtra("project_id_extra", thisProject.getId());
						intent.putExtra("editing", true);
						intent.putExtra(STEP_EXTRA, stepToEdit);
						fakeRequestCode = EDIT_STEP_REQUEST;
						startActivityForResult(intent, EDIT_STEP_REQUEST);
						break;
					case 1 : // deletes selected item
						deleteItem(positionSelected);
						break;
					case 2 : // add copy to a project
						addToProject(positionSelected);
						break;
				};
				dialog.dismiss();
			}
		});
		dialog.show(); // shows the actual dialog		
	}
	
	private void deleteItem(final int positionToRemove){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_);
		builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_step_);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Runs only on confirmation, Cancel does nothing: the step is removed from the
				// adapter by index, the project's steps are rebuilt from the adapter's list, then
				// the list is redrawn and the lists saved.
				mAdapter.remove(positionToRemove);
				editProject(); // rebuilds the project's steps from the adapter
				populateAdapter(); // refreshes the list and the progress header
				Globals.getInstance().saveLists(ProjectActivity.this);
			}
		});
		builder.show();
	}
	
	private void addToProject(final int position){
		final Step step = (Step) mAdapter.getItem(position);
		// 1 create menu
		final ArrayList<String> menuItems = new ArrayList<String>();
		// Names are added in the global list's order, so a tapped row's position indexes that same
		// list in the click handler below.
		for(Project projectsListProjects:Globals.getInstance().getProjectsArrayList()){
			menuItems.add(projectsListProjects.getName()); // adds all items to list;
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_list_item_1,menuItems);
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_list);
		ListView list = (ListView) dialog.findViewById(R.id.dialogListView); // sets the RESOURCE for the list of texts
		dialog.setCancelable(true); // this works when touching the outside of the dialog
		dialog.setTitle(R.string.add_to_project);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The chosen project may be this one, so the list is redrawn before saving and
				// confirming with a toast.
				Project project = Globals.getInstance().getProjectsArrayList().get(position);
				project.add(new Step(step, true));
				dialog.dismiss();
				populateAdapter();
				Globals.getInstance().saveLists(ProjectActivity.this);
				mToast.setText(getString(R.string.added_to_)+project.getName());
				mToast.show();
			}
		});
		
		// The new-project row is a footer with its own click listener; it is added before
		// setAdapter, which older ListView versions require.
		TextView extras = (TextView)getLayoutInflater().inflate(R.layout.simple_list_item_1, null);
		extras.setText(R.string.new_project);
		list.addFooterView(extras); // "new project" entry at the end of the list
		extras.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts AddProjectActivity for a result; the copy is made later in
				// fakeOnActivityResult from stepToEdit once the new project's id has been stored.
				stepToEdit = step; // copied into the new project once it is created
				Intent intent=new Intent(ProjectActivity.this, AddProjectActivity.class);
        		intent.putExtra("mode", 3);
    			fakeRequestCode = ADD_TO_NEW_PROJECT_REQUEST;
				startActivityForResult(intent, ADD_TO_NEW_PROJECT_REQUEST);
				dialog.dismiss();
				populateAdapter();
			}
		});		
		list.setAdapter(adapter); // sets adapter to the item in xml layout 
		dialog.show(); // shows the actual dialog
	}
	
	/**
	 * Called after each drop-down action so the header returns to its closed look.
	 */
	private void hideConfigurationDropDown(){
		configureItemsLinearLayout.setVisibility(View.GONE); // hides extras after one click
		editImageView.setImageResource(R.drawable.edit_routine_005b7a_32); // change image
		editLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_icon_background));
	}
	
	private void editProject(){
		// this updates the list after deleting items
		thisProject.getSteps().clear();
		for(Step step:mAdapter.getArrayList()){
			thisProject.add(step);
		}
	}
	
	/**
	 * Rebuilds the adapter from thisProject, resets every step's editing flag, then sets the
	 * progress header and the empty-state tip; called on resume and after every change.
	 */
	private void populateAdapter(){
		mAdapter.clear(); // this erases the whole table
		for(Step step:thisProject.getSteps())
    		mAdapter.add(step); // adds all items to project list
		
		for(Step step:thisProject.getSteps())
			step.setEditing(false);
		
		if(thisProject.isTrackable()){
			progressLayout.setVisibility(View.VISIBLE);
			trackProgressTextView.setText(getString(R.string.hide_progess));
			trackProgressImageView.setImageResource(R.drawable.hide_progress_005b7a_32);

	    	int overallProgress = thisProject.getProgress();
			percentageProgessTextView.setText(getString(R.string.overall_progress_)+overallProgress+"%");

			// Weight of the running man's part, kept between 10 and 96 until the project is complete
			int progressWeight;
			// Worked examples of the split: 5% gives 10 vs 90, 50% gives 50 vs 50, 98% gives 96 vs
			// 4, and above 99% gives 100 vs 0 with the runner hidden, the flagless tree shown and
			// a closing message replacing the percentage text.
			if(overallProgress>96){
				if(overallProgress>99){
					runnungManImageView.setVisibility(View.GONE);
					treeWithFlagImageView.setImageResource(R.drawable.tree_51_48);
					percentageProgessTextView.setText(R.string.great_job_good_luck_on_your_next_project_);
					progressWeight = 100;
				}else{
					runnungManImageView.setVisibility(View.VISIBLE);
					treeWithFlagImageView.setImageResource(R.drawable.tree_51_48_with_flag);
					progressWeight = 96;
				}
			}else{
				runnungManImageView.setVisibility(View.VISIBLE);
				treeWithFlagImageView.setImageResource(R.drawable.tree_51_48_with_flag);
				if(overallProgress<10){
					progressWeight = 10;
				}else{
			    	progressWeight = overallProgress;
				}
			}
	    	
	    	// Update progress bar state
			progressBar.setMax(100);
			progressBar.setProgress(overallProgress);
			
			// Update progress view weights based on progress amount
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, progressWeight*1.0f);
			LinearLayout.LayoutParams secondParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (100-progressWeight)*1.0f);
			runningManProgessLayout.setLayoutParams(param);
			emptyProgessView.setLayoutParams(secondParam);
		}else{
			progressLayout.setVisibility(View.GONE);
			trackProgressTextView.setText(getString(R.string.view_progress));
			trackProgressImageView.setImageResource(R.drawable.running_005b7a_32);
		}
	  	
    	/** Adds tip for adding steps to project is project steps is empty **/
    	if(mAdapter.getCount() > 0){
    		addStepsTipTextView.setVisibility(View.GONE);
    		percentageProgessTextView.setVisibility(View.VISIBLE);
    		watchButton.setVisibility(View.VISIBLE);
    	}else{
    		addStepsTipTextView.setVisibility(View.VISIBLE);
    		percentageProgessTextView.setVisibility(View.GONE);
    		watchButton.setVisibility(View.GONE);
    	}
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "Entered onPause");
		// A request is pending when a launch for result changed fakeRequestCode from 66; plain
		// startActivity calls leave it at 66.
		waitingForResults = fakeRequestCode != 66;
		
		int result = activityResults.getInt("fake_result_code", 66);
		Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
		Log.d(TAG, "result: "+result);
		Log.d(TAG, "waitingForResutls: "+waitingForResults);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Entered onResume");
		
		appTitleBar.setText(thisProject.getName());
		
		// clears the stored results
		resultsEditor.clear();
		resultsEditor.commit();
		Log.d(TAG, "results sharedPreferences was reset");
		
		populateAdapter();
	}
		
	@Override
	protected void onSaveInstanceState(Bundle saveInstanceState) {
		Log.d(TAG, "Entered onSaveInstanceState");
		// The lists are saved and the killed flag committed so that onCreate, on receiving this
		// bundle, restores the saved lists; fakeRequestCode goes into the bundle for
		// onRestoreInstanceState.
		Globals.getInstance().putListsOutstate(this);
		saveInstanceState.putInt("fake_request_code", fakeRequestCode);
		// Marks this activity as killed so onCreate restores the lists
		resultsEditor.putBoolean("activity_that_was_killed", true);
		resultsEditor.commit();
		super.onSaveInstanceState(saveInstanceState);		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "Entered onRestoreInstanceState");
		// Restores the pending request and, if there is one, dispatches it at once with the stored
		// result code; fakeOnActivityResult then clears the pending state.
		fakeRequestCode = savedInstanceState.getInt("fake_request_code");
		waitingForResults = fakeRequestCode != 66;
		if(waitingForResults){
			Log.d(TAG, "waiting for results");
			int result = activityResults.getInt("fake_result_code", 66);
			Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
			Log.d(TAG, "result: "+result);
			fakeOnActivityResult(fakeRequestCode, result, null);
		}else{
			Log.d(TAG, "not waiting for results");
			int result = activityResults.getInt("fake_result_code", 66);
			Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
			Log.d(TAG, "result: "+result);
		}
		super.onRestoreInstanceState(savedInstanceState);		
	}
}
