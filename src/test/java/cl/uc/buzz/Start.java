/*
 * Drives a whole app start and prints each screen along the way, asserting only on the steps it
 * waits for. A first start goes through the splash, the city dialog and the download to the main
 * screen. A second start of the splash must then finish with no city chosen and reach the main
 * screen again. The server is stopped in finally, so a failed step doesn't leave it running for
 * the next test.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.activities.SplashScreenActivity;
import cl.uc.buzz.dialog.MainMapFragment;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import transit.server.TransitServer;

/**
 * The app's start in Robolectric, its host here: mvn -q test -Dtest=Start (surefire's default
 * includes skip it). A first run goes from the splash through the city choice and the full download
 * to the map; a second start then applies the server's later changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TransitServer server = AppHost.startServer();
        try {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().visible().get();
            AppHost.print("SplashScreenActivity", splash.getTitle(), splash.getWindow().getDecorView());
            // The message names the step, so a timeout reports which stage never came; here the
            // dialog must show at least one city row.
            assertTrue("city choice", AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing()
                    && ((RecyclerView) AppHost.dialog().findViewById(R.id.locations_list)).getChildCount() > 0));
            Dialog cities = AppHost.dialog();
            AppHost.print("LocationDialog", null, cities.getWindow().getDecorView());
            RecyclerView list = cities.findViewById(R.id.locations_list);
            // The row is cast to TextView, so a row layout of any other type throws here.
            System.out.println("-> choosing " + ((android.widget.TextView) list.getChildAt(0)).getText());
            list.getChildAt(0).performClick();
            // The splash finishing is what marks the download as done.
            assertTrue("download", AppHost.waitFor(splash::isFinishing));
            AppHost.print("SplashScreenActivity", splash.getTitle(), splash.getWindow().getDecorView());
            MainActivity main = AppHost.next(splash, MainActivity.class);
            assertNotNull(main);
            printMap(main);

            System.out.println("-- second start");
            SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().visible().get();
            // No click is made on this start, so a city dialog here would make this wait time out.
            assertTrue("update", AppHost.waitFor(again::isFinishing));
            AppHost.print("SplashScreenActivity", again.getTitle(), again.getWindow().getDecorView());
            main = AppHost.next(again, MainActivity.class);
            assertNotNull(main);
            printMap(main);
        } finally {
            server.stop();
        }
    }

    /** The map screen's texts, then the markers the map stand-in holds, as the map would draw them. */
    static void printMap(MainActivity main) throws InterruptedException {
        MainMapFragment fragment = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // fragment.map is read just below, so this waits for the map to be set first.
        AppHost.waitFor(() -> fragment.map != null);
        AppHost.print("MainActivity", main.getTitle(), main.getWindow().getDecorView());
        System.out.println("  [map] " + fragment.map.getCameraPosition().target + " zoom " + fragment.map.getCameraPosition().zoom);
        for (Marker marker : fragment.map.getMarkers()) {
            System.out.println("  [marker] " + marker.getTitle() + " - " + marker.getSnippet());
        }
    }
}
