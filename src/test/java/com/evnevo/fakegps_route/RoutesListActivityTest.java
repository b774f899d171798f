/*
 * Exercises RoutesListActivity under Robolectric. GPX text is written to temp files and fed
 * through onActivityResult as a picked document. The RecyclerView rows and RouteDatabase are then
 * read to check import, sorting, single and bulk deletion, thumbnail binding, and the error toast
 * for a file without points. Rows inserted before the activity is built show up in its list, as
 * the thumbnail test relies on.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.HM.fakegps.R;
import com.evnevo.fakegps_route.adapter.RouteListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RoutesListActivityTest {

    /**
     * createTempFile appends random digits to the prefix, so the imported route's title only
     * starts with the given name. That is why titles are compared with startsWith.
     */
    private static Uri gpxFile(String name, String content) throws Exception {
        File file = File.createTempFile(name, ".gpx");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return Uri.fromFile(file);
    }

    /** Hands the picked document back as the system picker would, then waits for the import. */
    private static void importFile(RoutesListActivity activity, Uri uri) throws Exception {
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(uri));
        // Import ends in a toast either way, so this waits up to 100 rounds of 20 ms for one. A
        // toast left from an earlier import would end the wait at once, hence the reset between
        // imports.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String titleAt(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.titleView)).getText().toString();
    }

    @Test
    public void importedGpxIsListedSortedDeletedAndAllDeleted() throws Exception {
        RoutesListActivity activity = Robolectric.buildActivity(RoutesListActivity.class).setup().get();
        importFile(activity, gpxFile("b_walk", "<gpx><trk><trkseg><trkpt lat=\"0\" lon=\"0\"/>"
                + "<trkpt lat=\"0.01\" lon=\"0\"/><trkpt lat=\"0.02\" lon=\"0\"/></trkseg></trk></gpx>"));
        // The bracketed count is the points read: three trkpt entries.
        assertEquals(activity.getString(R.string.import_successful) + " (3)", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        importFile(activity, gpxFile("a_walk", "<gpx><rte><rtept lat=\"1\" lon=\"1\"/><rtept lat=\"1.01\" lon=\"1\"/></rte></gpx>"));

        RouteDatabase database = new RouteDatabase(activity).open();
        try (Cursor cursor = database.queryRoutesSorted(0)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToLast();
            // Under sort 0, a_walk comes first, so the last row is b_walk. Its 0.02 degrees of
            // latitude at about 111.2 km per degree is about 2224 m, within 2 m. a_walk's 0.01
            // degrees would give about 1112 m.
            assertEquals(2224, cursor.getDouble(cursor.getColumnIndex("Distance")), 2);
        }
        RecyclerView list = activity.findViewById(R.id.routes_list_recycler_view);
        assertTrue(titleAt(list, 0).startsWith("a_walk"));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        AlertDialog sort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Checking item 1 and pressing OK picks the sort that puts b_walk first.
        sort.getListView().setItemChecked(1, true);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(titleAt(list, 0).startsWith("b_walk"));

        activity.onItemLongClick(0);
        // actionMode is private, so it is read by reflection to run its menu items as a toolbar
        // tap would.
        Field mode = RoutesListActivity.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(activity)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Deleting the long-clicked row 0, which is b_walk, leaves only a_walk.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(titleAt(list, 0).startsWith("a_walk"));

        activity.onItemLongClick(0);
        ((ActionMode) mode.get(activity)).getMenu().performIdentifierAction(R.id.action_delete_all, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the confirmation run before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_empty).getVisibility());
        try (Cursor cursor = database.queryRoutesSorted(0)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void aRecycledRowHidesTheThumbnailOfARouteWithoutOne() throws Exception {
        RouteDatabase database = new RouteDatabase(RuntimeEnvironment.getApplication()).open();
        // The first insert's id names its thumbnail, <id>_route.png under files/thumbs; the second
        // route has none.
        long first = database.insertRoute("a_thumb", 1, 65, 5f, 100, 10, 0, 0, "walking", 0);
        database.insertRoute("b_plain", 1, 65, 5f, 100, 10, 0, 0, "walking", 0);
        File thumbs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "thumbs");
        thumbs.mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(thumbs, first + "_route.png"))) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        RoutesListActivity activity = Robolectric.buildActivity(RoutesListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.routes_list_recycler_view);
        RouteListAdapter adapter = (RouteListAdapter) list.getAdapter();
        // One holder is bound twice to imitate recycling: position 1 is a_thumb and position 0 is
        // b_plain. The second bind must hide the image that the first bind showed.
        RouteListAdapter.RouteHolder holder = adapter.createHolder(list, 0);
        adapter.bindHolder(holder, 1);
        assertEquals("a_thumb", holder.titleView.getText().toString());
        assertEquals(View.VISIBLE, holder.imageView.getVisibility());
        adapter.bindHolder(holder, 0);
        assertEquals("b_plain", holder.titleView.getText().toString());
        assertEquals(View.GONE, holder.imageView.getVisibility());
    }

    @Test
    public void aGpxWithoutPointsShowsTheImportError() throws Exception {
        RoutesListActivity activity = Robolectric.buildActivity(RoutesListActivity.class).setup().get();
        // Well-formed GPX with no trkpt or rtept leaves nothing to import.
        importFile(activity, gpxFile("empty", "<gpx><metadata/></gpx>"));
        assertEquals(activity.getString(R.string.error_importing_file), ShadowToast.getTextOfLatestToast());
    }
}
