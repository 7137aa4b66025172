// Stand-in for the map SDK's GeoJSON source (the real SDK is a native renderer that cannot run on the JVM):
// keeps the features it was given.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.services.commons.geojson.FeatureCollection;

public class GeoJsonSource extends Source {

    private final FeatureCollection features;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        this.features = features;
    }

    public FeatureCollection getFeatureCollection() {
        return features;
    }
}
