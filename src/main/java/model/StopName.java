package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bike stop or bike shop, known by its name.
 */
public final class StopName extends Payload {

    public String name;

    public StopName(int id, LatLng latLng, String name, int locationId, String createdAt,
                    String updatedAt) {
        super(id, latLng, locationId, createdAt, updatedAt);
        this.name = name;
    }
}
