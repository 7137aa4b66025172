/*
 * Holds a breadcrumb trail in the most recently constructed instance, reached through static
 * fields so the static methods need no view reference. addElement appends a crumb and tints the
 * previous one, removeLast and showBcCategorie trim the trail from the end, and a crumb click runs
 * showBcCategorie with its tag. An instance must be constructed, and a listener set, before these
 * methods run.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.seh.R;

import unnamed.OrderablePagerAdapter;

public class OrderableBreadCrumb extends LinearLayout {

	private static LayoutInflater mInflater;
	private static LinearLayout mInstance;
	private static OrderablePagerAdapter.OnCategoryClickListener mListener;

    public OrderableBreadCrumb(Context context) {
        super(context);
        mInstance=this;
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public OrderableBreadCrumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInstance=this;
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	/**
	 * The inflater argument is used here, not the static field of the same name.
	 */
	public static void addElement(String name, int id, LayoutInflater mInflater){
		View view = mInflater.inflate(R.layout.portal_adapter_orderable_breadcrumb, mInstance, false);
		((TextView)view.findViewById(R.id.tvName)).setText(name);
		view.setTag(id);
		// When a crumb already exists, the trail is shown and the current last crumb is tinted
		// before the new one is appended.
		if(mInstance.getChildCount() >= 1){
			mInstance.setVisibility(View.VISIBLE);
			mInstance.getChildAt(mInstance.getChildCount()-1).setBackgroundColor(Color.parseColor("#66FFFFFF"));
		}
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBcCategorie((Integer) v.getTag());
			}
		});
		mInstance.addView(view, mInstance.getChildCount());
	}

	public static void removeLast(){
		int index= mInstance.getChildCount();
		mInstance.removeViewAt(index-1);
		if(mInstance.getChildCount() <=1){
			mInstance.setVisibility(View.GONE);
		}
	}

	public static void clearElements(){
		int index= mInstance.getChildCount();
		// The loop stops at index 1, so the first child is never removed.
		while(index >= 1){
			if(mInstance.getChildAt(index) != null) {
				mInstance.removeViewAt(index);
			}
			index--;
		}
	}

	public static void showBcCategorie(int id){
		int index= mInstance.getChildCount();
		boolean selected = false;
		// Walks back from the end, removing crumbs until the one tagged id is found at index 1 or
		// above. That crumb is reported by index and cleared of its tint, and everything before it
		// is kept. Example: with tags 1, 2, 3 at indices 1 to 3, id 1 removes indices 3 and 2 and
		// reports 1.
		while(index >=1){
			if(mInstance.getChildAt(index) != null) {
				int tagId = (Integer)mInstance.getChildAt(index).getTag();
				if(!selected && tagId == id){
					mListener.onCategoryClick(index);
					mInstance.getChildAt(index).setBackgroundColor(Color.TRANSPARENT);
					selected = true;
				}
				if(!selected){
					mInstance.removeViewAt(index);
				}
			}
			index--;
		}
	}

	public void setOnCategoryClickListener(OrderablePagerAdapter.OnCategoryClickListener l) {
		mListener = l;
	}
}
