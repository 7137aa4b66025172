// Stand-in for the map SDK's map controls settings (the real SDK is a native renderer that cannot run on the
// JVM): nothing is drawn, so the settings are only kept.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private boolean compassEnabled = true;
    private boolean attributionEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setAttributionEnabled(boolean attributionEnabled) {
        this.attributionEnabled = attributionEnabled;
    }

    public boolean isAttributionEnabled() {
        return attributionEnabled;
    }
}
