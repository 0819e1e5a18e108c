/*
 * Shows exercises as a filterable checklist whose search moves matching items to the top instead
 * of hiding the rest. Two lists hold the same Exercise objects: mItems is what the rows show, and
 * mFilteredItems is the master copy in insertion order. add, remove and clear change both lists.
 * MyFilter snapshots the master copy under its lock, builds a reordered list and publishResults
 * swaps it in as mItems. Check state lives on each Exercise through setSelected, and getView draws
 * it as a check mark or an X depending on mType.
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

/**
 * Filterable exercise list adapter with checkable items.
 */
public class ExerciseCheckListAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = "ExerciseCheckListAdapter";

    Context mContext;
    /**
     * Displayed rows in display order; publishResults replaces this reference with the filter's
     * result list.
     */
    List<Exercise> mItems = new ArrayList<>();
    /**
     * Master list of every added item, unfiltered; it is locked on itself because performFiltering
     * reads it off the UI thread.
     */
    ArrayList<Exercise> mFilteredItems = new ArrayList<>();
    MyFilter mFilter;
    /**
     * Row style: 2 draws selected items with a check on green, 1 with an X on red, any other value
     * sets no icon or background.
     */
    int mType;

    /**
     * Never drops items; it only reorders them, so getCount stays the same before and after a
     * search.
     */
    private class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence inputCharSequence) {

            FilterResults results = new FilterResults();
            ArrayList<Exercise> tempList = new ArrayList<>();
            ArrayList<Exercise> source;
            // Copying under the lock lets add/remove/clear on the UI thread change the master list
            // while the loops below iterate the snapshot.
            synchronized (mFilteredItems) {
                source = new ArrayList<>(mFilteredItems);
            }

            // A query of only spaces and dashes, such as " - ", passes this check but strips to an
            // empty charText, which every name contains, so all items match and keep their order.
            if (inputCharSequence != null && inputCharSequence.length() > 0) {

                //do the filtering itself:
                for (Exercise exercise : source) {
                    //If TRUE add item in Temp filtered List
                    String charText = inputCharSequence.toString().replaceAll("\\s+", "").replaceAll("-", "");

                    // Stays empty when the context is null or the focus is outside 1 to 4, so such
                    // items can match only by name.
                    String focusString = "";
                    if (mContext != null) {
                        int r = exercise.getFocus();
                        if (r == 1) {
                            focusString = mContext.getString(R.string.full_body_caps);
                        } else if (r == 2) {
                            focusString = mContext.getString(R.string.upper_body_caps);
                        } else if (r == 3) {
                            focusString = mContext.getString(R.string.lower_body_caps);
                        } else if (r == 4) {
                            focusString = mContext.getString(R.string.core_caps);
                        }
                    }

                    // Spaces and dashes are removed and the case is ignored on both sides, so
                    // query "pull up" becomes "PULLUP" and matches a name "Pull-Up"; a query can
                    // also match the localized focus label.
                    if (exercise.getName()
                            .replaceAll("\\s+", "")
                            .replaceAll("-", "")
                            .toUpperCase()
                            .contains(charText.toUpperCase())
                            || focusString.toUpperCase().contains(charText.toUpperCase())) {
                        // Adding this to the filtered items array list.
                        tempList.add(exercise);
                    }
                }
                // Add the exercise items that did not get filtered at the end of the tempList
                // to keep order and not jump items
                for (Exercise exercise : source) {
                    // Uses Exercise.equals, so a non-matching entry equal to one already placed is
                    // not appended again.
                    if (!tempList.contains(exercise)) {
                        // Adding this to the filtered items array list.
                        tempList.add(exercise);
                    }
                }

                //following two lines is very important
                //as publish result can only take FilterResults objects
                results.count = tempList.size();
                results.values = tempList;

            } else {
                // Keep the order the same; don't jump around!
                for (Exercise exercise : source) {
                    // Adding this to the filtered items array list.
                    tempList.add(exercise);
                }

                //following two lines is very important
                //as publish result can only take FilterResults objects
                results.count = tempList.size();
                // An empty or null query copies the master list in insertion order, undoing any
                // earlier reordering.
                results.values = tempList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {

            // From here on, mItems and mFilteredItems are separate list objects with the same
            // elements, which is why every mutator updates both.
            mItems = (ArrayList<Exercise>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView checklistItemName;
        public ImageView checklistChecked;
        public ImageView checklistUnchecked;
        public ImageView checklistXmarked;
        public TextView usernameTextView;
    }

    /**
     * 0 - normal
     * 1 - to-be-deleted
     * 2 - added
     * @param context
     */
    public ExerciseCheckListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Use this constructor to get check or X icons; the one-argument one leaves mType at 0.
     */
    public ExerciseCheckListAdapter(Context context, int type) {
        mContext = context;
        mType = type;
    }

    /**
     * Returns the live displayed list, so adding to it directly bypasses the master list and the
     * filter will lose those items.
     */
    public List<Exercise> getArrayList() {
        return mItems;
    }

    // Add a exercise one-by-one
    public void add(Exercise exercise) {
        // Appending to both lists keeps new items visible now and after the next filter pass.
        mItems.add(exercise);
        synchronized (mFilteredItems) {
            mFilteredItems.add(exercise);
        }
        notifyDataSetChanged();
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
        // Ids are positions, so they change whenever a filter pass reorders rows.
        return pos;
    }

    public void remove(int pos) {
        // Removes by displayed position, then removes the first equal object from the master list.
        Exercise removed = mItems.remove(pos);
        synchronized (mFilteredItems) {
            mFilteredItems.remove(removed);
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created on first use and reused.
        if(mFilter == null) {
            mFilter = new MyFilter();
        }
        return mFilter;
    }

    public void uncheckAll() {
        // Selection is stored on the shared Exercise objects, so it survives filtering and is seen
        // through both lists.
        for (Exercise exercise : mItems) {
            exercise.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void checkAll() {
        for (Exercise exercise : mItems) {
            exercise.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        synchronized (mFilteredItems) {
            mFilteredItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Collects selected items in their current display order.
     */
    public ArrayList<Exercise> getChecked() {
        ArrayList<Exercise> checked = new ArrayList<>();
        for (Exercise exercise : mItems) {
            if (exercise.isSelected()) {
                checked.add(exercise);
            }
        }
        return checked;
    }

    // create a list item view for each item referenced by the Adapter
    public View getView(final int pos, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.delete_list_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.checklistItemName = (TextView) view.findViewById(R.id.checklistItemName);
            viewHolder.usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);
            viewHolder.checklistUnchecked = (ImageView) view.findViewById(R.id.checklistUnchecked);
            viewHolder.checklistChecked = (ImageView) view.findViewById(R.id.checklistChecked);
            viewHolder.checklistXmarked = (ImageView) view.findViewById(R.id.checklistXmarked);
            view.setTag(viewHolder);
            // Tags the name view with the bound Exercise, refreshed on reuse so it always matches
            // pos.
            viewHolder.checklistItemName.setTag(mItems.get(pos));
        } else {
            ((ViewHolder) view.getTag()).checklistItemName.setTag(mItems.get(pos));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        Exercise exercise = (Exercise) getItem(pos);
        holder.checklistItemName.setText(exercise.getName());
        holder.checklistItemName.setTextColor(Color.parseColor("#e6000000"));
        holder.usernameTextView.setText(exercise.getUserName());
        holder.usernameTextView.setVisibility(View.VISIBLE);

        // Both branches set every icon and the background, which resets a recycled row that showed
        // the other state.
        if (mType == 2) {
            if (exercise.isSelected()) {
                holder.checklistUnchecked.setVisibility(View.GONE);
                holder.checklistChecked.setVisibility(View.VISIBLE);
                holder.checklistXmarked.setVisibility(View.GONE);
                view.setBackgroundColor(Color.parseColor("#00ff00"));
            } else {
                holder.checklistUnchecked.setVisibility(View.VISIBLE);
                holder.checklistChecked.setVisibility(View.GONE);
                holder.checklistXmarked.setVisibility(View.GONE);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Same layout as type 2, but a selected item shows the X icon on red.
        if (mType == 1) {
            if (exercise.isSelected()) {
                holder.checklistUnchecked.setVisibility(View.GONE);
                holder.checklistChecked.setVisibility(View.GONE);
                holder.checklistXmarked.setVisibility(View.VISIBLE);
                view.setBackgroundColor(Color.parseColor("#ff0000"));
            } else {
                holder.checklistUnchecked.setVisibility(View.VISIBLE);
                holder.checklistChecked.setVisibility(View.GONE);
                holder.checklistXmarked.setVisibility(View.GONE);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        return view;
    }
}
