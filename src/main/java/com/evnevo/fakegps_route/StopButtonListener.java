/*
 * Stops ConfigurationOperation on every broadcast it receives, without checking the intent's
 * action or extras.
 */
package com.evnevo.fakegps_route;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the ConfigurationOperation service when its broadcast is received.
 */
public class StopButtonListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ConfigurationOperation.class);
        context.stopService(serviceIntent);
    }
}
