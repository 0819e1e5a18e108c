/*
 * Lets the user edit the programmed sets of one exercise, where each row holds a rep count.
 * onCreate takes the exercise either from a serialized intent extra or by matching its id in the
 * global exercise list. It copies that exercise's sets into a SetListAdapter and adds a header
 * whose plus and minus buttons keep the list between 1 and 10 rows. Tapping a row opens a number
 * picker, and the picked value is written into setToEdit. Accept builds a Workout from the rows,
 * stores it on the exercise, records any change in shared preferences and finishes once
 * SaveListsTask reports back.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Implementing both listener interfaces lets the picker dialog and the save task call back into
 * this activity.
 */
public class ManualSetupActivity extends FragmentActivity 
implements
GetNumberDialogWithPicker.NumberPickerDialogListener,
SaveListsTask.SaveListsTaskListener{
	
	private static final String TAG ="ManualSetupActivity";
	
	// Activity results request codes
	private static final int SET_REPS_REQUEST = 0;

	// Member variables	
	private Context mContext;
	private SetListAdapter mAdapter;
	private Exercise thisExercise;
	private ListView listView;

	private Set setToEdit;
	
	// Member variables
	private LinearLayout subMenuLinearLayout;
	private TextView setsCountTextView;
	private int nSets;

	// Number picker
	private ImageButton plus;
	private ImageButton minus;

	/**
	 * True when the exercise came from the routine extra. In that case accept writes the edited
	 * copy back through Globals instead of relying on the global list.
	 */
	private boolean useSerializedExtra = false;
	// Increment button long click
	private final long REPEAT_DELAY = 100;
	/**
	 * These flags are set by a long press and cleared on ACTION_UP. RepetetiveUpdater reposts
	 * itself only while one of them is true.
	 */
	private boolean autoIncrement = false;
	private boolean autoDecrement = false;
    private Runnable runnable;
    /**
     * A no-argument Handler binds to the looper of the thread creating the activity, so updater
     * runs happen on the UI thread and may touch views.
     */
    private Handler repeatUpdateHandler = new Handler();
	
	private TextView appTitleBar;
	private LinearLayout acceptImageView;
	
	private Workout workoutOnEntry; // Use this to check if the programmed workout changed on accept
	
	private android.content.SharedPreferences.Editor editor;
	/**
	 * Holds this screen's activity_that_was_killed flag, programmed_workout_changed and
	 * fake_result_code.
	 */
	private SharedPreferences activityResults;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manual_setup);
        
        mContext = this;
        
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", MODE_PRIVATE);	
        Log.d(TAG,"activityResults initialized");
        editor = activityResults.edit();
        Log.d(TAG,"editor initialized");
        
        // onSaveInstanceState sets the killed flag. When it is set, the global lists come back
        // from putListsOutstate's saved state and the flag is reset; otherwise the lists are
        // reloaded from scratch.
        if(savedInstanceState != null){
        	Log.d(TAG,"savedInstanceState != null");
            
        	Globals g = Globals.getInstance();
        	boolean activity_that_was_killed = activityResults.getBoolean("activity_that_was_killed", false);
        	if(activity_that_was_killed){
            	Log.d(TAG,"This activity was killed");
            	g.getListsOutstate(this);
            	editor.putBoolean("activity_that_was_killed",false);
            	editor.commit();
            }else{ // recreating backstack activity
            	Log.d(TAG,"Recreating backstack activity");
            	g.initializeAndLoadArrayLists(this);
            }
        }
        
        // Without the routine flag, the exercise used is the object in the global list with the
        // same id, so edits change that entry directly. When ids repeat, the last match wins
        // because the loop never breaks.
        if(getIntent().getBooleanExtra("is_routine_boolean", false)){
        	thisExercise = (Exercise) getIntent().getSerializableExtra("exercise_from_activity_name");
        	Log.d(TAG,"Got the exercise");
        	useSerializedExtra = true;
        }else{
        	Exercise passedExercise = (Exercise) getIntent().getSerializableExtra("exercise_from_activity_name");
        	for(Exercise e : Globals.getInstance().getExercisesArrayList()){
        		if(e.getId() == passedExercise.getId()){
        			thisExercise = e;
        			Log.i(TAG,"exercise found...");
        		}	
        	}
        	useSerializedExtra = false;
        }
        
        appTitleBar = (TextView) findViewById(R.id.appTitleBar);
        acceptImageView = (LinearLayout) findViewById(R.id.acceptImageView); 
        listView = (ListView) findViewById(R.id.workoutListView);
        mAdapter = new SetListAdapter(getApplicationContext(), this);
        
        // The snapshot copies only rep counts into new Sets, so it stays as it was on entry while
        // the rows are edited.
        workoutOnEntry = new Workout();
        for(Set s : thisExercise.getProgrammed().getSets()){
        	workoutOnEntry.addSet(new Set(s.getReps()));
        }
        
        appTitleBar.setText(getString(R.string.manual_setup_titlebar) + thisExercise.getName());
 
        // populateAdapter runs first; the saved-state block below then replaces its rows when the
        // screen is recreated.
        populateAdapter();

        // A recreated screen keeps the rows the user had edited, not only the programmed workout.
        if(savedInstanceState != null && savedInstanceState.getIntArray("manual_setup_reps") != null){
        	int[] savedReps = savedInstanceState.getIntArray("manual_setup_reps");
        	mAdapter.getMItems().clear();
        	for(int r : savedReps){
        		Set temp = new Set(r);
        		temp.setManualSetup(true);
        		mAdapter.getMItems().add(temp);
        	}
        	mAdapter.notifyDataSetChanged();
        	// setToEdit is restored by index because the restored rows are new objects. An index
        	// of -1 or one out of range leaves it unset; for example, a saved index of 2 with 3
        	// rows points at the third row.
        	int editIndex = savedInstanceState.getInt("manual_setup_edit_index", -1);
        	if(editIndex >= 0 && editIndex < mAdapter.getMItems().size()){
        		setToEdit = mAdapter.getMItems().get(editIndex);
        	}
        }

        Log.i(TAG,"adapter populated...");
     
        // The header is inflated after the rows are restored, so its counter shows the restored
        // row count.
        inflateHeader();
        
        Log.i(TAG,"header inflated...");
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// position 0 is the header
				if(position == 0)return;
				
				// The header takes list position 0, so position 3 maps to adapter item 2.
				setToEdit = (Set) mAdapter.getItem(position - 1);
				
				// setToEdit remembers the tapped row so onFinishNumberPickerDialog can write the
				// picked reps into it.
				DialogFragment picker = GetNumberDialogWithPicker.newInstance("Reps", setToEdit.getReps(), 10000, - 1, 10, 0);
				picker.show(getSupportFragmentManager(),"tag?");

			}	

        });

        listView.setAdapter(mAdapter);
        
        Log.i(TAG,"adapter set...");
        
        acceptImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
			
				// The Workout is built from the adapter's own Set objects. If it equals the entry
				// snapshot, programmed_workout_changed is not written, so any earlier value of
				// that key stays.
				Workout w = new Workout();
				for(Set s : mAdapter.getMItems()){
					w.addSet(s);
				} 
				
				thisExercise.setProgrammed(w);
				
				if(!workoutOnEntry.equals(w)){
					editor.putBoolean("programmed_workout_changed", true);
					Log.d(TAG,"programmed changed!");
				}
				
				Log.d(TAG,"acceptImageView.setOnClickListener(new OnClickListener()");
				Log.d(TAG,"workoutOnEntry.toString()" +workoutOnEntry.toString());
				Log.d(TAG,"w.toString()" +w.toString());
				Log.d(TAG,"thisExercise.getProgrammed().toString()" + thisExercise.getProgrammed().toString());
			
				// Here thisExercise is the deserialized copy rather than the list entry, so it has
				// to be handed back as an extra.
				if(useSerializedExtra){
					Globals.getInstance().fakeDataPutExtra(ManualSetupActivity.this, "exercise_from_activity_name", thisExercise); 		
				}

	        	// Fake result
	        	editor.putInt("fake_result_code" , Activity.RESULT_OK);
	        	// commit writes synchronously, so the flags and fake result are stored before
	        	// saving starts.
	        	editor.commit();
	        	setResult(Activity.RESULT_OK);
	        	
	        	// The activity finishes only in onFinishSaveListsTask, after this task reports
	        	// completion.
	        	new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();
	        	
			}
        	
        });

  
    }

	/**
	 * Each row is a fresh Set carrying only the rep count and marked as manual setup. An empty
	 * programmed list gives one row of 0 reps, so the list never starts empty, which addSet relies
	 * on.
	 */
	private void populateAdapter(){
		
		mAdapter.getMItems().clear();
	
		if(thisExercise.getProgrammed().getSets().isEmpty()){
			Set emptySet = new Set(0);
			emptySet.setManualSetup(true);
			mAdapter.getMItems().add(emptySet);
		}else{
			for(Set s : thisExercise.getProgrammed().getSets()){
				Set temp = new Set(s.getReps());
				temp.setManualSetup(true);
				mAdapter.getMItems().add(temp);
			}
		}
		
		mAdapter.notifyDataSetChanged();
		
		
		return;
	}
	
    private void addSet(){
	 	
    	Log.i(TAG,"Entered addset...");
    	
    	// At least one row must exist here; populateAdapter and decrement's floor of 1 keep that
    	// true.
    	Set last = mAdapter.getMItems().get(mAdapter.getMItems().size() - 1);
    	// The new row copies the last row's reps; for example, rows 12 and 10 gain a third row of
    	// 10.
    	Set toAdd = new Set(last.getReps());
	 	
    	mAdapter.getMItems().add(toAdd);
	 	mAdapter.notifyDataSetChanged();
	 	
    }

    private void subtractSet(){
    	
    	Log.i(TAG,"Entered subtract...");

    	// Only decrement calls this, and only when the count is above 1, so a row always remains.
    	mAdapter.getMItems().remove(mAdapter.getMItems().size() - 1);
	 	mAdapter.notifyDataSetChanged();
	 	
    }

	private void inflateHeader(){
		
		LayoutInflater inflater = getLayoutInflater();
		// The watch button, best layout and submenu are hidden; only the sets counter and its
		// buttons are used.
		LinearLayout setListHeader = (LinearLayout) inflater.inflate(R.layout.triangle_set_list_header, null);

		// Submenu linear layout
		subMenuLinearLayout = (LinearLayout) setListHeader.findViewById(R.id.subMenuLinearLayout); // reference
		
		TextView setsLabel = (TextView) setListHeader.findViewById(R.id.setsLabel);
		Button watchButton = (Button) setListHeader.findViewById(R.id.watchButton);
		LinearLayout bestTextViewLayout = (LinearLayout) setListHeader.findViewById(R.id.bestTextViewLayout);
			
		// Member Variables
		setsCountTextView = (TextView) setListHeader.findViewById(R.id.tEditText);
		plus = (ImageButton) setListHeader.findViewById(R.id.plusButton);
		minus = (ImageButton) setListHeader.findViewById(R.id.minusButton);
		
		// Visible and gone
		setsLabel.setVisibility(View.VISIBLE);
		bestTextViewLayout.setVisibility(View.GONE);
		watchButton.setVisibility(View.GONE);
		subMenuLinearLayout.setVisibility(View.GONE);
		
		// Set content
		nSets = mAdapter.getMItems().size();
		setsCountTextView.setText(String.valueOf(nSets));
		
		// OnClickListener
		setListHeader.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				Log.d(TAG,"setListHeader OnClickListener");

			}

		});
		
		// onLongClickListener
		setListHeader.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View arg0) {
				
				Log.d(TAG,"setListHeader OnLongClickListener");
				
				return false;
			}	
			
		});
		
		// plus button
		plus.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				increment();
			}
			
		});
		
		// Long click lisener
		plus.setOnLongClickListener(new View.OnLongClickListener() {
			// A long press starts the repeating updater, which adds one row per REPEAT_DELAY until
			// release.
			public boolean onLongClick(View v) {
                autoIncrement = true;
                runnable = new RepetetiveUpdater();
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });
		
		// plus button
		plus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Releasing clears the flag, and the updater stops reposting on its next run.
				// Returning false leaves the button's own handling in place.
				if( (event.getAction()==MotionEvent.ACTION_UP) && autoIncrement){
                    autoIncrement = false;
                }
				return false;
			}
		});
		
		// minus button
		minus.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				decrement();
			}
			
		});
				
		// Long click lisener
		minus.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                autoDecrement = true;
                runnable = new RepetetiveUpdater();
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });
				
		// Touch listener
		minus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( (event.getAction()==MotionEvent.ACTION_UP) && autoDecrement){
                    autoDecrement = false;
                }
				return false;
			}
		});
		
		// add to view
		listView.addHeaderView(setListHeader);
		
		// Any ACTION_UP that reaches the list also stops repeating in either direction.
		listView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if( (event.getAction()==MotionEvent.ACTION_UP) && autoDecrement){
                    autoDecrement = false;
                }
				
				if( (event.getAction()==MotionEvent.ACTION_UP) && autoIncrement){
                    autoIncrement = false;
                }
				
				return false;
			}
			
		});

	}

	@Override
	protected void onDestroy() {
		// Clearing the flags and removing the runnable keeps no updater step running against a
		// destroyed activity.
		autoIncrement = false;
		autoDecrement = false;
		repeatUpdateHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	public void onFinishNumberPickerDialog(String result, int whatFor) {
		if(whatFor == 0){ // reps
			// setToEdit must have been set by a row tap or restored by index. The result string
			// goes through Integer.parseInt, so non-numeric text would throw.
			setToEdit.setReps(Integer.parseInt(result));
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void increment(){
		
		// The count is read back from the header text, not from nSets. At 10 a press does nothing.
		int sets = Integer.parseInt(setsCountTextView.getText().toString());
		if(sets < 10){
			nSets = ++sets;
			setsCountTextView.setText(String.valueOf(nSets));
			addSet();
		}

	}

	private void decrement(){
		
		int sets = Integer.parseInt(setsCountTextView.getText().toString());
		// The floor is 1: pressing minus on one row leaves the list unchanged.
		if(sets > 1){
			nSets = --sets;
			setsCountTextView.setText(String.valueOf(nSets));
			subtractSet();
		}

	}

	// Keeps adding or removing sets while a button is held down
	class RepetetiveUpdater implements Runnable {
        /**
         * Each run moves one step and reposts itself after REPEAT_DELAY (100 ms), giving about ten
         * steps per second while the button is held.
         */
        public void run() {
            if( autoIncrement ){
                increment();
                repeatUpdateHandler.postDelayed( this, REPEAT_DELAY );
            }else if( autoDecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( this, REPEAT_DELAY );
            }
        }
    };
    
    
    @Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
    	
    	Log.d(TAG,"Entered onSaveInstanceState");
    	
    	// This sets the flag that onCreate checks to restore the global lists from saved state
    	// instead of reloading them.
    	Globals.getInstance().putListsOutstate(this);
    	editor.putBoolean("activity_that_was_killed",true);
    	editor.commit();
    	
    	int[] reps = new int[mAdapter.getMItems().size()];
    	int editIndex = -1;
    	for(int i = 0; i < reps.length; i++){
    		reps[i] = mAdapter.getMItems().get(i).getReps();
    		// Rows are matched by identity, so only the exact object being edited records its
    		// index.
    		if(mAdapter.getMItems().get(i) == setToEdit){
    			editIndex = i;
    		}
    	}
    	savedInstanceState.putIntArray("manual_setup_reps", reps);
    	savedInstanceState.putInt("manual_setup_edit_index", editIndex);
    	
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onFinishSaveListsTask() {
		finish();	
	}
	
}
