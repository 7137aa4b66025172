/*
 * Started service that runs offline downloads. Each start command with a "modules" JSON array
 * extra builds an OfflineDownloadTask and queues it on the low-priority thread pool. onDestroy
 * ends whichever download is active, or else drops the queued task.
 */
package com.zenlatia.portal.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.OfflineDownloadTask;
import unnamed.OfflineMapDownloader;
import unnamed.ThreadPools;

public class OfflineService extends Service {

    private static OfflineService instance;
    private static OfflineDownloadTask moduleSet;

    public static OfflineService getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Set on every start, so getInstance returns null until the first start command arrives.
        instance = this;
        try {

            if (intent.hasExtra("modules")) {
                moduleSet = OfflineDownloadTask.getInstance(this, new JSONArray(intent.getStringExtra("modules")));
                ThreadPools.executeLowPriority(moduleSet);
            }

        } catch (JSONException e) {
            // Malformed JSON stops the service instead of queuing a task.
            e.printStackTrace();
            stopSelf();
        }

        // If the process is killed, the system restarts the service and redelivers this intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (OfflineDownloadTask.downloading) {
            OfflineDownloadTask.finishDownload(false);
        } else if (OfflineMapDownloader.downloading) {
            OfflineMapDownloader.cancel();
        } else {
            ThreadPools.lowPriorityExecutor.remove(moduleSet);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
