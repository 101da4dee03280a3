/*
 * Opens stop PA422 and checks its panel: the stop id and three arrival rows. It checks the first
 * row's line name, colour and time, and the third row's text for a line with no buses. Server
 * request counts then show one more arrivals request after a wait past the refresh period while
 * the panel is open. After a map click closes the panel, no more requests follow.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import model.SelectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: a tapped stop opens its panel with its lines and their arrivals, refreshed every 30 s. */
@RunWith(RobolectricTestRunner.class)
public class StopPanelTest extends OnTheMap {

    @Test
    public void tappingAStopShowsItsLinesAndArrivalsAndRefreshes() throws Exception {
        ListView list = openStop("PA422");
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

        assertEquals(1, count("/PA422/arrives"));
        // 31000 ms is just past the 30 s period, so exactly one refresh is expected.
        AppHost.idle(31000);
        assertTrue(AppHost.waitFor(() -> count("/PA422/arrives") == 2));

        fragment.map.performMapClick(new LatLng(-33.44, -70.64));
        assertEquals(SelectionMode.NONE, fragment.mapState.getMode());
        assertEquals(View.GONE, main.findViewById(R.id.bus_stop_view).getVisibility());
        AppHost.idle(31000);
        // The count is still 2 after the same wait, so closing the panel stopped the refresh.
        assertEquals(2, count("/PA422/arrives"));
    }
}
