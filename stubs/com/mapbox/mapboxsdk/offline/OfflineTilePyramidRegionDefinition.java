// Stand-in for the map SDK's tile-pyramid region definition (the real SDK is a native renderer that cannot
// run on the JVM): a style, a box and a zoom range, which tell how many map tiles the region holds.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition {

    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;
    private final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    public String getStyleURL() {
        return styleURL;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public float getPixelRatio() {
        return pixelRatio;
    }

    /** Tiles covering the box at one zoom level, in the usual x/y Mercator tile grid. */
    public long getTileCount(int zoom) {
        long columns = tileX(bounds.getLonEast(), zoom) - tileX(bounds.getLonWest(), zoom) + 1;
        long rows = tileY(bounds.getLatSouth(), zoom) - tileY(bounds.getLatNorth(), zoom) + 1;
        return columns * rows;
    }

    /** Tiles of the whole region, over every zoom level of its range. */
    public long getTileCount() {
        long count = 0;
        for (int zoom = (int) Math.floor(minZoom); zoom <= (int) Math.ceil(maxZoom); zoom++) {
            count += getTileCount(zoom);
        }
        return count;
    }

    private static long tileX(double longitude, int zoom) {
        long last = (1L << zoom) - 1;
        return Math.max(0, Math.min(last, (long) Math.floor((longitude + 180) / 360 * (1L << zoom))));
    }

    private static long tileY(double latitude, int zoom) {
        long last = (1L << zoom) - 1;
        double phi = Math.toRadians(latitude);
        double y = (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
        return Math.max(0, Math.min(last, (long) Math.floor(y * (1L << zoom))));
    }
}
