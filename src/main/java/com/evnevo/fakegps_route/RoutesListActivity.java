/*
 * Lists saved routes from RouteDatabase and lets the user pick a route, delete some or all routes,
 * change the sort order, or import a GPX file as a new route. A tap sends the route's row id back
 * to the caller as the activity result. A long press starts an action mode in which taps toggle
 * selection instead. Imports reach the parser through the system document picker (request code 2)
 * or, before Android 11, through a File callback. Parsing and saving then run on a worker thread,
 * which reports to the handler so the list is refreshed on the main thread.
 */
package com.evnevo.fakegps_route;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.HM.fakegps.R;
import com.filechooser.library.dialog.builder.FilePickerBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.evnevo.fakegps_route.adapter.RouteListAdapter;
import com.evnevo.fakegps_route.data.Preferences;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RoutesListActivity  extends AppCompatActivity implements RouteListAdapter.RouteHolder.RouteListener {

    private RecyclerView recyclerView;
    private RouteListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RouteDatabase database;
    /**
     * Non-null only while the selection action mode is showing; onItemClick uses it to choose
     * between selecting a row and returning a route.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    TextView emptyView;

    /**
     * Index of the chosen sort option, reloaded from Preferences before each query and passed to
     * queryRoutesSorted.
     */
    int sortMode = 0;
    Context context;

    ProgressDialog progressDialog;
    ProgressBar progressBar;
    /**
     * Written by the import thread and read by the handler to report how many points were
     * imported.
     */
    List<LatLng> routePoints;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_recyclerview);

        context = this;

        database = new RouteDatabase(context);
        // Opened before refreshList, which queries it straight away.
        database.open();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        emptyView = findViewById(R.id.list_empty);
        progressBar = findViewById(R.id.progress_bar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        //-----------------------------------------------------------------------
        // Configure the recycler view
        //-----------------------------------------------------------------------
        this.recyclerView = findViewById(R.id.routes_list_recycler_view);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // First fill of the list; it is filled again after each import, delete and sort change.
        refreshList();
    }


    //Handle progress messages
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The progress dialog is closed for both outcomes.
            dismissProgress();

            // what 1 means a failed or empty import and 0 means success; e.g. a 42-point file
            // shows the success text followed by "(42)".
            if (msg.what == 1) {
                Toast.makeText(context, R.string.error_importing_file, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(context,
                        getString(R.string.import_successful) + " (" + String.valueOf(routePoints.size()) + ")",
                        Toast.LENGTH_LONG).show();

                refreshList();
            }
        }
    };


    protected void loadSortPreference() {
        sortMode = Preferences.getRouteSort(context);
    }


    /**
     * Stores a route and its points using the current accuracy, altitude, speed and playback
     * settings from Preferences; it is called on the import thread.
     */
    protected void saveRoute(String name, List<LatLng> waypoints) {

        Log.e("RoutesListActivity", "enter saveRoute");

        double routeDistance;
        double routeTime = 0;

        // Nothing is saved when the database is missing or closed.
        if (database != null && database.isOpen()) {
            Log.e("RoutesListActivity", "enter saveRoute db save");

            float accuracy = Preferences.getGPSAccuracy(context);
            float altitude = Preferences.getGPSAltitude(context);
            float speed = Preferences.getSpeed(context);

            boolean repeatRoute = Preferences.isRepeatRoute(context);
            boolean holdPosition = Preferences.isHoldPositionRoute(context);
            String routeMode = Preferences.getRouteMode(context);

            // A route with zero or one point is not written.
            if (waypoints.size() > 1) {
                routeDistance = AppUtils.calculateRouteDistance(waypoints);

                // Speed is converted with toMetricDistance before travel time is computed from the
                // route distance.
                float metricSpeed = AppUtils.toMetricDistance(context, speed);

                // If the time computation throws, routeTime stays 0 and the route is still saved.
                try {
                    routeTime = AppUtils.computeTravelTime(metricSpeed, routeDistance);
                } catch (Exception e) {
                }

                // Insert new route
                long newRouteId = database.insertRoute(name, accuracy, altitude, speed, routeDistance, routeTime,
                        holdPosition == true ? 1 : 0, repeatRoute == true ? 1 : 0, routeMode, 0);

                // Insert route waypoints
                if (newRouteId > 0) {

                    // Reached only when the route insert returned a positive id; each point
                    // becomes its own waypoint row under that id.
                    for (LatLng waypoint : waypoints) {
                        database.insertWaypoint(newRouteId, waypoint.latitude, waypoint.longitude);
                    }

                    // Insert real waypoints
                    if (waypoints != null && waypoints.size() > 0)
                        if (waypoints != null)
                            try {
                                // The same points are also stored once as a JSON string, and a
                                // failure here leaves the route with only its per-point rows.
                                String jsonWaypoints = AppUtils.toJsonRoute(waypoints);
                                if (jsonWaypoints != null)
                                    database.insertRealWaypoint(newRouteId, jsonWaypoints);
                            } catch (Exception e) {
                            }
                }
            }

            Log.e("RoutesListActivity", "enter save end");
        }
    }


    /**
     * With no arguments the dialog shows the processing and loading strings; one id replaces the
     * title and two replace title and message, e.g. the import passes processing and saving. The
     * dialog is indeterminate and cancelable.
     */
    public void showProgress(int... titlePrompts) {

        String title = getString(R.string.processing);
        String message = getString(R.string.loading);

        // if titles were provided, use them
        if (titlePrompts.length > 0) {
            title = getString(titlePrompts[0]);
            if (titlePrompts.length > 1)
                message = getString(titlePrompts[1]);
        }

        // Show progress dialog
        progressDialog = ProgressDialog.show(this, title, message, true, true);
    }


    /**
     * Builds a new adapter on a fresh cursor each time; when there are no rows, the list is hidden
     * and the empty text shown.
     */
    protected void refreshList() {

        loadSortPreference();
        Cursor cursor = database.queryRoutesSorted(sortMode);

        if (cursor != null && cursor.getCount() > 0) {
            emptyView.setVisibility(View.GONE);

            adapter = new RouteListAdapter(this.context, cursor, this.recyclerView, this);
            this.recyclerView.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }
        else {
            if (cursor != null)
                cursor.close();
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Toggles one row and updates the action mode: the title shows the selected count, and
     * reaching zero ends the mode, which also runs onDestroyActionMode.
     */
    private void toggleSelection(int position, long rowId) {
        adapter.toggleSelection(position, rowId);
        int count = adapter.getSelectedCount();

        if (count == 0) {
            adapter.clearSelection();
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }


    @Override
    public void onItemClick(int position) {

        // The holder is looked up by adapter position to read the route's database row id.
        RouteListAdapter.RouteHolder holder =
                (RouteListAdapter.RouteHolder) recyclerView.findViewHolderForAdapterPosition(position);

        long rowId = holder.getRowId();

        // In selection mode a tap toggles the row instead of choosing it.
        if (actionMode != null) {
            toggleSelection(position, rowId);
        }
        else {

            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            // The chosen route's id goes back to the calling activity under ROW_ID, and this
            // screen closes.
            bundle.putLong("ROW_ID", rowId);
            intent.putExtras(bundle);

            setResult(RESULT_OK, intent);
            finish();

        }
    }


    @Override
    public boolean onItemLongClick(int position) {

        // A long press starts selection mode if it is not already running, then toggles the
        // pressed row.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }

        RouteListAdapter.RouteHolder holder =
                (RouteListAdapter.RouteHolder) recyclerView.findViewHolderForAdapterPosition(position);

        // Stays -1 when no holder is laid out at that position; the delete action skips such ids.
        long rowId = -1;

        if (holder != null)
            rowId = holder.getRowId();

        toggleSelection(position, rowId);

        return true;
    }


    private class ActionModeCallback implements ActionMode.Callback {

        @SuppressWarnings("unused")
        private final String simpleTag = ActionModeCallback.class.getSimpleName();


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu_list_delete, menu);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean handled = false;

            switch (item.getItemId()) {
                case R.id.action_delete:
                    if (adapter != null && database != null)
                    {
                        List<Long> selectedItems = adapter.getSelectedIds();

                        // Each selected route is deleted together with its thumbnail named
                        // "<id>_route", and a thumbnail failure does not stop the loop.
                        for (long routeId : selectedItems) {

                            if (routeId > -1) {
                                database.deleteRoute(routeId);

                                try {
                                    ThumbnailFiles.deleteThumb(context, routeId + "_route");
                                } catch (Exception ex) {
                                }
                            }
                        }

                        refreshList();
                    }
                    else
                        Toast.makeText(context, R.string.error_delete, Toast.LENGTH_LONG).show();

                    mode.finish();
                    handled = true;
                    break;
                case R.id.action_delete_all:
                    if (adapter != null && database != null) {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setCancelable(true)
                                .setIcon(R.mipmap.ic_info_outline_black)
                                .setTitle(R.string.menu_delete_all)
                                .setMessage(R.string.are_you_sure)
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton(R.string.menu_delete_all, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // deleteAllRoutes runs only after the user confirms; the list is
                                // then queried again.
                                database.deleteAllRoutes(context);
                                dialog.cancel();
                                RoutesListActivity.this.refreshList();
                            }
                        });

                        alertDialog.create().show();
                    }
                    else
                        Toast.makeText(context, R.string.error_delete, Toast.LENGTH_LONG).show();

                    // The mode ends right away, before the user answers the confirmation dialog.
                    mode.finish();
                    handled = true;
                    break;
                default:
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears selections and nulls actionMode so the next tap opens a route again.
            adapter.clearSelection();
            actionMode = null;
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_import_sort_routes, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.action_import:
                handled = true;
                startImport();
                break;
            case R.id.action_sort:
                handled = true;
                loadSortPreference();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.menu_sort);
                // The current sort mode is preselected, and no click listener is set, so the
                // choice is read from the list only when the positive button is pressed.
                alertDialog.setSingleChoiceItems(getResources().getStringArray(R.array.sort_mode_text), sortMode, null);
                alertDialog.setPositiveButton(R.string.menu_sort, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ListView lv = ((AlertDialog) dialog).getListView();
                        // The checked position becomes the new sort mode, is saved, and the list
                        // is queried again in that order.
                        sortMode = lv.getCheckedItemPosition();
                        Preferences.saveRouteSort(context, sortMode);
                        refreshList();
                    }
                });
                alertDialog.create().show();

                break;
            case android.R.id.home:
                handled = true;
                // This ID represents the Home or Up button.
                NavUtils.navigateUpFromSameTask(this);
                // Finishing after navigating up keeps this activity from staying on the back
                // stack.
                finish();
                break;

        }

        // Items not handled here fall through to the superclass.
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * On Android 13 and later the document picker opens with no storage permission request. On
     * older versions requestStoragePermission with code 500 must return true first; otherwise
     * onRequestPermissionsResult calls this again once the user grants it. Android 11 and 12 then
     * use the document picker, and earlier versions use the File callback below.
     */
    public void startImport()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.launchFilePicker(null);
        }
        else if (AppUtils.requestStoragePermission(context, 500)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                this.launchFilePicker(null);
            else
                new FilePickerBuilder()
                        .withContext(context)
                        .withStartPath(Environment.getExternalStorageDirectory() + "/")
                        .withListener(new FilePickerBuilder.OnFilePickedListener() {
                            @Override
                            public void onFilePicked(String filePath, File file) {
                                try {
                                    // The chosen File is opened as a stream and imported under its
                                    // plain file name; if opening fails, the import error is
                                    // shown.
                                    FileInputStream stream = new FileInputStream(file);
                                    importRouteStream(stream, file.getName());
                                }
                                catch (Exception ex)
                                {
                                    Toast.makeText(context, R.string.error_importing_file, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .build()
                        .show();
        }
    }

    /**
     * Shows the saving dialog, then parses and stores the GPX data on a new thread so the main
     * thread is not blocked; the result reaches the handler as message 0 or 1.
     */
    protected void importRouteStream(InputStream inputStream, String fileName) {
        showProgress(R.string.processing, R.string.saving);

        Thread thread = new Thread() {
            public void run() {
                try {
                    Looper.prepare();

                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    // Kept in the shared field so the handler can report its size.
                    routePoints = AppUtils.parseGpxWaypoints(xmlPullParser, inputStream);

                    // Fewer than two points (which saveRoute does not store), a closed database and
                    // any exception all end as message 1.
                    if (routePoints != null && routePoints.size() > 1 && database.isOpen()) {
                        saveRoute(fileName, routePoints);
                        handler.sendEmptyMessage(0);
                    } else
                        handler.sendEmptyMessage(1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            }
        };

        thread.start();
    }

    /**
     * Does nothing when no dialog was shown or it is already closed.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2 is the request code used by launchFilePicker.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {

                // Shown while the file is read on the main thread.
                progressBar.setVisibility(View.VISIBLE);

                if (data != null && data.getData() != null) {
                    if (data != null) {
                        Uri fileUri = data.getData();

                        try {
                            // The whole document is read into memory and re-encoded as UTF-8 bytes
                            // before parsing; the display name becomes the route name.
                            String fileContent = readFileText(fileUri);

                            importRouteStream(
                                    new ByteArrayInputStream(fileContent.getBytes(StandardCharsets.UTF_8)),
                                    getFileName(fileUri));

                            // Hidden as soon as the import thread starts; the progress dialog from
                            // importRouteStream covers the rest.
                            progressBar.setVisibility(View.GONE);
                        }
                        catch (IOException e) {
                            Log.e("RoutesListActivity", "enter IO Exception");
                            progressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    // An OK result that carries no URI.
                    progressBar.setVisibility(View.GONE);
                    Log.e("RoutesListActivity", "File not found");
                }
            }
            else
            {
                // Any result other than OK, such as the user backing out of the picker.
                progressBar.setVisibility(View.GONE);
                Log.e("RoutesListActivity", "User cancelled file browsing {}");
            }
        }
    }

    private void launchFilePicker(Uri initialUri) {
        // Opens the system document picker for openable files whose MIME type falls under
        // application; the only callers pass null as the initial location.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");

        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);

        startActivityForResult(intent, 2);
    }

    /**
     * Lines are joined with a line break after each, e.g. "<gpx>" and "</gpx>" become
     * "<gpx>\n</gpx>\n".
     * A null stream fails in requireNonNull, and both streams are closed by try-with-resources.
     */
    private String readFileText(Uri uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        try (InputStream inputStream =
                     getContentResolver().openInputStream(uri)) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(Objects.requireNonNull(inputStream)))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * For content URIs the name comes from the provider's DISPLAY_NAME column; otherwise, or when
     * that gives null, the last path segment is used, e.g. "/storage/emulated/0/trip.gpx" gives
     * "trip.gpx".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // The cursor is closed even if reading the column throws.
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            // With no slash the whole path is kept as the name.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Code 500 matches the permission request in startImport; a grant retries the import, and a
     * denial shows the permission-disabled dialog.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 500:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startImport();
                else
                    AppUtils.showPermissionDisabledDialog(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }
}
