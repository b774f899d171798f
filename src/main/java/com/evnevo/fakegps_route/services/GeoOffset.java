/*
 * Moves a coordinate by one joystick step. offsetLatLng shifts the heading by a normalized
 * rotation angle and treats the speed in km/h as the metres travelled in one step. It then
 * converts that displacement to degrees with a flat-earth approximation, using normalizeAngle as
 * its helper.
 */
package com.evnevo.fakegps_route.services;

import com.google.android.gms.maps.model.LatLng;

public class GeoOffset {
    private static float normalizeAngle(float angle) {
        float angleOffset = angle;
        if (360f == angleOffset) {
            angleOffset = 0f;
        }

        // For example, 90 gives -90, 270 gives 180 - 90 = 90, and 360 is first mapped to 0.
        return angleOffset <= 180f ? -angleOffset : 180f - (angleOffset % 180f);
    }

    public static LatLng offsetLatLng(float currentAngle, float rotationAngle, float speedKmh, double latitude, double longitude) {
        float radius = 6378137.0f; //radius of earth
        float correction = normalizeAngle(rotationAngle);
        float bearing = currentAngle;

        if (Math.abs(correction) > 0) {
            bearing = bearing - correction;
        }

        if (speedKmh == 0f) {
            speedKmh = 5f;
        }

        float speedMps = 0.2777778f * speedKmh;

        double dn = (float)Math.cos(Math.PI*bearing/180.0) * speedMps;
        double de = (float)Math.sin(Math.PI*bearing/180.0) * speedMps;

        // longitude scale uses the starting latitude
        double newLatitude = latitude + (180/Math.PI)*(de/radius);
        longitude = longitude + (180/Math.PI)*(dn/radius)/Math.cos(Math.PI*latitude/180.0);

        return new LatLng(newLatitude, longitude);
    }
}
