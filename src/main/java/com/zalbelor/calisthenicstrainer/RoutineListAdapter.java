/*
 * Supplies the rows of a routine list. It keeps an in-memory list of Routine objects, and getView
 * turns each one into a row showing the name, the author, a thumbnail, a workout-type label, a
 * duration summary, a level label and a focus label. add, remove and clear each change the list
 * and then call notifyDataSetChanged so the attached list view redraws. Rows are recycled through
 * a ViewHolder stored as the row's tag, so getView reapplies its values on every call rather than
 * only when a row is first inflated.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RoutineListAdapter extends BaseAdapter {

	/**
	 * Backing list in display order, and each position argument indexes straight into it.
	 * getArrayList hands out this same list, so changes made through that reference skip
	 * notifyDataSetChanged.
	 */
	private final List<Routine> mItems = new ArrayList<Routine>();
	Context mContext;

	/**
	 * Caches the child views of one row so a recycled row skips findViewById. It is attached to
	 * the row view as its tag.
	 */
	static class ViewHolder {
		public TextView routineView;
		public TextView usernameTextView;
		public TextView routineTypeTextView;
		public TextView levelTextView;
		public TextView focusTextView;
		public TextView infoTextView;
		public ImageView thumbnailImageView;
	}

	public RoutineListAdapter(Context context) {
		this.mContext = context;

	}

	public void add(Routine item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	/**
	 * An index outside 0 to getCount()-1 throws IndexOutOfBoundsException before any notification
	 * is sent.
	 */
	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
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
	public Object getItem(int position) {
		return mItems.get(position);

	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an item's id shifts whenever an earlier item is
		// added or removed.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		ViewHolder viewHolder;
		final View rowView;

		// A null convertView means there is no row to recycle, so a new one is inflated and its
		// holder is built once.
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.routine_item, null);

			viewHolder = new ViewHolder();
			viewHolder.routineView = (TextView) rowView.findViewById(R.id.routineView);
			viewHolder.usernameTextView = (TextView) rowView.findViewById(R.id.usernameTextView);
			viewHolder.routineTypeTextView = (TextView) rowView.findViewById(R.id.routineTypeTextView);
			viewHolder.levelTextView = (TextView) rowView.findViewById(R.id.levelTextView);
			viewHolder.focusTextView = (TextView) rowView.findViewById(R.id.focusTextView);
			viewHolder.infoTextView = (TextView) rowView.findViewById(R.id.infoTextView);
			viewHolder.thumbnailImageView = (ImageView) rowView.findViewById(R.id.thumbnailImageView);
			rowView.setTag(viewHolder);
			viewHolder.routineView.setTag(mItems.get(position));

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row gets the current Routine as its tag as well, so the tag never points
			// at the row's previous item.
			viewHolder.routineView.setTag(mItems.get(position));
			rowView = convertView;

		}

		viewHolder = (ViewHolder) rowView.getTag();

		Routine routine = (Routine) getItem(position);

		viewHolder.routineView.setText(routine.getName());
		viewHolder.usernameTextView.setText(routine.getUserName());
		// An image file name takes priority over a drawable resource. The file is looked up by
		// that name in the app's private files directory.
		if (routine.getImageFileName() != null) {
			viewHolder.thumbnailImageView.setVisibility(View.VISIBLE);
			File imgFile = new File(mContext.getFilesDir().getAbsolutePath(), routine.getImageFileName());
			try {
				Picasso.with(mContext).load(imgFile).into(viewHolder.thumbnailImageView);
			} catch (IllegalArgumentException e) {
				viewHolder.thumbnailImageView.setVisibility(View.GONE);
			}
		} else {
			// A resource id of 0 marks that there is no drawable, and in that case the thumbnail
			// is hidden.
			if (routine.getDrawableResId() != 0) {
				viewHolder.thumbnailImageView.setVisibility(View.VISIBLE);
				try {
					Picasso.with(mContext).load(routine.getDrawableResId()).into(viewHolder.thumbnailImageView);
				} catch (IllegalArgumentException e) {
					viewHolder.thumbnailImageView.setVisibility(View.GONE);
				}
			} else {
				viewHolder.thumbnailImageView.setVisibility(View.GONE);
			}
		}
		String routineTypeText = "";
		String infoText = "";
		String spaceString = "";
		// Cycles is checked before HIIT, so a routine flagged as both is labeled as circuit
		// training.
		if (routine.isCycles()) {
			routineTypeText = routineTypeText + mContext.getString(R.string.cycles_circuit_training_approx_).toUpperCase();
		} else {
			if (routine.isHiit()) {
				routineTypeText = routineTypeText + mContext.getString(R.string.interval_training_approx_).toUpperCase();
			} else {
				routineTypeText = routineTypeText + mContext.getString(R.string.traditional_workout_approx_).toUpperCase();
			}
		}

		// The duration is split into whole hours (3,600,000 each) and leftover whole minutes
		// (60,000 each), and seconds are dropped. For 9,000,000 this gives 2 hours, then 30
		// minutes. For 3,660,000 it gives the singular hour string, then the singular minute
		// string. Below 60,000 the info text stays empty.
		if((routine.getDuration() / 3600000) > 0) {
			// The separating space is needed only when an hour part comes before the minute part.
			spaceString = " ";
			if ((routine.getDuration() / 3600000) > 1) {
				infoText = infoText + (routine.getDuration() / 3600000) + mContext.getString(R.string._hr_);
			} else {
				infoText = infoText + mContext.getString(R.string._1_hr_);
			}
		}

		if((routine.getDuration() % 3600000 / 60000) > 0){
			if ((routine.getDuration() % 3600000 / 60000) > 1) {
				infoText = infoText +spaceString + (routine.getDuration() % 3600000 / 60000) + mContext.getString(R.string._min);
			} else {
				infoText = infoText +spaceString + mContext.getString(R.string._1_min);
			}
		}

		viewHolder.routineTypeTextView.setText(routineTypeText);
		viewHolder.infoTextView.setText(infoText.toUpperCase());

		// Levels 1 to 3 pick a label and a color and make the level, info and focus views visible.
		// Any other value hides info and focus and turns the level view into a hint, whose wording
		// depends on whether the user id is 0.
		switch (routine.getLevel()) {

			case 1: {
				viewHolder.levelTextView.setText(R.string.beginner_caps);
				viewHolder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
				viewHolder.levelTextView.setVisibility(View.VISIBLE);
				viewHolder.infoTextView.setVisibility(View.VISIBLE);
				viewHolder.focusTextView.setVisibility(View.VISIBLE);
				break;
			}
			case 2: {
				viewHolder.levelTextView.setText(R.string.intermediate_caps);
				viewHolder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.intermediate_yellow));
				viewHolder.levelTextView.setVisibility(View.VISIBLE);
				viewHolder.infoTextView.setVisibility(View.VISIBLE);
				viewHolder.focusTextView.setVisibility(View.VISIBLE);
				break;
			}
			case 3: {
				viewHolder.levelTextView.setText(R.string.advanced_caps);
				viewHolder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.advanced_red));
				viewHolder.levelTextView.setVisibility(View.VISIBLE);
				viewHolder.infoTextView.setVisibility(View.VISIBLE);
				viewHolder.focusTextView.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				// this means level not set
				viewHolder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
				viewHolder.infoTextView.setVisibility(View.GONE);
				viewHolder.focusTextView.setVisibility(View.GONE);
				if (routine.getUserId() == 0) {
					viewHolder.levelTextView.setText(mContext.getResources().getString(R.string.long_press_to_edit_level_and_body_part));
				} else {
					viewHolder.levelTextView.setText(mContext.getResources().getString(R.string.please_download_a_new_copy_of_this_exercise_));
				}
			}
		}

		// Focus values 1 to 4 set only the focus text and color; their visibility comes from the
		// level switch above. Any other value hides info and focus and overwrites the level text
		// with the same hint, so an unset focus replaces the label of a set level.
		switch (routine.getFocus()) {
			case 1: {
				viewHolder.focusTextView.setText(R.string.full_body_caps);
				viewHolder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.full_body));
				break;
			}
			case 2: {
				viewHolder.focusTextView.setText(R.string.upper_body_caps);
				viewHolder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.upper_body));
				break;
			}
			case 3: {
				viewHolder.focusTextView.setText(R.string.lower_body_caps);
				viewHolder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.lower_body));
				break;
			}
			case 4: {
				viewHolder.focusTextView.setText(R.string.core_caps);
				viewHolder.focusTextView.setTextColor(mContext.getResources().getColor(R.color.core));
				break;
			}
			default: {

				// this means bodypart not set
				viewHolder.infoTextView.setVisibility(View.GONE);
				viewHolder.focusTextView.setVisibility(View.GONE);
				if (routine.getUserId() == 0) {
					viewHolder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
					viewHolder.levelTextView.setText(mContext.getResources().getString(R.string.long_press_to_edit_level_and_body_part));
				} else {
					viewHolder.levelTextView.setTextColor(mContext.getResources().getColor(R.color.beginner_green));
					viewHolder.levelTextView.setText(mContext.getResources().getString(R.string.please_download_a_new_copy_of_this_exercise_));

				}
			}
		}

		return rowView;
	}

}
