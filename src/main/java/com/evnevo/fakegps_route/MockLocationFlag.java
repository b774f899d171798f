package com.evnevo.fakegps_route;

/**
 * Global flag that other components switch on or off.
 */
public class MockLocationFlag {

    /**
     * Shared across the whole process and starts off.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        MockLocationFlag.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
