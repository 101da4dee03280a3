package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bike repair shop of the map database.
 */
public final class BikeShop {

    public String name;
    public LatLng position;

    public BikeShop(String name, LatLng position) {
        this.name = name;
        this.position = position;
    }
}
