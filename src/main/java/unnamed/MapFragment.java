/*
 * Shows a map screen with home, point-of-interest, category and path pins, a collapsible panel
 * holding a categories tab and a paths tab, and a button that tracks the device location.
 * onCreateView builds the views, registers with the default EventBus and queues its map work
 * through getMapAsync. Map data then arrives as events: MapDataLoadedEvent fills the categories
 * tab and posts CategoriesUpdatedEvent, which rebuilds the category pins. PathGroup fills the
 * paths tab and posts MapPathInfo, which draws each path as a line layer with a start pin. Static
 * weak references share the popup adapter and the geolocation views between callbacks, and the
 * static animating flag lets only one panel animation run at a time.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenlatia.MainApp;
import com.zenlatia.model.User;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.commons.PinMarkerOptions;
import com.zenlatia.portal.model.MapPath;
import com.zenlatia.seh.R;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class MapFragment extends BaseFragment implements MapboxMap.OnMapClickListener {

    /**
     * Owned by this fragment: each lifecycle callback below is forwarded to it, and onDestroyView
     * destroys it.
     */
    private MapView mapView;
    /**
     * Category pin options, emptied and rebuilt on each CategoriesUpdatedEvent; only pins whose
     * category is visible are added to the map.
     */
    private List<PinMarkerOptions> pinMarkerOptions = new ArrayList<>();
    private AlertDialog gpsDialog;
    /**
     * Created on the first location fix and only moved on later fixes.
     */
    private MarkerView myLocationMarker;
    private LinearLayout categoriesButton;
    private TabLayout tabLayout;
    private View tabContainer;
    /**
     * Set only when the map callback queued in onCreateView runs, so it is null until the map is
     * ready; onMapClick and the PathGroup handler read it.
     */
    private MapboxMap mapboxMap;
    /**
     * Static and reset on every onCreateView; set from the poi_name, gps_lat, gps_long and
     * poi_address arguments, then added and opened by addMarkers.
     */
    private static MapPoint poiPin;
    /**
     * Static path id taken from the path_id argument, 0 when absent; the PathGroup handler forces
     * a path visible only when this is above 0.
     */
    private static int pathId;
    private ViewPager viewPager;
    /**
     * Backing list of the tab pager. The event handlers add or remove the categories and paths
     * lists, and re-add one only when it is missing, so the pager holds at most two tabs.
     */
    private ArrayList<ListView> tabLists;
    private CheckBox selectAllCheckBox;
    private ListView pathsList;
    private MapPathLoader presenter;
    public MapCategoryAdapter categoriesAdapter;
    public ListView categoriesList;
    /**
     * Cache for canNavigate: null until the first check, then the stored answer is reused.
     */
    private Boolean navigationAvailable = null;
    /**
     * Set once addMarkers' map callback has run; CategoriesUpdatedEvent does nothing until then.
     */
    private boolean markersReady = false;

    /**
     * Refreshed on each onCreateView so later callbacks reach the popup adapter and the current
     * geolocation button, icon and progress views.
     */
    private static WeakReference<MarkerInfoWindowAdapter> infoWindowAdapterRef;
    private static WeakReference<View> geolocationButtonRef, geolocationIconRef, geolocationProgressRef;
    /**
     * True from onSearchStarted until stopLocationTracking; it decides whether a tap on the
     * geolocation button starts or stops tracking.
     */
    private static boolean locationActive;

    public LinearLayout categoriesPanel;
    public TextView categoriesIcon;
    /**
     * Flipped before each panel animation starts, so a touch during the slide already sees the new
     * state.
     */
    boolean categoriesExpanded = false;
    static boolean animating;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Mapbox is initialised with the access token before the map view is used; onCreateView
        // makes the same call.
        Mapbox.getInstance(getActivity().getApplicationContext(), getString(R.string.mapbox_access_token));

        MapView foundMapView = (MapView) view.findViewById(R.id.mapview);
        // With a path_id argument only that path's data is requested, otherwise all paths are. A
        // ConnectionException is only printed, so the paths tab then gets no data from this
        // request.
        presenter = new ApiMapPathLoader();
        Bundle extras = getArguments();
        if (extras != null && extras.containsKey("path_id")) {
            try {
                presenter.loadMapPaths(Integer.toString(extras.getInt("path_id")));
            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        } else {
            try {
                presenter.loadMapPaths();
            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container, no view is built.
        if (container == null) {
            return null;
        }
        User currentUser = MainApp.getCurrentUser();

        Mapbox.getInstance(getActivity().getApplicationContext(), getString(R.string.mapbox_access_token));

        View view = inflater.inflate(R.layout.portal_fragment_map, container, false);

        MainApp.setUser(currentUser);

        super.onCreate(savedInstanceState);

        if (getActivity() instanceof PortalActivityMain)
            clearSharedListeners();

        mapView = (MapView) view.findViewById(R.id.mapview);
        // The map view gets onCreate with the saved state before any getMapAsync call or forwarded
        // lifecycle call.
        mapView.onCreate(savedInstanceState);

        viewPager = (ViewPager) view.findViewById(R.id.container);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        tabLists = new ArrayList<>();
        // Both tab lists are inflated without a parent; the pager adapter gets them through
        // tabLists, and each is tagged with its tab title string.
        categoriesList = (ListView) inflater.inflate(R.layout.fragment_map_list_view, null);
        pathsList = (ListView) inflater.inflate(R.layout.fragment_map_list_view, null);

        pathsList.setTag(getString(R.string.map_title_paths_tab));
        categoriesList.setTag(getString(R.string.map_title_categories_tab));

        // Categories go in first so they are tab 0; the MapDataLoadedEvent handler re-inserts them
        // at index 0 to keep that order.
        tabLists.add(categoriesList);
        tabLists.add(pathsList);

        viewPager.setAdapter(new TabPagerAdapter(getContext(), tabLists));

        selectAllCheckBox = (CheckBox) view.findViewById(R.id.cbAllCategories);

        categoriesPanel = (LinearLayout) view.findViewById(R.id.mapCategories);

        Bundle extras = getArguments();
        EventBus postCategory;

        postCategory = EventBus.getDefault();
        // Posts the map title as a TickerEvent on the default bus.
        TickerEvent tickerEvent = new TickerEvent(getString(R.string.map_title_map));
        postCategory.post(tickerEvent);

        EventBus bus = EventBus.getDefault();
        // Paired with EventBus.getDefault().unregister(this) in onDestroyView, so handlers run only while the view
        // exists.
        bus.register(this);

        // When the visit has no map categories yet, mapData() is called on the visit, provided the
        // user and visit exist; the categories tab itself is filled later, by MapDataLoadedEvent.
        if (MainApp.getCurrentUser() == null ||
                MainApp.getCurrentUser().getVisit() == null ||
                MainApp.getCurrentUser().getVisit().getMapCategories() == null ||
                MainApp.getCurrentUser().getVisit().getMapCategories().size() <= 0) {

            if (MainApp.getCurrentUser() != null &&
                    MainApp.getCurrentUser().getVisit() != null)
                MainApp.getCurrentUser().getVisit().mapData();
        }

        // Select-all row: flips the checkbox, then applies its new state to every entry of the tab
        // shown now.
        view.findViewById(R.id.lSelectAll).setOnClickListener(v -> {
            selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
            int currentTab = viewPager.getCurrentItem();
            if (tabLists.get(currentTab) == categoriesList) {
                // On the categories tab each category's visibility is set, and one
                // CategoriesUpdatedEvent redraws all category pins.
                for (int i = 0; i < MainApp.getCurrentUser().getVisit().getMapCategories().size(); i++) {
                    ((MapRoute) MainApp.getCurrentUser().getVisit().getMapCategories().get(i)).setVisible(selectAllCheckBox.isChecked());
                }
                CategoriesUpdatedEvent categoriesUpdated = new CategoriesUpdatedEvent();
                EventBus.getDefault().post(categoriesUpdated);
            }
            if (tabLists.get(currentTab) == pathsList) {
                // On the paths tab each path's visibility is set and a MapPathInfo is posted with
                // the list index as its name, so drawPath shows or hides that path's layer; false
                // keeps the camera still.
                MapCategoryAdapter adapter = (MapCategoryAdapter) pathsList.getAdapter();

                // The loop stops at once when the paths list has no adapter yet.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    MapPath mapPath = (MapPath) adapter.getItem(i);
                    if (mapPath != null) {
                        mapPath.setVisible(selectAllCheckBox.isChecked());
                        EventBus.getDefault().post(new MapPathInfo(mapPath, "" + i, false));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        Context c = getContext();
        // Shown by onLocationFailed. The positive button opens the system location settings with
        // request code 2, and the negative button puts the geolocation icon back.
        gpsDialog = new AlertDialog.Builder(c, R.style.Theme_AlertDialog)
                .setMessage(R.string.error_gps_desactivated)
                .setPositiveButton(R.string.label_activate, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivityForResult(intent, 2);
                }).setNegativeButton(R.string.logout_cancel, (dialog, which) -> hideLocating()).create();

        poiPin = null;
        // A POI pin is made only for a non-empty poi_name. Its coordinates are joined as text,
        // e.g. gps_lat 48.85 and gps_long 2.35 give "48.85,2.35".
        if (extras != null && extras.containsKey("poi_name") && !extras.getString("poi_name").isEmpty()) {
            poiPin = new MapPoint(extras.getString("poi_name"),
                    extras.getDouble("gps_lat") + "," + extras.getDouble("gps_long"),
                    extras.getString("poi_address"),
                    "");
        }
        pathId = 0;
        if (extras != null && extras.containsKey("path_id")) {
            pathId = extras.getInt("path_id");
        }

        // These panel listeners are set only on phones; on tablets categoriesButton is never
        // assigned and the tab strip stays visible.
        if (!AppUtils.isTablet()) {
            // Any touch on the map collapses an open panel, unless an animation is running, and
            // hides the popup; returning false lets the map handle the touch as usual.
            mapView.setOnTouchListener((v, event) -> {

                if (categoriesExpanded && !animating) {
                    categoriesExpanded = false;
                    hideCategories();
                }
                if (infoWindowAdapterRef != null && infoWindowAdapterRef.get() != null)
                    infoWindowAdapterRef.get().hide();
                return false;
            });

            categoriesPanel = (LinearLayout) view.findViewById(R.id.mapCategories);
            categoriesIcon = (TextView) view.findViewById(R.id.show_categories_icon);
            categoriesButton = (LinearLayout) view.findViewById(R.id.showCategories);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            categoriesButton.setOnClickListener(v -> toggleCategories());

            tabContainer = view.findViewById(R.id.tab_container);
            // A tap on the tab strip or the selection of a tab expands the panel; reselecting the
            // current tab toggles it instead.
            tabContainer.setOnClickListener(v -> categoriesButton.performClick());
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (!categoriesExpanded) categoriesButton.performClick();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    categoriesButton.performClick();
                }
            });
        }


        View sbGeolocationTmp = view.findViewById(R.id.btnGeolocation);
        // Stored in the static weak references so showLocating, hideLocating and the location
        // callbacks can reach these views.
        geolocationButtonRef = new WeakReference<>(sbGeolocationTmp);
        geolocationIconRef = new WeakReference<>(view.findViewById(R.id.lfiGeolocation));
        geolocationProgressRef = new WeakReference<>(view.findViewById(R.id.pbGeolocation));

        sbGeolocationTmp.setOnClickListener((v) -> {
            if (!locationActive)
                startLocationTracking();
            else
                stopLocationTracking();
        });
        // The home button gets a click action only when the site location isn't masked; it
        // animates the camera to the site's coordinates over 700 ms.
        if (MainApp.getCurrentUser() != null && MainApp.getCurrentUser().getVisit() != null
                && !MainApp.getCurrentUser().getVisit().maskLocation) {
            View btnSiteHome = view.findViewById(R.id.btnSiteHome);
            btnSiteHome.setOnClickListener(v -> mapView.getMapAsync(mapboxMap ->
                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder().target(new LatLng(
                                    MainApp.getCurrentUser().getVisit().getSite().getLatitude(),
                                    MainApp.getCurrentUser().getVisit().getSite().getLongitude())).build()), 700)));


        }

        // Queued before addMarkers, so the camera is placed before the pins are added.
        moveCameraToStart(extras);

        // Checked before the popup adapter is built, because the adapter receives whether a
        // navigation app is available.
        navigationAvailable = canNavigate();
        // Create popup layout
        MarkerInfoWindowAdapter infoWindowAdapter = new MarkerInfoWindowAdapter(getActivity(), (ViewGroup) view.findViewById(R.id.detailPOI), navigationAvailable);
        infoWindowAdapterRef = new WeakReference<>(infoWindowAdapter);

        // Keeps the ready map in mapboxMap and routes map clicks to onMapClick.
        mapView.getMapAsync((mapboxMap) -> {
            mapboxMap.setOnMapClickListener(this);
            mapboxMap.setInfoWindowAdapter(infoWindowAdapter);

            this.mapboxMap = mapboxMap;
        });
        addMarkers();


        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Places the camera at zoom 14 on the site's coordinates, or on gps_lat and gps_long when
     * gps_lat is given, with gps_long read as 0.0 if it is missing. A NullPointerException from a
     * missing user, visit or site is printed and the camera stays where it is.
     */
    private void moveCameraToStart(Bundle extras) {
        mapView.getMapAsync(mapboxMap -> {
            Double[] startPosition = new Double[2];
            Integer zoom = 14;
            try {
                startPosition[0] = MainApp.getCurrentUser().getVisit().getSite().getLatitude();
                startPosition[1] = MainApp.getCurrentUser().getVisit().getSite().getLongitude();

                if (extras != null && extras.containsKey("gps_lat")) {
                    startPosition[0] = extras.getDouble("gps_lat");
                    startPosition[1] = extras.getDouble("gps_long");
                }
                mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder().target(new LatLng(
                                startPosition[0],
                                startPosition[1]))
                                .zoom(zoom)
                                .build()));
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        });
    }


    /**
     * In one map callback, turns off the compass and attribution, adds the home pin and the POI
     * pin, then sets markersReady and, if categories already exist, posts MapDataLoadedEvent to
     * build the category tab and pins.
     */
    public void addMarkers() {
        mapView.getMapAsync(mapboxMap -> {
            mapboxMap.getUiSettings().setCompassEnabled(false);
            mapboxMap.getUiSettings().setAttributionEnabled(false);
            mapboxMap.setInfoWindowAdapter(infoWindowAdapterRef.get());

            // A null anywhere along user, visit or site throws here and is swallowed; the finally
            // block still runs, so the POI pin and the ready flag don't depend on site data.
            try {
                if (!MainApp.getCurrentUser().getVisit().maskLocation) {
                    MapPoint siteHome = new MapPoint(MainApp.getCurrentUser().getVisit().getSite().getName(),
                            MainApp.getCurrentUser().getVisit().getSite().getLatitude(),
                            MainApp.getCurrentUser().getVisit().getSite().getLongitude(),
                            MainApp.getCurrentUser().getVisit().getSite().getAddress(), "");
                    PinMarkerOptions mo = new PinMarkerOptions(siteHome, (Color.BLACK),
                            getString(R.string.ic_home).charAt(0), getActivity(), mapboxMap);
                    mapboxMap.addMarker(mo);
                }

            }
            catch(NullPointerException ex)
            {
                // No site data: the home marker is skipped
            }
            finally {
                if(infoWindowAdapterRef.get() != null) {
                    mapboxMap.setInfoWindowAdapter(infoWindowAdapterRef.get());
                }
                if(poiPin != null)
                {
                    PinMarkerOptions po = new PinMarkerOptions(poiPin, getResources().getColor(com.estimote.sdk.R.color.colorAccent), getString(R.string.ic_pin).charAt(0), getActivity(), mapboxMap);
                    mapboxMap.addMarker(po);
                    // The POI pin's popup is opened as soon as the pin is added.
                    po.createMarker().showInfoWindow(mapboxMap, mapView);
                }

                // Set before the post below, because the CategoriesUpdatedEvent that follows
                // checks this flag.
                markersReady = true;
                if (MainApp.getCurrentUser() != null
                        && MainApp.getCurrentUser().getVisit() != null
                        && MainApp.getCurrentUser().getVisit().getMapCategories() != null
                        && MainApp.getCurrentUser().getVisit().getMapCategories().size() > 0) {
                    EventBus bus = EventBus.getDefault();
                    MapDataLoadedEvent mapDataLoadedEvent = new MapDataLoadedEvent();
                    bus.post(mapDataLoadedEvent);
                }
            }

        });


    }

    /**
     * animating blocks new toggles until the current 110 ms animation ends. It is cleared in each
     * animation's end listener.
     */
    private void toggleCategories() {
        if (animating) {
            return;
        }
        animating = true;
        // Flipping the flag before calling the animation keeps it in step with the panel's target
        // state.
        if (categoriesExpanded) {
            categoriesExpanded = false;
            hideCategories();
        } else {
            categoriesExpanded = true;
            showCategories();
        }

    }

    /**
     * Hides the popup, makes the panel visible, then slides the panel down from one panel height
     * above into place while the icon turns from 90 to -90 degrees, over 110 ms. E.g. a 300 px
     * panel goes from translationY -300 to 0.
     */
    public void showCategories() {
        if (infoWindowAdapterRef != null && infoWindowAdapterRef.get() != null)
            infoWindowAdapterRef.get().hide();
        ObjectAnimator translateUp = ObjectAnimator.ofFloat(categoriesPanel, "translationY",
                categoriesPanel.getLayoutParams().height * -1, 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(110);
        set.playTogether(translateUp);
        ObjectAnimator rotateIcon = ObjectAnimator.ofFloat(categoriesIcon, "rotation", 90, -90);
        set.playTogether(rotateIcon);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
        categoriesPanel.setVisibility(View.VISIBLE);
        set.start();
    }

    /**
     * Reverse of showCategories: slides the panel up by its height and turns the icon back. The
     * panel becomes INVISIBLE only when the animation ends, so it stays drawn during the slide.
     * The map touch listener calls this directly without setting animating.
     */
    public void hideCategories() {

        ObjectAnimator translateDown = ObjectAnimator.ofFloat(categoriesPanel, "translationY",
                0, categoriesPanel.getLayoutParams().height * -1);


        AnimatorSet set = new AnimatorSet();
        set.setDuration(110);
        set.playTogether(translateDown);
        ObjectAnimator rotateIcon = ObjectAnimator.ofFloat(categoriesIcon, "rotation", -90, 90);
        set.playTogether(rotateIcon);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                categoriesPanel.setVisibility(View.INVISIBLE);
            }
        });

        set.start();
    }

    /**
     * Swaps the geolocation icon for the progress indicator; hideLocating swaps them back.
     */
    public void showLocating() {
        geolocationIconRef.get().setVisibility(View.GONE);
        geolocationProgressRef.get().setVisibility(View.VISIBLE);
    }

    public void hideLocating() {
        geolocationIconRef.get().setVisibility(View.VISIBLE);
        geolocationProgressRef.get().setVisibility(View.GONE);
    }

    /**
     * Locates the user, centers the map on the found position and shows a marker there
     */
    public void startLocationTracking() {

        // The location request starts only once the map is ready, because onLocationFound uses
        // mapboxMap.
        mapView.getMapAsync(mapboxMap -> LocationHelper.requestLocationQuick(new LocationHelper.LocationCallback() {
            @Override
            public void onSearchStarted() {
                // Tracking counts as active from the moment the search starts, so a second tap on
                // the button stops it.
                showLocating();
                locationActive = true;
                geolocationButtonRef.get().setActivated(true);
            }

            @Override
            public void onLocationFound(double newLat, double newLng, float accuracy) {
                CameraPosition camera = new CameraPosition.Builder()
                        .target(new LatLng(newLat, newLng))
                        .build();

                // Each fix moves the camera over 500 ms and ends the progress display.
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera), 500);
                hideLocating();
                // The tracking marker is added once; later fixes only move it.
                if (myLocationMarker == null) {
                    MarkerViewOptions location = new MarkerViewOptions()
                            .position(new LatLng(newLat, newLng))
                            .icon(IconFactory.getInstance(getActivity())
                                    .fromBitmap(AppUtils.createTrackingMarkerBitmap(getActivity())));

                    mapboxMap.addMarker(location);
                    myLocationMarker = location.getMarker();
                } else {
                    myLocationMarker.setPosition(new LatLng(newLat, newLng));
                }
            }

            @Override
            public void onLocationFailed() {
                // The GPS dialog is shown only if it isn't already open, so repeated failures
                // don't stack dialogs.
                if (gpsDialog != null && !gpsDialog.isShowing())
                    gpsDialog.show();
                hideLocating();
            }
        }, true, getActivity(), 1));
    }


    /**
     * Stops location updates and resets the geolocation button
     */
    public void stopLocationTracking() {
        geolocationButtonRef.get().setActivated(false);
        locationActive = false;
        // Also runs from onPause, so tracking always ends when the fragment pauses.
        LocationHelper.stopLocationUpdates();
        hideLocating();
    }


    /**
     * Each lifecycle callback is passed on to the map view, as the Mapbox MapView needs.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        stopLocationTracking();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the map view and unregisters from the bus, so no event handler runs after this
        // point.
        mapView.onDestroy();
        EventBus bus = EventBus.getDefault();
        bus.unregister(this);
        // Cleared so the next onCreateView adds a new marker to the new map instead of moving one
        // that belonged to the destroyed map.
        myLocationMarker = null;
        categoriesAdapter = null;
        categoriesList = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Builds the categories adapter from the visit's categories. With none, the categories tab is
     * removed and the panel is hidden once no tab is left; otherwise the tab is put back at index
     * 0, bound, and CategoriesUpdatedEvent is posted to draw the pins.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MapDataLoadedEvent mapDataLoadedEvent) {

        categoriesAdapter = new MapCategoryAdapter(getActivity(), MainApp.getCurrentUser().getVisit().getMapCategories());
        if (MainApp.getCurrentUser().getVisit().getMapCategories().size() == 0) {
            tabLists.remove(categoriesList);
            viewPager.getAdapter().notifyDataSetChanged();
            if (viewPager.getAdapter().getCount() == 0) {
                categoriesPanel.setVisibility(View.GONE);
            }
        } else {
            if (!tabLists.contains(categoriesList)) {
                tabLists.add(0, categoriesList);
                viewPager.getAdapter().notifyDataSetChanged();
            }
            categoriesList.setAdapter(categoriesAdapter);

            EventBus bus = EventBus.getDefault();
            CategoriesUpdatedEvent event = new CategoriesUpdatedEvent();
            bus.post(event);
        }
        // On phones, one tab shows only the toggle button and two tabs show the tab strip; a count
        // of 0 changes neither view.
        if (AppUtils.isTablet()) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            if (viewPager.getAdapter().getCount() == 1) {
                categoriesButton.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
            }
            if (viewPager.getAdapter().getCount() == 2) {
                categoriesButton.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CategoriesUpdatedEvent categoriesUpdatedEvent) {

        // The event is dropped until addMarkers has finished and while there are no categories, so
        // pins are never drawn before the home and POI pins.
        if (categoriesAdapter != null && markersReady &&
                MainApp.getCurrentUser().getVisit().getMapCategories().size() > 0) {
            categoriesAdapter.notifyDataSetChanged();

            mapView.getMapAsync(mapboxMap -> {
                // The list is emptied and refilled from the current categories on every update.
                pinMarkerOptions.clear();
                if (MainApp.getCurrentUser().getVisit().getMapCategories().size() > 0) {
                    for (int i = 0; i < MainApp.getCurrentUser().getVisit().getMapCategories().size(); i++) {
                        // Every non-null point of category i gets order i, which later indexes
                        // back into the category list to read that category's visibility; e.g. a
                        // point of the third category gets order 2.
                        for (int j = 0; j < ((MapRoute) MainApp.getCurrentUser().getVisit().getMapCategories().get(i)).getPoints().length; j++) {
                            MapPoint siteHome = ((MapRoute) MainApp.getCurrentUser().getVisit().getMapCategories().get(i)).getPoints()[j];
                            if (siteHome != null) {
                                siteHome.setOrder(i);
                                PinMarkerOptions mo = new PinMarkerOptions(siteHome, (((MapRoute) MainApp.getCurrentUser().getVisit().getMapCategories().get(i)).getColor()),
                                        ((MapRoute) MainApp.getCurrentUser().getVisit().getMapCategories().get(i)).getLetter(), getActivity(), mapboxMap);
                                pinMarkerOptions.add(mo);
                            }
                        }
                    }
                    if (infoWindowAdapterRef.get() != null) {
                        mapboxMap.setInfoWindowAdapter(infoWindowAdapterRef.get());
                    }
                }
                List<Marker> markersList = mapboxMap.getMarkers();
                List<Marker> shadow = new ArrayList<>();
                int size = markersList.size();
                // Remove the category pins; pins without an order are kept
                for (int ctr = 0; ctr < size; ctr++) {
                    if (!(markersList.get(ctr) instanceof PinMarker))
                        continue;
                    PinMarker marker = (PinMarker) markersList.get(ctr);
                    // 999999 is the order drawPath gives path start pins, so those pins also stay
                    // on the map.
                    if (marker.getPin().getOrder() != null && marker.getPin().getOrder() != 999999) {
                        mapboxMap.removeMarker(marker);
                    }
                }

                for (int i = 0; i < pinMarkerOptions.size(); i++) {
                    PinMarkerOptions po = pinMarkerOptions.get(i);
                    // createMarker() is used here only to read the pin's order, which is its
                    // category index; the pin is added only when that category is visible.
                    if (((MapRoute) MainApp.getCurrentUser().getVisit().getMapCategories().get(po.createMarker().getPin().getOrder())).isVisible()) {
                        mapboxMap.addMarker(po);
                    }
                }
                // The popup adapter is set again after the markers change.
                mapboxMap.setInfoWindowAdapter(infoWindowAdapterRef.get());
            });
        }
    }

    /**
     * First checks whether the navigation URI resolves to an activity in one named package; if
     * not, whether any app handles a geo: URI. The 0,0 coordinates serve only the lookup. The
     * answer is cached in navigationAvailable.
     */
    private Boolean canNavigate() {
        if (navigationAvailable == null) {
            Uri victoires = Uri.parse("google.navigation:q=" + 0 + "," + 0);
            Intent i = new Intent(Intent.ACTION_VIEW, victoires);
            i.setPackage("com.google.android.apps.maps");
            ComponentName cn = i.resolveActivity(getActivity().getPackageManager());
            if (cn != null) {
                navigationAvailable = true;
            } else {
                victoires = Uri.parse("geo:" + 0 + "," + 0);
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(victoires);
                cn = i.resolveActivity(getActivity().getPackageManager());
                navigationAvailable = !(cn == null);
            }
        }
        return navigationAvailable;
    }


    /**
     * Mirrors the categories handler for paths: an empty group removes the paths tab, otherwise
     * the tab is appended if missing and bound to a new adapter over the group's paths.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PathGroup PathGroup) {

        List<MapPath> categories = PathGroup.getPaths();

        if (categories.isEmpty()) {
            tabLists.remove(pathsList);
            viewPager.getAdapter().notifyDataSetChanged();
            if (viewPager.getAdapter().getCount() == 0) {
                categoriesPanel.setVisibility(View.GONE);
            }
        } else {
            if (!tabLists.contains(pathsList)) {
                tabLists.add(pathsList);
                viewPager.getAdapter().notifyDataSetChanged();
            }

            MapCategoryAdapter pathsAdapter = new MapCategoryAdapter(getContext(), categories);
            pathsList.setAdapter(pathsAdapter);
            if (infoWindowAdapterRef.get() != null && mapboxMap != null) {
                mapboxMap.setInfoWindowAdapter(infoWindowAdapterRef.get());
            }

            // Only when the group has a title: a path whose id equals the title takes the
            // select-all checkbox state, and with a pathId argument above 0 the path of that id is
            // forced visible.
            if (PathGroup.getTitle() != null) {
                for (MapPath p : categories) {
                    if (p.getPathId().equals(PathGroup.getTitle())) {
                        p.setVisible(selectAllCheckBox.isChecked());
                        // The name is the path's list index, the same one the select-all handler
                        // uses, so both reach the same layer; true moves the camera to the path.
                        EventBus.getDefault().post(new MapPathInfo(p, "" + categories.indexOf(p), true));
                        pathsAdapter.notifyDataSetChanged();
                    }
                    if (pathId > 0) {
                        if (p.getPathId().equals(Integer.toString(pathId))) {
                            p.setVisible(true);
                            EventBus.getDefault().post(new MapPathInfo(p, "" + categories.indexOf(p), true));
                        }
                    }

                }
            }
        }
        if (AppUtils.isTablet()) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            if (viewPager.getAdapter().getCount() == 1) {
                categoriesButton.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
            }
            if (viewPager.getAdapter().getCount() == 2) {
                categoriesButton.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Delivered on the main thread and passed straight to drawPath.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MapPathInfo mapPathInfo) {
        drawPath(mapPathInfo.getPath(), mapPathInfo.getName(), mapPathInfo.isVisible());
    }

    /**
     * Draws or hides one path. Its source and line layer are created once per name, with ids
     * "line-source" + name and "linelayer" + name, e.g. name "2" gives "linelayer2"; later calls
     * only switch the layer's visibility and the start pin.
     */
    private void drawPath(MapPath mapPath, String name, boolean visible) {
        mapView.getMapAsync(mapboxMap -> {
            PinMarkerOptions pin = mapPath.getPinMarkerOptions();

            // The path must have at least one point; the first one becomes the start pin's
            // position.
            Position firstPoint = (Position) mapPath.getPoints().get(0);
            Layer layer = mapboxMap.getLayer("linelayer" + name);
            if (layer == null) {
                // The feature carries isPath and path_id properties, which onMapClick reads to
                // find the path of a tapped line.
                Feature feature = Feature.fromGeometry(LineString.fromCoordinates(mapPath.getPoints()));
                JsonObject asset = new JsonObject();
                asset.addProperty("isPath", true);
                asset.addProperty("path_id", mapPath.getPathId());
                feature.setProperties(asset);
                FeatureCollection featureCollection = FeatureCollection.fromFeatures(new Feature[]{feature});

                mapboxMap.addSource(new GeoJsonSource("line-source" + name, featureCollection));

                layer = new LineLayer("linelayer" + name, "line-source" + name);
                layer.setProperties(PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("miter"),
                        PropertyFactory.lineWidth(6f),
                        PropertyFactory.lineOpacity(.9f),
                        PropertyFactory.lineColor(mapPath.getColor()));

                mapboxMap.addLayer(layer);

            }

            // The start pin is built once and cached on the path; its order of 999999 keeps it out
            // of the category pin removal.
            if (pin == null) {
                String summary = buildPathDescription(mapPath, getString(R.string.map_title_credits));
                MapPoint startPoint = new MapPoint(mapPath.getName(), firstPoint.getLatitude(), firstPoint.getLongitude(), summary, "");
                startPoint.setOrder(999999);
                pin = new PinMarkerOptions(startPoint,
                        mapPath.getColor(), mapPath.getLetter(), getActivity(), mapboxMap);
                mapPath.setPinMarkerOptions(pin);
            }
            if (mapPath.isVisible()) {
                layer.setProperties(PropertyFactory.visibility("visible"));
                // A path already showing its marker returns here, so repeated visible events
                // neither add a second marker nor move the camera.
                if (mapPath.getMarker() != null)
                    return;
                mapPath.setMarker(mapboxMap.addMarker(pin));
                // Only events with visible true move the camera to the start pin, at zoom 14 over
                // 500 ms.
                if (visible) {
                    CameraPosition camera = new CameraPosition.Builder()
                            .zoom(14)
                            .target(pin.createMarker().getPosition())
                            .build();

                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera), 500);
                }

            } else {
                // Hiding clears the cached marker, so the next visible event adds it again.
                layer.setProperties(PropertyFactory.visibility("none"));
                if (mapPath.getMarker() != null)
                    mapboxMap.removeMarker(mapPath.getMarker());
                mapPath.setMarker(null);
            }

        });


    }

    /**
     * Joins description and summary with " - " and appends the credits in HTML italics. E.g.
     * description "Loop", summary "5 km", title "Club" and credits "Credits" give "Loop - 5
     * km<br/><i>Credits : Club</i>"; an empty description gives just the summary.
     */
    private static String buildPathDescription(MapPath path, String credits) {
        String description = path.getDescription();
        if (!path.getSummary().equals("")) {
            if (!description.equals("")) description += " - ";
            description += path.getSummary();
        }
        if (!path.getTitle().equals("")) {
            description += "<br/><i>" + credits + " : " + path.getTitle() + "</i>";
        }
        return description;
    }

    /**
     * Converts the tapped point to screen pixels and queries every feature rendered there; only
     * features drawn by drawPath carry the isPath property used below.
     */
    @Override
    public void onMapClick(@NonNull LatLng point) {
        PointF pixel = mapboxMap.getProjection().toScreenLocation(point);
        List<Feature> features = mapboxMap.queryRenderedFeatures(pixel);

        if (features.isEmpty()) {
            return;
        }
        MapCategoryAdapter pathsAdapter = (MapCategoryAdapter) pathsList.getAdapter();

        // Select the start marker of every clicked path
        for (Feature feature : features) {
            JsonObject asset = feature.getProperties();
            if (asset == null)
                continue;
            // Features without an isPath property set to true are skipped.
            JsonElement isPathJson = asset.get("isPath");
            if (isPathJson != null && isPathJson.getAsBoolean()) {
                String pathId = asset.get("path_id").getAsString();
                for (int i = 0; i < pathsAdapter.getCount(); ++i) {
                    MapPath p = (MapPath) pathsAdapter.getItem(i);
                    if (p == null)
                        continue;
                    if (p.getPathId().equals(pathId)) {
                        // getMarker() is null while the path is hidden, because drawPath clears it
                        // then.
                        com.mapbox.mapboxsdk.annotations.Marker pm = p.getMarker();
                        mapboxMap.selectMarker(pm);
                    }
                }


            }
        }

    }
}
