/*
 * Shows the detail page for one exercise, routine or project: its title, its description or a
 * placeholder when there is none, and an optional YouTube video that the user can expand and
 * collapse. onCreate picks which of the three to show from the intent's "mode" extra, looks it up
 * by id in the Globals lists, and fills the views through the matching load method. The video
 * panel's click listener and onRestoreInstanceState both go through initializeYouTubePlayer, which
 * starts the player once and afterwards only cues the video again. Results for a calling routine
 * preview, and a flag that marks this activity as the one whose state was saved, go through the
 * "ActivtyResultsPrefsFile" shared preferences, which onResume wipes each time.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Extends YouTubeBaseActivity because the YouTubePlayerView in the layout must live in such an
 * activity, and acts as its own OnInitializedListener.
 */
public class ProjectPageActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener{

    private static final String TAG = "ProjectPageActivity";

    /**
     * Only one of these three is set in onCreate, chosen by the "mode" extra; the other two stay
     * null.
     */
    private Exercise thisExercise;
    private Routine thisRoutine;
    private Project thisProject;

    private TextView appTitleBar, descriptionTextView, playVideoTextView;
    private LinearLayout videoLayout, playVideoLayout, youTubeViewLayout, backImageViewContainer,
            previewNavigationLayout;
    private ImageView previewPreviousImageView, previewNextImageView, expanderImageView;
    private YouTubePlayerView youtubeplayerview;
    /**
     * Set on the first successful player initialization and used afterwards to cue videos directly
     * without initializing again.
     */
    private YouTubePlayer mPlayer;

    /**
     * False until onInitializationSuccess runs; hiding the video sets it back to false so the next
     * expand initializes a new player.
     */
    private boolean playerInitialized;
    private String videoID;
    /**
     * Start position handed to cueVideo, which the YouTube player API reads in milliseconds.
     */
    private int startPlaybackAt = 0;
    /**
     * Bundle key that records whether the video panel was open when the state was saved.
     */
    private static final String WATCHING_VIDEO = "watching_video";

    private SharedPreferences settings, activityResults;
    private SharedPreferences.Editor settingsEditor, resultsEditor;

    /**
     * 66 is both the starting value and the value fakeOnActivityResult resets to, so in this class
     * any other value means a result is still pending.
     */
    private int fakeRequestCode = 66;
    private boolean waitingForResults = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Entered onCreate");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android does not accept window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_project_page);
        settings = getSharedPreferences("settingsPrefs", MODE_PRIVATE);
        settingsEditor = settings.edit();
        // Holds values handed between activities in place of real activity results, plus the
        // "activity_that_was_killed" flag written in onSaveInstanceState.
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile",
                MODE_PRIVATE);
        Log.d(TAG, "activityResults initialized");
        resultsEditor = activityResults.edit();
        Log.d(TAG, "editor initialized");


        // A non-null bundle means the activity is being recreated, so the global lists may have to
        // be brought back before the lookups below use them.
        if(savedInstanceState != null){
            Log.d(TAG, "savedInstanceState != null");

            Globals g = Globals.getInstance();

            // The flag is true only when onSaveInstanceState ran and no onResume has cleared the
            // results file since, which marks this as the activity whose state was saved.
            if(activityResults.getBoolean("activity_that_was_killed", false)) {
                Log.d(TAG, "This is the activity that was killed");

                // Reads the lists back through getListsOutstate, the counterpart of the
                // putListsOutstate call in onSaveInstanceState, then clears the flag so another
                // recreated activity takes the other branch.
                g.getListsOutstate(this);
                resultsEditor.putBoolean("activity_that_was_killed", false);
                resultsEditor.commit();
            }
            else{
                Log.d(TAG, "Recreating backstack activity");
                // Any other recreated activity loads the lists afresh instead of reading the saved
                // copy.
                g.initializeAndLoadArrayLists(this);
            }
        }

        appTitleBar = (TextView) findViewById(R.id.appTitleBar);
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
        playVideoLayout = (LinearLayout) findViewById(R.id.playVideoLayout);
        expanderImageView = (ImageView) findViewById(R.id.expanderImageView);
        youTubeViewLayout = (LinearLayout) findViewById(R.id.youTubeViewLayout);
        youtubeplayerview = (YouTubePlayerView) findViewById(R.id.youtubeplayerview);
        playVideoTextView = (TextView) findViewById(R.id.playVideoTextView);
        backImageViewContainer = (LinearLayout) findViewById(R.id.backImageViewContainer);
        previewNavigationLayout = (LinearLayout) findViewById(R.id.previewNavigationLayout);
        previewPreviousImageView = (ImageView) findViewById(R.id.previewPreviousImageView);
        previewNextImageView = (ImageView) findViewById(R.id.previewNextImageView);
        Log.d(TAG, "View initialized");

        setupYouTubeViewAndHideButton();
        playerInitialized = false;

        // Makes the custom back arrow behave like the system back key.
        backImageViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // In a routine preview, the arrows end this page and tell the caller which way to move:
        // "preview_next" true for next, false for previous, both with RESULT_OK.
        if(getIntent().getBooleanExtra("routine_preview", false)){
            previewNavigationLayout.setVisibility(View.VISIBLE);
            previewNextImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The direction and result code are committed to shared preferences before
                    // finish, so the caller can read them even where the Intent result does not
                    // reach it.
                    resultsEditor.putBoolean("preview_next", true);
                    resultsEditor.putInt("fake_result_code", RESULT_OK);
                    resultsEditor.commit();
                    setResult(RESULT_OK);
                    finish();
                }
            });

            if(!getIntent().getBooleanExtra("first_exercise", false)) {
                previewPreviousImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resultsEditor.putBoolean("preview_next", false);
                        resultsEditor.putInt("fake_result_code", RESULT_OK);
                        resultsEditor.commit();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
            else{
                // On the first exercise there is nothing before it, so the previous arrow gets a
                // listener that does nothing.
                previewPreviousImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
        }

        // Mode 1 is an exercise, 2 a routine and 3 a project; the default 5 matches no branch, so
        // no item is looked up and no view is filled.
        int mode = getIntent().getIntExtra("mode", 5);



        if(mode == 1){
            // Linear search by id; if no item matches, thisExercise stays null. A missing extra
            // gives id 0.
            int id = getIntent().getIntExtra("exercise_id_extra", 0);

            Log.d(TAG, "Get the exercise..." + id);

            for(Exercise e: Globals.getInstance().getExercisesArrayList()){
                if(e.getId() == id){
                    thisExercise = e;
                    Log.d(TAG, "exercise found");
                    break;
                }
            }

            loadExerciseInfo();
        }
        else if(mode == 2){
            int id = getIntent().getIntExtra("routine_id_extra", 0);

            for(Routine r: Globals.getInstance().getRoutinesArrayList()){
                if(r.getId() == id){
                    thisRoutine = r;

                    Log.d(TAG, "routine found");

                    break;
                }
            }

            loadRoutineInfo();
        }
        else if(mode == 3){
            int id = getIntent().getIntExtra("project_id_extra", 0);

            for(Project p: Globals.getInstance().getProjectsArrayList()){
                if(p.getId() == id){
                    thisProject = p;
                    Log.d(TAG, "project found");

                    break;
                }
            }

            loadProjectInfo();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "Entered onActivityResult");

        // The real result is passed through the shared preferences
        int result = activityResults.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);

        if(waitingForResults)
            fakeOnActivityResult(fakeRequestCode, result, null);
    }

    /**
     * Ends the wait for a pending result by putting the request code back to 66 and clearing
     * waitingForResults; the result values themselves are not used here.
     */
    protected void fakeOnActivityResult(int requestCode, int resultCode,
                                        Intent data){

        Log.d(TAG, "Entered fakeOnActivityResult");

        fakeRequestCode = 66;

        Log.d(TAG, "fakeRequestCode was reset");

        waitingForResults = false;

        Log.d(TAG, "waitingForResults set to false");


    }

    private void loadProjectInfo(){
        Log.d(TAG, "Entered loadProjectInfo");
        Log.d(TAG, "thisProject.getName(): " + thisProject.getName());

        // Records that the user has opened a project page at least once; the flag is written only
        // the first time.
        if(!settings.getBoolean("seen_project_description", false)){
            settingsEditor.putBoolean("seen_project_description", true);
            settingsEditor.commit();
        }

        appTitleBar.setText(thisProject.getName());
        // Every optional section is hidden first, so the checks below only have to show what
        // applies.
        descriptionTextView.setVisibility(View.GONE);
        playVideoLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        youTubeViewLayout.setVisibility(View.GONE);
        expanderImageView.setImageResource(R.drawable.arrow_expand_80005b7a_24);

        // Example: description "" and videoID null skips this branch, then the empty-string check
        // below shows the placeholder. Description null with a videoID shows no text, only the
        // video row. A non-empty description always shows.
        if (thisProject.getDescription() == null && thisProject.getVideoID() == null){
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(R.string.no_video_or_description);
        }
        else{

            if(thisProject.getDescription()!= null) {
                if (thisProject.getDescription().length() > 0) {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    descriptionTextView.setText(thisProject.getDescription());
                }
                else {
                    if (thisProject.getVideoID() == null) {
                        descriptionTextView.setVisibility(View.VISIBLE);
                        descriptionTextView.setText(R.string.no_video_or_description);
                    }
                }
            }
        }

        // Any non-null videoID shows the collapsed "watch video" row; the player itself is started
        // only when the row is tapped.
        if(thisProject.getVideoID() != null){
            videoID = thisProject.getVideoID();
            startPlaybackAt = thisProject.getStartPlaybackAt();
            playVideoLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
            playVideoTextView.setGravity(Gravity.CENTER_VERTICAL);
            playVideoTextView.setText(R.string.watch_video);
        }
    }

    /**
     * Same layout rules as loadProjectInfo, applied to thisRoutine and its
     * "seen_routine_description" flag.
     */
    private void loadRoutineInfo(){
        Log.d(TAG, "Entered loadRoutineInfo");

        if(!settings.getBoolean("seen_routine_description", false)){
            settingsEditor.putBoolean("seen_routine_description", true);
            settingsEditor.commit();
        }
        settingsEditor.commit();

        appTitleBar.setText(thisRoutine.getName());
        descriptionTextView.setVisibility(View.GONE);
        playVideoLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        youTubeViewLayout.setVisibility(View.GONE);
        expanderImageView.setImageResource(R.drawable.arrow_expand_80005b7a_24);

        if (thisRoutine.getDescription() == null && thisRoutine.getVideoID() == null){
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(R.string.no_video_or_description);
        }
        else{

            if(thisRoutine.getDescription() != null) {
                if (thisRoutine.getDescription().length() > 0) {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    descriptionTextView.setText(thisRoutine.getDescription());
                }
                else {
                    if (thisRoutine.getVideoID() == null) {
                        descriptionTextView.setVisibility(View.VISIBLE);
                        descriptionTextView.setText(R.string.no_video_or_description);
                    }
                }
            }
        }

        if(thisRoutine.getVideoID() != null){
            videoID = thisRoutine.getVideoID();
            startPlaybackAt = thisRoutine.getStartPlaybackAt();
            playVideoLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
            playVideoTextView.setGravity(Gravity.CENTER_VERTICAL);
            playVideoTextView.setText(R.string.watch_video);
        }
    }

    /**
     * Same layout rules as loadProjectInfo, applied to thisExercise and its
     * "seen_exercise_description" flag.
     */
    private void loadExerciseInfo(){
        Log.d(TAG, "Entered loadExerciseInfo");
        Log.d(TAG, "thisExercise.getName(): " + thisExercise.getName());

        if(!settings.getBoolean("seen_exercise_description", false)){
            settingsEditor.putBoolean("seen_exercise_description", true);
            settingsEditor.commit();
        }

        appTitleBar.setText(thisExercise.getName());
        descriptionTextView.setVisibility(View.GONE);
        playVideoLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        youTubeViewLayout.setVisibility(View.GONE);
        expanderImageView.setImageResource(R.drawable.arrow_expand_80005b7a_24);

        if (thisExercise.getDescription() == null && thisExercise.getVideoID() == null){
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(R.string.no_video_or_description);
        }
        else{

            if(thisExercise.getDescription()!= null) {
                if (thisExercise.getDescription().length() > 0) {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    descriptionTextView.setText(thisExercise.getDescription());
                }
                else {
                    if (thisExercise.getVideoID() == null) {
                        descriptionTextView.setVisibility(View.VISIBLE);
                        descriptionTextView.setText(R.string.no_video_or_description);
                    }
                }
            }
        }

        if(thisExercise.getVideoID() != null){
            videoID = thisExercise.getVideoID();
            startPlaybackAt = thisExercise.getStartPlaybackAt();
            playVideoLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
            playVideoTextView.setGravity(Gravity.CENTER_VERTICAL);
            playVideoTextView.setText(R.string.watch_video);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, final boolean wasRestored) {
        Log.d(TAG, "Entered onInitializationSuccess");

        this.mPlayer = player;

        // A restored player already carries its own video and position, so the video is cued only
        // on a fresh start.
        if (!wasRestored) {
            player.cueVideo(videoID, startPlaybackAt);
        }
        playerInitialized = true;
    }

    /**
     * Failure is not reported to the user; playerInitialized stays false, so the next expand tries
     * to initialize again.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {

    }

    /**
     * The first call starts asynchronous initialization with the API key, and
     * onInitializationSuccess then cues the video; later calls reuse mPlayer to cue it again and
     * let the player rotate the screen in full screen.
     */
    private void initializeYouTubePlayer(){
        if (!playerInitialized) {
            try {
                youtubeplayerview.initialize(getString(R.string.youtube_api_key), this);
            }
            catch(Exception e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        "Error loading video", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            if(mPlayer != null) {
                try {
                    mPlayer.cueVideo(videoID, startPlaybackAt);
                    mPlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
                }
                catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Error loading video", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sets up the video row as a toggle: the first tap opens the player panel and loads the video,
     * the next tap closes the panel and releases the player.
     */
    private void setupYouTubeViewAndHideButton(){

        playVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(youTubeViewLayout.getVisibility() == View.GONE) {
                    youTubeViewLayout.setVisibility(View.VISIBLE);
                    expanderImageView.setImageResource(R.drawable.arrow_minimize_80005b7a_24);
                    playVideoTextView.setGravity(Gravity.BOTTOM);
                    playVideoTextView.setText(R.string.hide_video);

                    Log.d(TAG, "videoID: *" + videoID + "*");

                    // An empty ID shows an "Invalid URL" toast instead of starting the player,
                    // while the panel still stays open.
                    if(videoID.length() > 0) {
                        initializeYouTubePlayer();
                    }
                    else{
                        Toast.makeText(getApplicationContext(),
                                "Invalid URL", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    youTubeViewLayout.setVisibility(View.GONE);
                    expanderImageView.setImageResource(R.drawable.arrow_expand_80005b7a_24);
                    playVideoTextView.setGravity(Gravity.CENTER_VERTICAL);
                    playVideoTextView.setText(R.string.watch_video);

                    // Released players cannot be reused, so playerInitialized is cleared to force
                    // a new initialize on the next expand.
                    if(mPlayer != null)
                        mPlayer.release();

                    playerInitialized = false;
                }
            }

        });
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "Entered onStart");

        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Entered onResume");

        // Clears every key in the results file, including "activity_that_was_killed",
        // "preview_next" and "fake_result_code", so stale values never reach the next page shown.
        resultsEditor.clear();
        resultsEditor.commit();

        Log.d(TAG, "results sharedPreferences was reset");

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Entered onPause");

        // Captured here so that a pending request is still known when onActivityResult runs after
        // the next page closes.
        waitingForResults = fakeRequestCode != 66;

        int result = activityResults.getInt("fake_result_code", 66);

        Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
        Log.d(TAG, "result: " + result);
        Log.d(TAG, "waitingForResutls: " + waitingForResults);

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "Entered onStop");

        super.onStop();

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Entered onDestroy");

        // Releases the player's resources together with the activity.
        if(mPlayer != null)
            mPlayer.release();

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "Entered onRestart");

        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "Entered onSaveInstanceState");

        Globals.getInstance().putListsOutstate(this);
        // isShown is true only when the panel and all its parents are visible.
        savedInstanceState.putBoolean(WATCHING_VIDEO, youTubeViewLayout.isShown());
        savedInstanceState.putInt("fake_request_code", fakeRequestCode);
        resultsEditor.putBoolean("activity_that_was_killed", true);
        resultsEditor.commit();

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "Entered onRestoreInstanceState");

        boolean watchingVideo = savedInstanceState.getBoolean(WATCHING_VIDEO);

        if(watchingVideo){
            youTubeViewLayout.setVisibility(View.VISIBLE);
            expanderImageView.setImageResource(R.drawable.arrow_minimize_80005b7a_24);
            playVideoTextView.setGravity(Gravity.BOTTOM);
            playVideoTextView.setText(R.string.hide_video);

            Log.d(TAG, "videoID: *" + videoID + "*");

            if(videoID.length() > 0) {
                initializeYouTubePlayer();
            }
            else{
                Toast.makeText(getApplicationContext(),
                        "Invalid URL", Toast.LENGTH_SHORT).show();
            }
        }

        // The restored code decides whether a result is still awaited; a code other than 66 is
        // handled at once with whatever result the preferences hold.
        fakeRequestCode = savedInstanceState.getInt("fake_request_code");
        waitingForResults = (fakeRequestCode != 66);

        if(waitingForResults) {

            Log.d(TAG, "waiting for results");

            int result = activityResults.getInt("fake_result_code", 66);

            Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
            Log.d(TAG, "result: " + result);

            fakeOnActivityResult(fakeRequestCode,
                    result, null);
        }
        else{

            Log.d(TAG, "not waiting for results");

            int result = activityResults.getInt("fake_result_code", 66);

            Log.d(TAG, "fakeRequestCode: " + fakeRequestCode);
            Log.d(TAG, "result: " + result);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

}
