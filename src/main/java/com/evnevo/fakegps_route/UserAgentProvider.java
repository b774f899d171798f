package com.evnevo.fakegps_route;

import android.os.Build;

/**
 * The user agent that identifies the app to the geocoding service, as its usage policy asks.
 */
public class UserAgentProvider {

    public static String getUserAgent() {
        return "LocationMocker/1.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
