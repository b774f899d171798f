/*
 * Handles background requests that start or stop a mock-location service. One action loads a saved
 * route by its title, another takes a single latitude and longitude, and a third asks the running
 * service to stop. Each request builds a fresh preferences handle, an Intent aimed at
 * ConfigurationOperation and an open RouteDatabase, and stores them in fields that loadWaypoints
 * also reads. Locations reach the service as "lat:lng" strings in a string list extra, so the
 * route path and the single-point path end in the same kind of service start.
 */
package com.evnevo.fakegps_route;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.HM.fakegps.R;
import com.google.android.gms.maps.model.LatLng;
import com.evnevo.fakegps_route.routing.RouteFetchTask;
import com.evnevo.fakegps_route.data.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on one worker thread and handles one request at a time, so
 * these fields are only touched by that thread.
 */
public class Tasker extends IntentService {

  public Tasker() {
    super("Tasker");
  }

  /**
   * All of these are reassigned at the start of every onHandleIntent call, so no value carries
   * over from an earlier request.
   */
  Context context;
  SharedPreferences.Editor editor;
  Intent intent;
  SharedPreferences preferences;
  private RouteDatabase routeDb;
  protected static String TAG = "Tasker";


  /**
   * Load the waypoints of this route
   *
   * @param routeMode The travel mode of the route (not used here)
   * @param routeId   The database id for this route
   */
  protected List<LatLng> loadWaypoints(RouteFetchTask.TravelMode routeMode, long routeId) {
    // Starts empty and is never null, so a missing row or bad JSON gives an empty list, which the
    // caller reports as an error.
    List<LatLng> waypoints = new ArrayList<LatLng>();
    // Only the first row is read. Its Waypoints column holds a JSON array of objects with lat and
    // lng keys.
    Cursor cursor = routeDb.queryRealWaypoints(routeId);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        String waypointsString = cursor.getString(cursor.getColumnIndex("Waypoints"));
        JSONArray waypointArray;
        try {
          waypointArray = new JSONArray(waypointsString);
          if (waypointArray != null) {
            int waypointCount = waypointArray.length();
            if (waypointCount > 0) {
              for (int i = 0; i < waypointCount; i++) {
                // getJSONObject and getDouble throw on an entry that is not an object or has a
                // missing or non-numeric key. Points added before that entry stay in the list, so
                // the result can be a partial route.
                JSONObject waypoint = waypointArray.getJSONObject(i);
                waypoints.add(new LatLng(waypoint.getDouble("lat"), waypoint.getDouble("lng")));
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }
      // don't forget to close the cursor
      cursor.close();
    }
    return waypoints;
  }

  public void showToast(final String toast) {
    // onHandleIntent runs on a worker thread, so the toast is posted to the main looper, where
    // Toast has to run.
    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  protected void onHandleIntent(Intent request) {
    context = getApplicationContext();
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The same Intent is used both to stop a running service and to start the new one, and it
    // collects the extras set below.
    intent = new Intent(context, ConfigurationOperation.class);
    editor = preferences.edit();
    routeDb = new RouteDatabase(context);
    routeDb.open();
    Bundle bundle = request.getExtras();

    // checks if the operation is to engage a route
    if (request.getAction().equals("com.evnevo.fakegps_route.ENGAGE_ROUTE")) {
      // The connection opened above is closed and reopened here; if reopening fails, the request
      // ends with a toast.
      try {
        // open the database
        routeDb.close();
        routeDb = new RouteDatabase(context);
        routeDb.open();
      } catch (Exception ex) {
        showToast("Error occured...");
        return;
      }
      Cursor cursor = null;
      try {
        String routeName = bundle.getString("route");
        cursor = routeDb.queryRouteByTitle(routeName);
        // The title must match a stored row; an unknown title shows the illegal-value message
        // instead.
        if ((cursor != null) && (cursor.moveToFirst())) {

          if (AppUtils.isMockLocationDetected(context)) {
            // A running service is stopped first, so the start call below comes after the old run
            // has been told to stop.
            if (AppUtils.isServiceRunning(ConfigurationOperation.class, context) && (intent != null)) {
              stopService(intent);
            }

            // parse parameter value from database cursor
            float speed = cursor.getFloat(cursor.getColumnIndex("Speed"));
            // Flags are stored as integers; any value above zero counts as true, and 0 or a
            // negative value means false.
            boolean shouldRepeat =
                cursor.getInt(cursor.getColumnIndex("ShouldRepeat")) > 0;
            boolean shouldHold =
                cursor.getInt(cursor.getColumnIndex("ShouldHold")) > 0;
            String routeMode = cursor.getString(cursor.getColumnIndex("RouteMode"));
            long routeId = cursor.getLong(cursor.getColumnIndex("_id"));
            RouteFetchTask.TravelMode routingTravelMode = Preferences.getRoutingTravelMode(context, routeMode);

            intent.putExtra(ConfigurationOperation.speedExtra, speed);
            intent.putExtra(ConfigurationOperation.repeatRouteExtra, shouldRepeat);
            intent.putExtra(ConfigurationOperation.holdRouteExtra, shouldHold);
            // Random speed and random accuracy are always off for routes started through this
            // action.
            intent.putExtra(ConfigurationOperation.randomSpeedExtra, false);
            intent.putExtra(ConfigurationOperation.randomAccuracyExtra, false);

            ArrayList<String> locations = new ArrayList<String>();
            List<LatLng> waypoints = loadWaypoints(routingTravelMode, routeId);
            if (waypoints != null && !waypoints.isEmpty()) {
              for (LatLng waypoint : waypoints) {
                // Each point becomes one "lat:lng" string, for example 48.85 and 2.35 give
                // "48.85:2.35", and the service receives the points in the stored order.
                locations.add(Double.toString(waypoint.latitude) + ":" + Double.toString(waypoint.longitude));
              }
              intent.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.startAction);
              intent.putStringArrayListExtra(ConfigurationOperation.locationsExtra, locations);
              AppUtils.startForegroundService(context, intent);
            } else {
              showToast("Error occured...");
            }
          } else {
            showToast(getString(R.string.error_mock_locations_disabled));
          }
        } else {
          showToast(getString(R.string.error_illegal_value));
        }
      } catch (Exception e) {
        showToast("Error occured...");
      } finally {
        if (cursor != null)
          cursor.close();
      }
    } // check if operation is to engage mock location
    // This is not an else of the route branch, but the action strings differ, so at most one
    // branch matches a request.
    if (request.getAction().equals("com.evnevo.fakegps_route.ENGAGE")) {
      try {
        // get and check if parameter are allright
        Double lat = 0.0;
        Double lng = 0.0;
        try {
          // Bundle.getDouble returns 0.0 instead of throwing when the key is missing or holds
          // another type, so a float extra arrives here as 0.
          lat = bundle.getDouble("lat");
          lng = bundle.getDouble("lng");
        } catch (Exception ex) {
        }
        // Both values being zero means the extras were absent or were floats, so the float getters
        // are tried next. A real position at exactly 0,0 takes this same path and stays 0,0.
        if ((lat == 0) && (lng == 0)) {
          try {
            // Going through Float.toString keeps the short decimal the caller sent. For example,
            // 52.1f widened directly gives 52.099998474121094, while this path gives 52.1.
            lat = Double.parseDouble(Float.toString(bundle.getFloat("lat")));
            lng = Double.parseDouble(Float.toString(bundle.getFloat("lng")));
          } catch (Exception ex) {
            Log.e(TAG, "error can not parse input values");
            throw ex;
          }
        }

        // This save happens before the mock check, so the coordinates are stored even when mock
        // locations are off.
        Preferences.saveLastLatLng(context, lat, lng);

        // engage check and engage mock if possible
        if (AppUtils.isMockLocationDetected(context)) {
          if (AppUtils.isServiceRunning(ConfigurationOperation.class, context) && (intent != null)) {
            stopService(intent);
          }

          String location = Double.toString(lat) + ":" + Double.toString(lng);
          ArrayList<String> locations = new ArrayList<String>();
          locations.add(location);
          intent.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.startAction);
          intent.putStringArrayListExtra(ConfigurationOperation.locationsExtra, locations);
          AppUtils.startForegroundService(context, intent);
        } else {
          showToast(getString(R.string.error_mock_locations_disabled));
        }
      } catch (Exception ex) {
        showToast("Error occured..." + ex.toString());
      }
    } // check if operation is to release mock location
    else if (request.getAction().equals("com.evnevo.fakegps_route.STOP")) {
      // Stopping is requested by sending the stop action through a start call, not through
      // stopService, and only when the service is already running.
      if (AppUtils.isServiceRunning(ConfigurationOperation.class, context)) {
        intent.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.stopServiceAction);
        AppUtils.startForegroundService(context, intent);
      }
    }
    // This runs after every action branch, including unrecognised actions, but it is skipped by
    // the early return when reopening fails.
    routeDb.close();
  }

}
