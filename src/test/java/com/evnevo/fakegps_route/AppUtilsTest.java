/*
 * Robolectric tests of AppUtils: GPX point parsing, distance and bearing, travel time and its
 * formatting, unit conversion that follows the metric preference, and strict number parsing. The
 * last test stores a JSON route in RouteDatabase and reads it back through Tasker.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * The application context, whose default preferences the unit tests read and change.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<LatLng> parse(String gpx) throws Exception {
        // Feeds the GPX text as UTF-8 bytes to a new pull parser.
        return AppUtils.parseGpxWaypoints(Xml.newPullParser(), new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void gpxPointsOfEveryKindAreReadInOrder() throws Exception {
        // wpt, rtept and trkpt points all count, in document order, and a nested ele child does
        // not disturb the result.
        List<LatLng> points = parse("<gpx><wpt lat=\"1.5\" lon=\"2.5\"/><rte><rtept lat=\"3\" lon=\"4\"/></rte>"
                + "<trk><trkseg><trkpt lat=\"-5\" lon=\"6\"><ele>3</ele></trkpt></trkseg></trk></gpx>");
        assertEquals(Arrays.asList(new LatLng(1.5, 2.5), new LatLng(3, 4), new LatLng(-5, 6)), points);
        // A GPX file with no points gives an empty list, not null.
        assertTrue(parse("<gpx><metadata/></gpx>").isEmpty());
    }

    @Test
    public void routeDistanceAndBearingOnKnownPoints() {
        LatLng a = new LatLng(0, 0);
        LatLng north = new LatLng(1, 0);
        LatLng east = new LatLng(1, 1);
        // One degree of latitude on a 6371 km sphere is about 111,195 m, checked to within 5 m.
        assertEquals(111195, AppUtils.distanceMeters(a, north), 5);
        assertEquals(0, AppUtils.initialBearing(a, north), 0.01);
        assertEquals(90, AppUtils.initialBearing(north, east), 0.5);
        // Going east from (1,0) reads about 90 degrees and going back reads about 270. The 0.5
        // tolerance allows for the great-circle curve at latitude 1.
        assertEquals(270, AppUtils.initialBearing(east, north), 0.5);
        assertEquals(AppUtils.distanceMeters(a, north) + AppUtils.distanceMeters(north, east),
                AppUtils.calculateRouteDistance(Arrays.asList(a, north, east)), 1e-6);
    }

    @Test
    public void travelTimeIsFormattedAndNeedsASpeed() {
        // 10000 m at 10 km/h takes one hour, 3600 s, and 3725 s formats as 1:02:05.
        assertEquals(3600, AppUtils.computeTravelTime(10f, 10000), 1e-9);
        assertEquals("1:02:05", AppUtils.formatDuration(3725d));
        // 2500 m at 5 km/h takes half an hour, so 0:30:00. At zero speed the formatter shows "-",
        // while computeTravelTime throws.
        assertEquals("0:30:00", AppUtils.formatTravelTime(2500, 5f));
        assertEquals("-", AppUtils.formatTravelTime(2500, 0f));
        try {
            AppUtils.computeTravelTime(0f, 100);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void unitsFollowTheMetricSetting() {
        // With the default metric setting, 1500 m becomes 1.5 km and speeds scale by 3.6, from m/s
        // to km/h.
        assertEquals(1.5, AppUtils.convertDistance(context, 1500), 1e-9);
        assertEquals("km/h", AppUtils.getSpeedUnitLabel(context));
        assertEquals(3.6f, AppUtils.getSpeedConversionFactor(context), 1e-6);
        // commit() writes the setting synchronously, so the calls below already see imperial
        // units.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(com.evnevo.fakegps_route.data.Preferences.KEY_UNITS, false).commit();
        assertEquals(1.0, AppUtils.convertDistance(context, 1609.344), 1e-9);
        // 2590 m is 1.6094 miles, which shows as 1.61, and 10 miles turns back into 16.09344 km.
        assertEquals(1.61, AppUtils.distanceInUnits(context, 2590), 1e-9);
        assertEquals("mi", AppUtils.getDistanceUnitLabel(context));
        assertEquals(16.09344f, AppUtils.toMetricDistance(context, 10f), 1e-4);
    }

    @Test
    public void parseFloatSafeTakesDecimalsAndRejectsGarbage() {
        // Spaces around the number are trimmed, but trailing unit text makes the parse throw.
        assertEquals(5.5f, AppUtils.parseFloatSafe(" 5.5 ", context), 0f);
        try {
            AppUtils.parseFloatSafe("5.5km", context);
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void jsonRouteIsReadBackByTasker() throws Exception {
        List<LatLng> route = Arrays.asList(new LatLng(48.85, 2.35), new LatLng(48.86, 2.36));
        RouteDatabase database = new RouteDatabase(context).open();
        long id = database.insertRoute("trip", 1, 65, 5, 1400, 1000, 0, 0, "walking", 0);
        database.insertRealWaypoint(id, AppUtils.toJsonRoute(route));
        Tasker tasker = new Tasker();
        // Sets Tasker's private routeDb by reflection, so that loadWaypoints reads the rows
        // inserted just above.
        java.lang.reflect.Field db = Tasker.class.getDeclaredField("routeDb");
        db.setAccessible(true);
        db.set(tasker, database);
        // The points come through toJsonRoute and Tasker's parsing unchanged and in order.
        assertEquals(route, tasker.loadWaypoints(null, id));
    }
}
