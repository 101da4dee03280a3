package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.dialog.MainMapFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import model.SelectionMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transit.server.TransitServer;

/** Job 4: a tapped stop opens its panel with its lines and their arrivals, refreshed every 30 s. */
@RunWith(RobolectricTestRunner.class)
public class StopPanelTest {
    private TransitServer server;
    private MainActivity main;
    private MainMapFragment fragment;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        main = AppHost.firstRun();
        fragment = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(AppHost.waitFor(() -> fragment.map != null));
        fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.4420, -70.6460), 15f));
        AppHost.idle(2000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Marker marker(MainMapFragment fragment, String title) {
        for (Marker marker : fragment.map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** Opens the stop's panel and waits for its arrivals. */
    static ListView openStop(MainActivity main, MainMapFragment fragment, String code) throws InterruptedException {
        fragment.map.performMarkerClick(marker(fragment, code));
        ListView list = main.findViewById(R.id.incoming_buses_list);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.loading_panel).getVisibility() == View.GONE));
        return list;
    }

    static int count(TransitServer server, String suffix) {
        int n = 0;
        for (String path : server.requests) {
            n += path.endsWith(suffix) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void tappingAStopShowsItsLinesAndArrivalsAndRefreshes() throws Exception {
        ListView list = openStop(main, fragment, "PA422");
        assertEquals(SelectionMode.STOP_PANEL, fragment.mapState.getMode());
        assertEquals("PA422", ((TextView) main.findViewById(R.id.stop_id)).getText().toString());
        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0);
        TextView name = first.findViewById(R.id.incoming_bus_name);
        assertEquals("506", name.getText().toString());
        assertEquals(0xFFED1C24, name.getCurrentTextColor());
        assertEquals("1 min", ((TextView) first.findViewById(R.id.incoming_bus_time)).getText().toString());
        assertEquals("No hay buses que se dirijan al paradero",
                ((TextView) list.getChildAt(2).findViewById(R.id.incoming_bus_state)).getText().toString());

        assertEquals(1, count(server, "/PA422/arrives"));
        AppHost.idle(31000);
        assertEquals(2, count(server, "/PA422/arrives"));

        fragment.map.performMapClick(new LatLng(-33.44, -70.64));
        assertEquals(SelectionMode.NONE, fragment.mapState.getMode());
        assertEquals(View.GONE, main.findViewById(R.id.bus_stop_view).getVisibility());
        AppHost.idle(31000);
        assertEquals(2, count(server, "/PA422/arrives"));
    }
}
