/*
 * Hosts the settings screen, backs up and restores the route database, and sends permission and
 * file-picker results back into those flows. Import and export choose a path by API level: a
 * system document picker or Documents export on R and later, where TIRAMISU skips the storage
 * permission request, and a legacy file chooser or external backup below R. Picker results come
 * back through request code 2, and permission results through 200 and 300, which call the same
 * static methods again. The nested fragment sends most preference edits through one change
 * listener, which checks the value, keeps linked options consistent, shows dialogs until their
 * shown-flag is stored, and writes the value under an upper-cased key. The static layout and
 * preference fields are shared between activity and fragment and stay null until each onCreate has
 * run.
 */
package com.evnevo.fakegps_route;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.DocumentsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.HM.fakegps.R;
import com.filechooser.library.dialog.builder.FilePickerBuilder;
import com.evnevo.fakegps_route.data.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * Set in onCreate and read by the fragment for range-check feedback and snackbars, so it is
	 * null until the activity has been created.
	 */
	static RelativeLayout settingsLayout;
	/**
	 * Set to this in onCreate; permission callbacks and picker results pass it on to import,
	 * export and dialogs.
	 */
	Context activityContext;

	/**
	 * Request code 300 matches the import case in onRequestPermissionsResult, which calls this
	 * method again once the permission is granted, so a grant arriving later still reaches the
	 * picker.
	 */
	public static void importSettings(final Context context) {
    	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The picker opens only when the context is an Activity, because its result has to
            // come back through onActivityResult.
            openDocumentPicker(null,context);
        } else if (AppUtils.requestStoragePermission(context, 300)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openDocumentPicker(null,context);
            } else {
                // Legacy
                FilePickerBuilder builder = new FilePickerBuilder();
                // The legacy chooser starts at the external storage root and passes the chosen
                // path with a null Uri; performImport reads that path only below R.
                FilePickerBuilder fileDialog = builder.withContext(context).withStartPath(Environment.getExternalStorageDirectory() + "/").withListener(
                        new FilePickerBuilder.OnFilePickedListener() {
                            @Override
                            public void onFilePicked(String filePath, File file) {
                                performImport(context, filePath,null);
                            }
                        }).build();
                fileDialog.show();
            }
        }
	}

    /**
     * Opens the route database, restores from a Uri on R and later or from a file path below that,
     * and shows one toast for the outcome. A false return and any exception lead to the same error
     * toast. The finally block closes the database even when open or import throws.
     */
    protected static void performImport(Context context, String filePath, Uri currentUriPath) {
        RouteDatabase database = new RouteDatabase(context);
        try {
            database.open();

            boolean success = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and later filePath is ignored and only the Uri is read; below R the Uri is
                // ignored.
                success = DatabaseBackup.importFromUri(database, currentUriPath, context );
            } else {
                // Legacy
                success = DatabaseBackup.importFromPath(database, filePath);
            }

            if (success) {
                Toast.makeText(context, R.string.import_successful, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.error_importing, Toast.LENGTH_LONG).show();
            }

        } catch (IOException e) {
            Toast.makeText(context, R.string.error_importing, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_importing, Toast.LENGTH_LONG).show();
        } finally {
            database.close();
        }
    }

    private static void openDocumentPicker(Uri currentUriPath, Context context) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, currentUriPath);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 2);
        }     // called back in onActivityResult.
    }

    /**
     * Concatenates every line of the document without line separators and closes both streams
     * through try-with-resources. requireNonNull turns a null stream from the resolver into a
     * NullPointerException rather than an empty result.
     */
    private String readUriText(Uri fileUri) throws IOException {
        final StringBuilder stringBuilder = new StringBuilder();
        try (InputStream inputStream = getContentResolver().openInputStream(fileUri)) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * On TIRAMISU and later, exports to Documents without asking for storage permission. On older
     * versions, request code 200 either grants at once or comes back through
     * onRequestPermissionsResult, which calls this method again. R and later also use the
     * Documents export, with a message of its own; below R the legacy external backup runs.
     */
    public static void exportSettings(final Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                DatabaseBackup.exportToDocuments(context);
                Toast.makeText(context, R.string.export_successful_android_Q, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(context, R.string.error_exporting, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(context, R.string.error_exporting, Toast.LENGTH_LONG).show();
            }
		} else if (AppUtils.requestStoragePermission(context, 200)) {
		    // PERMISSION GRANTED
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    DatabaseBackup.exportToDocuments(context);
                    Toast.makeText(context, R.string.export_successful_android_Q, Toast.LENGTH_LONG).show();
                } else {
                    DatabaseBackup.backupToExternal();     // Legacy Export
                    Toast.makeText(context, R.string.export_successful, Toast.LENGTH_LONG).show();
                }
            } catch (IOException e) {
                Toast.makeText(context, R.string.error_exporting, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(context, R.string.error_exporting, Toast.LENGTH_LONG).show();
            }
			
		} 

	}

    /**
     * For a content Uri, reads DISPLAY_NAME from the first row of the resolver query. Any other
     * scheme, or a missing row, falls back to the last path segment. Example: path
     * "/docs/routes.db" gives "routes.db", and a path with no slash is returned whole.
     */
    public String getFileNameFromUri(Uri uri) {
        String fileName = null;
        // Query the content resolver to get the display name
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    fileName = cursor.getString(nameIndex);
                }
            }
        }
        // Fallback to just using the path if we couldn't get a display name
        if (fileName == null) {
            String path = uri.getPath();
            int cut = path.lastIndexOf('/');
            // lastIndexOf returns -1 when there is no slash, so the whole path is kept instead of
            // a substring.
            fileName = cut != -1 ? path.substring(cut + 1) : path;
        }
        return fileName;
    }

    /**
     * Handles only request code 2 from openDocumentPicker. A cancelled picker and an empty result
     * are just logged. A chosen document is read once, its name is logged, and then it goes to
     * performImport.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        //androidQ Open File
        // This callback is triggered when the user selects a file from the file picker.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Selected file is present in the returned Intent.
                if (resultData != null && resultData.getData() != null) {
                    Uri currentUriPath = null;
                    if (resultData != null) {
                        currentUriPath = resultData.getData();
                        try {
                            // A file that cannot be read ends here as the import error.
                            readUriText(currentUriPath);
                            // Opens a read-only descriptor so the display name can be logged with
                            // the stream. The descriptor is closed before the import starts.
                            ParcelFileDescriptor descriptor = activityContext.getContentResolver().openFileDescriptor(currentUriPath, "r");
                            FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
                            Log.e("SettingsActivity", getFileNameFromUri(currentUriPath) + " " + in);
                            descriptor.close();
                            // Passes the Uri path as the file path as well, though on R and later
                            // performImport uses only the Uri argument.
                            performImport(activityContext, currentUriPath.getPath() ,currentUriPath);
                        } catch (IOException e) {
                            Log.e("SettingsActivity", "enter IO Exception");
                            // Reading errors show the same import error toast that performImport
                            // uses for its own failures.
                            Toast.makeText(activityContext, R.string.error_importing, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }

                } else {
                    //User didn't select a file
                    Log.e("SettingsActivity", "File not found");
                }
            } else {
                // User closed the file picker
                Log.e("SettingsActivity", "User cancelled file browsing {}");
            }
        }
    }

    /**
     * The layout must be set before findViewById, and settingsLayout is assigned before the
     * fragment is added so that the fragment's range checks and snackbars have a view to use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        settingsLayout = findViewById(R.id.settings_main_layout);

        activityContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // Safe to dereference only because setSupportActionBar has just installed the toolbar;
            // without a toolbar these calls are skipped.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // PreferenceFragment is a platform fragment, so it goes through getFragmentManager rather
        // than the support manager. replace keeps a single fragment in content_frame.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                // finish closes this activity after the parent has been brought forward.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Codes 200 and 300 match the requests made by exportSettings and importSettings. Only the
     * first result is checked. A cancelled request yields an empty array and is handled as a
     * denial, which names WRITE_EXTERNAL_STORAGE for both cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 200: // export
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted
                    exportSettings(activityContext);

				} else {

                    // Permission denied
                    AppUtils.showPermissionDisabledDialog(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                break;

            case 300: // import
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted
                    importSettings(activityContext);

                } else {

                    // Permission denied
                    AppUtils.showPermissionDisabledDialog(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                break;

        }
    }

    /**
     * Brings the fused-location checkbox in line with the system setting each time the screen
     * returns, for example after a settings screen was opened. The box is inverted: it is checked
     * when fused location is off.
     */
    @Override
    protected void onResume() {
    	super.onResume();

        // The static field is null before the fragment has run onCreate, and in that case the sync
        // is skipped.
        CheckBoxPreference fusedPref = SettingsFragment.fusedLocationPref;

            try {
        if (fusedPref != null && AppUtils.isSystemApp(activityContext)) {

    		// Example: with system fused location enabled, the box is set unchecked; with it
    		// disabled, the box is set checked.
    		if (AppUtils.isFusedLocationEnabled(activityContext)) {
    			SettingsFragment.fusedLocationPref.setChecked(false);
    		} else {
    			SettingsFragment.fusedLocationPref.setChecked(true);
    		}
    	}
            } catch (Exception ignored) {}

    }
	/**
	 * Builds the preference tree from XML, removes entries that do not apply to this device, API
	 * level, root state or patch level, and attaches the shared change listener. It also sets
	 * first-open defaults and shows one-time dialogs.
	 */
	public static class SettingsFragment extends PreferenceFragment {

		PreferenceScreen preferenceScreen;
		PreferenceCategory modesCategory;
		PreferenceCategory howToRootCategory;
		Preference howToRootUrlPref;
		/**
		 * These are static so the activity can reach them in onResume. They point to the
		 * preferences of the most recently created fragment and are null before its onCreate.
		 */
		public static CheckBoxPreference expertModePref;
		public static CheckBoxPreference fusedLocationPref;
        public static CheckBoxPreference patcherAndroidQPref;
        public static CheckBoxPreference smaliPatcherAndroidQPref;
        public static CheckBoxPreference catchARexPref;
		public static CheckBoxPreference noRootModePref;
		public static CheckBoxPreference waitNoRootPref;
		public static CheckBoxPreference noRootOldModePref;

		Context activityContext;

		SharedPreferences prefs;
		/**
		 * A single editor is reused for every write, and each write ends with commit, which saves
		 * synchronously.
		 */
		SharedPreferences.Editor prefsEditor;

		Preference timeframeMovePref;
		Preference distanceMovePref;
		SwitchPreference gpsMovePref;
		Preference gpsSpeedPref;
		Preference updateIntervalPref;
		Preference gpsAltitudePref;
		Preference gpsAccuracyPref;
		SwitchPreference gpsAltitudeAutomaticPref;
		SwitchPreference joystickPref;
		SwitchPreference holdPositionPref;
		SwitchPreference repeatPositionPref;


		Preference developerSettingsPref;
		Preference exportPref;
		Preference importPref;
		Preference batteryOptimizationPref;


		/**
		 * Every listened preference goes through this check first. Returning false rejects the
		 * change, so the preference keeps its previous value.
		 */
		private OnPreferenceChangeListener preferenceChangeListener = new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				/* Only apply changes when the app signature matches the expected one */
				try {
					PackageInfo pi = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), PackageManager.GET_SIGNATURES);
					// Only the first signing certificate is compared, in its character form.
					String signature = pi.signatures[0].toCharsString();
					// A match hands the change to applyPreferenceChange, whose return value
					// decides whether the preference accepts it.
					if (signature.equals(AppUtils.hexToString("33303832303461383330383230333930613030333032303130323032303930303933366561636265303766323031646633303064303630393261383634383836663730643031303130353035303033303831393433313062333030393036303335353034303631333032353535333331313333303131303630333535303430383133306134333631366336393636366637323665363936313331313633303134303630333535303430373133306434643666373536653734363136393665323035363639363537373331313033303065303630333535303430613133303734313665363437323666363936343331313033303065303630333535303430623133303734313665363437323666363936343331313033303065303630333535303430333133303734313665363437323666363936343331323233303230303630393261383634383836663730643031303930313136313336313665363437323666363936343430363136653634373236663639363432653633366636643330316531373064333033383330333233323339333033313333333333343336356131373064333333353330333733313337333033313333333333343336356133303831393433313062333030393036303335353034303631333032353535333331313333303131303630333535303430383133306134333631366336393636366637323665363936313331313633303134303630333535303430373133306434643666373536653734363136393665323035363639363537373331313033303065303630333535303430613133303734313665363437323666363936343331313033303065303630333535303430623133303734313665363437323666363936343331313033303065303630333535303430333133303734313665363437323666363936343331323233303230303630393261383634383836663730643031303930313136313336313665363437323666363936343430363136653634373236663639363432653633366636643330383230313230333030643036303932613836343838366637306430313031303130353030303338323031306430303330383230313038303238323031303130306436393331393034646563363062323462316564633736326530643964383235336533656364366365623164653266663036386361386538626361386364366264333738366561373061613736636536306562623066393933353539666664393365373761393433653765383364346236346238653466656132643365363536663165323637613831626266623233306235373863323034343362653463373231386238343666353231313538366630333861313465383963326265333837663865626563663866636163336461316565333330633965613933643061376333646334616633353032323064353030383037333265303830393731376565366130353333353965366136393465633263623366323834613061343636633837613934643833623331303933613637333732653266363431326330366536643432663135383138646666653033383163633063643434346461366364646333623832343538313934383031623332353634313334666266646539386339323837373438646266353637366135343064383135346338626263613037623965323437353533333131633436623961663736666465656363633865363965376338613264303865373832363230393433663939373237643363303466653732393931643939646639626165333861306232313737666133316435623661666565393166303230313033613338316663333038316639333031643036303335353164306530343136303431343438353930303536336432373263343661653131383630356134373431396163303963613863313133303831633930363033353531643233303438316331333038316265383031343438353930303536336432373263343661653131383630356134373431396163303963613863313161313831396161343831393733303831393433313062333030393036303335353034303631333032353535333331313333303131303630333535303430383133306134333631366336393636366637323665363936313331313633303134303630333535303430373133306434643666373536653734363136393665323035363639363537373331313033303065303630333535303430613133303734313665363437323666363936343331313033303065303630333535303430623133303734313665363437323666363936343331313033303065303630333535303430333133303734313665363437323666363936343331323233303230303630393261383634383836663730643031303930313136313336313665363437323666363936343430363136653634373236663639363432653633366636643832303930303933366561636265303766323031646633303063303630333535316431333034303533303033303130316666333030643036303932613836343838366637306430313031303530353030303338323031303130303761616639363863656235306334343130353531313864306461616261663031356238613736356132376137313561326332623434663232313431356666646163653033303935616266613432646637303730383732366332303639653563333665646461653034303062653239343532633038346263323765623661313765616339646265313832633230346562313533313166343535643832346236353664626534646332323430393132643735383666653838393531643031613866656235616535613432363035333564663833343331303532343232343638633336653232633261356566393934643631646437333036616534633966363935316261336331326631643139313464646336316631613632646132646638323766363033666561353630336232633534306462643763303139633336626162323961343237316331313764663532336364626335663338313761343965306566613630636264376637343137376537613466313933643433663432323037373236363665346334643833653162643561383630383763663334663264656332316532343563613663326262303136653638333633383035306432633433306565613763323661316334396433373630613538616237663161383263633933386234383331333834333234626430343031666131323136336135303537306536383464"))) {
						return applyPreferenceChange(preference, newValue);
					} else {
						return false;
					}
				} catch (PackageManager.NameNotFoundException e) {
					// If the package cannot be found, the change is rejected.
					return false;
				}

			}

		};

		/** Logic to apply preference change, invoked in onPreferenceChange method */
		private boolean applyPreferenceChange(Preference preference, Object newValue) {

			// Computed once per change because several branches below depend on it.
			boolean isSystem = AppUtils.isSystemApp(activityContext);

			// Every comparison below uses equalsIgnoreCase, so the lower-case literals still
			// match. The upper-cased form is also the key written at the end. Example:
			// "key_gps_speed" becomes "KEY_GPS_SPEED".
			final String key = preference.getKey().toUpperCase();

			// Joystick
			if (key.equalsIgnoreCase("key_enable_joystick") && (Boolean)newValue) {

				// Turning the joystick on requires overlay permission. Returning false keeps the
				// switch off until that permission is granted.
				if (!AppUtils.ensureOverlayPermission(activityContext)) {

					return false;

				}

			}
            // Only one patcher at a time
            if (key.equalsIgnoreCase("key_smali_patcher_android_q") && (Boolean) newValue) {
                // Only one patcher can be on at a time. setChecked on the other box does not pass
                // through this listener.
                patcherAndroidQPref.setChecked(false);
            }
            if (key.equalsIgnoreCase("key_patcher_android_q") && (Boolean) newValue) {
                smaliPatcherAndroidQPref.setChecked(false);
            }
			/* Start App Settings */
			// GPS Speed
			if (key.equalsIgnoreCase("key_gps_speed")) {

				// An out-of-range speed returns false, so the old value stays and nothing is
				// saved.
				if (!Preferences.checkSettingMinMax(activityContext, key, newValue, settingsLayout)) {
					return false;
				}

			} 
			// Move Control Preferences
			else if (key.equalsIgnoreCase("key_distance_move") ||
					key.equalsIgnoreCase("key_timeframe_move") ||
					key.equalsIgnoreCase("key_update_interval") ||
					key.equalsIgnoreCase("key_gps_accuracy") ||
					key.equalsIgnoreCase("key_gps_altitude")
					) {

				// These numeric settings share the speed's range check, keyed by the upper-cased
				// preference key.
				if (!Preferences.checkSettingMinMax(activityContext, key, newValue, settingsLayout)) {
					return false;
				}

			}

			/* End App Settings */

			// FUSED LOCATION
			if (key.equalsIgnoreCase("key_fused_location")) {

				// Checking the box only opens the dialog, and fused location is turned off only
				// when OK is pressed. Unchecking turns fused location back on at once.
				if ((Boolean) newValue) {
					showFusedLocationDialog();
				} else {
					AppUtils.setFusedLocationEnabled(activityContext, true);
				}
			}


			// NO ROOT MODE, OLDER THAN 6.0
			if (key.equalsIgnoreCase("key_no_root_old_m")) {
				boolean checked = (Boolean) newValue;

				// On devices that pass this patch-level check, the wait option is enabled only
				// while old mode is on, and it is cleared when old mode is turned off.
				if (AppUtils.isSecurityPatchAfter2017()) {

						if (!checked) {
							waitNoRootPref.setChecked(false);
						}

						waitNoRootPref.setEnabled(checked);
				}

				// Turning old mode on clears newer no-root mode and the catch option, because
				// these modes exclude each other.
				if (checked) {
					try {
						noRootModePref.setChecked(false);
						catchARexPref.setChecked(false);
					} catch (Exception ignored) {}
				}
			}

			// NO ROOT MODE, NEWER THAN 6.0
			if (key.equalsIgnoreCase("key_no_root_m")) {
				// These counters stay 0 until the matching dialog's positive or cancel button
				// stores 1, so each variant of the dialog shows until it is acknowledged.
				int dialogOpen = prefs.getInt("openDialogNoRootModeDialog", 0);
				int dialogOpenNew = prefs.getInt("openDialogNoRootModeDialogNew", 0);
				boolean checked = (Boolean) newValue;

				if (AppUtils.isSecurityPatchAfter2017()) {

						if (!checked) {
							waitNoRootPref.setChecked(false);
						}

						waitNoRootPref.setEnabled(checked);
				}

				if (checked) {
					// Runs only below P. The counter used depends on the patch level: the
					// older-patch branch reads openDialogNoRootModeDialog, and the newer one reads
					// openDialogNoRootModeDialogNew.
					if (!AppUtils.isSecurityPatchAfter2017() && dialogOpen < 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						showNoRootModeDialog();
					} else if (AppUtils.isSecurityPatchAfter2017() && dialogOpenNew < 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						showNoRootModeDialog();
					}
					try {
                        noRootOldModePref.setChecked(false);
                        catchARexPref.setChecked(false);
					} catch (Exception ignored) {}
				}
			}

			// CATCH A REX
			if (key.equalsIgnoreCase("key_catch_a_rex")) {
				// The class check keeps the cast safe. Turning the option on clears the three
				// no-root options.
				if (newValue.getClass().equals(Boolean.class) && (Boolean) newValue) {
					int dialogOpen = prefs.getInt("openCatchARexDialog", 0);

					// The warning reappears on every enable until its button has been pressed
					// after the waiting period.
					if (dialogOpen < 1) {
						showCatchARexWarning();
					}

                    noRootModePref.setChecked(false);
                    waitNoRootPref.setChecked(false);
                    noRootOldModePref.setChecked(false);
				}
			}

			// EXPERT MODE
			if (key.equalsIgnoreCase("key_expert")) {
				// The dialog appears on every toggle, on or off, until its OK stores the flag.
				int dialogOpen = prefs.getInt("openDialogExpertModeDialog", 0);
				if (dialogOpen < 1) {
					showExpertModeDialog();
				}

				if ((Boolean) newValue) {

					// Expert mode clears and greys out the no-root options. A system app also gets
					// the fused-location box, which is disabled outside expert mode.
					disableExpertOptions();

					// If system app, make FUSED LOCATION manually selectable
					if (isSystem) {
						fusedLocationPref.setEnabled(true);
					}

				} else {

					// Leaving expert mode unchecks the no-root options and makes them selectable
					// again.
					noRootModePref.setChecked(false);
					noRootModePref.setEnabled(true);
                    noRootOldModePref.setChecked(false);
                    noRootOldModePref.setEnabled(true);
					waitNoRootPref.setChecked(false);
					waitNoRootPref.setEnabled(true);
					catchARexPref.setChecked(false);
					catchARexPref.setEnabled(true);

					// Disable fused location manually selecting
					if (!fusedLocationPref.isChecked()) {
						fusedLocationPref.setEnabled(false);
					} else {
						if (isSystem) {
							AppUtils.setFusedLocationEnabled(activityContext, true);
						}
						fusedLocationPref.setEnabled(true);
						fusedLocationPref.setChecked(false);	
					}
				}

				// Expert mode on while mock locations are allowed shows a snackbar that stays
				// until dismissed, with a button to developer settings. Expert mode off while they
				// are not allowed shows a brief notice. The other combinations show nothing.
				if (AppUtils.isMockLocationAllowed(activityContext) && (Boolean) newValue) {

					final String buttonText = getString(R.string.button_disable);
					OnClickListener onClickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {

							AppUtils.openDeveloperSettings(activityContext);

						}
					};
					AppUtils.showSnackbarWithAction(settingsLayout,
							getString(R.string.snackbar_expert_mode_on_mock_enabled), Snackbar.LENGTH_INDEFINITE, buttonText, onClickListener);

				} else if (!AppUtils.isMockLocationAllowed(activityContext) && !(Boolean) newValue) {

					AppUtils.showSnackbar(settingsLayout,
							getString(R.string.snackbar_expert_mode_off_mock_disabled), Snackbar.LENGTH_LONG);

				}
			}

			// Holding and repeating the position at the end exclude each other, so turning one on
			// clears the other.
			if (key.equalsIgnoreCase("key_hold_position_at_the_end") && (Boolean) newValue) {
				repeatPositionPref.setChecked(false);
			}
			if (key.equalsIgnoreCase("key_repeat_position_at_the_end_title") && (Boolean) newValue) {
				holdPositionPref.setChecked(false);
			}

			// Save the changed value to preferences
			if (newValue.getClass().equals(Boolean.class)) {

				prefsEditor.putBoolean(key, ((Boolean) newValue));

			} else if (newValue.getClass().equals(String.class)) {

				prefsEditor.putString(key, ((String) newValue));

			} else {

				return false;

			}

			// commit also writes any values still pending in the shared editor.
			prefsEditor.commit();

			// The change listener runs before the switch applies its new state, so
			// updateMoveSettingsEnabled sees the old value.
			if (preference.equals(gpsMovePref)) {
				updateMoveSettingsEnabled();
			}

			return true;
		}

		/**
		 * Runs on load in case both values were stored as on. Hold wins, and repeat is turned off.
		 */
		private void enforceEndPositionExclusive() {
			if (holdPositionPref.isChecked()) {
				repeatPositionPref.setChecked(false);
			} else if (repeatPositionPref.isChecked()) {
				holdPositionPref.setChecked(false);
			}
		}

		/**
		 * Clears and greys out every no-root option. The try covers only the wait and catch
		 * preferences.
		 */
		private void disableExpertOptions() {

			noRootModePref.setChecked(false);
			noRootModePref.setEnabled(false);
            noRootOldModePref.setChecked(false);
            noRootOldModePref.setEnabled(false);
			try {
				waitNoRootPref.setChecked(false);
				waitNoRootPref.setEnabled(false);
				catchARexPref.setChecked(false);
				catchARexPref.setEnabled(false);
			} catch (Exception ignored) {}

		}

		/**
		 * Inverted compared with onCreate because the switch still shows its old state when this
		 * runs. Example: turning the switch on, its old state is false, so both move settings are
		 * enabled, which matches onCreate for a switch that is on.
		 */
		private void updateMoveSettingsEnabled() {

			if (!gpsMovePref.isChecked()) {
				timeframeMovePref.setEnabled(true);
				distanceMovePref.setEnabled(true);
			} else {
				timeframeMovePref.setEnabled(false);
				distanceMovePref.setEnabled(false);
			}

		}

		protected void showBatteryOptimizationDialog() {
			// Button listeners are attached after show, because getButton returns null before the
			// dialog is shown. Attaching them directly means the button's own click handling is
			// replaced.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_info_outline_black)
					.setTitle(R.string.battery_optimization_settings_title)
					.setCancelable(true)
					.setMessage(R.string.battery_optimization_settings_summary)
					.setNegativeButton(R.string.dialog_cancel, null)
					.setPositiveButton(R.string.set_button, null)				
					.create();

			alertDialog.show();

			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AppUtils.openBatteryOptimizationSettings(activityContext);
					alertDialog.dismiss();
				}
			});

			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
				}
			});
		}

		/**
		 * The dialog cannot be cancelled, and its only button opens location settings. Storing
		 * openCatchARexDialog stops it from appearing again.
		 */
		protected void showCatchARexWarning() {
			final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_info_outline_black)
					.setTitle(R.string.catch_a_rex_warning_title)
					.setCancelable(false)
					.setMessage(R.string.catch_a_rex_warning_text)
					.setPositiveButton(R.string.enable_gps_only, null)
					.create();

			alertDialog.show();
			final long openTimestamp = System.currentTimeMillis();

			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Integer division counts whole seconds. Example: a click after 2900 ms gives
					// 2, which is less than 3, so only the toast is shown.
					long dialogOpenTime = (System.currentTimeMillis() - openTimestamp) / 1000;
					// Make it undismissable for at least 3 seconds
					if (dialogOpenTime < 3) {

						String text = getString(R.string.please_read);

						Toast.makeText(activityContext, text, Toast.LENGTH_LONG).show();

					} else {

						Intent callGPSSettingIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						callGPSSettingIntent.addCategory(Intent.CATEGORY_DEFAULT);

						activityContext.startActivity(callGPSSettingIntent);

						prefsEditor.putInt("openCatchARexDialog", 1);

						prefsEditor.commit();
						alertDialog.dismiss();
					}
				}
			});

		}

		/**
		 * The change listener has already returned true, so the box is checked. Cancel reverts it
		 * to unchecked, and OK turns system fused location off, which matches the box's inverted
		 * meaning.
		 */
		protected void showFusedLocationDialog() {

			new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_launcher)
					.setCancelable(true)
					.setTitle(R.string.dialog_fused_location_title)
					.setMessage(R.string.dialog_fused_location_message)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int id) {

							dialog.cancel(); 
							fusedLocationPref.setChecked(false);

						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
							AppUtils.setFusedLocationEnabled(activityContext, false);

						}
					})
					.create().show();
		}

		/**
		 * Only OK stores the flag, and the dialog cannot be cancelled, so it shows on each toggle
		 * until OK is pressed.
		 */
		protected void showExpertModeDialog() {

			new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_launcher)
					.setTitle(R.string.dialog_expert_mode_title)
					.setCancelable(false)
					.setMessage(R.string.dialog_expert_mode_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int id) {

							dialog.cancel(); 
							prefsEditor.putInt("openDialogExpertModeDialog", 1);

							prefsEditor.commit();

						}
					})
					.create().show();
		}

		/**
		 * The message depends on the security patch level. Only older patch levels get a cancel
		 * button, which stores the flag for the older variant.
		 */
		protected void showNoRootModeDialog() {
			
			int dialogText = AppUtils.isSecurityPatchAfter2017()
					? R.string.dialog_no_root_mode_message_security
					: R.string.dialog_no_root_mode_message;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_info_outline_black)
					.setTitle(R.string.dialog_no_root_mode_title)
					.setCancelable(false)
					.setMessage(dialogText)
					.setPositiveButton(R.string.enable_high_accuracy, null);
			if (!AppUtils.isSecurityPatchAfter2017()) {
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int id) {

						prefsEditor.putInt("openDialogNoRootModeDialog", 1);

						prefsEditor.commit();
						dialog.cancel();
					}
				});
			}
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
			final long openTimestamp = System.currentTimeMillis();

			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							// Needs 5 whole seconds. Example: a click after 4999 ms gives 4, so
							// the toast is shown and the dialog stays open.
							long dialogOpenTime = (System.currentTimeMillis() - openTimestamp) / 1000;
							// Make it undismissable for at least 5 seconds
							if (dialogOpenTime < 5) {

								String text = getString(R.string.please_read);

								Toast.makeText(activityContext, text, Toast.LENGTH_LONG).show();

							} else {

								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								callGPSSettingIntent.addCategory(Intent.CATEGORY_DEFAULT);

								activityContext.startActivity(callGPSSettingIntent);
								// The flag stored here is the same counter that
								// applyPreferenceChange reads for this patch level.
								if (AppUtils.isSecurityPatchAfter2017()) {
									prefsEditor.putInt("openDialogNoRootModeDialogNew", 1);
								} else {
									prefsEditor.putInt("openDialogNoRootModeDialog", 1);
								}
								prefsEditor.commit();
								alertDialog.dismiss();
							}
						}
					});

		}

		/**
		 * Shown from onCreate to rooted apps that are not system apps until the button stores the
		 * flag.
		 */
		protected void showExpertModeInstructions() {

			new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_launcher)
					.setCancelable(false)
					.setTitle(R.string.dialog_expert_mode_instructions_title)
					.setMessage(R.string.dialog_expert_mode_instructions_message)
					.setPositiveButton(R.string.button_understand, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
							prefsEditor.putInt("openDialogExpertModeInstructionDialog", 1);

							prefsEditor.commit();

						}
					})
					.create().show();
		}

		/**
		 * prefs and the editor must exist before any listener or dialog can run. Entries are
		 * removed from the screen, and static fields are filled, in an order that later steps
		 * depend on.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			activityContext = getActivity();

			// Get shared preferences and its editor
			prefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
			prefsEditor = prefs.edit();	

			// Load the settings from an XML resource
			addPreferencesFromResource(R.xml.settings_m);

			preferenceScreen = ((PreferenceScreen) findPreference("key_preference_screen"));

			modesCategory = (PreferenceCategory) findPreference("pref_category_modes");
			howToRootCategory = (PreferenceCategory) findPreference("key_how_to_root");
			howToRootUrlPref = findPreference("key_how_to_root_url");

			// Opens an in-app web view with a search query built from a string resource and the
			// device model.
			howToRootUrlPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					String model = android.os.Build.MODEL;

					String url ="http://lmgtfy.de/?q=" + getString(R.string.how_to_root_url) + "+" + model;

					AppUtils.openWebView(url, activityContext, getString(R.string.pref_category_how_to_root_title));

					return true;
				}

			});

			// Hide "how to root" preferences, if device is rooted
			boolean isRooted = AppUtils.isRooted();

			boolean isSystem = AppUtils.isSystemApp(activityContext);

			// Rooted devices do not need the how-to-root category, so it is removed.
			if (isRooted) {
				preferenceScreen.removePreference(howToRootCategory);
			}

			int dialogOpen = prefs.getInt("openDialogExpertModeInstructionDialog", 0);
			if (!isSystem && isRooted && dialogOpen < 1) {
				showExpertModeInstructions();
			}

			fusedLocationPref = ((CheckBoxPreference) findPreference("key_fused_location"));

			fusedLocationPref.setOnPreferenceChangeListener(preferenceChangeListener);

			expertModePref = ((CheckBoxPreference) findPreference("key_expert"));

			// System apps can use expert mode, and fused location is selectable only in expert
			// mode. Otherwise the fused box is removed, although the static field still points to
			// it; onResume acts on it only for system apps.
			if (isSystem) {

				expertModePref.setEnabled(true);

				if (Preferences.isExpertMode(activityContext)) {

					fusedLocationPref.setEnabled(true);

				} else {

					fusedLocationPref.setEnabled(false);
				}

			} else {

				modesCategory.removePreference(fusedLocationPref);
			}

			// Defaults to true and is cleared only in the patch-level branch below.
			boolean isFirstOpen = prefs.getBoolean("isSettingsFirstOpen", true);

			expertModePref.setOnPreferenceChangeListener(preferenceChangeListener);

            noRootOldModePref = ((CheckBoxPreference) findPreference("key_no_root_old_m"));

            patcherAndroidQPref = ((CheckBoxPreference) findPreference("key_patcher_android_q"));
            patcherAndroidQPref.setOnPreferenceChangeListener(preferenceChangeListener);
            // On first open with Q or later and a recent enough Play Services, the patcher option
            // is preselected.
            if (isFirstOpen && AppUtils.isPlayServicesAbove19209022(activityContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                patcherAndroidQPref.setChecked(true);
            }

            smaliPatcherAndroidQPref = ((CheckBoxPreference) findPreference("key_smali_patcher_android_q"));
            smaliPatcherAndroidQPref.setOnPreferenceChangeListener(preferenceChangeListener);
            // Below Q both patcher options are cleared and removed from the screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                smaliPatcherAndroidQPref.setChecked(false);
                patcherAndroidQPref.setChecked(false);
                modesCategory.removePreference(smaliPatcherAndroidQPref);
                modesCategory.removePreference(patcherAndroidQPref);
            }

            catchARexPref = ((CheckBoxPreference) findPreference("key_catch_a_rex"));
            catchARexPref.setOnPreferenceChangeListener(preferenceChangeListener);

			noRootModePref = ((CheckBoxPreference) findPreference("key_no_root_m"));
			// The summary wording depends on the patch level.
			String noRootMSummary = AppUtils.isSecurityPatchAfter2017()
					? getString(R.string.pref_key_no_root_m_summary_march_security)
					: getString(R.string.pref_key_no_root_m_summary);
			noRootModePref.setSummary(noRootMSummary);
			waitNoRootPref = ((CheckBoxPreference) findPreference("key_wait_no_root"));

			// On older patch levels the wait, old-mode and catch options do not apply, so they are
			// removed.
			if (!AppUtils.isSecurityPatchAfter2017()) {
				waitNoRootPref.setChecked(false);
				modesCategory.removePreference(waitNoRootPref);
				modesCategory.removePreference(noRootOldModePref);
				modesCategory.removePreference(catchARexPref);
			}
			if (AppUtils.isSecurityPatchAfter2017() && !Preferences.isExpertMode(activityContext)) {
				boolean isGooglePlaySvc = AppUtils.isPlayServicesAbove13000000(activityContext);
				// On first open, for apps that are not system apps, below P and with an older Play
				// Services, no-root mode is preselected.
				if (isFirstOpen && !isSystem && Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !isGooglePlaySvc) {
					noRootModePref.setChecked(true);
				}
				prefsEditor.putBoolean("isSettingsFirstOpen", false);
				prefsEditor.commit();
			}
			// On M and later, the battery dialog appears on every creation while the app is still
			// battery-optimized.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.isIgnoringBatteryOptimizations(activityContext)) {
				showBatteryOptimizationDialog();
			}
			// No-root modes apply only from M up to but not including P. Only in that range are
			// their listeners attached and expert mode's exclusions applied. Otherwise they are
			// cleared and removed from the screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

				if (expertModePref.isChecked()) {
					disableExpertOptions();
				}

				noRootModePref.setOnPreferenceChangeListener(preferenceChangeListener);
				noRootOldModePref.setOnPreferenceChangeListener(preferenceChangeListener);

			} else {
				try {
					noRootModePref.setChecked(false);
					waitNoRootPref.setChecked(false);
					noRootOldModePref.setChecked(false);
					catchARexPref.setChecked(false);
				} catch (Exception ignored) {}
				modesCategory.removePreference(noRootModePref);
				modesCategory.removePreference(waitNoRootPref);
                modesCategory.removePreference(noRootOldModePref);
                modesCategory.removePreference(catchARexPref);
			}

			joystickPref = ((SwitchPreference) findPreference("key_enable_joystick"));

			joystickPref.setOnPreferenceChangeListener(preferenceChangeListener);

			// A joystick stored as on without overlay permission is switched off at load.
			if (Preferences.isJoystickEnabled(activityContext)) {
				try {
					if (!AppUtils.ensureOverlayPermission(activityContext)) {
						joystickPref.setChecked(false);
					}
				} catch (Exception ignored) {}
			}

			/* Start App Settings */

			// GPS Move
			gpsMovePref = ((SwitchPreference) findPreference("key_enable_gps_move"));

			if (AppUtils.checkAppSignature(activityContext)) {
				System.exit(0);
			}

			gpsMovePref.setOnPreferenceChangeListener(preferenceChangeListener);

			timeframeMovePref = findPreference("key_timeframe_move");

			timeframeMovePref.setOnPreferenceChangeListener(preferenceChangeListener);

			distanceMovePref = findPreference("key_distance_move");

			distanceMovePref.setOnPreferenceChangeListener(preferenceChangeListener);

			gpsSpeedPref = findPreference("key_gps_speed");

			gpsSpeedPref.setOnPreferenceChangeListener(preferenceChangeListener);

			updateIntervalPref = findPreference("key_update_interval");

			if (AppUtils.checkAppSignature(activityContext)) {
				return;
			}
			updateIntervalPref.setOnPreferenceChangeListener(preferenceChangeListener);

			// GPS Accuracy
			gpsAccuracyPref = findPreference("key_gps_accuracy");

			gpsAccuracyPref.setOnPreferenceChangeListener(preferenceChangeListener);

			// GPS Altitude
			gpsAltitudePref = findPreference("key_gps_altitude");

			gpsAltitudePref.setOnPreferenceChangeListener(preferenceChangeListener);

			// Make "MOVE TIMEFRAME" and "MOVE DISTANCE" available only when "MOVE CONTROL" is on
			if (gpsMovePref.isChecked()) {
				timeframeMovePref.setEnabled(true);
				distanceMovePref.setEnabled(true);
			} else {
				timeframeMovePref.setEnabled(false);
				distanceMovePref.setEnabled(false);
			}

			// Altitude Automatic
			gpsAltitudeAutomaticPref = (SwitchPreference) findPreference("key_gps_altitude_automatic");

			holdPositionPref = (SwitchPreference) findPreference("key_hold_position_at_the_end");
			repeatPositionPref = (SwitchPreference) findPreference("key_repeat_position_at_the_end_title");
			// Runs before listeners are attached, so this correction does not go through the
			// change listener.
			enforceEndPositionExclusive();
			holdPositionPref.setOnPreferenceChangeListener(preferenceChangeListener);
			repeatPositionPref.setOnPreferenceChangeListener(preferenceChangeListener);

			developerSettingsPref = findPreference("key_developer_settings");

			developerSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					AppUtils.openDeveloperSettings(activityContext);

					// Returning false leaves the preference's default click handling in place.
					return false;
				}

			});

			exportPref = findPreference("key_export");

			exportPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Passes the activity as context, so permission and picker results reach
					// SettingsActivity's callbacks.
					exportSettings(activityContext);

					return false;
				}

			});


			importPref = findPreference("key_import");

			importPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// The activity context lets openDocumentPicker start the picker for a result.
					importSettings(activityContext);

					return false;
				}

			});

			batteryOptimizationPref = findPreference("key_battery_optimization_settings");

			batteryOptimizationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.openBatteryOptimizationSettings(activityContext);
					return false;
				}
			});
			
			Preference googlePlayServicesPref = findPreference("key_play_services_info");
			
			// Notes are appended using the two-character "\n\r" separator. The downgrade note is
			// chosen by API level and Play Services version, and the last line always invites a
			// tap.
			String playServicesSummary = AppUtils.getPlayServicesInfo(activityContext);

			if (AppUtils.isPlayServicesAtLeast12688000(activityContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				playServicesSummary += ("\n\r" + getString(R.string.google_play_services_downgrade_required));
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				playServicesSummary += ("\n\r" + getString(R.string.google_play_services_downgrade_android_10));
			}
			playServicesSummary += ("\n\r" + getString(R.string.google_play_services_press_here));
			
			googlePlayServicesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Opens the system app-details page for the Play Services package.
					startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.google.android.gms")));
					
					return false;
				}
			});
			
			googlePlayServicesPref.setSummary(playServicesSummary);

			/* End App Settings */

		}

	}

}
