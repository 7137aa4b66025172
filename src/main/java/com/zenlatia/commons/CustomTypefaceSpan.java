/*
 * A text span that draws and measures with a given Typeface, faking bold or italic where the
 * previous paint style asked for it but the new typeface lacks it.
 */
package com.zenlatia.commons;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint, typeface);
    }

    private static void applyStyle(Paint paint, Typeface typeFace) {
        int oldTypeFaceStyle = 0;
        Typeface old = paint.getTypeface();
        if (old != null) {
            oldTypeFaceStyle = old.getStyle();
        }

        // Keeps the style bits the old typeface had that the new one lacks. Old BOLD_ITALIC (3)
        // with new BOLD (1) gives 2, so only the italic skew is faked.
        int fake = oldTypeFaceStyle & ~typeFace.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeFace);
    }
}
