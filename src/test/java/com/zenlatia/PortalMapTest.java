package com.zenlatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zenlatia.portal.PortalActivityWebview;
import com.zenlatia.portal.PortalMapActivity;
import com.zenlatia.seh.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** J48: the map screen (MapFragment in PortalMapActivity), opened from a map link of the web portal. */
@RunWith(RobolectricTestRunner.class)
public class PortalMapTest extends AppTest {

    @Test
    public void mapShowsHotelCategoriesPathsLocationAndDirections() {
        installDirectionsApp();
        hostLocation(45.7601, 4.8402);
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        openLink(portal.findViewById(R.id.wvPortal), "https://portal.hotelapp.example/module/map/(45.7652,4.8341)/Le+Bouchon/3+rue+Merciere");
        PortalMapActivity map = next(portal);
        MapboxMap m = map(map);

        // the hotel's pin and the linked place, its popup open, the camera on it
        assertEquals("[45.764,4.8357, 45.7652,4.8341]", positions(m).toString());
        assertTrue(texts(map).toString(), texts(map).containsAll(List.of("Le Bouchon", "3 rue Merciere")));
        assertEquals(45.7652, m.getCameraPosition().target.getLatitude(), 1e-9);
        // the popup's directions open the maps app on the place's coordinates
        tapText(map, "Itinéraire");
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("geo:45.7652,4.8341?q=45.7652%2C4.8341", directions.getDataString());

        // categories from /v3/map/data: the guest opens the list from its tab and shows the museums
        tapText(map, "Catégories");
        tapText(map, "Museums");
        assertTrue(positions(m).toString(), positions(m).containsAll(List.of("45.7326,4.8182", "45.7669,4.8337")));

        // paths from /v3/map/paths: the paths tab, then one path drawn with its start pin
        tapText(map, "Parcours");
        passTime(500);
        tapText(map, "Hill climb");
        assertEquals("visible", m.getLayer("linelayer1").getVisibility().getValue());

        // locate me: the camera goes to the host's position
        tap(map, R.id.btnGeolocation);
        hostLocation(45.7590, 4.8390);
        waitFor(() -> Math.abs(m.getCameraPosition().target.getLatitude() - 45.7590) < 1e-9);

    }

    /** J48: with the guest's position on the map, "select all" on the categories tab shows every category's pins. */
    @Test
    public void selectAllCategoriesWhileLocated() {
        hostLocation(45.7601, 4.8402);
        PortalActivityWebview portal = enterHotel(startHome(), "PARC69");
        openLink(portal.findViewById(R.id.wvPortal), "https://portal.hotelapp.example/module/map/(45.7652,4.8341)/Le+Bouchon/3+rue+Merciere");
        PortalMapActivity map = next(portal);
        MapboxMap m = map(map);
        tap(map, R.id.btnGeolocation);
        hostLocation(45.7590, 4.8390);
        waitFor(() -> positions(m).contains("45.759,4.839"));

        tapText(map, "Catégories");
        tap(map, R.id.lSelectAll);
        assertTrue(positions(m).toString(), positions(m).containsAll(List.of("45.7326,4.8182", "45.7669,4.8337", "45.759,4.839")));
    }

    /** A maps app on the device that handles geo: links. */
    private static void installDirectionsApp() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Directions");
        pm.addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        try {
            pm.addIntentFilterForActivity(maps, geo);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> positions(MapboxMap m) {
        List<String> out = new ArrayList<>();
        for (Marker k : m.getMarkers()) out.add(k.getPosition().getLatitude() + "," + k.getPosition().getLongitude());
        return out;
    }

    private static MapboxMap map(Activity a) {
        MapboxMap[] m = new MapboxMap[1];
        ((MapView) a.findViewById(R.id.mapview)).getMapAsync(ready -> m[0] = ready);
        waitFor(() -> m[0] != null);
        return m[0];
    }
}
