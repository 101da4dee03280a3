/*
 * Plain holder for a stored bus stop's id, name, code and position.
 */
package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A bus stop of the map database.
 */
public final class BusStop {

    /**
     * The id is a long, unlike the int ids of Payload records.
     */
    public long id;
    public String name;
    public String code;
    public LatLng position;

    public BusStop(long id, String name, String code, LatLng position) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.position = position;
    }
}
