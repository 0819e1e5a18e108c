/*
 * Supplies the rows for the entries of one routine, where each RoutineListItem holds an exercise
 * or a superset. getView takes the row title from the superset or exercise name and builds a
 * detail string by entry type through the two getSetsandRepsText overloads. It styles the row from
 * the item's done and selected flags and strikes through finished entries. add, remove and clear
 * change the in-memory list and then notify the list view, and allDone scans that same list to
 * report whether every entry is finished.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class RoutineListItemAdapter extends BaseAdapter {

    private static final String TAG = "RoutineListItemAdapter";

    private final List<RoutineListItem> mItems = new ArrayList<RoutineListItem>();
    Context mContext;
    Activity mParentActivity;
    private PopupMenu popupOptionsMenu;

    static class ViewHolder {
        public TextView exerciseView;
        public TextView setsNRepsTextView;
        public ImageView goImageView;
    }

    public RoutineListItemAdapter(Context context, Activity parentActivity) {
        this.mContext = context;
        this.mParentActivity = parentActivity;
    }

    public void add(RoutineListItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();

    }

    public List<RoutineListItem> getArrayList() {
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
        return position;
    }

    /**
     * Returns true for an empty list, because no item can fail the check. The loop keeps scanning
     * after the first unfinished item, but the result does not change.
     */
    public boolean allDone() {
        boolean done = true;
        for (RoutineListItem item : mItems) {
            if (!item.isDone()) {
                done = false;
            }
        }
        return done;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        ViewHolder viewHolder;
        final View rowView;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.routine_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.exerciseView = (TextView) rowView.findViewById(R.id.exerciseTextView);
            viewHolder.setsNRepsTextView = (TextView) rowView.findViewById(R.id.setsNRepsTextView);
            viewHolder.goImageView = (ImageView) rowView.findViewById(R.id.goImageView);

            rowView.setTag(viewHolder);
            viewHolder.exerciseView.setTag(mItems.get(position));

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled row gets the current item as its tag as well, so the tag never refers to
            // the row's previous item.
            viewHolder.exerciseView.setTag(mItems.get(position));
            rowView = convertView;
        }

        viewHolder = (ViewHolder) rowView.getTag();

        RoutineListItem routineListItem = (RoutineListItem) getItem(position);
        // The image is made visible on each call because IN_CYCLE, HIIT_ITEM and unknown types
        // hide it, and a recycled row keeps that state.
        viewHolder.goImageView.setVisibility(View.VISIBLE);

        // A superset takes priority over a single exercise for the title. If neither is set, the
        // title keeps whatever text the row had before.
        if(routineListItem.getSuperset()!=null){
            viewHolder.exerciseView.setText(routineListItem.getSuperset().getName());
        } else {
            if (routineListItem.getExercise() != null) {
                viewHolder.exerciseView.setText(routineListItem.getExercise().getName());
            }
        }

        // Superset entries ignore the type code. They show the combined text, with a check when
        // done and an arrow otherwise.
        if(routineListItem.getSuperset() != null){
            viewHolder.setsNRepsTextView.setText(getSetsandRepsText(routineListItem));

            if(routineListItem.isDone()){
                viewHolder.goImageView.setImageResource(R.drawable.ok_circle_669900_48);
            } else {
                viewHolder.goImageView.setImageResource(R.drawable.arrow_right_7_669900_48);
            }

        } else {

            // The five set-based types share the same body: detail text from getSetsandRepsText,
            // and a check or arrow image chosen by done.
            switch (routineListItem.getType()) {

                case RoutineListItem.STRAIGHT_SETS:
                    viewHolder.setsNRepsTextView.setText(getSetsandRepsText(routineListItem));

                    if(routineListItem.isDone()){
                        viewHolder.goImageView.setImageResource(R.drawable.ok_circle_669900_48);
                    } else {
                        viewHolder.goImageView.setImageResource(R.drawable.arrow_right_7_669900_48);
                    }

                    break;
                case RoutineListItem.FOR_TIME:
                    viewHolder.setsNRepsTextView.setText(getSetsandRepsText(routineListItem));

                    if(routineListItem.isDone()){
                        viewHolder.goImageView.setImageResource(R.drawable.ok_circle_669900_48);
                    } else {
                        viewHolder.goImageView.setImageResource(R.drawable.arrow_right_7_669900_48);
                    }

                    break;
                case RoutineListItem.TRIANGLE:

                    viewHolder.setsNRepsTextView.setText(getSetsandRepsText(routineListItem));

                    if(routineListItem.isDone()){
                        viewHolder.goImageView.setImageResource(R.drawable.ok_circle_669900_48);
                    } else {
                        viewHolder.goImageView.setImageResource(R.drawable.arrow_right_7_669900_48);
                    }

                    break;
                case RoutineListItem.W:
                    viewHolder.setsNRepsTextView.setText(getSetsandRepsText(routineListItem));

                    if(routineListItem.isDone()){
                        viewHolder.goImageView.setImageResource(R.drawable.ok_circle_669900_48);
                    } else {
                        viewHolder.goImageView.setImageResource(R.drawable.arrow_right_7_669900_48);
                    }

                    break;
                case RoutineListItem.MAX:
                    viewHolder.setsNRepsTextView.setText(getSetsandRepsText(routineListItem));

                    if(routineListItem.isDone()){
                        viewHolder.goImageView.setImageResource(R.drawable.ok_circle_669900_48);
                    } else {
                        viewHolder.goImageView.setImageResource(R.drawable.arrow_right_7_669900_48);
                    }

                    break;
                // Cycle entries show no image and need a non-null exercise, since ex is
                // dereferenced without a check.
                case RoutineListItem.IN_CYCLE:
                    viewHolder.goImageView.setVisibility(View.GONE);
                    Exercise ex = routineListItem.getExercise();

                    if (ex.isForTime()) {
                        // The goal time is split into minutes and seconds, so 90,000 gives 01:30.
                        // Values of 100 minutes or more widen the minutes field.
                        viewHolder.setsNRepsTextView.setText(String.format("%02d:%02d" , (ex.getGoalTime()/60000),
                                ((ex.getGoalTime()%60000/1000))));

                        // In this branch, selected dims the text as well as done, while the HIIT
                        // branch looks only at done.
                        if(routineListItem.isDone() || routineListItem.isSelected()){
                            viewHolder.setsNRepsTextView.setTextColor(Color.parseColor("#4d333333"));
                        } else {
                            viewHolder.setsNRepsTextView.setTextColor(Color.parseColor("#005b7a"));
                        }

                    } else {
                        if (routineListItem.isOnemorerepOn()) {
                            // With the one-more-rep method and no cycle history yet, the detail
                            // reads as max reps. Once history exists, it shows the method label.
                            if (ex.getCycleHistory().isEmpty()) {
                                viewHolder.setsNRepsTextView.setText(mContext.getString(R.string.max_mins) + mContext.getString(R.string._reps));
                            } else {
                                viewHolder.setsNRepsTextView.setText(mContext.getString(R.string.one_more_rep_method_on));
                            }
                        } else {
                            // Only exactly 1 takes the singular. Every other count, 0 included,
                            // takes the plural.
                            if (routineListItem.getRepsPerCycle() == 1) {
                                viewHolder.setsNRepsTextView.setText(routineListItem.getRepsPerCycle() + " rep");
                            } else {
                                viewHolder.setsNRepsTextView.setText(routineListItem.getRepsPerCycle() + " reps");
                            }
                        }

                        if(routineListItem.isDone() || routineListItem.isSelected()){
                            viewHolder.setsNRepsTextView.setTextColor(Color.parseColor("#4d333333"));
                        } else {
                            viewHolder.setsNRepsTextView.setTextColor(Color.parseColor("#005b7a"));
                        }
                    }
                    break;

                case RoutineListItem.HIIT_ITEM:
                    viewHolder.goImageView.setVisibility(View.GONE);
                    // The interval length is formatted the same way, so the default 20000 becomes
                    // 00:20.
                    viewHolder.setsNRepsTextView.setText(String.format("%02d:%02d" , (routineListItem.getHiitTime()/60000),
                            ((routineListItem.getHiitTime()%60000/1000))));

                    if(routineListItem.isDone()){
                        viewHolder.setsNRepsTextView.setTextColor(Color.parseColor("#4d333333"));
                    } else {
                        viewHolder.setsNRepsTextView.setTextColor(Color.parseColor("#005b7a"));
                    }
                    break;
                default:
                    viewHolder.goImageView.setVisibility(View.GONE);
            }
        }

        if(routineListItem.isSelected()){
            viewHolder.exerciseView.setTextColor(Color.parseColor("#4d333333"));
        } else {
            viewHolder.exerciseView.setTextColor(mContext.getResources().getColor(R.color.list_item_text));
        }

        // Strike-through is switched on with OR and off with AND-NOT on the paint flags, which
        // keeps the other flags intact. Recycled rows keep their flags, so the clearing branch is
        // needed for unfinished items.
        if(routineListItem.isDone()){
            viewHolder.exerciseView.setPaintFlags(viewHolder.exerciseView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            viewHolder.exerciseView.setTextColor(Color.parseColor("#4d333333"));
            viewHolder.setsNRepsTextView.setPaintFlags(viewHolder.exerciseView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.setsNRepsTextView.setTextColor(Color.parseColor("#4d333333"));

        } else {
            viewHolder.exerciseView.setPaintFlags(viewHolder.exerciseView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.exerciseView.setTextColor(mContext.getResources().getColor(R.color.list_item_text));
            viewHolder.setsNRepsTextView.setPaintFlags(viewHolder.exerciseView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.setsNRepsTextView.setTextColor(mContext.getResources().getColor(R.color.exercise_mode_color));
        }
        return rowView;
    }

    /**
     * For a superset, the first exercise's text always leads. Then " | " and the text of each
     * member whose text differs from the first are appended, compared ignoring case. Members are
     * compared only with the first, so texts A, A, B, B give "A | B | B". The superset needs at
     * least one exercise, or get(0) throws.
     */
    private String getSetsandRepsText(RoutineListItem routineListItem) {
        if (routineListItem.getSuperset() != null) {

            String lastString = getSetsandRepsText((routineListItem.getSuperset().getExercises().get(0)));
            String returnText = "";
            returnText = returnText + lastString;

            for (Exercise e : routineListItem.getSuperset().getExercises()) {
                if (!getSetsandRepsText(e).equalsIgnoreCase(lastString)) {
                    returnText = returnText + " | " + getSetsandRepsText(e);
                }
            }
            return returnText;
        }
        Exercise exercise = routineListItem.getExercise();
        // FOR_TIME and STRAIGHT_SETS defer to the exercise overload. TRIANGLE and W put T or W
        // before the exercise's programmed value, and MAX shows a fixed string. Any other code
        // gets an empty string.
        switch (routineListItem.getType()) {
            case RoutineListItem.FOR_TIME: {

                return getSetsandRepsText(exercise);
            }
            case RoutineListItem.STRAIGHT_SETS: {
                return getSetsandRepsText(exercise);
            }
            case RoutineListItem.TRIANGLE:

                return "T" + exercise.getProgrammedTriangle();

            case RoutineListItem.W:
                return "W" + exercise.getProgrammedW();
            case RoutineListItem.MAX:
                return mContext.getString(R.string.one_all_out_set);
            default:
                return "";
        }
    }

    /**
     * The checks run in a fixed order and each returns early: timed goal first, then the
     * one-more-rep method, then the programmed sets. The configure prompt is returned last, when
     * none of these apply.
     */
    private String getSetsandRepsText(Exercise exercise) {

        if (exercise.isForTime()) {
            String sets = "";
            String reps = "";
            // For 3 preferred sets and a goal of 45,000, this gives 3, the sets string, then " x
            // 00:45". With 1 set or fewer, only the time is shown.
            if (exercise.getPreferredNumberOfSets() > 1) {

                int mins = exercise.getPreferredNumberOfSets();
                reps =  String.format("%02d:%02d" , (exercise.getGoalTime()/60000),
                        ((exercise.getGoalTime()%60000/1000)));

                sets = sets + mins + mContext.getString(R.string._sets) + " x " + reps;

                return sets;
            } else {
                reps = String.format("%02d:%02d" , (exercise.getGoalTime()/60000),
                        ((exercise.getGoalTime()%60000/1000)));

                return reps;
            }
        }

        if (exercise.isOnemorerepOn()) {
            // An exercise with no history yet shows its preferred set count times max reps. After
            // that, only the method label is shown.
            if (exercise.getHistory().isEmpty()) {
                String sets = "";
                String reps = "";
                // Counts above 1 take the plural string; 1, 0 or less take the singular.
                if (exercise.getPreferredNumberOfSets() > 1) {
                    sets = sets + exercise.getPreferredNumberOfSets()
                            + mContext.getString(R.string._sets);
                } else {
                    sets = sets + exercise.getPreferredNumberOfSets()
                            + mContext.getString(R.string._set);
                }
                sets = sets + " x ";

                reps = reps + mContext.getString(R.string.max_mins) + mContext.getString(R.string._reps);

                return sets + reps;
            }
            else{
	            return  mContext.getString(R.string.one_more_rep_method_on);
            }
        }

        // Programmed sets are shown only when at least one exists and the total reps are positive.
        // Otherwise the method falls through to the configure prompt.
        if (exercise.getProgrammed().getSets().size() > 0) {
            if (exercise.getProgrammed().totalReps() > 0) {

                // all sets share the rep count of the first one
                int firstReps = exercise.getProgrammed().getSets().get(0).getReps();
                boolean allRepCountsEqual = true;
                for (Set set : exercise.getProgrammed().getSets()) {
                    if (set.getReps() != firstReps) {
                        allRepCountsEqual = false;
                        break;
                    }
                }

                // Equal counts collapse to a summary: 3 sets of 10 give 3, the sets string, " x ",
                // 10 and the reps string. A single set, or a count of 1, switches to the singular
                // strings.
                if (allRepCountsEqual) {
                    String sets = "";
                    String reps = "";
                    if (exercise.getProgrammed().getSets().size() > 1) {
                        sets = sets + exercise.getProgrammed().getSets().size()
                                + mContext.getString(R.string._sets);
                    } else {
                        sets = sets + exercise.getProgrammed().getSets().size()
                                + mContext.getString(R.string._set);
                    }
                    sets = sets + " x ";
                    reps = reps + exercise.getProgrammed().getSets().get(0).getReps();

                    if (exercise.getProgrammed().getSets().get(0).getReps() > 1) {
                        reps = reps + mContext.getString(R.string._reps);
                    } else {
                        reps = reps + mContext.getString(R.string._rep);
                    }

                    return sets + reps;

                } else {
                    // Unequal counts list each set's toString in order, joined by " - ", with a
                    // trailing space after the last, so three sets render as "s1 - s2 - s3 ".
                    String string = "";

                    for (int i = 0; i < exercise.getProgrammed().getSets().size(); i++) {
                        if (i == exercise.getProgrammed().getSets().size() - 1) {
                            string = string
                                    + exercise.getProgrammed().getSets().get(i) + " ";
                        } else {
                            string = string
                                    + exercise.getProgrammed().getSets().get(i) + " - ";
                        }
                    }

                    return string;
                }
            }
        }
        return mContext.getString(R.string.configure_);
    }
}
