package com.zenlatia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.zenlatia.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1: the app starts as the manifest says (MainApp, then the launcher activity). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {
    @Test
    public void appStartsAndLauncherResumes() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        assertNotNull(MainApp.luApi);
        assertNotNull(MainApp.portalApi);
        assertNotNull(MainApp.mapsApi);
        assertNotNull(MainApp.brandProvider);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().getWindow().getDecorView().isShown());
    }
}
