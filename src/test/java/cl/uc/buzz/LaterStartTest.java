/*
 * After a first run at data version 10, starts the splash again and checks the database once it
 * finishes. Stop 9 now exists, payment point 2 is gone, rental 1 is renamed and moved, cycleway 2
 * has two points, and the version is 14.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.activities.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Job 2: a later start asks for the changes since its version and applies each one. */
@RunWith(RobolectricTestRunner.class)
public class LaterStartTest extends WithServer {

    @Before
    public void firstRun() throws Exception {
        AppHost.firstRun();
    }

    @Test
    public void laterStartAppliesCreatesUpdatesAndDeletes() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A later start shows no city choice, so waiting for the splash to finish is enough before
        // the database is checked.
        assertTrue(AppHost.waitFor(splash::isFinishing));
        assertNotNull(AppHost.next(splash, MainActivity.class));

        assertEquals(Arrays.asList("PB112|Providencia / Pedro de Valdivia|2"),
                AppHost.rows("SELECT code, name, location_id FROM bus_stops WHERE id = 9"));
        assertEquals(Collections.emptyList(), AppHost.rows("SELECT id FROM payment_points WHERE id = 2"));
        assertEquals(Arrays.asList("Estación Santa Lucía Norte|-33.4411"),
                AppHost.rows("SELECT name, latitude FROM bike_rentals WHERE id = 1"));
        assertEquals(Arrays.asList("2"), AppHost.rows("SELECT count(*) FROM bike_cycleway_points WHERE bike_cycleway_id = 2"));
        assertEquals(Arrays.asList("14"), AppHost.rows("SELECT value FROM configurations WHERE name = 'version'"));
    }
}
