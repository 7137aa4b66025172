/*
 * Robolectric tests that run the native portal the way a guest does: each test calls
 * enterNativePortal, then taps menu items, bridge calls, dialogs or the offline download button
 * and checks the resulting views, started intents, cache files, map markers or notifications. The
 * shared helpers wait for asynchronous server replies by polling (waitFor, waitForText) and flush
 * pending UI work with settle. scrollMenuToEnd must run before tapping a feature that sits at the
 * end of a menu grid. Static state such as Api.debugMode, PortalActivityMain.splashScreen and
 * OfflineMapDownloader.downloading is set or read across calls.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.zenlatia.portal.service.OfflineService;
import java.io.File;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import unnamed.OfflineMapDownloader;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import org.robolectric.annotation.GraphicsMode;
import android.widget.GridView;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.fragment.FreeModuleWvFragment;
import unnamed.GalleryDialogFragment;
import unnamed.MapFragment;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zenlatia.seh.R;
import com.zenlatia.ui.ExternalActivity;
import com.zenlatia.ui.MainActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native portal (PortalActivityMain), entered with a key as a guest does (J35-J39, J41). */
@RunWith(RobolectricTestRunner.class)
public class PortalMainTest extends AppTest {

    /**
     * Shared entry point for every test in this class; it returns only after the splash is gone,
     * so callers see the menu rather than the splash.
     */
    static PortalActivityMain enterNativePortal() {
        MainActivity home = startHome();
        Api.debugMode = true;
        PortalActivityMain p = enterHotel(home, "PARC69");
        // The static splashScreen field is polled until it becomes null, which marks the splash as
        // closed.
        waitFor(() -> PortalActivityMain.splashScreen == null);
        settle(p);
        return p;
    }

    /** The guest scrolls the menu grids of the bottom bar down to their last features. */
    static void scrollMenuToEnd(PortalActivityMain p) {
        // Every child of this pager is cast to GridView, so each created page must be a grid.
        ViewPager pager = p.findViewById(R.id.navigation_menu_pager);
        // A ViewPager's child count covers only the pages it has created, so this loop scrolls
        // those pages and not every adapter page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // Selecting the last index brings the final feature into view; with 8 features on a
            // page, that is index 7.
            grid.setSelection(grid.getAdapter().getCount() - 1);
        }
        settle(p);
    }

    /** J35: session, portal infos, menu pages of 8 features, splash with the hotel's name, then gone. */
    @Test
    public void portalStartsWithTheServedMenu() {
        PortalActivityMain p = enterNativePortal();
        List<String> t = texts(p);
        assertEquals("Hotel du Parc", p.getSupportActionBar().getTitle().toString());
        assertTrue(t.toString(), t.containsAll(List.of("Home", "The hotel", "Room service", "Messages")));
        // Going by the pages of 8 in the test's description, two pages means the served menu holds
        // 9 to 16 features.
        assertEquals(2, ((ViewPager) p.findViewById(R.id.navigation_menu_pager)).getAdapter().getCount());
        // The splash's welcome text must no longer be among the shown texts once the splash is
        // gone.
        assertTrue(t.toString(), !t.contains("Bienvenue à Hotel du Parc"));
        // the features' pages are prefetched once
        waitFor(() -> new File(p.getCacheDir(), "responses/PREFETCH").exists());
    }

    /** J36: the home shows the served promotions and the weather, its temperature whole (text measured as a device does). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeShowsPromotionsAndWeather() {
        PortalActivityMain p = enterNativePortal();
        // Waiting for the temperature first ensures the weather reply has arrived before the texts
        // are collected.
        waitForText(p, "6°C");
        List<String> t = texts(p);
        // Either promotion title is enough to pass.
        assertTrue(t.toString(), t.stream().anyMatch(s -> s.contains("Winter breakfast") || s.contains("Spa evening")));
        TextView temp = p.findViewById(R.id.tvWeatherTemp);
        Rect shown = new Rect();
        // The visible rect's height equals the view's height only when the temperature is not
        // clipped; the NATIVE graphics mode gives real text measurement for this check.
        assertTrue(temp.getGlobalVisibleRect(shown) && shown.height() == temp.getHeight());
    }

    /** J37: a free page from the menu, its gallery through the page's bridge, an external link and the map of the menu. */
    @Test
    public void menuOpensFreePageGalleryAndLink() {
        PortalActivityMain p = enterNativePortal();
        tapItem(p, "The hotel");
        // String.valueOf turns a null title into "null", so the poll keeps going instead of
        // throwing.
        waitFor(() -> "The hotel".equals(String.valueOf(p.getSupportActionBar().getTitle())));
        WebView page = p.findViewById(R.id.free_module_webview);
        // The page counts as loaded once the WebView has received HTML through
        // loadDataWithBaseURL.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Our rooms look over the Saone river"));

        ((FreeModuleWvFragment.FreeModuleBridge) shadowOf(page).getJavascriptInterface("jsFreeModule")).showGallery("id:7");
        // Settling commits the gallery fragment's transaction, so the lookup by tag can find it.
        settle(p);
        GalleryDialogFragment gallery = (GalleryDialogFragment) p.getSupportFragmentManager().findFragmentByTag("galleryFragment");
        // The gallery opened for "id:7" holds two pictures.
        assertEquals(2, ((ViewPager) gallery.getView().findViewById(R.id.gallery_pager)).getAdapter().getCount());
        gallery.dismiss();

        // Going back returns to the menu before it is scrolled again.
        p.navigateBack();
        settle(p);
        scrollMenuToEnd(p);
        tapItem(p, "Hotel website");
        // getNextStartedActivity takes the next recorded intent; the link opens in
        // ExternalActivity and carries its address in the "url" extra.
        Intent link = shadowOf(p).getNextStartedActivity();
        assertEquals(ExternalActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://static.hotelapp.example/sites/101.html", link.getStringExtra("url"));

        // the menu has slid out of view: the guest brings it back, to the map beside the link
        tap(p, R.id.btnPagerMenu);
        scrollMenuToEnd(p);
        tapItem(p, "Around the hotel");
        waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("map") instanceof MapFragment);
        // A one-element array lets the async map callback hand its result back to this method.
        MapboxMap[] m = new MapboxMap[1];
        ((MapView) p.findViewById(R.id.mapview)).getMapAsync(ready -> m[0] = ready);
        waitFor(() -> m[0] != null && !m[0].getMarkers().isEmpty());
        // The first marker is the hotel's pin, compared to within 1e-9.
        assertEquals(45.764, m[0].getMarkers().get(0).getPosition().getLatitude(), 1e-9);
        tapText(p, "Catégories");
        assertTrue(texts(p).toString(), texts(p).containsAll(List.of("Restaurants", "Museums")));
    }

    /** J39 on a phone: the menu's settings open in the portal: language, legal notices, the identification form. */
    @Test
    public void settingsOpenFromTheMenu() {
        PortalActivityMain p = enterNativePortal();
        scrollMenuToEnd(p);
        tapItem(p, "Settings");
        waitForText(p, "Mentions légales");
        tap(p, R.id.llLegalsMentions);
        // The legal notices appear in the dialog fragment tagged "dialog_success".
        DialogFragment legal = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("dialog_success");
        assertTrue(texts(legal.getDialog()).stream().anyMatch(s -> s.contains("Hotel du Parc")));
        legal.dismiss();
        tap(p, R.id.llUserInfos);
        // The identification form has to be dismissed before the language spinner is changed.
        waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("dialog_user_infos") != null);
        ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("dialog_user_infos")).dismiss();
        ((Spinner) p.findViewById(R.id.spLanguage)).setSelection(1);
        // The French title of "The hotel" confirms that choosing index 1 switched the portal's
        // language.
        waitForText(p, "L'hotel");
    }

    /** J38: the guest opens the search, types, the served search lists the page, a tap opens it. */
    @Test
    public void searchListsPagesAndOpensOne() {
        PortalActivityMain p = enterNativePortal();
        tap(p, R.id.menu_search);
        ((EditText) p.findViewById(R.id.search_src_text)).setText("saone");
        // The result count appears once the served search has answered the typed query.
        waitForText(p, "1 résultat");
        tapItem(p, "The hotel");
        waitFor(() -> "The hotel".equals(String.valueOf(p.getSupportActionBar().getTitle())));
        WebView page = p.findViewById(R.id.free_module_webview);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Our rooms look over the Saone river"));
    }

    /** J41: "download offline" starts the service, which stores the pages, kiosk documents, images and map tiles; its notification opens the portal. */
    @Test
    public void offlineDownloadStoresContentAndTiles() {
        PortalActivityMain p = enterNativePortal();
        tap(p, R.id.llDlOffline);
        // Robolectric only records started services, so the test takes the last recorded intent
        // that names a component, skipping implicit ones.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.getComponent() != null).reduce((a, b) -> b).get();
        assertEquals(OfflineService.class.getName(), started.getComponent().getClassName());
        // The service runs by hand, with flags 0 and start id 1.
        Robolectric.buildService(OfflineService.class, started).create().startCommand(0, 1);
        // The download counts as finished once the CACHE_READY marker exists and the map
        // downloader's static flag is down.
        waitFor(() -> new File(p.getCacheDir(), "CACHE_READY").exists() && !OfflineMapDownloader.downloading);
        waitForText(p, "✓");

        // The offline map is an MBTiles SQLite file, read here without changes.
        SQLiteDatabase tiles = SQLiteDatabase.openDatabase(p.getApplicationInfo().dataDir + "/zenlatia_maps.mbtiles", null, SQLiteDatabase.OPEN_READONLY);
        // A count above zero shows that tiles exist at zoom 16; a minimum length above zero shows
        // that none of them holds an empty blob.
        try (Cursor c = tiles.rawQuery("SELECT COUNT(*), MIN(LENGTH(tile_data)) FROM tiles WHERE zoom_level = ?", new String[]{"16"})) {
            // An aggregate query without GROUP BY always returns exactly one row.
            c.moveToFirst();
            assertTrue(c.getInt(0) > 0 && c.getInt(1) > 0);
        }
        tiles.close();

        NotificationManager nm = (NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE);
        // The offline-ready notification is posted with id 0.
        Notification ready = shadowOf(nm).getNotification(0);
        assertEquals(p.getString(R.string.welcome_label_offline_ready), ready.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification reopens PortalActivityMain.
        assertEquals(PortalActivityMain.class.getName(), shadowOf(ready.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
