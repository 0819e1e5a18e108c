/*
 * Shows the routines from the shared Globals list and lets the user open, search, sort, edit,
 * delete, add, pin to speed dial or schedule each one. The static list adapter holds a working
 * copy of that list. onResume refills it from Globals, while sorting, deleting and onPause write
 * its order back through copyAdapterToList, so position-based lookups in either list find the same
 * routine. Search swaps the main list for a second list that is copied from the adapter and
 * filtered as the user types. Adding, editing and bulk deletion run in child activities, and their
 * results come back through onActivityResult.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class RoutineManagerFragment extends Fragment{

	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts on DELETE_REQUEST,
	 * EDIT_REQUEST and ADD_ROUTINE_REQUEST.
	 */
	private static final int ADD_PROJECT_REQUEST = 0;
	private static final int DELETE_REQUEST = 1;
	private static final int EDIT_REQUEST = 2;
	private static final int ADD_EXERCISE_REQUEST = 3;
	private static final int ADD_TO_NEW_ROUTINE_REQUEST = 4;
	private static final int ADD_ROUTINE_REQUEST = 5;
	private ListView projectsListView;
	/**
	 * Static, so every instance shares one adapter; onCreateView replaces it each time a view is
	 * built, and the other methods use whichever instance was set last.
	 */
	public static RoutineListAdapter mAdapter;
	/**
	 * Static like mAdapter and also rebuilt in onCreateView; it is refilled from mAdapter each
	 * time the search box opens.
	 */
	private static RoutineSearchAdapter searchAdapter;
	public final static String EXERCISE_FILE = "ExerciseData.txt";
    private static final String TAG = "RoutineManagerFragment";
    /**
     * settings stores the chosen sort order under routineManagerSortedBy, and settingsEditor
     * writes it.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;
    /**
     * Gives the logged-in user's id, read with a default of 0, which decides whether the edit
     * option is offered for a routine.
     */
    private SharedPreferences loginPrefs;
    private PopupMenu popupOptionsMenu;
	private LinearLayout actionBarLayout;
	private LinearLayout menuImageView;
	private LinearLayout addImageView;
	private LinearLayout fragmentLayout;
	private TextView appTitleBar;
	private ListView searchListView;
	private LinearLayout searchBoxLayout;
	private LinearLayout subMenuLinearLayout;
	private LinearLayout searchLinearLayout;
	/**
	 * Kept so that reopening the search box can remove the previous watcher before adding a new
	 * one.
	 */
	private TextWatcher searchTextWatcher;

    public static RoutineManagerFragment newInstance() {
        RoutineManagerFragment fragment = new RoutineManagerFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	
        // These need the host activity, so they are read here, once the fragment is attached.
        settings = getActivity().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        loginPrefs = getActivity().getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);
		// The local TAG hides the constant; it is the fragment's own tag, passed to the host only
		// when that host is a LauncherPagerActivity.
		String TAG = getTag();
		
		if(getActivity() instanceof LauncherPagerActivity)
			((LauncherPagerActivity)getActivity()).setfragment2Tag(TAG);
        
		
		View routineView = inflater.inflate(R.layout.activity_project_manager, container, false);
     
		// New adapters are built on every view creation, so their content comes from
		// populateAdapter in onResume rather than surviving from an earlier view.
		mAdapter = new RoutineListAdapter(getActivity());	
		searchAdapter = new RoutineSearchAdapter(getActivity());	

		//grab elements
		fragmentLayout = (LinearLayout)routineView.findViewById(R.id.fragmentLayout);
		actionBarLayout = (LinearLayout)routineView.findViewById(R.id.actionBarLayout);
		appTitleBar = (TextView)routineView.findViewById(R.id.appTitleBar);
		addImageView = (LinearLayout)routineView.findViewById(R.id.addImageView);
		projectsListView = (ListView)routineView.findViewById(R.id.projectsListView);
		searchListView = (ListView)routineView.findViewById(R.id.searchListView);
		menuImageView = (LinearLayout)routineView.findViewById(R.id.menuImageView);
		
		//set colors
		fragmentLayout.setBackgroundColor(getResources().getColor(R.color.content_background));
		actionBarLayout.setBackgroundColor(getResources().getColor(R.color.routine_mode_color));
		
		//set event listeners
		appTitleBar.setText(getResources().getString(R.string.my_routines));
		// Starts AddProjectActivity with mode 2 and expects the new routine back under
		// ADD_ROUTINE_REQUEST.
		addImageView.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				//launch AddProjectActivity
				Intent intent = new Intent();
				intent = new Intent(getActivity(), AddProjectActivity.class);
				intent.putExtra("mode", 2);
				startActivityForResult(intent, ADD_ROUTINE_REQUEST);
			}
		});
		
		//set listeners for listviews
		projectsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Routine clickedRoutine = (Routine)mAdapter.getItem(position);
				Intent intent = new Intent(getActivity(), RoutineActivity.class);
				intent.putExtra("routine_id_extra", clickedRoutine.getId());
				startActivity(intent);	
			}
				 
		});
		
		// Returning true consumes the long press so the normal item click does not also fire.
		projectsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position,
					long arg3) {
				showRoutineLongClickMenu(position);
				return true;
			}			
		});
		
		// Positions here index the filtered search adapter, not mAdapter, so the routine is looked
		// up in searchAdapter.
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Routine clickedRoutine = (Routine)searchAdapter.getItem(position);
				Intent intent = new Intent(getActivity(), RoutineActivity.class);
				intent.putExtra("routine_id_extra", clickedRoutine.getId());
				startActivity(intent);	
			}
				 
		});
		
		searchListView.setAdapter(searchAdapter);
		
		//grab elements
		LinearLayout deleteItemsLayout = (LinearLayout)routineView.findViewById(R.id.deleteItemsLinearLayout);
		LinearLayout sortLayout = (LinearLayout)routineView.findViewById(R.id.sortLinearLayout);
		
		subMenuLinearLayout = (LinearLayout)routineView.findViewById(R.id.subMenuLinearLayout);
		searchLinearLayout = (LinearLayout) routineView.findViewById(R.id.searchLinearLayout);
		searchBoxLayout = (LinearLayout)routineView.findViewById(R.id.searchBoxLayout);
		ImageView searchBoxBackButton = (ImageView) routineView.findViewById(R.id.searchBoxBackButton);
		// Declared final so the anonymous listeners below can capture it.
		final EditText searchBoxEditText = (EditText) routineView.findViewById(R.id.searchBoxEditText);
		ImageView searchBoxCancelButton = (ImageView) routineView.findViewById(R.id.searchBoxCancelButton);
		
		//set event listeners
		searchLinearLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				useSearchAdapter(searchBoxEditText);	
			}
		});
		
		searchBoxBackButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSearchAdapter(searchBoxEditText);
			}
		});
		
		// Clearing the text fires the text watcher, which runs the filter again on the now empty
		// query.
		searchBoxCancelButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				searchBoxEditText.getText().clear();
			}		
		});
		
		// Bulk deletion happens in DeleteProjectsActivity; a RESULT_OK reply makes
		// onActivityResult reload the adapter from Globals.
		deleteItemsLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent = new Intent(getActivity(), DeleteProjectsActivity.class);
				intent.putExtra("mode", 2);
				startActivityForResult(intent, DELETE_REQUEST);	
			}
		});

		sortLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showRoutineSortMenu();			
			}
		});
		
		//Get list footer view
		LinearLayout listFooterView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.managers_list_footer, null);
		LinearLayout getMoreButtonLayout = (LinearLayout) listFooterView.findViewById(R.id.getMoreButtonLayout);
		TextView getMoreButtonTextView = (TextView) listFooterView.findViewById(R.id.textView);
		ImageView pullupLifeBannerImageView = (ImageView) listFooterView.findViewById(R.id.pullupLifeBanner);
		getMoreButtonTextView.setText(R.string.get_more_routines);
			
		
		// Casts the host to LauncherPagerActivity without a type check and switches it to page 4.
		getMoreButtonLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				LauncherPagerActivity activity = (LauncherPagerActivity)getActivity();
				activity.goToPage(4);
			}	
				
		});
		
		// Each view creation picks one of the two banner images with even odds.
		if(Math.random() < .5){
			pullupLifeBannerImageView.setImageResource(R.drawable.pullup_life_small_banner);
		}else{
			pullupLifeBannerImageView.setImageResource(R.drawable.pullup_life_small_banner_female);
		}
		pullupLifeBannerImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
						.parse("https://play.google.com/store/apps/details?id=com.pulluplife.game"));
				startActivity(goToMarket);
			}
		});
		
		// Passing false makes the footer unselectable; it is added before setAdapter, which older
		// platform versions require.
		projectsListView.addFooterView(listFooterView, null, false);
		projectsListView.setHeaderDividersEnabled(false);
		projectsListView.setFooterDividersEnabled(false);
		
		//set the list adapter for the projectListView
		projectsListView.setAdapter(mAdapter);
   
		return routineView;
	}
    

	/**
	 * Builds the action list for one routine. The edit entry appears only when the routine's user
	 * id is 0 or equals the logged-in id, so in the non-owner branch below every later option sits
	 * one position lower. The routine is read from the Globals list at the adapter position, so
	 * both lists must share one order.
	 */
	private void showRoutineLongClickMenu(int positionSelected) {
		Routine selectedRoutine = (Routine)Globals.getInstance().getRoutinesArrayList().get(positionSelected);
		ArrayList<String> sdlist = new ArrayList<String>();
		if(selectedRoutine.getUserId() == 0 
					|| selectedRoutine.getUserId() == loginPrefs.getInt("user_id", 0)){
			sdlist.add(getActivity().getString(R.string.edit_description));
		}
		sdlist.add(getActivity().getString(R.string.delete));
		sdlist.add(getActivity().getString(R.string.add_to_speed_dial));
		sdlist.add(getActivity().getString(R.string.add_to_calendar));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_1, sdlist);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list);
        final ListView lv = (ListView) dialog.findViewById(R.id.dialogListView);
        lv.setAdapter(adapter);
        dialog.setCancelable(true);
        dialog.setTitle(selectedRoutine.getName());
        final Routine routine = selectedRoutine;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Repeats the test used to build the list, so positions map the same way: for the
            	// owner 0 is edit, 1 delete, 2 speed dial, 3 calendar; otherwise 0 is delete, 1
            	// speed dial, 2 calendar.
            	if(routine.getUserId() == 0 
        				|| routine.getUserId() == loginPrefs.getInt("user_id", 0)){
		        	switch(position) {
		        	case 0:
						// Opens AddProjectActivity in editing mode for this routine's id; a
						// RESULT_OK reply on EDIT_REQUEST reloads the adapter.
						Intent intent = new Intent(getActivity(), AddProjectActivity.class);
						intent.putExtra("mode", 2);
						intent.putExtra("routine_id_extra", routine.getId());
						intent.putExtra("editing", true);
						startActivityForResult(intent, EDIT_REQUEST);
						break;
		        	case 1:
		        		// Passes the list position rather than the routine, so deleteItem looks
		        		// the routine up again in mAdapter.
		        		deleteItem(positionSelected);
		        		break;
		        	case 2:
		        		// Appends a speed dial entry and asks the host to rebuild its speed dial;
		        		// the cast needs the host to be LauncherPagerActivity.
		        		SpeedDialObject sdo = new SpeedDialObject(routine);
		        		Globals.getInstance().getSpeedDialArrayList().add(sdo);	
		                ((LauncherPagerActivity)getActivity()).populateSpeedDial();
		                
		                Toast.makeText(getActivity().getApplicationContext(), 
		                		R.string.added_to_speed_dial, Toast.LENGTH_SHORT).show();
		        		break;
		        	case 3:
						// Hands a new weekly recurring event to the calendar editor, titled with
						// the routine name and starting now; the end time adds 60 * 60 * 1000 =
						// 3,600,000 ms, so the event lasts one hour.
						Calendar cal = Calendar.getInstance();
						Intent intent2 = new Intent(Intent.ACTION_EDIT);
						intent2.setType("vnd.android.cursor.item/event");
						intent2.putExtra("beginTime", cal.getTimeInMillis());
						intent2.putExtra("allDay", false);
						intent2.putExtra("rrule", "FREQ=WEEKLY");
						intent2.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);
						intent2.putExtra("title", routine.getName());
						startActivity(intent2);
		        		break;
		        	}
            	}else{
            		switch(position){
            		case 0:
		        		deleteItem(positionSelected);
		        		break;
		        	case 1:
		        		SpeedDialObject sdo = new SpeedDialObject(routine);
		        		Globals.getInstance().getSpeedDialArrayList().add(sdo);	
		                ((LauncherPagerActivity)getActivity()).populateSpeedDial();
		                
		                Toast.makeText(getActivity().getApplicationContext(), 
		                		R.string.added_to_speed_dial, Toast.LENGTH_SHORT).show();
		        		break;
		        	case 2:
						Calendar cal = Calendar.getInstance();
						Intent intent2 = new Intent(Intent.ACTION_EDIT);
						intent2.setType("vnd.android.cursor.item/event");
						intent2.putExtra("beginTime", cal.getTimeInMillis());
						intent2.putExtra("allDay", false);
						intent2.putExtra("rrule", "FREQ=WEEKLY");
						intent2.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);
						intent2.putExtra("title", routine.getName());
						startActivity(intent2);
		        		break;
            		}
            		
            	}
                // Dismissed after any choice, including ones that start another activity.
                dialog.dismiss();
            }
        });
        dialog.show();	
	}

	/**
	 * Asks for confirmation, then removes the routine at this adapter position. Nothing changes
	 * unless the positive button is pressed; cancel only closes the dialog.
	 */
	private void deleteItem(final int positionToRemove) {
		final Routine routine = (Routine) mAdapter.getItem(positionToRemove);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		 
		// Setting Dialog Title
		alertDialog.setTitle(R.string.delete_);
		// Setting Dialog Message
		alertDialog.setMessage(R.string.deleting_this_routine_will_also_delete_any_project_steps_that_use_it_are_you_sure_you_want_to_delete_this_routine_);
		// Setting Negative "NO" Button
		alertDialog.setNegativeButton(R.string.cancel, null);
		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        	// Every project first drops its use of this routine, which is what the warning
	        	// text tells the user.
	        	for(Project project : Globals.getInstance().getProjectsArrayList())	
	        		project.exclude(routine);
	        	// Entries are matched by routine id. After a removal i steps back because the next
	        	// entry shifts into slot i. With entries [r1, r1, x] and r1 deleted, i=0 removes
	        	// the first entry, the second moves to slot 0, and i-- then i++ bring i back to 0,
	        	// so it is removed too.
	        	for(int i = 0; i < Globals.getInstance().getSpeedDialArrayList().size(); i ++){
	        		SpeedDialObject sdo = (SpeedDialObject)Globals.getInstance().getSpeedDialArrayList().get(i);
	        		if(sdo.getRoutine() != null && sdo.getRoutine().getId() == routine.getId()){
	        			Globals.getInstance().getSpeedDialArrayList().remove(i);
	        			i--;
	        		}
	        	}
                ((LauncherPagerActivity)getActivity()).populateSpeedDial();
                // An IllegalArgumentException, which deleteFile throws for a name containing a
                // path separator, is ignored so the rest of the removal still runs.
                if(routine.getImageFileName() != null){
	            	try{
						getActivity().deleteFile(routine.getImageFileName());
	            	}catch(IllegalArgumentException e){
	            		
	            	}
                }
				// The adapter changes first and is then copied over the Globals list, so the
				// global order matches what is shown.
				mAdapter.remove(positionToRemove);
				copyAdapterToList();
				}
			});
			// Showing Alert Message
			alertDialog.show();
		
	}
     

    /**
     * DELETE and EDIT results only reload the adapter from the Globals list. An ADD_ROUTINE result
     * builds a routine from the returned intent and appends it to both Globals and the adapter, so
     * their orders stay aligned. Non-OK results and other request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
      // See which child activity is calling us back.
    	Routine addRoutine;
      switch (requestCode) {
        
      	case DELETE_REQUEST:
    			if (resultCode == Activity.RESULT_OK) {
    				populateAdapter();
    			}
    			break;
        case EDIT_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				populateAdapter();
			}
			break;
      	case ADD_ROUTINE_REQUEST: 
			if (resultCode == Activity.RESULT_OK) {
				addRoutine = new Routine(returnIntent);
				Globals.getInstance().getRoutinesArrayList().add(addRoutine);
				mAdapter.add(addRoutine);
			}
			break;
        default: break;
      }
    }
    
    /**
     * Does the same as the ADD_ROUTINE_REQUEST branch of onActivityResult but without a result
     * code check; the intent must carry whatever Routine reads from it.
     */
    public void AddRoutine(Intent returnIntent){
    	Routine addRoutine = new Routine(returnIntent);
		Globals.getInstance().getRoutinesArrayList().add(addRoutine);
		mAdapter.add(addRoutine);
    }

	/**
	 * Offers six sort orders. The chosen comparator sorts the adapter's backing list in place, the
	 * matching code is saved, and the new order is copied to Globals. Positions 0 to 5 store codes
	 * 1, 2, 3, 5, 6 and 7.
	 */
	private void showRoutineSortMenu() {
    	
		ArrayList<String> sdlist = new ArrayList<String>();
		sdlist.add(getActivity().getString(R.string.alphabetically));
		sdlist.add(getActivity().getString(R.string.by_most_used));
		sdlist.add(getActivity().getString(R.string.by_date_created));
		sdlist.add(getActivity().getString(R.string.by_user_name));
		sdlist.add(getActivity().getString(R.string.by_level));
		sdlist.add(getActivity().getString(R.string.by_body_part));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_1, sdlist);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list);
        final ListView lv = (ListView) dialog.findViewById(R.id.dialogListView);
        lv.setAdapter(adapter);
        dialog.setCancelable(true);
        dialog.setTitle(R.string.sort);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(position) {
        		case 0:
        			Collections.sort(mAdapter.getArrayList(), 
    		    			Routine.RoutineNameComparator);
        			// Sorting the backing list directly bypasses the adapter, so it must be told
        			// to redraw.
        			mAdapter.notifyDataSetChanged();
        			settingsEditor.putInt("routineManagerSortedBy", 1);
        			break;
        		case 1:
        			Collections.sort(mAdapter.getArrayList(), 
    		    			Routine.RoutineFrequencyComparator);
        			mAdapter.notifyDataSetChanged();
	        		settingsEditor.putInt("routineManagerSortedBy", 2);
        			break;
        		case 2:
        			Collections.sort(mAdapter.getArrayList(), 
    		    			Routine.RoutineLastCreatedComparator);
        			mAdapter.notifyDataSetChanged();
	        		settingsEditor.putInt("routineManagerSortedBy", 3);
        			break;
        		case 3:
        			Collections.sort(mAdapter.getArrayList(), 
    		    			Routine.UserNameComparator);
        			mAdapter.notifyDataSetChanged();
	        		settingsEditor.putInt("routineManagerSortedBy", 5);
        			break;
        		case 4:
        			Collections.sort(mAdapter.getArrayList(), 
    		    			Routine.LevelComparator);
        			mAdapter.notifyDataSetChanged();
	        		settingsEditor.putInt("routineManagerSortedBy", 6);
        			break;
        		case 5:
        			Collections.sort(mAdapter.getArrayList(), 
    		    			Routine.FocusComparator);
        			mAdapter.notifyDataSetChanged();
	        		settingsEditor.putInt("routineManagerSortedBy", 7);
        			break;
        		// Any other position returns before the commit and dismissal, leaving the dialog
        		// open and the stored order unchanged.
        		default:
        			return;
                }
                // commit writes the stored code synchronously before the dialog closes.
                settingsEditor.commit();
		        copyAdapterToList();	        		
                dialog.dismiss();
            }
         });
    	dialog.show();	
	}

    @Override
    public void onPause(){
    	// Writes the adapter's current order back before leaving, so a sort or removal is what
    	// other screens read from Globals.
    	copyAdapterToList();
    	super.onPause();
    }

	@Override
	public void onResume() {
		// Refills from Globals on every resume so changes made in other screens or child
		// activities appear.
		populateAdapter();
        super.onResume();
	}
	
	/**
	 * Replaces the Globals list contents with the adapter's items in adapter order.
	 */
	private void copyAdapterToList(){
		//copy contents of arrayList to routineArrayList
		Globals.getInstance().getRoutinesArrayList().clear();
		for(Routine routine : mAdapter.getArrayList()){
			Globals.getInstance().getRoutinesArrayList().add(routine);
		}
	}

	
	/**
	 * Clears and refills the adapter from the Globals list; if Globals is empty, the adapter ends
	 * up empty too.
	 */
	public void populateAdapter(){
		mAdapter.clear();
		
		//populate adapter for projectView
		//take from custom routines array
		for(Routine routine : Globals.getInstance().getRoutinesArrayList()){
			mAdapter.add(routine);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows the search box and keyboard, copies the adapter's current items into searchAdapter,
	 * and swaps the main list for the search list.
	 */
	private void useSearchAdapter(final EditText searchBoxEditText) {
		//replace linear layout with search box layout		
		subMenuLinearLayout.setVisibility(View.GONE);
		searchBoxLayout.setVisibility(View.VISIBLE);
		searchBoxEditText.requestFocus();
		InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBoxEditText, InputMethodManager.SHOW_IMPLICIT);
		
		//populate the search adapter
		searchAdapter.clear();

		// The search list starts from the adapter's current order, so an earlier sort carries over
		// into results.
		for(Routine routine: mAdapter.getArrayList()){
			searchAdapter.add(routine);
		}
		
		//hide the listview and show the search listview
		projectsListView.setVisibility(View.GONE);
		searchListView.setVisibility(View.VISIBLE);

		// hide the keyboard when scrolling the search list
		searchListView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView viewx, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBoxEditText.getWindowToken(), 0);
				}
			}
			
			@Override
			public void onScroll(AbsListView viewx, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
		});
				
		// Without this, each reopening would stack another listener that filters again on every
		// keystroke.
		if(searchTextWatcher != null)
			searchBoxEditText.removeTextChangedListener(searchTextWatcher);
		searchTextWatcher = new TextWatcher(){
	         public void afterTextChanged(Editable s) {
	         }
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	         }
	         public void onTextChanged(CharSequence s, int start, int before, int count) 
	         {
	        	// Each change filters the search adapter by the full current text, not just the
	        	// edited part.
	        	searchAdapter.getFilter().filter(s.toString());
	        }
		};
		searchBoxEditText.addTextChangedListener(searchTextWatcher);
	}
	

	/**
	 * Reverses useSearchAdapter. The watcher stays attached, so clearing the text resets the
	 * search filter to the empty query before the search list is hidden.
	 */
	private void hideSearchAdapter(EditText searchBoxEditText) {
		//show the submenu layout and hide the search box layout		
		subMenuLinearLayout.setVisibility(View.VISIBLE);
		searchBoxLayout.setVisibility(View.GONE);
		searchBoxEditText.clearFocus();
		searchBoxEditText.getText().clear();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBoxEditText.getWindowToken(), 0);
		
		//hide the search listview and show the listview
		projectsListView.setVisibility(View.VISIBLE);
		searchListView.setVisibility(View.GONE);
	}
	
}
