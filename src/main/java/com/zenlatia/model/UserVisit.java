/*
 * Keeps the state of the current site visit in static fields, so every UserVisit instance reads
 * and writes the same values. siteLogin posts the user's auth and identity to the API, or replays
 * the cached response when offline. siteLoginSuccess then fills the site, URL, map bounds and
 * oauth links, schedules the session expiry timer and opens the portal activity. mapData loads map
 * routes the same way and turns each category into a coloured MapRoute, then signals listeners
 * through EventBus. When the expiry timer fires, clearDevice closes the portal through siteLogout,
 * may delete stored credentials and asks the server to clear the user.
 */
package com.zenlatia.model;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppServices;
import unnamed.AppUtils;
import unnamed.ClientGallery;
import org.greenrobot.eventbus.EventBus;
import unnamed.MapDataLoadedEvent;
import unnamed.MapPoint;
import unnamed.MapRoute;
import unnamed.NavigationItem;
import unnamed.NoDataEvent;
import unnamed.NoNetworkException;
import unnamed.SiteDevice;
import unnamed.TextHolder;
import unnamed.TrackLogger;

/**
 * class that holds all variables that are needed for the current visit.
 */
public class UserVisit implements Serializable {
    /**
     * All other fields are static, and Java serialization writes no static state, so a serialized
     * UserVisit carries none of the visit data.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Static state shared by all instances; the instance getters and setters below read and write
     * these same fields.
     */
    private static int id;
    /**
     * Empty means no active session; siteLogout resets it to "" and the offline login path
     * restores it from the "sessionId" file.
     */
    private static String sessionId = "";
    private static String url;
    private static String mLocation;
    /**
     * Holds only the last "/" segment of the "api" value from the site login response, set in
     * siteLoginSuccess.
     */
    private static String apiSession = "";
    private static UserSite site;

    public static HashMap<String, String> availableLanguages = new HashMap<>();
    /**
     * Filled by siteLoginSuccess with "hasBeacons" and "startContract" as "true"/"false" strings,
     * and with "theme".
     */
    public static HashMap<String, String> hotelDatas = new HashMap<>();

    public static String rewardsLink;
    public static String backgroundUrl = "";
    public static String blurredBackgroundUrl = "";
    public static boolean canWriteMessage;
    public static boolean logoutAllowed;
    public static boolean logoutInMenu;

    /**
     * Map bounds parsed from the "lat,long" strings in the login response's map boundaries; they
     * stay null until a response contains "map".
     */
    public static Double latNE;
    public static Double latSW;
    public static Double longNE;
    public static Double longSW;
    public static Integer mapZoom;

    /**
     * Cleared and refilled on each site login, so links from an earlier site never remain.
     */
    public static HashMap<String, String> oauthLinks = new HashMap<>();
    public static boolean maskLocation;
    /**
     * One MapRoute per category key in the map response; mapDataSuccess rebuilds it and siteLogout
     * empties it.
     */
    public static List<MapRoute> mapCategories = new ArrayList<>();
    public static List<NavigationItem> clientFeatures = new ArrayList<>();
    public static HashMap<String, String> siteConfig = new HashMap<>();
    public static List<SiteDevice> siteDevices = new ArrayList<>();


    /**
     * Non-null only while an expiry is pending; cancelExpirationTimer sets it back to null.
     */
    public static Handler timerHandler;

    public UserVisit() {
    }

    /**
     * Keyed by gallery id; getGallery throws instead of returning null for an unknown id.
     */
    public static HashMap<Integer, ClientGallery> clientGalleries = new HashMap<>();

    public String getUrl() {
        return url;
    }

    public String getLocation() {
        return mLocation;
    }

    public int getId() {
        return id;
    }

    public List<MapRoute> getMapCategories() {
        return mapCategories;
    }

    public String getApiSession() {
        return apiSession;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ClientGallery getGallery(int galleryId) throws Resources.NotFoundException {
        if (!UserVisit.clientGalleries.containsKey(galleryId)) {
            throw new Resources.NotFoundException();
        }

        return UserVisit.clientGalleries.get(galleryId);
    }

    public void setUrl(String url) {
        UserVisit.url = url;
    }

    public void setLocation(String location) {
        UserVisit.mLocation = location;
    }

    /**
     * An id of 0 is stored without a log entry; any other id is logged at debug level first.
     */
    public void setId(int visitId) {
        if(visitId != 0)
            AppServices.getInstance().logger.log(Log.DEBUG, "visit id", " : " + visitId);

        UserVisit.id = visitId;
    }

    public void setApiSession(String session) {
        UserVisit.apiSession = session;
    }

    public void setSessionId(String sessionId) {
        UserVisit.sessionId = sessionId;
    }

    /**
     * Cancels any pending expiry first, so at most one timer is active. new Handler() binds to the
     * calling thread's Looper, and expires is in seconds: 3600 gives a 3,600,000 ms delay.
     */
    public void setSessionExpiration(long expires) {
        cancelExpirationTimer();

        timerHandler = new Handler();

        // When the delay ends, clearDevice is posted again on the same handler, so it runs after
        // messages already queued there. A response without "expires" yields optLong's 0, so
        // clearing starts almost at once.
        timerHandler.postDelayed(() -> timerHandler.post(this::clearDevice), expires * 1000);
    }

    public UserSite getSite() {
        return site;
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending post on this handler, including a
     * nested clearDevice post that has not run yet.
     */
    public static void cancelExpirationTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler = null;
        }
    }

    /**
     * Logs out only when a portal activity exists and is neither finishing nor destroyed;
     * otherwise nothing happens.
     */
    private void closePortal() {
        if (com.zenlatia.portal.PortalActivityWebview.currentActivity != null && !com.zenlatia.portal.PortalActivityWebview.currentActivity.isFinishing() && !com.zenlatia.portal.PortalActivityWebview.currentActivity.isDestroyed()) {
            siteLogout(com.zenlatia.portal.PortalActivityWebview.currentActivity);
        }
    }

    /**
     * Runs when the session expires: closes the portal, wipes local credentials if the device lock
     * demands it, then tells the server to clear the user.
     */
    private void clearDevice() {
        closePortal();

        // In "delete" lock mode, removes the stored "id" and the "key" file that siteLoginSuccess
        // writes, plus cached PDFs.
        if (MainApp.getCurrentUser().getDeviceLock() != null && MainApp.getCurrentUser().getDeviceLock().getMode().equals("delete")) {
            AppUtils.deleteInternalFile("id");
            AppUtils.deleteInternalFile("key");

            AppUtils.deleteCachedPdfs();
        }

        JSONObject result = new JSONObject();
        try {
            result.put("auth", MainApp.getCurrentUser().getAuth());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), result.toString());

            // Sent without waiting on a new thread; completion does nothing and errors are only
            // printed.
            MainApp.luApi.clearUser(body)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> { }, Throwable::printStackTrace);

        } catch (JSONException e) {
        }
    }

    /**
     * Loaded once from resources by mapData; mapDataSuccess reads pinColors.length, so mapData
     * must have run before it.
     */
    public static String[] pinColors;

    public void mapData() {
        if(pinColors == null)
            pinColors = MainApp.getInstance().getResources().getStringArray(R.array.pin_colors);

        try {
            // Throws NoNetworkException when offline, which sends control to the cached-response
            // branch below.
            AppUtils.checkConnectivity();
            final JSONObject data = new JSONObject();
            data.put("auth", MainApp.getCurrentUser().getAuth());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());

            MainApp.luApi.mapData(body).enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JSONObject responseBody = AppUtils.parseJsonResponse(response);
                    // Each response is cached in the "mapData" file so the offline branch can
                    // replay it.
                    AppUtils.writeInternalFile("mapData", responseBody.toString());

                    mapDataSuccess(responseBody);

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    EventBus.getDefault().post(new NoDataEvent());
                }
            });

        } catch (NoNetworkException e) {
            String localResponse = AppUtils.readInternalFile("mapData");
            // An empty or "false" cache counts as no data, and listeners get NoDataEvent instead.
            if (!localResponse.equals("") && !localResponse.equals("false")) {
                try {
                    mapDataSuccess(new JSONObject(localResponse));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                EventBus.getDefault().post(new NoDataEvent());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each top-level key of the response is a category name whose value is an array of point
     * objects.
     */
    public void mapDataSuccess(final JSONObject responseBody) {
        try {
            mapCategories.clear();
            int colorsCount = pinColors.length;

            if (responseBody != null) {
                int index = 0;

                for (final Iterator<String> iter = responseBody.keys(); iter.hasNext(); ) {
                    final String mapName =  iter.next();
                    final JSONArray mapRouteArray = responseBody.getJSONArray(mapName);
                    // The array is sized to the full JSON array, so a point whose location has no
                    // comma leaves its slot null.
                    final MapPoint[] mapPoints = new MapPoint[mapRouteArray.length()];
                    for (int i = 0; i < mapRouteArray.length(); i++) {
                        if (mapRouteArray.getJSONObject(i).optString("location").contains(",")) {
                            // only add correctly formated points
                            String title = mapRouteArray.getJSONObject(i).optString("title");
                            String location = mapRouteArray.getJSONObject(i).optString("location");
                            String imageLink = mapRouteArray.getJSONObject(i).optString("address");
                            String altImageLink = mapRouteArray.getJSONObject(i).optString("link");

                            mapPoints[i] = new MapPoint(title, location, imageLink, altImageLink);
                        }
                    }

                    // Colours cycle by category order: with 3 colours, the fourth category (index
                    // 3) gets 3 % 3 = 0, the first colour.
                    String color = pinColors[index % colorsCount];
                    MapRoute mapRoute = new MapRoute(mapName, color, mapPoints);
                    mapCategories.add(mapRoute);
                    index++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
           // Posted in finally, so listeners hear that loading ended even after a parse error or a
           // null body.
           EventBus.getDefault().post(new MapDataLoadedEvent());
        }
    }

    /**
     * call siteLogin with an empty name
     */
    public static void siteLogin(final String location, final String type, final JSONObject identities) {
        siteLogin(location, type, identities, "", null);
    }

    /**
     * Same as the full overload with no booking.
     */
    public static void siteLogin(final String location, final String type, final JSONObject identities, final String name) {
        siteLogin(location, type, identities, name, null);
    }

    /**
     * Log into site with the given location, identity, name and optional booking
     */
    public static void siteLogin(final String location, final String type, final JSONObject identities, final String name, final JSONObject optionalBooking) {
        try {
            AppUtils.checkConnectivity();

            final JSONObject data = new JSONObject();
            data.put("auth", MainApp.getCurrentUser().getAuth());

            // Location is sent only when non-empty; name, identity and booking are added only when
            // present.
            if (location != null && !location.equals("")) {
                data.put("location", location);
            }

            if (name != null && name != null) {
                data.put("name", name);
            }

            if (identities != null) {
                data.put("identity", identities);
            }

            if (optionalBooking != null) {
                data.put("booking", optionalBooking);
            }

            final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());

            MainApp.luApi.siteLogin(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                    // Only a successful response is cached and applied; every other status posts a
                    // TextHolder message instead.
                    if (response.code() != 409 && response.isSuccessful()) {
                        JSONObject result = AppUtils.parseJsonResponse(response);
                        AppUtils.writeInternalFile("siteLogin", result.toString());

                        siteLoginSuccess(location, type, result);
                    } else {
                        // handle errors
                        String message = "Internal Error #2. Please contact support";

                        // 405 maps to the invalid-key text with " #1", 409 and 403 to the plain
                        // invalid-key text, 411 to the connection error, and any other code keeps
                        // the generic message.
                        switch (response.code()) {
                            case 405:
                                message = MainApp.getInstance().getString(R.string.error_invalid_key) + " #1";
                                break;
                            case 409:
                                message = MainApp.getInstance().getString(R.string.error_invalid_key);
                                break;
                            case 403:
                                message = MainApp.getInstance().getString(R.string.error_invalid_key);
                                break;
                            case 411:
                                message = MainApp.getInstance().getString(R.string.error_connection);
                                break;
                        }


                        // show failure message
                        TextHolder event = new TextHolder(message);
                        EventBus.getDefault().post(event);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A transport failure, unlike an HTTP error status, always shows the
                    // connection error text.
                    EventBus.getDefault().post(new TextHolder(MainApp.getInstance().getString(R.string.error_connection)));
                }
            });

        } catch (NoNetworkException e) {
            // Offline login needs a stored session id; without it, NoDataEvent is posted and
            // nothing else happens.
            String localSession = AppUtils.readInternalFile("sessionId");
            if (localSession.equals("") || localSession.length() == 0) {
                EventBus.getDefault().post(new NoDataEvent());

                return;
            }

            // Restores the saved session, then replays the cached login response through the same
            // success path as an online login.
            MainApp.getCurrentUser().getVisit().setSessionId(localSession);

            String localResponse = AppUtils.readInternalFile("siteLogin");
            if (!localResponse.equals("") && !localResponse.equals("false")) {
                try {
                    siteLoginSuccess(location, type, new JSONObject(localResponse));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                EventBus.getDefault().post(new NoDataEvent());
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void siteLoginSuccess(final String location, final String type, final JSONObject responseBody) {
        try {
            // The id arrives as a string and is parsed with Integer.valueOf, so it must contain
            // digits. The timezone name is read from a nested "timezone" object when that key
            // exists.
            final UserSite.Builder builder = new UserSite.Builder(Integer.valueOf(responseBody.optString("id")), responseBody.optString("name"))
                    .address(responseBody.optString("address"))
                    .currency(responseBody.optString("currency"))
                    .timezone(responseBody.has("timezone") ? responseBody.optJSONObject("timezone").optString("name") : "")
                    .image(responseBody.optString("image"));

            // "coord" is "lat,long", e.g. "48.85,2.35" gives latitude 48.85 and longitude 2.35;
            // with fewer than two parts the builder gets no coordinates.
            final String coords = responseBody.optString("coord");
            final String[] coordinates = coords.split(",");

            if (coordinates.length >= 2) {
                builder.latitude(Double.valueOf(coordinates[0]));
                builder.longitude(Double.valueOf(coordinates[1]));
            }

            final UserSite site = builder.build();
            UserVisit.site = site;

            // "hasBeacons" is "true" only when the key exists, is not null and holds true.
            UserVisit.hotelDatas.put("hasBeacons", (responseBody.has("beacons") && !responseBody.isNull("beacons") && responseBody.getBoolean("beacons") ? "true" : "false"));
            UserVisit.maskLocation = responseBody.optBoolean("maskLocation");
            UserVisit.url = responseBody.optString("url");
            UserVisit.hotelDatas.put("theme", responseBody.optString("theme"));
            // When "start" is present it must be a boolean, or getBoolean throws JSONException and
            // the rest of this method is skipped.
            UserVisit.hotelDatas.put("startContract", (responseBody.has("start") ? String.valueOf(responseBody.getBoolean("start")) : "false"));


            // store API Session
            final String apiSession = responseBody.optString("api");
            // The last segment becomes the API session below, e.g. "a/b/xyz" gives "xyz"; a value
            // without "/" is used whole.
            final String[] bits = apiSession.split("/");

            UserVisit.mLocation = location;

            AppServices.getInstance().logger.setAttribute("site name", site.getName());

            // map limits
            if (responseBody.has("map")) {
                // Both "SW" and "NE" are "lat,long" strings: index 0 goes to latitude and index 1
                // to longitude.
                JSONObject mapObject = responseBody.getJSONObject("map");

                JSONObject boundaries = mapObject.getJSONObject("boundaries");
                mapObject.getJSONObject("boundaries");
                String boundarySW = boundaries.get("SW").toString();
                String[] bounds = boundarySW.split(",");

                String boundaryNE = boundaries.get("NE").toString();
                String[] boundsNE = boundaryNE.split(",");

                latNE = Double.parseDouble(boundsNE[0]);
                longNE = Double.parseDouble(boundsNE[1]);

                latSW = Double.parseDouble(bounds[0]);
                longSW = Double.parseDouble(bounds[1]);
            }

            UserVisit.oauthLinks.clear();
            if (responseBody.has("oauth")) {
                // Any error while copying oauth links is swallowed, leaving whatever entries were
                // copied before it.
                try {
                    final JSONObject jsonObject = responseBody.optJSONObject("oauth");

                    for (final Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = jsonObject.getString(key);

                        oauthLinks.put(key, value);
                    }
                } catch (Exception e) {
                }
            }

            // The location is stored as "key" unless this is a "poststay" login or the location
            // contains "*"; clearDevice may delete it later.
            if (!"poststay".equals(type) && location != null &&
                    !location.contains("*")) {
                AppUtils.writeInternalFile("key", location);
            }

            // These setters write the same static fields already set above. setSessionExpiration
            // starts the expiry timer that will later run clearDevice.
            MainApp.getCurrentUser().getVisit().setUrl(url);
            MainApp.getCurrentUser().getVisit().setLocation(location);
            MainApp.getCurrentUser().getVisit().setSessionExpiration(responseBody.optLong("expires"));
            MainApp.getCurrentUser().getVisit().setApiSession(bits[bits.length - 1]);

            // Debug mode opens PortalActivityMain instead of the webview portal; the flags clear
            // the existing task so the portal becomes its root.
            final Intent portalActivity = new Intent(MainApp.getInstance(), Api.debugMode ? com.zenlatia.portal.PortalActivityMain.class : PortalActivityWebview.class);
            portalActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            MainApp.getInstance().startActivity(portalActivity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the visit from any activity: clears map data and the session, returns to MainActivity
     * and stops the expiry timer.
     */
    public void siteLogout(final Activity activity) {
        final Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Map categories are cleared so the next site loads its own map data.
        if (MainApp.getCurrentUser().getVisit().getMapCategories().size() > 0) {
            // remove map data from previous site
            MainApp.getCurrentUser().getVisit().getMapCategories().clear();
        }

        // set session as empty again
        MainApp.getCurrentUser().getVisit().setSessionId("");

        TrackLogger.trackEvent("closeportal", new Bundle());
        // MainActivity is started before the current activity finishes, so the user is never left
        // without a screen.
        activity.startActivity(intent);
        activity.finish();

        final UserVisit userVisit = MainApp.getCurrentUser().getVisit();

        // Cancelling here stops a later clearDevice from running after a manual logout.
        userVisit.cancelExpirationTimer();

        // Marks on the current user that this logout has happened.
        MainApp.getCurrentUser().hasLoggedOut = true;
    }
}
