/*
 * Holds the route playback settings screen. The activity reads the new-route flag from its
 * launching intent, passes it to the fragment, and then attaches the fragment. The fragment loads
 * its preferences from XML and, for a new route, reloads speed, hold-position and repeat from
 * stored values. It keeps hold-position and repeat from both being on and writes each change
 * through one shared editor. setNewRoute has to run before the fragment's onCreate, because that
 * is the only place the flag is read.
 */
package com.evnevo.fakegps_route;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.HM.fakegps.R;
import com.evnevo.fakegps_route.data.Preferences;

public class RouteSettings extends AppCompatActivity {

    protected static String logTag = "RouteSettings";
    Context context;
    /**
     * Intent extra that callers set to true so the fragment reloads its fields from stored values;
     * when it is absent, the flag stays false.
     */
    public static String newRouteExtraKey = "isNewRoute";
    static RelativeLayout settingsMainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routesettings_activity);
        settingsMainLayout = findViewById(R.id.settings_main_layout);
        this.context = this;

        RouteSettingsFragment settingsFragment = new RouteSettingsFragment();

        Intent intent = getIntent();

        if(intent != null)
        {
            // The flag is set only when the extra is present, and it is set before commit because
            // the fragment reads it in its own onCreate.
            if(intent.hasExtra(RouteSettings.newRouteExtraKey))
                settingsFragment.setNewRoute(getIntent().getExtras().getBoolean(RouteSettings.newRouteExtraKey, false));
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, settingsFragment)
                .commit();
    }

    public static class RouteSettingsFragment extends PreferenceFragment {

        protected static String fragmentTag = "RouteSettingsFragment";
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        Context context;
        EditTextPreference speedPreference;
        SwitchPreference holdPositionSwitch;
        SwitchPreference repeatSwitch;
        /**
         * Set by setNewRoute before the fragment is attached and read once in onCreate.
         */
        boolean newRoute = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getActivity();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            editor = preferences.edit();

            addPreferencesFromResource(R.xml.settings_route);

            holdPositionSwitch = (SwitchPreference) findPreference("setup_key_hold_position_at_the_end");
            repeatSwitch = (SwitchPreference) findPreference("setup_key_repeat_position_at_the_end_title");
            speedPreference = (EditTextPreference) findPreference("setup_key_gps_speed");

            Log.e(fragmentTag, newRoute + " ");

            // For a new route, the three fields are overwritten with values from Preferences,
            // replacing what the XML-backed entries currently hold.
            if (newRoute)
                refreshValues();

            // Runs after any refresh so that reloaded values also obey the exclusivity rule.
            enforceExclusiveSwitches();

            holdPositionSwitch.setOnPreferenceChangeListener(this.changeListener);
            repeatSwitch.setOnPreferenceChangeListener(this.changeListener);
            speedPreference.setOnPreferenceChangeListener(this.changeListener);
        }


        /**
         * The change listeners are attached only after this runs, so these writes never pass
         * through handlePreferenceChange.
         */
        private void refreshValues() {
            speedPreference.setText(Preferences.getSpeedString(context));
            holdPositionSwitch.setChecked(Preferences.isHoldPositionRoute(context));
            repeatSwitch.setChecked(Preferences.isRepeatRoute(context));
        }

        private boolean handlePreferenceChange(Preference preference, Object newValue) {

            // Key is upper-cased; the comparisons below ignore case, but the value is stored under
            // this upper-cased form.
            String key = preference.getKey().toUpperCase();

            // Turning one switch on turns the other off, while turning it off leaves the other
            // alone; e.g. with repeat on, enabling hold unchecks repeat and saves hold as true.
            if (key.equalsIgnoreCase("setup_key_hold_position_at_the_end"))
                if (((boolean) newValue) == true)
                    repeatSwitch.setChecked(false);
            if (key.equalsIgnoreCase("setup_key_repeat_position_at_the_end_title"))
                if (((boolean) newValue) == true)
                    holdPositionSwitch.setChecked(false);

            // Switch values arrive as Boolean and the speed field as String; any other type
            // returns false, which rejects the change.
            if (newValue.getClass().equals(Boolean.class))
                editor.putBoolean(key, (boolean) newValue);
            else if (newValue.getClass().equals(String.class))
                editor.putString(key, (String) newValue);
            else
                return false;

            // commit writes synchronously before the change is accepted by returning true.
            editor.commit();
            return true;
        }

        /**
         * When both are checked, hold position wins and repeat is cleared.
         */
        private void enforceExclusiveSwitches() {
            // Hold position and Repeat should not be both on
            if (holdPositionSwitch.isChecked())
                repeatSwitch.setChecked(false);
            else if (repeatSwitch.isChecked())
                holdPositionSwitch.setChecked(false);
        }

        /**
         * One listener is shared by all three preferences and delegates to handlePreferenceChange.
         */
        private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return handlePreferenceChange(preference, newValue);
            }
        };

        public void setNewRoute(boolean value) {
            this.newRoute = value;
        }
    }
}
