package model;

/**
 * What the map screen shows: nothing selected, a stop's panel, a stop with its tracked lines, the
 * line list, or a favourite.
 */
public enum SelectionMode {
    NONE, STOP_PANEL, STOP_MODE, LINE_LIST, FAVORITE_SHOWN
}
