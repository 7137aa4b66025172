// Stand-in for the map SDK's style layer (the real SDK is a native renderer that cannot run on the JVM):
// an id and the properties set on it, kept by name; nothing is drawn.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    /** "visible" unless set otherwise. */
    public PropertyValue<String> getVisibility() {
        return property("visibility", "visible");
    }

    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> property(String name, T unset) {
        PropertyValue<?> value = properties.get(name);
        return value != null ? (PropertyValue<T>) value : new PropertyValue<>(name, unset);
    }
}
