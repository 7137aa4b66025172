package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.seh.R;

/**
 * Provides a text view which shows an icon on the left and a text on the right.
 */
public class IconTextView extends LinearLayout {

	private TextView textView;

	public IconTextView(Context context) {
		super(context);
	}

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public IconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Inflates icon_text_view, which must hold the icon at child 0 and the text at child 1.
	 */
	private void init(Context context, AttributeSet attrs) {
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);

		// Indices follow R.styleable.IconTextView: 0 text, 1 icon text, 2 the flag.
		final String text = styledAttrs.getString(0);
		final String iconText = styledAttrs.getString(1);
		final boolean hasBeenStriked = styledAttrs.getBoolean(2, false);

		styledAttrs.recycle();

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.icon_text_view, this, true);

		final LuFontIcon icon = (LuFontIcon) getChildAt(0);
		// Without the attribute, the icon keeps the text set by the layout.
		if(iconText != null) {
			icon.setText(iconText);
		}

		this.textView = (TextView) getChildAt(1);
		this.textView.setText(text);
		// The strike-through flag is ORed into the current paint flags, so flags already set by the
		// layout are kept.
		if(hasBeenStriked) {
			this.textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public CharSequence getText() {
		return textView.getText();
	}
}
