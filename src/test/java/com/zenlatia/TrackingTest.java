package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import com.zenlatia.ui.MainActivity;
import org.robolectric.shadows.ShadowDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.stand_in.BeaconRange;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenlatia.commons.TrackWorker;
import com.zenlatia.model.User;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Beacon tracking (J51) and usage tracking (J11): what the app reports to the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTest {
    /** The region BeaconTracker ranges. */
    private static final UUID HOTEL_BEACONS = UUID.fromString("DD3E8277-CB73-427F-8B84-FE1F862662B7");

    /** The phone as a guest has it: Bluetooth and location on, location allowed. */
    private static void beaconRequirementsMet() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** The last event of that type the stand-in received, from this install, whose value at key (in "report" or "data") holds text. */
    private static JsonObject tracked(String type, String key, String text) {
        JsonObject found = null;
        for (JsonElement e : standIn().getAsJsonArray("tracked")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("device") && !t.get("device").isJsonNull() && !t.get("device").getAsString().equals(User.getId())) continue;
            if (type.equals(t.get("type").getAsString()) && t.toString().contains("\"" + key + "\":" + text)) found = t;
        }
        return found;
    }

    /** J51: started from the launcher with its requirements met, the tracker ranges; a hotel beacon in range reaches /v3/device/beacons. */
    @Test
    public void beaconInRangeIsReported() {
        beaconRequirementsMet();
        startHome();
        BeaconRange.place(new Beacon(HOTEL_BEACONS, 12, 7));
        waitInTime(() -> tracked("beacons", "in", "[\"12-7\"]") != null);
        assertEquals(User.getId(), tracked("beacons", "in", "[\"12-7\"]").get("device").getAsString());
        assertEquals(101, standIn().getAsJsonObject("devices").getAsJsonObject(User.getId()).get("onsite").getAsInt());
    }

    /** J51: in a hotel with beacons, the portal asks for Bluetooth; once the guest turns it on, ranging reports the hotel's beacons. */
    @Test
    public void portalAsksForBluetoothThenRanges() {
        beaconRequirementsMet();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        Activity portal = enterHotel(home, "PARC69");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString()
                .contains(portal.getString(com.estimote.sdk.R.string.error_no_bluetooth_enabled)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(portal);
        Intent settings = shadowOf(portal).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_BLUETOOTH_SETTINGS.equals(settings.getAction())) // the queue is the app's: the portal's own start came first
            settings = shadowOf(portal).getNextStartedActivityForResult().intent;
        // the guest turns Bluetooth on in the settings and comes back
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(portal).receiveResult(settings, Activity.RESULT_OK, null);
        BeaconRange.place(new Beacon(HOTEL_BEACONS, 12, 8));
        waitInTime(() -> tracked("beacons", "in", "[\"12-8\"]") != null);
    }

    /** J11: a tracked event ("beaconin") is written, TrackWorker is scheduled, and its run sends it to /analytics/track. */
    @Test
    public void trackedEventReachesAnalytics() {
        beaconRequirementsMet();
        startHome();
        BeaconRange.place(new Beacon(HOTEL_BEACONS, 20, 1));
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        waitInTime(() -> !jobs.getAllPendingJobs().isEmpty());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(TrackWorker.class.getName(), job.getService().getClassName());
        // the system runs the job when its latency has passed
        Robolectric.buildService(TrackWorker.class).create().get().onStartJob(null);
        waitFor(() -> tracked("beaconin", "id", "\"20-1\"") != null);
    }
}
