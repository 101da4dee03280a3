package model;

import java.util.ArrayList;
import java.util.List;

/**
 * A bus line at a stop: its code, id and colour, its state and next arrivals, and the direction
 * it is tracked in.
 */
public final class BusLine {

    public String name;
    public int id;
    public int operatorId;
    public int color;
    public String state;
    public List<BusArrival> arrivals = new ArrayList<>();
    public String serviceResponse;
    public boolean realTimeInfo;
    public String direction = "";
    public String directionName;

    public BusLine(String name, int id, int operatorId, int color) {
        this.name = name;
        this.id = id;
        this.operatorId = operatorId;
        this.color = color;
    }

    public BusLine(String name, int id, String state, int operatorId, int color) {
        this(name, id, operatorId, color);
        this.state = state;
    }
}
