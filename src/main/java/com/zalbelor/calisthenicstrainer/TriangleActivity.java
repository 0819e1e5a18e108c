/*
 * Runs one exercise session as a list of sets in one of four modes chosen by the "pyramid_mode"
 * intent extra: a rising-then-falling ladder (TRIANGLE_ACTIVITY), a four-leg ladder (w_ACTIVITY),
 * a single all-out set (MAX_ACTIVITY), or one set inside a routine cycle (IN_CYCLE_ACTIVITY).
 * onCreate resolves the exercise, builds the header and the list, and wires the listeners. Tapping
 * a set marks it done and can start a Chronometer countdown, backed by an AlarmManager broadcast
 * and by notifications. The done button scores the sets into a PRHistoryItem, writes outcome keys
 * to a SharedPreferences file and runs SaveListsTask, whose callback finishes the activity.
 * Child-screen results travel through that file and fakeRequestCode instead of returned Intents.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class TriangleActivity extends FragmentActivity implements
        GetNumberDialogWithPicker.NumberPickerDialogListener,
        TimePickerDialogFragment.TimePickerDialogListener,
        SaveListsTask.SaveListsTaskListener {

    private static final String TAG = "TriangleActivity";

    private TextView instructionsTextView;

    private ImageButton plus;
    private ImageButton minus;

    /**
     * Header label holding a prefix string followed by the current ladder size. increment,
     * decrement and the done button read the size back by dropping the first character, so
     * Integer.parseInt only succeeds while that prefix is exactly one character long.
     */
    private TextView t;
    private TextView bestTextView;
    private TextView cycleLabelTextView;

    private TextView nextExerciseTextView;

    private ImageButton doneButton;

    private TextView restTimerView;
    private TextView restTimerInstrucionView;

    private TextView appTitleBar;

    private LinearLayout descriptionImageViewContainer;
    private ImageView descriptionImageView;

    /**
     * Exercise being trained. It comes from a serialized extra or from an id lookup in the Globals
     * list, and fakeOnActivityResult replaces it after the configure or history screens when
     * useSerializedExtra is set.
     */
    private Exercise thisExercise;
    /**
     * Looked up only when a nonzero routine_id_extra is present; otherwise it stays null.
     * Cycle-mode code reads its rest time, so that mode depends on the extra being supplied.
     */
    private Routine thisRoutine;

    private int screenHeight;

    /**
     * Holds the set list. List positions are one higher than its indices because the header view
     * occupies list position 0.
     */
    SetListAdapter mAdapter;
    private ListView listView;
    private LinearLayout restTimerHoveringLayout;

    /**
     * The set that the next tap, long press or number-picker result applies to. onCreate points it
     * at index 0 after the list is filled.
     */
    private Set setToEdit;
    /**
     * Adapter index of the set whose tap started the running rest timer, or -1 when there is none.
     * A second tap on that same index stops the timer, and any change to the ladder size resets it
     * to -1.
     */
    private int timerStartedBy;
    /**
     * Refreshed on every chronometer tick so that onSaveInstanceState can store how much rest was
     * left.
     */
    private long timeLeftinMillis;
    private int positionClicked;

    private LinearLayout activityLayout;

    private TextView noHistoryHelpLink;

    private LinearLayout plusMinusButtonLayout;

    private Animation slide_up_from_button;

    private Animation slide_in_from_right;

    /**
     * Request code of the child screen currently open. The code treats 66 as "nothing pending":
     * fakeOnActivityResult resets the field to it, onPause compares against it, and the same value
     * is the default when reading fake_result_code.
     */
    private int fakeRequestCode = 66;

    /**
     * File through which this screen, its caller and its child screens exchange outcome keys such
     * as fake_result_code, step_position, reps and the kill flag. onResume clears every key in it.
     */
    private SharedPreferences activityResults;
    private SharedPreferences.Editor resultsEditor;

    /**
     * True while a child screen started for a result has not yet been handled. onPause and
     * onRestoreInstanceState derive it from fakeRequestCode, and onActivityResult only acts when
     * it is set.
     */
    private boolean waitingForResults = false;

    private Context mContext;

    /**
     * True when the exercise arrived as a serialized extra (the step or routine launch). In that
     * case history items are also added to the Globals exercise with the same id, the upload entry
     * is hidden, and child screens return the exercise through a file.
     */
    boolean useSerializedExtra = false;

    /**
     * Current ladder size. It is shown in the label and used to build the set list.
     */
    private int triangle;

    private boolean headerAdded;

    /**
     * Request codes serve both dialogs and child screens. SET_REPS_REQUEST tags the number picker,
     * SET_REP_REST_RATIO_REQUEST tags the time picker, and the others tag startActivityForResult
     * launches.
     */
    private static final int SET_REPS_REQUEST = 0;
    private static final int CONFIGURE_EXERCISE_REQUEST = 1;
    private static final int SET_REP_REST_RATIO_REQUEST = 2;

    private static final String SET_LIST_STATE = "set_list_state";

    /**
     * While true, both list item listeners ignore taps and long presses, so no set can be edited
     * during rest. It is cleared on stop, when the countdown reaches zero, and on done.
     */
    private boolean restTimerRunning;

    /**
     * Wall-clock time of the last back press. It starts at 0, so the first press always falls
     * outside the window and only shows the toast.
     */
    private long mBackPressed;

    private Intent notificationIntent;
    private PendingIntent pendingIntent;
    private PendingIntent mNotificationReceiverPendingIntent;
    private TextView helpTextView;
    private TextView helpTextViewFooter;

    private AlarmManager mAlarmManager;

    private static final int VIEW_HISTORY_REQUEST = 3;

    /**
     * The running and the finished rest notifications share this id. The finished one therefore
     * replaces the running one, and a single cancel removes whichever is showing.
     */
    private static final int REST_NOTIFICATION_ID = 1;

    /**
     * Bundle keys used to carry a running countdown across recreation. The elapsed-realtime stamp
     * lets the restore step subtract the time the activity was gone.
     */
    private static final String SYSTEM_TIME_ON_DESTROY = "system_time_on_destroy";
    private static final String REST_TIMER_RUNNING_ON_DESTROY = "rest_timer_running_on_destroy";
    private static final String REST_TIMER_TIME_LEFT_ON_DESTROY = "rest_timer_time_left_on_destroy";

    private Intent mNotificationReceiverIntent;

    /**
     * Window in milliseconds within which a second back press quits the exercise.
     */
    private static final long TIME_INTERVAL = 2000;

    private Chronometer mChronometer;

    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;

    private Runnable runnable;
    /**
     * Pause between repeated steps while plus or minus is held. At 100 ms the ladder size changes
     * about ten times a second.
     */
    private final long REPEAT_DELAY = 100;
    /**
     * A long press sets one of these flags, and an ACTION_UP on the button or on the list clears
     * it. RepetetiveUpdater keeps rescheduling itself only while one of them is true.
     */
    private boolean autoIncrement = false;
    private boolean autoDecrement = false;
    private Handler repeatUpdateHandler = new Handler();

    NotificationCompat.Builder restNotificationBuilder;
    NotificationCompat.Builder restFinishedNotificationBuilder;
    NotificationManager mNotificationManager;
    private Notification restNotification;

    private Notification restFinishedNotification;

    private PopupMenu popupOptionsMenu;


    /**
     * Order matters here. Preferences are opened before the saved-state branch uses them, and the
     * exercise is resolved before any header text or listener reads it. The populate methods fill
     * the adapter before setToEdit reads index 0 and before setAdapter attaches the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Entered onCreate");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_triangle);

        mContext = this;

        // Get our app preferences:
        settings = getSharedPreferences("settingsPrefs", 0);
        settingsEditor = settings.edit();

        // Get our data preferences:
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", 0);

        Log.d(TAG, "activityResults initialized");

        resultsEditor = activityResults.edit();

        Log.d(TAG, "editor initialized");

        // Saved instance state:
        if (savedInstanceState != null) {

            Log.d(TAG, "savedInstanceState != null");

            Globals gb = Globals.getInstance();

            // I was killed before:

            if (activityResults.getBoolean("activity_that_was_killed", false)) {

                Log.d(TAG, "This activity was killed");
                gb.getListsOutstate(this);
                resultsEditor.putBoolean("activity_that_was_killed", false);
                resultsEditor.commit();

                // Backstack activity:

            } else {

                Log.d(TAG, "Recreating backstack activity");

                gb.initializeAndLoadArrayLists(this);

            }

        }

        // Create an animation
        slide_up_from_button = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_from_bottom);

        slide_in_from_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);

        // Reset this to -1;
        timerStartedBy = -1;

        restTimerRunning = false;

        headerAdded = false;

        // Three launch paths pick the exercise. is_step carries it directly; is_routine_boolean
        // wraps it in a RoutineListItem; otherwise exercise_id_extra is matched against the
        // Globals list. Only the last path leaves useSerializedExtra false, and if no id matches
        // there, thisExercise stays null.
        if (getIntent().getBooleanExtra("is_step", false)) {

            thisExercise = (Exercise) getIntent().getSerializableExtra("exercise_from_activity_name");
            useSerializedExtra = true;

        } else if (getIntent().getBooleanExtra("is_routine_boolean", false)) {

            RoutineListItem rli = (RoutineListItem) getIntent().getSerializableExtra("rli_extra");
            thisExercise = rli.getExercise();
            Log.d(TAG, "Got the exercise form RoutineListItem");

            useSerializedExtra = true;

        } else {

            int exercise_id_extra = getIntent().getIntExtra("exercise_id_extra", 0);

            // Find the exercise:

            for (Exercise e : Globals.getInstance().getExercisesArrayList()) {

                if (e.getId() == exercise_id_extra) {

                    thisExercise = e;
                    Log.d(TAG, "exercise found");
                    break;
                }
            }

            useSerializedExtra = false;

        }

        // The routine is needed only for the cycle rest time. A missing or zero routine_id_extra
        // skips the search entirely.
        if (getIntent().getIntExtra("routine_id_extra", 0) != 0) {

            int routine_id_extra = getIntent().getIntExtra("routine_id_extra", 0);

            // Find the routine:

            for (Routine r : Globals.getInstance().getRoutinesArrayList()) {

                if (r.getId() == routine_id_extra) {

                    thisRoutine = r;
                    Log.d(TAG, "routine found");
                    break;
                }
            }

        }

        LinearLayout backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
        backImageViewContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        restTimerView = (TextView) findViewById(R.id.restTimerView);

        mChronometer = (Chronometer) findViewById(R.id.mChronometer);

        restTimerInstrucionView = (TextView) findViewById(R.id.restTimerInstrucionView);

        activityLayout = (LinearLayout) findViewById(R.id.activityLayout);

        appTitleBar = (TextView) findViewById(R.id.appTitleBar);

        descriptionImageViewContainer = (LinearLayout) findViewById(R.id.descriptionImageViewContainer);

        descriptionImageView = (ImageView) findViewById(R.id.descriptionImageView);

        restTimerHoveringLayout = (LinearLayout) findViewById(R.id.restTimerHoveringLayout);

        instructionsTextView = (TextView) findViewById(R.id.instructionsTextView);

        // Done:

        doneButton = (ImageButton) findViewById(R.id.doneButton);

        nextExerciseTextView = (TextView) findViewById(R.id.nextExerciseTextView);

        // Instantiate the header view
        LayoutInflater inflater = getLayoutInflater();
        // Header and footer are inflated without a parent and later added to the ListView. Their
        // child views are therefore found through the inflated layouts, not through the activity's
        // findViewById.
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.triangle_set_list_header, null);

        LinearLayout subMenuLinearLayout = (LinearLayout) header.findViewById(R.id.subMenuLinearLayout);

        LinearLayout historyLinearLayout = (LinearLayout) header.findViewById(R.id.historyLinearLayout);
        LinearLayout configureLinearLayout = (LinearLayout) header.findViewById(R.id.configureLinearLayout) ;
        LinearLayout uploadLinearLayout = (LinearLayout) header.findViewById(R.id.uploadLinearLayout) ;

        Button watchButton = (Button) header.findViewById(R.id.watchButton);

        bestTextView = (TextView) header.findViewById(R.id.bestTextView);

        cycleLabelTextView = (TextView) header.findViewById(R.id.cycleLabelTextView);

        noHistoryHelpLink = (TextView) header.findViewById(R.id.noHistoryHelpLink);

        plusMinusButtonLayout = (LinearLayout) header.findViewById(R.id.plusMinusButtonLayout) ;

        t = (TextView) header.findViewById(R.id.tEditText);

        plus = (ImageButton) header.findViewById(R.id.plusButton);
        minus = (ImageButton) header.findViewById(R.id.minusButton);

        helpTextView = (TextView) header.findViewById(R.id.helpTextView);

        // Footer:
        LayoutInflater inflaterFooter = getLayoutInflater();
        LinearLayout footer = (LinearLayout) inflaterFooter.inflate(R.layout.triangle_set_list_footer, null);

        helpTextViewFooter = (TextView) footer.findViewById(R.id.helpTextViewFooter);

        Log.d(TAG, "Views initialized");

        // Both systems must exist before any rest timer starts, because starting and stopping use
        // pendingIntent, mNotificationManager, mAlarmManager and the receiver PendingIntent.
        setupNotificationSystem();

        setupAlarmManagerSystem();

        // The label depends on what the exercise offers. A video id wins, then a description. With
        // neither, the button is greyed out and gets no listener at all.
        boolean watchModeEnabled = true;
        if (thisExercise.getVideoID() == null) {

            if (thisExercise.getDescription() == null) {

                watchButton.setText(getString(R.string.no_description_caps));
                watchButton.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));

                watchModeEnabled = false;

            } else {

                watchButton.setText(getString(R.string.description_caps));
            }

        } else {

            watchButton.setText(getString(R.string.watch_the_video_caps));

        }

        if (watchModeEnabled) {

            watchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(TriangleActivity.this, ProjectPageActivity.class);

                    intent.putExtra("mode", 1);
                    intent.putExtra("exercise_id_extra", thisExercise.getId());
                    intent.putExtra("page_mode", 4);

                    startActivity(intent);
                }
            });

        }

        // Builds the history intent for the current mode. The three non-cycle modes open
        // PRHistoryActivity with a matching type string and add routine flags only for serialized
        // exercises. Cycle mode replaces the intent with ExerciseHistoryActivity and always sets
        // the routine flags.
        historyLinearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(TriangleActivity.this, PRHistoryActivity.class);

                if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.TRIANGLE_ACTIVITY) {

                    if (useSerializedExtra) {

                        intent.putExtra("is_routine_boolean", true);

                        intent.putExtra("view_history_in_routine", true);
                        intent.putExtra("view_this_routine_history", true);
                    }

                    intent.putExtra("exercise_from_activity_name", thisExercise);
                    intent.putExtra("type", "triangle");

                }

                if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.w_ACTIVITY) {

                    if (useSerializedExtra) {

                        intent.putExtra("is_routine_boolean", true);

                        intent.putExtra("view_history_in_routine", true);
                        intent.putExtra("view_this_routine_history", true);
                    }

                    intent.putExtra("exercise_from_activity_name", thisExercise);
                    intent.putExtra("type", "w");

                }

                if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.MAX_ACTIVITY) {

                    if (useSerializedExtra) {

                        intent.putExtra("is_routine_boolean", true);

                        intent.putExtra("view_history_in_routine", true);
                        intent.putExtra("view_this_routine_history", true);
                    }

                    intent.putExtra("exercise_from_activity_name", thisExercise);
                    intent.putExtra("type", "max");

                }

                if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

                    intent = new Intent(TriangleActivity.this, ExerciseHistoryActivity.class);

                    intent.putExtra("is_routine_boolean", true);

                    intent.putExtra("view_history_in_routine", true);
                    intent.putExtra("view_this_routine_history", true);

                    intent.putExtra("exercise_from_activity_name", thisExercise);

                    intent.putExtra("exercise_history_mode", 1);
                }

                // Recorded before launching, so that onPause marks this screen as waiting and the
                // result can still be matched after a recreation.
                fakeRequestCode = VIEW_HISTORY_REQUEST;
                startActivityForResult(intent, VIEW_HISTORY_REQUEST);

            }
        });

        // The configure screen receives the exercise itself plus the configure_triangle flag. When
        // useSerializedExtra is set, the edited exercise comes back through fakeOnActivityResult.
        configureLinearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(TriangleActivity.this, ConfigureHoldForTimeActivity.class);
                if (useSerializedExtra) {

                    intent.putExtra("is_routine_boolean", true);
                }

                intent.putExtra("exercise_from_activity_name", thisExercise);
                intent.putExtra("configure_triangle", true);

                fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
                startActivityForResult(intent, CONFIGURE_EXERCISE_REQUEST);

            }
        });

        // Uploading is offered only for exercises found by id in the Globals list, not for those
        // passed in as serialized extras.
        if (useSerializedExtra) {

            uploadLinearLayout.setVisibility(View.GONE);

        } else {

            uploadLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mContext, AddProjectActivity.class);
                    intent.putExtra("mode", 1);
                    intent.putExtra("exercise_id_extra", thisExercise.getId());
                    intent.putExtra("editing", true);
                    intent.putExtra("uploading", true);
                    intent.putExtra("created_by_user_id", thisExercise.getUserId());
                    intent.putExtra("created_by_user_name", thisExercise.getUserName());

                    startActivity(intent);

                }
            });

        }


        // Get the ListView:
        listView = (ListView) findViewById(R.id.triangleListView);

        // Init the BaseAdapter:
        mAdapter = new SetListAdapter(getApplicationContext(), this);

        Log.d(TAG, "BaseAdapter initialized");

        // Header and footer are added with isSelectable false. The header becomes list position 0,
        // which is why both item handlers ignore position 0 and subtract one.
        listView.setHeaderDividersEnabled(false);
        listView.addHeaderView(header, null, false);

        Log.d(TAG, "Header added");

        listView.setFooterDividersEnabled(false);
        listView.addFooterView(footer, null, false);

        Log.d(TAG, "Footer added");

        // Populate the list:
        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.TRIANGLE_ACTIVITY) {

            // Exactly one of these mode branches runs for a known pyramid_mode. Each sets the
            // title and fills the adapter. The max and cycle branches hide the size controls,
            // because their lists hold a single set.
            appTitleBar.setText(thisExercise.getName().toUpperCase());

            populateSetList(savedInstanceState);

            Globals.getInstance().showTapOrLongPressLayout(mContext, helpTextView);

        }

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.w_ACTIVITY) {

            appTitleBar.setText(thisExercise.getName().toUpperCase());

            populateWSetList(savedInstanceState);

            Globals.getInstance().showTapOrLongPressLayout(mContext, helpTextView);

        }

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.MAX_ACTIVITY) {

            appTitleBar.setText(thisExercise.getName().toUpperCase());

            plusMinusButtonLayout.setVisibility(View.GONE);
            configureLinearLayout.setVisibility(View.GONE);

            populateMaxSetList(savedInstanceState);

            // With no max history there is nothing to tap-confirm yet, so only the long-press tip
            // is shown; once history exists, the tap-or-long-press tip is shown instead.
            if (thisExercise.getMaxHistory().isEmpty()) {

                Globals.getInstance().showLongPressLayout(mContext, helpTextView);

            }else {

                Globals.getInstance().showTapOrLongPressLayout(mContext, helpTextView);

            }

        }

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

            activityLayout.startAnimation(slide_in_from_right);

            activityLayout.setVisibility(View.VISIBLE);

            appTitleBar.setText(thisExercise.getName().toUpperCase());

            plusMinusButtonLayout.setVisibility(View.GONE);
            configureLinearLayout.setVisibility(View.GONE);

            subMenuLinearLayout.setVisibility(View.GONE);

            loadCycleSuggestionView();

            populateCycleSetList(savedInstanceState);

            // Cycle tips go to the footer. With no cycle history, the long-press layout is used,
            // and its text depends on one_more_rep_on.
            if (!thisExercise.getCycleHistory().isEmpty()) {

                String instructions = getString(R.string.tap_or_long_press_tip_cycles);

                Globals.getInstance().showTapOrLongPressLayout(mContext, helpTextViewFooter, instructions);

            } else {

                String instructions;

                if (getIntent().getBooleanExtra("one_more_rep_on", false)) {

                    instructions = getString(R.string.long_press_tip_cycles);

                } else {

                    instructions = getString(R.string.tap_or_long_press_tip_cycles);

                }

                Globals.getInstance().showLongPressLayout(mContext, helpTextViewFooter, instructions);

            }

        }

        Log.d(TAG, "Load suggestion OK");

        Log.d(TAG, "Set list populated");

        // Show the view:
        activityLayout.setVisibility(View.VISIBLE);

        Log.d(TAG, "Notification and Alarm systems setup");

        Log.d(TAG, "Action bar buttons set up");

        // Plus and minus only change the ladder size, so they are wired up only for the two ladder
        // modes.
        if (getIntent().getIntExtra("pyramid_mode", 0) != Globals.MAX_ACTIVITY
                && getIntent().getIntExtra("pyramid_mode", 0) != Globals.IN_CYCLE_ACTIVITY) {

            /** Set the listener for when plus button is pressed */
            plus.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    increment();

                }

            });

            // A long press turns on auto-repeat. RepetetiveUpdater then steps every REPEAT_DELAY
            // ms until an ACTION_UP clears the flag.
            plus.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    autoIncrement = true;
                    runnable = new RepetetiveUpdater();
                    repeatUpdateHandler.post(runnable);
                    return false;
                }
            });

            // Returning false lets the button's normal click and long-click handling still see the
            // touch events.
            plus.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP &&
                            autoIncrement) {

                        autoIncrement = false;

                    }
                    return false; // let click listener still listen for the click
                }
            });

            /** Set the listener for when the minus button is pressed */
            minus.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    decrement();

                }

            });

            minus.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    autoDecrement = true;
                    runnable = new RepetetiveUpdater();
                    repeatUpdateHandler.post(runnable);
                    return false;
                }
            });

            minus.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP &&
                            autoDecrement) {

                        autoDecrement = false;

                    }
                    return false; // let click listener still listen for the click
                }
            });

        }

        Log.d(TAG, "Set list header OK");

        // Default view is set1:
        setToEdit = (Set) mAdapter.getItem(0);

        // Tapping the rest overlay ends the countdown early and cancels its alarm.
        restTimerHoveringLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                stopRestTimer();

            }
        });

        // A long press edits the rest setting. Cycle mode edits the routine's total rest time; the
        // other modes edit the per-rep rest ratio. The trailing 2 equals
        // SET_REP_REST_RATIO_REQUEST, which onFinishTimePickerDialog checks before acting.
        restTimerHoveringLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                TimePickerDialogFragment timePickerFragment;
                if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

                    long input_time_millis = thisRoutine.getcycleRestTime();
                    int time_increment = 1;
                    int time_rate = 10;
                    int rest_rep_ratio_requets = 2;

                    timePickerFragment = TimePickerDialogFragment.newInstance(input_time_millis, time_increment, time_rate, rest_rep_ratio_requets);

                } else {

                    timePickerFragment = TimePickerDialogFragment.newInstance(thisExercise.getRestRepRatio(), 1, 10, 2);

                }

                timePickerFragment.show(getSupportFragmentManager(), "tag?");

                return true;
            }
        });

        Log.d(TAG, "Rest timer onClick and onLongClick OK");

        // Any ACTION_UP inside the list also clears both auto-repeat flags. The listener returns
        // false, so item clicks still reach the list.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP &&
                        autoDecrement) {

                    autoDecrement = false;

                }

                if (event.getAction() == MotionEvent.ACTION_UP &&
                        autoIncrement) {

                    autoIncrement = false;

                }

                return false; // let click listener still listen for the click
            }
        });

        // A tap marks a set done and may start rest. Sets still flagged as first-time or
        // different-set-count need a rep count from a long press first, so a tap on them only
        // shows the long-press dialog. Example: a tap on list position 3 edits adapter index 2.
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                Log.d(TAG, "listView OnItemClickListener");

                // Touched a header or footer:
                if (position == 0 ) {
                    // Do nothing:
                    return;
                }

                // Prevent item editing while the rest interval is on:
                if (!restTimerRunning) {

                    // Assign item to set to edit and the OnFinish listener
                    setToEdit = (Set) mAdapter.getItem(position - 1);
                    positionClicked = position - 1;

                    // Start the timer if you haven't already
                    // or stop the current one
                    if (setToEdit.isFirstTime() || setToEdit.isDifferentNumberofSets()) {

                        Globals.getInstance().showLongPressDialog(mContext, true);

                    } else {

                        // The first successful tap records that the tap tip has been seen. Nothing
                        // else in the tap path depends on this preference.
                        if (!settings.getBoolean("seen_tap_or_long_press_dialog", false)) {

                            settingsEditor.putBoolean("seen_tap_or_long_press_dialog", true);
                            settingsEditor.commit();
                            
                        }

                        // changeOk is followed by a refresh so the row redraws. Rest handling then
                        // splits: cycle mode starts rest only when the routine's rest time is
                        // positive, and otherwise shows the done or next button straight away.
                        setToEdit.changeOk();
                        mAdapter.notifyDataSetChanged();

                        if (getIntent().getIntExtra("pyramid_mode", 0) != Globals.IN_CYCLE_ACTIVITY) {

                            controlRestTimer();
                            setButtons();

                        } else {

                            if (thisRoutine.getcycleRestTime() > 0) {

                                controlRestTimer();

                            } else {

                                if (getIntent().getBooleanExtra("not_last_exercise", false)) {

                                    doneButton.setImageResource(R.drawable.arrow_next_64);

                                }

                                doneButton.startAnimation(slide_up_from_button);

                                doneButton.setVisibility(View.VISIBLE);
                            }

                        }

                    }

                }

            }

        });

        // A long press always returns true, which consumes it, so a long press never also counts
        // as a tap on the set.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                Log.d(TAG, "listView OnItemLongClickListener");

                // Touched a header or footer:
                if (position == 0) {
                    // Do nothing:
                    return true;
                }

                // Prevent item editing while the rest interval is on:
                if (!restTimerRunning) {

                    if (!settings.getBoolean("seen_long_press_dialog", false)) {

                        settingsEditor.putBoolean("seen_long_press_dialog", true);
                        settingsEditor.commit();

                    }

                    // Assign item to set to edit and the OnFinish listener
                    setToEdit = (Set) mAdapter.getItem(position - 1);
                    positionClicked = position - 1;

                    // Opens the rep picker seeded with the set's current reps. The chosen value
                    // returns through onFinishNumberPickerDialog tagged SET_REPS_REQUEST.
                    GetNumberDialogWithPicker newFragment = GetNumberDialogWithPicker.newInstance(
                            "Reps",
                            setToEdit.getReps(),
                            10000,
                            -1,
                            10,
                            SET_REPS_REQUEST);

                    newFragment.show(getSupportFragmentManager(), "tag?");
                }

                return true;

            }

        });

        Log.d(TAG, "ListView onItemClick and onItemLongClick OK");

        // Done button:
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is saved until every set has a rep count and is marked done; allSetsOk
                // shows the reason as a toast.
                if (!allSetsOk()) {
                    // Toast is shown when not allSetsOk()

                    return;
                }

                // Ending the session stops the countdown and cancels its pending alarm, so no
                // rest-finished broadcast arrives after leaving.
                if (mChronometer != null) {
                    mChronometer.stop();
                }

                restTimerRunning = false;
                mAlarmManager.cancel(mNotificationReceiverPendingIntent);

                PRHistoryItem pri = new PRHistoryItem();

                // Cycle mode only reports the reps of its single set to the caller through the
                // results file. No history item is built in this branch.
                if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

                    resultsEditor.putInt("reps", mAdapter.getMItems().get(0).getReps());

                    resultsEditor.putInt("fake_result_code", RESULT_OK);
                    resultsEditor.commit();

                    setResult(RESULT_OK);

                    new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();

                } else {

                    // boolean_mismatch stays 1 only if every performed set meets its suggested
                    // count. The two totals feed the miss difference and the progress percentage.
                    int boolean_mismatch = 1;
                    int perfomed_total_reps = 0;
                    int suggested_total_reps = 0;

                    // Each set is compared with a freshly built suggested ladder for the size in
                    // the label. Example for size 3, suggested 1,2,3,2,1 (9 reps): doing 1,2,2,2,1
                    // totals 8, giving difference 1, "missed by 1 rep" and progress 8*100/9 = 88
                    // by integer division. Doing 1,2,2,3,2 totals 10, giving difference -1,
                    // progress 0 and "not completed correctly".
                    if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.TRIANGLE_ACTIVITY) {

                        for (int i = 0; i < mAdapter.getMItems().size(); i++) {

                            if (mAdapter.getMItems().get(i).getReps()
                                    < getSetArray(Integer.parseInt(t.getText().toString().substring(1))).get(i).getReps()) {
                                boolean_mismatch = 0;
                            }

                            suggested_total_reps = suggested_total_reps + getSetArray(Integer.parseInt(t.getText().toString().substring(1))).get(i).getReps();

                            // Count total reps performed
                            perfomed_total_reps = perfomed_total_reps + mAdapter.getMItems().get(i).getReps();

                        }

                        if (boolean_mismatch != 0) {

                            pri = new PRHistoryItem(Integer.parseInt(t.getText().toString().substring(1)));
                            pri.setCompleted(true);
                            pri.setProgress(100);
                            pri.setLastAttemptString(getString(R.string.t) + pri.getRecord() + getString(R.string._sucessfully_completed_));

                        } else {

                            pri = new PRHistoryItem(Integer.parseInt(t.getText().toString().substring(1)));
                            pri.setCompleted(false);

                            int difference = suggested_total_reps - perfomed_total_reps;
                            pri.setDifference(difference);

                            if (difference < 0) {

                                pri.setProgress(0);
                                pri.setLastAttemptString(getString(R.string.t) + pri.getRecord() + getString(R.string._not_completed_correctly_));

                            } else {

                                // A difference of exactly 1 takes the singular rep string; any
                                // other positive difference takes the plural.
                                if (difference != 1) {

                                    pri.setLastAttemptString(getString(R.string.t) + pri.getRecord() + getString(R.string._missed_by_)
                                            + pri.getDifference() + getString(R.string._reps) + ".");

                                } else {

                                    pri.setLastAttemptString(getString(R.string.t) + pri.getRecord() + getString(R.string._missed_by_)
                                            + pri.getDifference() + getString(R.string._rep) + ".");

                                }

                                pri.setProgress(perfomed_total_reps * 100 / suggested_total_reps);

                            }

                        }

                        // The item goes into this exercise's triangle history. With a serialized
                        // exercise, the Globals exercise with the same id receives the same item
                        // as well.
                        thisExercise.addToTriangleHistory(pri);

                        if (useSerializedExtra) {

                            for (Exercise e : Globals.getInstance().getExercisesArrayList()) {

                                if (e.getId() == thisExercise.getId()) {

                                    e.addToTriangleHistory(pri);

                                    Log.i(TAG, "saved to general history");

                                }

                            }

                        }

                    }

                    // Same scoring as the triangle branch, but against the four-leg ladder.
                    // Example for size 2, suggested 2,1,2,1,2 (8 reps): doing 2,1,1,1,2 totals 7,
                    // giving difference 1 and progress 7*100/8 = 87.
                    if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.w_ACTIVITY) {

                        for (int i = 0; i < mAdapter.getMItems().size(); i++) {

                            if (mAdapter.getMItems().get(i).getReps()
                                    < getWSetArray(Integer.parseInt(t.getText().toString().substring(1))).get(i).getReps()) {
                                boolean_mismatch = 0;
                            }

                            suggested_total_reps = suggested_total_reps + getWSetArray(Integer.parseInt(t.getText().toString().substring(1))).get(i).getReps();

                            // Count total reps performed
                            perfomed_total_reps = perfomed_total_reps + mAdapter.getMItems().get(i).getReps();

                        }

                        if (boolean_mismatch != 0) {

                            pri = new PRHistoryItem(Integer.parseInt(t.getText().toString().substring(1)));
                            pri.setCompleted(true);
                            pri.setProgress(100);
                            pri.setLastAttemptString(getString(R.string.w) + pri.getRecord() + getString(R.string._sucessfully_completed_));

                        } else {

                            pri = new PRHistoryItem(Integer.parseInt(t.getText().toString().substring(1)));
                            pri.setCompleted(false);

                            int difference = suggested_total_reps - perfomed_total_reps;
                            pri.setDifference(difference);

                            if (difference < 0) {

                                pri.setProgress(0);
                                pri.setLastAttemptString(getString(R.string.w) + pri.getRecord() + getString(R.string._not_completed_correctly_));

                            } else {

                                if (difference != 1) {

                                    pri.setLastAttemptString(getString(R.string.w) + pri.getRecord() + getString(R.string._missed_by_)
                                            + pri.getDifference() + getString(R.string._reps) + ".");

                                } else {

                                    pri.setLastAttemptString(getString(R.string.w) + pri.getRecord() + getString(R.string._missed_by_)
                                            + pri.getDifference() + getString(R.string._rep) + ".");

                                }

                                pri.setProgress(perfomed_total_reps * 100 / suggested_total_reps);

                            }

                        }

                        // Stored in the W history, mirrored to the Globals exercise with the same
                        // id when useSerializedExtra is set.
                        thisExercise.addToWHistory(pri);

                        if (useSerializedExtra) {

                            for (Exercise e : Globals.getInstance().getExercisesArrayList()) {

                                if (e.getId() == thisExercise.getId()) {

                                    e.addToWHistory(pri);

                                    Log.i(TAG, "saved to general history");

                                }

                            }

                        }

                    }

                    // Max mode uses the single set's reps as the record, with no suggested
                    // comparison, and marks progress as 100.
                    if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.MAX_ACTIVITY) {

                        pri = new PRHistoryItem(mAdapter.getMItems().get(0).getReps());
                        thisExercise.addToMaxHistory(pri);

                        if (useSerializedExtra) {

                            for (Exercise e : Globals.getInstance().getExercisesArrayList()) {

                                if (e.getId() == thisExercise.getId()) {

                                    e.addToMaxHistory(pri);

                                    Log.i(TAG, "saved to general history");

                                }

                            }

                        }

                        pri.setProgress(100);

                    }

                    pri.setCurrentDate();

                    // Hands the updated exercise back through a file-based extra and writes the
                    // result keys the caller reads. The activity finishes only when SaveListsTask
                    // reports back through onFinishSaveListsTask.
                    Globals.getInstance().fakeDataPutExtra(TriangleActivity.this, "exercise_from_activity_name", thisExercise);

                    resultsEditor.putInt("step_position", getIntent().getIntExtra("step_position", 66));
                    resultsEditor.putInt("fake_result_code", RESULT_OK);
                    resultsEditor.commit();

                    setResult(RESULT_OK);

                    new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();

                }

            }
        });

        Log.d(TAG, "Done button OK");

        // Single-set modes drop the list dividers.
        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.MAX_ACTIVITY
                || getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {
            listView.setDividerHeight(0);
        }

        // Set the adapter
        listView.setAdapter(mAdapter);

        Log.i(TAG, "Leaving onCreate");

    }

    @Override
    public void onStart() {

        super.onStart();
        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    /**
     * Android delivers onActivityResult before onResume, so a child's fake_result_code has already
     * been read by the time every key in the results file is cleared here, the kill flag included.
     */
    @Override
    protected void onResume() {

        Log.d(TAG, "Entered onResume");
        super.onResume();

        // Clear shared preferences list
        resultsEditor.clear();

        // Clear sharedPreferences:
        resultsEditor.commit();

        Log.d(TAG, "results sharedPreferences was reset");

        // Suggestion text is rebuilt on every resume. Because fakeOnActivityResult runs first, the
        // text reads the exercise object a child screen handed back.
        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.TRIANGLE_ACTIVITY) {

            loadSuggestionView();
        }

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.w_ACTIVITY) {

            loadWSuggestionView();
        }

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.MAX_ACTIVITY) {

            loadMaxSuggestionView();
        }

        Log.d(TAG, "Load suggestion OK");

        // Coming back to the foreground removes any rest notification shown while paused. The
        // countdown itself keeps running.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(REST_NOTIFICATION_ID);
        }

        // The tick listener reads this flag to decide whether a rest-finished notification is
        // needed.
        Globals.getInstance().setActivityInForeground(true);

        Log.i(TAG, "Leaving onResume");
    }

    @Override
    protected void onPause() {

        Log.d(TAG, "Entered onPause");

        // Snapshot of whether a child screen is open, taken before the pause. onActivityResult
        // relies on it.
        waitingForResults = (fakeRequestCode != 66);

        int result = activityResults.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);
        Log.d(TAG, "waitingForResutls: " + waitingForResults);

        // While rest is running and the screen leaves, a notification keeps the rest interval
        // visible.
        if (mNotificationManager != null && restTimerRunning) {

            showRestIntervalNotification();

        }

        Globals.getInstance().setActivityInForeground(false);
        super.onPause();

        Log.i(TAG, "Leaving onPause");
    }

    @Override
    protected void onDestroy() {

        // Stops the auto-repeat loop, the notification, the countdown and the alarm, so no repeat
        // step, notification or rest alarm from this instance remains.
        Log.d(TAG, "Entered onDestory");

        repeatUpdateHandler.removeCallbacksAndMessages(null);

        if (mNotificationManager != null) {

            mNotificationManager.cancel(REST_NOTIFICATION_ID);

        }

        if (mChronometer != null) {

            mChronometer.stop();
            restTimerRunning = false;
            mAlarmManager.cancel(mNotificationReceiverPendingIntent);

        }

        super.onDestroy();

        Log.d(TAG, "onDestory completed");

    }

    @Override
    public void onBackPressed() {

        // Quitting needs two presses within TIME_INTERVAL. Example: a press at 10000 ms only
        // toasts; a second one at 11500 passes 10000+2000 > 11500 and quits; one at 12500 toasts
        // again and restarts the window.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {

            Globals.getInstance().setActivityInForeground(false);

            quitExercise();

        } else {

            Toast.makeText(getApplicationContext(), R.string.press_again_to_quit, Toast.LENGTH_SHORT).show();

        }

        mBackPressed = System.currentTimeMillis();

    }

    /**
     * Quitting still saves. The exercise goes back through the file-based extra, RESULT_CANCELED
     * goes into the results file, and SaveListsTask finishes the activity when it is done.
     */
    private void quitExercise() {

        Globals.getInstance().fakeDataPutExtra(TriangleActivity.this, "exercise_from_activity_name", thisExercise);

        resultsEditor.putInt("step_position", getIntent().getIntExtra("step_position", 66));
        resultsEditor.putInt("fake_result_code", RESULT_CANCELED);
        resultsEditor.commit();

        setResult(RESULT_CANCELED);

        new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_configuration_)).execute();

    }

    /**
     * With no triangle history, a help link explains the mode. Otherwise, the best record and a
     * one-line summary of the last attempt are shown.
     */
    private void loadSuggestionView() {

        cycleLabelTextView.setVisibility(View.GONE);

        if (thisExercise.getTriangleHistory().isEmpty()) {

            bestTextView.setText(R.string.no_triangle_history_for_this_exercise_);
            noHistoryHelpLink.setText(R.string.what_s_a_triangle_);

            noHistoryHelpLink.setVisibility(View.VISIBLE);

            noHistoryHelpLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(TriangleActivity.this, HelpActivity.class);
                    intent.putExtra("help_mode", Globals.TRIANGLE_HELP);
                    startActivity(intent);

                }
            });

        } else {

            noHistoryHelpLink.setVisibility(View.GONE);

            String last_attempt_string = "";
            last_attempt_string = getString(R.string.last_attempt_);

            // The last-attempt text is built with the same completed, negative, one and many cases
            // as the done button, so the summary matches what was saved.
            PRHistoryItem last_triangle = thisExercise.getLastTriangle();

            if (last_triangle.isCompleted()) {

                last_attempt_string = last_attempt_string + getString(R.string.t) + last_triangle.getRecord() + getString(R.string._sucessfully_completed_);

            } else {

                if (last_triangle.getDifference() < 0) {

                    last_attempt_string = last_attempt_string + getString(R.string.t) + last_triangle.getRecord() + getString(R.string._not_completed_correctly_);

                } else {

                    if (last_triangle.getDifference() != 1) {

                        last_attempt_string = last_attempt_string + getString(R.string.t) + last_triangle.getRecord() + getString(R.string._missed_by_)
                                + last_triangle.getDifference() + getString(R.string._reps);

                    } else {

                        last_attempt_string = last_attempt_string + getString(R.string.t) + last_triangle.getRecord() + getString(R.string._missed_by_)
                                + last_triangle.getDifference() + getString(R.string._rep);

                    }

                }

            }

            String triangle_pr_string = "";
            triangle_pr_string = getString(R.string.your_best_t) + thisExercise.getTrianglePR() + "\n" + last_attempt_string;

            bestTextView.setText(triangle_pr_string);

        }

    }

    /**
     * Mirrors loadSuggestionView for the W history, PR and help page.
     */
    private void loadWSuggestionView() {

        cycleLabelTextView.setVisibility(View.GONE);

        if (thisExercise.getwHistory().isEmpty()) {

            bestTextView.setText(R.string.no_w_history_for_this_exercise_);
            noHistoryHelpLink.setText(R.string.what_s_a_w_);

            noHistoryHelpLink.setVisibility(View.VISIBLE);

            noHistoryHelpLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(TriangleActivity.this, HelpActivity.class);
                    intent.putExtra("help_mode", Globals.W_HELP);
                    startActivity(intent);

                }
            });

        } else {

            noHistoryHelpLink.setVisibility(View.GONE);

            String last_attempt_string = "";
            last_attempt_string = getString(R.string.last_attempt_);

            PRHistoryItem last_w = thisExercise.getLastW();

            if (last_w.isCompleted()) {

                last_attempt_string = last_attempt_string + getString(R.string.w) + last_w.getRecord() + getString(R.string._sucessfully_completed_);

            } else {

                if (last_w.getDifference() < 0) {

                    last_attempt_string = last_attempt_string + getString(R.string.w) + last_w.getRecord() + getString(R.string._not_completed_correctly_);

                } else {

                    if (last_w.getDifference() != 1) {

                        last_attempt_string = last_attempt_string + getString(R.string.w) + last_w.getRecord() + getString(R.string._missed_by_)
                                + last_w.getDifference() + getString(R.string._reps);

                    } else {

                        last_attempt_string = last_attempt_string + getString(R.string.w) + last_w.getRecord() + getString(R.string._missed_by_)
                                + last_w.getDifference() + getString(R.string._rep);

                    }

                }

            }

            String w_pr_string = "";
            w_pr_string = getString(R.string.your_best_w) + thisExercise.getwPR() + "\n" + last_attempt_string;

            bestTextView.setText(w_pr_string);

        }

    }

    /**
     * PR and last attempt take the singular rep string only for exactly 1. With empty history, the
     * all-out-set instructions replace both.
     */
    private void loadMaxSuggestionView() {

        noHistoryHelpLink.setVisibility(View.GONE);

        String no_max = "";

        if (thisExercise.getMaxPR() != 1) {

            no_max = thisExercise.getMaxPR() + getString(R.string._reps);

        } else {

            no_max = thisExercise.getMaxPR() + getString(R.string._rep);

        }

        String last_max_text = "";

        if (thisExercise.getLastMax().getRecord() != 1) {

            last_max_text = thisExercise.getLastMax().getRecord() + getString(R.string._reps);

        } else {

            last_max_text = thisExercise.getLastMax().getRecord() + getString(R.string._rep);

        }

        String pr_string = "";

        if (thisExercise.getMaxHistory().isEmpty()) {

            pr_string = getString(R.string.one_all_out_set_) + "\n" + getString(R.string.do_as_many_reps_as_you_can_in_one_set_);

        } else {

            pr_string = getString(R.string.your_pr_) + no_max + "\n" + getString(R.string.your_last_attempt_) + last_max_text + "\n"
                    + getString(R.string.your_goal_);

        }

        bestTextView.setText(pr_string);

    }

    /**
     * The goal says "as many reps as you can" only for a first cycle with one_more_rep_on.
     * Whenever history exists, the cycle list is sorted in place by WorkoutDateComparator before
     * its first entry is read. The label text comes from the cycle_text extra.
     */
    private void loadCycleSuggestionView() {

        cycleLabelTextView.setVisibility(View.VISIBLE);

        noHistoryHelpLink.setVisibility(View.GONE);

        String goal_string = "";

        if (getIntent().getBooleanExtra("one_more_rep_on", false)) {

            if (thisExercise.getCycleHistory().isEmpty()) {

                goal_string = goal_string + getString(R.string.do_as_many_reps_as_you_can);

            } else {

                Collections.sort(thisExercise.getCycleHistory(), Workout.WorkoutDateComparator);

                Workout last_cycle = thisExercise.getCycleHistory().get(0);

                goal_string = goal_string + getString(R.string.your_goal_for_this_cycle_);

            }

        } else {

            if (thisExercise.getCycleHistory().isEmpty()) {

                goal_string = goal_string + getString(R.string.your_goal_for_this_cycle_);

            } else {

                Collections.sort(thisExercise.getCycleHistory(), Workout.WorkoutDateComparator);

                Workout last_cycle = thisExercise.getCycleHistory().get(0);

                goal_string = goal_string + getString(R.string.your_goal_for_this_cycle_);

            }

        }

        bestTextView.setText(goal_string);
        bestTextView.setGravity(Gravity.CENTER);

        cycleLabelTextView.setText(getIntent().getStringExtra("cycle_text"));
        cycleLabelTextView.setVisibility(View.VISIBLE);

    }

    /**
     * Restored state wins over the programmed size, so a recreated screen keeps edited reps and
     * marks. Otherwise the ladder is rebuilt from getProgrammedTriangle. setButtons then shows or
     * hides the done button to match.
     */
    private void populateSetList(Bundle savedInstanceState) {

        triangle = thisExercise.getProgrammedTriangle();
        t.setText(getString(R.string.t) + String.valueOf(triangle));

        if (savedInstanceState != null) {

            mAdapter.getMItems().clear();

            for (Set s : (ArrayList<Set>) savedInstanceState.getSerializable(SET_LIST_STATE)) {

                mAdapter.getMItems().add(s);

            }

        } else {

            makeArrays(triangle);

        }

        setButtons();

    }

    /**
     * Same flow as populateSetList, using the programmed W size and makeWArrays.
     */
    private void populateWSetList(Bundle savedInstanceState) {

        triangle = thisExercise.getProgrammedW();
        t.setText(getString(R.string.w) + String.valueOf(triangle));

        if (savedInstanceState != null) {

            mAdapter.getMItems().clear();

            for (Set s : (ArrayList<Set>) savedInstanceState.getSerializable(SET_LIST_STATE)) {

                mAdapter.getMItems().add(s);

            }

        } else {

            makeWArrays(triangle);

        }

        setButtons();

    }

    /**
     * Always leaves exactly one set unless a saved list says otherwise. Example: a max PR of 12
     * suggests one set of 13, while empty history gives a zero-rep set built with the flag
     * constructor.
     */
    private void populateMaxSetList(Bundle savedInstanceState) {

        Log.d(TAG, "Entered populateMaxSetList");

        mAdapter.getMItems().clear();

        if (savedInstanceState != null) {

            for (Set s : (ArrayList<Set>) savedInstanceState.getSerializable(SET_LIST_STATE)) {

                mAdapter.getMItems().add(s);

            }

        } else { // See if there is records history and

            // suggest one rep more:

            if (thisExercise.getMaxHistory().isEmpty()) {

                mAdapter.getMItems().add(new Set(0, true));

            } else {

                mAdapter.getMItems().add(new Set((int) thisExercise.getMaxPR() + 1));

            }

        }

        setButtons();

    }

    /**
     * Holds one in-cycle set. With one_more_rep_on and history present, its reps and
     * different-sets flag come from the caller's extras. Without one_more_rep_on, the fixed
     * reps_per_cycle extra is used.
     */
    private void populateCycleSetList(Bundle savedInstanceState) {

        mAdapter.getMItems().clear();

        if (savedInstanceState != null) {

            for (Set s : (ArrayList<Set>) savedInstanceState.getSerializable(SET_LIST_STATE)) {

                mAdapter.getMItems().add(s);

            }

        } else {

            if (getIntent().getBooleanExtra("one_more_rep_on", false)) {

                if (thisExercise.getCycleHistory().isEmpty()) {

                    Set set = new Set(0, true);
                    set.setInCycle(true);
                    mAdapter.getMItems().add(set);

                } else {

                    int reps = getIntent().getIntExtra("reps", 0);
                    boolean first_time = getIntent().getBooleanExtra("set_first_time", false);
                    boolean different_sets = getIntent().getBooleanExtra("set_different_sets", false);

                    Set set = new Set(reps, false, different_sets);
                    set.setInCycle(true);

                    mAdapter.getMItems().add(set);

                }

            } else {

                int reps_per_cycle = getIntent().getIntExtra("reps_per_cycle", 0);

                Set set = new Set(reps_per_cycle);
                set.setInCycle(true);
                mAdapter.getMItems().add(set);

            }

        }

    }

    /**
     * Called after a set is marked. Tapping the set that started the running timer stops it.
     * Otherwise a marked set starts rest, except that in non-cycle modes the last set stops rest
     * instead: in a 5-set list, tapping index 4 ends rest. In cycle mode, rest runs only when
     * another exercise follows.
     */
    private void controlRestTimer() {

        // Tapped over an already started rest timer:

        if (timerStartedBy == positionClicked && restTimerRunning) {

            stopRestTimer();

            // Reset timerStartedBy:
            timerStartedBy = -1;
            // Start a new timer:

        } else if (setToEdit.getOk()) {

            if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

                if (getIntent().getBooleanExtra("not_last_exercise", false)) {

                    startRestTimer();

                } else {

                    setButtons();

                }

            } else {

                if (mChronometer != null) {

                    mChronometer.stop();

                }

                if (positionClicked != mAdapter.getCount() - 1) { // Don't start the rest timer after the last set

                    startRestTimer();

                    timerStartedBy = positionClicked;

                } else { // if you've reach the last position (completed a set)

                    stopRestTimer();

                }

            }

        }

    }

    /**
     * Hides the overlay and cancels the alarm. In cycle mode it also slides in the done or next
     * button, since ending rest is what unlocks moving on.
     */
    private void stopRestTimer() {

        if (mChronometer != null) {
            mChronometer.stop();
        }

        restTimerRunning = false;

        restTimerHoveringLayout.setVisibility(View.GONE);

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

            if (getIntent().getBooleanExtra("not_last_exercise", false)) {

                doneButton.setImageResource(R.drawable.arrow_next_64);

            }

            doneButton.startAnimation(slide_up_from_button);

            doneButton.setVisibility(View.VISIBLE);

        }

        mAlarmManager.cancel(mNotificationReceiverPendingIntent);

    }

    /**
     * Non-cycle rest scales with the set: reps times the per-rep ratio, so 5 reps at 3000 ms gives
     * 15000 ms, shown as 00:15, with the ratio shown as 00:03 per rep. Cycle rest uses the
     * routine's fixed time. A zero result shows nothing and leaves restTimerRunning unchanged.
     */
    private void startRestTimer() {

        long millisInFuture = 0;

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

            millisInFuture = thisRoutine.getcycleRestTime();

            restTimerInstrucionView.setTextSize(18);
            restTimerInstrucionView.setText(getIntent().getStringExtra("cycle_button_text"));

        } else {

            restTimerInstrucionView.setText(
                    String.format("%02d:%02d",
                            thisExercise.getRestRepRatio() / 60000,
                            (thisExercise.getRestRepRatio() % 60000) / 1000) + getString(R.string._rep_long_press_to_change_));

            millisInFuture = setToEdit.getReps() * thisExercise.getRestRepRatio();

        }

        if (millisInFuture > 0) {

            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));

            restTimerHoveringLayout.startAnimation(slide_up_from_button);

            // Show the timer:
            restTimerHoveringLayout.setVisibility(View.VISIBLE);

            resizeRestLayout();

            startRestChronometer(millisInFuture);
            restTimerRunning = true;

            // The alarm uses wall-clock RTC_WAKEUP time, while the on-screen countdown uses
            // elapsedRealtime. Both are derived from the same millisInFuture.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millisInFuture, mNotificationReceiverPendingIntent);

        }

    }

    /**
     * Used when restoring after recreation. It resumes with the remaining time, can skip the slide
     * animation, and cancels any earlier alarm before scheduling the new one.
     */
    private void startRestTimer(long millisInFuture, boolean show_animation) {

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

            restTimerInstrucionView.setTextSize(18);
            restTimerInstrucionView.setText(getIntent().getStringExtra("cycle_button_text"));

        } else {

            restTimerInstrucionView.setText(
                    String.format("%02d:%02d",
                            thisExercise.getRestRepRatio() / 60000,
                            (thisExercise.getRestRepRatio() % 60000) / 1000) + getString(R.string._rep_long_press_to_change_));

        }

        if (millisInFuture > 0) {

            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));

            if (show_animation) {
                restTimerHoveringLayout.startAnimation(slide_up_from_button);
            }

            // Show the timer:
            restTimerHoveringLayout.setVisibility(View.VISIBLE);

            resizeRestLayout();

            // Start the timer:
            startRestChronometer(millisInFuture);

            restTimerRunning = true;

            if (mAlarmManager != null && mNotificationReceiverPendingIntent != null) {

                mAlarmManager.cancel(mNotificationReceiverPendingIntent);

            }

            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millisInFuture, mNotificationReceiverPendingIntent);

        }

    }

    /**
     * The chronometer base is set in the future, and each tick computes the remaining time as base
     * minus now. Example: 30000 ms in, 10 s later shows 00:20; 65000 ms shows 01:05. Once the
     * value goes negative, the display is fixed at 00:00, the finished background is shown, a
     * notification appears if the app is in the background, and the chronometer stops.
     */
    private void startRestChronometer(long millisInFuture) {

        Log.d(TAG, "Entered startRestChronometer");

        mChronometer.stop();

        mChronometer.setBase(SystemClock.elapsedRealtime() + millisInFuture);

        mChronometer.setOnChronometerTickListener(new OnChronometerTickListener() {

            @Override
            public void onChronometerTick(Chronometer arg0) {

                timeLeftinMillis = (SystemClock.elapsedRealtime() - arg0.getBase()) * -1;

                Log.d(TAG, "millisUntilFinished: " + timeLeftinMillis);

                if (timeLeftinMillis < 0) {

                    restTimerView.setText("00:00");
                    restTimerRunning = false;
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));

                    if (!Globals.getInstance().isActivityInForeground()) {
                        showRestIntervalFinishedNotification();
                    }

                    if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

                        if (getIntent().getBooleanExtra("not_last_exercise", false)) {

                            doneButton.setImageResource(R.drawable.arrow_next_64);

                        }

                        doneButton.startAnimation(slide_up_from_button);

                        doneButton.setVisibility(View.VISIBLE);

                    }

                    arg0.stop();

                } else {

                    restTimerView.setText(String.format("%02d:%02d",
                            timeLeftinMillis / 60000, (timeLeftinMillis % 60000) / 1000));
                }

            }

        });

        mChronometer.start();

    }

    /**
     * Builds a CountDownTimer one second longer than the rest, and displays the remaining time
     * minus that second. Example: 30000 ms runs as 31000, so the first tick shows 00:30. When
     * whole seconds left reach 1, it shows 00:00 and applies the finished state.
     */
    private CountDownTimer createsCountDownTimer(long millisInFuture) {

        // One extra second so the final tick shows 00:00
        return new CountDownTimer(millisInFuture + 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                timeLeftinMillis = millisUntilFinished;

                restTimerView.setText(String.format("%02d:%02d",
                        (millisUntilFinished - 1000) / 60000, ((millisUntilFinished - 1000) % 60000) / 1000));

                if ((timeLeftinMillis % 60000) < 1000) {

                    Globals.getInstance().isActivityInForeground();

                }

                if (millisUntilFinished / 1000 == 1) { // Almost done?

                    restTimerView.setText("00:00");

                    restTimerRunning = false;
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));

                    if (!Globals.getInstance().isActivityInForeground()) { // if app is in the
                        // background
                        showRestIntervalFinishedNotification();
                    }

                    if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

                        if (getIntent().getBooleanExtra("not_last_exercise", false)) {

                            doneButton.setImageResource(R.drawable.arrow_next_64);

                        }

                        doneButton.startAnimation(slide_up_from_button);

                        doneButton.setVisibility(View.VISIBLE);

                    }

                }

            }

            @Override
            public void onFinish() {

            }

        };
    }

    /**
     * Fills the adapter with a ladder of 2n-1 sets climbing to n and back down. Example: 3 gives
     * 1,2,3,2,1; 0 gives an empty list. It also stores n as the exercise's programmed size.
     */
    public void makeArrays(int reps) {

        Log.d(TAG, "Entered makeArrays");

        mAdapter.getMItems().clear();

        for (int i = 0; i < reps; i++) {

            mAdapter.getMItems().add(new Set(i + 1));

        }

        for (int i = reps - 1; i > 0; i--) {

            mAdapter.getMItems().add(new Set(i));

        }

        thisExercise.setProgrammedTriangle(reps);

        mAdapter.notifyChange();

    }

    /**
     * Builds the same ladder as makeArrays without touching the adapter or the exercise. The done
     * button uses it as the suggested counts.
     */
    public ArrayList<Set> getSetArray(int reps) {

        ArrayList<Set> setArray = new ArrayList<Set>();

        for (int i = 0; i < reps; i++) {

            setArray.add(new Set(i + 1));

        }

        for (int i = reps - 1; i > 0; i--) {

            setArray.add(new Set(i));

        }

        return setArray;
    }

    /**
     * Fills the adapter with four legs totalling 4n-3 sets. Example: 3 gives 3,2,1,2,3,2,1,2,3,
     * and 1 gives a single set of 1. It also stores n as the programmed W size.
     */
    public void makeWArrays(int sentReps) {

        mAdapter.getMItems().clear();

        for (int i = sentReps; i > 0; i--) {

            mAdapter.getMItems().add(new Set(i));

        }

        for (int i = 1; i < sentReps; i++) {

            mAdapter.getMItems().add(new Set(i + 1));

        }

        for (int i = sentReps - 1; i > 0; i--) {

            mAdapter.getMItems().add(new Set(i));

        }

        for (int i = 1; i < sentReps; i++) {

            mAdapter.getMItems().add(new Set(i + 1));

        }

        thisExercise.setProgrammedW(sentReps);

        mAdapter.notifyChange();

    }

    /**
     * Same four-leg shape as makeWArrays, returned as a new list for scoring only.
     */
    public ArrayList<Set> getWSetArray(int sentReps) {

        ArrayList<Set> setArray = new ArrayList<Set>();

        for (int i = sentReps; i > 0; i--) {

            setArray.add(new Set(i));

        }

        for (int i = 1; i < sentReps; i++) {

            setArray.add(new Set(i + 1));

        }

        for (int i = sentReps - 1; i > 0; i--) {

            setArray.add(new Set(i));

        }

        for (int i = 1; i < sentReps; i++) {

            setArray.add(new Set(i + 1));

        }

        return setArray;
    }

    /**
     * Checks rep counts before marks, so a set still needing a long press reports that first. Only
     * when both checks pass can the done button save.
     */
    public boolean allSetsOk() {

        if (!mAdapter.allSet()) {

            Toast.makeText(getApplicationContext(), R.string.long_press_set_, Toast.LENGTH_SHORT)
                    .show();

            return false;

        } else if (!mAdapter.allOk()) {

            Toast.makeText(getApplicationContext(),
                    R.string.you_haven_t_marked_all_the_sets_,
                    Toast.LENGTH_SHORT).show();

            return false;

        } else {

            return true;

        }

    }

    /**
     * The done button appears only when every set is both set and marked; otherwise it and the
     * next-exercise label are hidden. In cycle mode with a following exercise, the icon switches
     * to the next arrow.
     */
    private void setButtons() {

        if (mAdapter.allOk() && mAdapter.allSet()) {

            if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

                if (getIntent().getBooleanExtra("not_last_exercise", false)) {

                    doneButton.setImageResource(R.drawable.arrow_next_64);

                }

            }

            doneButton.startAnimation(slide_up_from_button);

            doneButton.setVisibility(View.VISIBLE);

        } else {

            nextExerciseTextView.setVisibility(View.GONE);

            doneButton.setVisibility(View.GONE);

            if (mAdapter.getMItems().size() != 0) {

            }

        }

    }

    /**
     * The broadcast PendingIntent targets RestAlarmReceiver with request code 0. Android 12 and
     * later require an explicit mutability flag, which is why FLAG_MUTABLE is chosen there. The
     * same object is passed to every cancel call.
     */
    private void setupAlarmManagerSystem() {

        // AlarmManager:
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mNotificationReceiverIntent = new Intent(TriangleActivity.this, RestAlarmReceiver.class);

        int flag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        } else {
            flag = 0;
        }

        mNotificationReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mNotificationReceiverIntent, flag);

    }

    /**
     * Tapping a notification reopens this activity with CLEAR_TOP and SINGLE_TOP, which bring an
     * existing instance forward instead of stacking a new one.
     */
    private void setupNotificationSystem() {

        // When tapping the notification:
        notificationIntent = new Intent(this, TriangleActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = 0;
        }

        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, flag);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    /**
     * On Android O and later, a channel is created first and its id passed to the builder. The
     * finished notification cancels itself when tapped.
     */
    private void showRestIntervalFinishedNotification() {

        String NOTIFICATION_CHANNEL_ID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = "com.zalbelor.calisthenicstrainer.TriangleActivity.restFinished";
            String channelName = "com.zalbelor.calisthenicstrainer.TriangleActivity.restFinished.channelName";
            NOTIFICATION_CHANNEL_ID = Utils.createNotificationChannel(this, channelId, channelName);
        }

        restFinishedNotificationBuilder = new NotificationCompat.Builder(TriangleActivity.this, NOTIFICATION_CHANNEL_ID)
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
     * The running notification has no auto-cancel. onResume and onDestroy remove it, or the
     * finished notification replaces it through the shared id.
     */
    private void showRestIntervalNotification() {

        String NOTIFICATION_CHANNEL_ID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.zalbelor.calisthenicstrainer.TriangeActivity";
            String channelName = "com.zalbelor.calisthenicstrainer.TriangeActivity.channelName";
            NOTIFICATION_CHANNEL_ID = Utils.createNotificationChannel(this, channelId, channelName);
        }

        restNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.rest_interval))
                .setContentText(thisExercise.getName())
                .setContentIntent(pendingIntent);

        restNotification = restNotificationBuilder.build();

        mNotificationManager.notify(REST_NOTIFICATION_ID, restNotification);

    }

    /**
     * The request code, result code and Intent passed in are ignored. Matching uses the stored
     * fakeRequestCode and the fake_result_code written by the child, and only while
     * waitingForResults is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "Entered onActivityResult");

        int result = activityResults.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);

        if (waitingForResults) {

            fakeOnActivityResult(fakeRequestCode, result, null);

        }

    }

    /**
     * After a configure save or a history visit, a serialized exercise is reloaded from the file
     * the child wrote, and the file is then deleted so it cannot be read twice. The pending
     * request is cleared whatever the result.
     */
    protected void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "Entered fakeOnActivityResult");

        fakeRequestCode = 66;

        Log.d(TAG, "fakeRequestCode was reset");

        if (requestCode == CONFIGURE_EXERCISE_REQUEST && resultCode == RESULT_OK) {

            if (useSerializedExtra) {

                thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");

                // Clear item
                deleteFile("exercise_from_activity_name");

            }

        }

        if (requestCode == VIEW_HISTORY_REQUEST) {

            if (useSerializedExtra) {

                thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");

                // Clear item
                deleteFile("exercise_from_activity_name");

            }

        }

        waitingForResults = false;

        Log.d(TAG, "waitingForResults set to false");

    }

    /**
     * The picked reps complete the set and clear its first-time and different-sets flags, so later
     * taps mark it directly. The rest and done-button logic then matches a tap.
     */
    @Override
    public void onFinishNumberPickerDialog(String inputText, int requestCode) {

        if (requestCode == SET_REPS_REQUEST) {

            setToEdit.setOk(true);
            setToEdit.setFirstTime(false);
            setToEdit.setDifferentNumberofSets(false);
            setToEdit.setReps(Integer.parseInt(inputText));

            mAdapter.notifyDataSetChanged();

            if (getIntent().getIntExtra("pyramid_mode", 0) != Globals.IN_CYCLE_ACTIVITY) {

                controlRestTimer();
                setButtons();

            } else {

                if (thisRoutine.getcycleRestTime() > 0) {

                    controlRestTimer();

                } else {

                    if (getIntent().getBooleanExtra("not_last_exercise", false)) {

                        doneButton.setImageResource(R.drawable.arrow_next_64);

                    }

                    doneButton.startAnimation(slide_up_from_button);

                    doneButton.setVisibility(View.VISIBLE);

                }

            }

        }

    }

    /**
     * Reads the size back from the label, adds one and rebuilds the list; there is no upper limit.
     * Example: size 5 becomes 6, and the triangle list grows to 11 sets. timerStartedBy is reset
     * because the old indices no longer apply.
     */
    private void increment() {

        int triangleValue = Integer.parseInt(t.getText().toString().substring(1));
        triangleValue = triangleValue + 1;
        triangle = triangleValue;

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.TRIANGLE_ACTIVITY) {

            t.setText(getString(R.string.t) + String.valueOf(triangleValue));

            makeArrays(triangle);

        }

        if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.w_ACTIVITY) {

            t.setText(getString(R.string.w) + String.valueOf(triangleValue));

            makeWArrays(triangle);

        }

        // Reset this to -1;
        timerStartedBy = -1;

    }

    /**
     * The size never drops below 2: from 2 the new value 1 fails the check, and label and list
     * stay unchanged. timerStartedBy is reset in either case.
     */
    private void decrement() {

        int triangleValue = Integer.parseInt(t.getText().toString().substring(1));
        triangleValue = triangleValue - 1;

        if (triangleValue > 1) {

            triangle = triangleValue;

            if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.TRIANGLE_ACTIVITY) {

                t.setText(getString(R.string.t) + String.valueOf(triangleValue));

                makeArrays(triangle);

            }

            if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.w_ACTIVITY) {

                t.setText(getString(R.string.w) + String.valueOf(triangleValue));

                makeWArrays(triangle);

            }

        }

        // Reset this to -1;
        timerStartedBy = -1;

    }

    /**
     * A new rest setting stops the current countdown and restarts from the full new length, not
     * from the time left. In cycle mode a zero rest time leaves the timer off.
     */
    @Override
    public void onFinishTimePickerDialog(long timeInMillis, int resqustCode) {

        if (resqustCode == SET_REP_REST_RATIO_REQUEST) {

            // Stop timer:
            stopRestTimer();

            restTimerRunning = false;

            if (getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {

                thisRoutine.setcycleRestTime(timeInMillis);

                if (timeInMillis == 0) {

                    return;

                }

            } else {

                thisExercise.setRestRepRatio(timeInMillis);

            }

            // Start a new one
            startRestTimer();

        }

    }

    /**
     * Saves the countdown state, the pending request code and the set list, and snapshots the
     * Globals lists. The kill flag it commits tells the next onCreate to restore from that
     * snapshot.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        Log.d(TAG, "Entered onSaveInstanceState");

        savedInstanceState.putBoolean(REST_TIMER_RUNNING_ON_DESTROY, restTimerRunning);

        if (restTimerRunning) {

            savedInstanceState.putLong(REST_TIMER_TIME_LEFT_ON_DESTROY, timeLeftinMillis);
            savedInstanceState.putLong(SYSTEM_TIME_ON_DESTROY, SystemClock.elapsedRealtime());

            Log.d(TAG, "timeLeftinMillis = " + timeLeftinMillis);
            Log.d(TAG, "SYSTEM_TIME_ON_DESTROY = " + SystemClock.elapsedRealtime());

        }

        Globals.getInstance().putListsOutstate(this);

        savedInstanceState.putInt("fake_request_code", fakeRequestCode);

        savedInstanceState.putSerializable(SET_LIST_STATE, (Serializable) mAdapter.getMItems());

        // Save:
        resultsEditor.putBoolean("activity_that_was_killed", true);
        resultsEditor.commit();

        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Remaining rest is the saved time left minus the time gone. Example: 20000 ms left, restored
     * 5000 ms later, resumes at 15000 without animation. A value of 0 or less shows the finished
     * overlay. A request still pending at save time is resolved here through fakeOnActivityResult.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        Log.d(TAG, "Entered onRestoreInstanceState");

        if (savedInstanceState.getBoolean(REST_TIMER_RUNNING_ON_DESTROY, false)) {

            // Calculate the time
            long timerCountDown = savedInstanceState.getLong(
                    REST_TIMER_TIME_LEFT_ON_DESTROY, 0) - (SystemClock.elapsedRealtime()
                    - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0));

            Log.d(TAG, "savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY) = " + savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY, 0));
            Log.d(TAG, "SystemClock.elapsedRealtime() = " + SystemClock.elapsedRealtime());
            Log.d(TAG, "savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY) = "
                    + savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0));
            Log.d(TAG, "time passed = " + (SystemClock.elapsedRealtime() - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0)));
            Log.d(TAG, "timerCountDown = " + timerCountDown);

            // Set timer with timeleft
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

        fakeRequestCode = savedInstanceState.getInt("fake_request_code");

        waitingForResults = (fakeRequestCode != 66);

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

    /**
     * SaveListsTask calls back when saving completes, and only then does the done or quit path
     * close the screen.
     */
    @Override
    public void onFinishSaveListsTask() {
        finish();
    }

    /**
     * Each run performs one step and posts a new instance after REPEAT_DELAY while its flag is
     * still true. Clearing the flag ends the chain at the next run, and onDestroy removes any
     * queued runs.
     */
    class RepetetiveUpdater implements Runnable {
        @Override
        public void run() {
            if( autoIncrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }else if( autoDecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }

    /**
     * Sizes the rest overlay once it is about to draw. The listener removes itself, so it runs
     * only once per call, and it sets the height to half the screen: 1920 px gives 960 px.
     */
    private void resizeRestLayout() {

        Log.d(TAG, "Resizing image views");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;

        Log.d(TAG, "screenHeight: " + screenHeight);

        ViewTreeObserver observer = restTimerHoveringLayout.getViewTreeObserver();
        observer.addOnPreDrawListener(new OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                restTimerHoveringLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                // Make the rest timer half the screen height
                LayoutParams backgroundIvParams = restTimerHoveringLayout.getLayoutParams();
                backgroundIvParams.height = screenHeight / 2;
                restTimerHoveringLayout.requestLayout();

                return true;
            }
        });

    }

}
