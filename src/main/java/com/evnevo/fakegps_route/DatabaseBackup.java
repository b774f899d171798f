package com.evnevo.fakegps_route;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Export of the saved routes, history and favourites as a copy of the database file, and import
 * of such a copy in their place.
 */
public class DatabaseBackup {

    public static final String BACKUP_NAME = "routes_backup.db";
    private static final String PACKAGE_NAME = "com.HM.fakegps";

    /** Android 11 and later: the backup goes to the shared Documents folder. */
    public static File exportToDocuments(Context context) throws IOException {
        RouteDatabase database = new RouteDatabase(context).open();
        try {
            database.checkpoint();
            File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            documents.mkdirs();
            File backup = new File(documents, BACKUP_NAME);
            copy(new FileInputStream(context.getDatabasePath(RouteDatabase.DATABASE_NAME)), backup);
            return backup;
        } finally {
            database.close();
        }
    }

    /** Before Android 11: the backup goes to the root of external storage. */
    public static File backupToExternal() throws IOException {
        File database = new File(Environment.getDataDirectory(),
                "data/" + PACKAGE_NAME + "/databases/" + RouteDatabase.DATABASE_NAME);
        File backup = new File(Environment.getExternalStorageDirectory(), BACKUP_NAME);
        copy(new FileInputStream(database), backup);
        return backup;
    }

    public static boolean importFromUri(RouteDatabase database, Uri uri, Context context) throws IOException {
        File copy = File.createTempFile("import", ".db", context.getCacheDir());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            copy(in, copy);
            return importFromPath(database, copy.getPath());
        } finally {
            copy.delete();
        }
    }

    /** False, with nothing changed, when the file is no backup of this app. */
    public static boolean importFromPath(RouteDatabase database, String path) {
        if (!isBackup(path)) {
            return false;
        }
        try {
            database.replaceWith(path);
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Opened on its own, read only, with an error handler that leaves a damaged file alone, so
     * that a file that is no database is never attached to the app's own.
     */
    private static boolean isBackup(String path) {
        DatabaseErrorHandler keepFile = new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase db) {
            }
        };
        try (SQLiteDatabase backup = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, keepFile)) {
            String tables = "type = 'table' AND name IN (?, ?, ?, ?)";
            return DatabaseUtils.queryNumEntries(backup, "sqlite_master", tables, RouteDatabase.TABLES)
                    == RouteDatabase.TABLES.length;
        } catch (SQLiteException e) {
            return false;
        }
    }

    private static void copy(InputStream in, File to) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
    }
}
