/*
 * Shows one exercise's workout or cycle history, sorted with Workout.WorkoutDateComparator so that
 * index 0 is the newest, and lets the user delete entries, move their date or time, or edit their
 * notes. The Workout objects edited are the ones in the exercise's list. Each onResume rebuilds
 * the static adapter from history(). Every exit goes through saveAndFinish: SaveListsTask saves,
 * then onFinishSaveListsTask writes the results and finishes. Results from the general-history
 * screen this one starts travel through "ActivtyResultsPrefsFile", not the result Intent.
 * fakeRequestCode and waitingForResults carry the pending request across onPause, onActivityResult
 * and a restore after the screen was killed.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Shows and edits one exercise's rep-workout history, or its cycle history when the
 * "exercise_history_mode" extra is 1 (cycle routines). The twin of PRHistoryActivity: inside a
 * routine a header switches between this routine's copy and the general history. On every way out
 * the exercise goes back through the "exercise_from_activity_name" file and the result through
 * "fake_result_code"; "last_history_item_changed" tells the workout screens to rebuild their goal
 * when the newest workout was deleted or moved.
 */
public class ExerciseHistoryActivity extends Activity implements SaveListsTask.SaveListsTaskListener {

	private final static String TAG = ExerciseHistoryActivity.class.getSimpleName();
	/**
	 * Also stored in fakeRequestCode, because the child's result is read from the preferences
	 * file.
	 */
	public final static int VIEW_GENERAL_HISTORY_REQUEST = 1;

	private Context mContext;
	private ListView exerciseHistoryListView;
	private TextView noHistoryTextView;
	private TextView appTitleBar;
	private LinearLayout backImageViewContainer;
	private LinearLayout clearHistoryLayout;

	/**
	 * Static, so the general-history instance opened on top replaces it. The parent gets a new
	 * adapter from setupList in its own onResume when it returns.
	 */
	static ExerciseHistoryListAdapter mAdapter;

	private Exercise thisExercise;

	private SharedPreferences.Editor resultsEditor;
	/**
	 * Holds the flags exchanged between screens: "activity_that_was_killed", "fake_result_code"
	 * and "last_history_item_changed".
	 */
	private SharedPreferences activityResults;

	/**
	 * 66 means no request is pending, as in PRHistoryActivity.
	 */
	private int fakeRequestCode = 66;
	/**
	 * Set in onPause from fakeRequestCode, so onActivityResult, which runs before onResume, knows
	 * a child was started.
	 */
	private boolean waitingForResults = false;
	/**
	 * The header takes position 0 in the ListView, so both item listeners subtract one when it is
	 * present.
	 */
	private boolean headerAdded;

	/**
	 * The newest workout and its time when the screen opened, compared on the way out.
	 */
	private Workout newestOnEntry;
	private long newestTimeOnEntry;
	/**
	 * Kept until onFinishSaveListsTask writes it to "fake_result_code" after the save.
	 */
	private int resultCodeOnExit = RESULT_OK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_exercise_history);
		mContext = this;

		activityResults = getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
		resultsEditor = activityResults.edit();

		// The saved lists are restored only while the flag is still set, and it is cleared right
		// after, here and in the other screens' onRestoreInstanceState. Screens rebuilt later
		// reload the lists instead.
		if (savedInstanceState != null) {
			Globals globals = Globals.getInstance();
			if (activityResults.getBoolean("activity_that_was_killed", false)) {
				Log.d(TAG, "This activity was killed");
				globals.getListsOutstate(this);
				resultsEditor.putBoolean("activity_that_was_killed", false);
				resultsEditor.commit();
			} else {
				Log.d(TAG, "Recreating backstack activity");
				globals.initializeAndLoadArrayLists(this);
			}
		}

		// Outside a routine the exercise of the global list with the same id is edited; inside a
		// routine the routine's own copy from the intent is edited and handed back.
		thisExercise = (Exercise) getIntent().getSerializableExtra("exercise_from_activity_name");
		// If no global exercise has the same id, the copy from the intent stays in use.
		if (!getIntent().getBooleanExtra("is_routine_boolean", false)) {
			for (Exercise e : Globals.getInstance().getExercisesArrayList()) {
				if (e.getId() == thisExercise.getId()) {
					thisExercise = e;
					break;
				}
			}
		}

		// Sorted before index 0 is read as the newest workout.
		Collections.sort(history(), Workout.WorkoutDateComparator);
		if (!history().isEmpty()) {
			newestOnEntry = history().get(0);
			// The time is kept separately because editDateAndTime changes the same Workout object
			// in place, so comparing objects alone would miss a moved workout.
			newestTimeOnEntry = newestOnEntry.getTimeInMillis();
		}

		exerciseHistoryListView = (ListView) findViewById(R.id.exerciseHistoryListView);
		noHistoryTextView = (TextView) findViewById(R.id.noHistoryTextView);
		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
		clearHistoryLayout = (LinearLayout) findViewById(R.id.clearHistoryLayout);

		appTitleBar.setText(thisExercise.getName() + getString(R.string._history));

		if (getIntent().getBooleanExtra("view_history_in_routine", false)) {
			LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.history_list_header, null);
			LinearLayout thisRoutineHistoryLayout = (LinearLayout) headerLayout.findViewById(R.id.thisRoutineHistoryLayout);
			LinearLayout generalHistoryLayout = (LinearLayout) headerLayout.findViewById(R.id.generalHistoryLayout);
			View thisRoutineHistoryUnderline = headerLayout.findViewById(R.id.thisRoutineHistoryUnderline);
			View generalHistoryUnderline = headerLayout.findViewById(R.id.generalHistoryUnderline);
			boolean general = getIntent().getBooleanExtra("view_general_history", false);

			if (!general) {
				// The general tab opens this screen again on the exercise of the global list.
				generalHistoryLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ExerciseHistoryActivity.this, ExerciseHistoryActivity.class);
						// is_routine_boolean is left out, so the new screen swaps this copy for
						// the global exercise with the same id.
						intent.putExtra("exercise_from_activity_name", thisExercise);
						intent.putExtra("exercise_history_mode", getIntent().getIntExtra("exercise_history_mode", 0));
						intent.putExtra("view_history_in_routine", true);
						intent.putExtra("view_general_history", true);
						// Set before starting, so onPause marks this screen as waiting for
						// results.
						fakeRequestCode = VIEW_GENERAL_HISTORY_REQUEST;
						startActivityForResult(intent, VIEW_GENERAL_HISTORY_REQUEST);
					}
				});
			} else {
				// Back to this routine's tab: the parent stays open.
				thisRoutineHistoryLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// RESULT_CANCELED makes the parent's fakeOnActivityResult keep that screen
						// open. Back gives RESULT_OK, which closes both screens.
						saveAndFinish(RESULT_CANCELED);
					}
				});
			}
			// The opacity-50 color marks the tab being shown, and opacity 5 marks the other tab.
			thisRoutineHistoryUnderline.setBackgroundColor(getResources().getColor(general ? R.color.exercise_mode_color_opacity_5 : R.color.exercise_mode_color_opacity_50));
			generalHistoryUnderline.setBackgroundColor(getResources().getColor(general ? R.color.exercise_mode_color_opacity_50 : R.color.exercise_mode_color_opacity_5));
			// The false argument makes the header non-selectable as a list item. Its two tabs
			// still get their own clicks.
			exerciseHistoryListView.addHeaderView(headerLayout, null, false);
			headerAdded = true;
		}

		clearHistoryLayout.setVisibility(View.VISIBLE);
		clearHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No dialog opens when the list is empty.
				if (mAdapter.getCount() > 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(ExerciseHistoryActivity.this);
					alert.setTitle(R.string.clear_history_);
					alert.setMessage(R.string.are_you_sure_you_want_to_delete_all_of_these_items_);
					alert.setNegativeButton(R.string.cancel, null);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the exercise's own list, not just the adapter. The change is
							// saved on the way out.
							history().clear();
							populateAdapter();
						}
					});
					alert.show();
				}
			}
		});

		backImageViewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndFinish(RESULT_OK);
			}
		});
	}

	/**
	 * The list this screen shows: the cycle history in mode 1, the workout history otherwise.
	 */
	private ArrayList<Workout> history() {
		// Read from the intent on every call. The mode stays fixed for the life of the screen.
		return getIntent().getIntExtra("exercise_history_mode", 0) == 1 ? thisExercise.getCycleHistory() : thisExercise.getHistory();
	}

	private void showItemMenu(final int positionSelected) {
		List<String> listItemsString = new ArrayList<String>();
		listItemsString.add(getString(R.string.delete));
		listItemsString.add(getString(R.string.edit_date));
		listItemsString.add(getString(R.string.edit_time_of_the_day_));
		listItemsString.add(getString(R.string.edit_notes));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, listItemsString);
		final Dialog dialog = new Dialog(ExerciseHistoryActivity.this);
		dialog.setContentView(R.layout.dialog_list);
		ListView lv = (ListView) dialog.findViewById(R.id.dialogListView);
		lv.setAdapter(adapter);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.history);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// Each of the four choices opens its own dialog and then this menu is dismissed.
				// Any other position returns and leaves the menu open.
				switch (position) {
				case 0:
					deleteItem(positionSelected);
					break;
				case 1:
					editDateAndTime(positionSelected, true);
					break;
				case 2:
					editDateAndTime(positionSelected, false);
					break;
				case 3:
					editNotes(positionSelected);
					break;
				default:
					return;
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void deleteItem(final int positionToRemove) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ExerciseHistoryActivity.this);
		alert.setTitle(R.string.delete_);
		alert.setMessage(R.string.are_you_sure_you_want_to_delete_this_item_);
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// populateAdapter copies the sorted history in order, so the indices match.
				history().remove(positionToRemove);
				populateAdapter();
			}
		});
		alert.show();
	}

	/**
	 * Edits the date (keeping the time of day) or the time of day (keeping the date), then
	 * re-sorts the history so adapter positions keep matching history positions.
	 */
	private void editDateAndTime(int position, boolean date) {
		final Workout item = (Workout) mAdapter.getItem(position);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(item.getTimeInMillis());

		if (date) {
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// set(year, month, day) keeps the hour and minute. For example, 18:30 on the
					// 3rd moved to the 5th is still 18:30.
					calendar.set(year, monthOfYear, dayOfMonth);
					item.setTimeInMillis(calendar.getTimeInMillis());
					populateAdapter();
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
		} else {
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minutes) {
					// The date, seconds and milliseconds stay as they were. Only hour and minute
					// change.
					calendar.set(Calendar.HOUR_OF_DAY, hour);
					calendar.set(Calendar.MINUTE, minutes);
					item.setTimeInMillis(calendar.getTimeInMillis());
					// The re-sort can move the item. A time later than the current newest puts it
					// at index 0.
					populateAdapter();
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
		}
	}

	private void editNotes(int position) {
		final Workout item = (Workout) mAdapter.getItem(position);
		final EditText editText = new EditText(this);
		editText.setLines(7);
		editText.setGravity(Gravity.TOP);
		if (item.getNotes() != null) {
			editText.setText(item.getNotes());
			editText.selectAll();
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(ExerciseHistoryActivity.this);
		alert.setTitle(R.string.edit_notes);
		alert.setView(editText);
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				// Empty text stores null and hides the notes, as in PRHistoryActivity.
				if (editText.getText().toString().length() == 0) {
					item.setNotes(null);
					item.setNotesVisible(false);
				} else {
					item.setNotes(editText.getText().toString());
				}
				// Notes don't change where workouts sit, so a refresh is enough and no re-sort is
				// needed.
				mAdapter.notifyDataSetChanged();
			}
		});
		alert.show();
	}

	private void populateAdapter() {
		// Clears and refills in sorted order, so adapter positions and history positions stay
		// equal after each edit.
		mAdapter.clear();
		Collections.sort(history(), Workout.WorkoutDateComparator);
		mAdapter.getArrayList().addAll(history());
		mAdapter.notifyDataSetChanged();
		noHistoryTextView.setVisibility(history().isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void setupList() {
		// Called from onResume, so the adapter and both listeners are rebuilt each time the screen
		// comes back.
		mAdapter = new ExerciseHistoryListAdapter(getApplicationContext());

		exerciseHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For example, with the header present, a tap on the first workout arrives as
				// position 1 and becomes index 0.
				if (headerAdded) position -= 1;
				Workout item = (Workout) mAdapter.getItem(position);
				// Taps on workouts without notes do nothing.
				if (item.getNotes() != null) {
					item.setNotesVisible(!item.isNotesVisible());
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		exerciseHistoryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (headerAdded) position -= 1;
				showItemMenu(position);
				// Returning true consumes the long press, so the plain click listener doesn't fire
				// as well.
				return true;
			}
		});
		exerciseHistoryListView.setAdapter(mAdapter);
	}

	/**
	 * Saves the lists; onFinishSaveListsTask then hands the results back and finishes.
	 */
	private void saveAndFinish(int resultCode) {
		resultCodeOnExit = resultCode;
		// The same code is written to "fake_result_code" in onFinishSaveListsTask, which is what
		// the callers read.
		setResult(resultCode);
		new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_changes_)).execute(new Integer[] {});
	}

	@Override
	public void onBackPressed() {
		saveAndFinish(RESULT_OK);
	}

	@Override
	protected void onPause() {
		// True only while a started child has not answered yet. fakeOnActivityResult resets
		// fakeRequestCode to 66.
		waitingForResults = fakeRequestCode != 66;
		super.onPause();
	}

	@Override
	protected void onResume() {
		// As in PRHistoryActivity: the results were read in onActivityResult, which runs first.
		resultsEditor.clear();
		resultsEditor.commit();
		setupList();
		// Runs after the preferences are cleared and rebuilds the list, picking up changes made
		// while the screen was away.
		populateAdapter();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (waitingForResults) {
			// The real request and result codes are ignored. The default 66 applies when the child
			// wrote no result.
			fakeOnActivityResult(fakeRequestCode, activityResults.getInt("fake_result_code", 66), null);
		}
	}

	/**
	 * RESULT_OK from the general history means it was left with back, so this screen closes too.
	 */
	protected void fakeOnActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset first, so a later onPause doesn't mark the screen as still waiting.
		fakeRequestCode = 66;
		if (requestCode == VIEW_GENERAL_HISTORY_REQUEST && resultCode == RESULT_OK) {
			saveAndFinish(RESULT_OK);
		}
		waitingForResults = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Globals.getInstance().putListsOutstate(this);
		// Saved so that onRestoreInstanceState can still handle the child's answer if this screen
		// is killed while the child is open.
		outState.putInt("fake_request_code", fakeRequestCode);
		// Read by onCreate after a recreation to tell this killed screen from one rebuilt from the
		// back stack.
		resultsEditor.putBoolean("activity_that_was_killed", true);
		resultsEditor.commit();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		fakeRequestCode = savedInstanceState.getInt("fake_request_code");
		waitingForResults = fakeRequestCode != 66;
		if (waitingForResults) {
			// fakeOnActivityResult clears waitingForResults, so the onActivityResult delivered
			// after the restore then does nothing.
			fakeOnActivityResult(fakeRequestCode, activityResults.getInt("fake_result_code", 66), null);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The results are written after the save, so a resume of this screen in between cannot clear
	 * them. The callers read them when this screen finishes.
	 */
	@Override
	public void onFinishSaveListsTask() {
		// Hands the edited exercise, global or routine copy, back to the caller under the same key
		// it came with.
		Globals.getInstance().fakeDataPutExtra(this, "exercise_from_activity_name", thisExercise);
		Collections.sort(history(), Workout.WorkoutDateComparator);
		Workout newest = history().isEmpty() ? null : history().get(0);
		// Examples: deleting the newest workout gives a different object; moving it to another day
		// keeps the object but changes its time; clearing the history gives null. Each of these
		// sets the flag. Editing only notes sets nothing.
		if (newest != newestOnEntry || (newest != null && newest.getTimeInMillis() != newestTimeOnEntry)) {
			resultsEditor.putBoolean("last_history_item_changed", true);
		}
		resultsEditor.putInt("fake_result_code", resultCodeOnExit);
		resultsEditor.commit();
		finish();
	}
}
