/*
 * Latitude and longitude of one point returned by the elevation lookup.
 */
package com.evnevo.fakegps_route.data;

public class Location {
    public double latitude;
    public double longitude;
}
