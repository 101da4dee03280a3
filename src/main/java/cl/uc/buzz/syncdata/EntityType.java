package cl.uc.buzz.syncdata;

/**
 * Entity type used in sync items
 */
public enum EntityType {

    /** Available entities */
    STOP("stops", "/stops/", "bus_stops"),
    BIP("bip_points", "/bip/points/", "payment_points"),
    BIKESTOP("bike_stops", "/bike/stops/"),
    BIKESHOP("bike_shops", "/bike/shops/"),
    BIKERENTAL("bike_rentals", "/bike/rentals/"),
    /**
     * This path has no trailing slash, unlike the others.
     */
    BIKECYCLEWAY("bike_cycleways", "/bike/cycleways"),
    UNDERGROUND("metros", "/metros/", "subway_stops");

    /** The label given to the entity type */
    public final String label;

    /** URL path of the corresponding entity */
    private final String path;

    /** The map database table that holds entities of this type */
    public final String tableName;

    EntityType(String label, String path) {
        this(label, path, label);
    }

    EntityType(String label, String path, String tableName) {
        this.label = label;
        this.path = path;
        this.tableName = tableName;
    }

    /**
     * Labels are matched exactly and case-sensitively. Any unrecognised label returns UNDERGROUND,
     * and a null label throws NullPointerException.
     */
    public static EntityType fromLabel(String label) {
        if (label.equals("stops")) {
            return EntityType.STOP;
        } else if (label.equals("bip_points")) {
            return EntityType.BIP;
        } else if (label.equals("bike_stops")) {
            return EntityType.BIKESTOP;
        } else if (label.equals("bike_shops")) {
            return EntityType.BIKESHOP;
        } else if (label.equals("bike_rentals")) {
            return EntityType.BIKERENTAL;
        } else if (label.equals("bike_cycleways")) {
            return EntityType.BIKECYCLEWAY;
        }
        return EntityType.UNDERGROUND;
    }

}
