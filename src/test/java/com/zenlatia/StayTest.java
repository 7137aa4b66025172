package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.TextView;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.stand_in.BeaconRange;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20–J21: the current stay dialog (enter, close the stay, its key) and the end of a stay. */
@RunWith(RobolectricTestRunner.class)
public class StayTest extends AppTest {
    /** The guest has let the app use the location (the beacons of the hotels ask for it at the home). */
    @Before
    public void locationAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void currentStayDialogEntersShowsTheKeyAndClosesTheStay() throws Exception {
        MainActivity home = leavePortal(enterHotel(startHome(), "PARC69"));
        Dialog dialog = dialog(home, "sitesCurrent");
        assertEquals("Hotel du Parc", ((TextView) dialog.findViewById(R.id.current_stay_name)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.other_device_title)).getText().toString().endsWith("la clé PARC69"));

        dialog.findViewById(R.id.ll_current_site).performClick();
        MainActivity back = leavePortal(next(home));

        dialog(back, "sitesCurrent").findViewById(R.id.close_stay).performClick();
        waitFor(() -> hasNoStay());
        waitForText(back, "Mes séjours");
        assertFalse(dialog(back, "sitesCurrent").isShowing());
    }

    @After
    public void beaconsGone() {
        BeaconRange.clear();
    }

    /** Still near the hotel once the stay is closed, the home offers to enter it (the stand-in knows it from the beacons). */
    @Test
    public void nearTheHotelTheAroundSiteDialogOffersToEnter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        MainActivity home = startHome();
        BeaconRange.place(new Beacon(UUID.fromString("DD3E8277-CB73-427F-8B84-FE1F862662B7"), 12, 7)); // a beacon of the Parc
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        MainActivity back = leavePortal(next(home)); // arriving opened the stay and its portal

        dialog(back, "sitesCurrent").findViewById(R.id.close_stay).performClick();
        Dialog around = dialog(back, "sitesAround");
        assertEquals("Hotel du Parc", ((TextView) around.findViewById(R.id.around_name)).getText().toString());
        around.findViewById(R.id.ll_around_site).performClick();
        assertTrue(next(back) instanceof PortalActivityWebview);
        assertEquals("Hotel du Parc", MainApp.getCurrentUser().getVisit().getSite().getName());
    }

    @Test
    public void stayEndsWhenTheLoginsExpiryPasses() {
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(172800 - 60)); // the seed's staySeconds
        assertFalse(portal.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(portal.isFinishing());
        waitFor(() -> hasNoStay());
        MainActivity home = next(portal);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("sitesCurrent"));
    }

    /** The guest follows the portal's logout link, as the page would open it: the home shows again. */
    static MainActivity leavePortal(PortalActivityWebview portal) {
        WebView page = portal.findViewById(R.id.wvPortal);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://guestportal.example/logout");
        MainActivity home = next(portal);
        return home;
    }

    static Dialog dialog(MainActivity home, String tag) {
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The stand-in no longer gives the device a current stay. */
    static boolean hasNoStay() {
        try {
            return LoginTest.welcome().get("current") == null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
