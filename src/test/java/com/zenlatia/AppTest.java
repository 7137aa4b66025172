package com.zenlatia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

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

    @Before
    public void freshInstall() throws Exception {
        deleteAppData();
        forgetStatics(User.class);
        forgetStatics(MainActivity.class);
        MainApp.setUser(null);
        Api.debugMode = false;
        { Field f = com.zenlatia.model.UserVisit.class.getDeclaredField("sessionId"); f.setAccessible(true); f.set(null, ""); }
        { Field f = unnamed.AppUtils.class.getDeclaredField("tablet"); f.setAccessible(true); f.set(null, null); }
        startProviders();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Android creates the manifest's content providers as the app starts; Robolectric's host does not. */
    static void startProviders() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.zenlatia.seh.FacebookInitProvider");
    }

    /** A new process on a device starts with none of the app's static state; one JVM runs all the tests. */
    static void forgetStatics(Class<?> cls) throws Exception {
        for (Field f : cls.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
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

    @After
    public void clearPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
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

    /** Waits until the screen shows a text that contains part. */
    public static void waitForText(Activity a, String part) {
        waitFor(() -> find(a.getWindow().getDecorView(), part) != null);
    }

    /** Taps the shown view with that id, then settles. */
    public static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        settle(a);
    }

    /** Taps the shown text that contains part (or its nearest clickable parent), then settles. */
    public static void tapText(Activity a, String part) {
        View v = find(a.getWindow().getDecorView(), part);
        assertNotNull("no text " + part + " in " + texts(a), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle(a);
    }

    /** Taps the shown list or grid row that holds the text part (as a finger on that row does), then settles. */
    public static void tapItem(Activity a, String part) {
        View row = find(a.getWindow().getDecorView(), part);
        assertNotNull("no text " + part + " in " + texts(a), row);
        while (!(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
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
            T started = Robolectric.buildActivity(cls, intent).setup().get();
            settle(started);
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh install started from the launcher: it registers, the guest goes through the carousel, the home shows. */
    public static MainActivity startHome() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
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
}
