/*
 * Shows a list of Step objects as checkable rows, where the text names the step's project, routine
 * or exercise together with a goal line. The type passed at construction picks how selected rows
 * look: 2 shows a check on green, 1 an X on red, and 3 an X on translucent gray. Any other type
 * leaves the icons and background untouched. add, remove, clear, checkAll and uncheckAll change
 * the list or the selection and then redraw, while getChecked collects the selected steps.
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

public class StepsChecklistAdapter extends BaseAdapter {
	private static final String TAG = "StepsChecklistAdapter";
	private final List<Step> mItems = new ArrayList<Step>();
	Context mContext;
	/**
	 * Row style code; it stays 0 unless the two-argument constructor is used.
	 */
	int mType = 0;
	
	public StepsChecklistAdapter(Context context){
		this.mContext = context;
	}
	
	public StepsChecklistAdapter(Context context, int type){
		this.mContext = context;
		this.mType = type;
	}
	
	/**
	 * Returns the live list, so direct edits are not redrawn until something calls
	 * notifyDataSetChanged.
	 */
	public List<Step> getArrayList() {
		return mItems;
	}

	public void add(Step object){
		mItems.add(object);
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
	 * Later items shift down by one, and an index outside the list throws.
	 */
	public void remove(int position){
		mItems.remove(position);
		notifyDataSetChanged();
	}
	
	public void uncheckAll(){
		for(Step s:mItems){
			s.setSelected(false);
		}
		notifyDataSetChanged();
	}
	
	public void checkAll(){
		for(Step s:mItems){
			s.setSelected(true);
		}
		notifyDataSetChanged();
	}
	
	public void clear(){
		mItems.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Builds a new list of the selected steps in list order; it is empty when none are selected.
	 */
	public ArrayList<Step> getChecked(){
		ArrayList<Step> checked = new ArrayList<Step>();
		for(Step s:mItems) if (s.isSelected()) checked.add(s);
		return checked;
	}
	
	static class ViewHolder {
		public TextView checklistItemName;
		public ImageView checklistUnchecked;
		public ImageView checklistChecked;
		public ImageView checklistXmarked;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = (View) vi.inflate(R.layout.delete_list_item, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.checklistItemName = (TextView) convertView.findViewById(R.id.checklistItemName);			
			viewHolder.checklistUnchecked = (ImageView) convertView.findViewById(R.id.checklistUnchecked);
			viewHolder.checklistChecked = (ImageView) convertView.findViewById(R.id.checklistChecked);
			viewHolder.checklistXmarked = (ImageView) convertView.findViewById(R.id.checklistXmarked);
			convertView.setTag(viewHolder);
			viewHolder.checklistItemName.setTag(mItems.get(position));
		}
		else {
			//fill data
			((ViewHolder) convertView.getTag()).checklistItemName.setTag(mItems.get(position));
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Object item = getItem(position);
		holder.checklistItemName.setText(getStepInfo((Step)item));
		// The text color is reset on every bind so recycled rows all keep the same color.
		holder.checklistItemName.setTextColor(Color.parseColor("#e6000000"));
		// type 2: completion checklist
		if(mType == 2){
			if(((Step)item).isSelected()){
				holder.checklistUnchecked.setVisibility(View.GONE);
				holder.checklistChecked.setVisibility(View.VISIBLE);
				holder.checklistXmarked.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.parseColor("#00ff00"));
			} else {
				holder.checklistUnchecked.setVisibility(View.VISIBLE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		// type 1: delete checklist
		if(mType == 1){
			if(((Step)item).isSelected()){
				holder.checklistUnchecked.setVisibility(View.GONE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(Color.parseColor("#ff0000"));
			} else {
				holder.checklistUnchecked.setVisibility(View.VISIBLE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		if(mType == 3){
			if(((Step)item).isSelected()){
				holder.checklistUnchecked.setVisibility(View.GONE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(Color.parseColor("#99333333"));
			} else {
				holder.checklistUnchecked.setVisibility(View.VISIBLE);
				holder.checklistChecked.setVisibility(View.GONE);
				holder.checklistXmarked.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		return convertView;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getStepInfo(Step item) {
		String stringToShow = "";
		
		// A project takes precedence over a routine, and a routine over an exercise; a step with
		// none of them gives an empty string. For a project or routine, the step's own name is
		// added on a second line only when it is non-blank after trimming, so a name of "  " shows
		// just the parent name.
		if(item.getProject()!=null){
			Project p = item.getProject();
			if(item.getName()!=null){
				if(item.getName().trim().length()>0){
					stringToShow = p.getName()+"\n"+item.getName();
				} else {
					stringToShow = p.getName();
				}
			} else {
				stringToShow = p.getName();
			}
			
		} else if(item.getRoutine()!=null){
			Routine r = item.getRoutine();
			if(item.getName()!=null){
				if(item.getName().trim().length()>0){
					stringToShow = r.getName()+"\n"+item.getName();
				} else {
					stringToShow = r.getName();
				}
			} else {
				stringToShow = r.getName();
			}
			
		} else if(item.getExercise()!=null){
			Exercise e = item.getExercise();
			
			// Types 2 and 3 build a goal from the exercise's programmed triangle or W value,
			// placed after the letter T or W. Any other type falls through to the sets and reps
			// text.
			switch(item.getRliType()){
			case 2:
				stringToShow = e.getName()+"\n"+mContext.getString(R.string.be_able_to_complete_a_)+"T"+e.getProgrammedTriangle();
				break;
			case 3:
				stringToShow = e.getName()+"\n"+mContext.getString(R.string.be_able_to_complete_a_)+"W"+e.getProgrammedW();
				break;
			default:
				stringToShow = e.getName()+"\n"+getSetsandRepsText(e);
				break;
			}
		}
		return stringToShow;
	}
	
	/**
	 * Builds the goal line for a plain exercise. Timed exercises get a hold time, and exercises
	 * with one more rep on get a max-reps text. All others get a summary of the programmed sets.
	 */
	private String getSetsandRepsText(Exercise exercise){
		String stringToShow = "";
		if (exercise.isForTime()){
			 // The goal time is in milliseconds and is split into minutes and seconds. For
			 // example, 90500 gives 90500 / 60000 = 1 and (90500 % 60000) / 1000 = 30, shown as
			 // "01:30".
			 String goalTime = String.format("%02d:%02d", exercise.getGoalTime() / (60 * 1000),
			 (exercise.getGoalTime() % (60 * 1000)) / 1000 );
			stringToShow = mContext.getString(R.string.be_able_to_hold_for_)+goalTime;
		} else {
			// With one more rep on, the programmed sets are ignored and only the preferred set
			// count matters. A count above one gives the multi-set max text; otherwise the single
			// all-out set text is used.
			if (exercise.isOnemorerepOn()){
				int numberOfSets = exercise.getPreferredNumberOfSets();
				if(numberOfSets>1){
					stringToShow = mContext.getString(R.string.do_)+numberOfSets+mContext.getString(R.string._sets)+mContext.getString(R.string.of)+mContext.getString(R.string.max_mins)+mContext.getString(R.string._reps);
				} else {
					stringToShow = mContext.getString(R.string.do_one_all_out_set);					
				}
			} else {
				// A summary needs at least one set and a nonzero total; otherwise the configure
				// prompt is shown.
				if(exercise.getProgrammed().getSets().size()>0&&exercise.getProgrammed().totalReps()>0){
					int firstSetReps = exercise.getProgrammed().getSets().get(0).getReps();
					boolean allSetsAreEqual = true;
					for(Set set: exercise.getProgrammed().getSets()){
						if(set.getReps() != firstSetReps) allSetsAreEqual = false;
					}
					// Equal sets collapse to one count, and the plural texts are used only for
					// counts above one. Three sets of 8 give the do text, 3, the sets text, the of
					// text, 8 and the reps text. A single set of 1 uses the at-least text, and a
					// single set of 5 adds the in-a-row text.
					if(allSetsAreEqual){
						int numberOfSets = exercise.getProgrammed().getSets().size();
						String setsString;
						String repsString;
						if(numberOfSets>1){
							setsString = mContext.getString(R.string._sets);
						} else {
							setsString = mContext.getString(R.string._set);
						}
						if(firstSetReps>1){
							repsString = mContext.getString(R.string._reps);
						} else {
							repsString = mContext.getString(R.string._rep);
						}
						if(numberOfSets>1){
							stringToShow = mContext.getString(R.string.be_able_to_do_) + numberOfSets + setsString+mContext.getString(R.string.of) + firstSetReps + repsString;
						} else {
							if(firstSetReps==1){
								stringToShow = mContext.getString(R.string.be_able_to_do_at_least_) + firstSetReps + repsString;
							} else {
								stringToShow = mContext.getString(R.string.be_able_to_do_) + firstSetReps + repsString + mContext.getString(R.string._in_a_row);
							}
						}
					} else {
						// Unequal sets are listed in order, each in its string form, joined by " -
						// " with a trailing space after the last one. Three sets a, b and c give
						// "a - b - c ".
						String values = "";
						for(int i = 0; i<exercise.getProgrammed().getSets().size(); i++){
							if(i==exercise.getProgrammed().getSets().size()-1){
								values += String.valueOf(exercise.getProgrammed().getSets().get(i))+" ";
							} else {
								values += String.valueOf(exercise.getProgrammed().getSets().get(i))+" - ";
							}
						}
						stringToShow = mContext.getString(R.string.be_able_to_do_)+values;
					}
				} else {
					stringToShow = mContext.getString(R.string.configure_)+"";
				}
			}
		}
		return stringToShow;
	}


}
