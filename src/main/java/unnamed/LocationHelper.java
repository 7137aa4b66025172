/*
 * Gets the device location through LocationCallback, using the network provider when it is enabled
 * and GPS otherwise. requestLocation is one-shot: it stops after the first fix, and answers at
 * once from the last known location when one exists. requestLocationQuick keeps delivering fixes
 * until stopLocationUpdates is called. Both share one static manager and listener, so each new
 * request first removes the previous listener. Neither goes on without fine location permission.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zenlatia.MainApp;

public class LocationHelper{

  /**
   * The single active listener, replaced on every request. stopLocationUpdates keeps it and clears
   * only the manager.
   */
  private static LocationListener locationListener;
  private static LocationManager locationManager;

  /**
   * Without fine location permission it asks for it only when requestPermission is set, using
   * permissionCode, and calls no callback method; the caller must retry from its permission
   * result.
   */
  public static void requestLocation(LocationCallback locationCallback, boolean requestPermission, Activity activity, int permissionCode) {
    try {
      if ( ContextCompat.checkSelfPermission(MainApp.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
        if ( requestPermission ) {
          ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, permissionCode);
        }
      } else {
        locationManager = (LocationManager) MainApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        String locationProviders = Settings.Secure.getString(MainApp.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Fails when both providers are off, or when the allowed-providers setting is empty.
        if ( ((!isNetworkEnabled) && (!isGPSEnabled)) || (locationProviders.equals("")) ) {
          locationCallback.onLocationFailed();
        } else {
          // Removing the old listener stops an earlier request, whose callback may belong to
          // another screen, from getting fixes meant for this one.
          if ( locationListener != null ) {
            locationManager.removeUpdates(locationListener);
          }
          locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
              locationCallback.onLocationFound(location.getLatitude(), location.getLongitude(), location.getAccuracy());
              // Makes the request one-shot: after the first fix is delivered, updates stop and the
              // manager is released.
              LocationHelper.stopLocationUpdates();
            }

            public void onProviderDisabled(String provider) {
              locationCallback.onLocationFailed();
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
          };
          if ( isNetworkEnabled ) {
            new Criteria().setAccuracy(Criteria.ACCURACY_COARSE);
            locationCallback.onSearchStarted();
            // Updates come at most every 1000 ms and only after a move of at least 1 m.
            locationManager.requestLocationUpdates("network", 1000, 1, locationListener);
            Location initLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (initLastKnownLocation != null) {
              // With a cached fix the callback fires right here. The listener has already called
              // stopLocationUpdates, so the next line finds the manager null and does nothing.
              locationListener.onLocationChanged(initLastKnownLocation);
              stopLocationUpdates();
            }
          } else {
            new Criteria().setAccuracy(Criteria.ACCURACY_FINE);
            locationCallback.onSearchStarted();
            locationManager.requestLocationUpdates("gps", 1000, 1, locationListener);
            Location initLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if ( initLastKnownLocation != null ) {
              locationListener.onLocationChanged(initLastKnownLocation);
              stopLocationUpdates();
            }
          }
        }
      }} catch ( RuntimeException e ) {
      // Any RuntimeException, such as a SecurityException from the location manager, is reported
      // as onLocationFailed.
      locationCallback.onLocationFailed();
    }
  }

  /**
   * Uses the same checks and provider choice as requestLocation, but the listener never stops
   * itself and there is no last-known shortcut, so onLocationFound may fire many times until
   * stopLocationUpdates is called.
   */
  public static void requestLocationQuick(LocationCallback locationCallback, boolean requestPermission, Activity activity, int permissionCode) {
    try {
      if ( ContextCompat.checkSelfPermission(MainApp.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
        if ( requestPermission ) {
          ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, permissionCode);
        }
      } else {
        locationManager = (LocationManager) MainApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        String locationProviders = Settings.Secure.getString(MainApp.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if ( ((!isNetworkEnabled) && (!isGPSEnabled)) || (locationProviders.equals("")) ) {
          locationCallback.onLocationFailed();
        } else {
          if ( locationListener != null ) {
            locationManager.removeUpdates(locationListener);
          }
          locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
              locationCallback.onLocationFound(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            }

            public void onProviderDisabled(String provider) {
              locationCallback.onLocationFailed();
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
          };
          if ( isNetworkEnabled ) {
            new Criteria().setAccuracy(Criteria.ACCURACY_COARSE);
            locationCallback.onSearchStarted();
            // 500 ms and 0 m mean every fix is delivered, even without movement.
            locationManager.requestLocationUpdates("network", 500, 0, locationListener);
          } else {
            new Criteria().setAccuracy(Criteria.ACCURACY_FINE);
            locationCallback.onSearchStarted();
            locationManager.requestLocationUpdates("gps", 500, 0, locationListener);
          }
        }
      }} catch ( RuntimeException e ) {
        locationCallback.onLocationFailed();
      }
  }

  /**
   * Acts only while the manager is set, permission is still granted and a listener exists. Nulling
   * the manager makes repeat calls do nothing until the next request.
   */
  public static void stopLocationUpdates() {
    if ( (locationManager != null) && (ContextCompat.checkSelfPermission(MainApp.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      && (locationManager != null) && (locationListener != null) ) {
      locationManager.removeUpdates(locationListener);
      locationManager = null;
    }
  }

  /**
   * onSearchStarted runs before updates are requested. onLocationFailed covers disabled providers,
   * a provider switched off while listening, and runtime errors. Neither is called when permission
   * is missing.
   */
  public interface LocationCallback {
    void onSearchStarted();
    void onLocationFound(double latitude, double longitude, float accuracy);
    void onLocationFailed();
  }
}
