/*
 * Runs the workout screen for one exercise. It takes the exercise from the host activity's intent
 * extras or from the global exercise list, then fills a SetListAdapter with the sets to do, either
 * from a programmed scheme or, under the one-more-rep method, from the latest workout in history.
 * Tapping or long-pressing a set records it and starts a rest countdown, which a Chronometer shows
 * and an AlarmManager broadcast and notifications back up. When the fragment is exercise A or B of
 * a super set, it calls into SuperSetViewPagerActivity to mirror the rest timer and decide which
 * exercise may be edited or finished. Results from dialogs and child activities are routed by
 * fakeRequestCode, waitingForResults and a private SharedPreferences file into
 * fakeOnActivityResult.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class OneMoreRepFragment extends Fragment {

    private static final String TAG = "OneMoreRepFragment";
    private static final String EXERCISE_ID  = "exercise_id";
    private static final String IS_FIRST_FRAGMENT  = "is_first_fragment";
    private static final String IS_SECOND_FRAGMENT  = "is_second_fragment";
    /**
     * Request codes passed to dialogs and child activities. Each launch also copies its code into
     * fakeRequestCode, and fakeOnActivityResult branches on that copy instead of on the platform's
     * requestCode.
     */
    private static final int SET_REPS_REQUEST = 0;
    private static final int SET_REST_TIMER_REQUEST = 1;
    private static final int MANUAL_SETUP_REQUEST = 2;
    public static final int CONFIGURE_EXERCISE_REQUEST = 3;
    private static final int VIEW_HISTORY_REQUEST = 4;

    private Toast mToast;

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's set list and
     * onActivityCreated reads it back.
     */
    public static final String SET_LIST_STATE = "set_list_state_OneMoreRepFragment";
    /**
     * Bundle keys that let onActivityCreated rebuild a running countdown after the fragment is
     * recreated: whether it ran, the milliseconds left, and the elapsedRealtime when they were
     * saved.
     */
    private static final String REST_TIMER_RUNNING_ON_DESTROY = "rest_timer_running_on_destroy";
    private static final String REST_TIMER_TIME_LEFT_ON_DESTROY = "rest_timer_time_left_on_destroy";
    private static final String SYSTEM_TIME_ON_DESTROY = "system_time_on_destroy";
    /**
     * Extra keys read from the Intent that the reps picker and time picker dialogs hand back.
     */
    private static final String REPS_FROM_FRAGMENT_DIALOG = "reps_from_fragment_dialog";
    private static final String TIME_FROM_FRAGMENT_DIALOG = "time_from_fragment_dialog";

    /**
     * The pending request code, or 66 when none is pending. onPause and onActivityCreated compare
     * against 66 to decide whether a result is still expected, fakeOnActivityResult resets it to
     * 66, and it survives recreation through the saved-state bundle.
     */
    private int fakeRequestCode = 66;
    /**
     * Gate checked in onActivityResult. It is set when a dialog opens, recomputed in onPause and
     * onActivityCreated from fakeRequestCode, and cleared at the end of fakeOnActivityResult.
     */
    private boolean waitingForResults = false;

    /**
     * Both flags are false for a standalone exercise. Wherever either is true, the code casts
     * getActivity() to SuperSetViewPagerActivity.
     */
    private boolean thisFirstExercise, thisSecondExercise; // boolean whether this is the first fragment or not. True when this fragment belongs to first exercise of a super set.
    //true when this fragment belongs to second exercise of a super set

    //
    //from Activities and notifications
    //
    private int timerStartedBy; // workout position of the workout that had requested start the timer. Is -1 when no set started it
    /**
     * Adapter index of the last tapped or long-pressed set, with the header row already
     * subtracted. It is compared with timerStartedBy to find out whether the set that started the
     * rest is the one being toggled.
     */
    private int positionClicked; //position of the item the user has just clicked and might want to edit
    /**
     * True when thisExercise came from an intent extra (super set, step or routine) rather than
     * from the global list. Child-activity results are then read back with fakeDataGetExtra, and
     * saved history is also copied into the matching exercise in the global list.
     */
    boolean useSerializedExtra = false;
    //
    // UI
    //
    private TextView appTitleBar;
    private ListView listView;
    private TextView modeTextView, lastWorkoutView, helpTextView;

    /**
     * Loaded once in onCreateView and reused for the rest layout, the done button and the swipe
     * handle.
     */
    private Animation slide_up_from_button, slide_in_from_right, slide_out_to_left;
    private ImageButton doneButton;

    private LinearLayout setListFooter;

    /**
     * Holds the adapter's own Set object, not a copy, so changes to its reps or flags show up
     * directly in the list once notifyDataSetChanged runs.
     */
    private Set setToEdit;
    private Exercise thisExercise;

    /**
     * True once loadInstructionHeader has added the header view. The list then reports positions
     * shifted by one, so both click handlers subtract 1 before indexing getMItems().
     */
    private boolean headerAdded;

    private LinearLayout backImageViewContainer, descriptionImageViewContainer;
    private ImageView descriptionImageView;
    private PopupMenu popupOptionsMenu;

    private LinearLayout restTimerHoveringLayout;
    private TextView restTimerView, restTimerInstrucionView, swipeLeftSlidingInBackground;
    private Chronometer mChronometer;
    private ImageView handle_pull_to_left, handle_pull_to_right;
    /**
     * Filled in by resizeRestLayout and read by its pre-draw listener to size the rest layout.
     */
    private int screenHeight;

    /**
     * True while this fragment considers a rest countdown active. Tap and long-press handling on
     * the list is skipped while it is set, onPause reads it to show the running notification, and
     * onSaveInstanceState saves it.
     */
    private boolean restTimerRunning;
    /**
     * elapsedRealtime at the moment startRestTimer began a countdown.
     */
    private long restTimerStartedAt;
    /**
     * Milliseconds left, updated on each chronometer tick. onSaveInstanceState saves it so the
     * countdown can resume after recreation.
     */
    private long timeLeftinMillis;
    /**
     * Both notifications use this id, so the finished notification replaces the running one, and a
     * single cancel in onResume or onDestroy removes whichever is shown.
     */
    private static final int REST_NOTIFICATION_ID = 1;
    //notifications
    private Notification restFinishedNotification, restNotification;
    NotificationCompat.Builder restFinishedNotificationBuilder, restNotificationBuilder;
    NotificationManager mNotificationManager;
    /**
     * Reopens the host activity when a notification is tapped; built in setupNotificationSystem.
     */
    private Intent notificationIntent;
    private PendingIntent pendingIntent;
    //AlarmManager
    private AlarmManager mAlarmManager;
    /**
     * Broadcast to RestAlarmReceiver, scheduled in startRestTimer and cancelled by stopRestTimer,
     * onDestroy and each restart.
     */
    private Intent mNotificationReceiverIntent;
    private PendingIntent mNotificationReceiverPendingIntent;

    //
    //Adapter
    //
    SetListAdapter mAdapter;

    //
    //shared preferences variables
    //
    private SharedPreferences settings,  results;
    private SharedPreferences.Editor settingsEditor,  resultsEditor;

    /**
     * The only place the arguments bundle is filled. onCreateView reads these three entries and
     * passes them to setupFragment, so a fragment created any other way has no arguments to read.
     */
    public static OneMoreRepFragment newInstance (int exerciseId, boolean isFirstFragment, boolean isSecondFragment ){
        OneMoreRepFragment fragment = new OneMoreRepFragment();
        Bundle args = new Bundle();
        args.putInt(EXERCISE_ID, exerciseId);
        args.putBoolean(IS_FIRST_FRAGMENT, isFirstFragment);
        args.putBoolean(IS_SECOND_FRAGMENT, isSecondFragment);
        fragment.setArguments(args);
        return fragment;
    }


    //
    // Starting methods
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields, preferences and animations must all be assigned before setupFragment
        // runs, because setupFragment and the helpers it calls use them directly. Afterwards a
        // super set fragment reports its fragment tag to SuperSetViewPagerActivity.
        Log.d(TAG, "Entered onCreateView");
        //Initialize
        View view = inflater.inflate(R.layout.activity_one_more_rep, container, false);
        //
        //shared preferences
        //
        settings = getActivity().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        //For storing result codes
        results = getActivity().getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
        Log.d(TAG, "activityResults initialized");
        // This editor is shared by the done, quit and onResume paths; onResume clears the whole
        // results file through it.
        resultsEditor = results.edit();
        Log.d(TAG, "editor initialized");
        slide_up_from_button = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.slide_up_from_bottom);
        slide_in_from_right = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.slide_in_from_right);
        slide_out_to_left = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.slide_out_to_left);
        listView = (ListView) view.findViewById(R.id.workoutListView);
        appTitleBar = (TextView) view.findViewById(R.id.appTitleBar);
        backImageViewContainer = (LinearLayout) view.findViewById(R.id.backImageViewContainer);
        mChronometer = (Chronometer) view.findViewById(R.id.mChronometer);
        descriptionImageViewContainer = (LinearLayout) view.findViewById(R.id.descriptionImageViewContainer);
        descriptionImageView = (ImageView) view.findViewById(R.id.descriptionImageView);
        restTimerHoveringLayout = (LinearLayout) view.findViewById(R.id.restTimerHoveringLayout);
        restTimerView = (TextView) view.findViewById(R.id.restTimerView);
        restTimerInstrucionView = (TextView) view.findViewById(R.id.restTimerInstrucionView);
        doneButton = (ImageButton) view.findViewById(R.id.doneButton);
        handle_pull_to_left = (ImageView) view.findViewById(R.id.handle_pull_to_left);
        handle_pull_to_right = (ImageView) view.findViewById(R.id.handle_pull_to_right);
        swipeLeftSlidingInBackground = (TextView) view.findViewById(R.id.swipeLeftSlidingInBackground);
        // A single Toast is reused: each message replaces its text through setText instead of
        // creating a new toast, and onDestroy cancels it.
        mToast = Toast.makeText(getActivity().getApplicationContext(),"",Toast.LENGTH_SHORT);
        // getArguments() must be non-null here, which holds only for instances built by
        // newInstance. A missing flag defaults to false.
        setupFragment(getArguments().getInt(EXERCISE_ID), getArguments().getBoolean(IS_FIRST_FRAGMENT, false), getArguments().getBoolean(IS_SECOND_FRAGMENT, false));
        String myTag = getTag();
        // Under NewOneMoreRepActivity nothing is reported. The tag is passed to
        // SuperSetViewPagerActivity only for super set fragments hosted by it.
        if (getActivity() instanceof NewOneMoreRepActivity) {
            Log.d(TAG, "getActivity() instanceof NewOneMoreRepActivity == true");

        }
        else if (getArguments().getBoolean(IS_FIRST_FRAGMENT, false)) {
            myTag = getTag();
            Log.d(TAG, "myTag.toString(): "+myTag.toString());
            if  (getActivity() instanceof SuperSetViewPagerActivity)
                ((SuperSetViewPagerActivity)getActivity()).setfragment1Tag(myTag);
        }
        else if (getArguments().getBoolean(IS_SECOND_FRAGMENT, false)) {
            myTag = getTag();
            Log.d(TAG, "myTag.toString(): "+myTag.toString());
            if  (getActivity() instanceof SuperSetViewPagerActivity)
                ((SuperSetViewPagerActivity)getActivity()).setfragment2Tag(myTag);
        }
        return view;
    }
    /**
     * Chooses thisExercise, then builds everything else around it. The order of the calls matters:
     * setupRestTimer and the header read thisExercise, and loadWorkouts needs mAdapter plus the
     * header's text views and the footer, so those are created first. The list adapter is attached
     * last.
     */
    public void setupFragment(int exerciseId, boolean isFirstFragment, boolean isSecondFragment) {
        Log.d(TAG, "Entered setupFragment");
        thisFirstExercise = isFirstFragment;
        thisSecondExercise = isSecondFragment;
        // For a super set, the exercise comes from the serialized RoutineListItem: the first
        // fragment takes index 0 of the super set's exercises and the second takes index 1.
        if(getActivity().getIntent().getBooleanExtra("super_set_boolean",false)){
            SuperSet mySuperSet = ((RoutineListItem) getActivity().getIntent().getSerializableExtra("rli_extra")).getSuperset();
            if(thisFirstExercise) thisExercise = mySuperSet.getExercises().get(0);
            if(thisSecondExercise) thisExercise = mySuperSet.getExercises().get(1);
            Log.d(TAG, "Got the exercises");
            useSerializedExtra = true;
        }
        else {
            // Step and routine launches also carry the exercise as a serialized extra, so
            // useSerializedExtra is set for them too.
            if(getActivity().getIntent().getBooleanExtra("is_step", false) ){
                thisExercise = (Exercise) getActivity().getIntent().getSerializableExtra("exercise_from_activity_name");
                useSerializedExtra = true;
            }
            else if (getActivity().getIntent().getBooleanExtra("is_routine_boolean",false)) //if it is a routine
            {
                thisExercise = ((RoutineListItem) getActivity().getIntent().getSerializableExtra("rli_extra")).getExercise();
                Log.d(TAG, "Got the exercise form RoutineListItem");
                useSerializedExtra = true;
            }
            else{
                // Otherwise the exercise is looked up by id in the global list, and the first
                // match wins.
                for(Exercise exercise: Globals.getInstance().getExercisesArrayList()) {
                    if (exercise.getId() == exerciseId){
                        thisExercise = exercise;
                        Log.i(TAG, "exercise found...");
                        break;
                    }
                }
                useSerializedExtra = false;
            }
        }
        Log.d(TAG, "thisExercise initialized");
        // thisExercise must be non-null from here on, because every following step dereferences
        // it.
        Log.d(TAG, "thisExercise.toString()"+ thisExercise.toString());
        Log.d(TAG, "thisExercise.getHistory().size()"+ thisExercise.getHistory().size());
        //if I clicked on the back button, close
        if(getActivity() instanceof NewOneMoreRepActivity) backImageViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewOneMoreRepActivity)getActivity()).onBackPressed();
            }
        });
        else if(getActivity() instanceof SuperSetViewPagerActivity) backImageViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SuperSetViewPagerActivity)getActivity()).onBackPressed();
            }
        });
        // Reset before loadInstructionHeader, which sets it back to true when it adds the header
        // further down in this method.
        headerAdded = false;
        // The alarm PendingIntent must exist before any rest timer can be started or cancelled.
        setupAlarmManagerSystem();
        // Only super set fragments make a pull handle visible: the first uses the left handle and
        // the second the right one.
        if(thisFirstExercise) handle_pull_to_left.setVisibility(View.VISIBLE);
        if(thisSecondExercise) handle_pull_to_right.setVisibility(View.VISIBLE);

        setupRestTimer();
        setupNotificationSystem();
        mAdapter = new SetListAdapter(getActivity().getApplicationContext(), getActivity());
        // The header and footer are added before setAdapter at the end of this method.
        loadInstructionHeader();
        loadInstructionFooter();
        loadWorkouts();

        //
        //this part manages the click on the workout lisItems.
        //
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap records a set that already has reps. It does nothing while the rest layout or
            // swipe hint is shown or a countdown runs, so a set cannot be toggled mid-rest.
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if(!restTimerHoveringLayout.isShown() && !swipeLeftSlidingInBackground.isShown() && !restTimerRunning){
                    // With the header present, tapping the first set reports position 1, which
                    // becomes index 0 here.
                    if(headerAdded) position = position - 1;
                    // In a super set, exercise B cannot be edited while A's timed hold is running,
                    // and A cannot be edited while B's is running.
                    if(thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseATiming()) {
                        mToast.setText(R.string.exercise_a_is_being_timed);
                        mToast.show();
                    }
                    else if (thisFirstExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment2forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseBTiming()){
                        mToast.setText(R.string.exercise_b_is_being_timed);
                        mToast.show();
                    }
                    else {
                        setToEdit = mAdapter.getMItems().get(position);
                        positionClicked = position;
                        // Sets flagged as first-time or as a different number of sets have no
                        // recorded reps yet. They are not toggled; instead the long-press hint
                        // appears so the user enters reps first.
                        if (!setToEdit.isFirstTime() && !setToEdit.isDifferentNumberofSets()) {
                            // Records once that the user has used a tap, so that hint is not
                            // offered again.
                            if(!settings.getBoolean("seen_tap_or_long_press_dialog", false)){
                                settingsEditor.putBoolean("seen_tap_or_long_press_dialog", true);
                                settingsEditor.commit();
                            }
                            // changeOk updates the adapter's own Set, so redrawing the list is
                            // enough to show the change.
                            setToEdit.changeOk();
                            mAdapter.notifyDataSetChanged();
                            //if it is not the exercise a from a super set, then it should do the usual exercise b mode
                            if (!thisFirstExercise) controlRestTimer();
                            else controlSwipeSlide();
                            // Re-evaluates the done button after the rest state has changed. When
                            // the last set is completed, this also stops any running timer.
                            setButtons();
                            // When exercise B is rep-based, a change in A can enable or disable
                            // B's done button, so A asks the activity to refresh B.
                            if (thisFirstExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment2forReps())
                                ((SuperSetViewPagerActivity) getActivity()).setExerciseBButtons();
                        } else { // if setToEdit is first time or setToEdit is different number of sets...
                            // Show the long press dialog
                            Globals.getInstance().showLongPressDialog(getActivity(), true);
                        }
                    }
                }
            }
        });
        //
        //This part manages the long clicks on the items in the listview
        //
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // A long press opens the reps picker for the set. It is guarded by the same conditions
            // as a tap, and the entered value arrives in fakeOnActivityResult under
            // SET_REPS_REQUEST.
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if(!restTimerHoveringLayout.isShown() && !swipeLeftSlidingInBackground.isShown() && !restTimerRunning) {
                    if(headerAdded) position = position - 1;
                    if(thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseATiming()) {
                        mToast.setText(R.string.exercise_a_is_being_timed);
                        mToast.show();
                    }
                    else if (thisFirstExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment2forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseBTiming()){
                        mToast.setText(R.string.exercise_b_is_being_timed);
                        mToast.show();
                    }
                    else {
                        // Remembers that the long press has been discovered, so help text can stop
                        // suggesting it.
                        if(!settings.getBoolean("seen_long_press_dialog", false)){
                            settingsEditor.putBoolean("seen_long_press_dialog", true);
                            settingsEditor.commit();
                        }
                        setToEdit = mAdapter.getMItems().get(position);
                        positionClicked = position;
                        // Open a Dialog fragment with number picker to modify rep number
                        // Pass a number to that function, so that it opens that many reps
                        GetNumberDialogWithPicker myDialog = GetNumberDialogWithPicker.newInstance("Reps", setToEdit.getReps(), 10000, -1, 9, 0);
                        myDialog.setTargetFragment(OneMoreRepFragment.this, SET_REPS_REQUEST);
                        // These are set before the dialog shows so that, if the activity is
                        // recreated while it is open, onActivityCreated still knows a result is
                        // pending.
                        fakeRequestCode = SET_REPS_REQUEST;
                        waitingForResults = true;
                        myDialog.show(getFragmentManager(), "tag?");
                    }
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });
        // Tapping the swipe hint only hides it; it does not change pages.
        swipeLeftSlidingInBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSwipeSlide();
            }
        });
        //
        // managing the doneButton clicks
        //
        if(thisFirstExercise) {
            //Disable the button
            doneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.mdb_selector_disabled));
            // Exercise A's done button is drawn disabled and only shows a toast, because a super
            // set is finished from exercise B.
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mToast.setText(R.string.exercise_b_finshes_superset);
                    mToast.show();
                }
            });
        }
        else{
            // The checks run in order: B does nothing while A's rep sets are incomplete (the
            // activity's own check reports that), then B is blocked while A's hold is timed, and
            // only then are this fragment's sets validated.
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //checking if everything that has to be checked is correct
                    if(thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forReps() && !((SuperSetViewPagerActivity) getActivity()).exerciseASetsOK()); //If the reps in the first exercise aren't ok then this exercise B shouldn't do anything. That's why this pair is empty
                    else if(thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseATiming()) {
                        mToast.setText(R.string.exercise_a_is_being_timed);
                        mToast.show();
                    }
                    else if (allSetsOk()){
                        Log.d(TAG, "Saving...");
                        // For exercise B, A is saved first (when rep-based), then B. Both
                        // exercises are handed back as one list under "super_set_exercises", and
                        // the superset flag tells the caller which key to read.
                        if(thisSecondExercise){
                            if(((SuperSetViewPagerActivity) getActivity()).isFragment1forReps()) ((SuperSetViewPagerActivity) getActivity()).saveExerciseA();
                            saveToHistory();
                            ArrayList<Exercise> exercises = new ArrayList<Exercise>();
                            exercises.add(((SuperSetViewPagerActivity) getActivity()).getExerciseA());
                            exercises.add(thisExercise);
                            Globals.getInstance().fakeDataPutExtra(getActivity(),"super_set_exercises", exercises);
                            resultsEditor.putBoolean("boolean_returning_superset", true);
                        }
                        else{
                            // A standalone exercise returns only itself, plus the step position it
                            // was launched with (0 if absent).
                            saveToHistory();
                            Globals.getInstance().fakeDataPutExtra(getActivity(), "exercise_from_activity_name", thisExercise);
                            resultsEditor.putBoolean("boolean_returning_superset", false);
                            resultsEditor.putInt("step_position", getActivity().getIntent().getIntExtra("step_position", 0));
                        }
                        // The timer and alarm are stopped before leaving so no finished
                        // notification fires after the screen closes.
                        stopRestTimer();
                        // The result code is written both to the results file and through
                        // setResult. The commit happens before SaveListsTask starts.
                        resultsEditor.putInt("fake_result_code", Activity.RESULT_OK);
                        getActivity().setResult(Activity.RESULT_OK);
                        resultsEditor.commit();
                        new SaveListsTask(getActivity(),getResources().getString(R.string.progress_dialog_saving_)).execute();
                    }
                }
            });
        }
        //
        // This part sets the Adapter with its items
        //
        listView.setAdapter(mAdapter);
    }
    //
    //Rest timer
    //
    private CountDownTimer createCountDownTimer(long milisenconds){
        // The countdown is started 2000 ms longer than requested, and the display subtracts 1000
        // ms. For 60000 ms, the first tick sees about 62000 ms and shows (62000-1000)/1000 = 61 s,
        // that is 01:01.
        CountDownTimer myCountDownTimer = new CountDownTimer(milisenconds +2000, 1000) {

            // Each tick stores the remaining time. When exercise A runs, the tick also mirrors the
            // text onto B through the activity.
            public void onTick(long millisUntilFinished) {
                timeLeftinMillis = millisUntilFinished;
                String text = String.format("%02d:%02d",
                        ((millisUntilFinished - 1000) / 1000) / 60,
                        ((millisUntilFinished - 1000) / 1000)% 60);

                restTimerView.setText(text);
                if (thisFirstExercise) ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText(text);
                if (timeLeftinMillis % 60000 < 1000){
                    if(Globals.getInstance().isActivityInForeground()) {

                    }
                }
                // Integer division makes this true for any remaining time from 1000 to 1999 ms.
                // That tick forces 00:00, shows the finished background and marks the rest as
                // over.
                if(millisUntilFinished / 1000 == 1) {
                    restTimerView.setText("00:00");
                    if (thisFirstExercise) {
                        ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText("00:00");
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutRed();
                    }
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
                    restTimerRunning = false;
                    if (!Globals.getInstance().isActivityInForeground()) {
                        showRestIntervalFinishedNotification();
                    }
                }
            }

            public void onFinish() {

            }
        };
        return myCountDownTimer;
    }
    /**
     * The base is set to now plus the countdown, so while time remains, elapsedRealtime minus the
     * base is negative, and negating it gives the milliseconds left. The listener turns that into
     * mm:ss, mirrors it to B when this is exercise A, and ends the rest once it goes negative.
     */
    private void startRestChronometer(final long timerCountDown) {
        Log.d(TAG, "Entered startRestChronometer");
        // Stopping first makes the new base and listener replace any countdown already on this
        // chronometer.
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime() + timerCountDown);
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Example: with a 90000 ms countdown, 30000 ms later this gives 60000, shown as
                // 01:00.
                timeLeftinMillis = (SystemClock.elapsedRealtime() - chronometer.getBase())*-1;
                Log.d(TAG,"timeLeftinMillis: "+timeLeftinMillis);
                // The first tick after the base has passed ends the rest: it shows 00:00 and the
                // finished colour, clears restTimerRunning and stops the chronometer so no further
                // ticks arrive.
                if (timeLeftinMillis<0) {
                    restTimerView.setText("00:00");
                    if (thisFirstExercise) {
                        ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText("00:00");
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutRed();
                    }
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
                    restTimerRunning = false;
                    // The finished notification is posted only when the activity is in the
                    // background; in the foreground the red layout signals the end.
                    if (!Globals.getInstance().isActivityInForeground()) {
                        showRestIntervalFinishedNotification();
                    }
                    chronometer.stop();
                }
                else {
                    String text = String.format("%02d:%02d",
                            (timeLeftinMillis / 1000) / 60,
                            (timeLeftinMillis / 1000)% 60);
                    restTimerView.setText(text);
                    if(thisFirstExercise){
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
                        ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText(text);
                    }
                }
            }
        });
        mChronometer.start();
        Log.d(TAG, "called chronometer.start();");
    }
    /**
     * Decides what checking or unchecking a set means for the rest. If the set that started the
     * running rest is unchecked, the rest is cancelled and the full duration is shown again. If a
     * set becomes done and it is not the last one, a new rest starts, unless every set is already
     * set and done.
     */
    private void controlRestTimer() {//first i should control if something was put. clicking on ok adds values
        if (timerStartedBy == positionClicked && restTimerRunning) {//if the timer was started by a position and the timer is running, it means that the item is being checked off. thus the timer should be stopped, because it is counted only between items
            stopRestTimer();
            restTimerView.setText(
                    String.format("%02d:%02d",
                            (thisExercise.getRestTime() / 1000) / 60,
                            (thisExercise.getRestTime() / 1000) % 60));//prepare it  for next time the timer is set
            timerStartedBy = -1;//reset the timer
        }
        else if(setToEdit.getOk()) {//if there is no timer running, or if the timer is running but it was started by another position
            //first stop any timer that may be running
            stopRestTimer();
            //reset the text from the restTimerView back to zero
            restTimerView.setText("00:00");
            //if the item is not the last of the list, notify start the timer
            if(positionClicked != mAdapter.getCount()-1){
                //if not all ok or not all set, then start the rest timer
                if (!mAdapter.allOk() || !mAdapter.allSet()) {

                    // For exercise B the countdown itself runs in exercise A's fragment through
                    // the activity; B only shows its own layout in the running state.
                    if (thisSecondExercise) {
                        ((SuperSetViewPagerActivity) getActivity()).startExerciseARestTimer();
                        // This mirrors the animation and sizing that startRestTimer applies,
                        // because B never calls startRestTimer for itself.
                        restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
                        restTimerHoveringLayout.startAnimation(slide_up_from_button);
                        restTimerHoveringLayout.setVisibility(View.VISIBLE);
                        resizeRestLayout();
                    }
                    else
                        startRestTimer(positionClicked,true, thisExercise.getRestTime());
                }
            }
            else restTimerHoveringLayout.setVisibility(View.GONE);//when the last item of the list was checked, make the rest timer layout disappear.
        }
    }
    //
    // Swipe slide-in
    //
    private void controlSwipeSlide() {
        // Exercise A has no rest of its own between sets. Marking a set done shows the swipe hint
        // with an animated handle, and unmarking it hides the hint.
        if(setToEdit.getOk()) {
            swipeLeftSlidingInBackground.setVisibility(View.VISIBLE);
            handle_pull_to_left.startAnimation(slide_in_from_right);
        }
        else hideSwipeSlide();
    }
    public void hideSwipeSlide() {
        swipeLeftSlidingInBackground.setVisibility(View.GONE);
    }
    /**
     * Prepares the rest layout once, at setup. It shows the configured duration as mm:ss, clears
     * any owner, and wires a tap to cancel and a long press to edit the duration.
     */
    private void setupRestTimer() {
        //
        // Initialize restTimer
        //
        // Initialize the text with the counter
        long timer = thisExercise.getRestTime();
        // Exercise B's rest leads into exercise A, so its instruction text says so.
        if(thisSecondExercise) restTimerInstrucionView.setText(R.string._rest_then_do_exercise_a_);
        // -1 means no set owns the timer, so no tap can match it in controlRestTimer.
        timerStartedBy = -1;
        restTimerRunning = false;
        // Example: a rest time of 90000 ms shows as 01:30.
        restTimerView.setText(
                String.format("%02d:%02d",
                        (timer / 1000) / 60,
                        (timer / 1000) % 60));
        restTimerHoveringLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A standalone exercise or exercise A cancels its rest when the layout is tapped.
                // For exercise B, the tap instead moves to exercise A, whose fragment owns the
                // shared countdown.
                if(!thisSecondExercise){
                    stopRestTimer();
                    timerStartedBy = -1;//reset the timer
                }
                else{
                    ((SuperSetViewPagerActivity) getActivity()).goToFirstExercise();
                }
                // Exercise A also resets B's mirrored rest layout through the activity.
                if(thisFirstExercise){
                    ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutNormal();
                }
            }
        });
        //
        // If I long tap it, I can edit the rest timer (ie start it again with different values)
        //
        restTimerHoveringLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TimePickerDialogFragment myDialog;
                if(thisSecondExercise){
                    // For exercise B the picker starts from A's countdown, because A runs the
                    // shared rest; the new value goes back through the activity in
                    // fakeOnActivityResult.
                    myDialog = TimePickerDialogFragment.newInstance(((SuperSetViewPagerActivity) getActivity()).getExerciseARestTimerCountdown(), 1,9,0);
                }
                else{
                    myDialog = TimePickerDialogFragment.newInstance(thisExercise.getRestTime(), 1,9,0 );
                }
                myDialog.setTargetFragment(OneMoreRepFragment.this, SET_REST_TIMER_REQUEST);
                fakeRequestCode = SET_REST_TIMER_REQUEST;
                waitingForResults = true;
                myDialog.show(getFragmentManager(), "tag?");
                return true;
            }
        });

    }
    /**
     * Starts a rest of timerCountDown milliseconds and records which set started it. Nothing
     * happens for zero or negative values. It restarts the chronometer and schedules an RTC_WAKEUP
     * alarm to RestAlarmReceiver at wall-clock now plus the countdown, so the end is also
     * signalled when the app is not showing.
     */
    public void startRestTimer(int workoutPositionWhereStarted, boolean animate, long timerCountDown){
        Log.d(TAG,"Entered startRestTimer()");
        Log.d(TAG,"timerCountDown: "+timerCountDown);
        //start the timer from the position indicated by the caller, if it is > 0

        if(timerCountDown > 0){
            Log.d(TAG,"Entered if(timerCountDown > 0)");
            // Cancels any alarm pending from an earlier rest before the new one is scheduled.
            if(mAlarmManager!=null)                mAlarmManager.cancel(mNotificationReceiverPendingIntent);
            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
            if(animate)  restTimerHoveringLayout.startAnimation(slide_up_from_button);
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
            Log.d(TAG,"Checkpoint 1!");
            // When exercise A runs, B's mirrored layout turns to the running colour as well.
            if(thisFirstExercise){
                Log.d(TAG,"Checkpoint 2!");
                ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
                Log.d(TAG,"Checkpoint 3!");
            }

            startRestChronometer(timerCountDown);

            Log.d(TAG,"Checkpoint 4!");
            restTimerRunning = true;
            Log.d(TAG,"Checkpoint 5!");
            // The alarm uses wall-clock time and the chronometer uses elapsedRealtime; both are
            // measured from this moment.
            restTimerStartedAt = SystemClock.elapsedRealtime();
            Log.d(TAG,"Checkpoint 6!");
            // Cancelling just before set ensures only one rest alarm is pending for this
            // PendingIntent.
            if(mAlarmManager!=null)  if(mNotificationReceiverPendingIntent!=null)mAlarmManager.cancel(mNotificationReceiverPendingIntent);
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + timerCountDown, mNotificationReceiverPendingIntent);
            Log.d(TAG,"Checkpoint 7!");
            // Callers pass -1 when the rest is not tied to a set (restored or edited rests), so
            // unchecking no set will cancel it.
            timerStartedBy = workoutPositionWhereStarted;
            Log.d(TAG,"Checkpoint 8!");
        }
        Log.d(TAG,"Leaving startRestTimer()"); }
    /**
     * Same as the three-argument version, except that the countdown is always the exercise's
     * configured rest time.
     */
    public void startRestTimer(int workoutPositionWhereStarted, boolean animate) {
        Log.d(TAG,"Entered startRestTimer()");
        long timerCountDown = thisExercise.getRestTime();
        Log.d(TAG,"timerCountDown: "+timerCountDown);
        //start the timer from the position indicated by the caller, if it is > 0
        if(timerCountDown > 0){
            Log.d(TAG,"Entered if(timerCountDown > 0)");
            if(mAlarmManager!=null)                mAlarmManager.cancel(mNotificationReceiverPendingIntent);
            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));

            if(animate)  restTimerHoveringLayout.startAnimation(slide_up_from_button);
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
            if(thisFirstExercise){
                ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
            }
            startRestChronometer(timerCountDown);
            restTimerRunning = true;
            restTimerStartedAt = SystemClock.elapsedRealtime();
            // Same PendingIntent as above, so setting the alarm replaces any alarm still pending
            // for it.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + timerCountDown, mNotificationReceiverPendingIntent);
            timerStartedBy = workoutPositionWhereStarted;
        }
        Log.d(TAG,"Leaving startRestTimer()");
    }
    /**
     * Can be called whether or not a rest is running. It stops the chronometer, clears the running
     * flag, cancels the alarm and hides the layout.
     */
    public void stopRestTimer() {
        if(mChronometer!=null)  mChronometer.stop();
        restTimerRunning = false;
        if(mAlarmManager!=null) mAlarmManager.cancel(mNotificationReceiverPendingIntent);
        restTimerHoveringLayout.setVisibility(View.GONE);
        // For exercise B, the activity also resets A's rest layout.
        if(thisSecondExercise){
            ((SuperSetViewPagerActivity) getActivity()).makeExerciseARestLayoutNormal();
        }
    }
    //
    //AlarmManager system
    //
    private void setupAlarmManagerSystem() {
        // Builds the alarm PendingIntent once per setup; startRestTimer, stopRestTimer and
        // onDestroy all use this same object.
        mAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        mNotificationReceiverIntent = new Intent(getActivity().getApplicationContext(), RestAlarmReceiver.class);

        // Android 12 (API 31) and later require an explicit mutability flag for the alarm's pending intent
        int mutableFlag = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)?PendingIntent.FLAG_MUTABLE:0;
        // Request code 0 with an explicit target class.
        mNotificationReceiverPendingIntent = PendingIntent.getBroadcast(getActivity(), 0,
                mNotificationReceiverIntent, mutableFlag);
    }
    //
    //Notifications
    //
    private void setupNotificationSystem() {
        // A standalone exercise reopens NewOneMoreRepActivity; either super set fragment reopens
        // SuperSetViewPagerActivity.
        if(!thisFirstExercise && !thisSecondExercise) notificationIntent = new Intent(getActivity(), NewOneMoreRepActivity.class);
        else notificationIntent = new Intent(getActivity(), SuperSetViewPagerActivity.class);

        // To bring back the previous activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_IMMUTABLE was introduced in Api 23
        int immutableFlag = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)?PendingIntent.FLAG_IMMUTABLE:0;
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
        // stacking a new one.
        pendingIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0,
                notificationIntent, immutableFlag);

        // Both notifications go through this manager, which onPause, onResume and onDestroy check
        // for null before use.
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * Posted when a rest ends while the activity is in the background. AutoCancel removes the
     * notification once it is tapped.
     */
    private void showRestIntervalFinishedNotification() {
        String channelID = "";
        // On Android 8.0 and later a channel is created through Utils and its id used; older
        // versions create no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channelID = Utils.createNotificationChannel(getActivity(),"com.zalbelor.calisthenicstrainer.OneMoreRep.restFinished", "com.zalbelor.calisthenicstrainer.OneMoreRep.restFinished.channelName");
        restFinishedNotificationBuilder = new NotificationCompat.Builder(getActivity().getApplicationContext(), channelID)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker("Rest timer finished!")
                .setContentTitle("Rest timer")
                .setContentText("Rest timer finished!")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        restFinishedNotification = restFinishedNotificationBuilder.build();
        mNotificationManager.notify(REST_NOTIFICATION_ID, restFinishedNotification);
    }
    /**
     * Posted from onPause while a rest is running and shows the exercise name. It shares
     * REST_NOTIFICATION_ID with the finished notification, so the finished one replaces it.
     */
    private void showRestIntervalNotification() {
        String channelID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channelID = Utils.createNotificationChannel(getActivity(),"com.zalbelor.calisthenicstrainer.OneMoreRep.rest", "com.zalbelor.calisthenicstrainer.OneMoreRep.rest.channelName");
        restNotificationBuilder = new NotificationCompat.Builder(getActivity().getApplicationContext(), channelID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.rest_interval))
                .setContentText(thisExercise.getName())
                .setContentIntent(pendingIntent);
        restNotification = restNotificationBuilder.build();
        mNotificationManager.notify(REST_NOTIFICATION_ID, restNotification);
    }

    //
    // footer and header for listViews
    //
    private void loadInstructionFooter() {
        // The footer holds the one-more-rep instructions; loadWorkouts shows it only when that
        // method is on and the history is empty.
        setListFooter = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.set_list_footer, null);
        setListFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the footer are consumed and ignored
            }
        });

        // The empty click and long-click handlers consume touches on the footer, so nothing
        // underneath reacts to them.
        setListFooter.setOnLongClickListener(new AdapterView.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Added as not selectable, so the ListView does not report item clicks or long clicks for
        // it to the list listeners.
        listView.addFooterView(setListFooter, null, false);
    }
    /**
     * Builds the header that holds the history, configure, upload and watch controls plus the
     * three text views loadWorkouts fills. It is added as a non-selectable header, which shifts
     * every set position by one.
     */
    private void loadInstructionHeader() {
        LinearLayout instructionHeader = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.set_list_instruction_header, null);
        LinearLayout historyLinearLayout = (LinearLayout) instructionHeader.findViewById(R.id.historyLinearLayout);
        LinearLayout configureLinearLayout = (LinearLayout) instructionHeader.findViewById(R.id.configureLinearLayout);
        LinearLayout uploadLinearLayout = (LinearLayout) instructionHeader.findViewById(R.id.uploadLinearLayout);
        Button watchButton = (Button) instructionHeader.findViewById(R.id.watchButton);
        boolean hasMedia = false;
        helpTextView =(TextView) instructionHeader.findViewById(R.id.helpTextView);
        modeTextView=(TextView) instructionHeader.findViewById(R.id.modeTextView) ;
        lastWorkoutView =(TextView) instructionHeader.findViewById(R.id.lastWorkoutView);
        listView.addHeaderView(instructionHeader, null, false);
        headerAdded = true;

        // A video takes precedence over a text description. With neither, the button is greyed out
        // and gets no click listener.
        if(thisExercise.getVideoID() != null){
            watchButton.setText(getString(R.string.watch_the_video_caps));
            hasMedia = true;
        }
        else if(thisExercise.getDescription() != null){
            watchButton.setText(getString(R.string.description_caps));
            hasMedia = true;
        }
        else{
            watchButton.setText(getString(R.string.no_description_caps));
            watchButton.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
        }
        if(hasMedia) {
            watchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), ProjectPageActivity.class);
                    myIntent.putExtra("mode", 1);
                    myIntent.putExtra("exercise_id_extra", thisExercise.getId());
                    myIntent.putExtra("page_mode", 4);
                    startActivity(myIntent);
                }
            });
        }
        // Opens the history screen for a result. waitingForResults is not set here; onPause sets
        // it because fakeRequestCode is no longer 66, which lets onActivityResult dispatch the
        // result.
        historyLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent myIntent = new Intent(getActivity().getApplicationContext(), ExerciseHistoryActivity.class);
                // Exercises that came from a serialized extra open their history in routine mode.
                if(useSerializedExtra) {
                    myIntent.putExtra("is_routine_boolean", true);
                    myIntent.putExtra("view_history_in_routine",true);
                    myIntent.putExtra("view_this_routine_history",true);
                }
                myIntent.putExtra("exercise_from_activity_name", thisExercise);
                fakeRequestCode = VIEW_HISTORY_REQUEST;
                startActivityForResult(myIntent, VIEW_HISTORY_REQUEST);
            }
        });
        // Opens the configuration screen; its result is handled under CONFIGURE_EXERCISE_REQUEST.
        // Super set fragments also pass the is_superset flag.
        configureLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent myIntent = new Intent(getActivity().getApplicationContext(), ConfigureHoldForTimeActivity.class);
                if(useSerializedExtra) myIntent.putExtra("is_routine_boolean", true);
                myIntent.putExtra("exercise_from_activity_name", thisExercise);
                if(thisFirstExercise || thisSecondExercise) myIntent.putExtra("is_superset", true);
                fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
                startActivityForResult(myIntent, CONFIGURE_EXERCISE_REQUEST);
            }
        });
        // Upload is offered only for exercises taken from the global list; for serialized ones the
        // control is hidden.
        if(useSerializedExtra) uploadLinearLayout.setVisibility(View.GONE);
        else uploadLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), AddProjectActivity.class);
                myIntent.putExtra("mode", 1);
                myIntent.putExtra("exercise_id_extra",  thisExercise.getId());
                myIntent.putExtra("editing", true);// this assumes that the user wants to edit the exercise.
                myIntent.putExtra("uploading", true);
                myIntent.putExtra("created_by_user_id", thisExercise.getUserId());
                myIntent.putExtra("created_by_user_name", thisExercise.getUserName());
                startActivity(myIntent);
            }
        });
    }
    //
    // UI layout updaters
    //
    public void showHelpDialogs () {
        // Picks the hint shown in the header. Under a programmed scheme, the tap-or-long-press
        // hint appears only when the scheme has sets and reps. Under one-more-rep with no history,
        // the sets start blank and need a long press, so only the long-press hint appears.
        if(!thisExercise.isOnemorerepOn()){
            if(thisExercise.getProgrammed().getSets().size() > 0 && thisExercise.getProgrammed().totalReps() > 0 ){
                //show tap or long press layout
                Globals.getInstance().showTapOrLongPressLayout(getActivity(), helpTextView);
            }
        }
        else{
            if(thisExercise.getHistory().isEmpty()){
                //show long press layout
                Globals.getInstance().showLongPressLayout(getActivity(), helpTextView);
            }
            else{
                //show tap or long press layout
                Globals.getInstance().showTapOrLongPressLayout(getActivity(), helpTextView);
            }
        }
    }
    /**
     * Rebuilds the whole set list from thisExercise, in one of three ways: the programmed scheme,
     * blank sets for a first one-more-rep workout, or sets derived from the latest workout in
     * history. It also sets the header texts, footer visibility and the mode text's click action.
     * It runs at setup and again after configuration, manual setup or history changes.
     */
    private void loadWorkouts() {
        Log.d(TAG, "Entered loadWorkouts");
        showHelpDialogs();
        // Clearing first keeps a reload from appending a second copy of the sets.
        mAdapter.getMItems().clear();
        if (!thisExercise.isOnemorerepOn()) {
            // The footer is hidden in programmed mode.
            setListFooter.setVisibility(View.GONE);
            // With no sets or zero total reps, the list stays empty and the mode text becomes a
            // prompt that opens ManualSetupActivity.
            if (thisExercise.getProgrammed().getSets().size() <= 0
                    || thisExercise.getProgrammed().totalReps() <= 0) {

                //If scheme has no reps, then don't show anything
                modeTextView.setText(R.string.touch_here_to_add_sets_to_this_exercise_);
                helpTextView.setVisibility(View.GONE);
                lastWorkoutView.setVisibility(View.GONE);
                //Do something if clicked
                modeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), ManualSetupActivity.class);
                        myIntent.putExtra("exercise_from_activity_name", thisExercise);
                        if(useSerializedExtra) myIntent.putExtra("is_routine_boolean", true);
                        // Launched for a result; the reload happens in fakeOnActivityResult under
                        // MANUAL_SETUP_REQUEST.
                        fakeRequestCode = MANUAL_SETUP_REQUEST;
                        startActivityForResult(myIntent, MANUAL_SETUP_REQUEST);
                    }
                });
            } else {
                // Chooses singular or plural for the number of sets.
                String sets_underscore = getString(R.string.sets_underscore);
                if(thisExercise.getProgrammed().getSets().size() ==1) sets_underscore = getString(R.string.set_underscore);
                String schemeText = thisExercise.getProgrammed().getSets().size() + " " + sets_underscore;

                modeTextView.setText(R.string.your_goal_);
                // Example: a scheme of 10, 10 and 10 produces 30 followed by the string resources
                // and "3 sets".
                lastWorkoutView.setText(thisExercise.getProgrammed().totalReps()+ getString(R.string._reps_as_follows_)+schemeText+".");
                lastWorkoutView.setVisibility(View.VISIBLE);

                // Each list item is a new Set holding only the programmed reps, marked not done,
                // so checking items off never changes the stored scheme.
                for (Set set : thisExercise.getProgrammed().getSets()) {
                    Log.d(TAG, "thisExercise.getProgrammed().toString()" + thisExercise.getProgrammed().toString());
                    Set thisSet = new Set(set.getReps());
                    mAdapter.getMItems().add(thisSet);
                    thisSet.setOk(false);
                    mAdapter.notifyDataSetChanged(); // (this notifies the listview)
                }

                // In programmed mode a tap on the mode text opens the configuration screen.
                modeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity().getApplicationContext(), ConfigureHoldForTimeActivity.class);
                        if(useSerializedExtra) myIntent.putExtra("is_routine_boolean", true);
                        myIntent.putExtra("exercise_from_activity_name", thisExercise);
                        if(thisFirstExercise || thisSecondExercise) myIntent.putExtra("is_superset", true);
                        fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
                        startActivityForResult(myIntent, CONFIGURE_EXERCISE_REQUEST);
                    }
                });

                if (!thisExercise.getHistory().isEmpty()) {
                } else {
                }
            }
        }
        else{ // If one more rep is on
            String sets_underscore;
            // Chooses singular or plural for the preferred number of sets.
            sets_underscore = (thisExercise.getPreferredNumberOfSets()==1) ? getString(R.string.set_underscore) : getString(R.string.sets_underscore);
            String schemeText = thisExercise.getPreferredNumberOfSets()+ " " + sets_underscore;
            modeTextView.setText(R.string.one_more_rep_method_on);
            lastWorkoutView.setVisibility(View.VISIBLE);
            modeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity().getApplicationContext(), ConfigureHoldForTimeActivity.class);
                    if(useSerializedExtra) myIntent.putExtra("is_routine_boolean", true);
                    myIntent.putExtra("exercise_from_activity_name", thisExercise);
                    if(thisFirstExercise || thisSecondExercise) myIntent.putExtra("is_superset", true);
                    fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
                    startActivityForResult(myIntent, CONFIGURE_EXERCISE_REQUEST);
                }
            });

            // With no history, the footer explains the method, and the list gets the preferred
            // number of blank sets created with the first-time flag. Those can only be filled in
            // by long press.
            if(thisExercise.getHistory().isEmpty()){
                setListFooter.setVisibility(View.VISIBLE);
                lastWorkoutView.setText(Html.fromHtml(getString(R.string.do_as_many_reps_as_you_can_in)+"<b>"+schemeText+"</b>"+getString(R.string.and_get_a_new_goal_next_time_)));

                for(int i=0; i<thisExercise.getPreferredNumberOfSets(); i++) mAdapter.getMItems().add(new Set(0,true));
            }
            else{
                setListFooter.setVisibility(View.GONE);
                thisExercise.getHistory().size();
                //sort the list of workouts by date before accessing the last one
                Collections.sort(thisExercise.getHistory(),Workout.WorkoutDateComparator);
                // Compares the latest workout's set count with the preferred count. The lists
                // built below always end up with the preferred number of sets.
                if (thisExercise.getHistory().get(0).getSets().size()!= thisExercise.getPreferredNumberOfSets()) { // The reps are not the mode : either more sets or less sets
                    // Fewer sets than preferred. Example: last workout 10-8-6 with a preference of
                    // 5 gives a difference of 2, so the list shows 10, 8 and 6 followed by two
                    // blank sets flagged as a different number of sets.
                    if (thisExercise.getHistory().get(0).getSets().size()<thisExercise.getPreferredNumberOfSets()){ // There are less sets than mode
                        int difference = thisExercise.getPreferredNumberOfSets()- thisExercise.getHistory().get(0).getSets().size();
                        Workout Aworkout = thisExercise.getHistory().get(0);
                        String lastWorkoutString = getActivity().getString(R.string.last_workout_);
                        // Joins the sets with " - " and ends with a space. Each set is turned into
                        // text through String.valueOf, which uses its toString.
                        for (int j = 0; j<Aworkout.getSets().size(); j++){
                            if(j==Aworkout.getSets().size()-1) lastWorkoutString = lastWorkoutString + String.valueOf(Aworkout.getSets().get(j))+" ";
                            else lastWorkoutString = lastWorkoutString + String.valueOf(Aworkout.getSets().get(j))+" - ";
                        }
                        // "_rep" is used only when the total is exactly 1.
                        if (Aworkout.totalReps() != 1) lastWorkoutString = lastWorkoutString + "("+String.valueOf(Aworkout.totalReps())+getActivity().getString(R.string._reps)+")";
                        else lastWorkoutString = lastWorkoutString + "("+String.valueOf(Aworkout.totalReps())+getActivity().getString(R.string._rep)+")";
                        // The goal is the last total plus one; for example, a total of 24 asks for
                        // 25 reps. The plural form is used whenever that goal is above 1.
                        if ((Aworkout.totalReps()+1)>1) lastWorkoutString = lastWorkoutString + "\n"+getActivity().getString(R.string.this_time_try_to_do_more_than_)+String.valueOf(Aworkout.totalReps()+1)+getActivity().getString(R.string._reps)+":";
                        else lastWorkoutString = lastWorkoutString + "\n"+getActivity().getString(R.string.this_time_try_to_do_more_than_)+String.valueOf(Aworkout.totalReps()+1)+getActivity().getString(R.string._rep)+":";
                        lastWorkoutView.setText(lastWorkoutString);
                        // The listed sets come from new Workout(Aworkout), not from the history
                        // entry itself.
                        Workout A = new Workout(Aworkout);
                        // I add the sets of the workout
                        for (Set set : A.getSets()) {
                            mAdapter.getMItems().add(set);
                        }
                        // The padding sets use the three-argument constructor, which the tap
                        // handler treats as needing a long press.
                        for (int i = 0; i < difference; i++)
                            mAdapter.getMItems().add(new Set(0, false, true));
                    }
                    else{ //more sets than mode
                        // More sets than preferred. The first preferred-minus-one sets keep their
                        // reps from the last workout, and one blank set closes the list. Example:
                        // last workout 10-8-6-5 with a preference of 3 gives 10, 8 and a blank
                        // set.
                        Workout B = thisExercise.getHistory().get(0);
                        Workout A = new Workout(B);
                        String lastWorkoutString = getActivity().getString(R.string.last_workout_);
                        for (int j = 0; j<B.getSets().size(); j++){
                            if(j==B.getSets().size()-1) lastWorkoutString = lastWorkoutString + String.valueOf(B.getSets().get(j))+" ";
                            else lastWorkoutString = lastWorkoutString + String.valueOf(B.getSets().get(j))+" - ";
                        }
                        if (B.totalReps() != 1) lastWorkoutString = lastWorkoutString + "("+String.valueOf(B.totalReps())+getActivity().getString(R.string._reps)+")";
                        else lastWorkoutString = lastWorkoutString + "("+String.valueOf(B.totalReps())+getActivity().getString(R.string._rep)+")";
                        lastWorkoutString = lastWorkoutString + "\n"+getActivity().getString(R.string.this_time_try_);
                        lastWorkoutView.setText(lastWorkoutString);
                        // New Set objects are built from the copy's reps, so the history entry's
                        // sets are not placed in the list.
                        for (int i=0;i<(thisExercise.getPreferredNumberOfSets()-1);i++){
                            mAdapter.getMItems().add(new Set(A.getSets().get(i).getReps()));
                        }
                        mAdapter.getMItems().add(new Set(0,false,true));
                    }
                }
                else { // When the number of sets is the same as the mode (ie One More Rep mode)...
                    // Same number of sets as preferred: the list repeats the last workout, and the
                    // goal text asks for its total plus one.
                    Workout B = thisExercise.getHistory().get(0);
                    String lastWorkoutString = getActivity().getString(R.string.last_workout_);
                    for (int j = 0; j < B.getSets().size(); j++) {
                        if (j == B.getSets().size() - 1) lastWorkoutString = lastWorkoutString + String.valueOf(B.getSets().get(j)) + " ";
                        else lastWorkoutString = lastWorkoutString + String.valueOf(B.getSets().get(j)) + " - ";
                    }
                    if (B.totalReps() != 1) lastWorkoutString = lastWorkoutString + "(" + String.valueOf(B.totalReps()) + getActivity().getString(R.string._reps) + ")";
                    else lastWorkoutString = lastWorkoutString + "(" + String.valueOf(B.totalReps()) + getActivity().getString(R.string._rep) + ")";
                    if ((B.totalReps() + 1) > 1) lastWorkoutString = lastWorkoutString + "\n" + getActivity().getString(R.string.this_time_try_to_do_) + String.valueOf(B.totalReps() + 1) + getActivity().getString(R.string._reps) + ":";
                    else lastWorkoutString = lastWorkoutString + "\n" + getActivity().getString(R.string.this_time_try_to_do_) + String.valueOf(B.totalReps() + 1) + getActivity().getString(R.string._rep) + ":";
                    lastWorkoutView.setText(lastWorkoutString);

                    // As in the other branch, the list uses the sets of new Workout(B) rather than
                    // the history entry.
                    Workout A = new Workout(B);
                    for (Set set : A.getSets()) {
                        mAdapter.getMItems().add(set);
                    }
                }
            }
        }

        // A single notify after the list is fully built, followed by a recheck of the done button.
        mAdapter.notifyDataSetChanged(); // (this notifies the listview)
        setButtons();
    }

    /**
     * Shows the done button only when the list is non-empty and every set is set and done; doing
     * so also stops the rest timer, since no further rest is needed. An empty list hides the
     * button.
     */
    public void setButtons () {
        Log.d(TAG, "mAdapter.getMItems().size()" + mAdapter.getMItems().size());
        // For exercise B with a rep-based A whose sets are not all complete, the button is left
        // exactly as it is.
        if(thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forReps() && !((SuperSetViewPagerActivity) getActivity()).exerciseASetsOKWithoutToasts());
        else if (mAdapter.allOk() && mAdapter.allSet() && mAdapter.getMItems().size()>0) {
            doneButton.startAnimation(slide_up_from_button);
            doneButton.setVisibility(View.VISIBLE);
            stopRestTimer();
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }
    //
    //methods that implement rest timer functionality for Exercise B from SuperSets
    //
    public Exercise getExercise(){
        return thisExercise;
    }
    /**
     * Called through the activity so that exercise B mirrors A's running rest. Setting
     * restTimerRunning also blocks B's list taps while A's rest runs.
     */
    public void makeRestLayoutGreen() {
        Log.d(TAG,"Entered makeRestLayoutGreen");
        restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
        if(!restTimerHoveringLayout.isShown()){
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
        }
        restTimerRunning = true;
    }
    /**
     * Shows the finished state of A's rest on B and clears the running flag, so B's list accepts
     * taps again.
     */
    public void makeRestLayoutRed() {
        restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
        if(!restTimerHoveringLayout.isShown()) {
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
        }
        restTimerRunning = false;
    }
    /**
     * Hides the mirrored layout and clears the running flag.
     */
    public void makeRestLayoutNormal() {
        restTimerHoveringLayout.setVisibility(View.GONE);
        restTimerRunning = false;
    }
    public void setRestTimerText(String text) {
        restTimerView.setText(text);
    }
    /**
     * Returns the configured rest duration, not the time left in a running countdown.
     */
    public long getRestTimerCountdown () {
        return thisExercise.getRestTime();
    }
    /**
     * Saves the new duration on the exercise, then restarts the rest with it and with no owning
     * set. Exercise B asks the activity to restart A's countdown instead.
     */
    public void changeRestTimerCountdown(long newCountdown, boolean animate) {
        stopRestTimer();
        thisExercise.setRestTime(newCountdown);
        if(thisSecondExercise)
            ((SuperSetViewPagerActivity) getActivity()).startExerciseARestTimer();
        else startRestTimer(-1,animate, thisExercise.getRestTime());
    }
    /**
     * The same test as allSetsOk, but without any toast, for callers that only need the answer.
     */
    public boolean allSetsOkWithoutToasts(){
        return mAdapter.allSet() && mAdapter.allOk();
    }
    /**
     * Checks that every set has reps before checking that every set is done, so only one toast
     * appears, worded for exercise A, exercise B or a standalone exercise.
     */
    public boolean allSetsOk(){
        boolean everythingOK= true;
        if (!mAdapter.allSet()) {
            if(thisFirstExercise) {
                mToast.setText(R.string.set_the_number_of_reps_you_did_in_exercise_a_);
                mToast.show();
            }
            else if(thisSecondExercise) {
                mToast.setText(R.string.set_the_number_of_reps_you_did_in_exercise_b_);
                mToast.show();
            }
            else {
                mToast.setText(R.string.enter_how_many_reps_you_did_);
                mToast.show();
            }
            everythingOK = false;
        }
        else if (!mAdapter.allOk()) {
            if(thisFirstExercise) {
                mToast.setText(R.string.exercise_a_is_incomplete);
                mToast.show();
            }
            else if(thisSecondExercise) {
                mToast.setText(R.string.exercise_b_is_incomplete);
                mToast.show();
            }
            else {
                mToast.setText(R.string.you_haven_t_marked_all_the_sets_);
                mToast.show();
            }
            everythingOK = false;
        }
        return everythingOK;
    }
    /**
     * Computes the workout's percentage as reps done times 100 divided by the goal, using integer
     * division. The goal is the programmed total, or the latest workout's total plus one under
     * one-more-rep; a first one-more-rep workout counts as 100. It also builds the summary text.
     */
    public void setProgress(Workout mWorkout) {
        int numberOfRepsGoal = 0;
        int numberOfRepsDid = 0;

        if(!thisExercise.isOnemorerepOn()){
            for (Set set : thisExercise.getProgrammed().getSets()) {
                numberOfRepsGoal += set.getReps();
            }
            for (Set set : mAdapter.getMItems()) {
                numberOfRepsDid += set.getReps();
            }
            // Example: a goal of 30 with 24 reps done gives 24*100/30 = 80.
            mWorkout.setProgress(numberOfRepsDid*100/numberOfRepsGoal);
        }
        else{
            if(thisExercise.getHistory().isEmpty()){
                mWorkout.setProgress(100); // progress returned as 100% because this was the first workout
                for (Set set: mAdapter.getMItems()) numberOfRepsDid = numberOfRepsDid + set.getReps();
            }
            else{
                //sort the list of workouts by date before accessing the last one
                Collections.sort(thisExercise.getHistory(), Workout.WorkoutDateComparator);
                // After sorting, index 0 is taken as the previous workout, using the order that
                // WorkoutDateComparator defines.
                Workout lastWorkout = thisExercise.getHistory().get(0);
                for (Set set: lastWorkout.getSets()) {
                    numberOfRepsGoal += set.getReps();
                }
                // Plus one because one-more-rep aims for a single rep more than last time.
                // Example: last total 24 and 27 reps now gives 27*100/25 = 108.
                numberOfRepsGoal += 1;
                for (Set set: mAdapter.getMItems()) {
                    numberOfRepsDid = numberOfRepsDid + set.getReps();
                }
                int progress;
                progress = numberOfRepsDid*100/numberOfRepsGoal;
                mWorkout.setProgress(progress);
            }
        }
        // Example: 27 reps in 3 sets becomes "27" + _reps_in_ + "3" + _sets. The singular forms
        // are used for exactly 1 rep or exactly 1 set.
        String separator = getActivity().getString(R.string._reps_in_);
        String firstRepString = getActivity().getString(R.string._rep_in_);
        String mSetString = getActivity().getString(R.string._sets);
        String oneSetString = getActivity().getString(R.string._set);
        if (numberOfRepsDid == 1) separator = firstRepString;
        if (mAdapter.getMItems().size() == 1) mSetString = oneSetString;
        mWorkout.setLastAttemptString(numberOfRepsDid+separator+mAdapter.getMItems().size()+mSetString);
    }
    /**
     * Builds a Workout from the adapter's current sets, sets its progress and date, and appends it
     * to the exercise's history.
     */
    public void saveToHistory() {
        Log.d(TAG, "Entered saveHistory");
        Workout workout = new Workout();
        for (Set set : mAdapter.getMItems()) {
            workout.addSet(set);
        }
        setProgress(workout);
        workout.setCurrentDate();
        //save thisWorkout
        thisExercise.addToHistory(workout);
        // An exercise that came from a serialized extra is separate from the one in the global
        // list, so the workout is also added to every global exercise with the same id.
        if(useSerializedExtra){
            for(Exercise mExercise: Globals.getInstance().getExercisesArrayList()) {
                if (mExercise.getId() == thisExercise.getId()){
                    mExercise.addToHistory(workout);
                    Log.i(TAG, "saved to general history");
                }
            }
        }
        // When there is only one set
        if(mAdapter.getCount()==1) {
            // A workout with exactly one set also records that set's reps as a new max-history
            // entry, mirrored to the global list in the same way.
            PRHistoryItem prItem = new PRHistoryItem(mAdapter.getMItems().get(0).getReps());
            prItem.setCurrentDate();
            thisExercise.addToMaxHistory(prItem);
            if(useSerializedExtra){
                for(Exercise mExercise: Globals.getInstance().getExercisesArrayList()) {
                    if (mExercise.getId() == thisExercise.getId()){
                        mExercise.addToMaxHistory(prItem);
                        Log.i(TAG, "saved to general history");
                    }
                }
            }
        }

    }
    /**
     * Leaves the exercise without saving a workout. Like the done path, it returns the exercise or
     * both super set exercises, but with RESULT_CANCELED.
     */
    public void quitExercise() {
        Log.d(TAG, "Entered quitExercise()");

        // Exercise B hands back A as well, so the caller receives both exercises of the super set.
        if(thisSecondExercise) {
            ArrayList<Exercise> exercises = new ArrayList<Exercise>();
            exercises.add(((SuperSetViewPagerActivity) getActivity()).getExerciseA());
            exercises.add(thisExercise);
            Globals.getInstance().fakeDataPutExtra(getActivity(),"super_set_exercises", exercises);
            resultsEditor.putBoolean("boolean_returning_superset", true);
        }
        else{
            Globals.getInstance().fakeDataPutExtra(getActivity(), "exercise_from_activity_name", thisExercise);
            resultsEditor.putBoolean("boolean_returning_superset", false);
            resultsEditor.putInt("step_position", getActivity().getIntent().getIntExtra("step_position", 0));
        }
        stopRestTimer();
        // As on the done path, the code goes both to the results file and through setResult, and
        // is committed before SaveListsTask runs.
        resultsEditor.putInt("fake_result_code", Activity.RESULT_CANCELED);
        getActivity().setResult(Activity.RESULT_CANCELED);
        resultsEditor.commit();
        new SaveListsTask(getActivity(), getResources().getString(R.string.progress_dialog_saving_configuration_)).execute();
    }
    //
    //dialog listener, that receives the values input on the dialog
    //
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores the requestCode and resultCode it is given. It dispatches fakeRequestCode
        // together with the result code stored in the results file (66 if none was stored), and
        // only while a result is awaited.
        Log.d(TAG, "Entered onActivityResult");
        int result = results.getInt("fake_result_code", 66);
        Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
        Log.d(TAG, "result: "+result);
        if(waitingForResults){
            fakeOnActivityResult(fakeRequestCode, result, data);
        }
    }
    /**
     * Handles one pending request. fakeRequestCode is reset first, and each branch below matches a
     * different request code, so at most one runs. waitingForResults is cleared at the end.
     */
    public void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Entered fakeOnActivityResult");
        fakeRequestCode = 66;
        Log.d(TAG, "fakeRequestCode was reset");
        // resultCode == Activity.RESULT_OK is resultCode== -1
        if (requestCode == MANUAL_SETUP_REQUEST && resultCode == Activity.RESULT_OK) {

            // For serialized exercises, the updated exercise is read back through
            // fakeDataGetExtra, and the file under that key is then deleted.
            if(useSerializedExtra) {
                thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(getActivity(), "exercise_from_activity_name");
                getActivity().deleteFile("exercise_from_activity_name");
            }

            // Rebuilds the list so the newly added sets appear.
            loadWorkouts();
        }
        // Requires the dialog's Intent, so this branch never runs on the replay from
        // onActivityCreated, which passes null.
        if (requestCode == SET_REPS_REQUEST  && data != null) {
            int reps = Integer.parseInt(data.getStringExtra(REPS_FROM_FRAGMENT_DIALOG)) ;
            Log.d(TAG, "data.getStringExtra(REPS_FROM_FRAGMENT_DIALOG): "+data.getStringExtra(REPS_FROM_FRAGMENT_DIALOG));
            Log.d(TAG, "reps: "+reps);
            Log.d(TAG, "positionClicked: "+positionClicked);
            Log.d(TAG, "setToEdit.toString(): "+setToEdit.toString());
            // Entering reps marks the set done and clears both first-time and different-number
            // flags, so later single taps can toggle it.
            setToEdit.setOk(true);
            setToEdit.setFirstTime(false);
            setToEdit.setDifferentNumberofSets(false);
            setToEdit.setReps(reps);
            mAdapter.notifyDataSetChanged();
            //if it is not the exercise a from a super set, then it should do the usual exercise b mode
            if(!thisFirstExercise) controlRestTimer();
            else controlSwipeSlide();
            // Same follow-up as a tap: the rest timer or swipe hint was updated just above; the
            // done button is rechecked here, and B is refreshed when A changes.
            setButtons();
            if(thisFirstExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment2forReps()) ((SuperSetViewPagerActivity) getActivity()).setExerciseBButtons();
        }
        // Reads the configuration result. Flags in the results file decide whether the set list
        // and the rest display need refreshing.
        if (requestCode == CONFIGURE_EXERCISE_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "requestCode == CONFIGURE_EXERCISE_REQUEST && resultCode == Activity.RESULT_OK");

            // Same read-back and file deletion as in the manual setup branch.
            if(useSerializedExtra) {
                thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(getActivity(), "exercise_from_activity_name");
                getActivity().deleteFile("exercise_from_activity_name");
            }

            // Reloading replaces any sets already entered on this screen.
            if(results.getBoolean("reload", false)){
                Log.d(TAG, "activityResults.getBoolean(ConfigureHoldForTimeActivity.RELOAD_WORKOUT, false) = true ");
                loadWorkouts();
            }
            // A changed rest time cancels the running rest and shows the new full duration for the
            // next one.
            if(results.getBoolean("reload_rest_timer", false)) {
                Log.d(TAG, "data.getBooleanExtra(REST_TIMER_CHANGED, false) = true ");
                stopRestTimer();
                //prepare it  for next time the timer is set
                long timer = thisExercise.getRestTime();
                // Example: a new rest time of 120000 ms shows as 02:00.
                restTimerView.setText(
                        String.format("%02d:%02d",
                                (timer / 1000) / 60,
                                (timer / 1000) % 60));
            }
        }
        // Exercise B forwards the new duration to the activity so A's countdown changes; otherwise
        // the rest restarts here with an animation.
        if (requestCode == SET_REST_TIMER_REQUEST  && data != null) {
            if(thisSecondExercise) ((SuperSetViewPagerActivity)getActivity()).changeExerciseARestTimerCountdown(data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG,0));
            else changeRestTimerCountdown(data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG,0), true);
        }
        //if it returned from the ExerciseHistoryActivity after resultCode == OK ...
        if (requestCode == VIEW_HISTORY_REQUEST  && resultCode == Activity.RESULT_OK) {

            // The history screen may have edited the exercise, so a serialized exercise is read
            // back the same way.
            if(useSerializedExtra) {
                thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(getActivity(), "exercise_from_activity_name");
                getActivity().deleteFile("exercise_from_activity_name");
            }
            //reload the workouts when the last history item changed
            if(results.getBoolean("last_history_item_changed", false)) loadWorkouts();
        }
        // Cleared only after all branches have run, so a later onActivityResult is ignored until a
        // new request is made.
        waitingForResults = false;
        Log.d(TAG, "waitingForResults set to false");

    }
    /**
     * Removes the rest notification, stops the chronometer and cancels the alarm, so no finished
     * notification is posted after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if(mNotificationManager != null) mNotificationManager.cancel(REST_NOTIFICATION_ID);
        if(mChronometer!= null) {
            mChronometer.stop();
            restTimerRunning = false;
            if(mAlarmManager!=null) mAlarmManager.cancel(mNotificationReceiverPendingIntent); // cancelling the alarm manager to prevent further notifications!!
        }
        // Hides any toast still showing from this fragment.
        mToast.cancel();
        super.onDestroy();

    }
    /**
     * Recomputes waitingForResults from fakeRequestCode, which covers activities started with
     * startActivityForResult that never set the flag themselves. If a rest is running, the running
     * notification is posted.
     */
    @Override
    public void onPause(){
        Log.d(TAG, "Entered onPause");
        waitingForResults = fakeRequestCode != 66;

        int result = results.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
        Log.d(TAG, "result: "+result);
        Log.d(TAG, "waitingForResutls: "+waitingForResults);
        if(mNotificationManager!= null && restTimerRunning) {
            showRestIntervalNotification();
        }
        super.onPause();
    }
    /**
     * onActivityResult is delivered before onResume, so the results file has already been read by
     * the time it is cleared here. The rest notification is dismissed on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Entered onResume");

        // The title is set on every resume, so it follows a reloaded exercise.
        appTitleBar.setText(thisExercise.getName().toUpperCase());

        //clears the results after getting it
        resultsEditor.clear();
        // commit writes synchronously, so the cleared file is in place before any later read.
        resultsEditor.commit();
        Log.d(TAG, "results sharedPreferences was reset");
        if(mNotificationManager != null) mNotificationManager.cancel(REST_NOTIFICATION_ID);
    }
    //
    // Rotating screen
    //
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Exercise B saves no timer state, because A's fragment owns the shared countdown. The set
        // list and fakeRequestCode are saved for every fragment.
        Log.i(TAG, "Entered onSaveInstanceState");
        if(!thisSecondExercise){//I don't need to do this for the exercise B of a super set
            savedInstanceState.putBoolean(REST_TIMER_RUNNING_ON_DESTROY, restTimerRunning);
            if(restTimerRunning){
                // The time left and the elapsedRealtime of the save are stored together, so the
                // time that passed during recreation can be subtracted later.
                savedInstanceState.putLong(REST_TIMER_TIME_LEFT_ON_DESTROY, timeLeftinMillis);
                savedInstanceState.putLong(SYSTEM_TIME_ON_DESTROY, SystemClock.elapsedRealtime());
                Log.d(TAG, "timeLeftinMillis = "+timeLeftinMillis);
                Log.d(TAG, "SYSTEM_TIME_ON_DESTROY = "+SystemClock.elapsedRealtime());
            }
        }

        // The adapter's list is stored as a Serializable and cast back to ArrayList<Set> in
        // onActivityCreated.
        savedInstanceState.putSerializable(SET_LIST_STATE,(Serializable) mAdapter.getMItems());
        savedInstanceState.putInt("fake_request_code", fakeRequestCode);
        super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * Restores state after recreation. It puts back the saved sets, resumes or ends the rest
     * timer, and replays a result that was pending when the fragment was destroyed.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        Log.i(TAG, "Entered onActivityCreated");
        if (savedInstanceState != null) {
            // The list that setupFragment loaded fresh is replaced by the sets the user had
            // entered.
            mAdapter.getMItems().clear();
            for (Set set : (ArrayList<Set>) savedInstanceState.getSerializable(SET_LIST_STATE)) {
                mAdapter.getMItems().add(set);
            }
            setButtons();

            if (!thisSecondExercise && savedInstanceState.getBoolean(REST_TIMER_RUNNING_ON_DESTROY, false)){
                long timeLeft = savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY, 0);
                // Example: 45000 ms left, saved at elapsedRealtime 100000 and restored at 103000,
                // gives 3000 ms passed and a remaining countdown of 42000 ms.
                long timePassed = SystemClock.elapsedRealtime() - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0);
                long timerCountDown = timeLeft - timePassed;

                Log.d(TAG, "savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY) = "+savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY, 0));
                Log.d(TAG, "SystemClock.elapsedRealtime() = "+ SystemClock.elapsedRealtime());
                Log.d(TAG, "savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY) = "+savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0));
                Log.d(TAG, "time passed = " + timePassed);
                Log.d(TAG, "timerCountDown = "+timerCountDown);

                // A remaining countdown resumes without animation and with no owning set.
                // Otherwise the finished state is shown at once, mirrored to B when this is
                // exercise A.
                if(timerCountDown > 0) startRestTimer(-1, false,timerCountDown);
                else { // But what if timer has finished?
                    restTimerView.setText("00:00");
                    if (thisFirstExercise) {
                        ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText("00:00");
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutRed();

                    }
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
                    restTimerHoveringLayout.setVisibility(View.VISIBLE);
                    resizeRestLayout();
                    restTimerRunning = false;
                }
            }

            // Restores the pending request so a result that arrived during recreation is not lost.
            fakeRequestCode = savedInstanceState.getInt("fake_request_code", 66);
            waitingForResults = fakeRequestCode != 66;
            if(waitingForResults){
                Log.d(TAG, "waiting for results");
                int result = results.getInt("fake_result_code", 66);
                Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
                Log.d(TAG, "result: "+result);
                // The replay passes null data, so only the branches that need no Intent can act:
                // manual setup, configuration and history.
                fakeOnActivityResult(fakeRequestCode, result, null);
            }
            else {
                Log.d(TAG, "not waiting for results");
                int result = results.getInt("fake_result_code", 66);
                Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
                Log.d(TAG, "result: "+result);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }
    //
    // Rest timer
    //
    private void resizeRestLayout() {
        // Sets the rest layout to half the screen height. The change is applied in a one-shot
        // pre-draw listener, so it takes effect just before the layout is next drawn.
        Log.d(TAG, "Resizing image views");
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        Log.d(TAG, "screenHeight: " + screenHeight);
        // Set the layout to half the screen height just before it is drawn
        ViewTreeObserver vto = restTimerHoveringLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so it runs once per call to resizeRestLayout.
                restTimerHoveringLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                // Example: a screen 1920 pixels high gives a rest layout 960 pixels high.
                restTimerHoveringLayout.getLayoutParams().height = screenHeight/2;
                restTimerHoveringLayout.requestLayout();
                return true;
            }
        });
    }

}
