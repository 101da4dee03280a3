/*
 * Covers the first start. The server records a device registration, the first city of the list is
 * chosen, and the full download fills the map database and turns every map layer on. A second test
 * leaves the splash before its delay runs out and checks that the city choice appears only after
 * the splash comes back.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cl.uc.buzz.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

/** Job 1: splash, registration, city choice, full download, map. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends WithServer {

    @Test
    public void firstRunRegistersChoosesTheCityAndDownloadsTheMap() throws Exception {
        assertNotNull(AppHost.firstRun());

        // Registration is the first request the server receives.
        Map<String, String> registration = server.received.get(0);
        assertEquals("/devices/register", registration.get("path"));
        assertEquals("Buzz", registration.get("application"));
        assertTrue(registration.get("reg_id").length() > 0);

        Context app = RuntimeEnvironment.getApplication();
        // Choosing the first city of the list stores location id 2 in location_prefs.
        assertEquals(2, app.getSharedPreferences("location_prefs", 0).getInt("location_id", 0));
        // The download records data version 10. A later start asks for changes since this version.
        assertEquals(Arrays.asList("10"), AppHost.rows("SELECT value FROM configurations WHERE name = 'version'"));
        assertEquals(Arrays.asList("PA420|Alameda / Estación Central", "PA421|Alameda / Estado"),
                AppHost.rows("SELECT code, name FROM bus_stops WHERE id IN (8, 1) ORDER BY code"));
        assertEquals(Arrays.asList("2"), AppHost.rows("SELECT count(*) FROM subway_stops"));
        assertEquals(Arrays.asList("3"), AppHost.rows("SELECT count(*) FROM bike_cycleway_points"));
        SharedPreferences menu = app.getSharedPreferences("show_menu_elements", 0);
        // Each of the seven layer switches reads as false when missing, so a switch the download
        // did not turn on fails with its own name as the message.
        for (String layer : new String[]{"show_subway_stops", "show_bus_stops", "show_payment_points",
                "show_bike_cycleways", "show_bike_rentals", "show_bike_stops", "show_bike_shops"}) {
            assertTrue(layer, menu.getBoolean(layer, false));
        }
    }

    @Test
    public void aSplashLeftBeforeItsDelayGoesOnWhenItIsBack() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash is paused and stopped right after setup, then three seconds of clock pass
        // with no dialog, which shows the delay does not go on while the splash is away.
        splash.pause().stop();
        AppHost.idle(3000);
        assertNull(AppHost.dialog());
        splash.restart().resume();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing()));
    }
}
