/*
 * Wraps one SQLite database with four tables: route settings, one row per route waypoint, each
 * route's points as JSON text, and history and favourite places told apart by Type. open() must
 * run before any other call, because every insert, query and delete goes through db, which open()
 * sets. Queries hand back raw cursors, which the caller must close. Sort modes become ORDER BY
 * clauses through orderBy. Backups first call checkpoint, then replaceWith attaches the backup
 * file and copies each table listed in TABLES inside one transaction.
 */
package com.evnevo.fakegps_route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved routes with their waypoints, and the history and favourite places. Cursors carry the
 * column names the adapters and Tasker read; sort modes follow R.array.sort_mode_text.
 */
public class RouteDatabase {

    /**
     * SQLiteOpenHelper creates a file under this name in the app's database folder, and onCreate
     * runs only when that file does not exist yet.
     */
    public static final String DATABASE_NAME = "routes.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_ROUTES = "routes";
    static final String TABLE_WAYPOINTS = "waypoints";
    static final String TABLE_REAL_WAYPOINTS = "real_waypoints";
    static final String TABLE_HISTORY = "history";
    /**
     * replaceWith clears and copies the tables in this order, so every name must exist in both the
     * live and the backup database.
     */
    static final String[] TABLES = {TABLE_ROUTES, TABLE_WAYPOINTS, TABLE_REAL_WAYPOINTS, TABLE_HISTORY};

    /** History rows are of type 0, favourites of type 1. */
    public static final int TYPE_HISTORY = 0;
    public static final int TYPE_FAVOURITE = 1;

    /**
     * Indexed by sort mode: 0 newest first, 1 oldest first, 2 name A to Z, 3 name Z to A, case
     * ignored. The %s slots take the name column from orderBy, and _id breaks ties between equal
     * timestamps.
     */
    private static final String[] SORT_ORDERS = {"Timestamp DESC, _id DESC", "Timestamp ASC, _id ASC",
            "%s COLLATE NOCASE ASC", "%s COLLATE NOCASE DESC"};

    /**
     * The helper owns the connection, and db is the handle from the last open(), null until then.
     */
    private final Helper helper;
    private SQLiteDatabase db;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // RouteId in the two waypoint tables holds a routes._id with no foreign key, so
            // deleteRoute removes the child rows itself. Timestamp holds
            // System.currentTimeMillis().
            db.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, Accuracy REAL,"
                    + " Altitude REAL, Speed REAL, Distance REAL, Duration REAL, ShouldHold INTEGER,"
                    + " ShouldRepeat INTEGER, RouteMode TEXT, RandomSpeed INTEGER, Timestamp INTEGER)");
            db.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, RouteId INTEGER,"
                    + " Lat REAL, Lon REAL)");
            db.execSQL("CREATE TABLE real_waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, RouteId INTEGER,"
                    + " Waypoints TEXT)");
            // Type holds TYPE_HISTORY or TYPE_FAVOURITE, and every history query filters on it.
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, Address TEXT, Lat REAL,"
                    + " Lon REAL, Timestamp INTEGER, Type INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public RouteDatabase(Context context) {
        // The application context is kept so that the helper holds no activity.
        helper = new Helper(context.getApplicationContext());
    }

    /**
     * Returns this so that a call can chain, as in new RouteDatabase(context).open().
     */
    public RouteDatabase open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper closes db, so isOpen turns false even though db stays non-null.
        helper.close();
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    private static String orderBy(int sortMode, String nameColumn) {
        // An out-of-range mode falls back to 0: orderBy(2, "Title") gives "Title COLLATE NOCASE
        // ASC", and orderBy(7, "Title") gives "Timestamp DESC, _id DESC". Patterns without %s
        // ignore the extra format argument.
        String order = SORT_ORDERS[sortMode >= 0 && sortMode < SORT_ORDERS.length ? sortMode : 0];
        return String.format(order, nameColumn);
    }

    private static String[] args(Object... values) {
        // Turns selection values into bind strings, for example args(5L, 1) gives {"5", "1"}.
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    // -------------------------------------------------------------------------
    // Routes
    // -------------------------------------------------------------------------

    public long insertRoute(String title, float accuracy, float altitude, float speed, double distance,
                            double duration, int shouldHold, int shouldRepeat, String routeMode, int randomSpeed) {
        ContentValues values = new ContentValues();
        values.put("Title", title);
        values.put("Accuracy", accuracy);
        values.put("Altitude", altitude);
        values.put("Speed", speed);
        values.put("Distance", distance);
        values.put("Duration", duration);
        values.put("ShouldHold", shouldHold);
        values.put("ShouldRepeat", shouldRepeat);
        values.put("RouteMode", routeMode);
        values.put("RandomSpeed", randomSpeed);
        // The insert time is what sort modes 0 and 1 order by. insert returns the new row id, or
        // -1 when it fails.
        values.put("Timestamp", System.currentTimeMillis());
        return db.insert(TABLE_ROUTES, null, values);
    }

    public long insertWaypoint(long routeId, double lat, double lon) {
        ContentValues values = new ContentValues();
        values.put("RouteId", routeId);
        values.put("Lat", lat);
        values.put("Lon", lon);
        // One row per point, and the points keep their order only through the growing _id.
        return db.insert(TABLE_WAYPOINTS, null, values);
    }

    /** The route's points as one JSON text, the form Tasker.loadWaypoints reads. */
    public long insertRealWaypoint(long routeId, String waypointsJson) {
        ContentValues values = new ContentValues();
        values.put("RouteId", routeId);
        values.put("Waypoints", waypointsJson);
        return db.insert(TABLE_REAL_WAYPOINTS, null, values);
    }

    public Cursor queryRealWaypoints(long routeId) {
        // Ordered by _id so that the earliest saved JSON row comes first.
        return db.query(TABLE_REAL_WAYPOINTS, null, "RouteId = ?", args(routeId), null, null, "_id");
    }

    public Cursor queryRoute(long routeId) {
        return db.query(TABLE_ROUTES, null, "_id = ?", args(routeId), null, null, null);
    }

    public Cursor queryRouteByTitle(String title) {
        // Titles can repeat, so the newest route with this title comes first.
        return db.query(TABLE_ROUTES, null, "Title = ?", new String[]{title}, null, null, "_id DESC");
    }

    public Cursor queryRoutesSorted(int sortMode) {
        return db.query(TABLE_ROUTES, null, null, null, null, null, orderBy(sortMode, "Title"));
    }

    public void deleteRoute(long routeId) {
        // Child rows are matched by RouteId, since nothing cascades from the route row.
        db.delete(TABLE_ROUTES, "_id = ?", args(routeId));
        db.delete(TABLE_WAYPOINTS, "RouteId = ?", args(routeId));
        db.delete(TABLE_REAL_WAYPOINTS, "RouteId = ?", args(routeId));
    }

    /** Every route, its waypoints and its thumbnail. */
    public void deleteAllRoutes(Context context) {
        // The ids are read before the rows go, because each thumbnail key is built as
        // "<id>_route". A false return for a missing file is ignored.
        try (Cursor cursor = db.query(TABLE_ROUTES, new String[]{"_id"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ThumbnailFiles.deleteThumb(context, cursor.getLong(0) + "_route");
            }
        }
        // Empties the tables without a WHERE clause, and AUTOINCREMENT still does not reuse the
        // old ids.
        db.delete(TABLE_ROUTES, null, null);
        db.delete(TABLE_WAYPOINTS, null, null);
        db.delete(TABLE_REAL_WAYPOINTS, null, null);
    }

    // -------------------------------------------------------------------------
    // History (type 0) and favourites (type 1)
    // -------------------------------------------------------------------------

    public long insertHistory(String address, double lat, double lon, int type) {
        ContentValues values = new ContentValues();
        values.put("Address", address);
        values.put("Lat", lat);
        values.put("Lon", lon);
        // The history sort modes 0 and 1 order by this time.
        values.put("Timestamp", System.currentTimeMillis());
        values.put("Type", type);
        return db.insert(TABLE_HISTORY, null, values);
    }

    public Cursor queryHistory(int type, int sortMode) {
        return db.query(TABLE_HISTORY, null, "Type = ?", args(type), null, null, orderBy(sortMode, "Address"));
    }

    public Cursor queryHistoryById(long rowId, int type) {
        // Matching Type as well means an id from one list never returns a row of the other list.
        return db.query(TABLE_HISTORY, null, "_id = ? AND Type = ?", args(rowId, type), null, null, null);
    }

    public void deleteHistory(long rowId) {
        db.delete(TABLE_HISTORY, "_id = ?", args(rowId));
    }

    public void deleteHistoryByFlag(int type) {
        // Clears the whole list of one type, either history or favourites.
        db.delete(TABLE_HISTORY, "Type = ?", args(type));
    }

    public void updateHistoryAddress(long rowId, String address) {
        ContentValues values = new ContentValues();
        values.put("Address", address);
        // Only Address changes and Timestamp stays, so the row keeps its place in a time sort.
        db.update(TABLE_HISTORY, values, "_id = ?", args(rowId));
    }

    // -------------------------------------------------------------------------
    // Backups
    // -------------------------------------------------------------------------

    /** Writes what the log still holds into the database file, so that the file can be copied. */
    void checkpoint() {
        db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).close();
    }

    /**
     * Replaces every route, waypoint, history row and favourite with those of the backup file.
     * Throws, and keeps the rows as they were, when the file is not such a backup.
     */
    void replaceWith(String backupPath) {
        // Attaching the file under the schema name "backup" lets one connection read both
        // databases. The path is passed as a bound argument.
        db.execSQL("ATTACH DATABASE ? AS backup", new Object[]{backupPath});
        // The outer finally detaches even when copying throws, so a later call can attach under
        // the same name again.
        try {
            // If a copy fails, for example because a table or column is missing, the transaction
            // rolls back the deletes and the rows stay as they were.
            db.beginTransaction();
            try {
                for (String table : TABLES) {
                    db.delete(table, null, null);
                    // SELECT * needs each backup table to have the same columns in the same order.
                    // Ids are copied unchanged, so RouteId links keep matching.
                    db.execSQL("INSERT INTO " + table + " SELECT * FROM backup." + table);
                }
                // Without this mark, endTransaction rolls back everything done in the loop.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.execSQL("DETACH DATABASE backup");
        }
    }
}
