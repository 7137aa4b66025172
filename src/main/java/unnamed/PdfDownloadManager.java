/*
 * Starts PDF downloads and turns the worker's messages into notifications, dialogs and events.
 * startDownload records the calling activity in a shared static field. It then either opens an
 * existing local copy when offline, or hands a PdfDownloader to a low-priority thread pool and
 * tracks it by id. The worker posts to handler with one of PdfDownloader's constants as what and
 * the download id in arg2, and the handler keeps one notification per id. openFile and showToast
 * both act through the static current activity, so startDownload must have run first.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zenlatia.Api;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.seh.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PdfDownloadManager {

    /**
     * Shared by every manager and read by PdfDownloader's constructor and the handler; it is set
     * only in startDownload, so it holds the activity of the latest call.
     */
    private static Activity currentActivity;

    /**
     * Only downloads started with an id other than -1 are registered here, and an entry leaves on
     * completion or error.
     */
    public Map<Integer, PdfDownloader> downloads = new HashMap<Integer, PdfDownloader>();

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Created without a looper argument, so it handles messages on the looper of the thread that
     * builds the manager, while PdfDownloader posts from its worker thread.
     */
    public Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) 
            {
                
                /*
                 *   INIT DOWNLOAD
                 */

                case PdfDownloader.DOWNLOAD_INIT : {
                    int id = msg.arg2;
                    break;
                }
                
                /*
                 *   DOWNLOAD COMPLETE : notify user + show dialog or post event depending on current activity
                 */

                case PdfDownloader.DOWNLOAD_COMPLETE : {
                    final Bundle data = msg.getData();
                    // An arg1 of -2 means the kept local copy is opened at once. Any other value
                    // is the link id of a finished transfer, which gets a notification.
                    if (msg.arg1 != -2) {
                        Intent deep = new Intent(currentActivity, currentActivity.getClass());
                        deep.removeExtra("show");
                        deep.putExtras(data);
                        deep.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        PendingIntent contentIntent = PendingIntent.getActivity(currentActivity.getApplicationContext(), msg.arg2, deep, PendingIntent.FLAG_CANCEL_CURRENT);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(currentActivity);
                        builder.setContentTitle(data.getString("paperTitle")).setContentText(currentActivity.getString(R.string.kiosk_download_complete)).setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setProgress(0, 0, false).setContentIntent(contentIntent);

                        // Cancelling first replaces the progress notification posted under the
                        // same id with the completion one.
                        notificationManager.cancel(msg.arg2);
                        notificationManager.notify(msg.arg2, builder.build());


                        // A main portal that is not stopped shows the finish dialog directly. The
                        // webview activity is told through EventBus instead. Other activities get
                        // only the notification.
                        if (PdfDownloadManager.getCurrentActivity() instanceof PortalActivityMain)  {
                            if(!PortalActivityMain.stopped){
                                DownloadFinishDialogFragment dialog = (DownloadFinishDialogFragment) DownloadFinishDialogFragment.newInstance(msg.arg1,msg.arg2,data.getString("file"),data.getString("paperTitle"));
                                dialog.show(PortalActivityMain.getPortalFragmentManager(),"download_finished");
                            }
                        }
                        else if (PdfDownloadManager.getCurrentActivity() instanceof PortalActivityWebview){
                            DownloadFinishedEvent event = new DownloadFinishedEvent(msg.arg1,msg.arg2,data.getString("file"),data.getString("paperTitle"));
                            EventBus.getDefault().post(event);
                        }
                        
                    } else {
                        openFile(data.getString("file"), data.getString("paperTitle"));
                    }
                    downloads.remove(msg.arg2);
                    int id = msg.arg2;
                    break;
                }
                
                /*
                 *   UPDATE PROGRESS : update notification
                 */

                case PdfDownloader.UPDATE_PROGRESS : {
                    // Drops updates for ids no longer in downloads, such as one that has already
                    // failed. Id -1 is never registered, so its updates still show, but without a
                    // content intent.
                    if (!(msg.arg2 == -1) && !downloads.containsKey(msg.arg2))
                        break;

                    notificationBuilder.setContentTitle(msg.getData().getString("paperTitle")).setContentText(currentActivity.getString(R.string.kiosk_download_in_progress)).setProgress(100, msg.arg1, false);

                    if (downloads.containsKey(msg.arg2))
                        notificationBuilder.setContentIntent(downloads.get(msg.arg2).getContentIntent());

                    notificationManager.notify(msg.arg2, notificationBuilder.build());
                    break;
                }
                
                /*
                 *   DISPLAY CURRENT DOWNLOAD
                 */
                
                case PdfDownloader.DISPLAY_CURRENT_DOWNLOAD : {
                    
                    if (msg.obj != null && msg.obj instanceof String) {
                        String url = (String)msg.obj;
                        if (url.length() > 16)
                            url = url.substring(0, 15)+"...";
                        int id = msg.arg2;
                    }
                    break;
                }
                
                /*
                 *   ERROR : show toast + update notification
                 */
                
                case PdfDownloader.ERROR : {
                    if (msg.obj != null && msg.obj instanceof String) {
                        String error = (String)msg.obj;
                        
                        if (!(msg.arg2 == -1)) {
                            // The error string has the form message;title, so part 0 becomes the
                            // toast and notification text and part 1 the notification title.
                            showToast(error.split(";")[0]);
                            notificationBuilder.setContentTitle(error.split(";")[1]).setContentText(error.split(";")[0]).setProgress(0, 0, false).setContentIntent(downloads.get(msg.arg2).getContentIntent());
                            notificationManager.notify(msg.arg2, notificationBuilder.build());
                            downloads.remove(msg.arg2);
                        }
                    }
                    break;
                }
            }
        };
    };

    /*
     *   START DOWNLOAD
     */

    public void startDownload(Activity act, String url, String pdf_id, String title, String file, Integer linkId, Integer id) {
        
        Log.d("DownloadReadPDF", "start downloading : " + title);

        currentActivity = act;
        AppUtils.deleteTempPdf();
        if (notificationManager == null)
            notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Appends the extension only when it is missing, so report becomes report.pdf while
        // report.pdf stays as it is.
        String fileToDownload = file + (file.endsWith(".pdf") ? "" : ".pdf");
        String path = Environment.getDataDirectory() + "/data/"+Api.customBaseUrl+"/files/";
        // One builder is shared by all later progress and error updates, so each new download
        // resets its title and text.
        notificationBuilder = new NotificationCompat.Builder(act);
        notificationBuilder.setContentTitle(title).setContentText(act.getString(R.string.kiosk_download_in_progress)).setSmallIcon(R.drawable.ic_notification).setAutoCancel(true);

        // With a local copy and no connection, the file is opened directly and no worker runs.
        if (new File(path + fileToDownload).exists() && !AppUtils.isConnected()) {
            openFile(path + fileToDownload, title);
            if(id != -1){

            }
        } else {
            PdfDownloader dl = new PdfDownloader(this, linkId, id, url, fileToDownload, path, title);
            if (id != -1)
                downloads.put(id, dl);
            ThreadPools.executeLowPriority(dl);
        }
    }

    /*
     *   DECRYPT PDF
     */

    public static void openFile(String path, String title) {
        // Runs the decrypt task with the static current activity and the given path and title.
        new PdfDecryptTask(currentActivity, path, title).execute(1);
    }

    
    /*
     *   TOAST
     */

    public static void showToast(String msg) {
        if (msg != null)
            Toast.makeText(currentActivity, msg, Toast.LENGTH_SHORT).show();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

}
