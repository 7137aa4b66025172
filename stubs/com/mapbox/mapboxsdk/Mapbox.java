// Stand-in for the map SDK's entry point. The real SDK is a native map renderer (its served package holds
// only Android .so files, which cannot load on the JVM), so this only keeps the context and access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

import java.util.Objects;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !Objects.equals(accessToken, instance.accessToken)) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }

    public static String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }

    public static Context getApplicationContext() {
        return instance == null ? null : instance.context;
    }
}
