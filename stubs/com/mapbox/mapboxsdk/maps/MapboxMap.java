// Stand-in for the map SDK's map. The real one is backed by a native renderer (its served package holds
// only Android .so files, which cannot load on the JVM). This one keeps in memory what the code puts on
// the map (markers, selected markers and their info windows, camera, sources and layers) so that it can be
// read back, and answers taps and feature queries from that state through its Projection.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Geometry;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapboxMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    /** How far from a line or point, in dp, a tap or query still hits it. */
    private static final float HIT_SLOP_DP = 8;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter infoWindowAdapter) {
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    // Camera: nothing is animated, a change takes effect at once whatever its duration.

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    // Markers

    /** Puts the marker the options describe on the map and returns it. */
    public Marker addMarker(BaseMarkerOptions options) {
        Marker marker = options.getMarker();
        markers.add(marker);
        return marker;
    }

    /** A copy: removing markers while going through it is safe. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (selectedMarkers.contains(marker)) {
            deselectMarkers();
        }
    }

    /** Selects the marker alone and shows the info window the adapter builds for it. */
    public void selectMarker(Marker marker) {
        if (marker == null) {
            return;
        }
        selectedMarkers.clear();
        selectedMarkers.add(marker);
        marker.showInfoWindow(this, mapView);
    }

    public void deselectMarkers() {
        selectedMarkers.clear();
        mapView.showInfoWindow(null);
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(selectedMarkers);
    }

    // Style

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    /**
     * The features of the visible line layers (all of them, or those named) drawn under the screen
     * point: a line is hit within half its width plus a small slop.
     */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        float density = mapView.getResources().getDisplayMetrics().density;
        List<Feature> found = new ArrayList<>();
        for (Layer layer : layers.values()) {
            if (!(layer instanceof LineLayer) || "none".equals(layer.getVisibility().getValue())
                    || (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId()))) {
                continue;
            }
            Source source = sources.get(((LineLayer) layer).getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            PropertyValue<Float> width = ((LineLayer) layer).getLineWidth();
            float reach = ((width.getValue() == null ? 1f : width.getValue()) / 2 + HIT_SLOP_DP) * density;
            for (Feature feature : ((GeoJsonSource) source).getFeatureCollection().getFeatures()) {
                if (distance(point, feature.getGeometry()) <= reach) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    /** Screen distance from the point to a line string; other geometries are never hit. */
    private double distance(PointF point, Geometry geometry) {
        if (!(geometry instanceof LineString)) {
            return Double.MAX_VALUE;
        }
        double best = Double.MAX_VALUE;
        PointF previous = null;
        for (Position position : ((LineString) geometry).getCoordinates()) {
            PointF current = projection.toScreenLocation(new LatLng(position.getLatitude(), position.getLongitude()));
            best = Math.min(best, segmentDistance(point, previous == null ? current : previous, current));
            previous = current;
        }
        return best;
    }

    private static double segmentDistance(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    /**
     * A tap on the map view: the topmost marker whose icon (drawn above its point, centred) is under
     * the tap is selected; otherwise the selection is cleared and the map click listener gets the
     * tapped coordinates.
     */
    void onTap(PointF point) {
        float slop = HIT_SLOP_DP * mapView.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF anchor = projection.toScreenLocation(marker.getPosition());
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float halfWidth = (bitmap == null ? 0 : bitmap.getWidth() / 2f) + slop;
            float height = (bitmap == null ? 0 : bitmap.getHeight()) + slop;
            if (Math.abs(point.x - anchor.x) <= halfWidth && point.y <= anchor.y + slop && point.y >= anchor.y - height) {
                selectMarker(marker);
                return;
            }
        }
        deselectMarkers();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }
}
