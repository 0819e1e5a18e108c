/*
 * Runs a two-page superset workout: onCreate reads a RoutineListItem from the intent, takes its
 * superset's first two exercises and builds one page fragment for each. Each page is either a reps
 * variant or the for-time variant, chosen by that exercise's isForTime flag. The fragments' tags
 * come in through the two tag setters. Most public methods look a fragment up by tag, cast it to
 * the variant matching the flag, and forward the call, so exercise logic lives in the fragments
 * and the activity only routes between the two pages. A shared-preferences flag written in
 * onSaveInstanceState and read in onCreate, together with Globals, carries the workout lists
 * across a restart. A second back press within two seconds quits exercise B.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Listens for SaveListsTask completion and closes itself when that task reports it has finished.
 */
public class SuperSetViewPagerActivity extends FragmentActivity implements SaveListsTask.SaveListsTaskListener {

    public final static String FIRST_EXERCISE = "first_exercise";
    public final static String SECOND_EXERCISE = "second_exercise";

    private static final String TAG = "SuperSetViewPagerActivity";

    //pager vars
    private MyPagerAdapter mAdapter;
    /**
     * Page 0 shows exercise A and page 1 shows exercise B; the navigation methods and the page
     * listener rely on these two indices.
     */
    private ViewPager pager;

    //exercise A and B
    private Exercise ex1thisExercise;
    /**
     * Exercises at superset indices 0 and 1; their isForTime flags decide both which fragment type
     * onCreate builds and which type every forwarding method casts to, so the two must stay in
     * agreement.
     */
    private Exercise ex2thisExercise;

    /**
     * Instances built in onCreate and handed out by the adapter; the isFragment... checks read
     * these fields rather than asking the fragment manager.
     */
    private Fragment fragment1; //fragment A
    private Fragment fragment2; //fragment B

    /**
     * Used with findFragmentByTag by the forwarding methods, so those methods can only reach a
     * fragment after the matching setter has stored its tag.
     */
    private String fragment1Tag;
    private String fragment2Tag;

    //back button to exit superset
    private Toast mToast;
    /**
     * Time of the last back press, starting at 0, so the first press is always outside the window
     * and only shows the toast.
     */
    private long mBackPressed;
    private static final long TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    private Context mContext;

    //activity results
    private SharedPreferences activityResults;
    /**
     * One editor kept for the whole activity; onCreate and onSaveInstanceState write the killed
     * flag through it.
     */
    private SharedPreferences.Editor editor;

    /**
     * Returns the two prebuilt fragments instead of making new ones; FragmentPagerAdapter asks for
     * an item only when the manager holds no fragment for that position yet.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {

            switch(pos) {

                case 0: return fragment1;

                case 1: return fragment2;

                // Unreachable while getCount is 2, but keeps getItem from ever returning null.
                default: return fragment1;
            }

        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_super_set_view_pager);

        //this line keeps the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;

        //activity results
        activityResults = getSharedPreferences("ActivtyResultsPrefsFile", Context.MODE_PRIVATE);
        Log.d(TAG, "activityResults initialized");
        editor = activityResults.edit();
        Log.d(TAG, "editor initialized");

        //toast
        mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

        //check to see if this activity was killed with an active exercise
        if(savedInstanceState!=null) {

            Log.d(TAG, "savedInstanceState != null");

            //check to see if this activity was killed with an active exercise
            Globals g = Globals.getInstance();

            // The flag is true only if onSaveInstanceState ran for this screen. In that case the
            // lists saved there are read back and the flag is cleared with a synchronous commit,
            // so a later recreation does not reuse stale data. Otherwise the lists are reloaded
            // from scratch.
            if(activityResults.getBoolean("activity_that_was_killed", false)) {

                Log.d(TAG, "This activity was killed");

                g.getListsOutstate(this);

                //clear that boolean
                editor.putBoolean("activity_that_was_killed", false);
                editor.commit();

            } else {

                Log.d(TAG, "Recreating backstack activity");

                //initialize and load all the arraylists
                g.initializeAndLoadArrayLists(this);

            }

        }

        //getting intent extras
        Intent intent = getIntent();
        //get rli extra
        RoutineListItem rli = (RoutineListItem) intent.getSerializableExtra("rli_extra");

        //getting superset from rli
        SuperSet ss = rli.getSuperset();

        //getting current exercise A and B from superset in rli
        ex1thisExercise = ss.getExercises().get(0);
        ex2thisExercise = ss.getExercises().get(1);

        //creating fragment1 and fragment2 (default reps fragments)
        fragment1 = OneMoreRepFragment.newInstance(0, true, false);
        fragment2 = OneMoreRepFragment_2.newInstance(0, false, true);

        //exercise A is for time
        if(ex1thisExercise.isForTime()) {
            fragment1 = ForTimeSecondExerciseFragment.newInstance(0, true, false);
        }

        //exercise B is for time
        if(ex2thisExercise.isForTime()) {
            fragment2 = ForTimeSecondExerciseFragment.newInstance(0, false, true);
        }

        //getting pager
        pager = (ViewPager) findViewById(R.id.viewPager);

        // The adapter uses the support fragment manager, the same manager the forwarding methods
        // search by tag.
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(mAdapter);

        //setting page change listener
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                //ignore
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //ignore
            }

            @Override
            public void onPageSelected(int position) {

                if(position==1) {

                    //hide swipe slide
                    hideExerciseASwipeSlide();

                    //show help dialogs of exercise B
                    showExerciseBHelpDialog();

                }

            }
        });

    }

    /**
     * Lets a fragment mark the activity result as successful for whoever started this screen.
     */
    public void setResultOk() {

        setResult(RESULT_OK);

    }

    /**
     * Compares exact classes, so only a fragment whose class is exactly OneMoreRepFragment counts;
     * a subclass would return false.
     */
    public boolean isFragment1forReps() {

        if(fragment1.getClass().equals(OneMoreRepFragment.class)) {
            return true;
        }

        return false;

    }

    public boolean isFragment2forReps() {

        if(fragment2.getClass().equals(OneMoreRepFragment_2.class)) {
            return true;
        }

        return false;

    }

    public boolean isFragment1forTime() {

        if(fragment1.getClass().equals(ForTimeSecondExerciseFragment.class)) {
            return true;
        }

        return false;

    }

    public boolean isFragment2forTime() {

        if(fragment2.getClass().equals(ForTimeSecondExerciseFragment.class)) {
            return true;
        }

        return false;

    }

    /**
     * Does nothing when page 1 is already showing; otherwise scrolls there with animation, which
     * then fires onPageSelected for position 1.
     */
    public void goToSecondExercise() {

        //go to second exercise
        if(pager.getCurrentItem()==0) {
            pager.setCurrentItem(1, true);
        }

    }

    /**
     * The counterpart of goToSecondExercise: it scrolls back to page 0 only when page 1 is
     * current.
     */
    public void goToFirstExercise() {

        if(pager.getCurrentItem()==1) {
            pager.setCurrentItem(0, true);
        }

    }

    /**
     * The cast is unchecked, so callers must only use this when exercise B runs as the reps
     * variant; a missing fragment is skipped quietly.
     */
    public void setExerciseBButtons() {

        OneMoreRepFragment_2 omrf2 = (OneMoreRepFragment_2) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

        if(omrf2!=null) {
            omrf2.setButtons();
        }

    }

    /**
     * Returns false both when A's sets fail the check and when no fragment is found under A's tag,
     * so callers cannot tell these two cases apart.
     */
    public boolean exerciseASetsOK() {

        OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

        if(omrf1!=null) {

            return omrf1.allSetsOk();
        }

        return false;

    }

    /**
     * Same check as exerciseASetsOK, but through the fragment's variant that shows no toasts.
     */
    public boolean exerciseASetsOKWithoutToasts() {

        OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

        if(omrf1!=null) {

            return omrf1.allSetsOkWithoutToasts();
        }

        return false;

    }

    /**
     * Expects exercise A to be the for-time variant; returns false if the fragment is not found.
     */
    public boolean exerciseATiming() {

        ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

        if(ftsef1!=null) {
            return ftsef1.timing();
        }

        return false;

    }

    /**
     * Mirrors exerciseATiming for the page-1 fragment under B's tag.
     */
    public boolean exerciseBTiming() {

        ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

        if(ftsef1!=null) {
            return ftsef1.timing();
        }

        return false;

    }

    /**
     * Saves only when A runs as the reps variant; the cast assumes that type.
     */
    public void saveExerciseA() {

        OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

        if(omrf1!=null) {
            omrf1.saveToHistory();
        }

    }

    /**
     * Returns the exercise as held by the live fragment, which can differ from ex1thisExercise
     * once the fragment has changed it. Returns null if no fragment is found under A's tag.
     */
    public Exercise getExerciseA() {

        if(ex1thisExercise.isForTime()) {

            ForTimeSecondExerciseFragment ftsf = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsf!=null) {

                return ftsf.getExercise();
            }

        } else {

            OneMoreRepFragment omrf = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf!=null) {

                return omrf.getExercise();
            }

        }

        return null;

    }

    /**
     * Like the rest-layout, rest-timer and swipe methods below, this picks the cast type from the
     * exercise's isForTime flag and quietly does nothing when the tag lookup returns null.
     */
    public void makeExerciseARestLayoutGreen() {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                ftsef1.makeRestLayoutGreen();
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                omrf1.makeRestLayoutGreen();
            }
        }

    }

    public void makeExerciseBRestLayoutGreen() {

        if(ex2thisExercise.isForTime()) {
            //get exercise fragment B
            ForTimeSecondExerciseFragment ftsef2 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(ftsef2!=null) {
                ftsef2.makeRestLayoutGreen();
            }
        } else {
            //get exercise fragment B
            OneMoreRepFragment_2 omrf2 = (OneMoreRepFragment_2) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(omrf2!=null) {
                omrf2.makeRestLayoutGreen();
            }
        }

    }

    public void makeExerciseARestLayoutRed() {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                ftsef1.makeRestLayoutRed();
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                omrf1.makeRestLayoutRed();
            }
        }

    }

    public void makeExerciseBRestLayoutRed() {

        if(ex2thisExercise.isForTime()) {
            //get exercise fragment B
            ForTimeSecondExerciseFragment ftsef2 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(ftsef2!=null) {
                ftsef2.makeRestLayoutRed();
            }
        } else {
            //get exercise fragment B
            OneMoreRepFragment_2 omrf2 = (OneMoreRepFragment_2) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(omrf2!=null) {
                omrf2.makeRestLayoutRed();
            }
        }

    }

    public void makeExerciseARestLayoutNormal() {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                ftsef1.makeRestLayoutNormal();
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                omrf1.makeRestLayoutNormal();
            }
        }

    }

    public void makeExerciseBRestLayoutNormal() {

        if(ex2thisExercise.isForTime()) {
            //get exercise fragment B
            ForTimeSecondExerciseFragment ftsef2 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(ftsef2!=null) {
                ftsef2.makeRestLayoutNormal();
            }
        } else {
            //get exercise fragment B
            OneMoreRepFragment_2 omrf2 = (OneMoreRepFragment_2) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(omrf2!=null) {
                omrf2.makeRestLayoutNormal();
            }
        }

    }

    /**
     * Callers pass preformatted text; the string goes to the fragment unchanged.
     */
    public void setExerciseARestTimerText(String s) {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                ftsef1.setRestTimerText(s);
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                omrf1.setRestTimerText(s);
            }
        }

    }

    public void setExerciseBRestTimerText(String s) {

        if(ex2thisExercise.isForTime()) {
            //get exercise fragment B
            ForTimeSecondExerciseFragment ftsef2 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(ftsef2!=null) {
                ftsef2.setRestTimerText(s);
            }
        } else {
            //get exercise fragment B
            OneMoreRepFragment_2 omrf2 = (OneMoreRepFragment_2) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(omrf2!=null) {
                omrf2.setRestTimerText(s);
            }
        }

    }

    /**
     * The two fragment types take different start arguments, so each branch passes its own fixed
     * values.
     */
    public void startExerciseARestTimer() {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                ftsef1.startRestTimer(false);
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                omrf1.startRestTimer(-1, false);
            }
        }

    }

    public void stopExerciseARestTimer() {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                ftsef1.stopRestTimer();
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                omrf1.stopRestTimer();
            }
        }

    }

    /**
     * Returns 0 when no fragment is found, the same value a finished countdown might report, so
     * callers cannot tell the two apart.
     */
    public long getExerciseARestTimerCountdown() {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                return ftsef1.getRestTimerCountdown();
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                return omrf1.getRestTimerCountdown();
            }
        }

        return 0;

    }

    /**
     * Passes the new value in milliseconds together with a fixed false flag to whichever fragment
     * type is active.
     */
    public void changeExerciseARestTimerCountdown(long millis) {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                ftsef1.changeRestTimerCountdown(millis, false);
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                omrf1.changeRestTimerCountdown(millis, false);
            }
        }

    }

    public void hideExerciseASwipeSlide() {

        if(ex1thisExercise.isForTime()) {
            //get exercise fragment A
            ForTimeSecondExerciseFragment ftsef1 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(ftsef1!=null) {
                ftsef1.hideSwipeSlide();
            }
        } else {
            //get exercise fragment A
            OneMoreRepFragment omrf1 = (OneMoreRepFragment) getSupportFragmentManager().findFragmentByTag(fragment1Tag);

            if(omrf1!=null) {
                omrf1.hideSwipeSlide();
            }
        }

    }

    /**
     * Only the reps variant has help dialogs, so nothing happens when exercise B is for time.
     */
    public void showExerciseBHelpDialog() {

        if(!ex2thisExercise.isForTime()) {
            //get exercise fragment B
            OneMoreRepFragment_2 omrf2 = (OneMoreRepFragment_2) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

            if(omrf2!=null) {
                omrf2.showHelpDialogs();
            }
        }

    }

    //setters
    public void setfragment1Tag(String s) {
        fragment1Tag = s;
    }

    public void setfragment2Tag(String s) {
        fragment2Tag = s;
    }

    //overriding onBackPressed
    @Override
    public void onBackPressed() {

        //quit exercise B
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {

            //quit exercise B
            if(ex2thisExercise.isForTime()) {

                //get exercise fragment B
                ForTimeSecondExerciseFragment ftsef2 = (ForTimeSecondExerciseFragment) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

                ftsef2.quitExercise();

            } else {

                //get exercise fragment B
                OneMoreRepFragment_2 omrf2 = (OneMoreRepFragment_2) getSupportFragmentManager().findFragmentByTag(fragment2Tag);

                omrf2.quitExercise();

            }

        } else {

            mToast.setText(R.string.press_again_to_quit);
            mToast.show();

        }

        mBackPressed = System.currentTimeMillis();

    }

    @Override
    protected void onPause() {

        //set activity in foreground in globals to false
        Globals g = Globals.getInstance();
        g.setActivityInForeground(false);

        super.onPause();

        Log.d(TAG, "Entered onPause");

    }

    @Override
    public void onStart() {
        super.onStart();

        //volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    @Override
    protected void onResume() {

        //set activity in foreground in globals to true
        Globals g = Globals.getInstance();
        g.setActivityInForeground(true);

        super.onResume();

        Log.d(TAG, "Entered onResume");

    }

    //save the lists and mark this activity as killed
    @Override
    protected void onSaveInstanceState(Bundle state) {

        Log.d(TAG, "Entered onSaveInstanceState");

        //saving arraylists to globals
        Globals g = Globals.getInstance();
        g.putListsOutstate(this);

        //mark that this activity was killed
        editor.putBoolean("activity_that_was_killed", true);
        editor.commit();

        super.onSaveInstanceState(state);

    }

    //on finish save lists task -- close this activity
    @Override
    public void onFinishSaveListsTask() {

        // Closes the activity only after the lists have been saved, which keeps the saved data in
        // step with what the user did.
        finish();

    }

}
