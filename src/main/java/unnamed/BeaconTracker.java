/*
 * Tracks which beacons are nearby and reports arrivals and departures to a backend.
 * checkRequirements starts scanning once the beacon SDK reports no missing system requirements;
 * otherwise it prompts the user through one dialog or permission request. initBeaconManager routes
 * both ranging and Eddystone callbacks into processSeenIds. That method compares each batch of
 * sighted ids with the last-seen map, logs analytics events, and batches new ins and outs into
 * sendBeaconEvents. All state is static and shared across activities, and a failed upload puts its
 * ids back into the pending lists for the next batch.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.estimote.coresdk.common.requirements.SystemRequirementsChecker;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.service.BeaconManager;
import com.zenlatia.MainApp;
import com.zenlatia.model.User;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BeaconTracker {

  static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Matches only the given proximity UUID; the two null arguments leave major and minor
   * unrestricted, so every major/minor pair under that UUID is ranged.
   */
  private static BeaconRegion beaconRegion = new BeaconRegion("ZenlaTiaRegion", UUID.fromString("DD3E8277-CB73-427F-8B84-FE1F862662B7"), null, null);
  private static BeaconManager beaconManager;
  private static boolean scanning;
  private static AlertDialog bluetoothDialog;
  private static AlertDialog locationDialog;
  private static boolean requirementsDeclined;
  /**
   * Last sighting time in epoch milliseconds for each beacon id. An id present here counts as
   * inside, so it raises no further in event until it times out and is removed.
   */
  private static HashMap<String, Long> lastSeenTimes = new HashMap<>();
  /**
   * Ids whose in or out event is waiting to be sent. Filled by processSeenIds and by failed
   * uploads, and cleared after each send attempt.
   */
  private static List<String> pendingIns = new ArrayList<>();
  private static List<String> pendingOuts = new ArrayList<>();

  /**
   * Builds the manager on the application context and registers both listeners; checkRequirements
   * calls this lazily before connecting.
   */
  public static void initBeaconManager() {
    scanning = false;
    beaconManager = new BeaconManager(MainApp.getInstance().getApplicationContext());
    beaconManager.setRangingListener((BeaconManager.BeaconRangingListener) ( region, list ) -> {
      List<String> seenIds = new ArrayList<>();
      for ( int i = 0; i < list.size(); i++ ) {
        // Ranged beacons are identified as "major-minor"; for example, major 100 and minor 7 give
        // "100-7".
        seenIds.add(list.get(i).getMajor() + "-" + list.get(i).getMinor());
      }
      processSeenIds(seenIds);
    });
    beaconManager.setEddystoneListener(list -> {
      List<String> seenIds = new ArrayList<>();
      for ( int i = 0; i < list.size(); i++ ) {
        // Eddystone beacons use the SDK's unique key instead, and both id styles share one
        // lastSeenTimes map. Each listener passes only its own batch, so an id of the other kind
        // looks unseen in that batch and can leave only through the timeout.
        seenIds.add(list.get(i).getUniqueKey());
      }
      processSeenIds(seenIds);
    });
  }

  /**
   * Compares one batch of seen ids with lastSeenTimes. Stale entries become outs and are removed
   * first; then each seen id is refreshed, unknown ones become ins, and any pending ins or outs go
   * out in one request.
   */
  private static void processSeenIds(List<String> seenIds) {
    Iterator beaconQueue = lastSeenTimes.entrySet().iterator();
    Long currentTime = System.currentTimeMillis();
    while ( beaconQueue.hasNext() ) {
      Map.Entry<String, Long> beaconTime = (Map.Entry)beaconQueue.next();
      boolean found = false;
      for ( int i = 0; i < seenIds.size(); i++ ){
        if ( seenIds.get(i).equals(beaconTime.getKey()) ) found = true;
      }
      // Example: an id last seen at 0 ms and absent from a batch at 20000 ms stays. If it is
      // absent at 30000 ms (30000 > 26000), it is reported out and dropped, and a later sighting
      // counts as a new in.
      if ( !found && (currentTime - beaconTime.getValue()) > 26000 ) {
        if ( ! pendingOuts.contains(beaconTime.getKey().toString())) {
          pendingOuts.add(beaconTime.getKey().toString());
          Bundle dimensions = new Bundle();
          dimensions.putString("id", beaconTime.getKey().toString());
          TrackLogger.trackEvent("beaconout", dimensions);
        }
        // Removing through the iterator is required here; removing through the map while iterating
        // its entry set would throw ConcurrentModificationException.
        beaconQueue.remove();
      }
    }
    for ( int i = 0; i < seenIds.size(); i++ ) {
      String macId = seenIds.get(i);
      // The pendingIns check stops a duplicate id in the same batch, or an id requeued by a failed
      // upload, from logging a second in event.
      if ( ! lastSeenTimes.containsKey(macId) && ! pendingIns.contains(macId)) {
        pendingIns.add(macId);
        Bundle dimensions = new Bundle();
        dimensions.putString("id", macId);
        TrackLogger.trackEvent("beaconin", dimensions);
      }
      // Refreshed for every seen id, known or new, so that id's 26000 ms timeout restarts.
      lastSeenTimes.put(macId, currentTime);
    }
    // sendBeaconEvents copies both lists into JSON arrays before it returns, so clearing them here
    // does not change the request. If the upload fails, its callback adds the ids back.
    if (pendingIns.size() > 0 || pendingOuts.size() > 0) {
      sendBeaconEvents(pendingIns, pendingOuts);
      pendingIns.clear();
      pendingOuts.clear();
    }
  }

  /**
   * With an empty set of missing requirements it connects and starts scanning. Otherwise it needs
   * a live activity, showRequirementsDialog set, and no earlier cancel; it then walks the
   * requirements in set order and stops after the first one that actually prompts the user.
   */
  public static void checkRequirements(Boolean showRequirementsDialog, Activity activity) {
    SystemRequirementsChecker.check(MainApp.getInstance(), new SystemRequirementsChecker.Callback() {
      @Override
      public void onRequirementsMissing(EnumSet<SystemRequirementsChecker.Requirement> requirements) {
        if ( requirements.size() == 0 ) {
          // The manager is built once and then reused. The connect callback starts ranging and
          // Eddystone discovery only after the service connection is up.
          if ( beaconManager == null ) initBeaconManager();
          beaconManager.connect(() -> {
            beaconManager.startRanging(beaconRegion);
            beaconManager.startEddystoneDiscovery();
          });
          // Scan for 2500 ms, then wait 10000 ms in the foreground; 5000 ms and 20000 ms in the
          // background.
          beaconManager.setForegroundScanPeriod(2500, 10000);
          beaconManager.setBackgroundScanPeriod(5000, 20000);
        }
        else if ( (activity != null) && ( ! activity.isDestroyed() ) ) {
          // Once set, every later requirement is skipped, so at most one prompt is raised per
          // call.
          boolean requirementFound = false;
          if ( showRequirementsDialog && ! requirementsDeclined ) {
            for ( SystemRequirementsChecker.Requirement requirement : requirements ) {
              if ( requirementFound ) continue;
              else if ( requirement.name().equals(SystemRequirementsChecker.Requirement.BLUETOOTH_DISABLED.name()) ) {
                if ( ! showRequirementsDialog || requirementsDeclined ) continue;
                // The dialog is built once per activity and reused on later calls from it.
                if ( (bluetoothDialog == null || bluetoothDialog.getOwnerActivity() != activity) && (! activity.isFinishing()) ) {
                  // Joins the app's location usage text and the SDK's bluetooth error text with a
                  // CRLF.
                  String message = activity.getString(R.string.nslocationalwaysandwheninuseusagedescription) + "\r\n" + activity.getString(com.estimote.sdk.R.string.error_no_bluetooth_enabled);
                  bluetoothDialog = new AlertDialog.Builder(activity, R.style.Theme_AlertDialog)
                    .setMessage(message)
                    .setPositiveButton(R.string.label_activate, (dialog, which)-> {
                      activity.startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 20);
                      // hide keeps the dialog object without firing the dismiss listener, so the
                      // cached dialog can be shown again on a later call from the same activity.
                      if (bluetoothDialog != null ) bluetoothDialog.hide();
                    })
                    .setNegativeButton(R.string.logout_cancel, (dialog, which) -> {
                      // This flag is static and nothing in this class resets it, so after one
                      // cancel no dialog or permission prompt appears again while the process
                      // lives.
                      requirementsDeclined = true;
                      if (bluetoothDialog != null ) bluetoothDialog.hide();
                    })
                    .setOnDismissListener(dialog -> {
                      // Clears the cache only if it still points at this dialog, so dismissing an
                      // older dialog never discards a newer one built for another activity.
                      if (bluetoothDialog == dialog) bluetoothDialog = null;
                    })
                    .create();
                  bluetoothDialog.setOwnerActivity(activity);
                }
                // Skips if the dialog is already up or the activity is closing. A dialog already
                // showing does not count as found, so a later requirement can still prompt.
                if ( bluetoothDialog == null || bluetoothDialog.isShowing() || activity.isFinishing() ) continue;
                try {
                  bluetoothDialog.show();
                } catch ( Exception e ) {
                  // A failing show leaves requirementFound false, and the loop moves on to the
                  // next requirement.
                  continue;
                }
                requirementFound = true;
              }
              else if ( requirement.name().equals(SystemRequirementsChecker.Requirement.LOCATION_PERMISSION.name()) ) {
                // Asks for fine and coarse location with request code 30; the result arrives in
                // the activity's permission callback, not here.
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 30);
                requirementFound = true;
              }
              else if ( requirement.name().equals(SystemRequirementsChecker.Requirement.LOCATION_DISABLED.name()) ) {
                // Built and cached per activity in the same way as the bluetooth dialog, but with
                // the location-settings message.
                if ( (locationDialog == null || locationDialog.getOwnerActivity() != activity) && (! activity.isFinishing()) ) {
                  String message = activity.getString(R.string.nslocationalwaysandwheninuseusagedescription) + "\r\n" + activity.getString(R.string.error_gps_desactivated);
                    locationDialog = new AlertDialog.Builder(activity, R.style.Theme_AlertDialog)
                    .setMessage(message)
                    .setPositiveButton(R.string.label_activate, (dialog, which)-> {
                      // Opens the system location settings with request code 20, the same code the
                      // bluetooth dialog uses.
                      activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 20);
                      if (locationDialog != null) locationDialog.hide();
                    })
                    .setNegativeButton(R.string.logout_cancel, (dialog, which) -> {
                      requirementsDeclined = true;
                      if (locationDialog != null) locationDialog.hide();
                    })
                    .setOnDismissListener(dialog -> {
                      if (locationDialog == dialog) locationDialog = null;
                    })
                    .create();
                  locationDialog.setOwnerActivity(activity);
                }
                if ( locationDialog == null || locationDialog.isShowing() || activity.isFinishing() ) continue;
                locationDialog.show();
                requirementFound = true;
              }
            }
          }
        }
      }
    });
  }

  /**
   * Posts a JSON object with "auth", "in" and "out" through the API's trackBeacons call,
   * asynchronously. If a response has new_stay set to true, the current user's sites are reloaded.
   * On a network failure each id is merged back into the pending lists without duplicates, so it
   * is resent with the next batch from processSeenIds.
   */
  public static void sendBeaconEvents(List<String> ins, List<String> outs) {
    JSONObject parameters = new JSONObject();
    JSONArray inBeacons = new JSONArray();
    JSONArray outBeacons = new JSONArray();
    for (int i = 0; i < ins.size(); i++) inBeacons.put(ins.get(i));
    for (int i = 0; i < outs.size(); i++) outBeacons.put(outs.get(i));
    try {
      parameters.put("auth", MainApp.getCurrentUser().getAuth());
      parameters.put("in", inBeacons);
      parameters.put("out", outBeacons);
      RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameters.toString());
      Call<ResponseBody> call = MainApp.luApi.trackBeacons(body);
      call.enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          JSONObject responseJson = AppUtils.parseJsonResponse(response);
          try {
            // new_stay must be present, non-null and true; a missing or null key skips the reload
            // instead of throwing.
            if ( responseJson.has("new_stay") && !responseJson.isNull("new_stay") && responseJson.getBoolean("new_stay")) {
              try {
                // A ConnectionException from the reload is swallowed, so a failed refresh does not
                // affect the beacon report.
                MainApp.getCurrentUser().userSites(true);
              } catch (ConnectionException ignored) {}
            }
          } catch ( JSONException e ) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
          // Reads the local JSON arrays, not the caller's lists, which processSeenIds clears right
          // after this method returns.
          for (int i = 0; i < inBeacons.length(); i++) if (! pendingIns.contains(inBeacons.optString(i))) pendingIns.add(inBeacons.optString(i));
          for (int i = 0; i < outBeacons.length(); i++) if (! pendingOuts.contains(outBeacons.optString(i))) pendingOuts.add(outBeacons.optString(i));
        }
      });
    } catch ( JSONException e ) {
      e.printStackTrace();
    }
  }
}
