// Stand-in for the beacon SDK's requirements check (not served; a device SDK): it asks the
// platform whether Bluetooth is on, location permission granted and location enabled.
package com.estimote.coresdk.common.requirements;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.EnumSet;

public final class SystemRequirementsChecker {

  public enum Requirement { BLUETOOTH_DISABLED, LOCATION_PERMISSION, LOCATION_DISABLED }

  public interface Callback {
    /** Called with an empty set when scanning can start. */
    void onRequirementsMissing(EnumSet<Requirement> requirements);
  }

  private SystemRequirementsChecker() {}

  public static void check(Context context, Callback callback) {
    EnumSet<Requirement> missing = EnumSet.noneOf(Requirement.class);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null || !adapter.isEnabled()) missing.add(Requirement.BLUETOOTH_DISABLED);
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      missing.add(Requirement.LOCATION_PERMISSION);
    }
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null || !locationManager.isLocationEnabled()) missing.add(Requirement.LOCATION_DISABLED);
    callback.onRequirementsMissing(missing);
  }
}
