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

/**
 * Backs the project search list. mItems is the list shown and indexed by position; mFilteredItems
 * keeps every added project and is what each filter pass reads, so narrowing a query never drops
 * entries for good.
 */
public class ProjectSearchAdapter extends BaseAdapter implements Filterable {

	ArrayList<Project> mItems = new ArrayList<Project>();
	ArrayList<Project> mFilteredItems = new ArrayList<Project>();
	MyFilter mFilter;
	Context mContext;

	public ProjectSearchAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Adds to both lists so the project shows now and also survives later filtering.
	 */
	public void add(Project project) {
		mItems.add(project);
		synchronized (mFilteredItems) { mFilteredItems.add(project); }
		this.notifyDataSetChanged();
	}

	public void remove(int position) {
		Project project = mItems.remove(position);
		synchronized (mFilteredItems) { mFilteredItems.remove(project); }
		this.notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		synchronized (mFilteredItems) { mFilteredItems.clear(); }
		this.notifyDataSetChanged();
	}

	/**
	 * Returns the displayed list itself, so after a filter it holds only the matching projects.
	 */
	public List<Project> getArrayList() {
		return mItems;
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * The id is the row position, so it changes whenever filtering changes the shown list.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	private class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// NOTE: this function is *always* called from a background thread,
			// and
			// not the UI thread.
			FilterResults result = new FilterResults();
			// A new list is built on each pass and swapped in by publishResults, so the background
			// thread never changes the displayed list.
			ArrayList<Project> newList = new ArrayList<Project>();
			ArrayList<Project> allItems;
			synchronized (mFilteredItems) { allItems = new ArrayList<Project>(mFilteredItems); }

			// A null or empty query yields every project.
			if (constraint != null && constraint.length() > 0) {
				for (Project project : allItems) {

					String name = "";
					String focusName = "";
					String levelName = "";

					// Spaces and hyphens are stripped from both sides, so "Full-Body" becomes
					// "FullBody" and matches a project named "Full Body Burn". A query made only
					// of spaces or hyphens ends up empty and matches every project.
					String constraintQueryText = constraint.toString();

					// Remove all spaces from the query
					constraintQueryText = constraintQueryText.replaceAll(
							"\\s+", "");
					// Remove hyphens from query text
					constraintQueryText = constraintQueryText.replaceAll("-",
							"");

					// Get project name and remove spaces and hyphens so it
					// matches the query
					name = project.getName().replaceAll("\\s+", "");
					name = name.replaceAll("-", "");

					// Get focus and level display names
					if (mContext != null) {
						// Focus and level names are the localized strings, so the query matches
						// the words shown in the user's language. Codes outside 1-4 or 1-3 leave
						// the name empty, and it then matches no non-empty query.
						int focusId = project.getFocus();

						// Create the focus display name.
						// These display name parts come from the locale specific xml.
						switch (focusId) {
						case 1:
							focusName = mContext
									.getString(R.string.full_body_caps);
							break;
						case 2:
							focusName = mContext
									.getString(R.string.upper_body_caps);
							break;
						case 3:
							focusName = mContext
									.getString(R.string.lower_body_caps);
							break;
						case 4:
							focusName = mContext.getString(R.string.core_caps);
							break;
						}

						int level = project.getLevel();

						// Create the level display name.
						// These display name parts come from the locale specific xml.
						switch (level) {
						case 1:
							levelName = mContext
									.getString(R.string.beginner_caps);
							break;
						case 2:
							levelName = mContext
									.getString(R.string.intermediate_caps);
							break;
						case 3:
							levelName = mContext
									.getString(R.string.advanced_caps);
							break;

						}
					}

					// Check if constraint matches project name
					if (name.toUpperCase().contains(
							constraintQueryText.toUpperCase())) {
						// The else-if chain stops at the first match, so a project is added once
						// even if its name and level both match.
						newList.add(project);
					}
					// Check if constraint matches focus name
					else if (focusName.toUpperCase().contains(
							constraintQueryText.toUpperCase())) {
						newList.add(project);
					}
					// Check if constraint matches level name
					else if (levelName.toUpperCase().contains(
							constraintQueryText.toUpperCase())) {
						newList.add(project);
					}
				}

				result.count = newList.size();
				result.values = newList;
			} else {
				for (Project project : allItems) {
					newList.add(project);
				}
				result.count = newList.size();
				result.values = newList;
			}

			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// NOTE: this function is *always* called from the UI thread
			mItems = (ArrayList<Project>) results.values;
			// Let the adapter know about the updated list
			notifyDataSetChanged();
		}

	}

	/**
	 * One filter instance is reused for every query.
	 */
	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new MyFilter();
		}
		return mFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Will only be null when the view is created for the first time
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_item, null);

			ViewHolder holder = new ViewHolder();

			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.nameTextView);
			holder.thumbnailImageView = (ImageView) convertView
					.findViewById(R.id.thumbnailImageView);
			holder.overflowImageView = (ImageView) convertView
					.findViewById(R.id.overflowImageView);

			convertView.setTag(holder);

			// The row view's tag holds the current project in both branches, so a recycled row
			// never carries the project it showed before.
			holder.nameTextView.setTag(mItems.get(position));
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.nameTextView.setTag(mItems.get(position));
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Every visibility below is set on each call, because a recycled row keeps whatever state
		// its previous project left.
		Project project = (Project) getItem(position);
		holder.nameTextView.setText(project.getName());

		// Don't show an overflow image for a project
		holder.overflowImageView.setVisibility(View.GONE);

		// Check if we want to add an image

		// User image
		if (project.getImageFileName() != null) {
			// Make the image view visible
			holder.thumbnailImageView.setVisibility(View.VISIBLE);

			// A user image file takes precedence over the bundled drawable. The file name is
			// relative to the app's internal files directory, and a drawable id of 0 means there
			// is no image.
			File imageFile = new File(mContext.getFilesDir().getAbsolutePath(),
					project.getImageFileName());
			try {
				// Load the image from file
				Picasso.with(mContext).load(imageFile)
						.into(holder.thumbnailImageView);
			}
			// Prevent app from crashing if Picasso can't load the image at
			// the specified uri
			catch (IllegalArgumentException e) {
				// There is no image to show. Remove the image view.
				holder.thumbnailImageView.setVisibility(View.GONE);
			}
		}
		// Default app image
		else if (project.getDrawableResId() != 0) {

			// Make the image view visible
			holder.thumbnailImageView.setVisibility(View.VISIBLE);

			// Load the image from resources
			try {
				Picasso.with(mContext).load(project.getDrawableResId())
						.into(holder.thumbnailImageView);
			}
			// Prevent app from crashing if Picasso can't load the image at
			// the specified uri
			catch (IllegalArgumentException e) {
				// There is no image to show. Remove the image view.
				holder.thumbnailImageView.setVisibility(View.GONE);
			}
		} else {
			// Make the image view gone
			holder.thumbnailImageView.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		public TextView nameTextView;
		public ImageView thumbnailImageView;
		public ImageView overflowImageView;
	}

}
