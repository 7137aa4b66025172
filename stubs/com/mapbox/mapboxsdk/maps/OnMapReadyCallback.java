// Stand-in for the map SDK's map-ready callback (the real SDK is a native renderer that cannot run on the
// JVM).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
