/*
 * Shows a help dialog for one of four screens, chosen by a type code stored in the fragment's
 * arguments. Creating it through newInstance keeps that code in the argument bundle, and
 * onCreateView reads it to pick the title, text and matching art. Pressing OK records a per-type
 * "seen" flag in the settingsPrefs preferences and then dismisses the dialog. onResume widens the
 * dialog window to the full screen width.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class LauncherExplanationsFragment extends DialogFragment {
    private static final String TAG = "LauncherExplanationsFragment";

    private static final String TAG_TYPE = "type";

    /**
     * Type codes stored under TAG_TYPE; each of them has its own title, text and "seen" preference
     * key below.
     */
    public static final int MY_EXERCISES = 1;
    public static final int MY_ROUTINES = 2;
    public static final int MY_PROJECTS = 3;
    public static final int CREATE_GROUP = 5;

    /**
     * The type goes into the arguments bundle, which the fragment framework restores when it
     * recreates the fragment, so the dialog keeps its type after recreation.
     */
    public static LauncherExplanationsFragment newInstance(int type) {
        LauncherExplanationsFragment f = new LauncherExplanationsFragment();
        Bundle args = new Bundle();
        args.putInt(TAG_TYPE, type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog's title bar; the feature has to be requested before the window's
        // content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.launcher_explanations_fragment, container);

        final TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
        final TextView textTextView = (TextView) v.findViewById(R.id.textTextView);
        final LinearLayout exercisesArtLayout = (LinearLayout) v.findViewById(R.id.exercisesArtLayout);
        final LinearLayout routinesArtLayout = (LinearLayout) v.findViewById(R.id.routinesArtLayout);
        final LinearLayout projectsArtLayout = (LinearLayout) v.findViewById(R.id.projectsArtLayout);
        ImageView thumbnailImagView = (ImageView) v.findViewById(R.id.thumbnailImageView);
        Button okButton = (Button) v.findViewById(R.id.okButton);

        final View.OnClickListener okOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                SharedPreferences sharedPreferences = activity.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // The type is read again at click time; an unknown type writes no flag but still
                // commits and dismisses.
                int type = getArguments().getInt(TAG_TYPE);
                switch (type) {
                    case MY_EXERCISES:
                        editor.putBoolean("seen_my_exercises_help", true);
                        break;
                    case MY_ROUTINES:
                        editor.putBoolean("seen_my_routines_help", true);
                        break;
                    case MY_PROJECTS:
                        editor.putBoolean("seen_my_projects_help", true);
                        break;
                    case CREATE_GROUP:
                        editor.putBoolean("seen_create_group_dialog", true);
                        break;
                    default:
                        break;
                }

                // commit writes synchronously, so the flag is stored before the dialog is
                // dismissed.
                editor.commit();
                dismiss();
            }
        };

        // All the optional views are hidden first so that only the art for the chosen type becomes
        // visible; CREATE_GROUP and unknown types show none.
        thumbnailImagView.setVisibility(View.GONE);
        exercisesArtLayout.setVisibility(View.GONE);
        routinesArtLayout.setVisibility(View.GONE);
        projectsArtLayout.setVisibility(View.GONE);

        int type = getArguments().getInt(TAG_TYPE);
        switch(type) {
            case MY_EXERCISES:
                titleTextView.setText(R.string.my_exercises);
                exercisesArtLayout.setVisibility(View.VISIBLE);
                textTextView.setText(R.string.launcher_my_exercises_explanation);
                break;
            case MY_ROUTINES:
                titleTextView.setText(R.string.my_routines);
                routinesArtLayout.setVisibility(View.VISIBLE);
                textTextView.setText(R.string.launcher_my_routines_explanation);
                break;
            case MY_PROJECTS:
                titleTextView.setText(R.string.my_projects);
                projectsArtLayout.setVisibility(View.VISIBLE);
                textTextView.setText(R.string.launcher_my_projects_explanation);
                break;
            case CREATE_GROUP:
                titleTextView.setText(R.string.want_to_create_a_group_);
                textTextView.setText(getString(R.string.to_create_a_new_group_));
            default:
                break;
        }

        okButton.setOnClickListener(okOnClickListener);

        return v;
    }

    //Preperar el diálogo calculando su tamaño
    @Override
    public void onResume() {
        // The dialog window exists by onResume, so the size is set here: full width, with height
        // following the content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        super.onResume();
    }
}
