/*
 * Replaces Geocoder under Robolectric through @Implements, answering from a fixed table of three
 * Santiago addresses. Reverse lookup returns the single nearest row, and forward lookup returns
 * every row whose text contains the name. Neither method uses maxResults.
 */
package cl.uc.buzz;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoding service for the tests: a few Santiago addresses, the nearest one answering a
 * position and a matching one answering a name.
 */
@Implements(Geocoder.class)
public class GeocoderHost {
    static final Object[][] ADDRESSES = {
            {"Catedral 1000, Santiago", -33.43783, -70.65046},
            {"Av. Providencia 2100, Providencia", -33.42200, -70.60860},
            {"Av. Libertador Bernardo O'Higgins 340, Santiago", -33.44140, -70.64080},
    };

    private static Address address(Object[] row) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, (String) row[0]);
        address.setLatitude((Double) row[1]);
        address.setLongitude((Double) row[2]);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Nearest means the smallest straight distance in degrees, and a tie keeps the earlier
        // row, so exactly one address comes back. For example, -33.4414, -70.6408 matches the
        // third row at distance 0.
        Object[] nearest = ADDRESSES[0];
        for (Object[] row : ADDRESSES) {
            if (Math.hypot((Double) row[1] - latitude, (Double) row[2] - longitude)
                    < Math.hypot((Double) nearest[1] - latitude, (Double) nearest[2] - longitude)) {
                nearest = row;
            }
        }
        List<Address> found = new ArrayList<>();
        found.add(address(nearest));
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Object[] row : ADDRESSES) {
            // Matching is a case-insensitive substring test under Locale.ROOT, so "santiago"
            // returns the first and third rows.
            if (((String) row[0]).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                found.add(address(row));
            }
        }
        return found;
    }
}
