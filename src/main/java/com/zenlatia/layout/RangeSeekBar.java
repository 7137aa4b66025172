/*
 * Extends the library range slider so it can draw a short unit text in gray at its top right,
 * after the slider itself. setTextUnit stores the text and calls invalidate so onDraw runs again;
 * onDraw skips the text while it is empty.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The served range slider plus a text unit (the booking search's currency symbol), shown in the
 * slider's top right corner.
 */
public class RangeSeekBar<T extends Number> extends org.florescu.android.rangeseekbar.RangeSeekBar<T> {
    private String textUnit = "";
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context) {
        super(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextUnit(String textUnit) {
        // Null is stored as empty, so onDraw never has to check for null.
        this.textUnit = textUnit == null ? "" : textUnit;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textUnit.length() > 0) {
            unitPaint.setColor(Color.GRAY);
            unitPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
            // The x position right-aligns the text to the view's width, and the baseline sits at
            // the text size. Example: at density 2 the size is 28 px, so a unit 20 px wide is
            // drawn from x = width - 20 at y = 28.
            canvas.drawText(textUnit, getWidth() - unitPaint.measureText(textUnit), unitPaint.getTextSize(), unitPaint);
        }
    }
}
