package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements an interface for adding exercises to a routine.
 *
 */

public class AddExerciseToRoutineActivity extends Activity{

    /**
     * Static, so every instance of this activity shares one adapter, and the latest onCreate
     * replaces it.
     */
    static AddExerciseListAdapter mAdapter;
    private ListView addExerciseListView;
    private ImageView searchBoxBackButton;
    private ImageView searchBoxCancelButton;
    private EditText searchBoxEditText;
    private LinearLayout searchBoxLayout;
    private TextWatcher searchTextWatcher;
    private LinearLayout newExerciseLayout;
    private LinearLayout selectNoneLinearLayout;
    private LinearLayout subMenuLinearLayout;
    private LinearLayout sortLinearLayout;
    private LinearLayout searchLinearLayout;
    private LinearLayout supersetModeButton;
    private TextView supersetModeButtonText;
    private LinearLayout supersetHelpLinearLayout;
    private LinearLayout acceptImageViewContainer;
    private TextView appTitleBar;
    Toast mToast;

    private Routine thisRoutine;

    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;
    private ArrayList<Exercise> justCreated;

    private static final String TAG = "AddExerciseToRoutine";

    /**
     * The only request code this screen starts. fakeRequestCode holds it while a request is
     * pending.
     */
    private static final int ADD_NEW_EXERCISE_REQUEST = 1;
    /**
     * 66 means no request is pending. onPause, onRestoreInstanceState and fakeOnActivityResult all
     * test or reset against this same value.
     */
    private int fakeRequestCode = 66;
    private boolean waitingForResults = false;
    /**
     * Results pass through this prefs file rather than through Intent extras. Keys used here are
     * "fake_result_code", "exercise_id_extra" and "activity_that_was_killed". onResume wipes the
     * whole file.
     */
    private SharedPreferences activityResults;
    private SharedPreferences.Editor resultsEditor;
    private int type = 1;

    public static final String EXERCISES_TO_ADD = "exercises_to_add";
    public static final String SUPERSET_EXERICSES_TO_ADD = "superset_exercises";
    public static final String BOOL_SUPERSET = "boolean_superset";
    public static final String JUST_CREATED_ARRAY = "just_created_array";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_exercise_to_routine);

        // Log
        Log.i(TAG, "Entered onCreate");

        // Get settingns
        settings = getSharedPreferences("settingsPrefs", MODE_PRIVATE);
        settingsEditor = settings.edit();

        // Prefs File to store activity results
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", MODE_PRIVATE);
        Log.d(TAG, "activityResults initialized");

        // Editor
        resultsEditor = activityResults.edit();
        Log.d(TAG, "editor initialized");

        // A non-null bundle means the activity is being recreated, so the shared lists in Globals
        // are rebuilt before the routine lookup below reads them.
        if(savedInstanceState != null){
            Log.d(TAG, "savedInstanceState != null");

            Globals g = Globals.getInstance();

            // This Activity was Killed
            if (activityResults.getBoolean("activity_that_was_killed", false)) {
                // Initialize ArrayList<Routine> & ArrayList<Exercise>
                Log.d(TAG, "This activity was killed");
                g.getListsOutstate(this);

                // Now this is false
                resultsEditor.putBoolean("activity_that_was_killed", false);
                resultsEditor.commit();
            }

            // This Activity was on backstack
            else {
                Log.d(TAG, "Recreating backstack activity");

                g.initializeAndLoadArrayLists(this);
            }
        }


        // Get Extra
        int id = getIntent().getIntExtra("routine_id_extra", 0);

        // loop through this to find routine,
        for(Routine r : Globals.getInstance().getRoutinesArrayList()){
            // routine found,
            if(r.getId() == id){
                // set thisRoutine to that routine,
                thisRoutine = r;

                Log.d(TAG, "routine found");

                // Break out
                break;
            }
        }

        justCreated = new ArrayList<Exercise>();

        // Initialize Interface
        appTitleBar = (TextView) findViewById(R.id.appTitleBar);
        acceptImageViewContainer= (LinearLayout) findViewById(R.id.acceptImageViewContainer);
        subMenuLinearLayout = (LinearLayout) findViewById(R.id.subMenuLinearLayout);
        supersetModeButton = (LinearLayout) findViewById(R.id.supersetModeButton);
        supersetModeButtonText = (TextView) findViewById(R.id.supersetModeButtonText);
        sortLinearLayout = (LinearLayout) findViewById(R.id.sortLinearLayout);
        searchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
        selectNoneLinearLayout = (LinearLayout) findViewById(R.id.selectNoneLinearLayout);
        searchBoxLayout = (LinearLayout) findViewById(R.id.searchBoxLayout);
        searchBoxBackButton = (ImageView) findViewById(R.id.searchBoxBackButton);
        searchBoxEditText =  (EditText) findViewById(R.id.searchBoxEditText);
        searchBoxCancelButton = (ImageView) findViewById(R.id.searchBoxCancelButton);
        addExerciseListView = (ListView) findViewById(R.id.addExerciseListView);
        mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);

        // Inflate custom header layout, & get buttons
        LayoutInflater inflater = getLayoutInflater();
        // The header is added to the ListView at position 0, so adapter positions are one less
        // than list positions.
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.add_to_routine_header, null);
        supersetHelpLinearLayout = (LinearLayout) header.findViewById(R.id.supersetHelpLinearLayout);
        newExerciseLayout = (LinearLayout) header.findViewById(R.id.newExerciseLayout);

        // Click listner for entire header - Do nothing
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });

        String addExercisesToHeaderTitle = getResources().getString(R.string.add_exercises_to);
        appTitleBar.setText(addExercisesToHeaderTitle + " " + thisRoutine.getName());

        // Don't show superset button for this request origin
        if(getIntent().getIntExtra("add_request_started_by", 66) == 1){
            supersetModeButton.setVisibility(View.GONE);
        }

        // Set superset view to whatever this routines variable is setys to
        if(thisRoutine.isSupersetModeOn()){
            turnSupersetModeOn();
        }
        else{
            turnSupersetModeOff();
        }

        // Select None
        selectNoneLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.uncheckAll();
            }
        });

        // Sort
        sortLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExerciseSortMenu();
            }
        });

        // Search
        searchLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchBox();
            }
        });

        // Searchbox Back
        searchBoxBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchBok();
            }
        });

        // Searchbox Clear
        searchBoxCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBoxEditText.getText().clear();
            }
        });

        // Save Button
        acceptImageViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If superset is on
                if (thisRoutine.isSupersetModeOn()) {

                    if (mAdapter.getChecked().size() < 2) {
                        mToast.setText(R.string.superset_mode_select_two_exercises_);
                        mToast.show();
                        return;
                    }

                    else if (mAdapter.getChecked().size() > 2) {
                        mToast.setText(R.string.superset_mode_select_only_two_exercises_);
                        mToast.show();
                        return;
                    }

                    // Array List for return
                    ArrayList<Integer> superList = new ArrayList<Integer>();

                    // Loop through & add ID's of superset
                    for (Exercise ex : mAdapter.getChecked()) {
                        superList.add(ex.getId());
                    }

                    // Store this list as a fake extra
                    Globals.getInstance().fakeDataPutExtra(AddExerciseToRoutineActivity.this, SUPERSET_EXERICSES_TO_ADD, superList);
                    resultsEditor.putBoolean(BOOL_SUPERSET, true);
                }

                // If superset mode is off
                else {
                    // array list of Integer's for Intent
                    ArrayList<Integer> mArrayList = new ArrayList<Integer>();

                    for (Exercise ex : mAdapter.getChecked()) {
                        // for the number of sets
                        for (int i = 0; i < ex.getTimes(); i++) {
                            // add each one
                            mArrayList.add(ex.getId());
                        }
                    }

                    // Store this list as a fake extra
                    Globals.getInstance().fakeDataPutExtra(AddExerciseToRoutineActivity.this, EXERCISES_TO_ADD, mArrayList);
                    resultsEditor.putBoolean(BOOL_SUPERSET, false);
                }


                // setResult (-1)
                AddExerciseToRoutineActivity.this.setResult(RESULT_OK);
                // resultsEditor - Put SETRESULT
                resultsEditor.putInt("fake_result_code", RESULT_OK);
                // Commit before finish() so the values are on disk when the calling activity reads
                // them.
                resultsEditor.commit();


                // Uncheck the checked boxes
                mAdapter.uncheckAll();

                // finish()
                finish();
            }
        });

        // Switch Superset Mode to On/Off
        supersetModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(thisRoutine.isSupersetModeOn()){
                    turnSupersetModeOff();
                }
                else{
                    turnSupersetModeOn();
                }
            }
        });

        // Click listener for Help
        supersetHelpLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch help for supersets
                Intent intent = new Intent(AddExerciseToRoutineActivity.this, HelpActivity.class);
                intent.putExtra("help_mode", Globals.SUPER_SET_HELP);
                startActivity(intent);
            }
        });


        mAdapter = new AddExerciseListAdapter(getApplicationContext());

        populateAdapter();

        addExerciseListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        addExerciseListView.setHeaderDividersEnabled(true);

        // Add New Exercise Button
        newExerciseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If superset mode is on
                if(thisRoutine.isSupersetModeOn()){
                    // & If there is already exactly two selected
                    if(mAdapter.getChecked().size() > 1 ){
                        mToast.setText(R.string.superset_mode_select_only_two_exercises_);
                        mToast.show();
                    }
                    else{
                        // launch AddNew exercise activity
                        Intent addExerciseIntent = new Intent(AddExerciseToRoutineActivity.this, AddProjectActivity.class);
                        addExerciseIntent.putExtra("mode", 1);
                        // Start this newActivity From Result
                        fakeRequestCode = ADD_NEW_EXERCISE_REQUEST;
                        startActivityForResult(addExerciseIntent, ADD_NEW_EXERCISE_REQUEST);
                    }
                }
                // Superset mode if off
                else{
                    // launch AddNew exercise activity
                    Intent addExerciseIntent = new Intent(AddExerciseToRoutineActivity.this, AddProjectActivity.class);
                    addExerciseIntent.putExtra("mode", 1);
                    // Start this newActivity From Result
                    fakeRequestCode = ADD_NEW_EXERCISE_REQUEST;
                    startActivityForResult(addExerciseIntent, ADD_NEW_EXERCISE_REQUEST);                }
            }
        });

        // add header layout to ListView
        addExerciseListView.addHeaderView(header, null, false);

        // Click Listener
        addExerciseListView.setOnItemClickListener(new AbsListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Initialize auxillary exercise
                Exercise exercise;
                // Get the exercise at that position (header takes position 0)
                exercise = (Exercise) mAdapter.getItem(i - 1);


                // If superset mode is on
                if(thisRoutine.isSupersetModeOn()){
                    // & If there is already exactly two selected
                    if(mAdapter.getChecked().size() > 1 && !exercise.isSelected()){
                        mToast.setText(R.string.superset_mode_select_only_two_exercises_);
                        mToast.show();
                    }
                    // toggle 'selected' field
                    else{
                        exercise.setSelected(!exercise.isSelected());
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // toggle 'selected' field
                else{
                    exercise.setSelected(!exercise.isSelected());
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // Adapter
        addExerciseListView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Entered onActivityResult");
        // The real requestCode and resultCode are ignored. 66 is the default when no result was
        // stored. This runs before onResume clears the file.
        int result = activityResults.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
        Log.d(TAG, "result: "+result);

        // Set in onPause only when a request was pending. Results arriving without one are logged
        // and dropped.
        if(waitingForResults){
            fakeOnActivityResult(fakeRequestCode, result, null);
        }
    }


    /**
     * Handles a result rebuilt from the prefs file. data is always null here, so the created
     * exercise id is read from "exercise_id_extra" instead.
     */
    protected void fakeOnActivityResult (int requestCode, int resultCode, Intent data){
        Log.d(TAG, "Entered fakeOnActivityResult");

        // Reset fakeRequestCode
        fakeRequestCode = 66;
        Log.d(TAG, "fakeRequestCode was reset");

        // If this is from Create exercise
        if(requestCode == ADD_NEW_EXERCISE_REQUEST && resultCode == RESULT_OK){

            // Initialize temporary exercise
            Exercise justCreatedExercise = new Exercise();

            // loop through all exercises
            for(Exercise e : Globals.getInstance().getExercisesArrayList()){
                // find exercise that was created
                if(e.getId() == activityResults.getInt("exercise_id_extra", 0)){

                    Log.i(TAG, "exercise found...");

                    // set temporary excercies as exercise
                    justCreatedExercise = e;
                    // Break out of search
                    break;
                }
            }

            // Temporary exercise is now chekced & at top of list of exercises
            justCreatedExercise.setSelected(true);

            // add it to just added
            justCreated.add(justCreatedExercise);

            // repopulate
            populateAdapter(justCreated);
        }

        // Reset boolean for waiting for results
        waitingForResults = false;
        Log.d(TAG, "waitingForResults set to false");

    }

    // Populates adapter from scratch
    private void populateAdapter(){
        // Full rebuild from the global list in its stored order, followed by the saved sort.
        mAdapter.clear();

        // loop through main array, add to adapter
        for(Exercise ex : Globals.getInstance().getExercisesArrayList()){
            mAdapter.add(ex);
        }

        // Apply saved sort
        sortExercises();
    }

    // Putss just created exercise at top
    private void populateAdapter(Exercise justCreatedExercise){
        // Exercises are matched by name, not id, so any other exercise sharing the pinned one's
        // name is left out.
        mAdapter.clear();

        // Put just created at top
        mAdapter.add(justCreatedExercise);

        // loop through main array, add to adapter
        for(Exercise ex : Globals.getInstance().getExercisesArrayList()){
            // As long as Name is not the same,
            if(!ex.getName().equals(justCreatedExercise.getName())){
                mAdapter.add(ex);
            }
        }
    }

    // Puts all selected exerciess at top
    private void populateAdapter(ArrayList<Exercise> selectedExercises){
        // Selected exercises come first in the given order. Any global exercise whose name matches
        // one of them is skipped, so no name is listed twice. An empty list gives a plain unsorted
        // listing.
        mAdapter.clear();

        // Add Selected at top
        for(Exercise ex : selectedExercises){
            mAdapter.add(ex);
        }

        // loop through main array, add to adapter
        for(Exercise ex : Globals.getInstance().getExercisesArrayList()){
            // boolean excercise not found;
            boolean notFound = true;

            // loop through selecgted ecercises
            for(Exercise sel : selectedExercises){
                // if we find one with same name
                if(sel.getName().equals(ex.getName())){
                    // notfound = false
                    notFound = false;

                    // break out of solop
                    break;
                }
            }

            // if we didn't find one with that name
            if(notFound){
                // add this new one
                mAdapter.add(ex);
            }
        }
    }

    // Changes all view & Settings to Superset Mode On
    private void turnSupersetModeOn(){
        // Mode On Toast
        mToast.setText(R.string.superset_mode_on);
        // Mode changes are written to thisRoutine, so the routine object keeps the last mode
        // chosen here.
        mToast.show();

        // Change Color of button,
        supersetModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_running));

        // Show the supersetHelp button,
        supersetHelpLinearLayout.setVisibility(View.VISIBLE);

        // change text to SupersetModeOn,
        supersetModeButtonText.setText(R.string.superset_mode_on);

        // set routine variable to true
        thisRoutine.setSupersetModeOn(true);
    }

    // Changes all view & Settings to Superset Mode Off
    private void turnSupersetModeOff(){
        // change color to off,
        supersetModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_gray_square_fill_lightwhite_selector));

        // hide the supersetHelp button,
        supersetHelpLinearLayout.setVisibility(View.GONE);

        // change text to SupersetModeOff,
        supersetModeButtonText.setText(R.string.add_a_superset);

        // set routine variable to false
        thisRoutine.setSupersetModeOn(false);
    }

    private void showExerciseSortMenu(){
        // Instantiate and array list, populate it with all the possible sort options in string form
        ArrayList<String> sortingList = new ArrayList<String>();
        sortingList.add(getString(R.string.alphabetically));
        sortingList.add(getString(R.string.by_most_used));
        sortingList.add(getString(R.string.by_date_created));
        sortingList.add(getString(R.string.by_user_name));
        sortingList.add(getString(R.string.by_level));
        sortingList.add(getString(R.string.by_body_part));

        // Instantiate an ArrayAdapter to show the options (from array list)
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddExerciseToRoutineActivity.this, R.layout.simple_list_item_1, sortingList);

        // Instantiate a dialog to show the interface
        final Dialog dialog = new Dialog(AddExerciseToRoutineActivity.this);

        // Set it's content view to the custom layout
        dialog.setContentView(R.layout.dialog_list);

        ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);

        // Set the adapater to the listview
        dialogListView.setAdapter(adapter);

        // set cancellable
        dialog.setCancelable(true);

        // Set the title
        dialog.setTitle(R.string.sort_exercises);

        // just like you would do with an alert dailog onclick listener to sort accordingly
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Switch
                switch(i){
                    // by Alphabet
                    case 0:
                        // Sorting the adapter's backing list in place requires
                        // notifyDataSetChanged for the view to update.
                        Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseNameComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("sortExercisesInAddtoRouitineBy", 1);

                        break;
                    // by Most Used
                    case 1:
                        Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseFrequencyComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("sortExercisesInAddtoRouitineBy", 2);

                        break;
                    // by Date Created
                    case 2:
                        Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseLastCreatedComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("sortExercisesInAddtoRouitineBy", 3);

                        break;
                    // by User Name
                    case 3:
                        Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseUserNameComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("sortExercisesInAddtoRouitineBy", 5);

                        break;
                    // Level
                    case 4:
                        Collections.sort(mAdapter.getArrayList(), Exercise.LevelComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("sortExercisesInAddtoRouitineBy", 6);

                        break;
                    // Body Part
                    case 5:
                        Collections.sort(mAdapter.getArrayList(), Exercise.FocusComparator );
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("sortExercisesInAddtoRouitineBy", 7);

                        break;
                    default:
                        // Unknown positions leave the setting untouched and the dialog open.
                        return;
                }

                // commit
                settingsEditor.commit();

                // Setting got changed so just created should be cleared
                justCreated.clear();

                // dismiss dialog
                dialog.dismiss();
            }
        });

        // show the dialog
        dialog.show();
    }

    /**
     * Reapplies the saved order. 0, the value when nothing is saved, and any unmatched code keep
     * the global list order.
     */
    private void sortExercises (){
        // Get Setting Int
        int sortInt = settings.getInt("sortExercisesInAddtoRouitineBy", 0);

        // Switch the Setting
        switch(sortInt){
            // by Alphabet
            case 1:
                Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseNameComparator);
                break;
            // by Most used
            case 2:
                Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseFrequencyComparator);
                break;
            // by Date Created
            case 3:
                Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseLastCreatedComparator);
                break;
            // by User Name
            case 5:
                Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseUserNameComparator);
                break;
            // by Level
            case 6:
                Collections.sort(mAdapter.getArrayList(), Exercise.LevelComparator);
                break;
            // by Body Part
            case 7:
                Collections.sort(mAdapter.getArrayList(), Exercise.FocusComparator);
                break;

        }
    }
    @Override
    public void onBackPressed(){
        // Selection lives on the shared Exercise objects, so it is cleared before leaving without
        // saving.
        mAdapter.uncheckAll();
        super.onBackPressed();
    }

    @Override
    protected void onPause(){
        Log.d(TAG, "Entered onPause");

        // Set Field
        waitingForResults = (fakeRequestCode != 66);

        // Gte Shared Prefs
        int result = activityResults.getInt("fake_result_code", 66);

        // Print
        Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
        Log.d(TAG, "result: "+result);
        Log.d(TAG, "waitingForResutls: "+waitingForResults);

        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(TAG, "Entered onResume");

        // Reset Resuts
        resultsEditor.clear();
        resultsEditor.commit();
        Log.d(TAG, "results sharedPreferences was reset");

    }
    @Override
    protected void onDestroy(){
        // The toast uses the application context, so it would otherwise stay on screen after this
        // activity is gone.
        mToast.cancel();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "Entered onSaveInstanceState");

        // Save ArrayLists in Globals
        Globals g = Globals.getInstance();
        // The global lists are saved so onCreate can restore them with getListsOutstate if the
        // process is killed.
        g.putListsOutstate(this);

        // Save fakeRequestCode
        savedInstanceState.putInt("fake_request_code", fakeRequestCode);

        // Save boolean saying activity was killed to activityResults
        resultsEditor.putBoolean("activity_that_was_killed", true);
        resultsEditor.commit();

        savedInstanceState.putSerializable(JUST_CREATED_ARRAY, justCreated);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "Entered onRestoreInstanceState");

        // Restore RequestCode
        fakeRequestCode = savedInstanceState.getInt("fake_request_code");

        // Make Waiting for results the same boolean
        waitingForResults = (fakeRequestCode != 66);

        // If waiting for results
        if(waitingForResults){
            // Print this
            Log.d(TAG, "waiting for results");

            // GEt result from file
            int result = activityResults.getInt("fake_result_code", 66);

            // Print these stats
            Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
            Log.d(TAG, "result: "+result);

            // process this result  - call fakeOnActivityResult
            fakeOnActivityResult(fakeRequestCode, result, null);
        }

        // Not Waiting for results
        else{
            // Print this
            Log.d(TAG, "not waiting for results");

            // GEt result from file
            int result = activityResults.getInt("fake_result_code", 66);

            // Print these stats
            Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
            Log.d(TAG, "result: "+result);
        }

        // Replaces the list that onCreate created. Pinned exercises are shown again at the top.
        justCreated = (ArrayList<Exercise>) savedInstanceState.getSerializable(JUST_CREATED_ARRAY);

        // Populate
        populateAdapter(justCreated);

        super.onRestoreInstanceState(savedInstanceState);
    }

    public void showSearchBox(){
        // Hide sub menu,
        subMenuLinearLayout.setVisibility(View.GONE);
        // show searchbox
        searchBoxLayout.setVisibility(View.VISIBLE);

        // Focus the editText (So you can type in it)
        searchBoxEditText.requestFocus();

        // Show SoftInputView for editText
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request, so the keyboard may not open.
        imm.showSoftInput(searchBoxEditText, InputMethodManager.SHOW_IMPLICIT);

        // Hide keyboard when scrolling down
        addExerciseListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Only a finger-driven scroll hides the keyboard. Flings and idle states leave it
                // open.
                if (i == SCROLL_STATE_TOUCH_SCROLL) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(searchBoxEditText.getWindowToken(),
                            0);
                }
            }
        });

        // Add TextChangedListener - on text changed, run the filter
        if (searchTextWatcher != null) {
            searchBoxEditText.removeTextChangedListener(searchTextWatcher);
        }
        searchTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Filters on every keystroke. Clearing the text filters with an empty string.
                mAdapter.getFilter().filter(s.toString());
            }
        };
        searchBoxEditText.addTextChangedListener(searchTextWatcher);

    }

    public void hideSearchBok(){
        // Show sub menu
        subMenuLinearLayout.setVisibility(View.VISIBLE);
        // Hide search box
        searchBoxLayout.setVisibility(View.GONE);

        // clear focus from the edit text & clear its text
        searchBoxEditText.clearFocus();
        // Clearing the text also fires the watcher, so the filter is reset as the box closes.
        searchBoxEditText.getText().clear();

        // Hide the soft Input Method
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBoxEditText.getWindowToken(), 0);

    }
}
