/*
 * A quantity stepper whose minus and plus buttons change an integer shown in a text view; that
 * text is the only place the value is kept. Every change restyles the minus button: with
 * removeOnZero on and a value of 1 or less it becomes a red close icon, otherwise a black minus
 * sign. Button clicks report the new value and the attached CartItem to a single OnChangeListener,
 * while setValue updates the display silently.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.seh.R;

import unnamed.CartItem;

public class EditableNumber extends LinearLayout
{
	private TextView tvValue;
	private TextView lessQuantity;
	private CartItem mItem;
	private OnChangeListener mListener;

	/**
	 * When false, the minus button always keeps the plain minus style.
	 */
	private boolean removeOnZero = true;

	public interface OnChangeListener
	{
		void onValueChanged(int newValue, CartItem item);
	}

	public EditableNumber(Context context)
	{
		super(context);
		// With null attributes the lookup yields defaults, so layout_editable_number is inflated.
		init(context, null);
	}

	public EditableNumber(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public EditableNumber(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		TypedArray TA = context.obtainStyledAttributes(attrs, R.styleable.EditableNumber);
		int resource = TA.getResourceId(0, R.layout.layout_editable_number);
		TA.recycle();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(resource, this, true);

		tvValue = (TextView)findViewById(R.id.tvQuantity);
		lessQuantity = (TextView)findViewById(R.id.tvQuantityLess);
		TextView moreQuantity = (TextView)findViewById(R.id.tvQuantityMore);

		lessQuantity.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The value is re-parsed from the displayed text on each click, so that text must
				// hold an integer.
				int newValue = Integer.parseInt(tvValue.getText().toString()) - 1;

				// Checks the value after the step: going from 2 to 1 already shows the close icon.
				if (removeOnZero && newValue <= 1)
				{
					lessQuantity.setText(getResources().getString(R.string.ic_close));
					lessQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					lessQuantity.setTextColor(getResources().getColor(R.color.red_error));
				}
				else
				{
					lessQuantity.setText(getResources().getString(R.string.ic_minus));
					lessQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					lessQuantity.setTextColor(Color.parseColor("#000000"));
				}

				tvValue.setText(String.valueOf(newValue));

				if (mListener != null)
					mListener.onValueChanged(newValue, mItem);
			}
		});

		moreQuantity.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int newValue = Integer.parseInt(tvValue.getText().toString()) + 1;

				// Going from 1 to 2 restores the minus style; going from 0 to 1 keeps the close
				// icon.
				if (removeOnZero && newValue <= 1)
				{
					lessQuantity.setText(getResources().getString(R.string.ic_close));
					lessQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					lessQuantity.setTextColor(getResources().getColor(R.color.red_error));
				}
				else
				{
					lessQuantity.setText(getResources().getString(R.string.ic_minus));
					lessQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					lessQuantity.setTextColor(Color.parseColor("#000000"));
				}

				tvValue.setText(String.valueOf(newValue));

				if (mListener != null)
					mListener.onValueChanged(newValue, mItem);
			}
		});
	}

	/**
	 * Parses the displayed text, so it throws NumberFormatException if the text is not an integer.
	 */
	public int getValue()
	{
		return Integer.parseInt(tvValue.getText().toString());
	}

	/**
	 * Applies the same style rule as the buttons but does not notify the listener.
	 */
	public void setValue(int value)
	{
		tvValue.setText(String.valueOf(value));

		if (removeOnZero && value <= 1)
		{
			lessQuantity.setText(getResources().getString(R.string.ic_close));
			lessQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			lessQuantity.setTextColor(getResources().getColor(R.color.red_error));
		}
		else
		{
			lessQuantity.setText(getResources().getString(R.string.ic_minus));
			lessQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			lessQuantity.setTextColor(Color.parseColor("#000000"));
		}
	}

	public void setCartItem(CartItem item)
	{
		mItem = item;
	}

	public void setRemoveOnZero(boolean zero)
	{
		removeOnZero = zero;
	}

	/**
	 * Holds a single listener, so each call replaces the previous one.
	 */
	public void addOnChangeListener(OnChangeListener listener)
	{
		mListener = listener;
	}
}
