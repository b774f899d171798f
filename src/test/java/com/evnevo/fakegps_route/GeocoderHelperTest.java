/*
 * Tests GeocoderHelper and AppUtils.fetchElevation against a local PlacesServer, plus the
 * coordinate check in isCoordinates. Before each test the server is started and both classes'
 * static base URLs point at it; it is stopped after each test.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.PlacesServer;

@RunWith(RobolectricTestRunner.class)
public class GeocoderHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PlacesServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the port choice to the server; the address is read back through baseUrl().
        server = new PlacesServer(0, PlacesServer.DEFAULT_PLACES);
        // Both base URLs are static, so every later GeocoderHelper and elevation call goes to this
        // server.
        GeocoderHelper.baseUrl = server.baseUrl();
        AppUtils.elevationBaseUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchAndReverseThroughTheStandIn() {
        GeocoderHelper geocoder = new GeocoderHelper();
        assertEquals(new LatLng(48.8583701, 2.2944813), geocoder.geocode(context, "Eiffel Tower"));
        // A name the server does not know gives null.
        assertNull(geocoder.geocode(context, "Atlantis"));
        assertTrue(geocoder.getAddress(context, 52.52, 13.38).contains("Pariser Platz"));
        assertEquals(3776, AppUtils.fetchElevation(35.36, 138.72), 0);
    }

    @Test
    public void coordinatesTakeALatitudeFromMinus90To90() {
        assertTrue(GeocoderHelper.isCoordinates("5, 10"));
        assertTrue(GeocoderHelper.isCoordinates("-90.0,180"));
        assertTrue(GeocoderHelper.isCoordinates("48.8583, 2.2945"));
        assertFalse(GeocoderHelper.isCoordinates("123, 10"));
        assertFalse(GeocoderHelper.isCoordinates("90.5, 10"));
        // A missing latitude is rejected; latitudes beyond 90 such as 123 or 90.5 are too.
        assertFalse(GeocoderHelper.isCoordinates(", 10"));
    }

    @Test
    public void serverDownGivesTheDefaults() {
        server.stop();
        // With the server gone, geocode gives null and the elevation NaN instead of throwing.
        assertNull(new GeocoderHelper().geocode(context, "Eiffel Tower"));
        assertTrue(Double.isNaN(AppUtils.fetchElevation(35.36, 138.72)));
    }
}
