/*
 * Drives MapsActivity under Robolectric against a loopback PlacesServer. It checks that searches
 * fill chosenPoint and the address line, and that start and stop send the expected intents to
 * ConfigurationOperation. It also checks that picks from the favourites and routes screens come
 * back as a point or as a Tasker route. setUp gives each test a fresh server and activity, and
 * tearDown stops the server so its port is freed.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.HM.fakegps.R;
import com.evnevo.fakegps_route.data.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.PlacesServer;

/** What the start screen does, tried behind the licence check, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlacesServer server;
    private MapsActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl() reads the bound one. It is stored
        // in GeocoderHelper before the activity is built, so the activity's lookups reach this
        // server.
        server = new PlacesServer(0, PlacesServer.DEFAULT_PLACES);
        GeocoderHelper.baseUrl = server.baseUrl();
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the address line after a search. The answer is waited for by polling up to 100
     * rounds of 30 ms, about 3 s, and idling the main looper each round so posted results run.
     * Polling stops once the text differs from before or a toast has appeared, as with the
     * empty-search error.
     */
    private String search(String text) throws InterruptedException {
        String before = activity.addressText.getText().toString();
        activity.searchText.setText(text);
        activity.findViewById(R.id.search_button).performClick();
        for (int i = 0; i < 100 && activity.addressText.getText().toString().equals(before) && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.addressText.getText().toString();
    }

    @Test
    public void theRefusedLicenceShowsTestThisAndCloses() {
        // The stub LicenseChecker posts dontAllow to the main looper, which setup() runs. So by
        // now the activity has marked the copy pirated, started TestThis and begun finishing.
        assertTrue(FakeGpsConstants.pirated);
        assertTrue(activity.isFinishing());
        assertEquals(TestThis.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchTakesCoordinatesOrGeocodesAndSaysWhenEmpty() throws Exception {
        // Plain text goes through /search, whose hit fills chosenPoint. Text of the form "lat,
        // lng" is taken as coordinates, so the longitude is exactly 2.29 and only the address
        // comes from the nearest place.
        assertTrue(search("Brandenburg Gate").contains("Pariser Platz"));
        assertEquals(52.5162746, activity.chosenPoint.latitude, 1e-9);
        assertTrue(search("48.86, 2.29").contains("Anatole France"));
        assertEquals(2.29, activity.chosenPoint.longitude, 1e-9);
        search("");
        assertEquals(app.getString(R.string.error_empty_search), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startMocksThePointOrTheRouteAndStopStopsIt() throws Exception {
        search("Colosseum");
        activity.startButton.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // Each location travels as a "lat:lng" string, so one point gives a one-entry list.
        assertEquals("41.8902102:12.4922309", started.getStringArrayListExtra(ConfigurationOperation.locationsExtra).get(0));
        assertEquals(View.VISIBLE, activity.stopButton.getVisibility());
        assertEquals(41.8902102, Preferences.getLastLatLng(app).latitude, 1e-9);
        try (android.database.Cursor history = activity.database.queryHistory(RouteDatabase.TYPE_HISTORY, 0)) {
            assertEquals(1, history.getCount());
        }

        activity.stopButton.performClick();
        assertEquals(ConfigurationOperation.stopServiceAction,
                shadowOf(app).getNextStartedService().getStringExtra(ConfigurationOperation.notificationActionKey));
        assertEquals(View.VISIBLE, activity.startButton.getVisibility());

        // Speed and repeat are saved before the click that starts the route. The first add_point
        // adds the Colosseum, which is still chosen, and the second adds Big Ben, giving two
        // entries.
        Preferences.saveSetupGPSSpeed(app, 12f);
        Preferences.saveSetupRepeatRoute(app, true);
        activity.findViewById(R.id.add_point_button).performClick();
        search("Big Ben");
        activity.findViewById(R.id.add_point_button).performClick();
        activity.startButton.performClick();
        started = shadowOf(app).getNextStartedService();
        ArrayList<String> route = started.getStringArrayListExtra(ConfigurationOperation.locationsExtra);
        assertEquals(2, route.size());
        assertEquals(12f, started.getFloatExtra(ConfigurationOperation.speedExtra, 0), 0);
        assertTrue(started.getBooleanExtra(ConfigurationOperation.repeatRouteExtra, false));
    }

    @Test
    public void menuPicksComeBackAsThePointOrThePlayedRoute() throws Exception {
        // The returned row id is what the list screen would hand back as ROW_ID.
        long home = activity.database.insertHistory("Home", 10.5, 20.5, RouteDatabase.TYPE_FAVOURITE);
        shadowOf(activity).clickMenuItem(R.id.action_faves);
        Intent faves = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryFavesActivityList.class.getName(), faves.getComponent().getClassName());
        shadowOf(activity).receiveResult(faves, Activity.RESULT_OK, new Intent().putExtra("ROW_ID", home));
        assertEquals(new com.google.android.gms.maps.model.LatLng(10.5, 20.5), activity.chosenPoint);

        // A picked route is handed to the Tasker service as an ENGAGE_ROUTE intent carrying its
        // title.
        long route = activity.database.insertRoute("evening walk", 1, 65, 5, 100, 10, 0, 0, "walking", 0);
        shadowOf(activity).clickMenuItem(R.id.action_routes);
        Intent routes = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(routes, Activity.RESULT_OK, new Intent().putExtra("ROW_ID", route));
        Intent tasker = shadowOf(app).getNextStartedService();
        assertEquals("com.evnevo.fakegps_route.ENGAGE_ROUTE", tasker.getAction());
        assertEquals("evening walk", tasker.getStringExtra("route"));

        // Adding a favourite saves the chosen point (10.5, 20.5) beside Home, hence two rows.
        shadowOf(activity).clickMenuItem(R.id.action_add_fave);
        try (android.database.Cursor saved = activity.database.queryHistory(RouteDatabase.TYPE_FAVOURITE, 0)) {
            assertEquals(2, saved.getCount());
        }
    }
}
