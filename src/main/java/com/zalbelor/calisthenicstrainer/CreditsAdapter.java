/*
 * Backs a list of credits, each stored as a string map keyed by TAG_TITLE, TAG_AUTHOR and TAG_URL.
 * add and clear change the backing list and notify the list so it redraws. getView recycles row
 * views through a ViewHolder kept in the view's tag, then fills in the title and author and hides
 * whichever one is missing.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CreditsAdapter extends BaseAdapter {
    /**
     * Rows are identified by position: getItemId returns the index itself.
     */
    private final ArrayList<HashMap<String, String>> mItems = new ArrayList<>();
    Context mContext;

    public static final String TAG_TITLE = "title";
    public static final String TAG_AUTHOR = "author";
    public static final String TAG_URL = "url";

    public CreditsAdapter(Context context) {
        mContext = context;
    }

    public void add(HashMap<String, String> item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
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
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated only when there is no recycled view; its ViewHolder is stored in
        // the tag so later binds skip findViewById.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.credits_item, null);

            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            viewHolder.authorTextView = (TextView) view.findViewById(R.id.authorTextView);

            view.setTag(viewHolder);

            // In both branches the title view's tag is set to the map for the current position, so
            // it follows the row when the view is recycled.
            viewHolder.titleTextView.setTag(mItems.get(i));

        } else {
            ((ViewHolder) view.getTag()).titleTextView.setTag(mItems.get(i));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        HashMap<String, String> item = (HashMap<String, String>) getItem(i);

        String author = item.get(TAG_AUTHOR);
        String title = item.get(TAG_TITLE);

        String url = item.get(TAG_URL);

        // A recycled row may have had this view hidden, so VISIBLE is set again whenever a title
        // exists; a null title hides it instead of showing stale text.
        if (title != null) {
            holder.titleTextView.setText(title);
            holder.titleTextView.setVisibility(View.VISIBLE);
        } else {
            holder.titleTextView.setVisibility(View.GONE);
        }

        if (author != null) {
            holder.authorTextView.setText(author);
            holder.authorTextView.setVisibility(View.VISIBLE);
        } else {
            holder.authorTextView.setVisibility(View.GONE);
        }

        return view;
    }

    static class ViewHolder {
        public TextView titleTextView;
        public TextView authorTextView;
    }

}
