/*
 * Two constructors fill the fields of each use; the fields the chosen one skips keep null or zero.
 */
package model;

import android.location.Location;

/**
 * A bus on its way: at a stop its expected time and distance, on a tracked line its position.
 */
public final class BusArrival {

    public String lineName;
    public String plate;
    public String time;
    public String distance;
    public double load;
    public Location location;
    public int lineId;
    public String direction;
    /**
     * holdingTime only comes from the tracking constructor.
     */
    public double holdingTime;
    public String updatedAt;

    /**
     * Arrival at a stop: location, plate, line id, direction, holding time and update time stay
     * unset.
     */
    public BusArrival(String lineName, String distance, String time, double load) {
        this.lineName = lineName;
        this.distance = distance;
        this.time = time;
        this.load = load;
    }

    /**
     * Tracked bus: time and distance stay null.
     */
    public BusArrival(String lineName, Location location, String plate, int lineId, String direction,
                      double holdingTime, String updatedAt, double load) {
        this.lineName = lineName;
        this.location = location;
        this.plate = plate;
        this.lineId = lineId;
        this.direction = direction;
        this.holdingTime = holdingTime;
        this.updatedAt = updatedAt;
        this.load = load;
    }
}
