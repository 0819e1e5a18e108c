package com.zalbelor.calisthenicstrainer;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Dialog that lets the user pick an exercise, routine or project from the global lists and append
 * it to the global speed dial list. Its host activity must be a LauncherPagerActivity, because a
 * pick refreshes the speed dial through it.
 */
public class AddToSpeedDialDialogFragment extends DialogFragment
{
	// Constants
	private static final String TAG = "AddToSpeedDialDialogFragment";
	
	// UI elements
	private RadioGroup activityTypeRadioGroup;
	private LinearLayout chooseExerciseLinearLayout;
	private TextView chooseExerciseTextView;

	/**
	 * At most one of these three is non-null at a time. Each pick sets one and nulls the other
	 * two, and changing the type nulls all three.
	 */
	private Exercise exerciseToAdd;
	private Routine routineToAdd;
	private Project projectToAdd;
	
	// Empty constructor
	public AddToSpeedDialDialogFragment()
	{
	}
	
	// Creates a new instance of this dialog fragment
	public static AddToSpeedDialDialogFragment newInstance()
	{
		AddToSpeedDialDialogFragment frag = new AddToSpeedDialDialogFragment();
		return frag;
	}
	
	// Inflate and configure the view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Remove title bar
	    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.speed_dial_add_dialog, container);
		
		// Get reference to UI elements
		activityTypeRadioGroup = (RadioGroup)view.findViewById(R.id.activityTypeRadioGroup);
		chooseExerciseLinearLayout = (LinearLayout)view.findViewById(R.id.chooseExerciseLinearLayout);
		chooseExerciseTextView = (TextView)view.findViewById(R.id.chooseExerciseTextView);


		// Update hint text depending on selected activity type
		activityTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			// Clearing the picks on every type change keeps an item chosen under one type from
			// being added under another.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{				
				// Clear objects
				exerciseToAdd = null;
				routineToAdd = null;
				projectToAdd = null;
				
				// Switch to appropriate activity type selection dialog
				switch(activityTypeRadioGroup.getCheckedRadioButtonId())
				{
				case R.id.exerciseStepRadio:
					chooseExerciseTextView.setText(R.string.choose_an_exercise);
					break;
				case R.id.routineStepRadio:
					chooseExerciseTextView.setText(R.string.choose_a_routine);
					break;
				case R.id.projectStepRadio:
					chooseExerciseTextView.setText(R.string.choose_a_project);
					break;
				default:
					break;
				}	
			}});

		// Let user select activity depending on type
		chooseExerciseLinearLayout.setOnClickListener(new View.OnClickListener()
		{
				@Override
				public void onClick(View v)
				{
					// With no type checked, tapping the row does nothing.
					switch(activityTypeRadioGroup.getCheckedRadioButtonId())
					{
					case R.id.exerciseStepRadio:
						addExercise();
						break;
					case R.id.routineStepRadio:
						addRoutine();
						break;
					case R.id.projectStepRadio:
						addProject();
						break;
					default:
						break;
					}
				}
		});
										
		return view;
	}

	@Override
	public void onResume()
	{
		final Window window = getDialog().getWindow();
		
		// Make the dialog as wide as the screen
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		// Call super onResume after sizing
		super.onResume();
	}
	
	// Used by calling Activity to receive the new added item
	public interface AddToSpeedDialDialogListener
	{
		void onFinishAddToSpeedDialDialog(int type, String data);
	}	
	
	// Called when exercise button is clicked
	private void addExercise()
	{
		Log.d(TAG, "Entered addExercise");
		
		// Initiate hashmap and list
		HashMap<String, String> item = null;
		// Entry i of this list describes entry i of the global exercise list. The click handler
		// relies on this when it indexes the global list with the row position.
		List<HashMap<String,String>> dataHM = new ArrayList<HashMap<String,String>>();
		
		Iterator<Exercise> iterator = Globals.getInstance().getExercisesArrayList().iterator();
		while(iterator.hasNext())
		{
			Exercise myExercise = iterator.next();
		
			// Create new HashMap (add other properties as needed)	
			item = new HashMap<String,String>();
			// These keys must match the "from" array given to SimpleAdapter, which maps text1 and
			// text2 onto the row's two text views.
			item.put("text1", myExercise.getName());
			item.put("text2", myExercise.getUserName());
			dataHM.add(item);
		}
	    		    		    
	    // Prepare the adapter with the content of the list
	    SimpleAdapter mAdapter = new SimpleAdapter(this.getActivity(),
	 	   			dataHM, R.layout.two_line_list_item,
	 	   			new String[] {"text1", "text2" }, 
	 	   			new int[] {R.id.text1, R.id.text2 });
	    		    		    
	    // Prepare the list dialog box
	    final Dialog dialog = new Dialog(this.getActivity());
	    dialog.setContentView(R.layout.dialog_list);
	        		       
	    // Set its title
	    ListView mListView = (ListView)dialog.findViewById(R.id.dialogListView);
	    // Backing out of the list leaves nothing selected and keeps this dialog open.
	    dialog.setCancelable(true);
	    dialog.setTitle(R.string.choose_an_exercise);
	   
	    // Click listener when user selects an item from the list
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        public void onItemClick(AdapterView<?> parent, View itemView,
	                int position, long id)
	        {
	        	// The row position is used directly as an index, so the global exercise list must
	        	// keep its order and size while this chooser is open.
	        	Exercise selectedExercise = Globals.getInstance().getExercisesArrayList().get(position);
	        		        		
	        	exerciseToAdd = selectedExercise;
	        	routineToAdd = null;
	        	projectToAdd = null;
	        	
	        	// Show the name of the selected exercise
	        	chooseExerciseTextView.setText(selectedExercise.getName());
	
	            // Dismiss the list dialog box
	            dialog.dismiss();
	            
	            // This adds the exercise and also closes this dialog, so one tap on a row
	            // completes the whole flow.
	            addItemToList();
	        }
	    });
	    
	    mListView.setAdapter(mAdapter);
	    dialog.show();
	}

	// Called when routine button is clicked
	private void addRoutine()
	{
		// Same flow as addExercise, over the global routine list, with rows and list indices lined
		// up the same way.
		Log.d(TAG, "Entered addRoutine");
		
		// Initiate hashmap and list
		HashMap<String, String> item = null;
		List<HashMap<String,String>> dataHM = new ArrayList<HashMap<String,String>>();
		
		Iterator<Routine> iterator = Globals.getInstance().getRoutinesArrayList().iterator();
		while(iterator.hasNext())
		{
			Routine myRoutine = iterator.next();
		
			// Create new HashMap (add other properties as needed)	
			item = new HashMap<String,String>();
			item.put("text1", myRoutine.getName());
			item.put("text2", myRoutine.getUserName());
			dataHM.add(item);
		}
	    		    		    
	    // Prepare the adapter with the content of the list
	    SimpleAdapter mAdapter = new SimpleAdapter(this.getActivity(),
	 	   			dataHM, R.layout.two_line_list_item,
	 	   			new String[] {"text1", "text2" }, 
	 	   			new int[] {R.id.text1, R.id.text2 });
	    		    		    
	    // Prepare the list dialog box
	    final Dialog dialog = new Dialog(this.getActivity());
	    dialog.setContentView(R.layout.dialog_list);
	        		       
	    // Set its title
	    ListView mListView = (ListView)dialog.findViewById(R.id.dialogListView);
	    dialog.setCancelable(true);
	    dialog.setTitle(R.string.choose_a_routine);
	   
	    // Click listener when user selects an item from the list
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        public void onItemClick(AdapterView<?> parent, View itemView,
	                int position, long id)
	        {
	        	// The position indexes the global routine list directly, so that list must keep
	        	// its order while the chooser is shown.
	        	Routine selectedRoutine = Globals.getInstance().getRoutinesArrayList().get(position);
	        		        		
	        	exerciseToAdd = null;
	        	routineToAdd = selectedRoutine;
	        	projectToAdd = null;
	        	
	        	// Show the name of the selected routine
	        	chooseExerciseTextView.setText(selectedRoutine.getName());
	
	            // Dismiss the list dialog box
	            dialog.dismiss();
	            
	            addItemToList();
	        }
	    });
	    
	    mListView.setAdapter(mAdapter);
	    dialog.show();
	}
	
	// Called when project button is clicked
	private void addProject()
	{
		// Same flow as addExercise, over the global project list.
		Log.d(TAG, "Entered addProject");
		
		// Initiate hashmap and list
		HashMap<String, String> item = null;
		List<HashMap<String,String>> dataHM = new ArrayList<HashMap<String,String>>();
		
		Iterator<Project> iterator = Globals.getInstance().getProjectsArrayList().iterator();
		while(iterator.hasNext())
		{
			Project myProject = iterator.next();
		
			// Create new HashMap (add other properties as needed)	
			item = new HashMap<String,String>();
			item.put("text1", myProject.getName());
			item.put("text2", myProject.getUserName());
			dataHM.add(item);
		}
	    		    		    
	    // Prepare the adapter with the content of the list
	    SimpleAdapter mAdapter = new SimpleAdapter(this.getActivity(),
	 	   			dataHM, R.layout.two_line_list_item,
	 	   			new String[] {"text1", "text2" }, 
	 	   			new int[] {R.id.text1, R.id.text2 });
	    		    		    
	    // Prepare the list dialog box
	    final Dialog dialog = new Dialog(this.getActivity());
	    dialog.setContentView(R.layout.dialog_list);
	        		       
	    // Set its title
	    ListView mListView = (ListView)dialog.findViewById(R.id.dialogListView);
	    dialog.setCancelable(true);
	    dialog.setTitle(R.string.choose_a_project);
	   
	    // Click listener when user selects an item from the list
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        public void onItemClick(AdapterView<?> parent, View itemView,
	                int position, long id)
	        {
	        	// The position indexes the global project list directly, so that list must keep
	        	// its order while the chooser is shown.
	        	Project selectedProject = Globals.getInstance().getProjectsArrayList().get(position);
	        		        		
	        	exerciseToAdd = null;
	        	routineToAdd = null;
	        	projectToAdd = selectedProject;
	        	
	        	// Show the name of the selected project
	        	chooseExerciseTextView.setText(selectedProject.getName());
	
	            // Dismiss the list dialog box
	            dialog.dismiss();
	            
	            addItemToList();
	        }
	    });
	    
	    mListView.setAdapter(mAdapter);
	    dialog.show();
	}

	// Adds the selected item to the speed dial and refreshes it
	private void addItemToList()
	{
		// Only one branch can run, because the selection handlers null the other two fields. With
		// none set, nothing is added, but the speed dial is still refreshed and the dialog closed.
		if (exerciseToAdd != null)
		{
			Log.d(TAG, "exerciseToAdd.getName():" + exerciseToAdd.getName());
			
			Globals.getInstance().getSpeedDialArrayList().add(new SpeedDialObject(exerciseToAdd));
		}
		if (routineToAdd != null)
		{
			Globals.getInstance().getSpeedDialArrayList().add(new SpeedDialObject(routineToAdd));
		}
		if (projectToAdd != null)
		{
			Globals.getInstance().getSpeedDialArrayList().add(new SpeedDialObject(projectToAdd));
		}
		// This throws ClassCastException if the host is any other activity. It runs before
		// dismiss(), while the fragment is still attached to its host.
		LauncherPagerActivity launcherPagerActivity = (LauncherPagerActivity)getActivity();
        launcherPagerActivity.populateSpeedDial();

		// Dismiss add speed dial dialog
		dismiss();
	}

}
