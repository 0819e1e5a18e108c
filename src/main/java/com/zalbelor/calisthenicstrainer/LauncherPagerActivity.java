/*
 * Runs the app's five-page home screen: a ViewPager fed by five fragments, with one shared header
 * bar whose title, icons and button actions switchTitleBar rewrites for each page. The add buttons
 * start AddProjectActivity for a result and record the pending request in fakeRequestCode. onPause
 * turns that into waitingForResults. onActivityResult or onRestoreInstanceState then replays it
 * through fakeOnActivityResult, which reads the outcome from a preferences file, refreshes the
 * matching page or extends a routine, and saves the global lists. Lists live in the Globals
 * singleton, and a preferences flag written in onSaveInstanceState tells onCreate whether to
 * restore them from saved state or reload them.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Serves as the exercise list adapter's listener through showIsotonicsPopup and as the save task's
 * listener through onFinishSaveListsTask.
 */
public class LauncherPagerActivity extends FragmentActivity implements ExerciseListAdapter.ExerciseListAdpaterListener,
		SaveListsTask.SaveListsTaskListener {

	private static final String TAG = "LauncherPagerActivity";
	private MyPagerAdapter mAdapter;
    private ViewPager pager;
    private Context mContext;
    private TextView appTitleBar;
    private ImageView favicon;
    private ImageView appNameImageView;
    private LinearLayout searchContainer;
    private LinearLayout addImageViewContainer;
    private LinearLayout overflowImageViewContainer;
    private LinearLayout whatsNewContainer;
    private ImageView whatsNewImage;
    private SharedPreferences activityResults;
    private SharedPreferences.Editor resultsEditor;
    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;
    /**
     * Request code of the add flow in progress, where 66 means none is pending. Each add action
     * sets it just before startActivityForResult, and fakeOnActivityResult sets it back to 66.
     */
    private int fakeRequestCode = 66;
    /**
     * Set in onPause or onRestoreInstanceState only when fakeRequestCode differs from 66; only
     * then does onActivityResult replay the stored result.
     */
    private boolean waitingForResults = false;
    /**
     * Exercise chosen in addExerciseToRoutine. It is also written to and read from the instance
     * state, so the ADD_TO_NEW_ROUTINE_REQUEST branch still has it after the activity is
     * recreated.
     */
    private Exercise exerciseToAddToNewRoutine;
    public static final String FORCE_UPDATE = "force_update";
    public static final String SEEN_MY_EXERCISES_HELP = "seen_my_exercises_help";
    public static final String SEEN_MY_ROUTINES_HELP = "seen_my_routines_help";
    public static final String SEEN_MY_PROJECTS_HELP = "seen_my_projects_help";


    /**
     * Page fragments created in onCreate and handed out by MyPagerAdapter. The tag fields are
     * filled through the setfragmentNTag methods, and every later lookup of a live page in the
     * fragment manager uses them.
     */
    private Fragment fragment0;
    private String fragment0Tag;
	private Fragment fragment1;
    private String fragment1Tag;
	private Fragment fragment2;
    private String fragment2Tag;
	private Fragment fragment3;
    private String fragment3Tag;
	private Fragment fragment4;
    private String fragment4Tag;
    private static final int ADD_EXERCISE_REQUEST = 0;
    private static final int ADD_ROUTINE_REQUEST = 1;
    private static final int ADD_PROJECT_REQUEST = 3;
    private static final int ADD_TO_NEW_ROUTINE_REQUEST = 4;
    public static final int REGISTER_USER_REQUEST = 5;
    public static final int EDIT_PROFILE_REQUEST = 6;
    public static final int RETURN_TO_NETWORK_HOME = 7;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		FacebookSdk.sdkInitialize(getApplicationContext());
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				Log.d(TAG, "MobileAds onInitializationComplete");
			}
		});

	    setContentView(R.layout.activity_launcher_pager);
	    mContext = this;
        // Scratch file holding the pending result code, the routine id and the killed flag;
        // onResume clears all of it.
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", MODE_PRIVATE);
        resultsEditor = activityResults.edit();
        settings = getSharedPreferences("settingsPrefs", MODE_PRIVATE);
        settingsEditor = settings.edit();
        final Globals g = Globals.getInstance();

		//For handling the activity being suddenly killed by the OS
		if (savedInstanceState == null) {
			//no saved instance so must have been via the icon, so just load the data
			g.initializeAndLoadArrayLists(this);
			// Initial setup runs only on this branch, that is when there is no saved state.
			g.performInitialSetup(mContext, true);
		} else {
			// The flag can still be true here only if onSaveInstanceState ran and no onResume
			// cleared the file afterwards, so the process was lost while the activity was in the
			// background.
			if (activityResults.getBoolean("activity_that_was_killed", false)) {
				//the activity was killed, so restore the lists saved in onSaveInstanceState
				g.getListsOutstate(this);
				// Cleared at once, so a later recreation that follows no kill reloads the lists
				// from storage instead.
				resultsEditor.putBoolean("activity_that_was_killed", false);
				resultsEditor.commit();
			} else {
				//otherwise just load the lists again
				g.initializeAndLoadArrayLists(this);
			}

		}

		FirebaseMessaging.getInstance().subscribeToTopic("all");

	    // New instances are made on every creation; see MyPagerAdapter for when the pager actually
	    // uses them.
	    fragment0 = LauncherFragment.newInstance();
	    fragment1 = ExerciseManagerFragment.newInstance();
	    fragment2 = RoutineManagerFragment.newInstance();
	    fragment3 = ProjectManagerFragment.newInstance();
	    fragment4 = CommunityFragment.newInstance();

	    appTitleBar = findViewById(R.id.appTitleBar);
	    favicon = findViewById(R.id.favicon);
	    appNameImageView = findViewById(R.id.appNameImageView);
	    searchContainer = findViewById(R.id.searchContainer);
	    whatsNewContainer = findViewById(R.id.whatsNewContainer);
	    whatsNewImage = findViewById(R.id.whatsNewImage);
	    addImageViewContainer = findViewById(R.id.addImageViewContainer);
	    overflowImageViewContainer = findViewById(R.id.overflowImageViewContainer);
        pager = findViewById(R.id.viewPager);
        // initialize the pager adapter and attach it to the view pager
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
	    pager.setPageMargin(5);
	    pager.setPageMarginDrawable(R.drawable.viewpager_divider);
        pager.setAdapter(mAdapter);

	    // The "goto" extra selects the start page and falls back to 0 when absent; every relaunch
	    // in this class passes 4.
	    pager.setCurrentItem(getIntent().getIntExtra("goto",0));

	    addImageViewContainer.setVisibility(View.GONE);
	    overflowImageViewContainer.setVisibility(View.VISIBLE);
	    overflowImageViewContainer.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    showLauncherPopup(v, LauncherPagerActivity.this);
		    }
	    });


	    // Called directly because the page change listener is attached only below, so the initial
	    // setCurrentItem never reaches onPageSelected.
	    switchTitleBar(pager.getCurrentItem());

        // Watch for page changes.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
		    }
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		    }

                @Override
			public void onPageSelected(int position) {
				// Moving focus to the title and hiding the soft keyboard keeps a keyboard opened
				// on the previous page from staying up on the new one.
				appTitleBar.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(appTitleBar.getWindowToken(), 0);

				switchTitleBar(position);
				}
		    });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Each of these three codes restarts this activity from its own intent with goto set to 4.
		// FLAG_ACTIVITY_CLEAR_TOP removes activities above the existing instance, so the user
		// lands on the last page.
		if (requestCode == REGISTER_USER_REQUEST) {
            Intent myIntent = getIntent();
            myIntent.putExtra("goto", 4);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
		}

		if (requestCode == EDIT_PROFILE_REQUEST) {
            Intent myIntent = getIntent();
            myIntent.putExtra("goto", 4);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
		}

		if (requestCode == RETURN_TO_NETWORK_HOME) {
            Intent myIntent = getIntent();
            myIntent.putExtra("goto", 4);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
		}

		//The result is read from the stored preferences and replayed against the pending fake request code.
		int resultCode2 = activityResults.getInt("fake_result_code", 66);

		// The platform delivers onActivityResult before onResume, so the stored result above is
		// read before onResume clears the file. The replay uses fakeRequestCode rather than the
		// requestCode passed in. With no stored value the code is 66, which is not RESULT_OK, so
		// nothing is refreshed but the lists are still saved.
		if (waitingForResults) {
			fakeOnActivityResult(fakeRequestCode, resultCode2, null);
		}
	}

	/**
	 * Handles a pending request from its recorded code and a result code kept in preferences, not
	 * from a result intent; both callers here pass null. Example: code ADD_ROUTINE_REQUEST (1)
	 * with RESULT_OK makes the page found by fragment2Tag repopulate its adapter, then saves the
	 * global lists.
	 */
	protected void fakeOnActivityResult(int requestCode, int resultCode, Intent intent) {

		// Reset first, so the next onPause sees no pending request.
		fakeRequestCode = 66;

		if (requestCode == ADD_EXERCISE_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Skipped when that page never reported its tag.
				if (fragment1Tag != null) {
					ExerciseManagerFragment fragment1 = (ExerciseManagerFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);
					fragment1.populateAdapter();
				}
			}
		}

		if (requestCode == ADD_ROUTINE_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (fragment2Tag != null) {
					RoutineManagerFragment fragment2 = (RoutineManagerFragment) getSupportFragmentManager().findFragmentByTag(fragment2Tag);
					fragment2.populateAdapter();
				}
			}

		}
		if (requestCode == ADD_PROJECT_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (fragment3Tag != null) {
					ProjectManagerFragment fragment3 = (ProjectManagerFragment) getSupportFragmentManager().findFragmentByTag(fragment3Tag);
					fragment3.populateAdapter();
				}
			}
		}
		// Adds the remembered exercise to the routine whose id is stored under routine_id_extra in
		// the results file.
		if (requestCode == ADD_TO_NEW_ROUTINE_REQUEST) {
			if (resultCode == RESULT_OK) {
				Routine r = new Routine();
				Globals g = Globals.getInstance();
				// Linear search by id. If no id matches, including when the key is missing and 0
				// is used, r stays the empty Routine created above.
				for (Routine thisR : g.getRoutinesArrayList()) {
					if (thisR.getId() == activityResults.getInt("routine_id_extra", 0)) {
						r = thisR;
						break;
					}
				}

				RoutineListItem rli = new RoutineListItem();
				// exerciseToAddToNewRoutine was set by addExerciseToRoutine before the request
				// started, or restored with the instance state.
				rli.setExercise(new Exercise(exerciseToAddToNewRoutine, true, true));
				// The routine kind is checked before the exercise: cycles gives type 5, HIIT gives
				// 6, and otherwise an exercise done for time gives 0 and any other gives 1.
				if (r.isCycles()) {
					rli.setType(5);
				} else if (r.isHiit()) {
					rli.setType(6);
				} else if (exerciseToAddToNewRoutine.isForTime()) {
					rli.setType(0);
				} else {
					rli.setType(1);
				}
				r.add(rli);


			}
		}

		// Lists are saved whatever the request code or result.
		Globals g = Globals.getInstance();
		g.saveLists(mContext);

		waitingForResults = false;
    }

    /**
     * Tags stored by these setters are the only keys this activity uses with findFragmentByTag.
     */
    public void setfragment0Tag(String tag) {
	    fragment0Tag = tag;
	}

	public void setfragment1Tag(String tag) {
	    fragment1Tag = tag;
	}

	public void setfragment2Tag(String tag) {
		fragment2Tag = tag;
	}
	public void setfragment3Tag(String tag) {
		fragment3Tag = tag;
	}
	public void setfragment4Tag(String tag) {
		fragment4Tag = tag;
	}

	/**
	 * Forwards to the launcher page fragment found by fragment0Tag, so that tag must already be
	 * set.
	 */
	public void populateSpeedDial() {
		LauncherFragment fragment0 = (LauncherFragment) getSupportFragmentManager().findFragmentByTag(fragment0Tag);
		fragment0.populateSpeedDial();
    }

    /**
     * Builds the overflow menu. Each recognised item opens a screen, dialog or share sheet and
     * returns true; any other item returns false, so the click is not consumed.
     */
    private void  showLauncherPopup(View v, final Context mContext) {
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        popupMenu.getMenuInflater().inflate(R.menu.launcher_menu_popup, popupMenu.getMenu());
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

	            mContext.getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);
		        Globals g = Globals.getInstance();

	            switch (item.getItemId()) {
                    case R.id.settings:
	                    Intent i = new Intent(mContext, SettingsActivity.class);
	                    startActivity(i);

	                    break;
                    case R.id.sendFeedback:
	                    g.showFeedBackMenu(mContext);

						break;
					case R.id.shareApp:
						sendShareIntent();
						break;

                    // Opens the first tutorial, passing its title, description and video id as
                    // extras.
                    case R.id.videoTut:
					Intent myIntent = new Intent(mContext, TutorialViewActivity.class);
					myIntent.putExtra("title",getString(R.string.tut1_title));
					myIntent.putExtra("description",getString(R.string.tut1_description));
					myIntent.putExtra("video_id",getString(R.string.tut1_video_id));
					startActivity(myIntent);

	                    break;
                    default:
                        return false;

                }
                return true;
            }
        });
    }

    /**
     * Reconfigures the shared header for a page index: which of the title, logo images, search,
     * add, overflow and what's-new views show, and what the add or search button does. Listeners
     * are replaced on every call, so the add button always starts the request for the page now
     * shown. Indexes outside 0 to 4 leave the header unchanged.
     */
    public void switchTitleBar(int pagerPosition) {

	    switch(pagerPosition) {
	        case 0:
			    appTitleBar.setText(getResources().getString(R.string.moves_db));
			    favicon.setVisibility(View.VISIBLE);
			    appNameImageView.setVisibility(View.VISIBLE);

	            // This page shows the logo images in place of the text title.
	            appTitleBar.setVisibility(View.GONE);
	            addImageViewContainer.setVisibility(View.GONE);
	            searchContainer.setVisibility(View.GONE);
		        overflowImageViewContainer.setVisibility(View.VISIBLE);

		        whatsNewContainer.setVisibility(View.VISIBLE);
		        whatsNewContainer.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
				        Intent myIntent = new Intent(mContext, WhatsNewActivity.class);
				        startActivity(myIntent);
			        }
		        });

	            break;
	        case 1:
			    appTitleBar.setText(R.string.my_exercises);
		        appNameImageView.setVisibility(View.GONE);
		        favicon.setVisibility(View.GONE);
	            appTitleBar.setVisibility(View.VISIBLE);
	            addImageViewContainer.setVisibility(View.VISIBLE);
		        searchContainer.setVisibility(View.GONE);
	            whatsNewContainer.setVisibility(View.GONE);
		        overflowImageViewContainer.setVisibility(View.GONE);

			    addImageViewContainer.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View view) {
		                Intent myIntent = new Intent(LauncherPagerActivity.this, AddProjectActivity.class);
		                myIntent.putExtra("mode", 1);
		                myIntent.putExtra("creating_from_manager", true);
		                // Recorded before starting, so onPause can tell that a request is pending.
		                fakeRequestCode = ADD_EXERCISE_REQUEST;
		                startActivityForResult(myIntent, ADD_EXERCISE_REQUEST);
				    }
			    });

			    // The help dialog appears each time this page is selected until the
			    // SEEN_MY_EXERCISES_HELP setting is true.
			    if (!settings.getBoolean(SEEN_MY_EXERCISES_HELP, false)) {
				    LauncherExplanationsFragment.newInstance(1).show(getSupportFragmentManager(), "tag?");
			    }
	            break;
            case 2:
				appTitleBar.setText(R.string.my_routines);
				appNameImageView.setVisibility(View.GONE);
		        favicon.setVisibility(View.GONE);
                appTitleBar.setVisibility(View.VISIBLE);
                addImageViewContainer.setVisibility(View.VISIBLE);
	            searchContainer.setVisibility(View.GONE);
	            whatsNewContainer.setVisibility(View.GONE);
	            overflowImageViewContainer.setVisibility(View.GONE);


	            addImageViewContainer.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
				        Intent myIntent = new Intent(LauncherPagerActivity.this, AddProjectActivity.class);
				        myIntent.putExtra("mode", 2);
					    myIntent.putExtra("creating_from_manager", true);
				        fakeRequestCode = ADD_ROUTINE_REQUEST;
                        startActivityForResult(myIntent, ADD_ROUTINE_REQUEST);
		            }
				});

				// Same rule as for exercises, with SEEN_MY_ROUTINES_HELP.
				if (!settings.getBoolean(SEEN_MY_ROUTINES_HELP, false)) {
					LauncherExplanationsFragment.newInstance(2).show(getSupportFragmentManager(), "tag?");
				}
                break;
            case 3:
				appTitleBar.setText(R.string.my_projects);
				appNameImageView.setVisibility(View.GONE);
		        favicon.setVisibility(View.GONE);
                appTitleBar.setVisibility(View.VISIBLE);
                addImageViewContainer.setVisibility(View.VISIBLE);
	            searchContainer.setVisibility(View.GONE);
	            whatsNewContainer.setVisibility(View.GONE);
	            overflowImageViewContainer.setVisibility(View.GONE);

				addImageViewContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent myIntent = new Intent(LauncherPagerActivity.this, AddProjectActivity.class);
						myIntent.putExtra("mode", 3);
						myIntent.putExtra("creating_from_manager", true);
						fakeRequestCode = ADD_PROJECT_REQUEST;
						startActivityForResult(myIntent, ADD_PROJECT_REQUEST);
					}
				});

				// Same rule, with SEEN_MY_PROJECTS_HELP.
				if (!settings.getBoolean(SEEN_MY_PROJECTS_HELP, false)) {
					LauncherExplanationsFragment.newInstance(3).show(getSupportFragmentManager(), "tag?");
				}
                break;
			case 4:
				Globals g = Globals.getInstance();

				Intent myIntent = getIntent();
				// These dialogs depend only on the intent's extras, so they show again every time
				// page 4 is selected while the intent still carries them.
				if (myIntent.getBooleanExtra("just_deleted_account", false)) {
					g.showInformationDialog(mContext, getString(R.string.thank_you_for_using_zalbelor_network), getString(R.string.you_can_sign_up_again_at_any_time_with_the_same_e_mail_and_username_if_they_are_still_available_));
				}
				if (myIntent.getBooleanExtra(FORCE_UPDATE, false)) {
					g.showInformationDialog(mContext, getString(R.string.please_update), getString(R.string.sorry_but_you_must_update_));
				}
				appNameImageView.setVisibility(View.GONE);
				favicon.setVisibility(View.GONE);
				addImageViewContainer.setVisibility(View.GONE);
				whatsNewContainer.setVisibility(View.GONE);

				appTitleBar.setVisibility(View.VISIBLE);
				SharedPreferences userPrefs = getSharedPreferences("UserLoginPrefsFile", MODE_PRIVATE);

				// A user_id of 0, which is also the default when none is stored, counts as logged
				// out: the title reads login, and search and overflow stay hidden.
				if (userPrefs.getInt("user_id", 0) == 0) {
					appTitleBar.setText(R.string.login);
					searchContainer.setVisibility(View.GONE);
					overflowImageViewContainer.setVisibility(View.GONE);
				} else {
					appTitleBar.setText(R.string.network);
					searchContainer.setVisibility(View.VISIBLE);
					overflowImageViewContainer.setVisibility(View.VISIBLE);
				}

				// The search listener is attached even when the search view is hidden.
				searchContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent myIntent = new Intent(LauncherPagerActivity.this, SearchActivity.class);
						startActivity(myIntent);
					}
				});

				break;
			}
    } 

    @Override
    public void showIsotonicsPopup(View v, final int position) {

	    PopupMenu popupMenu = new PopupMenu(this, v);
	    popupMenu.getMenuInflater().inflate(R.menu.start_button_options_popup_menu, popupMenu.getMenu());
	    popupMenu.show();
	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
			    switch (item.getItemId()) {
			        case R.id.do_a_triangle:
					    ExerciseManagerFragment fragment1 = (ExerciseManagerFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);
			            fragment1.startTriangleActivity(position);
				    	return true;
				    case R.id.do_a_w:
					    ExerciseManagerFragment fragment12 = (ExerciseManagerFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);
					    fragment12.startWActivity(position);
					    return true;
			        case R.id.max_reps_test:
					    ExerciseManagerFragment fragment13 = (ExerciseManagerFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);
					    fragment13.startMaxActivity(position);
					    return true;
				}
				return false;
		    }
	    });
    }

	public int currentPage() {
		return pager.getCurrentItem();
	}

	public void goToPage(int pageNo) {
		pager.setCurrentItem(pageNo, true);
	}

    /**
     * Remembers the exercise, then opens the routine creator in mode 2 without
     * creating_from_manager. The exercise joins the new routine later, in fakeOnActivityResult.
     */
    public void addExerciseToRoutine(Exercise exercise) {
	    exerciseToAddToNewRoutine = exercise;

	    Intent myIntent = new Intent(this, AddProjectActivity.class);
	    myIntent.putExtra("mode", 2);
	    fakeRequestCode = ADD_TO_NEW_ROUTINE_REQUEST;
	    startActivityForResult(myIntent, ADD_TO_NEW_ROUTINE_REQUEST);
    }

    @Override
    public void onBackPressed() {
	    // Back on any other page returns to page 0 with a smooth scroll; only on page 0 does it
	    // fall through to the default behaviour.
	    if (pager.getCurrentItem() != 0) {   //currentPage
		    goToPage(0);
	    } else {
		    super.onBackPressed();
	    }
    }

	@Override
	protected void onPause() {
		// Turns a pending fakeRequestCode into waitingForResults, so the onActivityResult that
		// follows can replay the request.
		waitingForResults = fakeRequestCode != 66;
		int resultCode = activityResults.getInt("fake_result_code", 66);

		super.onPause();
	}
	@Override
	protected void onDestroy() {
		Globals g = Globals.getInstance();
        // Lists are saved whenever the activity is destroyed, including when it is destroyed for
        // recreation.
        g.saveLists(mContext);

		super.onDestroy();
	}

	@Override
	protected void onResume() {

		// Clears the whole results file, including fake_result_code and the killed flag, each time
		// the activity resumes.
		resultsEditor.clear();
		resultsEditor.commit();

		// The highlighted icon shows until the seen_news setting is true.
		if (settings.getBoolean("seen_news", false)) {
			whatsNewImage.setImageResource(R.drawable.flame_32on48x64);
		} else {
			whatsNewImage.setImageResource(R.drawable.flame_32on48x64_highlighted);
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {

	    super.onRestart();

	}


	// invoked when the activity may be temporarily destroyed, save the instance state here
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // Stores the lists, the pending request code and the chosen exercise, then sets the killed
        // flag that onCreate checks.
        Globals instance = Globals.getInstance();

		instance.putListsOutstate(this);

		outState.putInt("fake_request_code", fakeRequestCode);  // the activity's current request code, needed when the activity is re-created after being destroyed by the OS
		outState.putSerializable("exercise_to_add_to_new_routine", exerciseToAddToNewRoutine);

		// flag that the activity was suddenly killed
        resultsEditor.putBoolean("activity_that_was_killed", true);
		resultsEditor.commit();

        super.onSaveInstanceState(outState);
    }

	// replays a pending request's stored result if the activity was previously destroyed by the OS
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onStart and before onResume, so the result file is read here before
		// onResume clears it.
		fakeRequestCode = savedInstanceState.getInt("fake_request_code");
		exerciseToAddToNewRoutine = (Exercise) savedInstanceState.getSerializable("exercise_to_add_to_new_routine");

		// check to see if a request was still pending
		waitingForResults = (fakeRequestCode != 66);

		if (waitingForResults) {
			int resultCode =  activityResults.getInt("fake_result_code", 66);
			fakeOnActivityResult(fakeRequestCode, resultCode, null);  //dataReceived not used here so just make null
		} else {
			//No outcome from last request
			int resultCode =  activityResults.getInt("fake_result_code", 66);
		}


		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onFinishSaveListsTask() {
        try {
            // Relaunches this activity on page 4 and clears activities above it. Any exception
            // shows an error dialog instead of propagating.
            Intent intent = new Intent(mContext, LauncherPagerActivity.class);
            intent.putExtra("goto", 4);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } catch (Exception ex) {
            Globals g = Globals.getInstance();
            if (g != null) {
	            g.showInformationDialog(mContext, getString(R.string.critical_error), getString(R.string.please_restart_the_app_));
            }
        }
	}



    /**
     * Returns the five fragments built in onCreate by position, with page 0 for any other
     * position. FragmentPagerAdapter calls getItem only when its manager holds no fragment for a
     * position, so after recreation the restored fragments may be shown instead of these new
     * instances.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);

        }

		@Override
        public Fragment getItem(int pos) {
            switch(pos) {
            case 0: return fragment0;
            case 1: return fragment1;
            case 2: return fragment2;
            case 3: return fragment3;
            case 4: return fragment4;

            default:
	            return( fragment0 );
            }
        }

        @Override
        public int getCount() {
            return(5);
        }

    }


	/**
	 * Intent to invoke the standard share dialog.
	 */
	private void sendShareIntent() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.spread_the_word_body));
		intent.setType("text/plain");

		// Starts the share sheet only when some app handles plain-text ACTION_SEND, which avoids
		// ActivityNotFoundException when none does.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

}
