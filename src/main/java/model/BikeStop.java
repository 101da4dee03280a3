package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bike parking spot of the map database.
 */
public final class BikeStop {

    public String name;
    public LatLng position;

    public BikeStop(String name, LatLng position) {
        this.name = name;
        this.position = position;
    }
}
