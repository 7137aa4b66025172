// Stand-in for the map SDK's line layer (the real SDK is a native renderer that cannot run on the JVM): the
// lines of one source, with their style properties.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    private final String sourceId;

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /** In dp; null when unset. */
    public PropertyValue<Float> getLineWidth() {
        return property("line-width", null);
    }
}
