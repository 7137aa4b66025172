// Stand-in for the map SDK's marker (the real SDK is a native renderer that cannot run on the JVM): a point
// on the map with a title, a snippet and an icon, whose info window the map's adapter builds.
package com.mapbox.mapboxsdk.annotations;

import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;
    private final Icon icon;

    public Marker(BaseMarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Asks the map's info window adapter for this marker's window and shows it over the map view,
     * replacing the window shown before. Returns the window, or null when there is no adapter or
     * it gives none (then nothing is shown).
     */
    public View showInfoWindow(MapboxMap mapboxMap, MapView mapView) {
        MapboxMap.InfoWindowAdapter adapter = mapboxMap.getInfoWindowAdapter();
        View window = adapter == null ? null : adapter.getInfoWindow(this);
        mapView.showInfoWindow(window);
        return window;
    }

    @Override
    public String toString() {
        return "Marker[" + title + " at " + position + "]";
    }
}
