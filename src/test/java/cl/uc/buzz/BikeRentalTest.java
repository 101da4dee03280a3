/*
 * Runs a first start, centres the map on central Santiago and turns the bike-rental layer on from
 * the navigation menu. It then taps the rental marker and checks the dialog's name and operator
 * and the bike and dock counts that the server gives for it. Each step polls the main looper
 * through AppHost.waitFor, because the map, the markers and the dialog text all appear only after
 * background work.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.dialog.MainMapFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: a bike rental on the map shows its live bike and dock counts. */
@RunWith(RobolectricTestRunner.class)
public class BikeRentalTest extends WithServer {

    @Test
    public void tappingARentalShowsItsCounts() throws Exception {
        MainActivity main = AppHost.firstRun();
        MainMapFragment fragment = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment's map field is filled asynchronously, so the camera can be moved only after
        // it becomes non-null.
        assertTrue(AppHost.waitFor(() -> fragment.map != null));
        // Puts the camera over central Santiago at street zoom before the rental layer is asked
        // for.
        fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.4420, -70.6460), 15f));
        ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu().performIdentifierAction(R.id.nav_bike_rentals, 0);
        assertTrue(AppHost.waitFor(() -> OnTheMap.titles(fragment).contains("bike_rental")));
        // Rental markers are found by title; if several carry it, the last one in the map's list
        // is the one clicked.
        Marker rental = null;
        for (Marker marker : fragment.map.getMarkers()) {
            if ("bike_rental".equals(marker.getTitle())) {
                rental = marker;
            }
        }
        fragment.map.performMarkerClick(rental);
        // The available-bikes text is filled after the dialog appears, so the wait ends only when
        // it ends in the served count of 7, not merely when the dialog exists.
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null && ((TextView) AppHost.dialog()
                .findViewById(R.id.rental_available)).getText().toString().endsWith("7")));
        Dialog dialog = AppHost.dialog();
        assertEquals("Estación Santa Lucía", ((TextView) dialog.findViewById(R.id.rental_dialog_name)).getText().toString());
        assertEquals("Operador : BikeSantiago", ((TextView) dialog.findViewById(R.id.rental_operator)).getText().toString());
        assertEquals("Bicicletas disponibles : 7", ((TextView) dialog.findViewById(R.id.rental_available)).getText().toString());
        assertEquals("Anclajes libres : 3", ((TextView) dialog.findViewById(R.id.rental_docks)).getText().toString());
    }
}
