// Stand-in for the beacon SDK's BeaconManager (not served; a device SDK): no radio and no
// service; on the main looper, every scan period it reports to its listeners the beacons and
// Eddystones placed in com.estimote.stand_in.BeaconRange.
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.stand_in.BeaconRange;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

  public interface ServiceReadyCallback {
    void onServiceReady();
  }

  public interface BeaconRangingListener {
    /** Called after every scan for each ranged region, also with an empty list. */
    void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
  }

  public interface EddystoneListener {
    void onEddystonesFound(List<Eddystone> eddystones);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<BeaconRegion> rangedRegions = new ArrayList<>();
  private BeaconRangingListener rangingListener;
  private EddystoneListener eddystoneListener;
  private boolean discoveringEddystones;
  private long scanPeriodMillis = 1000;
  private long waitTimeMillis = 0;

  private final Runnable scanCycle = new Runnable() {
    @Override
    public void run() {
      report();
      handler.postDelayed(this, scanPeriodMillis + waitTimeMillis);
    }
  };

  public BeaconManager(Context context) {
  }

  public void setRangingListener(BeaconRangingListener listener) {
    rangingListener = listener;
  }

  public void setEddystoneListener(EddystoneListener listener) {
    eddystoneListener = listener;
  }

  /** The service is ready once the main looper runs the callback. */
  public void connect(ServiceReadyCallback callback) {
    handler.post(callback::onServiceReady);
  }

  public void startRanging(BeaconRegion region) {
    rangedRegions.add(region);
    restartScanCycle();
  }

  public void startEddystoneDiscovery() {
    discoveringEddystones = true;
    restartScanCycle();
  }

  public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    this.scanPeriodMillis = scanPeriodMillis;
    this.waitTimeMillis = waitTimeMillis;
  }

  /** Kept for the API: the stand-in scans on the foreground period only. */
  public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
  }

  private void restartScanCycle() {
    handler.removeCallbacks(scanCycle);
    handler.postDelayed(scanCycle, scanPeriodMillis);
  }

  private void report() {
    List<Object> inRange = BeaconRange.inRange();
    for (BeaconRegion region : rangedRegions) {
      List<Beacon> beacons = new ArrayList<>();
      for (Object packet : inRange) {
        if (packet instanceof Beacon && region.contains((Beacon) packet)) beacons.add((Beacon) packet);
      }
      if (EstimoteSDK.isDebugLogging()) Log.d("BeaconManager", region.getIdentifier() + ": " + beacons.size() + " beacon(s)");
      if (rangingListener != null) rangingListener.onBeaconsDiscovered(region, beacons);
    }
    if (discoveringEddystones) {
      List<Eddystone> eddystones = new ArrayList<>();
      for (Object packet : inRange) {
        if (packet instanceof Eddystone) eddystones.add((Eddystone) packet);
      }
      if (eddystoneListener != null) eddystoneListener.onEddystonesFound(eddystones);
    }
  }
}
