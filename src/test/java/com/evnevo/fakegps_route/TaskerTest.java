/*
 * Sends Tasker intents straight to the Tasker intent service. It checks the ConfigurationOperation
 * intent the service starts, the saved position, and the error toasts. Each test sets the
 * mock-location app-op first, because with it denied no service starts.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.evnevo.fakegps_route.data.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the mock-location app-op for this app's uid and package name.
     */
    private void setMockLocationMode(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OP_MOCK_LOCATION, Process.myUid(), app.getPackageName(), mode);
    }

    private void send(Intent intent) {
        // The service is only created, so onHandleIntent is called by hand. Idling the main looper
        // afterwards shows any toast it posted.
        Tasker tasker = Robolectric.buildIntentService(Tasker.class, intent).create().get();
        tasker.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void engageStartsMockingThereAndSavesThePosition() {
        setMockLocationMode(AppOpsManager.MODE_ALLOWED);
        // 48.85f widened straight to double is about 48.8499985, outside 1e-9. So the assertion
        // below expects the saved latitude to come out as the decimal 48.85.
        send(new Intent("com.evnevo.fakegps_route.ENGAGE").putExtra("lat", 48.85f).putExtra("lng", 2.35f));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConfigurationOperation.class.getName(), started.getComponent().getClassName());
        assertEquals("48.85:2.35", started.getStringArrayListExtra(ConfigurationOperation.locationsExtra).get(0));
        assertEquals(48.85, Preferences.getLastLatLng(app).latitude, 1e-9);
    }

    @Test
    public void engageRoutePlaysTheSavedRouteAndAnUnknownTitleIsAnError() throws Exception {
        setMockLocationMode(AppOpsManager.MODE_ALLOWED);
        RouteDatabase database = new RouteDatabase(app).open();
        // The 7.5 passed here comes back as the speed extra, and the two JSON waypoints become two
        // locations.
        long id = database.insertRoute("walk", 1, 65, 7.5f, 100, 10, 1, 0, "walking", 0);
        database.insertRealWaypoint(id, "[{\"lat\":1.5,\"lng\":2.5},{\"lat\":1.6,\"lng\":2.6}]");
        send(new Intent("com.evnevo.fakegps_route.ENGAGE_ROUTE").putExtra("route", "walk"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(7.5f, started.getFloatExtra(ConfigurationOperation.speedExtra, 0), 0);
        assertTrue(started.getBooleanExtra(ConfigurationOperation.holdRouteExtra, false));
        assertEquals(2, started.getStringArrayListExtra(ConfigurationOperation.locationsExtra).size());

        // A title with no saved route starts nothing and shows the illegal-value toast.
        send(new Intent("com.evnevo.fakegps_route.ENGAGE_ROUTE").putExtra("route", "nowhere"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(com.HM.fakegps.R.string.error_illegal_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withMockLocationsNotAllowedTheToastSaysSo() {
        setMockLocationMode(AppOpsManager.MODE_ERRORED);
        send(new Intent("com.evnevo.fakegps_route.ENGAGE").putExtra("lat", 1.5d).putExtra("lng", 2.5d));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(com.HM.fakegps.R.string.error_mock_locations_disabled), ShadowToast.getTextOfLatestToast());
    }
}
