/*
 * Shows the user's exercises in a list and lets the user open, search, sort, delete and reuse each
 * one. The list's adapter and the app-wide exercise list in Globals are kept in step by hand:
 * onResume fills the adapter from the list, while onPause, sorting and deletion copy the adapter
 * back. Tapping a row starts NewOneMoreRepActivity with the exercise id. A long press opens a
 * dialog to edit, delete, add to speed dial, add to a routine or make a weekly calendar event.
 * Searching swaps in a second list that is filled from the main adapter and filtered as the user
 * types.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

/**
 * A fragment containing a simple view of exercises.
 */
public class ExerciseManagerFragment extends Fragment {

	public static final String EXERCISE_FILE = "ExerciseData.txt";
	private static final String TAG = "ExerciseManagerFragment";

	/**
	 * Static and public, so every instance and any caller share one adapter; each onCreateView
	 * replaces it with a fresh one for the new activity.
	 */
	public static ExerciseListAdapter mAdapter;
	private static ExerciseSearchAdapter searchAdapter;
	private LinearLayout subMenuLinearLayout, fragmentLayout, searchBoxLayout, searchLinearLayout;
	private ListView projectsListView, searchListView;
	private PopupMenu popupOptionsMenu;
	private TextWatcher searchTextWatcher;
	/**
	 * Set when the user picks the new-routine header row in the add-to-routine dialog.
	 */
	private Exercise exerciseToAddToNewRoutine;


	private SharedPreferences settings;
	private SharedPreferences.Editor settingsEditor;
	private SharedPreferences loginPrefs;

	public static ExerciseManagerFragment newInstance() {
		ExerciseManagerFragment fragment = new ExerciseManagerFragment();
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_project_manager, container, false);
		// Mode 0 is Context.MODE_PRIVATE; the editor is kept in a field so the sort dialog can
		// write the chosen order and commit it.
		settings = getActivity().getSharedPreferences("settingsPrefs", 0);
		settingsEditor = settings.edit();    
		loginPrefs = getActivity().getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);
		// Passes this fragment's tag to the host only when the host is a LauncherPagerActivity;
		// other hosts get nothing.
		String tag = getTag();
		if (getActivity() instanceof LauncherPagerActivity){
			((LauncherPagerActivity)getActivity()).setfragment1Tag(tag);
		}	

		// Setup the adapters and layouts
		mAdapter = new ExerciseListAdapter(getActivity());
		searchAdapter = new ExerciseSearchAdapter(getActivity());
		fragmentLayout = (LinearLayout)view.findViewById(R.id.fragmentLayout);
		projectsListView = (ListView)view.findViewById(R.id.projectsListView);
		searchListView = (ListView)view.findViewById(R.id.searchListView);
		fragmentLayout.setBackgroundColor(getResources().getColor(R.color.content_background));
		projectsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// The footer is added as not selectable, so a click position here always indexes a
				// real adapter row.
				Exercise exercise = (Exercise) mAdapter.getItem(arg2);
				Intent intent = new Intent(getActivity().getApplicationContext(), NewOneMoreRepActivity.class);
				intent.putExtra("exercise_id_extra", exercise.getId());
				startActivity(intent);
			}
		});	
		projectsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				showExerciseLongClickMenu(arg2);
				return true;
			}
		});
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Reads from the search adapter, so the position matches the filtered rows rather
				// than the full list.
				Exercise exercise = (Exercise) searchAdapter.getItem(arg2);
				Intent intent = new Intent(getActivity().getApplicationContext(), NewOneMoreRepActivity.class);
				intent.putExtra("exercise_id_extra", exercise.getId());
				startActivity(intent);
			}
		});	
		searchListView.setAdapter(searchAdapter);

		// Handle the sub menu
		LinearLayout deleteItemsLinearLayout = (LinearLayout)view.findViewById(R.id.deleteItemsLinearLayout);
		LinearLayout sortLinearLayout = (LinearLayout)view.findViewById(R.id.sortLinearLayout);
		subMenuLinearLayout = (LinearLayout)view.findViewById(R.id.subMenuLinearLayout);
		searchLinearLayout = (LinearLayout)view.findViewById(R.id.searchLinearLayout);
		searchBoxLayout = (LinearLayout)view.findViewById(R.id.searchBoxLayout);
		ImageView searchBoxBackButton = (ImageView)view.findViewById(R.id.searchBoxBackButton);
		// Final because the click listeners below capture it to open, close and clear the search
		// box.
		final EditText searchBoxEditText = (EditText)view.findViewById(R.id.searchBoxEditText);
		ImageView searchBoxCancelButton = (ImageView)view.findViewById(R.id.searchBoxCancelButton);
		searchLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				useSearchAdapter(searchBoxEditText);
			}
		});
		searchBoxBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				hideSearchAdapter(searchBoxEditText);
			}
		}); 
		searchBoxCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Clearing the text fires the search watcher, so the results are filtered again
				// with an empty query.
				searchBoxEditText.getText().clear();
			}

		});
		deleteItemsLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), DeleteProjectsActivity.class);
				// Mode 1 is passed to the delete screen unchanged; its meaning is set by
				// DeleteProjectsActivity.
				intent.putExtra("mode", 1);
				startActivity(intent);
			}
		});
		sortLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExerciseSortMenu();
			}
		});
		// Inflated with a null parent, so the footer's root layout parameters are not applied from
		// a container.
		LinearLayout managersListFooter=(LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.managers_list_footer, null);
		LinearLayout getMoreButtonLayout = (LinearLayout)managersListFooter.findViewById(R.id.getMoreButtonLayout);
		TextView footerTextView = (TextView)managersListFooter.findViewById(R.id.textView);
		ImageView pullupLifeBannerView = (ImageView)managersListFooter.findViewById(R.id.pullupLifeBanner);
		footerTextView.setText(R.string.get_more_exercises);
		getMoreButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((LauncherPagerActivity)getActivity()).goToPage(4);
			}
		});

		// Picks one of two banner images with equal chance each time the view is created.
		if (Math.random() < 0.5){
			pullupLifeBannerView.setImageResource(R.drawable.pullup_life_small_banner);
		}
		else {
			pullupLifeBannerView.setImageResource(R.drawable.pullup_life_small_banner_female);
		}
		pullupLifeBannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the banner's web link with ACTION_VIEW, leaving it to whatever app handles
				// the link.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pulluplife.game"));
				startActivity(intent);
			}
		});
		// The footer is added before setAdapter, which older platform versions require, and the
		// false flag keeps it from being selected or clicked as a row.
		projectsListView.addFooterView(managersListFooter, null, false);
		projectsListView.setHeaderDividersEnabled(false);
		projectsListView.setFooterDividersEnabled(false);
		projectsListView.setAdapter(mAdapter);

		return view;
	}

	/**
	 * Adds the exercise built from the intent to both the global list and the adapter, so neither
	 * has to be copied into the other afterwards.
	 */
	public void AddExercise(Intent intent){
		Exercise NewExercise = new Exercise(intent);
		Globals.getInstance().getExercisesArrayList().add(NewExercise);
		mAdapter.add(NewExercise);
	}

	/**
	 * Shows six sort choices in a dialog; the row position picks the comparator, and a matching
	 * code is stored under exerciseManagerSortedBy.
	 */
	private void showExerciseSortMenu(){

		ArrayList<String> dialogOptions = new ArrayList();
		dialogOptions.add(getActivity().getString(R.string.alphabetically));
		dialogOptions.add(getActivity().getString(R.string.by_most_used));
		dialogOptions.add(getActivity().getString(R.string.by_date_created));
		dialogOptions.add(getActivity().getString(R.string.by_user_name));
		dialogOptions.add(getActivity().getString(R.string.by_level));
		dialogOptions.add(getActivity().getString(R.string.by_body_part));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_list_item_1, dialogOptions);
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_list);
		ListView listView = (ListView) dialog.findViewById(R.id.dialogListView);
		listView.setAdapter(adapter);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.sort);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Sorting works on the adapter's own list and then tells the adapter to redraw.
				// The stored codes are 1, 2, 3, 5, 6 and 7 for rows 0 to 5, so row 3 (user name)
				// saves 5, not 4.
				switch(position){
				case 0: Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseNameComparator);
				mAdapter.notifyDataSetChanged();
				settingsEditor.putInt("exerciseManagerSortedBy", 1);
				break;
				case 1:	Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseFrequencyComparator);
				mAdapter.notifyDataSetChanged();
				settingsEditor.putInt("exerciseManagerSortedBy", 2);
				break;
				case 2:	Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseLastCreatedComparator);
				mAdapter.notifyDataSetChanged();
				settingsEditor.putInt("exerciseManagerSortedBy", 3);
				break;
				case 3:	Collections.sort(mAdapter.getArrayList(), Exercise.ExerciseUserNameComparator);
				mAdapter.notifyDataSetChanged();
				settingsEditor.putInt("exerciseManagerSortedBy", 5);
				break;
				case 4:	Collections.sort(mAdapter.getArrayList(), Exercise.LevelComparator);
				mAdapter.notifyDataSetChanged();
				settingsEditor.putInt("exerciseManagerSortedBy", 6);
				break;
				case 5:	Collections.sort(mAdapter.getArrayList(), Exercise.FocusComparator);
				mAdapter.notifyDataSetChanged();
				settingsEditor.putInt("exerciseManagerSortedBy", 7);
				break;
				default:
					// An unknown position returns before commit, so nothing is saved and the
					// dialog stays open.
					return;
				}
				// One commit after the switch saves the chosen code. copyAdapterToList then writes
				// the sorted order back to the global list, so the order survives the next
				// populateAdapter.
				settingsEditor.commit();
				copyAdapterToList();
				dialog.dismiss();
			}
		});


		dialog.show();

	}

	private void showExerciseLongClickMenu(final int position) {
		// The menu is built for the entry at this position in the global list, which mirrors the
		// adapter after each copy.
		final Exercise exercise = (Exercise)Globals.getInstance().getExercisesArrayList().get(position);
		ArrayList<String> dialogOptions = new ArrayList();
		// An exercise counts as the user's own when its user id is 0 or equals the stored login
		// id, which defaults to 0. Only then does the edit option come first, giving five rows
		// instead of four.
		if (exercise.getUserId() == 0 || exercise.getUserId() ==  loginPrefs.getInt("user_id", 0)){
			dialogOptions.add(getActivity().getString(R.string.edit_description));
		}
		dialogOptions.add(getActivity().getString(R.string.delete));
		dialogOptions.add(getActivity().getString(R.string.add_to_speed_dial));
		dialogOptions.add(getActivity().getString(R.string.add_to_routine));
		dialogOptions.add(getActivity().getString(R.string.add_to_calendar));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_list_item_1, dialogOptions);
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_list);
		ListView listView = (ListView) dialog.findViewById(R.id.dialogListView);
		listView.setAdapter(adapter);
		dialog.setCancelable(true);
		dialog.setTitle(exercise.getName());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int menuItem, long arg3) {
				// Exercises owned by another user have no edit option, so the indices shift by one
				if (exercise.getUserId() != 0 && exercise.getUserId() !=  loginPrefs.getInt("user_id", 0)){
					switch(menuItem){
					case 0: deleteItem(position);
					break;
					// Appends a speed dial entry for the exercise, asks the host activity to
					// rebuild its speed dial, then shows a short toast.
					case 1: SpeedDialObject speedDialObject = new SpeedDialObject(exercise);
					Globals.getInstance().getSpeedDialArrayList().add(speedDialObject);
					((LauncherPagerActivity)getActivity()).populateSpeedDial();
					Toast.makeText(getActivity().getApplicationContext(), R.string.added_to_speed_dial, Toast.LENGTH_SHORT).show();
					break;
					case 2: addExerciseToRoutine(position);
					break;
					case 3:
						Calendar cal = Calendar.getInstance();
						// Opens a calendar event editor titled with the exercise name. It starts
						// now, repeats weekly and ends 60*60*1000 = 3,600,000 ms, one hour, later.
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra("beginTime", cal.getTimeInMillis());
						intent.putExtra("allDay", false);
						intent.putExtra("rrule", "FREQ=WEEKLY");
						intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
						intent.putExtra("title", exercise.getName());
						startActivity(intent);
						break; 
					default:
						return;
					}
				}
				else {
					switch(menuItem){
					// Opens AddProjectActivity in mode 1 for this exercise id with the editing
					// flag set.
					case 0: Intent intent = new Intent(getActivity(), AddProjectActivity.class);
					intent.putExtra("mode", 1);
					intent.putExtra("exercise_id_extra", exercise.getId());
					intent.putExtra("editing", true);
					startActivity(intent);
					break;
					case 1: deleteItem(position);
					break;
					case 2: SpeedDialObject speedDialObject = new SpeedDialObject(exercise);
					Globals.getInstance().getSpeedDialArrayList().add(speedDialObject);
					((LauncherPagerActivity)getActivity()).populateSpeedDial();
					Toast.makeText(getActivity().getApplicationContext(), R.string.added_to_speed_dial, Toast.LENGTH_SHORT).show();
					break;
					case 3: addExerciseToRoutine(position);
					break;
					case 4:
						Calendar cal = Calendar.getInstance();
						Intent intent1 = new Intent(Intent.ACTION_EDIT);
						intent1.setType("vnd.android.cursor.item/event");
						intent1.putExtra("beginTime", cal.getTimeInMillis());
						intent1.putExtra("allDay", false);
						intent1.putExtra("rrule", "FREQ=WEEKLY");
						intent1.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
						intent1.putExtra("title", exercise.getName());
						startActivity(intent1);
						break; 
					default:
						return;
					}
				}
				// Reached only after a handled row; the default cases return first and leave the
				// dialog open.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Asks for confirmation first; on OK the exercise is removed from routines, projects, speed
	 * dial, its image file and the exercise list, in that order.
	 */
	private void deleteItem(final int positionToRemove){
		// Captured before the dialog opens, so the OK handler acts on this exercise even if the
		// list changes meanwhile.
		final Exercise exercise = (Exercise)mAdapter.getItem(positionToRemove);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_);
		builder.setMessage(R.string.deleting_this_exercise_will_also_delete_any_project_steps_that_use_it_are_you_sure_you_want_to_delete_this_exercise_);
		builder.setNegativeButton(R.string.cancel,null);
		builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Delete the project steps that use this exercise
				for(Routine routine: Globals.getInstance().getRoutinesArrayList()){
					routine.exclude(exercise);
				}
				for(Project project: Globals.getInstance().getProjectsArrayList()){
					project.exclude(exercise);
				}

				// After a removal, i is stepped back so the element that shifted into slot i is
				// checked too. For example, with two matches at 0 and 1, removing index 0 sets i
				// to -1, and the loop's increment brings it back to 0.
				for(int i=0; i<Globals.getInstance().getSpeedDialArrayList().size(); i++){
					SpeedDialObject speedDialObject = (SpeedDialObject)Globals.getInstance().getSpeedDialArrayList().get(i);
					// Entries without an exercise are skipped; the rest match on the exercise id,
					// not on object identity.
					if (speedDialObject.getExercise()!= null && speedDialObject.getExercise().getId() == exercise.getId()){
						Globals.getInstance().getSpeedDialArrayList().remove(i);
						i = i-1;
					}
				}
				((LauncherPagerActivity)getActivity()).populateSpeedDial();
				if(exercise.getImageFileName() != null){
					try{
						// Deletes the image from the app's private files. deleteFile throws
						// IllegalArgumentException for names with a path separator, and that
						// exception is caught so the deletion goes on.
						getActivity().deleteFile(exercise.getImageFileName());
					}
					catch(IllegalArgumentException e){

					}   
				}
				// Removes the row from the adapter first, then copies the adapter into the global
				// list so both lose the exercise.
				mAdapter.remove(positionToRemove);
				copyAdapterToList();
			}
		});
		builder.show();
	}

	/**
	 * Lists every routine by name and user name under a new-routine header row, and appends a copy
	 * of the chosen exercise to the routine the user taps.
	 */
	private void addExerciseToRoutine(final int positionToAdd){
		final Exercise exercise = (Exercise)mAdapter.getItem(positionToAdd);
		// One map per routine, in list order; the name and username keys fill text1 and text2 of
		// each row.
		ArrayList<HashMap<String,String>> dialogOptionsMaps = new ArrayList<HashMap<String,String>>();
		for (Routine routine : Globals.getInstance().getRoutinesArrayList()){
			HashMap<String,String> dialogItem = new HashMap<String,String>();
			dialogItem.put("name", routine.getName());
			dialogItem.put("username", routine.getUserName());
			dialogOptionsMaps.add(dialogItem);
		}
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),dialogOptionsMaps,
				R.layout.two_line_list_item, new String[] {"name","username"}, new int[] {R.id.text1,R.id.text2});
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_list);
		ListView listView = (ListView) dialog.findViewById(R.id.dialogListView);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.add_to_routine);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int listPosition, long arg3) { 
				// The first row is the "new routine" header
				Routine routine = Globals.getInstance().getRoutinesArrayList().get(listPosition-1);
				RoutineListItem routineListItem = new RoutineListItem();
				// The routine gets its own copy of the exercise, built with both flags true,
				// rather than the entry from the exercise list.
				routineListItem.setExercise(new Exercise(exercise, true, true));
				// The item type follows the routine first and the exercise second. A cycles
				// routine gives 5 and a HIIT routine gives 6; otherwise a timed exercise gives 0
				// and any other gives 1. A rep exercise added to a plain routine therefore gets 1.
				if (routine.isCycles()){
					routineListItem.setType(5);
				}
				else if(routine.isHiit()){
					routineListItem.setType(6);
				}
				else {
					if (exercise.isForTime()){
						routineListItem.setType(0);
					}
					else {
						routineListItem.setType(1);
					}
				}
				routine.add(routineListItem);
				dialog.dismiss();
			}
		});
		// The header has its own click listener, which hands the exercise to the host activity to
		// start a new routine instead of adding it to an existing one.
		TextView newRoutineView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.simple_list_item_1, null);
		newRoutineView.setText(R.string.new_routine);
		// The header is added before setAdapter, so it sits at row 0 and shifts every routine row
		// down by one.
		listView.addHeaderView(newRoutineView);
		newRoutineView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				exerciseToAddToNewRoutine = exercise;
				((LauncherPagerActivity)getActivity()).addExerciseToRoutine(exercise);
				dialog.dismiss();
			}
		});
		listView.setAdapter(adapter);
		dialog.show();
	}

	/**
	 * Takes no arguments and does nothing; the private overload that takes a position does the
	 * work.
	 */
	public void addExerciseToRoutine(){
	}

	/**
	 * Clears the selected flag of the adapter entry at position and redraws the list.
	 */
	public void unselect(int position){
		Exercise exercise = (Exercise)mAdapter.getItem(position);
		exercise.setSelected(false);
		mAdapter.notifyDataSetChanged();
	}

	/** The exercise at position in the list shown now: the search results while searching. */
	private Exercise shownExercise(int position){
		// Picks the adapter by which list is visible, so a position from the search results
		// resolves against the filtered rows.
		return (Exercise)(searchListView.getVisibility() == View.VISIBLE ? searchAdapter : mAdapter).getItem(position);
	}

	/**
	 * Starts TriangleActivity for the shown exercise in triangle mode; the two methods below
	 * differ only in the pyramid_mode value.
	 */
	public void startTriangleActivity(int position){
		Exercise exercise = shownExercise(position);
		Intent intent = new Intent();
		// Replaces the empty intent made on the line above.
		intent = new Intent(getActivity(), TriangleActivity.class); 
		intent.putExtra("exercise_id_extra",exercise.getId());
		intent.putExtra("pyramid_mode", Globals.TRIANGLE_ACTIVITY);
		startActivity(intent);
	}	

	public void startWActivity(int position){
		Exercise exercise = shownExercise(position);
		Intent intent = new Intent();
		intent = new Intent(getActivity(), TriangleActivity.class); 
		intent.putExtra("exercise_id_extra",exercise.getId());
		intent.putExtra("pyramid_mode", Globals.w_ACTIVITY);
		startActivity(intent);
	}

	public void startMaxActivity(int position){
		Exercise exercise = shownExercise(position);
		Intent intent = new Intent();
		intent = new Intent(getActivity(), TriangleActivity.class); 
		intent.putExtra("exercise_id_extra",exercise.getId());
		intent.putExtra("pyramid_mode", Globals.MAX_ACTIVITY);
		startActivity(intent);
	}

	@Override
	public void onPause(){
		// We're leaving. First, copy Adapter to list
		copyAdapterToList();
		super.onPause();
	}

	@Override
	public void onResume(){
		// We've returned. Put list into Adapter
		populateAdapter();
		super.onResume();
	}

	private void copyAdapterToList(){
		// Copy adapter to list
		Globals.getInstance().getExercisesArrayList().clear();
		for (Exercise exercise: mAdapter.getArrayList()){
			Globals.getInstance().getExercisesArrayList().add(exercise);	
		}
	}

	public void populateAdapter(){
		// Copy list to adapter
		mAdapter.clear();
		for (Exercise exercise: Globals.getInstance().getExercisesArrayList()){
			mAdapter.add(exercise);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Hides the sub menu, shows the search box with the keyboard, fills the search adapter with
	 * the current exercises and shows the search list in place of the main one.
	 */
	private void useSearchAdapter(final EditText searchBox){
		subMenuLinearLayout.setVisibility(View.GONE);
		searchBoxLayout.setVisibility(View.VISIBLE);
		searchBox.requestFocus();
		InputMethodManager mImm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mImm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
		
		// The search adapter is refilled from the main adapter each time search opens, so it
		// reflects the current contents and sort order.
		searchAdapter.clear();
		for (Exercise exercise: mAdapter.getArrayList()){
			searchAdapter.add(exercise);
		}
		
		projectsListView.setVisibility(View.GONE);
		searchListView.setVisibility(View.VISIBLE);
		searchListView.setOnScrollListener(new ListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hide the keyboard once the user starts scrolling the results
				if (scrollState == ListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
			
		});
		
		// Removes the watcher from an earlier open, so repeated searches do not stack listeners
		// that each run the filter.
		if(searchTextWatcher != null)
			searchBox.removeTextChangedListener(searchTextWatcher);
		searchTextWatcher = new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs the adapter's filter on each text change; the Filter does its work off the
				// main thread and updates the list when it is done.
				searchAdapter.getFilter().filter(s.toString());
				
			}
			
		};
		searchBox.addTextChangedListener(searchTextWatcher);
	}
	
	/**
	 * Undoes useSearchAdapter: it restores the sub menu and main list, then clears and unfocuses
	 * the box and hides the keyboard.
	 */
	private void hideSearchAdapter(EditText editText){
		subMenuLinearLayout.setVisibility(View.VISIBLE);
		searchBoxLayout.setVisibility(View.GONE);
		editText.clearFocus();
		// Clearing the text also makes the watcher filter with an empty query, so the search
		// adapter is reset for the next open.
		editText.getText().clear();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		projectsListView.setVisibility(View.VISIBLE);
		searchListView.setVisibility(View.GONE);
	}
	

}
