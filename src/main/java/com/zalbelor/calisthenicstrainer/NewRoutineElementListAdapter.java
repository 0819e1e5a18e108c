/*
 * Backs a list view with an in-memory list of routine items; add, remove and clear each notify the
 * view. getView inflates a fresh exercise row for every position and never reuses convertView.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NewRoutineElementListAdapter extends BaseAdapter {
	Context mContext;
	Activity mParentActivity;
	/**
	 * Final reference, so callers of getArrayList always see the same live list.
	 */
	private final List<RoutineListItem> mItems = new ArrayList<RoutineListItem>();

	public NewRoutineElementListAdapter(Context context, Activity parentActivity) {
		mContext = context;
		mParentActivity = parentActivity;
	}

	public void add(RoutineListItem item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns the backing list itself; changes made through it bypass notifyDataSetChanged.
	 */
	public List<RoutineListItem> getArrayList() {
		return mItems;
	}

	@Override
	public Object getItem(int position) {

		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it shifts when earlier items are removed.
		return position;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Always inflate a fresh item view
		RelativeLayout itemView;
		final RoutineListItem newSectionCheck = (RoutineListItem) getItem(position);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = (RelativeLayout) inflater.inflate(R.layout.exercise_item,
				null);

		TextView exerciseView = (TextView) itemView.findViewById(R.id.exerciseView);

		return itemView;
	}
}
