/*
 * Keeps images on disk under the app's cache directory so a web view can be answered from a local
 * file instead of the network. downloadImage fetches a URL once and writes a file holding the
 * response's content encoding line, its content type line, then the raw body. loadResponse reads
 * those two lines back and wraps the rest of the same stream in a WebResourceResponse. Both
 * methods derive the file name from the URL with the same pattern, so a URL must be downloaded
 * before loadResponse can find it. DownloadTask lets a download run on another thread, and the
 * shared cacheEnabled flag can stop new or running downloads.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class mainly stores downloaded images for later reuse
 * by web views.
 */

public class WebImageCache {
    /**
     * Checked before each download and again after each byte copied, so clearing it also ends a
     * copy in progress.
     */
    private boolean cacheEnabled = true;
    private File cacheDir;


    /**
     * Runnable that makes one downloadImage call for its URL on whatever thread runs it; the
     * priority is only stored and returned.
     */
    public static class DownloadTask implements Runnable {
        @Override
        public void run() {
            owner.downloadImage(url);
        }

        private String url;
        private WebImageCache owner;
        /**
         * Left at 0 by the two-argument constructor.
         */
        private float priority;

        public DownloadTask(WebImageCache owner, String url) {
            this.url = url;
            this.owner = owner;
        }

        public DownloadTask(WebImageCache owner, String url, float priority) {
            this.url = url;
            this.owner = owner;
            this.priority = priority;
        }

        public String getUrl() {
            return url;
        }

        public float getPriority () {
            return priority;
        }

    }


    /**
     * The web_images subdirectory is created only if absent, and the result of mkdir is not
     * checked.
     */
    public WebImageCache(Context context) {
        this.cacheDir = new File(context.getCacheDir(), "web_images");
        if (!cacheDir.isDirectory()) {
            cacheDir.mkdir();
        }
    }


    public void setCacheEnabled(boolean b) {
        this.cacheEnabled = b;
    }

    public WebResourceResponse loadResponse(String url) {
        // Group 2 is the last path segment up to its final dot, since [^/]+ is greedy: for
        // "/img/photo.v2.png" the file name is "photo.v2". The directory and extension are
        // dropped, and a last segment without a dot finds no match.
        String regex = "(/)([^/]+)([.])([^/]+)$";
        File file;

        Matcher m = Pattern.compile(regex).matcher(url);
        if (m.find()) {
            String filename = m.group(2);


            file = new File(cacheDir, filename);

            if (file.exists()) {

                FileInputStream in = null;
                try {
                    // A cached file starts with two lines: the encoding and the mime type
                    in = new FileInputStream(file);
                    String enc = "";
                    String mime = "";
                    // read returns -1 at end of file, which the cast turns into (char) -1, so that
                    // value marks a truncated header.
                    Character c = (char) in.read();
                    while (c != '\n') {
                        if (c == (char) -1)
                            throw new IOException("unexpected end of cached file");
                        enc += c;
                        c = (char) in.read();
                    }

                    c = (char) in.read();
                    while (c != '\n') {
                        if (c == (char) -1)
                            throw new IOException("unexpected end of cached file");
                        mime += c;
                        c = (char) in.read();
                    }

                    Log.d("imagecache", "encoding : " + enc + ", mime : " + mime);

                    // The stream now sits at the start of the body and is handed over still open,
                    // so whoever reads the response must close it.
                    WebResourceResponse resp = new WebResourceResponse(mime, enc, in);

                    return resp;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (in != null)
                        try {
                            in.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    return null;
                }


            } else {
                return null;
            }

        } else {
            return null;
        }

    }


    /**
     * Returns -1 when caching is off or the transfer fails, and 0 otherwise, including when the
     * file already exists or the URL has no file name to match.
     */
    public int downloadImage(String url) {
        if (!cacheEnabled)
            return -1;

        String regex = "(/)([^/]+)([.])([^/]+)$";

        Matcher m = Pattern.compile(regex).matcher(url);
        if (m.find()) {
            String filename = m.group(2);

            File file = new File(cacheDir, filename);

            if (file.exists()) {

                return 0;
            } else {
                HttpURLConnection httpcon = null;
                InputStream input = null;
                FileOutputStream out = null;
                try {
                    URL u = new URL(url);
                    httpcon = (HttpURLConnection) u.openConnection();
                    // A missing header makes the getter return null, which concatenation stores as
                    // the text "null"; loadResponse later passes that text on as the encoding or
                    // mime type.
                    String encodinggg = httpcon.getContentEncoding() + "\n";
                    String mimee = httpcon.getContentType() + "\n";

                    input = httpcon.getInputStream();
                    // open new file for writing
                    out = new FileOutputStream(file);

                    out.write(encodinggg.getBytes());
                    out.write(mimee.getBytes());


                    // Copy bytes until the end of the stream or until caching gets disabled
                    int data = input.read();
                    // If cacheEnabled is cleared mid-copy, the loop ends early, the partial file
                    // stays on disk, and the method still returns 0.
                    while (data != -1 && cacheEnabled) {
                        out.write(data);
                        data = input.read();
                    }
                    return 0;

                } catch (IOException e) {
                    e.printStackTrace();
                    // A file is deleted only if it was opened for writing, so a failure while
                    // connecting leaves nothing to remove.
                    if (out != null)
                        file.delete();
                    return -1;
                } finally {
                    if (input != null)
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (out != null)
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (httpcon != null)
                        httpcon.disconnect();

                }
            }
        }
        return 0;
    }
}
