/*
 * Wraps the elevation block that the lookup query requests for a point.
 */
package com.evnevo.fakegps_route.data;

public class Statistics {
    public Elevation elevation;
}
