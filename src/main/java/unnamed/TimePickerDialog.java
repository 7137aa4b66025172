/*
 * Shows a time picker and reports the chosen hour and minute through a DialogCallback. newInstance
 * stores the id and the initial time in the arguments, and setCallback attaches the receiver in a
 * chained call. On validate, hour and minute are written into the arguments and merged into the
 * activity's intent. The callback is then run with the id and result code 1, and the dialog
 * closes.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlatia.MainApp;
import com.zenlatia.model.DialogCallback;
import com.zenlatia.seh.R;

import java.lang.ref.WeakReference;

/**
 * Dialog box presenting users with a time picker
 */
public class TimePickerDialog extends DialogFragment {
    /**
     * A plain field rather than an argument, so a dialog recreated by the system has no callback
     * until setCallback is called again.
     */
    private DialogCallback callback;

    private WeakReference<TimePicker> pickerRef;

    public static TimePickerDialog newInstance(int id, int initHour, int initMinutes, int minTime){
        TimePickerDialog timePickerDialog = new TimePickerDialog();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("initHour", initHour);
        args.putInt("initMinute", initMinutes);
        args.putInt("minTime", minTime);
        timePickerDialog.setArguments(args);

        return timePickerDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.portal_dialog_timepicker, null);

        TextView title = view.findViewById(R.id.tvHeaderTitle);
        View validate = view.findViewById(R.id.btnConfirmTimePicker);
        TimePicker timePicker = view.findViewById(R.id.timepicker);

        view.findViewById(R.id.llHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        title.setText(R.string.booking_label_calendar);
        // Uses 12-hour display only when the current user's language is "en", and 24-hour
        // otherwise.
        timePicker.setIs24HourView(!(MainApp.getCurrentUser().getLang().equals("en")));

        pickerRef = new WeakReference<TimePicker>(timePicker);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pickerRef != null) {
                    TimePicker picker = pickerRef.get();

                    Bundle args = getArguments();
                    // getCurrentHour returns 0 to 23 whichever display mode is active.
                    args.putInt("hour", picker.getCurrentHour());
                    args.putInt("minute", picker.getCurrentMinute());

                    getActivity().getIntent().putExtras(args);
                    // With no callback, the values are still merged into the intent but nobody is
                    // notified.
                    if(callback != null) {
                        callback.execute(getArguments().getInt("id"), 1, getActivity().getIntent());
                    }
                }

                // The dialog closes whether or not a callback ran.
                getDialog().dismiss();
            }
        });

        Bundle args = getArguments();
        // Only positive values are applied. For example, initHour 0 with initMinute 30 leaves the
        // hour at the picker's own initial value and sets the minute to 30.
        if(args.getInt("initHour", 0) > 0){
            timePicker.setCurrentHour(args.getInt("initHour", 0));
        }
        if(args.getInt("initMinute", 0) > 0){
            timePicker.setCurrentMinute(args.getInt("initMinute", 0));
        }

        builder.setView(view);
        Dialog dialog = builder.create();

        // Tablets wrap to the picker's width, phones take the full width.
        if(AppUtils.isTablet()){
            dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else{
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }


        return dialog;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public TimePickerDialog setCallback(DialogCallback callback){
        this.callback = callback;
        return this;
    }
}
