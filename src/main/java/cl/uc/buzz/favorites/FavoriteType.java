/*
 * Kinds of favorite, each with the integer code stored in the favorite_entry type column and
 * written into parcels.
 */
package cl.uc.buzz.favorites;

public enum FavoriteType {

    STOP(0), BIKERENTAL(1), METRO_STATION(2), BIP_POINT(3), PLACE(4);

    public final int code;

    FavoriteType(int code) {
        this.code = code;
    }

    /**
     * Any code other than 0 to 3, including 4, maps to PLACE.
     */
    public static FavoriteType fromCode(int code) {
        switch (code) {
            case 0:
                return FavoriteType.STOP;
            case 1:
                return FavoriteType.BIKERENTAL;
            case 2:
                return FavoriteType.METRO_STATION;
            case 3:
                return FavoriteType.BIP_POINT;
        }
        return FavoriteType.PLACE;
    }
}
