/*
 * A JobService that replays queued track events from files under filesDir/trackdata to the portal
 * API. Each line of a file has the form "event:json" and becomes one asynchronous track call, and
 * a file is deleted once it has yielded at least one line.
 */
package com.zenlatia.commons;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.zenlatia.MainApp;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackWorker extends JobService {


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        sendTracks();
        // Returning false tells the system the job is finished; the track calls keep running on
        // their own threads.
        return false;
    }

    private void sendTrackLine(String data) {
        Log.d("track", "json content" + data);
        try {
            // Splits at the first colon: "open:{\"id\":3}" gives event "open" and data {"id":3},
            // while "open:" gives an empty JSONObject. A line with no colon makes substring throw
            // StringIndexOutOfBoundsException, which this catch does not handle.
            String trackEvent = data.substring(0, data.indexOf(":"));
            String trackData = data.substring(data.indexOf(":")+1);
            JSONObject jsonObject = new JSONObject();
            if(trackData.length()>0){
                jsonObject = new JSONObject(trackData);
            }
            MainApp.portalApi
                    .track(trackEvent, jsonObject, new JSONObject(), "")
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e("track", "track request failed", throwable);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized, so overlapping calls on the same service instance do not read the same files
     * at once.
     */
    public synchronized void sendTracks() {
        Log.d("sendTrackToServer", "okkkkk");
        File directory = new File(MainApp.getInstance().getFilesDir() + "/trackdata");
        if (directory.exists()) {
            for (final File trackFile : directory.listFiles()) {
                // A vanished file ends the whole method, leaving the remaining files for a later
                // run.
                if (!trackFile.exists())
                    return;

                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(trackFile));
                    try {
                        boolean truncate = true;
                        try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
                            for (String data = reader.readLine(); data != null; data = reader.readLine()) {
                                truncate = false;
                                sendTrackLine(data);
                            }
                            // truncate stays true for an empty file, so empty files are kept. A
                            // file with lines is deleted once every line has been dispatched,
                            // before any of the calls completes.
                            if (!truncate)
                                trackFile.delete();
                        }
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                }
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false asks the system not to reschedule a stopped job.
        return false;
    }
}
