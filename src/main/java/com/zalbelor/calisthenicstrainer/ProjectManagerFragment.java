/*
 * Shows the user's projects in a list, lets them add, open, edit, delete, sort and search
 * projects, and offers speed-dial and calendar shortcuts from a long-press menu. The list adapter
 * mAdapter and the shared project list in Globals hold the same Project objects and are kept in
 * step by hand. onResume and the add, edit and delete results fill the adapter from Globals (the
 * add result appends to both). onPause, a sort or a confirmed delete copies the adapter back into
 * Globals. A search mode hides the main list, shows a second list built from the adapter's
 * contents, and filters that list as the user types.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class ProjectManagerFragment extends Fragment {
    private final static String TAG = "ProjectManagerFragment";

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * tell which screen returned.
     */
    private final static int ADD_PROJECT_REQUEST = 0;
    private final static int DELETE_REQUEST = 1;
    private final static int EDIT_REQUEST = 2;

    public final static String EXERCISE_FILE = "ExerciseData.txt";

    //declare any settings (sharepreferences) here:
    private SharedPreferences settings;
    /**
     * Editor used by the sort menu to save the chosen order under "projectManagerSortedBy";
     * nothing is saved until commit is called.
     */
    private SharedPreferences.Editor settingsEditor;
    /**
     * Holds the logged-in "user_id", which decides whether a project's long-press menu offers the
     * edit option.
     */
    private SharedPreferences loginPrefs;

    private LinearLayout fragmentLayout;
    private LinearLayout actionBarLayout;
    private TextView appTitleBar;
    private LinearLayout addImageView;
    private LinearLayout menuImageView;
    /**
     * Static, so every onCreateView replaces the single shared adapter; the list view, search
     * seeding, sorting and deleting all read this one instance.
     */
    public static ProjectListAdapter mAdapter;
    private static ProjectSearchAdapter searchAdapter;
    private ListView projectsListView;
    private ListView searchListView;
    private LinearLayout searchLinearLayout;
    private LinearLayout subMenuLinearLayout;
    private LinearLayout searchBoxLayout;
    private PopupMenu popupOptionsMenu;
    /**
     * Kept so the previous watcher can be detached before a new one is attached; otherwise
     * reopening search would stack listeners and filter once per stacked copy on every keystroke.
     */
    private TextWatcher searchTextWatcher;

    public ProjectManagerFragment() {
    }

    public static ProjectManagerFragment newInstance() {

        return new ProjectManagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_project_manager,container, false);
        settings = getActivity().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        loginPrefs = getActivity().getSharedPreferences("UserLoginPrefsFile", Context.MODE_PRIVATE);

        // Hands this fragment's tag to the hosting pager activity when it is that type, so the
        // activity can look this fragment up later.
        String fragment3Tag = getTag();
        if(getActivity() instanceof LauncherPagerActivity) {
            ((LauncherPagerActivity)getActivity()).setfragment3Tag(fragment3Tag); // store a reference to this tag so it may be used to find this fragment later
        }

        mAdapter = new ProjectListAdapter(getActivity());
        searchAdapter = new ProjectSearchAdapter(getActivity());

        fragmentLayout = (LinearLayout) view.findViewById(R.id.fragmentLayout);
        actionBarLayout = (LinearLayout) view.findViewById(R.id.actionBarLayout);
        appTitleBar = (TextView) view.findViewById(R.id.appTitleBar);
        addImageView = (LinearLayout) view.findViewById(R.id.addImageView);

        projectsListView = (ListView) view.findViewById(R.id.projectsListView);
        searchListView = (ListView) view.findViewById(R.id.searchListView);

        menuImageView = (LinearLayout) view.findViewById(R.id.menuImageView);


        //set background colors:
        fragmentLayout.setBackgroundColor(getResources().getColor(R.color.content_background));
        actionBarLayout.setBackgroundColor(getResources().getColor(R.color.project_mode_color));

        //initialize views:
        appTitleBar.setText(getResources().getString(R.string.my_projects));
        // Opens the add screen in mode 3; the new project comes back through onActivityResult
        // under ADD_PROJECT_REQUEST.
        addImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent returnIntent = new Intent();

                Intent intent = new Intent(getActivity(), AddProjectActivity.class);
                intent.putExtra("mode", 3);
                startActivityForResult(intent, ADD_PROJECT_REQUEST);
            }
        });

        projectsListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {
                // Skips the lookup when the adapter holds nothing, so getItem is not called on an
                // empty list.
                if(mAdapter.isEmpty()){
                }
                else{
                    // The position indexes the adapter, which holds the same items in the same
                    // order as the list rows above the footer.
                    Project project = (Project)mAdapter.getItem(position);

                    Intent dragViewIntent = new Intent(getActivity(), ProjectActivity.class);
                    dragViewIntent.putExtra("project_id_extra", project.getId());
                    startActivity(dragViewIntent);
                }
            }
        });

        projectsListView.setOnItemLongClickListener(new OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view,
                                           int position, long id) {
                if(mAdapter.isEmpty()){
                }
                else{
                    showProjectLongClickMenu(position);
                }
                // Returning true consumes the long press, so a normal item click is not also
                // delivered for the same touch.
                return true;
            }
        });

        searchListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {
                // Positions here index the search adapter's current, possibly filtered, results
                // rather than the main list.
                Project project = (Project)searchAdapter.getItem(position);

                Intent dragViewIntent = new Intent(getActivity(), ProjectActivity.class);
                dragViewIntent.putExtra("project_id_extra", project.getId());
                startActivity(dragViewIntent);
            }
        });

        // The search list gets its adapter once here; useSearchAdapter only refills and filters it
        // later.
        searchListView.setAdapter(searchAdapter);

        // menu layouts:
        final LinearLayout deleteItemsLayout = (LinearLayout) view.findViewById(R.id.deleteItemsLinearLayout);
        final LinearLayout sortLayout = (LinearLayout) view.findViewById(R.id.sortLinearLayout);
        subMenuLinearLayout = (LinearLayout) view.findViewById(R.id.subMenuLinearLayout);
        searchLinearLayout = (LinearLayout) view.findViewById(R.id.searchLinearLayout);
        searchBoxLayout = (LinearLayout) view.findViewById(R.id.searchBoxLayout);
        ImageView searchBoxBackButton = (ImageView)view.findViewById(R.id.searchBoxBackButton);
        final EditText searchBoxEditText = (EditText)view.findViewById(R.id.searchBoxEditText);
        ImageView searchBoxCancelButton = (ImageView)view.findViewById(R.id.searchBoxCancelButton);

        searchLinearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // All three search controls share the one EditText, so opening, backing out of and
                // clearing search act on the same field.
                useSearchAdapter(searchBoxEditText);
            }
        });

        searchBoxBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                hideSearchAdapter(searchBoxEditText);
            }
        });

        searchBoxCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Clearing the text fires the attached watcher with an empty constraint, so the
                // filter runs again on empty text.
                searchBoxEditText.getText().clear();
            }
        });

        deleteItemsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), DeleteProjectsActivity.class);
                intent.putExtra("mode", 3);
                // The result handler reloads the adapter from Globals when this screen returns
                // RESULT_OK.
                startActivityForResult(intent, DELETE_REQUEST);
                return;
            }
        });

        sortLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showProjectSortMenu();

            }
        });

        // The footer is inflated without a parent and attached to the list below.
        LayoutInflater footerInflater = getActivity().getLayoutInflater();
        LinearLayout footerLayout = (LinearLayout) footerInflater.inflate(R.layout.managers_list_footer,null);
        LinearLayout getMoreButtonLayout = (LinearLayout) footerLayout.findViewById(R.id.getMoreButtonLayout);
        TextView footerTextView = (TextView) footerLayout.findViewById(R.id.textView);
        ImageView pullupLifeBannerImageView = (ImageView)footerLayout.findViewById(R.id.pullupLifeBanner);
        footerTextView.setText(R.string.get_more_projects);

        getMoreButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                //switch to projects from Google Store tab:
                ((LauncherPagerActivity)getActivity()).goToPage(4);
            }
        });

        // pick one of the two banner images at random
        if(java.lang.Math.random() < 0.5)
            pullupLifeBannerImageView.setImageResource(R.drawable.pullup_life_small_banner);
        else
            pullupLifeBannerImageView.setImageResource(R.drawable.pullup_life_small_banner_female);
        pullupLifeBannerImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0)
            {
                // Opens the store listing for the advertised app with a generic view intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pulluplife.game"));
                startActivity(intent);
            }
        });

        // The footer is added before setAdapter and marked not selectable (the false argument), so
        // it scrolls with the list but does not act as a list item.
        projectsListView.addFooterView(footerLayout, null, false);
        projectsListView.setHeaderDividersEnabled(false);
        projectsListView.setFooterDividersEnabled(false);
        projectsListView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Builds a per-project menu whose option count depends on ownership: owners (or projects with
     * user id 0) get four entries starting with edit, others get three starting with delete.
     */
    private void showProjectLongClickMenu(int positionSelected) {
        // Reads the project from the Globals list while deleteItem reads the adapter at the same
        // position; this depends on both lists being in the same order, which populateAdapter and
        // copyAdapterToList keep.
        final Project project = Globals.getInstance().getProjectsArrayList().get(positionSelected);
        ArrayList<String> optionsArrayList = new ArrayList<String>();
        // only allow editing user-created projects
        if (project.getUserId() == 0 || project.getUserId() == loginPrefs.getInt("user_id", 0))
            optionsArrayList.add(getActivity().getString(R.string.edit_description));
        optionsArrayList.add(getActivity().getString(R.string.delete));
        optionsArrayList.add(getActivity().getString(R.string.add_to_speed_dial));
        optionsArrayList.add(getActivity().getString(R.string.add_to_calendar));

        // Copied into a final local so the anonymous click listener below can use it.
        final int positionToRemove = positionSelected;

        ArrayAdapter<String> options = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_1, optionsArrayList);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list);
        final ListView listView = (ListView) dialog.findViewById(R.id.dialogListView);
        listView.setAdapter(options);
        dialog.setCancelable(true);
        // Uses the project's name as the dialog title.
        dialog.setTitle(project.getName());

        listView.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long arg3) {

                // Repeats the ownership test from above so each tapped position maps to the same
                // label list. An owner tapping position 1 gets delete; a non-owner tapping
                // position 1 gets speed dial, because the edit entry is absent and every later
                // entry shifts up one.
                if(project.getUserId() == 0 || project.getUserId() == loginPrefs.getInt("user_id", 0)) {
                    switch (pos) {
                        case 0:
                            Intent intent = new Intent(getActivity(), AddProjectActivity.class);
                            intent.putExtra("mode", 3);
                            intent.putExtra("project_id_extra", project.getId());
                            intent.putExtra("editing", true);
                            // The edit screen gets the project id and the editing flag; a
                            // RESULT_OK reply makes onActivityResult reload the adapter from
                            // Globals.
                            startActivityForResult(intent, EDIT_REQUEST);
                            break;
                        case 1:
                            deleteItem(positionToRemove);
                            break;
                        case 2:
                            // Appends a speed-dial entry for this project to the shared list, then
                            // asks the pager activity to redraw its speed dial.
                            SpeedDialObject sdItem = new SpeedDialObject(project);
                            Globals.getInstance().getSpeedDialArrayList().add(sdItem);
                            ((LauncherPagerActivity) getActivity()).populateSpeedDial();
                            Toast.makeText(getActivity().getApplicationContext(), R.string.added_to_speed_dial, Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            // Builds a calendar insert that starts now and lasts one hour (60 * 60
                            // * 1000 = 3,600,000 ms), repeating weekly, titled with the project
                            // name.
                            Calendar cal = Calendar.getInstance();
                            Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
                            calendarIntent.setType("vnd.android.cursor.item/event");
                            calendarIntent.putExtra("beginTime", cal.getTimeInMillis());
                            calendarIntent.putExtra("allDay", false);
                            calendarIntent.putExtra("rrule", "FREQ=WEEKLY");
                            calendarIntent.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);
                            calendarIntent.putExtra("title", project.getName());
                            startActivity(calendarIntent);
                            break;
                        default:
                            // An unknown position returns before the dismiss below, leaving the
                            // dialog open.
                            return;
                    }
                }
                else{ // if it's not a user-created project then don't allow editing.
                    switch (pos) {
                        case 0:
                            deleteItem(positionToRemove);
                            break;
                        case 1:
                            SpeedDialObject sdItem = new SpeedDialObject(project);
                            Globals.getInstance().getSpeedDialArrayList().add(sdItem);
                            ((LauncherPagerActivity) getActivity()).populateSpeedDial();
                            Toast.makeText(getActivity().getApplicationContext(), R.string.added_to_speed_dial, Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Calendar cal = Calendar.getInstance();
                            Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
                            calendarIntent.setType("vnd.android.cursor.item/event");
                            calendarIntent.putExtra("beginTime", cal.getTimeInMillis());
                            calendarIntent.putExtra("allDay", false);
                            calendarIntent.putExtra("rrule", "FREQ=WEEKLY");
                            calendarIntent.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);
                            calendarIntent.putExtra("title", project.getName());
                            startActivity(calendarIntent);
                            break;
                        default:
                            return;
                    }
                }

                // Reached after any handled option, so the menu closes once its action has been
                // started.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation first; nothing changes unless the user presses OK, and cancel just
     * closes the dialog.
     */
    private void deleteItem(int positionToRemove) {
        // Captured now so the OK handler acts on this project even though it runs later.
        final Project project = (Project)mAdapter.getItem(positionToRemove);
        final int position = positionToRemove;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_);
        builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_project_);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // First removes the deleted project from inside every remaining project by calling
                // exclude on each one.
                Iterator<Project> iterator = Globals.getInstance().getProjectsArrayList().iterator(); //declare the iterator from the list of projects that we wish to edit
                while (iterator.hasNext()) { //for each project in the user's list of projects
                    Project projectInserted = iterator.next();
                    projectInserted.exclude(project); //remove the deleted project from that project
                }
                // delete any speed dial item referencing this deleted project
                for(int a = 0; a < Globals.getInstance().getSpeedDialArrayList().size(); a++){
                    SpeedDialObject speedDialObject = Globals.getInstance().getSpeedDialArrayList().get(a);
                    // Matches by id rather than by object, and skips speed-dial entries that hold
                    // no project.
                    if(speedDialObject.getProject() != null && speedDialObject.getProject().getId() == project.getId()){
                        Globals.getInstance().getSpeedDialArrayList().remove(a);
                        a--;
                    }
                }
                ((LauncherPagerActivity) getActivity()).populateSpeedDial();
                if (project.getImageFileName() != null) {
                    try{
                        // deleteFile throws IllegalArgumentException for names containing a path
                        // separator; that case is ignored so the project is still removed.
                        getActivity().deleteFile(project.getImageFileName());
                    } catch (IllegalArgumentException e) {
                        //not a vital error -- eat the exception.
                    }
                }

                // The adapter is changed first and then copied into Globals, so both lists drop
                // the project together.
                mAdapter.remove(position);
                copyAdapterToList();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Delete and edit results reload the adapter from the shared Globals list instead of
        // patching individual rows.
        if(requestCode == DELETE_REQUEST && resultCode == FragmentActivity.RESULT_OK){
            populateAdapter();
        }
        if(requestCode == EDIT_REQUEST && resultCode == FragmentActivity.RESULT_OK){
            populateAdapter();
        }
        if(requestCode == ADD_PROJECT_REQUEST && resultCode == Activity.RESULT_OK) {
            // Builds the new project from the extras in the returned intent, then appends it to
            // both lists so they stay the same length and order.
            Project addedProject = new Project(intent);
            Globals.getInstance().getProjectsArrayList().add(addedProject); // copy Project over to public list of all projects
            mAdapter.add(addedProject);
        }
    }

    /**
     * Public entry point that does the same work as the add-result branch: it builds a Project
     * from the intent data and appends it to both the shared list and the adapter.
     */
    public void AddProject(Intent data) {
        // insert the project into the user's list
        Project project = new Project(data);

        Globals.getInstance().getProjectsArrayList().add(project); // copy Project over to public list of all projects
        mAdapter.add(project);
    }

    /**
     * Offers seven sort orders; the position tapped picks the comparator applied to the adapter's
     * backing list in place.
     */
    private void showProjectSortMenu() {
        ArrayList<String> optionsArrayList = new ArrayList<String>();
        optionsArrayList.add(getActivity().getString(R.string.alphabetically));
        optionsArrayList.add(getActivity().getString(R.string.by_most_used));
        optionsArrayList.add(getActivity().getString(R.string.by_progress));
        optionsArrayList.add(getActivity().getString(R.string.by_date_created));
        optionsArrayList.add(getActivity().getString(R.string.by_user_name));
        optionsArrayList.add(getActivity().getString(R.string.by_level));
        optionsArrayList.add(getActivity().getString(R.string.by_body_part));
        
        ArrayAdapter<String> options = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_1, optionsArrayList);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_list);
        final ListView listView = (ListView) dialog.findViewById(R.id.dialogListView);
        listView.setAdapter(options);
        dialog.setCancelable(true);
        dialog.setTitle(getString(R.string.sort));

        listView.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long arg3) {
                // The saved code is not the menu position plus one for every entry. Progress
                // (position 2) saves 4 and date created (position 3) saves 3, while the other
                // entries do save position plus one. Any code that reads "projectManagerSortedBy"
                // must use these same numbers.
                switch (pos) {
                    case 0:
                        Collections.sort(mAdapter.getArrayList(), Project.NameComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("projectManagerSortedBy", 1);
                        break;
                    case 1:
                        Collections.sort(mAdapter.getArrayList(), Project.FrequencyComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("projectManagerSortedBy", 2);
                        break;
                    case 2:
                        Collections.sort(mAdapter.getArrayList(), Project.ProgressComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("projectManagerSortedBy", 4);
                        break;
                    case 3:
                        Collections.sort(mAdapter.getArrayList(), Project.LastCreatedComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("projectManagerSortedBy", 3);
                        break;
                    case 4:
                        Collections.sort(mAdapter.getArrayList(), Project.UserNameComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("projectManagerSortedBy", 5);
                        break;
                    case 5:
                        Collections.sort(mAdapter.getArrayList(), Project.LevelComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("projectManagerSortedBy", 6);
                        break;
                    case 6:
                        Collections.sort(mAdapter.getArrayList(), Project.FocusComparator);
                        mAdapter.notifyDataSetChanged();
                        settingsEditor.putInt("projectManagerSortedBy", 7);
                        break;
                    default:
                        return;
                }
                // Saves the preference synchronously, then copies the new order into Globals so it
                // survives leaving this screen.
                settingsEditor.commit();
                copyAdapterToList();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Writes the adapter's current order and contents back into Globals before the fragment leaves
     * the foreground.
     */
    public void onPause() {
        copyAdapterToList();
        super.onPause();

    }

    /**
     * Reloads from Globals every time the fragment returns, since other screens may have changed
     * the shared list meanwhile.
     */
    public void onResume() {
        populateAdapter();
        super.onResume();
    }

    /**
     * Clears the shared list and refills it with the adapter's Project objects in adapter order;
     * the objects themselves are shared, not copied.
     */
    private void copyAdapterToList(){
        Globals.getInstance().getProjectsArrayList().clear();
        for(Project project : mAdapter.getArrayList()){
            Globals.getInstance().getProjectsArrayList().add(project);
        }

    }

    /**
     * Reverse of copyAdapterToList: it empties the adapter, refills it from Globals in Globals
     * order, then notifies the list so it redraws.
     */
    public void populateAdapter() {
        mAdapter.clear();
        for (Project project : Globals.getInstance().getProjectsArrayList()) {
                mAdapter.add(project);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Switches to search mode by hiding the submenu, showing the search box, focusing it and
     * requesting the soft keyboard.
     */
    private void useSearchAdapter(final EditText searchBox){
        subMenuLinearLayout.setVisibility(View.GONE);
        searchBoxLayout.setVisibility(View.VISIBLE);
        searchBox.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);

        // Seeds the search results from the adapter, so search starts in the user's current sort
        // order.
        searchAdapter.clear();
        for (Project project : mAdapter.getArrayList()) {
            searchAdapter.add(project);
        }

        // Only one of the two lists is visible at a time; hideSearchAdapter swaps them back.
        projectsListView.setVisibility(View.GONE);
        searchListView.setVisibility(View.VISIBLE);


        searchListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard as soon as the user starts dragging the results, so more of
                // the list is visible.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

        });

        // Detaches the watcher from any earlier search session before attaching a fresh one, so
        // only one is ever active.
        if (searchTextWatcher != null) {
            searchBox.removeTextChangedListener(searchTextWatcher);
        }
        searchTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence constraint, int start, int before, int count) {
                // Filters on every change with the full current text; the filter rules belong to
                // ProjectSearchAdapter.
                searchAdapter.getFilter().filter(constraint.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        };
        searchBox.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Leaves search mode by restoring the submenu, dropping focus, hiding the keyboard and showing
     * the main list again.
     */
    private void hideSearchAdapter(EditText searchBoxEditText){

        subMenuLinearLayout.setVisibility(View.VISIBLE);
        searchBoxLayout.setVisibility(View.GONE);
        searchBoxEditText.clearFocus();
        // The watcher stays attached, so clearing here also runs the filter on empty text before
        // the next search reseeds the adapter.
        searchBoxEditText.getText().clear();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBoxEditText.getWindowToken(), 0);

        projectsListView.setVisibility(View.VISIBLE);
        searchListView.setVisibility(View.GONE);
    }

}
