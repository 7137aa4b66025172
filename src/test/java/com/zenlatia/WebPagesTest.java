package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24, J29: the web pages the home opens (booking, loyalty account) and the online check-in. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppTest {

    /** J24: a hotel of the results (its row, then its book button, on a phone) is booked on the web at the URL the search gave it; the loyalty page loads its account URL. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w412dp-h915dp")
    public void bookOnTheWebAndLoyaltyAccount() {
        MainActivity home = BookingSearchTest.searchAroundLyon();
        tapItem(home, "Hotel du Parc");
        WebView booking = home.findViewById(R.id.wvExternalBooking);
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = BookingSearchTest.stayDay();
        String from = ymd.format(day.getTime());
        day.add(Calendar.DATE, 1);
        String url = "https://api.hotelapp.example/book/101?from=" + from + "&to=" + ymd.format(day.getTime()) + "&guests=2";
        assertEquals(url, shadowOf(booking).getLastLoadedUrl());
        // the row's book button opens the same page
        back(home);
        tap(home, R.id.btnBook);
        booking = home.findViewById(R.id.wvExternalBooking);
        assertEquals(url, shadowOf(booking).getLastLoadedUrl());
        // the page loads: the loader gives way to the page
        shadowOf(booking).getWebViewClient().onPageStarted(booking, shadowOf(booking).getLastLoadedUrl(), null);
        shadowOf(booking).getWebViewClient().onPageFinished(booking, shadowOf(booking).getLastLoadedUrl());
        settle(home);
        assertTrue(booking.isShown());
        assertFalse(home.findViewById(R.id.page_loader).isShown());

        // back to the home's features, the loyalty account page
        android.support.v4.app.FragmentManager fm = home.getSupportFragmentManager();
        while (fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().matches("externalBooking|bookingSearch.*")) back(home);
        tapText(home, "Fidélité");
        WebView account = home.findViewById(R.id.wvFidelityAccount);
        assertEquals("https://www.customer.example/m/account/login", shadowOf(account).getLastLoadedUrl());
    }

    /** The guest presses the back key. */
    static void back(MainActivity a) {
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        settle(a);
    }

    /** J29: the check-in prescreen leads to the check-in screen (for this app code a page with nothing to load) or to the hotel search. */
    @Test
    public void onlineCheckinFromItsPrescreen() {
        MainActivity home = startHome();
        tapText(home, "Enregistrement");
        assertEquals("Enregistrement", home.getSupportActionBar().getTitle().toString());
        tap(home, R.id.btnOnlineCheckin);
        assertEquals("Enregistrement en ligne", home.getSupportActionBar().getTitle().toString());
        assertTrue(home.findViewById(R.id.wvOnlineCheckin).isShown());
        assertNull(shadowOf((WebView) home.findViewById(R.id.wvOnlineCheckin)).getLastLoadedUrl());

        back(home);
        tap(home, R.id.btnSearchText);
        assertEquals("Rechercher un hôtel", home.getSupportActionBar().getTitle().toString());
    }
}
