/*
 * Backs a list view of exercises that the user can tick and give a repeat count. Two lists are
 * kept: mFilteredItems holds every exercise added, and mItems is what the rows show. add, remove
 * and clear change both lists, and the filter rebuilds mItems from a locked copy of mFilteredItems
 * on a worker thread. Filtering never drops exercises; it moves those whose name or body-focus
 * label contains the typed text to the front. Each row shows name, author, level and focus and,
 * when ticked, a count from 1 to 9 that the up and down arrows change.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddExerciseListAdapter extends BaseAdapter implements Filterable {


    private static final String TAG = "AddExerciseListAdapter";

    /**
     * Made on the first call to getFilter and reused afterwards.
     */
    MyFilter mFilter;

    /**
     * Rows shown by the adapter, in display order. publishResults replaces this object with a new
     * list, so a reference taken from getArrayList may no longer be the shown list after a filter
     * run.
     */
    List<Exercise> mItems = new ArrayList<Exercise>();

    /**
     * Despite its name, this holds every exercise added and not yet removed, unfiltered. Each
     * filter run reads from it, and it is guarded by its own lock because filtering reads it off
     * the main thread.
     */
    ArrayList<Exercise> mFilteredItems = new ArrayList<Exercise>();

    Context mContext;

    public AddExerciseListAdapter(Context context) {
        mContext = context;
    }

    public List<Exercise> getArrayList(){
        return mItems;
    }

    public void add(Exercise exercise) {

        mItems.add(exercise);
        synchronized (mFilteredItems) {
            mFilteredItems.add(exercise);
        }
		notifyDataSetChanged();
	}



@Override
public int getCount() {
    return mItems.size();
}

@Override
public Object getItem(int i) {
    return mItems.get(i);


}

@Override
public long getItemId(int i) {
    // The position doubles as the id, so ids follow rows rather than exercises when the filter
    // reorders them.
    return i;
}




public void remove(int i){
    // Removes by position from the shown list, then by value from the full list. After filtering,
    // the two lists order items differently, so the same index would point at different exercises.
    Exercise removed = mItems.remove(i);
    synchronized (mFilteredItems) {
        mFilteredItems.remove(removed);
    }
	notifyDataSetChanged();
}




@Override
public Filter getFilter() {
    if (mFilter == null) {
        mFilter = new MyFilter();
    }
    return mFilter;
}


private class MyFilter extends Filter {


    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        final FilterResults filterResults = new FilterResults();
        final ArrayList<Exercise> results = new ArrayList<Exercise>();

        final ArrayList<Exercise> snapshot;
        synchronized (mFilteredItems) {
            // Copied under the lock so that add, remove or clear on the main thread can't change
            // the list while it is iterated here.
            snapshot = new ArrayList<Exercise>(mFilteredItems);
        }

        if (constraint != null && constraint.length() > 0) {
            for (Exercise e:snapshot) {



                // Spaces and hyphens are stripped from both the query and the name, so typing
                // "pushup" finds "Push-Up" and "push up". A query made only of spaces or hyphens
                // becomes empty and matches every exercise.
                String cons = constraint.toString().replaceAll("\\s+", "");
                cons = cons.replaceAll("-", "");

                // Focus codes 1 to 4 map to the same labels getView shows. Any other code, or a
                // null context, leaves the label empty, and an empty label never contains a
                // non-empty query.
                String focusName = "";
                if(mContext != null) {
                    int focus = e.getFocus();
                    if(focus == 1) {
                        focusName = mContext.getString(R.string.full_body_caps);
                    } else if(focus == 2) {
                        focusName = mContext.getString(R.string.upper_body_caps);
                    }else if (focus == 3) {
                        focusName = mContext.getString(R.string.lower_body_caps);
                    }else if (focus ==4) {
                        focusName = mContext.getString(R.string.core_caps);
                    }
                }



                if (e.getName().replaceAll("\\s+", "").replaceAll("-", "").toUpperCase().contains(cons.toUpperCase())
                        || focusName.toUpperCase().contains(cons.toUpperCase())) {
                    results.add(e);
                }
                }

            // Non-matching exercises follow the matches
            for (Exercise e:snapshot) {

                // This keeps every exercise and puts the matches first; for example, query "sq" on
                // [Plank, Squat] gives [Squat, Plank]. contains scans the match list once per
                // exercise, so this pass grows with the square of the list size.
                if(!results.contains(e))
                    results.add(e);
            }


            filterResults.count = results.size();
            filterResults.values = results;
        } else {
            // With no query, the full list comes back in the order the exercises were added.
            for (Exercise e: snapshot) {
                results.add(e);
            }

            filterResults.count = results.size();
            filterResults.values = results;
        }

        return filterResults;


        }

    @Override
    protected void publishResults(CharSequence contraint, FilterResults results) {
        // Runs on the main thread. Swapping in the new list changes what the rows, getChecked,
        // checkAll and uncheckAll read.
        mItems = (ArrayList<Exercise>) results.values;
        notifyDataSetChanged();
    }

}


public void uncheckAll(){
    // Also resets each count to 1, the lowest value the down arrow allows, while checkAll leaves
    // counts as they are.
    for (Exercise e: mItems) {
        e.setSelected(false);
        e.setTimes(1);
    }
    notifyDataSetChanged();
}

public void checkAll(){
    for (Exercise e: mItems) {
        e.setSelected(true);
    }
    notifyDataSetChanged();
}



/**
 * Empties the shown list and the unfiltered one, so a refill does not list an exercise twice.
 */
public void clear(){
    mItems.clear();
    synchronized (mFilteredItems) {
        mFilteredItems.clear();
    }
	notifyDataSetChanged();
}


    /**
     * Collects ticked exercises in the order currently shown, so a filter run that reorders rows
     * changes the order returned.
     */
    public ArrayList<Exercise> getChecked(){
        ArrayList<Exercise> checkedItems = new ArrayList<Exercise>();
        for (Exercise e:mItems) {
            if(e.isSelected()){
                checkedItems.add(e);



            }
        }
        return checkedItems;

    }





    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        public ImageView upImageView;
        public TextView timesTextView;
        public ImageView downImageView;
        public TextView usernameTextView;
        public TextView infoTextView;
        public TextView focusTextView;

        public TextView checklistItemName;
        public TextView levelTextView;
    }



@Override
public View getView(final int position, View convertView, ViewGroup viewGroup) {
    ViewHolder viewHolder;

    if (convertView == null) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.add_exercise_item, null);
        viewHolder = new ViewHolder();

        viewHolder.checklistItemName = convertView.findViewById(R.id.checklistItemName);
        viewHolder.usernameTextView = convertView.findViewById(R.id.usernameTextView);
        viewHolder.levelTextView = convertView.findViewById(R.id.levelTextView);
        viewHolder.infoTextView = convertView.findViewById(R.id.infoTextView);
        viewHolder.focusTextView = convertView.findViewById(R.id.focusTextView);

        viewHolder.upImageView = convertView.findViewById(R.id.upImageView);
        viewHolder.downImageView = convertView.findViewById(R.id.downImageView);

        viewHolder.timesTextView = convertView.findViewById(R.id.timesTextView);



        convertView.setTag(viewHolder);
        // The name view is tagged with the exercise it shows. Both branches do this because a
        // recycled row may now show a different exercise.
        viewHolder.checklistItemName.setTag(mItems.get(position));

    } else {


        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.checklistItemName.setTag(mItems.get(position));
    }

        // Same holder as viewHolder, read back from the tag.
        ViewHolder holder = (ViewHolder) convertView.getTag();

    final Exercise exercise = (Exercise) getItem(position);
    holder.checklistItemName.setText(exercise.getName());

    holder.checklistItemName.setTextColor(Color.parseColor("#e6000000"));


    holder.usernameTextView.setText(exercise.getUserName());
    holder.usernameTextView.setVisibility(View.VISIBLE);


    if(exercise.isForTime())
        holder.infoTextView.setText(R.string.for_time_caps);
    else
        holder.infoTextView.setText(R.string.reps_caps);

    // A recycled row keeps whatever the last exercise left, so each branch sets visibility as well
    // as text. Levels other than 1 to 3 hide info and focus and turn the level line into a prompt
    // whose text depends on whether getUserId is 0.
    int level = exercise.getLevel();
    switch(level){
        case 1:
            holder.levelTextView.setText(R.string.beginner_caps);
            holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
            holder.levelTextView.setVisibility(View.VISIBLE);
            holder.infoTextView.setVisibility(View.VISIBLE);
            holder.focusTextView.setVisibility(View.VISIBLE);

            break;
        case 2:
            holder.levelTextView.setText(R.string.intermediate_caps);
            holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.intermediate_yellow));
            holder.levelTextView.setVisibility(View.VISIBLE);
            holder.infoTextView.setVisibility(View.VISIBLE);
            holder.focusTextView.setVisibility(View.VISIBLE);
            break;

        case 3:
            holder.levelTextView.setText(R.string.advanced_caps);
            holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.advanced_red));
            holder.levelTextView.setVisibility(View.VISIBLE);
            holder.infoTextView.setVisibility(View.VISIBLE);
            holder.focusTextView.setVisibility(View.VISIBLE);
            break;

        default:
            //hide infoTextView and focusTextView
            holder.infoTextView.setVisibility(View.GONE);
            holder.focusTextView.setVisibility(View.GONE);


            holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
            if(exercise.getUserId() == 0) {
                holder.levelTextView.setText(mContext.getResources().getString(R.string.long_press_to_edit_level_and_body_part));

            }else{
                holder.levelTextView.setText(mContext.getResources().getString(R.string.please_download_a_new_copy_of_this_exercise_));
            }}


    // Runs after the level switch and sets only text and color, never visibility back to shown.
    // Level 2 with focus 0 ends with info and focus hidden and the prompt replacing the level
    // label. Level 0 with focus 2 leaves the focus text set but still hidden.
    switch(exercise.getFocus()){
        case 1:
            holder.focusTextView.setText(R.string.full_body_caps);
            holder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.full_body));
            break;
        case 2:
            holder.focusTextView.setText(R.string.upper_body_caps);
            holder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.upper_body));
            break;
        case 3:
            holder.focusTextView.setText(R.string.lower_body_caps);
            holder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.lower_body));
            break;
        case 4:
            holder.focusTextView.setText(R.string.core_caps);
            holder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.core));
            break;

        default:
            //hide infoTextView and focusTextView
            holder.infoTextView.setVisibility(View.GONE);
            holder.focusTextView.setVisibility(View.GONE);

            if(exercise.getUserId() == 0) {
                holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
                holder.levelTextView.setText(mContext.getResources().getString(R.string.long_press_to_edit_level_and_body_part));

            }
            else{
                holder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
                holder.levelTextView.setText(mContext.getResources().getString(R.string.please_download_a_new_copy_of_this_exercise_));

            }}

    // Unticked rows blank the count and make the arrows INVISIBLE rather than GONE, so the arrows
    // keep their space and the row layout does not shift when ticked.
    if(exercise.isSelected()) {
        holder.timesTextView.setText(exercise.getTimes() + "");
        holder.upImageView.setVisibility(View.VISIBLE);
        holder.downImageView.setVisibility(View.VISIBLE);
        convertView.setBackgroundColor(Color.parseColor("#00ff00"));
    } else {
        holder.timesTextView.setText(" ");
        holder.upImageView.setVisibility(View.INVISIBLE);
        holder.downImageView.setVisibility(View.INVISIBLE);
        convertView.setBackgroundColor(Color.TRANSPARENT);

    }

    // Listeners are set anew on every bind so they act on the exercise now in this row, not one it
    // showed before recycling.
    holder.upImageView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Caps the count at 9. Together with the floor of 1 below, the arrows keep counts
            // within 1 to 9, and each change redraws the rows.
            if(exercise.getTimes() < 9) {
                exercise.setTimes(exercise.getTimes() + 1);
                notifyDataSetChanged();
                }
        }
    });

    holder.downImageView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The arrow never takes the count below 1.
            if(exercise.getTimes() > 1) {
                exercise.setTimes(exercise.getTimes() - 1);
                notifyDataSetChanged();
                }
        }
    });

    return convertView;
}

}
