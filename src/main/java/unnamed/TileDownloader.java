/*
 * Downloads one map tile into the shared SQLite tiles table unless a row for its zoom, column and
 * row already exists. run() checks OfflineMapDownloader.database under a lock on that database,
 * streams the PNG over HTTPS into memory, then inserts it as a blob. cancel() may come from
 * another thread, and the volatile flag is checked before fetching, between reads and before
 * inserting. Every path through run() ends by marking this tile's slot done and incrementing the
 * shared completed count.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.zenlatia.model.Tile;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class TileDownloader implements Runnable {

    private volatile boolean cancelled = false;
    /**
     * Starts true and is cleared only at the very end of run(); getRunning() reports it.
     */
    private boolean running = true;

    private Tile tile = null;
    /**
     * Position of this tile in OfflineMapDownloader.tileStatuses, set to true when run() finishes.
     */
    private int index;

    public TileDownloader(Tile t, int i) {
        this.tile = t;
        this.index = i;
    }

    public TileDownloader() {
    }

    public void run() {

        byte[] buffer = new byte[4096];
        int n;
        StringBuilder sb = new StringBuilder();

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        Cursor c = null;

        try {
            // Query to check if the tile is already downloaded
            sb.setLength(0);
            sb.append("SELECT zoom_level FROM tiles")
                    .append(" WHERE zoom_level=").append(tile.getZoom())
                    .append(" AND tile_column=").append(tile.getX())
                    .append(" AND tile_row=").append(tile.getY());

            // If the database is closed, c stays null, so the download is skipped but the tile is
            // still counted as completed.
            synchronized (OfflineMapDownloader.database) {
                if (OfflineMapDownloader.database.isOpen()) {
                    c = OfflineMapDownloader.database.rawQuery(sb.toString(), null);
                }
            }

            // normal tile download
            if (c != null && !c.moveToFirst() && !cancelled) {

                sb.setLength(0);
                // The stored row is flipped for the URL: at zoom 3 with y=2 the request uses 8 - 1
                // - 2 = 5.
                String URLString =
                        sb.append("https://api.tiles.mapbox.com/v4/")
                                .append(PortalActivityMain.currentActivity.getString(R.string.mapbox_map_id))
                                .append("/").append(tile.getZoom())
                                .append("/").append(tile.getX())
                                .append("/").append((int) Math.pow(2, tile.getZoom()) - 1 - tile.getY())
                                .append(".png?access_token=").append(PortalActivityMain.currentActivity.getString(R.string.mapbox_access_token))
                                .toString();

                is = new URL(URLString).openStream();
                baos = new ByteArrayOutputStream();

                // read returns -1 at end of stream, which ends the loop.
                while ((n = is.read(buffer)) > 0) {
                    if (cancelled) break;
                    baos.write(buffer, 0, n);
                }

                // A cancelled download leaves a partial buffer, which is discarded rather than
                // stored.
                if (!cancelled) {

                    SQLiteStatement insert = OfflineMapDownloader.database.compileStatement("INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES(?, ?, ?, ?)");
                    try {
                        insert.bindString(1, String.valueOf(tile.getZoom()));
                        insert.bindString(2, String.valueOf(tile.getX()));
                        insert.bindString(3, String.valueOf(tile.getY()));
                        insert.bindBlob(4, baos.toByteArray());
                        insert.execute();
                        insert.clearBindings();
                    } finally {
                        insert.close();
                    }
                } else {
                    Log.d("DOWNLOAD TILES", "INTERRUPT");
                }
            }

        } catch (SQLiteConstraintException | IOException e) {
            e.printStackTrace();
            // An I/O or constraint failure flags the whole download run as unsuccessful, but this
            // tile is still counted below.
            OfflineMapDownloader.setSuccess(false);
        } finally {

            if (c != null)
                c.close();
            if (is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Runs on success, cancellation and caught failures alike, so progress tracking always
            // advances by one tile.
            OfflineMapDownloader.tileStatuses.set(index, true);
            OfflineMapDownloader.completedCount.addAndGet(1);
            running = false;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean getRunning() {
        return running;
    }

}
