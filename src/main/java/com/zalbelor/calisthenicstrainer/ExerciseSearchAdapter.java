/*
 * Backs a searchable list of exercises with two lists: mFilteredItems holds every item passed to
 * add() and not yet removed, while mItems holds the rows currently shown and is what getCount,
 * getItem and getView read. The filter copies the full list under a lock and matches the query
 * against each exercise's name and its level and focus labels. Its result then replaces mItems on
 * the UI thread. Rows whose exercise is not timed get an overflow button, and its click is handed
 * to the Context, which must implement ExerciseListAdapter.ExerciseListAdpaterListener.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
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

public class ExerciseSearchAdapter extends BaseAdapter implements Filterable {

	/**
	 * Rows on screen; publishResults swaps in the filter's output list, so after any filtering
	 * later add() calls append to that result list.
	 */
	ArrayList<Exercise> mItems = new ArrayList<Exercise>();
	/**
	 * Full set that every filter pass starts from; it is locked because performFiltering reads it
	 * on a worker thread while add, remove and clear change it.
	 */
	ArrayList<Exercise> mFilteredItems = new ArrayList<Exercise>();
	Context mContext;
	MyFilter mFilter;

	public ExerciseSearchAdapter(Context context) {
		super();
		mContext = context;
	}

	public void add(Exercise item) {
		mItems.add(item);
		synchronized (mFilteredItems) { mFilteredItems.add(item); }
		notifyDataSetChanged();
	}

	/**
	 * position indexes the displayed list; the same object is then removed from the full list by
	 * equality, so the two stay in step even when they are ordered differently.
	 */
	public void remove(int position) {
		Exercise removed = mItems.remove(position);
		synchronized (mFilteredItems) { mFilteredItems.remove(removed); }
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		synchronized (mFilteredItems) { mFilteredItems.clear(); }
		notifyDataSetChanged();
	}

	public List<Exercise> getArrayList() {
		return mItems;
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Ids are positions, so they shift when rows are removed or the filter changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return mItems.size();
	}

	/**
	 * A recycled view already carries its ViewHolder tag, so findViewById runs only when a row is
	 * first inflated; both branches retag the name view with the exercise now at pos.
	 */
	public View getView(final int pos, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.search_item, null);
			ViewHolder holder = new ViewHolder();
			holder.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
			holder.thumbnailImageView = (ImageView) view.findViewById(R.id.thumbnailImageView);
			holder.overflowImageView = (ImageView) view.findViewById(R.id.overflowImageView);
			view.setTag(holder);
			holder.nameTextView.setTag(mItems.get(pos));
		} else {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.nameTextView.setTag(mItems.get(pos));
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		final Exercise exercise = (Exercise) getItem(pos);

		holder.nameTextView.setText(exercise.getName());

		// Thumbnails are not shown in search results
		holder.thumbnailImageView.setVisibility(View.GONE);

		// pos is the index in the displayed list, so the listener must resolve it against the same
		// filtered order.
		if (exercise.isForTime()) {
			holder.overflowImageView.setVisibility(View.GONE);
		}  else {
			holder.overflowImageView.setVisibility(View.VISIBLE);
			holder.overflowImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ExerciseListAdapter.ExerciseListAdpaterListener)mContext).showIsotonicsPopup(view, pos);
				}
			});
		}

		return view;
	}

	/**
	 * Filters off the UI thread in performFiltering and applies the result in publishResults on
	 * the UI thread.
	 */
	private class MyFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces the displayed rows with the list built in performFiltering; the full list
			// is left untouched, so a later empty query restores everything.
			mItems = (ArrayList<Exercise>) results.values;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			ArrayList<Exercise> filteredResults = new ArrayList<Exercise>();
			ArrayList<Exercise> allItems;
			// Copied under the lock so adds or removes during iteration cannot disturb the loop.
			synchronized (mFilteredItems) { allItems = new ArrayList<Exercise>(mFilteredItems); }

			// Perform the filtering operation:
			if (constraint != null && constraint.length() > 0) {
				for (Exercise exercise : allItems) {

					// Spaces and hyphens are dropped from both query and name and case is ignored,
					// so the query "pull up" matches the name "Pull-Up" because both become
					// PULLUP. A query made only of spaces becomes empty and so matches every item.
					String query = constraint.toString();
					query = query.replaceAll("\\s+", "");
					query = query.replaceAll("-", "");

					String exerciseName = exercise.getName().replaceAll("\\s+", "");
					exerciseName = exerciseName.replaceAll("-", "");

					// Levels 1 to 3 and focus values 1 to 4 map to label strings; any other value
					// leaves an empty label that a non-empty query cannot match. Labels keep their
					// spaces, unlike the name.
					String level = "";
					if (mContext != null) {
						int levelChoice = exercise.getLevel();
						if (levelChoice == 1)
							level = mContext.getString(R.string.beginner_caps);
						else if (levelChoice == 2)
							level = mContext.getString(R.string.intermediate_caps);
						else if (levelChoice == 3)
							level = mContext.getString(R.string.advanced_caps);
					}

					String focus = "";
					if (mContext != null) {
						int focusChoice = exercise.getFocus();
						if (focusChoice == 1)
							focus = mContext.getString(R.string.full_body_caps);
						else if (focusChoice == 2)
							focus = mContext.getString(R.string.upper_body_caps);
						else if (focusChoice == 3)
							focus = mContext.getString(R.string.lower_body_caps);
						else if (focusChoice == 4)
							focus = mContext.getString(R.string.core_caps);
					}

					if (exerciseName.toUpperCase().contains(query.toUpperCase()) || 
							focus.toUpperCase().contains(query.toUpperCase()) ||
							level.toUpperCase().contains(query.toUpperCase())) {
						filteredResults.add(exercise);
					}
				}

				// Assign the data to the FilterResults
				results.count = filteredResults.size();
				results.values = filteredResults;
			}  else {
				// A null or empty constraint returns a copy of all items rather than the full list
				// itself.
				for (Exercise exercise : allItems) {
					filteredResults.add(exercise);
				}
				results.count = filteredResults.size();
				results.values = filteredResults;
			}
			return results;
		}

	}

	static class ViewHolder {
		public TextView nameTextView;
		public ImageView thumbnailImageView;
		public ImageView overflowImageView;
	}

	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if (mFilter == null) {
			mFilter = new MyFilter();
		}
		return mFilter;
	}
}
