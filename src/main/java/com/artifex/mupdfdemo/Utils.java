/*
 * Converts screen sizes using display metrics from the first Activity passed in. The metrics are
 * cached in static fields, so later calls ignore their Activity argument.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Utils{

    static Integer pxWidth = 0;

    public static DisplayMetrics metrics;

    public static Integer getDeviceWidth(Activity context){
        if(pxWidth == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            pxWidth = metrics.widthPixels;
        }
        
        return pxWidth;
    }
    
    public static float dipToPixels(float dipValue, Activity activity) {

        if(metrics == null) {
            metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        // DENSITY_DEFAULT is 160, so a 480 dpi screen gives a factor of 3.0 and 10 dip becomes 30
        // px.
        float measure = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        return (dipValue * measure);
    }

}
