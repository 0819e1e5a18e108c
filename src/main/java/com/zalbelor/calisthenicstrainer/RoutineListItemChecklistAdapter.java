/*
 * Backs a checklist-style list of routine items, drawing each row as a name plus one of three
 * icons and a background that reflect whether the item is selected. Selection is stored on the
 * items themselves through setSelected, so checkAll, uncheckAll and getChecked all act on the
 * shared item objects. Every mutator calls notifyDataSetChanged afterwards so the attached list
 * redraws. getView recycles rows through a ViewHolder kept in each row's tag.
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
import java.util.Iterator;
import java.util.List;

public class RoutineListItemChecklistAdapter extends BaseAdapter {

	private static final String TAG = "RoutineListItemChecklistAdapter";
	
	private final List<RoutineListItem> mItems = new ArrayList<RoutineListItem>();
	Context mContext;
	
	/**
	 * Selection display style: 1 and 3 mark selected rows with an X,
	 * 2 marks them with a check. Any other value shows no marks.
	 */
	int mType;	
	
	/**
	 * Leaves mType at 0, so no selection branch in getView runs and the icons and background stay
	 * as the layout inflates them.
	 */
	public RoutineListItemChecklistAdapter(Context context)
	{
		mContext = context;
		
	}
	
	public RoutineListItemChecklistAdapter(Context context,int type)
	{
		mContext = context;
		mType = type;
	}
	
	/**
	 * Returns the backing list itself, so edits made through it reach the adapter but are not
	 * shown until notifyDataSetChanged is called.
	 */
	public List<RoutineListItem> getArrayList(){
		return mItems;
	}
	
	public void add(RoutineListItem item)
	{
		mItems.add(item);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int pos) {
		return mItems.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an item's id changes when an earlier item is removed.
		return position;
	}
	
	
	/**
	 * pos must be a valid index; ArrayList throws IndexOutOfBoundsException otherwise.
	 */
	public void remove(int pos)
	{
		mItems.remove(pos);
		notifyDataSetChanged();
	}
	
	public void uncheckAll()
	{
		Iterator<RoutineListItem> irli = mItems.iterator();

		while (irli.hasNext())
		{
			irli.next().setSelected(false);
		}
		
		notifyDataSetChanged();
	}
	
	public void checkAll()
	{
		Iterator<RoutineListItem> irli = mItems.iterator();
		
		while (irli.hasNext())
		{
			irli.next().setSelected(true);
		}
		notifyDataSetChanged();

	}
	
	public void clear()
	{
		mItems.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Builds a new list of the selected items in adapter order, empty when none are selected; the
	 * items in it are the same objects the adapter holds.
	 */
	public ArrayList<RoutineListItem> getChecked()
	{
		ArrayList<RoutineListItem> newList = new ArrayList<RoutineListItem>();
		
		Iterator<RoutineListItem> irli = mItems.iterator();
		
		while(irli.hasNext())
		{
			RoutineListItem iter = irli.next();
			if (iter.isSelected()){newList.add(iter);}
		}
		
		return newList;
	}
	

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            final LayoutInflater layoutInflater
              = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            // Inflating with a null parent means the root layout params from the row XML are not
            // applied.
            convertView = layoutInflater.inflate(R.layout.delete_list_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.checklistItemName = (TextView) convertView.findViewById(R.id.checklistItemName);
            viewHolder.checklistUnchecked = (ImageView) convertView.findViewById(R.id.checklistUnchecked);
            viewHolder.checklistChecked = (ImageView) convertView.findViewById(R.id.checklistChecked);
            viewHolder.checklistXmarked = (ImageView) convertView.findViewById(R.id.checklistXmarked);
            convertView.setTag(viewHolder);

            // The name view's tag is set to the current item in both branches, so code reading
            // that tag gets the item the row shows now, not the one it was first inflated for.
            viewHolder.checklistItemName.setTag(mItems.get(position));
        }
        else {
            ((ViewHolder) convertView.getTag()).checklistItemName.setTag(mItems.get(position));
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
		final RoutineListItem delete_item = (RoutineListItem) getItem(position);
        // A superset name wins over an exercise name; if both are null the text is left as is, so
        // a recycled row keeps the previous item's name.
        if (delete_item.getSuperset() != null){holder.checklistItemName.setText(delete_item.getSuperset().getName());}
        else if(delete_item.getExercise() != null){holder.checklistItemName.setText(delete_item.getExercise().getName());}

		holder.checklistItemName.setTextColor(Color.parseColor("#e6000000"));

		// Each branch sets all three icons and the background in both states, because a recycled
		// row may still carry the other state's settings. The three types differ only in the
		// selected state: which icon shows and which background colour is used.
		if (mType == 2) {
			if(delete_item.isSelected()){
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
		
		if (mType == 1) {
			if(delete_item.isSelected()){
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

		if (mType == 3) {
			if(delete_item.isSelected()){
				holder.checklistUnchecked.setVisibility(View.GONE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(Color.parseColor("#99333333"));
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
	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
	    public TextView checklistItemName;
	    public ImageView checklistUnchecked;
		public ImageView checklistChecked;
		public ImageView checklistXmarked;
	  }

}
