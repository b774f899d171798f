package com.evnevo.fakegps_route;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.evnevo.fakegps_route.data.Preferences;

import java.util.ArrayList;

/**
 * When the device finishes booting, this receiver restarts location mocking at the last saved
 * position. It does so only when start-on-boot is enabled and AppUtils reports mock location as
 * detected. The saved point is packed into a single "latitude:longitude" string, put in a
 * one-element list, and sent with the start action to ConfigurationOperation, which is started as
 * a foreground service.
 */
public class BootServiceReceiver extends BroadcastReceiver {
    private SharedPreferences preferences;
    private boolean startOnBoot;

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        startOnBoot = Preferences.isStartOnBoot(context);

        // Other broadcast actions fall through and do nothing. The preferences above are still
        // read on every broadcast.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            if (startOnBoot && AppUtils.isMockLocationDetected(context)) {
                LatLng lastLocation = Preferences.getLastLatLng(context);

                // If no position was saved, nothing is started.
                if (lastLocation != null) {
                    double latitude = lastLocation.latitude;
                    double longitude = lastLocation.longitude;
                    // For example, 48.85 and 2.35 become "48.85:2.35", the single entry in the
                    // list.
                    String location = Double.toString(latitude) + ":" + Double.toString(longitude);
                    ArrayList<String> locations = new ArrayList<>();
                    locations.add(location);

                    Intent mockLocationService = new Intent(context, ConfigurationOperation.class);
                    mockLocationService.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.startAction);
                    mockLocationService.putStringArrayListExtra(ConfigurationOperation.locationsExtra, locations);

                    AppUtils.startForegroundService(context, mockLocationService);
                }
            }
        }
    }
}
