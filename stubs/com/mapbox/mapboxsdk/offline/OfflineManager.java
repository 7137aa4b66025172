// Stand-in for the map SDK's offline manager (the real SDK is a native renderer that cannot run on the JVM):
// creates regions from their definition, on the main looper, and keeps them in memory.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OfflineManager {

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    private static OfflineManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        mainHandler.post(() -> {
            OfflineRegion region = new OfflineRegion(nextId++, definition, metadata);
            regions.add(region);
            callback.onCreate(region);
        });
    }

    public List<OfflineRegion> getOfflineRegions() {
        return new ArrayList<>(regions);
    }
}
