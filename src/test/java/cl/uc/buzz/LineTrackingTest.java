/*
 * Tracks lines from stop PA422 and checks the map and the three slots for selected lines. The
 * first test tracks 506, 210 and 516 in turn and waits for a bus-position poll to repeat. It then
 * re-picks 506 without a new route request, closes 506's slot, and checks that its buses and
 * routes leave while 210 moves up. The second test strips a field from the server's data for the
 * third line and checks that nothing is drawn.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import model.BusLine;
import model.SelectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: lines chosen at a stop are tracked on the map, three at most, each closable. */
@RunWith(RobolectricTestRunner.class)
public class LineTrackingTest extends OnTheMap {

    /**
     * Each choice reopens PA422's line list and tracks the given row; rows 0, 1 and 2 are 506, 210
     * and 516.
     */
    private void choose(int row) throws InterruptedException {
        track(openStop("PA422"), row);
    }

    private String lineName(int slot) {
        return ((TextView) main.findViewById(slot).findViewById(R.id.line_name)).getText().toString();
    }

    @Test
    public void tracksUpToThreeLinesEachClosable() throws Exception {
        choose(0);
        assertEquals(SelectionMode.STOP_MODE, fragment.mapState.getMode());
        List<Polyline> route506 = fragment.map.getPolylines();
        assertEquals(5, route506.size());
        assertTrue(titles(fragment).contains("BJFX-12"));
        assertTrue(titles(fragment).contains("CDRT-45"));
        assertEquals("506", lineName(R.id.selected_line_1));

        // The poll count is read before 30.5 s of clock pass, so the wait shows that the bus
        // positions are asked for again within that span.
        int polls = count("/buses/line/1/route/I");
        AppHost.idle(30500);
        assertTrue(AppHost.waitFor(() -> count("/buses/line/1/route/I") > polls));

        // Going back leaves stop mode so another line can be chosen at the stop.
        main.onBackPressed();
        choose(1);
        main.onBackPressed();
        choose(2);
        assertEquals(3, fragment.mapState.getSelectedCount());
        assertEquals("210", lineName(R.id.selected_line_2));
        assertEquals("516", lineName(R.id.selected_line_3));
        assertTrue(titles(fragment).contains("FLXH-77"));

        main.onBackPressed();
        // Re-picking 506 while three lines are tracked keeps the count at three and sends no new
        // request for the stop's routes.
        int routes = count("/direction/stop/2");
        choose(0);
        assertEquals(3, fragment.mapState.getSelectedCount());
        assertEquals(routes, count("/direction/stop/2"));
        List<Polyline> allRoutes = fragment.map.getPolylines();
        assertTrue(allRoutes.size() > 10 && allRoutes.containsAll(route506));

        // The slot is closed while the lines are walked, as the bus refresh walks them.
        for (BusLine line : fragment.mapState.getSelectedLines()) {
            if (line.name.equals("506")) {
                // 506 is in slot 1, so its close button is the one pressed.
                main.findViewById(R.id.selected_line_1).findViewById(R.id.close_line).performClick();
            }
        }
        AppHost.idle(500);
        assertEquals(2, fragment.mapState.getSelectedCount());
        assertFalse(titles(fragment).contains("BJFX-12"));
        // After closing, exactly 506's polylines are gone and the other lines' routes stay.
        allRoutes.removeAll(route506);
        assertEquals(allRoutes, fragment.map.getPolylines());
        // The remaining lines shift up: 210 to slot 1 and 516 to slot 2, and slot 3 is hidden.
        assertEquals("210", lineName(R.id.selected_line_1));
        assertEquals(View.GONE, main.findViewById(R.id.selected_line_3).getVisibility());
    }

    @Test
    public void aLineWhoseStopListCannotBeReadDrawsNothing() throws Exception {
        // The server fails to describe the route of 516, the third line at PA422.
        java.lang.reflect.Field data = server.getClass().getDeclaredField("data");
        data.setAccessible(true);
        ((org.json.JSONObject) data.get(server)).getJSONArray("lines").getJSONObject(2).remove("long_name");
        ListView list = openStop("PA422");
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The route request is made once. The half-second idle that follows gives time for
        // anything to be drawn, and the map must still have no polylines.
        assertTrue(AppHost.waitFor(() -> count("/bus/lines/3/route/I") == 1));
        AppHost.idle(500);
        assertTrue(fragment.map.getPolylines().isEmpty());
    }
}
