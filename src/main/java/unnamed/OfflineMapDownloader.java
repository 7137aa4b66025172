/*
 * Downloads the map tiles that cover the visit's bounding box into a SQLite tile database. It runs
 * as a Runnable and hands one TileDownloader per tile to a low-priority pool. Most state is static
 * and shared with the tasks and other classes: the status list, the completed counter, the success
 * flag and the downloading flag. While tasks run, the loop maps progress onto 50–100% of the
 * overall notification. Cancelling clears downloading, which ends both loops in run.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenlatia.MainApp;
import com.zenlatia.model.Tile;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.service.OfflineService;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class OfflineMapDownloader implements Runnable {
    private static OfflineMapDownloader instance;
    private static List<Tile> tiles;
    public static boolean downloading = false;
    private static Integer totalTiles = 0;
    private static Set<TileDownloader> tasks = Collections.synchronizedSet(new HashSet<TileDownloader>());
    public static TileDatabaseHelper dbHelper;
    public static SQLiteDatabase database;
    /**
     * One slot per dispatched tile, starting false; run keeps waiting while any slot is still
     * false.
     */
    public static final List<Boolean> tileStatuses = Collections.synchronizedList(new ArrayList<Boolean>());
    private static Boolean success = true;
    /**
     * Read by the progress loop to turn finished tiles into a percentage.
     */
    public static AtomicInteger completedCount = new AtomicInteger(0);

    /**
     * The tiles of the site's map boundaries (UserVisit) from zoom 13 to 16, rows counted from the
     * bottom, stored in the database at OfflineDownloader's maps path.
     */
    public OfflineMapDownloader(Context context) {
        instance = this;
        dbHelper = new TileDatabaseHelper(context, OfflineDownloader.mapsPath);
        tiles = new ArrayList<>();
        // Rows run from the north-east latitude to the south-west one, because slippy-map row
        // numbers grow towards the south.
        for (int z = 13; z <= 16; z++)
            for (int x = column(UserVisit.longSW, z); x <= column(UserVisit.longNE, z); x++)
                for (int y = row(UserVisit.latNE, z); y <= row(UserVisit.latSW, z); y++)
                    tiles.add(new Tile(z, x, (1 << z) - 1 - y));
        totalTiles = tiles.size();
    }

    private static int column(double lng, int zoom) {
        // Standard Web Mercator column; at zoom 13, longitude 0 gives floor(0.5 × 8192) = 4096.
        return (int) Math.floor((lng + 180) / 360 * (1 << zoom));
    }

    private static int row(double lat, int zoom) {
        double r = Math.toRadians(lat);
        // Standard Web Mercator row, counted from the top, so more northern latitudes give smaller
        // rows.
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom));
    }

    /**
     * Resets all shared state before a run, so leftovers from an earlier or cancelled download do
     * not carry over.
     */
    public void prepare() {
        tileStatuses.clear();
        completedCount.set(0);
        success = true;
        downloading = true;
        database = dbHelper.getWritableDatabase();
        tasks.clear();
        //Update notification to mention map downloading
        OfflineDownloadTask.notificationBuilder.setContentText(MainApp.getInstance().getString(R.string.welcome_label_offline_downloading_map));
    }

    @Override
    public void run() {
        prepare();
        // Dispatching stops early once cancel clears downloading.
        for(int i = 0; i < tiles.size() && downloading; i++) {
            int index;
            // The add and the size read happen under the list's lock, so the index is always the
            // slot just added.
            synchronized (tileStatuses) {
                tileStatuses.add(false);
                index = tileStatuses.size() - 1;
            }
            TileDownloader task = new TileDownloader(tiles.get(i), index);
            ThreadPools.executeLowPriority(task);
            tasks.add(task);
        }
        int lastProgress = -1;
        int progress;
        // Map tiles fill the second half of the overall progress
        while(tileStatuses.contains(false) && downloading){
            // For example, 150 of 600 tiles done gives 50 + 7500 / 600 = 50 + 12 = 62.
            progress = 50 + (completedCount.intValue() * 50 / totalTiles.intValue());
            // The notification is rebuilt only when the integer percentage changes.
            if (lastProgress != progress) {
                OfflineDownloader.setProgress(progress);
                OfflineDownloadTask.notificationBuilder.setProgress(100, progress, false);
                OfflineDownloadTask.notificationManager.notify(0, OfflineDownloadTask.notificationBuilder.build());
                lastProgress = progress;
            }
        }
        synchronized (database) {
            database.close();
        }

        // A cancelled run skips both the ready state and the error state, but it still closes the
        // database and stops the service.
        if(downloading) {
            // Mark offline mode as ready if download wasn't cancelled
            if (success) {
                OfflineDownloader.setProgress(100);
                OfflineDownloader.markCacheReady(PortalActivityMain.currentActivity);
            } else {
                // The error state is shown on the UI thread.
                PortalActivityMain.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OfflineDownloader.showErrorState();
                    }
                });
            }
        }

        //Kill download worker
        OfflineService.getInstance().stopSelf();

        tasks.clear();
        downloading = false;
    }

    /**
     * Can be called from any thread; clearing the flag makes run stop dispatching and waiting.
     */
    public static void cancel() {
        downloading = false;
        //Cancel notification
        OfflineDownloadTask.notificationManager.cancel(0);
        // Cancel tile downloads that are still running
        synchronized (tasks) {
            for (TileDownloader task : tasks) {
                if(task.getRunning()) {
                    task.cancel();
                }
            }
        }
        tasks.clear();
    }

    /**
     * Any single false stays false until the next prepare resets it to true.
     */
    public static void setSuccess(boolean state) { success = state; }
}
