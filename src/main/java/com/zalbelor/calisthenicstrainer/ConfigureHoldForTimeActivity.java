/*
 * Lets the user edit one exercise's timing, set and rep options, and hands the changes back
 * through a private SharedPreferences file rather than through result Intents. onCreate picks the
 * exercise from the intent or from the global list and copies its values into temp fields. It then
 * wires each row to a time or number picker and shows only the rows that fit the mode: for time,
 * cycle, triangle or plain sets. Picker callbacks update the temp fields and labels;
 * acceptButtonMethod writes them into the exercise, sets reload flags, commits the result and
 * starts SaveListsTask, whose completion finishes the activity. A manual-setup request started
 * from here is tracked in fakeRequestCode so that its result, read from the shared file, is
 * handled once even if the activity is recreated in between.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;

/**
 * Implements the picker and save-task callback interfaces so each dialog and the save task report
 * straight back to this activity; the request codes below tell the picker replies apart.
 */
public class ConfigureHoldForTimeActivity extends FragmentActivity implements TimePickerDialogFragment.TimePickerDialogListener, GetNumberDialogWithPicker.NumberPickerDialogListener, SaveListsTask.SaveListsTaskListener {
	
	private TextView appTitleBar;
	
	private LinearLayout acceptImageView;

	private TextView setupWorkoutTextView;
	
	/**
	 * The exercise being edited. Outside routine mode it is the same object held in the global
	 * exercise list, so every setter call changes that list entry directly.
	 */
	private Exercise thisExercise;
	
	/**
	 * Switch state when the screen opened; accept and Back compare the current exercise flag
	 * against it to decide whether the workout must reload.
	 */
	private boolean isOnemoreRepOnEntry;
	/**
	 * Set only after manual setup reports through the shared file that the programmed workout
	 * changed; it forces RELOAD_WORKOUT on accept.
	 */
	private boolean programmedChanged;
	private boolean isSuperset;
	private int sets;
	private int repsPerCycle;
	/**
	 * Edited values in milliseconds; nothing reaches the exercise until acceptButtonMethod copies
	 * them across, so leaving with Back discards them.
	 */
	private long tempCountDownTimerCountDown;
	private long tempNotificationTimerCountDown;
	private long tempNotification2TimerCountDown;
	private long tempRestTimerCountDown;
	private long tempRepRestRatio;
	public static final String CONFIGURE_TRIANGLE = "configure_triangle";
	public static final String CONFIGURE_CYCLE = "configure_cycle";
	private long tempGoalTime;
	
	//request codes
	private static final int SET_SETS_REQUEST = 0;
	private static final int SET_REST_TIMER_REQUEST = 1;
	private static final int SET_COUNTDOWN_REQUEST = 2;
	private static final int SET_NOTIFICATION_REQUEST = 3;
	private static final int SET_NOTIFICATION_2_REQUEST = 4;
	private static final int SET_REP_REST_RATIO_REQUEST = 5;
	private static final int MANUAL_SETUP_REQUEST = 6;
	private static final int SET_REPS_PER_CYCLE_REQUEST = 7;
	private static final int SET_GOAL_TIME_REQUEST = 8;
	
	private Context mContext;

	private static final String TAG = "ConfigureActivity";
	/**
	 * Private preferences file used as the result channel: result codes, change flags and cycle
	 * values are written to and read from it instead of result Intents.
	 */
	private SharedPreferences activityResults;
	/**
	 * One editor shared by all methods; puts accumulate until handBackResult or
	 * onSaveInstanceState commits them together.
	 */
	private SharedPreferences.Editor resultsEditor;
	/**
	 * True while a result from a started activity still has to be handled; fakeOnActivityResult
	 * clears it so the result is processed only once.
	 */
	private boolean waitingForResults = false;
	/**
	 * Request code of the activity started for a result; 66 is the value every check in this class
	 * treats as nothing pending.
	 */
	private int fakeRequestCode = 66;
	
	public static final String REP_REST_RATIO_CHANGED = "reload_rep_rest_ratio";
	public static final String REST_TIMER_CHANGED = "reload_rest_timer";
	public static final String NOTIFICATION_TIMER_CHANGED = "reload_notification_timer";
	public static final String NOTIFICATION_2_TIMER_CHANGED = "reload_notification_2_timer";
	public static final String COUNTDOWN_TIMER_CHANGED = "reload_countdown";
	
	public static final String NEW_REP_REST_RATIO_ = "new_rep_rest_ratio";
	public static final String NEW_REST_TIMER_COUNTDOWN = "new_rest_timer_countdown";
	public static final String NEW_COUNTDOWN_TIMER_COUNTDOWN = "new_countdown";
	public static final String NEW_NOTIFICATION_TIMER_COUNTDOWN = "new_notification_timer_countdown";
	public static final String NEW_NOTIFICATION_2_TIMER_COUNTDOWN = "new_notification_timer_2_countdown";
	
	public static final String RELOAD_WORKOUT = "reload";
	public static final String PROGRAMMED_WORKOUT_CHANGED = "programmed_workout_changed";
	private LinearLayout numberOfSetsLinearLayout;
	private LinearLayout restIntervalLinearLayout;
	private TextView numberOfSetsTextView;
	private TextView restIntervalTextView;
	private LinearLayout restRepRatioLinearLayout;
	private TextView restRepRatioTextView;
	private LinearLayout countdownLinearLayout;
	private LinearLayout notificationLinearLayout;
	private LinearLayout notification2LinearLayout;
	private TextView countdownTextView;
	private TextView notificationTextView;
	private TextView notification2TextView;
	private LinearLayout goalTimeLinearLayout;
	private TextView goalTimeTextView;
	private LinearLayout setupWorkoutLinearLayout;
	private ImageView setupWorkoutMoreArrow;
	private TextView setupWorkoutSubTitleTextView;
	private LinearLayout onemorerepSwtichLinearLayout;
	private LinearLayout repsPerCycleLinearLayout;
	private ImageView onemorerepSwitch;
	private TextView repsPerCycleValueTextView;
	private TextView restIntervalSubTitleTextView;
	private TextView restIntervalLabelTextView;
	private TextView numberOfSetsSubTitle;
	private TextView numberOfSetsTitle;
	private TextView repsPerCycleTitle;
	private TextView repsPerCycleSubTitle;
	
	/**
	 * True when the exercise came only from the intent extra; the edited copy must then be written
	 * back through Globals for the caller to read.
	 */
	private boolean useSerializedExtra = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_configure_hold_for_time);
		
		mContext = this;
		
		activityResults = getSharedPreferences("ActivtyResultsPrefsFile", MODE_PRIVATE);
		Log.d(TAG,"activityResults initialized");
		resultsEditor = activityResults.edit();
		Log.d(TAG,"editor initialized");
		
		// On recreation the global lists must be rebuilt before the exercise lookup below. The
		// killed flag, set in onSaveInstanceState, chooses restoring the saved lists; otherwise
		// they are reloaded.
		if (savedInstanceState != null) {
			
			Log.d(TAG,"savedInstanceState != null");
			
			Globals globals = Globals.getInstance();
			
			if (activityResults.getBoolean("activity_that_was_killed", false) == true) {
				Log.d(TAG,"This activity was killed");
				
				globals.getListsOutstate(this);
				// Cleared and committed at once so a later recreation without a new save does not
				// restore stale lists.
				resultsEditor.putBoolean("activity_that_was_killed", false);
				resultsEditor.commit();
			}
			else {
				Log.d(TAG,"Recreating backstack activity");
				globals.initializeAndLoadArrayLists(this);
			}
		}
		
		// Routine mode edits the deserialized copy itself, since it is not looked up in the global
		// list.
		if (getIntent().getBooleanExtra("is_routine_boolean", false) == true) {
		
			thisExercise = (Exercise)getIntent().getSerializableExtra("exercise_from_activity_name");
			Log.d(TAG,"Got the exercise");
			useSerializedExtra = true;
		}
		else {
			// Otherwise the exercise is matched by id in the global list so edits land on the
			// shared object; if several entries share the id, the loop keeps the last match.
			Exercise localExercise = (Exercise)getIntent().getSerializableExtra("exercise_from_activity_name");
			
			for (Exercise e:Globals.getInstance().getExercisesArrayList()) {
				if (e.getId() == localExercise.getId()) {
					thisExercise = e;
					Log.i(TAG,"exercise found...");
				}
			}
			
			useSerializedExtra = false;
		}
		isSuperset = getIntent().getBooleanExtra("is_superset", false);
		// Seeds every temp field from the exercise; repsPerCycle alone comes from the intent, with
		// a default when the extra is missing.
		tempGoalTime=thisExercise.getGoalTime();
		tempRestTimerCountDown = thisExercise.getRestTime();
		tempCountDownTimerCountDown=thisExercise.getCountDownTime();
		tempNotificationTimerCountDown=thisExercise.getNotifyMeTime();
		tempNotification2TimerCountDown=thisExercise.getNotifyMe2Time();
		tempRepRestRatio=thisExercise.getRestRepRatio();
		sets = thisExercise.getPreferredNumberOfSets();
		repsPerCycle = getIntent().getIntExtra("reps_per_cycle", 66);
		isOnemoreRepOnEntry = thisExercise.isOnemorerepOn();
		
		programmedChanged = false;
		
		// Cycle mode keeps its own switch state, defaulting to on, instead of using the exercise's
		// flag.
		if (getIntent().getBooleanExtra(CONFIGURE_CYCLE, false) == true) {

			oneMoreRepOn = getIntent().getBooleanExtra("one_more_rep_on", true);
		}
		
		appTitleBar = (TextView)findViewById(R.id.appTitleBar);
		acceptImageView = (LinearLayout)findViewById(R.id.acceptImageView);
		
		numberOfSetsLinearLayout = (LinearLayout)findViewById(R.id.numberOfSetsLinearLayout);
		numberOfSetsTitle = (TextView)findViewById(R.id.numberOfSetsTitle);
		numberOfSetsSubTitle = (TextView)findViewById(R.id.numberOfSetsSubTitle);
		numberOfSetsTextView = (TextView)findViewById(R.id.numberOfSetsTextView);
		
		repsPerCycleLinearLayout = (LinearLayout)findViewById(R.id.repsPerCycleLinearLayout);
		repsPerCycleTitle = (TextView)findViewById(R.id.repsPerCycleTitle);
		repsPerCycleSubTitle = (TextView)findViewById(R.id.repsPerCycleSubTitle);
		repsPerCycleValueTextView = (TextView)findViewById(R.id.repsPerCycleValueTextView);
		
		restIntervalLinearLayout = (LinearLayout)findViewById(R.id.restIntervalLinearLayout);
		restIntervalLabelTextView = (TextView)findViewById(R.id.restIntervalLabelTextView);
		restIntervalSubTitleTextView = (TextView)findViewById(R.id.restIntervalSubTitleTextView);
		restIntervalTextView = (TextView)findViewById(R.id.restIntervalTextView);
		
		setupWorkoutLinearLayout = (LinearLayout)findViewById(R.id.setupWorkoutLinearLayout);
		setupWorkoutTextView = (TextView)findViewById(R.id.setupWorkoutTextView);
		setupWorkoutSubTitleTextView = (TextView)findViewById(R.id.setupWorkoutSubTitleTextView);
		setupWorkoutMoreArrow = (ImageView)findViewById(R.id.setupWorkoutMoreArrow);
		
		onemorerepSwtichLinearLayout = (LinearLayout)findViewById(R.id.onemorerepSwtichLinearLayout);
		onemorerepSwitch = (ImageView)findViewById(R.id.onemorerepSwitch);
		
		restRepRatioLinearLayout = (LinearLayout)findViewById(R.id.restRepRatioLinearLayout);
		restRepRatioTextView = (TextView)findViewById(R.id.restRepRatioTextView);
		
		countdownLinearLayout = (LinearLayout)findViewById(R.id.countdownLinearLayout);
		countdownTextView = (TextView)findViewById(R.id.countdownTextView);
		
		notificationLinearLayout = (LinearLayout)findViewById(R.id.notificationLinearLayout);
		notificationTextView = (TextView)findViewById(R.id.notificationTextView);
		
		notification2LinearLayout = (LinearLayout)findViewById(R.id.notification2LinearLayout);
		notification2TextView = (TextView)findViewById(R.id.notification2TextView);
		
		goalTimeLinearLayout = (LinearLayout)findViewById(R.id.goalTimeLinearLayout);
		goalTimeTextView = (TextView)findViewById(R.id.goalTimeTextView);
		
		
		appTitleBar.setText(getString(R.string.configure_)+thisExercise.getName());
		numberOfSetsTextView.setText(""+sets);
		repsPerCycleValueTextView.setText(""+repsPerCycle);
		// Times are milliseconds shown as mm:ss; for 95000 the minutes are 95000/60000 = 1 and the
		// seconds 35000/1000 = 35, giving "01:35". Minutes past 99 print with more digits.
		restIntervalTextView.setText(String.format("%02d:%02d", tempRestTimerCountDown/60000,(tempRestTimerCountDown%60000/1000)));
		countdownTextView.setText(String.format("%02d:%02d", (tempCountDownTimerCountDown/60000),(tempCountDownTimerCountDown%60000/1000)));
		notificationTextView.setText(String.format("%02d:%02d", (tempNotificationTimerCountDown/60000),(tempNotificationTimerCountDown%60000/1000)));
		notification2TextView.setText(String.format("%02d:%02d", (tempNotification2TimerCountDown/60000),(tempNotification2TimerCountDown%60000/1000)));
		restRepRatioTextView.setText(String.format("%02d:%02d", (tempRepRestRatio/60000), (tempRepRestRatio%60000/1000)));
		goalTimeTextView.setText(String.format("%02d:%02d", (thisExercise.getGoalTime()/60000) , (thisExercise.getGoalTime()%60000/1000)));
		
		acceptImageView.setOnClickListener(new OnClickListener() {
			
            @Override
			public void onClick(View view) {
				
				acceptButtonMethod();
			}
		});
		
		numberOfSetsLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Seeds the picker with the count currently shown; the chosen value returns
				// through onFinishNumberPickerDialog tagged with SET_SETS_REQUEST.
				GetNumberDialogWithPicker.newInstance("Sets", Integer.parseInt(numberOfSetsTextView.getText().toString()), 11, 0, 10, SET_SETS_REQUEST).show(getSupportFragmentManager(), "tag?");
			}
		});
		
		
		repsPerCycleLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Picking reps by hand turns the cycle switch off first, so the reps row is
				// redrawn as active before the picker opens.
				oneMoreRepOn = false;
				setOnemorerepSwitch();
				GetNumberDialogWithPicker.newInstance("Reps", Integer.parseInt(repsPerCycleValueTextView.getText().toString()), 999, 0, 10, SET_REPS_PER_CYCLE_REQUEST).show(getSupportFragmentManager(), "tag?");
			}
		});
		
		goalTimeLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Each time picker starts from its temp value and replies through
				// onFinishTimePickerDialog with the request code given here.
				TimePickerDialogFragment.newInstance(tempGoalTime, 1, 10, SET_GOAL_TIME_REQUEST).show(getSupportFragmentManager(), "tag?");
			}
		});
				
		
		restIntervalLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Supersets never open the rest picker, even though the row is also hidden for
				// them further down.
				if (isSuperset == false) {
					TimePickerDialogFragment.newInstance(tempRestTimerCountDown, 1, 10, SET_REST_TIMER_REQUEST).show(getSupportFragmentManager(), "tag?");
				}
			}
		});
		
		countdownLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TimePickerDialogFragment.newInstance(tempCountDownTimerCountDown, 1, 10, SET_COUNTDOWN_REQUEST).show(getSupportFragmentManager(), "tag?");
			}
		});
		
		notificationLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TimePickerDialogFragment.newInstance(tempNotificationTimerCountDown, 1, 10, SET_NOTIFICATION_REQUEST).show(getSupportFragmentManager(), "tag?");
			}
		});
		
		notification2LinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TimePickerDialogFragment.newInstance(tempNotification2TimerCountDown, 1, 10, SET_NOTIFICATION_2_REQUEST).show(getSupportFragmentManager(), "tag?");
			}
		});
		
		restRepRatioLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				TimePickerDialogFragment.newInstance(tempRepRestRatio, 1, 10, SET_REP_REST_RATIO_REQUEST).show(getSupportFragmentManager(), "tag?");
			}
		});
		
		onemorerepSwtichLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// In cycle mode only the local flag flips. Otherwise the exercise itself changes
				// at once, which is why onBackPressed also has to report it.
				if (getIntent().getBooleanExtra(CONFIGURE_CYCLE, false) == true) {
					oneMoreRepOn = !oneMoreRepOn;
				}
				else {
					thisExercise.setOnemorerepOn(!thisExercise.isOnemorerepOn());
					
					// Turning the switch off with a non-empty history sorts the exercise's history
					// list in place with WorkoutDateComparator and makes its first entry the
					// programmed workout.
					if (thisExercise.isOnemorerepOn() == false && thisExercise.getHistory().isEmpty() == false) {
						Collections.sort(thisExercise.getHistory(), Workout.WorkoutDateComparator);
						thisExercise.setProgrammed(thisExercise.getHistory().get(0));					
					}
				}
			
				setOnemorerepSwitch();
			}
		});
		
		setupWorkoutLinearLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ConfigureHoldForTimeActivity.this, ManualSetupActivity.class);
				intent.putExtra("exercise_from_activity_name", thisExercise);
				
				if (getIntent().getBooleanExtra("is_routine_boolean", false) == true) {
					intent.putExtra("is_routine_boolean", true);
				}
				
				// Recorded so onPause marks a result as pending; the reply is later read from the
				// shared file, not from the returned Intent.
				fakeRequestCode = MANUAL_SETUP_REQUEST;
				startActivityForResult(intent, MANUAL_SETUP_REQUEST);
			}
		});

		
		// Modes are tested in this order, so the for-time layout wins over the cycle and triangle
		// extras, and the last branch is the plain set-based layout.
		if (thisExercise.isForTime()== true) {
			goalTimeLinearLayout.setVisibility(View.VISIBLE);
			setupWorkoutLinearLayout.setVisibility(View.GONE);
			restIntervalLinearLayout.setVisibility(View.VISIBLE);
			restIntervalSubTitleTextView.setText(R.string.rest_between_attempts_);
			restRepRatioLinearLayout.setVisibility(View.GONE);
			countdownLinearLayout.setVisibility(View.VISIBLE);
			notificationLinearLayout.setVisibility(View.VISIBLE);
			notification2LinearLayout.setVisibility(View.VISIBLE);
		}
		
		else if (getIntent().getBooleanExtra(CONFIGURE_CYCLE, false) == true) {
			onemorerepSwtichLinearLayout.setVisibility(View.VISIBLE);
			repsPerCycleLinearLayout.setVisibility(View.VISIBLE);
			numberOfSetsLinearLayout.setVisibility(View.GONE);
			restIntervalLinearLayout.setVisibility(View.GONE);
			restRepRatioLinearLayout.setVisibility(View.GONE);
			countdownLinearLayout.setVisibility(View.GONE);
			notificationLinearLayout.setVisibility(View.GONE);
			notification2LinearLayout.setVisibility(View.GONE);
			setupWorkoutLinearLayout.setVisibility(View.GONE);
			// Called after the views are bound so the switch image and row colours match the
			// starting state.
			setOnemorerepSwitch();
		}
		
		else if(getIntent().getBooleanExtra(CONFIGURE_TRIANGLE, false) == true) {
			numberOfSetsLinearLayout.setVisibility(View.GONE);
			restIntervalLinearLayout.setVisibility(View.GONE);
			restIntervalSubTitleTextView.setText(R.string.rest_interval_between_sets_);
			restRepRatioLinearLayout.setVisibility(View.VISIBLE);
			countdownLinearLayout.setVisibility(View.GONE);
			notificationLinearLayout.setVisibility(View.GONE);
			notification2LinearLayout.setVisibility(View.GONE);
			setupWorkoutLinearLayout.setVisibility(View.GONE);
		}
		
		else {
			numberOfSetsLinearLayout.setVisibility(View.VISIBLE);
			restIntervalLinearLayout.setVisibility(View.VISIBLE);
			restIntervalSubTitleTextView.setText(R.string.rest_interval_between_sets_);
			onemorerepSwtichLinearLayout.setVisibility(View.VISIBLE);
			setupWorkoutLinearLayout.setVisibility(View.VISIBLE);
			setOnemorerepSwitch();
			restRepRatioLinearLayout.setVisibility(View.GONE);
			countdownLinearLayout.setVisibility(View.GONE);
			notificationLinearLayout.setVisibility(View.GONE);
			notification2LinearLayout.setVisibility(View.GONE);
		}
		
		// Supersets hide the rest row in every mode, overriding whatever the branches above set.
		if (isSuperset == true) {
			restIntervalLinearLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		Log.d(TAG, "Entered onActivityResult");
		
		// The result comes from fake_result_code in the shared file, defaulting to 66 when none
		// was written, and the request code from the field; the method's own parameters are not
		// read.
		int result = activityResults.getInt("fake_result_code", 66);
    	
    	Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
    	Log.d(TAG, "result: "+result);
    	
    	/*
    	 * waitingForResults is set in onPause (or onRestoreInstanceState) when another activity
    	 * was started for a result; only then is the stored result handled here
    	 */
    	if (waitingForResults == true) {
    		fakeOnActivityResult(fakeRequestCode, result, null /*"null" is a stand-in for "intent"*/);
    	}
    }
	
	protected void fakeOnActivityResult(int requestCode, int resultCode, Intent data) { //"data" is a stand-in for "intent"
		
		Log.d(TAG, "Entered fakeOnActivityResult");
				
		// Reset first so the next onPause sees no pending request, whatever the outcome below.
		fakeRequestCode = 66;
		Log.d(TAG, "fakeRequestCode was reset");
    	// Only manual setup is acted on; any other code just clears the pending state at the end.
    	if (requestCode == MANUAL_SETUP_REQUEST) {
    		if (resultCode == RESULT_OK) {
    			
    			if (getIntent().getBooleanExtra("is_routine_boolean", false) == true) {
    				// In routine mode the edited exercise comes back through a file written for
    				// this key, which is deleted after reading.
    				thisExercise = (Exercise)Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");
    				deleteFile("exercise_from_activity_name");
    			}
    			
    			if (activityResults.getBoolean(PROGRAMMED_WORKOUT_CHANGED, false) == true) {
    				programmedChanged = true;
    				Log.d(TAG,"programmed changed!");
    			}
    			
    			// A successful manual setup turns one-more-rep off and accepts at once, which
    			// saves and finishes this screen. If the switch was on at entry, this change alone
    			// sets RELOAD_WORKOUT.
    			thisExercise.setOnemorerepOn(false);
    			acceptButtonMethod();
    		}
    	}
    	
    	// Cleared so a second delivery is ignored, such as onActivityResult arriving after
    	// onRestoreInstanceState has already handled the result.
    	waitingForResults = false;
    	Log.d(TAG, "waitingForResults set to false");
	}
	
	/**
	 * Cycle-mode switch state; accept hands it back under one_more_rep_on in every mode, not only
	 * in cycle mode.
	 */
	private boolean oneMoreRepOn;
	
	public void setOnemorerepSwitch() {
		// Cycle mode only swaps the switch image and greys the reps texts when on. Outside cycle
		// mode the switch also enables exactly one of the two rows: sets when on, reps when off.
		if (getIntent().getBooleanExtra(CONFIGURE_CYCLE, false) == true) {
			if (oneMoreRepOn == true) {
				onemorerepSwitch.setImageResource(R.drawable.switch_2_on_005b7a_40x80);
				repsPerCycleTitle.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
				repsPerCycleSubTitle.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
				repsPerCycleValueTextView.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
			}
			else {
				onemorerepSwitch.setImageResource(R.drawable.switch_2_off_dbdbdb_40x80);
				repsPerCycleTitle.setTextColor(getResources().getColor(R.color.list_item_text));
				repsPerCycleSubTitle.setTextColor(getResources().getColor(R.color.exercise_mode_color));
				repsPerCycleValueTextView.setTextColor(getResources().getColor(R.color.exercise_mode_color));
			}
		}
		else {
			if (thisExercise.isOnemorerepOn() == true) {
				onemorerepSwitch.setImageResource(R.drawable.switch_2_on_005b7a_40x80);
				repsPerCycleTitle.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
				repsPerCycleValueTextView.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
				repsPerCycleLinearLayout.setEnabled(false);
				numberOfSetsLinearLayout.setEnabled(true);
				numberOfSetsTitle.setTextColor(getResources().getColor(R.color.list_item_text));
				numberOfSetsSubTitle.setTextColor(getResources().getColor(R.color.list_item_text));
				numberOfSetsTextView.setTextColor(getResources().getColor(R.color.exercise_mode_color));
				
			}
			else {
				onemorerepSwitch.setImageResource(R.drawable.switch_2_off_dbdbdb_40x80);
				repsPerCycleTitle.setTextColor(getResources().getColor(R.color.list_item_text));
				repsPerCycleValueTextView.setTextColor(getResources().getColor(R.color.exercise_mode_color));
				repsPerCycleLinearLayout.setEnabled(true);
				numberOfSetsLinearLayout.setEnabled(false);
				numberOfSetsTitle.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
				numberOfSetsSubTitle.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
				numberOfSetsTextView.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
			}
		}
	}
	
	private void acceptButtonMethod() {
		// The set count is read back from the label the number picker updates; a changed count is
		// stored on the exercise and marks the workout for reload.
		if (Integer.parseInt(numberOfSetsTextView.getText().toString()) != thisExercise.getPreferredNumberOfSets()) {
			resultsEditor.putBoolean(RELOAD_WORKOUT, true);
			thisExercise.setPreferredNumberOfSets(Integer.parseInt(numberOfSetsTextView.getText().toString()));
		}
		// A switch state that differs from entry also requires a reload, whether the user or
		// manual setup changed it.
		if (isOnemoreRepOnEntry != thisExercise.isOnemorerepOn()) {
			resultsEditor.putBoolean(RELOAD_WORKOUT, true);
		}
		
		if (programmedChanged == true) {
			Log.d(TAG, "Entered if(programmedChanged)");
			resultsEditor.putBoolean(RELOAD_WORKOUT, true);
		}
		
    	thisExercise.setGoalTime(tempGoalTime);
    	thisExercise.setCountDownTime(tempCountDownTimerCountDown);
    	thisExercise.setNotifyMeTime(tempNotificationTimerCountDown);
    	thisExercise.setNotifyMe2Time(tempNotification2TimerCountDown);
    	// The comparison has to come before setRestTime, since afterwards the two values would
    	// always match.
    	if (tempRestTimerCountDown != thisExercise.getRestTime()) resultsEditor.putBoolean(REST_TIMER_CHANGED, true);
    	thisExercise.setRestTime(tempRestTimerCountDown);
    	thisExercise.setRestRepRatio(tempRepRestRatio);
		
		// Cycle values go back only through the shared file; reps are parsed from the label the
		// picker last set.
		resultsEditor.putInt("reps_per_cycle", Integer.parseInt(repsPerCycleValueTextView.getText().toString()));
		resultsEditor.putBoolean("one_more_rep_on", oneMoreRepOn);
    	
    	// Commits every flag put above together with RESULT_OK before saving starts.
    	handBackResult();
		
		// The activity does not finish here: onFinishSaveListsTask calls finish only after the
		// lists have been saved.
		new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();  //call finish() when SaveListsTask is done!
	}
	
	@Override
	public void onFinishTimePickerDialog(long timeInMillis, int requestCode) {
		// Each branch stores the picked milliseconds and redraws its own row as mm:ss; a request
		// code not listed changes nothing.
		if (requestCode == SET_COUNTDOWN_REQUEST) {
			tempCountDownTimerCountDown = timeInMillis;
			countdownTextView.setText(String.format("%02d:%02d", (timeInMillis/60000),(tempCountDownTimerCountDown%60000/1000)));
		}
		if (requestCode == SET_REST_TIMER_REQUEST) {
			tempRestTimerCountDown = timeInMillis;
			restIntervalTextView.setText(String.format("%02d:%02d", (timeInMillis/60000), (tempRestTimerCountDown%60000/1000)));
		}
		if (requestCode == SET_NOTIFICATION_REQUEST) {
			tempNotificationTimerCountDown = timeInMillis;
			notificationTextView.setText(String.format("%02d:%02d", (timeInMillis/60000), (tempNotificationTimerCountDown%60000/1000)));
		}
		if (requestCode == SET_NOTIFICATION_2_REQUEST) {
			tempNotification2TimerCountDown = timeInMillis;
			notification2TextView.setText(String.format("%02d:%02d", (timeInMillis/60000), (tempNotification2TimerCountDown%60000/1000)));
		}
		if (requestCode == SET_REP_REST_RATIO_REQUEST) {
			tempRepRestRatio = timeInMillis;
			restRepRatioTextView.setText(String.format("%02d:%02d", (timeInMillis/60000), (tempRepRestRatio%60000/1000)));
		}
		if (requestCode == SET_GOAL_TIME_REQUEST) {
			tempGoalTime = timeInMillis;
			goalTimeTextView.setText(String.format("%02d:%02d", (timeInMillis/60000), (tempGoalTime%60000/1000)));
		}
	}

	@Override
	public void onFinishNumberPickerDialog(String inputText, int requestCode) {
		
		if (requestCode == SET_SETS_REQUEST) {
			// The text is stored as given and parsed back to an int later by acceptButtonMethod
			// and by the next picker launch.
			numberOfSetsTextView.setText(inputText);
		}
		
		if (requestCode == SET_REPS_PER_CYCLE_REQUEST) {
			repsPerCycleValueTextView.setText(inputText);
		}
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "Entered onPause");
		
		// Any request code other than 66 means an activity started for a result is open, so its
		// reply must be handled when this screen returns.
		waitingForResults = fakeRequestCode != 66;
		
		int result = activityResults.getInt("fake_result_code", 66);
		Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
    	Log.d(TAG, "result: "+result);
    	Log.d(TAG,"waitingForResutls: "+waitingForResults);
		super.onPause();
	}
	
	@Override
    protected void onResume() {
    	Log.d(TAG, "Entered onResume");
    	Log.d(TAG, "results sharedPreferences was reset");
    	
    	super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	
		Log.d(TAG, "Entered onSaveInstanceState");
		
		Globals globals = Globals.getInstance();
		// Saves the global lists so the next onCreate can restore them if the activity is
		// recreated.
		globals.putListsOutstate(this);

		// Keeps the pending request code for onRestoreInstanceState, since the field itself does
		// not survive recreation.
		outState.putInt("fake_request_code", fakeRequestCode);
		
		// Tells the next onCreate to restore the saved lists instead of reloading them; committed
		// at once so it survives the process.
		resultsEditor.putBoolean("activity_that_was_killed", true);
		resultsEditor.commit();
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "Entered onRestoreInstanceState");
		
		// Restores the pending request code; a pending result is handled here at once, and
		// clearing the flag makes the later onActivityResult skip it.
		fakeRequestCode = savedInstanceState.getInt("fake_request_code");
		waitingForResults = fakeRequestCode != 66;
		
		if (waitingForResults == true) {
			Log.d(TAG, "waiting for results");
			int result = activityResults.getInt("fake_result_code", 66);
			
			Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
	    	Log.d(TAG, "result: "+result);
	    	fakeOnActivityResult(fakeRequestCode, result, null /*"null" is a stand-in for the intent*/);
		}
		else {
			Log.d(TAG, "not waiting for results");
	    	
			int result = activityResults.getInt("fake_result_code", 66);
			Log.d(TAG, "fakeRequestCode: "+fakeRequestCode);
	    	Log.d(TAG, "result: "+result);
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The one-more-rep switch changed the exercise already, so Back hands that change on as
	 * accept does and the workout screen reloads its sets. The temp values are dropped.
	 */
	@Override
	public void onBackPressed() {
		// If the switch is unchanged, no result is set and the shared editor is not committed, so
		// nothing is handed back.
		if (isOnemoreRepOnEntry != thisExercise.isOnemorerepOn()) {
			resultsEditor.putBoolean(RELOAD_WORKOUT, true);
			handBackResult();
		}
		super.onBackPressed();
	}

	/** Hands the exercise and RESULT_OK back to the calling screen, as accept and Back do. */
	private void handBackResult() {
		// Routine-mode copies are not in the global list, so the edited object is written out
		// under the same key the caller reads.
		if (useSerializedExtra == true) {
			Globals.getInstance().fakeDataPutExtra(this, "exercise_from_activity_name", thisExercise);
		}
		// The result code travels through the shared file as well as setResult; this commit writes
		// every pending put at once.
		resultsEditor.putInt("fake_result_code", RESULT_OK);
		resultsEditor.commit();
		
		setResult(RESULT_OK);
	}

	@Override
	public void onFinishSaveListsTask() {
		// Closing is deferred to this callback so the screen ends only after SaveListsTask has
		// finished.
		finish();
	}

}
