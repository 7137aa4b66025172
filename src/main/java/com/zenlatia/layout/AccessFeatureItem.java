/*
 * Inflates an optional XML layout into a clickable row. Its visibility and enabled state come from
 * an XML rule ("never", "active" or "always") combined with an active flag. The attribute-reading
 * constructors end by calling invalidate(), which turns the rule into VISIBLE or GONE and sets
 * enabled, activated and focusable. A click marks the row selected and, while the row is enabled,
 * posts a TextValue holding the action string on the default EventBus. setActive only stores the
 * flag, so call invalidate() afterwards to apply it.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.greenrobot.eventbus.EventBus;
import com.zenlatia.seh.R;
import unnamed.TextValue;

public class AccessFeatureItem extends LinearLayout
{
	/**
	 * Starts true, so an "active" row is shown until setActive(false) is followed by invalidate().
	 */
	private boolean mActive = true;
	private String mAction;
	private String mVisibility;
	private Bundle extras = new Bundle();

	public static final String NEVER_SHOW = "never";
	public static final String ACTIVE_ONLY = "active";
	public static final String ALWAYS_SHOW = "always";

	private int mLayout;

	public AccessFeatureItem(Context context)
	{
		super(context);
	}

	public AccessFeatureItem(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public AccessFeatureItem(final Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(final Context context, AttributeSet attrs)
	{
		TypedArray TA = context.obtainStyledAttributes(attrs, R.styleable.AccessFeatureItem);

		// Indices follow the order of R.styleable.AccessFeatureItem: 0 is the layout, 1 the
		// action and 2 the visibility.
		mAction = TA.getString(1);
		mVisibility = TA.getString(2);
		mLayout = TA.getResourceId(0, 0);

		TA.recycle();
		setClickable(true);

		// Without a layout attribute the resource id defaults to 0, so nothing is inflated and no
		// click listener is installed.
		if (mLayout > 0)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(mLayout, this, true);

			setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					v.setSelected(true);

					if (isEnabled())
					{
						TextValue payload = new TextValue(getAction());
						EventBus.getDefault().post(payload);
					}
				}
			});
		}

		invalidate();
	}

	public String getAction()
	{
		return mAction;
	}

	public String getVisible()
	{
	    return mVisibility;
	}
	
	public boolean isVisible()
	{
		
		// The one-argument constructor never reads attributes, so the rule stays null and the row
		// counts as hidden; any unrecognised rule string is hidden too.
		if (mVisibility == null)
		{
			return false;
		}

		switch (mVisibility)
		{
			case NEVER_SHOW:
			{
				return false;
			}

			case ALWAYS_SHOW:
			{
				return true;
			}

			case ACTIVE_ONLY:
			{
				return isActive();
			}

			default:
				return false;
		}
	}

	public void setActive(boolean active)
	{
		mActive = active;
	}

	public boolean isActive()
	{
		return mActive;
	}

	@Override
	public void invalidate()
	{
		setVisibility(isVisible() ? View.VISIBLE : View.GONE);

		// An inactive "always" row stays visible but is disabled, so its listener posts nothing;
		// an inactive "active" row is GONE instead.
		if (ALWAYS_SHOW.equals(mVisibility) && !mActive)
		{
			setEnabled(false);
			setActivated(false);
			setFocusable(false);
		}
		else
		{
			setEnabled(true);
			setFocusable(true);
			setActivated(true);
		}

		super.invalidate();
	}

	public void setExtras(Bundle extras)
	{
		this.extras = extras;
	}

	public Bundle getExtras()
	{
		return extras;
	}
}
