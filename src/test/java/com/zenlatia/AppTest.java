package com.zenlatia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.Picasso;
import com.zenlatia.model.User;
import com.zenlatia.seh.R;
import com.zenlatia.stubs.StubServers;
import com.zenlatia.ui.MainActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that start the app: the stand-in servers run once per JVM, each test begins
 * as a fresh install (the files that the app keeps under /data/data/<package>), and Picasso's
 * singleton, which MainApp.onCreate sets once per process on a device, is cleared after each test
 * because Robolectric creates the application again for every test in the same class loader.
 * The shared stepping of the job tests (settle, wait, tap, read the screen) lives here.
 */
public abstract class AppTest {
    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    /** The activities that next() and startHome() built and the system has not destroyed yet. */
    private static final Map<Activity, ActivityController<?>> alive = new LinkedHashMap<>();

    @Before
    public void freshInstall() throws Exception {
        alive.clear();
        deleteAppData();
        forgetStatics(User.class);
        for (String k : new String[]{"membershipId", "membershipUrl", "membershipToken"}) setStatic(User.class, k, ""); // as a new process has them
        forgetStatics(MainActivity.class);
        forgetStatics(com.google.firebase.iid.FirebaseInstanceId.class);
        com.estimote.stand_in.BeaconRange.clear();
        forgetStatics(unnamed.BeaconTracker.class, "bluetoothAdapter", "beaconRegion");
        MainApp.setUser(null);
        Api.debugMode = false;
        setStatic(unnamed.AppUtils.class, "tablet", null);
        setStatic(com.zenlatia.model.UserVisit.class, "sessionId", "");
        com.zenlatia.model.UserVisit.mapCategories.clear();
        startProviders();
        com.facebook.AccessToken.setCurrentAccessToken(null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    /** Android creates the manifest's content providers as the app starts; Robolectric's host does not. */
    static void startProviders() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.zenlatia.seh.FacebookInitProvider");
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A new process on a device starts with none of the app's static state; one JVM runs all the tests. */
    static void forgetStatics(Class<?> cls, String... keep) throws Exception {
        for (Field f : cls.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
            if (java.util.Arrays.asList(keep).contains(f.getName())) continue; // set once, as the class was loaded
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Collection) ((Collection<?>) v).clear();
            else if (v instanceof Map) ((Map<?, ?>) v).clear();
            else if (!f.getType().isPrimitive()) f.set(null, null);
            else if (f.getType() == boolean.class) f.setBoolean(null, false);
            else if (f.getType() == int.class) f.setInt(null, 0);
        }
    }

    /** The stand-in servers keep their state in memory only: a device id from an earlier run is unknown to them. */
    static void deleteAppData() {
        delete(new File(Environment.getDataDirectory(), "data/" + Api.customBaseUrl));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /**
     * The test's activities end as its process would (their timers, such as the guests list's refresh,
     * stop), and calls still under way end within the test that made them: their answers then go with its main
     * looper, not into the next test's fresh install. OkHttp names a thread after the call it runs.
     */
    @After
    public void endCalls() throws InterruptedException {
        endAlive(true);
        for (int i = 0; i < 400 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")); i++)
            Thread.sleep(25);
    }

    @After
    public void clearPicasso() throws Exception {
        setStatic(Picasso.class, "singleton", null);
    }

    /** Runs the main looper until done holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier done) {
        try {
            for (int i = 0; i < 600; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.getAsBoolean()) return;
                Thread.sleep(25);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 15 s");
    }

    /** Runs the main looper until the screen's texts stay the same for 0.5 s. */
    public static void settle(Activity a) {
        try {
            StartApp.settle(a);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a guest sees in the activity's window, in view-tree order. */
    public static List<String> texts(Activity a) {
        return StartApp.texts(a);
    }

    /** The texts a guest sees in a dialog's window, in view-tree order. */
    public static List<String> texts(android.app.Dialog d) {
        return StartApp.texts(d.getWindow().getDecorView());
    }

    /** Taps the text that contains part (or its nearest clickable parent) in a dialog's window, then runs the looper. */
    public static void tapText(android.app.Dialog d, String part) {
        View v = find(d.getWindow().getDecorView(), part);
        assertNotNull("no text " + part + " in " + texts(d), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        click(v);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen shows a text that contains part. */
    public static void waitForText(Activity a, String part) {
        waitFor(() -> find(a.getWindow().getDecorView(), part) != null);
    }

    /** Taps the shown view with that id, then settles. */
    public static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        click(v);
        settle(a);
    }

    /** A finger reaches only a view that is shown and enabled. */
    private static void click(View v) {
        assertTrue("not shown or not enabled: " + v, v.isShown() && v.isEnabled());
        v.performClick();
    }

    /** Taps the shown text that contains part (or its nearest clickable parent), then settles. */
    public static void tapText(Activity a, String part) {
        View v = find(a.getWindow().getDecorView(), part);
        assertNotNull("no text " + part + " in " + texts(a), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        click(v);
        settle(a);
    }

    /**
     * Taps the row of a list (an AdapterView) that shows the text part as a finger does: a touch on that
     * text, through the list (a row that holds a focusable child gets no item click), then settles.
     */
    public static void tapItem(Activity a, String part) {
        View v = find(a.getWindow().getDecorView(), part);
        assertNotNull("no text " + part + " in " + texts(a), v);
        View list = v;
        while (!(list instanceof AdapterView)) list = (View) list.getParent();
        int[] at = new int[2], origin = new int[2];
        v.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + v.getWidth() / 2f, y = at[1] - origin[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        // the list clicks once the row's pressed state has shown, then lays out what the click changed
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 100));
        settle(a);
    }

    private static View find(View v, String part) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), part);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Builds, as the system would, the activity that a started last; fails when it started none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // the system has destroyed the activities that finished before; the old task goes once the started one shows
            endAlive(false);
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            T started = controller.get();
            endAlive((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            alive.put(started, controller);
            settle(started);
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void endAlive(boolean all) {
        for (Iterator<Map.Entry<Activity, ActivityController<?>>> it = alive.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Activity, ActivityController<?>> old = it.next();
            if (!all && !old.getKey().isFinishing()) continue;
            old.getValue().pause().stop().destroy();
            it.remove();
        }
    }

    /** A fresh install started from the launcher: it registers, the guest goes through the carousel, the home shows. */
    public static MainActivity startHome() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = launcher.get();
        alive.put(first, launcher);
        Activity slider = next(first);
        while (shadowOf(slider).peekNextStartedActivity() == null) tap(slider, R.id.slider_next);
        return next(slider);
    }

    /** From the home, the guest taps "J'ai une clé", types the hotel's key and enters: the portal activity that the app opens. */
    public static <T extends Activity> T enterHotel(MainActivity home, String key) {
        tapText(home, "J'ai une clé");
        ((EditText) home.findViewById(R.id.etIdResa)).setText(key);
        tap(home, R.id.submit);
        return next(home);
    }

    /**
     * Lets ms of the app's clock pass with real time: Robolectric's clock stands still unless moved, and
     * delayed posts (Picasso's deliveries, scan cycles, timers) wait on it, also on background loopers.
     */
    public static void passTime(long ms) {
        try {
            for (long t = 0; t < ms; t += 25) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** As waitFor, while the app's clock moves with real time (passTime); fails after 15 s. */
    public static void waitInTime(BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            passTime(25);
            if (done.getAsBoolean()) return;
        }
        fail("condition not met in 15 s");
    }

    /** The guest taps the item with that id in the popup menu shown last, then settles. */
    public static void tapPopupItem(Activity a, int itemId) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no popup menu", menu);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        settle(a);
    }

    /** What the stand-in API holds now (GET /stand-in/state): "devices" by id (fcm, onsite, current, visited), "tracked" events. */
    public static com.google.gson.JsonObject standIn() {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("https://api.hotelapp.example/stand-in/state").openConnection();
            try (java.io.Reader r = new java.io.InputStreamReader(c.getInputStream(), "UTF-8")) {
                return new com.google.gson.JsonParser().parse(r).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** On the home's pre-access screen, the guest swipes the promotions to the one whose link is that and taps it. */
    public static void tapPromotion(MainActivity home, String link) {
        android.support.v4.view.ViewPager promos = home.findViewById(R.id.vpAccessFeatures);
        View page = null;
        for (int p = 0; p < promos.getAdapter().getCount() && page == null; p++) {
            promos.setCurrentItem(p);
            settle(home);
            for (int i = 0; i < promos.getChildCount(); i++) if (link.equals(promos.getChildAt(i).getTag())) page = promos.getChildAt(i);
        }
        assertNotNull("no promotion " + link, page);
        page.performClick();
        settle(home);
    }

    /** The window manager shows the activity's window and gives it focus (popups such as drop-downs need both). */
    public static void showWindow(Activity a) {
        android.view.ViewRootImpl root = a.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(root)).callWindowFocusChanged(true);
        settle(a);
    }

    /** The host's part of a location fix: the guest allowed location, the network provider is on and gives this position. */
    public static void hostLocation(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /**
     * The web view's part when the page opens a link: the activity's WebViewClient decides; a URL the
     * app then loads in the web view starts loading there (onPageStarted), as a WebView would call it.
     */
    public static void openLink(WebView wv, String url) {
        WebViewClient client = shadowOf(wv).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(wv, url) || url.equals(shadowOf(wv).getLastLoadedUrl()))
            client.onPageStarted(wv, url, null);
        waitFor(() -> true);
    }
}
