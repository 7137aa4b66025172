package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.zenlatia.model.User;
import com.zenlatia.model.UserSite;
import com.zenlatia.ui.MainActivity;
import com.zenlatia.ui.WelcomeSliderActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J2: started normally, the app registers its device against the stand-in and loads its sites. */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTest extends AppTest {
    @Test
    public void firstStartRegistersTheDeviceThenLoadsTheSites() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(first.get()).peekNextStartedActivity() != null);

        // /v3/device/register gave the id and secret, /v3/device/user the device number and keys
        assertNotNull(User.getId());
        assertNotNull(User.getSecret());
        assertTrue(MainApp.getCurrentUser().getDeviceId() > 0);
        assertNotNull(MainApp.getCurrentUser().getSecretKey());
        // first use: the carousel comes before the sites
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(WelcomeSliderActivity.class.getName(), next.getComponent().getClassName());

        // back from the carousel, the registered device loads its sites (/v3/sites/welcome)
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !User.sitesList.isEmpty());
        List<String> names = new ArrayList<>();
        for (UserSite site : User.sitesList) names.add(site.getName());
        assertTrue(names.toString(), names.contains("Hotel du Parc"));
    }
}
