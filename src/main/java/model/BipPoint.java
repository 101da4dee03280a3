package model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A Bip! card payment point as the update service sends it.
 */
public final class BipPoint extends Payload {

    public String commune;
    public String address;

    public BipPoint(int id, LatLng latLng, String commune, String address) {
        super(id, latLng, 0, null, null);
        this.commune = commune;
        this.address = address;
    }
}
