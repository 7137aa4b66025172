/*
 * A date field that inflates one of two layouts: a single text view showing a long-format date, or
 * separate week-day, day and month-year views. Either layout can start on tomorrow at midnight.
 * Tapping the field opens a DatePickerDialogFragment through the FragmentManager supplied by
 * setFragmentManager, passing the current date and any min or max bounds. The dialog's result
 * comes back through setDate, which redraws the chosen layout and hands date.toString() to the
 * registered Callback.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlatia.model.Callback;
import com.zenlatia.model.DialogCallback;
import com.zenlatia.seh.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.DatePickerDialogFragment;

public class DatePickerView extends RelativeLayout
{
    /**
     * Weak references to the inflated text views; setDate uses the single-field branch when
     * wDatePicker is set and still alive, otherwise the three-part views.
     */
    private WeakReference<TextView> wDatePicker;
    private WeakReference<TextView> wDay;
    private WeakReference<TextView> wWeekDay;
    private WeakReference<TextView> wMonthYear;
    private Date mDate;
    private Callback mCallback;
    /**
     * Stays null until setFragmentManager is called, and taps do nothing while it is null.
     */
    private FragmentManager mManager;
    /**
     * Request code given to the dialog, so its callback can tell its own result apart from others.
     */
    private int viewId;
    /**
     * Read on every tap, so bounds changed later apply the next time the dialog opens.
     */
    private Date minDate = null;
    private Date maxDate = null;

    public DatePickerView(Context context)
    {
        super(context);
        mManager = null;
    }

    public DatePickerView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mManager = null;
        init(context, attrs);
    }

    public DatePickerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mManager = null;
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs)
    {
        TypedArray TA = context.obtainStyledAttributes(attrs, R.styleable.DatePickerView);

        // Attribute 0 selects the layout, defaulting to datepicker_view, and attribute 1 decides
        // whether a date is preselected.
        int resource = TA.getResourceId(0, R.layout.datepicker_view);
        boolean initialDate = TA.getBoolean(1, false);
        TA.recycle();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resource, this, true);

        setBackgroundResource(R.drawable.portal_input_background);

        Calendar calendar = Calendar.getInstance();
        // Builds tomorrow at midnight: a 15:42 time today becomes 00:00:00.000 on the next day,
        // with every time field set to its minimum.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

        View tvTouchable;

        // The layout's contents pick the mode: tvDatePicker present means single-field mode,
        // otherwise the three-part views are expected.
        if (findViewById(R.id.tvDatePicker) != null)
        {
            DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.LONG);
            tvTouchable = (TextView)findViewById(R.id.tvDatePicker);
            wDatePicker = new WeakReference<>((TextView)tvTouchable);

            if (initialDate)
            {
                mDate = calendar.getTime();
                ((TextView)tvTouchable).setText(dateInstance.format(mDate));
            }

            ((TextView)tvTouchable).setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
        }
        else
        {
            TextView tvWeekDay = (TextView)findViewById(R.id.tvWeekDay);
            TextView tvDay = (TextView)findViewById(R.id.tvDay);
            TextView tvMonthYear = (TextView)findViewById(R.id.tvMonthYear);

            wDay = new WeakReference<>(tvDay);
            wWeekDay = new WeakReference<>(tvWeekDay);
            wMonthYear = new WeakReference<>(tvMonthYear);

            if (initialDate)
            {
                mDate = calendar.getTime();
                tvDay.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());

                tvWeekDay.setText(sdf.format(calendar.getTime()));

                sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

                tvMonthYear.setText(sdf.format(calendar.getTime()));
            }

            // In three-part mode the whole container takes the tap instead of one text view.
            tvTouchable = findViewById(R.id.llContainer);
        }

        viewId = generateViewId();

        tvTouchable.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mManager == null)
                    return;

                // Passes the current date in milliseconds, or 0 when no date is set yet.
                DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(viewId, getDate() != null ? getDate().getTime() : 0, 0)
                        .setCallback(new DialogCallback()
                        {
                            @Override
                            public void execute(int request, int result, Intent data)
                            {
                                if (request == viewId)
                                {
                                    Bundle extras = data.getExtras();

                                    // Missing year, month or day extras read as 0; month goes
                                    // straight into Calendar.set, so it is treated as zero-based.
                                    int year = extras.getInt("year", 0);
                                    int month = extras.getInt("month", 0);
                                    int dayOfMonth = extras.getInt("dayOfMonth");

                                    Calendar calendar = Calendar.getInstance();
                                    // Zeroing the time fields keeps picked dates at midnight,
                                    // matching the preselected date.
                                    calendar.set(year, month, dayOfMonth, 0, 0, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);

                                    setDate(calendar.getTime());
                                }
                            }
                        });

                if (minDate != null)
                    dialog.setMinDate(minDate);

                if (maxDate != null)
                    dialog.setMaxDate(maxDate);

                dialog.show(mManager, "dialog_calendar");
            }
        });
    }

    /**
     * Updates the stored date, redraws whichever layout is active, then notifies the callback.
     */
    public void setDate(Date date)
    {
        mDate = date;

        if (wDatePicker != null && wDatePicker.get() != null)
        {
            DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.LONG);
            wDatePicker.get().setText(dateInstance.format(date));
        }
        else
        {
            // Pattern "d" has no leading zero, so the 5th shows as "5".
            SimpleDateFormat format = new SimpleDateFormat("d", Locale.getDefault());
            wDay.get().setText(String.valueOf(format.format(date)));
            format = new SimpleDateFormat("EEEE", Locale.getDefault());
            String weekDay = String.valueOf(format.format(date));
            // Uppercases only the first character of the locale's week-day name, so "lundi"
            // becomes "Lundi".
            wWeekDay.get().setText(weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1));
            format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            String string = format.format(date);
            wMonthYear.get().setText(string.substring(0, 1).toUpperCase() + string.substring(1));
        }

        if (mCallback != null)
            mCallback.execute(date.toString());
    }

    /**
     * Expects eight digits: year, month and day. On a ParseException the trace is printed, the
     * date stays unchanged and the callback is not called.
     */
    public void setDate(String date)
    {
        SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        try
        {
            setDate(dt.parse(date));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    public Date getDate()
    {
        return mDate;
    }

    /**
     * Produces the same eight-digit form that setDate(String) parses, or "" when no date is set.
     */
    public String getDateYMD()
    {
        if (mDate != null)
            return new SimpleDateFormat("yyyyMMdd").format(mDate);

        return "";
    }

    public void setMinDate(Date date)
    {
        minDate = date;
    }

    public void setMaxDate(Date date)
    {
        maxDate = date;
    }

    public void setCallback(Callback callback)
    {
        mCallback = callback;
    }

    public void setFragmentManager(FragmentManager manager)
    {
        mManager = manager;
    }
}
