// Stand-in for the map SDK's plain marker options (the real SDK is a native renderer that cannot run on
// the JVM).
package com.mapbox.mapboxsdk.annotations;

public final class MarkerOptions extends BaseMarkerOptions<Marker, MarkerOptions> {

    @Override
    public MarkerOptions getThis() {
        return this;
    }

    @Override
    public Marker getMarker() {
        return new Marker(this);
    }
}
