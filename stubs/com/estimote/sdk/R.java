// Stand-in for the beacon SDK's R class (not served; a device SDK): its two resources, mirrored
// from the app's resources.
package com.estimote.sdk;

public final class R {

  public static final class color {
    /** The app theme's colorAccent. */
    public static final int colorAccent = com.zenlatia.seh.R.color.corail;
  }

  public static final class string {
    public static final int error_no_bluetooth_enabled = com.zenlatia.seh.R.string.error_no_bluetooth_enabled;
  }
}
