package model;

/**
 * A city the service covers, as the locations list names it.
 */
public final class City {

    public int id;
    public String name;

    public City(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
