/*
 * Lets a signed-in user upload the app's exercises, routines, projects and speed dial entries to a
 * backup server and restore them later. Backing up runs four AsyncTasks in a fixed chain: speed
 * dial, then exercises, then routines, then projects. Each one posts one JSON list with the stored
 * credentials and starts the next only when the server answers success 1, and all four share one
 * progress dialog and one wake lock field. Restoring first fetches all four lists with GetBackup
 * and asks for confirmation. RestoreBackup then clears the in-memory lists in Globals and rebuilds
 * them, numbering new items from counters in the "settingsPrefs" file and matching items by name
 * and user id so that nested references point at the restored objects. A failed restore puts the
 * old lists and counters back, while a successful one runs SaveListsTask and, in its callback,
 * opens LauncherPagerActivity.
 */
package com.zalbelor.calisthenicstrainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SaveListsTask listener so that onFinishSaveListsTask can run as the last step of
 * a successful restore.
 */
public class CloudBackupActivity extends Activity implements SaveListsTask.SaveListsTaskListener {
	
	/**
	 * Set when the activity is constructed. Inside the anonymous listeners and inner tasks below,
	 * this field still refers to the activity, so dialogs get an activity context.
	 */
	Context mContext = this;
    /**
     * Shared by every task. BackupSpeedDial and GetBackup create it, and the tasks they lead to
     * (BackupExercises, BackupRoutines, BackupProjects, RestoreBackup) reuse that same instance.
     */
    private ProgressDialog pDialog;
    /**
     * One parser instance serves every request made from this screen.
     */
    JSONParser jsonParser = new JSONParser();

    /**
     * Supplies user_id and user_password, which are sent as credentials_id and credentials_key on
     * every request. If they are missing, 0 and an empty string are sent instead.
     */
    private SharedPreferences loginPrefs;

    /**
     * Key of the integer status in each server response. The handlers below treat 1 as success and
     * 0 as a network or parse failure, and route 66 to handleInavlidCredentials and 666 to
     * forceUpdate. GetBackup also reads 2 as "no backups found".
     */
    private static final String TAG_SUCCESS = "success";
    
    /**
     * Keys read from a successful GetBackup response. If any one is missing, getString throws and
     * the whole fetch counts as 0.
     */
    private static final String TAG_EXERCISES_JSON = "exercises_json";
    private static final String TAG_ROUTINES_JSON = "routines_json";
    private static final String TAG_PROJECTS_JSON = "projects_json";
    private static final String TAG_SPEED_DIAL_JSON = "speed_dial_json";
    private static final String TAG_DATE = "date";
    
    /**
     * Reassigned by each backup task in onPreExecute and released in the same task's
     * onPostExecute. Because the next task is started only after that release, the field holds at
     * most one held lock at a time.
     */
    private WakeLock mWakeLock;
    /**
     * A single Toast is reused with setText, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    @SuppressLint("ShowToast")
	private Toast mToast;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Must come before setContentView, since the window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cloud_backup);  
        
        // Created with empty text; the real message is filled in just before each show.
        mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        
        // Mode 0 is MODE_PRIVATE.
        loginPrefs = getSharedPreferences("UserLoginPrefsFile", 0);
		
		ImageView backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
		backButtonImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The on-screen back image behaves exactly like the hardware back key.
				onBackPressed();
			}
		});
		
        Button bBackup = (Button) findViewById(R.id.backupButton);

        bBackup.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Uploading replaces the server copy, so the chain starts only after this
                // confirmation.
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

                dialog.setTitle(getString(R.string.cloud_backup));
                dialog.setMessage(getString(R.string.this_will_overwrite_your_backup));
                // A null listener means Cancel just closes the dialog.
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first task of the chain is started here. Each following task is
                        // started from the previous one's onPostExecute.
                        new BackupSpeedDial().execute();
                    }
                });
                dialog.show();
            }
        });

        Button bRestore = (Button) findViewById(R.id.restoreButton);

        bRestore.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {    
                // Unlike backup, no question is asked before fetching. The confirmation comes
                // afterwards in restoreBackup, once the backup date is known.
                new GetBackup().execute();
            }
        });
	}
    
    /**
     * First link of the backup chain. It creates and shows the progress dialog, uploads the speed
     * dial list with type "0", and on success starts BackupExercises.
     */
    class BackupSpeedDial extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running if the screen turns off during the upload.
            // The tag is the inner task's class name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();            

            //display progress dialog
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(
                    getString(R.string.backing_up_your) + getString(R.string.speed_dial) + ". " + getString(R.string.please_wait_));
            // A horizontal bar with a maximum of 100, so the steps 25, 60 and 85 set by the chain
            // read as percentages.
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            // Not cancelable, so the back key cannot dismiss the dialog while the chain is still
            // running.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Builds an image-free JSON copy of the speed dial, posts it, and returns the server's
         * success code, or 0 on any exception.
         */
        @Override
        protected Integer doInBackground(String... args) {        	

            //create a new Gson instance
            Gson gson = new Gson();

            Globals globals = Globals.getInstance();
            
            // Image file names are set to null on each linked item of a copy before serializing, so
            // they are left out of the JSON and the app's own items keep theirs.
            ArrayList<SpeedDialObject> speedDial = gson.fromJson(gson.toJson(globals.getSpeedDialArrayList()), new TypeToken<ArrayList<SpeedDialObject>>(){}.getType());
            // Each entry may link an exercise, a routine and a project independently, so all three
            // are checked.
            for(SpeedDialObject speedDialItem : speedDial) {
                
            	if(speedDialItem.getExercise() != null) {
                    //don't put the image directly into the json string
                	speedDialItem.getExercise().setImageFileName(null);
                }
            	
            	if(speedDialItem.getRoutine() != null) {
                    //don't put the image directly into the json string
                	speedDialItem.getRoutine().setImageFileName(null);
                }
            	
            	if(speedDialItem.getProject() != null) {
                    //don't put the image directly into the json string
                	speedDialItem.getProject().setImageFileName(null);
                }
            }
            
            // The JSON of the stripped copy is passed through globals.toUTF8 before being sent.
            String speed_dial_json = globals.toUTF8(gson.toJson(speedDial));
            
            Log.d("speed_dial_json:", speed_dial_json);

            int success;
            try {

                List<NameValuePair> params = new ArrayList<>();

                // "type" tells the server which list this request carries. The four tasks use 0
                // for speed dial, 1 for exercises, 2 for routines and 3 for projects.
                params.add(new BasicNameValuePair("type", "0"));
                params.add(new BasicNameValuePair("speed_dial_json", speed_dial_json));
                
                //login parameters
                params.add(new BasicNameValuePair("credentials_id", "" + loginPrefs.getInt("user_id", 0)));
                params.add(new BasicNameValuePair("credentials_key", loginPrefs.getString("user_password", "")));
                // The app version is sent with each request; a 666 answer leads to forceUpdate in
                // onPostExecute.
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));

                Log.d("request!", "starting");

                //posting request to receive JSON
                JSONObject json = jsonParser.makeHttpRequest(
                        Globals.UPLOAD_BACKUP_URL,
                        "POST",
                        params);

                //full json response
                Log.d("Upload item attempt", json.toString());

                //json response tag that returns success / failed
                success = json.getInt(TAG_SUCCESS);

            } catch (JSONException e) {
                // A response without an integer "success" key ends here as 0, the same as a
                // network failure.
                e.printStackTrace();
                success = 0;
            } catch (Exception e){
                // Any other failure while requesting or reading the response also ends as 0, which
                // shows the network error dialog.
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

        /**
         * Runs on the UI thread. The wake lock is released before anything else, so every outcome
         * frees it. Every code except 1 dismisses the dialog and ends the chain. Codes 0, 66 and
         * 666 also show a message or act, while any other code only dismisses.
         */
        @Override
        protected void onPostExecute(Integer success) {
            mWakeLock.release();
            switch(success){
                case 0:
                    pDialog.dismiss();
                    Globals.getInstance().showInformationDialog(
                            mContext, 
                            getString(R.string.error), 
                            getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:
                	// Progress moves to 25 and the next task is created and started here on the UI
                	// thread. Its onPreExecute then takes a new wake lock into mWakeLock.
                	pDialog.setProgress(25);
                	//On to backing up exercises
                    new BackupExercises().execute();
                    break;
                case 666:
                    pDialog.dismiss();
                    Globals.getInstance().forceUpdate(mContext);
                    break;
                case 66:
                    pDialog.dismiss();
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                default:
                	pDialog.dismiss();
                    break;
            }
        }
    }
    
    /**
     * Second link of the chain. It reuses the dialog made by BackupSpeedDial and only changes its
     * message, so it must not run on its own. It uploads exercises with type "1", and on success
     * moves to 60 and starts BackupRoutines.
     */
    class BackupExercises extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Overwrites mWakeLock. This is safe for the chain because the previous task released
            // its lock just before starting this one.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            
            pDialog.setMessage(
                    getString(R.string.backing_up_your) + getString(R.string.exercises) + ". " + getString(R.string.please_wait_));
            
        }

        @Override
        protected Integer doInBackground(String... args) {        	

            //create a new Gson instance
            Gson gson = new Gson();

            Globals globals = Globals.getInstance();
            
            // The Gson round trip makes a separate copy, so clearing image names below leaves the
            // app's own exercises unchanged.
            ArrayList<Exercise> exercises = gson.fromJson(gson.toJson(globals.getExercisesArrayList()), new TypeToken<ArrayList<Exercise>>(){}.getType());
            for(Exercise exercise : exercises) {
                
                //don't put the image directly into the json string (of a copy)
                exercise.setImageFileName(null);
            }
            
            String exercises_json = globals.toUTF8(gson.toJson(exercises));
            
            Log.d("exercises_json:", exercises_json);

            int success;
            try {

                List<NameValuePair> params = new ArrayList<>();

                params.add(new BasicNameValuePair("type", "1"));
                params.add(new BasicNameValuePair("exercises_json", exercises_json));
                
                //login parameters
                params.add(new BasicNameValuePair("credentials_id", "" + loginPrefs.getInt("user_id", 0)));
                params.add(new BasicNameValuePair("credentials_key", loginPrefs.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));

                Log.d("request!", "starting");

                //posting request to receive JSON
                JSONObject json = jsonParser.makeHttpRequest(
                        Globals.UPLOAD_BACKUP_URL,
                        "POST",
                        params);

                //full json response
                Log.d("Upload item attempt", json.toString());

                //json response tag that returns success / failed
                success = json.getInt(TAG_SUCCESS);

            } catch (JSONException e) {
                e.printStackTrace();
                success = 0;
            } catch (Exception e){
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Integer success) {
            // The same status handling as BackupSpeedDial, except that success moves the bar to
            // 60.
            mWakeLock.release();
            switch(success){
                case 0:
                    pDialog.dismiss();
                    Globals.getInstance().showInformationDialog(
                            mContext, 
                            getString(R.string.error), 
                            getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:
                	pDialog.setProgress(60);
                	//On to backing up routines
                    new BackupRoutines().execute();
                    break;
                case 666:
                    pDialog.dismiss();
                    Globals.getInstance().forceUpdate(mContext);
                    break;
                case 66:
                    pDialog.dismiss();
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                default:
                    pDialog.dismiss();
                    break;
            }
		}
    }
    
    /**
     * Third link of the chain. It uploads routines with type "2", and on success moves the bar to
     * 85 and starts BackupProjects.
     */
    class BackupRoutines extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            
            pDialog.setMessage(
                    getString(R.string.backing_up_your) + getString(R.string.routines) + ". " + getString(R.string.please_wait_));
            
        }

        @Override
        protected Integer doInBackground(String... args) {        	

            //create a new Gson instance
            Gson gson = new Gson();

            Globals globals = Globals.getInstance();
            
            // Copied through Gson for the same reason as the exercise list, so the image names are
            // cleared only on the copy.
            ArrayList<Routine> routines = gson.fromJson(gson.toJson(globals.getRoutinesArrayList()), new TypeToken<ArrayList<Routine>>(){}.getType());
            for(Routine routine : routines) {
                
                //don't put the image directly into the json string (of a copy)
                routine.setImageFileName(null);
            }
            
            String routines_json = globals.toUTF8(gson.toJson(routines));
            
            Log.d("routines_json:", routines_json);

            int success;
            try {

                List<NameValuePair> params = new ArrayList<>();

                params.add(new BasicNameValuePair("type", "2"));
                params.add(new BasicNameValuePair("routines_json", routines_json));
                
                //login parameters
                params.add(new BasicNameValuePair("credentials_id", "" + loginPrefs.getInt("user_id", 0)));
                params.add(new BasicNameValuePair("credentials_key", loginPrefs.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));

                Log.d("request!", "starting");

                //posting request to receive JSON
                JSONObject json = jsonParser.makeHttpRequest(
                        Globals.UPLOAD_BACKUP_URL,
                        "POST",
                        params);

                //full json response
                Log.d("Upload item attempt", json.toString());

                //json response tag that returns success / failed
                success = json.getInt(TAG_SUCCESS);

            } catch (JSONException e) {
                e.printStackTrace();
                success = 0;
            } catch (Exception e){
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Integer success) {
            // The same status handling as the earlier links, except that success moves the bar to
            // 85.
            mWakeLock.release();
            switch(success){
                case 0:
                    pDialog.dismiss();
                    Globals.getInstance().showInformationDialog(
                            mContext, 
                            getString(R.string.error), 
                            getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                case 1:
                	pDialog.setProgress(85);
                	//On to backing up projects
                    new BackupProjects().execute();
                    break;
                case 666:
                    pDialog.dismiss();
                    Globals.getInstance().forceUpdate(mContext);
                    break;
                case 66:
                    pDialog.dismiss();
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                default:
                    pDialog.dismiss();
                    break;
            }
		}
    }
    
    /**
     * Last link of the chain. It uploads projects with type "3" and also sends the device time
     * zone id.
     */
    class BackupProjects extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();            

            pDialog.setMessage(
                    getString(R.string.backing_up_your) + getString(R.string.projects) + ". " + getString(R.string.please_wait_));

        }

        @Override
        protected Integer doInBackground(String... args) {        	

            //create a new Gson instance
            Gson gson = new Gson();

            Globals globals = Globals.getInstance();
            
            ArrayList<Project> projects = gson.fromJson(gson.toJson(globals.getProjectsArrayList()), new TypeToken<ArrayList<Project>>(){}.getType());
            for(Project project : projects) {
                
                //don't put the image directly into the json string (of a copy)
                project.setImageFileName(null);
            }
            
            String projects_json = globals.toUTF8(gson.toJson(projects));
            
            Log.d("projects_json:", projects_json);

            int success;
            try {

                List<NameValuePair> params = new ArrayList<>();

                params.add(new BasicNameValuePair("type", "3"));
                params.add(new BasicNameValuePair("projects_json", projects_json));
                
                //login parameters
                params.add(new BasicNameValuePair("credentials_id", "" + loginPrefs.getInt("user_id", 0)));
                params.add(new BasicNameValuePair("credentials_key", loginPrefs.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                // Only this final upload and GetBackup send the client time zone.
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));

                Log.d("request!", "starting");

                //posting request to receive JSON
                JSONObject json = jsonParser.makeHttpRequest(
                        Globals.UPLOAD_BACKUP_URL,
                        "POST",
                        params);

                //full json response
                Log.d("Upload item attempt", json.toString());

                //json response tag that returns success / failed
                success = json.getInt(TAG_SUCCESS);

            } catch (JSONException e) {
                e.printStackTrace();
                success = 0;
            } catch (Exception e){
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Integer success) {
            mWakeLock.release();
            // The dialog is dismissed before the switch because the chain ends here whatever the
            // status is.
            pDialog.dismiss();
            switch(success){
                case 0:
                    Globals.getInstance().showInformationDialog(
                            mContext, 
                            getString(R.string.error), 
                            getString(R.string.there_was_a_network_problem_please_try_again_));
                    break;
                // A full backup has finished. The bar is never set to 100 because the dialog has
                // just been closed.
                case 1:
                	//success
                	mToast.setText(getString(R.string.backup_complete));
                    mToast.show();
                    break;
                case 666:
                    Globals.getInstance().forceUpdate(mContext);
                    break;
                case 66:
                    Globals.getInstance().handleInavlidCredentials(mContext);
                    break;
                default:
                	break;
            }
		}
    }
    
    /**
     * Fetches the stored backup. Its fields are filled in doInBackground and read in
     * onPostExecute, which AsyncTask runs after the background work completes.
     */
    class GetBackup extends AsyncTask<String, String, Integer> {
    	
    	String exercises_json = null;
    	String routines_json = null;
    	String projects_json = null;
    	String speed_dial_json = null;
    	String date = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // A new dialog with the default spinner style. RestoreBackup later reuses this same
            // instance.
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(
                    getString(R.string.checking_for_backups) + " " + getString(R.string.please_wait_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();           
        }

        @Override
        protected Integer doInBackground(String... args) {
        	
            int success;
            try {

                // No "type" parameter is sent; the request carries only credentials, version and
                // time zone.
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("credentials_id", "" + loginPrefs.getInt("user_id", 0)));
                params.add(new BasicNameValuePair("credentials_key", loginPrefs.getString("user_password", "")));
                params.add(new BasicNameValuePair("version", getString(R.string.app_version)));
                params.add(new BasicNameValuePair("client_time_zone", TimeZone.getDefault().getID()));
                
                Log.d("request!", "starting");

                //posting request to receive JSON
                JSONObject json = jsonParser.makeHttpRequest(
                        Globals.GET_BACKUP_URL,
                        "POST",
                        params);

                //full json response
                Log.d("Get item info attempt", json.toString().trim());

                //json response tag that returns success / failed
                success = json.getInt(TAG_SUCCESS);

                // The four lists and the date are read only when the server reports 1. For any
                // other code they stay null.
                if (success == 1){
                    Log.d("Success!", json.toString().trim());
                    
                    // If any of the five keys is missing, a JSONException is thrown and the result
                    // becomes 0 even though the server answered 1.
                    exercises_json = json.getString(TAG_EXERCISES_JSON);
                    routines_json = json.getString(TAG_ROUTINES_JSON);
                    projects_json = json.getString(TAG_PROJECTS_JSON);
                    speed_dial_json = json.getString(TAG_SPEED_DIAL_JSON);
                    date = json.getString(TAG_DATE);
                }            

            } catch (JSONException e) {
                e.printStackTrace();
                success = 0;
            } catch (Exception e){
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Integer success) {
        	super.onPostExecute(success);
            pDialog.dismiss();
            // Codes other than 0, 1 and 2 only close the progress dialog, with no message.
            switch(success){
            	case 0:
            		Globals.getInstance().showInformationDialog(
                            mContext, 
                            getString(R.string.error), 
                            getString(R.string.there_was_a_network_problem_please_try_again_));
            		break;
                case 1:
                	// Hands the fetched strings to a confirmation dialog instead of restoring
                	// right away.
                	restoreBackup(exercises_json, routines_json, projects_json, speed_dial_json, date);
                    break;
                case 2: //no backups found
                    Globals.getInstance().showInformationDialog(
                            mContext, 
                            getString(R.string.no_backups_found), 
                            getString(R.string.we_didnt_find_backups));
            		break;
            }
        }
    }
    
    /**
     * Replaces the local lists with the backup. It expects args in the order exercises, routines,
     * projects, speed dial, and needs pDialog to already exist, which GetBackup ensures.
     */
    class RestoreBackup extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Shows again the dialog that GetBackup dismissed, now with the restoring message.
            pDialog.setMessage(getString(R.string.restoring_));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(String... args) {        	
        	
        	String exercises_json = args[0];
        	String routines_json = args[1];
        	String projects_json = args[2];
        	String speed_dial_json = args[3];
        	
        	// The current lists and counters are kept so that a failed restore can put them back.
        	SharedPreferences oldSettingsPrefs = getSharedPreferences("settingsPrefs", MODE_PRIVATE);
        	// The counters default to 1, the same value the restore resets them to.
        	int oldIndexExercise = oldSettingsPrefs.getInt("auto_index_exercise", 1);
        	int oldIndexRoutine = oldSettingsPrefs.getInt("auto_index_routine", 1);
        	int oldIndexProject = oldSettingsPrefs.getInt("auto_index_project", 1);
        	// New lists holding the same element objects, so a rollback can put back exactly the
        	// items that were there before.
        	List<Exercise> oldExercises = new ArrayList<>(Globals.getInstance().getExercisesArrayList());
        	List<Routine> oldRoutines = new ArrayList<>(Globals.getInstance().getRoutinesArrayList());
        	List<Project> oldProjects = new ArrayList<>(Globals.getInstance().getProjectsArrayList());
        	List<SpeedDialObject> oldSpeedDial = new ArrayList<>(Globals.getInstance().getSpeedDialArrayList());
        	
        	try {        		
        		Gson gson = new Gson();
        		Globals globals = Globals.getInstance();
        		
        		getSharedPreferences("persistent_storage_prefs", MODE_PRIVATE);
        		
        		//reset the next id counters
        		SharedPreferences.Editor editor = getSharedPreferences("settingsPrefs", MODE_PRIVATE).edit();
        		
        		// Resetting every counter to 1 makes the restored items get ids 1, 2, 3 and so on
        		// in the order they are added.
        		editor.putInt("auto_index_exercise", 1);
        		editor.putInt("auto_index_routine", 1);
        		editor.putInt("auto_index_project", 1);
        		
        		// commit writes synchronously, so the addXToList calls below read the reset
        		// values.
        		editor.commit();
        		
        		//clear out the existing lists
        		globals.getExercisesArrayList().clear();
        		// Once the lists are cleared, each later find call sees only items this restore
        		// has already added. A match therefore means a duplicate name and user within the
        		// backup, or an exercise already added through an earlier routine or project.
        		globals.getRoutinesArrayList().clear();
        		globals.getProjectsArrayList().clear();
        		globals.getSpeedDialArrayList().clear();
        		
        		//EXERCISES FIRST
        		
        		Type listofExercises = new TypeToken<ArrayList<Exercise>>(){}.getType();
        		// Exercises come first so that routines and projects restored later find them and
        		// reuse their ids.
        		ArrayList<Exercise> exercisesWithWrongID = gson.fromJson(exercises_json, listofExercises);
        		
        		for(Exercise exercise : exercisesWithWrongID) {
        			Exercise existingExercise = findExercise(exercise.getName(), exercise.getUserId());
        			
        			//add the exercise and fix the id
        			addExerciseToList(exercise, existingExercise, false); //prefer local copies without asking
        		}
        		
        		//ROUTINES SECOND
        		
        		Type listofRoutines = new TypeToken<ArrayList<Routine>>(){}.getType();
        		// Routines come second, after the exercises they reference.
        		ArrayList<Routine> routinesWithWrongID = gson.fromJson(routines_json, listofRoutines);
        		
        		
        		for(Routine routine : routinesWithWrongID) {
        			Routine existingRoutine = findRoutine(routine.getName(), routine.getUserId());
        			
        			//add the routine and fix the id
        			addRoutineToList(routine, existingRoutine, true); //prefer backups without asking
        		}
        		
        		//PROJECTS LAST
        		
        		Type listofProjects = new TypeToken<ArrayList<Project>>(){}.getType();
        		// Projects come last because their steps can reference exercises, routines and
        		// other projects.
        		ArrayList<Project> projectsWithWrongID = gson.fromJson(projects_json, listofProjects);
        		
        		
        		for(Project project : projectsWithWrongID) {
        			Project existingProject = findProject(project.getName(), project.getUserId());
        			
        			//add the project and fix the id
        			addProjectToList(project, existingProject, true); //prefer backups without asking
        		}
        		
        		//SPEED DIAL
        		
        		Type listofSpeedDial = new TypeToken<ArrayList<SpeedDialObject>>(){}.getType();
        		// Speed dial is rebuilt last, once every list it points into is complete.
        		ArrayList<SpeedDialObject> speedDialWithWrongID = gson.fromJson(speed_dial_json, listofSpeedDial);
        		
        		
        		for(SpeedDialObject speedDialObject : speedDialWithWrongID) {
        			
        			if(speedDialObject.getExercise() != null) {
        				// New entries are built from the restored list objects found by name and
        				// user, not from the deserialized copies, so speed dial shares instances
        				// and ids with the lists.
        				Exercise existingExercise = findExercise(speedDialObject.getExercise().getName(), speedDialObject.getExercise().getUserId());
        				
        				//add the speed dial exercise and fix the id
        				globals.getSpeedDialArrayList().add(new SpeedDialObject(existingExercise));
        			}
        			
        			if(speedDialObject.getRoutine() != null) {
        				Routine existingRoutine = findRoutine(speedDialObject.getRoutine().getName(), speedDialObject.getRoutine().getUserId());
        				
        				//add the speed dial routine and fix the id
        				globals.getSpeedDialArrayList().add(new SpeedDialObject(existingRoutine));
        			}
        			
        			if(speedDialObject.getProject() != null) {
        				Project existingProject = findProject(speedDialObject.getProject().getName(), speedDialObject.getProject().getUserId());
        				
        				//add the speed dial project and fix the id
        				globals.getSpeedDialArrayList().add(new SpeedDialObject(existingProject));
        			}
        		}
            } catch(Exception e) {
            	// Any exception during parsing or rebuilding lands here, including a null list
            	// from Gson that is then iterated.
            	e.printStackTrace();
            	// A failure part way through puts back the previous lists and counters, returns 0,
            	// and then nothing is saved.
            	Globals.getInstance().getExercisesArrayList().clear();
            	Globals.getInstance().getExercisesArrayList().addAll(oldExercises);
            	Globals.getInstance().getRoutinesArrayList().clear();
            	Globals.getInstance().getRoutinesArrayList().addAll(oldRoutines);
            	Globals.getInstance().getProjectsArrayList().clear();
            	Globals.getInstance().getProjectsArrayList().addAll(oldProjects);
            	Globals.getInstance().getSpeedDialArrayList().clear();
            	Globals.getInstance().getSpeedDialArrayList().addAll(oldSpeedDial);
            	// Writes the saved counter values back, undoing the reset to 1 and any increments
            	// made during the restore.
            	oldSettingsPrefs.edit()
            			.putInt("auto_index_exercise", oldIndexExercise)
            			.putInt("auto_index_routine", oldIndexRoutine)
            			.putInt("auto_index_project", oldIndexProject)
            			.commit();
            	// Returns 0, so onPostExecute shows the generic error and SaveListsTask is not
            	// started.
            	return 0;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer success) {
            // The dialog is closed in both outcomes before the result is handled.
            pDialog.dismiss();
            switch(success){
            	case 0:
            		Globals.getInstance().showInformationDialog(
                            mContext, 
                            getString(R.string.error), 
                            getString(R.string.there_was_a_problem_please_try_again_));
            		break;
            	case 1:
            		// Starts SaveListsTask with the "almost done" message. onFinishSaveListsTask
            		// is this activity's listener callback.
            		new SaveListsTask(mContext, getResources().getString(R.string.almost_done)).execute();
            		break;
            }
		}
    }
    
    /**
     * The parameters are final so the dialog's click listener can capture them.
     */
    private void restoreBackup(final String exercises_json, final String routines_json, final String projects_json, final String speed_dial_json, final String date) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

        dialog.setTitle(getString(R.string.restore_title));
        // The date string from the server is shown exactly as received, above the warning text.
        dialog.setMessage(getString(R.string.your_last_backup_was) + date + "\n" + getString(R.string.warning_irreversible_procress_restore));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The argument order here must match the args indexes read in
                // RestoreBackup.doInBackground.
                new RestoreBackup().execute(exercises_json, routines_json, projects_json, speed_dial_json);
            }
        });
        dialog.show();
    }
    
	/**
	 * Final step of a restore: it confirms success and leaves this screen.
	 */
	@Override
	public void onFinishSaveListsTask() {
		mToast.setText(getString(R.string.data_successfully_restored));
        mToast.show();
        
        //launch the main activity
        Intent i = new Intent(mContext, LauncherPagerActivity.class);
        // CLEAR_TOP removes activities above an existing LauncherPagerActivity in the task, and
        // NEW_TASK allows the start from the context given.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
	}
	
	/**
	 * Puts one backup exercise into the global list and returns the id its references should use.
	 * If there is a match and overwriting is allowed, the backup object replaces the match and
	 * takes its id. If there is a match and overwriting is not allowed, the match is kept, three
	 * text fields are copied onto it, and its id is returned. If there is no match, the next
	 * counter value is used. Example: with no match and auto_index_exercise at 4, the exercise
	 * gets id 4 and the counter becomes 5.
	 */
	private int addExerciseToList(Exercise exercise, Exercise existingExercise, boolean ovewriteWithoutAsking) {
        
        int returnId = 0;
    	
    	if(existingExercise != null) {
    		
    		//Exercise with same name and user exists
    		if(ovewriteWithoutAsking) { //replace the existing exercise
	    		
    			// Taking the replaced exercise's id keeps any existing references to that id
    			// valid.
    			exercise.setId(existingExercise.getId()); //set the id of the exercise from the backup to the existing id that it will replace
    			
    			//add the desired exercise to the list
    			Globals.getInstance().getExercisesArrayList().add(exercise);
    			
    			//remove the existing exercise from the list
    			Globals.getInstance().getExercisesArrayList().remove(existingExercise);
    			
    			returnId = exercise.getId();
        	} else { //keep the existing exercise
        		
        		//just overwrite the fields
        		existingExercise.setDescription(exercise.getDescription());
        		existingExercise.setUserName(exercise.getUserName());
        		existingExercise.setVideoID(exercise.getVideoID());
        		
        		// Only description, user name and video id come from the backup. Every other field
        		// of the local object stays as it was.
        		returnId = existingExercise.getId(); //existing id is already set on the obj
        	}
    	} else {
    		//simply add the exercise
    		
    		SharedPreferences settingsPrefs = getSharedPreferences("settingsPrefs", MODE_PRIVATE);
			SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
			// When no counter is stored yet, numbering starts at 1.
			int autoIndexExercise = settingsPrefs.getInt("auto_index_exercise", 1);;
			
			exercise.setId(autoIndexExercise);
    		
    		//increment the exercise auto index
			autoIndexExercise++;
			settingsPrefsEditor.putInt("auto_index_exercise", autoIndexExercise);
			// Committed for each new item, so the next call reads the incremented value.
			settingsPrefsEditor.commit();
			
			//add the desired exercise to the list
			Globals.getInstance().getExercisesArrayList().add(exercise);
			
			returnId = exercise.getId();
    	}
    	
    	return returnId;
	}
	
	/**
	 * Same three cases as addExerciseToList, applied to routines. Before a routine is added, each
	 * exercise it contains, single or in a superset, is resolved through addExerciseToList with
	 * false, and the returned id is written back. Example: an item naming an exercise already
	 * restored as id 3 gets id 3, even though the routine keeps its own exercise object.
	 */
	private int addRoutineToList(Routine routine, Routine existingRoutine, boolean ovewriteWithoutAsking) {
        
        int returnId = 0;
    	
    	if(existingRoutine != null) {
    		
    		//Routine with same name and user exists
    		if(ovewriteWithoutAsking) { //replace the existing routine
	    		
    			routine.setId(existingRoutine.getId()); //set the id of the routine from the backup to the existing id that it will replace
    			
    			//add any routine list items from the desired routine to the list
    			for(RoutineListItem routineListItem : routine.getRoutineListItems()) {
    				// An item without a superset is read as a single exercise. If that exercise is
    				// null, the calls below throw, and RestoreBackup turns this into a rollback.
    				if(routineListItem.getSuperset() != null) {

						for(Exercise e: routineListItem.getSuperset().getExercises()) {
							Exercise existingExercise = findExercise(
									e.getName(),
									e.getUserId());

							// Writing the returned id back makes the routine's copy carry the id
							// of the exercise that is actually in the list.
							e.setId(addExerciseToList(e, existingExercise, false)); //prefer local copies without asking
						}
					} else {
	    				Exercise e = routineListItem.getExercise();
						
						Exercise existingExercise = findExercise(
								e.getName(),
								e.getUserId());
						
						e.setId(addExerciseToList(e, existingExercise, false)); //prefer local copies without asking
					}
				}
    			
    			//add the desired routine to the list
    			Globals.getInstance().getRoutinesArrayList().add(routine);
    			
    			//remove the existing routine from the list
    			Globals.getInstance().getRoutinesArrayList().remove(existingRoutine);
    			
    			// The returned id is the replaced routine's id, taken over above.
    			returnId = routine.getId();
        	} else { //keep the existing routine
        		
        		//just overwrite the fields
        		existingRoutine.setDescription(routine.getDescription());
        		existingRoutine.setUserName(routine.getUserName());
        		existingRoutine.setVideoID(routine.getVideoID());
        		
        		// A kept routine keeps its own nested items; only the three text fields come from
        		// the backup.
        		returnId = existingRoutine.getId(); //existing id is already set on the obj
        	}
    	} else {
    		//simply add the routine
    		
    		SharedPreferences settingsPrefs = getSharedPreferences("settingsPrefs", MODE_PRIVATE);
			SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
			int autoIndexRoutine = settingsPrefs.getInt("auto_index_routine", 1);;
			
			// The routine gets its id before its nested exercises are resolved. Those only advance
			// the exercise counter, not this one.
			routine.setId(autoIndexRoutine);
    		
    		//increment the routine auto index
			autoIndexRoutine++;
			settingsPrefsEditor.putInt("auto_index_routine", autoIndexRoutine);
			settingsPrefsEditor.commit();
			
			//add any routine list items from the desired routine to the list
			for(RoutineListItem routineListItem : routine.getRoutineListItems()) {
				if(routineListItem.getSuperset() != null) {

					for(Exercise e: routineListItem.getSuperset().getExercises()) {
						Exercise existingExercise = findExercise(
								e.getName(),
								e.getUserId());

						e.setId(addExerciseToList(e, existingExercise, false)); //prefer local copies without asking
					}
				} else {
					Exercise e = routineListItem.getExercise();
					
					Exercise existingExercise = findExercise(
							e.getName(),
							e.getUserId());
					
					e.setId(addExerciseToList(e, existingExercise, false)); //prefer local copies without asking
				}
			}
			
			//add the desired routine to the list
			Globals.getInstance().getRoutinesArrayList().add(routine);
			
			returnId = routine.getId();
    	}
    	
    	return returnId;
	}
	
	/**
	 * Same three cases again, applied to projects. Each step can hold an exercise, a routine and a
	 * nested project, and each present one is resolved in that order. Exercises use false, while
	 * routines and nested projects use true, so the backup version wins. Nested projects are
	 * handled by a recursive call whose returned id is written back onto the step's project.
	 */
	private int addProjectToList(Project project, Project existingProject, boolean ovewriteWithoutAsking) {
        
        int returnId = 0;
    	
    	if(existingProject != null) {
    		
    		//Project with same name and user exists
    		if(ovewriteWithoutAsking) { //replace the existing project
	    		
    			project.setId(existingProject.getId()); //set the id of the project from the backup to the existing id that it will replace
    			
    			//add any project list items from the desired project to the list
    			for(Step projectsStep : project.getSteps()) {
        			
        			// The three checks are independent, so a step holding more than one kind has
        			// each of them resolved.
        			if(projectsStep.getExercise() != null) {
        				Exercise e = projectsStep.getExercise();
    					
    					Exercise existingExercise = findExercise(
								e.getName(),
								e.getUserId());
					
						e.setId(addExerciseToList(e, existingExercise, false)); //prefer local copies without asking
        			}
        			
        			if(projectsStep.getRoutine() != null) {
        				Routine r = projectsStep.getRoutine();
    					
    					Routine existingRoutine = findRoutine(
								r.getName(),
								r.getUserId());
					
						// Passing true means the step's routine replaces any routine of the same
						// name and user already restored, and the step takes the resulting id.
						r.setId(addRoutineToList(projectsStep.getRoutine(), existingRoutine, true)); //prefer backup without asking
        			}
        			
        			if(projectsStep.getProject() != null) {
        				Project p = projectsStep.getProject();
    					
    					Project existingProject2 = findProject(
    							p.getName(),
								p.getUserId());
					
    					// Recursive call. The inner project gets its id and its own steps are
    					// resolved before this project is added to the list.
    					p.setId(addProjectToList(projectsStep.getProject(), existingProject2, true)); //prefer backup without asking
            		}
        		}
    			
    			//add the desired project to the list
    			Globals.getInstance().getProjectsArrayList().add(project);
    			
    			//remove the existing project from the list
    			Globals.getInstance().getProjectsArrayList().remove(existingProject);
    			
    			// The returned id is the replaced project's id, taken over above.
    			returnId = project.getId();
        	} else { //keep the existing project
        		
        		//just overwrite the fields
        		existingProject.setDescription(project.getDescription());
        		existingProject.setUserName(project.getUserName());
        		existingProject.setVideoID(project.getVideoID());
        		
        		// Only description, user name and video id come from the backup; the kept
        		// project's steps stay unchanged.
        		returnId = existingProject.getId(); //existing id is already set on the obj
        	}
    	} else {
    		//simply add the project
    		
    		SharedPreferences settingsPrefs = getSharedPreferences("settingsPrefs", MODE_PRIVATE);
			SharedPreferences.Editor settingsPrefsEditor = settingsPrefs.edit();
			// The project counter is read and increments in the same way as the exercise and
			// routine counters.
			int autoIndexProject = settingsPrefs.getInt("auto_index_project", 1);
			
			// The outer project takes its id before its steps are walked, so a nested new project
			// gets the next value. Example: with the counter at 2, the outer project gets 2 and a
			// new nested project gets 3.
			project.setId(autoIndexProject);
    		
    		//increment the project auto index
			autoIndexProject++;
			settingsPrefsEditor.putInt("auto_index_project", autoIndexProject);
			settingsPrefsEditor.commit();
			
			//add any project list items from the desired project to the list
			for(Step projectsStep : project.getSteps()) {
				
	           	if(projectsStep.getExercise() != null) {
        			Exercise e = projectsStep.getExercise();
					
					Exercise existingExercise = findExercise(
							e.getName(),
							e.getUserId());
				
					e.setId(addExerciseToList(e, existingExercise, false)); //prefer local copies without asking
    			}
	        	
	        	if(projectsStep.getRoutine() != null) {
        			Routine r = projectsStep.getRoutine();
					
					Routine existingRoutine = findRoutine(
							r.getName(),
							r.getUserId());
				
					r.setId(addRoutineToList(projectsStep.getRoutine(), existingRoutine, true)); //prefer backup without asking
    			}
	        	
	        	if(projectsStep.getProject() != null) {
        			Project p = projectsStep.getProject();
					
					Project existingProject2 = findProject(
							p.getName(),
							p.getUserId());
				
					p.setId(addProjectToList(projectsStep.getProject(), existingProject2, true)); //prefer backup without asking
        		}
			}
			
			//add the desired project to the list
			Globals.getInstance().getProjectsArrayList().add(project);
			
			returnId = project.getId();
    	}
    	
    	return returnId;
	}
	
	/**
	 * Linear search of the global list. It returns the first exercise whose name equals the given
	 * one and whose user id matches, or null when there is none, so callers treat null as "add as
	 * new".
	 */
	private Exercise findExercise(String exerciseName, int userId) {
		for(Exercise exercise : Globals.getInstance().getExercisesArrayList()) { //check the list of saved exercises
			if(exercise.getName().equals(exerciseName) && exercise.getUserId() == userId) { //a saved exercise matches
				return exercise;
			}
		}
		return null;
	}
	
	/**
	 * Same lookup rule as findExercise, applied to the global routine list.
	 */
	private Routine findRoutine(String routineName, int userId) {
		for(Routine routine : Globals.getInstance().getRoutinesArrayList()) { //check the list of saved routines
			if(routine.getName().equals(routineName) && routine.getUserId() == userId) { //a saved routine matches
				return routine;
			}
		}
		return null;
	}
	
	/**
	 * Same lookup rule as findExercise, applied to the global project list; addProjectToList
	 * relies on it for nested projects as well.
	 */
	private Project findProject(String projectName, int userId) {
		for(Project project : Globals.getInstance().getProjectsArrayList()) { //check the list of saved projects
			if(project.getName().equals(projectName) && project.getUserId() == userId) { //a saved project matches
				return project;
			}
		}
		return null;
	}
}
