// Stand-in for the map SDK's view-backed marker options (the real SDK is a native renderer that cannot run
// on the JVM). The marker is built once, so the one added to the map is the one getMarker returns later.
package com.mapbox.mapboxsdk.annotations;

public final class MarkerViewOptions extends BaseMarkerOptions<MarkerView, MarkerViewOptions> {

    private MarkerView marker;

    @Override
    public MarkerViewOptions getThis() {
        return this;
    }

    @Override
    public MarkerView getMarker() {
        if (marker == null) {
            marker = new MarkerView(this);
        }
        return marker;
    }
}
