/*
 * Mapbox marker built from PinMarkerOptions that also keeps the MapPoint it shows, its MapboxMap,
 * a one-character label and an index, all fixed at construction, with getters for the point, map
 * and index.
 */
package unnamed;

import com.zenlatia.portal.commons.PinMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class PinMarker extends Marker {

    private MapPoint pin;
    private MapboxMap map;
    private char label;
    private int index;

    public PinMarker(PinMarkerOptions markerOptions, MapPoint pin, char label, int index, MapboxMap map) {
        super(markerOptions);
        this.pin = pin;
        this.map = map;
        this.label = label;
        this.index = index;
    }

    public MapPoint getPin() {
        return this.pin;
    }

    public MapboxMap getMap() {
        return this.map;
    }

    public int getIndex() {
        return this.index;
    }
}
