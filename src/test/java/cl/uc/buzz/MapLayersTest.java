/*
 * Checks the drawer's map layers against the markers drawn from the map database, starting from
 * the Alameda view that OnTheMap prepares before each test. One test switches two drawer items,
 * then builds a fresh MainActivity to see whether the checked states carry over. Another writes a
 * stop row straight into bus_stops before a fresh start. The third writes a shared preference
 * before a start, so a drawer item is hidden.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.db.DatabaseHelper;
import cl.uc.buzz.dialog.MainMapFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Job 3: the drawer's layers on the map, from the map database. */
@RunWith(RobolectricTestRunner.class)
public class MapLayersTest extends OnTheMap {

    @Test
    public void drawerLayersShowTheirMarkersAndStayAcrossStarts() throws Exception {
        // Waiting for Estado 115 first means the default layers are drawn before the whole title
        // set is checked. The titles are read from the fragment's map through OnTheMap.titles.
        assertTrue(AppHost.waitFor(() -> titles(fragment).contains("Estado 115")));
        assertTrue(titles(fragment).containsAll(Arrays.asList("Universidad de Chile", "PA421", "PA422", "Estado 115")));
        assertFalse(titles(fragment).contains("bike_rental"));

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu();
        // Bike rentals are switched on and subway stops off, so markers titled bike_rental appear
        // and Universidad de Chile, present before, goes away. The menu is fetched again between
        // the two actions instead of reusing the first handle.
        drawer.performIdentifierAction(R.id.nav_bike_rentals, 0);
        drawer = ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_subway_stops, 0);
        assertTrue(AppHost.waitFor(() -> titles(fragment).contains("bike_rental")));
        assertFalse(titles(fragment).contains("Universidad de Chile"));

        // A second MainActivity built after the toggles reads the drawer back, so these checks
        // pass only if the choices outlive the first activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu kept = ((NavigationView) again.findViewById(R.id.nav_menu_view)).getMenu();
        assertTrue(kept.findItem(R.id.nav_bike_rentals).isChecked());
        assertFalse(kept.findItem(R.id.nav_subway_stops).isChecked());
    }

    @Test
    public void aReturnStopLeftOffTheMapKeepsTheStopsAfterIt() throws Exception {
        // Stored first, the return stop is skipped, and the stops after it are drawn.
        android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO bus_stops (id, code, name, latitude, longitude) VALUES (0, 'PA419R', 'Alameda / Retorno', -33.4421, -70.6461)");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainMapFragment map = (MainMapFragment) again.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The new activity has its own fragment, so its map must be non-null before markers are
        // read. PA422 being drawn shows that the stops after the inserted row came through.
        assertTrue(AppHost.waitFor(() -> map.map != null && titles(map).contains("PA422")));
        assertFalse(titles(map).contains("PA419R"));
    }

    @Test
    public void layersWithoutDataAreNotOffered() {
        // commit writes the flag synchronously, unlike apply, so the activity built next already
        // sees show_bike_shops as false.
        RuntimeEnvironment.getApplication().getSharedPreferences("show_menu_elements", 0).edit()
                .putBoolean("show_bike_shops", false).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) again.findViewById(R.id.nav_menu_view)).getMenu();
        assertFalse(drawer.findItem(R.id.nav_bike_shops).isVisible());
        assertTrue(drawer.findItem(R.id.nav_bike_rentals).isVisible());
    }
}
