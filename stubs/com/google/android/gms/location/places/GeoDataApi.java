/* Stand-in for Google Play services places' GeoDataApi: answers from the Santiago places list. */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GeoDataApi {
    GeoDataApi() {
    }

    /**
     * The client and filter are ignored, and matches come from the fixed Santiago list. A null
     * query throws, and await wraps that in IllegalStateException.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(() -> {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Place place : SantiagoPlaces.matching(query, bounds)) {
                predictions.add(new AutocompletePrediction(place));
            }
            return new AutocompletePredictionBuffer(predictions);
        });
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<>(() -> {
            List<Place> places = new ArrayList<>();
            for (Object[] row : SantiagoPlaces.PLACES) {
                if (Arrays.asList(placeIds).contains(row[0])) {
                    places.add(SantiagoPlaces.place(row));
                }
            }
            return new PlaceBuffer(places);
        });
    }
}
