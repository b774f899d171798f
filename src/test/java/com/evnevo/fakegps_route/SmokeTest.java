package com.evnevo.fakegps_route;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertNotNull(activity.findViewById(com.HM.fakegps.R.id.search_text));
        assertTrue(FakeGpsConstants.pirated);
    }
}
