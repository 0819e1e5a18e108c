/*
 * Runs one hold-for-time exercise: a full-screen stopwatch with an optional lead-in countdown,
 * goal and notify-me beeps, a rest timer in a hovering panel, and saving of timed results to the
 * exercise history. onCreateView binds the views and calls setupFragment, which picks the Exercise
 * (and Routine) from the host intent or the Globals lists and registers every click handler.
 * Stopping the stopwatch opens an adjust-time dialog. Its answer is routed through
 * fakeOnActivityResult, which records a PRHistoryItem and then starts a rest or reveals the next
 * button. Results from dialogs and launched activities pass through a SharedPreferences file and
 * Globals file extras, keyed by fakeRequestCode. When the fragment is exercise A or B of a
 * superset, it calls SuperSetViewPagerActivity to mirror rest-timer state on the other page.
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
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ForTimeSecondExerciseFragment extends Fragment {

    /**
     * Request codes for activities started with startActivityForResult. fakeRequestCode also takes
     * these values, so the pending request can be replayed later through fakeOnActivityResult.
     */
    private static final int CONFIGURE_EXERCISE_REQUEST = 6;
    private static final int ADJUST_TIME_REQUEST = 5;
    private static final int VIEW_HISTORY_REQUEST = 7;
    private static final int SET_GOAL_TIME_REQUEST = 8;
    /**
     * onActivityResult handles this code on its own: it resets the stopwatch at once and never
     * reads the stored result or waitingForResults.
     */
    public static final int RESET_CHRONOMETER_REQUEST = 9;
    /**
     * Code of the activity or dialog currently awaited. 66 means nothing is pending. It is set
     * just before each launch, set back to 66 on entry to fakeOnActivityResult, and written to the
     * saved state so a recreated fragment knows what it was waiting for.
     */
    private int fakeRequestCode = 66;
    /**
     * Gate checked by onActivityResult: the stored result reaches fakeOnActivityResult only while
     * this is true. Dialog launches set it directly. onPause and onActivityCreated recompute it
     * from fakeRequestCode, and fakeOnActivityResult clears it at the end.
     */
    private boolean waitingForResults = false;
    /**
     * True when thisExercise came from an intent extra (superset, step or routine item) rather
     * than from the Globals exercise list. In that case edits come back through Globals file
     * extras, saved times are also copied into the matching global exercise, and the upload button
     * is hidden.
     */
    boolean useSerializedExtra = false;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onActivityCreated to resume the
     * stopwatch and rest timer after recreation.
     */
    private static final String CHRONOMETER_RUNNING_ON_DESTROY = "chronometer_running_on_destroy";
    private static final String ELAPSED_TIME_ON_DESTROY = "elapsed_time_on_destroy";
    private static final String TAG = "ForTimeFragment";
    private static final String EXERCISE_ID = "exercise_id";
    private static final String IS_FIRST_FRAGMENT = "is_first_fragment";
    private static final String IS_SECOND_FRAGMENT = "is_second_fragment";
    /**
     * One SoundPool per sound, each limited to a single stream. setupSoundPools creates and loads
     * them, the tick listeners play them by the matching *Id field, and releaseSoundResources
     * unloads and frees them.
     */
    private SoundPool  countdownBeep;
    private SoundPool  countdownLongBeep;
    private SoundPool  restTimerFinishedBeep;
    private SoundPool  notifymeAlarm;
    private SoundPool  goalAlarm;
    private SoundPool  notifyme2Alarm;
    private TextView lastWorkoutView;
    private TextView yourTimesTextView;
    private Exercise thisExercise;
    private Routine thisRoutine;
    private TextView countDownView;
    private TextView notificationTextView;
    private TextView notification2TextView;
    private ImageView countDownSwitch;
    private ImageView notificationSwitch;
    private ImageView notification2Switch;
    private ImageView repeatImageView;
    private ImageView repeat2ImageView;
    private ImageView descriptionImageView;
    private int countdownBeepId;
    private int countdownLongBeepId;
    private int restTimerFinishedBeepId;
    private int notifymeAlarmId;
    private int notifyme2AlarmId;
    private int goalAlarmId;
    private TextView stopwatchStartTextView;
    private Chronometer mChronometer;
    private Chronometer chronometerFullScreen;
    private TextView countdownFullScreen;
    private TextView restTimerView;
    private FrameLayout stopwatchFullScreenLayout;
    private LinearLayout restTimerHoveringLayout;
    private TextView restTimerInstrucionView;
    private ImageButton nextButton;
    private LinearLayout nextButtonLayout;
    private LinearLayout acceptImageViewContainer;
    private LinearLayout setGoalLayout;
    private TextView setGoalValueView;
    private TextView cycleLabelTextView;
    private LinearLayout configureLinearLayout;
    private LinearLayout uploadLinearLayout;
    private ImageView handle_pull_to_left;
    private ImageView handle_pull_to_right;
    private TextView swipeLeftSlidingInBackground;
    private TextView appTitleBar;
    private View countDownLayout;
    private View notificationLayout;
    private View notification2Layout;
    private Button watchButton;
    private PopupMenu popupOptionsMenu;
    private LinearLayout backImageViewContainer;
    private LinearLayout settingsLinearLayout;
    private LinearLayout settingsItemsLinearLayout;
    private LinearLayout notSettingsLinearLayout;
    private LinearLayout historyLinearLayout;
    private LinearLayout subMenuLinearLayout;
    private ScrollView activityLayout;
    private LinearLayout descriptionImageViewContainer;
    private Animation slide_up_from_button;
    private Animation slide_in_from_right;
    /**
     * True from startChronometer until stopChronometer or resetChronometer, including the negative
     * lead-in countdown phase. timing() exposes it, and most settings taps refuse to act while it
     * is true.
     */
    private boolean chronometerRunning;
    /**
     * True while the rest countdown on mChronometer is active. It becomes false when the countdown
     * reaches zero or is stopped. Start taps are ignored while it is set, and onPause shows the
     * rest notification only when it is true.
     */
    private boolean restTimerRunning;
    /**
     * Set when the adjust-time dialog opens. In cycle mode it lets stopRestTimer reveal the next
     * button once the exercise has been timed.
     */
    private boolean exerciseDone;
    private int screenHeight;
    /**
     * Milliseconds left on the rest timer, refreshed on every rest tick and written to the saved
     * state so the countdown can resume after recreation.
     */
    private long timeLeftinMillis;
    /**
     * Built from the exercise's countdown time. It is rebuilt whenever that time changes and
     * cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;
    private boolean saveTime;
    private AlarmManager mAlarmManager;
    private Intent alarmReceiverIntent;
    private PendingIntent alarmReceiverPendingIntent;
    private Intent notifymeReceiverIntent;
    private PendingIntent notifymeReceiverPendingIntent;
    private Intent notifyme2ReceiverIntent;
    private PendingIntent notifyme2ReceiverPendingIntent;
    private Intent goalReceiverIntent;
    private PendingIntent goalReceiverPendingIntent;
    private Intent mMusicLoopService;
    private AudioManager am;
    private boolean adjustingTime = false;
    /**
     * Superset position flags. When both are false, the exercise stands alone in
     * NewOneMoreRepActivity. When either is true, the host is cast to SuperSetViewPagerActivity in
     * many handlers.
     */
    private boolean thisFirstExercise;
    private boolean thisSecondExercise;
    /**
     * Preferences file shared with launched activities and dialogs. "fake_result_code" carries
     * their result back. onResume clears the file each time the fragment returns to the
     * foreground.
     */
    private SharedPreferences activityResults;
    private SharedPreferences.Editor resultsEditor;
    private static final String SYSTEM_TIME_ON_DESTROY = "system_time_on_destroy";
    private static final String REST_TIMER_TIME_LEFT_ON_DESTROY = "rest_timer_time_left_on_destroy";
    private static final String REST_TIMER_RUNNING_ON_DESTROY = "rest_timer_running_on_destroy";
    private static final String SAVE_TIME_BOOLEAN = "save_time_boolean";
    private static final String TIME_FROM_FRAGMENT_DIALOG = "time_from_fragment_dialog";
    /**
     * Request codes for time-picker dialogs. Their chosen time returns in the intent extra
     * TIME_FROM_FRAGMENT_DIALOG.
     */
    private static final int SET_REST_TIMER_REQUEST = 1;
    private static final int SET_COUNT_DOWN_TIMER_REQUEST = 2;
    private static final int SET_ALARM_AT_REQUEST = 3;
    private static final int SET_ALARM_AT_2_REQUEST = 4;
    NotificationCompat.Builder timingNotificationBuilder;
    NotificationCompat.Builder restFinishedNotificationBuilder;
    NotificationCompat.Builder restNotificationBuilder;
    /**
     * The rest, rest-finished and timing notifications all use this one id, so each new one
     * replaces whichever is showing.
     */
    private static final int REST_NOTIFICATION_ID = 1;

    NotificationManager mNotificationManager;
    private PendingIntent pendingIntent;
    private Notification restFinishedNotification;
    private Notification timingNotification;
    private Notification restNotification;
    /**
     * Counters for the two notify-me alarms. They are reset to zero when the stopwatch stops and
     * when the matching time is changed.
     */
    int notifymes = 0;
    int notifymes2 = 0;
    private Intent notificationIntent;
    private Toast mToast;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ForTimeSecondExerciseFragment.
     */
    public static ForTimeSecondExerciseFragment newInstance(int exercise_id, boolean is_first_exercise, boolean is_second_exercise) {
        // Packs the exercise id and superset position flags into the arguments. onCreateView reads
        // them back and hands them to setupFragment; both flags false means a standalone exercise.
        ForTimeSecondExerciseFragment fragment = new ForTimeSecondExerciseFragment();
        Bundle args = new Bundle();
        args.putInt(EXERCISE_ID, exercise_id);
        args.putBoolean(IS_FIRST_FRAGMENT, is_first_exercise);
        args.putBoolean(IS_SECOND_FRAGMENT, is_second_exercise);
        fragment.setArguments(args);
        return fragment;
    }

    public ForTimeSecondExerciseFragment() {
        // Required empty public constructor
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the shared hold-for-time layout; every view field below is looked up in it
        // before setupFragment runs, since setupFragment touches them throughout.
        final View view = inflater.inflate(R.layout.activity_hold_for_time, container, false);

        // Launched activities and dialogs write their result code to this file; the editor is
        // created once and reused for every write in this fragment.
        activityResults = getActivity().getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
        Log.d(TAG, "activityResults initialized");

        resultsEditor = activityResults.edit();
        Log.d(TAG, "editor initialized");

        slide_up_from_button = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_up_from_bottom);
        slide_in_from_right = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_from_right);

        activityLayout = (ScrollView) view.findViewById(R.id.activityLayout);
        appTitleBar = (TextView) view.findViewById(R.id.appTitleBar);
        mChronometer = (Chronometer) view.findViewById(R.id.mChronometer);
        backImageViewContainer = (LinearLayout) view.findViewById(R.id.backImageViewContainer);
        descriptionImageViewContainer = (LinearLayout) view.findViewById(R.id.descriptionImageViewContainer);
        descriptionImageView = (ImageView) view.findViewById(R.id.descriptionImageView);
        subMenuLinearLayout = (LinearLayout) view.findViewById(R.id.subMenuLinearLayout);
        historyLinearLayout = (LinearLayout) view.findViewById(R.id.historyLinearLayout);
        configureLinearLayout = (LinearLayout) view.findViewById(R.id.configureLinearLayout);
        uploadLinearLayout = (LinearLayout) view.findViewById(R.id.uploadLinearLayout);
        watchButton = (Button) view.findViewById(R.id.watchButton);
        cycleLabelTextView = (TextView) view.findViewById(R.id.cycleLabelTextView);
        lastWorkoutView = (TextView) view.findViewById(R.id.lastWorkoutView);
        yourTimesTextView = (TextView) view.findViewById(R.id.yourTimesTextView);
        setGoalLayout = (LinearLayout) view.findViewById(R.id.setGoalLayout);
        setGoalValueView = (TextView) view.findViewById(R.id.setGoalValueView);
        countDownView = (TextView) view.findViewById(R.id.countDownView);
        countDownLayout = (View) view.findViewById(R.id.countDownLayout);
        notificationLayout = (View) view.findViewById(R.id.notificationLayout);
        notificationTextView = (TextView) view.findViewById(R.id.notificationTextView);
        notificationSwitch = (ImageView) view.findViewById(R.id.notificationSwitch);
        repeatImageView = (ImageView) view.findViewById(R.id.repeatImageView);
        notification2Layout = (View) view.findViewById(R.id.notification2Layout);
        notification2TextView = (TextView) view.findViewById(R.id.notification2TextView);
        notification2Switch = (ImageView) view.findViewById(R.id.notification2Switch);
        repeat2ImageView = (ImageView) view.findViewById(R.id.repeat2ImageView);
        stopwatchStartTextView = (TextView) view.findViewById(R.id.stopwatchStartTextView);
        restTimerView = (TextView) view.findViewById(R.id.restTimerView);
        restTimerHoveringLayout = (LinearLayout) view.findViewById(R.id.restTimerHoveringLayout);
        restTimerInstrucionView = (TextView) view.findViewById(R.id.restTimerInstrucionView);
        countDownSwitch = (ImageView) view.findViewById(R.id.countDownSwitch);
        nextButton = (ImageButton) view.findViewById(R.id.nextButton);
        nextButtonLayout = (LinearLayout) view.findViewById(R.id.nextButtonLayout);
        stopwatchFullScreenLayout = (FrameLayout) view.findViewById(R.id.stopwatchFullScreenLayout);

        chronometerFullScreen = (Chronometer) view.findViewById(R.id.chronometerFullScreen);
        countdownFullScreen = (TextView) view.findViewById(R.id.countdownFullScreen);

        handle_pull_to_left = (ImageView) view.findViewById(R.id.handle_pull_to_left);
        handle_pull_to_right = (ImageView) view.findViewById(R.id.handle_pull_to_right);
        swipeLeftSlidingInBackground = (TextView) view.findViewById(R.id.swipeLeftSlidingInBackground);
        acceptImageViewContainer = (LinearLayout) view.findViewById(R.id.acceptImageViewContainer);
        notSettingsLinearLayout = (LinearLayout) view.findViewById(R.id.notSettingsLinearLayout);
        settingsLinearLayout = (LinearLayout) view.findViewById(R.id.settingsLinearLayout);
        settingsItemsLinearLayout = (LinearLayout) view.findViewById(R.id.settingsItemsLinearLayout);

        // A single Toast is reused for every warning, so a new message replaces the one on screen
        // instead of queuing behind it.
        mToast = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);

        // Intent for the foreground service that runs while the stopwatch is active;
        // startChronometer fills in its extras, and stop, reset and onDestroy stop it.
        mMusicLoopService = new Intent(getActivity().getApplicationContext(), MusicLooperService.class);

        restTimerRunning = false;
        exerciseDone = false;

        // Getting data to setup this fragment
        setupFragment(getArguments().getInt(EXERCISE_ID),
                getArguments().getBoolean(IS_FIRST_FRAGMENT, false),
                getArguments().getBoolean(IS_SECOND_FRAGMENT, false));

        // Storing tag at SuperSetViewPagerActivity in order to access this fragment through the activity
        if(getArguments().getBoolean(IS_FIRST_FRAGMENT, false)) {
            String fragment1Tag = getTag();
            // The pager assigns the fragment's tag; only a SuperSetViewPagerActivity host records
            // it, so in any other host the tag goes unused.
            if (getActivity() instanceof SuperSetViewPagerActivity) {
                ((SuperSetViewPagerActivity) getActivity()).setfragment1Tag(fragment1Tag);
            }
        }
        if(getArguments().getBoolean(IS_SECOND_FRAGMENT, false)) {
            String fragment2Tag = getTag();
            if (getActivity() instanceof SuperSetViewPagerActivity) {
                ((SuperSetViewPagerActivity) getActivity()).setfragment2Tag(fragment2Tag);
            }
        }
        return view;
    }

    /**
     * Picks thisExercise in this order: superset item, step extra, routine item, then a lookup by
     * id in the Globals list; if the id is not found it keeps its earlier value, null on first
     * setup. Then it styles the views, registers every listener and loads the stored times.
     */
    public void setupFragment(int exercise_id, boolean is_first_exercise, boolean is_second_exercise) {
        Log.d(TAG, "Entered setupFragment");

        thisFirstExercise = is_first_exercise;
        thisSecondExercise = is_second_exercise;

        // Getting exercise to work on this fragment
        if(getActivity().getIntent().getBooleanExtra("super_set_boolean", false)){
            // The superset holds the pair in order: index 0 is exercise A and index 1 is B; if
            // neither flag is set, this branch leaves thisExercise unset.
            RoutineListItem rli = (RoutineListItem) getActivity().getIntent().getSerializableExtra("rli_extra");
            SuperSet superSet = rli.getSuperset();
            if(thisFirstExercise){
                thisExercise = (Exercise) superSet.getExercises().get(0);
                useSerializedExtra = true;
            }
            if(thisSecondExercise){
                thisExercise = (Exercise) superSet.getExercises().get(1);
                useSerializedExtra = true;
            }

            Log.d(TAG, "Got the exercises");
        } else if(getActivity().getIntent().getBooleanExtra("is_step", false)){
            thisExercise = (Exercise) getActivity().getIntent().getSerializableExtra("exercise_from_activity_name");
            useSerializedExtra = true;
        } else if(getActivity().getIntent().getBooleanExtra("is_routine_boolean", false)){
            RoutineListItem rli = (RoutineListItem) getActivity().getIntent().getSerializableExtra("rli_extra");
            thisExercise = rli.getExercise();
            Log.d(TAG, "Got the exercise form RoutineListItem");
            useSerializedExtra = true;
        } else {
            // Linear search that takes the first exercise whose id matches.
            for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
                if (e.getId() == exercise_id) {
                    thisExercise = e;
                    Log.i(TAG, "exercise found...");
                    break;
                }
            }
            useSerializedExtra = false;
        }

        // A routine id of 0 means none was passed and thisRoutine stays null; the routine is only
        // read in cycle mode, for its cycle rest time.
        if(getActivity().getIntent().getIntExtra("routine_id_extra", 0)!= 0){
            int routine_id = getActivity().getIntent().getIntExtra("routine_id_extra", 0);
            for(Routine r : Globals.getInstance().getRoutinesArrayList()) {
                if (r.getId() == routine_id) {
                    thisRoutine = r;
                    Log.d(TAG, "routine found");
                    break;
                }
            }
        }

        // The back control forwards to the host's own back handling; hosts of any other type leave
        // it without a listener.
        if(getActivity() instanceof NewOneMoreRepActivity){
            backImageViewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NewOneMoreRepActivity) getActivity()).onBackPressed();
                }
            });
        } else if(getActivity() instanceof SuperSetViewPagerActivity){
            backImageViewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SuperSetViewPagerActivity) getActivity()).onBackPressed();
                }
            });
        }

        // The order matters: setRepeatSwitch covers the notification-on-but-not-repeating case
        // that setSwitches leaves alone, setCountdownAndNotificationTimers builds countDownTimer,
        // and setupSoundPools must run before any stopwatch tick tries to play a sound.
        setRepeatSwitch();
        Log.d(TAG, "setRepeatSwitch()... SUCESS");

        setSwitches();
        Log.d(TAG, "setSwitches()... SUCESS");

        setCountdownAndNotificationTimers();
        Log.d(TAG, "setCountdownAndNotificationTimers()... SUCESS");

        setupSoundPools();
        Log.d(TAG, "setupSoundPools()... SUCESS");

        // Configuration mode turns the screen into a settings editor: the video, description,
        // workout controls and done button are hidden, paddings are tightened, and an accept
        // button saves the edited exercise.
        if(getActivity().getIntent().getBooleanExtra("configuration_mode_boolean", false)){
            appTitleBar.setText(getString(R.string.configure_) + thisExercise.getName());
            watchButton.setVisibility(View.GONE);
            descriptionImageViewContainer.setVisibility(View.GONE);
            acceptImageViewContainer.setVisibility(View.VISIBLE);
            notSettingsLinearLayout.setVisibility(View.GONE);
            settingsLinearLayout.setPadding(0,0,0,0);
            setGoalLayout.setPadding(10,10,10,10);
            countDownLayout.setPadding(10,10,10,10);
            notificationLayout.setPadding(10,10,10,10);
            notification2Layout.setPadding(10,10,10,10);
            settingsItemsLinearLayout.setBackgroundColor(0);

            nextButton.setVisibility(View.GONE);

            acceptImageViewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the edited exercise back through a Globals file extra, records
                    // RESULT_OK both in the shared preferences and as the activity result, then
                    // saves the lists in the background.
                    Globals.getInstance().fakeDataPutExtra(getActivity(), "exercise_from_activity_name", thisExercise);
                    resultsEditor.putInt("fake_result_code", Activity.RESULT_OK);
                    resultsEditor.commit();
                    getActivity().setResult(Activity.RESULT_OK);
                    SaveListsTask saveTask = new SaveListsTask(getActivity(), getResources().getString(R.string.progress_dialog_saving_));
                    saveTask.execute();
                }
            });
        }

        // Cycle mode, where pyramid_mode equals Globals.IN_CYCLE_ACTIVITY: the layout slides in,
        // the submenu is hidden, the cycle label appears only when a cycle_text extra was passed,
        // and the next icon becomes an arrow when more exercises follow.
        if(getActivity().getIntent().getIntExtra("pyramid_mode", 66) == Globals.IN_CYCLE_ACTIVITY) {
            activityLayout.startAnimation(slide_in_from_right);
            activityLayout.setVisibility(View.VISIBLE);
            subMenuLinearLayout.setVisibility(View.GONE);
            if(getActivity().getIntent().getStringExtra("cycle_text") != null) {
                cycleLabelTextView.setVisibility(View.VISIBLE);
                cycleLabelTextView.setText(getActivity().getIntent().getStringExtra("cycle_text"));
            }

            if(getActivity().getIntent().getBooleanExtra("not_last_exercise", false)){
                nextButton.setImageResource(R.drawable.arrow_next_64);
            }
        }

        // The layout is made visible in every mode; the next button stays hidden until a timed
        // result, a finished rest or stopRestTimer reveals it.
        activityLayout.setVisibility(View.VISIBLE);
        nextButtonLayout.setVisibility(View.GONE);

        // Must come before any rest or timing notification is shown, because those read
        // pendingIntent and mNotificationManager that it creates.
        setupNotificationSystem();
        Log.d(TAG, "Initial setup... SUCESS");

        setupAlarmManager();
        Log.d(TAG, "Alarm Manager setup... SUCESS");

        // Label choice: a video takes precedence, then a description; with neither, the button is
        // greyed out and, because activate is false, gets no click listener.
        boolean activate = true;
        if(thisExercise.getVideoID() == null){
            if(thisExercise.getDescription() == null){
                watchButton.setText(getString(R.string.no_description_caps));
                watchButton.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
                activate = false;
            } else {
                watchButton.setText(getString(R.string.description_caps));
            }
        } else {
            watchButton.setText(getString(R.string.watch_the_video_caps));
        }

        if (activate) {
            watchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the project page for this exercise id; the mode and page_mode values
                    // are passed through as they stand.
                    Intent getProjectIntent = new Intent(getActivity().getApplicationContext(), ProjectPageActivity.class);
                    getProjectIntent.putExtra("mode", 1);
                    getProjectIntent.putExtra("exercise_id_extra", thisExercise.getId());
                    getProjectIntent.putExtra("page_mode", 4);
                    startActivity(getProjectIntent);
                }
            });
        }

        // Opens PR history. fakeRequestCode is set before launch but waitingForResults is not;
        // onPause marks the request pending, and fakeOnActivityResult then reloads the exercise
        // from the Globals file extra when it came from an intent extra.
        historyLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getPRHistoryActivity = new Intent(getActivity().getApplicationContext(), PRHistoryActivity.class);
                if(useSerializedExtra) {
                    getPRHistoryActivity.putExtra("is_routine_boolean", true);
                    getPRHistoryActivity.putExtra("view_history_in_routine", true);
                    getPRHistoryActivity.putExtra("view_this_routine_history", true);
                }
                getPRHistoryActivity.putExtra("exercise_from_activity_name", thisExercise);
                getPRHistoryActivity.putExtra("type", "time");
                fakeRequestCode = VIEW_HISTORY_REQUEST;
                startActivityForResult(getPRHistoryActivity, VIEW_HISTORY_REQUEST);
            }
        });

        // Opens the configuration screen with the current exercise. On return with a stored
        // RESULT_OK, fakeOnActivityResult reloads the edited exercise, but only when
        // useSerializedExtra is true.
        configureLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configureExerciseIntent = new Intent(getActivity().getApplicationContext(), ConfigureHoldForTimeActivity.class);
                if(useSerializedExtra){
                    configureExerciseIntent.putExtra("is_routine_boolean", true);
                }
                configureExerciseIntent.putExtra("exercise_from_activity_name", thisExercise);
                if(thisFirstExercise || thisSecondExercise) {
                    configureExerciseIntent.putExtra("is_superset", true);
                }
                fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
                startActivityForResult(configureExerciseIntent, CONFIGURE_EXERCISE_REQUEST);
            }
        });

        // Upload is offered only for exercises taken from the Globals list; ones passed by intent
        // hide it.
        if(useSerializedExtra){
            uploadLinearLayout.setVisibility(View.GONE);
        } else {
            uploadLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent getAddProjectIntent = new Intent(getActivity(), AddProjectActivity.class);

                    getAddProjectIntent.putExtra("mode", 1);
                    getAddProjectIntent.putExtra("exercise_id_extra", thisExercise.getId());
                    getAddProjectIntent.putExtra("editing", true);
                    getAddProjectIntent.putExtra("uploading", true);
                    // The creator's id and name are forwarded so the upload screen can attribute
                    // the exercise.
                    getAddProjectIntent.putExtra("created_by_user_id", thisExercise.getUserId());
                    getAddProjectIntent.putExtra("created_by_user_name", thisExercise.getUserName());

                    startActivity(getAddProjectIntent);
                }
            });
        }

        // Tapping the times summary opens the same configuration screen as the configure item,
        // with identical extras and request code.
        yourTimesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent configureExerciseIntent = new Intent(getActivity().getApplicationContext(), ConfigureHoldForTimeActivity.class);
                if(useSerializedExtra){
                    configureExerciseIntent.putExtra("is_routine_boolean", true);
                }
                configureExerciseIntent.putExtra("exercise_from_activity_name", thisExercise);
                if(thisFirstExercise || thisSecondExercise) {
                    configureExerciseIntent.putExtra("is_superset", true);
                }
                fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
                startActivityForResult(configureExerciseIntent, CONFIGURE_EXERCISE_REQUEST);
            }
        });
        Log.d(TAG, "Actionbar buttons onclicks... SUCESS");

        // Swipe handles point toward the other page of the superset: exercise A shows the left
        // one, B the right one.
        if(thisFirstExercise){
            handle_pull_to_left.setVisibility(View.VISIBLE);
        }
        if(thisSecondExercise){
            handle_pull_to_right.setVisibility(View.VISIBLE);
        }
        Log.d(TAG, "Swipe left and right icons... SUCESS");

        loadTimes();
        Log.d(TAG, "loadTimes()... SUCESS");

        // Exercise B's rest panel text depends on whether exercise A is counted in reps; the cast
        // assumes B is always hosted by SuperSetViewPagerActivity.
        if(thisSecondExercise) {
            if(((SuperSetViewPagerActivity) getActivity()).isFragment1forReps()) {
                restTimerInstrucionView.setText(R.string._rest_then_do_exercise_a_);
            } else {
                restTimerInstrucionView.setText(R.string._rest_then_do_exercise_a_or_press_done_);
            }
        }

        if(!thisSecondExercise && !thisFirstExercise) {
            String instructionsText = getActivity().getString(R.string.or_press_done_to_quit_) + "\n" + getActivity().getString(R.string.tap_to_dismiss_long_press_to_change_);
            restTimerInstrucionView.setText(instructionsText);
        }

        // Tapping the rest panel dismisses it: any fragment other than B stops its own rest timer,
        // while B, which shows A's rest, turns the pager back to A. Exercise A also resets the
        // mirrored panel on B's page.
        restTimerHoveringLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!thisSecondExercise) {
                    stopRestTimer();
                } else {
                    ((SuperSetViewPagerActivity) getActivity()).goToFirstExercise();
                }
                if(thisFirstExercise){
                    ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutNormal();
                }
            }
        });

        // Long press lets the user change the rest length, starting from the value that applies:
        // A's rest for exercise B, the routine's cycle rest in cycle mode, or the exercise's own
        // rest. The chosen value returns under SET_REST_TIMER_REQUEST.
        restTimerHoveringLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TimePickerDialogFragment timePickerDialogFragment;
                if(thisSecondExercise) {
                    timePickerDialogFragment = TimePickerDialogFragment.newInstance(((SuperSetViewPagerActivity) getActivity()).getExerciseARestTimerCountdown(), 1, 9, 0);
                } else {
                    if(getActivity().getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {
                        timePickerDialogFragment = TimePickerDialogFragment.newInstance(thisRoutine.getcycleRestTime(), 1, 9, 0);
                    } else {
                        timePickerDialogFragment = TimePickerDialogFragment.newInstance(thisExercise.getRestTime(), 1, 9, 0);
                    }
                }

                timePickerDialogFragment.setTargetFragment(ForTimeSecondExerciseFragment.this, SET_REST_TIMER_REQUEST);
                fakeRequestCode = SET_REST_TIMER_REQUEST;
                waitingForResults = true;
                timePickerDialogFragment.show(getFragmentManager(), "tag?");
                return true;
            }
        });
        Log.d(TAG, "Setup rest timer... SUCESS");

        // The countdown switch, like the notify-me switches, times and repeat icons below, is
        // locked while the stopwatch runs, because the tick listeners read these settings on every
        // tick.
        countDownSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timing()) {
                    mToast.setText(R.string.stop_chronometer_first);
                    mToast.show();
                } else {
                    thisExercise.setCountDownOn(!thisExercise.isCountDownOn());
                    setSwitches();
                }
            }
        });

        // The goal picker is not locked while timing; the new goal is applied in
        // fakeOnActivityResult and the goal check reads it on the next tick.
        setGoalValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(thisExercise.getGoalTime(), 1, 9, 0);
                timePickerDialogFragment.setTargetFragment(ForTimeSecondExerciseFragment.this, SET_GOAL_TIME_REQUEST);
                fakeRequestCode = SET_GOAL_TIME_REQUEST;
                waitingForResults = true;
                timePickerDialogFragment.show(getFragmentManager(), "tag?");
            }
        });

        countDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timing()) {
                    mToast.setText(R.string.stop_chronometer_first);
                    mToast.show();
                } else {
                    TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(thisExercise.getCountDownTime(), 1, 9, 0);
                    timePickerDialogFragment.setTargetFragment(ForTimeSecondExerciseFragment.this, SET_COUNT_DOWN_TIMER_REQUEST);
                    fakeRequestCode = SET_COUNT_DOWN_TIMER_REQUEST;
                    waitingForResults = true;
                    timePickerDialogFragment.show(getFragmentManager(), "tag?");
                }

            }
        });

        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timing()) {
                    mToast.setText(R.string.stop_chronometer_first);
                    mToast.show();
                } else {
                    thisExercise.setNotificationOn(!thisExercise.isNotificationOn());
                    setSwitches();
                }
            }
        });

        notification2Switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timing()) {
                    mToast.setText(R.string.stop_chronometer_first);
                    mToast.show();
                } else {
                    thisExercise.setNotification2On(!thisExercise.isNotification2On());
                    setSwitches();
                }
            }
        });
        Log.d(TAG, "Switches onclicks... SUCESS");

        // Start and stop toggle. It is ignored while the rest panel or swipe hint is on screen or
        // a rest is running. In a superset it also refuses when the other exercise is time-based
        // and already being timed.
        stopwatchStartTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(restTimerHoveringLayout.isShown() || swipeLeftSlidingInBackground.isShown()|| restTimerRunning) {
                    return;
                }

                if(thisSecondExercise) {
                    if (((SuperSetViewPagerActivity) getActivity()).isFragment1forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseATiming()) {
                        mToast.setText(R.string.exercise_a_is_being_timed);
                        mToast.show();
                        return;
                    }
                }
                if(thisFirstExercise) {
                    if (((SuperSetViewPagerActivity) getActivity()).isFragment2forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseBTiming()) {
                        mToast.setText(R.string.exercise_b_is_being_timed);
                        mToast.show();
                        return;
                    }
                }

                // Starting the stopwatch ends any rest, except on exercise A, whose rest timer is
                // left running.
                if(!chronometerRunning) {
                    startChronometer();

                    if(!thisFirstExercise) {
                        stopRestTimer();
                    }
                } else {
                    stopChronometer();
                }

            }
        });

        // Tapping the full-screen stopwatch stops it while running, which leads to the adjust
        // dialog or a reset; when already stopped it just hides the stopwatch.
        stopwatchFullScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chronometerRunning) {
                    stopChronometer();
                } else {
                    resetChronometer();
                }
            }
        });
        Log.d(TAG, "Stopwatch onclicks... SUCESS");

        // Opens a picker for the first notify-me time. The chosen time also switches that
        // notification on, in fakeOnActivityResult.
        notificationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timing()) {
                    mToast.setText(R.string.stop_chronometer_first);
                    mToast.show();
                } else {
                    TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(thisExercise.getNotifyMeTime(), 1, 9, 0);
                    timePickerDialogFragment.setTargetFragment(ForTimeSecondExerciseFragment.this, SET_ALARM_AT_REQUEST);
                    fakeRequestCode = SET_ALARM_AT_REQUEST;
                    waitingForResults = true;
                    timePickerDialogFragment.show(getFragmentManager(), "tag?");
                }
            }
        });

        notification2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timing()) {
                    mToast.setText(R.string.stop_chronometer_first);
                    mToast.show();
                } else {
                    TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(thisExercise.getNotifyMe2Time(), 1, 9, 0);
                    timePickerDialogFragment.setTargetFragment(ForTimeSecondExerciseFragment.this, SET_ALARM_AT_2_REQUEST);
                    fakeRequestCode = SET_ALARM_AT_2_REQUEST;
                    waitingForResults = true;
                    timePickerDialogFragment.show(getFragmentManager(), "tag?");
                }
            }
        });

        // Repeat can only be toggled while its notification is on; when the notification is off
        // the tap does nothing.
        repeatImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( timing()) {
                    mToast.setText(R.string.stop_chronometer_first);
                    mToast.show();
                } else if(thisExercise.isNotificationOn()) {
                    thisExercise.setNotificationRepeat(!thisExercise.isNotificationRepeat());
                    setRepeatSwitch();
                }
            }
        });

        repeat2ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( timing()) {
                    mToast.setText(R.string.stop_chronometer_first);
                    mToast.show();
                } else if(thisExercise.isNotification2On()) {
                    thisExercise.setNotification2Repeat(!thisExercise.isNotification2Repeat());
                    setRepeatSwitch();
                }
            }
        });

        swipeLeftSlidingInBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSwipeSlide();
            }
        });
        Log.d(TAG, "Stopwatch configuration buttons... SUCESS");

        // Sets up the done button in this fragment
        if(thisFirstExercise){
            // Exercise A cannot finish a superset; its done button is greyed out and only shows a
            // hint that exercise B ends it.
            nextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.mdb_selector_disabled));
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mToast.setText(R.string.exercise_b_finishes_superset);
                    mToast.show();
                }
            });
        } else {
            // Done button for exercise B or a standalone exercise: it writes the result back to
            // the caller, then either saves the lists or, in cycle mode, finishes at once.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (thisSecondExercise) {
                        // When A is counted in reps, A's sets must validate and A is saved before
                        // the pair is returned; an invalid set aborts the tap here.
                        if (((SuperSetViewPagerActivity) getActivity()).isFragment1forReps()) {
                            if (!((SuperSetViewPagerActivity) getActivity()).exerciseASetsOK()) {
                                return;
                            }
                            ((SuperSetViewPagerActivity) getActivity()).saveExerciseA();
                        }

                        // Stores the updated exercises for the calling activity
                        ArrayList<Exercise> newExercisesList = new ArrayList<>();
                        // The pair is returned in a fixed order, A then B, under
                        // super_set_exercises, and the boolean tells the caller which key to read.
                        Exercise firstExercise = ((SuperSetViewPagerActivity) getActivity()).getExerciseA();
                        newExercisesList.add(firstExercise); // Exercise A
                        newExercisesList.add(thisExercise); // Exercise B
                        Globals.getInstance().fakeDataPutExtra(getActivity(), "super_set_exercises", newExercisesList);
                        resultsEditor.putBoolean("boolean_returning_superset", true);

                        Log.d(TAG, "doneButton onClick;");
                        Log.d(TAG, "thisExercise.getName()" + thisExercise.getName());
                        Log.d(TAG, "thisExercise.getHistory().size()" + thisExercise.getHistory().size());
                        Log.d(TAG, "firstExercise.getName()" + firstExercise.getName());
                        Log.d(TAG, "firstExercise.getHistory().size()" + firstExercise.getHistory().size());


                    } else {
                        // Stores the updated exercise for the calling activity
                        Globals.getInstance().fakeDataPutExtra(getActivity(), "exercise_from_activity_name", thisExercise);
                        // step_position is echoed from the launching intent so the caller can
                        // match the result to its step; 66 is used when the extra is absent.
                        resultsEditor.putBoolean("boolean_returning_superset", false);
                        resultsEditor.putInt("step_position", getActivity().getIntent().getIntExtra("step_position", 66));
                    }

                    // These refusals run after the extras above were written, so a refused tap
                    // still leaves the updated file extra in place while nothing is committed or
                    // finished.
                    if (thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseATiming()) {
                        mToast.setText(R.string.exercise_a_is_being_timed);
                        mToast.show();
                        return;
                    }

                    if (timing()) {
                        mToast.setText(R.string.stop_chronometer_first);
                        mToast.show();
                        return;
                    }

                    // mChronometer drives the rest countdown, so stopping it freezes the rest
                    // display before the panel is hidden.
                    if (mChronometer != null) {
                        mChronometer.stop();
                    }

                    restTimerHoveringLayout.setVisibility(View.GONE);
                    restTimerRunning = false;

                    // The commit is synchronous and happens before setResult and the save or
                    // finish, so the caller can already read RESULT_OK from the shared
                    // preferences.
                    resultsEditor.putInt("fake_result_code", Activity.RESULT_OK);
                    resultsEditor.commit();
                    getActivity().setResult(Activity.RESULT_OK);

                    // Outside cycle mode the lists are saved through SaveListsTask; in cycle mode
                    // the activity finishes directly.
                    if (getActivity().getIntent().getIntExtra("pyramid_mode", 66) != Globals.IN_CYCLE_ACTIVITY) {
                        SaveListsTask saveTask = new SaveListsTask(getActivity(), getResources().getString(R.string.progress_dialog_saving_));
                        saveTask.execute();
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }
        Log.d(TAG, "Done buttons... SUCESS");
    }

    /**
     * Leaves the exercise without a result: stops the stopwatch service, writes the exercise or
     * superset pair back exactly as the done button does, stops the rest timer, then records
     * RESULT_CANCELED in both the preferences and the activity result before saving the lists.
     */
    public void quitExercise(){
        Log.d(TAG, "Entered quitExercise()");

        getActivity().stopService(mMusicLoopService);
        if(thisSecondExercise){
            // Stores the updated exercises for the calling activity
            ArrayList<Exercise> newExercisesList = new ArrayList<>();
            Exercise firstExercise = ((SuperSetViewPagerActivity) getActivity()).getExerciseA();
            newExercisesList.add(firstExercise); // Exercise A
            newExercisesList.add(thisExercise); // Exercise B
            Globals.getInstance().fakeDataPutExtra(getActivity(), "super_set_exercises", newExercisesList);
            resultsEditor.putBoolean("boolean_returning_superset", true);

            Log.d(TAG, "thisExercise.getName()" + thisExercise.getName());
            Log.d(TAG, "thisExercise.getHistory().size()" + thisExercise.getHistory().size());
            Log.d(TAG, "firstExercise.getName()" + firstExercise.getName());
            Log.d(TAG, "firstExercise.getHistory().size()" + firstExercise.getHistory().size());
        } else {
            // Stores the updated exercise for the calling activity
            Globals.getInstance().fakeDataPutExtra(getActivity(), "exercise_from_activity_name", thisExercise);
            resultsEditor.putBoolean("boolean_returning_superset", false);
            resultsEditor.putInt("step_position", getActivity().getIntent().getIntExtra("step_position", 66));
        }

        stopRestTimer();

        resultsEditor.putInt("fake_result_code", Activity.RESULT_CANCELED);
        resultsEditor.commit();
        getActivity().setResult(Activity.RESULT_CANCELED);
        SaveListsTask saveTask = new SaveListsTask(getActivity(), getResources().getString(R.string.progress_dialog_saving_configuration_));
        saveTask.execute();
    }

    /**
     * Progress is the timed length as a percentage of the goal, computed in long arithmetic and
     * then cast. A 45000 ms hold against a 60000 ms goal gives 75; 90000 ms gives 150, so values
     * above 100 pass through. Without a positive goal it is 100.
     */
    public void setProgress(PRHistoryItem prItem, long timeTrained){
        int progress;
        if(thisExercise.getGoalTime() > 0) {
            progress = (int) ((timeTrained * 100) / thisExercise.getGoalTime());
        } else {
            progress = 100;
        }

        prItem.setProgress(progress);
    }

    public void hideSwipeSlide(){
        swipeLeftSlidingInBackground.setVisibility(View.GONE);
    }

    /**
     * The timer runs two seconds longer than the countdown and ticks each second. Each tick shows
     * the whole seconds left minus one. For 5000 ms the total is 7000, and the first tick shows
     * about 6 counting down, and when a tick sees 1 whole second left it starts the stopwatch.
     */
    private CountDownTimer createCountDownTimer (long timeInMillisUntilFinished) {

        CountDownTimer c = new CountDownTimer(timeInMillisUntilFinished + 2000, 1000) {

            public void onTick(long millisUntilFinished) {
                countdownFullScreen.setText((String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 1)));
                if(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) == 1) {
                    startChronometer();
                }
            }

            public void onFinish() {
            }
        };

        return c;
    }

    /**
     * Same padding of two seconds as the countdown timer. Each tick stores the remaining time and
     * shows it less one second as mm:ss. For a 90000 ms rest the total is 92000, so the first tick
     * at about 92000 shows 91000 as 01:31.
     */
    private CountDownTimer createRestTimer (long timeInMillisUntilFinished) {

        CountDownTimer c = new CountDownTimer(timeInMillisUntilFinished + 2000, 1000) {

            public void onTick(long millisUntilFinished) {
                timeLeftinMillis = millisUntilFinished;

                String timeInText =String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished - 1000),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished - 1000) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished - 1000)));
                restTimerView.setText(timeInText);
                if(thisFirstExercise){
                    ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText(timeInText);
                }
                if(timeLeftinMillis % 60000 < 1000){
                    Globals.getInstance().isActivityInForeground();
                }
                // The tick with one whole second left is treated as the end of the rest: red
                // panel, 00:00, a mirror on the other superset page, a notification if the app is
                // in the background, and the next button in cycle mode.
                if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) == 1) {
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
                    if(thisSecondExercise) {
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseARestLayoutRed();
                    }
                    restTimerView.setText("00:00");
                    if(thisFirstExercise){
                        ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText("00:00");
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutRed();
                    }
                    restTimerRunning = false;
                    if(!Globals.getInstance().isActivityInForeground()){
                        showRestIntervalFinishedNotification();
                    }
                    if(getActivity().getIntent().getIntExtra("pyramid_mode", 66) == Globals.IN_CYCLE_ACTIVITY) {
                        nextButtonLayout.startAnimation(slide_up_from_button);
                        nextButtonLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            public void onFinish() {
            }
        };

        return c;
    }

    /**
     * Runs the rest countdown on mChronometer by setting its base in the future: remaining time is
     * base minus now. A 60000 ms rest started at T gets base T+60000, and a tick at T+15000 shows
     * 00:45. It is stopped first so a restart replaces the old listener and base.
     */
    private void startRestChronometer(long timeInMillisUntilFinished) {
        Log.d(TAG, "Entered startRestChronometer");
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime() + (timeInMillisUntilFinished));
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                timeLeftinMillis = (SystemClock.elapsedRealtime() - chronometer.getBase())*-1;
                Log.d(TAG, "millisUntilFinished: " + timeLeftinMillis);
                // Once remaining time goes negative, the finished state is shown. The chronometer
                // then stops itself, so this branch runs only once per rest.
                if(timeLeftinMillis < 0){
                    restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
                    if(thisSecondExercise) {
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseARestLayoutRed();
                    }
                    restTimerView.setText("00:00");
                    if(thisFirstExercise){
                        ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText("00:00");
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutRed();
                    }
                    restTimerRunning = false;
                    if(!Globals.getInstance().isActivityInForeground()){
                        showRestIntervalFinishedNotification();
                    }
                    if(getActivity().getIntent().getIntExtra("pyramid_mode", 66) == Globals.IN_CYCLE_ACTIVITY) {
                        nextButtonLayout.startAnimation(slide_up_from_button);
                        nextButtonLayout.setVisibility(View.VISIBLE);
                    }
                    chronometer.stop();
                } else {
                    // mm:ss is whole minutes plus the seconds left over, with minutes not wrapped.
                    // For example 125000 ms gives 2 and 125−120=5, so "02:05".
                    String timeInText =String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(timeLeftinMillis),
                            TimeUnit.MILLISECONDS.toSeconds(timeLeftinMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLeftinMillis)));
                    restTimerView.setText(timeInText);
                    // Exercise A pushes every tick to B's page and keeps B's mirror panel green
                    // while counting.
                    if(thisFirstExercise){
                        ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
                        ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText(timeInText);
                    }
                }
            }
        });
        mChronometer.start();
    }

    /**
     * Opens the adjust-time dialog with the measured time and flags the exercise as done. It
     * cannot be cancelled, so it always ends with a result under ADJUST_TIME_REQUEST, which
     * fakeOnActivityResult uses to reset the stopwatch and save or drop the time.
     */
    private void showAdjustTimeDialog(long timeTrained){
        exerciseDone = true;
        TimePickerAlertDialogFragment timePickerAlertDialogFragment = TimePickerAlertDialogFragment.newInstance(timeTrained, 1);
        timePickerAlertDialogFragment.setTargetFragment(ForTimeSecondExerciseFragment.this, ADJUST_TIME_REQUEST);
        timePickerAlertDialogFragment.setCancelable(false);
        fakeRequestCode = ADJUST_TIME_REQUEST;
        waitingForResults = true;
        timePickerAlertDialogFragment.show(getFragmentManager(), "tag?");
    }

    /**
     * Shows personal record, average and last time on three lines in that order, plus the goal,
     * each as mm:ss with minutes not wrapped at an hour: 3723000 ms shows as 62:03.
     */
    private void loadTimes(){
        String last = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getLastTime()),
                TimeUnit.MILLISECONDS.toSeconds(thisExercise.getLastTime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getLastTime())));
        String history = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getAverageTime()),
                TimeUnit.MILLISECONDS.toSeconds(thisExercise.getAverageTime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getAverageTime())));
        String pr =String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getTimePR()),
                TimeUnit.MILLISECONDS.toSeconds(thisExercise.getTimePR()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getTimePR())));
        lastWorkoutView.setText(pr + "\n" + history + "\n" + last);

        setGoalValueView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getGoalTime()),
                TimeUnit.MILLISECONDS.toSeconds(thisExercise.getGoalTime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getGoalTime()))));
    }

    /**
     * Refreshes the countdown and two notify-me labels from the exercise and rebuilds
     * countDownTimer. It runs at setup and on every resume, so values edited on other screens
     * appear.
     */
    private void setCountdownAndNotificationTimers(){
        Log.d(TAG, "Entered setCountdownAndNotificationTimers");

        getActivity().getString(R.string.countdown_);
        countDownView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getCountDownTime()),
                TimeUnit.MILLISECONDS.toSeconds(thisExercise.getCountDownTime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getCountDownTime()))));

        countDownTimer = createCountDownTimer(thisExercise.getCountDownTime());

        getActivity().getString(R.string.notify_me_1_);
        notificationTextView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getNotifyMeTime()),
                TimeUnit.MILLISECONDS.toSeconds(thisExercise.getNotifyMeTime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getNotifyMeTime()))));

        getActivity().getString(R.string.notify_me_2_);
        notification2TextView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getNotifyMe2Time()),
                TimeUnit.MILLISECONDS.toSeconds(thisExercise.getNotifyMe2Time()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getNotifyMe2Time()))));

        Log.d(TAG, "Leaving setCountdownAndNotificationTimers");
    }

    /**
     * Draws the three on/off switches. A repeat icon is only forced off here when its notification
     * is off. The on-but-not-repeating case is left to setRepeatSwitch, which callers run
     * alongside.
     */
    private void setSwitches(){

        if(thisExercise.isCountDownOn()){
            countDownSwitch.setImageResource(R.drawable.switch_2_on_005b7a_40x80);
        } else {
            countDownSwitch.setImageResource(R.drawable.switch_2_off_dbdbdb_40x80);
        }
        Log.d(TAG, "Countdown switch...OK");

        if(thisExercise.isNotificationOn()){
            notificationSwitch.setImageResource(R.drawable.switch_2_on_005b7a_40x80);
            if(thisExercise.isNotificationRepeat()) {
                repeatImageView.setImageResource(R.drawable.recurring_on_005b7a_40x40);
            }
        } else {
            notificationSwitch.setImageResource(R.drawable.switch_2_off_dbdbdb_40x80);
            repeatImageView.setImageResource(R.drawable.recurring_off_d2d2d2_40x40);
        }
        Log.d(TAG, "Notification switch...OK");

        if(thisExercise.isNotification2On()){
            notification2Switch.setImageResource(R.drawable.switch_2_on_005b7a_40x80);
            if(thisExercise.isNotification2Repeat()) {
                repeat2ImageView.setImageResource(R.drawable.recurring_on_005b7a_40x40);
            }
        } else {
            notification2Switch.setImageResource(R.drawable.switch_2_off_dbdbdb_40x80);
            repeat2ImageView.setImageResource(R.drawable.recurring_off_d2d2d2_40x40);
        }
        Log.d(TAG, "Notification2 switch...OK");
    }

    /**
     * A repeat icon shows as on only when both its repeat flag and its notification are on.
     */
    private void setRepeatSwitch(){
        if(thisExercise.isNotificationRepeat() && thisExercise.isNotificationOn()) {
            repeatImageView.setImageResource(R.drawable.recurring_on_005b7a_40x40);
        } else {
            repeatImageView.setImageResource(R.drawable.recurring_off_d2d2d2_40x40);
        }

        if(thisExercise.isNotification2Repeat() && thisExercise.isNotification2On()) {
            repeat2ImageView.setImageResource(R.drawable.recurring_on_005b7a_40x40);
        } else {
            repeat2ImageView.setImageResource(R.drawable.recurring_off_d2d2d2_40x40);
        }
    }

    /**
     * Creates four broadcast PendingIntents, one per receiver class. They all use request code 0
     * but stay distinct because their intents name different components. The rest one is set and
     * cancelled by the rest-timer methods, and the others by setAlarm and cancelAlarm. From
     * Android 12 a mutability flag is mandatory, hence FLAG_MUTABLE there.
     */
    private void setupAlarmManager() {
        // ************ ALARM MANAGER SETUP ************
        mAlarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        // ** SETTING FOR REST TIMER **
        int pendingIntentFlags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntentFlags = PendingIntent.FLAG_MUTABLE;
        }
        alarmReceiverIntent = new Intent(getActivity().getApplicationContext(), RestAlarmReceiver.class);
        alarmReceiverPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, alarmReceiverIntent, pendingIntentFlags);
        // ** SETTING FOR NOTIFY ME AT - 1 **
        notifymeReceiverIntent = new Intent(getActivity().getApplicationContext(), NotificationAlarmReceiver.class);
        notifymeReceiverPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, notifymeReceiverIntent, pendingIntentFlags);
        // ** SETTING FOR NOTIFY ME AT - 2 **
        notifyme2ReceiverIntent = new Intent(getActivity().getApplicationContext(), NotifyMe2AlarmReceiver.class);
        notifyme2ReceiverPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, notifyme2ReceiverIntent, pendingIntentFlags);
        // ** SETTING FOR GOAL **
        goalReceiverIntent = new Intent(getActivity().getApplicationContext(), GoalAlarmReceiver.class);
        goalReceiverPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, goalReceiverIntent, pendingIntentFlags);
        // ************ ALARM MANAGER SETUP ************
    }

    /**
     * Notification taps reopen the host activity type. CLEAR_TOP together with SINGLE_TOP brings
     * an existing instance forward instead of stacking a new one, and the intent is immutable from
     * Android 6 on.
     */
    private void setupNotificationSystem() {
        if(thisFirstExercise || thisSecondExercise) {
            notificationIntent = new Intent(getActivity(), SuperSetViewPagerActivity.class);
        } else {
            notificationIntent = new Intent(getActivity(), NewOneMoreRepActivity.class);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int pendingIntentFlags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0, notificationIntent, pendingIntentFlags);
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Each pool allows one stream on the music stream. load() is asynchronous, so a play before
     * the sample has finished loading may be silent.
     */
    private void setupSoundPools(){
        countdownBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownBeepId = countdownBeep.load(getActivity().getApplicationContext(), R.raw.countdown_beep, 1);

        countdownLongBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownLongBeepId = countdownLongBeep.load(getActivity().getApplicationContext(), R.raw.countdown_long_beep, 1);

        restTimerFinishedBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        restTimerFinishedBeepId = restTimerFinishedBeep.load(getActivity().getApplicationContext(), R.raw.rest_alarm, 1);

        notifymeAlarm = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        notifymeAlarmId = notifymeAlarm.load(getActivity().getApplicationContext(), R.raw.power_up, 1);

        notifyme2Alarm = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        notifyme2AlarmId = notifyme2Alarm.load(getActivity().getApplicationContext(), R.raw.notification_chime, 1);

        goalAlarm = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        goalAlarmId = goalAlarm.load(getActivity().getApplicationContext(), R.raw.game_intro, 1);
    }

    /**
     * Unloads and releases each pool, then nulls it, so a second call skips the ones already
     * freed. onDestroy calls it.
     */
    private void releaseSoundResources() {
        if(countdownBeep != null){
            countdownBeep.unload(countdownBeepId);
            countdownBeep.release();
            countdownBeep = null;
        }
        if(countdownLongBeep != null){
            countdownLongBeep.unload(countdownLongBeepId);
            countdownLongBeep.release();
            countdownLongBeep = null;
        }
        if(restTimerFinishedBeep != null){
            restTimerFinishedBeep.unload(restTimerFinishedBeepId);
            restTimerFinishedBeep.release();
            restTimerFinishedBeep = null;
        }
        if(notifymeAlarm != null){
            notifymeAlarm.unload(notifymeAlarmId);
            notifymeAlarm.release();
            notifymeAlarm = null;
        }
        if(notifyme2Alarm != null){
            notifyme2Alarm.unload(notifyme2AlarmId);
            notifyme2Alarm.release();
            notifyme2Alarm = null;
        }
        if(goalAlarm != null){
            goalAlarm.unload(goalAlarmId);
            goalAlarm.release();
            goalAlarm = null;
        }
    }

    /**
     * From Android 8 notifications need a channel, so one is created there; older versions ignore
     * the empty channel id. This one cancels itself when tapped, and it replaces the ongoing rest
     * notification because both share an id.
     */
    private void showRestIntervalFinishedNotification() {
        String mChannelId = "";
        if (Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            mChannelId = Utils.createNotificationChannel(getActivity(), "com.zalbelor.calisthenicstrainer.ForTime.RestFinished",
                    "com.zalbelor.calisthenicstrainer.ForTime.RestFinished.channelName");
        }
        restFinishedNotificationBuilder = new NotificationCompat.Builder(getActivity().getApplicationContext(), mChannelId)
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
     * Shown from onPause while a rest is running. It is not auto-cancelled; it stays until
     * replaced by the finished notification or cleared by cancelAll in onResume or onDestroy.
     */
    private void showRestIntervalNotification() {
        String mChannelId = "";
        if (Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            mChannelId = Utils.createNotificationChannel(getActivity(), "com.zalbelor.calisthenicstrainer.ForTime.Rest",
                    "com.zalbelor.calisthenicstrainer.ForTime.Rest.channelName");
        }
        restNotificationBuilder = new NotificationCompat.Builder(getActivity().getApplicationContext(), mChannelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.rest_interval))
                .setContentText(thisExercise.getName())
                .setContentIntent(pendingIntent);
        restNotification = restNotificationBuilder.build();
        mNotificationManager.notify(REST_NOTIFICATION_ID, restNotification);
    }

    /**
     * The ongoing flag keeps the stopwatch notification from being swiped away, and
     * setUsesChronometer makes the system show a running clock in it.
     */
    private void showTimingNotification(){
        String mChannelId = "";
        if (Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            mChannelId = Utils.createNotificationChannel(getActivity(), "com.zalbelor.calisthenicstrainer.ForTime.timing",
                    "com.zalbelor.calisthenicstrainer.ForTime.timing.channelName");
        }
        timingNotificationBuilder = new NotificationCompat.Builder(getActivity().getApplicationContext(), mChannelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Stopwatch")
                .setContentText(getActivity().getString(R.string.timing))
                .setUsesChronometer(true)
                .setContentIntent(pendingIntent);
        timingNotification = timingNotificationBuilder.build();
        timingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(REST_NOTIFICATION_ID, timingNotification);
    }

    /**
     * Exercise B owns no rest timer, since its panel mirrors A's, so only other fragments stop
     * mChronometer, hide the panel and cancel the rest alarm. In cycle mode, once the exercise is
     * done, the next button is revealed.
     */
    public void stopRestTimer(){
        if(!thisSecondExercise) {
            if(mChronometer != null) {
                mChronometer.stop();
            }
            restTimerHoveringLayout.setVisibility(View.GONE);
            if(thisFirstExercise){
                ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutNormal();
            }
            restTimerRunning = false;
            mAlarmManager.cancel(alarmReceiverPendingIntent);
        }
        if(getActivity().getIntent().getIntExtra("pyramid_mode", 66) == Globals.IN_CYCLE_ACTIVITY && exerciseDone) {
            nextButtonLayout.startAnimation(slide_up_from_button);
            nextButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rest length comes from the routine's cycle rest in cycle mode, otherwise from the exercise.
     * Zero or less does nothing. Otherwise it starts the on-screen countdown and sets a wake-up
     * alarm for RestAlarmReceiver at wall-clock now plus the rest length.
     */
    public void startRestTimer(boolean hasAnimation){
        long timeInMillis;
        if(getActivity().getIntent().getIntExtra("pyramid_mode", 66) == Globals.IN_CYCLE_ACTIVITY) {
            timeInMillis = thisRoutine.getcycleRestTime();
            // In cycle mode the panel's instructions are replaced by the text passed in
            // cycle_button_text.
            restTimerInstrucionView.setTextSize(18);
            restTimerInstrucionView.setText(getActivity().getIntent().getStringExtra("cycle_button_text"));
        } else {
            timeInMillis = thisExercise.getRestTime();
        }

        if(timeInMillis > 0) {
            startRestChronometer(timeInMillis);
            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
            if(hasAnimation) {
                restTimerHoveringLayout.startAnimation(slide_up_from_button);
            }
            Log.d(TAG, "restTimerHoveringLayout.startAnimation(slide_up_from_button);");
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
            if(thisFirstExercise){
                ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
            }
            restTimerRunning = true;
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMillis, alarmReceiverPendingIntent);
        }
    }

    /**
     * Variant used when restoring state, which starts from a given remaining time. Any earlier
     * rest alarm is cancelled before the new one is set, so only one stays pending.
     */
    public void startRestTimer(boolean hasAnimation, long timeLeftToSet){
        if(timeLeftToSet > 0) {
            startRestChronometer(timeLeftToSet);
            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
            if(hasAnimation) {
                restTimerHoveringLayout.startAnimation(slide_up_from_button);
            }
            Log.d(TAG, "restTimerHoveringLayout.startAnimation(slide_up_from_button);");
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
            if(thisFirstExercise){
                ((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
            }
            restTimerRunning = true;
            if(mAlarmManager != null && alarmReceiverPendingIntent != null) {
                mAlarmManager.cancel(alarmReceiverPendingIntent);
            }
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeLeftToSet, alarmReceiverPendingIntent);
        }
    }

    /**
     * Starts the stopwatch. When the countdown is on, the base is set in the future by the
     * countdown length, so elapsed time starts negative. Ticks in that range run the countdown
     * display; from zero on they run the stopwatch. With a 10000 ms countdown started at T, a tick
     * at T+3000 sees −7000.
     */
    private void startChronometer() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        countdownFullScreen.setVisibility(View.GONE);

        if(!stopwatchFullScreenLayout.isShown()) {
            stopwatchFullScreenLayout.setVisibility(View.VISIBLE);
        }

        if(thisExercise.isCountDownOn()){
            chronometerFullScreen.setBase(SystemClock.elapsedRealtime() + thisExercise.getCountDownTime());
        } else {
            chronometerFullScreen.setBase(SystemClock.elapsedRealtime());
        }

        chronometerFullScreen.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long chronometerBase = SystemClock.elapsedRealtime() - chronometerFullScreen.getBase();
                Log.d(TAG, "Ellapsed time: " + chronometerBase);
                if(chronometerBase < 0){

                    stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.countdown_running));

                    if(chronometerFullScreen.isShown()) {
                        // Hidden by alpha, not INVISIBLE: an invisible Chronometer stops ticking,
                        // and these ticks run the countdown.
                        chronometerFullScreen.setAlpha(0f);
                    }

                    if(!countdownFullScreen.isShown()) {
                        countdownFullScreen.setVisibility((View.VISIBLE));
                    }

                    // For elapsed −7000 ms, toSeconds truncates to −7 and temp becomes 8. Base
                    // minus now is 7000, so the else branch shows 8.
                    long temp = TimeUnit.MILLISECONDS.toSeconds(chronometerBase) - 1;
                    temp = temp*-1;
                    if(temp > chronometer.getBase() - SystemClock.elapsedRealtime()){
                        countdownFullScreen.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(chronometerBase) * -1));
                    } else {
                        countdownFullScreen.setText(String.valueOf(temp));
                    }

                    // Short beeps sound on every countdown tick within the last five seconds.
                    if(chronometerBase > -5000) {
                        countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1f);
                    }

                } else {
                    stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_running));

                    if(!chronometerFullScreen.isShown()) {
                        chronometerFullScreen.setVisibility(View.VISIBLE);
                    }
                    chronometerFullScreen.setAlpha(1f);

                    if(countdownFullScreen.isShown()) {
                        countdownFullScreen.setVisibility(View.INVISIBLE);
                    }

                    // The first second after zero plays the long start beep; the goal and
                    // notify-me checks apply only after that.
                    if (chronometerBase < 1000) {
                        countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1f);
                    } else {
                        // Goal check in whole seconds: a 60000 ms goal fires on the tick whose
                        // elapsed time is between 60000 and 60999 ms, normally once since ticks
                        // come each second.
                        if (thisExercise.getGoalTime() > 0 && chronometerBase / 1000 == thisExercise.getGoalTime() / 1000) {
                            goalAlarm.play(goalAlarmId, 1, 1, 1, 0, 1f);
                        }
                        if(thisExercise.isNotificationOn()) {
                            if (thisExercise.isNotificationRepeat()) {
                                // Repeating notify-me fires whenever elapsed seconds are a
                                // multiple of the interval: 30000 ms beeps at 30, 60 and 90 s. The
                                // 1000 ms floor keeps the divisor from being 0, which 999/1000
                                // would give.
                                if (thisExercise.getNotifyMeTime() >= 1000 && chronometerBase / 1000 % (thisExercise.getNotifyMeTime() / 1000) == 0) {
                                    notifymeAlarm.play(notifymeAlarmId, 1, 1, 1, 0, 1f);
                                }
                            } else {
                                // One-shot notify-me fires only on the tick whose whole seconds
                                // equal the set time.
                                if (chronometerBase / 1000 == thisExercise.getNotifyMeTime() / 1000) {
                                    notifymeAlarm.play(notifymeAlarmId, 1, 1, 1, 0, 1f);
                                }
                            }
                        }
                        if(thisExercise.isNotification2On()) {
                            if (thisExercise.isNotification2Repeat()) {
                                if (thisExercise.getNotifyMe2Time() >= 1000 && chronometerBase / 1000 % (thisExercise.getNotifyMe2Time() / 1000) == 0) {
                                    notifyme2Alarm.play(notifyme2AlarmId, 1, 1, 1, 0, 1f);
                                }
                            } else {
                                if (chronometerBase / 1000 == thisExercise.getNotifyMe2Time() / 1000) {
                                    notifyme2Alarm.play(notifyme2AlarmId, 1, 1, 1, 0, 1f);
                                }
                            }
                        }
                    }
                }
            }
        });

        // Tells the service which kind of host started it, standalone or superset, along with the
        // title and text for its notification.
        if(!thisFirstExercise && !thisSecondExercise) {
            mMusicLoopService.putExtra("client_activity", MusicLooperService.ONEMOREREP);
        } else {
            mMusicLoopService.putExtra("client_activity", MusicLooperService.SUPERSET);
        }

        mMusicLoopService.putExtra("noitification_title", thisExercise.getName());
        mMusicLoopService.putExtra("noitification_text", getString(R.string.stopwatch_running));

        // ContextCompat starts it as a foreground service on Android 8 and later and as a plain
        // service before that.
        ContextCompat.startForegroundService(getActivity(), mMusicLoopService);
        chronometerFullScreen.setVisibility(View.VISIBLE);
        chronometerFullScreen.start();
        chronometerRunning = true;
    }

    /**
     * Resume variant used after recreation. The base is set in the past by the elapsed time, with
     * no countdown offset added. If state was saved during the countdown, that elapsed value is
     * negative, so the countdown simply continues.
     */
    private void startChronometer(long timeElapsedForRotation) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        countdownFullScreen.setVisibility(View.GONE);

        if(!stopwatchFullScreenLayout.isShown()) {
            stopwatchFullScreenLayout.setVisibility(View.VISIBLE);
        }

        chronometerFullScreen.setBase(SystemClock.elapsedRealtime() - (timeElapsedForRotation));

        chronometerFullScreen.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long chronometerBase = SystemClock.elapsedRealtime() - chronometerFullScreen.getBase();
                Log.d(TAG, "Ellapsed time: " + chronometerBase);
                if(chronometerBase < 0){

                    stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.countdown_running));

                    if(chronometerFullScreen.isShown()) {
                        chronometerFullScreen.setAlpha(0f);
                    }

                    if(!countdownFullScreen.isShown()) {
                        countdownFullScreen.setVisibility((View.VISIBLE));
                    }

                    long temp = TimeUnit.MILLISECONDS.toSeconds(chronometerBase) - 1;
                    temp = temp*-1;
                    if(temp > chronometer.getBase() - SystemClock.elapsedRealtime()){
                        countdownFullScreen.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(chronometerBase) * -1));
                    } else {
                        countdownFullScreen.setText(String.valueOf(temp));
                    }

                    if(chronometerBase > -5000) {
                        countdownBeep.play(countdownBeepId, 1, 1, 1, 0, 1f);
                    }

                } else {
                    stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_running));

                    if(!chronometerFullScreen.isShown()) {
                        chronometerFullScreen.setVisibility(View.VISIBLE);
                    }
                    chronometerFullScreen.setAlpha(1f);

                    if(countdownFullScreen.isShown()) {
                        countdownFullScreen.setVisibility(View.INVISIBLE);
                    }

                    if (chronometerBase < 1000) {
                        countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1f);
                    } else {
                        if (thisExercise.getGoalTime() > 0 && chronometerBase / 1000 == thisExercise.getGoalTime() / 1000) {
                            goalAlarm.play(goalAlarmId, 1, 1, 1, 0, 1f);
                        }
                        if(thisExercise.isNotificationOn()) {
                            if (thisExercise.isNotificationRepeat()) {
                                if (thisExercise.getNotifyMeTime() >= 1000 && chronometerBase / 1000 % (thisExercise.getNotifyMeTime() / 1000) == 0) {
                                    notifymeAlarm.play(notifymeAlarmId, 1, 1, 1, 0, 1f);
                                }
                            } else {
                                if (chronometerBase / 1000 == thisExercise.getNotifyMeTime() / 1000) {
                                    notifymeAlarm.play(notifymeAlarmId, 1, 1, 1, 0, 1f);
                                }
                            }
                        }
                        if(thisExercise.isNotification2On()) {
                            if (thisExercise.isNotification2Repeat()) {
                                if (thisExercise.getNotifyMe2Time() >= 1000 && chronometerBase / 1000 % (thisExercise.getNotifyMe2Time() / 1000) == 0) {
                                    notifyme2Alarm.play(notifyme2AlarmId, 1, 1, 1, 0, 1f);
                                }
                            } else {
                                if (chronometerBase / 1000 == thisExercise.getNotifyMe2Time() / 1000) {
                                    notifyme2Alarm.play(notifyme2AlarmId, 1, 1, 1, 0, 1f);
                                }
                            }
                        }
                    }
                }
            }
        });

        if(!thisFirstExercise && !thisSecondExercise) {
            mMusicLoopService.putExtra("client_activity", MusicLooperService.ONEMOREREP);
        } else {
            mMusicLoopService.putExtra("client_activity", MusicLooperService.SUPERSET);
        }

        mMusicLoopService.putExtra("noitification_title", thisExercise.getName());
        mMusicLoopService.putExtra("noitification_text", getString(R.string.stopwatch_running));

        ContextCompat.startForegroundService(getActivity(), mMusicLoopService);
        chronometerFullScreen.start();
        chronometerRunning = true;
    }

    /**
     * Stops the stopwatch and its service and allows the screen to sleep again. Measured time is
     * now minus base. A positive time opens the adjust dialog; stopping during the countdown, with
     * time at zero or below, resets instead. For example, stopping at −3000 ms resets without a
     * dialog.
     */
    private void stopChronometer(){
        adjustingTime = true;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        chronometerFullScreen.stop();

        getActivity().stopService(mMusicLoopService);

        stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
        chronometerRunning = false;
        notifymes = 0;
        notifymes2 = 0;
        long timeTrained = (SystemClock.elapsedRealtime() - chronometerFullScreen.getBase());

        if(timeTrained > 0) {
            showAdjustTimeDialog(timeTrained);
        } else {
            resetChronometer();
            adjustingTime = false;
        }
    }

    /**
     * Variant of stopChronometer() that first rebases the full-screen chronometer to the given
     * elapsed time.
     */
    private void stopChronometer(long timeElapsedForRotation){
        adjustingTime = true;
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        chronometerFullScreen.stop();

        getActivity().stopService(mMusicLoopService);

        stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
        chronometerRunning = false;
        notifymes = 0;
        notifymes2 = 0;
        chronometerFullScreen.setBase(SystemClock.elapsedRealtime() - (timeElapsedForRotation));

        long timeTrained = chronometerFullScreen.getBase();

        if(timeTrained > 0) {
            showAdjustTimeDialog(timeTrained);
        } else {
            resetChronometer();
            adjustingTime = false;
        }
    }

    /**
     * Stops and hides the stopwatch without recording anything. The host can reach it through
     * RESET_CHRONOMETER_REQUEST or call it directly since it is public.
     */
    public void resetChronometer(){
        chronometerFullScreen.stop();
        getActivity().stopService(mMusicLoopService);
        stopwatchFullScreenLayout.setVisibility(View.GONE);
        chronometerFullScreen.setText("00:00");
        chronometerRunning = false;
    }

    /**
     * Shows the countdown face and hands the countdown to CountdownBroadcastService, passing its
     * length and, in a superset, which exercise asked; stopCountdownHide stops that service and
     * hides the face.
     */
    private void startCountdownHide() {
        stopwatchFullScreenLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.countdown_running));
        stopwatchFullScreenLayout.setVisibility(View.VISIBLE);
        countdownFullScreen.setVisibility(View.VISIBLE);
        chronometerFullScreen.setVisibility(View.INVISIBLE);
        chronometerFullScreen.stop();
        Intent intent = new Intent(getActivity(), CountdownBroadcastService.class);
        intent.putExtra("countdown", thisExercise.getCountDownTime());
        if(thisFirstExercise) {
            intent.putExtra("first_exercise", true);
            intent.putExtra("super_set_boolean", true);
        }
        if(thisSecondExercise) {
            intent.putExtra("first_exercise", false);
            intent.putExtra("super_set_boolean", true);
        }
        ContextCompat.startForegroundService(getActivity(), intent);
        Log.i(TAG, "Started service");
    }

    private void stopCountdownHide(){
        Intent intent = new Intent(getActivity(), CountdownBroadcastService.class);
        getActivity().stopService(intent);
        stopwatchFullScreenLayout.setVisibility(View.GONE);
    }

    /**
     * Cancels both notify-me alarms and the goal alarm; the rest alarm is left to the rest-timer
     * methods.
     */
    private void cancelAlarm(){
        if(mAlarmManager!= null) {
            mAlarmManager.cancel(notifymeReceiverPendingIntent);
            mAlarmManager.cancel(notifyme2ReceiverPendingIntent);
            mAlarmManager.cancel(goalReceiverPendingIntent);
        }
    }

    /**
     * Schedules wall-clock alarms measured from the moment the stopwatch passes zero. With the
     * countdown on, that moment is the countdown minus one second away. A 10000 ms countdown and a
     * 30000 ms notify time fire at now+39000. Repeating alarms then recur at the notify interval.
     */
    private void setAlarm() {
        long timeForReceiver = 0;

        if(thisExercise.isCountDownOn()){
            timeForReceiver = thisExercise.getCountDownTime() - 1000;
        }

        if(thisExercise.isNotificationOn() && !thisExercise.isNotificationRepeat()) {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (thisExercise.getNotifyMeTime() + timeForReceiver), notifymeReceiverPendingIntent);
        }

        if(thisExercise.isNotificationOn() && thisExercise.isNotificationRepeat()) {
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (thisExercise.getNotifyMeTime() + timeForReceiver), thisExercise.getNotifyMeTime(), notifymeReceiverPendingIntent);
        }

        if(thisExercise.isNotification2On() && !thisExercise.isNotification2Repeat()) {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (thisExercise.getNotifyMe2Time() + timeForReceiver), notifyme2ReceiverPendingIntent);
        }

        if(thisExercise.isNotification2On() && thisExercise.isNotification2Repeat()) {
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (thisExercise.getNotifyMe2Time() + timeForReceiver), thisExercise.getNotifyMe2Time(), notifyme2ReceiverPendingIntent);
        }

        if(thisExercise.getGoalTime() > 0) {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (thisExercise.getGoalTime() + timeForReceiver), goalReceiverPendingIntent);
        }
    }

    public boolean timing(){
        return chronometerRunning;
    }

    /**
     * Hosts read the live exercise through this, for example to return the pair from a superset.
     */
    public Exercise getExercise() {
        return thisExercise;
    }

    /**
     * Lets the host mirror the other superset page's rest state on this panel. The panel is
     * resized only when it was hidden and is being revealed now.
     */
    public void makeRestLayoutGreen() {
        restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
        if(!restTimerHoveringLayout.isShown()) {
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
        }
    }

    public void makeRestLayoutRed() {
        restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
        if(!restTimerHoveringLayout.isShown()) {
            restTimerHoveringLayout.setVisibility(View.VISIBLE);
            resizeRestLayout();
        }
    }

    public void makeRestLayoutNormal() {
        restTimerHoveringLayout.setVisibility(View.GONE);
    }

    public void setRestTimerText(String timeRemaining){
        restTimerView.setText(timeRemaining);
    }

    /**
     * Returns the exercise's own rest length, not the routine's cycle rest.
     */
    public long getRestTimerCountdown(){
        return thisExercise.getRestTime();
    }

    /**
     * Stops the current rest, stores the new length and starts a fresh rest with it. In cycle mode
     * a new value of zero returns before restarting; elsewhere startRestTimer skips a zero length,
     * so zero ends the rest in both cases.
     */
    public void changeRestTimerCountdown(long newTimerCountDown, boolean hasAnimation) {
        stopRestTimer();
        restTimerRunning = false;

        if(getActivity().getIntent().getIntExtra("pyramid_mode", 0) == Globals.IN_CYCLE_ACTIVITY) {
            thisRoutine.setcycleRestTime(newTimerCountDown);
            if (newTimerCountDown == 0) {
                return;
            }
        } else {
            thisExercise.setRestTime(newTimerCountDown);
        }
        startRestTimer(hasAnimation);
    }

    /**
     * Receiving data from Activities launched by this fragment
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes from the platform are used only for the reset request.
        // Everything else is dispatched with the stored fakeRequestCode and the result read from
        // the preferences file, where 66 means nothing was stored.
        Log.d(TAG, "Entered onActivityResult");
        if (requestCode == RESET_CHRONOMETER_REQUEST) {
            Log.d(TAG, "requestCode == RESET_CHRONOMETER_REQUEST");
            resetChronometer();
        } else {
            int result = activityResults.getInt("fake_result_code", 66);
            Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
            Log.d(TAG, "result: " + result);

            if(waitingForResults) {
                fakeOnActivityResult(fakeRequestCode, result, data);
            }
        }
    }

    /**
     * Handles a finished launch or dialog by request code. fakeRequestCode is set back to 66
     * first, so the request counts as handled even if a branch returns early.
     */
    public void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Entered fakeOnActivityResult");

        fakeRequestCode = 66;
        Log.d(TAG, "fakeRequestCode was reset");

        if (requestCode == VIEW_HISTORY_REQUEST) {
            Log.d(TAG, "requestCode == VIEW_HISTORY_REQUEST");
            if(useSerializedExtra){
                // The edited exercise is read back from the Globals file extra, and the file is
                // deleted so a later request cannot read stale data.
                thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(getActivity(), "exercise_from_activity_name");
                getActivity().deleteFile("exercise_from_activity_name");
            }
        }

        if (requestCode == SET_REST_TIMER_REQUEST) {
            Log.d(TAG, "requestCode == SET_REST_TIMER_REQUEST");
            // Dialogs return their chosen time under TIME_FROM_FRAGMENT_DIALOG. Exercise B
            // forwards a rest change to A through the host, since A owns the rest timer.
            if (data != null) {
                long restTimer = data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG, 0);
                if(thisSecondExercise){
                    ((SuperSetViewPagerActivity) getActivity()).changeExerciseARestTimerCountdown(restTimer);
                } else {
                    changeRestTimerCountdown(restTimer, true);
                }
            }
        }

        if (requestCode == SET_GOAL_TIME_REQUEST) {
            Log.d(TAG, "requestCode == SET_GOAL_TIME_REQUEST");
            if (data != null) {
                thisExercise.setGoalTime(data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG, 0));
                loadTimes();
            }
        }

        if (requestCode == SET_COUNT_DOWN_TIMER_REQUEST) {
            Log.d(TAG, "requestCode == SET_COUNT_DOWN_TIMER_REQUEST");
            if (data != null) {
                // Picking a countdown also turns it on, rebuilds countDownTimer and refreshes the
                // label and switches.
                thisExercise.setCountDownTime(data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG, 0));
                countDownTimer = createCountDownTimer(thisExercise.getCountDownTime());
                countDownView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getCountDownTime()),
                        TimeUnit.MILLISECONDS.toSeconds(thisExercise.getCountDownTime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getCountDownTime()))));
                thisExercise.setCountDownOn(true);
                setSwitches();
            }
        }

        if (requestCode == SET_ALARM_AT_REQUEST) {
            Log.d(TAG, "requestCode == SET_ALARM_AT_REQUEST");
            if (data != null) {
                // Choosing a new notify-me time resets its counter and turns that notification on.
                notifymes = 0;
                thisExercise.setNotifyMeTime(data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG, 0));
                notificationTextView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getNotifyMeTime()),
                        TimeUnit.MILLISECONDS.toSeconds(thisExercise.getNotifyMeTime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getNotifyMeTime()))));
                thisExercise.setNotificationOn(true);
                setSwitches();
            }
        }

        if (requestCode == SET_ALARM_AT_2_REQUEST) {
            Log.d(TAG, "requestCode == SET_ALARM_AT_2_REQUEST");
            if (data != null) {
                notifymes2 = 0;
                thisExercise.setNotifyMe2Time(data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG, 0));
                notification2TextView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(thisExercise.getNotifyMe2Time()),
                        TimeUnit.MILLISECONDS.toSeconds(thisExercise.getNotifyMe2Time()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(thisExercise.getNotifyMe2Time()))));
                thisExercise.setNotification2On(true);
                setSwitches();
            }
        }

        // The stopwatch is always reset here. When the dialog asked to save, a history item with
        // the chosen time, its progress toward the goal and today's date is added. For an exercise
        // passed by intent, the same item is also added to every global exercise with a matching
        // id.
        if (requestCode == ADJUST_TIME_REQUEST) {
            adjustingTime = false;
            Log.d(TAG, "requestCode == ADJUST_TIME_REQUEST");
            resetChronometer();
            if (data != null) {
                saveTime = data.getBooleanExtra(SAVE_TIME_BOOLEAN, false);
                if (saveTime) {
                    long timeInMilliseconds = data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG, 0);
                    PRHistoryItem prItem = new PRHistoryItem(timeInMilliseconds);
                    setProgress(prItem, timeInMilliseconds);
                    prItem.setCurrentDate();

                    thisExercise.addToTimeHistory(prItem);

                    if(useSerializedExtra) {
                        for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
                            if (e.getId() == thisExercise.getId()) {
                                e.addToTimeHistory(prItem);
                                Log.i(TAG, "saved to general history");
                            }
                        }
                    }
                    loadTimes();
                }
                saveTime = false;

                // After the result: in cycle mode, rest starts if more exercises follow and the
                // cycle rest is positive, otherwise the next button appears. Outside cycle mode,
                // exercise A shows the swipe hint and B or a standalone exercise moves on to rest.
                if(getActivity().getIntent().getIntExtra("pyramid_mode", 66) == Globals.IN_CYCLE_ACTIVITY) {
                    if(getActivity().getIntent().getBooleanExtra("not_last_exercise", false) && thisRoutine.getcycleRestTime() > 0) {
                        startRestTimer(true);
                        Log.d(TAG, "if(getActivity().getIntent().getBooleanExtra(RoutineActivity.NOT_LAST_EXERCISE_BOOLEAN, false)): startRestTimer(true);");
                    } else {
                        Log.d(TAG, "else");
                        nextButtonLayout.startAnimation(slide_up_from_button);
                        nextButtonLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // First exercise of a super set: shows the swipe hint
                    if ((thisFirstExercise)){
                        swipeLeftSlidingInBackground.setVisibility(View.VISIBLE);
                        handle_pull_to_left.startAnimation(slide_in_from_right);
                    } else if(getActivity().getIntent().getIntExtra("pyramid_mode", 66) == Globals.IN_CYCLE_ACTIVITY){
                         // Nothing to do here
                    } else {
                        // Exercise B: if A is rep-based and its sets already validate, the next
                        // button appears and no rest starts. If A is time-based, the next button
                        // appears too. In both other cases A's rest timer is started through the
                        // host and shown green on B's panel.
                        if(thisSecondExercise){
                            if(((SuperSetViewPagerActivity) getActivity()).isFragment1forReps() && ((SuperSetViewPagerActivity) getActivity()).exerciseASetsOKWithoutToasts()){
                                nextButtonLayout.startAnimation(slide_up_from_button);
                                nextButtonLayout.setVisibility(View.VISIBLE);
                                return;
                            } else if(((SuperSetViewPagerActivity) getActivity()).isFragment1forTime()){
                                nextButtonLayout.startAnimation(slide_up_from_button);
                                nextButtonLayout.setVisibility(View.VISIBLE);
                            }
                            ((SuperSetViewPagerActivity) getActivity()).startExerciseARestTimer();

                            restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
                            restTimerHoveringLayout.startAnimation(slide_up_from_button);
                            restTimerHoveringLayout.setVisibility(View.VISIBLE);
                            resizeRestLayout();
                        } else {
                            // Standalone exercise: rest starts, the start label becomes "repeat"
                            // for another attempt, and the next button slides up.
                            startRestTimer(true);
                            stopwatchStartTextView.setText(R.string.repeat);
                            nextButtonLayout.startAnimation(slide_up_from_button);
                            nextButtonLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        // Unlike history, the configuration screen's edits are reloaded only when the stored
        // result is RESULT_OK.
        if(requestCode == CONFIGURE_EXERCISE_REQUEST && resultCode == Activity.RESULT_OK) {
            if(useSerializedExtra) {
                thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(getActivity(), "exercise_from_activity_name");
                getActivity().deleteFile("exercise_from_activity_name");
            }
        }

        // Runs after every branch except the early return above, ending the pending state.
        waitingForResults = false;
        Log.d(TAG, "waitingForResults set to false");
    }

    @Override
    public void onDestroy() {
        // Clears every notification, stops the rest countdown with its alarm, cancels the
        // countdown timer, stops the stopwatch service and frees the sound pools before the
        // fragment goes away.
        Log.d(TAG, "Entered onDestroy");
        if(mNotificationManager!=null) {
            mNotificationManager.cancelAll();
        }
        if(mChronometer!= null) {
            mChronometer.stop();
            mAlarmManager.cancel(alarmReceiverPendingIntent);
        }
        if(countDownTimer!= null)countDownTimer.cancel();
        getActivity().stopService(mMusicLoopService);
        releaseSoundResources();
        Log.i(TAG, "Stopped service");
        mToast.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "Entered onPause");
        Log.i(TAG, "Unregistered broacast receiver");

        // Launches of history and configuration set only fakeRequestCode; marking the request
        // pending here is what lets onActivityResult dispatch their result when the fragment comes
        // back.
        if(fakeRequestCode != 66){
            waitingForResults = true;
        } else {
            waitingForResults = false;
        }

        int result = activityResults.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);
        Log.d(TAG, "waitingForResutls: " + waitingForResults);

        if(mNotificationManager != null) {
            // While a rest runs in the background, a notification keeps it visible; onResume
            // removes it.
            if (restTimerRunning) {
                showRestIntervalNotification();
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Entered onResume");

        // The exercise name becomes the bold upper-case title outside configuration mode. In
        // configuration mode the title set during setup is kept and left-aligned.
        if(!getActivity().getIntent().getBooleanExtra("configuration_mode_boolean", false)){
            appTitleBar.setText(thisExercise.getName().toUpperCase());
            appTitleBar.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            appTitleBar.setGravity(Gravity.LEFT);
            appTitleBar.setTypeface(Typeface.DEFAULT);
        }

        // Clears the shared results file on every resume so an old fake_result_code cannot be read
        // for a later request. When returning from an activity, onActivityResult runs before
        // onResume, so the fresh code has already been read.
        resultsEditor.clear();
        resultsEditor.commit();
        Log.d(TAG, "results sharedPreferences was reset");

        // Back in the foreground, the rest and timing notifications are no longer needed.
        if(mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }

        Log.i(TAG, "Registered broacast receiver");

        // Refreshes labels and switches, since a configuration screen or history screen may have
        // changed the exercise.
        loadTimes();
        setCountdownAndNotificationTimers();
        setSwitches();
        setRepeatSwitch();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "Entered onSaveInstanceState");
        // Exercise B saves no rest state because it has no rest timer of its own. Remaining time
        // is saved together with an elapsedRealtime timestamp, so the restore can subtract the
        // time spent away.
        if(!thisSecondExercise) {
            outState.putBoolean(REST_TIMER_RUNNING_ON_DESTROY, restTimerRunning);
            if (restTimerRunning) {
                outState.putLong(REST_TIMER_TIME_LEFT_ON_DESTROY, timeLeftinMillis);
                outState.putLong(SYSTEM_TIME_ON_DESTROY, SystemClock.elapsedRealtime());
                Log.d(TAG, "timeLeftinMillis = " + timeLeftinMillis);
                Log.d(TAG, "SYSTEM_TIME_ON_DESTROY = " + SystemClock.elapsedRealtime());
            }
        }
        // The stopwatch's elapsed time (negative during the countdown) is saved with the same
        // timestamp key, written here after the rest branch.
        if (chronometerRunning) {
            outState.putBoolean(CHRONOMETER_RUNNING_ON_DESTROY, true);
            outState.putLong(ELAPSED_TIME_ON_DESTROY, SystemClock.elapsedRealtime() - chronometerFullScreen.getBase());
            outState.putLong(SYSTEM_TIME_ON_DESTROY, SystemClock.elapsedRealtime());
        }

        // Keeps the pending request across recreation so its result can still be matched.
        outState.putInt("fake_request_code", fakeRequestCode);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "Entered onActivityCreated");
        // Restores the stopwatch with the saved elapsed time plus the gap since saving. Saved at
        // 20000 ms and restored 3000 ms later, it resumes at 23000.
        if(savedInstanceState != null){
            if(savedInstanceState.getBoolean(CHRONOMETER_RUNNING_ON_DESTROY, false)) {
                long timeElapsedOnPause = savedInstanceState.getLong(ELAPSED_TIME_ON_DESTROY, 0);
                long timeElapsedForRotation = timeElapsedOnPause + (SystemClock.elapsedRealtime() - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0));
                startChronometer(timeElapsedForRotation);
            }

            if(!thisSecondExercise) {
                if (savedInstanceState.getBoolean(REST_TIMER_RUNNING_ON_DESTROY, false)) {
                    long timeLeftOnPause = savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY, 0);
                    Log.d(TAG, "savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY) = " + savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY, 0));
                    Log.d(TAG, "SystemClock.elapsedRealtime() = " + SystemClock.elapsedRealtime());
                    Log.d(TAG, "savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY) = " + savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0));
                    Log.d(TAG, "time passed = " + (SystemClock.elapsedRealtime() - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0)));
                    // Remaining rest is the saved value minus the gap: 45000 saved and 5000 passed
                    // resumes at 40000. If nothing is left, the finished state is shown instead of
                    // a running timer.
                    long timePassed = SystemClock.elapsedRealtime() - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0);
                    long timerCountDown = timeLeftOnPause - (timePassed);
                    Log.d(TAG, "timerCountDown = " + timerCountDown);
                    if (timerCountDown > 0) {
                        startRestTimer(false, timerCountDown);
                    } else {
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
            }

            // Any code other than 66 means a launch or dialog was still open when the state was
            // saved.
            fakeRequestCode = savedInstanceState.getInt("fake_request_code");
            waitingForResults = fakeRequestCode != 66;

            if(waitingForResults && (fakeRequestCode == VIEW_HISTORY_REQUEST || fakeRequestCode == CONFIGURE_EXERCISE_REQUEST)) {
                Log.d(TAG, "waiting for results");
                int result = activityResults.getInt("fake_result_code", 66);
                Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
                Log.d(TAG, "result: " + result);

                // Data is null here. Only VIEW_HISTORY, and CONFIGURE when the stored result is
                // RESULT_OK, reload anything. Dialog requests stay pending until the dialog
                // delivers its result.
                fakeOnActivityResult(fakeRequestCode, result, null);
            } else {
                Log.d(TAG, "not waiting for results");
                int result = activityResults.getInt("fake_result_code", 66);
                Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
                Log.d(TAG, "result: " + result);

            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Records the screen height in pixels, then adds a one-time pre-draw listener that removes
     * itself and applies the height just before the next frame, after the panel has been made
     * visible. On a 1920-pixel screen the panel becomes 960 pixels high.
     */
    private void resizeRestLayout(){
        Log.d(TAG, "Resizing image views");
        // Sets the rest layout height to half of the screen height
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        screenHeight = displaymetrics.heightPixels;
        Log.d(TAG, "screenHeight: " + screenHeight);

        ViewTreeObserver vto = restTimerHoveringLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                restTimerHoveringLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                restTimerHoveringLayout.getLayoutParams().height = screenHeight/2;
                restTimerHoveringLayout.requestLayout();
                return true;
            }
        });
    }
}
