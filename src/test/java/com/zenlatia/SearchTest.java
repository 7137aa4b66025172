/*
 * Exercises the home's three ways to find a hotel: typed search, search around a location, and the
 * destinations tree. Each test starts the home, opens a search mode by tapping its label, and
 * waits for names taken from the server's data. The text search must show an empty-result message,
 * keep its last query and drop results for a query that became too short. The location search must
 * sort by distance and can be started again from the text search's location button, using the fix
 * the host already holds.
 */
package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12–J14: finding a hotel from the home by text, around the guest, and in the destinations tree. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {
    @Test
    public void textSearchListsMatchesShowsNoneAndKeepsTheLastQuery() {
        MainActivity home = startHome();
        tapText(home, "Rechercher");
        EditText field = home.findViewById(R.id.et_search_text);
        // A query that matches nothing shows the empty-result message, and a later match must
        // clear it.
        field.setText("zzz");
        waitForText(home, "Aucun hôtel trouvé");
        field.setText("Lyon");
        waitForText(home, "Hotel du Parc");
        assertFalse(texts(home).contains("Aucun hôtel trouvé"));
        assertFalse(texts(home).contains("Hotel Rivoli"));

        // Back leaves the search. Reopening it must restore the last query and its results.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(home);
        tapText(home, "Rechercher");
        assertEquals("Lyon", ((EditText) home.findViewById(R.id.et_search_text)).getText().toString());
        waitForText(home, "Hotel du Parc");
    }

    /** A letter deleted before the answer comes: the text is too short, so the list stays empty. */
    @Test
    public void deletingALetterBeforeTheAnswerLeavesTheListEmpty() {
        MainActivity home = startHome();
        tapText(home, "Rechercher");
        EditText field = home.findViewById(R.id.et_search_text);
        field.setText("Lyon");
        field.setText("Ly");
        // Both the hidden progress bar and the settle are needed before the check, so a late
        // answer to the longer query has had its chance to fill the list.
        waitFor(() -> home.findViewById(R.id.pb_search_text).getVisibility() == View.GONE);
        settle(home);
        assertFalse(texts(home).contains("Hotel du Parc"));
    }

    @Test
    public void aroundMeListsTheNearbyHotelsNearestFirst() {
        // The permission is granted and GPS enabled before the search starts, so the location
        // search can listen for fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity home = startHome();
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapText(home, "Autour de moi");
        Location here = new Location(LocationManager.GPS_PROVIDER); // Lyon Part-Dieu
        here.setLatitude(45.7606);
        here.setLongitude(4.8590);
        here.setTime(System.currentTimeMillis());
        // The fix is delivered after the tap, so the search lists hotels around this point.
        shadowOf(lm).simulateLocation(here);
        waitForText(home, "Residence Tete d'Or");
        assertFalse(texts(home).contains("Hotel du Parc"));
        RecyclerView list = home.findViewById(R.id.lv_search_geo);
        // Exactly two hotels are near this point. The farther one shows only after scrolling, so
        // it is listed second.
        assertEquals(2, list.getAdapter().getItemCount());
        list.scrollToPosition(1);
        waitForText(home, "Hotel du Parc");

        // the same search from the text search's location button, with the fix the host holds
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(home);
        tapText(home, "Rechercher");
        // No new fix is simulated. The location button must use the one the LocationManager
        // already holds.
        tap(home, R.id.lfiGeolocation);
        waitForText(home, "Residence Tete d'Or");
    }

    @Test
    public void destinationsListACitysHotelsAndTappingOneEntersIt() {
        MainActivity home = startHome();
        tapText(home, "Destinations");
        tapItem(home, "France");
        waitForText(home, "Saint Malo"); // the seed's names and tree ids with a space
        tapItem(home, "Lyon");
        waitForText(home, "Hotel du Parc");
        assertFalse(texts(home).contains("Hotel Rivoli"));
        tap(home, R.id.lfiPhone);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        // The phone button opens ACTION_VIEW with a tel URI that keeps the number's spaces.
        assertEquals("tel:+33 4 00 00 01 01", call.getData().toString());
        tapItem(home, "Hotel du Parc");
        // Tapping a hotel in the tree enters it. This opens the web portal and sets it as the
        // current visit's site.
        assertTrue(next(home) instanceof PortalActivityWebview);
        assertEquals("Hotel du Parc", MainApp.getCurrentUser().getVisit().getSite().getName());
    }

    /** The tree has as many pages as levels, whatever the number of countries (two here, three levels for Italy). */
    @Test
    public void destinationsTreeHasAPagePerLevel() {
        MainActivity home = startHome();
        tapText(home, "Destinations");
        // Italy has one more level, a region, before its cities, so the tree must add a page for
        // it.
        tapItem(home, "Italy");
        tapItem(home, "Tuscany");
        tapItem(home, "Florence");
        waitForText(home, "Hotel Arno");
    }
}
