// Stand-in for the map SDK's bounding box (the real SDK is a native renderer that cannot run on the JVM):
// the smallest box holding every point given to its builder.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonWest() {
        return lonWest;
    }

    public static final class Builder {

        private double north = -90, east = -180, south = 90, west = 180;
        private int count;

        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
            count++;
            return this;
        }

        /** Throws when fewer than two points were included, as a box needs two corners. */
        public LatLngBounds build() {
            if (count < 2) {
                throw new IllegalStateException("A bounding box needs at least two points");
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
