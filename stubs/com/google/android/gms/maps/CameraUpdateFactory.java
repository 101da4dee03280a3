/* Stand-in for Google Play services maps' CameraUpdateFactory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(current -> new CameraPosition(current.target, Math.min(21f, current.zoom + 1)));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(current -> new CameraPosition(target, zoom));
    }

    /** Centres on the bounds at the largest zoom whose view, less the padding, holds them. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // The bounds are fitted to a fixed 360 by 640 view here, whereas the library fits them to
        // the map view's real laid-out size.
        return new CameraUpdate(current -> {
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            double width = Math.max(1e-9, bounds.northeast.longitude - bounds.southwest.longitude);
            double height = Math.max(1e-9, (bounds.northeast.latitude - bounds.southwest.latitude)
                    / Math.cos(Math.toRadians(center.latitude)));
            double zoomX = Math.log(360.0 * Math.max(1, Projection.WIDTH - 2 * padding) / (256 * width)) / Math.log(2);
            double zoomY = Math.log(360.0 * Math.max(1, Projection.HEIGHT - 2 * padding) / (256 * height)) / Math.log(2);
            return new CameraPosition(center, (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY))));
        });
    }
}
