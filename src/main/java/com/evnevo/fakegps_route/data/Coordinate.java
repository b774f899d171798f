/*
 * Holds one elevation lookup result: a point's location and statistics.
 */
package com.evnevo.fakegps_route.data;

public class Coordinate {
    public Location location;
    public Statistics statistics;
}
