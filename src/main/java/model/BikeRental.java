/*
 * Plain holder for a rental station's id, name, operator and position.
 */
package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bike rental station of the map database.
 */
public final class BikeRental {

    public int id;
    public String name;
    public String operator;
    /**
     * address and schedule are not set by the constructor and stay null until assigned.
     */
    public String address;
    public String schedule;
    public LatLng position;

    public BikeRental(int id, String name, String operator, LatLng position) {
        this.id = id;
        this.name = name;
        this.operator = operator;
        this.position = position;
    }
}
