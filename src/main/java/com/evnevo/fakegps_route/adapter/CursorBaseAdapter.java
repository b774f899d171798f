/*
 * Shows the rows of a database Cursor in a RecyclerView and keeps a multi-selection both as
 * positions and as row ids. An inner CursorAdapter holds the cursor, inflates item views and
 * supplies the item count. Before each bind a subclass moves the cursor to the row and calls
 * setHolder, because the inner bindView hands the cursor to whichever holder was set last.
 */
package com.evnevo.fakegps_route.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorBaseAdapter<T extends CursorViewHolder> extends RecyclerView.Adapter<T> {

    protected CursorAdapter cursorAdapter;
    protected final Context context;
    /**
     * SparseBooleanArray keeps its keys sorted, so getSelectedPositions returns them in ascending
     * order.
     */
    private SparseBooleanArray selectedPositions = new SparseBooleanArray();
    private ArrayList<Long> selectedIds = new ArrayList<Long>();

    private RecyclerView recyclerView;
    private T holder;

    protected CursorBaseAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    public void clearSelection() {
        // The positions are copied before clearing so that those rows can still be redrawn
        // afterwards.
        List<Integer> selection = getSelectedPositions();
        if (selectedPositions != null) {
            selectedPositions.clear();
        }
        if (selectedIds != null) {
            selectedIds.clear();
        }

        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    public void toggleSelection(int pos, long id) {
        if (selectedPositions.get(pos, false)) {
            // The long id is boxed here, so this removes the matching id value, not an index;
            // toggling (3, 42) twice first adds 42, then removes it.
            selectedIds.remove(id);
            selectedPositions.delete(pos);
        } else {
            selectedIds.add(id);
            selectedPositions.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    protected void initCursorAdapter(Cursor cursor, int flags, final int layoutId, final boolean attachToRoot) {
        cursorAdapter = new CursorAdapter(context, cursor, flags) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The view argument is ignored; the holder registered through setHolder gets the
                // cursor, which the caller has already moved to the row.
                holder.bind(cursor);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot);
            }
        };

    }

    /**
     * Closes the rows this adapter reads once the list has taken another adapter in its place.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        cursorAdapter.getCursor().close();
    }

    protected void setHolder(T holder) {
        this.holder = holder;
    }

    public boolean isSelected(int position) {
        return getSelectedPositions().contains(position);
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> items =
                new ArrayList<Integer>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); ++i) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }

    public List<Long> getSelectedIds() {
        // Returns the list the adapter keeps, not a copy, so later toggles show through.
        return selectedIds;
    }

    @Override
    public int getItemCount() {
        // Needs initCursorAdapter to have run first, which is why subclasses call it in their
        // constructors.
        return cursorAdapter.getCount();
    }

}
