/*
 * Builds a horizontal, vertically centred row by inflating one of two layouts into itself, chosen
 * by the small flag. It then picks out the text, icon and progress bar by child position and
 * applies the XML attributes to them. The setters write straight to those cached children, and
 * setEnabled swaps which of icon and progress bar is visible. Only init fills the child
 * references, and only the two constructors that take an AttributeSet call it.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.seh.R;

/**
 * Provides a clickable view which shows a text on the left and an icon on the right. The text can be aligned (right,
 * left, ...) in the aligned "attrs.xml" file. The <code>ProgressBar</code> of the layout is shown in place of the
 * icon when <code>setEnabled</code> switches to false.
 */
public class IconButtonView extends LinearLayout {

	private LuFontIcon icon;
	private TextView textView;
	private ProgressBar progressBar;

	public IconButtonView(Context context) {
		super(context);
	}

	public IconButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public IconButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.IconButtonView);

		// Indices follow R.styleable.IconButtonView: 0 alignment, 1 icon text, 2 text, 3 text
		// size, 4 small flag.
		final String text = styledAttrs.getString(2);
		final String iconText = styledAttrs.getString(1);
		// -1 marks an absent alignment attribute, so the alignment set by the layout is left in
		// place.
		final int textAlignement = styledAttrs.getInt(0, -1);
		// 0 marks an absent size; getDimensionPixelSize has already converted the value to whole
		// pixels.
		final float textSize = styledAttrs.getDimensionPixelSize(3, 0);
		final boolean isSmall = styledAttrs.getBoolean(4, false);

		styledAttrs.recycle();

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClipToPadding(false);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int layoutID = (isSmall) ? R.layout.icon_button_small_view : R.layout.icon_button_view;

		inflater.inflate(layoutID, this, true);

		// The layout may wrap its views in one ViewGroup or inflate them directly here. Either
		// way, positions 0, 1 and 2 must hold the text, icon and progress bar, or the casts fail.
		if (getChildAt(0) instanceof ViewGroup) {
			textView = (TextView) ((ViewGroup) getChildAt(0)).getChildAt(0);
			icon = (LuFontIcon) ((ViewGroup) getChildAt(0)).getChildAt(1);
			progressBar = (ProgressBar) ((ViewGroup) getChildAt(0)).getChildAt(2);
		} else {
			textView = (TextView) getChildAt(0);
			icon = (LuFontIcon) getChildAt(1);
			progressBar = (ProgressBar) getChildAt(2);
		}

		textView.setText(text);
		if (textSize != 0) {
			// The unit is pixels because the attribute was already resolved to pixels; a scaled
			// unit would convert it a second time.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		// Alignment and icon text are applied only for the full-size layout.
		if (!isSmall) {
			if (textAlignement != -1) {
				textView.setTextAlignment(textAlignement);
			}
			if(icon != null && iconText != null) {
				icon.setText(iconText);
			}
		}
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public CharSequence getText() {
		return textView.getText();
	}

	public void setIcon(String charCode) {
		icon.setText(charCode);
	}

	public void setTextWithIcon(String text, String iconCode) {
		setText(text);
		setIcon(iconCode);
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		// GONE rather than INVISIBLE lets the progress bar and the icon take each other's place
		// without leaving an empty slot.
		if (isEnabled) {
			progressBar.setVisibility(GONE);
			if(icon != null) {
				icon.setVisibility(VISIBLE);
			}
		} else {
			progressBar.setVisibility(VISIBLE);
			if(icon != null) {
				icon.setVisibility(GONE);
			}

		}
	}

}
