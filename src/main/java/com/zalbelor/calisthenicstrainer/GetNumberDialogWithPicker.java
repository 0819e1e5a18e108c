/*
 * Shows a dialog for choosing a whole number with plus and minus buttons and a text field, then
 * hands the accepted value back as a String. newInstance stores the title, start value, bounds and
 * routing codes in the arguments bundle, and onCreateView reads them to set up the views. A single
 * tap steps the value by one. A long press starts a chain of RepetetiveUpdater runnables on
 * repeatUpdateHandler, which keep stepping every REPEAT_DELAY ms until the touch on the button
 * ends. Submitting a value strictly between the bounds calls sendResult, which reports to the
 * target fragment or to the host activity, and then dismisses the dialog.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class GetNumberDialogWithPicker extends DialogFragment {
    private static final String TAG = "GetNumberDialogWithPicker";

    private static final String INITIAL_REPS = "initial_reps";
    private static final String MAX_INT = "max_int";
    private static final String MIN_INT = "min_int";
    private static final String REPS_FROM_FRAGMENT_DIALOG = "reps_from_fragment_dialog";

    private TextView dialogTitle;
    private EditText getNumberEditText;
    private Button getNumberSubmitButton;
    private int dialogStartedBy;
    private int dialogRequestCode;
    private ImageButton plusButton;
    private ImageButton minusButton;

    /**
     * This is the number of milliseconds between repeated steps while a button is held, so holding
     * for one second gives about 20 steps.
     */
    private final long REPEAT_DELAY = 50;
    /**
     * A long press sets these flags, and ACTION_UP or ACTION_CANCEL clears them. RepetetiveUpdater
     * checks them on each run, so clearing them ends the repeat chain.
     */
    private boolean autoIncrement = false;
    private boolean autoDecrement = false;
    private Handler repeatUpdateHandler = new Handler();
    private Runnable runnable;

    /**
     * Interface to be implemented by the parent activity
     * to get information back from the number picker dialog
     */
    public interface NumberPickerDialogListener {
        void onFinishNumberPickerDialog(String numberFromDialog, int requestCode);
    }

    public GetNumberDialogWithPicker() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Hides the dialog's title bar, and the window feature has to be requested before the
        // layout is inflated into it. The layout's own dialogTitle view shows the title instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.get_number_dialog_with_picker, container);

        dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
        getNumberEditText = (EditText) view.findViewById(R.id.getNumberEditText);
        getNumberSubmitButton = (Button) view.findViewById(R.id.getNumberSubmitButton);
        plusButton = (ImageButton) view.findViewById(R.id.plusButton);
        minusButton = (ImageButton) view.findViewById(R.id.minusButton);

        dialogTitle.setText(getArguments().getString("dialog_title"));
        getNumberEditText.setText(getArguments().getInt(INITIAL_REPS)+"");
        // who started the dialog decides where the result is sent back to
        dialogStartedBy = getArguments().getInt("dialog_started_by");
        dialogRequestCode = getArguments().getInt("dialog_request_code");

        plusButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                increment();
            }
        });
        plusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                autoIncrement = true;
                runnable = new RepetetiveUpdater();
                // Starts the repeat chain. Returning false leaves the press unconsumed, so the
                // view's normal handling still runs.
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });
        // stop repeating once the long press is released
        plusButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (autoIncrement)
                            autoIncrement = false;
                        break;
                    default:
                        break;
                }
                // Returning false lets the button still process the touch, so its click and
                // long-click listeners keep working.
                return false;
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                decrement();
            }
        });
        minusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view)
            {
                autoDecrement = true;
                runnable = new RepetetiveUpdater();
                repeatUpdateHandler.post(runnable);
                return false;
            }
        });
        minusButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (autoDecrement)
                            autoDecrement = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


        getNumberSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only values strictly inside the bounds are accepted: with min 0 and max 100, the
                // numbers 1 to 99 are sent, while 0 or 100 leave the dialog open. An empty field
                // also does nothing.
                if ((getNumberEditText.length() > 0) && (Integer.parseInt(getNumberEditText.getText().toString()) > getArguments().getInt(MIN_INT))
                        && (Integer.parseInt(getNumberEditText.getText().toString()) < getArguments().getInt(MAX_INT)))
                {
                    // resultCode 0 is passed unchanged to the target fragment's onActivityResult,
                    // while the activity path does not use it.
                    sendResult(0);
                    GetNumberDialogWithPicker.this.dismiss();
                }
            }
        });

        return view;
    }

    /**
     * Builds the dialog with its settings in the arguments bundle, so onCreateView, increment,
     * decrement and the submit check can all read them.
     */
    public static GetNumberDialogWithPicker newInstance(String dialogTitle, int initialReps, int max_int, int min_int, int dialog_started_by, int dialog_request_code)
    {
        GetNumberDialogWithPicker f = new GetNumberDialogWithPicker();

        // Supply the data as arguments
        Bundle args = new Bundle();
        args.putInt(INITIAL_REPS, initialReps);
        args.putInt(MAX_INT, max_int);
        args.putInt(MIN_INT, min_int);
        args.putInt("dialog_started_by", dialog_started_by);
        args.putInt("dialog_request_code", dialog_request_code);
        args.putString("dialog_title", dialogTitle);
        f.setArguments(args);

        return f;
    }

    class RepetetiveUpdater implements Runnable
    {
        @Override
        public void run() {
            if (autoIncrement)
            {
                increment();
                // Each run posts a fresh updater after the delay instead of looping. This keeps
                // the handler's thread free, and the chain stops as soon as both flags are false.
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
            else if (autoDecrement)
            {
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }

    @Override
    public void onDestroy()
    {
        autoIncrement = false;
        autoDecrement = false;
        // Removing every pending callback stops a running repeat chain from touching the views
        // after the dialog is gone.
        repeatUpdateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void sendResult(int resultCode)
    {
        // When the starter code is 9, the text goes under REPS_FROM_FRAGMENT_DIALOG to
        // getTargetFragment(). Any other code requires the host activity to implement
        // NumberPickerDialogListener, which then receives the text together with
        // dialogRequestCode.
        if (dialogStartedBy == 9)
        {
            Intent intent = new Intent();
            intent.putExtra(REPS_FROM_FRAGMENT_DIALOG, getNumberEditText.getText().toString());
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
        else
        {
            NumberPickerDialogListener activity = (NumberPickerDialogListener) getActivity();
            activity.onFinishNumberPickerDialog(getNumberEditText.getText().toString(), dialogRequestCode);
        }
    }

    private void increment()
    {
        if (getNumberEditText.length() > 0)
        {
            int newNumber = Integer.parseInt(getNumberEditText.getText().toString()) + 1;
            // Keeps the value below MAX_INT: with max 100, a 99 stays 99 because 100 is not less
            // than 100.
            if (newNumber < getArguments().getInt(MAX_INT))
                getNumberEditText.setText(String.valueOf(newNumber));
        }
    }

    private void decrement()
    {
        if (getNumberEditText.length() > 0)
        {
            int newNumber = Integer.parseInt(getNumberEditText.getText().toString()) - 1;
            // Works like increment in the other direction: with min 0, a 1 stays 1, so the value
            // never reaches MIN_INT.
            if (newNumber > getArguments().getInt(MIN_INT))
                getNumberEditText.setText(String.valueOf(newNumber));
        }
    }
}
