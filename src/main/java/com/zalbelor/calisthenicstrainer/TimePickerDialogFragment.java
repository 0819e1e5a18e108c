/*
 * Shows a dialog with no title, minute and second fields, and plus and minus buttons, starting
 * from a millisecond countdown, and on submit delivers the chosen total in milliseconds.
 * onCreateView binds the views, reads the arguments and installs the listeners. Taps call the step
 * helpers, and long presses set flags that RepetetiveUpdater reads to step every 50 ms until
 * release. The submit button validates the fields, stores newCountDown, calls sendResult and
 * dismisses, and sendResult picks the target fragment or the host activity as receiver from the
 * starter code in the arguments.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

public class TimePickerDialogFragment extends DialogFragment {
    private static final String TAG = "TimePickerDialogFragment";

    private static final String INITIAL_COUNTDOWN = "initial_countdown";
    private static final String SECONDS_INTERVAL = "seconds_interval";
    /**
     * Extra key under which the target fragment receives the total in milliseconds.
     */
    private static final String TIME_FROM_FRAGMENT_DIALOG = "time_from_fragment_dialog";

    EditText minGetNumberEditText;
    ImageButton minPlusButton;
    ImageButton minMinusButton;
    EditText secGetNumberEditText;
    ImageButton secPlusButton;
    ImageButton secMinusButton;
    Button setTimerButton;

    /**
     * Chosen total in milliseconds. It is reset to 0 in onCreateView and set only by a valid
     * submit, just before sendResult reads it.
     */
    private long newCountDown;

    /**
     * Both are copied from the arguments in onCreateView. dialogStartedBy picks the receiver in
     * sendResult, and dialogRequestCode is passed back unchanged to the listener.
     */
    private int dialogStartedBy;
    private int dialogRequestCode;

    private Runnable runnable;
    private final long REPEAT_DELAY = 50;
    /**
     * One flag per button. Each RepetetiveUpdater run checks all four and steps every field whose
     * flag is set.
     */
    private boolean autoIncrementMin = false;
    private boolean autoDecrementMin = false;
    private boolean autoIncrementSec = false;
    private boolean autoDecrementSec = false;
    /**
     * Posts to the looper of the thread that constructs the fragment, so repeated steps run on
     * that thread.
     */
    private Handler repeatUpdateHandler = new Handler();

    /**
     * Receiver used when the starter code is not 9. The host activity must implement it, because
     * sendResult casts getActivity() to this type.
     */
    public interface TimePickerDialogListener {
        void onFinishTimePickerDialog(long newCountDown, int dialogRequestCode);
    }

    public TimePickerDialogFragment() {
    }

    /**
     * Stores all four values in the arguments bundle, which the framework restores on recreation.
     * The starter and request codes go under literal keys that onCreateView reads back.
     */
    public static TimePickerDialogFragment newInstance(long initialCountdown,
                                                       int secondsInterval,
                                                       int dialogStartedBy,
                                                       int dialogRequestCode) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();

        args.putLong(INITIAL_COUNTDOWN, initialCountdown);
        args.putInt(SECONDS_INTERVAL, secondsInterval);
        args.putInt("dialog_started_by", dialogStartedBy);
        args.putInt("dialog_request_code", dialogRequestCode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog gets its content, so this
        // comes before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.time_picker_dialog, parent);

        minGetNumberEditText = view.findViewById(R.id.minGetNumberEditText);
        minPlusButton = view.findViewById(R.id.minPlusButton);
        minMinusButton = view.findViewById(R.id.minMinusButton);

        secGetNumberEditText = view.findViewById(R.id.secGetNumberEditText);
        secPlusButton = view.findViewById(R.id.secPlusButton);
        secMinusButton = view.findViewById(R.id.secMinusButton);

        setTimerButton = view.findViewById(R.id.submitButton);

        newCountDown = 0;

        // Initialize time fields based on given time

        minGetNumberEditText.setText(String.format("%02d",
                getArguments().getLong(INITIAL_COUNTDOWN) / 60000));
        secGetNumberEditText.setText(String.format("%02d",
                getArguments().getLong(INITIAL_COUNTDOWN) % 60000 / 1000));

        dialogStartedBy = getArguments().getInt("dialog_started_by");
        dialogRequestCode = getArguments().getInt("dialog_request_code");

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
                // Sets the flag before posting, so the first run steps once and keeps reposting
                // until the touch listener clears it.
                autoIncrementMin = true;
                runnable = new RepetetiveUpdater();
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });

        minPlusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Release or cancel clears the flag, so the next queued run stops the chain.
                // Returning false leaves click and long-click detection to the button.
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
                // Same repeat scheme, except that the flag drives incrementSec, which steps by the
                // seconds interval.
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

        setTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Requires seconds within 0 to 59 and minutes not negative, with no upper limit on
                // minutes. Invalid input leaves the dialog open with no message.
                if (secGetNumberEditText.length() > 0 &&
                        minGetNumberEditText.length() > 0 &&
                        Integer.parseInt(secGetNumberEditText.getText().toString()) > -1 &&
                        Integer.parseInt(secGetNumberEditText.getText().toString()) < 60 &&
                        Integer.parseInt(minGetNumberEditText.getText().toString()) > -1) {

                    // For 03 minutes and 45 seconds, 3 × 60000 + 45 × 1000 = 225000 ms.
                    long min = Integer.parseInt(minGetNumberEditText.getText()
                            .toString()) * 60000;
                    long sec = Integer.parseInt(secGetNumberEditText.getText()
                            .toString()) * 1000;

                    long totalMillis = min + sec;
                    newCountDown = totalMillis;

                    // newCountDown has to be set before this call, since sendResult reads the
                    // field. Result code 1 reaches only the target fragment path, and the listener
                    // path does not receive it.
                    sendResult(1);
                    dismiss();
                }
            }
        });
        return view;
    }

    private void sendResult(int resultCode) {
        // Code 9 sends the time through the target fragment with the target request code. Any
        // other value casts the host activity to TimePickerDialogListener, which throws
        // ClassCastException if the activity does not implement it, and passes dialogRequestCode.
        if (dialogStartedBy == 9) {
            Intent i = new Intent();
            i.putExtra(TIME_FROM_FRAGMENT_DIALOG, newCountDown);
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        } else {
            TimePickerDialogListener listener = (TimePickerDialogListener) getActivity();
            listener.onFinishTimePickerDialog(newCountDown, dialogRequestCode);
        }
    }

    /**
     * An empty field is left unchanged rather than parsed. Minutes rise by one and wrap past 59 to
     * 00.
     */
    private void incrementMin() {
        if (minGetNumberEditText.length() > 0) {
            int incValue = Integer.parseInt(minGetNumberEditText.getText().toString()) + 1;

            if (incValue > 59) {
                minGetNumberEditText.setText(String.format("%02d", 0));
            } else {
                minGetNumberEditText.setText(String.format("%02d", incValue));
            }
        }
    }

    /**
     * Wraps a negative result by adding 60, so 00 minus 1 gives -1, shown as 59.
     */
    private void decrementMin() {
        if (minGetNumberEditText.length() > 0) {
            int decValue = Integer.parseInt(minGetNumberEditText.getText().toString()) - 1;
            if (decValue < 0) {
                minGetNumberEditText.setText(String.format("%02d", 60 + decValue));
            } else {
                minGetNumberEditText.setText(String.format("%02d", decValue));
            }
        }
    }

    /**
     * Steps by the seconds interval argument, which defaults to 1 when absent. Any result above 59
     * becomes 00 rather than wrapping by remainder: with an interval of 15, 50 gives 65, shown as
     * 00.
     */
    private void incrementSec() {
        if (secGetNumberEditText.length() > 0) {
            int incValue = Integer.parseInt(secGetNumberEditText.getText().toString())
                    + getArguments().getInt(SECONDS_INTERVAL, 1);
            if (incValue > 59) {
                secGetNumberEditText.setText(String.format("%02d", 0));
            } else {
                secGetNumberEditText.setText(String.format("%02d", incValue));
            }
        }
    }

    /**
     * Subtracts the interval and wraps a negative result by adding 60. With an interval of 5, 03
     * gives -2, shown as 58.
     */
    private void decrementSec() {
        if (secGetNumberEditText.length() > 0) {
            int decValue = Integer.parseInt(secGetNumberEditText.getText().toString())
                    - getArguments().getInt(SECONDS_INTERVAL, 1);
            if (decValue < 0) {
                secGetNumberEditText.setText(String.format("%02d", 60 + decValue));
            } else {
                secGetNumberEditText.setText(String.format("%02d", decValue));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes every repeat step still queued, including instances re-posted while held.
        repeatUpdateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Each run steps every field whose flag is set, then posts a fresh instance after REPEAT_DELAY
     * while any flag remains set. Seconds therefore move by the interval every 50 ms while a
     * seconds button is held.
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
