// Stand-in for the push SDK family's analytics. The real one reports to Google's servers through Play
// services, neither of which is here; this one only logs what it is told.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "Analytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d(TAG, "screen " + screenName + " (" + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()) + ")");
    }

    public void setUserId(String id) {
        Log.d(TAG, "user id " + id);
    }
}
