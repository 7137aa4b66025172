// Stand-in for the map SDK's camera change (the real SDK is a native renderer that cannot run on the JVM).
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    /** The camera after this change, starting from current: unset fields keep current's values. */
    public CameraPosition apply(CameraPosition current) {
        return new CameraPosition(position.target != null ? position.target : current.target,
                Double.isNaN(position.zoom) ? current.zoom : position.zoom);
    }
}
