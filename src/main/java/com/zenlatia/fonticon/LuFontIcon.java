package com.zenlatia.fonticon;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zenlatia.seh.R;

public class LuFontIcon extends TextView {
    public LuFontIcon(Context context) {
        super(context);
    }

    public LuFontIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in edit mode so that layout previews work without TypefaceHolder being
        // initialised.
        if (!isInEditMode()) {
            init(context, attrs, this);
        }
    }

    public LuFontIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context, attrs, this);
        }
    }

    /**
     * Applies the icon font, centres the text and sets it to the first FontIcon attribute.
     * Returns false without changing anything when the view, the theme or the attributes are
     * missing.
     */
    public static boolean init(Context context, AttributeSet attributeSet, TextView textView) {
        TypedArray typedArray = null;
        if (textView == null) {
            return false;
        }
        if (context.getTheme() == null) {
            return false;
        }
        if ((typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FontIcon)) == null) {
            return false;
        }
        String icon = typedArray.getString(0);
        // Keeps the view's current style bits while swapping in the icon typeface; a theme
        // without a font family (a framework dialog theme) leaves the view without a typeface.
        textView.setTypeface(TypefaceHolder.getTypeface(), textView.getTypeface() == null ? 0 : textView.getTypeface().getStyle());
        textView.setGravity(Gravity.CENTER);
        textView.setText(icon);
        typedArray.recycle();
        return true;
    }
}
