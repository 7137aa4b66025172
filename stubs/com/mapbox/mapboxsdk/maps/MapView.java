// Stand-in for the map SDK's map view. The real one renders tiles natively (its served package holds only
// Android .so files, which cannot load on the JVM). This one is a plain FrameLayout that draws no map:
// it hands out its in-memory MapboxMap on the main looper, shows the info window of the selected marker
// as a child view, and turns a tap into a marker selection or a map click.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final MapboxMap map = new MapboxMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    private View infoWindow;
    private float downX, downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Calls back with the map on the main looper, unless the view is destroyed by then. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    // Nothing is rendered or fetched, so the lifecycle has nothing to start or stop but the map's end.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
    }

    /** Replaces the info window shown over the map; null only removes it. */
    public void showInfoWindow(View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        if (window != null) {
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                performClick();
                map.onTap(new PointF(event.getX(), event.getY()));
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
