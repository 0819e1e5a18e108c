/*
 * Shows one exercise's sets as a tappable list, records the reps done in each set, runs a rest
 * countdown between sets and saves the finished workout into the exercise's history. onCreateView
 * inflates the layout and calls setupFragment, which finds the Exercise from the host activity's
 * intent extras, prepares the rest timer, alarm and notifications, builds the list header and
 * footer, and fills the adapter through loadWorkouts. A tap or long press on a set updates that
 * Set, and then controlRestTimer or controlSwipeSlide and setButtons adjust the timer and the done
 * button. When hosted in SuperSetViewPagerActivity as exercise A or B, many steps call into that
 * activity to keep both exercises' timers and buttons in step. Results from child activities and
 * dialogs are matched through the fakeRequestCode field and a result code kept in the
 * ActivtyResultsPrefsFile preferences, so a request still pending when the fragment is recreated
 * can be delivered afterwards.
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

public class OneMoreRepFragment_2 extends Fragment {

	private static final String TAG = "OneMoreRepFragment_2";
	private LinearLayout backImageViewContainer;
	/**
	 * Adapter over the Set rows shown in listView. Its item list is cleared and refilled by
	 * loadWorkouts and onActivityCreated and read by saveToHistory and setProgress. Its allOk and
	 * allSet checks decide whether the done button appears.
	 */
	SetListAdapter mAdapter;
	/**
	 * Becomes true once loadInstructionHeader has added the header row. The click handlers then
	 * subtract 1 from the ListView position so that it indexes the adapter's item list. For
	 * example, the first set sits at list position 1 and adapter index 0.
	 */
	private boolean headerAdded;
	private TextView helpTextView;
	private ListView listView;
	private Animation slide_in_from_right, slide_out_to_left;
	private Animation slide_up_from_button;
	private ImageButton doneButton;
	private TextView appTitleBar;
	private TextView modeTextView, lastWorkoutView;
	private Intent mNotificationReceiverIntent;
	private PendingIntent mNotificationReceiverPendingIntent;
	private AlarmManager mAlarmManager;
	private Toast mToast;
	
	//notification receiver broadcast 
	NotificationCompat.Builder restNotificationBuilder, restFinishedNotificationBuilder;
	private Notification restNotification, restFinishedNotification;
	/**
	 * Adapter index of the set whose tick started the running rest timer, or -1 when the timer was
	 * started some other way or was reset. controlRestTimer compares it with positionClicked, so a
	 * second tap on that same set stops the timer instead of restarting it.
	 */
	private int timerStartedBy;
	/**
	 * timeLeftinMillis is rewritten on every chronometer tick and saved by onSaveInstanceState so
	 * the countdown can resume. restTimerStartedAt takes SystemClock.elapsedRealtime at each
	 * start.
	 */
	private long timeLeftinMillis, restTimerStartedAt;
	private LinearLayout setListFooter;
	private Intent notificationIntent;
	private Exercise thisExercise;
	/**
	 * True when thisExercise was read from a serialized intent extra (super set, routine step or
	 * routine item) rather than found in the global exercise list. It decides whether saved
	 * results are also copied into the global list and whether an updated exercise is read back
	 * after a child activity returns.
	 */
	boolean useSerializedExtra = false;
	private ImageView handle_pull_to_left, handle_pull_to_right;
	private TextView swipeLeftSlidingInBackground;
	
	/**
	 * Set picked by the last tap or long press. fakeOnActivityResult writes the chosen reps into
	 * this same object, so it must still be the row held by the adapter when the picker dialog
	 * returns.
	 */
	private Set setToEdit;
	/**
	 * Adapter index (header already subtracted) of the set picked last. controlRestTimer uses it
	 * to spot the last row and to match timerStartedBy.
	 */
	private int positionClicked;
	private Chronometer mChronometer;
	
	/**
	 * Bundle keys used by onSaveInstanceState and onActivityCreated to carry the set list and the
	 * state of a running rest timer across recreation.
	 */
	public static final String SET_LIST_STATE = "set_list_state_OneMoreRepFragment_2";
	private static final String REST_TIMER_RUNNING_ON_DESTROY = "rest_timer_running_on_destroy";
	private static final String REST_TIMER_TIME_LEFT_ON_DESTROY = "rest_timer_time_left_on_destroy";
	private static final String SYSTEM_TIME_ON_DESTROY = "system_time_on_destroy";
	
	private static final String EXERCISE_ID = "exercise_id";
	private static final String IS_FIRST_FRAGMENT = "is_first_fragment";
	private static final String IS_SECOND_FRAGMENT = "is_second_fragment";
	/**
	 * Filled from the arguments: the first flag marks exercise A and the second marks exercise B
	 * of a super set, and both false mean a single exercise. Many branches cast getActivity() to
	 * SuperSetViewPagerActivity only when one of these flags is true.
	 */
	private boolean thisFirstExercise, thisSecondExercise;
	
	//notifications
	private PendingIntent pendingIntent;
	/**
	 * The running-rest and rest-finished notifications share this id, so each one replaces the
	 * other. onResume and onDestroy cancel whichever of them is showing.
	 */
	private static final int REST_NOTIFICATION_ID = 1;
	NotificationManager mNotificationManager;
	
	//rest timer
	private LinearLayout restTimerHoveringLayout;
	private TextView restTimerView, restTimerInstrucionView;
	/**
	 * True while a rest countdown is active. Both list click handlers ignore input while it is
	 * set, and onPause posts the resting notification only in that state.
	 */
	private boolean restTimerRunning;
	private int screenHeight;
	
	//settings
	private SharedPreferences settings;
	private SharedPreferences.Editor settingsEditor;
	
	//popup bar
	private PopupMenu popupOptionsMenu;
	
	//for saving results
	private static final String REPS_FROM_FRAGMENT_DIALOG = "reps_from_fragment_dialog";
	private static final String TIME_FROM_FRAGMENT_DIALOG = "time_from_fragment_dialog";
	/**
	 * Request code of the child activity or dialog now awaited, with 66 meaning none. It is set
	 * before each startActivityForResult or dialog show, reset to 66 in fakeOnActivityResult, and
	 * saved in onSaveInstanceState so it outlives recreation.
	 */
	private int fakeRequestCode = 66;
	/**
	 * Tells onActivityResult whether to dispatch to fakeOnActivityResult. onPause and
	 * onActivityCreated rebuild it from fakeRequestCode.
	 */
	private boolean waitingForResults = false;
	/**
	 * Preferences through which child activities hand back flags such as reload and
	 * fake_result_code. onResume clears them, so their values last only from a child's return
	 * until the next resume.
	 */
	private SharedPreferences activityResults;
	private SharedPreferences.Editor resultsEditor;
	
	/**
	 * Request codes passed to startActivityForResult or setTargetFragment and mirrored into
	 * fakeRequestCode. fakeOnActivityResult dispatches on them. CONFIGURE_EXERCISE_REQUEST is
	 * public while the others are private.
	 */
	private static final int SET_REPS_REQUEST = 0;
	private static final int MANUAL_SETUP_REQUEST = 2;
	public static final int CONFIGURE_EXERCISE_REQUEST = 3;
	private static final int SET_REST_TIMER_REQUEST = 1;
	private static final int VIEW_HISTORY_REQUEST = 4;
	
	

    /**
     * Packs the exercise id and the two super set flags into the arguments bundle, which
     * onCreateView reads to call setupFragment. Passing both flags as false gives a
     * single-exercise screen.
     */
    public static OneMoreRepFragment_2 newInstance(int exerciseID, boolean is_thisfirstExercise, boolean is_thisSecondExercise) {
    	OneMoreRepFragment_2 f = new OneMoreRepFragment_2();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(EXERCISE_ID, exerciseID);
        args.putBoolean(IS_FIRST_FRAGMENT, is_thisfirstExercise);
        args.putBoolean(IS_SECOND_FRAGMENT, is_thisSecondExercise);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(TAG, "Entered onCreateView");
    	
    	View view = inflater.inflate(R.layout.activity_one_more_rep, container, false);
    	
    	// Mode 0 is Context.MODE_PRIVATE. settings holds the seen-dialog flags that the list click
    	// handlers write once.
    	settings = getActivity().getSharedPreferences("settingsPrefs", 0);
		settingsEditor = settings.edit();
    	
    	activityResults = getActivity().getSharedPreferences("ActivtyResultsPrefsFile", 0);
    	Log.d(TAG, "activityResults initialized");
    	resultsEditor = activityResults.edit();
    	Log.d(TAG, "editor initialized");
    	
    	//animations
        slide_up_from_button = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_up_from_bottom);
        // The animations are loaded once per view and reused: slide_up_from_button for the rest
        // panel and the done button, slide_in_from_right for the exercise A swipe handle.
        slide_in_from_right = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_in_from_right);
        slide_out_to_left = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_out_to_left);
    	
        //get layout elements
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
		
		// A single Toast whose text is replaced before each show, so a new message replaces the
		// current one rather than queueing behind it. onDestroy cancels it.
		mToast = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
    	
    	//set up the exercise
		setupFragment(getArguments().getInt(EXERCISE_ID), getArguments().getBoolean(IS_FIRST_FRAGMENT, false), getArguments().getBoolean(IS_SECOND_FRAGMENT, false));
		
		String myTag = getTag();
		
		
		// Only the pager activity needs this fragment's tag, so it can reach exercise A's or B's
		// fragment later. NewOneMoreRepActivity holds a single fragment and needs no tag.
		if (getActivity() instanceof NewOneMoreRepActivity ) {
    		Log.d(TAG, "getActivity() instanceof NewOneMoreRepActivity == true");
    		//do nothing, since there's no viewpager there
    	}
		else if (getArguments().getBoolean(IS_FIRST_FRAGMENT, false)) {
			Log.d(TAG, "myTag.toString(): "+ myTag.toString());
			//tell the view pager activity
	    	if (getActivity() instanceof SuperSetViewPagerActivity) {
	    		((SuperSetViewPagerActivity) getActivity()).setfragment1Tag(myTag);
	    	}
		}
		else if (getArguments().getBoolean(IS_SECOND_FRAGMENT, false)) {
			Log.d(TAG, "myTag.toString(): "+ myTag.toString());
	    	//tell the view pager activity
	    	if (getActivity() instanceof SuperSetViewPagerActivity) {
	    		((SuperSetViewPagerActivity) getActivity()).setfragment2Tag(myTag);
	    	}
		}
		
		return view;
    }
    
	/**
	 * Builds the whole screen for one exercise. It picks thisExercise, wires the back button,
	 * prepares the alarm, rest timer and notifications, adds the header and footer, fills the
	 * list, and installs the list, swipe-hint and done-button listeners. The adapter is attached
	 * to listView last.
	 */
	public void setupFragment(int exerciseID, boolean is_this_firstExercise, boolean is_this_second_Exercise){
    	Log.d(TAG, "Entered setupFragment");
    	
    	thisFirstExercise = is_this_firstExercise;
    	thisSecondExercise = is_this_second_Exercise;
    	
		// get the sent info
		//if the request comes from a super set
		if (getActivity().getIntent().getBooleanExtra("super_set_boolean", false)) {
			// A super set carries both exercises. Index 0 is used for the first fragment and index
			// 1 for the second.
			SuperSet superset =  ((RoutineListItem) getActivity().getIntent().getSerializableExtra("rli_extra")).getSuperset();
			if (thisFirstExercise) {
				thisExercise = superset.getExercises().get(0);
			}
			if (thisSecondExercise) {
				thisExercise = superset.getExercises().get(1);
			}
			Log.d(TAG, "Got the exercises");
			useSerializedExtra = true;
		}
		else {
			//if the request comes from a routine step
			if (getActivity().getIntent().getBooleanExtra("is_step", false)) {
				thisExercise = (Exercise) getActivity().getIntent().getSerializableExtra("exercise_from_activity_name");
				useSerializedExtra = true;
			}
			else {
				//if the request doesn't come from a routine, search for the exercise in the arraylist
				if (!getActivity().getIntent().getBooleanExtra("is_routine_boolean", false)) { 
					// Linear search by id. The first exercise with a matching id is taken.
					for (Exercise exercise : Globals.getInstance().getExercisesArrayList()) {
						if(exercise.getId() == exerciseID) {
							thisExercise = exercise;
							Log.i(TAG, "exercise found...");
							break;
						}
					}
					useSerializedExtra = false;
				}
				else {
					//if comes from routine detail activity
					thisExercise = ((RoutineListItem) getActivity().getIntent().getSerializableExtra("rli_extra")).getExercise();
					Log.d(TAG, "Got the exercise form RoutineListItem");
					useSerializedExtra = true;
				}
			}
		}
		
		Log.d(TAG, "thisExercise initialized");
		Log.d(TAG, "thisExercise.toString()" + thisExercise.toString());
		Log.d(TAG, "thisExercise.getHistory().size()" + thisExercise.getHistory().size());
		
		
		// The back container forwards to the host's onBackPressed. The host type decides which
		// cast is used, and any other host gets no listener.
		if (getActivity() instanceof NewOneMoreRepActivity ) {
			backImageViewContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((NewOneMoreRepActivity) getActivity() ).onBackPressed();
				}

			});
    	}
		//if fragment is in super set view pager activity
    	else if (getActivity() instanceof SuperSetViewPagerActivity) {
    		backImageViewContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((SuperSetViewPagerActivity) getActivity() ).onBackPressed();
				}
				
			});
    	}
		
		// Reset before loadInstructionHeader sets it, so the position shift applies only once the
		// header is actually in the list.
		headerAdded = false;
		
		//set up the alarm manager service
		setupAlarmManagerSystem();
		
		//super set layout
		if (thisFirstExercise) {
			handle_pull_to_left.setVisibility(View.VISIBLE);
		}
		if (thisSecondExercise) {
			handle_pull_to_right.setVisibility(View.VISIBLE);
		}
		
		// set up the rest timer
		setupRestTimer();
		
		//Setup notification system
		setupNotificationSystem();
		
		//load the list and the header and footer
		mAdapter = new SetListAdapter(getActivity().getApplicationContext(), getActivity());
		
		loadInstructionHeader();
		loadInstructionFooter();
		
		loadWorkouts();
		
		
		
		// Match listview click event
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				//return if swipe layout is shown
				if (restTimerHoveringLayout.isShown() || swipeLeftSlidingInBackground.isShown() || restTimerRunning) {
					return;
				}

				//fix the position
				if (headerAdded) position = position - 1;
				
				//do only if the exercises are done
				if (thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseATiming()) {
					mToast.setText(R.string.exercise_a_is_being_timed);
					mToast.show();
					return;
				}
				if (thisFirstExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment2forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseBTiming()) {
					mToast.setText(R.string.exercise_b_is_being_timed);
					mToast.show();
					return;
				}
				
				//get the set
				setToEdit = (Set) mAdapter.getMItems().get(position);
				positionClicked = position;
				
				//if this is the first time, show the alert dialog instead
				if (setToEdit.isFirstTime() || setToEdit.isDifferentNumberofSets()) {
					Globals.getInstance().showLongPressDialog(getActivity(), true);
					return;
				}
				
				//if dialogs haven't been shown, mark them as shown and don't show them again
				if (!settings.getBoolean("seen_tap_or_long_press_dialog", false)) {
					settingsEditor.putBoolean("seen_tap_or_long_press_dialog", true);
					settingsEditor.commit();
				}
				
				//mark the set as done or not done
				setToEdit.changeOk();
				mAdapter.notifyDataSetChanged();
					
				//if the set is being ticked, start the timer... If its being marked undone, the timer might be stoped or reset
				if (!thisFirstExercise) {
					controlRestTimer();
				}
				else {
					controlSwipeSlide();
				}
					
					setButtons();
					
					// Exercise B's done button depends on A's sets, so A asks the activity to
					// refresh B's buttons after every change.
					if (thisFirstExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment2forReps()) {
						((SuperSetViewPagerActivity) getActivity()).setExerciseBButtons();
					}
			}
		});

		// A long press opens a number picker for the set's reps. It is subject to the same panel,
		// timer and super set guards as a tap, and always returns true so that no plain click
		// follows.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
					
					//return if swipe layout is shown
					if (restTimerHoveringLayout.isShown() || swipeLeftSlidingInBackground.isShown() || restTimerRunning) {
						return true;
					}
					
					//fix the position
					if (headerAdded) position = position - 1;
					
					//return if time super set is running
					if (thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseATiming()) {
						mToast.setText(R.string.exercise_a_is_being_timed);
						mToast.show();
						return true;
					}
					if (thisFirstExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment2forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseBTiming()) {
						mToast.setText(R.string.exercise_b_is_being_timed);
						mToast.show();
						return true;
					}
					
					//if dialogs hasn't been shown, mark them as shown and don't show them again
					if (!settings.getBoolean("seen_long_press_dialog", false)) {
						settingsEditor.putBoolean("seen_long_press_dialog", true);
						settingsEditor.commit();
					}
					
					setToEdit = (Set) mAdapter.getMItems().get(position);
					positionClicked = position;
					
					//show number picker fragment
					GetNumberDialogWithPicker askReps = GetNumberDialogWithPicker.newInstance("Reps", setToEdit.getReps(), 10000, -1, 9, 0);
					askReps.setTargetFragment(OneMoreRepFragment_2.this, SET_REPS_REQUEST);
					// fakeRequestCode and waitingForResults are set before showing the dialog, so
					// that onPause and onSaveInstanceState record the pending request if the
					// fragment is recreated while the dialog is open.
					fakeRequestCode = SET_REPS_REQUEST;
					waitingForResults = true;
					askReps.show(getFragmentManager(), "tag?");
					
					return true;
				}
		});
		
		swipeLeftSlidingInBackground.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				hideSwipeSlide();
			}
			
		});
		
		//controlling the buttons
		if (thisFirstExercise) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				doneButton.setBackground(getResources().getDrawable(R.drawable.mdb_selector_disabled));
			}
			else {
				doneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.mdb_selector_disabled));
			}
			doneButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//show toast
					mToast.setText(R.string.exercise_b_finshes_superset);
					mToast.show();
				}

			});
		}
		else {
			
			doneButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//stop and return first if exercise A is Reps and is in the viewpager
					if (thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forReps() && !((SuperSetViewPagerActivity) getActivity()).exerciseASetsOK()) {
						return;
					}

					//do only if the exercises are done
					if (thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forTime() && ((SuperSetViewPagerActivity) getActivity()).exerciseATiming()) {
						mToast.setText(R.string.exercise_a_is_being_timed);
						mToast.show();
						return;
					}
					
					//check that all sets are ok
					if (allSetsOk()) {
						Log.d(TAG, "Saving...");
						
						if (thisSecondExercise) {
							//save Exercise A
							if (((SuperSetViewPagerActivity) getActivity()).isFragment1forReps()) {
								((SuperSetViewPagerActivity) getActivity()).saveExerciseA();
							}
							
							saveToHistory();
							//get the result intent ready
							ArrayList<Exercise> superSetExercises = new ArrayList<Exercise>();
							superSetExercises.add(((SuperSetViewPagerActivity) getActivity()).getExerciseA());
							superSetExercises.add(thisExercise);
							Globals.getInstance().fakeDataPutExtra(getActivity(), "super_set_exercises", superSetExercises);
							
							resultsEditor.putBoolean("boolean_returning_superset", true);
						}
						else {
							saveToHistory();
							//get the resultIntent ready
							Globals.getInstance().fakeDataPutExtra(getActivity(), "exercise_from_activity_name", thisExercise);
							//indicates that it is no a super set
							resultsEditor.putBoolean("boolean_returning_superset", false);
							//putting the step position to return to
							resultsEditor.putInt("step_position", getActivity().getIntent().getIntExtra("step_position", 0));
						}

						// The timer is stopped before leaving, which also cancels the pending rest
						// alarm.
						stopRestTimer();
						
						
						//finish and save the lists to file
						//fake set result
						resultsEditor.putInt("fake_result_code", Activity.RESULT_OK);
						getActivity().setResult(Activity.RESULT_OK);
						resultsEditor.commit();
						new SaveListsTask(getActivity(), getResources().getString(R.string.progress_dialog_saving_)).execute(new Integer[0]);
						
						
					}

				}
			});

		}
		// Setting the adapter
		listView.setAdapter(mAdapter);
		
	}
	
	

	/**
	 * Builds a CountDownTimer that lasts count plus 2000 ms and ticks every second. The label
	 * subtracts 1000 ms, so it starts near the requested time. For example, count 60000 runs for
	 * 62000 ms and a first tick near 61999 shows 01:00. When the whole seconds left reach 1, the
	 * label is forced to 00:00, the panel takes the finished drawable and restTimerRunning is
	 * cleared. The finished notification is posted if the app is not in the foreground. onFinish
	 * does nothing.
	 */
	private CountDownTimer createCountDownTimer(long count) {
		return new CountDownTimer(count + 2000, 1000) {
			public void onTick(long millisUntilFinished) {
				timeLeftinMillis  = millisUntilFinished;
				String timeLeftinString = String.format(
						"%02d:%02d", 
						((millisUntilFinished - 1000) / 60000L), 
						((millisUntilFinished - 1000) % 60000L) / 1000);
				
				restTimerView.setText(timeLeftinString);
				if (thisFirstExercise) ((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText(timeLeftinString);
				if ((timeLeftinMillis%60000L) < 1000) {
					Globals.getInstance().isActivityInForeground();
				}
				//last second of the countdown
				if (millisUntilFinished / 1000 == 1) {
					restTimerView.setText("00:00");
					if (thisFirstExercise) {
						((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText("00:00");
						((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutRed();
					}
					restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
					restTimerRunning = false;
					if (!Globals.getInstance().isActivityInForeground()) {
						//resting finished notification, if app is in background
						showRestIntervalFinishedNotification();
					}
				}
			}
			public void onFinish() {
			}
		};
	}
   
 /**
  * Sets the chronometer base timerCountDown ms in the future, so elapsedRealtime minus base stays
  * negative while rest remains. Each tick negates that difference into timeLeftinMillis. For
  * example, with a 90000 ms rest, 30 s in the base minus now is 60000 and the label shows 01:00.
  */
 private void startRestChronometer(long timerCountDown) {
	 	Log.d(TAG, "Entered startRestChronometer");
    	
    	// Stopping first keeps a previous run from ticking against the new base.
    	mChronometer.stop();
    	mChronometer.setBase(SystemClock.elapsedRealtime() + timerCountDown);
		mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {
				timeLeftinMillis = (SystemClock.elapsedRealtime() - chronometer.getBase()) * -1;
				Log.d(TAG, "timeLeftinMillis: " + timeLeftinMillis );
				// Once the remaining time drops below zero, the label shows 00:00, the panel and
				// exercise B's panel switch to the finished look, the finished notification is
				// posted when in the background, and the chronometer stops itself.
				if (timeLeftinMillis < 0){
					restTimerView.setText("00:00");
					if (thisFirstExercise) {
						((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText("00:00");
						((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutRed();
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						restTimerHoveringLayout.setBackground(getResources().getDrawable(R.drawable.rest_timer_finished));
					}
					else {
						restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
					}
					
					restTimerRunning = false;
					if (!Globals.getInstance().isActivityInForeground() ) {
						//resting finished notification, if app is in background
						showRestIntervalFinishedNotification();		
					}
					chronometer.stop();
					return;
				}
				
				String timeLeftinString = String.format(
						"%02d:%02d", 
						((timeLeftinMillis) / 60000L), 
						((timeLeftinMillis) % 60000L) / 1000);
				
				restTimerView.setText(timeLeftinString);
				// While counting, exercise B's mirror panel is kept green and shows the same text
				// as this panel.
				if (thisFirstExercise) {
					((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
					((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText(timeLeftinString);
				}
				
			}
		});
		mChronometer.start();
		Log.d(TAG, "called chronometer.start();");
    }
    
    /**
     * Called after a set's done state changed. Tapping again the set that started a running timer
     * stops it and shows the full rest time. If the set is now done, any timer stops and, unless
     * it is the last row or every set is already set and done, a new rest begins. Ticking the last
     * row hides the panel, and unticking any other set changes nothing here.
     */
    private void controlRestTimer() {
		//first check if the running timer was started by this set
		if (timerStartedBy == positionClicked && restTimerRunning) {
			//first stop timer
			stopRestTimer();
			restTimerView.setText(String.format(
					"%02d:%02d", 
					(thisExercise.getRestTime() / 60000L), 
					(thisExercise.getRestTime() % 60000L) / 1000));
			
			timerStartedBy = -1;
		}
		else if (setToEdit.getOk()) {
			//the set is being ticked OK
			//first stop timer
			stopRestTimer();
			
			restTimerView.setText("00:00");
			
			//if this was not the last set
			if (positionClicked != mAdapter.getCount() - 1) {
				// For exercise B the activity starts exercise A's timer, because B's rest runs
				// there. B only shows its own panel in the running colour.
				if (!mAdapter.allOk() || !mAdapter.allSet()) {
					if (thisSecondExercise) {
						((SuperSetViewPagerActivity) getActivity()).startExerciseARestTimer();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							restTimerHoveringLayout.setBackground(getResources().getDrawable(R.drawable.rest_timer_running));
						}
						else {
							restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
						}
						restTimerHoveringLayout.startAnimation(slide_up_from_button);
						restTimerHoveringLayout.setVisibility(View.VISIBLE);
						resizeRestLayout();
					}
					else {
						startRestTimer(positionClicked, true, thisExercise.getRestTime());
					}
					
				}
			}
			//if this was the last set
			else{
				restTimerHoveringLayout.setVisibility(View.GONE);
			}				
		}
	}
	
	/**
	 * Used by exercise A in place of the rest timer. A done set shows the overlay telling the user
	 * to swipe to exercise B, and an undone set hides it.
	 */
	private void controlSwipeSlide() {
		//if the set is being ticked OK
		if (setToEdit.getOk()) {
			swipeLeftSlidingInBackground.setVisibility(View.VISIBLE);
			handle_pull_to_left.startAnimation(slide_in_from_right);
			
			
		}
		else {
			hideSwipeSlide();
		}
	}
	
	/**
	 * Public so the overlay's own click listener, and callers outside the fragment, can dismiss
	 * the hint.
	 */
	public void hideSwipeSlide() {
		swipeLeftSlidingInBackground.setVisibility(View.GONE);
		
	}
    
    /**
     * Shows the exercise's rest time as mm:ss, for example 90000 ms gives 01:30, and resets the
     * timer state. A click on the panel stops the timer for single exercises and exercise A, while
     * for exercise B it moves to the first exercise. A long click opens a TimePickerDialogFragment
     * to change the countdown.
     */
    private void setupRestTimer() {
    	//setting rest timer text
		long timerCountDown = thisExercise.getRestTime();
		
		if (thisSecondExercise) {
			restTimerInstrucionView.setText(R.string._rest_then_do_exercise_a_);
		}
		
		timerStartedBy = -1;
		restTimerRunning = false;
		restTimerView.setText(String.format(
				"%02d:%02d", 
				(timerCountDown / 60000L), 
				(timerCountDown % 60000L) / 1000));
		
		restTimerHoveringLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//if this is not the second, super set exercise
				if (!thisSecondExercise) {
					
					stopRestTimer();
					timerStartedBy = -1;
				}
				
				
				else {
					((SuperSetViewPagerActivity) getActivity()).goToFirstExercise();
				}

				if (thisFirstExercise) {
					((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutNormal();
				}

			}
		});
		
		
		//long click to change the time of the timer
		restTimerHoveringLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				
				TimePickerDialogFragment askCountDown;
				
				// Exercise B's picker starts from exercise A's countdown, since A's timer also
				// times B's rest.
				if (thisSecondExercise) {
					long timeLeft = ((SuperSetViewPagerActivity) getActivity()).getExerciseARestTimerCountdown();
					askCountDown = TimePickerDialogFragment.newInstance(timeLeft, 1, 9, 0);
				}
				else {
					askCountDown = TimePickerDialogFragment.newInstance(thisExercise.getRestTime(), 1, 9, 0);
				}
				
				askCountDown.setTargetFragment(OneMoreRepFragment_2.this, SET_REST_TIMER_REQUEST);
				// The pending request is recorded before showing the dialog so it survives
				// recreation. The result arrives under SET_REST_TIMER_REQUEST.
				fakeRequestCode = SET_REST_TIMER_REQUEST;
				waitingForResults = true;
				askCountDown.show(getFragmentManager(), "tag?");
				return true;
			}
		});
	}
    
    /**
     * Does nothing for a countdown of 0 or less. Otherwise it cancels the previous alarm, shows
     * the running panel (animated if asked), starts the chronometer, records the start time, and
     * schedules RestAlarmReceiver at now plus the countdown. Finally it stores which set started
     * the timer.
     */
    public void startRestTimer(int setToStartedBy, boolean animate, long timerCountDown) {
    	Log.d(TAG, "Entered startRestTimer()");
    	
    	Log.d(TAG, "timerCountDown: " + timerCountDown);
    	
    	if (timerCountDown > 0){
    		Log.d(TAG, "Entered if(timerCountDown > 0)");
    		//cancel any previous alarm
        	if (mAlarmManager != null) {
        		mAlarmManager.cancel(mNotificationReceiverPendingIntent);
        	}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        		restTimerHoveringLayout.setBackground(getResources().getDrawable(R.drawable.rest_timer_running));
        	}
        	else {
        		restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
        	}
        	if (animate) restTimerHoveringLayout.startAnimation(slide_up_from_button);
        	restTimerHoveringLayout.setVisibility(View.VISIBLE);
        	resizeRestLayout();
        	
        	Log.d(TAG, "Checkpoint 1!");
        	if (thisFirstExercise) {
        		//it sets the background color for exercise B that will tell the user to go back to the Fragment 1
        		Log.d(TAG, "Checkpoint 2!");
        		((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
        		Log.d(TAG, "Checkpoint 3!");
        	}
        	startRestChronometer(timerCountDown);
        	Log.d(TAG, "Checkpoint 4!");
        	restTimerRunning = true;
        	Log.d(TAG, "Checkpoint 5!");
        	//get time now
        	restTimerStartedAt = SystemClock.elapsedRealtime();
        	
        	Log.d(TAG, "Checkpoint 6!");
        	if ((mAlarmManager != null) && (mNotificationReceiverPendingIntent != null)) {
        		mAlarmManager.cancel(mNotificationReceiverPendingIntent);
        	}
        	// RTC_WAKEUP counts wall-clock time, so the trigger time uses
        	// System.currentTimeMillis, while the on-screen chronometer uses elapsedRealtime.
        	mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerCountDown, mNotificationReceiverPendingIntent);
        	Log.d(TAG, "Checkpoint 7!");
			timerStartedBy = setToStartedBy;
    				Log.d(TAG, "Checkpoint 8!");
    	}	
    	
    	Log.d(TAG, "Leaving startRestTimer()");
    }
    
    /**
     * Same as the three-argument version, with the countdown taken from the exercise's configured
     * rest time.
     */
    public void startRestTimer(int setToStartedBy, boolean animate) {
    	long timerCountDown = thisExercise.getRestTime();
    	Log.d(TAG, "Entered startRestTimer()");
    	
    	Log.d(TAG, "timerCountDown: " + timerCountDown);
    	
    	if (timerCountDown > 0){
    		Log.d(TAG, "Entered if(timerCountDown > 0)");
    		//cancel any previous alarm
        	if (mAlarmManager != null) {
        		mAlarmManager.cancel(mNotificationReceiverPendingIntent);
        	}

        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        		restTimerHoveringLayout.setBackground(getResources().getDrawable(R.drawable.rest_timer_running));
        	}
        	else {
        		restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
        	}
        	if (animate) restTimerHoveringLayout.startAnimation(slide_up_from_button);
        	restTimerHoveringLayout.setVisibility(View.VISIBLE);
        	resizeRestLayout();
        	
        	if (thisFirstExercise) {
        		//it sets the background color for exercise B that will tell the user to go back to the Fragment 1
        		((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutGreen();
        	}
        	startRestChronometer(timerCountDown);
        	restTimerRunning = true;
        	//get time now
        	restTimerStartedAt = SystemClock.elapsedRealtime();
        	
        	mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerCountDown, mNotificationReceiverPendingIntent);
			timerStartedBy = setToStartedBy;
    	}	
    	
    	Log.d(TAG, "Leaving startRestTimer()");
    }
    
    /**
     * Stops the chronometer, clears the running flag, cancels the scheduled alarm and hides the
     * panel. It leaves timerStartedBy and the label text to the callers. For exercise B it also
     * tells the activity to reset exercise A's rest panel.
     */
    public void stopRestTimer() {
    	
    	if (mChronometer != null) mChronometer.stop();
    	
    	restTimerRunning = false;
    	//cancel the alarm
    	if (mAlarmManager != null) {
    		mAlarmManager.cancel(mNotificationReceiverPendingIntent);
    	}
    	restTimerHoveringLayout.setVisibility(View.GONE);
    	
    	//back to the first fragment
    	if (thisSecondExercise) {
    		((SuperSetViewPagerActivity) getActivity()).makeExerciseARestLayoutNormal();
    	}
	}
    
    /**
     * Creates the broadcast PendingIntent for RestAlarmReceiver with request code 0. From Android
     * 12 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is used there and no flags
     * before. The same object is reused for every set and cancel, so each cancel matches the alarm
     * that was scheduled.
     */
    private void setupAlarmManagerSystem() {
    	//set up the AlarmManager
  	  	mAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
      	mNotificationReceiverIntent = new Intent(getActivity().getApplicationContext(), RestAlarmReceiver.class);
      	int flag = 0;
      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
      		flag = PendingIntent.FLAG_MUTABLE;
      	}
      	mNotificationReceiverPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, mNotificationReceiverIntent, flag);
    }
    
    /**
     * A notification tap reopens the host type: NewOneMoreRepActivity for a single exercise, the
     * pager activity for a super set. CLEAR_TOP with SINGLE_TOP brings an existing instance
     * forward instead of stacking a new one. FLAG_IMMUTABLE is added from API 23.
     */
    private void setupNotificationSystem() {
    	
    	//set up the pending intent to open this activity
    	if (!thisFirstExercise && !thisSecondExercise) {
	        notificationIntent = new Intent(getActivity(), NewOneMoreRepActivity.class);
		}
		else {
			notificationIntent = new Intent(getActivity(), SuperSetViewPagerActivity.class);
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	            Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    int flag = 0;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	    	flag = PendingIntent.FLAG_IMMUTABLE;
	    }
	    pendingIntent = PendingIntent.getActivity(getActivity().getApplicationContext(), 0, notificationIntent, flag);
		
		//set up the notification manager
    	mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	}
    
    //show bar notification
    private void showRestIntervalFinishedNotification() {
    	
    	String channelId = "";
	    // Channels exist only from Android 8.0 (O). There the id returned by
	    // Utils.createNotificationChannel is passed to the builder.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	channelId = Utils.createNotificationChannel(getActivity(), "com.zalbelor.calisthenicstrainer.OneMoreRep2.restFinished", "com.zalbelor.calisthenicstrainer.OneMoreRep2.restFinished.channelName");
	    }
    	// Auto-cancel removes the notification when it is tapped, and its content intent reopens
    	// the host activity.
    	restFinishedNotificationBuilder = new NotificationCompat.Builder(getActivity().getApplicationContext(), channelId)
		  	.setSmallIcon(R.drawable.ic_notification)
			.setTicker("Rest timer finished!").setContentTitle("Rest timer")
			.setContentText("Rest timer finished!")
			.setContentIntent(pendingIntent).setAutoCancel(true);
		restFinishedNotification = restFinishedNotificationBuilder.build();
		
		mNotificationManager.notify(REST_NOTIFICATION_ID, restFinishedNotification);	
    }
    /**
     * Posted from onPause while a rest is running. It shows the exercise name and shares
     * REST_NOTIFICATION_ID, so the finished notification replaces it and onResume removes it.
     */
    private void showRestIntervalNotification() {
    	
    	String channelId = "";
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	channelId = Utils.createNotificationChannel(getActivity(), "com.zalbelor.calisthenicstrainer.OneMoreRep2.rest", "com.zalbelor.calisthenicstrainer.OneMoreRep2.rest.channelName");
	    }
    	
    	restNotificationBuilder = new NotificationCompat.Builder(getActivity().getApplicationContext(), channelId)
		  	.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(getString(R.string.rest_interval)).setContentText(thisExercise.getName())
			.setContentIntent(pendingIntent);
		
		restNotification = restNotificationBuilder.build();
		mNotificationManager.notify(REST_NOTIFICATION_ID, restNotification);
    }
    
    /**
     * The footer is added as a non-selectable row. Its empty click listener and its long-click
     * listener returning true take in the touches, so they never reach the list's item handlers.
     * loadWorkouts decides whether it is visible.
     */
    private void loadInstructionFooter() {
    	
    	//get the xml view
    	setListFooter = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.set_list_footer, null);
    	
    	setListFooter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				
			}
		});
    	
    	//make it un long clickable
    	setListFooter.setOnLongClickListener(new View.OnLongClickListener() {
    		@Override
			public boolean onLongClick(View view) {	
    			return true;
			}
		});
    	
    	listView.addFooterView(setListFooter, null, false);

    }
    
    
    /**
     * Inflates the header with the history, configure, upload and watch controls and keeps
     * helpTextView, modeTextView and lastWorkoutView for loadWorkouts. Each control starts its
     * child activity with the extras its mode needs.
     */
    private void loadInstructionHeader() {
    	
    	//get the xml view
    	LinearLayout headerLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.set_list_instruction_header, null);

    	//get the buttons, and set its onclick and the onlongclick events
    	
    	LinearLayout historyLinearLayout = (LinearLayout) headerLayout.findViewById(R.id.historyLinearLayout);
		LinearLayout configureLinearLayout = (LinearLayout) headerLayout.findViewById(R.id.configureLinearLayout);
		LinearLayout upoadLinearLayout = (LinearLayout) headerLayout.findViewById(R.id.uploadLinearLayout);
		Button watchButton = (Button) headerLayout.findViewById(R.id.watchButton);
		
		helpTextView = (TextView) headerLayout.findViewById(R.id.helpTextView);
		modeTextView = (TextView) headerLayout.findViewById(R.id.modeTextView);
		lastWorkoutView = (TextView) headerLayout.findViewById(R.id.lastWorkoutView);

		//main layout reference
		listView.addHeaderView(headerLayout, null, false);
		headerAdded = true;
		
    	//handle button behaviour
		boolean watchVideoButton = false;
		
    	// Label cases: a video gives the watch label, a description alone gives the description
    	// label, and neither gives the no-description label in the disabled colour with no click
    	// listener.
    	if (thisExercise.getVideoID() == null) {
    		if (thisExercise.getDescription() == null) {
    			watchButton.setText(getString(R.string.no_description_caps));
    			watchButton.setTextColor(getResources().getColor(R.color.holo_light_icon_disabled));
    		}
    		else {
    			watchButton.setText(getString(R.string.description_caps));
    			watchVideoButton = true;
    		}
    	}
    	else {
    		watchButton.setText(getString(R.string.watch_the_video_caps));
    		watchVideoButton = true;
    	}
    	
		if (watchVideoButton) {
			watchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Opens ProjectPageActivity for this exercise id with the mode values shown.
					Intent projectPageActIntent = new Intent(getActivity().getApplicationContext(), ProjectPageActivity.class);
					projectPageActIntent.putExtra("mode", 1);
					projectPageActIntent.putExtra("exercise_id_extra", thisExercise.getId());
					projectPageActIntent.putExtra("page_mode", 4);
					startActivity(projectPageActIntent);
					
				}
			});
		}
		
		//clicking this layout will invoke the history activity
		historyLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent viewHistoryIntent = new Intent(getActivity().getApplicationContext(), ExerciseHistoryActivity.class) ;
				if (useSerializedExtra) {
					viewHistoryIntent.putExtra("is_routine_boolean", true);
					viewHistoryIntent.putExtra("view_history_in_routine", true);
					viewHistoryIntent.putExtra("view_this_routine_history", true);
				}
				viewHistoryIntent.putExtra("exercise_from_activity_name", thisExercise);
				fakeRequestCode = VIEW_HISTORY_REQUEST;
				startActivityForResult(viewHistoryIntent, VIEW_HISTORY_REQUEST);
			}
		});
		
		//configure button
		configureLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent configureExerciseIntent = new Intent(getActivity().getApplicationContext(), ConfigureHoldForTimeActivity.class);
				
				//if this is a routine calling for result
				if (useSerializedExtra) {
					configureExerciseIntent.putExtra("is_routine_boolean", true);
				}
				configureExerciseIntent.putExtra("exercise_from_activity_name", thisExercise);

				if (thisFirstExercise || thisSecondExercise) configureExerciseIntent.putExtra("is_superset", true);
				
				fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
				startActivityForResult(configureExerciseIntent, CONFIGURE_EXERCISE_REQUEST);
			}
		});
		
		//if this is coming from the routines activity, don't show contribute layout
		if (useSerializedExtra) {
			upoadLinearLayout.setVisibility(View.GONE);
		}
		else {
			//upload
			upoadLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent addProjectIntent = new Intent(getActivity(), AddProjectActivity.class);
					addProjectIntent.putExtra("mode", 1);
					addProjectIntent.putExtra("exercise_id_extra", thisExercise.getId());
					addProjectIntent.putExtra("editing", true);
					addProjectIntent.putExtra("uploading", true);
					addProjectIntent.putExtra("created_by_user_id", thisExercise.getUserId());
					addProjectIntent.putExtra("created_by_user_name", thisExercise.getUserName());
					startActivity(addProjectIntent);
				}

			});
		}
		
		
    }
    
    /**
     * Chooses a help hint. Manual mode with programmed sets and reps gets the tap-or-long-press
     * hint, and manual mode without them gets none. Automatic mode gets the long-press hint when
     * history is empty and the tap-or-long-press hint otherwise.
     */
    public void showHelpDialogs() {
    	if (!thisExercise.isOnemorerepOn()) {//manual mode
        	if (thisExercise.getProgrammed().getSets().size() > 0 && thisExercise.getProgrammed().totalReps() > 0) {
        		Globals.getInstance().showTapOrLongPressLayout(getActivity(), helpTextView);
        	}
    	}
    	else {//automatic
    		
    		if (thisExercise.getHistory().isEmpty()) {
    			Globals.getInstance().showLongPressLayout(getActivity(), helpTextView);
    		}
    		else {
    			Globals.getInstance().showTapOrLongPressLayout(getActivity(), helpTextView);
    		}
    	}
    }
    
	
	/**
	 * Rebuilds the adapter's set list from thisExercise and rewrites the header texts. Manual mode
	 * copies the programmed sets as undone rows or asks the user to add sets. Automatic mode
	 * (isOnemorerepOn) builds rows from the newest workout in history against
	 * getPreferredNumberOfSets, with a goal of one rep more than last time. It ends by refreshing
	 * the adapter and the done button.
	 */
	private void loadWorkouts() {
		Log.d(TAG, "Entered loadWorkouts");
		showHelpDialogs();
		
		mAdapter.getMItems().clear();
		
		if (!thisExercise.isOnemorerepOn()) {//ask the user to set how many sets he wants to go for
			setListFooter.setVisibility(View.GONE);
			// The programmed plan is only used when it has at least one set and a positive rep
			// total. Otherwise the header asks the user to add sets through ManualSetupActivity.
			if (thisExercise.getProgrammed().getSets().size() > 0 && thisExercise.getProgrammed().totalReps() > 0) {
				
				String mSetsString = getString(R.string.sets_underscore);
				// The singular label is used for exactly one set. For example, 3 programmed sets
				// give the text 3 followed by the plural label.
				if (thisExercise.getProgrammed().getSets().size() == 1) mSetsString = getString(R.string.set_underscore);
		    	String displaySetsString = thisExercise.getProgrammed().getSets().size() + " "+ mSetsString;
		    	
		    	modeTextView.setText(R.string.your_goal_);
		    	
		    	lastWorkoutView.setText(thisExercise.getProgrammed().totalReps() + getString(R.string._reps_as_follows_) + displaySetsString + ".");
		    	lastWorkoutView.setVisibility(View.VISIBLE);
		    	
		    	for(Set set : thisExercise.getProgrammed().getSets()) {
		    		Log.d(TAG, "thisExercise.getProgrammed().toString()" + thisExercise.getProgrammed().toString());
		    		
		    		// Each row is a new Set built from the programmed reps and marked not done, so
		    		// ticking a row works on that new object rather than on the programmed Set.
		    		Set set2 = new Set(set.getReps());
		    		mAdapter.getMItems().add(set2 );
			    	set2.setOk(false);
			    	mAdapter.notifyDataSetChanged();
			    }
		    	
		    	// In manual mode, tapping the mode text opens the configure screen, just like the
		    	// header's configure control.
		    	modeTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent configureIntent = new Intent(getActivity().getApplicationContext(), ConfigureHoldForTimeActivity.class);
						//if this is a routine calling for result
						if (useSerializedExtra) configureIntent.putExtra("is_routine_boolean", true);
						configureIntent.putExtra("exercise_from_activity_name", thisExercise);
						if (thisFirstExercise || thisSecondExercise) {
					    	configureIntent.putExtra("is_superset", true);
					    }
						fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
						startActivityForResult(configureIntent, CONFIGURE_EXERCISE_REQUEST);
					}
				});
			}
			else {
				//prompt the user to add some reps
				modeTextView.setText(R.string.touch_here_to_add_sets_to_this_exercise_);
				helpTextView.setVisibility(View.GONE);
				lastWorkoutView.setVisibility(View.GONE);
				modeTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent manualSetupIntent = new Intent(getActivity(), ManualSetupActivity.class);
						manualSetupIntent.putExtra("exercise_from_activity_name", thisExercise);
						//if this is a routine calling for result
    					if (useSerializedExtra) manualSetupIntent.putExtra("is_routine_boolean", true);
    					fakeRequestCode = MANUAL_SETUP_REQUEST;
						startActivityForResult(manualSetupIntent, MANUAL_SETUP_REQUEST);
					}
				});
			}
		}
		
		else {//automatic
			String mSetsString = getString(R.string.sets_underscore);
					
			if (thisExercise.getPreferredNumberOfSets() == 1) mSetsString = getString(R.string.set_underscore);
	    	String displaySetsString = thisExercise.getPreferredNumberOfSets() + " " + mSetsString;
			
	    	modeTextView.setText(R.string.one_more_rep_method_on);	
	    	lastWorkoutView.setVisibility(View.VISIBLE);
	    	modeTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent configureIntent = new Intent(getActivity().getApplicationContext(), ConfigureHoldForTimeActivity.class);
					//if this is a routine calling for result
					if (useSerializedExtra) configureIntent.putExtra("is_routine_boolean", true);
					configureIntent.putExtra("exercise_from_activity_name", thisExercise);
					if (thisFirstExercise || thisSecondExercise) {
				    	configureIntent.putExtra("is_superset", true);
				    }
					fakeRequestCode = CONFIGURE_EXERCISE_REQUEST;
					startActivityForResult(configureIntent, CONFIGURE_EXERCISE_REQUEST);
				}
			});
	    	
			// Without history, the footer is shown and preferredNumberOfSets rows are added, each
			// at 0 reps, so the user records the first workout by long press.
			if (thisExercise.getHistory().isEmpty()) {
				setListFooter.setVisibility(View.VISIBLE);
				lastWorkoutView.setText(Html.fromHtml(getString(R.string.do_as_many_reps_as_you_can_in) + "<b>" + displaySetsString + "</b>" + getString(R.string.and_get_a_new_goal_next_time_)));
				//add empty sets until the adapter's size is equal to the number of preferred sets
				for(int i = 0; i < thisExercise.getPreferredNumberOfSets(); i++) {
					mAdapter.getMItems().add(new Set(0, true));
			    }
				
			}
			else {
				
				setListFooter.setVisibility(View.GONE);
				// After sorting with Workout.WorkoutDateComparator, element 0 is treated as the
				// last workout. The three cases below compare its set count with the preferred
				// count.
				Collections.sort(thisExercise.getHistory(), Workout.WorkoutDateComparator);
				// Same number of sets as preferred: the rows repeat the last workout's sets and
				// the goal is its total plus one. For example, a last workout of three sets
				// totalling 21 reps gives a goal of 22.
				if (thisExercise.getHistory().get(0).getSets().size() == thisExercise.getPreferredNumberOfSets()) {
						Workout workout = thisExercise.getHistory().get(0);
						String lastWorkoutRepsAsString = getActivity().getString(R.string.last_workout_);
						
						//set exact reps languange
						for (int j = 0; j < workout.getSets().size(); j++) {
							if (j == workout.getSets().size() - 1) {//last item
								lastWorkoutRepsAsString += String.valueOf(workout.getSets().get(j)) + " ";
							}
							else {
								lastWorkoutRepsAsString += String.valueOf(workout.getSets().get(j)) + " - ";	
							}
						}
						
						if (workout.totalReps() != 1) {
							lastWorkoutRepsAsString += "(" + String.valueOf(workout.totalReps()) + getActivity().getString(R.string._reps) + ")";
						}
						else {
							lastWorkoutRepsAsString += "(" + String.valueOf(workout.totalReps()) + getActivity().getString(R.string._rep) + ")";
						}
						
						//see if the goal is more than one rep
						if ((workout.totalReps() + 1) > 1) {
							lastWorkoutRepsAsString += "\n" + getActivity().getString(R.string.this_time_try_to_do_) + String.valueOf(workout.totalReps() + 1)  + getActivity().getString(R.string._reps) + ":";
						}
						else {
							lastWorkoutRepsAsString += "\n" + getActivity().getString(R.string.this_time_try_to_do_) + String.valueOf(workout.totalReps() + 1)  + getActivity().getString(R.string._rep) + ":";
						}
						
						
						lastWorkoutView.setText(lastWorkoutRepsAsString);
						
						//copy the sets of the last workout
						ArrayList<Set> setList = new Workout(workout).getSets();
						for (Set set : setList) {
							mAdapter.getMItems().add(set);
					    }
				}
				else {
					// Fewer sets than preferred: the rows repeat the last workout's sets, followed
					// by setsMissing extra rows at 0 reps. For example, preferred 4 and last 3
					// gives one extra row.
					if (thisExercise.getHistory().get(0).getSets().size() < thisExercise.getPreferredNumberOfSets()) {
						//1- get howmany extra sets
						int setsMissing = thisExercise.getPreferredNumberOfSets() - thisExercise.getHistory().get(0).getSets().size();
						Workout workout = thisExercise.getHistory().get(0);
						//populate last workout statement
						String lastWorkoutRepsAsString = getActivity().getString(R.string.last_workout_);
						//set exact reps languange
						for (int j = 0; j < workout.getSets().size(); j++) {
							if (j == workout.getSets().size() - 1) {//last item
								lastWorkoutRepsAsString += String.valueOf(workout.getSets().get(j)) + " ";
							}
							else {
								lastWorkoutRepsAsString += String.valueOf(workout.getSets().get(j)) + " - ";	
							}
						}
						
						if (workout.totalReps() != 1) {
							lastWorkoutRepsAsString += "(" + String.valueOf(workout.totalReps()) + getActivity().getString(R.string._reps) + ")";
						}
						else {
							lastWorkoutRepsAsString += "(" + String.valueOf(workout.totalReps()) + getActivity().getString(R.string._rep) + ")";
						}
												
						//see if the goal is more than one rep
						if ((workout.totalReps() + 1) > 1) {
							lastWorkoutRepsAsString += "\n" + getActivity().getString(R.string.this_time_try_to_do_more_than_) + String.valueOf(workout.totalReps() + 1)  + getActivity().getString(R.string._reps) + ":";
						}
						else {
							lastWorkoutRepsAsString += "\n" + getActivity().getString(R.string.this_time_try_to_do_more_than_) + String.valueOf(workout.totalReps() + 1)  + getActivity().getString(R.string._rep) + ":";
						}
						
						lastWorkoutView.setText(lastWorkoutRepsAsString);
						
						//copy the sets of the last workout
						for (Set set: new Workout(workout).getSets()) {
							mAdapter.getMItems().add(set);
					    }
						//add the missing sets
						for(int j = 0; j < setsMissing; j++) {
							mAdapter.getMItems().add(new Set(0, false, true));
					    }
					}
					else {
						//get set list of last workout
						Workout workout = thisExercise.getHistory().get(0);
						Workout workoutCopy = new Workout(thisExercise.getHistory().get(0));
						// More sets than preferred: the first preferred minus one rows copy reps
						// from the last workout, and one more row at 0 reps is added. For example,
						// a last workout of 5 sets with preferred 3 gives two copied rows and one
						// empty row.
						int setsMissing = thisExercise.getPreferredNumberOfSets() - 1;//because the last one shouls be marked as not ok
						
						//populate last workout statement
						String lastWorkoutRepsAsString = getActivity().getString(R.string.last_workout_);
						
						//set exact reps languange
						for (int j = 0; j < workout.getSets().size(); j++) {
							if (j == workout.getSets().size() - 1) {//last item
								lastWorkoutRepsAsString += String.valueOf(workout.getSets().get(j)) + " ";
							}
							else {
								lastWorkoutRepsAsString += String.valueOf(workout.getSets().get(j)) + " - ";	
							}
						}
						
						if (workout.totalReps() != 1) {
							lastWorkoutRepsAsString += "(" + String.valueOf(workout.totalReps()) + getActivity().getString(R.string._reps) + ")";
						}
						else {
							lastWorkoutRepsAsString += "(" + String.valueOf(workout.totalReps()) + getActivity().getString(R.string._rep) + ")";
						}
						
						lastWorkoutRepsAsString += "\n" + getActivity().getString(R.string.this_time_try_) ;
						lastWorkoutView.setText(lastWorkoutRepsAsString);
						
						//copy the reps of the first sets
						for(int j = 0; j < setsMissing; j++) {
							mAdapter.getMItems().add(new Set(workoutCopy.getSets().get(j).getReps()));
					    }
						mAdapter.getMItems().add(new Set(0, false, true));
					}
					
				}
				
				
			}
		}
		// One notify after all rows are added refreshes the list. setButtons then hides or shows
		// the done button for the new rows.
		mAdapter.notifyDataSetChanged();
		setButtons();
	}
	
	/**
	 * The done button appears only when the list is non-empty and every row is set and done, and
	 * showing it also stops the rest timer. Exercise B returns early, leaving the button as it
	 * was, while exercise A counts reps and its sets are not all done.
	 */
	public void setButtons() {
		Log.d(TAG, "mAdapter.getMItems().size()" + mAdapter.getMItems().size());
		//if is second exercise, return immedeatelly if exercise A is at reps
		if (thisSecondExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment1forReps() && !((SuperSetViewPagerActivity) getActivity()).exerciseASetsOKWithoutToasts()) {
			return;
		}
		if (mAdapter.allOk() && mAdapter.allSet() && mAdapter.getMItems().size() > 0) {
			doneButton.startAnimation(slide_up_from_button);
			doneButton.setVisibility(View.VISIBLE);
			stopRestTimer();
		} 
		else {	
			doneButton.setVisibility(View.GONE);		
		}
	}
	
	public Exercise getExercise() {
		return thisExercise;
	}
	
	//for the countdown ahead superset logic
	public void makeRestLayoutGreen() {
		Log.d(TAG, "Entered makeRestLayoutGreen");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			restTimerHoveringLayout.setBackground(getResources().getDrawable(R.drawable.rest_timer_running));
    	}
    	else {
    		restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_running));
    	}
    	
		if (!restTimerHoveringLayout.isShown()) {
			restTimerHoveringLayout.setVisibility(View.VISIBLE);
			resizeRestLayout();
		}
    	restTimerRunning = true;
	}
	
	/**
	 * Counterpart for the end of exercise A's countdown. It shows the finished colour and clears
	 * restTimerRunning so taps work again.
	 */
	public void makeRestLayoutRed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			restTimerHoveringLayout.setBackground(getResources().getDrawable(R.drawable.rest_timer_finished));
    	}
    	else {
    		restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
    	}
    	
		if (!restTimerHoveringLayout.isShown()) {
			restTimerHoveringLayout.setVisibility(View.VISIBLE);
			resizeRestLayout();
		}
    	restTimerRunning = false;
	}
	
	/**
	 * Hides the panel and clears the running flag, as the pager activity does when a rest is
	 * dismissed.
	 */
	public void makeRestLayoutNormal() {
		restTimerHoveringLayout.setVisibility(View.GONE);
		restTimerRunning = false;
	}
	
	public void setRestTimerText(String text) {
		restTimerView.setText(text);
	}
	
	/**
	 * Returns the configured rest length, not the time remaining on a running timer.
	 */
	public long getRestTimerCountdown() {
		return thisExercise.getRestTime();
	}
	
	/**
	 * Stops the timer, stores the new length in the exercise and restarts. The restart passes -1
	 * as the starter, so no later tap on a set counts as a second tap on the starting set. For
	 * exercise B the activity restarts exercise A's timer instead.
	 */
	public void changeRestTimerCountdown(long newCountDown, boolean animate) {
		stopRestTimer();
		//write to exercise
		thisExercise.setRestTime(newCountDown);
		
		//start it again
		if (thisSecondExercise) {
			((SuperSetViewPagerActivity) getActivity()).startExerciseARestTimer();
		}
		else{
			startRestTimer(-1, animate, thisExercise.getRestTime());
		}
	}
    
	/**
	 * Same check as allSetsOk but silent, for callers such as the pager activity that query state
	 * without showing messages.
	 */
	public boolean allSetsOkWithoutToasts() {
		return mAdapter.allSet() && mAdapter.allOk(); 
	}
	
	/**
	 * Checks first that every row has reps and then that every row is done. When either check
	 * fails it shows a toast whose text depends on whether this is exercise A, exercise B or a
	 * single exercise.
	 */
	public boolean allSetsOk() {
		// first see that every set is set
		if (!mAdapter.allSet()) {
			//show toast
			if (thisFirstExercise) {
				mToast.setText(R.string.set_the_number_of_reps_you_did_in_exercise_a_);
				mToast.show();
			}
			else {
				if (thisSecondExercise) {
					mToast.setText(R.string.set_the_number_of_reps_you_did_in_exercise_b_);
					mToast.show();
				}
				else {
					mToast.setText(R.string.enter_how_many_reps_you_did_);
					mToast.show();
				}
			}
		}
		else {
			//then, if OK
			if (mAdapter.allOk()) return true;
			else {
				if (thisFirstExercise) {
					mToast.setText(R.string.exercise_a_is_incomplete);
					mToast.show();
				}
				else {
					if (thisSecondExercise){
						mToast.setText(R.string.exercise_b_is_incomplete);
						mToast.show();
					}
					else {
						mToast.setText(R.string.you_haven_t_marked_all_the_sets_);
						mToast.show();
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Computes a progress percentage and a summary line for the workout. Automatic mode with
	 * history uses a goal of last total plus one: a last total of 20 gives 21, and 18 reps done
	 * gives 1800/21 = 85 by integer division. Without history progress is 100. Manual mode uses
	 * the programmed total, so a goal of 30 with 24 reps done gives 80.
	 */
	public void setProgress(Workout workout) {
		int totalGoalReps = 0;
		int totalRepsDone = 0;
		//calculate
		if (thisExercise.isOnemorerepOn()) {//if automatic
			if (thisExercise.getHistory().isEmpty()) {//if history is empty
				workout.setProgress(100);
				//just calculate what was done
				for(Set set : mAdapter.getMItems()) {
					totalRepsDone += set.getReps();
			    }
			}
			else {
				//get what was in the last workout and add 1
				Collections.sort(thisExercise.getHistory(), Workout.WorkoutDateComparator);
				for(Set set : thisExercise.getHistory().get(0).getSets()) {
					totalGoalReps += set.getReps();
			    }
				totalGoalReps += 1;
				
				//set the reps for this set
				for(Set set : mAdapter.getMItems()) {
					totalRepsDone += set.getReps();
			    }
				
				workout.setProgress((totalRepsDone * 100) / totalGoalReps);
			}
		}
		else { //if manual
	 		
			//get goal reps
			for(Set set : thisExercise.getProgrammed().getSets()) {
				totalGoalReps += set.getReps();
		    }
			
			//set the reps for this set
			for(Set set : mAdapter.getMItems()) {
				totalRepsDone += set.getReps();
		    }
			
			//set the progress
			workout.setProgress((totalRepsDone * 100) / totalGoalReps);
			
		}
		
		//set the workout string
		String repsInString = getActivity().getString(R.string._reps_in_);
		String setsInString = getActivity().getString(R.string._sets);
		
		// The singular labels are used only for exactly 1 rep or exactly 1 set. The summary then
		// reads as total reps followed by the row count.
		if (totalRepsDone == 1) {
			repsInString = getActivity().getString(R.string._rep_in_);
		}
		
		if (mAdapter.getMItems().size() == 1) {
			setsInString = getActivity().getString(R.string._set);
		}
			
		workout.setLastAttemptString(
				totalRepsDone + repsInString + 
				mAdapter.getMItems().size() + setsInString);
	}
	
    /**
     * Builds a Workout from the current rows, sets its progress and date, and adds it to
     * thisExercise's history. When the exercise came from an intent extra, the same workout is
     * also added to every global exercise with the same id, because thisExercise was not taken
     * from that list.
     */
    public void saveToHistory() {
		Log.d(TAG, "Entered saveHistory");
		//create a new Workout object from this set
		Workout workout = new Workout();
    	
		//copy the whole list to this workout
		for(Set set : mAdapter.getMItems()) {
			workout.addSet(set);
	    }
		
		setProgress(workout);
		
		workout.setCurrentDate();
		
		//add it to the execise's history list
		thisExercise.addToHistory(workout);
		
		//add to general history too
		if (this.useSerializedExtra) {
			for (Exercise exer : Globals.getInstance().getExercisesArrayList()) {
				if(exer.getId() == thisExercise.getId()) {
					exer.addToHistory(workout);
					Log.i(TAG, "saved to general history");
				}
			}
		}
		
		//Save PR if there is only one set
		if (mAdapter.getCount() == 1) {
			//save to max history
			PRHistoryItem maxItem = new PRHistoryItem(mAdapter.getMItems().get(0).getReps());
			maxItem.setCurrentDate();
			thisExercise.addToMaxHistory(maxItem);
			
			//and to general history
			if (useSerializedExtra) {
				for(Exercise exercise: Globals.getInstance().getExercisesArrayList()) {
					if (exercise.getId() == thisExercise.getId()) {
						exercise.addToMaxHistory(maxItem);
						Log.i(TAG, "saved to general history");
				    }
				}
			}
		}
	}
    
	/**
	 * Prepares the same result data as the done button but saves no history. It reports
	 * RESULT_CANCELED, stops the timer, commits the flags and then runs SaveListsTask.
	 */
	public void quitExercise() {
		
		Log.d(TAG, "Entered quitExercise()");
		
		//if this is the second superset exercise, return the list of exercises
		if (thisSecondExercise) {
			//get the result intent ready
			ArrayList<Exercise> superSetExercises = new ArrayList<Exercise>();
			superSetExercises.add(((SuperSetViewPagerActivity) getActivity()).getExerciseA());
			superSetExercises.add(thisExercise);
			Globals.getInstance().fakeDataPutExtra(getActivity(), "super_set_exercises", superSetExercises);
			resultsEditor.putBoolean("boolean_returning_superset", true);
		}
		else {
			
			//get the result intent ready
			Globals.getInstance().fakeDataPutExtra(getActivity(), "exercise_from_activity_name", thisExercise);
			//indicates that it is no a super set
			resultsEditor.putBoolean("boolean_returning_superset", false);
			//putting the step position to return to
			resultsEditor.putInt("step_position", getActivity().getIntent().getIntExtra("step_position", 0));
		}
		
		stopRestTimer();
		
		//finish and save the lists to file
		//fake set result
		resultsEditor.putInt("fake_result_code", Activity.RESULT_CANCELED);
		getActivity().setResult(Activity.RESULT_CANCELED);
		resultsEditor.commit();
		new SaveListsTask(getActivity(), getResources().getString(R.string.progress_dialog_saving_configuration_)).execute(new Integer[0]);

	}
    
	/**
	 * Ignores the requestCode and resultCode it receives. It dispatches with fakeRequestCode and
	 * the result code stored in activityResults (66 if none), and only while waitingForResults is
	 * set. Android calls this before onResume, so the flags are read before onResume clears them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//call the fake on activity result method with the stored request and result codes
		Log.d(TAG, "Entered onActivityResult");
		int result = activityResults.getInt("fake_result_code", 66);
        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);
        if (waitingForResults) fakeOnActivityResult(fakeRequestCode, result, data);
	}
	
	/**
	 * Handles one returned request. fakeRequestCode is reset first so a later pause does not treat
	 * the request as still pending. Each branch reloads the exercise or the rows that the child
	 * activity or dialog may have changed.
	 */
	public void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Entered fakeOnActivityResult");
		fakeRequestCode = 66;
		Log.d(TAG, "fakeRequestCode was reset");
		// After manual setup an exercise from an extra is read back through fakeDataGetExtra and
		// the private file of that name is deleted. The rows are then rebuilt from the new plan.
		if (requestCode == MANUAL_SETUP_REQUEST && resultCode == Activity.RESULT_OK){
			//update the fake data extra
			if (useSerializedExtra) {
				thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(getActivity(), "exercise_from_activity_name");
				getActivity().deleteFile("exercise_from_activity_name");
			}
			
			loadWorkouts();
		}
		// The picker's reps arrive as a string extra. The picked set is marked done with its
		// first-time and set-count flags cleared, and then follows the same timer and button steps
		// as a tap.
		if (requestCode == SET_REPS_REQUEST && data != null){
			//treat normal input
			
			int reps = Integer.parseInt(data.getStringExtra(REPS_FROM_FRAGMENT_DIALOG)); //get reps;
			Log.d(TAG, "data.getStringExtra(REPS_FROM_FRAGMENT_DIALOG): " + data.getStringExtra(REPS_FROM_FRAGMENT_DIALOG));
			Log.d(TAG, "reps: " + reps);
			Log.d(TAG, "positionClicked: " + positionClicked);
			Log.d(TAG, "setToEdit.toString(): " + setToEdit.toString());
			setToEdit.setOk(true);
			setToEdit.setFirstTime(false);
			setToEdit.setDifferentNumberofSets(false);
			setToEdit.setReps(reps);
			
			mAdapter.notifyDataSetChanged();
			
			if (!thisFirstExercise) {
				controlRestTimer();
			}
			else {
				controlSwipeSlide();
			}
			
			setButtons();
			
			if (thisFirstExercise && ((SuperSetViewPagerActivity) getActivity()).isFragment2forReps()) {
				((SuperSetViewPagerActivity) getActivity()).setExerciseBButtons();
			}
		}
		
		if (requestCode == CONFIGURE_EXERCISE_REQUEST && resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "requestCode == CONFIGURE_EXERCISE_REQUEST && resultCode == Activity.RESULT_OK");
			//update the fake data extra
			if (useSerializedExtra) {
				thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(getActivity(), "exercise_from_activity_name");
				getActivity().deleteFile("exercise_from_activity_name");
			}
				
			// The child sets reload when the list must be rebuilt, and reload_rest_timer when the
			// timer must stop and show the new rest length.
			if (activityResults.getBoolean("reload", false)) {//might require the OneMoreRep Method to be turned OFF
				Log.d(TAG, "activityResults.getBoolean(ConfigureHoldForTimeActivity.RELOAD_WORKOUT, false) = true ");
				loadWorkouts();
			}
			
			if (activityResults.getBoolean("reload_rest_timer", false)) {//might require the timer being to stop and the countdown to be updated
				Log.d(TAG, "data.getBooleanExtra(REST_TIMER_CHANGED, false) = true ");
				stopRestTimer();
				long timerCountDown = thisExercise.getRestTime();
				restTimerView.setText(String.format(
						"%02d:%02d", 
						(timerCountDown / 60000L), 
						(timerCountDown % 60000L) / 1000));
			}
		}
		
		// A missing extra reads as 0. changeRestTimerCountdown then stops the timer, stores 0, and
		// startRestTimer does nothing for a countdown of 0.
		if (requestCode == SET_REST_TIMER_REQUEST && data != null){
			long milliseconds = data.getLongExtra(TIME_FROM_FRAGMENT_DIALOG, 0);
			if (thisSecondExercise) {
				//tell the activity to change exercise A's countdown
				((SuperSetViewPagerActivity) getActivity()).changeExerciseARestTimerCountdown(milliseconds);
			}
			else {
				changeRestTimerCountdown(milliseconds, true);
			}
		}
		
		if (requestCode == VIEW_HISTORY_REQUEST && resultCode == Activity.RESULT_OK) {
			//update the fake data extra
			if (useSerializedExtra) {
				thisExercise = (Exercise) Globals.getInstance().fakeDataGetExtra(getActivity(), "exercise_from_activity_name");
				getActivity().deleteFile("exercise_from_activity_name");
			}
			// The list is rebuilt only when the history screen reports that the last history item
			// changed, because that item drives the rows in automatic mode.
			if (activityResults.getBoolean("last_history_item_changed", false)) {
				loadWorkouts();
			}
		}
		//clear the waiting flag
		waitingForResults = false;
		Log.d(TAG, "waitingForResults set to false");
	}

	/**
	 * Removes the rest notification, stops the chronometer, cancels the scheduled alarm and
	 * cancels the toast before the fragment goes away.
	 */
	@Override
	public void onDestroy() {
		
		if (mNotificationManager != null) mNotificationManager.cancel(REST_NOTIFICATION_ID);//remove the notification message
		
		//stop the rest timer as well
		if (mChronometer != null) {
			mChronometer.stop();
			//no rests running
			restTimerRunning = false;
			//cancel the alarm
			if (mAlarmManager != null) {
				mAlarmManager.cancel(mNotificationReceiverPendingIntent);
			}
		}
		
		mToast.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "Entered onPause");
		
		// A pending request code means a child activity or dialog is open across this pause, so
		// the flag is kept set for onActivityResult.
		if (fakeRequestCode != 66) waitingForResults = true;
		else waitingForResults = false;
		int result = activityResults.getInt("fake_result_code", 66);
        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);
        Log.d(TAG, "waitingForResutls: " + waitingForResults);
		
    	//show resting notification
    	if (mNotificationManager != null) {
    		// Only a running rest posts the resting notification. onResume removes it when the
    		// user comes back.
    		if (restTimerRunning) {
    			showRestIntervalNotification();
    		}
    	}
		
		super.onPause();
		
	}

	
	/**
	 * Shows the exercise name in upper case as the title. It clears the shared results so flags
	 * from one child are not read again on a later return, and removes the rest notification.
	 */
	@Override public void onResume() {
		super.onResume();
		Log.d(TAG, "Entered onResume");
		
		appTitleBar.setText(thisExercise.getName().toUpperCase());
		
		//reset for results
		resultsEditor.clear();
		resultsEditor.commit();
		Log.d(TAG, "results sharedPreferences was reset");
		
		
		if (mNotificationManager != null) mNotificationManager.cancel(REST_NOTIFICATION_ID);//remove the notification message
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		Log.i(TAG, "Entered onSaveInstanceState");
		
		// Exercise B saves no timer state, since its rest runs on exercise A's timer. The
		// remaining time is stored together with elapsedRealtime so the time spent while
		// recreating can be subtracted.
		if (!thisSecondExercise) {
			savedInstanceState.putBoolean(REST_TIMER_RUNNING_ON_DESTROY, restTimerRunning);
			if (restTimerRunning) {//if it's running
				savedInstanceState.putLong(REST_TIMER_TIME_LEFT_ON_DESTROY,timeLeftinMillis);
				savedInstanceState.putLong(SYSTEM_TIME_ON_DESTROY, SystemClock.elapsedRealtime());
				Log.d(TAG, "timeLeftinMillis = " + timeLeftinMillis);
				Log.d(TAG, "SYSTEM_TIME_ON_DESTROY = " + SystemClock.elapsedRealtime());
				
			}
		}
		
		//save the set list
		savedInstanceState.putSerializable(SET_LIST_STATE, (Serializable) mAdapter.getMItems());
		
		//save the request code, if any
		savedInstanceState.putInt("fake_request_code", fakeRequestCode);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Restores the rows, the done button, a running rest timer and a pending request from the
	 * saved state. Nothing is restored on a first creation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Log.i(TAG, "Entered onActivityCreated");
		if (savedInstanceState != null) {
			
			//copy all the elements back
			mAdapter.getMItems().clear();
			ArrayList<Set> array = (ArrayList<Set>) savedInstanceState.getSerializable(SET_LIST_STATE);
			for (Set set : array){
				mAdapter.getMItems().add(set);
			}
			
			setButtons();
			
			
			//if the timer was running, start it
			if (!thisSecondExercise) {
				if (savedInstanceState.getBoolean(REST_TIMER_RUNNING_ON_DESTROY ,false)) {
					long timeLeft = savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY ,0);
					long timePassedSinceScreenOff = SystemClock.elapsedRealtime() - savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0);
					
					Log.d(TAG, "savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY) = " + savedInstanceState.getLong(REST_TIMER_TIME_LEFT_ON_DESTROY, 0));
					Log.d(TAG, "SystemClock.elapsedRealtime() = " + SystemClock.elapsedRealtime());
					Log.d(TAG, "savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY) = " + savedInstanceState.getLong(SYSTEM_TIME_ON_DESTROY, 0));
					Log.d(TAG, "time passed = " + timePassedSinceScreenOff);
					
					// Subtracts the time that passed since saving. For example, 45000 ms left and
					// 20000 ms passed restarts at 25000. If 50000 ms passed, the panel shows 00:00
					// in the finished look instead.
					long timerCountDown = timeLeft - timePassedSinceScreenOff;
					Log.d(TAG, "timerCountDown = " + timerCountDown);
					if (timerCountDown > 0){
						startRestTimer(-1, false, timerCountDown);
					}
					else{
						restTimerView.setText("00:00");
						
						if (thisFirstExercise) {
							((SuperSetViewPagerActivity) getActivity()).setExerciseBRestTimerText("00:00");
							((SuperSetViewPagerActivity) getActivity()).makeExerciseBRestLayoutRed();
						}

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							restTimerHoveringLayout.setBackground(getResources().getDrawable(R.drawable.rest_timer_finished));
						}
						else {
							restTimerHoveringLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.rest_timer_finished));
						}

						restTimerHoveringLayout.setVisibility(View.VISIBLE);
						resizeRestLayout();

						restTimerRunning = false;
					}
				}
			}
			
			//restore the pending request code
			fakeRequestCode = savedInstanceState.getInt("fake_request_code", 66);
			if (fakeRequestCode != 66) {
				waitingForResults = true;
			}
			else{
				waitingForResults = false;
			}
			
			//fake on activity result to deliver the pending result
			if(waitingForResults) {
				Log.d(TAG, "waiting for results");
				int result = activityResults.getInt("fake_result_code", 66);
				Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
	  	        Log.d(TAG, "result: " + result);
				// The pending request is delivered with null data. So the SET_REPS_REQUEST and
				// SET_REST_TIMER_REQUEST branches, which need data, do nothing here, and only the
				// result-code branches can act.
				fakeOnActivityResult(fakeRequestCode, result, null);
			}
			else {
				Log.d(TAG, "not waiting for results");
				int result = activityResults.getInt("fake_result_code", 66);
	  	        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
	  	        Log.d(TAG, "result: " + result);
			}
			
		}
		
		super.onActivityCreated(savedInstanceState);
	}
	
	//sets the rest layout to half the screen height before it is drawn
	private void resizeRestLayout() {
		Log.d(TAG, "Resizing image views");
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
	
	private LinearLayout descriptionImageViewContainer;//not used here beyond being looked up
	private ImageView descriptionImageView;
	
}
