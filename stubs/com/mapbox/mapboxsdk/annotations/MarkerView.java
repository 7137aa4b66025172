// Stand-in for the map SDK's view-backed marker (the real SDK is a native renderer that cannot run on the
// JVM); here it is a marker like the others.
package com.mapbox.mapboxsdk.annotations;

public class MarkerView extends Marker {

    public MarkerView(BaseMarkerOptions options) {
        super(options);
    }
}
