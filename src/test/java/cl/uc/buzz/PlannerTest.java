/*
 * Exercises the trip planner and its place picker against the test server, with GeocoderHost
 * installed as a Robolectric shadow. Each test begins with a first run, opens the planner from the
 * drawer and idles 500 ms. Most tests fill the from and to fields and call sendPlannerParams. They
 * then check the result list, the route view and the request paths in server.requests. The helpers
 * fetch a map asynchronously, test whether a point is in view and fake horizontal swipes on the
 * route container.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.activities.PlannerActivity;
import cl.uc.buzz.activities.PlannerPickerActivity;
import cl.uc.buzz.favorites.FavoriteDatabase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.navigation.NavigationView;

import model.Route;
import model.TravelMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 9 and 10: the trip planner, and the place picker it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderHost.class)
public class PlannerTest extends WithServer {
    private PlannerActivity planner;

    @Before
    public void openPlanner() throws Exception {
        MainActivity main = AppHost.firstRun();
        ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu().performIdentifierAction(R.id.nav_planner, 0);
        planner = AppHost.next(main, PlannerActivity.class);
        AppHost.idle(500);
    }

    private static GoogleMap map(androidx.fragment.app.FragmentActivity activity, int id) throws InterruptedException {
        // A one-element array lets the getMapAsync lambda store the map, since a lambda can
        // capture only effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        // The callback may come later, so the helper waits for it and returns the map it
        // delivered.
        assertTrue(AppHost.waitFor(() -> map[0] != null));
        return map[0];
    }

    private static boolean shows(GoogleMap map, double latitude, double longitude) {
        VisibleRegion region = map.getProjection().getVisibleRegion();
        // True only when the zoom is above 10 and the point lies strictly inside the visible box.
        // Its latitude must lie between nearRight's and farLeft's, and its longitude between
        // farLeft's and nearRight's. For -33.4426, the bottom edge must be below it and the top
        // edge above it. The zoom check stops a far-out view that holds everything from passing.
        return map.getCameraPosition().zoom > 10 && latitude > region.nearRight.latitude && latitude < region.farLeft.latitude
                && longitude > region.farLeft.longitude && longitude < region.nearRight.longitude;
    }

    private static void swipe(View view, float fromX, float toX) {
        // Both events share the down time now. The up event is stamped 100 ms later at toX, on the
        // same y of 100, so the view sees a horizontal move of toX minus fromX. For example, 600
        // to 100 is a 500-pixel move to the left.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void plansSuggestsListsShowsAndSwipesRoutes() throws Exception {
        AutoCompleteTextView from = planner.findViewById(R.id.planner_from);
        ListAdapter suggestions = from.getAdapter();
        ((android.widget.Filterable) suggestions).getFilter().filter("plaza");
        // Filtering runs through the adapter's Filter, so the count is awaited. The three items
        // are two places and a trailing logo row, which has no autocompleteText view.
        assertTrue(AppHost.waitFor(() -> suggestions.getCount() == 3));
        assertEquals("Plaza de Armas, Catedral 1000, Santiago", suggestions.getItem(0));
        // Both places are shown, and the logo row comes after them.
        assertEquals(suggestions.getItem(1), ((TextView) suggestions.getView(1, null, null)
                .findViewById(R.id.autocompleteText)).getText().toString());
        assertEquals(null, suggestions.getView(2, null, null).findViewById(R.id.autocompleteText));

        from.setText("Plaza de Armas");
        ((TextView) planner.findViewById(R.id.planner_to)).setText("Los Leones");
        planner.sendPlannerParams(null);
        // The results list exists only once the planner has its answer, so both its presence and
        // its two rows are awaited.
        assertTrue(AppHost.waitFor(() -> planner.findViewById(R.id.planner_results_list) != null
                && ((ListView) planner.findViewById(R.id.planner_results_list)).getChildCount() == 2));
        ListView results = planner.findViewById(R.id.planner_results_list);
        // The spaces in the typed text reach the path as %2B, the escaped '+', and the defaults
        // sent are quick optimisation with transit mode.
        assertTrue(server.requests.contains(
                "/location/2/planner/type/otp/origin/Plaza%2Bde%2BArmas/destination/Los%2BLeones/optimization/quick/mode/transit"));

        results.getChildAt(0).findViewById(R.id.planner_show_route_button).performClick();
        GoogleMap map = map(planner, R.id.main_map);
        ListView steps = planner.findViewById(R.id.steps_list);
        assertTrue(AppHost.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 3));
        View bus = steps.getAdapter().getView(1, null, steps);
        assertTrue(((TextView) bus.findViewById(R.id.step_text)).getText().toString().startsWith("Línea 506"));
        assertTrue(map.getPolylines().size() > 3);
        assertEquals(View.GONE, planner.findViewById(R.id.route_left_arrow).getVisibility());
        // The camera goes to the bus route, from the stop south of the square to Los Leones.
        assertTrue(AppHost.waitFor(() -> shows(map, -33.4426, -70.6493) && shows(map, -33.4220, -70.6086)));
        // The bus route's camera is kept so the next route's camera can be compared with it.
        CameraPosition busCamera = map.getCameraPosition();

        // A 500-pixel swipe to the left moves to the next route. It has a single step, its camera
        // target lies further north (a higher latitude), and the left arrow now shows.
        swipe(planner.findViewById(R.id.planner_swipe_container), 600, 100);
        assertTrue(AppHost.waitFor(() -> steps.getAdapter().getCount() == 1));
        assertTrue(AppHost.waitFor(() -> map.getCameraPosition().target.latitude > busCamera.target.latitude));
        assertTrue(shows(map, -33.43783, -70.65046) && shows(map, -33.4220, -70.6086));
        assertEquals(View.VISIBLE, planner.findViewById(R.id.route_left_arrow).getVisibility());
        // A 10-pixel move is too small to change route, so the step count stays at one.
        swipe(planner.findViewById(R.id.planner_swipe_container), 100, 110);
        AppHost.idle(500);
        assertEquals(1, steps.getAdapter().getCount());

        // The first back returns from the route view to the results list, and the second from the
        // results to the form, which still holds the typed origin.
        planner.onBackPressed();
        assertTrue(planner.findViewById(R.id.planner_results_list) != null);
        planner.onBackPressed();
        assertEquals("Plaza de Armas", ((TextView) planner.findViewById(R.id.planner_from)).getText().toString());
    }

    /**
     * Casts the adapter item, so it is only for rows that hold a Route, not the no-info row.
     */
    private static Route route(ListView results, int position) {
        return (Route) results.getAdapter().getItem(position);
    }

    @Test
    public void aTaxiAloneGivesATaxiRouteAndTheCheapestComesFirstWhenAsked() throws Exception {
        ((TextView) planner.findViewById(R.id.planner_from)).setText("Plaza de Armas");
        ((TextView) planner.findViewById(R.id.planner_to)).setText("Los Leones");
        // After the taxi box is clicked, the last request ends in /mode/taxi, and two routes come
        // back: a taxi one first and one that starts with a walk.
        planner.findViewById(R.id.planner_taxi).performClick();
        planner.sendPlannerParams(null);
        assertTrue(AppHost.waitFor(() -> planner.findViewById(R.id.planner_results_list) != null
                && ((ListView) planner.findViewById(R.id.planner_results_list)).getAdapter().getCount() == 2));
        ListView results = planner.findViewById(R.id.planner_results_list);
        assertTrue(server.requests.get(server.requests.size() - 1).endsWith("/optimization/quick/mode/taxi"));
        assertEquals(TravelMode.TAXI, route(results, 0).steps.get(0).mode);
        assertEquals(TravelMode.WALK, route(results, 1).steps.get(0).mode);

        // Clicking the bus box refetches with no new send, and the list grows to three with the
        // taxi route still first.
        planner.findViewById(R.id.planner_bus).performClick();
        assertTrue(AppHost.waitFor(() -> results.getAdapter().getCount() == 3));
        assertEquals(TravelMode.TAXI, route(results, 0).steps.get(0).mode);
        ((Spinner) planner.findViewById(R.id.planner_spinner)).setSelection(1);
        // Spinner position 1 asks for cost optimisation. A request ending in
        // /optimization/cost/mode/transit/taxi is made, and the list reorders so a walk-and-bus
        // route leads and the taxi route ends last with the higher cost.
        assertTrue(AppHost.waitFor(() -> route(results, 0).steps.get(0).mode == TravelMode.WALK));
        assertTrue(count("/optimization/cost/mode/transit/taxi") > 0);
        assertEquals(TravelMode.BUS, route(results, 1).steps.get(1).mode);
        assertEquals(TravelMode.TAXI, route(results, 2).steps.get(0).mode);
        assertTrue(route(results, 1).cost < route(results, 2).cost);

        // The third route, once every fetch is in, then a swipe back to the second.
        assertTrue(AppHost.waitFor(() -> !AppHost.dialog().isShowing()));
        // Row 2, the taxi route, is built through getView and its show button clicked, opening a
        // one-step route.
        results.getAdapter().getView(2, null, results).findViewById(R.id.planner_show_route_button).performClick();
        ListView steps = planner.findViewById(R.id.steps_list);
        assertTrue(AppHost.waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 1));
        // A 500-pixel swipe to the right returns to the previous route, the three-step bus one.
        swipe(planner.findViewById(R.id.planner_swipe_container), 100, 600);
        assertTrue(AppHost.waitFor(() -> steps.getAdapter().getCount() == 3));

        // No mode left: the no-info row does nothing. A mode again: the routes open.
        planner.onBackPressed();
        planner.findViewById(R.id.planner_bus).performClick();
        assertTrue(AppHost.waitFor(() -> !AppHost.dialog().isShowing()));
        planner.findViewById(R.id.planner_taxi).performClick();
        ListView none = planner.findViewById(R.id.planner_results_list);
        // The wait also checks that the single row is not a Route, so route(...) would fail on it.
        assertTrue(AppHost.waitFor(() -> none.getAdapter().getCount() == 1 && !(none.getAdapter().getItem(0) instanceof Route)));
        none.performItemClick(none.getChildAt(0), 0, 0);
        planner.findViewById(R.id.planner_taxi).performClick();
        // Checking taxi again brings two routes back, and clicking the first opens the route view,
        // shown by steps_list existing.
        assertTrue(AppHost.waitFor(() -> none.getAdapter().getCount() == 2 && none.getChildCount() == 2));
        none.performItemClick(none.getChildAt(0), 0, 0);
        assertTrue(AppHost.waitFor(() -> planner.findViewById(R.id.steps_list) != null));
    }

    @Test
    public void theBusStepShowsTheFirstBusToComeAtItsOwnStop() throws Exception {
        // The stop panel loaded PC300 last, which only line 210 serves.
        app.transit.TransitClient.getInstance(planner, null).getStopLines("PC300");
        ((TextView) planner.findViewById(R.id.planner_from)).setText("Los Leones");
        ((TextView) planner.findViewById(R.id.planner_to)).setText("Plaza de Armas");
        planner.sendPlannerParams(null);
        assertTrue(AppHost.waitFor(() -> planner.findViewById(R.id.planner_results_list) != null
                && ((ListView) planner.findViewById(R.id.planner_results_list)).getAdapter().getCount() == 2));
        Route bus = route(planner.findViewById(R.id.planner_results_list), 0);
        assertEquals("506", bus.steps.get(1).name);
        // Two buses of 506 come to PB111, in 8 and in 12 minutes.
        assertEquals("8 min", bus.steps.get(1).nextBus);
    }

    @Test
    public void currentLocationWithoutAFixOrThePermissionGivesTheFieldBack() throws Exception {
        TextView from = planner.findViewById(R.id.planner_from);
        // Asking for the current location disables the from field while a position is awaited.
        planner.findViewById(R.id.planner_from_current_location).performClick();
        assertFalse(from.isEnabled());
        // A denial answered under code 201 must give the field back enabled, with its
        // current-location button visible.
        planner.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(from.isEnabled());
        assertEquals(View.VISIBLE, planner.findViewById(R.id.planner_from_current_location).getVisibility());

        // The permission is now granted, but no location is ever simulated, so there is no fix:
        // the to field is enabled again and left empty.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TextView to = planner.findViewById(R.id.planner_to);
        planner.findViewById(R.id.planner_to_current_location).performClick();
        assertTrue(AppHost.waitFor(to::isEnabled));
        assertEquals("", to.getText().toString());
    }

    @Test
    public void aFavoriteEditedBeforeSendingIsSentAsTyped() throws Exception {
        android.content.ContentValues values = new android.content.ContentValues();
        // A favourite row is written straight into favorite_entry, so the favourites dialog has
        // exactly one entry to list.
        values.put("type", 4);
        values.put("lat", -33.4985);
        values.put("long", -70.6142);
        values.put("name", "Campus San Joaquín");
        values.put("refid", 0);
        values.put("location_id", 2);
        new FavoriteDatabase(planner).database.insert("favorite_entry", null, values);
        TextView from = planner.findViewById(R.id.planner_from);
        ((View) planner.findViewById(R.id.planner_from_current_location).getParent()).findViewWithTag("from").performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null
                && ((ViewGroup) AppHost.dialog().findViewById(R.id.favorites_list)).getChildCount() == 1));
        ((ViewGroup) AppHost.dialog().findViewById(R.id.favorites_list)).getChildAt(0).performClick();
        // Picking the favourite fills the from field with its name.
        assertEquals("Campus San Joaquín", from.getText().toString());

        // Once the text is replaced, the request's origin segment carries the typed text, not the
        // favourite.
        from.setText("Plaza de Armas");
        ((TextView) planner.findViewById(R.id.planner_to)).setText("Los Leones");
        planner.sendPlannerParams(null);
        assertTrue(AppHost.waitFor(() -> server.requests.stream().anyMatch(path -> path.contains("/origin/Plaza%2Bde%2BArmas/"))));
    }

    @Test
    public void aMissingAddressSendsNothing() throws Exception {
        ((TextView) planner.findViewById(R.id.planner_from)).setText("Plaza de Armas");
        // With no destination, sending makes no request: the count is unchanged after idling, and
        // the bus box is still checked.
        int before = server.requests.size();
        planner.sendPlannerParams(null);
        AppHost.idle(500);
        assertEquals(before, server.requests.size());
        assertTrue(((android.widget.CheckBox) planner.findViewById(R.id.planner_bus)).isChecked());
    }

    @Test
    public void pickerFindsPlacesAndHandsThemBack() throws Exception {
        ((TextView) planner.findViewById(R.id.planner_from)).setText("Catedral");
        // The picker's intent is taken from Robolectric's record, and the picker is built from it,
        // so it starts from the planner's from text.
        planner.showPlannerPicker(null);
        Intent open = shadowOf(planner).getNextStartedActivity();
        PlannerPickerActivity picker = Robolectric.buildActivity(PlannerPickerActivity.class, open).setup().visible().get();
        GoogleMap map = map(picker, R.id.picker_map);
        TextView pickedFrom = picker.findViewById(R.id.picker_from);
        TextView pickedTo = picker.findViewById(R.id.picker_to);
        // The end field is filled asynchronously with a resolved address that starts with the
        // typed text, while the start field keeps the text as typed.
        assertTrue(AppHost.waitFor(() -> pickedTo.getText().toString().startsWith("Catedral")));
        assertEquals("Catedral", pickedFrom.getText().toString());
        assertEquals("Catedral 1000, Santiago", pickedTo.getText().toString());

        Marker to = null;
        // The end marker is the one titled Fin. If none had that title, to would stay null for the
        // drag.
        for (Marker marker : map.getMarkers()) {
            if ("Fin".equals(marker.getTitle())) {
                to = marker;
            }
        }
        // Dragging the marker to a new point makes the picker resolve a new address for the end
        // field.
        map.performMarkerDrag(to, new LatLng(-33.4225, -70.6090));
        assertTrue(AppHost.waitFor(() -> pickedTo.getText().toString().startsWith("Av. Providencia")));
        assertEquals("Av. Providencia 2100, Providencia", pickedTo.getText().toString());

        picker.findViewById(R.id.finish_picker_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to the planner directly under request code 1000, and the
        // to field takes the picked address.
        planner.onActivityResult(1000, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Av. Providencia 2100, Providencia", ((TextView) planner.findViewById(R.id.planner_to)).getText().toString());
    }
}
