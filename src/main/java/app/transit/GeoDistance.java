package app.transit;

import com.google.android.gms.maps.model.LatLng;

public final class GeoDistance {
    // Haversine great-circle distance in meters
    public static double distanceMeters(LatLng paramLatLng1,
                                        LatLng paramLatLng2) {
        double d1 = paramLatLng1.latitude;
        double d2 = paramLatLng2.latitude;
        double d3 = paramLatLng1.longitude;
        double d4 = paramLatLng2.longitude;
        double d5 = Math.toRadians(d2 - d1);
        double d6 = Math.toRadians(d4 - d3);
        double d7 = Math.toRadians(d1);
        double d8 = Math.toRadians(d2);
        double d9 = Math.sin(d5 / 2.0D) * Math.sin(d5 / 2.0D);
        double d10 = Math.sin(d6 / 2.0D);
        double d11 = d10 * d10;
        double d12 = Math.cos(d7);
        double d13 = Math.cos(d8);
        double d14 = d11 * d12 * d13;
        double d15 = Math.sqrt(d9 + d14);
        double d16 = Math.asin(d15);

        // 2·asin(sqrt(a)) is the central angle in radians, and multiplying by the radius 6372800
        // gives meters. Two points one degree of latitude apart on the same meridian: 0.0174533
        // rad × 6372800 ≈ 111226 m.
        return 2.0D * d16 * 6372800.0D;

    }
}
