/*
 * Finds sites near the device and lists them. onCreateView inflates the layout, wires a
 * SiteAdapter whose click handler starts a visit for the tapped card, builds a dialog that leads
 * to the system location settings, and then calls startGps. startGps creates one LocationListener,
 * checks the fine-location permission and registers the listener with the network and GPS
 * providers that are enabled. Each location fix calls searchNearby, which posts auth, lat and lng
 * as JSON to searchGeo and puts the parsed sites in the adapter on the main thread. onResume calls
 * startGps again, onStop removes the location updates and onDestroyView disposes any request still
 * pending.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zenlatia.MainApp;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoSearchFragment extends Fragment {

    private RecyclerView resultsView;
    private SiteAdapter adapter;
    /**
     * Assigned only in startGps once the permission is granted, so it stays null until then and
     * onStop skips removeUpdates.
     */
    private LocationManager locationManager;
    /**
     * These are set by each onCreateView.
     */
    private ProgressBar spinner;
    private View rootView;
    private Context context;
    /**
     * Created by the first startGps call and reused afterwards, so repeated calls register the
     * same object and onStop can remove it.
     */
    private LocationListener locationListener;
    private LinearLayout noResultsView;
    /**
     * Holds every searchGeo subscription so that all of them can be disposed together when the
     * view is destroyed.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Rebuilt in each onCreateView; shown when no provider is enabled or when a provider is turned
     * off while listening.
     */
    private AlertDialog gpsDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // No container to attach to: the view would never be displayed
            return null;
        }
        AppServices.getInstance().logger.log(Log.DEBUG, "searchGeoFragment", "onCreateView");

        rootView = inflater.inflate(R.layout.stub_search_geo, container, false);
        context = rootView.getContext();
        resultsView = (RecyclerView) rootView.findViewById(R.id.lv_search_geo);
        noResultsView = (LinearLayout) rootView.findViewById(R.id.lv_search_geo_no_results);
        spinner = (ProgressBar) rootView.findViewById(R.id.spinner);

        // Only the exact resource string "true" enters this branch; any other value leaves the
        // badge as the layout defines it.
        if (getString(R.string.show_poweredby).equals("true")) {
            // Show no poweredBy on tablets
            if (!AppUtils.isTablet())
                rootView.findViewById(R.id.powered_by).setVisibility(View.VISIBLE);
        }
        adapter = new SiteAdapter(new ArrayList<>());
        resultsView.setAdapter(adapter);

        adapter.setItemClickListener(v -> {
            TextView clickCardText = (TextView) v.findViewById(R.id.tvName);

            if (clickCardText != null) {
                // The tag of tvName carries the identifier passed to startVisit; a card with no
                // tag or an empty tag is ignored.
                if (clickCardText.getTag() != null && !"".equals(clickCardText.getTag())) {
                    resultsView.setEnabled(false); // prevent multiple click
                    MainApp.getCurrentUser().startVisit(clickCardText.getTag().toString().trim(), "current");
                }
            }
        });

        // Returning from the settings screen resumes the fragment, and onResume calls startGps
        // again, so a provider switched on there is picked up. Cancel only reveals the no-results
        // panel.
        gpsDialog = new AlertDialog.Builder(context, R.style.Theme_AlertDialog)
                .setMessage(R.string.error_gps_desactivated)
                .setPositiveButton(R.string.label_activate, (dialog, which) -> {
                    Intent  intent =   new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                })
                .setNegativeButton(R.string.logout_cancel, (dialog, which) -> noResultsView.setVisibility(View.VISIBLE))
                .create();

        // Called last because startGps and its listener use context, spinner, noResultsView and
        // gpsDialog, all of which are assigned above.
        startGps();



        return rootView;
    }

    /**
     * Does nothing more than request the permission when it is missing. Otherwise it subscribes
     * the shared listener to each enabled provider.
     */
    public void startGps(){
        AppServices.getInstance().logger.log(Log.DEBUG, "initGps", "onProviderEnabled");
        if(locationListener == null){
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // With minTime 1000 ms and minDistance 0, fixes can arrive about once a second
                    // from each registered provider, and every fix sends a new searchGeo request.
                    searchNearby(location.getLatitude(), location.getLongitude());
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {
                    // Stops the loading indicator, because no fix will come from this provider,
                    // and prompts once unless the dialog is already up.
                    spinner.setVisibility(View.GONE);
                    if(gpsDialog != null && !gpsDialog.isShowing()) gpsDialog.show();
                }
            };
        }

        // Read only inside the try below. There it is reset to false and set back to true by each
        // enabled provider.
        boolean enabled = true;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Nothing in this class handles the permission result with request code 1. Listening
            // starts on a later startGps call, for example from onResume after the permission
            // prompt closes.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        else {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if(locationManager != null && locationListener != null) {
                try {
                    enabled = false;
                    // Both providers may feed the same listener. Example: network on and GPS off
                    // gives enabled = true, network updates only and no dialog. Both off gives
                    // enabled = false and the dialog.
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        enabled = true;
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
                    }
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                        enabled = true;
                    }
                    // No provider enabled: ask the user to activate location
                    if (!enabled && gpsDialog != null && !gpsDialog.isShowing()){
                        noResultsView.setVisibility(View.VISIBLE);
                        gpsDialog.show();
                    }
                }
                catch (RuntimeException e) {
                    noResultsView.setVisibility(View.VISIBLE);
                    AppServices.getInstance().logger.log(Log.DEBUG, "initGps", "RuntimeException / no results");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after the first onCreateView, so the listener is registered again with
        // the same providers.
        startGps();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(locationListener != null && locationManager != null){
            // Paired with the registration in startGps; location updates stop while the fragment
            // is not visible.
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() disposes the pending requests but keeps the container usable, so requests from a
        // later view can still be added.
        disposables.clear();
    }

    /**
     * Every call sends a new request; pending ones are cancelled only in onDestroyView, so the list
     * shows whichever response arrives last.
     */
    public void searchNearby(Double latitude, Double longitude){
        Log.d("ok search Geo", "ok");

        // The request body has the shape {"auth": ..., "lat": ..., "lng": ...}.
        JSONObject json = new JSONObject();
        try {
            json.put("auth", MainApp.getCurrentUser().getAuth());
            // JSONObject.put rejects NaN or infinite numbers with JSONException. That exception is
            // only printed below, so no request is sent.
            json.put("lat", latitude);
            json.put("lng", longitude);

            String jsonString = json.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);

            // The network call runs on a new thread. Because observeOn comes before map, both the
            // parsing and the subscriber run on the main thread.
            disposables.add(MainApp.luApi.searchGeo(body)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(listResponse -> {
                        Log.d("ok", "listResponse"+String.valueOf(listResponse));
                        List<UserSite> resultsResponse = new ArrayList<>();
                        UserSiteParser parser = new UserSiteParser();
                        for (int i = 0; i < listResponse.itemsList.size(); i++) {
                            UserSite us;
                            // Gson yields untyped JSON objects as LinkedTreeMap, which the parser
                            // turns into UserSite using the brand provider.
                            us = parser.parseUserSite((LinkedTreeMap) listResponse.itemsList.get(i), MainApp.brandProvider);
                            resultsResponse.add(us);
                        }
                        return resultsResponse;
                    })
                    .subscribe(resultsResponse -> {
                        spinner.setVisibility(View.GONE);
                        adapter.setSites(resultsResponse);
                        adapter.notifyDataSetChanged();
                        // An empty list swaps the results for the no-results panel; a non-empty
                        // list does the reverse.
                        if (resultsResponse.size() > 0) {
                            noResultsView.setVisibility(View.GONE);
                            resultsView.setVisibility(View.VISIBLE);
                        }
                        else {
                            noResultsView.setVisibility(View.VISIBLE);
                            resultsView.setVisibility(View.GONE);
                        }
                    }, throwable -> {
                        // On failure the list and the panels keep their previous state; only the
                        // spinner is hidden.
                        spinner.setVisibility(View.GONE);
                        AppServices.getInstance().logger.log(Log.DEBUG, "searchGeo", "request error");
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
