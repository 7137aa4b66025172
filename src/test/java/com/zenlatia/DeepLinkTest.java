/*
 * Checks how a key link reaches the app. A browsable VIEW intent on the key path, limited to the
 * app's package, must resolve to MainActivity. Launching MainActivity with that link must go
 * straight on to PortalActivityWebview and record the device's current value in standIn(). The
 * same host with another first path segment must resolve to no activity.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.zenlatia.model.User;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6: a link https://<deep_link_host>/key/<key> opens the app on that hotel. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends AppTest {

    /** The system's part: the activity of the app whose VIEW filter takes the link, or null. */
    private static String handlerOf(Intent link) {
        // Every intent given here is pinned to the app's package, so a null result means no
        // activity in this app declares a filter matching that URI.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        return r == null ? null : r.activityInfo.name;
    }

    @Test
    public void keyLinkEntersThatHotel() {
        MainActivity home = startHome();
        waitForText(home, "Rechercher");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.hotelapp.example/key/PARC69"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(home.getPackageName());
        // Resolution is asserted before the activity is built, because building it directly with
        // the intent skips the package manager and would not test the filter.
        assertEquals(MainActivity.class.getName(), handlerOf(link));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Activity portal = next(opened);
        assertEquals(PortalActivityWebview.class, portal.getClass());
        // 101 is the value expected under devices, then the current user's id, then current, once
        // key PARC69 has been followed.
        assertEquals(101, standIn().getAsJsonObject("devices").getAsJsonObject(User.getId()).get("current").getAsInt());
    }

    @Test
    public void otherPathsStartNothing() {
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.hotelapp.example/other/PARC69"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The host and key are the same as the accepted link, and only the first path segment
        // differs.
        assertNull(handlerOf(other));
    }
}
