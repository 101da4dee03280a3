/*
 * Subclasses pass all five values up through the one constructor and read the protected fields
 * directly; the getters give them to other code.
 */
package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A map database record carried by a sync item: its id, position, city and timestamps.
 */
public abstract class Payload {

    protected int id;
    /**
     * May be null: BikeCycleway passes null and overrides getLatLng to use its first polyline
     * point instead.
     */
    protected LatLng latLng;
    protected int locationId;
    protected String createdAt;
    protected String updatedAt;

    protected Payload(int id, LatLng latLng, int locationId, String createdAt, String updatedAt) {
        this.id = id;
        this.latLng = latLng;
        this.locationId = locationId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public int getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
