/*
 * Shows workout history rows, one per Workout in mItems. Each row shows a per-set reps list, the
 * date with total reps, and a notes area whose expander follows the workout's own notes-visible
 * flag. Callers fill the list through the live reference from getArrayList and must call
 * notifyDataSetChanged themselves, because clear does not.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Exercise History List Adapter.
 */
public class ExerciseHistoryListAdapter extends BaseAdapter {

    /**
     * The only store of rows; it can't be replaced, only mutated through getArrayList and clear.
     */
    private final List<Workout> mItems = new ArrayList<>();
    Context mContext;

    static class ViewHolder {
        public TextView historySetsTextView;
        public TextView historyDateTextView;
        public TextView notesLabelTextView;
        public LinearLayout notesLabelLinearLayout;
        TextView notesTextView;
        public ImageView expanderImageView;
    }

    public static void addWorkoutFromOutside(Workout workout) {
    }

    public ExerciseHistoryListAdapter(Context context) {
        mContext = context;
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
        return pos;
    }

    public List<Workout> getArrayList() {
        return mItems;
    }

    public void clear() {
        // Does not notify the list view; the caller must refresh after clearing.
        mItems.clear();
    }

    // create a list item view for each item referenced by the Adapter
    public View getView(final int pos, View view, ViewGroup parent) {

        if (view == null) {

            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.one_more_rep_history_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.historySetsTextView = (TextView) view.findViewById(R.id.historySetsTextView);
            viewHolder.historyDateTextView = (TextView) view.findViewById(R.id.historyDateTextView);
            viewHolder.notesLabelLinearLayout = (LinearLayout) view.findViewById(R.id.notesLabelLinearLayout);
            viewHolder.notesLabelTextView = (TextView) view.findViewById(R.id.notesLabelTextView);
            viewHolder.expanderImageView = (ImageView) view.findViewById(R.id.expanderImageView);
            viewHolder.notesTextView = (TextView) view.findViewById(R.id.notesTextView);
            view.setTag(viewHolder);
            // Tags the sets view with the bound Workout, refreshed on reuse to stay in step with
            // pos.
            viewHolder.historySetsTextView.setTag(mItems.get(pos));
        }
        else {
            ((ViewHolder) view.getTag()).historySetsTextView.setTag(mItems.get(pos));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        Workout workout = (Workout) getItem(pos);

        // Builds one line per set, with a newline after all but the last; sets of 10 and 8 reps
        // give "Set 1: 10 reps\nSet 2: 8 reps", and no sets give an empty string.
        String reps_per_set = "";
        for (int i = 0; i < workout.getSets().size(); i++) {
            if (i == workout.getSets().size()-1) {
                reps_per_set = reps_per_set + "Set " + (i + 1) + ": " + workout.getSets().get(i).getReps() + " reps";
            }
            else {
                reps_per_set = reps_per_set + "Set " + (i + 1)  + ": " + workout.getSets().get(i).getReps() + " reps\n";
            }
        }
        holder.historySetsTextView.setText(reps_per_set);
        holder.historyDateTextView.setText(workout.getDateAndTime() + "\n" + workout.totalReps() +  " reps");
        // With null notes, the expander becomes INVISIBLE rather than GONE, so it still keeps its
        // space in the row layout.
        if (workout.getNotes() == null) {
            holder.notesLabelTextView.setText("No notes");
            holder.notesLabelTextView.setTextColor(Color.parseColor("#4d333333"));
            holder.expanderImageView.setVisibility(View.INVISIBLE);
        }
        else {
            holder.notesTextView.setText(workout.getNotes());
            holder.notesLabelTextView.setText("Notes");
            holder.notesLabelTextView.setTextColor(Color.parseColor("#cc000000"));
            holder.expanderImageView.setVisibility(View.VISIBLE);
        }
        // Expansion state comes from the Workout, so a toggle must flip that flag and refresh the
        // adapter for the row to change.
        if (workout.isNotesVisible()) {
            holder.notesTextView.setVisibility(View.VISIBLE);
            holder.expanderImageView.setImageResource(R.drawable.ic_action_collapse_holo_light);
        }
        else {
            holder.notesTextView.setVisibility(View.GONE);
            holder.expanderImageView.setImageResource(R.drawable.ic_action_expand_holo_light);
        }

        return view;
    }
}
