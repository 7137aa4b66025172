/*
 * Drives the offline-download control of the portal screen through a lazily created singleton.
 * init stores the row's views in static fields and installs a click handler that starts or cancels
 * the download depending on the glyph currently shown. startOfflineService launches OfflineService
 * with the module list, and the show*State methods switch the glyph, spinner and progress bar
 * between the idle, running, completed and error looks. markCacheReady writes a marker file and
 * switches to completed. updateState picks the look from the offline flag, the marker, the
 * downloading flag and the progress bar value, which also serves as the stored progress.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.service.OfflineService;
import com.zenlatia.seh.R;

import java.io.File;
import java.io.IOException;

public class OfflineDownloader {

    private static OfflineDownloader instance;
    public static OfflineMapDownloader downloadNotification;
    /**
     * When set, updateState starts the service and then clears the flag.
     */
    public static boolean downloading;
    /**
     * Non-null once markCacheReady has run; updateState then shows the completed look.
     */
    public static File cacheFile;
    private static ProgressBar spinner;
    private static LuFontIcon iconView;
    static String mapsPath;
    private static LinearLayout container;
    private static ProgressBar progressBar;
    private static TextView statusText;
    /**
     * Kept so the click handler can stop the running service; it stays null until the first start.
     */
    public static Intent serviceIntent;

    private OfflineDownloader () {
    }

    /**
     * synchronized, so two threads calling at the same time get the same object.
     */
    public static synchronized OfflineDownloader getInstance() {
        if (instance == null) {
            instance = new OfflineDownloader();
        }
        return instance;
    }

    /**
     * Although called on the instance, init writes static fields. Every static method below
     * therefore uses the views passed to the latest call, and none of them may run before it.
     */
    public void init (LinearLayout container, TextView statusText, LuFontIcon iconView, ProgressBar spinner, ProgressBar progressBar) {
        this.container = container;
        this.statusText = statusText;
        this.iconView = iconView;
        this.spinner = spinner;
        this.progressBar = progressBar;
        this.mapsPath = PortalActivityMain.currentActivity.getApplicationInfo().dataDir + "/zenlatia_maps.mbtiles";
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update state
                if (!OfflineDownloader.iconView.getText().toString().contentEquals(MainApp.getInstance().getResources().getString(R.string.ic_download)) &&
                        !OfflineDownloader.iconView.getText().toString().contentEquals(MainApp.getInstance().getResources().getString(R.string.ic_close))) {
                    // Reached when the glyph is neither download nor close. A checkmark glyph
                    // makes the click do nothing. Any other glyph cancels: it stops the service if
                    // the task is downloading, or else removes the queued task from the
                    // low-priority pool.
                    if (!OfflineDownloader.iconView.getText().toString().contains (MainApp.getInstance().getResources().getString(R.string.ic_checkmark_thin))) {
                        // cancel downloads
                        if (serviceIntent != null && OfflineDownloadTask.downloading)
                            PortalActivityMain.currentActivity.stopService(serviceIntent);
                        else {
                            ThreadPools.lowPriorityExecutor.remove(OfflineDownloadTask.getInstance(MainApp.getInstance().getApplicationContext(), PortalActivityMain.modules));
                        }
                        if (downloadNotification != null)
                            OfflineMapDownloader.cancel();
                        showIdleState();
                    }
                } else {
                    // start download
                    startOfflineService();
                }
            }
        });
    }

    public static void showDownloadProgress() {
        if (!AppUtils.isTablet()) {
            iconView.setText(R.string.ic_square);
            // On phones the spinner's indeterminate drawable is swapped for an animated one. The
            // old drawable's bounds are copied first, so the new one draws in the same place.
            // Tablets use an 18sp square glyph instead.
            Drawable drawable = ResourcesCompat.getDrawable(MainApp.getInstance()
                    .getResources(), R.drawable.indeterminate_progress_small, null);
            Rect tmpRect = spinner.getIndeterminateDrawable().copyBounds();
            spinner.setIndeterminateDrawable(drawable);
            spinner.setVisibility(View.VISIBLE);
            drawable.setBounds(tmpRect);
        } else {
            iconView.setText(R.string.ic_square);
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            spinner.setVisibility(View.VISIBLE);
        }
        setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Phones keep the spinner visible with a stopped drawable and show the arrow glyph. Tablets
     * hide the spinner and show the download glyph.
     */
    public static void showIdleState() {
        if (!AppUtils.isTablet()) {
            iconView.setText(R.string.ic_arrow);
            Drawable drawable = ResourcesCompat.getDrawable(MainApp.getInstance()
                    .getResources(), R.drawable.indeterminate_progress_small_stopped, null);
            Rect tmpRect = spinner.getIndeterminateDrawable().copyBounds();
            spinner.setIndeterminateDrawable(drawable);
            spinner.setVisibility(View.VISIBLE);
            drawable.setBounds(tmpRect);
        } else {
            iconView.setText(R.string.ic_download);
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            spinner.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        setProgress(0);
    }

    /**
     * Progress 100 with the bar visible marks a finished download, and updateState later reads
     * that value.
     */
    public static void showCompletedState() {
        if (!AppUtils.isTablet()) {
            iconView.setText(R.string.ic_checkmark_thin);
            spinner.setVisibility(View.GONE);
        } else {
            iconView.setText(R.string.ic_checkmark_thin);
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            spinner.setVisibility(View.GONE);
        }
        setProgress(100);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the progress value untouched, so a non-zero value keeps pointing updateState at an
     * error or running look.
     */
    public static void showErrorState() {
        if (!AppUtils.isTablet()) {
            iconView.setText(R.string.ic_modalerror);
            spinner.setVisibility(View.GONE);
        } else {
            iconView.setText(R.string.ic_modalerror);
            iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the module list is null. A running prefetch task is cancelled first, the
     * modules are passed to the service as a string extra, and the intent is kept so the download
     * can be cancelled.
     */
    public static void startOfflineService() {
        // start download
        if (PortalActivityMain.modules != null) {
            if (PortalActivityMain.prefetchTask != null && !PortalActivityMain.prefetchTask.isCancelled())
                PortalActivityMain.prefetchTask.cancel(true);
            OfflineDownloader.serviceIntent = new Intent(PortalActivityMain.currentActivity, OfflineService.class);
            serviceIntent.putExtra("modules", PortalActivityMain.modules.toString());
            PortalActivityMain.currentActivity.startService(serviceIntent);
            showDownloadProgress();
        }
    }

    /**
     * Shows an explanation dialog and returns false when the portal is offline; otherwise it
     * returns true with no dialog.
     */
    public static boolean checkOfflineAvailable() {
        if (PortalActivityMain.offline == true) {
            InfoDialogFragment dialog = (InfoDialogFragment) InfoDialogFragment.newInstance(
                    MainApp.getInstance().getString(R.string.offline_feature_not_available_title),
                    MainApp.getInstance().getString(R.string.offline_feature_not_available_text));
            dialog.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_offline");
            return false;
        } else
            return true;
    }

    /**
     * Checks run in priority order: offline, marker file, pending start, then progress. For
     * example, progress 40 while the task is downloading gives the running look with the
     * "downloading" text on phones, and progress 60 gives "download_map", because 55 is the switch
     * point.
     */
    public void updateState() {
        // Offline hides the row on phones, resets progress and calls finishDownload(false) on a
        // task that is still downloading.
        if (PortalActivityMain.offline) {
            if (!AppUtils.isTablet())
                container.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            setProgress(0);
            if (serviceIntent != null && OfflineDownloadTask.downloading)
                OfflineDownloadTask.finishDownload(false);
        } else if (cacheFile != null) {
            // we have completed the download
            showCompletedState();
        } else if (downloading) {
            // we are downloading/starting download
            progressBar.setVisibility(View.VISIBLE);
            setProgress(0);
            startOfflineService();
            // Cleared so that the next updateState call does not start the service again.
            downloading = false;
        } else if (getProgress() != 0 && !OfflineDownloadTask.downloading) {
            // the download was stopped because of an error
            showErrorState();
        } else if ((getProgress() != 0 && getProgress() != 100) || (serviceIntent != null && OfflineDownloadTask.downloading)) {
            // the download is currently ongoing, but not completed
            if (!AppUtils.isTablet()) {
                iconView.setText(MainApp.getInstance().getString(R.string.ic_square));
                Drawable drawable = ResourcesCompat.getDrawable(MainApp.getInstance().getResources(),
                        R.drawable.indeterminate_progress_small, null);
                Rect tmpRect = spinner.getIndeterminateDrawable().copyBounds();
                spinner.setIndeterminateDrawable(drawable);
                drawable.setBounds(tmpRect);
                showStatusMessage(progressBar.getProgress() < 55 ? "downloading" : "download_map");
                progressBar.setVisibility(View.VISIBLE);
            } else {
                iconView.setText(R.string.ic_square);
                iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                spinner.setVisibility(View.VISIBLE);
            }
        } else if (getProgress() != 0)
            showErrorState();
        else {
            showIdleState();
        }

    }

    /**
     * cacheFile is set before the file is created. Even when createNewFile fails and only a stack
     * trace is printed, updateState will still show completion.
     */
    public static void markCacheReady(final Activity currentActivity) {
        cacheFile = new File(currentActivity.getCacheDir(), "CACHE_READY");
        try {
            cacheFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // View changes go through runOnUiThread, so this method can be called off the UI thread.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OfflineDownloader.showCompletedState();
            }
        });
        // Notification 0 gets the ready text, and setProgress(0, 0, false) removes its progress
        // bar.
        OfflineDownloadTask.notificationBuilder.setContentText(MainApp.getInstance().getString(R.string.welcome_label_offline_ready))
                .setProgress(0, 0, false);
        OfflineDownloadTask.notificationManager.notify(0, OfflineDownloadTask.notificationBuilder.build());

    }

    /**
     * The progress bar's own value is the only stored progress; getProgress reads it back for
     * updateState.
     */
    public static void setProgress(int value) {
        progressBar.setProgress(value);
    }

    public static int getProgress() {
        return progressBar.getProgress();
    }

    public static void showStatusMessage(String message) {
        // Only "downloading" and "download_map" change the text; any other message leaves it as it was.
        if (message.equals("downloading")) {
            statusText.setText(MainApp.getInstance().getString(R.string.welcome_label_offline_downloading_content));
        } else if (message.equals("download_map")) {
            statusText.setText(MainApp.getInstance().getString(R.string.welcome_label_offline_downloading_map));
        }
    }

    public static void reset() {
    }

}
