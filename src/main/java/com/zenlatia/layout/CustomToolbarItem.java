/*
 * Reads an action string and a show rule from XML attributes and makes the item clickable unless
 * the action is "none". isVisible(showHome) maps the rule: "never" hides, "always" shows, "home"
 * follows the caller's flag, and any other value shows. The one-argument constructor reads no
 * attributes, so both fields stay null.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenlatia.seh.R;

public class CustomToolbarItem extends LinearLayout
{
	private String mAction;
	private String mShow;

	public static final String NEVER_SHOW = "never";
	public static final String ALWAYS_SHOW = "always";
	public static final String SHOW_HOME = "home";

	public CustomToolbarItem(Context context)
	{
		super(context);
	}

	public CustomToolbarItem(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public CustomToolbarItem(final Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(final Context context, AttributeSet attrs)
	{
		TypedArray TA = context.obtainStyledAttributes(attrs, R.styleable.CustomToolbarItem);

		mAction = TA.getString(0);
		mShow = TA.getString(1);

		if (!mAction.equals("none"))
		{
			setClickable(true);
		}

		TA.recycle();
	}

	public String getAction()
	{
		return mAction;
	}

	/**
	 * Unlike "never", an unrecognised rule falls to default and counts as visible.
	 */
	public boolean isVisible(boolean showHome)
	{
		switch (mShow)
		{
			case NEVER_SHOW:
			{
				return false;
			}

			case ALWAYS_SHOW:
			{
				return true;
			}

			case SHOW_HOME:
			{
				return showHome;
			}

			default:
				return true;
		}
	}
}
