/*
 * mPosition carries the row pressed on ACTION_DOWN to the ACTION_UP check; every other action,
 * including cancel, goes to ListView unchanged.
 */
package com.zenlatia.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Provides a <code>ListView</code> with the vertical scrolling disabled: move events are swallowed, and a touch
 * released over another row than the one pressed is cancelled.
 */
public class ScrollDisabledListView extends ListView {
    private int mPosition;

    public ScrollDisabledListView(Context context) {

        super(context);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            mPosition = pointToPosition((int)ev.getX(), (int)ev.getY());
            return super.dispatchTouchEvent(ev);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Returning true consumes the move, so the list never sees a drag and cannot scroll.
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            // If a press starts on row 2 and is released over row 3, the pressed state is cleared
            // and the release is consumed, so no item click fires. If it is released over row 2,
            // ListView handles it as a tap.
            if (pointToPosition((int)ev.getX(), (int)ev.getY()) != mPosition) {
                setPressed(false);
                invalidate();
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
