/*
 * Tests HistoryFavesActivityList over a RouteDatabase holding both history and favourite rows.
 * open() starts the list for one type, runs queued work and lays out the RecyclerView so its rows
 * exist. The tests then click or long-click rows by position, fire action-mode menu items read
 * through reflection, and check the result intent or count the rows left of each type.
 */
package com.evnevo.fakegps_route;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.HM.fakegps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HistoryFavesActivityListTest {

    /**
     * Opened on the same application the activity uses, so rows inserted here are the ones it
     * lists.
     */
    private final RouteDatabase database = new RouteDatabase(RuntimeEnvironment.getApplication()).open();

    private static HistoryFavesActivityList open(int typeOfUnit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryFavesActivityList.class)
                .putExtra(HistoryFavesActivityList.typeOfUnitExtra, typeOfUnit);
        HistoryFavesActivityList activity = Robolectric.buildActivity(HistoryFavesActivityList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.faves_history_list_recycler_view);
        // Queued loading runs first; measure and layout at 1080x1920 then make the RecyclerView
        // bind its rows, so positions refer to real rows.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    private static ActionMode actionMode(HistoryFavesActivityList activity) throws Exception {
        // actionMode is private and set only by a long click, so it is read by reflection.
        Field mode = HistoryFavesActivityList.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(activity);
    }

    private int count(int type) {
        try (Cursor cursor = database.queryHistory(type, 0)) {
            return cursor.getCount();
        }
    }

    @Test
    public void pickingAHistoryRowHandsBackItsId() {
        database.insertHistory("Old place", 1, 2, RouteDatabase.TYPE_HISTORY);
        long newest = database.insertHistory("New place", 3, 4, RouteDatabase.TYPE_HISTORY);
        database.insertHistory("A favourite", 5, 6, RouteDatabase.TYPE_FAVOURITE);
        // Opened with 300, the list shows history only: position 0 is the newest history row, not
        // the favourite inserted after it.
        HistoryFavesActivityList activity = open(300);
        activity.onItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked row's id is handed back under "ROW_ID"; -1 would mean it was missing.
        assertEquals(newest, shadowOf(activity).getResultIntent().getLongExtra("ROW_ID", -1));
    }

    @Test
    public void favouritesAreDeletedOneOrAllAndRenamedAsTyped() throws Exception {
        database.insertHistory("Home", 1, 2, RouteDatabase.TYPE_FAVOURITE);
        long work = database.insertHistory("Work", 3, 4, RouteDatabase.TYPE_FAVOURITE);
        database.insertHistory("Visited", 5, 6, RouteDatabase.TYPE_HISTORY);
        // Opened with 301, the list shows the two favourites.
        HistoryFavesActivityList activity = open(301);

        activity.onItemLongClick(0);
        actionMode(activity).getMenu().performIdentifierAction(R.id.action_rename, 0);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(rename).getView();
        // The rename box is prefilled with "Work", the later favourite, so the list puts the
        // newest first.
        assertEquals("Work", input.getText().toString());
        input.setText("");
        // An emptied name is saved as is rather than refused.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor cursor = database.queryHistoryById(work, RouteDatabase.TYPE_FAVOURITE)) {
            cursor.moveToFirst();
            assertEquals("", cursor.getString(cursor.getColumnIndex("Address")));
        }

        activity.onItemLongClick(0);
        actionMode(activity).getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Deleting removes only the selected row, leaving one of the two favourites.
        assertEquals(1, count(RouteDatabase.TYPE_FAVOURITE));

        activity.onItemLongClick(0);
        // Delete-all asks for confirmation before it clears anything.
        actionMode(activity).getMenu().performIdentifierAction(R.id.action_delete_all, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(RouteDatabase.TYPE_FAVOURITE));
        // Clearing favourites leaves the history row untouched.
        assertEquals(1, count(RouteDatabase.TYPE_HISTORY));
    }
}
