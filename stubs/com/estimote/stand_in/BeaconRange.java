// Stand-in for the radio of the beacon SDK (not served; a device SDK): there is no Bluetooth here,
// so the beacons and packets a test or the start command places "in range" are what both the
// BeaconManager and the scan use cases of the stand-in report.
package com.estimote.stand_in;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BeaconRange {

  private static final List<Object> packets = new CopyOnWriteArrayList<>();

  private BeaconRange() {}

  /** Puts packets (com.estimote.coresdk.recognition.packets.*, internal_plugins_api.scanning.*) in range. */
  public static void place(Object... inRange) {
    packets.addAll(Arrays.asList(inRange));
  }

  /** Takes one packet out of range. */
  public static void remove(Object outOfRange) {
    packets.remove(outOfRange);
  }

  public static void clear() {
    packets.clear();
  }

  /** What a scan made now would hear. */
  public static List<Object> inRange() {
    return new ArrayList<>(packets);
  }
}
