package cl.uc.buzz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.dialog.MainMapFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import transit.server.TransitServer;

/** Job 3: the drawer's layers on the map, from the map database. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest {
    private TransitServer server;
    private MainActivity main;
    private MainMapFragment fragment;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        main = AppHost.firstRun();
        fragment = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(AppHost.waitFor(() -> fragment.map != null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static List<String> titles(MainMapFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : fragment.map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void drawerLayersShowTheirMarkersAndStayAcrossStarts() throws Exception {
        fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.4420, -70.6460), 15f));
        AppHost.idle(2000);
        assertTrue(titles(fragment).containsAll(Arrays.asList("Universidad de Chile", "PA421", "PA422", "Estado 115")));
        assertFalse(titles(fragment).contains("bike_rental"));

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_bike_rentals, 0);
        drawer = ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_subway_stops, 0);
        AppHost.idle(1000);
        assertTrue(titles(fragment).contains("bike_rental"));
        assertFalse(titles(fragment).contains("Universidad de Chile"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu kept = ((NavigationView) again.findViewById(R.id.nav_menu_view)).getMenu();
        assertTrue(kept.findItem(R.id.nav_bike_rentals).isChecked());
        assertFalse(kept.findItem(R.id.nav_subway_stops).isChecked());
    }

    @Test
    public void layersWithoutDataAreNotOffered() {
        RuntimeEnvironment.getApplication().getSharedPreferences("show_menu_elements", 0).edit()
                .putBoolean("show_bike_shops", false).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) again.findViewById(R.id.nav_menu_view)).getMenu();
        assertFalse(drawer.findItem(R.id.nav_bike_shops).isVisible());
        assertTrue(drawer.findItem(R.id.nav_bike_rentals).isVisible());
    }
}
