/*
 * Hosts one exercise-tracking fragment for a single exercise. onCreate takes the exercise from the
 * intent in one of three ways: a serialized step exercise, an id looked up in the global exercise
 * list, or a routine item. It then puts a for-time or rep-counting fragment into the container. A
 * preferences flag set in onSaveInstanceState tells a recreated instance whether to restore the
 * global lists from saved state or reload them. Back must be pressed twice within two seconds,
 * unless the screen was opened in configuration mode, and the second press asks the current
 * fragment to quit.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class NewOneMoreRepActivity extends FragmentActivity implements SaveListsTask.SaveListsTaskListener {
	private static final String TAG = "NewOneMoreRepActivity";	
	private Context mContext;
	private SharedPreferences activityResults;
	private SharedPreferences.Editor editor;
	private long mBackPressed;
	/**
	 * Window in milliseconds in which a second back press counts as quitting.
	 */
	private static final long TIME_INTERVAL = 2000;
	private Toast mToast;
	private Fragment fragment;
	private String fragmentTag;
	private Exercise thisExercise;
	/**
	 * Non-null only when the activity was recreated; onBackPressed uses it to know which rep
	 * fragment class sits in the container.
	 */
	private Bundle savedInstanceBundle;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_one_more_rep);

		Log.d(TAG, "Entered onCreate");

		mContext = this;

		activityResults = getSharedPreferences("ActivtyResultsPrefsFile",
				Context.MODE_PRIVATE);
		Log.d(TAG, "activityResults initialized");

		editor = activityResults.edit();
		Log.d(TAG, "editor initialized");

		mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

		if (savedInstanceState != null) {
			savedInstanceBundle = savedInstanceState;
			Log.d(TAG, "savedInstanceState != null");

			Globals mGlobals = Globals.getInstance();

			boolean activitytThatWasKilled = activityResults.getBoolean(
					"activity_that_was_killed", false);

			// The flag is true only if onSaveInstanceState ran and no restore has cleared it yet;
			// then the lists come from saved state and the flag is reset, otherwise they are
			// reloaded.
			if (activitytThatWasKilled) {
				Log.d(TAG, "This activity was killed");
				Globals.getInstance().getListsOutstate(this);
				editor.putBoolean("activity_that_was_killed", false);
				editor.commit();
			} else {
				Log.d(TAG, "Recreating backstack activity");
				mGlobals.initializeAndLoadArrayLists(this);

			}
		}

		// Was the requested exercise passed through the intent?		
		if(getIntent().getBooleanExtra("is_step", false)) {
			// Step mode carries the whole Exercise object in the intent.
			thisExercise = (Exercise) getIntent().getSerializableExtra("exercise_from_activity_name");
		}
		
		else if(!getIntent().getBooleanExtra("is_routine_boolean", false)) {
			// Get the exercise id from the intent
			int thisExerciseId = getIntent().getIntExtra("exercise_id_extra", 0);		

			// Linear search for the id from the intent (0 if absent); the first match is taken.
			for (Exercise e : Globals.getInstance().getExercisesArrayList()) {			
				if (e.getId() == thisExerciseId) {
					thisExercise = e;
					Log.d(TAG, "exercise found");
					break;
				}
			}
		}

		else {
			// Routine mode takes the exercise from the serialized routine list item.
			final RoutineListItem thisRoutineListItem  = (RoutineListItem) getIntent().getSerializableExtra("rli_extra");
			thisExercise = thisRoutineListItem.getExercise();
			Log.d(TAG,"Got the exercise from RoutineListItem");
		}

		// For-time exercises always use the for-time fragment; rep exercises use
		// OneMoreRepFragment_2 after recreation and OneMoreRepFragment on a fresh start.
		if(thisExercise.isForTime()) {			
			fragment =  ForTimeSecondExerciseFragment.newInstance(thisExercise.getId(), false, false);
		}

		else {
			if (savedInstanceState != null)
				fragment = OneMoreRepFragment_2
				.newInstance(thisExercise.getId(), false, false);
			else
				fragment = OneMoreRepFragment
				.newInstance(thisExercise.getId(), false, false);
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// Replace rather than add, so a fragment the manager restored into the container on
		// recreation is swapped for the one chosen here.
		fragmentTransaction.replace(R.id.OneMoreRepFragmentContainer, fragment);
		fragmentTransaction.commit();
	}

	public void setfragmentTag(String fragmentTag) {
		this.fragmentTag = fragmentTag;
	}

	public void setResultOk() {
		setResult(RESULT_OK);
	}

	@Override
	protected void onPause() {

		// Globals is told when this screen leaves and regains the foreground.
		Globals.getInstance().setActivityInForeground(false);
		super.onPause();
		Log.d(TAG, "Entered onPause");
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "Entered onResume");
		Globals.getInstance().setActivityInForeground(true);
		super.onResume();
		
		
		Log.d(TAG, "Leaving onResume");
	}

	@Override
	public void onBackPressed() {

		// If we launched the activity in configuration mode from another
		// activity, work in the normal way
		if (getIntent()
				.getBooleanExtra("configuration_mode_boolean", false) == true) {
			super.onBackPressed();
		}

		else {

			// mBackPressed starts at 0, so the first press only shows the toast. Example: press at
			// 10000 ms, again at 11500 ms; 10000 + 2000 > 11500, so the exercise quits. A second
			// press at 12500 ms would only show the toast again.
			if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {

				Globals.getInstance().setActivityInForeground(false);
				
				if(thisExercise.isForTime())
				{
					// Access fragment and call its method
					ForTimeSecondExerciseFragment mFragment = (ForTimeSecondExerciseFragment) getSupportFragmentManager()
							.findFragmentById(R.id.OneMoreRepFragmentContainer);
					mFragment.quitExercise();
				}
				else {
					// The cast has to match the class picked in onCreate, which depended on
					// whether saved state existed.
					if (savedInstanceBundle != null) {
						OneMoreRepFragment_2 mFragment = (OneMoreRepFragment_2) getSupportFragmentManager()
								.findFragmentById(R.id.OneMoreRepFragmentContainer);
						mFragment.quitExercise();
					}
					else {
						OneMoreRepFragment mFragment = (OneMoreRepFragment) getSupportFragmentManager()
								.findFragmentById(R.id.OneMoreRepFragmentContainer);
						mFragment.quitExercise();
					}
				}

			} else {
				mToast.setText(R.string.press_again_to_quit);
				mToast.show();
			}

			// Every press restarts the two-second window.
			mBackPressed = System.currentTimeMillis();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "Entered onSaveInstanceState");
		// Save your own states here
		Globals.getInstance().putListsOutstate(this);

		// Committed synchronously, so the flag is on disk before the process can be killed;
		// onCreate reads it after recreation.
		editor.putBoolean("activity_that_was_killed", true);
		editor.commit();

		// Always call the superclass to save the View hierarchy states
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onFinishSaveListsTask() {
		// The activity finishes only once the save-lists task reports it is done.
		finish();
	}

}
