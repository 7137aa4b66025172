// Stand-in for the map SDK's offline region (the real SDK is a native renderer that cannot run on the JVM
// and fetches tiles itself). Nothing is fetched here: while the region is active, each step on the main
// looper counts one zoom level of its tiles as done and reports the status to the observer, until all are.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final long id;
    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private OfflineRegionObserver observer;
    private int state = STATE_INACTIVE;
    private int nextZoom;
    private long completed;

    OfflineRegion(long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
        this.nextZoom = (int) Math.floor(definition.getMinZoom());
    }

    public long getID() {
        return id;
    }

    public OfflineTilePyramidRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    /** STATE_ACTIVE starts (or resumes) the download, STATE_INACTIVE pauses it. */
    public void setDownloadState(int state) {
        boolean starting = state == STATE_ACTIVE && this.state != STATE_ACTIVE;
        this.state = state;
        if (starting) {
            mainHandler.post(this::downloadStep);
        }
    }

    private void downloadStep() {
        if (state != STATE_ACTIVE) {
            return;
        }
        if (nextZoom <= (int) Math.ceil(definition.getMaxZoom())) {
            completed += definition.getTileCount(nextZoom++);
        }
        OfflineRegionStatus status = new OfflineRegionStatus(state, completed, definition.getTileCount());
        if (observer != null) {
            observer.onStatusChanged(status);
        }
        if (!status.isComplete() && state == STATE_ACTIVE) {
            mainHandler.post(this::downloadStep);
        }
    }
}
