/*
 * Records page events as one text line per file under the app's trackdata folder and schedules
 * TrackWorker to process them. trackEvent serialises the bundle and writes it through
 * writeTrackData, then on API 23 and up schedules a job. writeTrackData picks a fresh file name
 * from the current time.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zenlatia.MainApp;
import com.zenlatia.commons.TrackWorker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TrackLogger {

    public static void trackEvent(String pageName, Bundle bundle) {
        // Events without a page name or bundle are dropped without any output.
        if (bundle == null || pageName == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();

        builder.append(pageName);
        builder.append(":");

        // The bundle is written as a JSON object, the form TrackWorker parses after the first
        // colon: "home" with {a=1, b=2} gives "home:{"a":1,"b":2}".
        Map<String, Object> values = new HashMap<>();
        for (String k : bundle.keySet()) {
            values.put(k, bundle.get(k));
        }
        builder.append(new JSONObject(values));

        writeTrackData(builder.toString());
        Log.d("schedule track service", "okkkkk");

        // Below API 23 the event is only written to disk; nothing here schedules its processing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ComponentName serviceComponent = new ComponentName(MainApp.getInstance(), TrackWorker.class);
            // The job id 1000 is fixed, so a new schedule replaces any pending job with that id
            // instead of queueing another.
            JobInfo.Builder jobBuilder = new JobInfo.Builder(1000, serviceComponent);
            jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // The job runs no sooner than 500 ms later and only with some network connection.
            jobBuilder.setMinimumLatency(500L);

            JobScheduler jobScheduler = MainApp.getInstance().getSystemService(JobScheduler.class);

            jobScheduler.schedule(jobBuilder.build());
        }
    }

    /**
     * Synchronized on the class, so concurrent writers within the process do not pick the same
     * file name.
     */
    synchronized private static void writeTrackData(String trackString) {
        try {
            long stamp = System.currentTimeMillis();
            String filename = "track_" + String.valueOf(stamp);

            Log.d("track storage", MainApp.getInstance().getFilesDir().getAbsolutePath());

            // getFilesDir always exists, so mkdir creating this single level is enough.
            File dir = new File(MainApp.getInstance().getFilesDir() + "/trackdata");
            if (!dir.exists()) {
                dir.mkdir();
            }

            File file = new File(dir, filename);
            // Bumps the stamp by one millisecond until the name is free: if track_1000 exists,
            // track_1001 is tried next.
            while (file.exists()) {
                file = new File(dir, "track_" + String.valueOf(++stamp));
            }

            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // FileOutputStream creates or truncates the file. If it cannot be opened, the
            // FileNotFoundException is logged and this event is not stored.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));

            // try-with-resources closes the writer and the underlying stream, so each file holds
            // one line ending in a newline.
            try (BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter)) {
                    bufferedWriter.write(trackString);
                    bufferedWriter.newLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
