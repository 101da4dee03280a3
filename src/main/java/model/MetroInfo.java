package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A metro station of the map database, keyed by its code.
 */
public final class MetroInfo {

    public String id;
    public String name;
    public LatLng position;

    public MetroInfo(String name, String code, LatLng position) {
        this.name = name;
        this.id = code;
        this.position = position;
    }
}
