/*
 * Shows one project's steps as swipeable pages, one page per step, each with progress, a
 * last-attempt summary, notes and buttons to try, edit or delete the step. onCreate restores the
 * global lists when the activity is recreated, finds the project whose id came in the intent, and
 * opens the pager on the requested page. Child activities are tracked through fakeRequestCode and
 * answer through a SharedPreferences file and files read by Globals.fakeDataGetExtra, which
 * fakeOnActivityResult applies. After a change is saved, the activity relaunches its own intent
 * with "goto_position" so the pages are rebuilt.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements the SaveListsTask listener so that saving notes can call back into
 * onFinishSaveListsTask once the lists are written.
 */
public class AwesomePagerActivity extends Activity implements SaveListsTask.SaveListsTaskListener {

    private static final String TAG = "AwesomePagerActivity";
    /**
     * Page to show, read from the intent in onCreate; the save-notes button overwrites it so the
     * relaunch after saving opens on the same page.
     */
    private int gotoPosition;
    /**
     * The project object taken from the global projects list, not a copy, so edits to its steps
     * change the global list directly.
     */
    private Project thisProject;
    private TextView appTitleBar;
    private TextView stepNumber;
    private LinearLayout descriptionImageViewContainer;
    private LinearLayout runningManProgessLayout;
    private ImageView descriptionImageView;
    private ArrayList<String> steps;
    //views to go inside each pager tab
    private TextView percentageProgessTextView;
    private TextView lastAttemptTextView;
    private EditText stepNotesEditText;
    private Button tryStepButton;
    private Button editStepButton;
    private Button deleteStepButton;
    private Button saveNotesButton;
    private ProgressBar progressBar;
    private LinearLayout percentageProgessLayout;
    private LinearLayout stepNotesLayout;
    private ScrollView scrollView;
    private static int NUM_AWESOME_VIEWS = 5;
    /**
     * Page count, fixed once in onCreate from the step count and returned by getCount; any change
     * to the number of steps is shown by restarting the activity.
     */
    private int views;
    private AwesomePagerAdapter awesomeAdapter;
    private ViewPager awesomePager;
    private Context cxt;
    /**
     * Same object as cxt; this is the one used for string lookups in the adapter helpers and as
     * the SaveListsTask context.
     */
    private Context mContext;
    private static final int TRY_STEP_REQUEST = 1;
    private static final int EDIT_STEP_REQUEST = 2;
    private static final String UNSAVED_NOTES_ARRAY = "unsaved_notes_array";
    /**
     * 66 means no child activity is pending; the try and edit buttons set it to their request code
     * just before startActivityForResult, and it is also saved in the instance-state bundle.
     */
    private int fakeRequestCode = 66;
    /**
     * Derived from fakeRequestCode in onPause and onRestoreInstanceState, and cleared at the end
     * of fakeOnActivityResult; onActivityResult only acts while it is true.
     */
    private boolean waitingForResults = false;

    /**
     * Private preferences file used to exchange data with child activities and to flag recreation;
     * the keys read here are "fake_result_code", "step_position", "boolean_update_step" and
     * "activity_that_was_killed".
     */
    private SharedPreferences activityResults;
    /**
     * One editor shared by every write in this class; each change is committed synchronously so it
     * is on disk before the next lifecycle step.
     */
    private SharedPreferences.Editor resultsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_awesome_pager);
        mContext = this;

        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", MODE_PRIVATE);
        Log.d(TAG, "activityResults initialized");
        resultsEditor = activityResults.edit();
        Log.d(TAG, "editor initialized");

        // A non-null bundle means the activity is being recreated, so the global lists must be
        // reloaded before the project lookup below.
        if(savedInstanceState!=null)
        {
            Log.d(TAG, "savedInstanceState != null");
            Globals globals = Globals.getInstance();
            //handle case where it was killed by OS
            if(activityResults.getBoolean("activity_that_was_killed", false))
            {
                Log.d(TAG, "This activity was killed");
                globals.getListsOutstate(this);

                // Clears the flag so that a later recreation without a new onSaveInstanceState is
                // not treated as the killed case again.
                resultsEditor.putBoolean("activity_that_was_killed", false);
                resultsEditor.commit();
            }
            else
            {
                Log.d(TAG, "Recreating backstack activity");
                globals.initializeAndLoadArrayLists(this);
            }
        }

        cxt = this;

        LinearLayout backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);

        // Defaults to 0 when the extra is missing, and the search below then looks for a project
        // with id 0.
        int projectId = getIntent().getIntExtra("project_id_extra", 0);

        // find project to display
        ArrayList<Project> projects = Globals.getInstance().getProjectsArrayList();

        // Linear search by id in which the first match wins; if nothing matches, thisProject keeps
        // its previous value.
        for(Project project: projects)
        {
            if(project.getId() == projectId)
            {
                thisProject = project;
                Log.d(TAG, "project found");
                break;
            }
        }

        // Tapping the back area behaves exactly like the system back button.
        backImageViewContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        appTitleBar = (TextView) findViewById(R.id.appTitleBar);

        descriptionImageViewContainer = (LinearLayout) findViewById(R.id.descriptionImageViewContainer);

        descriptionImageView = (ImageView) findViewById(R.id.descriptionImageView);
        appTitleBar.setText(thisProject.getName());


        // Opens the project's own page for this same project, identified by id, with the mode
        // extras that screen expects.
        descriptionImageViewContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent intent = new Intent(AwesomePagerActivity.this, ProjectPageActivity.class);
                intent.putExtra("mode", 3);
                intent.putExtra("project_id_extra", thisProject.getId());
                intent.putExtra("page_mode", 4);
                startActivity(intent);
            }
        });

        gotoPosition = getIntent().getIntExtra("goto_position", 0);

        // The page count is fixed here, which is why deleting a step or changing the list finishes
        // or restarts the activity instead of notifying the adapter.
        views = thisProject.getSteps().size();

        awesomeAdapter = new AwesomePagerAdapter();

        awesomePager = (ViewPager) findViewById(R.id.awesomepager);
        awesomePager.setAdapter(awesomeAdapter);

        // Jumps to the page given in the intent, so a relaunch carrying "goto_position" reopens
        // the step that was being worked on.
        awesomePager.setCurrentItem(gotoPosition, true);
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "Entered onPause");

        // The try and edit buttons set fakeRequestCode before launching their child, so the pause
        // that follows marks this activity as waiting. For example, tapping edit sets the code to
        // 2, and this pause then sets waitingForResults to true.
        if(fakeRequestCode != 66)
        {
            waitingForResults = true;
        }
        else
        {
            waitingForResults = false;
        }

        // Read only for logging; the value is used in onActivityResult.
        int result = activityResults.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);
        Log.d(TAG, "waitingForResutls: " + waitingForResults);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "Entered onResume");

        // Wipes every key in the results file, including the killed flag and the last result code.
        // Android calls onActivityResult before onResume, so a returned result is consumed before
        // this clear runs.
        resultsEditor.clear();
        resultsEditor.commit();

        Log.d(TAG, "results sharedPreferences was reset");
    }

    /**
     * Ignores the arguments it receives and instead passes the stored fakeRequestCode and the
     * result code read from preferences, 66 if none was written, to fakeOnActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "Entered onActivityResult");

        int result = activityResults.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);

        if(waitingForResults)
        {
            fakeOnActivityResult(fakeRequestCode, result, null);
        }
    }

    /**
     * Applies a child activity's result using data read from the results preferences and from
     * files, not from the intent. The request code is reset first so that a later pause does not
     * count as still waiting.
     */
    protected void fakeOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "Entered fakeOnActivityResult");

        fakeRequestCode = 66;

        Log.d(TAG, "fakeRequestCode was reset");

        if (requestCode == TRY_STEP_REQUEST)
        {
            Log.d(TAG, "requestCode == TRY_STEP_REQUEST");
            // The step index comes from the preferences file, defaulting to 0, not from the Intent
            // parameter, which is always null here.
            int stepPosition = activityResults.getInt("step_position", 0);
            Log.d(TAG, "activityResults.getInt(ProjectActivity.STEP_POSITION : " + stepPosition);

            //only save if it was an exercise
            if(thisProject.getSteps().get(stepPosition).getExercise() != null)
            {
                // The returned exercise is read from a file, and that file is deleted right after
                // so a stale copy is not read by a later call.
                Exercise exercise = (Exercise)Globals.getInstance().fakeDataGetExtra(this, "exercise_from_activity_name");
                deleteFile("exercise_from_activity_name");

                //update this step
                thisProject.getSteps().get(stepPosition).setExercise(exercise);

                Log.d(TAG, "step updated");
            }

            // finish() does not return, so the method carries on to reset waitingForResults and
            // save the lists below.
            finish();
        }

        // Unlike the try branch, this one also requires RESULT_OK, read from the
        // "fake_result_code" preference.
        if (requestCode == EDIT_STEP_REQUEST && resultCode == RESULT_OK)
        {
            Log.d(TAG, "(requestCode == EDIT_STEP_REQUEST && resultCode == RESULT_OK)");

            int stepPosition = activityResults.getInt("step_position", 0);

            // Both branches read the edited step from the "step_extra" file, relink it, and put it
            // back at the same index; they differ only in their log message.
            if(activityResults.getBoolean("boolean_update_step", false) == true)
            {
                Log.d(TAG, "(data.getSerializableExtra(ProjectActivity.STEP_EXTRA) != null)");
                Step step;
                step = (Step) Globals.getInstance().fakeDataGetExtra(this, "step_extra");
                deleteFile("step_extra");

                // Replace the step's references with the matching objects from the global lists
                if(step.getProject() != null)
                {
                    // Starts as a new empty Project, which is what the step keeps if no global
                    // project has a matching id.
                    Project project = new Project();
                    ArrayList<Project> projects = Globals.getInstance().getProjectsArrayList();
                    for(Project project2 : projects)
                    {
                        if(project2.getId() == step.getProject().getId())
                        {
                            Log.i(TAG, "project found...");
                            project = project2;
                            break;
                        }
                    }

                    // After this, the step points to the shared instance from the global list, so
                    // progress shown on the pager reflects that list.
                    step.setProject(project);
                }

                if(step.getRoutine() != null)
                {
                    // Same relinking as for the project: match by id in the global routines,
                    // falling back to an empty Routine.
                    Routine routine = new Routine();
                    ArrayList<Routine> routines = Globals.getInstance().getRoutinesArrayList();
                    for(Routine routine2 : routines)
                    {
                        if(routine2.getId() == step.getRoutine().getId())
                        {
                            Log.i(TAG, "routine found...");
                            routine = routine2;
                            break;
                        }
                    }

                    step.setRoutine(routine);
                }

                // Overwrites the entry at the stored index in the project's shared step list.
                thisProject.getSteps().set(stepPosition, step);
            }
            else
            {
                Log.d(TAG, "step = new Step(data);");
                Step step;
                step = (Step) Globals.getInstance().fakeDataGetExtra(this, "step_extra");
                deleteFile("step_extra");

                // Replace the step's references with the matching objects from the global lists
                if(step.getProject() != null)
                {
                    Project project = new Project();
                    ArrayList<Project> projects = Globals.getInstance().getProjectsArrayList();
                    for(Project project2 : projects)
                    {
                        if(project2.getId() == step.getProject().getId())
                        {
                            Log.i(TAG, "project found...");
                            project = project2;
                            break;
                        }
                    }

                    step.setProject(project);
                }

                if(step.getRoutine() != null)
                {
                    Routine routine = new Routine();
                    ArrayList<Routine> routines = Globals.getInstance().getRoutinesArrayList();
                    for(Routine routine2 : routines)
                    {
                        if(routine2.getId() == step.getRoutine().getId())
                        {
                            Log.i(TAG, "routine found...");
                            routine = routine2;
                            break;
                        }
                    }

                    step.setRoutine(routine);
                }

                thisProject.getSteps().set(stepPosition, step);
            }

            //reset this activity to deal with possible changed data
            finish();
            // The same intent is reused with "goto_position" set to the edited index, so the new
            // instance, with a freshly counted adapter, opens on that step.
            Intent intent = getIntent();
            intent.putExtra("goto_position", stepPosition);
            startActivity(intent);
        }

        waitingForResults = false;
        Log.d(TAG, "waitingForResults set to false");

        // Runs for every request code, including the try path after finish(), so the global lists
        // are written to storage each time a result is handled.
        Globals.getInstance().saveLists(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d(TAG, "Entered onSaveInstanceState");
        Globals globals2 = Globals.getInstance();
        // Copies the global lists into out-state storage; onCreate reads them back when the killed
        // flag is set.
        globals2.putListsOutstate(this);

        outState.putInt("fake_request_code", fakeRequestCode);

        // Marks that the OS may destroy this activity. onCreate uses the flag to pick the
        // out-state lists, and onResume clears it if the activity simply comes back to the
        // foreground.
        resultsEditor.putBoolean("activity_that_was_killed", true);
        resultsEditor.commit();
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate on recreation. If the bundle shows a pending request, the stored result
     * is applied right away; fakeOnActivityResult then resets the code and the waiting flag, so a
     * later onActivityResult does nothing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        Log.d(TAG, "Entered onRestoreInstanceState");
        // getInt returns 0 for a missing key, but onSaveInstanceState always writes this key, so
        // the value is either 66 or a request code.
        fakeRequestCode = ((Bundle)inState).getInt("fake_request_code");

        if(fakeRequestCode != 66)
        {
            waitingForResults = true;
        }
        else
        {
            waitingForResults = false;
        }


        if(waitingForResults)
        {
            Log.d(TAG, "waiting for results");

            int result = activityResults.getInt("fake_result_code", 66);

            Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
            Log.d(TAG, "result: " + result);

            fakeOnActivityResult(fakeRequestCode, result, null);
        }
        else
        {
            Log.d(TAG, "not waiting for results");

            // Read only for logging in this branch.
            int result = activityResults.getInt("fake_result_code", 66);

            Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
            Log.d(TAG, "result: " + result);
        }

        super.onRestoreInstanceState(inState);
    }

    /**
     * Called when the SaveListsTask started by the save-notes button finishes. The relaunch
     * rebuilds the pages, so the saved page returns in read-only mode at the position the button
     * stored in gotoPosition.
     */
    @Override
    public void onFinishSaveListsTask() {
        //Restart activity to get changes to show
        Intent intent = getIntent();
        intent.putExtra("goto_position", gotoPosition);
        startActivity(intent);
        finish();
    }

    /**
     * Builds one page per step of thisProject by inflating step_layout. Pages hold no saved state:
     * saveState returns null and restoreState ignores its input.
     */
    private class AwesomePagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int pos)
        {
            // pos indexes the shared step list directly, so views must never exceed that list's
            // size while the adapter is live.
            final Step thisStep = thisProject.getSteps().get(pos);

            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent; the layout is added to the pager's container at the end
            // of this method and is itself the page object returned.
            final LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.step_layout, null);


            TextView stepNameView = (TextView) itemLayout.findViewById(R.id.stepNameTextView);
            TextView setsNRepsTextView = (TextView) itemLayout.findViewById(R.id.setsNRepsTextView);
            final TextView stepDescriptionTextView = (TextView) itemLayout.findViewById(R.id.stepDescriptionTextView);
            final ImageView stepTitleTextViewExpanderImageView = (ImageView) itemLayout.findViewById(R.id.stepTitleTextViewExpanderImageView);
            LinearLayout stepTitleLinearLayout = (LinearLayout) itemLayout.findViewById(R.id.stepTitleLinearLayout);
            LinearLayout progressLayout = (LinearLayout) itemLayout.findViewById(R.id.progressLayout);
            runningManProgessLayout = (LinearLayout) itemLayout.findViewById(R.id.runningManProgessLayout);
            stepNumber = (TextView) itemLayout.findViewById(R.id.stepNumber);
            percentageProgessLayout = (LinearLayout) itemLayout.findViewById(R.id.percentageProgessLayout);
            percentageProgessTextView = (TextView) itemLayout.findViewById(R.id.percentageProgessTextView);
            progressBar = (ProgressBar) itemLayout.findViewById(R.id.progressBar);
            tryStepButton = (Button) itemLayout.findViewById(R.id.tryStepButton);
            lastAttemptTextView = (TextView) itemLayout.findViewById(R.id.lastAttemptTextView);
            editStepButton = (Button) itemLayout.findViewById(R.id.editStepButton);
            deleteStepButton = (Button) itemLayout.findViewById(R.id.deleteStepButton);
            stepNotesLayout = (LinearLayout) itemLayout.findViewById(R.id.stepNotesLayout);
            stepNotesEditText = (EditText) itemLayout.findViewById(R.id.stepNotesEditText);
            saveNotesButton = (Button) itemLayout.findViewById(R.id.saveNotesButton);
            scrollView = (ScrollView) itemLayout.findViewById(R.id.scrollView);

            // Shows a one-based position against the page count; pos 0 of 5 steps reads "1 / 5".
            stepNumber.setText((pos + 1) + " / " + views);
            // A tag unique to each position lets the save button find this page's notes field,
            // since the stepNotesEditText field may already point to another page.
            stepNotesEditText.setTag("stepNotesEditText"+pos);

            // The description always starts collapsed; the title tap listener below opens it.
            stepDescriptionTextView.setVisibility(View.GONE);

            // The progress section is shown only for trackable projects; the progress values are
            // still computed and set either way.
            if (thisProject.isTrackable())
            {
                progressLayout.setVisibility(View.VISIBLE);
            } else
            {
                progressLayout.setVisibility(View.GONE);
            }

            if(thisStep.getName() != null && thisStep.getName().trim().length() > 0)
            {
            }

            if(thisStep.getDescription() != null && thisStep.getDescription().trim().length() > 0)
            {
            }

            // The expander icon and tap listener exist only when there is a non-empty description.
            // Tapping flips the description and the icon to opposite visibilities, so the icon
            // shows only while the text is hidden.
            if(thisStep.getDescription() != null)
            {
                if(thisStep.getDescription().length() > 0)
                {
                    stepTitleTextViewExpanderImageView.setVisibility(View.VISIBLE);
                    stepDescriptionTextView.setText(thisStep.getDescription());

                    stepTitleLinearLayout.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // isShown is also false if an ancestor is hidden, so in that case a
                            // tap always expands.
                            if(stepDescriptionTextView.isShown())
                            {
                                stepDescriptionTextView.setVisibility(View.GONE);
                                stepTitleTextViewExpanderImageView.setVisibility(View.VISIBLE);

                            }
                            else
                            {
                                stepDescriptionTextView.setVisibility(View.VISIBLE);
                                stepTitleTextViewExpanderImageView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                else
                {
                    stepTitleTextViewExpanderImageView.setVisibility(View.GONE);
                }
            }
            else
            {
                stepTitleTextViewExpanderImageView.setVisibility(View.GONE);
            }

            // The editing flag lives on the shared Step object, so it survives the restart that
            // the long press triggers and decides the mode of the rebuilt page.
            if(thisStep.isEditing())
            {
                stepNotesEditText.setFocusable(true);
                stepNotesEditText.setFocusableInTouchMode(true);
                saveNotesButton.setVisibility(View.VISIBLE);
                stepNotesEditText.setHint("");
                stepNotesEditText.requestFocus();
            }
            else
            {
                stepNotesEditText.setFocusable(false);
                stepNotesEditText.setFocusableInTouchMode(false);
                saveNotesButton.setVisibility(View.GONE);
                // Edit mode is entered by setting the flag and relaunching this activity on the
                // same page, not by changing the current views in place.
                stepNotesLayout.setOnLongClickListener(new View.OnLongClickListener()
                {
                    public boolean onLongClick(View v)
                    {
                        thisStep.setEditing(true);
                        //restart the activity to show the notes in edit mode
                        Intent intent = getIntent();
                        intent.putExtra("goto_position", pos);
                        startActivity(intent);
                        finish();

                        return true;
                    }
                });

                // The same long-press action on the notes field itself, which is not focusable in
                // this mode.
                stepNotesEditText.setOnLongClickListener(new View.OnLongClickListener()
                {
                    public boolean onLongClick(View v)
                    {
                        thisStep.setEditing(true);
                        //restart the activity to show the notes in edit mode
                        Intent intent = getIntent();
                        intent.putExtra("goto_position", pos);
                        startActivity(intent);
                        finish();

                        return true;
                    }
                });
            }

            // Passes the step and its index to AddStepActivity; the edited step comes back through
            // the "step_extra" file handled in fakeOnActivityResult.
            editStepButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent(AwesomePagerActivity.this, AddStepActivity.class);
                    intent.putExtra("project_id_extra", thisProject.getId());
                    intent.putExtra("editing", true);
                    intent.putExtra("step_extra", thisStep);
                    intent.putExtra("step_position", pos);

                    // Must be set before startActivityForResult, because the onPause triggered by
                    // the launch reads it to set waitingForResults.
                    fakeRequestCode = EDIT_STEP_REQUEST;

                    startActivityForResult(intent, EDIT_STEP_REQUEST);
                }
            });

            // After confirmation, the step is removed from the shared list by equals and the
            // activity finishes instead of refreshing, since the page count is fixed.
            deleteStepButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AwesomePagerActivity.this);
                    builder.setTitle(R.string.delete_);
                    builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_step_);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            thisProject.getSteps().remove(thisStep);
                            finish();
                        }
                    });
                    builder.show();

                }
            });

            stepNotesLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {

                }
            });

            stepNotesEditText.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {

                }
            });

            // Saving stores the text on the step, leaves edit mode and remembers this page.
            // SaveListsTask then writes the lists and calls back onFinishSaveListsTask, which
            // relaunches the activity.
            saveNotesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Logs the tag of whichever page last assigned the shared field, which may
                    // differ from this page.
                    Log.d(TAG, "stepNotesEditText.getTag().toString()" + stepNotesEditText.getTag().toString());
                    String tag = "stepNotesEditText"+pos;

                    // Searches only inside this page's layout, so the right field is found even
                    // when the shared field points to a neighbouring page.
                    EditText stepNotesEditText2 = (EditText) itemLayout.findViewWithTag(tag);

                    String notesString = stepNotesEditText2.getText().toString();
                    thisStep.setNotes(notesString);
                    thisStep.setEditing(false);

                    gotoPosition = pos;

                    SaveListsTask saveListsTask = new SaveListsTask(mContext, getResources().getString( R.string.progress_dialog_saving_));
                    saveListsTask.execute();

                }
            });

            // A step with no project, routine or exercise keeps progress 0 and this default
            // last-attempt text.
            int progress = 0;
            String lastAttemptString = getResources().getString(R.string.based_on_your_last_attempt_) + "\n";

            // A linked project takes priority over a routine, and a routine over an exercise; only
            // the first non-null link is used.
            if(thisStep.getProject() != null)
            {
                Project project = (Project) thisStep.getProject();
                progress = project.getProgress();
                lastAttemptString = getResources().getString(R.string.progress_based_on_) + " " + project.getName();
                stepNameView.setText(project.getName());

                if(thisStep.getName() != null && thisStep.getName().trim().length() > 0)
                {
                    setsNRepsTextView.setText(thisStep.getName());
                    setsNRepsTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    setsNRepsTextView.setVisibility(View.GONE);
                }
            }
            else if(thisStep.getRoutine() != null)
            {
                Routine thisRoutine = (Routine) thisStep.getRoutine();

                progress = thisRoutine.getProgress();
                lastAttemptString = getResources().getString( R.string.progress_based_on_your_last_attempt)+ "\n" + getResources().getString(R.string.routine_) + " " + thisRoutine.getName() ;
                stepNameView.setText(thisRoutine.getName());

                if(thisStep.getName() != null && thisStep.getName().trim().length() > 0)
                {
                    setsNRepsTextView.setText(thisStep.getName());
                    setsNRepsTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    setsNRepsTextView.setVisibility(View.GONE);
                }

                Log.d(TAG, "thisRoutine.getDate(): " + thisRoutine.getDate());

                // The date is added only when the routine has a positive time, so a routine that
                // was never attempted shows no date.
                if(thisRoutine.getTimeInMillis() > 0)
                {
                    lastAttemptString += "\n" + thisRoutine.getDate();
                }
            }
            else if(thisStep.getExercise() != null)
            {
                Exercise exercise = (Exercise) thisStep.getExercise();

                stepNameView.setText(exercise.getName());

                // Adds the step's own name as a prefix when it has one, as in "Warm-up: " followed
                // by the requirements text.
                String requirements = getStepRequirements(thisStep);
                if(thisStep.getName() != null && thisStep.getName().trim().length() > 0)
                {
                    requirements = thisStep.getName() + ": " + requirements;
                }

                setsNRepsTextView.setText(requirements);
                setsNRepsTextView.setVisibility(View.VISIBLE);

                lastAttemptString += exercise.getName();

                int rliType = thisStep.getRliType();

                // 1: workout history, 2: triangle, 3: W, anything else: time history
                switch (rliType)
                {
                    case 1:
                        if(exercise.getHistory().isEmpty() == false)
                        {
                            // Sorts the exercise's history list in place with the date comparator,
                            // so get(0) is whichever workout that comparator puts first.
                            Collections.sort(exercise.getHistory(), Workout.WorkoutDateComparator);
                            Workout lastWorkout = (Workout)exercise.getHistory().get(0);
                            progress = lastWorkout.getProgress();
                            lastAttemptString += "  - " + lastWorkout.getLastAttemptString() + "\n" + lastWorkout.getDate();
                        }
                        else
                        {
                            lastAttemptString = getResources().getString( R.string.progress_based_on_your_last_attempt)+ "\n" + getResources().getString(R.string.exercise_) + " " + exercise.getName() ;
                        }
                        break;
                    case 2:
                        if(exercise.getTriangleHistory().isEmpty() == false)
                        {
                            // The triangle history is sorted in place the same way; its first item
                            // supplies the progress and the attempt text.
                            Collections.sort(exercise.getTriangleHistory(), PRHistoryItem.PRHistoryItemDateComparator);
                            PRHistoryItem pRTHistoryItem = (PRHistoryItem)exercise.getTriangleHistory().get(0);
                            //progress for this triangle
                            progress = pRTHistoryItem.getProgress();
                            lastAttemptString += "  - " + pRTHistoryItem.getLastAttemptString() + "\n" + pRTHistoryItem.getDate();
                        }
                        else
                        {
                            lastAttemptString = getResources().getString( R.string.progress_based_on_your_last_attempt)+ "\n" + getResources().getString(R.string.exercise_) + " " + exercise.getName() + " triangle";
                        }
                        break;
                    case 3:
                        if(exercise.getwHistory().isEmpty() == false)
                        {
                            // Same as the triangle case, using the W history list.
                            Collections.sort(exercise.getwHistory(), PRHistoryItem.PRHistoryItemDateComparator);
                            PRHistoryItem pRWHistoryItem = (PRHistoryItem)exercise.getwHistory().get(0);
                            progress = pRWHistoryItem.getProgress();
                            lastAttemptString += "  - " + pRWHistoryItem.getLastAttemptString() + "\n" + pRWHistoryItem.getDate();
                        }
                        else
                        {
                            lastAttemptString = getResources().getString( R.string.progress_based_on_your_last_attempt)+ "\n" + getResources().getString(R.string.exercise_) + " " + exercise.getName() + " W";
                        }
                        break;
                    default:
                        if(exercise.getTimeHistory().isEmpty() == false)
                        {
                            Collections.sort(exercise.getTimeHistory(), PRHistoryItem.PRHistoryItemDateComparator);
                            PRHistoryItem pRHistoryItem = (PRHistoryItem)exercise.getTimeHistory().get(0);

                            // Progress is the record as a percentage of the goal time. A record of
                            // 45000 ms against a goal of 60000 ms gives (45000 / 60000) * 100 =
                            // 75. A record above the goal gives more than 100, and a goal of 0
                            // yields Infinity, which the cast turns into Integer.MAX_VALUE.
                            progress = (int) (((double) pRHistoryItem.getRecord() / (double) exercise.getGoalTime()) * 100);
                            // Formats the exercise's last time, not the record, as mm:ss. For
                            // 125000 ms, 125000 / 60000 = 2 minutes and (125000 % 60000) / 1000 =
                            // 5 seconds, giving "02:05".
                            lastAttemptString += ":  " + String.format("%02d:%02d", (exercise.getLastTime() / 60000), ((exercise.getLastTime() % 60000) / 1000)) + "\n" + pRHistoryItem.getDate();
                        }
                        else
                        {
                            lastAttemptString = getResources().getString( R.string.progress_based_on_your_last_attempt)+ "\n" + getResources().getString(R.string.exercise_) + " " + exercise.getName() ;
                        }
                }
            }

            lastAttemptTextView.setText(lastAttemptString);

            int runningManProgress = 0;


            // Above 99 the step counts as complete: the running-man area is hidden and its weight
            // becomes 100. Between 10 and 99 the weight equals the progress. Below 10 it is held
            // at 10, so 4% still gives weights of 10 and 90.
            if(progress > 99)
            {
                runningManProgessLayout.setVisibility(View.GONE);
                tryStepButton.setText(R.string.you_have_completed_this_step_);
                runningManProgress = 100;
            }
            else if(progress >= 10)
            {
                runningManProgress = progress;
            }
            else
            {
                runningManProgress = 10;
            }

            // The bar gets the raw progress, while the layout weights below use the clamped
            // runningManProgress.
            progressBar.setMax(100);
            progressBar.setProgress(progress);

            percentageProgessTextView.setText(progress + "%");

            // A width of 0 with a weight splits the row in proportion to the weights, and the two
            // weights always add up to 100.
            LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, runningManProgress * 1.0f);
            LinearLayout.LayoutParams percentageProgressLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (100-runningManProgress) * 1.0f);

            runningManProgessLayout.setLayoutParams(progressLp);
            percentageProgessLayout.setLayoutParams(percentageProgressLp);

            // Empty notes leave the field's text and colour as the layout defines them.
            if(thisStep.getNotes() != null && thisStep.getNotes().length() > 0)
            {
                stepNotesEditText.setText(thisStep.getNotes());
                stepNotesEditText.setTextColor(getResources().getColor(R.color.list_item_text));
            }

            // Projects and routines are marked accessed and opened by id. Exercises open a screen
            // chosen by rliType, where type 1 and any unknown type share the same activity. The
            // position sent here comes back through the "step_position" preference.
            tryStepButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent intent = new Intent();

                    if( thisStep.getProject() != null)
                    {
                        Project project = (Project) thisStep.getProject();
                        project.accessed();

                        intent = new Intent(AwesomePagerActivity.this, ProjectActivity.class);
                        intent.putExtra("project_id_extra", project.getId());
                    }
                    else if( thisStep.getRoutine() != null)
                    {
                        Routine thisRoutine = (Routine) thisStep.getRoutine();
                        thisRoutine.accessed();

                        intent = new Intent(AwesomePagerActivity.this, RoutineActivity.class);
                        intent.putExtra("routine_id_extra", thisRoutine.getId());
                    }
                    else
                    {
                        //Show exercise using correct method

                        Exercise exercise = (Exercise) thisStep.getExercise();

                        int rliType = thisStep.getRliType();

                        switch (rliType)
                        {
                            case 1:
                                intent = new Intent(AwesomePagerActivity.this, NewOneMoreRepActivity.class);
                                intent.putExtra("exercise_from_activity_name", exercise);
                                break;
                            case 2:
                                intent = new Intent(AwesomePagerActivity.this, TriangleActivity.class);
                                intent.putExtra("exercise_from_activity_name", exercise);
                                intent.putExtra("pyramid_mode", Globals.TRIANGLE_ACTIVITY);
                                break;
                            case 3:
                                intent = new Intent(AwesomePagerActivity.this, TriangleActivity.class);
                                intent.putExtra("exercise_from_activity_name", exercise);
                                intent.putExtra("pyramid_mode", Globals.w_ACTIVITY);
                                break;
                            default:
                                intent = new Intent(AwesomePagerActivity.this, NewOneMoreRepActivity.class);
                                intent.putExtra("exercise_from_activity_name", exercise);
                        }
                    }

                    intent.putExtra("is_step", true);
                    intent.putExtra("step_position", pos);

                    // Set before launching for the same onPause reason as the edit button.
                    fakeRequestCode = TRY_STEP_REQUEST;

                    startActivityForResult(intent, TRY_STEP_REQUEST);
                }
            });

            // The inflated layout is both the child added to the pager and the page object that
            // isViewFromObject compares.
            container.addView(itemLayout, 0);

            return itemLayout;
        }

        /**
         * Builds the requirement line for a step, using the same priority order as
         * instantiateItem: a project or routine gives "Complete " plus its name, and an exercise
         * depends on rliType. A step with none of these gives an empty string.
         */
        private String getStepRequirements(Step step)
        {
            String returnString = "";

            if(step.getProject() != null)
            {
                Project project = (Project) step.getProject();
                returnString = "Complete " + step.getProject().getName();
            }
            else if (step.getRoutine() != null)
            {
                Routine routine = (Routine) step.getRoutine();
                returnString = "Complete " + step.getRoutine().getName();
            }
            else if( step.getExercise() != null)
            {
                Exercise exercise = (Exercise) step.getExercise();

                int rliType = step.getRliType();

                switch (rliType)
                {
                    case 2:
                        returnString = mContext.getString(R.string.be_able_to_complete_a_) + "T" + exercise.getProgrammedTriangle();
                        break;
                    case 3:
                        returnString = mContext.getString(R.string.be_able_to_complete_a_) + "W" + exercise.getProgrammedW();
                        break;
                    default:
                        returnString = getSetsandRepsText(exercise);
                }
            }

            return returnString;
        }

        /**
         * Chooses the requirement text in order: a timed goal, then one-more-rep mode, then
         * programmed sets with positive total reps, and otherwise the configure prompt.
         */
        private String getSetsandRepsText(Exercise exercise)
        {
            String returnString = "";

            if(exercise.isForTime() == true)
            {
                // Converts the goal from milliseconds to mm:ss; 90000 ms gives "01:30".
                String time = String.format("%02d:%02d", (exercise.getGoalTime() / 60000),
                        ((exercise.getGoalTime() % 60000) / 1000));
                returnString = mContext.getString(R.string.be_able_to_hold_for_) + time;
            }
            else if (exercise.isOnemorerepOn() == true)
            {
                int numSets = exercise.getPreferredNumberOfSets();
                // With more than one preferred set, the do, sets, of, max and reps strings are
                // joined around the set count; a count of 0 or 1 gives the one-all-out-set text
                // instead.
                if(numSets > 1)
                {
                    returnString = mContext.getString(R.string.do_) + numSets + mContext.getString(R.string._sets) +
                            mContext.getString(R.string.of) + mContext.getString(R.string.max_mins) + mContext.getString(R.string._reps);

                }
                else
                {
                    returnString = mContext.getString(R.string.do_one_all_out_set);
                }
            }
            else if(exercise.getProgrammed().getSets().size() > 0 && exercise.getProgrammed().totalReps() > 0)
            {
                // The first set's reps are the reference value; the loop stops at the first set
                // that differs from it.
                int Reps = exercise.getProgrammed().getSets().get(0).getReps();

                boolean sameRepsForAllSets = true;

                for(Set set : exercise.getProgrammed().getSets())
                {
                    if(set.getReps() != Reps)
                    {
                        sameRepsForAllSets = false;
                        break;
                    }
                }

                if(sameRepsForAllSets)
                {
                    int Sets = exercise.getProgrammed().getSets().size();

                    String Set_s = mContext.getString(R.string._set);
                    String repWord = mContext.getString(R.string._rep);
                    if(Sets > 1)
                    {
                        Set_s = mContext.getString(R.string._sets);
                    }

                    if(Reps > 1)
                    {
                        repWord = mContext.getString(R.string._reps);
                    }

                    // With equal reps across all sets, three sets of 5 reps give be_able_to_do_ +
                    // 3 + _sets + of + 5 + _reps. A single set of 1 rep uses the at-least wording,
                    // and a single set of more reps uses the in-a-row wording.
                    if(Sets > 1)
                    {
                        returnString = mContext.getString(R.string.be_able_to_do_) + Sets + Set_s + mContext.getString(R.string.of) +  Reps + repWord;
                    }
                    else
                    {
                        if(Reps == 1)
                        {
                            returnString = mContext.getString(R.string.be_able_to_do_at_least_) + Reps + repWord;
                        }
                        else
                        {
                            returnString = mContext.getString(R.string.be_able_to_do_) + Reps + repWord + mContext.getString(R.string._in_a_row);
                        }
                    }
                }
                else
                {
                    // With mixed reps, each set's string form is listed with " - " between them
                    // and a trailing space after the last one.
                    returnString = mContext.getString(R.string.be_able_to_do_) ;
                    for(int x = 0; x < exercise.getProgrammed().getSets().size(); x++)
                    {
                        if(x == exercise.getProgrammed().getSets().size() -1)
                        {
                            returnString += exercise.getProgrammed().getSets().get(x) + " ";
                        }
                        else
                        {
                            returnString += exercise.getProgrammed().getSets().get(x) + " - ";
                        }
                    }
                }
            }
            else
            {
                returnString = mContext.getString(R.string.configure_);
            }

            return returnString;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the LinearLayout that instantiateItem returned, so removing it undoes
            // that page's addView.
            container.removeView((LinearLayout)object);

        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so comparing by identity is enough.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation; pages are
            // rebuilt from the global lists.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container)
        {
        }
    }

}
