/*
 * Exercises favourites through the screens and checks the user database after each step. The first
 * test stars a bus stop and a metro station from the map. It then picks a favourite in the
 * favourites dialog to move the camera and bring back a hidden layer, and finally toggles stars
 * off, including a stop that shares its refid with the station. The second test opens
 * FavoriteActivity, renames, plans and deletes through its context menu, and uses a plain tap to
 * send the stop back to the map through onActivityResult.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cl.uc.buzz.activities.FavoriteActivity;
import cl.uc.buzz.activities.PlannerActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import model.SelectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 7: favourites saved from the map, listed, renamed, deleted, planned to and shown. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends OnTheMap {

    /**
     * Rows come back as type|refid|name|alias ordered by type. Bus stops appear with type 0 and
     * the metro station with type 2, and an empty alias leaves nothing after the last bar.
     */
    static List<String> favorites() {
        return AppHost.userRows("SELECT type, refid, name, alias FROM favorite_entry ORDER BY type");
    }

    /** Long-presses row 0 of the list and picks the context menu item. */
    private static void contextItem(FavoriteActivity activity, ListView list, int itemId) {
        // The row is captured first so the menu info points at the list's first visible row and
        // position 0, as a long press on it would.
        final View row = list.getChildAt(0);
        // onContextItemSelected is called directly; the overridden getMenuInfo supplies the
        // adapter position that a context menu handler reads to find the chosen entry.
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        });
    }

    @Test
    public void starsOnTheMapSaveAndTheFavoritesDialogMovesTheMap() throws Exception {
        // openStop leaves the stop's panel open, which is where the star button is.
        ListView lines = openStop("PA422");
        main.findViewById(R.id.favorite_stop_button).performClick();
        fragment.map.performMapClick(new LatLng(-33.44, -70.64));
        fragment.map.performMarkerClick(marker("Universidad de Chile"));
        // The station dialog fills after background work, so half a second of clock passes before
        // its star is pressed.
        AppHost.idle(500);
        AppHost.dialog().findViewById(R.id.dialog_favorite_button).performClick();
        AppHost.dialog().dismiss();
        // Ordering by type puts the bus stop (type 0) before the station (type 2).
        assertEquals(Arrays.asList("0|2|PA422|", "2|1|Universidad de Chile|"), favorites());

        // Metro hidden, then picked from the favourites dialog: the layer comes back and the map goes there.
        ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu().performIdentifierAction(R.id.nav_subway_stops, 0);
        // The camera is moved away and zoomed out so the later check shows that picking the
        // favourite recentres it.
        fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.40, -70.60), 12f));
        main.findViewById(R.id.action_favorites).performClick();
        AppHost.idle(300);
        Dialog dialog = AppHost.dialog();
        RecyclerView list = dialog.findViewById(R.id.favorites_list);
        // The dialog's list fills asynchronously. Child 1 is the metro station, as the returning
        // metro layer confirms.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2));
        list.getChildAt(1).performClick();
        // The camera target is the station's position, and picking it turns the hidden metro layer
        // back on.
        assertEquals(new LatLng(-33.4443, -70.6508), fragment.map.getCameraPosition().target);
        assertTrue(fragment.mapState.metroStationsVisible);

        // The star again removes the stop. Camera changes less than a second apart reload nothing.
        Thread.sleep(1100);
        // The real-time sleep just before this lets more than a second pass since the last camera
        // change, so this move reloads the stops and PA422's marker comes back.
        fragment.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.4420, -70.6460), 15f));
        assertTrue(AppHost.waitFor(() -> titles(fragment).contains("PA422")));
        openStop("PA422");
        main.findViewById(R.id.favorite_stop_button).performClick();
        assertEquals(Collections.singletonList("2|1|Universidad de Chile|"), favorites());

        // PA421 has the same refid as the metro station; removing the stop keeps the station.
        openStop("PA421");
        // PA421 and the station both have refid 1. Pressing the star must therefore add a type-0
        // row and later remove only that row, leaving the type-2 station.
        main.findViewById(R.id.favorite_stop_button).performClick();
        assertEquals(Arrays.asList("0|1|PA421|", "2|1|Universidad de Chile|"), favorites());
        main.findViewById(R.id.favorite_stop_button).performClick();
        assertEquals(Collections.singletonList("2|1|Universidad de Chile|"), favorites());
    }

    @Test
    public void favoriteScreenRenamesDeletesPlansAndShowsOnTheMap() throws Exception {
        openStop("PA422");
        main.findViewById(R.id.favorite_stop_button).performClick();
        ((NavigationView) main.findViewById(R.id.nav_menu_view)).getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        // The menu item only starts FavoriteActivity, so its intent is taken from the shadow and
        // the activity is built by hand. The same intent is reused for the later screens.
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<FavoriteActivity> controller = Robolectric.buildActivity(FavoriteActivity.class, open).setup().visible();
        FavoriteActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.favorites_list);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));

        // Renaming goes through the context menu's edit item, whose dialog holds the alias field.
        // Saving is asynchronous, so the database is polled until the alias shows.
        contextItem(screen, list, R.id.edit_favorite);
        AlertDialog rename = (AlertDialog) AppHost.dialog();
        ((EditText) rename.findViewById(R.id.dialog_edit_alias)).setText("Trabajo");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> favorites().equals(Collections.singletonList("0|2|PA422|Trabajo"))));

        // Planning starts PlannerActivity with the stop code as its to extra.
        contextItem(screen, list, R.id.plan_favorite);
        Intent plan = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlannerActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("PA422", plan.getStringExtra("to"));

        FavoriteActivity second = Robolectric.buildActivity(FavoriteActivity.class, open).setup().visible().get();
        ListView rows = second.findViewById(R.id.favorites_list);
        assertTrue(AppHost.waitFor(() -> rows.getChildCount() == 1));
        // A plain tap finishes the screen with a result. That result is passed by hand to
        // MainActivity's onActivityResult with request code 1.
        rows.getChildAt(0).performClick();
        assertTrue(second.isFinishing());
        main.onActivityResult(1, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        // The result reopens the stop's panel and centres the camera on PA422.
        assertEquals(SelectionMode.STOP_PANEL, fragment.mapState.getMode());
        assertEquals(new LatLng(-33.4417, -70.6433), fragment.map.getCameraPosition().target);

        FavoriteActivity third = Robolectric.buildActivity(FavoriteActivity.class, open).setup().visible().get();
        ListView last = third.findViewById(R.id.favorites_list);
        assertTrue(AppHost.waitFor(() -> last.getChildCount() == 1));
        contextItem(third, last, R.id.delete_favorite);
        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting needs the confirmation button. Once the list is empty, the screen shows its
        // no-favourites message and the table is empty too.
        assertTrue(AppHost.waitFor(() -> third.findViewById(R.id.no_favorites_message).getVisibility() == View.VISIBLE));
        assertTrue(favorites().isEmpty());
    }
}
