/*
 * Checks that address search suggestions come from AddressAutocompletePredictionsProvider and that
 * a chosen one is shown on the map. The provider is registered under its authority and queried
 * through the content resolver. A suggestion's intent data is then sent to
 * MainActivity.onNewIntent as a view intent. The marker drawn for it is saved as a favourite from
 * its dialog.
 */
package cl.uc.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cl.uc.buzz.activities.MainActivity;
import cl.uc.buzz.dialog.MainMapFragment;
import cl.uc.buzz.placefinder.AddressAutocompletePredictionsProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: search suggestions, and a chosen one shown on the map. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends WithServer {

    @Test
    public void suggestionsComeFromTheProviderAndAChosenOneIsShown() throws Exception {
        MainActivity main = AppHost.firstRun();
        // setupContentProvider registers the provider under the cl.uc.buzz.placefinder authority,
        // so the resolver query below reaches it.
        Robolectric.setupContentProvider(AddressAutocompletePredictionsProvider.class, "cl.uc.buzz.placefinder");
        // The query text Plaza is the last path segment after search_suggest_query, and two
        // suggestions come back for it.
        Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://cl.uc.buzz.placefinder/search_suggest_query/Plaza"), null, null, null, null);
        assertEquals(2, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Plaza de Armas, Catedral 1000, Santiago",
                suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The intent data column holds the place as a URI string, which is then sent as the data
        // of a view intent.
        String place = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));

        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(place)));
        MainMapFragment fragment = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(AppHost.waitFor(() -> OnTheMap.titles(fragment).contains("Plaza de Armas")));
        // The camera centres exactly on the place's coordinates.
        assertEquals(new LatLng(-33.43783, -70.65046), fragment.map.getCameraPosition().target);

        // The shown place can be kept: its star saves it, and the map then draws it as a favourite.
        Marker shown = null;
        for (Marker marker : fragment.map.getMarkers()) {
            // The loop keeps the last marker titled Plaza de Armas.
            shown = "Plaza de Armas".equals(marker.getTitle()) ? marker : shown;
        }
        fragment.map.performMarkerClick(shown);
        AppHost.idle(300);
        AppHost.dialog().findViewById(R.id.dialog_favorite_button).performClick();
        AppHost.dialog().dismiss();
        // After saving, a single marker remains, carrying the address as its snippet, and the
        // favourite row read by FavoritesTest.favorites is compared whole.
        assertTrue(AppHost.waitFor(() -> fragment.map.getMarkers().size() == 1
                && "Catedral 1000, Santiago".equals(fragment.map.getMarkers().get(0).getSnippet())));
        assertEquals(java.util.Collections.singletonList("4|1|Catedral 1000, Santiago|Plaza de Armas"), FavoritesTest.favorites());
    }
}
