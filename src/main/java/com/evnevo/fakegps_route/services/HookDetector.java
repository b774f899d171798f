/*
 * Constructing it exits the process if the class named by the hex string loads.
 */
package com.evnevo.fakegps_route.services;

import com.evnevo.fakegps_route.AppUtils;

public class HookDetector {

    public HookDetector() {
        try {
            Class.forName(AppUtils.hexToString("536d616c69486f6f6b"));
            System.exit(0);
        } catch (ClassNotFoundException ignored) {}
    }
}
