/*
 * Shows a date picker in a custom dialog and hands the chosen date back through a DialogCallback
 * and the host activity's intent. A caller builds it with newInstance, may set the min date, max
 * date and callback, then shows it. onCreateDialog applies the bounds and the initial date, and
 * onStart resizes the dialog on tablets. On confirm, the picked year, 0-based month and day are
 * added to the arguments bundle, all arguments are copied into the activity intent's extras, and
 * the callback receives the id, the value 1 and that intent.
 */
package unnamed;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zenlatia.model.DialogCallback;
import com.zenlatia.seh.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment {

    /**
     * Read at click time by the confirm listener to fetch the same picker that onCreateDialog
     * configured.
     */
    private WeakReference<DatePicker> pickerRef;
    private DialogCallback callback;
    /**
     * minDate and maxDate live only in fields, not in the arguments bundle, so they must be set
     * before onCreateDialog runs and are null in any newly created instance.
     */
    private Date minDate = null;
    private Date maxDate = null;

    /**
     * id is echoed back to the callback. initDate is in epoch milliseconds, and 0 or less keeps
     * the picker's default date. A minDayAfterToday above 0 pushes the default lower bound that
     * many days past today.
     */
    public static DatePickerDialogFragment newInstance(int id, long initDate, int minDayAfterToday) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putLong("initDate", initDate);
        args.putInt("minDayAfterToday", minDayAfterToday);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resizes to dialog_width only on tablets whose larger screen dimension exceeds that
        // width; otherwise the size set in onCreateDialog stays.
        if ((AppUtils.isTablet()) && AppUtils.getMaxScreenSize(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_width)) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);

        View view = getActivity().getLayoutInflater().inflate(R.layout.portal_dialog_datepicker, null);
        TextView tvHeaderTitle = ((TextView) view.findViewById(R.id.tvHeaderTitle));
        View btnConfirmDatePicker = view.findViewById(R.id.btnConfirmDatePicker);
        tvHeaderTitle.setText(R.string.booking_label_calendar);

        view.findViewById(R.id.llHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        builder.setView(view);

        DatePicker datePicker = (DatePicker) view.findViewById(R.id.fragment_datepicker);
        pickerRef = new WeakReference<>(datePicker);

        // On API 21 and 22, hide the system date picker's header layout
        if (android.os.Build.VERSION.SDK_INT == 21 || android.os.Build.VERSION.SDK_INT == 22) {
            int daySpinnerId = Resources.getSystem().getIdentifier("day_picker_selector_layout", "id", "android");
            // getIdentifier returns 0 when no such id exists, so the view lookup runs only for a
            // real id.
            if (daySpinnerId != 0) {
                View daySpinner = datePicker.findViewById(daySpinnerId);
                if (daySpinner != null) {
                    daySpinner.setVisibility(View.GONE);
                }
            }
        }

        btnConfirmDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker = pickerRef.get();

                Bundle args = DatePickerDialogFragment.this.getArguments();
                // The month comes from DatePicker, so it is 0-based, like Calendar.MONTH.
                args.putInt("year", datePicker.getYear());
                args.putInt("month", datePicker.getMonth());
                args.putInt("dayOfMonth", datePicker.getDayOfMonth());

                // All arguments, including id and initDate, go into the intent, so the callback
                // can read year, month and dayOfMonth from its extras.
                DatePickerDialogFragment.this.getActivity().getIntent().putExtras(args);

                if (callback != null) {
                    callback.execute(DatePickerDialogFragment.this.getArguments().getInt("id"), 1, DatePickerDialogFragment.this.getActivity().getIntent());
                }
                DatePickerDialogFragment.this.getDialog().dismiss();
            }
        });

        Bundle args = getArguments();

        // An explicit minDate wins; otherwise the lower bound is the start of today, shifted
        // forward by minDayAfterToday.
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTime());
        } else {
            Calendar nowCalendar = Calendar.getInstance();
            if (args.getInt("minDayAfterToday", 0) > 0) {
                nowCalendar.add(Calendar.DAY_OF_MONTH, args.getInt("minDayAfterToday"));
            }

            // Clearing the time fields to midnight keeps the whole start day selectable. With
            // minDayAfterToday 2 at 15:30, the bound becomes two days later at 00:00:00.000.
            nowCalendar.set(Calendar.HOUR_OF_DAY, nowCalendar.getMinimum(Calendar.HOUR_OF_DAY));
            nowCalendar.set(Calendar.MINUTE, nowCalendar.getMinimum(Calendar.MINUTE));
            nowCalendar.set(Calendar.SECOND, nowCalendar.getMinimum(Calendar.SECOND));
            nowCalendar.set(Calendar.MILLISECOND, nowCalendar.getMinimum(Calendar.MILLISECOND));

            datePicker.setMinDate(nowCalendar.getTimeInMillis());
        }

        if (maxDate != null) {
            datePicker.setMaxDate(maxDate.getTime());
        }

        // Only positive values move the picker, and the time of day is dropped because just the
        // year, month and day are passed.
        if (args.getLong("initDate", 0) > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(args.getLong("initDate"));
            datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }

        final AlertDialog dialog = builder.create();

        // Phones get full width here; tablets are sized in onStart instead.
        if (!AppUtils.isTablet()) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    /**
     * Read only in onCreateDialog, so a call after the dialog is created does not change a shown
     * picker.
     */
    public void setMinDate(Date date) {
        minDate = date;
    }

    public void setMaxDate(Date date) {
        maxDate = date;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public DatePickerDialogFragment setCallback(DialogCallback callback) {
        this.callback = callback;
        return this;
    }

}
