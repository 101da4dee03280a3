package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A Bip! payment point of the map database; its address is its name on the map.
 */
public final class BipInfo {

    public String id;
    public String name;
    public LatLng position;

    public BipInfo(String id, String address, LatLng position) {
        this.id = id;
        this.name = address;
        this.position = position;
    }
}
