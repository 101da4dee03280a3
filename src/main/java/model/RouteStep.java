/*
 * Holds one leg of a planned trip as plain public fields: start and end positions, distance and
 * duration as display strings, a path string and the travel mode. The longer constructor chains to
 * the shorter one and then adds the transit stops and the leg's name.
 */
package model;

import android.location.Location;

/**
 * One leg of a planned trip. Transit legs also carry their stops, line and next bus.
 */
public final class RouteStep {

    public Location location;
    public Location endLocation;
    public String distance;
    public String duration;
    public String path;
    public TravelMode mode;
    public NamedStop startStop;
    public NamedStop endStop;
    /**
     * name and nextBus start as empty strings rather than null. The six-argument constructor
     * leaves both empty, and neither constructor sets nextBus.
     */
    public String name = "";
    public String nextBus = "";

    public RouteStep(Location location, Location endLocation, String distance, String duration,
                     String path, TravelMode mode) {
        this.location = location;
        this.endLocation = endLocation;
        this.distance = distance;
        this.duration = duration;
        this.path = path;
        this.mode = mode;
    }

    public RouteStep(Location location, Location endLocation, String distance, String duration,
                     String path, TravelMode mode, NamedStop startStop, NamedStop endStop,
                     String name) {
        this(location, endLocation, distance, duration, path, mode);
        this.startStop = startStop;
        this.endStop = endStop;
        this.name = name;
    }
}
