// Stand-in for the beacon SDK's Eddystone packet (not served; a device SDK).
package com.estimote.coresdk.recognition.packets;

public class Eddystone {

  private final String namespace;
  private final String instance;

  /** Namespace (10 bytes) and instance (6 bytes) of an Eddystone-UID frame, in hex. */
  public Eddystone(String namespace, String instance) {
    this.namespace = namespace;
    this.instance = instance;
  }

  /** The whole 16-byte UID in hex: namespace then instance. */
  public String getUniqueKey() {
    return namespace + instance;
  }
}
