// Stand-in for the map SDK's style property factory (the real SDK is a native renderer that cannot run on
// the JVM): each method names its property and keeps the value.
package com.mapbox.mapboxsdk.style.layers;

public final class PropertyFactory {

    private PropertyFactory() {
    }

    /** "visible" or "none". */
    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Float> lineOpacity(Float value) {
        return new PropertyValue<>("line-opacity", value);
    }

    /** A packed ARGB colour int. */
    public static PropertyValue<Integer> lineColor(int color) {
        return new PropertyValue<>("line-color", color);
    }
}
