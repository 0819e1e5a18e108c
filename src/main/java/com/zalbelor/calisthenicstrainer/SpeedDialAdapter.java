/*
 * Lists SpeedDialObject entries, each wrapping an exercise, routine or project, as rows with a
 * name, an optional thumbnail and a "type | level | focus" info line. add and clear change the
 * list and redraw at once. getView fills a cached ViewHolder and loads routine and project
 * thumbnails through Picasso, either from an app-private file or from a drawable resource. It also
 * maps the numeric level and focus codes to text.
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

public class SpeedDialAdapter extends BaseAdapter {
	/**
	 * Backing list; within this class it changes only through add and clear, and each of those
	 * triggers a redraw.
	 */
	ArrayList<SpeedDialObject> mItems = new ArrayList<SpeedDialObject>();
	Context mContext;
	
	public SpeedDialAdapter(Context context){
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public SpeedDialObject getItem(int position) {
		return mItems.get(position);
	}
	
	public void add(SpeedDialObject item){
		mItems.add(item);
		notifyDataSetChanged();
	}
	
	public void clear(){
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		TextView nameTextView;
		ImageView thumbnailImageView;
		TextView infoTextView;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated once and its views are cached in a ViewHolder kept in the row tag.
		// Recycled rows skip inflation, and in either case the name view is tagged with the item
		// at this position.
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = (View) vi.inflate(R.layout.speed_dial_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			viewHolder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
			viewHolder.infoTextView = (TextView) convertView.findViewById(R.id.infoTextView);
			convertView.setTag(viewHolder);
			viewHolder.nameTextView.setTag(mItems.get(position));
		}
		else {
			//fill data
			((ViewHolder) convertView.getTag()).nameTextView.setTag(mItems.get(position));
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// The thumbnail is hidden first so a recycled row never shows the image of the item it
		// held before; only a routine or project with an image turns it back on.
		holder.thumbnailImageView.setVisibility(View.GONE);
		
		SpeedDialObject item = mItems.get(position);
		// These defaults stay when nothing is wrapped, so a row with no exercise, routine or
		// project gets the info line " |  | ".
		String typeString = "";
		int level = 0;
		int focus = 0;
		String focusString = "";
		String levelString = ""; 
		
		
		// The fields are checked in the order exercise, routine, project, and each one overwrites
		// the name and codes. If more than one is set, the project wins, then the routine.
		if(item.getExercise()!=null){
			holder.nameTextView.setText(item.getExercise().getName());
			holder.thumbnailImageView.setVisibility(View.GONE);
			typeString = mContext.getString(R.string.exercise_caps);
			level = item.getExercise().getLevel();
			focus = item.getExercise().getFocus();
		}
		
		if (item.getRoutine()!=null){
			holder.nameTextView.setText(item.getRoutine().getName());
			typeString = mContext.getString(R.string.routine_caps);
			level = item.getRoutine().getLevel();
			focus = item.getRoutine().getFocus();
			// An image file name, resolved against the app's files directory, takes precedence
			// over a drawable resource id, and an id of 0 means there is none.
			if (item.getRoutine().getImageFileName()!=null){
				holder.thumbnailImageView.setVisibility(View.VISIBLE);
				File imageFile = new File(mContext.getFilesDir().getAbsolutePath(), item.getRoutine().getImageFileName());
				
				// If Picasso rejects the request with IllegalArgumentException, the thumbnail is
				// hidden instead of being left empty.
				try{
					Picasso.with(mContext)
					.load(imageFile)
					.into(holder.thumbnailImageView);
				} catch (IllegalArgumentException e){
					holder.thumbnailImageView.setVisibility(View.GONE);
				}
			} else if (item.getRoutine().getDrawableResId()!=0){
				holder.thumbnailImageView.setVisibility(View.VISIBLE);
				try{
					Picasso.with(mContext)
					.load(item.getRoutine().getDrawableResId())
					.into(holder.thumbnailImageView);
				} catch (IllegalArgumentException e){
					holder.thumbnailImageView.setVisibility(View.GONE);
				}
			} else {
				holder.thumbnailImageView.setVisibility(View.GONE);
			}
		}
		if (item.getProject()!=null){
			holder.nameTextView.setText(item.getProject().getName());
			typeString = mContext.getString(R.string.project_caps);
			level = item.getProject().getLevel();
			focus = item.getProject().getFocus();
			if (item.getProject().getImageFileName()!=null){
				holder.thumbnailImageView.setVisibility(View.VISIBLE);
				File imageFile = new File(mContext.getFilesDir().getAbsolutePath(), item.getProject().getImageFileName());
				
				try{
					Picasso.with(mContext)
					.load(imageFile)
					.into(holder.thumbnailImageView);
				} catch (IllegalArgumentException e){
					holder.thumbnailImageView.setVisibility(View.GONE);
				}
			} else if (item.getProject().getDrawableResId()!=0){
				holder.thumbnailImageView.setVisibility(View.VISIBLE);
				try{
					Picasso.with(mContext)
					.load(item.getProject().getDrawableResId())
					.into(holder.thumbnailImageView);
				} catch (IllegalArgumentException e){
					holder.thumbnailImageView.setVisibility(View.GONE);
				}
			} else {
				holder.thumbnailImageView.setVisibility(View.GONE);
			}
		}
		
		// Codes 1 to 3 map to the beginner, intermediate and advanced texts. Any other value,
		// including the default 0, leaves the level text empty.
		switch (level) {
		case 3:
			levelString = mContext.getString(R.string.advanced_caps);
			break;
		case 1:
			levelString = mContext.getString(R.string.beginner_caps);
			break;
		case 2:
			levelString = mContext.getString(R.string.intermediate_caps);
			break;
		}
		

		// Codes 1 to 4 map to the full body, upper body, lower body and core texts, and any other
		// value leaves the focus text empty.
		switch (focus) {
		case 2:
			focusString = mContext.getString(R.string.upper_body_caps);
			break;
		case 3:
			focusString = mContext.getString(R.string.lower_body_caps);
			break;
		case 1:
			focusString = mContext.getString(R.string.full_body_caps);
			break;
		case 4:
			focusString = mContext.getString(R.string.core_caps);
			break;
		}
		
		// For example, a routine with level 2 and focus 4 shows the routine label, the
		// intermediate text and the core text joined by " | ".
		holder.infoTextView.setText(typeString + " | " + levelString + " | " + focusString);
		
		return convertView;
	}

}
