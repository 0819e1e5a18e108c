/*
 * Hosts the group dynamics screen, with a banner ad and an overflow button that opens the
 * community popup through Globals. Globals saves the shared lists when state is saved and reloads
 * them when state is restored; the restore step also resets a preference flag. When a
 * SaveListsTask reports completion, the activity opens LauncherPagerActivity with a goto extra of
 * 4. Ad pause, resume and destroy calls follow the activity lifecycle.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GroupDynamicsActivity extends Activity implements SaveListsTask.SaveListsTaskListener{

    private Context mContext;
    private AdView mAdView;

    private LinearLayout overflowButtonContainer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_group_dynamics);
        mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = Globals.getInstance().buildAdRequest();
        mAdView.loadAd(adRequest);

        // Set after the ad loads and read later by the click listener, onFinishSaveListsTask and
        // onResume; onResume always runs after onCreate, so it is set by then.
        mContext = this;

        overflowButtonContainer = (LinearLayout) findViewById(R.id.overflowButtonContainer);
        overflowButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals globals = Globals.getInstance();
                globals.showCommunityPopup(v, mContext);
            }
        });


    }

    @Override
    public void onFinishSaveListsTask() {
        try{
            Intent intent = new Intent(mContext, LauncherPagerActivity.class);
            intent.putExtra("goto", 4);
            // CLEAR_TOP brings an existing launcher instance forward and closes the activities
            // above it instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }catch (Exception e){
            // If starting the activity throws, the user sees a dialog asking them to restart the
            // app; the null check guards against Globals returning no instance.
            Globals globals = Globals.getInstance();
            if (globals != null){
                globals.showInformationDialog(mContext,
                        "Critical error",
                        "Please restart the app."
                );
            }
        }
    }


    protected void onSaveInstanceState(Bundle outState) {
        // Save data needed in case of process death

        Globals globals = Globals.getInstance();
        // The lists are written through Globals before super.onSaveInstanceState, so they are
        // stored before the framework finishes saving state.
        globals.putListsOutstate(this);

        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Globals globals = Globals.getInstance();
        // The lists are restored first, then the "activity_that_was_killed" flag is reset to false
        // in "ActivtyResultsPrefsFile"; commit writes it synchronously.
        globals.getListsOutstate(this);


        // Clear the killed-activity flag in the preferences.
        SharedPreferences settings = getSharedPreferences("ActivtyResultsPrefsFile",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("activity_that_was_killed", false);
        editor.commit();


        super.onRestoreInstanceState(savedInstanceState);

    }

    protected void onResume() {
        // Connectivity is checked again on each resume, so the ad is hidden while offline and
        // shown again once a connection returns.
        if (Globals.getInstance().isConnected(mContext)){
            mAdView.setVisibility(View.VISIBLE);
        }else{
            mAdView.setVisibility(View.GONE);
        }
        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and destroyed before super.onDestroy, while resume
        // happens after super.onResume.
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }
}
