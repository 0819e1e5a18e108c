/*
 * Shows and edits the dated history entries of one exercise, picking the list from the "type"
 * extra ("triangle", "w", "max" or "time"). onCreate resolves thisExercise, wires the optional tab
 * header and the buttons, and each onResume rebuilds the static adapter through setupList and
 * populateAdapter. A long press opens a menu whose delete, date, time and notes actions change the
 * exercise's own history lists and then refresh the adapter. Leaving the screen stores a result
 * code in a private preferences file and starts a SaveListsTask, and the activity finishes only
 * when that task reports back. fakeRequestCode, with 66 meaning nothing pending, and that
 * preferences file let a result from a child instance of this screen still be handled after
 * recreation.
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
 * Implements the SaveListsTask listener so that finishing waits until the save completes instead
 * of happening on the back press itself.
 */
public class PRHistoryActivity extends Activity implements SaveListsTask.SaveListsTaskListener{

	private final static String TAG = PRHistoryActivity.class.getSimpleName();
	/**
	 * Request code used when this screen opens a second instance of itself in general-history
	 * mode; it is also copied into fakeRequestCode so the pending request survives recreation.
	 */
	public final static int VIEW_GENERAL_HISTORY_REQUEST = 1;

	private Context mContext;
	private ListView exerciseHistoryListView;
	private TextView noHistoryTextView;
	private TextView appTitleBar;
	private LinearLayout backImageViewContainer;
	private LinearLayout clearHistoryLayout;
	private LinearLayout thisRoutineHistoryLayout;
	private LinearLayout generalHistoryLayout;
	private View thisRoutineHistoryUnderline;
	private View generalHistoryUnderline;
	
	/**
	 * Static, so it is shared by every instance of this screen; setupList replaces it on each
	 * onResume, which hands it back to whichever instance resumed last.
	 */
	static PRHistoryListAdapter mAdapter;

	private String typeFromIntent;
	
	private Exercise thisExercise;
	
	private Animation slide_up_from_bottom;
	
	private SharedPreferences.Editor resultsEditor;
	private SharedPreferences activityResults;
	
	/**
	 * 66 is the "no request pending" value; it is set to VIEW_GENERAL_HISTORY_REQUEST just before
	 * the child starts and set back to 66 in fakeOnActivityResult.
	 */
	private int fakeRequestCode = 66;
	/**
	 * Derived from fakeRequestCode in onPause and onRestoreInstanceState; onActivityResult only
	 * acts when it is true.
	 */
	private boolean waitingForResults = false;
	
	/**
	 * True when the tab header is a list header, which takes list position 0, so click positions
	 * must be shifted down by one to index the adapter.
	 */
	private boolean headerAdded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_exercise_history);
		mContext = this;

		// Unlike the fields, this file outlives the process; it holds "fake_result_code" and
		// "activity_that_was_killed".
		activityResults = this.getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
		Log.d(TAG, "activityResults initialized");
		
		resultsEditor = activityResults.edit();
		Log.d(TAG, "editor initialized");

		// A non-null bundle means recreation. The killed flag, set in onSaveInstanceState and
		// cleared by onResume when the activity merely resumes, chooses between
		// globals.getListsOutstate and initializeAndLoadArrayLists, and it is cleared here so a
		// later recreation takes the other path.
		if(savedInstanceState != null){

			Log.d(TAG, "savedInstanceState != null");
			
			Globals globals = Globals.getInstance();

			if(activityResults.getBoolean("activity_that_was_killed", false) == true){
				Log.d(TAG, "This activity was killed");
				globals.getListsOutstate(this);
				resultsEditor.putBoolean("activity_that_was_killed", false);
				resultsEditor.commit();
			} else {
				Log.d(TAG, "Recreating backstack activity");
				globals.initializeAndLoadArrayLists(this);
			}
		}

		// Matching by id selects the Exercise object held in the Globals list, so edits change
		// that shared object rather than the extra. An exercise with the same id must be in the
		// list, because thisExercise is dereferenced for the title right after.
		if(getIntent().getBooleanExtra("is_routine_boolean", false) == false){
			Exercise exerciseToFind = (Exercise) getIntent().getSerializableExtra("exercise_from_activity_name");
			for(Exercise e : Globals.getInstance().getExercisesArrayList()){
				if(e.getId() == exerciseToFind.getId()){
					thisExercise = e;
					Log.i(TAG, "exercise found...");
					break;
				}
			}
		}else {
			thisExercise = (Exercise) getIntent().getSerializableExtra("exercise_from_activity_name");
			Log.d(TAG, "Got the exercise");
		}

		exerciseHistoryListView = (ListView) findViewById(R.id.exerciseHistoryListView);
		noHistoryTextView = (TextView) findViewById(R.id.noHistoryTextView);
		appTitleBar = (TextView) findViewById(R.id.appTitleBar);
		backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
		clearHistoryLayout = (LinearLayout) findViewById(R.id.clearHistoryLayout);

		slide_up_from_bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_from_bottom);

		appTitleBar.setText(thisExercise.getName() +getString(R.string._history));

		// The header with two tabs appears only when opened from a routine; the two mode extras
		// below decide which tab is underlined and what each tab does.
		if(getIntent().getBooleanExtra("view_history_in_routine", false) == true){

			LinearLayout headerLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.history_list_header, null);

			thisRoutineHistoryLayout = (LinearLayout) headerLayout.findViewById(R.id.thisRoutineHistoryLayout);
			generalHistoryLayout = (LinearLayout) headerLayout.findViewById(R.id.generalHistoryLayout);
			thisRoutineHistoryUnderline = (View) headerLayout.findViewById(R.id.thisRoutineHistoryUnderline);
			generalHistoryUnderline = (View) headerLayout.findViewById(R.id.generalHistoryUnderline);
			

			// "This routine" mode: the general tab opens another instance of this screen in
			// general mode, and the current tab does nothing.
			if(getIntent().getBooleanExtra("view_this_routine_history", false) == true){
				
				generalHistoryLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(PRHistoryActivity.this, PRHistoryActivity.class);
						intent.putExtra("exercise_from_activity_name", thisExercise);
						// The type is copied only when it is one of the four known values; the new
						// instance depends on receiving it, since every branch there calls equals
						// on it.
						if(getIntent().getStringExtra("type").equals("triangle")){
							intent.putExtra("type", "triangle");
						}
						if(getIntent().getStringExtra("type").equals("w")){
							intent.putExtra("type", "w");
						}
						if(getIntent().getStringExtra("type").equals("max")){
							intent.putExtra("type", "max");
						}
						if(getIntent().getStringExtra("type").equals("time")){
							intent.putExtra("type", "time"); 
						}

						intent.putExtra("view_history_in_routine", true);
						intent.putExtra("view_general_history", true);
						// Set before starting so that onPause sees a request pending and sets
						// waitingForResults, which lets onActivityResult act on the child's
						// result.
						fakeRequestCode = VIEW_GENERAL_HISTORY_REQUEST;
						startActivityForResult(intent, VIEW_GENERAL_HISTORY_REQUEST);
					}
				});

				thisRoutineHistoryLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing, button is pressed
					}
				});

				thisRoutineHistoryUnderline.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_50));
				generalHistoryUnderline.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
			}

			// General mode: only the "this routine" tab does something. It returns
			// RESULT_CANCELED, and the caller's fakeOnActivityResult then neither saves nor
			// finishes, so the user lands back on the routine view.
			if(getIntent().getBooleanExtra("view_general_history", false) == true){

				generalHistoryLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Nothing, button is pressed
					}
				});

				thisRoutineHistoryLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setResult(RESULT_CANCELED);

						// The caller reads this preference rather than the result code, which is
						// why each exit path writes both.
						resultsEditor.putInt("fake_result_code", RESULT_CANCELED);
						resultsEditor.commit();

						// Save the change
						new SaveListsTask(
								mContext, getResources().getString(R.string.progress_dialog_saving_changes_))
						.execute(new Integer[] {});
					}
				});
								
				thisRoutineHistoryUnderline.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
				generalHistoryUnderline.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_50));
			}
			exerciseHistoryListView.addHeaderView(headerLayout);
			headerAdded = true;
		}

		// Hides the clear-history bar while a finger drags the list and slides it back in once
		// scrolling stops; the fling state changes nothing.
		exerciseHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if(clearHistoryLayout.isShown()){
						clearHistoryLayout.setVisibility(View.GONE);
					}
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if(!clearHistoryLayout.isShown()){	
						clearHistoryLayout.startAnimation(slide_up_from_bottom);
						clearHistoryLayout.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
			@Override 
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {} 

		});	

		clearHistoryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The confirmation dialog appears only when there is something to delete.
				if(mAdapter.getCount() > 0){

					AlertDialog.Builder alert = new AlertDialog.Builder(PRHistoryActivity.this);
					alert.setTitle(R.string.clear_history_);
					alert.setMessage(R.string.are_you_sure_you_want_to_delete_all_of_these_items_);
					alert.setNegativeButton(R.string.cancel, null);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Clears only the history list matching the type; populateAdapter then
							// empties the adapter and copies in nothing.
							if(getIntent().getStringExtra("type").equals("triangle")){
							thisExercise.getTriangleHistory().clear();
							}
							if(getIntent().getStringExtra("type").equals("w")){
								thisExercise.getwHistory().clear();
							}
							if(getIntent().getStringExtra("type").equals("max")){
								thisExercise.getMaxHistory().clear();
							}
							if(getIntent().getStringExtra("type").equals("time")){
								thisExercise.getTimeHistory().clear(); 
							}
							
							populateAdapter();
							mAdapter.notifyDataSetChanged();
						}
					});
					alert.show();
				}
			}
		});


		backImageViewContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Globals globals = Globals.getInstance();
				// Performs the same sequence as onBackPressed: the exercise goes to Globals, OK is
				// set in both places, and the save finishes the screen.
				globals.fakeDataPutExtra(PRHistoryActivity.this, "exercise_from_activity_name", thisExercise);

				Log.d(TAG, "thisExercise.toString()" + thisExercise.toString());

				setResult(RESULT_OK);
				
				resultsEditor.putInt("fake_result_code", RESULT_OK);
				resultsEditor.commit();
				
				// Save the change
				new SaveListsTask(
						mContext, getResources().getString(R.string.progress_dialog_saving_changes_))
				.execute(new Integer[] {});		
			}
		});
	}	

	/**
	 * positionSelected has already been shifted for the header. The order of these four strings
	 * must match the case numbers in the switch below.
	 */
	private void showItemMenu(final int positionSelected){
		List<String> listItemsString = new ArrayList<String>();

		listItemsString.add(this.getString(R.string.delete));
		listItemsString.add(this.getString(R.string.edit_date));
		listItemsString.add(this.getString(R.string.edit_time_of_the_day_));
		listItemsString.add(this.getString(R.string.edit_notes));

		//Adapter ArrayList
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1, listItemsString);

		//Dialog
		final Dialog dialog = new Dialog(PRHistoryActivity.this);
		dialog.setContentView(R.layout.dialog_list);
		ListView lv = (ListView)dialog.findViewById(R.id.dialogListView);
		lv.setAdapter(adapter);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.history);

		//Click Listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {

				switch (position){
				case 0:
					deleteItem(positionSelected);
					break;
				case 1:
					editDate(positionSelected);
					break;
				case 2:
					editTime(positionSelected);
					break;
				case 3:
					editNotes(positionSelected);
					break;
				// Returning before dismiss leaves the dialog open for any other position.
				default:
					return;
				}
				dialog.dismiss();
			}

		});//setOnItemClickListener      

		dialog.show();
	}//showItemMenu

	/**
	 * positionToRemove indexes the exercise's history list directly. This works because
	 * populateAdapter sorts that same list and copies it into the adapter in order, so adapter
	 * position n is list element n.
	 */
	private void deleteItem(final int positionToRemove){

		AlertDialog.Builder alert = new AlertDialog.Builder(PRHistoryActivity.this);
		alert.setTitle(R.string.delete_);
		alert.setMessage(R.string.are_you_sure_you_want_to_delete_this_item_);
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(getIntent().getStringExtra("type").equals("triangle")){
					thisExercise.getTriangleHistory().remove(positionToRemove);
					}
					if(getIntent().getStringExtra("type").equals("w")){
						thisExercise.getwHistory().remove(positionToRemove);
					}
					if(getIntent().getStringExtra("type").equals("max")){
						thisExercise.getMaxHistory().remove(positionToRemove);
					}
					if(getIntent().getStringExtra("type").equals("time")){
						thisExercise.getTimeHistory().remove(positionToRemove); 
					}
					
				// populateAdapter clears the adapter list again as its first step, so the order of
				// these two calls does not change the result.
				mAdapter.getArrayList().clear();
				populateAdapter();
				mAdapter.notifyDataSetChanged();
			}
		});
		alert.show();

	}	

	/**
	 * Replaces the date and keeps the old hour and minute. For example, an entry at 18:30 moved to
	 * another day lands at 18:30 on that day, while seconds and milliseconds come from the current
	 * clock because temp starts as now and set() leaves them alone.
	 */
	private void editDate(final int position){

		final PRHistoryItem item = (PRHistoryItem) mAdapter.getItem(position);
		long timeInMillis = item.getTimeInMillis();


		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);

		Integer year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so it is passed
		// through without change.
		Integer month = calendar.get(Calendar.MONTH);
		Integer day = calendar.get(Calendar.DAY_OF_MONTH);

		final Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
		final Integer minutes = calendar.get(Calendar.MINUTE);

		DatePickerDialog.OnDateSetListener	 dateSetListener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				Calendar temp = Calendar.getInstance();
				temp.set(year, monthOfYear, dayOfMonth, hour, minutes);
				long calendarTimeInMillis = temp.getTimeInMillis();
				item.setTimeInMillis(calendarTimeInMillis);
				
				// The item is the same object referenced from the history list, so changing its
				// time can break the date order; the list is re-sorted and then copied into the
				// adapter again.
				if(getIntent().getStringExtra("type").equals("triangle")){
					Collections.sort(thisExercise.getTriangleHistory(), PRHistoryItem.PRHistoryItemDateComparator);
					}
					if(getIntent().getStringExtra("type").equals("w")){
						Collections.sort(thisExercise.getwHistory(), PRHistoryItem.PRHistoryItemDateComparator);
					}
					if(getIntent().getStringExtra("type").equals("max")){
						Collections.sort(thisExercise.getMaxHistory(), PRHistoryItem.PRHistoryItemDateComparator);
					}
					if(getIntent().getStringExtra("type").equals("time")){
						Collections.sort(thisExercise.getTimeHistory(), PRHistoryItem.PRHistoryItemDateComparator);
					}
				mAdapter.notifyDataSetChanged();
				populateAdapter();
			}
		};

		DatePickerDialog dp = new DatePickerDialog(this, dateSetListener, year, month, day);

		dp.show();

	}

	/**
	 * Mirror of editDate: keeps year, month and day and replaces the hour and minute; seconds and
	 * milliseconds again come from the current time.
	 */
	private void editTime (final int position){

		final PRHistoryItem item = (PRHistoryItem) mAdapter.getItem(position);
		long timeInMillis = item.getTimeInMillis();


		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);

		final Integer year = calendar.get(Calendar.YEAR);
		final Integer month = calendar.get(Calendar.MONTH);
		final Integer day = calendar.get(Calendar.DAY_OF_MONTH);
		
		Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
		Integer minutes = calendar.get(Calendar.MINUTE);

		TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hour, int minutes) {

				Calendar temp = Calendar.getInstance();
				temp.set(year, month, day, hour, minutes);
				long calendarTimeInMillis = temp.getTimeInMillis();
				item.setTimeInMillis(calendarTimeInMillis);

				// The new time can move the item past its neighbours, so the matching history list
				// is re-sorted before the adapter is rebuilt.
				if(getIntent().getStringExtra("type").equals("triangle")){
					Collections.sort(thisExercise.getTriangleHistory(), PRHistoryItem.PRHistoryItemDateComparator);
					}
					if(getIntent().getStringExtra("type").equals("w")){
						Collections.sort(thisExercise.getwHistory(), PRHistoryItem.PRHistoryItemDateComparator);
					}
					if(getIntent().getStringExtra("type").equals("max")){
						Collections.sort(thisExercise.getMaxHistory(), PRHistoryItem.PRHistoryItemDateComparator);
					}
					if(getIntent().getStringExtra("type").equals("time")){
						Collections.sort(thisExercise.getTimeHistory(), PRHistoryItem.PRHistoryItemDateComparator);
					}
				mAdapter.notifyDataSetChanged();
				populateAdapter();

			}
		};

		// The false argument shows a 12-hour picker; the listener still receives the hour from 0
		// to 23.
		TimePickerDialog tp = new TimePickerDialog(this, timeSetListener, hour, minutes, false);

		tp.show();
	}

	/**
	 * Notes that are null mark a row with no notes: the row click in setupList only toggles
	 * visibility when notes are non-null, so saving empty text also hides the notes.
	 */
	private void editNotes(final int position){

		final PRHistoryItem item = (PRHistoryItem) mAdapter.getItem(position);
		final EditText editText = new EditText(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(PRHistoryActivity.this);
		alert.setTitle(R.string.edit_notes);
		alert.setView(editText);
		editText.setLines(7);
		editText.setGravity(Gravity.TOP);
		if(item.getNotes() != null){
			editText.setText(item.getNotes());
			// Existing notes are preselected so that typing replaces them.
			editText.selectAll();
		}
		editText.setFocusableInTouchMode(true);
		editText.setFocusable(true);
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int id) {
				if(editText.getText().toString().length() == 0){
					item.setNotes(null);
					item.setNotesVisible(false);
				}else {
					item.setNotes(editText.getText().toString());
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		final AlertDialog dialog = alert.create();
		dialog.show();
		// Registered after show() because the dialog window must exist to change its soft-input
		// mode; requestFocus below triggers it and brings up the keyboard.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		editText.requestFocus();

	}	

	/**
	 * Clears the adapter's list, sorts the history list that matches the type by date and adds its
	 * elements in that order. At most one branch matches, and the "type" extra must be present
	 * because each check calls equals on it. The adapter holds references to the history items, so
	 * edits to an item show in both.
	 */
	private void populateAdapter() {
		
		mAdapter.getArrayList().clear();
		
		if(getIntent().getStringExtra("type").equals("triangle")){
			Collections.sort(thisExercise.getTriangleHistory(), PRHistoryItem.PRHistoryItemDateComparator);


			for(PRHistoryItem history : thisExercise.getTriangleHistory()){
				mAdapter.getArrayList().add(history);
			}
		}
		
		if(getIntent().getStringExtra("type").equals("w")){
			Collections.sort(thisExercise.getwHistory(), PRHistoryItem.PRHistoryItemDateComparator);


			for(PRHistoryItem history : thisExercise.getwHistory()){
				mAdapter.getArrayList().add(history);
			}
		}
		
		if(getIntent().getStringExtra("type").equals("max")){
			Collections.sort(thisExercise.getMaxHistory(), PRHistoryItem.PRHistoryItemDateComparator);


			for(PRHistoryItem history : thisExercise.getMaxHistory()){
				mAdapter.getArrayList().add(history);
			}
		}
		
		if(getIntent().getStringExtra("type").equals("time")){
			Collections.sort(thisExercise.getTimeHistory(), PRHistoryItem.PRHistoryItemDateComparator);


			for(PRHistoryItem history : thisExercise.getTimeHistory()){
				mAdapter.getArrayList().add(history);
			}
		}
	}	

	/**
	 * Builds a fresh adapter for the type on each resume and wires the row click and long-click
	 * handlers. populateAdapter must run after it, since it fills mAdapter.
	 */
	private void setupList() {
		
		mAdapter = new PRHistoryListAdapter(getApplicationContext(), getIntent().getStringExtra("type"));
		
		exerciseHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if(headerAdded){
					position -= 1;
				}
				
				// With a header, a tap on the first entry arrives as position 1 and becomes 0
				// here.
				PRHistoryItem item = (PRHistoryItem) mAdapter.getItem(position);

				if(item.getNotes() != null){
					item.setNotesVisible(!item.isNotesVisible());
					mAdapter.notifyDataSetChanged();					
				}
			}
		});

		exerciseHistoryListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				if(headerAdded){
					position -= 1;
				}
				
				showItemMenu(position);
				// Returning true consumes the long press, so a plain click, which would toggle the
				// notes, does not follow it.
				return true;
			}
		});
		
		exerciseHistoryListView.setAdapter(mAdapter);
	}	

	/**
	 * Recomputes waitingForResults from fakeRequestCode: it is true exactly when the general view
	 * was started from this instance and its result has not yet been handled.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "Entered onPause");
				
		if(fakeRequestCode != 66){
			waitingForResults = true;
		} else {
			waitingForResults = false;
		}
		
		// Read only for logging here.
		int result = activityResults.getInt("fake_result_code", 66);
				
		Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
		Log.d(TAG, "result: " + result);
		Log.d(TAG, "waitingForResutls: " + waitingForResults);
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "Entered onResume");
		
		// Clears both keys, which covers the killed flag and a child's result code.
		// onActivityResult has already read the result code by this point, since the platform
		// delivers results before onResume.
		resultsEditor.clear();
		resultsEditor.commit();
		Log.d(TAG, "results sharedPreferences was reset");
		
		// Rebuilding here makes the static adapter belong to this instance again after another
		// instance replaced it.
		setupList();
		populateAdapter();
		super.onResume();
	}

	/**
	 * super is not called, so the screen does not close at once; finish happens in
	 * onFinishSaveListsTask once the save is done.
	 */
	@Override
	public void onBackPressed() {

		Log.d(TAG, "thisExercise.toString()" + thisExercise.toString());
		Globals globals = Globals.getInstance();
		globals.fakeDataPutExtra(this, "exercise_from_activity_name", thisExercise);
		
		setResult(RESULT_OK);
		
		resultsEditor.putInt("fake_result_code", RESULT_OK);
		resultsEditor.commit();
		
		// Save the change
		new SaveListsTask(
				mContext, getResources().getString(R.string.progress_dialog_saving_changes_))
		.execute(new Integer[] {});
	}
	
	/**
	 * Ignores resultCode and data and uses the code stored in preferences together with the
	 * remembered request code, and only when a request is pending.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Entered onActivityResult");
		
		int result = activityResults.getInt("fake_result_code", 66);
						
		Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
		Log.d(TAG, "result: " + result);
				
		if(waitingForResults == true){
			fakeOnActivityResult(fakeRequestCode, result, null);
		}

	}
	
	/**
	 * Resets the pending request first. An OK from the general view is passed up to this screen's
	 * own caller and saved, and the save callback then finishes this screen too, so a back press
	 * in the general view closes both screens. Any other result just clears the waiting state and
	 * keeps this screen open.
	 */
	protected void fakeOnActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "Entered fakeOnActivityResult");

		fakeRequestCode = 66;
		Log.d(TAG, "fakeRequestCode was reset");
		
		if(requestCode == VIEW_GENERAL_HISTORY_REQUEST){
			if(resultCode == RESULT_OK) {

				Log.d(TAG, "thisExercise.toString()" + thisExercise.toString());
				Globals globals = Globals.getInstance();
				globals.fakeDataPutExtra(this, "exercise_from_activity_name", thisExercise);
				
				setResult(RESULT_OK);
				resultsEditor.putInt("fake_result_code", RESULT_OK);
				resultsEditor.commit();
				fakeRequestCode = 66;
				
				// Save the change
				new SaveListsTask(
						mContext, getResources().getString(R.string.progress_dialog_saving_changes_))
				.execute(new Integer[] {});
			}
		}
		waitingForResults = false;
		Log.d(TAG, "waitingForResults set to false");
	}
	
	/**
	 * Stores the pending request code in the bundle and sets the killed flag that onCreate checks.
	 * If the activity only resumes, onResume clears the flag.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "Entered onSaveInstanceState");
		
		Globals globals = Globals.getInstance();
		globals.putListsOutstate(this);
		
		outState.putInt("fake_request_code", fakeRequestCode);
		
		// Flag checked on recreation to tell whether this activity was killed
		resultsEditor.putBoolean("activity_that_was_killed", true);
		resultsEditor.commit();
				
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "Entered onRestoreInstanceState");
		
		// Always present, because onSaveInstanceState writes it; getInt would return 0 without it.
		fakeRequestCode = savedInstanceState.getInt("fake_request_code");
						
		if(fakeRequestCode != 66){
			waitingForResults = true;
		} else {
			waitingForResults = false;
		}
		
		// If a request was pending when state was saved, the result stored in preferences is
		// handled here directly.
		if(waitingForResults==true){
			Log.d(TAG, "waiting for results");
			int result = activityResults.getInt("fake_result_code", 66);
			Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
			Log.d(TAG, "result: " + result);
			fakeOnActivityResult(fakeRequestCode, result, null);}
		else {
			Log.d(TAG, "not waiting for results");
			int result = activityResults.getInt("fake_result_code", 66);
			Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
			Log.d(TAG, "result: " + result);
		}
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only place this screen finishes itself, so every exit path goes through a SaveListsTask.
	 */
	@Override
	public void onFinishSaveListsTask() {
		finish();
	}
}
