// Stand-in for the map SDK's offline download error (the real SDK is a native renderer that cannot run on
// the JVM).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {

    private final String reason;
    private final String message;

    public OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
