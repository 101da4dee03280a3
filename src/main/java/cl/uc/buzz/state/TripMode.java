package cl.uc.buzz.state;

/**
 * The trip planner's screens: the query, the routes found, and one route on the map.
 */
public final class TripMode {

    public static final int PARAMS = 0;
    public static final int RESULTS = 1;
    public static final int ROUTE_MAP = 2;

    private TripMode() {
    }
}
