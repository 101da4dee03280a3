/*
 * Adds a stop code and name to Payload.
 */
package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bus or metro stop with its code and name.
 */
public final class NamedStop extends Payload {

    public String code;
    public String name;

    public NamedStop(int id, LatLng latLng, String name, String code, int locationId,
                     String createdAt, String updatedAt) {
        super(id, latLng, locationId, createdAt, updatedAt);
        this.name = name;
        this.code = code;
    }

    /**
     * This takes code before name, while the full constructor takes name before code; id and city
     * are 0 and the timestamps null.
     */
    public NamedStop(LatLng latLng, String code, String name) {
        this(0, latLng, name, code, 0, null, null);
    }
}
