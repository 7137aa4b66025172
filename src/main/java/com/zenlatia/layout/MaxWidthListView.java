/*
 * Reads a width cap and two flags in the XML constructor, then uses the cap in onMeasure and the
 * flags in setAdapter. The context-only constructor leaves no cap and both flags false.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlatia.seh.R;
import unnamed.SearchSiteAdapter;

/**
 * Provides a <code>ListView</code> whose width is capped by the attribute <code>maxWidth</code>.
 * The booking / portal visibility attributes are passed on to a <code>SearchSiteAdapter</code>.
 */
public class MaxWidthListView extends ListView {
    private int mMaxWidth = Integer.MAX_VALUE;
	private boolean mShowBook = false;
	private boolean mShowPortal = false;

    public MaxWidthListView(Context context) {
        super(context);
    }

    public MaxWidthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthView);
        mMaxWidth = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
		// Indices 2 and 3 hold the booking and portal flags; both default to false when absent.
		mShowBook = a.getBoolean(2, false);
		mShowPortal = a.getBoolean(3, false);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // A 600 px offer under a 900 px cap is left alone; a 1000 px offer becomes 900 px with the
        // same mode.
        if (size > mMaxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth,
                    MeasureSpec.getMode(widthMeasureSpec));
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	@Override
	public void setAdapter(ListAdapter adapter) {

		// The flags reach the adapter before super.setAdapter, and only when it is a
		// SearchSiteAdapter.
		if(adapter instanceof SearchSiteAdapter) {
			SearchSiteAdapter siteAdapter = (SearchSiteAdapter) adapter;
			siteAdapter.setBookingVisible(mShowBook);
			siteAdapter.setPortalVisible(mShowPortal);
		}
		super.setAdapter(adapter);
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

	/**
	 * These return the values read from XML; nothing else in the class changes them.
	 */
	public boolean getShowBook() {
		return mShowBook;
	}

	public boolean getShowPortal() {
		return mShowPortal;
	}
}
