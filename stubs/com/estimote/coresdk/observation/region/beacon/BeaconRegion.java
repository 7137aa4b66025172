// Stand-in for the beacon SDK's iBeacon region (not served; a device SDK).
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.UUID;

public class BeaconRegion {

  private final String identifier;
  private final UUID proximityUUID;
  private final Integer major;
  private final Integer minor;

  /** A null uuid, major or minor matches any value. */
  public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
    this.identifier = identifier;
    this.proximityUUID = proximityUUID;
    this.major = major;
    this.minor = minor;
  }

  public String getIdentifier() {
    return identifier;
  }

  public boolean contains(Beacon beacon) {
    return (proximityUUID == null || proximityUUID.equals(beacon.getProximityUUID()))
        && (major == null || major == beacon.getMajor())
        && (minor == null || minor == beacon.getMinor());
  }
}
