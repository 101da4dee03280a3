package model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import app.transit.PolylineUtils;

/**
 * A cycleway: its name and its encoded polyline.
 */
public final class BikeCycleway extends Payload {

    public String polyline;
    public String name;

    public BikeCycleway(int id, String polyline, String name, int locationId, String createdAt,
                        String updatedAt) {
        super(id, null, locationId, createdAt, updatedAt);
        this.polyline = polyline;
        this.name = name;
    }

    /**
     * A cycleway has no single position; its first point stands for it.
     */
    @Override
    public LatLng getLatLng() {
        List<LatLng> points = PolylineUtils.decodePolyline(polyline);
        return points.isEmpty() ? null : points.get(0);
    }
}
