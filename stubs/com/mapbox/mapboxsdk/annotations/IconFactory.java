// Stand-in for the map SDK's icon factory (the real SDK is a native renderer that cannot run on the JVM):
// wraps bitmaps into icons with fresh ids.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {

    private static IconFactory instance;
    private int nextId;

    private IconFactory() {
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory();
        }
        return instance;
    }

    public synchronized Icon fromBitmap(Bitmap bitmap) {
        return new Icon("icon_" + (nextId++), bitmap);
    }

    /** Rebuilds an icon read back from a parcel, keeping its id. */
    public static Icon recreate(String iconId, Bitmap bitmap) {
        return new Icon(iconId, bitmap);
    }
}
