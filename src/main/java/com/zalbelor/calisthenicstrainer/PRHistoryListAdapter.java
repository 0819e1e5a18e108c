/*
 * Renders a list of personal-record history entries as rows, each showing a date, a record line
 * worded by the adapter's mode, and a collapsible notes area. The mode string set at construction
 * decides how the record is phrased: as a mm:ss time, as a triangle or w attempt with its outcome,
 * or as a plain rep count. Callers fill the list through getArrayList. Each getView call reuses a
 * recycled row's ViewHolder and rewrites its fields from the item at that position, including
 * notes visibility and the expander icon.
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

public class PRHistoryListAdapter extends BaseAdapter {
	/**
	 * Caches the row's child views, found once when the row is inflated, so rebinding a recycled
	 * row skips findViewById.
	 */
	static class ViewHolder {
		public TextView historySetsTextView;
		public TextView historyDateTextView;
		public LinearLayout notesLabelLinearLayout;
		public TextView notesLabelTextView;
		public ImageView expanderImageView;
		TextView notesTextView;
	}

	// Constants
	private static final String TAG = "PRHistoryListAdapter";

	Context mContext;
	/**
	 * Compared against "time", "triangle", "w" and "max" in getView. The default "notTime" matches
	 * none of them, so in that mode the record line is never set by this adapter.
	 */
	String mType = "notTime";
	
	private final List<PRHistoryItem> mItems = new ArrayList<PRHistoryItem>();

	// Constructor
	public PRHistoryListAdapter(Context c) {
		mContext = c;
	}

	public PRHistoryListAdapter(Context c, String s) {
		mContext = c;
		mType = s;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	/**
	 * Returns the live backing list, not a copy. This adapter has no add or remove, so callers
	 * change rows through this list and must then call notifyDataSetChanged themselves.
	 */
	public List<PRHistoryItem> getArrayList() {
		return mItems;
	}

	/**
	 * Ids equal positions, so an item's id shifts when items before it are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View itemLayout;

		// A ViewHolder is inflated and wired up only for a fresh row; a recycled convertView
		// already carries its holder as its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemLayout = inflater.inflate(
					R.layout.one_more_rep_history_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.historySetsTextView = (TextView) itemLayout
					.findViewById(R.id.historySetsTextView);
			viewHolder.historyDateTextView = (TextView) itemLayout
					.findViewById(R.id.historyDateTextView);
			viewHolder.notesLabelLinearLayout = (LinearLayout) itemLayout
					.findViewById(R.id.notesLabelLinearLayout);
			viewHolder.notesLabelTextView = (TextView) itemLayout
					.findViewById(R.id.notesLabelTextView);
			viewHolder.expanderImageView = (ImageView) itemLayout
					.findViewById(R.id.expanderImageView);
			viewHolder.notesTextView = (TextView) itemLayout
					.findViewById(R.id.notesTextView);
			itemLayout.setTag(viewHolder);
			
			// The sets text view is tagged with the item currently bound. The else branch re-tags
			// it, so the tag follows the position even after the row is recycled.
			viewHolder.historySetsTextView.setTag(mItems.get(position));

		} else {
			itemLayout = convertView;
			
			((ViewHolder) itemLayout.getTag()).historySetsTextView.setTag(mItems.get(position));
		}

		ViewHolder vh = (ViewHolder) itemLayout.getTag();
		
		PRHistoryItem prhi = (PRHistoryItem) this.getItem(position);

		// Fill fields
		vh.historyDateTextView.setText(prhi.getDateAndTime());
		
		if (mType.equals("time")) {
			// Integer division splits the record into whole minutes and leftover seconds. For
			// 125000, 125000 / 60000 = 2 and 125000 % 60000 / 1000 = 5, giving "02:05".
			String displayTime = String.format("%02d:%02d", (prhi.getRecord()) / 60000, (prhi.getRecord()) % 60000 / 1000);
			vh.historySetsTextView.setText(mContext.getString(R.string.time_) + displayTime);
		}
		
		if (mType.equals("triangle")) {
			if (prhi.isCompleted()) {
				vh.historySetsTextView.setText(mContext.getString(R.string.t) + prhi.getRecord() + mContext.getString(R.string._sucessfully_completed_));
			} else {
				// A negative difference counts as an incorrectly completed attempt. Zero or more
				// is reported as a miss by that many reps, with the singular word only for exactly
				// 1.
				if (prhi.getDifference() < 0) {
					vh.historySetsTextView.setText(mContext.getString(R.string.t) + prhi.getRecord() + mContext.getString(R.string._not_completed_correctly_));					
				} else {
					if (prhi.getDifference() != 1) {
						vh.historySetsTextView.setText(mContext.getString(R.string.t) + prhi.getRecord() + mContext.getString(R.string._missed_by_) + prhi.getDifference() + mContext.getString(R.string._reps) + ".");					
					} else {
						vh.historySetsTextView.setText(mContext.getString(R.string.t) + prhi.getRecord() + mContext.getString(R.string._missed_by_) + prhi.getDifference() + mContext.getString(R.string._rep) + ".");					
					}
				}
			}
		}

		if (mType.equals("w")) {
			if (prhi.isCompleted()) {
				vh.historySetsTextView.setText(mContext.getString(R.string.w) + prhi.getRecord() + mContext.getString(R.string._sucessfully_completed_));
			} else {
				// Same outcome wording as the triangle branch, but with the w prefix.
				if (prhi.getDifference() < 0)
				vh.historySetsTextView.setText(mContext.getString(R.string.w) + prhi.getRecord() + mContext.getString(R.string._not_completed_correctly_));
				else {
					if (prhi.getDifference() != 1) {
						vh.historySetsTextView.setText(mContext.getString(R.string.w) + prhi.getRecord() + mContext.getString(R.string._missed_by_) + prhi.getDifference() + mContext.getString(R.string._reps) + ".");
					} else {
						vh.historySetsTextView.setText(mContext.getString(R.string.w) + prhi.getRecord() + mContext.getString(R.string._missed_by_) + prhi.getDifference() + mContext.getString(R.string._rep) + ".");
					}
				}
			}
		}
		
		if (mType.equals("max")) {
			// Uses the singular "rep" only for a record of exactly 1; 0 and every other count take
			// the plural.
			if (prhi.getRecord() != 1) {
				vh.historySetsTextView.setText(prhi.getRecord() + mContext.getString(R.string._reps));
			} else {
				vh.historySetsTextView.setText(prhi.getRecord() + mContext.getString(R.string._rep));
			}
		}
		
		if (prhi.getNotes() != null) {
			vh.notesTextView.setText(prhi.getNotes());
		}
		// Without notes, the label is dimmed to a translucent grey and the expander is hidden.
		// INVISIBLE rather than GONE keeps the expander's space, so the label row keeps its
		// layout.
		if (prhi.getNotes() == null) {
			vh.notesLabelTextView.setText(R.string.no_notes);
			vh.notesLabelTextView.setTextColor(Color.parseColor("#4d333333"));
			vh.expanderImageView.setVisibility(View.INVISIBLE);
		} else {
			vh.notesLabelTextView.setText(R.string.notes);
			vh.notesLabelTextView.setTextColor(Color.parseColor("#cc000000"));
			vh.expanderImageView.setVisibility(View.VISIBLE);
		}
		// The expanded state is stored on the item. A recycled row therefore shows or hides notes
		// to match the item it now holds, with the matching collapse or expand icon.
		if (prhi.isNotesVisible()) {
			vh.notesTextView.setVisibility(View.VISIBLE);
			vh.expanderImageView.setImageResource(R.drawable.ic_action_collapse_holo_light);
		} else {
			vh.notesTextView.setVisibility(View.GONE);
			vh.expanderImageView.setImageResource(R.drawable.ic_action_expand_holo_light);
		}

		return itemLayout;
	}

}
