package model;

/**
 * How a leg of a planned trip is travelled.
 */
public enum TravelMode {
    WALK, BUS, METRO, BIKE, RENTAL_BIKE, TAXI
}
