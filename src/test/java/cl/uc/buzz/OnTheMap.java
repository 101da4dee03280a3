/*
 * Base for the map tests. A @Before step runs the first run, takes the MainMapFragment in
 * content_frame, waits for its map, moves the camera to the Alameda at zoom 15 and waits until
 * stop PA422 is drawn. Subclasses use the protected main and fragment fields. Its helpers read
 * markers from fragment.map and drive the stop panel: openStop taps a stop marker, and track then
 * picks a line in that panel's list.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.dialog.MainMapFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

/** Tests that start on the map screen after a first run, looking at the Alameda at zoom 15. */
public abstract class OnTheMap extends WithServer {
    protected MainActivity main;
    protected MainMapFragment fragment;

    @Before
    public void openMap() throws Exception {
        main = AppHost.firstRun();
        fragment = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // moveCamera needs a map, so the map's readiness is awaited first.
        assertTrue(AppHost.waitFor(() -> fragment.map != null));
        fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.4420, -70.6460), 15f));
        assertTrue(AppHost.waitFor(() -> titles(fragment).contains("PA422")));
    }

    /**
     * Static and given the fragment, so tests that build their own fragment, such as the search
     * test, can read its marker titles.
     */
    static List<String> titles(MainMapFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : fragment.map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Returns the first marker whose title matches. When none matches, it fails the test with an
     * AssertionError naming the title.
     */
    protected Marker marker(String title) {
        for (Marker marker : fragment.map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** Taps the stop and waits for its arrivals. */
    protected ListView openStop(String code) throws InterruptedException {
        fragment.map.performMarkerClick(marker(code));
        ListView list = main.findViewById(R.id.incoming_buses_list);
        // A row existing is not enough. Its loading_panel being gone marks the arrivals as filled
        // in.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.loading_panel).getVisibility() == View.GONE));
        return list;
    }

    /** Picks the line in the open stop's list and waits until its route and buses are loaded. */
    protected void track(ListView list, int row) throws InterruptedException {
        // The row's position is passed both as position and as id.
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(AppHost.waitFor(() -> !fragment.busLoader.progressDialog.isShowing()));
    }
}
