// Stand-in for the map SDK's camera change factory (the real SDK is a native renderer that cannot run on
// the JVM).
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
