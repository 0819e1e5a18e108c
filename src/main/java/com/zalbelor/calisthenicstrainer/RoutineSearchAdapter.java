/*
 * Backs a searchable list of Routine rows. add, remove and clear keep two lists in step: one holds
 * every routine added, and one holds the rows currently shown, which getCount, getItem and getView
 * read. The nested Filter copies the full list on the filter's worker thread and keeps routines
 * whose name, level label or focus label contains the typed text. It then swaps that result in as
 * the shown list on the UI thread. Each row shows the routine name and a Picasso thumbnail from an
 * app file or a drawable resource, and hides the thumbnail when neither source works.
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

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RoutineSearchAdapter extends BaseAdapter implements Filterable {
	/**
	 * Used to inflate rows, to find the app files directory for thumbnails and to read the level
	 * and focus label strings while filtering.
	 */
	Context mContext;
	/**
	 * Rows currently displayed; publishResults replaces this reference with each filter result, so
	 * it can be a subset of the full list.
	 */
	ArrayList<Routine> mItems = new ArrayList<Routine>();
	/**
	 * Every routine added, never filtered; it is locked on itself because performFiltering reads
	 * it off the UI thread.
	 */
	ArrayList<Routine> mFilteredItems = new ArrayList<Routine>();
	MyFilter mFilter;

	public RoutineSearchAdapter(Context context) {
		mContext = context;
	}

	public void add(Routine routine) {
		mItems.add(routine);
		// Appending to both lists makes a new routine visible at once, even while a filter is
		// active.
		synchronized (mFilteredItems) { mFilteredItems.add(routine); }
		notifyDataSetChanged();
	}

	/**
	 * Removes the shown routine at index, and that same routine from the unfiltered list.
	 */
	public void remove(int index) {
		// The full list drops the first routine equal to the removed one, so the index only has
		// meaning for the shown list.
		Routine routine = mItems.remove(index);
		synchronized (mFilteredItems) { mFilteredItems.remove(routine); }
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		synchronized (mFilteredItems) { mFilteredItems.clear(); }
		notifyDataSetChanged();
	}

	public List<Routine> getArrayList() {
		return mItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int index) {
		return mItems.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids change whenever the shown list is filtered or
		// reordered.
		return index;
	}

	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if (mFilter == null) {
			mFilter = new MyFilter();
		}
		return mFilter;
	}

	static class ViewHolder {
		public TextView nameTextView;
		public ImageView thumbnailImageView;
		public ImageView overflowImageView;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		View view = rowView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.search_item, null);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.nameTextView = (TextView) view
					.findViewById(R.id.nameTextView);
			viewHolder.thumbnailImageView = (ImageView) view
					.findViewById(R.id.thumbnailImageView);
			viewHolder.overflowImageView = (ImageView) view
					.findViewById(R.id.overflowImageView);
			view.setTag(viewHolder);
			// Both new and recycled rows get their name view tagged with the routine now bound at
			// this position.
			viewHolder.nameTextView.setTag(mItems.get(position));
		} else {
			((ViewHolder) view.getTag()).nameTextView.setTag(mItems
					.get(position));
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		Routine item = (Routine) getItem(position);
		holder.nameTextView.setText(item.getName());
		// The overflow icon is always hidden in this list.
		holder.overflowImageView.setVisibility(View.GONE);
		if (item.getImageFileName() != null) {
			holder.thumbnailImageView.setVisibility(View.VISIBLE);
			File file = new File(mContext.getFilesDir().getAbsolutePath(),
					item.getImageFileName());
			// If Picasso rejects the request with IllegalArgumentException, the thumbnail is
			// hidden instead of keeping whatever the recycled row showed.
			try {
				Picasso.with(mContext).load(file).into(holder.thumbnailImageView);
			} catch (IllegalArgumentException e) {
				holder.thumbnailImageView.setVisibility(View.GONE);
			}
		} else if (item.getDrawableResId() != 0) {
			// A resource id of 0 is never a real resource, so this branch runs only for a set
			// drawable; with neither a file name nor an id the thumbnail is hidden.
			holder.thumbnailImageView.setVisibility(View.VISIBLE);
			try {
				Picasso.with(mContext).load(item.getDrawableResId())
						.into(holder.thumbnailImageView);
			} catch (IllegalArgumentException e) {
				holder.thumbnailImageView.setVisibility(View.GONE);
			}
		} else
			holder.thumbnailImageView.setVisibility(View.GONE);

		return view;
	}

	private class MyFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new Filter.FilterResults();
			ArrayList<Routine> tempList = new ArrayList<Routine>();
			ArrayList<Routine> allItems;
			// Copy under the lock so the loop works on a snapshot while the UI thread may still
			// call add, remove or clear.
			synchronized (mFilteredItems) { allItems = new ArrayList<Routine>(mFilteredItems); }
			if (constraint != null && constraint.length() > 0) {
				for (Routine routine : allItems) {
					// Whitespace and hyphens are stripped from the query and from the name before
					// a case-insensitive contains check; "pull up" becomes "pullup" and matches
					// "Pull-Up Ladder" read as "PULLUPLADDER". A query of only spaces or hyphens
					// becomes empty and matches every routine.
					String name = constraint.toString().replaceAll("\\s+", "");
					name = name.replaceAll("-", "");
					// get level and focus so that it can be matched against
					// search
					String level = "";
					String focus = "";
					// Levels 1 to 3 and focus values 1 to 4 map to label strings; any other value
					// leaves the label empty, which a non-empty query cannot match.
					if (mContext != null) {
						int levelInt = routine.getLevel();
						if (levelInt == 1)
							level = mContext.getString(R.string.beginner_caps);
						else if (levelInt == 2)
							level = mContext
									.getString(R.string.intermediate_caps);
						else if (levelInt == 3)
							level = mContext.getString(R.string.advanced_caps);
					}
					if (mContext != null) {
						int focusInt = routine.getFocus();
						if (focusInt == 1)
							focus = mContext.getString(R.string.full_body_caps);
						else if (focusInt == 2)
							focus = mContext.getString(R.string.upper_body_caps);
						else if (focusInt == 3)
							focus = mContext.getString(R.string.lower_body_caps);
						else if (focusInt == 4)
							focus = mContext.getString(R.string.core_caps);
					}
					// The level and focus labels are uppercased but keep their spaces and hyphens,
					// unlike the routine name.
					if (routine.getName().replaceAll("\\s+", "")
							.replaceAll("-", "").toUpperCase()
							.contains(name.toUpperCase())
							|| focus.toUpperCase().contains(
									name.toUpperCase())
							|| level.toUpperCase().contains(
									name.toUpperCase())) {
						tempList.add(routine);
					}
				}
				// publishResults only receives FilterResults objects
				filterResults.count = tempList.size();
				filterResults.values = tempList;
			} else {
				// null or empty case, add everything without filtering
				for (Routine routine : allItems) {
					tempList.add(routine);
				}
				filterResults.count = tempList.size();
				filterResults.values = tempList;
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread; only the shown list is replaced, so filtering again with an
			// empty query brings every routine back.
			mItems = (ArrayList<Routine>) results.values;
			notifyDataSetChanged();
		}
	}
}
