/*
 * Shows a single video tutorial screen. onCreate fills the title and description from intent
 * extras, then either hides the player (no video id) or starts YouTube player initialization; the
 * success callback keeps the player and cues the video. The activity also works with the Globals
 * singleton and a SharedPreferences flag. onSaveInstanceState stores the lists through Globals and
 * sets the flag, and a later onCreate with saved state reads that flag to choose between restoring
 * those lists and reloading them. onDestroy releases the player if one was received.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class TutorialViewActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener{

    private final static String TAG = "TutorialViewActivity";
    public final static String TITLE = "title";
    public final static String DESCRIPTION = "description";
    public final static String VIDEO_ID = "video_id";

    private YouTubePlayerView youtubeplayerview;
    private String videoID;
    private SharedPreferences activityResults;
    private SharedPreferences.Editor editor;
    private Context mContext;
    private YouTubePlayer mPlayer;
    private boolean playerInitialized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; requesting them after content
        // is set makes the framework throw.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tutorial_view);

        mContext = this;
        // Mode 0 is Context.MODE_PRIVATE. The editor is kept in a field so onCreate and
        // onSaveInstanceState write the same preferences file.
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", 0);
        editor = activityResults.edit();

        // A saved state only exists when the system recreates the activity, so a fresh launch
        // skips list restoration.
        if(savedInstanceState != null) {
            Log.d(TAG, "savedInstanceState != null");

            Globals globals = Globals.getInstance();

            // In here we are going to try to recreate the out stated activities if they were killed
            boolean isActivityKilled = activityResults.getBoolean("activity_that_was_killed", false);

            if (isActivityKilled) {
                Log.d(TAG, "This activity was killed");
                globals.getListsOutstate(this);
                // Resetting the flag stops a later recreation from restoring the same saved lists
                // again. commit writes to disk synchronously.
                editor.putBoolean("activity_that_was_killed", false);
                editor.commit();
            }
            else {
                Log.d(TAG, "Recreating backstack activity");
                globals.initializeAndLoadArrayLists(this);
            }
        }

        LinearLayout backImageViewContainer = findViewById(R.id.backImageViewContainer);
        TextView activityTitle = findViewById(R.id.appTitleBar);
        youtubeplayerview = findViewById(R.id.youtubeplayerview);
        TextView titleTextView = findViewById(R.id.titleTextView);
        TextView descriptionTextView = findViewById(R.id.descriptionTextView);
        Button askButton = findViewById(R.id.askButton);

        // Reset before initializeYouTubePlayer so that call takes the initialize branch rather
        // than cueing on a player that does not exist yet.
        playerInitialized = false;

        // Initialize the views
        activityTitle.setText(R.string.video_tutorial);
        titleTextView.setText(getIntent().getStringExtra(TITLE));
        descriptionTextView.setText(getIntent().getStringExtra(DESCRIPTION));

        // Grab the passed video id from the intent
        videoID = getIntent().getStringExtra(VIDEO_ID);

        // Without a VIDEO_ID extra the player is never initialized, so mPlayer stays null and
        // onDestroy skips release.
        if (videoID == null) {
            youtubeplayerview.setVisibility(View.GONE);
        }
        else {
            initializeYouTubePlayer();
        }

        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Globals globals = Globals.getInstance();
                // composeEmail takes an array of recipients; here it holds one address from
                // resources.
                String TO[] = {getString(R.string.email_hello_at_zalbelor)};
                String subject = getString(R.string.ask_a_quesition);
                String message = getString(R.string.ask_a_question_body);
                globals.composeEmail(TO, subject, message, mContext);
            }
        });

        // Configure the ability to press the backImageViewContainer
        backImageViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {

        Log.d(TAG, "Entered onInitializationSuccess");

        // Kept so onDestroy can release the player.
        mPlayer = youTubePlayer;

        // When wasRestored is true the player has restored its own state, and cueing again would
        // reset it. cueVideo loads the video without starting playback.
        if(!wasRestored) {
            youTubePlayer.cueVideo(videoID);
        }

        playerInitialized = true;
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

    }

    private void initializeYouTubePlayer() {
        if (!playerInitialized) {
            try {
                // Initialization is asynchronous and reports back through this activity's
                // OnInitializedListener callbacks. Only exceptions thrown synchronously here reach
                // the catch, which shows a toast instead of crashing.
                youtubeplayerview.initialize(getString(R.string.youtube_api_key), this);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Error loading video", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Cueing requires a player object delivered by onInitializationSuccess.
            if (mPlayer != null) {
                try {
                    mPlayer.cueVideo(videoID);
                    mPlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error loading video", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's resources once the activity goes away.
        if (mPlayer != null)
            mPlayer.release();
    }

    /*
     * Saves the lists and marks this activity as killed so they can be restored when it is recreated
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Log.d(TAG, "Entered onSaveInstanceState");
        Globals globals = Globals.getInstance();
        // The flag is committed synchronously before super so it is on disk even if the process is
        // killed right after saving.
        globals.putListsOutstate(this);
        editor.putBoolean("activity_that_was_killed", true);
        editor.commit();
        super.onSaveInstanceState(bundle);
    }

}
