/*
 * Tests the position button and the back key on the map screen that OnTheMap sets up. The
 * permission tests take the request the activity has already made and grant fine location through
 * Robolectric. They feed positions to the shadow LocationManager and answer
 * onRequestPermissionsResult directly. The camera target and a marker with an empty title show the
 * effect. The back test walks the map state from a tracked line back to no selection.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.dialog.MainMapFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import model.SelectionMode;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 14: the position button and the back button. */
@RunWith(RobolectricTestRunner.class)
public class PositionAndBackTest extends OnTheMap {

    private static Location at(double lat, double lng) {
        // A GPS-provider fix at the given point, stamped with the current wall-clock time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void positionButtonAsksForThePermissionThenCentresAndFollows() throws Exception {
        // The map, once ready, presses the position button itself, which asks for the permission.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The position is simulated before the permission result, so it is already there when the
        // activity handles the grant.
        shadowOf(locations).simulateLocation(at(-33.4417, -70.6433));
        // 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertTrue(AppHost.waitFor(() -> new LatLng(-33.4417, -70.6433).equals(fragment.map.getCameraPosition().target)));
        // The centred camera is at zoom 17, and a marker with an empty title appears once a
        // position is known.
        assertEquals(17f, fragment.map.getCameraPosition().zoom, 0);
        assertTrue(titles(fragment).contains(""));

        // With the permission held, the button centres at once, and a later start follows each new
        // position.
        fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.40, -70.60), 12f));
        // The camera was moved away just before, so the click's recentring can be seen.
        main.findViewById(R.id.position_button).performClick();
        assertTrue(AppHost.waitFor(() -> new LatLng(-33.4417, -70.6433).equals(fragment.map.getCameraPosition().target)));
        // A new activity started while the permission is held follows later positions: after it
        // idles, a new simulated fix moves its camera there.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainMapFragment follower = (MainMapFragment) again.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(AppHost.waitFor(() -> follower.map != null));
        AppHost.idle(1000);
        shadowOf(locations).simulateLocation(at(-33.4223, -70.6089));
        assertTrue(AppHost.waitFor(() -> new LatLng(-33.4223, -70.6089).equals(follower.map.getCameraPosition().target)));
    }

    @Test
    public void thePermissionWithNoPositionYetLooksNothingUp() throws Exception {
        // A failed background lookup would end the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous handler is saved and restored in finally, so the capturing handler does not
        // stay in place for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Failures on other threads land in crashes instead of ending the run, so the assertion
        // can report them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
            AppHost.idle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
        // No position was simulated, so no marker with an empty title is drawn.
        assertFalse(titles(fragment).contains(""));
    }

    @Test
    public void backWalksTheSelectionBackToTheMap() throws Exception {
        // Opening PA422 and tracking its first line puts the map in STOP_MODE.
        track(openStop("PA422"), 0);
        assertEquals(SelectionMode.STOP_MODE, fragment.mapState.getMode());

        // Each back press steps back one level: from STOP_MODE to STOP_PANEL with the stop view
        // shown, then to NONE with it hidden. A third press with nothing selected must not finish
        // the activity.
        main.onBackPressed();
        assertEquals(SelectionMode.STOP_PANEL, fragment.mapState.getMode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bus_stop_view).getVisibility());
        main.onBackPressed();
        assertEquals(SelectionMode.NONE, fragment.mapState.getMode());
        assertEquals(View.GONE, main.findViewById(R.id.bus_stop_view).getVisibility());
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }
}
