/*
 * Reads and writes the app's settings in the default SharedPreferences through static helpers, one
 * getter and usually one setter per key constant. Numbers typed by the user are stored as strings,
 * so the numeric getters parse them and fall back to a hard-coded default whenever parsing throws.
 * Setters use commit(), so the write finishes before the call returns and the next getter sees it.
 * checkSettingMinMax checks a value before it is stored by finding the KEY_..._MIN and KEY_..._MAX
 * constants through reflection, so the names of those constants are part of how the code works.
 */
package com.evnevo.fakegps_route.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.HM.fakegps.R;
import com.google.android.gms.maps.model.LatLng;
import com.evnevo.fakegps_route.AppUtils;
import com.evnevo.fakegps_route.routing.RouteFetchTask;
import com.evnevo.fakegps_route.services.OverlayViewService;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * All members are static and no state is cached; every call fetches the default preferences again.
 * Keys are stored as different types: strings for typed numbers, floats for zoom and rotation,
 * longs for coordinates, and ints for sort orders, so a getter must use the same type as its
 * setter.
 */
public class Preferences {

    protected static final String TAG = "Preferences";

    /**
     * putZoomLevel writes this key as a float and getZoomLevel reads it back.
     */
    public static final String OLD_ZOOM_LEVEL = "zoom_level";

    /**
     * Returned when no zoom has been saved, and also stored in place of any zoom of 11 or less.
     */
    public static final float ZOOM_LEVEL_DEFAULT = 16.0f;

    public static final float CAMERA_ZOOM_ROUTE = 15.59f;

    public static final float CAMERA_ZOOM_NO_LOCATION = 13.59f;

    /**
     * Read as a boolean; if the key is absent, isMetricUnit returns true.
     */
    public static final String KEY_UNITS = "key_units";

    public static final String PREF_GOOGLE_PLAY_SERVICES = "key_play_services_info";

    public static final String KEY_OPEN_LAST_POSITION = "key_open_last_position";

    public static final String KEY_EXPERT = "key_expert";

    public static final String KEY_APP_CLOSE = "key_app_close";

    public static final String KEY_WAIT_NO_ROOT = "key_wait_no_root";

    public static final String KEY_OPEN_DEVELOPER_SETTINGS = "key_developer_settings";

    public static final String KEY_GPS_ROUTE_MODE = "key_gps_route_mode";

    /**
     * Holds the speed as a string such as "5.0"; getSpeed parses it and turns an empty string into
     * 0.
     */
    public static final String KEY_GPS_SPEED = "key_gps_speed";

    public static final String KEY_GPS_SPEED_DEFAULT = "5.0";

    /**
     * Default used only by the integer fallback in getSpeed and getSetupGPSSpeed, after the float
     * parse has thrown.
     */
    public static final String KEY_GPS_SPEED_DEFAULT_INT = "5";

    public static final String KEY_REPEAT_POSITION_AT_THE_END = "key_repeat_position_at_the_end_title";

    public static final String KEY_HOLD_POSITION_AT_THE_END = "key_hold_position_at_the_end";

    /**
     * The SETUP_ keys are separate entries from their KEY_ counterparts; only the saveSetup and
     * getSetup methods read or write them.
     */
    public static final String SETUP_KEY_HOLD_POSITION_AT_THE_END = "setup_key_hold_position_at_the_end";

    public static final String SETUP_KEY_REPEAT_POSITION_AT_THE_END = "setup_key_repeat_position_at_the_end_title";

    public static final String SETUP_KEY_GPS_ROUTE_SPEED = "setup_key_gps_speed";

    /**
     * Latitude and longitude are stored as the long bit pattern of a double, not as text.
     */
    public static final String KEY_LAST_USED_LAT = "key_last_used_lat";

    public static final String KEY_LAST_USED_LNG = "key_last_used_lng";

    public static final String KEY_LAST_USED_TIMESTAMP = "key_last_used_timestamp";

    /**
     * Stored as a whole number of seconds in string form; getTimeframeMove turns it into
     * milliseconds.
     */
    public static final String KEY_TIMEFRAME_MOVE = "key_timeframe_move";

    /**
     * Each _MIN and _MAX pair is found by name in checkSettingMinMax, so renaming one breaks that
     * check for its key.
     */
    public static final int KEY_TIMEFRAME_MOVE_MIN = 1;

    public static final int KEY_TIMEFRAME_MOVE_MAX = 10;

    public static final String KEY_TIMEFRAME_MOVE_DEFAULT = "1";

    public static final String KEY_DISTANCE_MOVE = "key_distance_move";

    public static final int KEY_DISTANCE_MOVE_MIN = 1;

    public static final int KEY_DISTANCE_MOVE_MAX = 100;

    /**
     * Because this default is "0", getDistanceMove returns 0 when the key has never been set.
     */
    public static final String KEY_DISTANCE_MOVE_DEFAULT = "0";

    public static final String KEY_GPS_ALTITUDE = "key_gps_altitude";

    public static final int KEY_GPS_ALTITUDE_MIN = 1;

    public static final int KEY_GPS_ALTITUDE_MAX = 4000;

    public static final String KEY_GPS_ALTITUDE_DEFAULT = "65";

    public static final String KEY_GPS_ALTITUDE_AUTOMATIC = "key_gps_altitude_automatic";

    public static final String KEY_UPDATE_INTERVAL = "key_update_interval";

    public static final int KEY_UPDATE_INTERVAL_MIN = 1;

    public static final int KEY_UPDATE_INTERVAL_MAX = 3000;

    /**
     * The fallback in getUpdateInterval also uses 500, so a missing key and an unparsable one give
     * the same result.
     */
    public static final String KEY_UPDATE_INTERVAL_DEFAULT = "500";

    public static final String KEY_ENABLE_JOYSTICK = "key_enable_joystick";

    public static final String KEY_FUSED_LOCATION = "key_fused_location";

    public static final String KEY_PATCHER_10 = "key_patcher_android_q";

    /**
     * Joystick coordinates are stored as strings made by Float.toString and parsed back by
     * getJoystickX and getJoystickY.
     */
    public static final String PREF_JOYSTICK_X_COORD = "joystick_x_coord";

    public static final String PREF_JOYSTICK_Y_COORD = "joystick_y_coord";

    public static final String PREF_JOYSTICK_TRANSPARENCY = "key_joystick_transparency";

    /**
     * String default used when the key is absent; a value that cannot be parsed instead gives 1 in
     * getJoystickTransparency.
     */
    public static final String PREF_JOYSTICK_TRANSPARENCY_DEFAULT = "100";

    public static final String PREF_JOYSTICK_SPEED_MULTIPLYER = "joystick_speed_multiplyer";

    /**
     * Returned by getJoystickSpeedMulti when parsing throws.
     */
    public static final float PREF_JOYSTICK_SPEED_MULTIPLYER_DEFAULT = 0.5f;

    /**
     * These limits are floats, so checkSettingMinMax takes its float branch for key_gps_speed and
     * accepts values from 0 to 150.
     */
    public static final float KEY_GPS_SPEED_MAX = 150f;

    public static final float KEY_GPS_SPEED_MIN = 0f;

    public static final int KEY_ENABLE_GPS_MOVE_MIN = 100;

    public static final int KEY_ENABLE_GPS_MOVE_MAX = 0;

    public static final String KEY_ENABLE_GPS_MOVE = "key_enable_gps_move";

    public static final String KEY_SMALI_PATCHER_10 = "key_smali_patcher_android_q";

    public static final String PREF_EXPORT_KEY = "key_export";

    public static final String PREF_IMPORT_KEY = "key_import";

    /**
     * Stored as a float, not as a string like the joystick coordinates.
     */
    public static final String KEY_ROTATION_ANGLE_JOYSTICK = "key_rotation_angle_joystick";

    public static final float KEY_ROTATION_ANGLE_JOYSTICK_DEFAULT = 0f;

    public static final String PREF_JOYSTICK_IS_INVERTED = "key_joystick_inverted";

    public static final boolean PREF_JOYSTICK_IS_INVERTED_DEFAULT = false;

    public static final String KEY_HIDE_CUSTOM_MARKER_BUTTON = "key_hide_custom_marker_button";

    /**
     * Sort orders are stored as ints, and each getter returns 0 if nothing has been saved.
     */
    public static final String PREF_FAVE_SORT = "pref_faves_sort";

    public static final int PREF_FAVE_SORT_DEFAULT = 0;

    public static final String PREF_HISTORY_SORT = "pref_history_sort";

    public static final int PREF_HISTORY_SORT_DEFAULT = 0;

    public static final String PREF_ROUTES_SORT = "pref_routes_sort";

    public static final int PREF_ROUTES_SORT_DEFAULT = 0;

    public static final String KEY_NO_ROOT_M = "key_no_root_m";

    public static final String KEY_NO_ROOT_OLD_M = "key_no_root_old_m";

    public static final String KEY_CATCH_A_REX = "key_catch_a_rex";

    public static final String PREF_JOYSTICK_SIZE = "key_joystick_size";

    public static final String PREF_JOYSTICK_SIZE_DEFAULT = "1";

    public static final String KEY_START_ON_BOOT = "key_start_on_boot";

    public static final String KEY_HIDE_COOLDOWN_LAYOUT = "key_hide_cooldown_layout";

    public static final String PREF_BATTERY_OPTIMIZATION_SETTINGS = "key_battery_optimization_settings";

    /**
     * Converts the stored distance by dividing it by 75000; for example "75" gives 0.001. An empty
     * string gives 0, and the key's default "0" also gives 0. The initial 15 is returned only if
     * reading or parsing throws, for example for "abc".
     */
    public static double getDistanceMove(Context context) {
        double distanceToMove = 15;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String value = prefs.getString(Preferences.KEY_DISTANCE_MOVE,
                    Preferences.KEY_DISTANCE_MOVE_DEFAULT);
            distanceToMove = value.equals("") ? 0 :
                    (Double.valueOf(value)) / 75000;
        } catch (Exception e) {

        }
        return distanceToMove;
    }

    public static void putZoomLevel(Context context, float zoom) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Any zoom of 11 or less is replaced by 16.0, so 10 is saved as 16 while 12.5 is saved
        // unchanged.
        if (zoom > 11) {
            edit.putFloat(OLD_ZOOM_LEVEL, zoom);
        } else {
            edit.putFloat(OLD_ZOOM_LEVEL, ZOOM_LEVEL_DEFAULT);
        }
        edit.commit();
    }

    public static float getZoomLevel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat(OLD_ZOOM_LEVEL, ZOOM_LEVEL_DEFAULT);
    }

    public static boolean isMetricUnit(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_UNITS, true);
    }

    /**
     * Starts from 5.0, maps an empty string to 0, and otherwise parses through
     * AppUtils.parseFloatSafe. If that throws, it tries the same stored text as an integer, and
     * keeps 5.0 if that also fails.
     */
    public static float getSpeed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float value = Float.parseFloat(KEY_GPS_SPEED_DEFAULT);
        try {
            String speed = prefs.getString(KEY_GPS_SPEED, KEY_GPS_SPEED_DEFAULT);
            value = speed.equals("") ? 0 : AppUtils.parseFloatSafe(speed, context);
        } catch (Exception e) {
            try {
                value = Integer.parseInt(prefs.getString(KEY_GPS_SPEED, KEY_GPS_SPEED_DEFAULT_INT));
            } catch (Exception ee) {

            }
        }
        return value;
    }

    public static String getSpeedString(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_GPS_SPEED, KEY_GPS_SPEED_DEFAULT);
    }

    public static boolean getIsCatchARex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_CATCH_A_REX, false);
    }

    /**
     * True when either the new or the old no-root flag is set.
     */
    public static boolean isNoRootMode(Context context) {
        return isNewNoRootMode(context) || isOldNoRootMode(context);
    }

    public static boolean isNewNoRootMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_NO_ROOT_M, false);
    }

    public static boolean isOldNoRootMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_NO_ROOT_OLD_M, false);
    }

    public static boolean isAltitudeAutomatic(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_GPS_ALTITUDE_AUTOMATIC, false);
    }

    public static boolean isRepeatRoute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_REPEAT_POSITION_AT_THE_END, false);
    }

    public static boolean isHoldPositionRoute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_HOLD_POSITION_AT_THE_END, false);
    }

    /**
     * Returns 65 when the stored text is not a valid integer.
     */
    public static int getGPSAltitude(Context context) {
        int value = 65;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            value = Integer.parseInt(prefs.getString(KEY_GPS_ALTITUDE, KEY_GPS_ALTITUDE_DEFAULT));
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Returns the fixed string "walking" without reading KEY_GPS_ROUTE_MODE.
     */
    public static String getRouteMode(Context context) {
        return "walking";
    }

    /**
     * Compares routeMode with the first four entries of R.array.route_mode_values and returns the
     * index of the match; null, empty or unmatched values give 0. For example, a value equal to
     * entry 2 returns 2. The array needs at least four entries, or a value that matches none of
     * the earlier entries fails with an index error.
     */
    public static int getRouteModeValueIndex(Context context, String routeMode) {
        int index = 0;
        String[] routemodeValues = context.getResources().getStringArray(R.array.route_mode_values);

        if (routeMode == null || "".equals(routeMode) || routeMode.equals(routemodeValues[0]))
            index = 0;
        else if (routeMode.equals(routemodeValues[1]))
            index = 1;
        else if (routeMode.equals(routemodeValues[2]))
            index = 2;
        else if (routeMode.equals(routemodeValues[3]))
            index = 3;

        return index;
    }

    /**
     * Returns AIRPLANE whatever context and mode are passed in.
     */
    public static RouteFetchTask.TravelMode getRoutingTravelMode(Context context, String mode) {

        return RouteFetchTask.TravelMode.AIRPLANE;
    }

    public static boolean isExpertMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_EXPERT, false);
    }

    public static boolean isStartMapLastPositionEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_OPEN_LAST_POSITION, false);
    }

    public static boolean isAppCloseEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_APP_CLOSE, false);
    }

    public static boolean isWaitDialogNoRootMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_WAIT_NO_ROOT, false);
    }

    public static int getUpdateInterval(Context context) {
        int value = 500;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            value = Integer.parseInt(prefs.getString(KEY_UPDATE_INTERVAL, KEY_UPDATE_INTERVAL_DEFAULT));
        } catch (Exception e) {

        }
        return value;
    }

    public static boolean isJoystickEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_ENABLE_JOYSTICK, false);
    }

    /**
     * Turns the stored bits back into doubles; a missing key gives the bits of 0.0. Returns null
     * unless both coordinates are non-zero, so a saved point whose latitude or longitude is
     * exactly 0 reads back as null.
     */
    public static LatLng getLastLatLng(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        double lat = Double.longBitsToDouble(prefs.getLong(KEY_LAST_USED_LAT, Double.doubleToLongBits(0)));
        double lng = Double.longBitsToDouble(prefs.getLong(KEY_LAST_USED_LNG, Double.doubleToLongBits(0)));
        if (lat != 0 && lng != 0) {
            return new LatLng(lat, lng);
        }
        return null;
    }

    /**
     * -1 means saveLastLatLng has never run.
     */
    public static long getLastLatlngTimestamp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(KEY_LAST_USED_TIMESTAMP, -1);
    }

    /**
     * Writes both coordinates and the timestamp in a single commit, so getLastLatLng and
     * getLastLatlngTimestamp always see values from the same save.
     */
    public static void saveLastLatLng(Context context, double lat, double lng) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_USED_LAT, Double.doubleToRawLongBits(lat));
        editor.putLong(KEY_LAST_USED_LNG, Double.doubleToRawLongBits(lng));
        editor.putLong(KEY_LAST_USED_TIMESTAMP, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Multiplies the stored seconds by 1000, so "3" gives 3000 and the default "1" gives 1000. If
     * parsing throws, the unmultiplied minimum of 1 is returned.
     */
    public static long getTimeframeMove(Context context) {
        int value = KEY_TIMEFRAME_MOVE_MIN;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            value = Integer.parseInt(prefs.getString(KEY_TIMEFRAME_MOVE, KEY_TIMEFRAME_MOVE_DEFAULT));
            value = value * 1000;
        } catch (Exception e) {

        }
        return value;
    }

    public static boolean isMoveEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_ENABLE_GPS_MOVE, false);
    }

    public static boolean isStartOnBoot(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_START_ON_BOOT, false);
    }

    public static boolean isAndroidQEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_PATCHER_10, false);
    }

    public static boolean isSmaliAndroidQ(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_SMALI_PATCHER_10, false);
    }

    /**
     * Reads the accuracy constants declared below; their position in the file does not matter
     * because they are compile-time constants. Returns 1 if parsing fails.
     */
    public static int getGPSAccuracy(Context context) {
        int value = KEY_GPS_ACCURACY_MIN;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            value = Integer.parseInt(prefs.getString(KEY_GPS_ACCURACY, KEY_GPS_ACCURACY_DEFAULT));
        } catch (Exception e) {

        }
        return value;
    }

    public static final int KEY_GPS_ACCURACY_MIN = 1;

    public static final int KEY_GPS_ACCURACY_MAX = 5;

    public static final String KEY_GPS_ACCURACY = "key_gps_accuracy";

    public static final String KEY_GPS_ACCURACY_DEFAULT = "1";

    /**
     * Saved as a string so that getJoystickX can parse it the same way as the other numeric
     * settings.
     */
    public static void saveJoystickXCoord(Context context, float coord) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_JOYSTICK_X_COORD, Float.toString(coord));
        editor.commit();
    }

    public static void saveJoystickYCoord(Context context, float coord) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_JOYSTICK_Y_COORD, Float.toString(coord));
        editor.commit();
    }

    /**
     * An empty or missing value gives 0. If parseFloatSafe throws, the text is retried as an
     * integer, and the value stays 0 if that fails too.
     */
    public static float getJoystickX(Context context) {
        float value = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String coordValue = prefs.getString(PREF_JOYSTICK_X_COORD, "");
            value = coordValue.equals("") ? 0 : AppUtils.parseFloatSafe(coordValue, context);
        } catch (Exception e) {
            try {
                value = Integer.parseInt(prefs.getString(PREF_JOYSTICK_X_COORD, "0"));
            } catch (Exception ee) {

            }
        }
        return value;
    }

    public static float getJoystickY(Context context) {
        float value = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String coordValue = prefs.getString(PREF_JOYSTICK_Y_COORD, "");
            value = coordValue.equals("") ? 0 : AppUtils.parseFloatSafe(coordValue, context);
        } catch (Exception e) {
            try {
                value = Integer.parseInt(prefs.getString(PREF_JOYSTICK_Y_COORD, "0"));
            } catch (Exception ee) {

            }
        }
        return value;
    }


    /**
     * Parses with Float.parseFloat directly, so a missing key gives 100 while text that cannot be
     * parsed gives 1.
     */
    public static float getJoystickTransparency(Context context) {
        float joystickTransparency = 1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            joystickTransparency = Float.parseFloat(prefs.getString(PREF_JOYSTICK_TRANSPARENCY, PREF_JOYSTICK_TRANSPARENCY_DEFAULT));
        } catch (Exception e) {

        }
        return joystickTransparency;
    }

    public static void saveJoystickSpeedMulti(Context context, float speedMulti) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_JOYSTICK_SPEED_MULTIPLYER, Float.toString(speedMulti));
        editor.commit();
    }

    /**
     * An empty string gives 0.1, and a parse failure gives the 0.5 default.
     */
    public static float getJoystickSpeedMulti(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float value = PREF_JOYSTICK_SPEED_MULTIPLYER_DEFAULT;
        try {
            String speed = prefs.getString(PREF_JOYSTICK_SPEED_MULTIPLYER, "0.5f");
            value = speed.equals("") ? 0.1f : AppUtils.parseFloatSafe(speed, context);
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Scales the overlay's base speed by the stored multiplier.
     */
    public static float getJoystickSpeedFromMultiMps(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float speedMulti = PREF_JOYSTICK_SPEED_MULTIPLYER_DEFAULT;
        // km/h to m/s
        float speed = OverlayViewService.baseSpeed * 0.277778f;
        // The multiplication comes after the parse, so if parsing throws, the unscaled m/s speed
        // is returned. For example, a base of 10 km/h gives about 2.78 m/s, and 1.39 m/s with a
        // multiplier of 0.5. An empty string uses a multiplier of 0.1.
        try {
            String speedStr = prefs.getString(PREF_JOYSTICK_SPEED_MULTIPLYER, "0.5f");
            speedMulti = speedStr.equals("") ? 0.1f : AppUtils.parseFloatSafe(speedStr, context);
            speed = speed * speedMulti;
        } catch (Exception e) {

        }
        return speed;
    }

    public static boolean getIsJoystickInverted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_JOYSTICK_IS_INVERTED, PREF_JOYSTICK_IS_INVERTED_DEFAULT);
    }

    /**
     * Uses getFloat to match saveJoystickRotationAngle, which stores a float.
     */
    public static float getJoystickRotationAngle(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat(KEY_ROTATION_ANGLE_JOYSTICK, KEY_ROTATION_ANGLE_JOYSTICK_DEFAULT);
    }

    public static void saveJoystickRotationAngle(Context context, float rotationAngle) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(KEY_ROTATION_ANGLE_JOYSTICK, rotationAngle);
        editor.commit();
    }

    public static void saveIsJoystickInverted(Context context, boolean isJoystickInverted) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_JOYSTICK_IS_INVERTED, isJoystickInverted);
        editor.commit();
    }

    /**
     * Returns 1 if the stored size is not a valid integer.
     */
    public static int getJoystickSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value = 1;
        try {
            value = Integer.parseInt(prefs.getString(PREF_JOYSTICK_SIZE, PREF_JOYSTICK_SIZE_DEFAULT));
        } catch (Exception e) {

        }
        return value;
    }

    public static boolean getIsCustomMarkerButtonDisabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Preferences.KEY_HIDE_CUSTOM_MARKER_BUTTON, false);
    }

    public static void saveFavesSort(Context context, int sortType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_FAVE_SORT, sortType);
        editor.commit();
    }

    public static void saveHistorySort(Context context, int sortType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_HISTORY_SORT, sortType);
        editor.commit();
    }

    public static int getFavesSort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_FAVE_SORT, PREF_FAVE_SORT_DEFAULT);
    }

    public static int getHistorySort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_HISTORY_SORT, PREF_HISTORY_SORT_DEFAULT);
    }

    public static void saveRouteSort(Context context, int sortType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_ROUTES_SORT, sortType);
        editor.commit();
    }

    public static int getRouteSort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_ROUTES_SORT, PREF_ROUTES_SORT_DEFAULT);
    }

    /**
     * Stores the speed as a string for getSetupGPSSpeed to parse.
     */
    public static void saveSetupGPSSpeed(Context context, float speed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Preferences.SETUP_KEY_GPS_ROUTE_SPEED, Float.toString(speed));
        editor.commit();
    }

    public static void saveSetupRepeatRoute(Context context, boolean repeatRoute) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Preferences.SETUP_KEY_REPEAT_POSITION_AT_THE_END, repeatRoute);
        editor.commit();
    }

    public static void saveSetupHoldRoute(Context context, boolean holdRoute) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Preferences.SETUP_KEY_HOLD_POSITION_AT_THE_END, holdRoute);
        editor.commit();
    }

    /**
     * Uses the same parsing and fallbacks as getSpeed, but reads the SETUP_ speed key.
     */
    public static float getSetupGPSSpeed(Context context) {
        float tempSpeed = Float.parseFloat(KEY_GPS_SPEED_DEFAULT);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String setupSpeed = KEY_GPS_SPEED_DEFAULT;
        try {
            setupSpeed = prefs.getString(SETUP_KEY_GPS_ROUTE_SPEED, KEY_GPS_SPEED_DEFAULT);
            tempSpeed = setupSpeed.equals("") ? 0 : AppUtils.parseFloatSafe(setupSpeed, context);
        } catch (Exception e) {
            try {
                tempSpeed = Integer.parseInt(prefs.getString(SETUP_KEY_GPS_ROUTE_SPEED, KEY_GPS_SPEED_DEFAULT_INT));
            } catch (Exception ee) {

            }
        }
        return tempSpeed;
    }

    public static String getSetupRouteMode(Context context) {
        //hard code airplane
        return "airplane";
    }


    public static boolean getSetupRepeatRoute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Preferences.SETUP_KEY_REPEAT_POSITION_AT_THE_END, false);
    }

    public static boolean getSetupHoldRoute(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Preferences.SETUP_KEY_HOLD_POSITION_AT_THE_END, false);
    }

    public static boolean getIsCooldownLayoutHidden(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Preferences.KEY_HIDE_COOLDOWN_LAYOUT, false);
    }

    public static void saveWaitDialogNoRootMode(Context context, boolean val) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_WAIT_NO_ROOT, val);
        editor.commit();
    }

    /**
     * Returns false and shows both a Toast and a Snackbar when the value is rejected; otherwise
     * returns true. Only String values are checked, so null or other types pass. Any exception,
     * such as a key with no matching _MIN or _MAX constant, is caught and also gives true.
     */
    public static boolean checkSettingMinMax(Context context, String key, Object value, final View coordinatorLayout) {

        try {
            if (value != null) {
                if (value.getClass().equals(String.class)) {
                    // check for invalid operations. Example 0,54
                    if (((String) value).contains(",")) {
                        String toastText = context.getString(R.string.error_illegal_value) + " ',' Please use '.'";
                        Toast.makeText(context, toastText,
                                Toast.LENGTH_SHORT).show();
                        AppUtils.showSnackbar(coordinatorLayout, toastText, Snackbar.LENGTH_LONG);
                        return false;
                    }
                    if (((String) value).contains("+")) {
                        String toastText = context.getString(R.string.error_illegal_value) + " '+' Please use '.'";
                        Toast.makeText(context, toastText,
                                Toast.LENGTH_SHORT).show();
                        AppUtils.showSnackbar(coordinatorLayout, toastText, Snackbar.LENGTH_LONG);
                        return false;
                    }
                    if (((String) value).contains("-")) {
                        String toastText = context.getString(R.string.error_illegal_value) + " '-' Please use '.'";
                        Toast.makeText(context, toastText,
                                Toast.LENGTH_SHORT).show();
                        AppUtils.showSnackbar(coordinatorLayout, toastText, Snackbar.LENGTH_LONG);
                        return false;
                    }


                    // check boundaries
                    Field max = Preferences.class.getField(key.toUpperCase(Locale.ROOT) + "_MAX");
                    // Upper-casing with Locale.ROOT keeps the constant names stable in every
                    // device locale. For example, "key_gps_speed" becomes KEY_GPS_SPEED_MAX and
                    // KEY_GPS_SPEED_MIN. getField only finds public fields.
                    Field min = Preferences.class.getField(key.toUpperCase(Locale.ROOT) + "_MIN");

                    // The type of the MAX constant selects the branch: float limits are parsed as
                    // floats, and all other limits as ints.
                    if (max.getType().equals(float.class)) {

                        // For static fields the object passed to getFloat is ignored.
                        float maxF = max.getFloat(Preferences.class);
                        float minF = min.getFloat(Preferences.class);

                        // If both parses fail, -1 remains; that is below a minimum of 0, so for
                        // key_gps_speed text that is not a number is rejected. "200" is also
                        // rejected because it exceeds 150.
                        float enteredValue = -1;

                        try {
                            enteredValue = AppUtils.parseFloatSafe(value.toString(), context);
                        } catch (Exception e) {
                            try {
                                enteredValue = Integer.parseInt(value.toString());
                            } catch (Exception ee) {

                            }
                        }

                        if (enteredValue < minF || enteredValue > maxF) {
                            Toast.makeText(context, context.getString(R.string.error_value_between) + minF + " " + maxF,
                                    Toast.LENGTH_SHORT).show();
                            AppUtils.showSnackbar(coordinatorLayout, context.getString(R.string.error_value_between) + " " + minF + " - " + maxF, Snackbar.LENGTH_LONG);
                            return false;
                        }
                    } else {
                        // Integer bounds are read from the int constants.
                        int maxI = max.getInt(Preferences.class);
                        int minI = min.getInt(Preferences.class);

                        // Text that is not a plain integer, such as "5.5", stays below the minimum
                        // and is rejected.
                        int enteredValueint = Integer.MIN_VALUE;
                        try {
                            enteredValueint = Integer.parseInt(value.toString());
                        } catch (NumberFormatException e) {
                        }

                        // For example, for key_update_interval, "5000" is above 3000 and returns
                        // false, while "250" passes.
                        if (enteredValueint < minI || enteredValueint > maxI) {
                            Toast.makeText(context, "Value must be between " + minI + " - " + maxI,
                                    Toast.LENGTH_SHORT).show();
                            AppUtils.showSnackbar(coordinatorLayout, context.getString(R.string.error_value_between) + " " + minI + " - " + maxI, Snackbar.LENGTH_LONG);
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return true;
    }

}
