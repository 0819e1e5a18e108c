/*
 * Backs a list view of routines in which each row shows the routine name and user name plus,
 * depending on the mode given to the constructor, a check mark or an X for routines whose selected
 * flag is set. The flag lives on each Routine, so checkAll, uncheckAll and getChecked act on the
 * same objects the rows draw from, and each method that changes items or flags calls
 * notifyDataSetChanged so the list redraws.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RoutineCheckListAdapter extends BaseAdapter {
	
	private final List<Routine> mItems = new ArrayList<Routine>();
	Context mContext;	
	/**
	 * getView treats 2 as check-list mode and 1 as delete mode; the one-argument constructor
	 * leaves 0, so neither branch runs and the icons and background stay as the layout or a
	 * recycled row left them.
	 */
	int mType;

	private static final String TAG = "RoutineCheckListAdapter";


	public RoutineCheckListAdapter(Context context) {     
		this.mContext = context;        
	} 

	public RoutineCheckListAdapter(Context context,int type) {     
		this.mContext = context;        
		this.mType = type;        
	} 

	/**
	 * Returns the live backing list; changes made through it do not call notifyDataSetChanged.
	 */
	public List<Routine> getArrayList(){ 
		return mItems;        
	}

	public void add(Routine routine) {        
		mItems.add(routine);      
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

	/**
	 * The row position doubles as the id, so ids shift when an earlier routine is removed.
	 */
	@Override
	public long getItemId(int position) {        
		return position;    
	} 

	public void remove(int index)
	{
		mItems.remove(index);
		notifyDataSetChanged();    
	}
	
	public void uncheckAll() {
		for (Routine r: mItems ) {
			r.setSelected(false);
		}
		notifyDataSetChanged();
	}
	
	public void checkAll() {
		for (Routine r: mItems ) {
			r.setSelected(true);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Builds a new list in adapter order; it is empty when nothing is selected.
	 */
	public ArrayList<Routine> getChecked() {
		ArrayList<Routine> a = new ArrayList<Routine>();
		for (Routine r: mItems ) {
			if(r.isSelected()) {
				a.add(r);
			}
		}
		return a;
	}

	static class ViewHolder {
		public TextView checklistItemName;
		public TextView usernameTextView;
		public ImageView checklistUnchecked;
		public ImageView checklistChecked;
		public ImageView checklistXmarked;
	}

	@Override    
	public View getView(int position, View convertView, ViewGroup parent) {        
		// holder pattern to reuse row views
		if (convertView == null) {            
			LayoutInflater inflater = (LayoutInflater) mContext.
					getSystemService(	Context.LAYOUT_INFLATER_SERVICE);            
			// Inflated with a null parent, so the layout's root layout parameters are not applied
			// from the list.
			convertView = inflater.inflate(R.layout.delete_list_item, null); 
			ViewHolder holder = new ViewHolder();
			holder.checklistItemName = (TextView) convertView.findViewById(R.id.checklistItemName);
			holder.usernameTextView = (TextView) convertView.findViewById(R.id.usernameTextView);
			holder.checklistUnchecked = (ImageView) convertView.findViewById(R.id.checklistUnchecked);
			holder.checklistChecked = (ImageView) convertView.findViewById(R.id.checklistChecked);
			holder.checklistXmarked = (ImageView) convertView.findViewById(R.id.checklistXmarked);
			convertView.setTag(holder);

			//Tag the name view with its routine
			holder.checklistItemName.setTag(mItems.get(position));           
		} else {
			//Get the views from the tag
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row is retagged with the routine now at this position so code reading the
			// tag gets the current routine.
			viewHolder.checklistItemName.setTag(mItems.get(position));    
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		Routine item = (Routine) getItem(position); 

		holder.checklistItemName.setText(item.getName());
		holder.checklistItemName.setTextColor(Color.parseColor("#e6000000"));
		holder.usernameTextView.setText(item.getUserName());
		holder.usernameTextView.setVisibility(View.VISIBLE);
		
		// Each mode sets all three icons and the background on every call, which clears whatever a
		// recycled row showed before.
		if(mType == 2) { //Check List
			if(item.isSelected()){
				holder.checklistUnchecked.setVisibility(View.GONE);
				holder.checklistChecked.setVisibility(View.VISIBLE);
				holder.checklistXmarked.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.parseColor("#00ff00"));
			}
			else {

				holder.checklistUnchecked.setVisibility(View.VISIBLE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}			
		}

		// Same pattern as the check list, but a selected routine shows the X icon on red instead
		// of the check mark on green.
		if(mType == 1) { //Delete Mode 
			if(item.isSelected()){
				holder.checklistUnchecked.setVisibility(View.GONE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(Color.parseColor("#ff0000"));
			}
			else {

				holder.checklistUnchecked.setVisibility(View.VISIBLE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}			
		}
		return convertView;    
	}
}
