/*
 * Downloads one PDF over HttpURLConnection on a worker thread. It encrypts the data with AES as it
 * streams into a .part file, which is renamed over the target only on success. Each step is
 * reported to the manager's handler as a message whose what is one of the constants below, with
 * the download id in arg2 and a Bundle carrying the final path and title. A local copy is kept,
 * and reported with arg1 -2, when the device is offline or the copy is newer than the server's
 * Last-Modified time. Exceptions are logged and reported as ERROR with a message;title string.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class PdfDownloader implements Runnable {

    private int progress;
    private String fileName;
    private String directory;
    private boolean cancelled = false;
    private String url = "";
    private String title;
    private int id;
    private int linkId;
    /**
     * Points a notification tap back at the current activity's class, with a show extra naming the
     * link and id. The manager attaches it to progress and error notifications.
     */
    private PendingIntent contentIntent;

    /**
     * Message what codes that PdfDownloadManager's handler switches on.
     */
    static final int ERROR = 1005;
    static final int DOWNLOAD_COMPLETE = 1001;
    static final int UPDATE_PROGRESS = 1002;
    static final int DOWNLOAD_INIT = 1000;
    static final int DISPLAY_CURRENT_DOWNLOAD = 1004;
    
    private PdfDownloadManager owner;

    public PdfDownloader(PdfDownloadManager dm, int linkId, int id, String url, String file, String path, String paperTitle) {
        fileName = file;
        directory = path;
        title = paperTitle;
        this.linkId = linkId;
        this.id = id;
        if (url != null)
            this.url = url;
        owner = dm;

        // Reads the manager's static current activity, so the manager must set it before
        // constructing a downloader.
        Intent deep = new Intent(PdfDownloadManager.getCurrentActivity(), PdfDownloadManager.getCurrentActivity().getClass());
        deep.putExtra("show", "/controllers/kiosktitle_smartphone#linkid=" + linkId + "&id=" + id);
        deep.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The id is the request code, and FLAG_CANCEL_CURRENT replaces an earlier pending intent
        // with the same id.
        contentIntent = PendingIntent.getActivity(MainApp.getInstance(), id, deep, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {

        final Bundle data = new Bundle();
        data.putString("file", directory + fileName);
        data.putString("paperTitle", title);

        Message m = Message.obtain(owner.handler, DISPLAY_CURRENT_DOWNLOAD, 0, id, url);
        owner.handler.sendMessage(m);

        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        File file = null;
        HttpURLConnection conn = null;

        try {

            File existingFile = new File(directory + fileName);
            if (existingFile.exists() && !AppUtils.isConnected()) {
                m = Message.obtain(owner.handler, DOWNLOAD_COMPLETE, -2, id);
                m.setData(data);
                owner.handler.sendMessage(m);
            } else {

                URL url2 = new URL(url);
                conn = (HttpURLConnection) url2.openConnection();
                conn.setUseCaches(false);

                final int responseCode = conn.getResponseCode();
                // Only 302, 301 and 303 are followed, and only for one hop; the new connection is
                // not checked again for a redirect.
                boolean redirect = responseCode != HttpURLConnection.HTTP_OK && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER);

                if (redirect) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(location).openConnection();
                }

                int fileLength = conn.getContentLength();

                // Local copy is newer than the remote one: no need to download again
                if (existingFile.exists() && existingFile.lastModified() > conn.getLastModified()) {
                    if (!isCancelled()) {
                        m = Message.obtain(owner.handler, DOWNLOAD_COMPLETE, -2, id);
                        m.setData(data);
                        owner.handler.sendMessage(m);
                    }
                    // Returning here still runs the finally block, which disconnects the
                    // connection.
                    return;
                }

                String tmp_title = fileName;
                // Integer division, so a length of -1 or one under 1024 bytes gives 0 KB, which
                // turns off progress reports.
                int fileLength_kb = fileLength / 1024;
                m = Message.obtain(owner.handler, DOWNLOAD_INIT, fileLength_kb, id, tmp_title);
                owner.handler.sendMessage(m);

                input = new BufferedInputStream(conn.getInputStream());
                file = new File(directory + fileName + ".part");
                // Writes to a temporary file that replaces the previous copy only on success. A
                // cancelled or failed download deletes the temporary file.
                output = new BufferedOutputStream(new FileOutputStream(file), 8192);

                byte readBuffer[] = new byte[8192];
                int total = 0;
                long time = Calendar.getInstance().getTimeInMillis();
                // The downloaded data is stored encrypted on disk
                int bufferSize = 8192;
                byte[] decrypted = new byte[bufferSize];
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec params = new IvParameterSpec(MainApp.getCurrentUser().getIv());
                cipher.init(Cipher.ENCRYPT_MODE, MainApp.getCurrentUser().getSecretKey(), params);
                int readPos;
                // Reads at most half the buffer, 4096 bytes, so the output of cipher.update, which
                // can exceed its input by less than one 16-byte block, fits in the 8192-byte
                // array.
                while (!isCancelled() && (readPos = input.read(readBuffer, 0, readBuffer.length / 2)) >= 0) {
                    output.write(decrypted, 0, cipher.update(readBuffer, 0, readPos, decrypted));
                    total += readPos;
                    int current = total / 1024;

                    // Reports at most every 500 ms, and only once the length is known and at least
                    // 1 KB has arrived. For example, 512 KB of 2048 KB gives 512 * 100 / 2048 =
                    // 25, already truncated before Math.round.
                    if (fileLength_kb > 0 && current > 0 && Calendar.getInstance().getTimeInMillis() - time >= 500) {
                        time = Calendar.getInstance().getTimeInMillis();
                        progress = Math.round(current * 100 / fileLength_kb);
                        Message min = Message.obtain(owner.handler, UPDATE_PROGRESS, this.progress, id);
                        min.setData(data);
                        owner.handler.sendMessage(min);

                    }
                }
                // doFinal emits the last padded block, so the file is complete only after this
                // write.
                output.write(cipher.doFinal());
                output.flush();

                // A cancelled transfer still reaches this point; its .part file is deleted and no
                // message is sent.
                if (isCancelled()) {
                    file.delete();
                } else {
                    // A failed rename becomes an IOException, which the generic catch reports as
                    // an error before deleting the .part file.
                    if (!file.renameTo(existingFile))
                        throw new IOException("Could not move downloaded file into place");
                    // arg1 carries the link id, which the handler treats as a finished transfer
                    // unless it equals -2.
                    m = Message.obtain(owner.handler, DOWNLOAD_COMPLETE, linkId, id);
                    m.setData(data);
                    if (existingFile.exists()) {
                        Log.d("Downloader thread", "OutFile : " + existingFile.getAbsolutePath() + " exists");
                    }
                    owner.handler.sendMessage(m);
                }
            }

        } catch (MalformedURLException e) {
            AppServices.getInstance().logger.logException(e);

            // Each catch builds a localized message followed by ;title, the format the handler
            // splits on.
            String msg = PdfDownloadManager.getCurrentActivity().getString(R.string.kiosk_download_bad_url) + ";" + title;
            m = Message.obtain(owner.handler, ERROR, 0, id, msg);
            owner.handler.sendMessage(m);
            if (file != null)
                file.delete();
            return;
        } catch (FileNotFoundException e) {
            AppServices.getInstance().logger.logException(e);

            String msg = PdfDownloadManager.getCurrentActivity().getString(R.string.kiosk_download_file_not_found) + ";" + title;
            m = Message.obtain(owner.handler, ERROR, 0, id, msg);
            owner.handler.sendMessage(m);
            if (file != null)
                file.delete();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            AppServices.getInstance().logger.logException(e);

            String msg = PdfDownloadManager.getCurrentActivity().getString(R.string.error_title) + ";" + title;
            m = Message.obtain(owner.handler, ERROR, 0, id, msg);
            owner.handler.sendMessage(m);
            if (file != null)
                file.delete();
            return;
        } finally {
            // Runs after the normal path and after every catch, so the streams and the connection
            // are released however run ends.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

}
