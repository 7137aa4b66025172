package com.zenlatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zenlatia.seh.R;
import com.zenlatia.stubs.StubServers;
import com.zenlatia.ui.WelcomeSliderActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stand-in servers, then the app, freshly installed, under
 * Robolectric (MainApp from the manifest, then the launcher activity, or -Dstart.activity=<class>),
 * prints the texts on the screen and writes target/screens/<Activity>.png, then does the same for
 * each activity that it opens. -Dportal.native=true sets Api.debugMode, so that a hotel entered opens
 * the native portal (PortalActivityMain) instead of the web one. Not matched by Surefire's includes: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Test
    public void start() throws Exception {
        AppTest.deleteAppData();
        AppTest.startProviders();
        // -Dportal.native=true: a hotel entered opens the native portal (PortalActivityMain)
        Api.debugMode = Boolean.getBoolean("portal.native");
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) name = launch.getComponent().getClassName();
        launch.setClassName(ctx, name);
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity a;
        if (Api.debugMode && System.getProperty("start.activity", "").isEmpty()) {
            // -Dportal.native=true: as the guest, through the carousel to the home, then into the hotel with its key (-Dportal.key)
            a = AppTest.enterHotel(AppTest.startHome(), System.getProperty("portal.key", "PARC69"));
            AppTest.waitFor(() -> com.zenlatia.portal.PortalActivityMain.splashScreen == null);
        } else a = Robolectric.buildActivity(cls, launch).setup().get();
        // shows each screen in turn: the one started, then those it opens in front of it
        for (int i = 0; i < 5 && a != null; i++) {
            settle(a);
            AppTest.passTime(1000); // the pictures that the screen loads (they arrive on the app's clock)
            System.out.println("=== " + a.getClass().getSimpleName() + " ===");
            for (String t : texts(a)) System.out.println("  " + t);
            png(a, new File("target/screens/" + a.getClass().getSimpleName() + ".png"));
            // the carousel: its next button, as a guest taps it, to the last page and out
            while (a instanceof WelcomeSliderActivity && shadowOf(a).peekNextStartedActivity() == null)
                AppTest.tap(a, R.id.slider_next);
            Intent next = shadowOf(a).getNextStartedActivity();
            a = next == null || next.getComponent() == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Runs the main looper until the screen's texts stay the same for 0.5 s (at most 10 s). */
    static void settle(Activity a) throws InterruptedException {
        List<String> last = null;
        long stableSince = System.currentTimeMillis(), end = stableSince + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = texts(a);
            if (!now.equals(last)) { last = now; stableSince = System.currentTimeMillis(); }
            else if (System.currentTimeMillis() - stableSince > 500) return;
            Thread.sleep(20);
        }
    }

    /** Texts a person would see in the activity's window, in view-tree order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        walk(root, out);
        return out;
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        walk(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void walk(View v, List<String> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText() != null && t.getText().length() > 0) out.add(t.getText().toString());
            else if (t.getHint() != null && t.getHint().length() > 0) out.add("(hint) " + t.getHint());
        } else if (!(v instanceof ViewGroup) && v.getContentDescription() != null) {
            out.add("(image) " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out);
        }
    }

    /** Draws the activity's whole window into a PNG file. */
    static void png(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    public static void main(String[] args) {
        Result r = new JUnitCore().run(StartApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
