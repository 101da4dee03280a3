package model;

/**
 * A city the service covers, as the locations list names it.
 */
public final class BusStop2 {

    public int id;
    public String name;

    public BusStop2(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
