package com.zalbelor.calisthenicstrainer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherFragment extends Fragment {

    private static final String TAG = "LauncherFragment";
    private ImageView networkNodeImageView;

    // JSON parser class
    JSONParser jsonParser = new JSONParser();

    private ListView speedDialListView;
    private LinearLayout exercisesButton;
    private LinearLayout routinesButton;
    private LinearLayout projectsButton;
    private LinearLayout statsButton;

    private SpeedDialAdapter mAdapter;

    public static final String BOOL_SPEED_DIAL = "bool_speed_dial";

    public static LauncherFragment newInstance() {
        return new LauncherFragment();
    }

    public LauncherFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "Entered onCreateView");
        final View view = inflater.inflate(R.layout.activity_launcher, container, false);

        String tag = this.getTag();

        if (getActivity() instanceof LauncherPagerActivity) {
            LauncherPagerActivity activity = (LauncherPagerActivity) getActivity();
            activity.setfragment0Tag(tag);
        }

        speedDialListView = (ListView) view.findViewById(R.id.speedDialListView);
        exercisesButton = (LinearLayout) view.findViewById(R.id.exercisesButton);
        routinesButton = (LinearLayout) view.findViewById(R.id.routinesButton);
        projectsButton = (LinearLayout) view.findViewById(R.id.projectsButton);
        statsButton = (LinearLayout) view.findViewById(R.id.statsButton);
        networkNodeImageView = (ImageView) view.findViewById(R.id.networkNodeImageView);

        mAdapter = new SpeedDialAdapter(getActivity());
        Log.d(TAG, "adapter initialized...");

        LinearLayout header = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.speed_dial_header, null);
        final Button speedDialButton = (Button) header.findViewById(R.id.speedDialButton);
        final FrameLayout watchTutorialFrameLayout = (FrameLayout) header.findViewById(R.id.watchTutorialFrameLayout);
        final ImageView watchTutorialImageView = (ImageView) header.findViewById(R.id.watchTutorialImageView);
        final TextView watchTutorialTextView = (TextView) header.findViewById(R.id.watchTutorialTextView);
        speedDialListView.addHeaderView(header, null, false);

        LinearLayout footer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.speed_dial_footer, null);
        final Button addButton = (Button) footer.findViewById(R.id.addButton);
        final ImageView pullupLifeBanner = (ImageView) footer.findViewById(R.id.pullupLifeBanner);
        speedDialListView.addFooterView(footer, null, false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddToSpeedDialDialogFragment fragment = AddToSpeedDialDialogFragment.newInstance();
                fragment.show(getFragmentManager(), "tag?");
            }
        });

        // Pick one of the two banner images at random.
        if (Math.random() < 0.50)
        {
            pullupLifeBanner.setImageResource(R.drawable.pullup_life_small_banner);
        }
        else
        {
            pullupLifeBanner.setImageResource(R.drawable.pullup_life_small_banner_female);
        }
        pullupLifeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pulluplife.game"));
                startActivity(browseIntent);
            }
        });

        SharedPreferences prefs = getActivity().getSharedPreferences("settingsPrefs", 0);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        boolean seenTutorial1 = prefs.getBoolean("seen_tutorial_1",false);
        if (!seenTutorial1)
        {
            Picasso.with(getActivity()).load(R.drawable.watch_introduction_banner).into(watchTutorialImageView);
            watchTutorialTextView.setText(R.string.watch_the_introduction);
            watchTutorialFrameLayout.setVisibility(View.VISIBLE);
            watchTutorialFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Call up the tutorial.
                    Intent intent = new Intent(LauncherFragment.this.getActivity(), TutorialViewActivity.class);
                    intent.putExtra("title",getString(R.string.tut1_title));
                    intent.putExtra("description",getString(R.string.tut1_description));
                    intent.putExtra("video_id",getString(R.string.tut1_video_id));
                    startActivity(intent);

                    // Save preferences
                    prefsEditor.putBoolean("seen_tutorial_1",true);
                    prefsEditor.commit();
                }
            });
        }
        else
        {
            watchTutorialFrameLayout.setVisibility(View.GONE);
        }

        speedDialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LauncherFragment.this.getActivity(), DragNDropList.class);
                intent.putExtra(BOOL_SPEED_DIAL,true);
                startActivity(intent);
            }
        });

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        footer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        speedDialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                if(position > 0)  // Subtract 1 allowing for the header at position 0.
                {
                    SpeedDialObject item = mAdapter.getItem(position-1);
                    Intent intent = new Intent();

                    if (item.getExercise() != null)
                    {
                        intent = new Intent(getActivity().getApplicationContext(), NewOneMoreRepActivity.class);
                        intent.putExtra("exercise_id_extra", item.getExercise().getId());
                    }
                    if (item.getRoutine() != null)
                    {
                        intent = new Intent(getActivity(), RoutineActivity.class);
                        intent.putExtra("routine_id_extra", item.getRoutine().getId());
                    }
                    if (item.getProject() != null)
                    {
                        intent = new Intent(getActivity(), ProjectActivity.class);
                        intent.putExtra("project_id_extra", item.getProject().getId());
                    }

                    startActivity(intent);
                }

            }
        });

        speedDialListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

                if(position > 0)
                {
                    // Subtract 1 allowing for the header at position 0.
                    showSpeedDialLongClickMenu(position - 1);
                }

                return true;
            }
        });

        speedDialListView.setAdapter(mAdapter);
        Log.d(TAG, "adapter set...");


        exercisesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LauncherPagerActivity)getActivity()).goToPage(1);
            }
        });

        routinesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LauncherPagerActivity)getActivity()).goToPage(2);
            }
        });

        projectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LauncherPagerActivity)getActivity()).goToPage(3);
            }
        });

        statsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LauncherPagerActivity)getActivity()).goToPage(4);
            }
        });

        Globals g = Globals.getInstance();
        if (g.isConnected(getActivity()))
        {
            Log.d(TAG, "Got internet access...");

            SharedPreferences prefsUserLogin = getActivity().getSharedPreferences("UserLoginPrefsFile", 0);
            int userID = prefsUserLogin.getInt("user_id", 0);
            if (userID != 0)
            {
                Log.d(TAG, "User is signed in...");

                CheckMail checkMail = new CheckMail();
                checkMail.execute();
            }
        }

        return view;
    }

    @Override
    public void onResume() {

        populateSpeedDial();
        super.onResume();
    }

    public void populateSpeedDial()
    {
        Log.d(TAG, "Populating adapter...");
        mAdapter.clear();

        ArrayList<SpeedDialObject> speedDialList = Globals.getInstance().getSpeedDialArrayList();
        for( SpeedDialObject item : speedDialList)
        {
            mAdapter.add(item);
        }

        Log.d(TAG, "adapter populated...");
    }

    private void showSpeedDialLongClickMenu(int position)
    {
        final SpeedDialObject item = mAdapter.getItem(position);

        ArrayList<String> menuOptions = new ArrayList<>();
        menuOptions.add(getActivity().getString(R.string.remove));

        ArrayAdapter<String> menuAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_list_item_1, menuOptions);

        final Dialog dialog = new Dialog(getActivity());
        // Hide the dialog's title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Inflate the layout and set it to be the content for the dialog.
        dialog.setContentView(R.layout.dialog_list);
        ListView dialogListView = (ListView) dialog.findViewById(R.id.dialogListView);
        dialogListView.setAdapter(menuAdapter);
        //Set the dialog to be cancelable by clicking outside of it.
        dialog.setCancelable(true);
        //React when the user clicks on an item in the list.
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                switch(position)
                {
                    case 0:
                    {
                        Globals.getInstance().getSpeedDialArrayList().remove(item);
                        populateSpeedDial();
                        break;
                    }
                }

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    // Check mail in a background task. Displays an icon if there is a new notification or message.
    class CheckMail extends AsyncTask<String, String, String> {

        int new_mail = 0;
        int new_notification = 0;
        boolean failure = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            try
            {
                SharedPreferences prefs = getActivity().getSharedPreferences("UserLoginPrefsFile", 0);
                int userID = prefs.getInt("user_id", 0);

                // Building Parameters
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("user_id", "" +userID));

                JSONObject json = jsonParser.makeHttpRequest(
                        Globals.CHECK_MAIL_URL, "POST", params);

                // json success tag
                int success = json.getInt("success");
                if (success == 1)
                {
                    new_mail = json.getInt("new_mail");
                    new_notification = json.getInt("new_notification");
                    return json.getString("message");
                }
                return json.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                failure = true;
            }
            catch (Exception e){
                e.printStackTrace();
                failure = true;
            }

            return null;
        }

        protected void onPostExecute(String result) {

            if(result != null){

                super.onPostExecute(result);

                // Set the color of the network node icon if there is any unread mail or notifications.
                if (new_mail>0 || new_notification>0){
                    networkNodeImageView.setImageResource(R.drawable.network_nodes_000000_32_highlighted);
                }
                else
                {
                    networkNodeImageView.setImageResource(R.drawable.network_nodes_000000_32);
                }
            }
        }
    }
}
