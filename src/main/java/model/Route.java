/*
 * Holds a planned trip's totals as given, its map bounds, its ends and a step list that starts
 * empty and is filled after construction.
 */
package model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned trip: its totals, its bounds and its steps.
 */
public final class Route {

    public String duration;
    public String distance;
    public int cost;
    public double co2;
    public double calories;
    public LatLngBounds bounds;
    public LatLng origin;
    public LatLng destination;
    public List<RouteStep> steps = new ArrayList<>();

    public Route(String duration, String distance, int cost, double co2, double calories,
                 double northLat, double northLng, double southLat, double southLng,
                 LatLng origin, LatLng destination) {
        this.duration = duration;
        this.distance = distance;
        this.cost = cost;
        this.co2 = co2;
        this.calories = calories;
        // LatLngBounds takes the southwest corner and then the northeast, so the south pair comes
        // first; it rejects a south latitude above the north one.
        this.bounds = new LatLngBounds(new LatLng(southLat, southLng), new LatLng(northLat, northLng));
        this.origin = origin;
        this.destination = destination;
    }
}
