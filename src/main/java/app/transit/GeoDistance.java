/*
 * Measures how far apart two map points are along the Earth's surface, taken as a sphere of radius
 * 6,372,800 m, so points one degree of latitude apart come out at about 111.2 km.
 */
package app.transit;

import com.google.android.gms.maps.model.LatLng;

public final class GeoDistance {
    // Haversine great-circle distance in meters
    public static double distanceMeters(LatLng from,
                                        LatLng to) {
        double dLat = Math.toRadians(to.latitude - from.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2.0D) * Math.sin(dLat / 2.0D)
                + Math.sin(dLng / 2.0D) * Math.sin(dLng / 2.0D) * Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude));

        return 2.0D * Math.asin(Math.sqrt(a)) * 6372800.0D;

    }
}
