package com.evnevo.fakegps_route;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.HM.fakegps.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Mocks a given coordinate on both the GPS and network providers, then waits under a countdown for
 * the fused location provider to report a position. The coordinate comes from intent extras keyed
 * by latKey and lngKey; missing extras or the pair 0,0 produce an error toast and a finish.
 * onCreate also binds to ConfigurationOperation so that onDestroy can clear its waitingForUser
 * flag when the route thread plays a route of more than one point. The activity closes when a location for which
 * AppUtils.isNotMockLocation is true arrives, when the timer runs out, or when mock locations are
 * not allowed. The back key is ignored.
 */
public class CalculateDistance extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    protected static String TAG = "CalculateDistance";

    /**
     * Countdown length in milliseconds. DistanceTimer ticks every 1000 ms, so about 25 ticks occur
     * before onFinish.
     */
    private static int timeoutMillis = 25000;

    LocationRequest locationRequest;
    private GoogleApiClient apiClient;

    DistanceTimer timer;
    Context context;

    LocationManager locationManager;

    /**
     * These are public so that callers can build the launching intent with the same extra keys.
     */
    public static String latKey = "locations_lat_";
    public static String lngKey = "locations_lng_";

    double latitude;
    double longitude;

    /**
     * Set to true once bindService has been called. It is cleared after the first unbind attempt,
     * so a second call to unbindConfigurationService does nothing.
     */
    boolean bound = false;

    /**
     * Countdown that limits how long the activity waits. It holds the activity, and both finish()
     * and onDestroy cancel it so that onFinish cannot fire after the activity is gone.
     */
    public static final class DistanceTimer extends CountDownTimer {
        final CalculateDistance activity;

        public DistanceTimer(final CalculateDistance activity,
                             long millisInFuture, long countdownInterval) {

            super(millisInFuture, countdownInterval);

            this.activity = activity;
        }

        @Override
        public void onFinish() {

            // Toast failures are swallowed so that the activity still finishes when time runs out.
            try {
                Toast.makeText(activity.context, R.string.error_countdown_finished, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                //ignore
            }

            activity.finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            activity.onTimerTick();
        }

    }

    @SuppressLint("MissingPermission")
    private void startLocationProvider(String locationProvider) {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Passes the coordinate read from the intent to ConfigurationOperation.mockLocationByMode.
        // The context field must already be set, which onCreate does before calling
        // startLocationTracking.
        ConfigurationOperation.mockLocationByMode(locationProvider, locationManager, latitude, longitude, this.context);
    }

    private final void onTimerTick() {
    }

    /**
     * The countdown starts only after both providers are set up, so the full timeout counts from
     * that point.
     */
    private void startLocationTracking() {
        timer = new DistanceTimer(this, timeoutMillis, 1000);
        startLocationProvider(LocationManager.GPS_PROVIDER);
        startLocationProvider(LocationManager.NETWORK_PROVIDER);

        if (timer != null)
            timer.cancel();

        if (timer != null)
            timer.start();
    }

    private synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }


    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // Updates are requested if either the fine or the coarse permission is held. If neither is
        // held, no updates arrive and only the timer or another finish path ends the activity.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    /**
     * Builds the request that requestLocationUpdates passes to the fused provider. It must exist
     * before onConnected fires, which onCreate ensures by calling this before connect().
     */
    public void configureLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(Integer.parseInt(AppUtils.hexToString("313030")));
        locationRequest.setFastestInterval(Integer.parseInt(AppUtils.hexToString("313030")));
        locationRequest.setPriority(Integer.parseInt(AppUtils.hexToString("313030")));

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates can only be requested on a connected client. This callback is the first point at
        // which that holds.
        if (apiClient != null && apiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onLocationChanged(Location location) {
        // isNotMockLocation is consulted only on API 18 and higher. On older versions, a location
        // change never closes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (AppUtils.isNotMockLocation(location)) {
                this.finish();
            }
        }

        // Every delivered location issues the update request again with the same listener.
        if (apiClient != null && apiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    void bindConfigurationService() {
        Intent intent = new Intent(this,
                ConfigurationOperation.class);

        bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
        bound = true;
    }

    void unbindConfigurationService() {
        if (bound) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                Log.e(TAG, "unbind failed");
            }

            bound = false;
        }

    }

    ConfigurationOperation service;

    /**
     * Fills the service field once the bind completes and clears it on disconnect. It stays null
     * until then, which onDestroy checks before touching the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ConfigurationOperation.LocalBinder b = (ConfigurationOperation.LocalBinder) binder;
            service = b.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    /**
     * On Lollipop and later, finishAndRemoveTask also drops the task from recents. The timer is
     * cancelled after finishing, and exceptions are swallowed because finish can be reached from
     * the timer, the location callback and several branches of onCreate.
     */
    @Override
    public void finish() {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                super.finishAndRemoveTask();
            else
                super.finish();

            if (timer != null)
                timer.cancel();
        } catch (Exception e){
        }
    }

    @Override
    public void onBackPressed() {
        // do not do anything
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_distance);

        setFinishOnTouchOutside(false);

        bindConfigurationService();

        Intent intentData = getIntent();
        if (intentData != null && intentData.hasExtra(CalculateDistance.latKey)
                && intentData.hasExtra(CalculateDistance.lngKey)) {
            //get response data
            latitude = getIntent().getExtras().getDouble(CalculateDistance.latKey, 0);
            longitude = getIntent().getExtras().getDouble(CalculateDistance.lngKey, 0);

            // getDouble defaults to 0, so a 0,0 pair is treated the same as a missing coordinate.
            if (latitude==0 && longitude==0){
                Toast.makeText(this, R.string.error_starting_service, Toast.LENGTH_LONG).show();
                // finish() only schedules the close, so onCreate returns before the setup steps
                // below.
                finish();
                return;
            }

        } else{
            Toast.makeText(this, R.string.error_starting_service, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        context = this;

        configureLocationRequest();
        buildApiClient();

        if (apiClient != null && !apiClient.isConnected())
            apiClient.connect();

        // Mocking starts only when AppUtils allows mock locations. Otherwise the user sees an
        // error and the activity closes.
        if (AppUtils.isMockLocationAllowed(context)) {
            startLocationTracking();
        } else {
            Toast.makeText(this, R.string.error_mock_locations_disabled, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (bound) {
                try {
                    // When the route thread plays a route (more than one point), this clears the
                    // service's waitingForUser flag so it no longer waits on this activity.
                    if (service != null && service.routeThread != null && service.routeThread.waypointTotal > 1) {
                        service.waitingForUser = false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exx " + e.toString());
                }
            }

            // The service is unbound after its flag has been updated, because the service
            // reference is only useful while bound.
            unbindConfigurationService();

            if (timer != null)
                timer.cancel();

            // Fused updates are removed only while the client is still connected. The client is
            // disconnected even while it is still connecting.
            if (apiClient != null) {
                if (apiClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
