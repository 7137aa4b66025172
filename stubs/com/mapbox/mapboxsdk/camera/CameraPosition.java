// Stand-in for the map SDK's camera position (the real SDK is a native renderer that cannot run on the JVM).
// A field left unset on the builder (null target, NaN zoom) keeps the map's current value when applied.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition[target " + target + ", zoom " + zoom + "]";
    }

    public static final class Builder {

        private LatLng target;
        private double zoom = Double.NaN;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
