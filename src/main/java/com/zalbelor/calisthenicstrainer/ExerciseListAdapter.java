/*
 * Lists exercises with the name, author, a level label, a body-focus label and a label for timed
 * versus rep-based exercises. Rows are drawn in getView from the fields of each Exercise. A tap on
 * a row's overflow icon goes to the hosting Context, which must implement
 * ExerciseListAdpaterListener. When the level or focus is missing, the info and focus labels are
 * hidden and the level label shows a hint instead. The hint depends on whether the exercise's user
 * id is 0. add, remove and clear notify the list view themselves.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ExerciseListAdapter extends BaseAdapter {

    private final List<Exercise> mItems = new ArrayList<>();
    Context mContext;

    /**
     * The Context passed to the constructor must implement this, or the overflow click cast throws
     * ClassCastException.
     */
    public interface ExerciseListAdpaterListener {
        public void showIsotonicsPopup(View v, int position);
    }

    public ExerciseListAdapter(Context context) {
        mContext = context;
    }

    // Add a exercise one-by-one
    public void add(Exercise exercise) {
        mItems.add(exercise);
        notifyDataSetChanged();
    }

    public void remove(int pos) {
        // Removes by display position; the caller must pass a valid index.
        mItems.remove(pos);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list; changes made through it need a manual notifyDataSetChanged.
     */
    public List<Exercise> getArrayList() {
        return mItems;
    }

    @Override
    public Object getItem(int pos) {
        return mItems.get(pos);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int pos) {
        // Ids are positions, so they shift after add or remove.
        return pos;
    }

    static class ViewHolder {
        public TextView exerciseView;
        public TextView usernameTextView;
        public ImageView overflowImageView;
        public TextView levelTextView;
        public TextView focusTextView;
        public TextView infoTextView;
    }

    public View getView(final int pos, View view, ViewGroup parent) {

        if (view == null) {

            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.exercise_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.exerciseView = (TextView) view.findViewById(R.id.exerciseView);
            viewHolder.usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
            viewHolder.overflowImageView = (ImageView) view.findViewById(R.id.overflowImageView);
            viewHolder.levelTextView = (TextView) view.findViewById(R.id.levelTextView);
            viewHolder.focusTextView = (TextView) view.findViewById(R.id.focusTextView);
            viewHolder.infoTextView = (TextView) view.findViewById(R.id.infoTextView);
            view.setTag(viewHolder);
            // Tags the name view with the bound Exercise, refreshed on reuse so it matches pos.
            viewHolder.exerciseView.setTag(mItems.get(pos));
        }
        else {
            ((ViewHolder) view.getTag()).exerciseView.setTag(mItems.get(pos));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        Exercise exercise = (Exercise) getItem(pos);
        holder.exerciseView.setText(exercise.getName());
        holder.usernameTextView.setText(exercise.getUserName());
        // A new listener is set on every bind so a recycled row reports its current position, not
        // the one it was inflated for.
        holder.overflowImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ExerciseListAdpaterListener) mContext).showIsotonicsPopup(v, pos);
            }
        });

        // Timed exercises hide the overflow icon, so the isotonics popup can't open for them.
        if (exercise.isForTime()) {
            holder.overflowImageView.setVisibility(View.GONE);
            holder.infoTextView.setText(R.string.for_time_caps);
        } else {
            holder.overflowImageView.setVisibility(View.VISIBLE);
            holder.infoTextView.setText(R.string.reps_caps);
        }

        // Level: 1 beginner, 2 intermediate, 3 advanced
        int r = exercise.getLevel();
        // Each known level sets the info and focus labels back to VISIBLE, since a recycled row
        // may have had them hidden by the unset branches.
        if (r == 1) {
            holder.levelTextView.setText(R.string.beginner_caps);
            holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
            holder.levelTextView.setVisibility(View.VISIBLE);
            holder.infoTextView.setVisibility(View.VISIBLE);
            holder.focusTextView.setVisibility(View.VISIBLE);
        } else if (r == 2) {
            holder.levelTextView.setText(R.string.intermediate_caps);
            holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.intermediate_yellow));
            holder.levelTextView.setVisibility(View.VISIBLE);
            holder.infoTextView.setVisibility(View.VISIBLE);
            holder.focusTextView.setVisibility(View.VISIBLE);
        } else if (r == 3) {
            holder.levelTextView.setText(R.string.advanced_caps);
            holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.advanced_red));
            holder.levelTextView.setVisibility(View.VISIBLE);
            holder.infoTextView.setVisibility(View.VISIBLE);
            holder.focusTextView.setVisibility(View.VISIBLE);
        } else {
            // Level not set
            holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
            holder.infoTextView.setVisibility(View.GONE);
            holder.focusTextView.setVisibility(View.GONE);
            // A user id of 0 gets the edit hint; any other id gets the download hint.
            if (exercise.getUserId() == 0) {
                holder.levelTextView.setText(mContext.getResources().getString(R.string.long_press_to_edit_level_and_body_part));
            }
            else {
                holder.levelTextView.setText(mContext.getResources().getString(R.string.please_download_a_new_copy_of_this_exercise_));
            }
        }

        // Focus: 1 full body, 2 upper body, 3 lower body, 4 core
        int r2 = exercise.getFocus();
        if (r2 == 1) {
            holder.focusTextView.setText(R.string.full_body_caps);
            holder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.full_body));
        } else if (r2 == 2) {
            holder.focusTextView.setText(R.string.upper_body_caps);
            holder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.upper_body));
        } else if (r2 == 3) {
            holder.focusTextView.setText(R.string.lower_body_caps);
            holder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.lower_body));
        } else if (r2 == 4) {
            holder.focusTextView.setText(R.string.core_caps);
            holder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.core));
        } else {
            // Focus not set
            holder.infoTextView.setVisibility(View.GONE);
            // This runs after the level block and overwrites its label, so level 2 with focus 0
            // shows the hint in beginner green instead of the intermediate label; both fields must
            // be set for a normal row.
            holder.focusTextView.setVisibility(View.GONE);
            if (exercise.getUserId() == 0) {
                holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
                holder.levelTextView.setText(mContext.getResources().getString(R.string.long_press_to_edit_level_and_body_part));
            }
            else {
                holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
                holder.levelTextView.setText(mContext.getResources().getString(R.string.please_download_a_new_copy_of_this_exercise_));
            }
        }

        return view;
    }
}
