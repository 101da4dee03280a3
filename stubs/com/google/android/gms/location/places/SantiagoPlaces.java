/* Stand-in data for the places stand-ins: a small list of Santiago places (id, name, address, latitude, longitude). */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SantiagoPlaces {
    static final Object[][] PLACES = {
            {"scl-plaza-armas", "Plaza de Armas", "Catedral 1000, Santiago", -33.43783, -70.65046},
            {"scl-moneda", "Palacio de La Moneda", "Moneda s/n, Santiago", -33.44289, -70.65387},
            {"scl-plaza-italia", "Plaza Italia", "Av. Providencia 2, Providencia", -33.43720, -70.63440},
            {"scl-estacion-central", "Estación Central", "Av. Libertador Bernardo O'Higgins 3170, Estación Central", -33.45180, -70.67960},
            {"scl-costanera", "Costanera Center", "Av. Andrés Bello 2425, Providencia", -33.41760, -70.60650},
            {"scl-san-joaquin", "Campus San Joaquín", "Av. Vicuña Mackenna 4860, Macul", -33.49850, -70.61420},
            {"scl-casa-central", "Casa Central UC", "Av. Libertador Bernardo O'Higgins 340, Santiago", -33.44140, -70.64080},
            {"scl-los-leones", "Los Leones", "Av. Providencia 2100, Providencia", -33.42200, -70.60860},
            {"scl-cerro-santa-lucia", "Cerro Santa Lucía", "Av. Libertador Bernardo O'Higgins 499, Santiago", -33.44050, -70.64420},
            {"scl-parque-ohiggins", "Parque O'Higgins", "Av. Beaucheff 938, Santiago", -33.46390, -70.66080},
    };

    private SantiagoPlaces() {
    }

    static Place place(Object[] row) {
        return new Place((String) row[0], (String) row[1], (String) row[2],
                new LatLng((Double) row[3], (Double) row[4]));
    }

    /** Places whose name or address holds the text, ignoring case, and that lie inside the bounds if given. */
    static List<Place> matching(String text, LatLngBounds bounds) {
        String query = text.toLowerCase(Locale.ROOT).trim();
        List<Place> found = new ArrayList<>();
        for (Object[] row : PLACES) {
            Place place = place(row);
            String words = (place.getName() + " " + place.getAddress()).toLowerCase(Locale.ROOT);
            // Here the bounds strictly filter by containment, and an empty or blank query finds
            // nothing. The real autocomplete uses bounds only to bias results from the places
            // service.
            if (!query.isEmpty() && words.contains(query) && (bounds == null || bounds.contains(place.getLatLng()))) {
                found.add(place);
            }
        }
        return found;
    }
}
