package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Looper;
import com.zenlatia.ui.MainActivity;
import com.zenlatia.ui.WelcomeSliderActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the app starts as the manifest says (MainApp, then the launcher activity). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {
    @Test
    public void appStartsAndLauncherResumes() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApp);
        assertNotNull(MainApp.luApi);
        assertNotNull(MainApp.portalApi);
        assertNotNull(MainApp.mapsApi);
        assertNotNull(MainApp.brandProvider);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lifecycle.State.RESUMED, main.getLifecycle().getCurrentState());
        // registered, a first start goes on to the carousel (and no registration is left running into the next test)
        assertEquals(WelcomeSliderActivity.class, next(main).getClass());
    }
}
