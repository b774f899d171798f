/*
 * Robolectric tests that drive the ConfigurationOperation service with start intents carrying
 * "lat:lon" strings. Each test polls until the route thread hands positions to both test
 * providers. The tests then check the reported positions, the notification, the service stopping
 * itself, a running thread being replaced, a repeated route restarting after pause and resume,
 * where altitude comes from, and the two no-root mock modes. Each test destroys its controller at
 * the end.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.evnevo.fakegps_route.data.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.PlacesServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationOperationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A short update interval keeps route ticks within the polling windows below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Preferences.KEY_UPDATE_INTERVAL, "100").commit();
    }

    static Intent start(String... points) {
        // The start action goes under notificationActionKey, with each point as a "lat:lon"
        // string.
        return new Intent(RuntimeEnvironment.getApplication(), ConfigurationOperation.class)
                .putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.startAction)
                .putStringArrayListExtra(ConfigurationOperation.locationsExtra, new ArrayList<>(Arrays.asList(points)));
    }

    /** A route of two points north from 10,20, played at 36 with no hold. */
    static Intent route(String end, boolean repeat) {
        // 0.0001 degrees of latitude is about 11 m, so at speed 36 the route ends after a few
        // ticks.
        return start("10.0:20.0", end).putExtra(ConfigurationOperation.speedExtra, 36f)
                .putExtra(ConfigurationOperation.holdRouteExtra, false).putExtra(ConfigurationOperation.repeatRouteExtra, repeat);
    }

    /**
     * Waits for the route thread's tick to hand a position to the test providers (Robolectric's
     * LocationManager keeps no test-provider locations, so the locations handed over are read).
     */
    private static Location waitForLocation(ConfigurationOperation service, ConfigurationOperation.RouteUpdateThread thread,
                                            double lat) throws InterruptedException {
        // Up to 100 tries 50 ms apart, so about 5 s.
        for (int i = 0; i < 100; i++) {
            // Both providers must be added, and both locations must sit within 1e-9 of the target
            // latitude.
            if (service.gpsTestProviderAdded && service.networkTestProviderAdded
                    && Math.abs(thread.gpsLocation.getLatitude() - lat) < 1e-9
                    && Math.abs(thread.networkLocation.getLatitude() - lat) < 1e-9) {
                return thread.gpsLocation;
            }
            Thread.sleep(50);
        }
        fail("no mocked position at " + lat + ": gps " + service.gpsTestProviderAdded + " network " + service.networkTestProviderAdded + " at " + thread.gpsLocation + " alive " + thread.isAlive());
        // fail throws, so this line is never reached.
        return null;
    }

    @Test
    public void onePointIsPutOnBothProvidersWithTheNotification() throws Exception {
        ServiceController<ConfigurationOperation> controller =
                Robolectric.buildService(ConfigurationOperation.class, start("48.85:2.35")).create().startCommand(0, 1);
        ConfigurationOperation service = controller.get();
        assertEquals(2.35, waitForLocation(service, service.routeThread, 48.85).getLongitude(), 1e-9);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At least one notification must be posted while the position is being mocked.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        controller.destroy();
    }

    @Test
    public void aRouteIsFollowedToItsEndAndThenStops() throws Exception {
        ServiceController<ConfigurationOperation> controller = Robolectric.buildService(ConfigurationOperation.class,
                route("10.0001:20.0", false)).create().startCommand(0, 1);
        ConfigurationOperation service = controller.get();
        ConfigurationOperation.RouteUpdateThread thread = service.routeThread;
        assertEquals(20.0, waitForLocation(service, thread, 10.0001).getLongitude(), 1e-9);
        // Without repeat, the thread should end by itself once it reaches the last point.
        thread.join(5000);
        assertFalse(thread.isAlive());
        // The end point is saved as the last position in the preferences.
        assertEquals(10.0001, Preferences.getLastLatLng(app).latitude, 1e-9);
        // The service stops itself once the route is over.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void automaticAltitudeComesFromTheElevationServiceElseTheSetValue() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.KEY_GPS_ALTITUDE_AUTOMATIC, true).commit();
        PlacesServer server = new PlacesServer(0, PlacesServer.DEFAULT_PLACES);
        // Points the elevation lookup at the local stub, whose place data gives 3776 at these
        // coordinates.
        AppUtils.elevationBaseUrl = server.baseUrl();
        ServiceController<ConfigurationOperation> controller =
                Robolectric.buildService(ConfigurationOperation.class, start("35.36:138.72")).create().startCommand(0, 1);
        assertEquals(3776, waitForLocation(controller.get(), controller.get().routeThread, 35.36).getAltitude(), 0);
        controller.destroy();

        // With the stub stopped, the elevation request fails and the altitude falls back to the
        // set value, which is accepted anywhere from 60 to 70.
        server.stop();
        controller = Robolectric.buildService(ConfigurationOperation.class, start("35.37:138.72")).create().startCommand(0, 1);
        double altitude = waitForLocation(controller.get(), controller.get().routeThread, 35.37).getAltitude();
        assertTrue("altitude " + altitude, altitude >= 60 && altitude <= 70);
        controller.destroy();
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 s, before a final assert on the condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void aSecondStartReplacesTheRunningThreadAndPlaysTheNewPoint() throws Exception {
        ServiceController<ConfigurationOperation> controller =
                Robolectric.buildService(ConfigurationOperation.class, start("48.85:2.35")).create().startCommand(0, 1);
        ConfigurationOperation service = controller.get();
        ConfigurationOperation.RouteUpdateThread first = service.routeThread;
        waitForLocation(service, first, 48.85);

        // A second start with start id 2 must replace the thread, which then holds only the new
        // single point.
        controller.withIntent(start("41.9:12.5")).startCommand(0, 2);
        assertNotSame(first, service.routeThread);
        assertEquals(1, service.routeThread.waypoints.size());
        assertEquals(12.5, waitForLocation(service, service.routeThread, 41.9).getLongitude(), 1e-9);
        // The old thread ends while the new one keeps running, and the service does not stop
        // itself.
        first.join(5000);
        assertFalse(first.isAlive());
        assertTrue(service.routeThread.isAlive());
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void aStartAfterTheNoRootThreadReturnedRunsANewThread() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.KEY_NO_ROOT_M, true).commit();
        ServiceController<ConfigurationOperation> controller =
                Robolectric.buildService(ConfigurationOperation.class, start("48.85:2.35")).create().startCommand(0, 1);
        ConfigurationOperation.RouteUpdateThread first = controller.get().routeThread;
        // In no-root mode the first thread ends within 5 s, and a later start must still create a
        // new thread.
        first.join(5000);
        assertFalse(first.isAlive());

        controller.withIntent(start("41.9:12.5")).startCommand(0, 2);
        assertNotSame(first, controller.get().routeThread);
        controller.destroy();
    }

    @Test
    public void aRepeatedRouteStartsAgainAfterAPauseAndResume() throws Exception {
        ServiceController<ConfigurationOperation> controller = Robolectric.buildService(ConfigurationOperation.class,
                route("10.0002:20.0", true)).create().startCommand(0, 1);
        ConfigurationOperation.RouteUpdateThread thread = controller.get().routeThread;
        // Pause and start here go under actionCommandKey, not the notificationActionKey used by
        // start().
        controller.withIntent(new Intent(app, ConfigurationOperation.class)
                .putExtra(ConfigurationOperation.actionCommandKey, ConfigurationOperation.pauseAction)).startCommand(0, 2);
        controller.withIntent(new Intent(app, ConfigurationOperation.class)
                .putExtra(ConfigurationOperation.actionCommandKey, ConfigurationOperation.startAction)).startCommand(0, 3);
        // Latitude passing 10.00019 means the route is near its end at 10.0002, and falling back
        // below 10.0001 shows it started again from 10.0.
        waitFor("reaches the end", () -> thread.currentLat > 10.00019);
        waitFor("starts again", () -> thread.currentLat < 10.0001);
        controller.destroy();
    }

    @Test
    public void bothNoRootModesMockWithoutCrashingEvenWithNoGpsProvider() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.KEY_NO_ROOT_M, true).commit();
        // mockLocationByMode is called directly in each mode with no assertion, so the test passes
        // when nothing throws.
        ConfigurationOperation.mockLocationByMode(LocationManager.GPS_PROVIDER, locationManager, 48.85, 2.35, app);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.KEY_NO_ROOT_M, false)
                .putBoolean(Preferences.KEY_NO_ROOT_OLD_M, true).commit();
        // Removing the GPS provider checks that the older no-root mode copes when the provider it
        // mocks is missing.
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER);
        ConfigurationOperation.mockLocationByMode(LocationManager.GPS_PROVIDER, locationManager, 48.85, 2.35, app);
    }
}
