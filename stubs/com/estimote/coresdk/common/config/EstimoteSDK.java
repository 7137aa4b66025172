// Stand-in for the beacon SDK's set-up entry point (not served; a device SDK).
package com.estimote.coresdk.common.config;

import android.content.Context;

public final class EstimoteSDK {

  static String appId;
  static String appToken;
  static boolean debugLogging;

  private EstimoteSDK() {}

  public static void initialize(Context context, String appId, String appToken) {
    EstimoteSDK.appId = appId;
    EstimoteSDK.appToken = appToken;
  }

  public static void enableDebugLogging(boolean enable) {
    debugLogging = enable;
  }

  /** Whether the stand-in logs what its scans report. */
  public static boolean isDebugLogging() {
    return debugLogging;
  }
}
