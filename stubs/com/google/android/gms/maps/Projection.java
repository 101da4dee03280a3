/* Stand-in for Google Play services maps' Projection: the visible region worked out from the camera. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** The size, in pixels at 256 pixels a tile, of the view this stand-in pretends to draw in. */
    static final int WIDTH = 360, HEIGHT = 640;

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, camera.zoom));
        double halfWidth = WIDTH * degreesPerPixel / 2;
        double halfHeight = HEIGHT * degreesPerPixel * Math.cos(Math.toRadians(camera.target.latitude)) / 2;
        LatLng center = camera.target;
        return new VisibleRegion(new LatLng(center.latitude - halfHeight, center.longitude + halfWidth),
                new LatLng(center.latitude + halfHeight, center.longitude - halfWidth));
    }
}
