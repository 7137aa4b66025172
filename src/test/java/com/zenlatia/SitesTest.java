/*
 * Robolectric tests of the home's hotel list ("Mes hôtels") and past stays ("Mes séjours"), driven
 * through AppTest's helpers (startHome, tapText, waitForText, settle, next) and StayTest's
 * leavePortal, dialog and hasNoStay. One test checks the list's rows, then enters a hotel by key,
 * closes that stay from the current-stay dialog and re-enters it from the past stays. The other
 * two open a row's hotel page, to book in a WebView or to enter the portal, and open the hotel's
 * website from a row's book button.
 */
package com.zenlatia;

import static com.zenlatia.StayTest.dialog;
import static com.zenlatia.StayTest.hasNoStay;
import static com.zenlatia.StayTest.leavePortal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15–J16: my hotels, my past stays, and what a hotel's row offers. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest extends AppTest {
    @Before
    public void locationAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void myHotelsListsTheSitesAndMyStaysThePastStay() {
        MainActivity home = startHome();
        tapText(home, "Mes hôtels");
        waitForText(home, "Hotel du Parc");
        RecyclerView list = home.findViewById(R.id.user_sites_list);
        // The adapter counts all six rows, shown or not, so "Hotel Arno" is only expected after
        // scrolling to position 4.
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(texts(home).contains("Propulsé par e-Concierge"));
        list.scrollToPosition(4);
        waitForText(home, "Hotel Arno");

        // a stay at the Parc, closed from the current stay dialog, is then among my stays
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Lets the back press finish before the hotel is entered.
        settle(home);
        // leavePortal returns a new MainActivity, so `back`, not `home`, is used from here on.
        MainActivity back = leavePortal(enterHotel(home, "PARC69"));
        dialog(back, "sitesCurrent").findViewById(R.id.close_stay).performClick();
        waitFor(() -> hasNoStay());
        waitForText(back, "Mes séjours");
        tapText(back, "Mes séjours");
        waitForText(back, "Hotel du Parc");
        tapText(back, "Hotel du Parc");
        assertTrue(next(back) instanceof PortalActivityWebview);
        assertEquals("Hotel du Parc", MainApp.getCurrentUser().getVisit().getSite().getName());
    }

    @Test
    public void hotelRowOpensItsPageToBookOrEnter() {
        MainActivity home = startHome();
        tapText(home, "Mes hôtels");
        tapText(home, "Entrer dans l'hôtel");
        waitForText(home, "12 quai Saint-Antoine");
        tap(home, R.id.btnSiteBooking);
        WebView booking = home.findViewById(R.id.wvExternalBooking);
        // Exact match: this page's booking URL has no dates or guests in its query.
        waitFor(() -> "https://api.hotelapp.example/book/101".equals(shadowOf(booking).getLastLoadedUrl()));

        // Back returns to the hotel page, where the enter button is.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(home);
        tap(home, R.id.btnEnterPortal);
        assertTrue(next(home) instanceof PortalActivityWebview);
        assertEquals("Hotel du Parc", MainApp.getCurrentUser().getVisit().getSite().getName());
    }

    /** J16, J24: a hotel row's book button opens the hotel's website in the app (ExternalWebsiteFragment). */
    @Test
    public void hotelRowBooksOnTheHotelsWebsite() {
        MainActivity home = startHome();
        tapText(home, "Mes hôtels");
        RecyclerView list = home.findViewById(R.id.user_sites_list);
        // The view holder is only found because row 0 is already laid out.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnBook).performClick();
        settle(home);
        WebView site = home.findViewById(R.id.wvExternalWebsite);
        // String.valueOf turns a URL not loaded yet into "null", so the check stays false instead
        // of throwing.
        waitFor(() -> String.valueOf(shadowOf(site).getLastLoadedUrl()).startsWith("https://static.hotelapp.example/sites/"));
    }
}
