/*
 * Wraps one TextView in a bordered layout as a time field. Tapping it opens a TimePickerDialog
 * that starts at the shown time, or at the current time when none parses. The dialog's result
 * comes back through a DialogCallback, setTime formats it into 12- or 24-hour text, and that text
 * is handed to the optional Callback. The displayed text is the only stored time, and getTime
 * parses it back.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.model.Callback;
import com.zenlatia.model.DialogCallback;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.TimePickerDialog;

public class TimePickerView extends RelativeLayout{
	private WeakReference<TextView> wTimePicker;
	private Callback mCallback;
	private int viewId;

	public TimePickerView(Context context) {
		super(context);
		init(context, null);
	}
	
	public TimePickerView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr);
	}
	
	public TimePickerView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context, attr);
	}
	
	private void init(Context context, AttributeSet attr) {
		String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(inflaterService);
		li.inflate(R.layout.timepicker_view, this, true);
		
		this.setBackgroundResource(R.drawable.portal_input_background);
		
		TextView tvTimePicker = (TextView)findViewById(R.id.tvTimePicker);
		wTimePicker = new WeakReference<TextView>(tvTimePicker);
		
		// viewId only tags dialog results, so a result carrying another caller's id is ignored.
		viewId = generateViewId();
		tvTimePicker.setInputType(InputType.TYPE_DATETIME_VARIATION_TIME);
		tvTimePicker.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				final int t[] = getTime();
				Calendar cal = Calendar.getInstance();
				// A -1 from getTime means nothing parsed, so the dialog starts at the current hour
				// or minute instead.
				final int hour = (t[0] > -1 ? t[0] : cal.get(Calendar.HOUR_OF_DAY));
				final int minute = (t[1] > -1 ? t[1] : cal.get(Calendar.MINUTE));
				TimePickerDialog.newInstance(viewId, hour, minute, 0).setCallback(new DialogCallback() {
					public void execute(int callerId, int resultCode, Intent data) {
						if(callerId == viewId) {
							Bundle dateTime = data.getExtras();
							// A missing "hour" or "minute" extra falls back to 0.
							int hour = dateTime.getInt("hour", 0);
							int minute = dateTime.getInt("minute", 0);
							
							setTime(hour, minute);
							if(mCallback != null) {
								mCallback.execute(wTimePicker.get().getText().toString());
							}
						}
					}
				}).show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_time");
			}
		});
	}
	
	public void setTime(int hour, int minute) {
		Date date = new Date();
		date.setHours(hour);
		date.setMinutes(minute);
		
		// A user whose language is "en" sees 19:30 as "07:30 PM", and everyone else sees "19:30".
		// The Date keeps today's date and seconds, which the pattern ignores.
		SimpleDateFormat dateFormat = new SimpleDateFormat((MainApp.getCurrentUser().getLang().equals("en")) ? "hh:mm a" : "HH:mm");
		
		TextView tvTimePicker = wTimePicker.get();
		if(tvTimePicker != null) {
			tvTimePicker.setText(dateFormat.format(date));
		}
	}
	
	public void setTime(String time) {
		wTimePicker.get().setText(time);
	}
	
	public String getFormattedTime() {
		return wTimePicker.get().getText().toString();
	}
	
	public int[] getTime() {
		int hourAndMinute[] = {-1, -1};
		String s = wTimePicker.get().getText().toString();
		// The placeholder "--:--", text without a colon, or text with more than one colon all
		// leave both values at -1. A non-numeric part makes Integer.parseInt throw.
		if(s.contentEquals("--:--")) {
			hourAndMinute[0] = hourAndMinute[1] = -1;
		}
		else if(s.contains(":")) {
			String[] hhmm = s.split(":");
			if(hhmm.length == 2) {
				String[] minuteAndPeriod = hhmm[1].trim().split(" ", 2);
				hourAndMinute[0] = Integer.parseInt(hhmm[0]);
				hourAndMinute[1] = Integer.parseInt(minuteAndPeriod[0]);
				// 12-hour format ends with an AM/PM marker
				if(minuteAndPeriod.length > 1) {
					boolean pm = minuteAndPeriod[1].trim().equalsIgnoreCase(new DateFormatSymbols().getAmPmStrings()[Calendar.PM]);
					// "07:30 PM" becomes 7 % 12 + 12 = 19, and "12:15 AM" becomes 0. PM is matched
					// against the default locale's marker.
					hourAndMinute[0] = hourAndMinute[0] % 12 + (pm ? 12 : 0);
				}
			}
		}

		return hourAndMinute;
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
}
