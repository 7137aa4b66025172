/*
 * Adds nothing to View: the two-argument constructor forwards to the three-argument one with style
 * 0.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IntroView extends View {
	public IntroView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IntroView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
