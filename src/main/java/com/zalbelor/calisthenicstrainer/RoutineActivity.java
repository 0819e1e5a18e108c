package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Besides being the routine screen, it receives the chosen value from the time-picker and
 * number-picker dialog fragments, each tagged with the request code it was opened with, and the
 * completion callback of the SaveListsTask started by finishRoutine.
 */
public class RoutineActivity extends FragmentActivity implements TimePickerDialogFragment.TimePickerDialogListener, GetNumberDialogWithPicker.NumberPickerDialogListener, SaveListsTask.SaveListsTaskListener {
    NotificationManager mNotificationManager;
    NotificationCompat.Builder restNotificationBuilder, restFinishedNotificationBuilder;
    private Notification restNotification, restFinishedNotification;
    private PendingIntent pendingIntent;
    private Chronometer mChronometer;
    private AlarmManager mAlarmManager;
    private Intent mNotificationReceiverIntent, notificationIntent, mMusicLoopService;
    private PendingIntent mNotificationReceiverPendingIntent;
    /**
     * Run-state flags read by nearly every handler: restTimerRunning blocks list taps and drives
     * the rest notification, cyclesRunning and cyclesCompleted lock editing, hiitRunning changes
     * what Back does, and startTimerOnResume defers starting the rest timer until onResume.
     */
    private boolean restTimerRunning, startTimerOnResume, waitingForResults, cyclesRunning, cyclesCompleted, hiitRunning, headerAdded;
    private LinearLayout uploadLinearLayout, previewExercisesLinearLayout, addStepsTipTextView, descriptionImageViewContainer, restTimerHoveringLayout, configureItemsLinearLayout, editLinearLayout, addExericsesLinearLayout;
    private Button watchButton, startCycleButton;
    private ImageButton doneButton;
    private ListView routineListView;
    /**
     * mBackPressed holds the wall-clock time of the last Back press in cycle mode;
     * timeLeftinMillis is refreshed on every rest-chronometer tick and is what onSaveInstanceState
     * stores as the remaining rest.
     */
    private long mBackPressed, timeLeftinMillis;
    private static final long TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    private TextView restTimerView, editRestValueTextView, cycleRestValueTextView, editSetsValueTextView, hiitExerciseTextView, hiitSetTextView, hiitNextExerciseTextView, appTitleBar, countdownFullScreen;
    private Toast mToast;
    private Routine thisRoutine;
    private Animation slide_up_from_button, slide_in_from_right, slide_down;
    private Context mContext;
    /**
     * Static, so it outlives this instance, but onCreate assigns a fresh adapter on every
     * creation; the list view, the result handler and every menu read items from it by adapter
     * position (header excluded).
     */
    static RoutineListItemAdapter mAdapter;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate or
     * onRestoreInstanceState; the key strings must stay identical on both sides.
     */
    private static final String OUT_CYCLESRUNNING = "out_cyclesRunning", OUT_CYCLESCOMPLETED = "out_cyclesCompleted", OUT_HIITRUNNING = "out_hiitRunning", OUT_POSITIONINLIST = "out_positionInList", OUT_POSITIONINCYCLES = "out_positionIncycles", OUT_POSITION_OF_LIST_ITEM_TO_EDIT = "out_positionOfListItemToEdit", REST_TIMER_TIME_LEFT_ON_DESTROY = "rest_timer_time_left_on_destroy", SYSTEM_TIME_ON_DESTROY = "system_time_on_destroy", REST_TIMER_RUNNING_ON_DESTROY = "rest_timer_running_on_destroy", OUT_POSITIONINHIIT = "out_positionInHiit";
    private ArrayList<Exercise> temp;
    /**
     * positionInCycles is the 1-based number of the current cycle or set (a fresh start sets it to
     * 1 and it is compared with getNumCycles), positionInList and positionInHiit are 0-based
     * adapter indexes of the current item, and fakeRequestCode holds the pending request code,
     * with 66 treated everywhere as none pending.
     */
    private int previewPosition, positionInCycles,positionInList, positionOfListItemToEdit, positionInHiit, fakeRequestCode = 66;
    private RoutineListItem routineListitemToEdit;
    private SharedPreferences activityResults;
    private SharedPreferences.Editor resultsEditor;
    private Exercise exerciseToEdit;
    private static final int REST_NOTIFICATION_ID = 1;
    private static final String TAG = "RoutineActivity";
    /**
     * Extra and preference keys shared with child screens; several are read back from the results
     * preferences file rather than from a returned Intent, so the child must write under the same
     * key.
     */
    public static final String PREVIEW_NEXT = "preview_next",    SUPERSET_BOOLEAN = "super_set_boolean", SUPERSET_EXERICSES = "super_set_exercises", ADD_REQUEST_STARTED_BY = "add_request_started_by", SUPERSET_EXERCISE1_EXTRA = "superset_exercise1_from_activity", SUPERSET_EXERCISE2_EXTRA = "superset_exercise2_from_activity",     EXERCISE_LIST = "exercise_list", BOOL_RETURNING_SUPERSET = "boolean_returning_superset", REPS = "reps", REPS_PER_CYCLE = "reps_per_cycle", RLI_EXTRA = "rli_extra", IS_ROUTINE_BOOLEAN = "is_routine_boolean", CYCLE_TEXT = "cycle_text", NOT_LAST_EXERCISE_BOOLEAN = "not_last_exercise", CYCLE_BUTTON_TEXT = "cycle_button_text", FIRST_EXERCISE = "first_exercise", ROUTINE_PREVIEW = "routine_preview", ONE_MORE_REP_ON = "one_more_rep_on", SET_FIRST_TIME = "set_first_time", SET_DIFFERENT_SETS = "set_different_sets",CONFIGURATION_MODE_BOOLEAN = "configuration_mode_boolean";
    //startActicityForResult request codes
    private static final int ADD_EXERCISE_REQUEST = 0, REORDER_EXERCISES_REQUEST = 1, SET_REST_TIMER_REQUEST = 3, ENTERED_EXERCISE_REQUEST = 4, ADD_SUPER_SET_REQUEST = 5, REMOVE_REQUEST = 6, START_NEXT_EXERCISE = 7, LAST_EXERCISE = 8, PREVIEW_NEXT_REQUEST = 9, PREVIEW_END_REQUEST =10, SET_INTERVAL_REQUEST = 11, SET_CYCLES_REQUEST = 12, CHANGE_REST_TIMER_REQUEST = 13, SET_CYCLE_REST_TIMER_REQUEST = 14, CONFIGURE_CYCLES_REQUEST = 15, VIEW_HISTORY_REQUEST = 16;

    /**
     * Public routine-type codes; the shown code itself branches on thisRoutine.isCycles() and
     * isHiit() rather than on these values.
     */
    public static final int CYCLE_ROUTINE = 1;
    public static final int HIIT_ROUTINE = 2;
    public static final int REGULAR_ROUTINE = 0;
    /**
     * Each SoundPool holds one sound and its load id; all four are rebuilt in every onResume and
     * freed in releaseSoundResources.
     */
    private int countdownBeepId, countdownLongBeepId, notifymeId, notifyme2Id;
    private SoundPool countdownBeep, countdownLongBeep, notifyme, notifyme2;
    /**
     * Stays null until an ad loads or after a failed load; the Done button checks it to choose
     * between showing the ad and finishing directly.
     */
    private InterstitialAd mInterstitialAd;
    private FrameLayout stopwatchFullScreenLayout;
    /**
     * Separate chronometers per interval phase, with two for exercises, because every tick handler
     * starts the next phase and then calls stop() on its own chronometer; if the next phase reused
     * that same chronometer, the stop would kill the phase just started.
     */
    private Chronometer hiitCountdownChronometer, hiitExerciseChronometer, hiitExerciseChronometer2, hiitRestChronometer, chronometerFullScreen;
    private LinearLayout actionBarLayout;
    private ImageView editImageView, descriptionImageView;

    /**
     * Mirrors a countdown broadcast onto the full-screen layout: it shows the get-ready text, the
     * first exercise from the "next_exercise_countdown" extra and the seconds left; intents with
     * no extras are ignored.
     */
    private BroadcastReceiver hiitCountdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.countdown_running));
                if (!stopwatchFullScreenLayout.isShown()) {
                    stopwatchFullScreenLayout.setVisibility(View.VISIBLE);
                }
                if (chronometerFullScreen.isShown()) {
                    hiitSetTextView.setVisibility(View.GONE);
                }
                hiitExerciseTextView.setText(R.string.get_ready);
                if (!hiitExerciseTextView.isShown()) {
                    hiitExerciseTextView.startAnimation(slide_up_from_button);
                    hiitExerciseTextView.setVisibility(View.VISIBLE);
                }
                String nextExercise = intent.getStringExtra("next_exercise_countdown");
                hiitNextExerciseTextView.setText(getString(R.string.first_exercise_) + nextExercise);
                if (!hiitNextExerciseTextView.isShown()) {
                    hiitNextExerciseTextView.startAnimation(slide_in_from_right);
                    hiitNextExerciseTextView.setVisibility(View.VISIBLE);
                }
                if (!countdownFullScreen.isShown()) {
                    countdownFullScreen.setVisibility(View.VISIBLE);
                }
                if (chronometerFullScreen.isShown()) {
                    chronometerFullScreen.setVisibility(View.INVISIBLE);
                }
                long millisUntilFinished = intent.getLongExtra("millisUntilFinished", 0);
                // Displays whole seconds minus one, so 4000 ms left shows "3" and any value from
                // 1000 to 1999 ms shows "0", at which point the labels below are hidden.
                countdownFullScreen.setText(String.valueOf((millisUntilFinished / 1000) - 1));
                if (millisUntilFinished / 1000 == 1) {
                    hiitExerciseTextView.setVisibility(View.INVISIBLE);
                    hiitNextExerciseTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    /**
     * Mirrors an exercise-phase broadcast: exercise name, set number and the next-exercise text
     * come from the extras, and the remaining time is shown as mm:ss.
     */
    private BroadcastReceiver hiitExerciseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_running));
                hiitExerciseTextView.setText(intent.getStringExtra("exercise_name"));
                if (!hiitExerciseTextView.isShown()) {
                    hiitExerciseTextView.startAnimation(slide_up_from_button);
                    hiitExerciseTextView.setVisibility(View.VISIBLE);
                }
                // When the "set_number" extra is missing, the label shows the default 66.
                hiitSetTextView.setText(getString(R.string.set_) + intent.getIntExtra("set_number", 66));
                if (!hiitSetTextView.isShown()) {
                    hiitSetTextView.setVisibility(View.VISIBLE);
                }
                hiitNextExerciseTextView.setText(intent.getStringExtra("next_exercise_countdown"));
                if (!hiitNextExerciseTextView.isShown()) {
                    hiitNextExerciseTextView.startAnimation(slide_in_from_right);
                    hiitNextExerciseTextView.setVisibility(View.VISIBLE);
                }
                long millisUntilFinished = intent.getLongExtra("millisUntilFinished", 0);
                // One second is subtracted before formatting, so 61500 ms becomes 60500 ms and
                // reads 01:00; the last second reads 00:00.
                countdownFullScreen.setText(String.format("%02d:%02d", (millisUntilFinished - 1000) / 60000, (millisUntilFinished - 1000) % 60000 / 1000));
                if (millisUntilFinished / 1000 == 1) {
                    hiitExerciseTextView.setVisibility(View.INVISIBLE);
                    hiitNextExerciseTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    /**
     * Mirrors a rest-phase broadcast: shows the REST label, "up next" with the extra's exercise
     * name, and the same one-second-shifted mm:ss countdown.
     */
    private BroadcastReceiver hiitRestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
                hiitExerciseTextView.setText(R.string.rest_caps);
                if (!hiitExerciseTextView.isShown()) {
                    hiitExerciseTextView.startAnimation(slide_up_from_button);
                    hiitExerciseTextView.setVisibility(View.VISIBLE);
                }
                hiitNextExerciseTextView.setText(getString(R.string.up_next_) + intent.getStringExtra("next_exercise_countdown"));
                if (!hiitNextExerciseTextView.isShown()) {
                    hiitNextExerciseTextView.startAnimation(slide_in_from_right);
                    hiitNextExerciseTextView.setVisibility(View.VISIBLE);
                }
                long millisUntilFinished = intent.getLongExtra("millisUntilFinished", 0);
                countdownFullScreen.setText(String.format("%02d:%02d", (millisUntilFinished - 1000) / 60000, (millisUntilFinished - 1000) % 60000 / 1000));
                if (millisUntilFinished / 1000 == 1) {
                    hiitExerciseTextView.setVisibility(View.INVISIBLE);
                    hiitNextExerciseTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    /**
     * Finish handler for an interval broadcast: sets cyclesCompleted, which makes the full-screen
     * layout dismissable by a tap, marks every item done, swaps the start button for the Done
     * button and shows the completion message.
     */
    private BroadcastReceiver hiitFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cyclesCompleted = true;
            hiitSetTextView.setVisibility(View.GONE);
            hiitExerciseTextView.setVisibility(View.GONE);
            countdownFullScreen.setBackgroundColor(Color.parseColor("#cc000000"));
            countdownFullScreen.setPadding(5, 20, 5, 20);
            countdownFullScreen.setTextColor(Color.WHITE);
            countdownFullScreen.setText(R.string.good_job_);
            countdownFullScreen.setTextSize(60);
            countdownFullScreen.startAnimation(slide_up_from_button);
            for (RoutineListItem item : mAdapter.getArrayList()) {
                item.setDone(true);
            }
            mAdapter.notifyDataSetChanged();
            startCycleButton.setVisibility(View.GONE);
            doneButton.startAnimation(slide_up_from_button);
            doneButton.setVisibility(View.VISIBLE);
            hiitNextExerciseTextView.setText(R.string.tap_screen);
            hiitNextExerciseTextView.setTextSize(18);
            hiitNextExerciseTextView.setVisibility(View.VISIBLE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_routine);
        Log.i(TAG, "Entered onCreate");
        mContext = this;
        // This preferences file is the result channel for child screens: they write
        // "fake_result_code" and payload keys here, onActivityResult reads them, and onResume
        // clears the file afterwards.
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", 0);
        Log.d(TAG, "activityResults initialized");
        resultsEditor = activityResults.edit();
        Log.d(TAG, "editor initialized");
        loadAd();
        // The same Intent object is later given notification extras in startHiitCountdown and
        // passed to stopService on quit, after a finished interval run, and in releaseTimers.
        mMusicLoopService = new Intent(getApplicationContext(), com.zalbelor.calisthenicstrainer.MusicLooperService.class);

        // On recreation the "activity_that_was_killed" flag set by onSaveInstanceState decides
        // where the global lists come from: the saved outstate copy if this instance itself was
        // killed, otherwise a normal load; the flag is cleared at once so the next recreation is
        // judged afresh.
        if (savedInstanceState != null){
            Log.d(TAG, "savedInstanceState != null");
            Globals globals = Globals.getInstance();
            boolean wasKilled = activityResults.getBoolean("activity_that_was_killed", false);
            if (wasKilled) {
                Log.d(TAG, "This activity was killed");
                globals.getListsOutstate(this);
                resultsEditor.putBoolean("activity_that_was_killed", false);
                resultsEditor.commit();
            } else {
                Log.d(TAG, "Recreating backstack activity");
                globals.initializeAndLoadArrayLists(this);
            }
            // Defaults match a fresh start except positionInCycles, which falls back to 0 here but
            // starts at 1 on the fresh path.
            positionInHiit = savedInstanceState.getInt(OUT_POSITIONINHIIT, 0);
            positionInList = savedInstanceState.getInt(OUT_POSITIONINLIST, 0);
            positionInCycles = savedInstanceState.getInt(OUT_POSITIONINCYCLES, 0);
            cyclesCompleted = savedInstanceState.getBoolean(OUT_CYCLESCOMPLETED, false);
            cyclesRunning = savedInstanceState.getBoolean(OUT_CYCLESRUNNING, false);
            hiitRunning = savedInstanceState.getBoolean(OUT_HIITRUNNING, false);
            positionOfListItemToEdit = savedInstanceState.getInt(OUT_POSITION_OF_LIST_ITEM_TO_EDIT, 0);
        } else {
            positionInHiit = 0;
            positionInList = 0;
            // Cycle numbers are 1-based, so a new routine begins at cycle 1; setButtons treats 1
            // as "not started" and anything above getNumCycles as finished.
            positionInCycles = 1;
            cyclesCompleted = false;
            cyclesRunning = false;
            hiitRunning = false;
        }

        // Built before loadListViewHeader and populateAdapter, which both read or fill it.
        mAdapter = new RoutineListItemAdapter(getApplicationContext(), this);

        slide_up_from_button = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_from_bottom);
        slide_in_from_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);
        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

        actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);
        appTitleBar = (TextView) findViewById(R.id.appTitleBar);
        mChronometer = (Chronometer) findViewById(R.id.mChronometer);
        hiitCountdownChronometer = (Chronometer) findViewById(R.id.hiitCountdownChronometer);
        hiitExerciseChronometer = (Chronometer) findViewById(R.id.hiitExerciseChronometer);
        hiitExerciseChronometer2 = (Chronometer) findViewById(R.id.hiitExerciseChronometer2);
        hiitRestChronometer = (Chronometer) findViewById(R.id.hiitRestChronometer);
        doneButton = (ImageButton) findViewById(R.id.doneButton);
        startCycleButton = (Button) findViewById(R.id.startCycleButton);
        restTimerHoveringLayout = (LinearLayout) findViewById(R.id.restTimerHoveringLayout);
        restTimerView = (TextView) findViewById(R.id.restTimerView);
        LinearLayout backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
        descriptionImageViewContainer = (LinearLayout) findViewById(R.id.descriptionImageViewContainer);
        descriptionImageView = (ImageView) findViewById(R.id.descriptionImageView);
        stopwatchFullScreenLayout = (FrameLayout) findViewById(R.id.stopwatchFullScreenLayout);
        hiitExerciseTextView = (TextView) findViewById(R.id.hiitExerciseTextView);
        hiitSetTextView = (TextView) findViewById(R.id.hiitSetTextView);
        chronometerFullScreen = (Chronometer) findViewById(R.id.chronometerFullScreen);
        countdownFullScreen = (TextView) findViewById(R.id.countdownFullScreen);
        hiitNextExerciseTextView = (TextView) findViewById(R.id.hiitNextExerciseTextView);
        routineListView = (ListView) findViewById(R.id.routineListView);

        // One Toast is reused with setText for every message in this screen.
        mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        previewPosition = 0;
        headerAdded = false;

        temp = new ArrayList<Exercise>();

        startTimerOnResume = false;

        // The id extra must match a routine in the global list; otherwise thisRoutine stays null
        // and the header and adapter setup below cannot run.
        int routineId = getIntent().getIntExtra("routine_id_extra", 0);
        for (Routine routine : Globals.getInstance().getRoutinesArrayList()) {
            if (routine.getId() == routineId) {
                thisRoutine = routine;
                routine.accessed();
                Log.d(TAG, "routine found");
                break;
            }
        }

        backImageViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Order matters: loadListViewHeader assigns the header views (tip, preview, watch button)
        // that populateAdapter shows or hides, and the alarm and notification objects must exist
        // before any rest timer starts.
        loadListViewHeader();
        populateAdapter(true);
        setupAlarmManagerSystem();
        setupNotificationSystem();


        actionBarLayout.setBackgroundColor(getResources().getColor(R.color.routine_mode_color));

        // Taps on the full-screen interval layout only close it once the run has finished; during
        // a run it swallows taps.
        stopwatchFullScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cyclesCompleted) {
                    stopwatchFullScreenLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        // A tap on the floating rest timer cancels it; a long press opens the time picker whose
        // CHANGE_REST_TIMER_REQUEST result stores the new rest and restarts the timer.
        restTimerHoveringLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRestTimer();
            }
        });

        restTimerHoveringLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TimePickerDialogFragment timePickerDialog = TimePickerDialogFragment.newInstance(thisRoutine.getRestTime(), 1, 10, CHANGE_REST_TIMER_REQUEST);
                timePickerDialog.show(getSupportFragmentManager(), "tag?");
                return true;
            }
        });

        routineListView.setFooterDividersEnabled(true);
        routineListView.setHeaderDividersEnabled(true);
        routineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List taps are ignored after completion or while resting, so a finished or
                // resting routine cannot be re-entered by accident.
                if (cyclesCompleted) {
                    return;
                }
                if (restTimerRunning) {
                    return;
                }
                // The header view takes list position 0, so the list position is shifted onto the
                // adapter index: tapping the third row (position 2) selects adapter item 1.
                if (headerAdded) {
                    position--;
                }
                RoutineListItem clickedListItem = (RoutineListItem) mAdapter.getItem(position);
                // Stored in a field so the result handler and the picker callback know which item
                // the returning screen or dialog refers to.
                positionOfListItemToEdit = position;
                // Interval items open a time picker for their own duration, cycle items open their
                // configuration (only when no cycle is running), and traditional items open an
                // exercise screen.
                if (thisRoutine.isHiit()) {
                    TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(clickedListItem.getHiitTime(), 1, 10, SET_INTERVAL_REQUEST);
                    timePickerDialogFragment.show(getSupportFragmentManager(), "tag?");
                } else if (thisRoutine.isCycles()) {
                    if (cyclesRunning) {
                        showCantEditRestartDialog();
                    } else {
                        configureCycle(position);
                    }
                } else {
                    if (restTimerRunning) {
                        mToast.setText(R.string.stop_rest_timer_to_continue);
                        mToast.show();
                        return;
                    }
                    Intent intent = new Intent();
                    // Supersets open the pager screen; single items choose the screen by type,
                    // where 2, 3 and 4 are the pyramid modes picked in changeItemType and any
                    // other type, including straight sets, opens NewOneMoreRepActivity.
                    if (clickedListItem.getSuperset() != null) {
                        intent = new Intent(RoutineActivity.this, SuperSetViewPagerActivity.class);
                        intent.putExtra(SUPERSET_BOOLEAN, true);
                        intent.putExtra(IS_ROUTINE_BOOLEAN, true);
                        intent.putExtra(RLI_EXTRA, clickedListItem);
                        // fakeRequestCode must be set before launching, because onPause derives
                        // waitingForResults from it and onActivityResult ignores returns unless
                        // that flag is true.
                        fakeRequestCode = ENTERED_EXERCISE_REQUEST;
                        startActivityForResult(intent, ENTERED_EXERCISE_REQUEST);
                    } else {
                        switch (clickedListItem.getType()) {
                            case 2:
                                intent = new Intent(RoutineActivity.this, TriangleActivity.class);
                                intent.putExtra("pyramid_mode", Globals.TRIANGLE_ACTIVITY);
                                break;
                            case 3:
                                intent = new Intent(RoutineActivity.this, TriangleActivity.class);
                                intent.putExtra("pyramid_mode", Globals.w_ACTIVITY);
                                break;
                            case 4:
                                intent = new Intent(RoutineActivity.this, TriangleActivity.class);
                                intent.putExtra("pyramid_mode", Globals.MAX_ACTIVITY);
                                break;
                            default:
                                intent = new Intent(RoutineActivity.this, NewOneMoreRepActivity.class);
                        }

                        intent.putExtra(RLI_EXTRA, clickedListItem);
                        intent.putExtra(IS_ROUTINE_BOOLEAN, true);
                        fakeRequestCode = ENTERED_EXERCISE_REQUEST;
                        startActivityForResult(intent, ENTERED_EXERCISE_REQUEST);
                    }
                }
            }
        });
        // Long press opens a mode-specific item menu; returning true consumes the gesture, so no
        // item click follows it.
        routineListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Entered routineListView ItemLongClickListener");
                if (cyclesCompleted) {
                    return true;
                }
                if (restTimerRunning) {
                    return true;
                }
                if (headerAdded) {
                    position --;
                }
                if (thisRoutine.isCycles()) {
                    if (cyclesRunning){
                        showCantEditRestartDialog();
                        return true;
                    }
                    showCycleItemMenu(position);
                } else if (thisRoutine.isHiit()) {
                    showHiitItemMenu(position);
                } else {
                    showItemMenu(position);
                }
                return true;
            }
        });
        routineListView.setAdapter(mAdapter);

        // Starts or continues a run: any pending rest alarm and chronometer are cancelled first so
        // the rest notification cannot fire mid-run; interval routines begin the countdown and
        // cycle routines launch the current item and mark all items selected. An empty list does
        // nothing.
        startCycleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                restTimerHoveringLayout.setVisibility(View.GONE);
                if (mChronometer!= null) {
                    mChronometer.stop();
                }
                restTimerRunning = false;
                if (!mAdapter.getArrayList().isEmpty()) {
                    if (thisRoutine.isHiit()) {
                        startHiitCountdown();
                        hideConfigDropDown();
                    } else {
                        runCycle();
                        for (RoutineListItem item : thisRoutine.getRoutineListItems()) {
                            item.setSelected(true);
                            mAdapter.notifyDataSetChanged();
                        }
                        hideConfigDropDown();
                    }
                }
            }
        });
        // When an interstitial is loaded, finishRoutine runs from the ad's dismiss callback set in
        // loadAd; otherwise it runs right away.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mInterstitialAd != null) {
                    mInterstitialAd.show(RoutineActivity.this);
                } else {
                    finishRoutine();
                }
            }
        });
    }
    /**
     * Resets every item's done and selected flags so the next opening starts clean, drops cycle
     * temp workouts of rep-based exercises, stamps the routine's date and writes RESULT_OK plus
     * the caller's step_position to the results file; the activity only finishes in
     * onFinishSaveListsTask, after the lists are saved.
     */
    private void finishRoutine() {
        for (RoutineListItem item : thisRoutine.getRoutineListItems()) {
            item.setDone(false);
            item.setSelected(false);
            if (thisRoutine.isCycles()) {
                Exercise exercise = item.getExercise();
                if (!exercise.isForTime()) {
                    exercise.getTempWorkouts().clear();
                }
            }
        }
        thisRoutine.setCurrentDate();
        Log.d(TAG, "thisRoutine.getDate(): " + thisRoutine.getDate());
        setResult(Activity.RESULT_OK);
        resultsEditor.putInt("fake_result_code", Activity.RESULT_OK);
        resultsEditor.putInt("step_position", getIntent().getIntExtra("step_position", 0));
        resultsEditor.commit();
        SaveListsTask task = new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_));
        task.execute();
    }
    /**
     * Leaves without stamping or saving: cycle rep-based temp workouts are cleared,
     * RESULT_CANCELED and step_position go to the results file for the caller, and the music
     * service is stopped before finishing.
     */
    private void quitRoutine() {
        Log.d(TAG, "Entered quitRoutine()");
        if (thisRoutine.isCycles()) {
            for (RoutineListItem rli : mAdapter.getArrayList()) {
                Exercise item = rli.getExercise();
                if (!item.isForTime()) {
                    item.getTempWorkouts().clear();
                }
            }
        }
        // The caller reads the result from the preferences file, so both values must be committed
        // before finish().
        resultsEditor.putInt("step_position", getIntent().getIntExtra("step_position", 0));
        setResult(Activity.RESULT_CANCELED);
        resultsEditor.putInt("fake_result_code", Activity.RESULT_CANCELED);
        resultsEditor.commit();
        stopService(mMusicLoopService);
        finish();
    }
    private void loadAd() {
        AdRequest adRequest = Globals.getInstance().buildAdRequest();
        // Loading is asynchronous; until onAdLoaded runs, the Done button sees a null ad and
        // finishes without one.
        InterstitialAd.load(this, getString(R.string.finish_routine_interstitial_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.i(TAG, "onAdLoaded");
                // Finishing is tied to dismissal, so the routine closes only after the user closes
                // the ad.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d(TAG, "The ad was dismissed.");
                        finishRoutine();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.i(TAG, loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }
    /**
     * The platform's request and result codes are discarded: the result comes from the results
     * file (66 when the child wrote nothing) and the request from fakeRequestCode. It only acts
     * when onPause saw a pending request, and after a recreation onRestoreInstanceState has
     * already replayed the result and cleared waitingForResults, so the same result is not handled
     * twice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Entered onActivityResult");
        resultCode = activityResults.getInt("fake_result_code", 66);
        requestCode = fakeRequestCode;
        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + resultCode);

        if (waitingForResults) {
            fakeOnActivityResult(requestCode, resultCode, null);
        }
    }
    /**
     * Central result router; fakeRequestCode is reset to 66 first so a later pause does not think
     * a request is still pending. Payload objects arrive through Globals.fakeDataGetExtra temp
     * files, and most branches delete the file after reading so a later return cannot pick up a
     * stale object.
     */
    protected void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Entered fakeOnActivityResult");
        fakeRequestCode = 66;
        Log.d(TAG, "fakeRequestCode was reset");

        // Removal happens in another screen against the routine itself, so the adapter is rebuilt
        // from the routine.
        if (requestCode == REMOVE_REQUEST && resultCode == RESULT_OK) {
            populateAdapter(false);
        }

        // Runs whatever the result code, replacing the item's exercise with the copy the history
        // screen saved, then persists the lists.
        if (requestCode == VIEW_HISTORY_REQUEST) {
            RoutineListItem listItemToEdit = (RoutineListItem) mAdapter.getItem(positionOfListItemToEdit);
            Exercise returnedExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");
            deleteFile("exercise_from_activity_name");
            listItemToEdit.setExercise(returnedExercise);
            Globals.getInstance().saveLists(mContext);
        }

        // Timed exercises come back as a whole Exercise object, rep-based ones as reps-per-cycle
        // and the one-more-rep flag in the results file; editRoutine then copies the adapter back
        // into the routine before saving.
        if (requestCode == CONFIGURE_CYCLES_REQUEST && resultCode == Activity.RESULT_OK) {
            RoutineListItem item = (RoutineListItem) mAdapter.getItem(positionOfListItemToEdit);
            if (item.getExercise().isForTime()) {
                Log.d(TAG, "itemExercise.isForTime() == true");
                Exercise returnedExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");
                deleteFile("exercise_from_activity_name");
                item.setExercise(returnedExercise);

            } else {
                item.setRepsPerCycle(activityResults.getInt(REPS_PER_CYCLE, 66));
                item.setOnemorerepOn(activityResults.getBoolean(ONE_MORE_REP_ON, false));
            }
            mAdapter.notifyDataSetChanged();
            editRoutine();
            Globals.getInstance().saveLists(mContext);

        }

        if (requestCode == ADD_EXERCISE_REQUEST && resultCode == Activity.RESULT_OK) {

            Log.d(TAG, "if (requestCode == ADD_EXERCISE_REQUEST && resultCode == RESULT_OK)");
            // Superset branch: the returned exercise ids are matched against the global exercise
            // list and copied into one SuperSet, added as a single item; ids with no match are
            // skipped.
            if (activityResults.getBoolean("boolean_superset", false)) {
                Log.d(TAG, "activityResults.getBoolean(AddExerciseToRoutineActivity.BOOL_SUPERSET = true");
                SuperSet superSet = new SuperSet();
                ArrayList<Integer> superSetExercises = (ArrayList<Integer>) Globals.getInstance().fakeDataGetExtra(this, "superset_exercises");
                deleteFile("superset_exercises");
                for (int exerciseID : superSetExercises) {
                    for (Exercise exercise : Globals.getInstance().getExercisesArrayList()) {
                        if (exercise.getId() == exerciseID) {
                            superSet.add(new Exercise(exercise, true, false));
                        }
                    }

                }
                RoutineListItem newItem = new RoutineListItem(superSet, 0);
                mAdapter.add(newItem);
                Log.d(TAG, "mAdapter.add(newItem)... OK");
                editRoutine();
                Log.d(TAG, "editRoutine()...OK");

            } else {
                // Each returned id that matches a global exercise becomes its own item, typed 5 in
                // cycle routines, 6 in interval routines, 0 for timed exercises and 1 (straight
                // sets, as in changeItemType) otherwise.
                ArrayList<Integer> returnedExercises = (ArrayList<Integer>) Globals.getInstance().fakeDataGetExtra(this, "exercises_to_add");
                deleteFile("exercises_to_add");

                for (int exerciseID : returnedExercises) {
                    for (Exercise exercise : Globals.getInstance().getExercisesArrayList()) {
                        if (exercise.getId() == exerciseID) {
                            RoutineListItem item = new RoutineListItem();
                            item.setExercise(new Exercise(exercise, true, false));
                            if (thisRoutine.isCycles()) {
                                item.setType(5);
                            } else if (thisRoutine.isHiit()) {
                                item.setType(6);
                            } else if (exercise.isForTime()) {
                                item.setType(0);
                            } else {
                                item.setType(1);
                            }
                            mAdapter.add(item);
                        }
                    }
                }
                // editRoutine writes the grown adapter list back into the routine, populateAdapter
                // then rebuilds the adapter and buttons from it, and saveLists persists the
                // result.
                editRoutine();

            }
            populateAdapter(false);
            Globals.getInstance().saveLists(mContext);
        }

        if (requestCode == REORDER_EXERCISES_REQUEST && resultCode == RESULT_OK) {
            populateAdapter(false);
        }

        // Cycle routines never use this code, since runCycle uses its own two codes. The returned
        // exercise or superset pair replaces the item's data even on cancel; only RESULT_OK marks
        // it done.
        if (requestCode == ENTERED_EXERCISE_REQUEST) {
            Log.d(TAG, "requestCode == ENTERED_EXERCISE_REQUEST");
            if (!thisRoutine.isCycles()) {
                Log.d(TAG, "!thisRoutine.isCycles()");
                RoutineListItem item = (RoutineListItem) mAdapter.getItem(positionOfListItemToEdit);
                boolean superset = activityResults.getBoolean(BOOL_RETURNING_SUPERSET, false);
                if (superset) {
                    Exercise a = new Exercise(), b = new Exercise();
                    ArrayList<Exercise> superset_exercises = (ArrayList<Exercise>) Globals.getInstance().fakeDataGetExtra(this, SUPERSET_EXERICSES);
                    // The pager returns exactly two exercises, written back into slots 0 and 1 of
                    // the item's superset in that order.
                    a = superset_exercises.get(0);
                    b = superset_exercises.get(1);

                    Log.d(TAG, "a.getName()" + a.getName());
                    Log.d(TAG, "a.getHistory().size()" + a.getHistory().size());
                    Log.d(TAG, "b.getName()" + b.getName());
                    Log.d(TAG, "b.getHistory().size()" + b.getHistory().size());

                    if (item.getSuperset() != null) {
                        SuperSet superset1 = item.getSuperset();
                        superset1.getExercises().set(0, a);
                        superset1.getExercises().set(1, b);
                    }
                } else {
                    Exercise exercise = (Exercise) Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");
                    deleteFile("exercise_from_activity_name");
                    item.setExercise(exercise);

                }
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "resultCode == RESULT_OK");
                    item.setDone(true);
                    mAdapter.notifyDataSetChanged();
                    // With items still open, the rest timer is deferred to onResume, which runs
                    // after this handler; once all items are done the timer is stopped instead.
                    if (!mAdapter.allDone()) {
                        startTimerOnResume = true;
                    } else {
                        stopRestTimer();
                    }
                    setDoneButton();
                }
            }
        }

        // Result of a non-final item in a cycle pass: on RESULT_OK the header controls stay
        // disabled because runCycle immediately opens the next item; on cancel they are re-enabled
        // and the start button offers to continue the current cycle.
        if (requestCode == START_NEXT_EXERCISE) {
            Log.d(TAG, "(requestCode == START_NEXT_EXERCISE)");
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "(resultCode == RESULT_OK)");
                routineListitemToEdit = (RoutineListItem) mAdapter.getItem(positionInList);
                exerciseToEdit = routineListitemToEdit.getExercise();
                restTimerHoveringLayout.setEnabled(false);
                editLinearLayout.setEnabled(false);
                addExericsesLinearLayout.setEnabled(false);
                startCycleButton.setEnabled(false);
                previewExercisesLinearLayout.setEnabled(false);
                descriptionImageViewContainer.setEnabled(false);
                if (exerciseToEdit.isForTime()) {
                    Log.d(TAG, "exerciseToEdit.isForTime() == true");
                    Exercise returnedExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");
                    deleteFile("exercise_from_activity_name");
                    routineListitemToEdit.setExercise(returnedExercise);
                } else {
                    // Rep-based results are appended to temp workout 1, the actual reps, while
                    // temp workout 0 holds the goal built in runCycle; on the final cycle the
                    // actual workout gets progress and a date, goes into cycle history on both
                    // this item's exercise and the global exercise with the same id, and the temp
                    // pair is cleared.
                    exerciseToEdit.getTempWorkouts().get(1).addSet(new Set(activityResults.getInt(REPS, 0)));
                    if (positionInCycles == thisRoutine.getNumCycles()) {
                        Workout tempWorkout = exerciseToEdit.getTempWorkouts().get(1);
                        tempWorkout.setCurrentDate();
                        setProgress(tempWorkout);
                        exerciseToEdit.addToCycleHistory(tempWorkout);
                        exerciseToEdit.getTempWorkouts().clear();
                        for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
                            if (e.getId() == exerciseToEdit.getId()) {
                                e.addToCycleHistory(tempWorkout);
                                Log.i(TAG, "saved to general history");
                            }
                        }
                    }
                }
                // Advances to the next item and launches it straight away, so one pass runs as a
                // chain of child screens.
                positionInList++;
                runCycle();

            } else {
                restTimerHoveringLayout.setEnabled(true);
                editLinearLayout.setEnabled(true);
                addExericsesLinearLayout.setEnabled(true);
                startCycleButton.setEnabled(true);
                previewExercisesLinearLayout.setEnabled(true);
                descriptionImageViewContainer.setEnabled(true);
                startCycleButton.setText(getString(R.string.continue_cycle_) + positionInCycles + " / " + thisRoutine.getNumCycles());
            }
        }

        // Result of the last item in a pass: the controls are re-enabled and the reps are recorded
        // as for the other items, then the cycle counter moves on.
        if (requestCode == LAST_EXERCISE) {
            if (resultCode == RESULT_OK) {
                routineListitemToEdit = (RoutineListItem) mAdapter.getItem(positionInList);
                exerciseToEdit = routineListitemToEdit.getExercise();
                restTimerHoveringLayout.setEnabled(true);
                editLinearLayout.setEnabled(true);
                addExericsesLinearLayout.setEnabled(true);
                startCycleButton.setEnabled(true);
                previewExercisesLinearLayout.setEnabled(true);
                descriptionImageViewContainer.setEnabled(true);
                if (exerciseToEdit.isForTime()) {
                    Log.d(TAG, "exerciseToEdit.isForTime() == true");
                    Exercise returnedExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");
                    deleteFile("exercise_from_activity_name");
                    Log.d(TAG, "(Exercise) data.getSerializableExtra(Globals.EXERCISE_EXTRA): " + returnedExercise.getName());
                    routineListitemToEdit.setExercise(returnedExercise);
                } else {
                    exerciseToEdit.getTempWorkouts().get(1).addSet(new Set(activityResults.getInt(REPS, 0)));
                    if (positionInCycles == thisRoutine.getNumCycles()) {
                        Workout tempWorkout = exerciseToEdit.getTempWorkouts().get(1);
                        setProgress(tempWorkout);
                        tempWorkout.setCurrentDate();
                        exerciseToEdit.addToCycleHistory(tempWorkout);
                        exerciseToEdit.getTempWorkouts().clear();
                        for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
                            if (e.getId() == exerciseToEdit.getId()) {
                                e.addToCycleHistory(tempWorkout);
                                Log.i(TAG, "saved to general history");
                            }
                        }
                    }
                }
                // Between cycles the rest timer starts from onResume; after the final cycle
                // cyclesCompleted is set instead.
                if (positionInCycles != thisRoutine.getNumCycles()) {
                    if (mChronometer != null) {
                        mChronometer.stop();
                    }
                    startTimerOnResume = true;
                } else {
                    cyclesCompleted = true;
                }
                // With getNumCycles() of 3, finishing the third pass makes positionInCycles 4, and
                // populateAdapter's setButtons sees 4 > 3 and shows the Done button.
                positionInCycles ++;
                positionInList = 0;
                populateAdapter(false);
            } else {
                restTimerHoveringLayout.setEnabled(true);
                editLinearLayout.setEnabled(true);
                addExericsesLinearLayout.setEnabled(true);
                startCycleButton.setEnabled(true);
                previewExercisesLinearLayout.setEnabled(true);
                descriptionImageViewContainer.setEnabled(true);
                startCycleButton.setText(getString(R.string.continue_cycle_common) + positionInCycles + getString(R.string._of_) + thisRoutine.getNumCycles());
            }
        }

        // Preview steps through the temp array built by makeTempArrayForPreview: the results
        // file's PREVIEW_NEXT flag moves previewPosition forward or back before the next page
        // opens, and the header controls stay disabled while paging.
        if (requestCode == PREVIEW_NEXT_REQUEST) {
            if (resultCode == RESULT_OK) {
                restTimerHoveringLayout.setEnabled(false);
                editLinearLayout.setEnabled(false);
                addExericsesLinearLayout.setEnabled(false);
                startCycleButton.setEnabled(false);
                previewExercisesLinearLayout.setEnabled(false);
                descriptionImageViewContainer.setEnabled(false);
                boolean next = activityResults.getBoolean(PREVIEW_NEXT, true);
                if (next) {
                    previewPosition++;
                } else {
                    previewPosition--;
                }
                previewExercises();
            } else {
                restTimerHoveringLayout.setEnabled(true);
                editLinearLayout.setEnabled(true);
                addExericsesLinearLayout.setEnabled(true);
                startCycleButton.setEnabled(true);
                previewExercisesLinearLayout.setEnabled(true);
                descriptionImageViewContainer.setEnabled(true);
            }
        }
        // The last page ends the preview when going forward, resetting previewPosition to 0 for
        // the next preview, or pages back to the previous exercise.
        if (requestCode == PREVIEW_END_REQUEST) {
            if (resultCode == RESULT_OK) {
                boolean next = activityResults.getBoolean(PREVIEW_NEXT, true);
                if (next) {
                    previewPosition = 0;
                    restTimerHoveringLayout.setEnabled(true);
                    editLinearLayout.setEnabled(true);
                    addExericsesLinearLayout.setEnabled(true);
                    startCycleButton.setEnabled(true);
                    previewExercisesLinearLayout.setEnabled(true);
                    descriptionImageViewContainer.setEnabled(true);
                } else {
                    restTimerHoveringLayout.setEnabled(false);
                    editLinearLayout.setEnabled(false);
                    addExericsesLinearLayout.setEnabled(false);
                    startCycleButton.setEnabled(false);
                    previewExercisesLinearLayout.setEnabled(false);
                    descriptionImageViewContainer.setEnabled(false);
                    previewPosition--;
                    previewExercises();
                }
            } else {
                restTimerHoveringLayout.setEnabled(true);
                editLinearLayout.setEnabled(true);
                addExericsesLinearLayout.setEnabled(true);
                startCycleButton.setEnabled(true);
                previewExercisesLinearLayout.setEnabled(true);
                descriptionImageViewContainer.setEnabled(true);
            }
        }
        // Cleared here so onActivityResult ignores any later return until another request is
        // started.
        waitingForResults = false;
        Log.d(TAG, "waitingForResults set to false");
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Volume keys then adjust the music stream, which all four sound pools play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Entered onResume");
        appTitleBar.setText(thisRoutine.getName());
        // onResume runs after onActivityResult, so clearing here wipes a result only once it has
        // been consumed; a later child that writes nothing is then read as the default 66.
        resultsEditor.clear();
        resultsEditor.commit();
        Log.d(TAG, "results sharedPreferences was reset");
        Globals.getInstance().setActivityInForeground(true);
        setupNotificationSystem();
        // Pools are rebuilt on every resume; setupSoundPools frees the previous ones first.
        setupSoundPools();

        if (mNotificationManager != null) {
            // Any rest notification from onPause is removed now that the screen is visible again.
            mNotificationManager.cancel(REST_NOTIFICATION_ID);
        }

        // Flag set by the result handlers; the alarm objects are rebuilt before starting so the
        // new alarm uses a fresh PendingIntent.
        if (startTimerOnResume) {
            setupAlarmManagerSystem();
            startRestTimer();
            startTimerOnResume = false;
        }
        Log.d(TAG, "Leaving onResume");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Entered onPause");
        // A request code other than 66 means a child screen was just launched, which is what
        // onActivityResult requires before it acts.
        waitingForResults = fakeRequestCode != 66;

        int result = activityResults.getInt("fake_result_code", 66);
        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);
        Log.d(TAG, "waitingForResutls: " + waitingForResults);

        Globals.getInstance().setActivityInForeground(false);

        if (mNotificationManager != null) {
            // While a rest timer runs in the background, a notification shows the rest is in
            // progress.
            if (restTimerRunning) {
                showRestIntervalNotification();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Frees sounds, stops chronometers and the music service, and cancels the rest
        // notification and alarm so nothing fires for a destroyed screen.
        releaseSoundResources();
        releaseTimers();
        if (mNotificationManager != null) {
            mNotificationManager.cancel(REST_NOTIFICATION_ID);
        }
        restTimerRunning = false;
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mNotificationReceiverPendingIntent);
        }
        super.onDestroy();
    }

    private void loadListViewHeader() {
        long hours =  thisRoutine.getDuration()/(60*60*1000);
        long minutes = (thisRoutine.getDuration() %(60*60*1000))/(60*1000);

        if (hours > 0) {
            if (hours > 1) {
            } else {
            }
        }

        if (minutes > 0) {
            if (minutes > 1) {
            } else {
            }
        }

        // The header is inflated here and its views kept in fields, since populateAdapter, the
        // result handlers and hideConfigDropDown change them later.
        LinearLayout rltLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.routine_list_item_header, null);

        TextView routineTypeTextView = (TextView) rltLayout.findViewById(R.id.routineTypeTextView);
        previewExercisesLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.previewExercisesLinearLayout);
        addStepsTipTextView = (LinearLayout) rltLayout.findViewById(R.id.addStepsTipTextView);
        editLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.editLinearLayout);
        uploadLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.uploadLinearLayout);
        editImageView = (ImageView) rltLayout.findViewById(R.id.editImageView);
        configureItemsLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.configureItemsLinearLayout);
        watchButton = (Button) rltLayout.findViewById(R.id.watchButton);
        LinearLayout editRestLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.editRestLinearLayout);
        TextView editRestTextview = (TextView) rltLayout.findViewById(R.id.editRestTextView);
        editRestValueTextView = (TextView) rltLayout.findViewById(R.id.editRestValueTextView);
        LinearLayout editSetsLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.editSetsLinearLayout);
        TextView editSetsTextview = (TextView) rltLayout.findViewById(R.id.editSetsTextView);
        editSetsValueTextView = (TextView) rltLayout.findViewById(R.id.editSetsValueTextView);
        LinearLayout cycleRestLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.cycleRestLinearLayout);
        TextView cycleRestTextview = (TextView) rltLayout.findViewById(R.id.cycleRestTextView);
        cycleRestValueTextView = (TextView) rltLayout.findViewById(R.id.cycleRestValueTextView);
        addExericsesLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.addExericsesLinearLayout);
        LinearLayout reorderExericsesLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.reorderExericsesLinearLayout);
        LinearLayout removeExericsesLinearLayout = (LinearLayout) rltLayout.findViewById(R.id.removeExericsesLinearLayout);

        // Labels follow the routine mode: cycle routines show rest per cycle, rest per exercise
        // and a cycle count, interval routines show rest and sets, and traditional routines hide
        // the sets row.
        if (thisRoutine.isCycles()) {
            routineTypeTextView.setText(R.string.cycles_circuit_training_workout);
            editRestTextview.setText(R.string.rest_per_cycle);
            cycleRestLinearLayout.setVisibility(View.VISIBLE);
            cycleRestTextview.setText(R.string.rest_per_exercise);
            editSetsTextview.setText(R.string.cycles);
        } else if (thisRoutine.isHiit()) {
            routineTypeTextView.setText(R.string.interval_training_workout);
            editRestTextview.setText(R.string.rest_per_exercise);
            editSetsTextview.setText(R.string.sets);
        } else {
            routineTypeTextView.setText(R.string.traditional_workout);
            editSetsLinearLayout.setVisibility(View.GONE);
            editRestTextview.setText(R.string.rest_per_exercise);
        }

        boolean hasDescription;
        // A video id takes priority over a text description; the button only gets a click handler
        // when one of the two exists.
        if (thisRoutine.getVideoID() == null) {
            if (thisRoutine.getDescription() == null) {
                watchButton.setText(getString(R.string.no_description_caps));
                watchButton.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
                hasDescription = false;
            } else {
                watchButton.setText(getString(R.string.description_caps));
                hasDescription = true;
            }
        } else {
            watchButton.setText(getString(R.string.watch_the_video_caps));
            hasDescription = true;
        }
        if (hasDescription) {
            watchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RoutineActivity.this, ProjectPageActivity.class);
                    intent.putExtra("mode", 2);
                    intent.putExtra("routine_id_extra", thisRoutine.getId());
                    intent.putExtra("page_mode", 4);
                    startActivity(intent);
                }
            });
        }

        addExericsesLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is blocked while a cycle run is active or finished; the started-by extra
                // is 1 for cycle and interval routines and 0 for traditional ones.
                if (!cyclesRunning && !cyclesCompleted) {
                    Intent intent = new Intent(RoutineActivity.this, AddExerciseToRoutineActivity.class);
                    if (thisRoutine.isCycles() || thisRoutine.isHiit()) {
                        intent.putExtra(ADD_REQUEST_STARTED_BY, 1);
                    } else {
                        intent.putExtra(ADD_REQUEST_STARTED_BY, 0);
                    }
                    intent.putExtra("routine_id_extra", thisRoutine.getId());
                    fakeRequestCode = ADD_EXERCISE_REQUEST;
                    startActivityForResult(intent, ADD_EXERCISE_REQUEST);
                    hideConfigDropDown();
                } else {
                    showCantEditRestartDialog();
                }

            }
        });
        uploadLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Upload needs at least one item in the routine.
                if (thisRoutine.getRoutineListItems().isEmpty()) {
                    mToast.setText(R.string.please_add_exercises_to_your_routine);
                    mToast.show();
                    return;
                }

                Intent intent = new Intent(mContext, AddProjectActivity.class);
                intent.putExtra("mode", 2);
                intent.putExtra("routine_id_extra", thisRoutine.getId());
                intent.putExtra("editing", true);
                intent.putExtra("uploading", true);
                intent.putExtra("created_by_user_id", thisRoutine.getUserId());
                intent.putExtra("created_by_user_name", thisRoutine.getUserName());
                startActivity(intent);
            }
        });
        editRestLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialogFragment dialog;
                // The chosen value comes back through onFinishTimePickerDialog with
                // SET_REST_TIMER_REQUEST.
                dialog = TimePickerDialogFragment.newInstance(thisRoutine.getRestTime(), 1, 10, SET_REST_TIMER_REQUEST);
                dialog.show(getSupportFragmentManager(), "tag?");
            }
        });
        cycleRestLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialogFragment dialog;
                // Same picker for the second rest row, answered with SET_CYCLE_REST_TIMER_REQUEST.
                dialog = TimePickerDialogFragment.newInstance(thisRoutine.getcycleRestTime(), 1, 10, SET_CYCLE_REST_TIMER_REQUEST);
                dialog.show(getSupportFragmentManager(), "tag?");
            }
        });
        editSetsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen count comes back through onFinishNumberPickerDialog as a String with
                // SET_CYCLES_REQUEST.
                GetNumberDialogWithPicker dialog = GetNumberDialogWithPicker.newInstance(getString(R.string.sets), thisRoutine.getNumCycles(), 10000, 0, 10, SET_CYCLES_REQUEST);
                dialog.show(getSupportFragmentManager(), "tag?");
            }
        });
        reorderExericsesLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                intent = new Intent(RoutineActivity.this, DragNDropList.class);
                intent.putExtra("routine_id_extra", thisRoutine.getId());
                fakeRequestCode = REORDER_EXERCISES_REQUEST;
                startActivityForResult(intent, REORDER_EXERCISES_REQUEST);
                hideConfigDropDown();
            }
        });
        removeExericsesLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RoutineActivity.this, DeleteProjectsActivity.class);
                intent.putExtra("routine_id_extra", thisRoutine.getId());
                intent.putExtra("mode", 17);
                fakeRequestCode = REMOVE_REQUEST;
                startActivityForResult(intent, REMOVE_REQUEST);
                hideConfigDropDown();
            }
        });

        editLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the configuration drop-down; an empty routine gets a toast instead, and
                // an active or finished cycle run offers a restart.
                if (!cyclesRunning && !cyclesCompleted) {
                    if (configureItemsLinearLayout.isShown()) {
                        hideConfigDropDown();
                    } else {
                        if (thisRoutine.getRoutineListItems().isEmpty()) {
                            mToast.setText(R.string.please_add_exercises_to_your_routine);
                            mToast.show();
                        } else {
                            configureItemsLinearLayout.startAnimation(slide_down);
                            configureItemsLinearLayout.setVisibility(View.VISIBLE);
                            editLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.submenu_focused_background));
                            editImageView.setImageResource(R.drawable.arrow_minimize_005b7a_32);
                        }
                    }
                } else {
                    showCantEditRestartDialog();
                }

            }
        });

        // Rest times are milliseconds formatted as mm:ss, so 90000 reads 01:30.
        editRestValueTextView.setText(String.format("%02d:%02d", thisRoutine.getRestTime() / 60000, thisRoutine.getRestTime() % 60000 / 1000));
        cycleRestValueTextView.setText(String.format("%02d:%02d", thisRoutine.getcycleRestTime() / 60000, thisRoutine.getcycleRestTime() % 60000 / 1000));
        editSetsValueTextView.setText(""+thisRoutine.getNumCycles());

        previewExercisesLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The de-duplicated exercise list is rebuilt before every preview so it matches
                // the current items.
                makeTempArrayForPreview();
                previewExercises();
            }
        });

        // Added as a non-selectable header before setAdapter runs; headerAdded makes the item
        // click handlers subtract one from list positions.
        routineListView.addHeaderView(rltLayout, null, false);
        headerAdded = true;
    }

    private void setupSoundPools() {
        // Freeing first keeps repeated onResume calls from piling up pools; each pool plays one
        // stream at a time.
        releaseSoundResources();
        countdownBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownBeepId = countdownBeep.load(getApplicationContext(), R.raw.countdown_beep, 1);
        countdownLongBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownLongBeepId = countdownLongBeep.load(getApplicationContext(), R.raw.countdown_long_beep, 1);
        notifyme = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        notifyme2 = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        notifymeId = notifyme.load(getApplicationContext(), R.raw.power_up, 1);
        notifyme2Id = notifyme2.load(getApplicationContext(), R.raw.game_intro, 1);
    }
    /**
     * All four pools are released here.
     */
    private void releaseSoundResources() {
        // Each pool is nulled after release, so a second call does nothing and the null checks
        // stay valid.
        if (countdownBeep != null) {
            countdownBeep.unload(countdownBeepId);
            countdownBeep.release();
            countdownBeep = null;
        }
        if (countdownLongBeep != null) {
            countdownLongBeep.unload(countdownLongBeepId);
            countdownLongBeep.release();
            countdownLongBeep = null;
        }
        if (notifyme != null) {
            notifyme.unload(notifymeId);
            notifyme.release();
            notifyme = null;
        }
        if (notifyme2 != null) {
            notifyme2.unload(notifyme2Id);
            notifyme2.release();
            notifyme2 = null;
        }
    }
    /**
     * Stopping the chronometers halts their tick handlers, which is what ends interval phase
     * chaining; also stops the music service.
     */
    private void releaseTimers() {
        if (mMusicLoopService != null) {
            stopService(mMusicLoopService);
        }
        if (mChronometer != null) {
            mChronometer.stop();
        }
        if (hiitCountdownChronometer != null) {
            hiitCountdownChronometer.stop();
        }
        if (hiitExerciseChronometer != null) {
            hiitExerciseChronometer.stop();
        }
        if (hiitExerciseChronometer2 != null) {
            hiitExerciseChronometer2.stop();
        }
        if (hiitRestChronometer != null) {
            hiitRestChronometer.stop();
        }
    }

    /**
     * Builds the preview list of distinct exercises by id in list order, expanding supersets:
     * items A, superset(B, A), C give A, B, C.
     */
    private void makeTempArrayForPreview() {
        temp.clear();
        for (RoutineListItem item : mAdapter.getArrayList()){
            boolean equal = false;
            if (item.getSuperset() != null) {
                for (Exercise exerciseFromSuperset : item.getSuperset().getExercises()){
                    // The flag is reset for each superset member so each one is checked on its
                    // own.
                    equal = false;
                    for (Exercise exerciseFromTemp : temp) {
                        if (exerciseFromTemp.getId() == exerciseFromSuperset.getId()) {
                            equal = true;
                        }
                    }
                    if (!equal){
                        temp.add(exerciseFromSuperset);
                    }
                }
            } else {
                for (Exercise exerciseFromTemp : temp) {
                    if (exerciseFromTemp.getId() == item.getExercise().getId()) {
                        equal = true;
                    }
                }
                if (!equal){
                    temp.add(item.getExercise());
                }

            }
        }
    }
    private void previewExercises() {
        Log.d(TAG, "Entered previewExercises");
        // An empty routine only gets a toast; otherwise temp must already hold an entry at
        // previewPosition.
        if (mAdapter.getArrayList().isEmpty()) {
            mToast.setText(R.string.setup_workout);
            mToast.show();
            return;
        }
        Exercise exercise = temp.get(previewPosition);
        Intent intent = new Intent(this, ProjectPageActivity.class);
        intent.putExtra("mode", 1);
        intent.putExtra("exercise_id_extra", exercise.getId());
        intent.putExtra("page_mode", 4);
        intent.putExtra(ROUTINE_PREVIEW, true);
        if (previewPosition == 0) {
            intent.putExtra(FIRST_EXERCISE, true);
        }
        // The last entry uses PREVIEW_END_REQUEST so the result handler can wrap around or step
        // back instead of moving past the end.
        if (previewPosition == temp.size()-1){
            fakeRequestCode = PREVIEW_END_REQUEST;
            startActivityForResult(intent, PREVIEW_END_REQUEST);
        } else {
            fakeRequestCode = PREVIEW_NEXT_REQUEST;
            startActivityForResult(intent, PREVIEW_NEXT_REQUEST);
        }
    }


    private void startHiitCountdown(){
        // Starts the foreground music service with notification extras under the keys it reads,
        // and keeps the screen on until the run ends.
        mMusicLoopService.putExtra("client_activity", MusicLooperService.ROUTINE);
        mMusicLoopService.putExtra("noitification_title", thisRoutine.getName());
        mMusicLoopService.putExtra("noitification_text", getString(R.string.interval_training_workout));
        ContextCompat.startForegroundService(this, mMusicLoopService);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hiitRunning = true;
        // positionInHiit is not reset here, so after Back paused a run, Start continues from the
        // same item; it must be a valid adapter index.
        RoutineListItem rli = (RoutineListItem) mAdapter.getItem(positionInHiit);
        Exercise exercise = rli.getExercise();

        stopwatchFullScreenLayout.setVisibility(View.VISIBLE);
        hiitSetTextView.setVisibility(View.GONE);
        hiitExerciseTextView.setVisibility(View.INVISIBLE);
        hiitExerciseTextView.startAnimation(slide_up_from_button);
        hiitExerciseTextView.setText(R.string.get_ready);
        hiitExerciseTextView.setVisibility(View.VISIBLE);
        hiitNextExerciseTextView.setText(getString(R.string.up_next_) + exercise.getName());
        hiitNextExerciseTextView.startAnimation(slide_in_from_right);
        hiitNextExerciseTextView.setVisibility(View.VISIBLE);
        stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.countdown_running));
        countdownFullScreen.setVisibility(View.VISIBLE);
        chronometerFullScreen.setVisibility(View.INVISIBLE);

        // The base is set in the future by the countdown length, so base minus now is the time
        // still to run.
        hiitCountdownChronometer.setBase(SystemClock.elapsedRealtime() + thisRoutine.getCountdownTime());
        hiitCountdownChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                // Remaining time is base minus now: with a base 10000 ms ahead it starts at 10000
                // and goes negative once the base has passed.
                long millisUntilFinished = (SystemClock.elapsedRealtime() - cArg.getBase()) * -1;
                Log.d(TAG, "millisUntilFinished: "  + millisUntilFinished);
                // Once the countdown has passed, the long beep plays, the first exercise phase
                // starts on its own chronometer, and this one stops.
                if (millisUntilFinished < 0) {
                    countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1 );
                    startHiitExercise();
                    cArg.stop();
                } else {
                    // A short beep on every tick in the last five seconds.
                    if (millisUntilFinished < 5000 && millisUntilFinished > 0) {
                        countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1 );
                    }
                    // Rounds the remaining time up to whole seconds: 3400 ms gives 4.
                    long timer = millisUntilFinished / 1000 + 1;
                    if (timer > (cArg.getBase() - SystemClock.elapsedRealtime() / 1000)) {
                        countdownFullScreen.setText(String.valueOf(timer - 1));
                    } else {
                        countdownFullScreen.setText(String.valueOf(timer ));
                    }
                }
            }
        });
        hiitCountdownChronometer.start();
    }
    /**
     * Shows the current item's name and the set number (the 1-based positionInCycles) and builds
     * the "up next" hint from the rest time and the item's place in the list.
     */
    private void startHiitExercise(){
        RoutineListItem rli = (RoutineListItem) mAdapter.getItem(positionInHiit);
        Exercise exercise = rli.getExercise();

        stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_running));
        hiitExerciseTextView.setVisibility(View.INVISIBLE);
        hiitExerciseTextView.setText(exercise.getName());
        hiitExerciseTextView.startAnimation(slide_up_from_button);
        hiitExerciseTextView.setVisibility(View.VISIBLE);
        hiitSetTextView.setText(getString(R.string.set_) + positionInCycles);
        hiitSetTextView.setVisibility(View.VISIBLE);
        // On the last item, the hint is rest or the first item when more sets follow, or "last
        // exercise" on the final set; on other items it is rest or the following item.
        if (positionInHiit == mAdapter.getCount() - 1) {
            if (positionInCycles < thisRoutine.getNumCycles()) {
                if (thisRoutine.getRestTime() > 0) {
                    hiitNextExerciseTextView.setText(getString(R.string.up_next_rest));
                } else {
                    RoutineListItem rliNext = (RoutineListItem) mAdapter.getItem(0);
                    Exercise nextExercise = rliNext.getExercise();
                    hiitNextExerciseTextView.setText(getString(R.string.up_next_) + nextExercise.getName());
                }
            } else {
                hiitNextExerciseTextView.setText(R.string.last_exercise);
            }
        } else {
            if (thisRoutine.getRestTime() > 0) {
                hiitNextExerciseTextView.setText(getString(R.string.up_next_rest));
            } else {
                RoutineListItem rliNext = (RoutineListItem) mAdapter.getItem(positionInHiit + 1);
                Exercise nextExercise = rliNext.getExercise();
                hiitNextExerciseTextView.setText(getString(R.string.up_next_) + nextExercise.getName());
            }
        }
        hiitNextExerciseTextView.startAnimation(slide_in_from_right);
        hiitNextExerciseTextView.setVisibility(View.VISIBLE);

        // The phase length is this item's own interval time.
        hiitExerciseChronometer.setBase(SystemClock.elapsedRealtime() + rli.getHiitTime());
        hiitExerciseChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                long millisUntilFinished = (SystemClock.elapsedRealtime() - cArg.getBase()) * -1;
                Log.d(TAG, "millisUntilFinished: "  + millisUntilFinished);
                if (millisUntilFinished < 0) {
                    // When the phase ends the item index advances; past the last item it wraps to
                    // 0 and either rests then counts the next set, or on the final set finishes
                    // the run.
                    positionInHiit++;
                    countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1 );
                    if (positionInHiit == mAdapter.getCount()) {
                        positionInHiit = 0;
                        if (positionInCycles < thisRoutine.getNumCycles()) {
                            startHiitRest();
                            // Incremented after startHiitRest has shown its labels; the next
                            // exercise phase reads the new set number.
                            positionInCycles++;
                        } else {
                            notifyme.play(notifymeId, 1, 1, 1, 0, 1 );
                            notifyme2.play(notifyme2Id, 1, 1, 1, 0, 1 );
                            hiitRunning = false;
                            // Reset to 1 so a later Start on the same screen begins at set 1;
                            // cyclesCompleted also unlocks the tap-to-close full screen.
                            positionInCycles = 1;
                            for (RoutineListItem item : mAdapter.getArrayList()) {
                                item.setDone(true);
                            }
                            cyclesCompleted = true;
                            mAdapter.notifyDataSetChanged();
                            startCycleButton.setVisibility(View.GONE);

                            doneButton.startAnimation(slide_up_from_button);
                            doneButton.setVisibility(View.VISIBLE);

                            hiitNextExerciseTextView.setText(R.string.tap_screen);
                            hiitNextExerciseTextView.setTextSize(18);
                            hiitNextExerciseTextView.setVisibility(View.VISIBLE);
                            hiitSetTextView.setVisibility(View.GONE);
                            hiitExerciseTextView.setVisibility(View.GONE);
                            countdownFullScreen.setBackgroundColor(Color.parseColor("#cc000000"));
                            countdownFullScreen.setPadding(5, 20, 5, 20);
                            countdownFullScreen.setTextColor(Color.WHITE);
                            countdownFullScreen.setText(R.string.good_job_);
                            countdownFullScreen.setTextSize(60);

                            countdownFullScreen.startAnimation(slide_up_from_button);
                            stopService(mMusicLoopService);
                            // After last exercise
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        }
                    } else {
                        // Within a set: rest if a rest time is set, otherwise the other exercise
                        // chronometer, since this one is stopped just below.
                        if (thisRoutine.getRestTime() > 0) {
                            startHiitRest();
                        } else {
                            startHiitExercise2();
                        }
                    }
                    // Stopping after launching the next phase is only safe because that phase runs
                    // on a different chronometer.
                    cArg.stop();
                } else {
                    if (millisUntilFinished < 5000 && millisUntilFinished > 0) {
                        countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1 );
                    }
                    long timer = millisUntilFinished / 1000 + 1;
                    if (timer > (cArg.getBase() - SystemClock.elapsedRealtime() / 1000)) {
                        countdownFullScreen.setText(String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished % 60000 / 1000));
                    } else {
                        countdownFullScreen.setText(String.format("%02d:%02d", (millisUntilFinished + 1000) / 60000, (millisUntilFinished + 1000) % 60000 / 1000));
                    }
                }
            }
        });
        hiitExerciseChronometer.start();
    }
    /**
     * Same flow as startHiitExercise but on the second exercise chronometer, and it chains back to
     * startHiitExercise when there is no rest, so two consecutive exercise phases never share a
     * chronometer.
     */
    private void startHiitExercise2(){
        RoutineListItem rli = (RoutineListItem) mAdapter.getItem(positionInHiit);
        Exercise exercise = rli.getExercise();

        stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_running));
        hiitExerciseTextView.setVisibility(View.INVISIBLE);
        hiitExerciseTextView.setText(exercise.getName());
        hiitExerciseTextView.startAnimation(slide_up_from_button);
        hiitExerciseTextView.setVisibility(View.VISIBLE);
        hiitSetTextView.setText(getString(R.string.set_) + positionInCycles);
        hiitSetTextView.setVisibility(View.VISIBLE);
        if (positionInHiit == mAdapter.getCount() - 1) {
            if (positionInCycles < thisRoutine.getNumCycles()) {
                if (thisRoutine.getRestTime() > 0) {
                    hiitNextExerciseTextView.setText(getString(R.string.up_next_rest));
                } else {
                    RoutineListItem rliNext = (RoutineListItem) mAdapter.getItem(0);
                    Exercise nextExercise = rliNext.getExercise();
                    hiitNextExerciseTextView.setText(getString(R.string.up_next_) + nextExercise.getName());
                }
            } else {
                hiitNextExerciseTextView.setText(R.string.last_exercise);
            }
        } else {
            if (thisRoutine.getRestTime() > 0) {
                hiitNextExerciseTextView.setText(getString(R.string.up_next_rest));
            } else {
                RoutineListItem rliNext = (RoutineListItem) mAdapter.getItem(positionInHiit + 1);
                Exercise nextExercise = rliNext.getExercise();
                hiitNextExerciseTextView.setText(getString(R.string.up_next_) + nextExercise.getName());
            }
        }
        hiitNextExerciseTextView.startAnimation(slide_in_from_right);
        hiitNextExerciseTextView.setVisibility(View.VISIBLE);

        hiitExerciseChronometer2.setBase(SystemClock.elapsedRealtime() + rli.getHiitTime());
        hiitExerciseChronometer2.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                long millisUntilFinished = (SystemClock.elapsedRealtime() - cArg.getBase()) * -1;
                Log.d(TAG, "millisUntilFinished: "  + millisUntilFinished);
                if (millisUntilFinished < 0) {
                    positionInHiit++;
                    countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1 );
                    if (positionInHiit == mAdapter.getCount()) {
                        positionInHiit = 0;
                        if (positionInCycles < thisRoutine.getNumCycles()) {
                            startHiitRest();
                            positionInCycles++;
                        } else {
                            notifyme.play(notifymeId, 1, 1, 1, 0, 1 );
                            notifyme2.play(notifyme2Id, 1, 1, 1, 0, 1 );
                            hiitRunning = false;
                            positionInCycles = 1;
                            for (RoutineListItem item : mAdapter.getArrayList()) {
                                item.setDone(true);
                            }
                            cyclesCompleted = true;
                            mAdapter.notifyDataSetChanged();
                            startCycleButton.setVisibility(View.GONE);

                            doneButton.startAnimation(slide_up_from_button);
                            doneButton.setVisibility(View.VISIBLE);

                            hiitNextExerciseTextView.setText(R.string.tap_screen);
                            hiitNextExerciseTextView.setTextSize(18);
                            hiitNextExerciseTextView.setVisibility(View.VISIBLE);
                            hiitSetTextView.setVisibility(View.GONE);
                            hiitExerciseTextView.setVisibility(View.GONE);
                            countdownFullScreen.setBackgroundColor(Color.parseColor("#cc000000"));
                            countdownFullScreen.setPadding(5, 20, 5, 20);
                            countdownFullScreen.setTextColor(Color.WHITE);
                            countdownFullScreen.setText(R.string.good_job_);
                            countdownFullScreen.setTextSize(30);

                            countdownFullScreen.startAnimation(slide_up_from_button);
                            stopService(mMusicLoopService);
                            // After last exercise
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        }
                    } else {
                        if (thisRoutine.getRestTime() > 0) {
                            startHiitRest();
                        } else {
                            startHiitExercise();
                        }
                    }
                    cArg.stop();
                } else {
                    if (millisUntilFinished < 5000 && millisUntilFinished > 0) {
                        countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1 );
                    }
                    long timer = millisUntilFinished / 1000 + 1;
                    if (timer > (cArg.getBase() - SystemClock.elapsedRealtime() / 1000)) {
                        countdownFullScreen.setText(String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished % 60000 / 1000));
                    } else {
                        countdownFullScreen.setText(String.format("%02d:%02d", (millisUntilFinished + 1000) / 60000, (millisUntilFinished + 1000) % 60000 / 1000));
                    }
                }
            }
        });
        hiitExerciseChronometer2.start();
    }
    /**
     * Shows REST and the upcoming item, which callers have already advanced positionInHiit to; a
     * zero rest time ends on the first tick and goes straight to the next exercise.
     */
    private void startHiitRest(){
        stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));

        RoutineListItem rli = (RoutineListItem) mAdapter.getItem(positionInHiit);
        Exercise exercise = rli.getExercise();
        hiitExerciseTextView.setVisibility(View.INVISIBLE);
        hiitExerciseTextView.setText(R.string.rest_caps);
        hiitExerciseTextView.startAnimation(slide_up_from_button);
        hiitExerciseTextView.setVisibility(View.VISIBLE);
        hiitNextExerciseTextView.setText(getString(R.string.up_next_) + exercise.getName());
        hiitNextExerciseTextView.startAnimation(slide_in_from_right);
        hiitNextExerciseTextView.setVisibility(View.VISIBLE);

        hiitRestChronometer.setBase(SystemClock.elapsedRealtime() + thisRoutine.getRestTime());
        hiitRestChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                long millisUntilFinished = (SystemClock.elapsedRealtime() - cArg.getBase()) * -1;
                Log.d(TAG, "millisUntilFinished: "  + millisUntilFinished);
                if (millisUntilFinished < 0) {
                    countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1 );
                    // After a rest, the next exercise always runs on the first exercise
                    // chronometer.
                    startHiitExercise();
                    cArg.stop();
                    return;
                } else {
                    if (millisUntilFinished < 5000 && millisUntilFinished > 0) {
                        countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1 );
                    }
                    long timer = millisUntilFinished / 1000 + 1;
                    if (timer > (cArg.getBase() - SystemClock.elapsedRealtime() / 1000)) {
                        countdownFullScreen.setText(String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished % 60000 / 1000));
                    } else {
                        countdownFullScreen.setText(String.format("%02d:%02d", (millisUntilFinished + 1000) / 60000, (millisUntilFinished + 1000) % 60000 / 1000));
                    }
                }
            }
        });
        hiitRestChronometer.start();
    }

    /**
     * Opens the exercise history for a cycle item; the VIEW_HISTORY_REQUEST result replaces the
     * item's exercise with the returned copy.
     */
    private void viewItemHistory(int position) {
        RoutineListItem clickedListItem = (RoutineListItem) mAdapter.getItem(position);
        Exercise oldExercise = clickedListItem.getExercise();
        Intent intent = new Intent(this, ExerciseHistoryActivity.class);
        intent.putExtra(IS_ROUTINE_BOOLEAN, true);
        intent.putExtra("exercise_from_activity_name", oldExercise);
        intent.putExtra("exercise_history_mode", 1);
        intent.putExtra("view_history_in_routine", true);
        intent.putExtra("view_this_routine_history", true);
        fakeRequestCode = VIEW_HISTORY_REQUEST;
        startActivityForResult(intent, VIEW_HISTORY_REQUEST);
    }
    private void configureCycle(int position) {
        RoutineListItem clickedListItem = (RoutineListItem) mAdapter.getItem(position);
        Exercise exercise = clickedListItem.getExercise();

        Intent intent;
        // Timed exercises open NewOneMoreRepActivity in configuration mode and return a whole
        // Exercise; others open ConfigureHoldForTimeActivity with reps-per-cycle and the
        // one-more-rep flag, which come back through the results file.
        if (exercise.isForTime()) {
            intent = new Intent(this, NewOneMoreRepActivity.class);
            intent.putExtra(RLI_EXTRA, clickedListItem);
            intent.putExtra(IS_ROUTINE_BOOLEAN, true);
            intent.putExtra(CONFIGURATION_MODE_BOOLEAN, true);
            fakeRequestCode = CONFIGURE_CYCLES_REQUEST;
            startActivityForResult(intent, CONFIGURE_CYCLES_REQUEST);
        } else {
            intent = new Intent(this, ConfigureHoldForTimeActivity.class);
            intent.putExtra(REPS_PER_CYCLE, clickedListItem.getRepsPerCycle());
            intent.putExtra(ONE_MORE_REP_ON, clickedListItem.isOnemorerepOn());
            intent.putExtra("exercise_from_activity_name", exercise);
            intent.putExtra("configure_cycle", true);
            fakeRequestCode = CONFIGURE_CYCLES_REQUEST;
            startActivityForResult(intent, CONFIGURE_CYCLES_REQUEST);
        }
    }
    /**
     * Launches the current item (positionInList) of the current cycle and sets cyclesRunning,
     * which locks editing until restart or completion.
     */
    private void runCycle(){
        cyclesRunning = true;
        routineListitemToEdit = (RoutineListItem) mAdapter.getItem(positionInList);
        exerciseToEdit = routineListitemToEdit.getExercise();
        Intent intent = new Intent();

        Log.d(TAG, "exerciseToEdit.getName(): " + exerciseToEdit.getName());

        if (exerciseToEdit.isForTime()) {
            intent = new Intent(this, NewOneMoreRepActivity.class);
        } else {
            // For rep-based exercises, cycle 1 builds the goal workout (temp workout 0) and an
            // empty actual workout (temp workout 1) that the result handlers fill in, one set per
            // cycle.
            if (positionInCycles == 1) {
                Log.d(TAG, "positionInCycles == 1");
                Workout tempWorkout = new Workout();
                if (routineListitemToEdit.isOnemorerepOn()) {
                    if (exerciseToEdit.getCycleHistory().isEmpty()) {
                        // One-more-rep with no cycle history yet: getNumCycles() sets of 0 reps.
                        for (int i = 0; i < thisRoutine.getNumCycles(); i++) {
                            tempWorkout.addSet(new Set(0, true));
                            Log.d(TAG, "thisRoutine.getNumCycles(): " + thisRoutine.getNumCycles());
                        }
                    } else {
                        tempWorkout = generateGoalWorkout(exerciseToEdit);
                    }
                } else {
                    // Fixed goal: with 3 cycles and 10 reps per cycle the goal is three sets of
                    // 10.
                    for (int i = 0; i < thisRoutine.getNumCycles(); i++) {
                        tempWorkout.addSet(new Set(routineListitemToEdit.getRepsPerCycle(), true));
                    }
                }
                Log.d(TAG, "goalWorkout.toString(): " + tempWorkout.toString());
                exerciseToEdit.getTempWorkouts().clear();
                exerciseToEdit.addToTempWorkouts(tempWorkout);
                exerciseToEdit.addToTempWorkouts(new Workout());
            }
            intent = new Intent(this, TriangleActivity.class);
            // Goal set for this cycle sits at index positionInCycles - 1, so cycle 2 reads the
            // second set; the goal must have at least as many sets as the current cycle number.
            intent.putExtra(REPS, exerciseToEdit.getTempWorkouts().get(0).getSets().get(positionInCycles - 1).getReps());
            if (exerciseToEdit.getTempWorkouts().get(0).getSets().get(positionInCycles - 1).isFirstTime()) {
                intent.putExtra(SET_FIRST_TIME, true);
            }
            if (exerciseToEdit.getTempWorkouts().get(0).getSets().get(positionInCycles - 1).isDifferentNumberofSets()) {
                intent.putExtra(SET_DIFFERENT_SETS, true);
            }
            intent.putExtra(ONE_MORE_REP_ON, routineListitemToEdit.isOnemorerepOn());
            intent.putExtra(REPS_PER_CYCLE, routineListitemToEdit.getRepsPerCycle());
        }


        intent.putExtra(CYCLE_TEXT, getString(R.string.cycle_) + positionInCycles + getString(R.string._of_)  + thisRoutine.getNumCycles());
        intent.putExtra("pyramid_mode", Globals.IN_CYCLE_ACTIVITY);
        intent.putExtra("exercise_id_extra", exerciseToEdit.getId());
        intent.putExtra(IS_ROUTINE_BOOLEAN, true);
        intent.putExtra(RLI_EXTRA, routineListitemToEdit);
        intent.putExtra("routine_id_extra", thisRoutine.getId());
        // The last item uses LAST_EXERCISE so its result ends the pass; other items get a "next"
        // button label naming the following exercise and START_NEXT_EXERCISE.
        if (positionInList == mAdapter.getArrayList().size() - 1) {
            intent.putExtra(NOT_LAST_EXERCISE_BOOLEAN, false);
            fakeRequestCode = LAST_EXERCISE;
            startActivityForResult(intent, LAST_EXERCISE);
        } else {
            RoutineListItem nextRoutineListItem = (RoutineListItem) mAdapter.getItem(positionInList + 1);
            Exercise nextExercise = nextRoutineListItem.getExercise();
            intent.putExtra(CYCLE_BUTTON_TEXT, getString(R.string.next_) + nextExercise.getName());
            intent.putExtra(NOT_LAST_EXERCISE_BOOLEAN, true);
            fakeRequestCode = START_NEXT_EXERCISE;
            startActivityForResult(intent, START_NEXT_EXERCISE);
        }
    }

    /**
     * Copies the first cycle-history workout after sorting by WorkoutDateComparator and fits it to
     * the current cycle count: 2 sets with 4 cycles gain two zero-rep padding sets, while 5 sets
     * with 3 cycles lose 3 from the end, leaving 2, and gain one padding set, giving 3.
     */
    private Workout generateGoalWorkout(Exercise exercise) {
        Collections.sort(exercise.getCycleHistory(), Workout.WorkoutDateComparator);
        Workout tempWorkout = new Workout(exercise.getCycleHistory().get(0));
        if (exercise.getCycleHistory().get(0).getSets().size() != thisRoutine.getNumCycles()) {
            if (exercise.getCycleHistory().get(0).getSets().size() < thisRoutine.getNumCycles()) {
                int numSetsCounter = thisRoutine.getNumCycles() - exercise.getCycleHistory().get(0).getSets().size();
                for (int i = 0; i < numSetsCounter; i++) {
                    tempWorkout.addSet(new Set(0, false, true));
                }
            }
            if (exercise.getCycleHistory().get(0).getSets().size() > thisRoutine.getNumCycles()) {
                int numSetsCounter = exercise.getCycleHistory().get(0).getSets().size() - thisRoutine.getNumCycles();
                for (int i = 0; i < numSetsCounter+1; i++) {
                    tempWorkout.getSets().remove(tempWorkout.getSets().size() - 1);
                }
                tempWorkout.addSet(new Set(0, false, true));
            }
        }
        return tempWorkout;
    }
    /**
     * Stores completion in percent: one-more-rep goals always give 100, otherwise actual reps
     * times 100 divided by goal reps with integer division, so 25 of 30 reps gives 83. Reads the
     * goal from exerciseToEdit, so it must be set first.
     */
    public void setProgress(Workout workout){
        if (routineListitemToEdit.isOnemorerepOn()) {
            workout.setProgress(100);
        } else {
            int shoulvdone = 0;
            int did = 0;
            for (Set set : exerciseToEdit.getTempWorkouts().get(0).getSets()){
                shoulvdone += set.getReps();
                Log.d(TAG, "shoulvdone = " + shoulvdone);
            }
            for (Set set : workout.getSets()) {
                did += set.getReps();
                Log.d(TAG, "did = " + did);
            }
            workout.setProgress(did * 100 / shoulvdone);
        }
    }

    /**
     * Traditional routines only: with fewer than two items any running rest timer is stopped; the
     * Done button appears once every item is done, which also stops the timer, and is hidden
     * otherwise.
     */
    private void setDoneButton() {
        if (!thisRoutine.isCycles()) {
            if (thisRoutine.getRoutineListItems().size() < 2) {
                if (mChronometer != null) {
                    if (restTimerRunning) {
                        if (mAlarmManager != null) {
                            mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                        }
                        mChronometer.stop();
                        restTimerRunning = false;
                    }
                }
            }
            if (!mAdapter.getArrayList().isEmpty()) {
                if (mAdapter.allDone()) {
                    doneButton.startAnimation(slide_up_from_button);
                    doneButton.setVisibility(View.VISIBLE);
                    if (mChronometer != null) {
                        if (restTimerRunning) {
                            if (mAlarmManager != null) {
                                mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                            }
                            mChronometer.stop();
                            restTimerRunning = false;
                        }
                    }
                } else {
                    doneButton.setVisibility(View.GONE);
                }
            } else {
                doneButton.setVisibility(View.GONE);
            }
        }
    }
    private void populateAdapter(boolean startOfRoutine) {
        // The adapter is refilled from the routine's list; at the start of a cycle or interval
        // routine, done and selected flags are reset on the routine's own item objects.
        mAdapter.clear();
        for (RoutineListItem item : thisRoutine.getRoutineListItems()) {
            if (startOfRoutine && (thisRoutine.isCycles() || thisRoutine.isHiit())) {
                item.setDone(false);
                item.setSelected(false);
            }
            mAdapter.add(item);
            Log.i(TAG, "Added " + item + "to mAdapter");
        }
        // Buttons are refreshed before the header, so an empty routine shows the add-steps tip and
        // hides preview and watch.
        setButtons();
        if (mAdapter.getCount() > 0) {
            addStepsTipTextView.setVisibility(View.GONE);
            previewExercisesLinearLayout.setVisibility(View.VISIBLE);
            watchButton.setVisibility(View.VISIBLE);
        } else {
            addStepsTipTextView.setVisibility(View.VISIBLE);
            previewExercisesLinearLayout.setVisibility(View.GONE);
            watchButton.setVisibility(View.GONE);
        }
    }
    private void setButtons() {

        // Cycle routines: empty hides both buttons; cycle 1 shows the start button; a cycle count
        // above getNumCycles() means every pass finished, so all items are marked done and Done
        // appears; otherwise the start button names the current cycle.
        if (thisRoutine.isCycles()) {
            if (mAdapter.getArrayList().isEmpty()) {
                startCycleButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                if (mChronometer != null) {
                    if (restTimerRunning) {
                        if (mAlarmManager != null) {
                            mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                        }
                        mChronometer.stop();
                        restTimerRunning = false;
                    }
                }
            } else {
                if (positionInCycles == 1) {
                    showStartCycleButton();
                } else if (positionInCycles > thisRoutine.getNumCycles()) {
                    for (RoutineListItem item : mAdapter.getArrayList()) {
                        item.setDone(true);
                    }
                    mAdapter.notifyDataSetChanged();
                    startCycleButton.setVisibility(View.GONE);
                    doneButton.startAnimation(slide_up_from_button);
                    doneButton.setVisibility(View.VISIBLE);
                    if (mChronometer != null) {
                        if (restTimerRunning) {
                            if (mAlarmManager != null) {
                                mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                            }
                            mChronometer.stop();
                            restTimerRunning = false;
                        }
                    }
                } else {
                    showStartCycleButton();
                    doneButton.setVisibility(View.GONE);
                }
            }
        }
        if (thisRoutine.isHiit()) {
            if (mAdapter.getArrayList().isEmpty()) {
                startCycleButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                if (mChronometer != null) {
                    if (restTimerRunning) {
                        if (mAlarmManager != null) {
                            mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                        }
                        mChronometer.stop();
                        restTimerRunning = false;
                    }
                }
            } else {
                // Mid-run, for example after Back at item 2 of set 1, the button reads CONTINUE;
                // after a finished run it reads START again.
                if (positionInHiit > 0 || positionInCycles > 1) {
                    if (!cyclesCompleted) {
                        startCycleButton.setText(R.string.continue_caps);
                    } else {
                        startCycleButton.setText(R.string.start);
                    }
                } else {
                        startCycleButton.setText(R.string.start);
                }
                startCycleButton.startAnimation(slide_up_from_button);
                startCycleButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
            }
        }
        if (!thisRoutine.isHiit() && !thisRoutine.isCycles()) {
            if (thisRoutine.getRoutineListItems().size() < 2) {
                if (mChronometer != null) {
                    if (restTimerRunning) {
                        if (mAlarmManager != null) {
                            mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                        }
                        mChronometer.stop();
                        restTimerRunning = false;
                    }
                }
            }
            setDoneButton();
        }
    }
    /**
     * Labels the button with the cycle to start, for example "2 / 3", and stops any running rest
     * so the next pass cannot overlap a rest alarm.
     */
    private void showStartCycleButton() {
        startCycleButton.setText(getString(R.string.start_cycle_) + positionInCycles + " / " + thisRoutine.getNumCycles());
        startCycleButton.startAnimation(slide_up_from_button);
        startCycleButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
        if (mChronometer != null) {
            if (restTimerRunning) {
                if (mAlarmManager != null) {
                    mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                }
                mChronometer.stop();
                restTimerRunning = false;
            }
        }
    }

    /**
     * Makes the adapter's order and contents the routine's list; clearing first keeps items from
     * being duplicated.
     */
    private void editRoutine() {
        thisRoutine.getRoutineListItems().clear();
        for (RoutineListItem item : mAdapter.getArrayList()) {
            thisRoutine.add(item);
        }
    }

    /**
     * Removes by adapter index, writes back to the routine, then rebuilds the adapter and buttons.
     */
    private void deleteItem(final int position) {
        mAdapter.remove(position);
        editRoutine();
        populateAdapter(false);
    }
    private void changeItemType(final int position) {
        final RoutineListItem routineListitem = (RoutineListItem) mAdapter.getItem(position);
        ArrayList<String> menuArray = new ArrayList<String>();
        menuArray.add(getString(R.string.straight_sets));
        menuArray.add(getString(R.string.triangle));
        menuArray.add(getString(R.string.w));
        menuArray.add(getString(R.string.one_all_out_set));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, menuArray);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_list);
        ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
        dialogListView.setAdapter(adapter);
        dialog.setCancelable(true);
        dialog.setTitle(routineListitem.getExercise().getName());

        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuPosition, long id) {
                // Menu index maps to item type 1 to 4 (straight sets, triangle, w, one all-out
                // set), the types the item click handler uses to pick a screen.
                switch (menuPosition) {
                    case 0:
                        routineListitem.setType(1);
                        break;
                    case 1:
                        routineListitem.setType(2);
                        break;
                    case 2:
                        routineListitem.setType(3);
                        break;
                    case 3:
                        routineListitem.setType(4);
                        break;
                    default:
                        return;
                }
                mAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    private void showHiitItemMenu(final int positionSelected) {
        final RoutineListItem routineListitem = (RoutineListItem) mAdapter.getItem(positionSelected);
        ArrayList<String> menuArray = new ArrayList<String>();
        menuArray.add(getString(R.string.remove));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, menuArray);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_list);
        ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
        dialogListView.setAdapter(adapter);
        dialog.setCancelable(true);
        dialog.setTitle(routineListitem.getExercise().getName());

        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuPosition, long id) {
                switch (menuPosition) {
                    case 0:
                        deleteItem(positionSelected);
                        break;
                    default:
                        return;
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }
    private void showCycleItemMenu(final int positionOfListItemToEdit) {
        // The parameter shadows the field, so it is stored in the field first; the menu actions
        // and the later result handler both read the field.
        this.positionOfListItemToEdit = positionOfListItemToEdit;
        final RoutineListItem routineListitem = (RoutineListItem) mAdapter.getItem(positionOfListItemToEdit);
        ArrayList<String> menuArray = new ArrayList<String>();
        menuArray.add(getString(R.string.setup_exercise));
        menuArray.add(getString(R.string.view_history));
        menuArray.add(getString(R.string.remove));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, menuArray);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_list);
        ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
        dialogListView.setAdapter(adapter);
        dialog.setCancelable(true);
        dialog.setTitle(routineListitem.getExercise().getName());

        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuPosition, long id) {
                switch (menuPosition) {
                    case 0:
                        configureCycle(RoutineActivity.this.positionOfListItemToEdit);
                        break;
                    case 1:
                        viewItemHistory(RoutineActivity.this.positionOfListItemToEdit);
                        break;
                    case 2:
                        deleteItem(RoutineActivity.this.positionOfListItemToEdit);
                        break;
                    default:
                        return;
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }
    private void showItemMenu(final int positionSelected) {
        Log.d(TAG, "Entered showItemMenu");
        final RoutineListItem routineListitem = (RoutineListItem) mAdapter.getItem(positionSelected);
        Log.d(TAG, "Checkpoint 1");
        ArrayList<String> menuArray = new ArrayList<String>();
        // The menu entries must stay in the order the click switch below expects: remove, toggle
        // done, then switch A and B for supersets or change type for rep-based items.
        if (routineListitem.getSuperset() != null) {
            menuArray.add(getString(R.string.remove));
            if (routineListitem.isDone()) {
                menuArray.add(getString(R.string.mark_as_not_done));
            } else {
                menuArray.add(getString(R.string.mark_as_done));
            }
            menuArray.add(getString(R.string.switch_a_and_b));
        } else if (routineListitem.getExercise().isForTime()){
            menuArray.add(getString(R.string.remove));
            if (routineListitem.isDone()) {
                menuArray.add(getString(R.string.mark_as_not_done));
            } else {
                menuArray.add(getString(R.string.mark_as_done));
            }
        }else {
            menuArray.add(getString(R.string.remove));
            if (routineListitem.isDone()) {
                menuArray.add(getString(R.string.mark_as_not_done));
            } else {
                menuArray.add(getString(R.string.mark_as_done));
            }
            menuArray.add(getString(R.string.change_type));
        }
        Log.d(TAG,"Checkpoint 2");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, menuArray);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_list);
        ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
        dialogListView.setAdapter(adapter);
        Log.d(TAG,"Checkpoint 3");
        dialog.setCancelable(true);
        if (routineListitem.getSuperset() != null){
            dialog.setTitle(routineListitem.getSuperset().getName());
        } else if (routineListitem.getExercise() != null ) {
            dialog.setTitle(routineListitem.getExercise().getName());
        }
        Log.d(TAG,"Checkpoint 4");
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int menuPosition, long id) {
                if (routineListitem.getSuperset() != null) {
                    switch (menuPosition) {
                        case 0:
                            deleteItem(positionSelected);
                            break;
                        case 1:
                                // Toggling done re-runs setDoneButton so the Done button follows
                                // the new state.
                                routineListitem.setDone(!routineListitem.isDone());
                            mAdapter.notifyDataSetChanged();
                            setDoneButton();
                            break;
                        case 2:
                            routineListitem.getSuperset().switchExercises();
                            mAdapter.notifyDataSetChanged();
                            break;
                        default:
                            return;
                    }
                } else {
                    if (!routineListitem.getExercise().isForTime()) {
                        switch (menuPosition) {
                            case 0:
                                deleteItem(positionSelected);
                                break;
                            case 1:
                                routineListitem.setDone(!routineListitem.isDone());
                                mAdapter.notifyDataSetChanged();
                                setDoneButton();
                                break;
                            case 2:
                                changeItemType(positionSelected);
                                break;
                            default:
                                return;
                        }
                    } else {
                        switch (menuPosition) {
                            case 0:
                                deleteItem(positionSelected);
                                break;
                            case 1:
                                routineListitem.setDone(!routineListitem.isDone());
                                mAdapter.notifyDataSetChanged();
                                setDoneButton();
                                break;
                            default:
                                return;
                        }
                    }
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }
//    Regular Timer
    private CountDownTimer createCountDownTimer(long countDown) {
        // Runs one extra second, and each tick shows the time minus one second, so a 60000 ms rest
        // first reads 01:00 and ends at 00:00 on the tick with one second left.
        return new CountDownTimer(countDown + 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                timeLeftinMillis = millisUntilFinished;
                restTimerView.setText(String.format("%02d:%02d", (millisUntilFinished - 1000) / 60000, (millisUntilFinished - 1000) % 60000 / 1000));
                if (timeLeftinMillis % 60000 < 1000 ) {
                    Globals.getInstance().isActivityInForeground();
                }
                // Finishing is handled on the tick where one whole second remains, not in
                // onFinish.
                if (millisUntilFinished / 1000 == 1) {
                    mToast.setText("OK!");
                    mToast.show();
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
                    restTimerView.setText("00:00");
                    if (thisRoutine.isCycles()) {
                        showStartCycleButton();
                    }
                    mToast.setText(R.string.timer_finished_);
                    mToast.show();
                    restTimerRunning = false;
                    if (!Globals.getInstance().isActivityInForeground()) {
                        showRestIntervalFinishedNotification();
                    }
                }
            }
            public void onFinish() {

            }
        };
    }
    /**
     * Stops the chronometer first so its old tick listener halts, then sets the base ahead by the
     * rest time; each tick stores the remaining time for onSaveInstanceState.
     */
    private void startRestChronometer(long millisTimeInFuture) {
        Log.d(TAG, "Entered startRestChronometer");
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime() + millisTimeInFuture);
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                timeLeftinMillis = (SystemClock.elapsedRealtime() - cArg.getBase()) * -1;
                Log.d(TAG, "millisUntilFinished: "  + timeLeftinMillis);
                // When time runs out the overlay turns to its finished look, cycle routines get
                // their start button back, a notification goes out if the screen is in the
                // background, and the chronometer stops.
                if (timeLeftinMillis < 0) {
                    mToast.setText("OK!");
                    mToast.show();
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
                    restTimerView.setText("00:00");
                    if (thisRoutine.isCycles()){
                        showStartCycleButton();
                    }
                    mToast.setText(R.string.timer_finished_);
                    mToast.show();
                    restTimerRunning = false;
                    if (!Globals.getInstance().isActivityInForeground()) {
                        showRestIntervalFinishedNotification();
                    }
                    cArg.stop();
                }else {
                    // 75000 ms remaining reads 01:15.
                    restTimerView.setText(String.format("%02d:%02d", timeLeftinMillis / 60000, timeLeftinMillis % 60000 / 1000));
                }
            }
        });
        mChronometer.start();
        Log.d(TAG, "called chronometer.start();");
    }
//    HIIT Timer
    private CountDownTimer createHiitCountDownTimer(long countDown) {
        // Runs two seconds past the countdown; the display shows whole seconds minus one, beeps
        // while 6 down to 2 whole seconds remain, and at 1 plays the long beep and starts the
        // exercise phase.
        return new CountDownTimer(countDown + 2000, 1000) {

            public void onTick(long millisUntilFinished) {
                countdownFullScreen.setText(String.valueOf((millisUntilFinished/1000) - 1));
                if (millisUntilFinished/1000 == 6 || millisUntilFinished/1000 == 5 || millisUntilFinished/1000 == 4 || millisUntilFinished/1000 == 3 || millisUntilFinished/1000 == 2){
                    countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1 );
                }
                if (millisUntilFinished/1000 == 1) {
                    countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1 );
                    startHiitExercise();
                }
            }
            public void onFinish() {

            }
        };
    }
    private CountDownTimer createHiitExerciseTimer(long countDown) {
        // Same two-second padding and beep schedule, shown as mm:ss; at 1 second it either wraps
        // the set or moves to rest or the next exercise.
        return new CountDownTimer(countDown + 2000, 1000) {

            public void onTick(long millisUntilFinished) {
                countdownFullScreen.setText(String.format("%02d:%02d", (millisUntilFinished - 1000) / 60000, (millisUntilFinished - 1000) % 60000 / 1000));
                if (millisUntilFinished/1000 == 6 || millisUntilFinished/1000 == 5 || millisUntilFinished/1000 == 4 || millisUntilFinished/1000 == 3 || millisUntilFinished/1000 == 2){
                    countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1 );
                }
                if (millisUntilFinished/1000 == 1) {
                    countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1 );

                    if (positionInHiit == mAdapter.getCount()) {
                        positionInHiit = 0;
                        if (positionInCycles < thisRoutine.getNumCycles()) {
                            startHiitRest();
                            positionInCycles++;
                        } else {
                            notifyme.play(notifymeId, 1, 1, 1, 0, 1 );
                            notifyme2.play(notifyme2Id, 1, 1, 1, 0, 1 );
                            hiitRunning = false;
                            positionInCycles = 1;
                            for (RoutineListItem item : mAdapter.getArrayList()) {
                                item.setDone(true);
                            }
                            cyclesCompleted = true;
                            mAdapter.notifyDataSetChanged();
                            startCycleButton.setVisibility(View.GONE);

                            doneButton.startAnimation(slide_up_from_button);
                            doneButton.setVisibility(View.VISIBLE);

                            hiitNextExerciseTextView.setText(R.string.tap_screen);
                            hiitNextExerciseTextView.setTextSize(18);
                            hiitNextExerciseTextView.setVisibility(View.VISIBLE);
                            hiitSetTextView.setVisibility(View.GONE);
                            hiitExerciseTextView.setVisibility(View.GONE);
                            countdownFullScreen.setBackgroundColor(Color.parseColor("#cc000000"));
                            countdownFullScreen.setPadding(5, 20, 5, 20);
                            countdownFullScreen.setTextColor(Color.WHITE);
                            countdownFullScreen.setText(R.string.good_job_);
                            countdownFullScreen.setTextSize(60);

                            countdownFullScreen.startAnimation(slide_up_from_button);
                        }
                    } else {
                        if (thisRoutine.getRestTime() > 0) {
                            startHiitRest();
                        } else {
                            startHiitExercise();
                        }
                    }
                }
            }
            public void onFinish() {

            }
        };
    }
    private CountDownTimer createHiitRestTimer(long countDown) {
        // Rest version of the padded timer: mm:ss display, beeps from 6 down to 2 whole seconds,
        // then the long beep and the next exercise phase.
        return new CountDownTimer(countDown + 2000, 1000) {

            public void onTick(long millisUntilFinished) {
                countdownFullScreen.setText(String.format("%02d:%02d", (millisUntilFinished - 1000) / 60000, (millisUntilFinished - 1000) % 60000 / 1000));
                if (millisUntilFinished/1000 == 6 || millisUntilFinished/1000 == 5 || millisUntilFinished/1000 == 4 || millisUntilFinished/1000 == 3 || millisUntilFinished/1000 == 2){
                    countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1 );
                }
                if (millisUntilFinished/1000 == 1) {
                    countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1 );
                    startHiitExercise();
                }
            }
            public void onFinish() {

            }
        };
    }
    private void startRestTimer() {
        // Nothing happens with a zero rest time. The alarm fires the RestAlarmReceiver broadcast
        // at wall-clock time plus the rest, even if this screen is gone; setupAlarmManagerSystem
        // must have run first.
        if (thisRoutine.getRestTime() > 0) {
            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
            restTimerHoveringLayout.startAnimation(slide_up_from_button);
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
            startRestChronometer(thisRoutine.getRestTime());
            restTimerRunning = true;
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + thisRoutine.getRestTime(), mNotificationReceiverPendingIntent);
        }
    }
    /**
     * Variant for restoring a running timer: the chronometer and alarm use the given remaining
     * time, the slide-in animation is optional, and the previous alarm is cancelled before a new
     * one is set.
     */
    private void startRestTimer(long time, boolean withAnimation) {
        if (thisRoutine.getRestTime() > 0) {
            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
            if (withAnimation) {
                restTimerHoveringLayout.startAnimation(slide_up_from_button);
            }
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
            startRestChronometer(time);
            restTimerRunning = true;
            if (mAlarmManager != null){
                if(mNotificationReceiverPendingIntent != null){
                    mAlarmManager.cancel(mNotificationReceiverPendingIntent);
                }
            }
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, mNotificationReceiverPendingIntent);
        }
    }
    private void stopRestTimer() {
        // Cancels the alarm and overlay together; cycle routines show the start button again so
        // the next pass can begin early.
        mAlarmManager.cancel(mNotificationReceiverPendingIntent);
        restTimerHoveringLayout.setVisibility(View.GONE);
        if (thisRoutine.isCycles()) {
            showStartCycleButton();
        }
        if (mChronometer != null) {
            mChronometer.stop();
        }
        restTimerRunning = false;
    }
    private void setupAlarmManagerSystem(){
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        mNotificationReceiverIntent = new Intent(this, RestAlarmReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the receiver; from API 31 a
        // mutability flag must be given explicitly.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT;
        }
        mNotificationReceiverPendingIntent = PendingIntent.getBroadcast(this, 0, mNotificationReceiverIntent, flags);
    }
    private void setupNotificationSystem() {
        notificationIntent = new Intent(this, RoutineActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes a notification tap return to the running screen instead
        // of stacking a new one; FLAG_IMMUTABLE is only used from API 23.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    private void showRestIntervalFinishedNotification() {
        String NOTIFICATION_CHANNEL_ID = "";
        // Channels exist only from API 26; below that the builder gets an empty channel id, which
        // those versions ignore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelID = "com.zalbelor.calisthenicstrainer.RoutineActivity.restFinished";
            String channelName = "com.zalbelor.calisthenicstrainer.RoutineActivity.restFinished.channelName";
            NOTIFICATION_CHANNEL_ID = Utils.createNotificationChannel(this, channelID, channelName);
        }
        restFinishedNotificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setTicker(getString(R.string.rest_timer_finished_))
                        .setContentTitle(getString(R.string.rest_timer))
                        .setContentText(getString(R.string.rest_timer_finished_))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                ;
        restFinishedNotification = restFinishedNotificationBuilder.build();

        // Same id as the in-progress notification, so the finished message replaces it;
        // auto-cancel removes it on tap.
        mNotificationManager.notify(REST_NOTIFICATION_ID, restFinishedNotification);
    }
    /**
     * Shown from onPause while a rest runs and cancelled in onResume, so it only exists while the
     * screen is in the background.
     */
    private void showRestIntervalNotification() {
        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelID = "com.zalbelor.calisthenicstrainer.RoutineActivity.rest";
            String channelName = "com.zalbelor.calisthenicstrainer.RoutineActivity.rest.channelName";
            NOTIFICATION_CHANNEL_ID = Utils.createNotificationChannel(this, channelID, channelName);
        }
        restNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getString(R.string.rest_interval))
                        .setContentText(thisRoutine.getName())
                        .setContentIntent(pendingIntent)
        ;

        restNotification = restNotificationBuilder.build();

        mNotificationManager.notify(REST_NOTIFICATION_ID, restNotification);
    }

    /**
     * Closes the configuration drop-down and restores the edit icon and background; called after
     * every dialog result and child launch from the header.
     */
    private void hideConfigDropDown() {
        configureItemsLinearLayout.setVisibility(View.GONE);
        editImageView.setImageResource(R.drawable.edit_routine_005b7a_32);
        editLinearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_icon_background));
    }
    /**
     * Intervals are milliseconds. Changing the rest through a long press on the overlay restarts
     * the timer at the new full length; editing the first interval item offers to copy its time to
     * every item.
     */
    @Override
    public void onFinishTimePickerDialog(long interval, int requestCode) {
        if (requestCode == SET_REST_TIMER_REQUEST) {
            thisRoutine.setRestTime(interval);
            editRestValueTextView.setText(String.format("%02d:%02d", thisRoutine.getRestTime() / 60000, thisRoutine.getRestTime() % 60000 / 1000));
        }
        if (requestCode == SET_CYCLE_REST_TIMER_REQUEST) {
            thisRoutine.setcycleRestTime(interval);
            cycleRestValueTextView.setText(String.format("%02d:%02d", thisRoutine.getcycleRestTime() / 60000, thisRoutine.getcycleRestTime() % 60000 / 1000));
        }
        if (requestCode == CHANGE_REST_TIMER_REQUEST) {
            thisRoutine.setRestTime(interval);
            editRestValueTextView.setText(String.format("%02d:%02d", thisRoutine.getRestTime() / 60000, thisRoutine.getRestTime() % 60000 / 1000));
            stopRestTimer();
            startRestTimer();
        }
        if (requestCode == SET_INTERVAL_REQUEST) {
            RoutineListItem clickedListItem = (RoutineListItem) mAdapter.getItem(positionOfListItemToEdit);
            clickedListItem.setHiitTime(interval);
            if (positionOfListItemToEdit == 0) {
                setAllIntervals(interval);
            } else {
                mAdapter.notifyDataSetChanged();
                editRoutine();
            }
        }
        hideConfigDropDown();
    }
    /**
     * "No" keeps only the edited item's time; "Yes" sets every item's interval to the same value;
     * both write the adapter back into the routine.
     */
    private void setAllIntervals(final long interval) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String mTime = String.format("%02d:%02d", interval / 60000, interval % 60000 / 1000);
        builder.setMessage(getString(R.string.set_all_intervals_) + mTime + getString(R.string.set_all_intervals_question_mark));
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mAdapter.notifyDataSetChanged();
                editRoutine();
            }
        });
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                for (RoutineListItem item : mAdapter.getArrayList()) {

                    item.setHiitTime(interval);
                    mAdapter.notifyDataSetChanged();
                    editRoutine();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // During an interval run Back pauses instead of leaving: the screen closes and all
        // chronometers stop, while positionInHiit and positionInCycles stay as they are, so
        // CONTINUE resumes at the current item after a fresh countdown.
        if (hiitRunning){
            stopwatchFullScreenLayout.setVisibility(View.GONE);
            hiitRunning = false;
            startCycleButton.setText(R.string.continue_caps);
            releaseTimers();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (!thisRoutine.isCycles()){
            quitRoutine();
            super.onBackPressed();
        } else {
            // Cycle routines need two presses within TIME_INTERVAL: pressing at t and again at t +
            // 1500 ms quits, while a second press at t + 2500 ms only shows the toast again and
            // restarts the window.
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                Globals.getInstance().setActivityInForeground(false);
                quitRoutine();
                super.onBackPressed();
                return;
            } else {
                mToast.setText(R.string.press_again_to_quit_routine);
                mToast.show();
            }
            mBackPressed = System.currentTimeMillis();
        }
    }
    @Override
    public void onFinishNumberPickerDialog(String number, int requestCode) {
            if (requestCode == SET_CYCLES_REQUEST) {
                // The picker hands back a String, parsed to the new cycle or set count; setButtons
                // then updates the start label, for example to "1 / 5".
                thisRoutine.setNumCycles(Integer.parseInt(number));
                editSetsValueTextView.setText(""+thisRoutine.getNumCycles());
                setButtons();
            }
        hideConfigDropDown();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "Entered onSaveInstanceState");
        // The lists are saved through Globals, and the "activity_that_was_killed" flag in the
        // results file tells onCreate to reload from that copy.
        Globals.getInstance().putListsOutstate(this);
        savedInstanceState.putInt(OUT_POSITIONINHIIT, positionInHiit);
        savedInstanceState.putInt(OUT_POSITIONINLIST, positionInList);
        savedInstanceState.putInt(OUT_POSITIONINCYCLES, positionInCycles);
        savedInstanceState.putBoolean(OUT_CYCLESRUNNING, cyclesRunning);
        savedInstanceState.putBoolean(OUT_CYCLESCOMPLETED, cyclesCompleted);
        savedInstanceState.putBoolean(OUT_HIITRUNNING, hiitRunning);
        savedInstanceState.putInt(OUT_POSITION_OF_LIST_ITEM_TO_EDIT, positionOfListItemToEdit);
        savedInstanceState.putBoolean(REST_TIMER_RUNNING_ON_DESTROY, restTimerRunning);
        if (restTimerRunning) {
            // Remaining rest is paired with the elapsed-realtime clock at save time, so the
            // restore can subtract how long the screen was gone.
            savedInstanceState.putLong(REST_TIMER_TIME_LEFT_ON_DESTROY, timeLeftinMillis);
            savedInstanceState.putLong(SYSTEM_TIME_ON_DESTROY, SystemClock.elapsedRealtime());
            Log.d(TAG, "timeLeftinMillis = " + timeLeftinMillis);
            Log.d(TAG, "SYSTEM_TIME_ON_DESTROY = " + SystemClock.elapsedRealtime());
        }
        savedInstanceState.putInt("fake_request_code", fakeRequestCode);
        resultsEditor.putBoolean("activity_that_was_killed", true);
        resultsEditor.commit();
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "Entered onRestoreInstanceState");

        //If timer was running
        boolean restTimerWasRunning = savedInstanceState.getBoolean(REST_TIMER_RUNNING_ON_DESTROY, false);
        if (restTimerWasRunning) {

            // For example, 30000 ms left saved at 100000 and restored at 112000 gives 18000 ms,
            // which restarts the timer without animation; zero or less shows the finished overlay.
            long timerCountDown = savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY, 0) - (SystemClock.elapsedRealtime() - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY,0));

        Log.d(TAG, "savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY) = " + savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY,0));
        Log.d(TAG, "SystemClock.elapsedRealtime() = " + SystemClock.elapsedRealtime());
        Log.d(TAG, "savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY) = " + savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY,0));
        Log.d(TAG, "time passed = " + (SystemClock.elapsedRealtime() - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY,0)));
        Log.d(TAG, "timerCountDown = " + timerCountDown);
            if (timerCountDown > 0) {
                startRestTimer(timerCountDown, false);
            } else {
                restTimerView.setText("00:00");
                restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
                restTimerHoveringLayout.setVisibility(View.VISIBLE);
                resizeRestLayout();
                restTimerRunning = false;
                }
        }

        // A pending request survives recreation in the bundle; its result is replayed here from
        // the results file, and fakeOnActivityResult then clears waitingForResults so the
        // onActivityResult that follows does nothing.
        fakeRequestCode = savedInstanceState.getInt("fake_request_code");
        waitingForResults = fakeRequestCode != 66;

        if (waitingForResults) {
            Log.d(TAG, "waiting for results");
            int result = activityResults.getInt("fake_result_code", 66);
            Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
            Log.d(TAG, "result: " + result);
            fakeOnActivityResult(fakeRequestCode, result, null);
        } else {
            Log.d(TAG, "not waiting for results");
            int result = activityResults.getInt("fake_result_code", 66);
            Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
            Log.d(TAG, "result: " + result);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onFinishSaveListsTask() {
        // Called when the save started by finishRoutine completes, so the screen closes only after
        // the lists are written.
        finish();
    }
    /**
     * Sets the rest overlay to half the screen height, for example 960 px on a 1920 px screen, in
     * a one-shot pre-draw listener that removes itself so the change is applied once, after the
     * overlay is laid out.
     */
    private void resizeRestLayout() {
        Log.d(TAG, "Resizing image views");
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        //wish to set the height of the restTimerHoveringLayout to half the screen height
        int screenHeight = displaymetrics.heightPixels;
        Log.d(TAG, "screenHeight: " + screenHeight);
        ViewTreeObserver vto = restTimerHoveringLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                restTimerHoveringLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                restTimerHoveringLayout.getLayoutParams().height = screenHeight / 2;
                restTimerHoveringLayout.requestLayout();

                return true;
            }
        });

    }
    /**
     * Editing during or after a cycle run needs a restart, and the dialog offers one.
     */
    private void showCantEditRestartDialog() {
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.restart_routine_);
        dialog.setMessage(R.string.you_must_restart_this_routine_to_make_changes_would_you_like_to_restart_);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                restart();
            }
        });
        dialog.show();
    }
    private void restart() {
        // Relaunches this screen with the same intent and finishes the current one, discarding all
        // run state such as positions and timers.
        startActivity(getIntent());
        finish();
    }
}
