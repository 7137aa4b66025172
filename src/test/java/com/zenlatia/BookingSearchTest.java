package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22, J23: the booking search form, opened from the home's "Réserver" feature, and its results. */
@RunWith(RobolectricTestRunner.class)
public class BookingSearchTest extends AppTest {

    /** J22: "my position" names the place around the guest, a typed place is chosen among the suggestions, the search opens its results. */
    @Test
    public void positionThenChosenPlaceOpenTheResults() {
        MainActivity home = startHome();
        tapText(home, "Réserver");
        showWindow(home);

        // my position: the guest allows the location, the host knows where it is (Lyon)
        giveLocation(home, 45.7640, 4.8357);
        tap(home, R.id.lfiGeolocation);
        grantLocation(home);
        AutoCompleteTextView place = home.findViewById(R.id.etLocation);
        waitFor(() -> "Autour de moi".contentEquals(place.getHint()));

        // a typed place: the suggestions of the place service, one chosen
        place.requestFocus();
        place.setText("rome");
        passTime(1000);
        waitFor(place::isPopupShowing);
        ListView suggestions = shadowOf(home.getApplication()).getLatestListPopupWindow().getListView();
        waitFor(() -> suggestions.getChildCount() == 1);
        assertEquals("Rome, Italy", rowText(suggestions, 0));
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("Rome, Italy", place.getText().toString());
        waitFor(() -> place.getTag() != null && place.getTag().toString().equals("41.9028;12.4964"));

        tap(home, R.id.btnSearch);
        waitForText(home, "Albergo Roma Centro");
        List<String> shown = texts(home);
        assertTrue(shown.toString(), shown.contains("Rome, Italy"));
        assertFalse(shown.toString(), shown.contains("Hotel du Parc"));
    }

    /** J23: the hotels with rooms around the place, sorted by distance or price, narrowed by the filters (on a phone whose screen shows them all). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w412dp-h915dp")
    public void resultsAreSortedAndFiltered() {
        MainActivity home = searchAroundLyon();
        ListView results = home.findViewById(R.id.lvResults);
        assertEquals("[Hotel du Parc, Residence Tete d'Or]", names(results));
        tap(home, R.id.btnFilterPrice);
        assertEquals("[Residence Tete d'Or, Hotel du Parc]", names(results));
        tap(home, R.id.btnFilterPrice);
        assertEquals("[Hotel du Parc, Residence Tete d'Or]", names(results));
        tap(home, R.id.btnFilterDistance);
        tap(home, R.id.btnFilterDistance);
        assertEquals("[Residence Tete d'Or, Hotel du Parc]", names(results));

        // the filters' drawer, from the tool bar
        home.<android.support.v7.widget.Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.booking_filter).getActionView().performClick();
        settle(home);
        tapItem(home, "parking");
        assertEquals("[Hotel du Parc]", names(results));
        tapItem(home, "parking");
        tapItem(home, "residence");
        assertEquals("[Residence Tete d'Or]", names(results));
    }

    /** J23: a ticked filter stays when the guest then slides the price range (to the middle and back to its end). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w412dp-h915dp")
    public void aTickedFilterStaysWhilePricesSlide() {
        MainActivity home = searchAroundLyon();
        ListView results = home.findViewById(R.id.lvResults);
        home.<android.support.v7.widget.Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.booking_filter).getActionView().performClick();
        settle(home);
        tapItem(home, "parking");
        assertEquals("[Hotel du Parc]", names(results));

        // the finger takes the upper thumb at the slider's right end, drags it to the middle and back
        android.view.View slider = home.findViewById(R.id.rsbPrice);
        assertTrue(slider.isShown());
        float w = slider.getWidth(), y = slider.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w - 1, y, 0));
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, w / 2, y, 0));
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_MOVE, w, y, 0));
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, w, y, 0));
        settle(home);
        assertEquals("[Hotel du Parc]", names(results));
    }

    /** The form's rules: a later arrival moves the departure, the nights are counted, the guests' details are sent. */
    @Test
    public void datesAndGuestsOfTheSearch() {
        MainActivity home = startHome();
        tapText(home, "Réserver");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        chooseDate(home, R.id.dpvArrivalDate, day);
        assertEquals("1 nuit", home.<android.widget.TextView>findViewById(R.id.tvNightsTotal).getText().toString());
        day.add(Calendar.DATE, 1);
        assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), ((android.widget.TextView) home.findViewById(R.id.dpvDepartDate).findViewById(R.id.tvDay)).getText().toString());
        day.add(Calendar.DATE, 2);
        chooseDate(home, R.id.dpvDepartDate, day);
        assertEquals("3 nuits", home.<android.widget.TextView>findViewById(R.id.tvNightsTotal).getText().toString());

        // more options: 3 adults and 2 children, each with an age
        home.<android.widget.Spinner>findViewById(R.id.spGuestsOptions).setSelection(2);
        settle(home);
        home.<android.widget.Spinner>findViewById(R.id.spAdults).setSelection(2);
        home.<android.widget.Spinner>findViewById(R.id.spChildren).setSelection(2);
        settle(home);
        assertTrue(home.findViewById(R.id.child2Age).isShown());

        showWindow(home);
        giveLocation(home, 45.7640, 4.8357);
        tap(home, R.id.lfiGeolocation);
        grantLocation(home);
        tap(home, R.id.btnSearch);
        waitForText(home, "Residence Tete d'Or");
        List<String> shown = texts(home);
        // five guests: only the residence has a room for them
        assertFalse(shown.toString(), shown.contains("Hotel du Parc"));
        assertEquals("5", home.<android.widget.TextView>findViewById(R.id.tvGuests).getText().toString());
        assertEquals("3", home.<android.widget.TextView>findViewById(R.id.tvNights).getText().toString());
    }

    /** J22: after an earlier arrival is picked, the departure's calendar starts the day after it: a stay is at least one night. */
    @Test
    public void anEarlierArrivalKeepsOneNightAtLeast() {
        MainActivity home = startHome();
        tapText(home, "Réserver");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 5);
        chooseDate(home, R.id.dpvDepartDate, day);
        day.add(Calendar.DATE, -3);
        chooseDate(home, R.id.dpvArrivalDate, day);
        assertEquals("3 nuits", home.<android.widget.TextView>findViewById(R.id.tvNightsTotal).getText().toString());

        // the guest tries to leave on the arrival day itself: the calendar offers the next day at the earliest
        chooseDate(home, R.id.dpvDepartDate, day);
        assertEquals("1 nuit", home.<android.widget.TextView>findViewById(R.id.tvNightsTotal).getText().toString());
    }

    /** J23, tablet: the form and the results side by side, the search fills the results beside the form. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void tabletShowsFormAndResultsSideBySide() {
        MainActivity home = searchAroundLyon();
        assertTrue(home.findViewById(R.id.fragmentBookingSearch).isShown());
        assertTrue(home.findViewById(R.id.fragmentBookingSearchResults).isShown());
        assertFalse(home.findViewById(R.id.placeholderBookingSearchResults).isShown());
        assertTrue(home.findViewById(R.id.etLocation).isShown());
    }

    /** J23: a hotel closed on a night of the stay is not offered (Hotel Arno closes on Mondays). */
    @Test
    public void aClosedHotelIsNotOffered() {
        MainActivity home = startHome();
        tapText(home, "Réserver");
        Calendar day = Calendar.getInstance();
        do day.add(Calendar.DATE, 1); while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        chooseDate(home, R.id.dpvArrivalDate, day);
        showWindow(home);
        giveLocation(home, 43.7706, 11.2480);
        tap(home, R.id.lfiGeolocation);
        grantLocation(home);
        tap(home, R.id.btnSearch);
        waitFor(() -> home.findViewById(R.id.noResults).isShown());

        tap(home, R.id.btnModifySearch);
        day.add(Calendar.DATE, 1);
        chooseDate(home, R.id.dpvArrivalDate, day);
        tap(home, R.id.btnSearch);
        waitForText(home, "Hotel Arno");
    }

    /** The day the Lyon searches arrive: the 10th of next month, a night that no seeded closure meets. */
    static Calendar stayDay() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 10);
        return day;
    }

    static MainActivity searchAroundLyon() {
        MainActivity home = startHome();
        tapText(home, "Réserver");
        chooseDate(home, R.id.dpvArrivalDate, stayDay());
        showWindow(home);
        giveLocation(home, 45.7640, 4.8357);
        tap(home, R.id.lfiGeolocation);
        grantLocation(home);
        tap(home, R.id.btnSearch);
        ListView results = home.findViewById(R.id.lvResults);
        waitFor(() -> results.getAdapter().getCount() == 2 && !home.findViewById(R.id.pbLoader).isShown());
        return home;
    }

    /** The guest picks a day in the date field's calendar dialog and confirms. */
    static void chooseDate(MainActivity a, int field, Calendar day) {
        a.findViewById(field).findViewById(R.id.llContainer).performClick();
        settle(a);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_calendar");
        DatePicker picker = dialog.getDialog().findViewById(R.id.fragment_datepicker);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getDialog().findViewById(R.id.btnConfirmDatePicker).performClick();
        settle(a);
    }

    static String rowText(ListView list, int i) {
        return ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.tvContent)).getText().toString();
    }

    /** The hotels' names in the order the results list shows them. */
    static String names(ListView results) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++)
            names.add(((com.zenlatia.model.UserSite) results.getAdapter().getItem(i)).getName());
        return names.toString();
    }

    /** The host's location: network provider on, last known fix. */
    static void giveLocation(MainActivity a, double lat, double lng) {
        LocationManager lm = (LocationManager) a.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** The guest allows the location in the system's permission dialog. */
    static void grantLocation(MainActivity a) {
        String[] p = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(p);
        a.onRequestPermissionsResult(1, p, new int[]{PackageManager.PERMISSION_GRANTED});
        settle(a);
    }
}
