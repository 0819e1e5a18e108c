/*
 * Keeps the app's process-wide state in one lazily created singleton: the in-memory lists of
 * exercises, routines, projects and speed-dial entries, plus preference keys, endpoint URLs and
 * numeric mode codes that other classes share. initializeAndLoadArrayLists fills the lists from
 * JSON in the persistent preferences and relinks nested references by id. performInitialSetup then
 * needs those lists to be non-null, because it renames, seeds them on first launch, runs one-time
 * migrations and writes everything back through saveLists. The add*ToList helpers take new ids
 * from counters in the settings preferences and merge entries that match by name and user id. The
 * rest are helpers for popups, dialogs, logout, request parameters, image encoding and sorting the
 * shared lists by a stored mode.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Only one instance exists per process, reached through getInstance; every caller sees and mutates
 * the same lists and flags.
 */
public class Globals {

	public static final String TAG = "Globals";
	/**
	 * Becomes true only after every step of performInitialSetup has run; an exception partway
	 * leaves it false, and nothing shown here resets it.
	 */
	private boolean isSetupComplete;
	/**
	 * Holds the version code seen by notifyNews; the default 0 means the first comparison treats
	 * any positive version code as new.
	 */
	public static final String LAST_VERSION_USED = "last_version_used";
	/**
	 * Boolean flags in the settings preferences that make updateV45 and updateV46 run at most once
	 * each; they are written only through the caller's editor, so they persist only when that
	 * editor is committed.
	 */
	public static final String UPDATE_VERSION_45 = "update_version_45";
	public static final String UPDATE_VERSION_46 = "update_version_46";
	public static final String EXERCISE_LIST_STATE = "exercise_list_state";
	public static final String ROUTINE_LIST_STATE = "routine_list_state";
	public static final String PROJECT_LIST_STATE = "project_list_state";
	public static final String REQUEST_STACK_STATE = "request_stack_state";
	/**
	 * Null until the first getInstance call creates the single object.
	 */
	private static Globals instance;
	/**
	 * Settings file that holds the launch count, the id counters, the sort modes, the migration
	 * flags and the seen-dialog flags.
	 */
	public static final String SETTINGS_PREFS = "settingsPrefs";
	public static final String ACTIVITY_RESULTS_PREFS = "ActivtyResultsPrefsFile";
	/**
	 * HOST and WEBSERVICE_FOLDER both end in "/", which every endpoint below relies on when
	 * appending a file name. Changing the folder moves all endpoints at once. The system properties
	 * calisthenics.host, calisthenics.bucket and calisthenics.geonames point the app at another server.
	 */
	public static final String HOST = System.getProperty("calisthenics.host", "https://www.fitness-service.example/");
	public static final String WEBSERVICE_FOLDER = "webservice/v59/";
	public static final String APPITEMS_URL = HOST + WEBSERVICE_FOLDER + "appitems.php";
	public static final String COMMENTSBYITEMS_URL = HOST + WEBSERVICE_FOLDER + "commentsbyitem.php";
	/**
	 * Keys inside USER_LOGIN_PREFS; credentials reads USER_ID and USER_PASSWORD, and logout,
	 * forceUpdate and handleInavlidCredentials clear the whole file, so every key stored there is
	 * lost on those paths.
	 */
	public static final String USER_ID = "user_id";
	public static final String USER_DISPLAY_NAME = "name";
	public static final String USERNAME = "username";
	public static final String USER_PASSWORD = "user_password";
	public static final String USER_FIREBASE_TOKEN = "user_firebase_token";
	public static final String FIREBASE_TOKEN = "firebase_token";
	public static final String UPLOAD_SERVER_URL = HOST + WEBSERVICE_FOLDER + "upload_profile_image_to_bucket.php";
	public static final String POSTS_BY_GROUP_URL = HOST + WEBSERVICE_FOLDER + "postsbygroup.php";
	public static final String MEMBERS_BY_GROUP_URL = HOST + WEBSERVICE_FOLDER + "membersbygroup.php";
	public static final String LOGIN_URL = HOST + WEBSERVICE_FOLDER + "login.php";
	public static final String LOGOUT_URL = HOST + WEBSERVICE_FOLDER + "logout.php";
	public static final String FB_LOGIN_URL = HOST + WEBSERVICE_FOLDER + "fb_login.php";
	public static final String REGISTER_URL = HOST + WEBSERVICE_FOLDER + "register.php";
	public static final String INBOX_URL = HOST + WEBSERVICE_FOLDER + "inbox.php";
	public static final String CONVERSATION_URL = HOST + WEBSERVICE_FOLDER + "conversation.php";
	public static final String NEW_MESSAGE_URL = HOST + WEBSERVICE_FOLDER + "newmessage.php";
	public static final String NOTIFICATIONS_URL = HOST + WEBSERVICE_FOLDER + "notifications.php";
	public static final String NOTIFICATIONS_BY_GROUP_URL = HOST + WEBSERVICE_FOLDER + "group_notifications_by_group.php";
	public static final String REGISTER_FIREBASE_TOKEN_URL = HOST + WEBSERVICE_FOLDER + "register_firebase_token.php";
	public static final String DELETE_MESSAGE_URL = HOST + WEBSERVICE_FOLDER + "deletemessagecopy.php";
	public static final String DELETE_CONVERSATION_URL = HOST + WEBSERVICE_FOLDER + "deleteconversationcopy.php";
	public static final String ADD_COMMENT_URL = HOST + WEBSERVICE_FOLDER + "addcomment.php";
	public static final String LIST_GROUPS_URL = HOST + WEBSERVICE_FOLDER + "listgroups.php";
	public static final String GROUPS_URL = HOST + WEBSERVICE_FOLDER + "groupbsbyid.php";
	public static final String CREATE_GROUP_URL = HOST + WEBSERVICE_FOLDER + "creategroup.php";
	public static final String JOIN_GROUP_URL = HOST + WEBSERVICE_FOLDER + "joingroup.php";
	public static final String LEAVE_GROUP_URL = HOST + WEBSERVICE_FOLDER + "leavegroup.php";
	public static final String CREATE_POST_URL = HOST + WEBSERVICE_FOLDER + "post_to_group.php";
	public static final String EDIT_COMMENT_URL = HOST + WEBSERVICE_FOLDER + "editcomment.php";
	public static final String GET_USER_INFO_URL = HOST + WEBSERVICE_FOLDER + "getuserinfo.php";
	public static final String UPDATE_USER_INFO_URL = HOST + WEBSERVICE_FOLDER + "update_user_phrase.php";
	public static final String GET_GROUP_INFO_URL = HOST + WEBSERVICE_FOLDER + "getgroupinfo.php";
	public static final String UPDATE_GROUP_INFO_URL = HOST + WEBSERVICE_FOLDER + "update_group_info.php";
	public static final String GET_POST_URL = HOST + WEBSERVICE_FOLDER + "getpostinfo.php";
	public static final String COUNT_DOWNLOAD = HOST + WEBSERVICE_FOLDER + "countdownload.php";
	public static final String IS_NAME_AVAILABLE_URL = HOST + WEBSERVICE_FOLDER + "is_name_available.php";
	public static final String IS_USERNAME_AVAILABLE_URL = HOST + WEBSERVICE_FOLDER + "is_username_available.php";
	public static final String GET_BACKUP_URL = HOST + WEBSERVICE_FOLDER + "getbackup.php";
	public static final String UPLOAD_BACKUP_URL = HOST + WEBSERVICE_FOLDER + "createbackup.php";
	public static final String UPLOAD_ITEM_URL = HOST + WEBSERVICE_FOLDER + "createappitem.php";
	public static final String GET_ITEM_INFO_URL = HOST + WEBSERVICE_FOLDER + "getappiteminfo.php";
	public static final String UPLOAD_IMAGE_URL = HOST + WEBSERVICE_FOLDER + "upload_image_to_bucket.php";
	public static final String GET_USER_IMAGES_URL = HOST + WEBSERVICE_FOLDER + "userimagesbyuserid.php";
	public static final String ACCOUNT_RECOVERY_URL = HOST + WEBSERVICE_FOLDER + "account_recovery.php";
	public static final String RESEND_VERIFICATION_URL = HOST + WEBSERVICE_FOLDER + "resend_verification.php";
	public static final String PHOTO_INFO_URL = HOST + WEBSERVICE_FOLDER + "photoinfo.php";
	public static final String UPDATE_USER_IMAGE_URL = HOST + WEBSERVICE_FOLDER + "edituploadedimage.php";
	public static final String DELETE_ACCOUNT_URL = HOST + WEBSERVICE_FOLDER + "delete_account.php";
	public static final String UPDATE_USERNAME_URL = HOST + WEBSERVICE_FOLDER + "update_username.php";
	public static final String UPDATE_EMAIL_URL = HOST + WEBSERVICE_FOLDER + "update_email.php";
	public static final String UPDATE_PASSWORD_URL = HOST + WEBSERVICE_FOLDER + "update_password.php";
	public static final String DELETE_ITEM_URL = HOST + WEBSERVICE_FOLDER + "delete_app_item.php";
	public static final String HOMPAGE_BLOG_URL = HOST + WEBSERVICE_FOLDER + "homepage_blog_post.php";
	public static final String CHECK_MAIL_URL = HOST + WEBSERVICE_FOLDER + "checkmail.php";
	public static final String GET_BACKGROUNDS_URL = HOST + WEBSERVICE_FOLDER + "getbackgrounds.php";
	public static final String UPDATE_OPS_URL = HOST + WEBSERVICE_FOLDER + "update_operator_level.php";
	public static final String GET_HIGHLIGHT_URL = HOST + WEBSERVICE_FOLDER + "get_highlighted_appitem_test.php";
	public static final String UPDATE_BANNED_URL = HOST + WEBSERVICE_FOLDER + "update_banned_status.php";
	public static final String CENSOR_POST_URL = HOST + WEBSERVICE_FOLDER + "censor_post.php";

	/**
	 * Keys under which save* writes and load* reads the JSON form of each list in
	 * PERSISTENT_STORAGE_PREFS; renaming one makes the next load find nothing and start from an
	 * empty list.
	 */
	public static final String SPEED_DIAL_LIST_GSON = "SpeedDialDataGson";
	public static final String SPEED_DIAL_STATE = "speed_dial_state";
	public static final String EXERCISE_LIST_GSON = "ExerciseDataGson";
	public static final String ROUTINE_LIST_GSON = "RoutineDataGson";
	public static final String PROJECT_LIST_GSON = "ProjectDataGson";
	public static final String PERFORM_INITIAL_SETUP = "perfom_initial_setup";
	public static final String BOOL_ACTIVITY_THAT_WAS_KILLED = "activity_that_was_killed";
	/**
	 * Keys for the stored sort mode of each manager screen; sortExercises, sortRoutines and
	 * sortProjects read the last three, and loadPreInstalledItems sets all three to SORT_BY_DATE
	 * on first launch.
	 */
	public static final String SORT_EXERCISES_IN_ADD_TO_ROUTINE_BY = "sortExercisesInAddtoRouitineBy";
	public static final String SORT_EXERCISE_MANAGER_BY = "exerciseManagerSortedBy";
	public static final String SORT_ROUTINE_MANAGER_BY = "routineManagerSortedBy";
	public static final String SORT_PROJECT_MANAGER_BY = "projectManagerSortedBy";
	/**
	 * Values stored under the sort keys; SORT_BY_PROGRESS has a case only in sortProjects, so
	 * stored for exercises or routines it leaves their order as it is.
	 */
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_USE = 2;
	public static final int SORT_BY_DATE = 3;
	public static final int SORT_BY_PROGRESS = 4;
	public static final int SORT_BY_USERNAME = 5;
	public static final int SORT_BY_LEVEL = 6;
	public static final int SORT_BY_FOCUS = 7;
	public static final String S3_BUCKET_NAME_USERIMAGES = "exampleuserimages";
	/**
	 * Ends in "/" so an image key can be appended directly; the calisthenics.bucket system
	 * property replaces the whole prefix, bucket name included.
	 */
	public static final String S3_BUCKET_PREFIX_USERIMAGES = System.getProperty("calisthenics.bucket", "http://s3-us-west-2.amazonaws.com/" + S3_BUCKET_NAME_USERIMAGES + "/");
	/**
	 * Ends in "/" so the service names below are appended directly; the next constants name the
	 * JSON fields read from a response and the query parameters sent with a request.
	 */
	public static final String GEONAMES_API = System.getProperty("calisthenics.geonames", "http://api.geonames.org/");
	public static final String GEONAMES_COUNTRY_WEBSERVICE = GEONAMES_API + "countryInfoJSON";
	public static final String GEONAMES_CHILDREN_WEBSERVICE = GEONAMES_API + "childrenJSON";
	public static final String GEONAMES_RESPONSE_ARRAY = "geonames";
	public static final String GEONAMES_RESPONSE_GEONAME_ID = "geonameId";
	public static final String GEONAMES_RESPONSE_NAME = "name";
	public static final String GEONAMES_RESPONSE_COUNTRY_NAME = "countryName";
	public static final String GEONAMES_PARAMS_USERNAME = "username";
	public static final String GEONAMES_USERNAME = "YOUR_GEONAMES_USERNAME";
	public static final String GEONAMES_PARAMS_GEONAME_ID = "geonameId";
	public static final String GEONAMES_PARAMS_LANG = "lang";

	/**
	 * Holds the JSON of the four lists, kept apart from SETTINGS_PREFS so clearing one file does
	 * not touch the other.
	 */
	public static final String PERSISTENT_STORAGE_PREFS = "persistent_storage_prefs";
	/**
	 * Cleared wholesale on logout, forced update and invalid credentials.
	 */
	public static final String USER_LOGIN_PREFS ="UserLoginPrefsFile";
	/**
	 * Read by performInitialSetup with a default of 1 and incremented on every setup call.
	 */
	public static final String APP_LAUNCH_COUNT = "app_lauch_count";
	/**
	 * The add*ToList methods read and write these counters through string literals with the same
	 * text, so the key text and those literals must stay equal or ids restart from 1.
	 */
	public static final String AUTO_INDEX_EXERICE = "auto_index_exercise";
	public static final String AUTO_INDEX_ROUTINE = "auto_index_routine";
	public static final String AUTO_INDEX_PROJECT = "auto_index_project";
	/**
	 * Seen flags in SETTINGS_PREFS; the show* tip methods below return early when
	 * SEEN_LONG_PRESS_DIALOG or SEEN_TAP_OR_LONG_PRESS_DIALOG is true.
	 */
	public static final String SEEN_TUTORIAL_1 = "seen_tutorial_1";
	public static final String SEEN_EXERCISE_DESCRIPTION = "seen_exercise_description";
	public static final String SEEN_ROUTINE_DESCRIPTION = "seen_routine_description";
	public static final String SEEN_PROJECT_DESCRIPTION = "seen_project_description";
	public static final String SEEN_NEWS = "seen_news";
	public static final String SEEN_LONG_PRESS_DIALOG = "seen_long_press_dialog";
	public static final String SEEN_TAP_OR_LONG_PRESS_DIALOG = "seen_tap_or_long_press_dialog";
	public static final String SEEN_CREATE_GROUP_DIALOG = "seen_create_group_dialog";

	/**
	 * Intent extra keys shared between activities and fragments so sender and receiver agree on
	 * the same text.
	 */
	public static final String EXERCISE_EXTRA = "exercise_from_activity_name";
	public static final String ROUTINE_EXTRA = "routine_from_activity_name";
	public static final String PROJECT_EXTRA = "project_from_activity_name";
	public static final String EXERCISE_ID_EXTRA = "exercise_id_extra";
	public static final String ROUTINE_ID_EXTRA = "routine_id_extra";
	public static final String PROJECT_ID_EXTRA = "project_id_extra";
	public static final String EXERCISE_FOR_FRAGMENT = "exercise_for_fragment";
	public static final String DIALOG_REQUEST_CODE = "dialog_request_code";
	public static final String DIALOG_STARTED_BY = "dialog_started_by";
	public static final String DIALOG_TITLE = "dialog_title";
	public static final String EDITING = "editing";
	public static final String HELP_MODE = "help_mode";
	public static final String PAGE_MODE = "page_mode";
	public static final String PYRAMID_MODE = "pyramid_mode";

	/**
	 * Null until initializeAndLoadArrayLists or a setter runs; the getters hand out these same
	 * list objects, so any caller's change is shared app-wide and persists only after a save call.
	 */
	private ArrayList<Exercise> exercisesArrayList;
	private ArrayList<Project> projectsArrayList;
	private ArrayList<SpeedDialObject> speedDialArrayList;
	private ArrayList<Routine> routinesArrayList;

	/**
	 * Several groups reuse the same numbers (EXERCISE_MODE, FULL_BODY, LEVEL_BEGINNER and
	 * ONEMOREREP_HELP are all 1), so a value means something only when compared within its own
	 * group.
	 */
	public static final int EXERCISE_MODE = 1;
	public static final int ROUTINE_MODE = 2;
	public static final int PROJECT_MODE = 3;
	public static final int CONSULT_MODE = 4;
	public static final int FULL_BODY = 1;
	public static final int UPPER_BODY = 2;
	public static final int LOWER_BODY = 3;
	public static final int CORE = 4;
	public static final int LEVEL_BEGINNER = 1;
	public static final int LEVEL_INTERMEDIATE = 2;
	public static final int LEVEL_ADVANCED = 3;
	public static final int STARTED_BY_FRAGMENT = 9;
	public static final int STARTED_BY_ACTIVITY = 10;
	public static final int TRIANGLE_ACTIVITY = 11;
	public static final int w_ACTIVITY = 12;
	public static final int MAX_ACTIVITY = 13;
	public static final int IN_CYCLE_ACTIVITY = 14;
	public static final int ROUTINE_LIST_ITEM_MODE =17;
	public static final int STEPS_MODE	=18;
	public static final  int ONEMOREREP_HELP=1;
	public static final int NETWORK_HELP=7;
	public static final int TRIANGLE_HELP=3;
	public static final int W_HELP=4;
	public static final int TOS_HELP=6;
	public static final int HOLD_FOR_TIME_HELP=2;
	public static final	int SUPER_SET_HELP=5;
	public static final int VERIFY_EMAIL_HELP=8;
	public static final int ABOUT_HELP=9;
	public static final String	FAKE_SERIALIZED_DATA="fake_serialized_data";
	public static final String FAKE_RESULT_CODE="fake_result_code";
	public static final String FAKE_REQUEST_CODE="fake_request_code";
	public static final String IS_SUPERSET="is_superset";
	public static final int CHECKLIST_DELETION =1;
	public static final int CHECKLIST_NORMAL =2;
	public static final int CHECKLIST_REMOVAL =3;

	public static final String ENABLE_PUSH_NOTIFICATIONS ="enable_push_notifications";

	public static final String MODE = "mode";
	/**
	 * Set by performInitialSetup; the add*ToList methods use it to reach the settings preferences,
	 * so they need setup to have assigned it first.
	 */
	private Context currentContext; // will be used for multiple purposes
	/**
	 * Plain flags stored for other classes; this class only gets and sets them.
	 */
	private boolean activityInForeground;
	private boolean routineActivityInForeground; // only needed for RoutineActivity
	private boolean routineRestTimerRunning; // used to start and stop rest timer on home button press
	private boolean instructionSwipeOK;
	/**
	 * Holds a strong reference to an activity until clearForegroundActivity or the next
	 * setForegroundActivity replaces it.
	 */
	private Activity currentActivity; // activity currently in front


	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private Globals(){}

	/**
	 * Synchronized so that two threads calling at once cannot each see null and build separate
	 * instances.
	 */
	public static synchronized Globals getInstance(){
		if(instance==null){
			instance=new Globals();
		}
		return instance;
	}

	/* Here we initialize all the items that need to be collected
	* for later use in the application
	*
	*/
	public void performInitialSetup(Context c, boolean userDataIsChanging){
		Log.d(TAG, "Starting Initial Setup");
		currentContext = c;
		// The SDK is given the application context rather than c, so it does not hold on to an
		// activity.
		FacebookSdk.sdkInitialize(currentContext.getApplicationContext());
		//EXTRACT SOME ITEMS FROM PREFERENCES FILE
		SharedPreferences prefs = currentContext.getSharedPreferences(Globals.SETTINGS_PREFS, Context.MODE_PRIVATE);
		// This one editor gathers the launch count, sort modes, migration flags and news flags,
		// all written by the single commit near the end; the id counters in add*ToList are
		// committed separately through their own editors.
		SharedPreferences.Editor editor = prefs.edit();

		//set the user name shown for the items of user 0 ('My Exercises', 'My Routines', 'My Projects')
		setUser0Name(currentContext);

		// The default of 1 marks a first launch: the first run reads 1, seeds the lists and stores
		// 2, and every later run reads 2 or more and skips seeding. Because setUser0Name has
		// already run, seeded items keep the user names from their JSON during this call.
		int appLaunchCount = prefs.getInt(Globals.APP_LAUNCH_COUNT, 1);
		if(appLaunchCount == 1){
			/* the app is ran for the first time, so load a
			* number of preinstalled routines and projects
			* from the string resources
			*/

			loadPreInstalledItems(currentContext, prefs, editor);
		}
		// Both migrations come after seeding, so on a first launch the seeded routines and
		// projects pass through them too before the flags are set.
		editor.putInt(Globals.APP_LAUNCH_COUNT, appLaunchCount + 1); //increment count
		updateV45(currentContext, prefs, editor); // resets all timed exercises to 1 set if the update hasn't been dealt yet
		updateV46(currentContext, prefs, editor); // changes step prefix to "Step" for users 6 and 7

		// Only when user data is changing are routine progress flags cleared and the version
		// compared for news.
		if(userDataIsChanging){
			resetRoutines();
			notifyNews(currentContext, prefs, editor);
		}
		// The preferences are committed before the lists are written, so the flags and the list
		// data are saved in two separate steps.
		editor.commit();
		saveLists(currentContext); //persist the in-memory lists
		isSetupComplete = true;
		Log.d(TAG, "Initial setup complete");
	}

	public boolean isSetupComplete(){
		return isSetupComplete;
	}

	/**
	 * Runs only when userDataIsChanging is true. The version code string resource must parse as an
	 * integer or parseInt throws. Example: stored 58 and current 59 sets SEEN_NEWS to false and
	 * stores 59; a stored value of 59 or higher changes nothing.
	 */
	private void notifyNews(Context c, SharedPreferences prefs, SharedPreferences.Editor editor){
		int prevLaunchVersionCode = prefs.getInt(Globals.LAST_VERSION_USED, 0);
		int currVersionCode = Integer.parseInt(c.getString(R.string.version_code));
		if(currVersionCode > prevLaunchVersionCode){
			editor.putBoolean(Globals.SEEN_NEWS, false);
			editor.putInt(Globals.LAST_VERSION_USED, Integer.parseInt(c.getString(R.string.version_code)));
		} //else do nothing it's not a new version
	}

	/**
	 * User id 0 marks the items that belong to this device's user; their user names are replaced
	 * by localized resource strings on every setup. The lists must already be non-null.
	 */
	private void setUser0Name(Context c){
		Globals g = Globals.getInstance();
		ArrayList<Exercise> exercises = g.getExercisesArrayList();
		for(Exercise e: exercises)
			if(e.getUserId() == 0)
				e.setUserName(c.getResources().getString(R.string.my_exercises));
		ArrayList<Routine> routines = g.getRoutinesArrayList();
		for(Routine r: routines)
			if(r.getUserId() == 0)
				r.setUserName(c.getResources().getString(R.string.my_routines));
		ArrayList<Project> projects = g.getProjectsArrayList();
		for(Project p: projects)
			if(p.getUserId() == 0)
				p.setUserName(c.getResources().getString(R.string.my_projects));
	}

	/**
	 * Parses each built-in routine and project from a JSON string resource, picks thumbnails by
	 * language and adds them through the normal add paths, so they receive ids and their exercises
	 * are merged into the shared exercise list by name and user id.
	 */
	private void loadPreInstalledItems(Context c, SharedPreferences prefs, SharedPreferences.Editor editor){
		//load default routines
		//make sure this routines and projects don't have an id assigned yet
		Gson gson = new Gson();

		Routine r1 = gson.fromJson(c.getString(R.string.pre_installed_routine_1), Routine.class);
		Routine r2 = gson.fromJson(c.getString(R.string.pre_installed_routine_2), Routine.class);
		Routine r3 = gson.fromJson(c.getString(R.string.pre_installed_routine_3), Routine.class);

		Routine r4 = gson.fromJson(c.getString(R.string.pre_installed_routine_4), Routine.class);
		Routine r6 = gson.fromJson(c.getString(R.string.pre_installed_routine_6), Routine.class);
		Routine r7 = gson.fromJson(c.getString(R.string.pre_installed_routine_7), Routine.class);
		Routine r8 = gson.fromJson(c.getString(R.string.pre_installed_routine_8), Routine.class);
		Routine r9 = gson.fromJson(c.getString(R.string.pre_installed_routine_9), Routine.class);

		Routine r11 = gson.fromJson(c.getString(R.string.pre_installed_routine_11), Routine.class);

		Routine r13 = gson.fromJson(c.getString(R.string.pre_installed_routine_13), Routine.class);
		Routine r14 = gson.fromJson(c.getString(R.string.pre_installed_routine_14), Routine.class);
		Routine r15 = gson.fromJson(c.getString(R.string.pre_installed_routine_15), Routine.class);
		Routine r16 = gson.fromJson(c.getString(R.string.pre_installed_routine_16), Routine.class);

		Project p1 = gson.fromJson(c.getString(R.string.pre_installed_project_1), Project.class);
		Project p2 = gson.fromJson(c.getString(R.string.pre_installed_project_2), Project.class);
		Project p3 = gson.fromJson(c.getString(R.string.pre_installed_project_3), Project.class);
		Project p4 = gson.fromJson(c.getString(R.string.pre_installed_project_4), Project.class);
		Project p5 = gson.fromJson(c.getString(R.string.pre_installed_project_5), Project.class);
		Project p6 = gson.fromJson(c.getString(R.string.pre_installed_project_6), Project.class);
		Project p7 = gson.fromJson(c.getString(R.string.pre_installed_project_7), Project.class);

		// Compared case-insensitively against the two-letter codes; any language other than "pt"
		// or "es" takes the last branch.
		String lang = Locale.getDefault().getLanguage();
		if(lang.equalsIgnoreCase("pt")){
			//set thumbnails
			r1.setDrawableResId(R.drawable.thumbnail_warmupmq);
			r2.setDrawableResId(R.drawable.thumbnail_corekillermqdefault);
			r3.setDrawableResId(R.drawable.thumbnail_calisteniabrasilmq);
			r4.setDrawableResId(R.drawable.thumbnail_dianasaidmqdefault);
			r6.setDrawableResId(R.drawable.thumbnail_calistenizacao_tabata_mq);
			r7.setDrawableResId(R.drawable.thumbnail_barkings_peito_mq);
			r8.setDrawableResId(R.drawable.thumbnail_my_upperbody_mq);
			r9.setDrawableResId(R.drawable.thumbnail_calimove_pullup_dropset_mq);
			r11.setDrawableResId(R.drawable.thumbnail_howcast_increasepushups_mq);
			r13.setDrawableResId(R.drawable.thumbnail_sergio_500workout_mq);
			r14.setDrawableResId(R.drawable.thumbnail_athleanxwomen_strongleg_mq);
			r15.setDrawableResId(R.drawable.thumbnail_jermos_flexibilitybeginners_mq);
			r16.setDrawableResId(R.drawable.thumbnail_barstarzz_muscleuproutine_mq);
			p1.setDrawableResId(R.drawable.thumbnail_simonstermqdefault);
			p2.setDrawableResId(R.drawable.thumbnail_handstandmq);
			p3.setDrawableResId(R.drawable.thumbnail_pistolsquatmq);
			p4.setDrawableResId(R.drawable.thumbnail_antraniklsit_mq);
			p5.setDrawableResId(R.drawable.thumbnail_bhbars_muscleup_mq);
			p6.setDrawableResId(R.drawable.thumbnail_barstarzz_humanflag_mq);
			p7.setDrawableResId(R.drawable.thumbnail_ce_frontlever_mq);
		}else if(lang.equalsIgnoreCase("es")){
			//set thumbnails
			r1.setDrawableResId(R.drawable.thumbnail_yerai_mq);
			r2.setDrawableResId(R.drawable.thumbnail_tr4iners_abs_mq);
			r3.setDrawableResId(R.drawable.thumbnail_warmupmq);
			r4.setDrawableResId(R.drawable.thumbnail_bbchiitmq);
			r6.setDrawableResId(R.drawable.thumbnail_tr4inerscalisteniabasica_mq);
			r7.setDrawableResId(R.drawable.thumbnail_mujeres_yerai_mq);
			r8.setDrawableResId(R.drawable.thumbnail_yerai_rutinapiernas_mq);
			r9.setDrawableResId(R.drawable.thumbnail_calimove_pullup_dropset_mq);
			r11.setDrawableResId(R.drawable.thumbnail_howcast_increasepushups_mq);
			r13.setDrawableResId(R.drawable.thumbnail_sergio_500workout_mq);
			r14.setDrawableResId(R.drawable.thumbnail_athleanxwomen_strongleg_mq);
			r15.setDrawableResId(R.drawable.thumbnail_jermos_flexibilitybeginners_mq);
			r16.setDrawableResId(R.drawable.thumbnail_barstarzz_muscleuproutine_mq);
			p1.setDrawableResId(R.drawable.thumbnail_simonstermqdefault);
			p2.setDrawableResId(R.drawable.thumbnail_handstandmq);
			p3.setDrawableResId(R.drawable.thumbnail_pistolsquatmq);
			p4.setDrawableResId(R.drawable.thumbnail_antraniklsit_mq);
			p5.setDrawableResId(R.drawable.thumbnail_bhbars_muscleup_mq);
			p6.setDrawableResId(R.drawable.thumbnail_barstarzz_humanflag_mq);
			p7.setDrawableResId(R.drawable.thumbnail_ce_frontlever_mq);
		}else{
			//set thumbnails
			r1.setDrawableResId(R.drawable.thumbnail_warmupmq);
			r2.setDrawableResId(R.drawable.thumbnail_corekillermqdefault);
			r3.setDrawableResId(R.drawable.thumbnail_buffdudesmqdefault);
			r4.setDrawableResId(R.drawable.thumbnail_bbchiitmq);
			r6.setDrawableResId(R.drawable.thumbnail_hfkpt1_mq);
			r7.setDrawableResId(R.drawable.thumbnail_barbrothers_mq);
			r8.setDrawableResId(R.drawable.thumbnail_calimove_superset_mq);
			r9.setDrawableResId(R.drawable.thumbnail_calimove_pullup_dropset_mq);
			r11.setDrawableResId(R.drawable.thumbnail_howcast_increasepushups_mq);
			r13.setDrawableResId(R.drawable.thumbnail_sergio_500workout_mq);
			r14.setDrawableResId(R.drawable.thumbnail_athleanxwomen_strongleg_mq);
			r15.setDrawableResId(R.drawable.thumbnail_jermos_flexibilitybeginners_mq);
			r16.setDrawableResId(R.drawable.thumbnail_barstarzz_muscleuproutine_mq);
			p1.setDrawableResId(R.drawable.thumbnail_simonstermqdefault);
			p2.setDrawableResId(R.drawable.thumbnail_handstandmq);
			p3.setDrawableResId(R.drawable.thumbnail_pistolsquatmq);
			p4.setDrawableResId(R.drawable.thumbnail_antraniklsit_mq);
			p5.setDrawableResId(R.drawable.thumbnail_bhbars_muscleup_mq);
			p6.setDrawableResId(R.drawable.thumbnail_barstarzz_humanflag_mq);
			p7.setDrawableResId(R.drawable.thumbnail_ce_frontlever_mq);
		}

		// The order of these calls decides the ids. On a fresh install with the routine counter at
		// 1, r1 gets 1, r2 gets 2 and so on, as long as no project step adds a new routine in
		// between. With "pt", r4 and r7 are skipped, so r15 and r16 get ids two lower than in
		// other languages.
		addRoutineToList(r1, null, false);
		addRoutineToList(r2, null, false);
		addRoutineToList(r3, null, false);
		addRoutineToList(r6, null, false);
		addRoutineToList(r8, null, false);
		addRoutineToList(r9, null, false);
		addRoutineToList(r11, null, false);
		addRoutineToList(r13, null, false);
		addRoutineToList(r14, null, false);
		// Each project's steps are merged as well; a step routine or project that matches a list
		// entry by name and user id replaces that entry and keeps its id.
		addProjectToList(p2, null, false);
		addProjectToList(p3, null, false);
		addProjectToList(p4, null, false);
		addProjectToList(p5, null, false);
		addProjectToList(p6, null, false);
		if(!lang.equalsIgnoreCase("pt")){
			addRoutineToList(r4, null, false);
			addRoutineToList(r7, null, false);
		}
		addRoutineToList(r15, null, false);
		addRoutineToList(r16, null, false);
		addProjectToList(p1, null, false);
		addProjectToList(p7, null, false);

		// Only exercises are sorted here, by name; routines and projects stay in insertion order,
		// while all three stored modes are set to date order for later sorts.
		Collections.sort(getExercisesArrayList(), Exercise.ExerciseNameComparator);
		editor.putInt(SORT_EXERCISE_MANAGER_BY, Globals.SORT_BY_DATE);
		editor.putInt(SORT_ROUTINE_MANAGER_BY, Globals.SORT_BY_DATE);
		editor.putInt(SORT_PROJECT_MANAGER_BY, Globals.SORT_BY_DATE);

		//finally the speedDial
		SpeedDialObject  s;
		// Speed dial entries are built from the objects just added, in a per-language order that
		// becomes their display order; r4 appears only outside "pt", matching the add calls above.
		if(lang.equalsIgnoreCase("pt")){
			s = new SpeedDialObject(r3);
			getSpeedDialArrayList().add(s);
			s = new SpeedDialObject(p2);
			getSpeedDialArrayList().add(s);
			s = new SpeedDialObject(r9);
			getSpeedDialArrayList().add(s);
		}else if(lang.equalsIgnoreCase("es")){
			s = new SpeedDialObject(r6);
			getSpeedDialArrayList().add(s);
			s = new SpeedDialObject(r7);
			getSpeedDialArrayList().add(s);
			s = new SpeedDialObject(r3);
			getSpeedDialArrayList().add(s);
			s = new SpeedDialObject(p1);
			getSpeedDialArrayList().add(s);
		}else{
			s = new SpeedDialObject(r9);
			getSpeedDialArrayList().add(s);
			s = new SpeedDialObject(r4);
			getSpeedDialArrayList().add(s);
			s = new SpeedDialObject(p1);
			getSpeedDialArrayList().add(s);
			s = new SpeedDialObject(p2);
			getSpeedDialArrayList().add(s);
		}
	}

	/**
	 * Clears done and selected on every item of every routine, so a workout's progress does not
	 * carry over when the user data changes.
	 */
	private void resetRoutines(){
		ArrayList<Routine> routines = getRoutinesArrayList();
		ArrayList<RoutineListItem> items;
		for(Routine r: routines){
			items = r.getRoutineListItems();
			for(RoutineListItem r1: items){
				r1.setDone(false);
				r1.setSelected(false);
			}
		}
	}

	/* Applied only once: the UPDATE_VERSION_45 flag in the settings
	* keeps track of whether this update has already been run.
	*/
	private void updateV45(Context c, SharedPreferences prefs, SharedPreferences.Editor editor){

		// used to store a boolean variable keeping track if this update has been applied or not
		if(!prefs.getBoolean(Globals.UPDATE_VERSION_45, false)){

			//go through all routines and set timed exercises to a single set
			ArrayList<Routine> routines = Globals.getInstance().getRoutinesArrayList();
			ArrayList<RoutineListItem> items;
			SuperSet aSuperset;
			Exercise anExercise;
			for(Routine r: routines){
				items = r.getRoutineListItems();
				for(RoutineListItem r1: items){
					if(r1.getSuperset() != null){
						aSuperset = r1.getSuperset();
						ArrayList<Exercise> exercisesInSuperset = aSuperset.getExercises();
						for(Exercise e1: exercisesInSuperset){
							if(e1.isForTime() == true){
								e1.setPreferredNumberOfSets(1);
							}
						}
					}else{
						anExercise = r1.getExercise();
						if(anExercise.isForTime() == true){
							anExercise.setPreferredNumberOfSets(1);
						}
					}
				}
			}
			// The flag goes into the caller's editor, while the changed routines are written later
			// by saveLists in performInitialSetup.
			editor.putBoolean(Globals.UPDATE_VERSION_45, true);

		}else{
			//update already applied just ignore
		}
	}

	/**
	 * Once only, projects whose user id is 6 or 7 get the localized "step" prefix and their step
	 * names are set to empty strings; projects of other users are left untouched.
	 */
	private void updateV46(Context c, SharedPreferences prefs, SharedPreferences.Editor editor){
		if(!prefs.getBoolean(Globals.UPDATE_VERSION_46, false)){
			int userIds[] = new int[]{6,7};
			//change prefix for users 6 and 7 to "Step" and remove step names
			boolean userIdMatch;
			for(Project p: getProjectsArrayList()){
				userIdMatch = false;
				// Stops at the first matching id, so each project is changed at most once even if
				// the array had duplicates.
				for(int uid: userIds){
					if(p.getUserId() == uid){
						userIdMatch = true;
						break;
					}
				}
				if(userIdMatch){
					//make the change
					p.setStepPrefix(c.getString(R.string.step));
					ArrayList<Step> steps = p.getSteps();
					for(Step s: steps){
						s.setName(""); //making sure steps don't have a name
					}
				}
			}

			editor.putBoolean(Globals.UPDATE_VERSION_46, true);
		}else{
			//update already applied just ignore
		}
	}

	/* Add object to list. If it is already part of
	* the list, simply update some of its fields (or replace it when
	* cascadeDeletion is set). Otherwise create a new entry with a new id.
	*/
	private int addExerciseToList(Exercise e, Exercise existing, boolean cascadeDeletion){
		// existing is the list entry with the same name and user id, or null. With
		// cascadeDeletion, e replaces existing, takes its id and moves to the end of the list. Without
		// it, existing stays in place and only description, user name and video id are copied from e,
		// so the rest of e is dropped. The returned id is the one callers must store on their own
		// copy.
		if(existing != null){

			if(cascadeDeletion){
				e.setId(existing.getId());//assign  the id of the old one
				getExercisesArrayList().add(e);
				getExercisesArrayList().remove(existing);
			}else{
				//no need to override whole content
				existing.setDescription(e.getDescription());
				existing.setUserName(e.getUserName());
				existing.setVideoID(e.getVideoID());
			}
			return existing.getId(); //this is the exercid to be used
		}else{
			SharedPreferences prefs = currentContext.getSharedPreferences(Globals.SETTINGS_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// A missing counter starts at 1. Example: with no key, the exercise gets id 1 and 2 is
			// stored; the commit runs right away, so a nested add made during the same setup reads
			// 2.
			int autoIndex = prefs.getInt("auto_index_exercise", 1);
			e.setId(autoIndex);
			editor.putInt("auto_index_exercise", autoIndex + 1);
			editor.commit();
			getExercisesArrayList().add(e);
			return e.getId();
		}
	}

	/**
	 * Same contract as addExerciseToList, for routines. In both the replace and the new branch,
	 * every exercise in the routine's items, plain or inside a superset, is merged into the
	 * exercise list without replacement, and the id that comes back is written onto the routine's
	 * own copy, so its exercises carry ids that match the shared list.
	 */
	private int addRoutineToList(Routine r, Routine existing, boolean cascadeDeletion){
		if(existing != null){

			// The incoming routine takes the old id, is appended, and the old entry is removed, so
			// references held elsewhere to the old object no longer point into the list.
			if(cascadeDeletion){
				r.setId(existing.getId());
				ArrayList<RoutineListItem> items = r.getRoutineListItems();
				SuperSet s;
				Exercise e;
				for(RoutineListItem item: items){
					if(item.getSuperset() != null){
						s = item.getSuperset();
						ArrayList<Exercise> exercisesInSuperset = s.getExercises();
						for(Exercise e1: exercisesInSuperset)
							e1.setId(addExerciseToList(e1,findExercise(e1.getName(),e1.getUserId()),false));
					}else{
						e = item.getExercise();
						e.setId(addExerciseToList(e,findExercise(e.getName(),e.getUserId()),false));
					}
				}
				getRoutinesArrayList().add(r);
				getRoutinesArrayList().remove(existing);
			}else{ // no need to override whole content

				// Only these three fields reach the stored routine; the incoming routine's items
				// and exercises are dropped.
				existing.setDescription(r.getDescription());
				existing.setUserName(r.getUserName());
				existing.setVideoID(r.getVideoID());
			}
			return existing.getId();
		}else{
			SharedPreferences prefs = currentContext.getSharedPreferences(Globals.SETTINGS_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Same counter scheme as for exercises: example, a stored 4 gives this routine id 4
			// and stores 5 before its exercises are merged.
			int autoIndex = prefs.getInt("auto_index_routine", 1);
			r.setId(autoIndex);
			editor.putInt("auto_index_routine", autoIndex + 1);
			editor.commit();
			ArrayList<RoutineListItem> items = r.getRoutineListItems();
			SuperSet s;
			Exercise e;
			for(RoutineListItem item: items){
				if(item.getSuperset() != null){
					s = item.getSuperset();
					ArrayList<Exercise> exercisesInSuperset = s.getExercises();
					for(Exercise e1: exercisesInSuperset)
						e1.setId(addExerciseToList(e1,findExercise(e1.getName(),e1.getUserId()),false));
				}else{
					e = item.getExercise();
					e.setId(addExerciseToList(e,findExercise(e.getName(),e.getUserId()),false));
				}
			}

			getRoutinesArrayList().add(r);
			return r.getId();
		}
	}

	/**
	 * Projects follow the same contract. Step exercises are merged without replacement, while step
	 * routines and sub-projects are merged with cascadeDeletion true, so a nested one that matches
	 * a list entry by name and user id replaces it. The checks are independent, so one step may
	 * contribute an exercise, a routine and a project.
	 */
	private int addProjectToList(Project p, Project existing, boolean cascadeDeletion){
		if(existing != null){

			if(cascadeDeletion){
				p.setId(existing.getId());
				ArrayList<Step> steps = p.getSteps();
				for(Step step: steps){
					if(step.getExercise() != null){
						Exercise e =step.getExercise();
						e.setId(addExerciseToList(e, findExercise(e.getName(), e.getUserId()), false));
					}
					if(step.getRoutine() != null){
						Routine r = step.getRoutine();
						Routine existingRoutine = findRoutine(r.getName(), r.getUserId());
						r.setId(addRoutineToList(step.getRoutine(), existingRoutine, true));
					}
					if(step.getProject() != null){
						Project p1 = step.getProject();
						Project existingProject = findProject(p1.getName(), p1.getUserId());
						// Recurses into the sub-project, whose own steps are processed the same
						// way before it is added.
						p1.setId(addProjectToList(step.getProject(), existingProject, true));
					}
				}
				// As with routines, the replacement is appended and the old entry removed, keeping
				// its id.
				getProjectsArrayList().add(p);
				getProjectsArrayList().remove(existing);
			}else{ // no need to override whole content
				existing.setDescription(p.getDescription());
				existing.setUserName(p.getUserName());
				existing.setVideoID(p.getVideoID());
			}
			return existing.getId();
		}else{
			SharedPreferences prefs = currentContext.getSharedPreferences(Globals.SETTINGS_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The parent's id is taken and committed before its steps are processed, so a new
			// sub-project gets a later id. Example: the parent gets 5 and its new sub-project 6,
			// yet the sub-project is added to the list first, because the parent is added only
			// after the loop.
			int autoIndex = prefs.getInt("auto_index_project", 1);
			p.setId(autoIndex);
			editor.putInt("auto_index_project", autoIndex + 1);
			editor.commit();

			ArrayList<Step> steps = p.getSteps();
			for(Step step: steps){
				if(step.getExercise() != null){
					Exercise e =step.getExercise();
					e.setId(addExerciseToList(e,findExercise(e.getName(),e.getUserId()),false));
				}
				if(step.getRoutine() != null){
					Routine r = step.getRoutine();
					Routine existingRoutine = findRoutine(r.getName(),r.getUserId());
					r.setId(addRoutineToList(step.getRoutine(),existingRoutine,true));
				}
				if(step.getProject() != null){
					Project p1 = step.getProject();
					Project existingProject = findProject(p1.getName(),p1.getUserId());
					p1.setId(addProjectToList(step.getProject(),existingProject,true));
				}
			}
			getProjectsArrayList().add(p);
			return p.getId();
		}
	}

	/**
	 * Linear scan returning the first entry whose name matches exactly and case-sensitively and
	 * whose user id is equal, or null when none does; the add methods use this result as their
	 * existing argument.
	 */
	private Exercise findExercise(String exerciseName, int userId){
		for(Exercise e: getExercisesArrayList())
			if(e.getName().equals(exerciseName) && e.getUserId() == userId)
				return e;
		return null;
	}

	private Routine findRoutine(String routineName, int userId){
		for(Routine r: getRoutinesArrayList())
			if(r.getName().equals(routineName) && r.getUserId() == userId)
				return r;
		return null;
	}

	private Project findProject(String projectName, int userId){
		for(Project p: getProjectsArrayList())
			if(p.getName().equals(projectName) && p.getUserId() == userId)
				return p;
		return null;
	}

	/**
	 * Returns the shared list itself, so sorting or editing it changes what every screen sees.
	 */
	public ArrayList<Routine> getRoutinesArrayList() {
		return routinesArrayList;
	}


	/**
	 * Replaces the reference only; the list passed in becomes the shared one.
	 */
	public void setRoutinesArrayList(ArrayList<Routine> routinesArrayList) {
		this.routinesArrayList = routinesArrayList;
	}

	public ArrayList<Exercise> getExercisesArrayList() {
		return exercisesArrayList;
	}


	public void setExercisesArrayList(ArrayList<Exercise> exercisesArrayList) {
		this.exercisesArrayList = exercisesArrayList;
	}


	public ArrayList<Project> getProjectsArrayList() {
		return projectsArrayList;
	}


	public void setProjectsArrayList(ArrayList<Project> projectsArrayList) {
		this.projectsArrayList = projectsArrayList;
	}


	public ArrayList<SpeedDialObject> getSpeedDialArrayList() {
		return speedDialArrayList;
	}


	public void setSpeedDialArrayList(ArrayList<SpeedDialObject> speedDialArrayList) {
		this.speedDialArrayList = speedDialArrayList;
	}

	public boolean isActivityInForeground() {
		return activityInForeground;
	}

	public void setActivityInForeground(boolean activityInForeground) {
		this.activityInForeground = activityInForeground;
	}

	public boolean isRoutineRestTimerRunning() {
		return routineRestTimerRunning;
	}

	public void setRoutineRestTimerRunning(boolean routineRestTimerRunning) {
		this.routineRestTimerRunning = routineRestTimerRunning;
	}

	public boolean isRoutineActivityInForeground() {
		return routineActivityInForeground;
	}

	public void setRoutineActivityInForeground(boolean routineActivityInForeground) {
		this.routineActivityInForeground = routineActivityInForeground;
	}

	public boolean isInstructionSwipeOK() {
		return instructionSwipeOK;
	}

	public void setInstructionSwipeOK(boolean instructionSwipeOK) {
		this.instructionSwipeOK = instructionSwipeOK;
	}

	/* store the list of exercises as a .json string
	* in the persistent storage preferences
	*/
	public void saveExercises(Context c){
		Gson exercisesDataGson = new Gson();
		String exercisesDataJson = exercisesDataGson.toJson(this.exercisesArrayList);
		SharedPreferences pref=c.getSharedPreferences(Globals.PERSISTENT_STORAGE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Globals.EXERCISE_LIST_GSON, exercisesDataJson);
		editor.commit();
	}

	public void saveRoutines(Context c){
		Gson routinesDataGson = new Gson();
		String routinesDataJson = routinesDataGson.toJson(this.routinesArrayList);
		SharedPreferences pref= c.getSharedPreferences(Globals.PERSISTENT_STORAGE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Globals.ROUTINE_LIST_GSON, routinesDataJson);
		editor.commit();
	}

	public void saveProjects(Context c){
		Gson projectsDataGson = new Gson();
		String projectsDataJson = projectsDataGson.toJson(this.projectsArrayList);
		SharedPreferences pref=c.getSharedPreferences(Globals.PERSISTENT_STORAGE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Globals.PROJECT_LIST_GSON, projectsDataJson);
		editor.commit();
	}

	public void saveSpeedDial(Context c){
		Gson speedDialDataGson = new Gson();
		String speedDialDataJson = speedDialDataGson.toJson(this.speedDialArrayList);
		SharedPreferences pref=c.getSharedPreferences(Globals.PERSISTENT_STORAGE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Globals.SPEED_DIAL_LIST_GSON, speedDialDataJson);
		editor.commit();
	}

	/**
	 * A missing key makes getString return null, Gson then returns null, and the list becomes
	 * empty. Loaded objects are fresh instances with no links to one another;
	 * initializeAndLoadArrayLists restores the links.
	 */
	public void loadExercises(Context c){
		Type exerciseType = new TypeToken<ArrayList<Exercise>>() {}.getType();
		Gson gson = new Gson();
		SharedPreferences pref = c.getSharedPreferences(Globals.PERSISTENT_STORAGE_PREFS, Context.MODE_PRIVATE);
		String GsonExercises = pref.getString(Globals.EXERCISE_LIST_GSON, null);
		this.exercisesArrayList = gson.fromJson(GsonExercises, exerciseType);
		if(this.exercisesArrayList == null) {
			this.exercisesArrayList = new ArrayList<>();
		}
	}

	public void loadRoutines(Context c){
		Type routineType = new TypeToken<ArrayList<Routine>>() {}.getType();
		Gson gson = new Gson();
		SharedPreferences pref = c.getSharedPreferences(Globals.PERSISTENT_STORAGE_PREFS, Context.MODE_PRIVATE);
		String GsonRoutines = pref.getString(Globals.ROUTINE_LIST_GSON, null);
		this.routinesArrayList = gson.fromJson(GsonRoutines, routineType);
		if(this.routinesArrayList == null){
			this.routinesArrayList = new ArrayList<>();
		}
	}

	public void loadProjects(Context c){
		Type projectType = new TypeToken<ArrayList<Project>>(){}.getType();
		Gson gson = new Gson();
		SharedPreferences pref = c.getSharedPreferences(Globals.PERSISTENT_STORAGE_PREFS, Context.MODE_PRIVATE);
		String GsonProjects = pref.getString(Globals.PROJECT_LIST_GSON, null);
		this.projectsArrayList = gson.fromJson(GsonProjects, projectType);
		if(this.projectsArrayList == null){
			this.projectsArrayList = new ArrayList<>();
		}
	}

	public void loadSpeedDial(Context c){
		Log.d("Globals", "Entered loadSpeedDial");
		Type speedDialType = new TypeToken<ArrayList<SpeedDialObject>>(){}.getType();
		Gson gson = new Gson();
		SharedPreferences pref=c.getSharedPreferences(Globals.PERSISTENT_STORAGE_PREFS, Context.MODE_PRIVATE);
		String GsonSpeedDial = pref.getString(Globals.SPEED_DIAL_LIST_GSON, null);
		this.speedDialArrayList = gson.fromJson(GsonSpeedDial, speedDialType);
		if(this.speedDialArrayList == null){
			this.speedDialArrayList = new ArrayList<>();
		}
	}

	/**
	 * Each list is first replaced by an empty one, then loaded from storage, which discards any
	 * unsaved in-memory changes; after that, nested objects are re-pointed at the list instances
	 * with the same id.
	 */
	public void initializeAndLoadArrayLists(Context c){

		//initialize
		this.setRoutinesArrayList(new ArrayList<Routine>());
		this.setExercisesArrayList(new ArrayList<Exercise>());
		this.setProjectsArrayList(new ArrayList<Project>());
		this.setSpeedDialArrayList(new ArrayList<SpeedDialObject>());

		//load!
		this.loadExercises(c);
		this.loadRoutines(c);
		this.loadProjects(c);
		this.loadSpeedDial(c);

		//STEP ITEMS OBJECTS
		ArrayList<Step> aProjectSteps;
		Log.d("Globals", "initializing and loading stuff");
		for(Project aProject: projectsArrayList){
			//We cant assume any particular order when the lists are de-serialized so we always assign from items in the list
			//when the item is unique and has an id it will always be only once on this list
			Log.d("Globals", "adjusting routines to project steps");
			aProjectSteps = aProject.getSteps();
			// Only step routines and sub-projects are relinked; step exercises keep their
			// deserialized copies. Example: a step whose routine has id 4 ends up holding the same
			// object as routine 4 in the list, so edits made through either are seen by both. With
			// no id match, the step keeps its own copy.
			for (Step theStep : aProjectSteps) {
				if (theStep.getRoutine() != null) {
					for (Routine aRoutine : routinesArrayList) {
						if (aRoutine.getId() == theStep.getRoutine().getId()) {
							theStep.setRoutine(aRoutine);
							break;//prevents overwriting from previous objects when adjusting sub-objects
						}
					}
				}
				if (theStep.getProject() != null) {
					for (Project aSubProject : projectsArrayList) {
						if (aSubProject.getId() == theStep.getProject().getId()) {
							theStep.setProject(aSubProject);
							break;//prevents overwriting from previous objects when adjusting sub-objects
						}
					}
				}
			}
		}

		//point the speed dial items to the matching objects of the loaded lists, by id
		for(SpeedDialObject sdo: speedDialArrayList){
			Log.d("Globals", "adjusting speed dial items");
			if(sdo.getExercise() != null){
				for(Exercise e: exercisesArrayList){
					if(e.getId() == sdo.getExercise().getId()){
						sdo.setExercise(e);
						break;
					}
				}

			}
			if(sdo.getRoutine() != null){
				for(Routine r1: routinesArrayList){
					if(r1.getId() == sdo.getRoutine().getId()){
						sdo.setRoutine(r1);
						break;
					}
				}
			}
			if(sdo.getProject() != null){
				for(Project p: projectsArrayList){
					if(p.getId() == sdo.getProject().getId()){
						sdo.setProject(p);
						break;
					}
				}
			}
		}
	}

	/**
	 * Four separate commits, one per list; a failure between them leaves the stored lists out of
	 * step with each other.
	 */
	public void saveLists(Context c){
		saveExercises(c);
		saveRoutines(c);
		saveProjects(c);
		saveSpeedDial(c);
		Log.d("Globals.java", "saving lists...");
	}

	/* Saves the lists so that they can be restored later
	 * with getListsOutstate
	 */
	public void putListsOutstate(Context c) {
		saveLists(c);
	}

	/* Restores the lists saved by putListsOutstate
	 */
	public void getListsOutstate(Context c) {
		initializeAndLoadArrayLists(c);
	}

	/* Instead of putting extra to the intent,
	* save the object in a private file named fileName,
	* to be read with fakeDataGetExtra and removed with deletefakeDataExtra
	*/
	public void fakeDataPutExtra(Context c, String fileName, Object ser){
		try (FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);
			 ObjectOutputStream os = new ObjectOutputStream(fos)) {
			os.writeObject(ser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns null when the file is missing or cannot be read, so callers must check for null
	 * before casting. Reading does not remove the file; deletefakeDataExtra does that.
	 */
	public Object fakeDataGetExtra(Context c, String fileName){

		Object result = null;
		try (FileInputStream fis = c.openFileInput(fileName);
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			result = ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The result of delete is ignored, so a missing file is not an error.
	 */
	public void deletefakeDataExtra(Context c, String fileName){
		File dir = c.getFilesDir();
		new File(dir, fileName).delete();
	}

	//COMMUNITY POPUP

	public void showCommunityPopup(View view, final Context mContext) {
		//Creating the instance of PopupMenu
		PopupMenu popup = new PopupMenu(mContext, view);
		//Inflating the Popup using xml file
		popup.getMenuInflater().inflate(com.zalbelor.calisthenicstrainer.R.menu.network_menu_popup, popup.getMenu());
		// The listener is attached after show, which works because clicks arrive later on the UI
		// thread.
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			//registering popup with OnMenuItemClickListener
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.settings: {
						Intent mIntent = new Intent(mContext, SettingsActivity.class);
						mContext.startActivity(mIntent);
						return true;
					}
					case R.id.sendFeedback: {
						showFeedBackMenu(mContext);
						return true;
					}
					case R.id.shareApp: {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.spread_the_word_body));
						sendIntent.setType("text/plain");

						// Without this check, startActivity would throw ActivityNotFoundException
						// on a device with no app that accepts plain-text shares.
						if (sendIntent.resolveActivity(mContext.getPackageManager()) != null) {
							mContext.startActivity(sendIntent);
						}
						return true;
					}
					case R.id.videoTut: {
						Intent mIntent = new Intent(mContext, TutorialViewActivity.class);
						mIntent.putExtra("title", mContext.getString(R.string.tut1_title));
						mIntent.putExtra("description", mContext.getString(R.string.tut1_description));
						mIntent.putExtra("video_id", mContext.getString(R.string.tut1_video_id));
						mContext.startActivity(mIntent);
						return true;
					}
					case R.id.home: {

						String progress_dialog_message = mContext.getResources().getString(R.string.progress_dialog_please_wait);
						new SaveListsTask(mContext, progress_dialog_message).execute();
						return true;
					}
					// Unknown menu ids return false so the click is not consumed.
					default:
						return false;
				}
			}
		});
	}

	public void showFeedBackMenu(final Context mContext){
		final ArrayList<String> listArray = new ArrayList<String>();
		listArray.add(mContext.getString(R.string.ask_a_quesition));
		listArray.add(mContext.getString(R.string.report_problem));
		listArray.add(mContext.getString(R.string.request_feature));
		listArray.add(mContext.getString(R.string.what_do_you_like));
		listArray.add(mContext.getString(R.string.what_dont_you_like));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,R.layout.simple_list_item_1, listArray);
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.dialog_list);
		ListView listView = (ListView) dialog.findViewById(R.id.dialogListView);
		listView.setAdapter(adapter);
		dialog.setCancelable(true);
		dialog.setTitle(mContext.getString(R.string.send_feedback));

		//you can set item click listener for ListView
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order of listArray, so a new entry there needs a matching
				// case here; an unmatched position returns without dismissing the dialog.
				switch(position){
					//this handle the click of all items ...
					case 0:{
						Globals.getInstance().composeEmail(new String[]{mContext.getString(R.string.email_hello_at_zalbelor)}, mContext.getString(R.string.ask_a_quesition), mContext.getString(R.string.ask_a_question_body), mContext);
						break;
					}case 1:{
						Globals.getInstance().composeEmail(new String[]{mContext.getString(R.string.email_hello_at_zalbelor)}, mContext.getString(R.string.report_problem), mContext.getString(R.string.report_problem_body), mContext);
						break;
					}case 2:{
						Globals.getInstance().composeEmail(new String[]{mContext.getString(R.string.email_hello_at_zalbelor)}, mContext.getString(R.string.request_feature), mContext.getString(R.string.request_feature_body), mContext);
						break;
					}case 3:{
						Globals.getInstance().composeEmail(new String[]{mContext.getString(R.string.email_hello_at_zalbelor)}, mContext.getString(R.string.what_do_you_like), mContext.getString(R.string.what_do_you_like_body), mContext);
						break;
					}case 4:{
						Globals.getInstance().composeEmail(new String[]{mContext.getString(R.string.email_hello_at_zalbelor)}, mContext.getString(R.string.what_dont_you_like), mContext.getString(R.string.what_dont_you_like_body), mContext);
						break;
					}default:
						return;
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Clears every stored login value, logs out of the Facebook SDK only when a profile is active,
	 * and then hands off to SaveListsTask with a please-wait message.
	 */
	public void logout(final Context mContext){
		final SharedPreferences prefs = mContext.getSharedPreferences(Globals.USER_LOGIN_PREFS, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		//from logout
		if (Profile.getCurrentProfile() != null) {
			if (LoginManager.getInstance() != null) {
				LoginManager.getInstance().logOut();
			}
		}
		String progress_dialog_message = mContext.getResources().getString(R.string.progress_dialog_please_wait);
		new SaveListsTask(mContext, progress_dialog_message).execute();
	}

	/**
	 * Unlike logout, this signs out without checking for a profile and jumps straight to the
	 * launcher screen with force_update set. FLAG_ACTIVITY_NEW_TASK lets a non-activity context
	 * start it, and CLEAR_TOP drops any copy of that activity already above it in the stack.
	 */
	public void forceUpdate(final Context mContext){
		final SharedPreferences prefs = mContext.getSharedPreferences(Globals.USER_LOGIN_PREFS, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		LoginManager.getInstance().logOut();
		Intent mIntent = new Intent(mContext, LauncherPagerActivity.class);
		mIntent.putExtra("goto", 4);
		mIntent.putExtra("force_update", true);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mIntent);

	}

	/**
	 * Handle the situation where the login process fails due to expired or reseted credentials by passing the user
	 * to the login screen to allow him to authenticate successfully
     */
	public void handleInavlidCredentials(final Context mContext){
		// The toast uses the application context, so it stays on screen after the calling activity
		// goes away.
		Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.please_login_again),Toast.LENGTH_LONG).show();
		final SharedPreferences prefs = mContext.getSharedPreferences(Globals.USER_LOGIN_PREFS, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		LoginManager.getInstance().logOut();
		Intent mIntent = new Intent(mContext, LauncherPagerActivity.class);
		mIntent.putExtra("goto", 4);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(mIntent);
	}

	/**
	 * The OK listener does nothing because the button already dismisses the dialog; cancelable, so
	 * back or an outside tap also closes it.
	 */
	public void showInformationDialog(Context mContext, String title, String message){
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);

		builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * forceDialog shows the tip even when SEEN_LONG_PRESS_DIALOG is true. The dialog is not
	 * cancelable, so only OK closes it.
	 */
	public void showLongPressDialog(Context mContext, boolean forceDialog){
		SharedPreferences prefs = mContext.getSharedPreferences(Globals.SETTINGS_PREFS, Activity.MODE_PRIVATE);
		if(!forceDialog && prefs.getBoolean(Globals.SEEN_LONG_PRESS_DIALOG, false))
			return;
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.important_tip_);

		builder.setMessage(R.string.long_press_each_set_to_enter_how_many_reps_you_did_)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same pattern as showLongPressDialog for the tap-or-long-press tip, without a force option.
	 */
	public void showTapOrLongPressDialoghide(Context mContext){
		SharedPreferences prefs = mContext.getSharedPreferences(Globals.SETTINGS_PREFS, Activity.MODE_PRIVATE);
		if(prefs.getBoolean(Globals.SEEN_TAP_OR_LONG_PRESS_DIALOG, false))
			return;
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.important_tip_);

		builder.setMessage(R.string.tap_the_set_if_you_complete_the_suggested_number_of_reps_or_long_press_it_to_enter_how_many_reps_you_did_)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only ever makes the view visible; when the tip was already seen, the view's visibility is
	 * left exactly as the layout set it.
	 */
	public void showLongPressLayout(Context mContext, TextView tvLongPressTip){
		SharedPreferences prefs = mContext.getSharedPreferences(Globals.SETTINGS_PREFS, Activity.MODE_PRIVATE);
		if(prefs.getBoolean(Globals.SEEN_LONG_PRESS_DIALOG, false))
			return;
		tvLongPressTip.setVisibility(View.VISIBLE);
		tvLongPressTip.setText(mContext.getString(R.string.long_press_each_set_to_enter_how_many_reps_you_did_));
	}

	/**
	 * Same check as the other overload, with caller-supplied tip text.
	 */
	public void showLongPressLayout(Context mContext, TextView tvLongPressTip,String tip){
		SharedPreferences prefs = mContext.getSharedPreferences(Globals.SETTINGS_PREFS, Activity.MODE_PRIVATE);
		if(prefs.getBoolean(Globals.SEEN_LONG_PRESS_DIALOG, false))
			return;
		tvLongPressTip.setVisibility(View.VISIBLE);
		tvLongPressTip.setText(tip);
	}

	public void showTapOrLongPressLayout(Context mContext, TextView tvTapOrLongPressTip){
		SharedPreferences prefs = mContext.getSharedPreferences(Globals.SETTINGS_PREFS, Activity.MODE_PRIVATE);
		if(prefs.getBoolean(Globals.SEEN_TAP_OR_LONG_PRESS_DIALOG, false))
			return;
		tvTapOrLongPressTip.setVisibility(View.VISIBLE);
		tvTapOrLongPressTip.setText(mContext.getString(R.string.tap_the_set_if_you_complete_the_suggested_number_of_reps_or_long_press_it_to_enter_how_many_reps_you_did_));
	}

	public void showTapOrLongPressLayout(Context mContext, TextView tvTapOrLongPressTip,String tip){
		SharedPreferences prefs = mContext.getSharedPreferences(Globals.SETTINGS_PREFS, Activity.MODE_PRIVATE);
		if(prefs.getBoolean(Globals.SEEN_TAP_OR_LONG_PRESS_DIALOG, false))
			return;
		tvTapOrLongPressTip.setVisibility(View.VISIBLE);
		tvTapOrLongPressTip.setText(tip);
	}

	public void composeEmail(String[] addresses, String subject, String texto, Context c) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:")); // only email apps should handle this
		intent.putExtra(Intent.EXTRA_EMAIL, addresses);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, texto);
		// With no email app installed, nothing happens and the caller is not told.
		if (intent.resolveActivity(c.getPackageManager()) != null) {
			c.startActivity(intent);
		}
	}

	/**
	 * The parameters a signed-in request starts with: the stored user id and key, the app version
	 * and the time zone the server writes its dates in.
	 */
	public List<NameValuePair> credentials(Context c) {
		SharedPreferences sp = c.getSharedPreferences(USER_LOGIN_PREFS, Context.MODE_PRIVATE);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("credentials_id", "" + sp.getInt(USER_ID, 0)));
		params.add(new BasicNameValuePair("credentials_key", sp.getString(USER_PASSWORD, "")));
		params.add(new BasicNameValuePair("version", c.getString(R.string.app_version)));
		params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
		return params;
	}

	/**
	 * The bytes of a picked image, base64, the way the upload calls send an image.
	 */
	public String imageAsBase64(Context c, Uri uri) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = c.getContentResolver().openInputStream(uri)) {
			// Reads in 8 KB chunks and keeps the whole image in memory. Example: a 20000-byte
			// image takes reads of 8192, 8192 and 3616 bytes, then -1, and encodes to 4 ×
			// ceil(20000 / 3) = 26668 characters with no line breaks, because of NO_WRAP.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		}
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Downloads and decodes the image at src, closing the stream and the connection. Null when it
	 * cannot be read; decodeStream also gives null for data it cannot decode.
	 */
	public Bitmap getBitmapFromURL(String src) {
		// The connection runs on the calling thread; Android throws NetworkOnMainThreadException
		// if this runs on the main thread. A malformed URL is also an IOException, so it returns
		// null as well.
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
			try {
				connection.setDoInput(true);
				connection.connect();
				try (InputStream input = connection.getInputStream()) {
					return BitmapFactory.decodeStream(input);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encodes the text as UTF-8 bytes and then reads each byte back as one ISO-8859-1 character.
	 * Example: "é" becomes the bytes C3 A9 and then the two characters "Ã©". Null input returns
	 * null.
	 */
	public String toUTF8(String s){
		if(s != null){
			try{
				return new String(s.getBytes("UTF-8"),"ISO-8859-1");
			}catch(UnsupportedEncodingException uee){
				return s;
			}
		}else
			return null;
	}

	/**
	 * The reverse of toUTF8: each character becomes one ISO-8859-1 byte, and the bytes are decoded
	 * as UTF-8, so "Ã©" returns to "é". Characters outside ISO-8859-1 become '?' before decoding.
	 */
	public String toIso88591(String s){
		if(s != null){
			try{
				return new String(s.getBytes("ISO-8859-1"), "UTF-8");
			}catch(UnsupportedEncodingException uee){
				return s;
			}
		}else
			return null;
	}

	/**
	 * The mode is read from settings on each call, and the sort works in place on the shared list.
	 * The default 0, and modes without a case here, leave the list in its current order.
	 */
	public void sortExercises(Context c){
		SharedPreferences pref=c.getSharedPreferences(Globals.SETTINGS_PREFS, Context.MODE_PRIVATE);
		int sortedBy = pref.getInt(Globals.SORT_EXERCISE_MANAGER_BY, 0);
		switch(sortedBy){
			case Globals.SORT_BY_NAME:{
				Collections.sort(this.exercisesArrayList, Exercise.ExerciseNameComparator);
				break;
			}
			case Globals.SORT_BY_DATE:{
				Collections.sort(this.exercisesArrayList, Exercise.ExerciseLastCreatedComparator);
				break;
			}
			case Globals.SORT_BY_USE:{ // sort by number of tests performed
				Collections.sort(this.exercisesArrayList, Exercise.ExerciseFrequencyComparator);
				break;
			}
			case Globals.SORT_BY_USERNAME:{
				Collections.sort(this.exercisesArrayList, Exercise.ExerciseUserNameComparator);
				break;
			}
			case Globals.SORT_BY_LEVEL:{
				Collections.sort(this.exercisesArrayList, Exercise.LevelComparator);
				break;
			}
			case Globals.SORT_BY_FOCUS:{
				Collections.sort(this.exercisesArrayList, Exercise.FocusComparator);
				break;
			}
		}
	}

	/**
	 * Same scheme as sortExercises: the routine mode is read on each call, the shared list is
	 * sorted in place, and 0 or an unhandled mode such as SORT_BY_PROGRESS leaves the order
	 * unchanged.
	 */
	public void sortRoutines(Context c){
		SharedPreferences pref=c.getSharedPreferences(Globals.SETTINGS_PREFS, Context.MODE_PRIVATE);
		int sortedBy = pref.getInt(Globals.SORT_ROUTINE_MANAGER_BY, 0);
		switch(sortedBy){
			case Globals.SORT_BY_NAME:{
				Collections.sort(this.routinesArrayList, Routine.RoutineNameComparator);
				break;
			}
			case Globals.SORT_BY_DATE:{
				Collections.sort(this.routinesArrayList, Routine.RoutineLastCreatedComparator);
				break;
			}
			case Globals.SORT_BY_USE:{ // sort by number of tests performed
				Collections.sort(this.routinesArrayList, Routine.RoutineFrequencyComparator);
				break;
			}
			case Globals.SORT_BY_USERNAME:{
				Collections.sort(this.routinesArrayList, Routine.UserNameComparator);
				break;
			}
			case Globals.SORT_BY_LEVEL:{
				Collections.sort(this.routinesArrayList, Routine.LevelComparator);
				break;
			}
			case Globals.SORT_BY_FOCUS:{
				Collections.sort(this.routinesArrayList, Routine.FocusComparator);
				break;
			}
		}
	}

	/**
	 * Same scheme for projects; this is the only sort with a SORT_BY_PROGRESS case.
	 */
	public void sortProjects(Context c){
		SharedPreferences pref=c.getSharedPreferences(Globals.SETTINGS_PREFS, Context.MODE_PRIVATE);
		int sortedBy = pref.getInt(Globals.SORT_PROJECT_MANAGER_BY, 0);
		switch(sortedBy){
			case Globals.SORT_BY_NAME:{
				Collections.sort(this.projectsArrayList, Project.NameComparator);
				break;
			}
			case Globals.SORT_BY_DATE:{
				Collections.sort(this.projectsArrayList, Project.LastCreatedComparator);
				break;
			}
			case Globals.SORT_BY_USE:{ // sort by number of tests performed
				Collections.sort(this.projectsArrayList, Project.FrequencyComparator);
				break;
			}
			case Globals.SORT_BY_USERNAME:{
				Collections.sort(this.projectsArrayList, Project.UserNameComparator);
				break;
			}
			case Globals.SORT_BY_LEVEL:{
				Collections.sort(this.projectsArrayList, Project.LevelComparator);
				break;
			}
			case Globals.SORT_BY_FOCUS:{
				Collections.sort(this.projectsArrayList, Project.FocusComparator);
				break;
			}
			case Globals.SORT_BY_PROGRESS:{
				Collections.sort(this.projectsArrayList, Project.ProgressComparator);
				break;
			}
		}
	}

	/**
	 * @return true if there is an active network that is connected or connecting
	 */
	public boolean isConnected(Context context){
		// Needs the ACCESS_NETWORK_STATE permission. A network that is still connecting also
		// counts, so true does not promise that a request will succeed.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnectedOrConnecting();
		return  isConnected;
	}

	/**
	 * Builds a new request with no extra settings on each call.
	 */
	public AdRequest buildAdRequest(){
		AdRequest req = new AdRequest.Builder()
				.build();
		return req;
	}

	public void clearForegroundActivity(){
		currentActivity = null;
	}

	/**
	 * May return null after clearForegroundActivity or before any activity has called
	 * setForegroundActivity.
	 */
	public Activity getForegroundActivity(){
		return currentActivity;
	}

	public void setForegroundActivity(Activity a){
		currentActivity = a;
	}
}
