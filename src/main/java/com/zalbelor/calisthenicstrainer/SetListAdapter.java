/*
 * Renders a list of Set objects as rows. Each row shows a set number and a rep count, and a set
 * marked ok is struck through and gets a checkmark. Callers reach the backing list through
 * getMItems, change it directly, then call notifyChange so the list view redraws. allOk, allSet
 * and setAllOkTo read or write the ok and state flags across every set. getView recycles rows
 * through a ViewHolder stored in each row's tag.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SetListAdapter extends BaseAdapter {
	private static final String TAG = "SetListAdapter";



	/**
	 * This is the live backing list and getMItems returns it as is, so outside edits show only
	 * after notifyChange.
	 */
	private final List<Set> mItems = new ArrayList<Set>();
	Context mContext;
	Activity parentActivity;


	public SetListAdapter(Context context, Activity parentActivity){
		this.mContext = context;
		this.parentActivity = parentActivity; 
	}


	public List<Set> getMItems() {
		return mItems;
	}


	/**
	 * Call this after any edit made through getMItems, because the adapter does not see those
	 * edits itself.
	 */
	public void notifyChange() {
		notifyDataSetChanged();
	}




	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	static class ViewHolder {
		public LinearLayout setTextLayout;
		public TextView setNumberTextView;
		public TextView repsTextView;
		public ImageView checkmarkImageView;

	}

	/**
	 * Returns true when every set is ok, and also returns true for an empty list.
	 */
	public boolean allOk(){
		boolean rv = true;
		for(Set s: mItems){
			if(!s.getOk()) rv = false;
		}
		return rv;
	}
	
	/**
	 * Returns false as soon as any set is still first-time or is flagged as a different number of
	 * sets; an empty list gives true.
	 */
	public boolean allSet(){
		boolean rv = true;
		for(Set s: mItems){
			if( (s.isFirstTime()) || (s.isDifferentNumberofSets())) rv = false;
		}
		return rv;
	}
	
	/**
	 * Changes only the flags, so callers must call notifyChange for the rows to redraw.
	 */
	public void setAllOkTo(boolean ok){
		for(Set s: mItems){
			s.setOk(ok);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = (View) vi.inflate(R.layout.set_list_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.setTextLayout = (LinearLayout) convertView.findViewById(R.id.setTextLayout);
			viewHolder.setNumberTextView = (TextView) convertView.findViewById(R.id.setNumberTextView);
			viewHolder.repsTextView = (TextView) convertView.findViewById(R.id.repsTextView);
			viewHolder.checkmarkImageView = (ImageView) convertView.findViewById(R.id.checkmarkImageView);
			convertView.setTag(viewHolder);
			viewHolder.repsTextView.setTag(mItems.get(position));
		}
		else {
			//fill data
			((ViewHolder) convertView.getTag()).repsTextView.setTag(mItems.get(position));
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Object item = getItem(position);
		// Shown numbers are one-based, so position 0 reads as set 1.
		holder.setNumberTextView.setText(mContext.getString(R.string.set_)+(position+1) + ": " );
		// Both branches set the strike flag and the checkmark explicitly, so a recycled row never
		// keeps the look of the set it showed before.
		if(((Set) item).getOk()){
			holder.repsTextView.setPaintFlags(holder.repsTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.setNumberTextView.setPaintFlags(holder.repsTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.checkmarkImageView.setVisibility(View.VISIBLE);
		} else {
			holder.repsTextView.setPaintFlags(holder.repsTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			holder.setNumberTextView.setPaintFlags(holder.repsTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			holder.checkmarkImageView.setVisibility(View.INVISIBLE);
		}
		// The first-time text wins over the different-sets text. Only when neither holds is the
		// count shown, using the singular text for exactly one rep.
		if (((Set) item).isFirstTime()){
			holder.repsTextView.setText(R.string.long_press_here);
		} else if (((Set) item).isDifferentNumberofSets()){
			holder.repsTextView.setText(R.string.do_as_many_as_you_can_);
		} else {
			if (((Set) item).getReps()==1){
				holder.repsTextView.setText(((Set) item).getReps()+mContext.getString(R.string._rep));
			} else {
				holder.repsTextView.setText(((Set) item).getReps()+mContext.getString(R.string._reps));
			}
		}			
		// Rows in a cycle drop the number label and center the text, and for a first-time set the
		// text chosen above is replaced.
		if (((Set) item).isInCycle()){
			holder.setNumberTextView.setVisibility(View.GONE);
			holder.setTextLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
			holder.setTextLayout.setPadding(0, 10, 0, 10);
			if (((Set) item).isFirstTime()){
				holder.repsTextView.setText(R.string.then_long_press_here);
			} 
		}

		return convertView;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

}
