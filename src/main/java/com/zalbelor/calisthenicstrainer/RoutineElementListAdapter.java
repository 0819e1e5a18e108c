/*
 * Keeps RoutineListItem entries for a list view; add, remove and clear each call
 * notifyDataSetChanged so the view redraws. getView inflates a new exercise_item row on every call
 * rather than reusing convertView.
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

public class RoutineElementListAdapter extends BaseAdapter {
	private final List<RoutineListItem> mItems = new ArrayList<RoutineListItem>();
	Context mContext;

	Activity mParentActivity;

	public RoutineElementListAdapter(Context context, Activity activity) {     
		this.mContext = context;
		this.mParentActivity = activity;
	} 

	@Override    
	public View getView(int position, View convertView, ViewGroup parent) {        
		// The item is read but not used in the shown row setup, so each row is the bare layout.
		RoutineListItem r = (RoutineListItem) getItem(position);
		LayoutInflater inflater = (LayoutInflater) mContext.
				getSystemService(	Context.LAYOUT_INFLATER_SERVICE);            
		convertView = (RelativeLayout) inflater.inflate(R.layout.exercise_item, null); 
		TextView exerciseView = (TextView) convertView.findViewById(R.id.exerciseView);

		return convertView;    
	}

	public void add(RoutineListItem rli) {        
		mItems.add(rli);      
		notifyDataSetChanged();        
	}

	public void remove(int i) {        
		mItems.remove(i);      
		notifyDataSetChanged();        
	}

	public void clear() {        
		mItems.clear();      
		notifyDataSetChanged();        
	}

	/**
	 * Returns the live list; edits made through it skip notifyDataSetChanged.
	 */
	public List<RoutineListItem> getArrayList(){ 
		return mItems;        
	}

	@Override  
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override    
	public int getCount() {        
		return mItems.size();   
	}

	@Override
	public long getItemId(int position) {        
		// Ids are positions, so they change after remove or clear.
		return position;    
	} 
}
