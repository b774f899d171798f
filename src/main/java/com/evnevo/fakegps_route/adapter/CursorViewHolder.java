/*
 * Row holder whose bind fills its views from a cursor already moved to that row.
 */
package com.evnevo.fakegps_route.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class CursorViewHolder extends RecyclerView.ViewHolder {

    public CursorViewHolder(View view) {
        super(view);
    }

    public abstract void bind(final Cursor cursor);
}
