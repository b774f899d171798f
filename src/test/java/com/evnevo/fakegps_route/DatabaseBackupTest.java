/*
 * Robolectric tests for backing up and restoring the route database through SettingsActivity, and
 * for the file chooser built by FilePickerBuilder. The backup tests fill a RouteDatabase, export
 * it, empty or keep it, then import a file and check the latest toast and the row count from
 * rows(). The chooser test builds a small folder tree, reads the dialog's rows through rowNames(),
 * clicks rows to go down and back up, and expects the listener to receive the picked file and the
 * dialog to close.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.filechooser.library.dialog.builder.FilePickerBuilder;
import com.soltanix.library.chooser.dialog.res.ResIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds the saved routes to the favourites; both cursors are closed by the try block even when
     * a count fails.
     */
    private static int rows(RouteDatabase database) {
        try (Cursor routes = database.queryRoutesSorted(0); Cursor faves = database.queryHistory(RouteDatabase.TYPE_FAVOURITE, 0)) {
            return routes.getCount() + faves.getCount();
        }
    }

    @Test
    public void anExportedBackupIsImportedIntoAnEmptiedDatabase() throws Exception {
        // open() returns the database itself, so it can be chained straight onto the constructor.
        RouteDatabase database = new RouteDatabase(app).open();
        database.insertRoute("trip", 1, 65, 5, 100, 10, 0, 1, "walking", 0);
        database.insertHistory("Home", 1, 2, RouteDatabase.TYPE_FAVOURITE);

        // The export writes into the public Documents folder under DatabaseBackup.BACKUP_NAME,
        // which is where the next line looks for it.
        SettingsActivity.exportSettings(app);
        assertEquals(app.getString(com.HM.fakegps.R.string.export_successful_android_Q), ShadowToast.getTextOfLatestToast());
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), DatabaseBackup.BACKUP_NAME);
        // createTempFile already makes an empty file, so the copy needs REPLACE_EXISTING or
        // Files.copy would fail on the existing target.
        File copy = File.createTempFile("backup", ".db");
        Files.copy(backup.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // Both tables are emptied first, so any rows counted after the import can only have come
        // from the backup.
        database.deleteAllRoutes(app);
        database.deleteHistoryByFlag(RouteDatabase.TYPE_FAVOURITE);
        assertEquals(0, rows(database));
        // The import is given the same file both as a path and as a Uri.
        SettingsActivity.performImport(app, copy.getPath(), Uri.fromFile(copy));
        assertEquals(app.getString(com.HM.fakegps.R.string.import_successful), ShadowToast.getTextOfLatestToast());
        // Two rows: the one route plus the one favourite inserted before the export.
        assertEquals(2, rows(database));
    }

    @Test
    public void aFileThatIsNoBackupFailsAndKeepsTheRows() throws Exception {
        RouteDatabase database = new RouteDatabase(app).open();
        database.insertHistory("Home", 1, 2, RouteDatabase.TYPE_FAVOURITE);
        // A temp file holding plain text, so the import has something to open that is not a
        // database.
        File notABackup = File.createTempFile("notes", ".db");
        try (FileWriter writer = new FileWriter(notABackup)) {
            writer.write("just some notes, no database");
        }
        SettingsActivity.performImport(app, notABackup.getPath(), Uri.fromFile(notABackup));
        assertEquals(app.getString(com.HM.fakegps.R.string.error_importing), ShadowToast.getTextOfLatestToast());
        // The failed import leaves the single favourite in place.
        assertEquals(1, rows(database));
    }

    /** The names of the list's rows, each drawn through the adapter as the list draws it. */
    private static String rowNames(ListView list) {
        // Passing null as the recycled view makes the adapter build a fresh row for each position;
        // names are joined with commas, e.g. "..,sub,a.gpx,b.gpx".
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(ResIds.text1)).getText());
        }
        return names.toString();
    }

    @Test
    public void theFileChooserGoesDownAndUpAndHandsBackThePickedFile() throws Exception {
        // One subfolder and two files, made with b.gpx before a.gpx, so the expected listing shows
        // its own ordering rather than creation order.
        File folder = Files.createTempDirectory("chooser").toFile();
        new File(folder, "sub").mkdir();
        new File(folder, "b.gpx").createNewFile();
        File gpx = new File(folder, "a.gpx");
        gpx.createNewFile();
        // A one-element array lets the anonymous listener store the picked file in a variable it
        // may not reassign.
        final File[] picked = new File[1];
        new FilePickerBuilder().withContext(app).withStartPath(folder.getPath())
                .withListener(new FilePickerBuilder.OnFilePickedListener() {
                    @Override
                    public void onFilePicked(String filePath, File file) {
                        picked[0] = file;
                    }
                }).build().show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's dialog is an AlertDialog whose custom view is the ListView of rows.
        ListView list = (ListView) shadowOf(dialog).getView();
        // ".." comes first, then the folder, then the files by name.
        assertEquals("..,sub,a.gpx,b.gpx", rowNames(list));
        // Position 1 is "sub"; being empty, it lists only "..".
        list.performItemClick(null, 1, 1);
        assertEquals("..", rowNames(list));
        // Position 0 is "..", which climbs back to the start folder and shows its path as the
        // title.
        list.performItemClick(null, 0, 0);
        assertEquals(folder.getPath(), shadowOf(dialog).getTitle().toString());
        assertEquals("..,sub,a.gpx,b.gpx", rowNames(list));
        // Position 2 is a.gpx in the restored listing.
        list.performItemClick(null, 2, 2);
        // Runs the work queued on the main thread, so the listener call and the dismissal have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gpx, picked[0]);
        assertFalse(dialog.isShowing());
    }
}
