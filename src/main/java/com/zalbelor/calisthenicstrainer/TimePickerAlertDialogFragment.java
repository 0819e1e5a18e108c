/*
 * Shows an AlertDialog with minute and second fields, each with plus and minus buttons. The fields
 * start from a millisecond time in the arguments, and the dialog reports a chosen time back to the
 * target fragment. onCreateDialog builds the dialog, binds the views and installs every listener.
 * The step helpers wrap each field between 00 and 59, and a long press sets a flag that
 * RepetetiveUpdater reads on the handler to keep stepping every 50 ms until release. Yes sends the
 * total in milliseconds with a true save flag to the target fragment's onActivityResult, and No
 * sends only a false flag.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class TimePickerAlertDialogFragment extends DialogFragment {
    private static final String TAG = "TimePickerAlertDialogFragment";

    private static final String INITIAL_TIME = "initial_time";
    private static final String SECONDS_INTERVAL = "seconds_interval";
    /**
     * Intent extra keys read by the target fragment. SAVE_TIME_BOOLEAN tells whether a time was
     * saved, and TIME_FROM_FRAGMENT_DIALOG carries the total in milliseconds only when it was.
     */
    private static final String SAVE_TIME_BOOLEAN = "save_time_boolean";
    private static final String TIME_FROM_FRAGMENT_DIALOG = "time_from_fragment_dialog";

    /**
     * Bound in onCreateDialog. The step helpers and the Yes handler read these fields, so none of
     * them may run before the dialog is created.
     */
    EditText minGetNumberEditText;
    ImageButton minPlusButton;
    ImageButton minMinusButton;
    EditText secGetNumberEditText;
    ImageButton secPlusButton;
    ImageButton secMinusButton;

    private Runnable runnable;
    /**
     * Gap in milliseconds between repeated steps while a button is held: 1000 / 50 gives about 20
     * steps a second.
     */
    private final long REPEAT_DELAY = 50;
    /**
     * A long press sets each flag and ACTION_UP or ACTION_CANCEL clears it. RepetetiveUpdater keeps stepping a
     * field only while its flag is true.
     */
    private boolean autoIncrementMin = false;
    private boolean autoDecrementMin = false;
    private boolean autoIncrementSec = false;
    private boolean autoDecrementSec = false;
    /**
     * Created with the fragment, so it posts to the looper of the constructing thread, and
     * RepetetiveUpdater and the step helpers run on that thread.
     */
    private Handler repeatUpdateHandler = new Handler();

    public TimePickerAlertDialogFragment() {
    }

    /**
     * Packs the start time in milliseconds and the seconds interval into the arguments bundle,
     * which the framework restores when it recreates the fragment. Callers also have to set a
     * target fragment before the dialog is shown.
     */
    public static TimePickerAlertDialogFragment newInstance(
            long initialTime, int secondsInterval) {
        TimePickerAlertDialogFragment fragment = new TimePickerAlertDialogFragment();
        Bundle args = new Bundle();

        args.putLong(INITIAL_TIME, initialTime);
        args.putInt(SECONDS_INTERVAL, secondsInterval);

        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The inflater and the builder both come from the target fragment's activity, so a target
        // attached to an activity must exist by this point.
        LayoutInflater inflater = getTargetFragment().getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.save_time_dialog, null);

        AlertDialog alertDialog = new AlertDialog.Builder(getTargetFragment().getActivity())
                .setTitle(R.string.save_time_)
                .setView(v)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // Requires both fields to be non-empty, seconds within 0 to 59 and minutes
                        // not negative, with no upper limit on minutes. On failure only the
                        // Invalid time toast appears and nothing reaches the target, though the
                        // dialog still closes as any AlertDialog button does.
                        if (secGetNumberEditText.length() > 0 &&
                                minGetNumberEditText.length() > 0 &&
                                Integer.parseInt(secGetNumberEditText.getText().toString()) > -1 &&
                                Integer.parseInt(secGetNumberEditText.getText().toString()) < 60 &&
                                Integer.parseInt(minGetNumberEditText.getText().toString()) > -1) {

                            Toast.makeText(getTargetFragment().getActivity().getApplicationContext(),"Time Saved",Toast.LENGTH_SHORT).show();

                            // Here min holds the seconds field times 1000 and sec holds the
                            // minutes field times 60000. The sum is still the full total: 02
                            // minutes and 05 seconds give 120000 + 5000 = 125000.
                            long min = Integer.parseInt(secGetNumberEditText.getText()
                                    .toString()) * 1000;
                            long sec = Integer.parseInt(minGetNumberEditText.getText()
                                    .toString()) * 60000;

                            long totalMillis = sec + min;

                            //pass value to the target fragment
                            Intent i = new Intent();
                            i.putExtra(TIME_FROM_FRAGMENT_DIALOG, totalMillis);
                            i.putExtra(SAVE_TIME_BOOLEAN, true);
                            // Both buttons pass result code 0, so the target tells Yes from No by
                            // the save flag.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, i);


                        }else{
                            Toast.makeText(getTargetFragment().getActivity().getApplicationContext(),"Invalid time",Toast.LENGTH_SHORT).show();

                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No carries only the false save flag and no time extra, so the target
                        // must not read a time in this case.
                        Intent i = new Intent();
                        i.putExtra(SAVE_TIME_BOOLEAN, false);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, i);
                    }
                })
                .create();

        // Bound from the same inflated view that the dialog shows, so the listeners below act on
        // the visible fields.
        minGetNumberEditText = v.findViewById(R.id.minGetNumberEditText);
        minPlusButton = v.findViewById(R.id.minPlusButton);
        minMinusButton = v.findViewById(R.id.minMinusButton);

        secGetNumberEditText = v.findViewById(R.id.secGetNumberEditText);
        secPlusButton = v.findViewById(R.id.secPlusButton);
        secMinusButton = v.findViewById(R.id.secMinusButton);

        // Initialize time fields based on given time

        minGetNumberEditText.setText(String.format("%02d",
                getArguments().getLong(INITIAL_TIME) / 60000));
        secGetNumberEditText.setText(String.format("%02d",
                getArguments().getLong(INITIAL_TIME) % 60000 / 1000));

        // Set action for minute plus button. If button is clicked, minute is incremented.
        // Otherwise, if it is long-clicked, they keeps incrementing min until button is released.

        minPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                incrementMin();
            }
        });

        minPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Sets the flag before posting, so the first RepetetiveUpdater run steps once and
                // reposts itself. The chain goes on until the touch listener clears this flag.
                autoIncrementMin = true;
                runnable = new RepetetiveUpdater();
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });

        minPlusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Release or cancel clears the flag, and the next queued run then steps nothing
                // and posts no more. Returning false lets the button handle the event itself,
                // which is how it detects its click and long click.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (autoIncrementMin) {
                        autoIncrementMin = false;
                    }
                }
                return false;
            }
        });

        // Set action for minute minus button. If button is clicked, minute is decremented.
        // Otherwise, if it is long-clicked, they keeps decrementing min until button is released.

        minMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                decrementMin();
            }
        });

        minMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same repeat scheme as the minute plus button, except that the flag drives
                // decrementMin.
                autoDecrementMin = true;
                runnable = new RepetetiveUpdater();
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });

        minMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (autoDecrementMin) {
                        autoDecrementMin = false;
                    }
                }
                return false;
            }
        });

        // Set action for second plus button. If button is clicked, second is incremented.
        // Otherwise, if it is long-clicked, they keeps incrementing sec until button is released.

        secPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                incrementSec();
            }
        });

        secPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Same repeat scheme, except that the flag drives incrementSec.
                autoIncrementSec = true;
                runnable = new RepetetiveUpdater();
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });

        secPlusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (autoIncrementSec) {
                        autoIncrementSec = false;
                    }
                }
                return false;
            }
        });

        // Set action for second minus button. If button is clicked, second is decremented.
        // Otherwise, if it is long-clicked, they keeps decrementing sec until button is released.

        secMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                decrementSec();
            }
        });

        secMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same repeat scheme, except that the flag drives decrementSec.
                autoDecrementSec = true;
                runnable = new RepetetiveUpdater();
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });

        secMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (autoDecrementSec) {
                        autoDecrementSec = false;
                    }
                }
                return false;
            }
        });

        return alertDialog;
    }

    /**
     * Adds one minute and wraps past 59 to 00. The field text has to parse as an int.
     */
    private void incrementMin() {
        int incValue = Integer.parseInt(minGetNumberEditText.getText().toString()) + 1;
        if (incValue > 59) {
            minGetNumberEditText.setText(String.format("%02d", 0));
        } else {
            minGetNumberEditText.setText(String.format("%02d", incValue));
        }
    }

    /**
     * Subtracts one minute and wraps below 00 to 59.
     */
    private void decrementMin() {
        int decValue = Integer.parseInt(minGetNumberEditText.getText().toString()) - 1;
        if (decValue < 0) {
            minGetNumberEditText.setText(String.format("%02d", 59));
        } else {
            minGetNumberEditText.setText(String.format("%02d", decValue));
        }
    }

    /**
     * Adds one second, so 59 becomes 00, with no carry into minutes.
     */
    private void incrementSec() {
        int incValue = Integer.parseInt(secGetNumberEditText.getText().toString()) + 1;
        if (incValue > 59) {
            secGetNumberEditText.setText(String.format("%02d", 0));
        } else {
            secGetNumberEditText.setText(String.format("%02d", incValue));
        }
    }

    /**
     * Subtracts one second, so 00 becomes 59, with no borrow from minutes.
     */
    private void decrementSec() {
        int decValue = Integer.parseInt(secGetNumberEditText.getText().toString()) - 1;
        if (decValue < 0) {
            secGetNumberEditText.setText(String.format("%02d", 59));
        } else {
            secGetNumberEditText.setText(String.format("%02d", decValue));
        }
    }

    @Override
    public void onDestroy() {
        // Removes every repeat step that is still queued.
        repeatUpdateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Each run steps every field whose flag is set, then posts a fresh instance after REPEAT_DELAY
     * while any flag remains set. The chain therefore ends on its own one run after the last flag
     * clears.
     */
    class RepetetiveUpdater implements Runnable {
        public void run() {
            if (autoIncrementMin) {
                incrementMin();
            }
            if (autoIncrementSec) {
                incrementSec();
            }
            if (autoDecrementMin) {
                decrementMin();
            }
            if (autoDecrementSec) {
                decrementSec();
            }
            if (autoIncrementMin || autoIncrementSec || autoDecrementMin || autoDecrementSec) {
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(),
                        REPEAT_DELAY);
            }
        }
    }
}
