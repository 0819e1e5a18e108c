/*
 * Backs a list view of a project's steps. It keeps its own ordered list of Step objects, and each
 * mutator notifies the view so rows are redrawn. getView fills one row per step. It labels the row
 * from the step's linked project, routine or exercise, numbered with the parent project's step
 * prefix when that prefix is non-blank. It also derives a progress value that drives the bar and
 * the completion banner. For exercise steps the requirement text comes from getStepRequirements,
 * which hands plain set, rep and timed goals to getSetsandRepsText.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StepsListAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Parent project whose step prefix numbers each row and whose trackable flag can force every
     * row's progress to zero.
     */
    Project mProject;
    /**
     * Backing list in display order; positions here are the row indices used by getView, getItemId
     * and remove.
     */
    private final List<Step> mItems = new ArrayList<Step>();

    public StepsListAdapter(Context context, Project project) {
        mContext = context;
        mProject = project;
    }

    public void add(Step object) {
        mItems.add(object);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        mItems.remove(index);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it skip
     * notifyDataSetChanged and the caller must trigger a refresh.
     */
    public List<Step> getArrayList() {
        return mItems;
    }

    public Object getItem(int i) {
        return mItems.get(i);
    }

    /**
     * Ids are just positions, so an item's id changes when an earlier item is removed.
     */
    public long getItemId(int i) {
        return (long)i;
    }


    public int getCount() {
        return mItems.size();
    }

    /**
     * Reuses a recycled row when one is passed in; the ViewHolder stored as the row's tag saves
     * repeated findViewById calls on each bind.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;

        if(v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.step_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.projectNameTextView = v.findViewById(R.id.projectNameTextView);
            viewHolder.setsNRepsTextView = v.findViewById(R.id.setsNRepsTextView);
            viewHolder.progressBar = v.findViewById(R.id.progressBar);
            viewHolder.okBanner = v.findViewById(R.id.okBanner);
            viewHolder.upperLinkView = v.findViewById(R.id.upperLinkView);
            viewHolder.lowerLinkView = v.findViewById(R.id.lowerLinkView);
            v.setTag(viewHolder);
            viewHolder.projectNameTextView.setTag(mItems.get(i));
        } else {
            ViewHolder viewHolder =(ViewHolder) v.getTag();
            // The name view's tag is set to the current step in both branches, since a recycled
            // row may still carry the step it showed before.
            viewHolder.projectNameTextView.setTag(mItems.get(i));
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        // Stays 0 when the step links nothing, and for exercise steps whose selected history is
        // empty.
        int progress = 0;
        Step step = (Step) getItem(i);

        // Only one link is used per step, checked in the order project, routine, exercise.
        if (step.getProject() != null) {
            Project project = step.getProject();
            progress = project.getProgress();
            // A non-blank prefix gives a numbered label: prefix "Step" at index 2 yields "Step 3:
            // " plus the name; a null or blank prefix shows only the name.
            if (mProject.getStepPrefix() != null) {
                if (mProject.getStepPrefix().trim().length() > 0) {
                    holder.projectNameTextView.setText(mProject.getStepPrefix() + ' ' + (i+1) + ": " + project.getName());
                } else {
                    holder.projectNameTextView.setText(project.getName());
                }
            } else
                holder.projectNameTextView.setText(project.getName());

            // For project and routine steps the second line shows only the step's own name and is
            // hidden when that name is null or blank.
            if (step.getName() != null)
                if (step.getName().trim().length() > 0) {
                    holder.setsNRepsTextView.setText(step.getName());
                    holder.setsNRepsTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.setsNRepsTextView.setVisibility(View.GONE);
                }
            else
                holder.setsNRepsTextView.setVisibility(View.GONE);
        } else if (step.getRoutine() != null) {
            Routine routine = step.getRoutine();
            progress = routine.getProgress();

            if (mProject.getStepPrefix() != null) {
                if (mProject.getStepPrefix().trim().length() > 0) {
                    holder.projectNameTextView.setText(mProject.getStepPrefix() + ' ' + (i+1) + ": " + routine.getName());
                } else {
                    holder.projectNameTextView.setText(routine.getName());
                }
            } else
                holder.projectNameTextView.setText(routine.getName());

            if (step.getName() != null)
                if (step.getName().trim().length() > 0) {
                    holder.setsNRepsTextView.setText(step.getName());
                    holder.setsNRepsTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.setsNRepsTextView.setVisibility(View.GONE);
                }
            else
                holder.setsNRepsTextView.setVisibility(View.GONE);
        } else if (step.getExercise() != null) {
            Exercise exercise = step.getExercise();


            if (mProject.getStepPrefix() != null) {
                if (mProject.getStepPrefix().trim().length() > 0) {
                    holder.projectNameTextView.setText(mProject.getStepPrefix() + ' ' + (i+1) + ": " + exercise.getName());
                } else {
                    holder.projectNameTextView.setText(exercise.getName());
                }
            } else
                holder.projectNameTextView.setText(exercise.getName());

            // Exercise steps always show the second line, putting the step name before the
            // requirement text when the name is non-blank.
            if (step.getName() != null)
                if (step.getName().trim().length() > 0) {
                    holder.setsNRepsTextView.setText(step.getName() + ": " + getStepRequirements(step));
                } else {
                    holder.setsNRepsTextView.setText(getStepRequirements(step));
                }
            else
                holder.setsNRepsTextView.setText(getStepRequirements(step));

            holder.setsNRepsTextView.setVisibility(View.VISIBLE);

            // 1: workout history, 2: triangle history, 3: W history, anything else: time history
            switch (step.getRliType()) {
                case 1:
                    if (!exercise.getHistory().isEmpty()) {
                        // Sorting reorders the exercise's own history list in place; the entry
                        // read is whichever comes first under the comparator.
                        Collections.sort(exercise.getHistory(), Workout.WorkoutDateComparator);
                        progress = exercise.getHistory().get(0).getProgress();
                    }
                    break;
                // A Java switch matches cases regardless of label order, so only values other than
                // 1, 2 and 3 reach this branch even though it is written before cases 2 and 3.
                default:
                    if (!exercise.getTimeHistory().isEmpty()) {
                        Collections.sort(exercise.getTimeHistory(), PRHistoryItem.PRHistoryItemDateComparator);
                        // Percentage of the goal time reached by the first record, truncated: a
                        // record of 45000 against a goal of 60000 gives 75. A goal time of 0 makes
                        // the double division infinite or NaN, which the int cast turns into
                        // Integer.MAX_VALUE or 0.
                        progress = (int) ((double) (exercise.getTimeHistory().get(0).getRecord()) / (double) (exercise.getGoalTime()) * 100.0);
                    }
                    break;
                case 2:
                    if (!exercise.getTriangleHistory().isEmpty()) {
                        Collections.sort(exercise.getTriangleHistory(), PRHistoryItem.PRHistoryItemDateComparator);
                        progress = exercise.getTriangleHistory().get(0).getProgress();
                    }
                    break;
                case 3:
                    if (!exercise.getwHistory().isEmpty()) {
                        Collections.sort(exercise.getwHistory(), PRHistoryItem.PRHistoryItemDateComparator);
                        progress = exercise.getwHistory().get(0).getProgress();
                    }
                    break;
            }
        }

        // A non-trackable parent project suppresses progress for every row, which also keeps the
        // OK banner hidden.
        if (!mProject.isTrackable()) progress = 0;

        holder.progressBar.setProgress(progress);
        holder.progressBar.setMax(100);

        // Connector views link adjacent rows: the last row hides its lower link and the first row
        // hides its upper link, so a one-item list hides both.
        if(i == getCount() - 1) {
            holder.lowerLinkView.setVisibility(View.INVISIBLE);
        } else {
            holder.lowerLinkView.setVisibility(View.VISIBLE);
        }

        if(i == 0) {
            holder.upperLinkView.setVisibility(View.INVISIBLE);
        } else {
            holder.upperLinkView.setVisibility(View.VISIBLE);
        }

        // Values above 100, such as a record beyond the goal time, also count as complete.
        if (progress >= 100) {
            holder.okBanner.setVisibility(View.VISIBLE);
        } else {
            holder.okBanner.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * Project and routine steps get a "Complete" text naming the target; exercise steps are
     * described according to their RLI type.
     */
    private String getStepRequirements(Step step) {
        String requirements = "";

        if (step.getProject() != null) {
            Project project = step.getProject();

            requirements = "Complete " + project.getName();
        } else if (step.getRoutine() != null) {
            Routine routine = step.getRoutine();

            requirements = "Complete "+ routine.getName();
        } else if (step.getExercise() != null) {
            Exercise exercise = step.getExercise();

            switch (step.getRliType()) {
                // Type 1 has no case here, so it and any unknown type use the sets-and-reps or
                // timed-hold text.
                default:
                    requirements = getSetsandRepsText(exercise);
                    break;
                case 2:
                    // Triangle and W goals show the letter followed by the exercise's programmed
                    // value, wrapped in localized phrases.
                    requirements = mContext.getString(R.string.be_able_to_complete_a_) +
                            "T" + exercise.getProgrammedTriangle() +
                            mContext.getString(R.string._with_good_form);
                    break;
                case 3:
                    requirements = mContext.getString(R.string.be_able_to_complete_a_) +
                            "W" + exercise.getProgrammedW() +
                            mContext.getString(R.string._with_good_form);
                    break;
            }
        }

        return requirements;
    }

    private String getSetsandRepsText(Exercise exercise) {
        String requirementsString = "";

        if (exercise.isForTime()) {
            // Goal time is in milliseconds, shown as mm:ss: 90500 gives 90500 / 60000 = 1 minute
            // and (90500 % 60000) / 1000 = 30 seconds, so "01:30".
            requirementsString = String.format("%02d:%02d", exercise.getGoalTime() / 60000, (exercise.getGoalTime() % 60000) / 1000);
            requirementsString = mContext.getString(R.string.be_able_to_hold_for_) + requirementsString;
        } else {
            // With the one-more-rep option the goal is max-effort sets rather than fixed reps; the
            // set count only picks between the multi-set phrase and the single all-out set.
            if (exercise.isOnemorerepOn()) {
                if (exercise.getPreferredNumberOfSets() > 1) {
                    requirementsString = mContext.getString(R.string.do_) +
                            exercise.getPreferredNumberOfSets() +
                            mContext.getString(R.string._sets) +
                            mContext.getString(R.string.of) +
                            mContext.getString(R.string.max_mins) +
                            mContext.getString(R.string._reps);
                } else {
                    requirementsString = mContext.getString(R.string.do_one_all_out_set);
                }
            } else {
                String setsReps = "";
                // Requires at least one programmed set and a nonzero rep total; otherwise the text
                // asks the user to configure the exercise.
                if ((exercise.getProgrammed().getSets().size() > 0) && (exercise.getProgrammed().totalReps() > 0)) {
                    String setTerm;
                    String repterm;

                    int reps = exercise.getProgrammed().getSets().get(0).getReps();

                    // Compares every set's reps to the first set's reps to decide whether the
                    // compact "sets of reps" wording applies.
                    boolean allSetsSame = true;
                    for (Set set : exercise.getProgrammed().getSets()) {
                        if (set.getReps() != reps) allSetsSame = false;
                    }

                    if (allSetsSame) {
                        if (exercise.getProgrammed().getSets().size() > 1) {
                            setTerm = mContext.getString(R.string._sets);
                        } else {
                            setTerm = mContext.getString(R.string._set);
                        }
                        // Singular and plural terms follow the counts, so 3 sets of 1 rep uses the
                        // plural set term and the singular rep term.
                        if (reps > 1) {
                            repterm = mContext.getString(R.string._reps);
                        } else {
                            repterm = mContext.getString(R.string._rep);
                        }

                        if (exercise.getProgrammed().getSets().size() > 1) {
                            requirementsString = mContext.getString(R.string.be_able_to_do_) +
                                    exercise.getProgrammed().getSets().size() +
                                    setTerm +
                                    mContext.getString(R.string.of) +
                                    reps +
                                    repterm;
                        } else {
                            // A single set of one rep reads as "at least" one rep, while a larger
                            // single set asks for that many reps in a row.
                            if (reps == 1) {
                                requirementsString = mContext.getString(R.string.be_able_to_do_at_least_) +
                                        reps +
                                        repterm +
                                        mContext.getString(R.string._with_good_form);
                            } else {
                                requirementsString = mContext.getString(R.string.be_able_to_do_) +
                                        reps + repterm + mContext.getString(R.string._in_a_row) +
                                        mContext.getString(R.string._with_good_form);
                            }
                        }

                    } else {
                        // Differing sets are listed in order and joined by " - ", each written by
                        // the Set's string conversion, with a trailing space after the last.
                        for (int i = 0; i < exercise.getProgrammed().getSets().size(); i++) {
                            if (i == exercise.getProgrammed().getSets().size() - 1) {
                                setsReps += String.valueOf(exercise.getProgrammed().getSets().get(i)) + " ";
                            } else {
                                setsReps += String.valueOf(exercise.getProgrammed().getSets().get(i)) + " - ";
                            }
                        }

                        requirementsString = mContext.getString(R.string.be_able_to_do_) +
                                setsReps;
                    }
                } else {
                    requirementsString = mContext.getString(R.string.configure_);
                }
            }
        }

        return requirementsString;
    }

    /**
     * Caches a row's child views; it is attached as the row's tag when the row is first inflated.
     */
    static class ViewHolder {
        public TextView projectNameTextView;
        public TextView setsNRepsTextView;
        public ProgressBar progressBar;
        public ImageView okBanner;
        public View upperLinkView;
        public View lowerLinkView;
    }
}
