package unnamed;

import com.zenlatia.portal.fragment.*;
import org.greenrobot.eventbus.EventBus;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;
import com.zenlatia.ui.ExternalActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes feature URLs to external handlers, the map or a portal fragment. The static activity and
 * transaction are set by openFeature, and showMap and openExternalLink rely on them.
 */
public class FeatureNavigator
{
    private static Activity activity;

    private static FragmentTransaction transaction;

    private static Bundle eventArgs = new Bundle();
    private static Bundle featureArgs = new Bundle();

    /**
     * Maps module names to simple class names under com.zenlatia.portal.fragment, loaded by
     * reflection in openFeature. Renaming a fragment class requires updating this entry.
     */
    private static Map<String, String> featureFragments = new HashMap<>();

    static {
        featureFragments.put("messages", "ConversationsFragment");
        featureFragments.put("free", "FreeModuleWvFragment");
        featureFragments.put("weather", "WeatherFragment");
        featureFragments.put("languages", "SettingsFragment");
        featureFragments.put("games", "GamesFragment");
        featureFragments.put("restaurant", "RestaurantListFragment");
        featureFragments.put("kiosk", "KioskListFragment");
        featureFragments.put("kiosktitle", "KioskTitleFragment");
        featureFragments.put("orderable", "OrderableFragment");
        featureFragments.put("booking", "BookingFragment");
        featureFragments.put("flightinfo", "FlightFragment");
        featureFragments.put("recommendations", "RecommendationsFragment");
        featureFragments.put("recommendation", "RecommendationFragment");
        featureFragments.put("form", "FreeFormFragment");
        featureFragments.put("restaurantCard", "RestaurantCardFragment");
        featureFragments.put("timeline", "TimelineFragment");
        featureFragments.put("billing", "BillingFragment");
        featureFragments.put("home", "HomeFragment");
    }

    public static void popAllBackStack(FragmentManager fragmentManager) {
        // The count is read once. popBackStack is asynchronous, so the loop queues one pop per
        // entry present at call time.
        int stackHeight = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < stackHeight; i++) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Modules refused while the portal is offline.
     */
    public static boolean isOfflineBlocked(String moduleName) {
        return  moduleName.equals("messages") ||
                moduleName.equals("languages") ||
                moduleName.equals("booking") ||
                moduleName.equals("games");
    }

    public static void showMap(Double gpsLat, Double gpsLong, String poiName, String poiAddress) {
        Bundle bundle = new Bundle();

        // A latitude or longitude of exactly 0 is treated as "no position", and the map gets no
        // arguments. Null Doubles throw on unboxing.
        if (gpsLat != 0 && gpsLong != 0) {
            bundle.putDouble("gps_lat", gpsLat);
            bundle.putDouble("gps_long", gpsLong);
            bundle.putString("poi_name", poiName);
            bundle.putString("poi_address", poiAddress);
        }

        MapFragment mapFragment = new MapFragment();
        mapFragment.setArguments(bundle);
        // Only adds to the shared transaction. The commit happens in openFeature, so this must run
        // after openFeature has begun the transaction.
        transaction.setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left).replace(R.id.fragment_portal_main, mapFragment, "map").addToBackStack("map");
    }

    public static void openFeature(final String url) {
        activity = PortalActivityMain.currentActivity;

        // Cleared on every call so tracking data from the previous navigation is not resent.
        eventArgs.clear();
        featureArgs.clear();

        if (PortalActivityMain.searchView != null && !PortalActivityMain.searchView.isIconified()) {
            PortalActivityMain.searchView.setQuery("", false);
            PortalActivityMain.searchView.setIconified(true);
        }

        transaction = PortalActivityMain.getPortalFragmentManager().beginTransaction();

        AppServices.getInstance().logger.log(3, "showFeature", "url : " + url);
        // Order matters: scheme checks run before the path checks, so an http link containing
        // "/module/map" still opens externally.
        if (url.startsWith("http") || url.startsWith("mailto:") || url.startsWith("tel:")) {
            openExternalLink(url);
        } else if (url.contains(".pdf")) {
            openExternalLink(url);
        } else if (url.contains("/module/map")) {
            Double gpsLat = 0.0;
            Double gpsLong = 0.0;
            String poiName = "";
            String poiAddress = "";

            // Example: "/module/map/(48.8,2.3):Name+Here:Street" becomes
            // "(48.8,2.3)/Name+Here/Street". The first part splits on "," into 48.8 and 2.3 with
            // parentheses stripped, and "+" turns into spaces.
            String urlMap = url.replace("/module/map/", "").replace("::", ":").replace(":", "/").replace("//", "/");
            String tableParams[] = urlMap.split("/");
            try {
                if (urlMap.length() > 0) {
                    if (tableParams.length >= 1) {
                        String[] gpsTab = tableParams[0].split(",");
                        gpsLat = Double.parseDouble(gpsTab[0].replace("(", "").replace(")", ""));
                        gpsLong = Double.parseDouble(gpsTab[1].replace("(", "").replace(")", ""));
                    }
                    if (tableParams.length >= 2) {
                        if(tableParams[1].length()>0)
                            poiName = tableParams[1].replace("+", " ");
                    }
                    if (tableParams.length >= 3) {
                        if(tableParams[2].length()>0)
                        poiAddress = tableParams[2].replace("+", " ");
                    }
                }
            } catch (Exception ex) {
                AppServices.getInstance().logger.log(3, "error formatting map", "url : " + urlMap);
                AppServices.getInstance().logger.logException(ex);
                ex.printStackTrace();
            } finally {
                showMap(gpsLat, gpsLong, poiName, poiAddress);
            }
        } else if (url.contains("/controllers/messages_browser")) {
            ConversationsFragment conversationsFragment = new ConversationsFragment();
            conversationsFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialogTransparent);
            conversationsFragment.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager().beginTransaction(), "messages_module");
        } else {
            String moduleName = "";
            int featureId = 0;
            int itemId = 0;
            int titleId = 0;
            // The module name is the text between "/controllers/" and the first media suffix.
            // "/controllers/weather_smartphone#linkid=12" gives "weather" with featureId 12. The
            // id pattern needs "&" or "#" right before "id=", so it does not match "linkid=" or
            // "titleid=".
            Pattern regexFeatureName = Pattern.compile("(/controllers/)(.+?)(_smartphone|_browser|_\\{MEDIA\\})");
            Pattern regexFeatureId = Pattern.compile("([&#]linkid=)(\\d+)");
            Pattern regexItemId = Pattern.compile("([&#]id=)(\\d+)");
            Pattern regexTitleId = Pattern.compile("([&#]titleid=)(\\d+)");

            Matcher matcherName = regexFeatureName.matcher(url);
            Matcher matcherFeatureId = regexFeatureId.matcher(url);
            Matcher matcherItemId = regexItemId.matcher(url);
            Matcher matcherTitleId = regexTitleId.matcher(url);

            if (matcherFeatureId.find()) {
                // More digits than an int holds make parseInt throw NumberFormatException, and
                // nothing here catches it.
                featureId = Integer.parseInt(matcherFeatureId.group(2));
            }
            if (matcherItemId.find()) {
                itemId = Integer.parseInt(matcherItemId.group(2));
            }
            if (matcherTitleId.find()) {
                titleId = Integer.parseInt(matcherTitleId.group(2));
            }
            // Without a "/controllers/<name>_<suffix>" segment, moduleName stays empty and no
            // fragment class is found.
            moduleName = matcherName.find() ? matcherName.group(2) : "";

            Fragment fragment = null;

                // The open event is tracked even when the module ends up blocked offline.
                eventArgs.putString("event", "openmodule");
                eventArgs.putString("module", moduleName);
                eventArgs.putInt("id", featureId);

                if (PortalActivityMain.offline && isOfflineBlocked(moduleName)) {
                    InfoDialogFragment.newInstance(activity.getString(R.string.offline_feature_not_available_title), activity.getString(R.string.offline_feature_not_available_text)).show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_offline");
                } else {
                    if (moduleName.equals("home")) {
                        fragment = new HomeFragment();
                        EventBus.getDefault().post(new TickerEvent(""));
                    } else {
                        if (moduleName.equals("free")) {
                            eventArgs.putString("event", "viewpage");
                        }

                        try {
                            featureArgs.putInt("linkId", featureId);
                            featureArgs.putInt("id", itemId);
                            featureArgs.putInt("titleId", titleId);

                            // An unmapped module builds a class name ending in "null". The
                            // ClassNotFoundException is caught, fragment stays null and nothing is
                            // replaced.
                            Class<?> fragmentClass = Class.forName("com.zenlatia.portal.fragment." + featureFragments.get(moduleName));
                            fragment = (Fragment) fragmentClass.newInstance();

                            if (featureArgs != null) {
                                fragment.setArguments(featureArgs);
                            }
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // A tablet with at most one back-stack entry gets vertical animations. Everything
                // else slides horizontally.
                if(PortalActivityMain.getPortalFragmentManager().getBackStackEntryCount() <= 1 && AppUtils.isTablet())
                    transaction.setCustomAnimations(R.anim.top_to_bottom, R.anim.go_top, R.anim.go_bottom, R.anim.bottom_to_top);
                else
                    transaction.setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left);

                if(fragment != null)
                {
                    fragment.setArguments(new Bundle(featureArgs));
                    transaction.replace(R.id.fragment_portal_main, fragment, moduleName).addToBackStack(moduleName);
                }
            }

        // Committing with state loss avoids an exception after onSaveInstanceState, but this
        // transaction may be dropped on restore.
        transaction.commitAllowingStateLoss();

        if (!eventArgs.isEmpty()) {
            String event = eventArgs.getString("event");
            // The event name is removed so the remaining entries are sent as its parameters.
            eventArgs.remove("event");
            TrackLogger.trackEvent(event, eventArgs);
        }
    }

    /**
     * Does nothing unless offline content is reported available. activity must already have been
     * set by openFeature.
     */
    public static void openExternalLink(final String url) {
        OfflineDownloader.getInstance();
        if (OfflineDownloader.checkOfflineAvailable()) {
            eventArgs.clear();
            AppServices.getInstance().logger.log(3, "class PortalActivity", "external link : " + url);
            if (url.contains(".pdf")) {
                final String printName = url.split("\\?")[0].replace("/", "_").replace(":", "");
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        PortalActivityMain.paperManager.startDownload(activity, url, "1", "pdf", printName, -1, -1);
                    }
                });
            } else if (url.endsWith(".mp4") || url.endsWith(".avi") || url.endsWith(".mpeg") || url.endsWith(".flv") || url.endsWith(".mov") || url.endsWith(".mkv")) {
                Uri videoUrl = Uri.parse(url);

                String type = "*";
                if (url.endsWith(".mp4")) {
                    type = "mp4";
                } else if (url.endsWith(".avi")) {
                    type = "avi";
                } else if (url.endsWith(".flv")) {
                    type = "flv";
                }

                Intent vidintent = new Intent(Intent.ACTION_VIEW, videoUrl);
                vidintent.setDataAndType(videoUrl, "video/" + type);
                activity.startActivity(vidintent);
            } else if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                activity.startActivity(i);
            } else {
                if (url.contains("#native=")) {
                    try {
                        // Everything after "#native=" is taken as a package name. getPackageInfo
                        // throws when that package is not installed, which sends control to the
                        // browser fallback below.
                        String slugApp = url.substring(url.indexOf("#native=") + "#native=".length());
                        activity.getPackageManager().getPackageInfo(slugApp, 0);
                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(slugApp);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        // app not installed: fall back to the in-app browser
                        Intent lauchLink = new Intent(activity, ExternalActivity.class);
                        lauchLink.putExtra("url", url);
                        activity.startActivity(lauchLink);
                    }
                } else {
                    Intent lauchLink = new Intent(activity, ExternalActivity.class);
                    lauchLink.putExtra("url", url);

                    // Only links opened in the in-app browser record an event.
                    eventArgs.putString("event", "openlink");
                    eventArgs.putString("url", url);

                    activity.startActivity(lauchLink);
                }
            }
        }
    }

    public static void showGallery(int galleryId) {
        Bundle b = new Bundle();
        b.putInt("galleryId", galleryId);

        GalleryDialogFragment df = new GalleryDialogFragment();
        df.setArguments(b);
        // The gallery is shown as a translucent full-screen dialog on the portal's fragment
        // manager.
        df.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        df.show(PortalActivityMain.getPortalFragmentManager(), "galleryFragment");
    }
}
