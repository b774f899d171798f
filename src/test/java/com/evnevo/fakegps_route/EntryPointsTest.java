/*
 * Robolectric tests for the app's entry points: the boot and stop receivers, the notification
 * actions of ConfigurationOperation, RouteSettings, ActivityWebView, TestThis, CalculateDistance
 * and Preferences.checkSettingMinMax. Each test drives a component directly, through onReceive,
 * onStartCommand, key events, menu clicks or dialog buttons, and then reads what the shadows
 * recorded: started or stopped services and activities, toasts, dialogs and the clipboard.
 * Settings are written to the default shared preferences with commit() before the call that reads
 * them.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.HM.fakegps.R;
import com.evnevo.fakegps_route.data.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootRestartsAtTheLastPositionOnlyWhenAskedAndKnown() {
        // The receiver is handed this intent directly; a restart needs both the start-on-boot flag
        // and a saved last position.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.KEY_START_ON_BOOT, true).commit();
        new BootServiceReceiver().onReceive(app, boot);
        // The flag alone starts nothing while no last position is stored.
        assertNull(shadowOf(app).getNextStartedService());

        Preferences.saveLastLatLng(app, 48.85, 2.35);
        new BootServiceReceiver().onReceive(app, boot);
        // The restart carries the saved position as a "lat:lng" string, here "48.85:2.35", first
        // in the locations list.
        assertEquals("48.85:2.35", shadowOf(app).getNextStartedService()
                .getStringArrayListExtra(ConfigurationOperation.locationsExtra).get(0));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.KEY_START_ON_BOOT, false).commit();
        new BootServiceReceiver().onReceive(app, boot);
        // With the flag off, the saved position no longer triggers a start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopButtonStopsTheService() {
        // Even an empty intent makes the receiver stop the ConfigurationOperation service.
        new StopButtonListener().onReceive(app, new Intent());
        assertEquals(ConfigurationOperation.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationActionsPauseStartCopyRefreshAndStop() throws Exception {
        // The interval is stored as a string, as the settings screen keeps it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Preferences.KEY_UPDATE_INTERVAL, "100").commit();
        // startCommand(0, 1) delivers the start intent with two route points, which creates the
        // route thread read below.
        ServiceController<ConfigurationOperation> controller = Robolectric.buildService(ConfigurationOperation.class,
                ConfigurationOperationTest.start("1.5:2.5", "1.6:2.6")).create().startCommand(0, 1);
        ConfigurationOperation service = controller.get();
        ConfigurationOperation.RouteUpdateThread thread = service.routeThread;
        // One intent is reused; each putExtra replaces the previous action, so every call carries
        // only the latest one.
        Intent action = new Intent(app, ConfigurationOperation.class);

        service.onStartCommand(action.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.pauseAction), 0, 2);
        // Pausing sets both the service's static flag and the thread's own flag; starting clears
        // both.
        assertTrue(ConfigurationOperation.paused && thread.paused);
        service.onStartCommand(action.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.startAction), 0, 3);
        assertFalse(ConfigurationOperation.paused || thread.paused);

        service.onStartCommand(action.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.copyAction), 0, 4);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the thread's current position on the clipboard as "lat,lng".
        assertEquals(thread.currentLat + "," + thread.currentLng, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        service.onStartCommand(action.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.refreshAction), 0, 5);
        Intent refresh = shadowOf(app).getNextStartedActivity();
        assertEquals(CalculateDistance.class.getName(), refresh.getComponent().getClassName());
        // Refresh opens CalculateDistance with latitude 1.5, the first route point, within a
        // tolerance of 0.01.
        assertEquals(1.5, refresh.getDoubleExtra(CalculateDistance.latKey, 0), 0.01);

        service.onStartCommand(action.putExtra(ConfigurationOperation.notificationActionKey, ConfigurationOperation.stopServiceAction), 0, 6);
        // The stop action must end the thread; join waits at most 5 seconds before the liveness
        // check.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying afterwards runs onDestroy on the already stopped service.
        controller.destroy();
    }

    @Test
    public void routeSettingsKeepHoldAndRepeatExclusive() {
        // The new-route extra opens the settings for a route not yet saved.
        RouteSettings activity = Robolectric.buildActivity(RouteSettings.class,
                new Intent(app, RouteSettings.class).putExtra(RouteSettings.newRouteExtraKey, true)).setup().get();
        RouteSettings.RouteSettingsFragment fragment =
                (RouteSettings.RouteSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        SwitchPreference hold = fragment.holdPositionSwitch;
        SwitchPreference repeat = fragment.repeatSwitch;
        repeat.setChecked(true);
        // Accepting hold turns repeat off, so the two switches are never both on.
        assertTrue(hold.getOnPreferenceChangeListener().onPreferenceChange(hold, true));
        assertFalse(repeat.isChecked());
    }

    @Test
    public void webViewLoadsStepsBackAndOpensTheBrowser() {
        // The URL is passed without a scheme, together with a page title.
        Intent intent = new Intent(app, ActivityWebView.class)
                .putExtra("ActivityWebView:objurlwebview", "example.org/a").putExtra("ActivityWebView:objurltitle", "Help");
        ActivityWebView activity = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("example.org/a", shadowOf(webView).getLastLoadedUrl());
        // While the page history can go back, Back steps back once and leaves the activity open.
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_menu_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/a", browser.getDataString());

        // Without a URL extra the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(ActivityWebView.class).setup().get().isFinishing());
    }

    @Test
    public void testThisOffersTheStoreAndExit() {
        // The dialog is shown as soon as the activity is set up.
        TestThis activity = Robolectric.buildActivity(TestThis.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store's details page for this package and finishes.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(TestThis.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button starts nothing but still finishes the activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRefreshScreenWithoutACoordinateShowsTheErrorAndCloses() {
        // The service is created but never started, so it holds no route position.
        ConfigurationOperation service = Robolectric.buildService(ConfigurationOperation.class).create().get();
        // Makes the activity's bindService deliver this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, ConfigurationOperation.class), service.onBind(null));
        CalculateDistance activity = Robolectric.buildActivity(CalculateDistance.class).setup().get();
        assertTrue(activity.isFinishing());
        // The refresh timer is never set up when no coordinate is available.
        assertNull(activity.timer);
        assertEquals(app.getString(R.string.error_starting_service), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingBoundsAcceptInRangeAndRejectOutOfRangeOrAComma() {
        Robolectric.buildActivity(RouteSettings.class).setup();
        RelativeLayout layout = RouteSettings.settingsMainLayout;
        // 3000 is accepted and 3001 rejected, so the interval's upper bound is inclusive.
        assertTrue(Preferences.checkSettingMinMax(app, "KEY_UPDATE_INTERVAL", "3000", layout));
        assertFalse(Preferences.checkSettingMinMax(app, "KEY_UPDATE_INTERVAL", "3001", layout));
        // The settings screen passes its preference keys, and speed has float bounds.
        assertTrue(Preferences.checkSettingMinMax(app, "key_gps_speed", "149.5", layout));
        assertFalse(Preferences.checkSettingMinMax(app, "key_gps_speed", "500", layout));
        assertFalse(Preferences.checkSettingMinMax(app, "KEY_GPS_SPEED", "0,5", layout));
        // A comma as decimal separator is rejected and the toast quotes the comma.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("','"));
    }
}
