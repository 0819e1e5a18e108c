/*
 * Shows projects as checklist rows, each with a name, a user name and icons that reflect the
 * project's selected flag. The int mode set at construction decides how a selection is drawn: mode
 * 2 shows a check mark on a green background, and mode 1 an X mark on a red one. Selection is
 * stored on the Project objects themselves. As a result, checkAll, uncheckAll and changes made
 * elsewhere show up in getChecked and outlast this adapter. add, remove, checkAll and uncheckAll
 * each call notifyDataSetChanged so the list redraws.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProjectCheckListAdapter extends BaseAdapter {
    static class ViewHolder {
        public TextView checklistItemName;
        public TextView usernameTextView;
        public ImageView checklistUnchecked;
        public ImageView checklistChecked;
        public ImageView checklistXmarked;
    }

    // Constants
    private static final String TAG = "ProjectCheckListAdapter";

    Context mContext;
    /**
     * Values 1 and 2 select the exclude and include looks in getView. The one-argument constructor
     * leaves 0, which matches neither, so the icons and background are not set.
     */
    int mType;

    private final List<Project> mItems = new ArrayList<Project>();

    public ProjectCheckListAdapter(Context c) {
        mContext = c;
    }

    public ProjectCheckListAdapter(Context c, int t) {
        mContext = c;
        mType = t;
    }

    /**
     * Live backing list; changes made through it do not trigger notifyDataSetChanged.
     */
    public List<Project> getArrayList() {
        return mItems;
    }

    public void add(Project project) {

        mItems.add(project);

        notifyDataSetChanged();
    }

    /**
     * Shifts later items down by one; position must be in range, or List.remove throws.
     */
    public void remove(int position) {

        mItems.remove(position);

        notifyDataSetChanged();
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public void uncheckAll() {
        for (Project project : mItems) {
            project.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void checkAll() {
        for (Project project : mItems) {
            project.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Collects the selected projects into a new list in list order; the list is empty when none
     * are selected.
     */
    public ArrayList<Project> getChecked() {
        ArrayList<Project> checked = new ArrayList<Project>();
        for (Project project : mItems) {
            if (project.isSelected()) {
                checked.add(project);
            }
        }
        return checked;
    }
    /**
     * Ids equal positions, so they shift whenever add or remove changes the list.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View itemLayout;

        // Inflation and view lookup happen once per row; a recycled convertView keeps its
        // ViewHolder as its tag.
        if (convertView == null) {
            Log.i(TAG, "if (itemLayout == null)");
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemLayout = inflater.inflate(
                    R.layout.delete_list_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.checklistItemName = (TextView) itemLayout
                    .findViewById(R.id.checklistItemName);
            viewHolder.usernameTextView = (TextView) itemLayout
                    .findViewById(R.id.usernameTextView);
            viewHolder.checklistUnchecked = (ImageView) itemLayout
                    .findViewById(R.id.checklistUnchecked);
            viewHolder.checklistChecked = (ImageView) itemLayout
                    .findViewById(R.id.checklistChecked);
            viewHolder.checklistXmarked = (ImageView) itemLayout
                    .findViewById(R.id.checklistXmarked);
            Log.i(TAG, "Views found");
            itemLayout.setTag(viewHolder);

            // The name view's tag holds the bound project and is set again in the else branch, so
            // a recycled row points to its current project.
            viewHolder.checklistItemName.setTag(mItems.get(position));

        } else {
            itemLayout = convertView;

            ((ViewHolder) itemLayout.getTag()).checklistItemName.setTag(mItems.get(position));
        }

        ViewHolder vh = (ViewHolder) itemLayout.getTag();

        Project project = (Project) this.getItem(position);

        vh.checklistItemName.setText(project.getName());

        vh.usernameTextView.setText(project.getUserName());
        // Set visible on every bind, whatever state a recycled row was left in.
        vh.usernameTextView.setVisibility(View.VISIBLE);

        // Include mode
        if (mType == 2) {
            // When selected, include mode swaps the empty box for the check mark and paints the
            // row green; otherwise it shows the box on a transparent background.
            if (project.isSelected()) {
                vh.checklistUnchecked.setVisibility(View.GONE);
                vh.checklistChecked.setVisibility(View.VISIBLE);
                itemLayout.setBackgroundColor(Color
                        .parseColor("#00ff00"));
            } else {
                vh.checklistUnchecked.setVisibility(View.VISIBLE);
                vh.checklistChecked.setVisibility(View.GONE);
                itemLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Exclude mode
        if (mType == 1) {
            // When selected, exclude mode hides both check icons and shows the X mark on red;
            // unselected rows show only the empty box on a transparent background.
            if (project.isSelected()) {
                vh.checklistUnchecked.setVisibility(View.GONE);
                vh.checklistChecked.setVisibility(View.GONE);
                vh.checklistXmarked.setVisibility(View.VISIBLE);
                itemLayout.setBackgroundColor(Color
                        .parseColor("#ff0000"));
            } else {
                vh.checklistUnchecked.setVisibility(View.VISIBLE);
                vh.checklistChecked.setVisibility(View.GONE);
                vh.checklistXmarked.setVisibility(View.GONE);
                itemLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        return itemLayout;
    }

}
