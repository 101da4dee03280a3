/*
 * Checks the feedback screen reached from a tracked bus. Before each test, the first line at PA422
 * is tracked, bus BJFX-12's info window is clicked and the TabActivity it starts is built. One
 * test rates four categories and sends them, then switches to the complaint tab and sends a
 * complaint, reading each request the server recorded. The other drops the network and checks that
 * a no-connection dialog appears and the server receives nothing new.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cl.uc.buzz.activities.TabActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 6: a tracked bus's info window opens the evaluation and the complaint. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends OnTheMap {
    private TabActivity tabs;

    @Before
    public void openTabs() throws Exception {
        track(openStop("PA422"), 0);
        fragment.map.performInfoWindowClick(marker("BJFX-12"));
        // The info-window click only starts TabActivity, so AppHost.next builds it from the
        // recorded intent. The idle then lets its lists load.
        tabs = AppHost.next(fragment.getActivity(), TabActivity.class);
        AppHost.idle(500);
    }

    @Test
    public void ratingAndComplaintReachTheServer() throws Exception {
        ListView categories = tabs.findViewById(R.id.dialog_evaluation_list_tab);
        assertEquals(4, categories.getChildCount());
        assertEquals("Frecuencia", ((TextView) categories.getChildAt(0).findViewById(R.id.ev_category_name)).getText().toString());
        // Rows 0 to 3 get ratings of 1.5, 2.5, 3.5 and 4.5. The server therefore sees frequency as
        // row 0's 1.5 and security as row 3's 4.5.
        for (int i = 0; i < 4; i++) {
            ((RatingBar) categories.getChildAt(i).findViewById(R.id.ev_category_rate)).setRating(i + 1.5f);
        }
        tabs.findViewById(R.id.send_evaluation_button).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Enviado correctamente", ShadowToast.getTextOfLatestToast());
        // The request read is the latest one the server recorded.
        Map<String, String> rating = server.received.get(server.received.size() - 1);
        assertEquals("/feedback/bus/lines/evaluation", rating.get("path"));
        // bus_line carries the line's id, 1, not its public name 506.
        assertEquals("1", rating.get("bus_line"));
        assertEquals("1.5", rating.get("frequency"));
        assertEquals("4.5", rating.get("security"));
        assertTrue(rating.containsKey("token"));

        TabLayout tabLayout = tabs.findViewById(R.id.tabs);
        tabLayout.getTabAt(1).select();
        AppHost.idle(500);
        // Choosing the in-transit option makes the complaint carry in_transit 1 along with the
        // plate of the tapped bus.
        tabs.findViewById(R.id.complaint_in_transit).performClick();
        // The toast record is cleared so the wait below sees the complaint's toast, not the
        // rating's.
        ShadowToast.reset();
        tabs.findViewById(R.id.send_complaint_button).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Enviado correctamente", ShadowToast.getTextOfLatestToast());
        Map<String, String> complaint = server.received.get(server.received.size() - 1);
        assertEquals("/feedback/bus/complaints/new", complaint.get("path"));
        assertEquals("BJFX-12", complaint.get("plate"));
        assertEquals("1", complaint.get("in_transit"));
    }

    @Test
    public void withoutNetworkTheRatingIsNotSent() throws Exception {
        int before = server.received.size();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app before it sends anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.findViewById(R.id.send_evaluation_button).performClick();
        AppHost.idle(500);
        TextView title = AppHost.dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Sin conexión", title.getText().toString());
        // The request count taken before the click must stay the same.
        assertEquals(before, server.received.size());
    }
}
