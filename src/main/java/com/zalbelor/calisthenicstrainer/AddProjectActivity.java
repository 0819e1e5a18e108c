/*
 * Drives one screen that creates, edits or uploads a single exercise, routine or project. The
 * integer "mode" extra (1, 2 or 3) picks the type, and the EDITING and UPLOADING extras pick the
 * action. onCreate wires the views; when uploading with no stored user id it shows a password or
 * Facebook login form instead of the editor, and a successful login relaunches the same intent
 * through restart(). The accept listener for the mode validates the form, writes the item into the
 * shared lists held by Globals and starts SaveListsTask, whose onFinishSaveListsTask callback
 * either finishes, opens the new item or asks to upload it through UploadItem. An optional YouTube
 * video is attached by parsing a URL into a video id, cueing it in the embedded player and
 * fetching a thumbnail that is saved as an image file on accept. On recreation,
 * onSaveInstanceState and onCreate hand the lists over through Globals and an
 * "activity_that_was_killed" flag in ActivtyResultsPrefsFile.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends YouTubeBaseActivity so the YouTubePlayerView in the layout can be initialized. As the
 * player's OnInitializedListener it receives the player in onInitializationSuccess. As
 * SaveListsTaskListener it receives onFinishSaveListsTask once the SaveListsTask started by an
 * accept listener completes.
 */
public class AddProjectActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, SaveListsTask.SaveListsTaskListener {
    
    private Context mContext;
    private SharedPreferences settings;
    private SharedPreferences loginPrefs;
    /**
     * Editor for settingsPrefs, used only to bump the auto_index_exercise, auto_index_routine and
     * auto_index_project counters; each bump is committed at once.
     */
    private SharedPreferences.Editor settingsEditor;
    private SharedPreferences activityResults;
    /**
     * Editor for ActivtyResultsPrefsFile. The accept listeners stage fake_result_code and the new
     * item's id extra here without committing, and onPause commits them. onSaveInstanceState and
     * onCreate use the same editor for the activity_that_was_killed flag and commit it
     * immediately.
     */
    private SharedPreferences.Editor editor;
    private LoginButton fbLoginButton;
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> mCallback;
    /**
     * True when the EDITING extra asks to change an existing item, looked up by id in the lists
     * held by Globals, instead of creating a new one; it also turns on the creator-ownership check
     * in onCreate.
     */
    private boolean mEditing;
    /**
     * From the UPLOADING extra. It requires a stored user id before the form is shown, and after
     * saving it makes onFinishSaveListsTask open the upload confirmation instead of finishing.
     */
    private boolean mUploading;
    private Toast mToast;
    /**
     * Shared by UploadItem, AttemptLogin and AttemptFBLogin to send their POST requests and get
     * the JSON reply.
     */
    JSONParser jsonParser = new JSONParser();
    /**
     * Progress dialog shared by all four AsyncTasks: each task creates a new dialog here in
     * onPreExecute and dismisses whatever dialog the field holds in onPostExecute.
     */
    private ProgressDialog pDialog;
    private static final String TAG ="AddProjectActivity";
    /**
     * Keys read from server JSON replies; TAG_USER_ID and TAG_NAME are also the keys under which
     * UserLoginPrefsFile stores the logged-in user.
     */
    private static final String TAG_SUCCESS ="success";
    private static final String TAG_NAME="name";
    private static final String TAG_USER_ID = "user_id";
    private static final String TAG_NETWORK_ITEM_ID="network_item_id";
    private static final String TAG_ITEM_VERSION="item_version";

    private static final String VIDEO_ID="video_id";

    private LinearLayout actionBarLayout;
    private ImageView acceptImageView;
    private LinearLayout acceptImageViewContainer;
    private TextView appTitleBar;
    private LinearLayout uploadingIntroductionLayout;
    private Button networkTeaserButton;
    private Button registerButton;
    private TextView loggenInAsTextView;
    private TextView uploadInstructionsTextView;
    private TextView logoutTextView;
    private LinearLayout loginLayout;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private ImageView passwordVisibilityImageView;
    private Button loginButton;
    private TextView forgotPasswordTextView;
    private TextView neverGotTheLinkTextView;
    private LinearLayout editLayout;
    /**
     * Request code for the Register activity. onActivityResult restarts the screen on it for any
     * result code and hands every other request code to the Facebook CallbackManager.
     */
    private static final int REGISTER_REQUEST = 1;
    /**
     * Intent extra keys read by onCreate. CREATED_BY_USER_ID and CREATED_BY_USER_NAME identify an
     * edited item's creator, so the form can be refused to any other logged-in user.
     */
    public static final String UPLOADING = "uploading";
    public static final String EDITING = "editing";
    public static final String CREATING_FROM_MANAGER = "creating_from_manager";
    public static final String CREATED_BY_USER_NAME = "created_by_user_name";
    public static final String CREATED_BY_USER_ID = "created_by_user_id";
    /**
     * Currently highlighted difficulty, 1 to 3, set only by selectLevel; it starts at 2 from
     * onCreate and is copied into the item on accept.
     */
    private int mLevel;
    /**
     * Currently highlighted body focus, 1 to 4, set only by selectFocus; it starts at 2 from
     * onCreate and is copied into the item on accept.
     */
    private int mFocus;

    private LinearLayout typeOfExerciseLayout;
    private RadioGroup typeOfExerciseRadioGroup;
    private LinearLayout routineDurationLayout;
    private EditText hrEditText;
    private EditText minEditText;
    private LinearLayout typeOfRoutineLayout;
    private RadioGroup typeOfRoutineRadioGroup;

    private EditText nameEditText;
    private EditText descriptionEditText;

    private boolean passwordVisible = false;

    private LinearLayout addYouTubeAcceptImageView;
    private EditText youtubeURLEditText;
    private ImageView cancelYouTubeImageView;

    /**
     * Video id of the attached video. It comes from getYoutubeVideoId (11 characters or an empty
     * string) or from the edited item, and is saved and restored across recreation under VIDEO_ID.
     */
    private String mVideoId;
    /**
     * Set to true only in onInitializationSuccess. While false, initializeYouTubePlayer
     * initializes the view instead of cueing on mPlayer. The cancel button clears it because it
     * releases the player.
     */
    private boolean playerInitialized;
    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads for the
     * attached-video state.
     */
    private static final String BOOL_ADD_VIDEO_STATE ="bool_add_video_state";
    /**
     * True while a video is attached; addVideo(boolean) keeps it in step with the visible
     * controls. On accept it decides whether mVideoId is stored or the item's video id and image
     * file name are cleared.
     */
    private boolean addVideo;
    private YouTubePlayer mPlayer;
    private YouTubePlayerView youtubeplayerview;
    private LinearLayout youtubeplayerLayout;
    private LinearLayout youtubeStartAtLayout;
    private EditText youtubeHrEditText;
    private EditText youtubeMinEditText;
    private EditText youtubeSecEditText;
    /**
     * Offset in milliseconds passed to cueVideo. It is loaded from the edited item and is
     * otherwise 0; the start-at fields read on accept are parsed separately and do not change it.
     */
    private int startPlaybackAt = 0;

    private LinearLayout projectStepPrefixLayout;
    private EditText projectStepPrefixEditText;

    private View beginnerTop;
    private View intermediateTop;
    private View advancedTop;
    private View beginnerBottom;
    private View intermediateBottom;
    private View advancedBottom;
    private TextView beginnerTextView;
    private TextView intermediateTextView;
    private TextView advancedTextView;

    private View fullBodyTop;
    private View upperBodyTop;
    private View lowerBodyTop;
    private View coreTop;
    private View fullBodyBottom;
    private View upperBodyBottom;
    private View lowerBodyBottom;
    private View coreBottom;

    private TextView fullbodyTextView;
    private TextView upperBodyTextView;
    private TextView lowerBodyTextView;
    private TextView coreTextView;

    /**
     * Localized labels for the current mode, used in the title, upload prompts and progress
     * message; they stay empty when mode is not 1, 2 or 3.
     */
    private String typeString = "";
    private String typePluralString = "";
    private String thisTypeString = "";

    private Exercise thisExercise;
    private Routine thisRoutine;
    /**
     * Duration in milliseconds of a routine being created, copied from the validated duration just
     * before the Routine constructor runs.
     */
    private long routineDuration;

    private Project thisProject;

    /**
     * Thumbnail fetched by GetThumbnailBitmap for the latest accepted URL. When it is non-null on
     * accept, it is written to internal storage and its file name is stored on the item. The
     * cancel button sets it back to null.
     */
    private Bitmap mThumbnailBitmap;
    /**
     * Image file of the current item, recorded when the video is cancelled. It is deleted only in
     * the edit branch of an accept listener, so leaving without saving keeps the file.
     */
    private String fileToDelete;

    /**
     * Builds the whole screen in one pass: restore shared lists if recreated, bind views, resolve
     * the mode labels, then either show the login form and return early or show the editor,
     * loading the edited item when there is one. Level and focus selectors are wired at the very
     * end, so both early returns skip them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, and the Facebook SDK is
        // initialized here, before the layout holding the LoginButton is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_add_project);
        mContext = this;
        settings = getSharedPreferences("settingsPrefs", MODE_PRIVATE);
        settingsEditor = settings.edit();
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", MODE_PRIVATE);
        editor = activityResults.edit();
        loginPrefs = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);
        mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

        // On recreation the lists in Globals are rebuilt first. The activity_that_was_killed flag,
        // committed by onSaveInstanceState, selects Globals.getListsOutstate and is cleared right
        // away; without the flag, Globals.initializeAndLoadArrayLists is used instead.
        if (savedInstanceState != null ){
            Log.d(TAG, "savedInstanceState != null");

            Globals globals = Globals.getInstance();
            if (activityResults.getBoolean("activity_that_was_killed", false)){
                Log.d(TAG, "This activity was killed");

                globals.getListsOutstate(this);
                editor.putBoolean("activity_that_was_killed", false);
                editor.commit();
            }
            else{
                Log.d(TAG, "Recreating backstack activity");
                globals.initializeAndLoadArrayLists(this);
            }
        }

        // Created before setupFacebookLogin registers the button callback on it; onActivityResult
        // forwards non-register results to it.
        callbackManager = CallbackManager.Factory.create();



        actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);
        appTitleBar = (TextView) findViewById(R.id.appTitleBar);
        uploadingIntroductionLayout = (LinearLayout) findViewById(R.id.uploadingIntroductionLayout);
        networkTeaserButton = (Button) findViewById(R.id.networkTeaserButton);
        loggenInAsTextView = (TextView) findViewById(R.id.loggenInAsTextView);
        uploadInstructionsTextView = (TextView) findViewById(R.id.uploadInstructionsTextView);
        logoutTextView = (TextView) findViewById(R.id.logoutTextView);
        loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordVisibilityImageView = (ImageView) findViewById(R.id.passwordVisibilityImageView);
        loginButton = (Button) findViewById(R.id.loginButton);
        registerButton = (Button) findViewById(R.id.registerButton);
        forgotPasswordTextView = (TextView) findViewById(R.id.forgotPasswordTextView);
        neverGotTheLinkTextView = (TextView) findViewById(R.id.neverGotTheLinkTextView);
        editLayout = (LinearLayout) findViewById(R.id.editLayout);
        typeOfExerciseLayout = (LinearLayout) findViewById(R.id.typeOfExerciseLayout);
        typeOfExerciseRadioGroup = (RadioGroup) findViewById(R.id.typeOfExerciseRadioGroup);
        routineDurationLayout = (LinearLayout)findViewById(R.id.routineDurationLayout);
        typeOfRoutineLayout = (LinearLayout)findViewById(R.id.typeOfRoutineLayout);
        typeOfRoutineRadioGroup = (RadioGroup) findViewById(R.id.typeOfRoutineRadioGroup);
        hrEditText = (EditText)findViewById(R.id.hrEditText);
        minEditText = (EditText)findViewById(R.id.minEditText);
        nameEditText = (EditText) findViewById(R.id.projectName);
        descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        acceptImageViewContainer = (LinearLayout) findViewById(R.id.acceptImageViewContainer);
        acceptImageView = (ImageView) findViewById(R.id.acceptImageView);
        youtubeplayerview = (YouTubePlayerView) findViewById(R.id.youtubeplayerview);
        youtubeURLEditText = (EditText) findViewById(R.id.youtubeURLEditText);
        addYouTubeAcceptImageView = (LinearLayout) findViewById(R.id.addYouTubeAcceptImageView);
        cancelYouTubeImageView = (ImageView) findViewById(R.id.cancelYouTubeImageView);
        youtubeplayerLayout = (LinearLayout) findViewById(R.id.youtubeplayerLayout);
        youtubeStartAtLayout = (LinearLayout) findViewById(R.id.youtubeStartAtLayout);
        youtubeHrEditText = (EditText) findViewById(R.id.youtubeHrEditText);
        youtubeMinEditText = (EditText) findViewById(R.id.youtubeMinEditText);
        youtubeSecEditText = (EditText) findViewById(R.id.youtubeSecEditText);
        projectStepPrefixLayout = (LinearLayout) findViewById(R.id.projectStepPrefixLayout);
        projectStepPrefixEditText = (EditText) findViewById(R.id.projectStepPrefixEditText);

        beginnerTop = findViewById(R.id.beginnerTop);
        intermediateTop = findViewById(R.id.intermediateTop);
        advancedTop = findViewById(R.id.advancedTop);
        beginnerBottom = findViewById(R.id.beginnerBottom);
        intermediateBottom = findViewById(R.id.intermediateBottom);
        advancedBottom = findViewById(R.id.advancedBottom);
        beginnerTextView = (TextView) findViewById(R.id.beginnerTextView);
        intermediateTextView = (TextView) findViewById(R.id.intermediateTextView);
        advancedTextView = (TextView) findViewById(R.id.advancedTextView);

        fullBodyTop = findViewById(R.id.fullBodyTop);
        fullbodyTextView = (TextView) findViewById(R.id.fullBodyTextView);
        fullBodyBottom = findViewById(R.id.fullBodyBottom);
        upperBodyTop = findViewById(R.id.upperBodyTop);
        upperBodyTextView = (TextView) findViewById(R.id.upperBodyTextView);
        upperBodyBottom = findViewById(R.id.upperBodyBottom);
        lowerBodyTop = findViewById(R.id.lowerBodyTop);
        lowerBodyTextView = (TextView) findViewById(R.id.lowerBodyTextView);
        lowerBodyBottom = findViewById(R.id.lowerBodyBottom);
        coreTop = findViewById(R.id.coreTop);
        coreTextView = (TextView) findViewById(R.id.coreTextView);
        coreBottom = findViewById(R.id.coreBottom);

        // Both flags default to false, so an intent without them means creating a new item.
        mUploading = getIntent().getBooleanExtra(UPLOADING, false);
        mEditing = getIntent().getBooleanExtra(EDITING, false);

        fbLoginButton = (LoginButton) findViewById(R.id.facebookLoginButton);
        setupFacebookLogin();

        networkTeaserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent networkTeaserActivityIntent = new Intent(mContext, HelpActivity.class);
                networkTeaserActivityIntent.putExtra("help_mode", Globals.NETWORK_HELP);
                startActivity(networkTeaserActivityIntent);
            }
        });

        // mode: 1 = exercise, 2 = routine, 3 = project
        int mode = getIntent().getIntExtra("mode", 5);
        // A missing mode yields the default 5, which matches no case and leaves the three labels
        // empty.
        switch(mode){
            case 1:
                typeString = getString(R.string.exercise_common);
                typePluralString = getString(R.string.exercises_common);
                thisTypeString = getString(R.string.de_this_exercise);
                break;
            case 2:
                typeString = getString(R.string.routine_common);
                typePluralString = getString(R.string.routines_common);
                thisTypeString = getString(R.string.de_this_routine);
                break;
            case 3:
                typeString = getString(R.string.project_common);
                typePluralString = getString(R.string.projects_common);
                thisTypeString = getString(R.string.de_this_project);
                break;
        }

        // Defaults to intermediate level and upper-body focus; the edit branches below replace
        // these with the stored item's values.
        selectLevel(2);
        selectFocus(2);
        // Title and header choice: editing plus uploading shows the upload icon and login
        // requirement text, editing alone says edit, and anything else says create. When not
        // editing, the upload introduction is hidden even if UPLOADING is set.
        if (mEditing) {
            if (mUploading){
                acceptImageView.setImageResource(R.drawable.upload_actionbar_48on64);
                uploadingIntroductionLayout.setVisibility(View.VISIBLE);
                uploadInstructionsTextView.setVisibility(View.VISIBLE);

                appTitleBar.setText(getString(R.string.upload_) + typeString);
                uploadInstructionsTextView.setText(getString(R.string.you_must_log_in_to_upload_) + typePluralString + ".");
            }
            else {
                appTitleBar.setText(getString(R.string.edit_) + typeString);
                uploadingIntroductionLayout.setVisibility(View.GONE);
            }
        } else {
            appTitleBar.setText(getString(R.string.create_) + typeString);
            uploadingIntroductionLayout.setVisibility(View.GONE);
        }

        // A user id of 0 in UserLoginPrefsFile means no one is logged in. In upload mode the
        // editor is replaced by the login form and onCreate returns here. Login, registration and
        // logout all end in restart(), which reruns onCreate with the same intent and therefore
        // rechecks this condition.
        if (mUploading && loginPrefs.getInt(TAG_USER_ID,0) == 0){
            loggenInAsTextView.setVisibility(View.GONE);
            logoutTextView.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);

            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Carries over whatever was typed in the login fields so registration starts
                    // prefilled.
                    Intent registerIntent = new Intent(mContext, Register.class);
                    registerIntent.putExtra("email_edittext_value", usernameEditText.getText().toString());
                    registerIntent.putExtra("password_edittext_value", passwordEditText.getText().toString());
                    startActivityForResult(registerIntent, REGISTER_REQUEST);
                }
            });

            forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent forgotPasswordIntent = new Intent(mContext, ForgotPasswordActivity.class);
                    // Both links open ForgotPasswordActivity and differ only by the mode extra: 1
                    // here and 2 below.
                    forgotPasswordIntent.putExtra("mode", 1);
                    startActivity(forgotPasswordIntent);
                }
            });

            neverGotTheLinkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent forgotPasswordIntent = new Intent(mContext, ForgotPasswordActivity.class);
                    forgotPasswordIntent.putExtra("mode", 2);
                    startActivity(forgotPasswordIntent);
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // AttemptLogin reads the username and password fields when it is constructed
                    // here, on the UI thread.
                    new AttemptLogin().execute();
                }
            });

            passwordVisibilityImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between hidden and visible password input and swaps the eye icon to
                    // match. Each branch moves the cursor back to the end of the text after the
                    // input type changes.
                    if (passwordVisible) {
                        passwordVisibilityImageView.setImageResource(R.drawable.visible_66333333_48);
                        passwordVisible = false;
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordEditText.setSelection(passwordEditText.getText().length());
                    } else {
                        passwordVisibilityImageView.setImageResource(R.drawable.visible_005b7a_48);
                        passwordVisible = true;
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        passwordEditText.setSelection(passwordEditText.getText().length());
                    }
                }
            });
            return;
        }
        else {
            // Reached when not uploading or when a user id is stored. The logged-in label and the
            // logout link are prepared here in every such case.
            loggenInAsTextView.setText(getString(R.string.logged_in_as_) + loginPrefs.getString(TAG_NAME, "") + ".");
            logoutTextView.setVisibility(View.VISIBLE);
            logoutTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every key in UserLoginPrefsFile, including the user id, and logs out
                    // of Facebook. After restart() an upload intent lands on the login form again.
                    SharedPreferences.Editor editor = loginPrefs.edit();
                    editor.clear();
                    editor.commit();

                    LoginManager.getInstance().logOut();

                    restart();
                }
            });

            loginLayout.setVisibility(View.GONE);

            // Applies to every edit, not only uploads. If the item's creator id is non-zero and
            // differs from the logged-in user id, the editor is hidden behind a message naming the
            // creator and onCreate returns before the selectors are wired. A creator id of 0 never
            // blocks.
            if (mEditing && getIntent().getIntExtra(CREATED_BY_USER_ID, 0)!= 0 &&
                    getIntent().getIntExtra(CREATED_BY_USER_ID, 0) != loginPrefs.getInt(TAG_USER_ID, 0)){
                uploadInstructionsTextView.setText(getString(R.string.sorry_but_only_) + getIntent().getStringExtra(CREATED_BY_USER_NAME) + getString(R.string._can_upload_) + thisTypeString + ".");
                editLayout.setVisibility(View.GONE);
                return;
            }
            else {
                uploadInstructionsTextView.setText(R.string.take_a_moment_to_review_the_description_and_make_any_changes_you_d_like_to_then_press_the_upload_button_);
                editLayout.setVisibility(View.VISIBLE);

                // The video controls are wired for every mode before the mode switch.
                // addVideo(false) starts with the URL field editable and the player hidden; the
                // edit branches switch it on when the stored item has a video.
                setupYouTubeAcceptAndCancelButton();

                playerInitialized = false;
                addVideo(false);

                switch (getIntent().getIntExtra("mode", 5)) {
                    case 1:

                        actionBarLayout.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color));

                        createAcceptExerciseOnClickListener();

                        typeOfExerciseLayout.setVisibility(View.VISIBLE);

                        if(mEditing){
                            // The fields below are filled from the first exercise in Globals' list
                            // whose id equals the exercise_id_extra value.
                            int exerciseID = getIntent().getIntExtra("exercise_id_extra", 0);
                            for (Exercise exercise : Globals.getInstance().getExercisesArrayList()){
                                if (exercise.getId() == exerciseID){
                                    thisExercise = exercise;
                                    Log.d(TAG, "exercise found");
                                    Log.d(TAG, "thisExercise.getName(): " + thisExercise.getName());
                                    break;
                                }
                            }

                            // The edit accept path never changes whether an exercise is timed, so
                            // the reps/time selector is hidden while editing.
                            typeOfExerciseLayout.setVisibility(View.GONE);
                            nameEditText.setText(thisExercise.getName());
                            if (thisExercise.getDescription()!=null){
                                descriptionEditText.setText(thisExercise.getDescription());
                            }
                            // A stored video id is put into the URL field and cued in the player.
                            // An empty stored id shows the invalid-URL toast instead, leaving
                            // addVideo false, so accepting the edit clears the id.
                            if (thisExercise.getVideoID() != null){
                                youtubeURLEditText.setText(thisExercise.getVideoID());
                                mVideoId = thisExercise.getVideoID();
                                startPlaybackAt = thisExercise.getStartPlaybackAt();
                                if(mVideoId.length() > 0){
                                    initializeYouTubePlayer();
                                }else{
                                    mToast.setText(R.string.invalid_url);
                                    mToast.show();
                                }
                                // Splits the stored millisecond offset into the three start-at
                                // fields. For 3,723,000 ms: hours = 3,723,000 / 3,600,000 = 1;
                                // minutes = (3,723,000 − 3,600,000) / 60,000 = 2; seconds =
                                // (123,000 − 120,000) / 1,000 = 3; the fields show 01, 02 and 03.
                                long hrs = thisExercise.getStartPlaybackAt()/(1000 * 60 * 60);
                                long mins = (thisExercise.getStartPlaybackAt() - (1000 * 60 * 60 * hrs))/(1000 * 60);
                                long secs = (thisExercise.getStartPlaybackAt() - (1000 * 60 * 60 * hrs) - (1000 * 60 * mins))/1000;
                                youtubeHrEditText.setText(String.format("%02d", hrs));
                                youtubeMinEditText.setText(String.format("%02d", mins));
                                youtubeSecEditText.setText(String.format("%02d", secs));
                            }
                            // Stored level and focus values are applied only when they are in
                            // range; anything else keeps the defaults of 2 chosen earlier.
                            switch (thisExercise.getLevel()) {
                                case 1:
                                    selectLevel(1);
                                    break;
                                case 2:
                                    selectLevel(2);
                                    break;
                                case 3:
                                    selectLevel(3);
                                    break;
                            }
                            switch (thisExercise.getFocus()) {
                                case 1:
                                    selectFocus(1);
                                    break;
                                case 2:
                                    selectFocus(2);
                                    break;
                                case 3:
                                    selectFocus(3);
                                    break;
                                case 4:
                                    selectFocus(4);
                                    break;
                            }
                        }
                        // The Next action on the name field clears focus and hides the keyboard
                        // instead of moving on; returning true consumes the action, and any other
                        // action is left to the default handling.
                        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                if (i == EditorInfo.IME_ACTION_NEXT) {
                                    Log.d(TAG, "Hiding keyboard");
                                    nameEditText.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                                    return true;
                                }
                                return false;
                            }
                        });
                        // The accept button saves, and when uploading then leads on to the upload,
                        // through this listener; each mode installs its own.
                        acceptImageViewContainer.setOnClickListener(createAcceptExerciseOnClickListener());
                        break;
                    case 2:

                        actionBarLayout.setBackgroundColor(getResources().getColor(R.color.routine_mode_color));

                        createAcceptRoutineOnClickListener();

                        typeOfExerciseLayout.setVisibility(View.GONE);
                        routineDurationLayout.setVisibility(View.VISIBLE);
                        typeOfRoutineLayout.setVisibility(View.VISIBLE);

                        // Reset for this screen; the routine accept listener fills it in only for
                        // a new routine.
                        routineDuration = 0;

                        if(mEditing){
                            int routineID = getIntent().getIntExtra("routine_id_extra", 0);
                            for (Routine routine : Globals.getInstance().getRoutinesArrayList()){
                                if (routine.getId() == routineID){
                                    thisRoutine = routine;
                                    Log.d(TAG, "routine found");
                                    break;
                                }
                            }
                            nameEditText.setText(thisRoutine.getName());
                            // The routine type (regular, HIIT or cycles) is chosen only at
                            // creation; the edit accept path never reads the radio group, so it is
                            // hidden.
                            typeOfRoutineLayout.setVisibility(View.GONE);
                            if (thisRoutine.getDescription()!=null){
                                descriptionEditText.setText(thisRoutine.getDescription());
                            }
                            if (thisRoutine.getVideoID() != null){
                                youtubeURLEditText.setText(thisRoutine.getVideoID());
                                mVideoId = thisRoutine.getVideoID();
                                startPlaybackAt = thisRoutine.getStartPlaybackAt();
                                if(mVideoId.length() > 0){
                                    initializeYouTubePlayer();
                                }else{
                                    mToast.setText(R.string.invalid_url);
                                    mToast.show();
                                }
                                long hrs = thisRoutine.getStartPlaybackAt()/(1000 * 60 * 60);
                                long mins = (thisRoutine.getStartPlaybackAt() - (1000 * 60 * 60 * hrs))/(1000 * 60);
                                long secs = (thisRoutine.getStartPlaybackAt() - (1000 * 60 * 60 * hrs) - (1000 * 60 * mins))/1000;
                                youtubeHrEditText.setText(String.format("%02d", hrs));
                                youtubeMinEditText.setText(String.format("%02d", mins));
                                youtubeSecEditText.setText(String.format("%02d", secs));
                            }
                            // Shows the stored duration as hours and minutes. For 5,400,000 ms:
                            // 5,400,000 / 3,600,000 = 1 hour, and (5,400,000 mod 3,600,000) /
                            // 60,000 = 30 minutes, shown as 01 and 30. Seconds are dropped because
                            // the accept listener builds durations only from these two fields.
                            hrEditText.setText(String.format("%02d", thisRoutine.getDuration()/(1000 * 60 * 60)));
                            minEditText.setText(String.format("%02d", (thisRoutine.getDuration()%(1000 * 60 * 60))/(1000 * 60)));
                            switch (thisRoutine.getLevel()) {
                                case 1:
                                    selectLevel(1);
                                    break;
                                case 2:
                                    selectLevel(2);
                                    break;
                                case 3:
                                    selectLevel(3);
                                    break;
                            }
                            switch (thisRoutine.getFocus()) {
                                case 1:
                                    selectFocus(1);
                                    break;
                                case 2:
                                    selectFocus(2);
                                    break;
                                case 3:
                                    selectFocus(3);
                                    break;
                                case 4:
                                    selectFocus(4);
                                    break;
                            }
                        }
                        else {
                            // A new routine starts with no video attached.
                            playerInitialized = false;
                            addVideo(false);
                        }
                        // Next on the hours or minutes field hides the keyboard and consumes the
                        // action, like the name field does in exercise mode.
                        hrEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                if (i == EditorInfo.IME_ACTION_NEXT) {
                                    Log.d(TAG, "Hiding keyboard");
                                    hrEditText.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(hrEditText.getWindowToken(), 0);
                                    return true;
                                }
                                return false;
                            }
                        });
                        minEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                if (i == EditorInfo.IME_ACTION_NEXT) {
                                    Log.d(TAG, "Hiding keyboard");
                                    minEditText.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(minEditText.getWindowToken(), 0);
                                    return true;
                                }
                                return false;
                            }
                        });
                        acceptImageViewContainer.setOnClickListener(createAcceptRoutineOnClickListener());
                        break;
                    case 3:

                        actionBarLayout.setBackgroundColor(getResources().getColor(R.color.project_mode_color));

                        createAcceptProjectOnClickListener();

                        typeOfExerciseLayout.setVisibility(View.GONE);
                        // Only projects show the step-prefix field.
                        projectStepPrefixLayout.setVisibility(View.VISIBLE);

                        if(mEditing){
                            int projectID = getIntent().getIntExtra("project_id_extra", 0);
                            for (Project project : Globals.getInstance().getProjectsArrayList()){
                                if (project.getId() == projectID){
                                    thisProject = project;
                                    Log.d(TAG, "project found");
                                    break;
                                }
                            }
                            nameEditText.setText(thisProject.getName());
                            if (thisProject.getStepPrefix() != null){
                                projectStepPrefixEditText.setText(thisProject.getStepPrefix());
                            }
                            if (thisProject.getDescription()!=null){
                                descriptionEditText.setText(thisProject.getDescription());
                            }
                            if (thisProject.getVideoID() != null){
                                youtubeURLEditText.setText(thisProject.getVideoID());
                                mVideoId = thisProject.getVideoID();
                                startPlaybackAt = thisProject.getStartPlaybackAt();
                                if(mVideoId.length() > 0){
                                    initializeYouTubePlayer();
                                }else{
                                    mToast.setText(R.string.invalid_url);
                                    mToast.show();
                                }
                                long hrs = thisProject.getStartPlaybackAt()/(1000 * 60 * 60);
                                long mins = (thisProject.getStartPlaybackAt() - (1000 * 60 * 60 * hrs))/(1000 * 60);
                                long secs = (thisProject.getStartPlaybackAt() - (1000 * 60 * 60 * hrs) - (1000 * 60 * mins))/1000;
                                youtubeHrEditText.setText(String.format("%02d", hrs));
                                youtubeMinEditText.setText(String.format("%02d", mins));
                                youtubeSecEditText.setText(String.format("%02d", secs));
                            }
                            switch (thisProject.getLevel()) {
                                case 1:
                                    selectLevel(1);
                                    break;
                                case 2:
                                    selectLevel(2);
                                    break;
                                case 3:
                                    selectLevel(3);
                                    break;
                            }
                            switch (thisProject.getFocus()) {
                                case 1:
                                    selectFocus(1);
                                    break;
                                case 2:
                                    selectFocus(2);
                                    break;
                                case 3:
                                    selectFocus(3);
                                    break;
                                case 4:
                                    selectFocus(4);
                                    break;
                            }
                        } else {
                            // A new project starts with the localized default step prefix; an
                            // emptied field is stored as null on accept.
                            projectStepPrefixEditText.setText(getString(R.string.step));
                            playerInitialized = false;
                            addVideo(false);
                        }
                        // Next on the step-prefix field hides the keyboard and consumes the
                        // action; other actions get default handling.
                        projectStepPrefixEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                if (i == EditorInfo.IME_ACTION_NEXT) {
                                    Log.d(TAG, "Hiding keyboard");
                                    nameEditText.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                                    return true;
                                }
                                return false;
                            }
                        });
                        acceptImageViewContainer.setOnClickListener(createAcceptProjectOnClickListener());
                        break;
                    default:
                        // Reached when mode is missing or outside 1 to 3; the editor stays visible
                        // with no accept listener installed.
                        Toast.makeText(getApplicationContext(), "Default mode.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        // Reached only on the full editing path: both early returns above skip the level and focus
        // click listeners.
        setupLevelSelector();
        setupFocusSelector();
    }

    /**
     * Restyles the Facebook login button and registers the callback that turns a Facebook login
     * into an app login through AttemptFBLogin. The email read permission is requested at login.
     * If it was granted, a Graph "me" request fetches only the email before AttemptFBLogin runs;
     * otherwise AttemptFBLogin runs with a null email.
     */
    public void setupFacebookLogin(){
        Drawable fbDrawable = getResources().getDrawable(R.drawable.com_facebook_button_icon);
        // Enlarges the icon by a factor of 1.45: a 24-pixel intrinsic width becomes (int) 34.8 =
        // 34 pixels. setCompoundDrawables uses these bounds as they are.
        float scaling = 1.45f;
        fbDrawable.setBounds(0, 0, (int) (fbDrawable.getIntrinsicWidth() * scaling), (int) (fbDrawable.getIntrinsicHeight() * scaling));
        fbLoginButton.setCompoundDrawables(fbDrawable, null, null, null);
        fbLoginButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        int marginLeft = getResources().getDimensionPixelSize(R.dimen.fb_margin_override_left);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top);
        int marginRight = getResources().getDimensionPixelSize(R.dimen.fb_margin_override_right);
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom);
        // The four "margin" dimensions are applied as padding inside the button.
        fbLoginButton.setPadding(marginLeft, marginTop, marginRight, marginBottom);
        fbLoginButton.setReadPermissions(Arrays.asList(getString(R.string.fb_permission_email)));
        mCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();

                // The login form is hidden while the app login is pending; every failure path
                // below shows it again.
                if (accessToken != null){
                    // remove login layout
                    loginLayout.setVisibility(View.GONE);

                    if(AccessToken.getCurrentAccessToken().getPermissions().contains(getString(R.string.fb_permission_email))){
                        Log.d(TAG, "User gave permission to read e-mail!");

                        // The Graph request completes asynchronously, and the app login starts
                        // only from its callback once the email is known.
                        GraphRequest fbGraphRequest = GraphRequest.newMeRequest(
                                accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        // Every failure here shows the network-error dialog and
                                        // brings the login form back. Only the null-email branch
                                        // also logs out of Facebook. A reply without an email key
                                        // makes getString throw JSONException, which is handled in
                                        // the catch.
                                        if (object != null) {
                                            try {
                                                String email = object.getString("email");

                                                if (email != null) {
                                                    // attempt Facebook login
                                                    Log.d(TAG, "e-mail:" + email);
                                                    new AttemptFBLogin(accessToken, email).execute();
                                                }
                                                else {
                                                    Log.d(TAG, "e-mail: NULL");

                                                    LoginManager.getInstance().logOut();

                                                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));

                                                    loginLayout.setVisibility(View.VISIBLE);

                                                }
                                            } catch (JSONException e) {
                                                // error
                                                e.printStackTrace();

                                                Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
                                                loginLayout.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            // error
                                            Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
                                            loginLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                        // Restricts the "me" request to the email field.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email");
                        fbGraphRequest.setParameters(parameters);
                        fbGraphRequest.executeAsync();
                    }
                    else {
                        Log.d(TAG, "User DID NOT give permission to read e-mail!");
                        // Without the email permission the app login still proceeds, sending a
                        // null email through AttemptFBLogin.
                        new AttemptFBLogin(accessToken, null).execute();
                    }
                }
                else {
                    // A login result without a token shows a toast and leaves the login form as it
                    // was.
                    Toast.makeText(getApplicationContext(), getString(R.string.there_was_a_problem_please_try_again_), Toast.LENGTH_LONG).show();
                }

            }

            // A cancelled Facebook login leaves the screen unchanged, because the login form was
            // never hidden.
            @Override
            public void onCancel() {
            }

            // A Facebook error only shows a toast; the login form stays visible.
            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(getApplicationContext(), getString(R.string.there_was_a_problem_please_try_again_), Toast.LENGTH_LONG).show();
            }
        };
        // Binds the callback to callbackManager, which gets the login result from
        // onActivityResult.
        fbLoginButton.registerCallback(callbackManager, mCallback);
    }

    /**
     * Each level is drawn as a top bar, a label and a bottom bar. All three views of a level share
     * one listener, so tapping any part selects that level.
     */
    private void setupLevelSelector(){
        View.OnClickListener beginnerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLevel(1);
            }
        };

        View.OnClickListener intermediateOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLevel(2);
            }
        };

        View.OnClickListener advancedOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLevel(3);
            }
        };

        beginnerTextView.setOnClickListener(beginnerOnClickListener);
        beginnerTop.setOnClickListener(beginnerOnClickListener);
        beginnerBottom.setOnClickListener(beginnerOnClickListener);

        intermediateTextView.setOnClickListener(intermediateOnClickListener);
        intermediateTop.setOnClickListener(intermediateOnClickListener);
        intermediateBottom.setOnClickListener(intermediateOnClickListener);

        advancedTextView.setOnClickListener(advancedOnClickListener);
        advancedTop.setOnClickListener(advancedOnClickListener);
        advancedBottom.setOnClickListener(advancedOnClickListener);
    }

    // level: 1 = beginner, 2 = intermediate, 3 = advanced
    private void selectLevel(int level){
        // Clears every level's highlight first so only one level is lit. A value outside 1 to 3
        // leaves all levels unlit and mLevel unchanged.
        deselectLevel();

        switch(level){
            case 1:
                beginnerTop.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                beginnerBottom.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                mLevel = 1;
                break;
            case 2:
                intermediateTop.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                intermediateBottom.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                mLevel = 2;
                break;
            case 3:
                advancedTop.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                advancedBottom.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                mLevel = 3;
                break;
        }
    }

    /**
     * Resets all six level bars to the faint exercise-mode colour, whatever the current mode.
     */
    private void deselectLevel(){
        beginnerTop.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        beginnerBottom.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        intermediateTop.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        intermediateBottom.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        advancedTop.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        advancedBottom.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
    }
    /**
     * Resets all eight focus bars to the same faint colour before selectFocus lights one pair.
     */
    private void deselectFocus(){
        fullBodyTop.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        fullBodyBottom.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        upperBodyTop.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        upperBodyBottom.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        lowerBodyTop.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        lowerBodyBottom.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        coreTop.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
        coreBottom.setBackgroundColor(getResources().getColor(R.color.exercise_mode_color_opacity_5));
    }

    /**
     * Same layout as the level selector: top bar, label and bottom bar of each focus share one
     * listener that calls selectFocus with 1 to 4.
     */
    private void setupFocusSelector(){
        View.OnClickListener fullbodyOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFocus(1);
            }
        };

        View.OnClickListener upperBodyOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFocus(2);
            }
        };

        View.OnClickListener lowerBodyOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFocus(3);
            }
        };

        View.OnClickListener coreOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFocus(4);
            }
        };

        fullBodyBottom.setOnClickListener(fullbodyOnClickListener);
        fullbodyTextView.setOnClickListener(fullbodyOnClickListener);
        fullBodyTop.setOnClickListener(fullbodyOnClickListener);

        upperBodyBottom.setOnClickListener(upperBodyOnClickListener);
        upperBodyTextView.setOnClickListener(upperBodyOnClickListener);
        upperBodyTop.setOnClickListener(upperBodyOnClickListener);

        lowerBodyBottom.setOnClickListener(lowerBodyOnClickListener);
        lowerBodyTextView.setOnClickListener(lowerBodyOnClickListener);
        lowerBodyTop.setOnClickListener(lowerBodyOnClickListener);

        coreBottom.setOnClickListener(coreOnClickListener);
        coreTextView.setOnClickListener(coreOnClickListener);
        coreTop.setOnClickListener(coreOnClickListener);
    }

    // focus: 1 = full body, 2 = upper body, 3 = lower body, 4 = core
    private void selectFocus(int focus){
        // Only one focus pair is lit at a time. A value outside 1 to 4 leaves all unlit and mFocus
        // unchanged.
        deselectFocus();
        switch(focus){
            case 1:
                fullBodyTop.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                fullBodyBottom.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                mFocus = 1;
                break;
            case 2:
                upperBodyTop.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                upperBodyBottom.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                mFocus = 2;
                break;
            case 3:
                lowerBodyTop.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                lowerBodyBottom.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                mFocus = 3;
                break;
            case 4:
                coreTop.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                coreBottom.setBackgroundColor(getResources().getColor(R.color.done_button_blue));
                mFocus = 4;
                break;
        }
    }

    /**
     * Builds the accept handler for exercises. It trims name and description, rejects an empty
     * name, turns an empty description into null and computes the video start offset. It then
     * either updates thisExercise in place and copies the change into routines and projects, or
     * builds a new Exercise with the next auto index. Both paths sort the list, stage RESULT_OK
     * and end with SaveListsTask.
     */
    private View.OnClickListener createAcceptExerciseOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String exerciseName = nameEditText.getText().toString().trim();
                String exerciseDescription = descriptionEditText.getText().toString().trim();
                if (exerciseName.length() == 0) {
                    mToast.setText(R.string.you_must_give_the_exercise_a_name);
                    mToast.show();
                    return;
                }
                else {
                    if (exerciseDescription.length() == 0) {
                        exerciseDescription = null;
                    }
                    // Empty start-at fields count as zero. For 01, 02 and 03: 1 × 3,600,000 + 2 ×
                    // 60,000 + 3 × 1,000 = 3,723,000 ms.
                    int startAt = 0;
                    if (youtubeHrEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeHrEditText.getText().toString())*1000*60*60;
                    }
                    if (youtubeMinEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeMinEditText.getText().toString())*1000*60;
                    }
                    if (youtubeSecEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeSecEditText.getText().toString())*1000;
                    }
                    if (mEditing) {
                        // The duplicate check runs only when the name changed, so keeping the
                        // current name never collides with itself. A clash counts only against
                        // items with user id 0 or the logged-in user's id; items of other user ids
                        // may share the name.
                        if (!exerciseName.equals(thisExercise.getName())) {
                            for (Exercise exercise : Globals.getInstance().getExercisesArrayList()) {
                                if (exercise.getName().equals(exerciseName) && (exercise.getUserId()==0 || exercise.getUserId()==loginPrefs.getInt(TAG_USER_ID,0))) {
                                    mToast.setText(R.string.you_ve_already_added_an_exercise_with_this_name_);
                                    mToast.show();
                                    return;
                                }
                            }
                            appTitleBar.setText(exerciseName.trim());
                        }
                        thisExercise.setName(exerciseName);
                        thisExercise.setDescription(exerciseDescription);
                        thisExercise.setStartPlaybackAt(startAt);
                        switch (mLevel){
                            case 1:
                                thisExercise.setLevel(1);
                                break;
                            case 2:
                                thisExercise.setLevel(2);
                                break;
                            case 3:
                                thisExercise.setLevel(3);
                                break;
                        }
                        switch (mFocus){
                            case 1:
                                thisExercise.setFocus(1);
                                break;
                            case 2:
                                thisExercise.setFocus(2);
                                break;
                            case 3:
                                thisExercise.setFocus(3);
                                break;
                            case 4:
                                thisExercise.setFocus(4);
                                break;
                        }

                        // Without an attached video, both the video id and the stored image file
                        // name are cleared. A thumbnail bitmap still held is saved just below
                        // regardless.
                        if(addVideo){
                            thisExercise.setVideoID(mVideoId);
                        }
                        else{
                            thisExercise.setVideoID(null);
                            thisExercise.setImageFileName(null);
                        }

                        // The file name joins the type, the item id and a yyyyMMdd_HHmmss
                        // timestamp, for example "exercise7" plus the timestamp plus ".png", so
                        // each save writes a new file instead of overwriting. The name is stored
                        // only if the write succeeded.
                        if (mThumbnailBitmap != null){
                            String fileName =  "exercise" + thisExercise.getId() + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
                            if(saveImageToInternalStorage(mThumbnailBitmap, fileName)){
                                thisExercise.setImageFileName(fileName);
                                Log.d(TAG, "saved to:" + fileName);
                            }
                        }

                        // Deletes the image marked when the video was cancelled. An
                        // IllegalArgumentException from deleteFile, which it throws for a name
                        // containing a path separator, is ignored.
                        if (fileToDelete != null){
                            try {
                                Log.d(TAG, "Image file deleted: " + deleteFile(fileToDelete));
                            } catch (IllegalArgumentException e){}
                        }

                        // Exercise entries inside routines are matched by id, either directly or
                        // inside a superset through findExercise. Each match gets the edited name,
                        // description, video, start offset, level, focus and image file copied
                        // onto it, so the routines show the same data as the exercise list.
                        for (Routine routine : Globals.getInstance().getRoutinesArrayList()){
                            for (RoutineListItem routineListItem : routine.getRoutineListItems()) {
                                Exercise exercise = null;
                                if (routineListItem.getSuperset()!= null){
                                    exercise = routineListItem.getSuperset().findExercise(thisExercise);
                                }
                                else if (routineListItem.getExercise() != null){
                                    if (routineListItem.getExercise().getId() == thisExercise.getId()){
                                        exercise = routineListItem.getExercise();
                                    }
                                }
                                if (exercise != null){
                                    exercise.setName(thisExercise.getName());
                                    exercise.setDescription(thisExercise.getDescription());
                                    exercise.setVideoID(thisExercise.getVideoID());
                                    exercise.setStartPlaybackAt(thisExercise.getStartPlaybackAt());
                                    exercise.setLevel(thisExercise.getLevel());
                                    exercise.setFocus(thisExercise.getFocus());
                                    exercise.setImageFileName(thisExercise.getImageFileName());
                                }
                            }
                        }

                        // Project steps are checked the same way, but only for exercises held
                        // directly by a step.
                        for (Project project : Globals.getInstance().getProjectsArrayList()){
                            for (Step step : project.getSteps()) {
                                Exercise exercise = null;
                                if (step.getExercise() != null){
                                    if (step.getExercise().getId() == thisExercise.getId()){
                                        exercise = step.getExercise();
                                    }
                                }
                                if (exercise != null){
                                    exercise.setName(thisExercise.getName());
                                    exercise.setDescription(thisExercise.getDescription());
                                    exercise.setVideoID(thisExercise.getVideoID());
                                    exercise.setStartPlaybackAt(thisExercise.getStartPlaybackAt());
                                    exercise.setLevel(thisExercise.getLevel());
                                    exercise.setFocus(thisExercise.getFocus());
                                    exercise.setImageFileName(thisExercise.getImageFileName());
                                }
                            }
                        }

                        Globals globals = Globals.getInstance();
                        globals.sortExercises(mContext);

                        // RESULT_OK is both set for the caller and staged as fake_result_code in
                        // ActivtyResultsPrefsFile; onPause commits it.
                        editor.putInt("fake_result_code", RESULT_OK);
                        setResult(RESULT_OK);

                        // Saving runs asynchronously; onFinishSaveListsTask decides what happens
                        // once it completes.
                        new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();
                    }
                    else {
                        // A new exercise is always checked against every existing name, with the
                        // same owner rule as in editing.
                        for (Exercise exercise : Globals.getInstance().getExercisesArrayList()) {
                            if (exercise.getName().equals(exerciseName)  && (exercise.getUserId()==0 || exercise.getUserId()==loginPrefs.getInt(TAG_USER_ID,0))) {
                                mToast.setText(R.string.you_ve_already_added_an_exercise_with_this_name_);
                                mToast.show();
                                return;
                            }
                        }
                        String videoId = null;
                        if (addVideo){
                            videoId = mVideoId;
                        }

                        // The radio group decides reps versus time. With no button checked,
                        // getCheckedRadioButtonId returns -1 and the click is ignored without a
                        // message.
                        boolean isTime = false;
                        int typeOfExeriseSelectedRadioButton = typeOfExerciseRadioGroup.getCheckedRadioButtonId();
                        switch(typeOfExeriseSelectedRadioButton){
                            case R.id.repsRadio:
                                break;
                            case R.id.timeRadio:
                                isTime = true;
                                break;
                            default:
                                return;
                        }
                        Exercise exercise = new Exercise(exerciseName, isTime, System.currentTimeMillis(), exerciseDescription, videoId,startAt, mLevel, mFocus);
                        Log.d(TAG, "exercise.getStartPlaybackAt(): " + exercise.getStartPlaybackAt());
                        if (exercise.getDescription()!= null && exercise.getDescription().length()==0){
                            exercise.setDescription(null);
                        }
                        // New items carry the localized "my activities" string as their user name.
                        // prepareForUpload later replaces the user id and name only while the id
                        // is 0.
                        exercise.setUserName(getResources().getString(R.string.my_activities));
                        // Ids come from the auto_index_exercise counter in settingsPrefs, starting
                        // at 1. The counter is bumped and committed before the save, so if this
                        // exercise gets 7 the next one gets 8, whether or not the thumbnail was
                        // saved.
                        int exerciseIndex = settings.getInt("auto_index_exercise", 1);
                        exercise.setId(exerciseIndex);
                        if (mThumbnailBitmap != null){
                            String fileName =  "exercise" + exerciseIndex + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
                            if(saveImageToInternalStorage(mThumbnailBitmap, fileName)){
                                exercise.setImageFileName(fileName);
                                Log.d(TAG, "saved to:" + fileName);
                            }
                        }
                        settingsEditor.putInt("auto_index_exercise", exerciseIndex += 1);
                        settingsEditor.commit();
                        Globals.getInstance().getExercisesArrayList().add(exercise);
                        Globals.getInstance().sortExercises(mContext);
                        // thisExercise now points at the new item, so openItem and upload can use
                        // it after the save finishes.
                        thisExercise = exercise;
                        editor.putInt("fake_result_code", RESULT_OK);
                        setResult(RESULT_OK);
                        // The new id is staged as exercise_id_extra in ActivtyResultsPrefsFile
                        // together with the result code.
                        editor.putInt("exercise_id_extra", exercise.getId());
                        new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();
                    }
                }
            }
        };
    }

    /**
     * Builds the accept handler for routines. It follows the exercise handler and adds a required
     * duration. Editing updates thisRoutine in place; the routine type can be chosen only when
     * creating.
     */
    private View.OnClickListener createAcceptRoutineOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String routineName = nameEditText.getText().toString().trim();
                String routineDescription = descriptionEditText.getText().toString().trim();
                if (routineName.length() == 0) {
                    mToast.setText(R.string.you_must_give_the_routine_a_name);
                    mToast.show();
                    return;
                }
                else {
                    if (routineDescription.length() == 0) {
                        routineDescription = null;
                    }
                    int startAt = 0;
                    if (youtubeHrEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeHrEditText.getText().toString())*1000*60*60;
                    }
                    if (youtubeMinEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeMinEditText.getText().toString())*1000*60;
                    }
                    if (youtubeSecEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeSecEditText.getText().toString())*1000;
                    }
                    // At least one of hours or minutes must be filled, minutes must be 0 to 59,
                    // hours 0 to 99, and the total must be positive. For 1 hour 30 minutes: 30 ×
                    // 60,000 + 1 × 3,600,000 = 5,400,000 ms. Zero hours and zero minutes pass the
                    // range checks but are rejected as zero.
                    long duration = 0;
                    Log.d(TAG, "User must enter a valid duration");
                    Log.d(TAG, "Did user input anything?");
                    if (minEditText.getText().toString().trim().length() == 0 && hrEditText.getText().toString().trim().length() == 0){
                        mToast.setText(R.string.please_enter_a_valid_duration);
                        mToast.show();
                        Log.d(TAG, "User didn't imput anything");
                        return;
                    }
                    else{
                        Log.d(TAG, "User input something");
                    }
                    Log.d(TAG, "Are minutes entry in range?");
                    if (minEditText.getText().toString().trim().length() > 0){
                        // An out-of-range value shows an information dialog rather than a toast
                        // and stops the save.
                        if (Integer.parseInt(minEditText.getText().toString())<0 || Integer.parseInt(minEditText.getText().toString())>59){
                            Globals.getInstance().showInformationDialog(mContext, getString(R.string.sorry_invalid_routine_duration), getString(R.string.minutes_must_be_between_0_and_59_));
                            Log.d(TAG, "Minutes out of range");
                            return;
                        }
                        else {
                            duration += ((Integer.parseInt(minEditText.getText().toString()))*60*1000);
                            Log.d(TAG, "Minutes OK");
                        }
                    }
                    Log.d(TAG, "Are hours entry in range?");
                    if (hrEditText.getText().toString().trim().length() > 0){
                        if (Integer.parseInt(hrEditText.getText().toString())<0 || Integer.parseInt(hrEditText.getText().toString())>99){
                            Globals.getInstance().showInformationDialog(mContext, getString(R.string.sorry_invalid_routine_duration), getString(R.string.hours_must_be_between_0_and_99_));
                            Log.d(TAG, "Hours out of range");
                            return;
                        }
                        else {
                            duration += ((Integer.parseInt(hrEditText.getText().toString()))*60*1000*60);
                            Log.d(TAG, "Hours OK");
                        }
                    }
                    // Catches inputs such as "0" and "00" that are non-empty yet add nothing.
                    if (duration == 0){
                        mToast.setText(R.string.please_enter_a_valid_duration);
                        mToast.show();
                        Log.d(TAG, "Time is zero");
                        return;
                    }

                    // The edit path uses the same rename check and owner rule as exercises, then
                    // copies name, description, start offset, level, focus and video onto
                    // thisRoutine.
                    if (mEditing) {
                        if (!routineName.equals(thisRoutine.getName())) {
                            for (Routine routine : Globals.getInstance().getRoutinesArrayList()) {
                                if (routine.getName().equals(routineName) && (routine.getUserId()==0 || routine.getUserId()==loginPrefs.getInt(TAG_USER_ID,0))) {
                                    mToast.setText(R.string.you_ve_already_added_a_routine_with_this_name_);
                                    mToast.show();
                                    return;
                                }
                            }
                            appTitleBar.setText(routineName.trim());
                        }
                        thisRoutine.setName(routineName);
                        thisRoutine.setDescription(routineDescription);
                        thisRoutine.setStartPlaybackAt(startAt);
                        switch (mLevel){
                            case 1:
                                thisRoutine.setLevel(1);
                                break;
                            case 2:
                                thisRoutine.setLevel(2);
                                break;
                            case 3:
                                thisRoutine.setLevel(3);
                                break;
                        }
                        switch (mFocus){
                            case 1:
                                thisRoutine.setFocus(1);
                                break;
                            case 2:
                                thisRoutine.setFocus(2);
                                break;
                            case 3:
                                thisRoutine.setFocus(3);
                                break;
                            case 4:
                                thisRoutine.setFocus(4);
                                break;
                        }
                        if(addVideo){
                            thisRoutine.setVideoID(mVideoId);
                        }
                        else{
                            thisRoutine.setVideoID(null);
                            thisRoutine.setImageFileName(null);
                        }

                        if (mThumbnailBitmap != null){
                            String fileName =  "routine" + thisRoutine.getId() + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
                            if(saveImageToInternalStorage(mThumbnailBitmap, fileName)){
                                thisRoutine.setImageFileName(fileName);
                                Log.d(TAG, "saved to:" + fileName);
                            }
                        }

                        if (fileToDelete != null){
                            try {
                                Log.d(TAG, "Image file deleted: " + deleteFile(fileToDelete));
                            } catch (IllegalArgumentException e){}
                        }
                        Log.d(TAG, "Setting the time");
                        // Only the duration is updated here; the HIIT and cycles flags of an
                        // existing routine are left as they were.
                        thisRoutine.setDuration(duration);
                        Globals globals = Globals.getInstance();
                        globals.sortRoutines(mContext);

                        editor.putInt("fake_result_code", RESULT_OK);
                        setResult(RESULT_OK);

                        new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();
                    }
                    else {
                        for (Routine routine : Globals.getInstance().getRoutinesArrayList()) {
                            if (routine.getName().equals(routineName)  && (routine.getUserId()==0 || routine.getUserId()==loginPrefs.getInt(TAG_USER_ID,0))) {
                                mToast.setText(R.string.you_ve_already_added_a_routine_with_this_name_);
                                mToast.show();
                                return;
                            }
                        }
                        String videoId = null;
                        if (addVideo){
                            videoId = mVideoId;
                        }
                        Log.d(TAG, "Setting the time");
                        routineDuration = duration;

                        // At most one of isHIIT and isCycles becomes true; regular leaves both
                        // false. With no selection the id is -1 and the click is ignored without a
                        // message.
                        boolean isHIIT = false;
                        boolean isCycles = false;
                        int typeOfRoutineRadioButton = typeOfRoutineRadioGroup.getCheckedRadioButtonId();
                        switch(typeOfRoutineRadioButton){
                            case R.id.regularRadio:
                                break;
                            case R.id.hiitRadio:
                                isHIIT = true;
                                break;
                            case R.id.cyclesRadio:
                                isCycles = true;
                                break;
                            default:
                                return;
                        }

                        // The validated duration and the type flags are fixed into the new routine
                        // here, together with the video id, start offset, level and focus.
                        Routine routine = new Routine(routineName, System.currentTimeMillis(), routineDescription, videoId,startAt, routineDuration, isCycles, isHIIT, mLevel, mFocus);
                        routine.setUserName(getResources().getString(R.string.my_activities));
                        // Routines use their own auto_index_routine counter, separate from the
                        // exercise and project counters, with the same bump-and-commit order.
                        int routineIndex = settings.getInt("auto_index_routine", 1);
                        routine.setId(routineIndex);
                        if (mThumbnailBitmap != null){
                            String fileName =  "routine" + routineIndex + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
                            if(saveImageToInternalStorage(mThumbnailBitmap, fileName)){
                                routine.setImageFileName(fileName);
                                Log.d(TAG, "saved to:" + fileName);
                            }
                        }
                        settingsEditor.putInt("auto_index_routine", routineIndex += 1);
                        settingsEditor.commit();
                        Globals.getInstance().getRoutinesArrayList().add(routine);
                        Globals.getInstance().sortRoutines(mContext);
                        thisRoutine = routine;
                        editor.putInt("fake_result_code", RESULT_OK);
                        setResult(RESULT_OK);
                        editor.putInt("routine_id_extra", routine.getId());
                        new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();
                    }
                }
            }
        };
    }

    /**
     * Builds the accept handler for projects. It follows the exercise handler and adds the step
     * prefix, which is stored on both edit and create. An empty prefix becomes null.
     */
    private View.OnClickListener createAcceptProjectOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String projectName = nameEditText.getText().toString().trim();
                String projectDescription = descriptionEditText.getText().toString().trim();
                String projectStepPrefix = projectStepPrefixEditText.getText().toString().trim();
                if (projectName.length() == 0) {
                    mToast.setText(R.string.you_must_give_the_project_a_name);
                    mToast.show();
                    return;
                }
                else {
                    if (projectDescription.length() == 0) {
                        projectDescription = null;
                    }
                    // An emptied prefix is stored as null, the same as an empty description.
                    if (projectStepPrefix.length() == 0) {
                        projectStepPrefix = null;
                    }
                    int startAt = 0;
                    if (youtubeHrEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeHrEditText.getText().toString())*1000*60*60;
                    }
                    if (youtubeMinEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeMinEditText.getText().toString())*1000*60;
                    }
                    if (youtubeSecEditText.getText().toString().trim().length()>0){
                        startAt += Integer.parseInt(youtubeSecEditText.getText().toString())*1000;
                    }
                    // The edit path uses the same rename check and owner rule, then copies name,
                    // prefix, description, start offset, level, focus and video onto thisProject.
                    if (mEditing) {
                        if (!projectName.equals(thisProject.getName())) {
                            for (Project project : Globals.getInstance().getProjectsArrayList()) {
                                if (project.getName().equals(projectName)  && (project.getUserId()==0 || project.getUserId()==loginPrefs.getInt(TAG_USER_ID,0))) {
                                    mToast.setText(R.string.you_ve_already_added_a_project_with_this_name_);
                                    mToast.show();
                                    return;
                                }
                            }
                            appTitleBar.setText(projectName.trim());
                        }
                        thisProject.setName(projectName);
                        thisProject.setStepPrefix(projectStepPrefix);
                        thisProject.setDescription(projectDescription);
                        thisProject.setStartPlaybackAt(startAt);
                        switch (mLevel){
                            case 1:
                                thisProject.setLevel(1);
                                break;
                            case 2:
                                thisProject.setLevel(2);
                                break;
                            case 3:
                                thisProject.setLevel(3);
                                break;
                        }
                        switch (mFocus){
                            case 1:
                                thisProject.setFocus(1);
                                break;
                            case 2:
                                thisProject.setFocus(2);
                                break;
                            case 3:
                                thisProject.setFocus(3);
                                break;
                            case 4:
                                thisProject.setFocus(4);
                                break;
                        }
                        if(addVideo){
                            thisProject.setVideoID(mVideoId);
                        }
                        else{
                            thisProject.setVideoID(null);
                            thisProject.setImageFileName(null);
                        }

                        if (mThumbnailBitmap != null){
                            String fileName =  "project" + thisProject.getId() + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
                            if(saveImageToInternalStorage(mThumbnailBitmap, fileName)){
                                thisProject.setImageFileName(fileName);
                                Log.d(TAG, "saved to:" + fileName);
                            }
                        }

                        if (fileToDelete != null){
                            try {
                                Log.d(TAG, "Image file deleted: " + deleteFile(fileToDelete));
                            } catch (IllegalArgumentException e){}
                        }
                        Globals globals = Globals.getInstance();
                        globals.sortProjects(mContext);

                        editor.putInt("fake_result_code", RESULT_OK);
                        setResult(RESULT_OK);

                        new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();
                    }
                    else {
                        for (Project project : Globals.getInstance().getProjectsArrayList()) {
                            if (project.getName().equals(projectName)  && (project.getUserId()==0 || project.getUserId()==loginPrefs.getInt(TAG_USER_ID,0))) {
                                mToast.setText(R.string.you_ve_already_added_a_project_with_this_name_);
                                mToast.show();
                                return;
                            }
                        }
                        String videoId = null;
                        if (addVideo){
                            videoId = mVideoId;
                        }
                        // New projects take their id from the auto_index_project counter just
                        // below and are added to Globals' project list before sorting.
                        Project project = new Project(projectName, System.currentTimeMillis(), projectDescription, videoId,startAt, mLevel, mFocus, projectStepPrefix);
                        project.setUserName(getResources().getString(R.string.my_activities));
                        int projectIndex = settings.getInt("auto_index_project", 1);
                        project.setId(projectIndex);
                        if (mThumbnailBitmap != null){
                            String fileName =  "project" + projectIndex + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
                            if(saveImageToInternalStorage(mThumbnailBitmap, fileName)){
                                project.setImageFileName(fileName);
                                Log.d(TAG, "saved to:" + fileName);
                            }
                        }
                        settingsEditor.putInt("auto_index_project", projectIndex += 1);
                        settingsEditor.commit();
                        Globals.getInstance().getProjectsArrayList().add(project);
                        Globals.getInstance().sortProjects(mContext);
                        thisProject = project;
                        editor.putInt("fake_result_code", RESULT_OK);
                        setResult(RESULT_OK);
                        editor.putInt("project_id_extra", project.getId());
                        new SaveListsTask(mContext, getResources().getString(R.string.progress_dialog_saving_)).execute();
                    }
                }
            }
        };
    }

    /**
     * Returns the video id from a YouTube link, or an empty string. The input must be non-blank
     * and start with "http". The pattern looks for one of the markers youtu.be/, v/, u/ plus one
     * word character plus /, embed/, watch?v= or &v=, and captures what follows up to #, & or ?.
     * The greedy leading ".*" makes the last marker in the text win. For a link ending in watch?v=
     * followed by an 11-character id and "&t=5", the capture stops at & and returns the id. A
     * capture of any other length returns empty.
     */
    private String getYoutubeVideoId(String youtubeUrl) {
        String video_id = "";
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {
            String expression = "^.*(youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=|\\&v=)([^#\\&\\?]*).*";
            CharSequence input = youtubeUrl;
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                Log.d(TAG, "matcher.matches()!");
                String groupIndex1 = matcher.group(2);
                Log.d(TAG, "groupIndex1: " + groupIndex1);
                if (groupIndex1 != null && groupIndex1.length() == 11)
                    video_id = groupIndex1;
            }
        }
        return video_id;
    }

    /**
     * The first call initializes the player view with the API key; the result arrives later in
     * onInitializationSuccess or onInitializationFailure, and the cue happens there. The player
     * area is shown immediately through addVideo(true). Later calls cue the new mVideoId at
     * startPlaybackAt directly. If the player is initialized but mPlayer is null, nothing happens.
     * Any exception shows a toast and unlocks the URL field again.
     */
    private void initializeYouTubePlayer(){
        if (!playerInitialized){
            try {
                youtubeplayerview.initialize(getString(R.string.youtube_api_key), this);
                addVideo(true);
            } catch (Exception e){
                e.printStackTrace();
                mToast.setText(R.string.error_loading_video);
                mToast.show();
                addVideo(false);
            }
        }
        else if (mPlayer != null){
            try {
                mPlayer.cueVideo(mVideoId, startPlaybackAt);
                addVideo(true);
            } catch (Exception e){
                e.printStackTrace();
                mToast.setText(R.string.error_loading_video);
                mToast.show();
                addVideo(false);
            }
        }
    }

    /**
     * Fetches the video thumbnail behind a progress dialog that cannot be cancelled, so it is
     * ready as mThumbnailBitmap when the item is accepted. A failed fetch only shows a toast and
     * leaves any earlier bitmap in place.
     */
    private class GetThumbnailBitmap extends AsyncTask<Integer, String, Bitmap> {
        String mUrl;

        public GetThumbnailBitmap(String url){
            mUrl = url;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // Replaces the shared pDialog; onPostExecute dismisses whatever the field holds at
            // that time.
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage("Loading video...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Log.d(TAG, "fetching bitmap from url");
            return Globals.getInstance().getBitmapFromURL(mUrl);
        }

        /**
         * A null result from Globals.getBitmapFromURL counts as failure.
         */
        @Override
        protected void onPostExecute(Bitmap result) {

            pDialog.dismiss();
            if (result != null){
                Log.d(TAG, "Got bitmap!");
                mThumbnailBitmap = result;
            }
            else {
                Toast.makeText(getApplicationContext(), "Failed to get bitmap.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Wires the three video controls. The add button and the keyboard Done action both take the
     * URL, drop anything before the first "http", extract the id and, when one is found, start the
     * thumbnail fetch and cue the player. Otherwise a dialog explains the expected URL form.
     * Either way the keyboard is hidden afterwards. Cancel detaches the video.
     */
    private void setupYouTubeAcceptAndCancelButton(){

        addYouTubeAcceptImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(youtubeURLEditText.getText().toString().trim().length() == 0){
                    return;
                }
                String url = youtubeURLEditText.getText().toString().trim();
                // Text before "http" is discarded, so a pasted line with words in front of the
                // link still parses; text without "http" anywhere is rejected with the dialog.
                if (url.indexOf("http") > -1){
                    url = url.substring(url.indexOf("http"));
                    mVideoId = getYoutubeVideoId(url);
                    Log.d(TAG, "videoID: *" + mVideoId + "*");
                    if (mVideoId.length() > 0){

                        // The thumbnail address is built from the parsed id alone.
                        String thumbnailURL = "http://img.youtube.com/vi/" + mVideoId + "/mqdefault.jpg";
                        new GetThumbnailBitmap(thumbnailURL).execute();

                        // The thumbnail fetch and the player setup run side by side. The accepted
                        // item stores whichever thumbnail has arrived by the time the user
                        // accepts.
                        initializeYouTubePlayer();
                    }
                    else{
                        Globals.getInstance().showInformationDialog(mContext, getString(R.string.sorry_the_app_didn_t_understand_that_url_), getString(R.string.please_enter_just_the_youtube_url_eg_http_youtu_be_fg4sgtlacfw));
                    }
                }
                else{
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.sorry_the_app_didn_t_understand_that_url_), getString(R.string.please_enter_just_the_youtube_url_eg_http_youtu_be_fg4sgtlacfw));
                }

                youtubeURLEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(youtubeURLEditText.getWindowToken(), 0);
            }
        });

        youtubeURLEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Handles only the Done action. It returns false in every case, so the editor
                // still applies its default behaviour for the action.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if(youtubeURLEditText.getText().toString().length() == 0){
                        return false;
                    }
                    String url = youtubeURLEditText.getText().toString().trim();
                    if (url.indexOf("http") > -1){
                        url = url.substring(url.indexOf("http"));
                        mVideoId = getYoutubeVideoId(url);
                        Log.d(TAG, "videoID: *" + mVideoId + "*");
                        if (mVideoId.length() > 0){

                            String thumbnailURL = "http://img.youtube.com/vi/" + mVideoId + "/mqdefault.jpg";
                            new GetThumbnailBitmap(thumbnailURL).execute();

                            initializeYouTubePlayer();
                        }
                        else{
                            Globals.getInstance().showInformationDialog(mContext, getString(R.string.sorry_the_app_didn_t_understand_that_url_), getString(R.string.please_enter_just_the_youtube_url_eg_http_youtu_be_fg4sgtlacfw));
                        }
                    }
                    else{
                        Globals.getInstance().showInformationDialog(mContext, getString(R.string.sorry_the_app_didn_t_understand_that_url_), getString(R.string.please_enter_just_the_youtube_url_eg_http_youtu_be_fg4sgtlacfw));
                    }

                    youtubeURLEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(youtubeURLEditText.getWindowToken(), 0);
                }
                return false;
            }
        });

        // Detaches the video. It hides the player, clears the URL and releases the player, so the
        // next URL initializes the view again. It drops the thumbnail and marks the item's current
        // image file for deletion at the next accepted edit.
        cancelYouTubeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                youtubeplayerLayout.setVisibility(View.GONE);
                youtubeStartAtLayout.setVisibility(View.GONE);
                youtubeURLEditText.getEditableText().clear();
                if (mPlayer != null){
                    mPlayer.release();
                }
                playerInitialized = false;

                mThumbnailBitmap = null;

                // Only the field matching the current mode can be non-null, so at most one file is
                // marked. When several are set, the last check wins.
                if (thisRoutine != null && thisRoutine.getImageFileName() != null){
                    fileToDelete = thisRoutine.getImageFileName();
                }

                if (thisExercise != null && thisExercise.getImageFileName() != null){
                    fileToDelete = thisExercise.getImageFileName();
                }

                if (thisProject != null && thisProject.getImageFileName() != null){
                    fileToDelete = thisProject.getImageFileName();
                }

                addVideo(false);
            }
        });
    }

    /**
     * Switches between the attached and detached video states. Attached shows the player and
     * start-at fields and makes the URL field grey, unfocusable and without input, so the URL
     * cannot be edited while a video is attached. Detached reverses this with black text and URI
     * input. The addVideo field records the choice for the accept listeners and
     * onSaveInstanceState.
     */
    private void addVideo(boolean resume){
        if (resume){
            youtubeplayerLayout.setVisibility(View.VISIBLE);
            youtubeStartAtLayout.setVisibility(View.VISIBLE);
            youtubeURLEditText.setTextColor(Color.parseColor("lightgray"));
            youtubeURLEditText.setFocusable(false);
            youtubeURLEditText.setFocusableInTouchMode(false);
            youtubeURLEditText.setInputType(InputType.TYPE_NULL);
            addVideo = true;
        }
        else {
            youtubeplayerLayout.setVisibility(View.GONE);
            youtubeStartAtLayout.setVisibility(View.GONE);
            youtubeURLEditText.setTextColor(Color.parseColor("#000000"));
            youtubeURLEditText.setFocusable(true);
            youtubeURLEditText.setFocusableInTouchMode(true);
            youtubeURLEditText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            addVideo = false;
        }
    }

    /**
     * Releases the player, if one was created, before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "Entered onDestroy");
        if (mPlayer != null){
            mPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * A failed player setup only shows a toast asking to update YouTube. playerInitialized stays
     * false, so the next attach attempt initializes the view again.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Log.d(TAG, "Entered onInitializationSuccess");
        mToast.setText(R.string.please_update_your_youtube_app_);
        mToast.show();
    }

    /**
     * Keeps the player for later cues and releases. A restored player already holds its video, so
     * cueVideo runs only on a fresh initialization, at startPlaybackAt milliseconds.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        Log.d(TAG, "Entered onInitializationSuccess");
        mPlayer = player;
        if (!wasRestored) {
            player.cueVideo(mVideoId, startPlaybackAt);
        }
        playerInitialized = true;
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "Entered onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Entered onResume");
        super.onResume();
    }

    /**
     * Commits every value staged on the ActivtyResultsPrefsFile editor, such as fake_result_code
     * and the new item id, each time the activity pauses, including the pause that follows
     * finish().
     */
    @Override
    protected void onPause() {
        Log.d(TAG,"Entered onPause");
        editor.commit();

        Log.d(TAG, "result: "+activityResults.getInt("fake_result_code", 66));

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "Entered onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "Entered onRestart");
        super.onRestart();
    }

    /**
     * The register request restarts the screen whatever the result, so a newly stored login is
     * picked up. Every other request code is assumed to belong to the Facebook login and goes to
     * callbackManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REGISTER_REQUEST) {
            restart();
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the shared lists through Globals.putListsOutstate and the video state in the bundle.
     * It then commits activity_that_was_killed = true so that onCreate of the recreated instance
     * restores the lists from Globals.getListsOutstate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "Entered onSaveInstanceState");
        Globals.getInstance().putListsOutstate(this);
        outState.putBoolean(BOOL_ADD_VIDEO_STATE, addVideo);
        outState.putString(VIDEO_ID, mVideoId);

        editor.putBoolean("activity_that_was_killed", true);
        editor.commit();
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate when the activity is recreated. With a video attached it calls
     * initializeYouTubePlayer again with the restored id; otherwise it resets the video controls
     * to the detached state and clears the URL.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "Entered onRestoreInstanceState");
        addVideo = savedInstanceState.getBoolean(BOOL_ADD_VIDEO_STATE);
        mVideoId = savedInstanceState.getString(VIDEO_ID);

        if (addVideo)
            initializeYouTubePlayer();
        else {
            youtubeplayerLayout.setVisibility(View.GONE);
            youtubeStartAtLayout.setVisibility(View.GONE);
            youtubeURLEditText.getEditableText().clear();
            if (mPlayer != null) {
                mPlayer.release();
            }
            youtubeURLEditText.setTextColor(Color.parseColor("#000000"));
            playerInitialized = false;
            addVideo(false);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when SaveListsTask completes. When uploading it shows the upload confirmation and
     * keeps the activity open; otherwise it finishes, first opening the saved item when
     * CREATING_FROM_MANAGER was set.
     */
    @Override
    public void onFinishSaveListsTask() {
        if (mUploading) {
            upload();
        }
        else {
            if (getIntent().getBooleanExtra(CREATING_FROM_MANAGER, false)) {
                openItem();
            }

            finish();
        }
    }

    /**
     * Opens the saved item's screen for the mode, passing its id under the same extra key used to
     * open this activity for editing; the new screen comes up as this one finishes.
     */
    private void openItem(){
        int mode = getIntent().getIntExtra("mode", 5);
        switch(mode){
            case 1:
                Intent newOneMoreRepIntent = new Intent(mContext, NewOneMoreRepActivity.class);
                newOneMoreRepIntent.putExtra("exercise_id_extra", thisExercise.getId());
                startActivity(newOneMoreRepIntent);
                break;
            case 2:
                Intent routineIntent = new Intent(mContext, RoutineActivity.class);
                routineIntent.putExtra("routine_id_extra", thisRoutine.getId());
                startActivity(routineIntent);
                break;
            case 3:
                Intent projectIntent = new Intent(mContext, ProjectActivity.class);
                projectIntent.putExtra("project_id_extra", thisProject.getId());
                startActivity(projectIntent);
        }
    }

    /**
     * Asks for confirmation. Yes uploads the current item of the mode; Cancel leaves the saved
     * form open.
     */
    private void upload(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.upload_question);
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_upload_) + thisTypeString + "?");
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int mode = getIntent().getIntExtra("mode", 5);
                switch(mode){
                    case 1:
                        uploadExercise(thisExercise);
                        break;
                    case 2:
                        uploadRoutine(thisRoutine);
                        break;
                    case 3:
                        uploadProject(thisProject);
                        break;
                }
            }
        });
        builder.show();
    }

    private void uploadExercise(Exercise exercise){
        Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        exercise = prepareForUpload(mGson.fromJson(mGson.toJson(exercise), Exercise.class));
        String encodedJson = Globals.getInstance().toUTF8(mGson.toJson(exercise));

        String[] attemptArray = new String[9];
        attemptArray[0] = Globals.getInstance().toUTF8(exercise.getName());
        attemptArray[1] = Globals.getInstance().toUTF8(exercise.getVideoID());
        attemptArray[2] = Globals.getInstance().toUTF8(exercise.getDescription());
        attemptArray[3] = encodedJson;
        // The type code is 1 for exercises, and slot 7 is null because exercises send no duration.
        attemptArray[4] = "1";// type
        attemptArray[5] = ""+exercise.getLevel();
        attemptArray[6] = ""+exercise.getFocus();
        attemptArray[7] = null;
        attemptArray[8] = ""+exercise.getNetworkItemId();

        new UploadItem().execute(attemptArray);
    }

    /**
     * Same as uploadExercise, with type code 2 and the routine's duration in milliseconds as a
     * string in slot 7.
     */
    private void uploadRoutine(Routine routine){
        Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        routine = prepareForUpload(mGson.fromJson(mGson.toJson(routine), Routine.class));
        String encodedJson = Globals.getInstance().toUTF8(mGson.toJson(routine));

        String[] attemptArray = new String[9];
        attemptArray[0] = Globals.getInstance().toUTF8(routine.getName());
        attemptArray[1] = Globals.getInstance().toUTF8(routine.getVideoID());
        attemptArray[2] = Globals.getInstance().toUTF8(routine.getDescription());
        attemptArray[3] = encodedJson;
        attemptArray[4] = "2";// type
        attemptArray[5] = ""+routine.getLevel();
        attemptArray[6] = ""+routine.getFocus();
        attemptArray[7] = ""+routine.getDuration();
        attemptArray[8] = ""+routine.getNetworkItemId();

        new UploadItem().execute(attemptArray);
    }

    /**
     * Same as uploadExercise, with type code 3 and no duration. The copy includes the project's
     * steps, so prepareForUpload claims nested items on the copy too.
     */
    private void uploadProject(Project project){
        Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        project = prepareForUpload(mGson.fromJson(mGson.toJson(project), Project.class));
        String encodedJson = Globals.getInstance().toUTF8(mGson.toJson(project));

        String[] attemptArray = new String[9];
        attemptArray[0] = Globals.getInstance().toUTF8(project.getName());
        attemptArray[1] = Globals.getInstance().toUTF8(project.getVideoID());
        attemptArray[2] = Globals.getInstance().toUTF8(project.getDescription());
        attemptArray[3] = encodedJson;
        attemptArray[4] = "3";// type
        attemptArray[5] = ""+project.getLevel();
        attemptArray[6] = ""+project.getFocus();
        attemptArray[7] = null;
        attemptArray[8] = ""+project.getNetworkItemId();

        new UploadItem().execute(attemptArray);
    }

    /**
     * Claims an unowned exercise, one with user id 0, for the logged-in user by setting its id and
     * name from UserLoginPrefsFile. An exercise that already has an owner keeps it.
     */
    private Exercise prepareForUpload(Exercise exercise){
        if (exercise.getUserId() == 0) {
            exercise.setUserId(loginPrefs.getInt(TAG_USER_ID, 0));
            exercise.setUserName(loginPrefs.getString(TAG_NAME, ""));
        }
        return exercise;
    }

    /**
     * Claims every contained exercise, including each exercise of a superset, before claiming the
     * routine itself, so the whole uploaded tree carries an owner.
     */
    private Routine prepareForUpload(Routine routine){

        for (RoutineListItem routineListItem : routine.getRoutineListItems()){
            if (routineListItem.getSuperset() != null){
                for (Exercise exercise: routineListItem.getSuperset().getExercises()){
                    prepareForUpload(exercise);
                }
            }
            else {
                prepareForUpload(routineListItem.getExercise());
            }
        }

        if (routine.getUserId() == 0) {
            routine.setUserId(loginPrefs.getInt(TAG_USER_ID, 0));
            routine.setUserName(loginPrefs.getString(TAG_NAME, ""));
        }

        return routine;
    }

    /**
     * Walks each step and claims its exercise, routine and nested project, recursing through
     * nested projects, before claiming the project itself.
     */
    private Project prepareForUpload(Project project){

        for (Step step : project.getSteps()){
            if (step.getExercise() != null){
                prepareForUpload(step.getExercise());
            }
            if (step.getRoutine() != null){
                prepareForUpload(step.getRoutine());
            }
            if (step.getProject() != null){
                prepareForUpload(step.getProject());
            }
        }

        if (project.getUserId() == 0) {
            project.setUserId(loginPrefs.getInt(TAG_USER_ID, 0));
            project.setUserName(loginPrefs.getString(TAG_NAME, ""));
        }

        return project;
    }

    /**
     * Posts one item to Globals.UPLOAD_ITEM_URL with the stored credentials and the app version
     * string. doInBackground returns the server's success code, or 0 on any exception. On success
     * it records the returned network item id and version on the local item and saves the lists.
     */
    class UploadItem extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(getString(R.string.uploading_) + typeString);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... args) {

            String name = args[0];
            String video_id = args[1];
            String description = args[2];
            String encoded_json = args[3];
            String type = args[4];
            String level = args[5];
            String focus = args[6];
            String duration = args[7];
            String network_item_id = args[8];

            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Parameters are sent in this order under fixed names. A null slot, such as the
                // exercise duration, is added as a pair with a null value.
                params.add(new BasicNameValuePair("title", name));
                params.add(new BasicNameValuePair(VIDEO_ID, video_id));
                params.add(new BasicNameValuePair("description", description));
                params.add(new BasicNameValuePair("encoded_json", encoded_json));
                params.add(new BasicNameValuePair("type", type));
                params.add(new BasicNameValuePair("level", level));
                params.add(new BasicNameValuePair("body_part", focus));
                params.add(new BasicNameValuePair("duration", duration));
                params.add(new BasicNameValuePair("network_item_id", network_item_id));

                // credentials_key is the stored user_password value. It holds the typed password
                // after a password login, or the Facebook access token after a Facebook login.
                params.add(new BasicNameValuePair("credentials_id", "" + loginPrefs.getInt(TAG_USER_ID, 0)));
                params.add(new BasicNameValuePair("credentials_key", loginPrefs.getString("user_password", "")));

                String versionCode = getString(R.string.app_version);
                params.add(new BasicNameValuePair("version", versionCode));

                String upload_item_url = Globals.UPLOAD_ITEM_URL;

                Log.d("request!", "starting");


                // getting JSON Object
                JSONObject json = jsonParser.makeHttpRequest(upload_item_url, "POST", params);

                // check log for json response
                Log.d("Upload item attempt", json.toString());

                // json success tag
                int success = json.getInt(TAG_SUCCESS);
                if (success == 1) {
                    // upload was successful
                    int mode = getIntent().getIntExtra("mode", 0);
                    // Mode defaults to 0 here, so a missing mode matches no case and nothing is
                    // recorded. The real item (thisExercise, thisRoutine or thisProject) is
                    // updated, not the upload copy.
                    switch(mode){
                        case 1:
                            thisExercise.setNetworkItemId(json.getInt(TAG_NETWORK_ITEM_ID));
                            thisExercise.setVersion(json.getInt(TAG_ITEM_VERSION));
                            Log.d(TAG, "thisExercise.getNetworkItemId(): " + thisExercise.getNetworkItemId());
                            Log.d(TAG, "thisExercise.getVersion(): " + thisExercise.getVersion());
                            break;
                        case 2:
                            thisRoutine.setNetworkItemId(json.getInt(TAG_NETWORK_ITEM_ID));
                            thisRoutine.setVersion(json.getInt(TAG_ITEM_VERSION));
                            Log.d(TAG, "thisRoutine.getNetworkItemId(): " + thisRoutine.getNetworkItemId());
                            Log.d(TAG, "thisRoutine.getVersion(): " + thisRoutine.getVersion());
                            break;
                        case 3:
                            thisProject.setNetworkItemId(json.getInt(TAG_NETWORK_ITEM_ID));
                            thisProject.setVersion(json.getInt(TAG_ITEM_VERSION));
                            Log.d(TAG, "thisProject.getNetworkItemId(): " + thisProject.getNetworkItemId());
                            Log.d(TAG, "thisProject.getVersion(): " + thisProject.getVersion());
                    }

                    // Persists the new network id and version together with the rest of the lists.
                    Globals.getInstance().saveLists(mContext);
                }
                return success;
            } catch (JSONException e) { // unknown error has occurred
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any caught exception, including a null JSON reply failing at toString;
            // onPostExecute reports it as a network problem.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result){

            pDialog.dismiss();

            // 0 is a network problem. 1 opens the logged-in user's profile and finishes. 10 to 40
            // show numbered error texts, 66 goes to Globals.handleInavlidCredentials and 666 to
            // Globals.forceUpdate. Any other code only dismisses the dialog.
            switch (result){
                case 0:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:

                    Intent profileIntent = new Intent(mContext, ViewUserProfileActivity.class);
                    profileIntent.putExtra(TAG_USER_ID, loginPrefs.getInt(TAG_USER_ID,0));
                    mContext.startActivity(profileIntent);
                    finish();

                    break;
                case 10:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), "Error1");
                    break;
                case 20:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), "Error2");
                    break;
                case 30:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), "Error3");
                    break;
                case 40:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), "Error4");
                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;
            }
        }
    }

    /**
     * Logs in with a username and password at Globals.LOGIN_URL. On success it stores the user in
     * UserLoginPrefsFile and restarts the screen, which then shows the editor.
     */
    class AttemptLogin extends AsyncTask<String, String, Integer> {

        /**
         * Field initializers run when the task is constructed on the UI thread, so doInBackground
         * works with copied strings and does not touch the views.
         */
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(getString(R.string.attempting_login_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... args) {

            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
                params.add(new BasicNameValuePair("firebase_token", settings.getString("firebase_token", "")));


                String login_url = Globals.LOGIN_URL;


                Log.d("request!", "starting");


                // getting JSON Object
                JSONObject json = jsonParser.makeHttpRequest(login_url, "POST", params);

                // check log for json response
                Log.d("Login attempt", json.toString());

                // json success tag
                int success = json.getInt(TAG_SUCCESS);
                // The id, name and password written here are what onCreate and UploadItem read
                // later. commit writes them before the task returns, so restart() sees them.
                if (success == 1) {
                    // successfully logged in
                    Log.d("Login Successful!", json.toString());

                    SharedPreferences.Editor editor = loginPrefs.edit();
                    editor.putInt(TAG_USER_ID, json.getInt(TAG_USER_ID));
                    editor.putString(TAG_NAME, json.getString(TAG_NAME));
                    editor.putString("user_password", password);

                    editor.commit();
                }
                return success;
            } catch (JSONException e) { // unknown error has occurred
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer success){
            super.onPostExecute(success);

            pDialog.dismiss();

            // 0 is a network problem, 1 restarts logged in, 2 means wrong credentials, and 3 opens
            // the email-verification help screen. Other codes only dismiss the dialog and leave
            // the login form showing.
            switch(success){
                case 0:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:
                    restart();
                    break;
                case 2:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.invalid_username_or_password));
                    break;
                case 3:
                    Intent helpIntent = new Intent(mContext, HelpActivity.class);
                    helpIntent.putExtra("help_mode", Globals.VERIFY_EMAIL_HELP);
                    startActivity(helpIntent);
                    break;
            }
        }
    }

    /**
     * Logs in through Facebook at Globals.FB_LOGIN_URL using the current Facebook profile, the
     * access token and the optional email, and on success stores the user like a password login.
     */
    class AttemptFBLogin extends AsyncTask<String, String, Integer> {

        private AccessToken mAccessToken;
        private String mEmail;

        public AttemptFBLogin(AccessToken at, String em){
            mAccessToken = at;
            mEmail = em;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(getString(R.string.accessing_with_facebook));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... args) {

            // The lists are saved on the background thread before the login request.
            Globals.getInstance().saveLists(mContext);

            Profile profile = Profile.getCurrentProfile();

            // Without a current Facebook profile no request is made and 0 is returned, which shows
            // the network error and brings the login form back.
            if (profile != null){
                String fb_id = Globals.getInstance().toUTF8(Profile.getCurrentProfile().getId());
                String name = Globals.getInstance().toUTF8(Profile.getCurrentProfile().getName());
                String fb_token = Globals.getInstance().toUTF8(mAccessToken.getToken().toString());
                String fb_email = Globals.getInstance().toUTF8(mEmail);

                // Sends a 512 by 512 profile picture address along with the id, name, token and
                // email.
                Uri profilePictureUri = Profile.getCurrentProfile().getProfilePictureUri(512,512);
                String photo_url = Globals.getInstance().toUTF8(profilePictureUri.toString());

                try {
                    // Building Parameters
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("fb_id", fb_id));
                    params.add(new BasicNameValuePair("fb_email", fb_email));
                    params.add(new BasicNameValuePair("fb_token", fb_token));
                    params.add(new BasicNameValuePair("name", name));
                    params.add(new BasicNameValuePair("photo_url", photo_url));
                    params.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
                    params.add(new BasicNameValuePair("language_code", Locale.getDefault().getLanguage()));
                    params.add(new BasicNameValuePair("firebase_token", settings.getString("firebase_token", "")));

                    Log.d(TAG, "name: " + name);

                    String login_url = Globals.FB_LOGIN_URL;


                    Log.d("request!", "starting");


                    // getting JSON Object
                    JSONObject json = jsonParser.makeHttpRequest(login_url, "POST", params);

                    // check log for json response
                    Log.d("Login attempt", json.toString());

                    // json success tag
                    int success = json.getInt(TAG_SUCCESS);
                    // On success the user id and name are written to UserLoginPrefsFile as with a
                    // password login.
                    if (success == 1) {
                        // successfully logged in
                        Log.d("Login Successful!", json.toString());

                        SharedPreferences.Editor editor = getSharedPreferences("UserLoginPrefsFile",
                                MODE_PRIVATE).edit();
                        editor.putInt(TAG_USER_ID, json.getInt(TAG_USER_ID));
                        editor.putString(TAG_NAME, json.getString(TAG_NAME));
                        // The Facebook access token is stored as user_password, so later uploads
                        // send it as credentials_key.
                        editor.putString("user_password", mAccessToken.getToken().toString());

                        editor.commit();
                    }
                    return success;
                } catch (JSONException e) { // unknown error has occurred
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.d("AttemptFBLogin", "Profile.getCurrentProfile() == NULL");
            }
            return 0;

        }

        @Override
        protected void onPostExecute(Integer success) {
            super.onPostExecute(success);

            pDialog.dismiss();

            // Every outcome except success shows the login form again. The default case covers any
            // code not listed, such as 3, with the network-error dialog.
            switch(success){
                case 0:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
                    loginLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    restart();
                    break;
                case 2:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.oops_), getString(R.string.invalid_username_or_password));
                    loginLayout.setVisibility(View.VISIBLE);
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    loginLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    Globals.getInstance().showInformationDialog(mContext, getString(R.string.error), getString(R.string.there_was_a_network_problem_please_try_again_));
                    loginLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Writes the bitmap to a private file in the app's internal files directory, compressed as
     * JPEG at quality 100. It returns false and logs on any failure, in which case callers keep
     * the item's previous image file name.
     */
    public boolean saveImageToInternalStorage(Bitmap bitmapImage, String fileName){
        try {
            FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);

            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return true;
        }
        catch (Exception e) {
            Log.e("saveToInternalStorage()", e.getMessage());
            return false;
        }
    }

    /**
     * Relaunches this activity with the same intent and extras and finishes the current instance,
     * so onCreate re-reads the login state from UserLoginPrefsFile.
     */
    private void restart(){
        startActivity(getIntent());
        finish();
    }

}
