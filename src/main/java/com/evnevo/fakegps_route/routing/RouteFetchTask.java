package com.evnevo.fakegps_route.routing;

/**
 * Routing between waypoints. Routes are flown straight from point to point, so AIRPLANE is the
 * travel mode in use; the others are the modes of R.array.route_mode_values.
 */
public class RouteFetchTask {

    public enum TravelMode {
        WALKING, BICYCLING, DRIVING, AIRPLANE
    }
}
