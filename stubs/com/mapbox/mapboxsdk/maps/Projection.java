// Stand-in for the map SDK's projection (the real SDK is a native renderer that cannot run on the JVM):
// spherical Mercator around the camera, the camera target at the centre of the map view, a world
// 512 dp wide at zoom 0 and twice as wide at each zoom level.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {

    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera);
        double x = (worldX(latLng.getLongitude()) - worldX(camera.target.getLongitude())) * size;
        double y = (worldY(latLng.getLatitude()) - worldY(camera.target.getLatitude())) * size;
        return new PointF((float) (x + view.getWidth() / 2.0), (float) (y + view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera);
        double x = worldX(camera.target.getLongitude()) + (point.x - view.getWidth() / 2.0) / size;
        double y = worldY(camera.target.getLatitude()) + (point.y - view.getHeight() / 2.0) / size;
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, x * 360 - 180);
    }

    private double worldSize(CameraPosition camera) {
        return 512 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    private static double worldY(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }
}
