/*
 * Elevation reading from a lookup result: value, units and descriptive source text.
 */
package com.evnevo.fakegps_route.data;

public class Elevation {
    public double value;
    public String units;
    public String description;
    public String sourceName;
}
