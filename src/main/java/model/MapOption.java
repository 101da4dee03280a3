package model;

/**
 * A map layer offered to the user: its label and icon.
 */
public final class MapOption {

    public String name;
    public int icon;

    public MapOption(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }
}
