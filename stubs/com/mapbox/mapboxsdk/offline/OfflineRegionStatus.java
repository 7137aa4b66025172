// Stand-in for the map SDK's offline download status (the real SDK is a native renderer that cannot run on
// the JVM). Nothing is fetched, so the sizes stay 0.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {

    private final int downloadState;
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    /** The count comes from the definition's tile grid, so it is always exact. */
    public boolean isRequiredResourceCountPrecise() {
        return true;
    }

    public long getCompletedResourceSize() {
        return 0;
    }

    public long getCompletedTileSize() {
        return 0;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }
}
