package com.evnevo.fakegps_route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.HM.fakegps.R;
import com.evnevo.fakegps_route.adapter.FavesHistoryAdapter;
import com.evnevo.fakegps_route.adapter.FavesHistoryAdapter.FavesHolder;
import com.evnevo.fakegps_route.adapter.FavesHistoryAdapter.FavesHolder.FavesListener;
import com.evnevo.fakegps_route.data.Preferences;

import java.util.List;

/**
 * Lists saved history or favourite locations from RouteDatabase and returns the chosen row's id to
 * the caller. listType is 0 (history) when the TypeOfUnit extra is 300 or absent and 1 for any
 * other value. It selects the sort preference, the query, the title and the action-mode menu. A
 * tap returns ROW_ID and finishes, while a long press starts a contextual mode in which taps
 * toggle selection and the actions delete rows, delete all rows of this type after confirmation,
 * or rename one favourite. Each change calls reloadList, which reruns the query with the current
 * sort and builds a new adapter.
 */
public class HistoryFavesActivityList extends AppCompatActivity implements
        FavesListener {

    public static String typeOfUnitExtra = "TypeOfUnit";

    Context context;
    TextView emptyView;
    ProgressBar progressBar;
    int sortMode;
    /**
     * 0 means history and 1 means favourites, as mapped in onCreate.
     */
    int listType = 0;

    private RecyclerView recyclerView;
    private FavesHistoryAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RouteDatabase database;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null only while contextual selection is active. onItemClick uses it to choose between
     * selecting a row and returning a result, and onDestroyActionMode resets it.
     */
    private ActionMode actionMode;

    /**
     * Toggles one row and then updates the action-mode title with the selected count. For example,
     * selecting two favourites sets the title to "2" and hides rename.
     */
    private void updateSelection(int position, long rowId) {
        // update selection
        adapter.toggleSelection(position, rowId);

        // finishes action mode when no item selected
        int count = adapter.getSelectedCount();
        // Deselecting the last row ends the action mode instead of showing a count of 0.
        if (count == 0) {
            adapter.clearSelection();
            actionMode.finish();
        } else {
            // show or hide edit action

            if (listType > 0){
                MenuItem editItem = actionMode.getMenu().findItem(R.id.action_rename);
                if (editItem != null) {
                    // Rename edits a single row, so it is shown only when exactly one row is
                    // selected. Only the favourites menu contains it, hence the null check.
                    if (count > 1)
                        editItem.setVisible(false);
                    else
                        editItem.setVisible(true);
                }
            }

            actionMode.setTitle(String.valueOf(count));
            // invalidate re-runs onPrepareActionMode so the mode's menu can be refreshed.
            actionMode.invalidate();
        }
    }

    protected void loadSortPreference() {
        // History and favourites each keep their own sort mode.
        this.sortMode = (this.listType == 0) ? Preferences.getHistorySort(this.context) : Preferences.getFavesSort(this.context);
    }

    @Override
    public void onItemClick(int position) {

        long rowId = ((FavesHolder) recyclerView.findViewHolderForAdapterPosition(position)).getRowId();

        if (actionMode != null) {
            updateSelection(position, rowId);
        } else {

            Intent returnIntent = new Intent();

            Bundle bundle = new Bundle();

            // The caller reads the picked row back under the key "ROW_ID".
            bundle.putLong("ROW_ID", rowId);

            returnIntent.putExtras(bundle);

            setResult(RESULT_OK, returnIntent);
            finish();

        }
    }

    /**
     * A fresh adapter is built on every reload, so any selection held by the old adapter is
     * discarded.
     */
    protected void reloadList() {
        loadSortPreference();

        Cursor cursor = this.database.queryHistory(this.listType, this.sortMode);

        // When the cursor is null or empty, it is closed, the empty text is shown and the adapter
        // field keeps whichever adapter was set before.
        if (cursor != null && cursor.getCount() > 0) {
            emptyView.setVisibility(View.GONE);

            adapter = new FavesHistoryAdapter(this.context, cursor, recyclerView, this);
            recyclerView.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            if (cursor != null)
                cursor.close();
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {

        if (actionMode == null) {
            // The mode is started before toggling so that updateSelection has a mode to update.
            actionMode = startSupportActionMode(actionModeCallback);
        }

        // -1 marks a row whose view holder is not available. The delete action skips ids below 0.
        long rowId = -1;
        FavesHolder favesHolder = (FavesHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (favesHolder != null)
            rowId = favesHolder.getRowId();

        updateSelection(position, rowId);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fave_history_recyclerview);

        context = this;
        database = new RouteDatabase(context);
        database.open();

        Toolbar toolbar = findViewById(R.id.toolbar);
        emptyView = findViewById(R.id.list_empty);
        progressBar = findViewById(R.id.progress_bar);

        Intent intentData = getIntent();
        if (intentData != null && intentData.hasExtra(typeOfUnitExtra)) {
            // The default of 300 means a missing value also counts as history. For example, an
            // extra of 300 gives 0 and an extra of 301 gives 1.
            listType = getIntent().getExtras().getInt(typeOfUnitExtra, 300);

            listType = (listType == 300) ? 0 : 1;

            if (listType > 0)
                setTitle(R.string.menu_faves);

        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recyclerView = findViewById(R.id.faves_history_list_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        reloadList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_sort, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                this.finish();
                break;

            case R.id.action_sort:

                // The sort mode is reloaded so the dialog preselects the stored mode for the
                // current list type.
                loadSortPreference();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.menu_sort);
                builder.setSingleChoiceItems(this.getResources()
                                .getStringArray(R.array.sort_mode_text), sortMode,
                        null);
                builder.setPositiveButton(R.string.menu_sort,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The checked position is an index into sort_mode_text. It is
                                // saved for the current list type before the list reloads.
                                sortMode = ((AlertDialog) dialog)
                                        .getListView().getCheckedItemPosition();


                                if (listType > 0)
                                    Preferences.saveFavesSort(context, sortMode);
                                else
                                    Preferences.saveHistorySort(context, sortMode);

                                reloadList();
                            }
                        });

                builder.create().show();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private class ActionModeCallback implements ActionMode.Callback {
        private final String tag = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode,
                                          Menu menu) {

            // Favourites get a rename action in addition to delete.
            if (listType > 0)
                mode.getMenuInflater().inflate(R.menu.context_menu_list_delete_rename,
                        menu);
            else
                mode.getMenuInflater().inflate(R.menu.context_menu_list_delete,
                        menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode,
                                           Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode,
                                           MenuItem item) {

            boolean result = false;
            // Selected ids are read once, before the chosen action runs.
            List<Long> selectedIds = adapter.getSelectedIds();

            switch (item.getItemId()) {
                case R.id.action_delete:

                    if (adapter != null && database != null) {
                        for (long rowId : selectedIds) {
                            // Ids of -1, recorded when a long-pressed row had no view holder, are
                            // skipped.
                            if (rowId > -1)
                                database.deleteHistory(rowId);
                        }

                        reloadList();
                    } else {
                        //can't delete
                        Toast.makeText(context, R.string.error_delete, Toast.LENGTH_LONG).show();

                    }

                    // Finishing the mode triggers onDestroyActionMode, which clears the selection.
                    mode.finish();
                    result = true;
                    break;
                case R.id.action_delete_all:

                    if (adapter == null || database == null) {
                        Toast.makeText(context,
                                R.string.error_delete, Toast.LENGTH_LONG).show();
                        mode.finish();
                        result = true;
                        break;
                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            context);
                    alertDialogBuilder.setCancelable(true)
                            .setIcon(R.mipmap.ic_info_outline_black)
                            .setTitle(R.string.menu_delete_all)
                            .setMessage(R.string.are_you_sure)
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.cancel();
                                        }
                                    })
                            .setPositiveButton(R.string.menu_delete_all,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            // Deletes every row of the current list type, not only
                                            // the selected rows.
                                            database.deleteHistoryByFlag(listType);
                                            dialog.cancel();
                                            reloadList();
                                        }

                                    });

                    alertDialogBuilder.create().show();
                    // The action mode ends immediately while the confirmation dialog stays open.
                    // The dialog's buttons act on their own.
                    mode.finish();
                    result = true;
                    break;

                case R.id.action_rename: {

                    if (adapter == null || database == null) {
                        Toast.makeText(context,
                                R.string.error_edit, Toast.LENGTH_LONG).show();
                        mode.finish();
                        result = true;
                        break;
                    }

                    if (selectedIds.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                context);
                        // Only the first selected id is renamed. updateSelection hides rename
                        // whenever more than one row is selected.
                        final long rowId = selectedIds.get(0);

                        String originalValue = "";
                        // The row's current Address value prefills the text box. The box stays
                        // empty if no row is found.
                        Cursor c = database.queryHistoryById(rowId, listType);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                originalValue = c.getString(c
                                        .getColumnIndex("Address"));
                            }

                            c.close();
                        }

                        builder.setTitle(context.getString(R.string.menu_edit));

                        final EditText input = new EditText(context);
                        input.setText(originalValue);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        input.setLayoutParams(lp);
                        builder.setView(input);

                        builder.setPositiveButton(R.string.save_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        // The entered text replaces the address as typed,
                                        // including an empty string.
                                        database.updateHistoryAddress(rowId, input
                                                .getText().toString());

                                        reloadList();
                                    }
                                });

                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.show();
                    } else {
                        Toast.makeText(context, R.string.error_edit,
                                Toast.LENGTH_LONG).show();
                    }

                    mode.finish();
                    result = true;
                    break;
                }

                default:
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode clears all selections and resets actionMode, so the next tap returns
            // a result again.
            adapter.clearSelection();
            actionMode = null;
        }
    }
}
