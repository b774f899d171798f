/*
 * Lists saved places from a cursor, each row with its address, coordinates, formatted time and a
 * small map with a pin at the spot. Each bind moves the cursor, registers the holder and lets the
 * inner bindView call FavesHolder.bind. Clicks and long clicks go to a FavesListener by adapter
 * position, and the row's activated state follows the base class's selection. The map loads
 * asynchronously, so both bind and onMapReady place the camera, and each does so only when the
 * other has already run.
 */
package com.evnevo.fakegps_route.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.HM.fakegps.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evnevo.fakegps_route.AppUtils;

/**
 * The base class is extended as a raw type, so the overridden callbacks take a plain
 * RecyclerView.ViewHolder and cast it to FavesHolder.
 */
public class FavesHistoryAdapter extends CursorBaseAdapter {
    private static String TAG = FavesHistoryAdapter.class.getSimpleName();

    private FavesHolder.FavesListener listener;

    public FavesHistoryAdapter(Context context, Cursor cursor, RecyclerView recyclerView, FavesHolder.FavesListener listener) {
        super(context, recyclerView);
        this.listener = listener;
        initCursorAdapter(cursor, 0, R.layout.fave_history_item, false);
    }

    public FavesHolder createHolder(final ViewGroup parent, final int viewType) {
        final View view = cursorAdapter.newView(context, cursorAdapter.getCursor(), parent);
        return new FavesHolder(view, context, listener);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        releaseHolder((FavesHolder) holder);
    }

    public void releaseHolder(final FavesHolder holder) {
        if (holder.googleMap != null) {
        }
    }

    public void bindHolder(final FavesHolder holder, final int position) {
        // This must come before bindView, because the holder reads whatever row the cursor is on.
        cursorAdapter.getCursor().moveToPosition(position);
        holder.itemView.setLongClickable(true);
        holder.itemView.setClickable(true);

        setHolder(holder);
        // A null view is enough here, because the inner bindView ignores it and binds the holder
        // set just above.
        cursorAdapter.bindView(null, context, cursorAdapter.getCursor());

        // A recycled holder gets its activated flag reset from the selection for this position.
        holder.itemView.setActivated(isSelected(position));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindHolder((FavesHolder) viewHolder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class FavesHolder extends CursorViewHolder implements View.OnClickListener, View.OnLongClickListener, OnMapReadyCallback {
        public TextView addressView;
        public TextView dateView;
        public TextView latLngView;

        /**
         * This stays null until onMapReady runs, and bind checks it before it moves the camera.
         */
        GoogleMap googleMap;
        MapView mapView;
        long itemId = -1;
        /**
         * Set by bind; onMapReady uses it when the map arrives after the row was bound.
         */
        LatLng latLng = null;
        Context context;
        private FavesListener listener;

        public FavesHolder(final View view, Context context, final FavesListener listener) {
            super(view);
            this.context = context;
            view.setTag(getAdapterPosition());
            this.listener = listener;

            addressView = view.findViewById(R.id.streetTextView);
            dateView = view.findViewById(R.id.datetime);
            latLngView = view.findViewById(R.id.latlng);
            mapView = view.findViewById(R.id.mapImageView);
            // A MapView needs its lifecycle calls forwarded, so the holder creates and resumes it
            // itself before asking for the map, which arrives later in onMapReady.
            if (mapView != null) {
                mapView.onCreate(null);
                mapView.onResume();
                mapView.getMapAsync(FavesHolder.this);
            }

            view.setOnClickListener(this);
            view.setLongClickable(true);
            view.setOnLongClickListener(this);
        }

        public long getRowId() {
            return itemId;
        }

        @Override
        public void bind(Cursor cursor) {
            if (cursor != null) {
                // A failure such as a missing column stops binding at that point and shows a
                // toast; fields not yet reached keep the values of the row bound before.
                try {
                    itemId = cursor.getLong(cursor.getColumnIndex("_id"));

                    String fullAddress = cursor.getString(cursor.getColumnIndex("Address"));
                    addressView.setText(fullAddress);

                    double lat = cursor.getDouble(cursor.getColumnIndex("Lat"));
                    double lon = cursor.getDouble(cursor.getColumnIndex("Lon"));
                    latLng = new LatLng(lat, lon);
                    // A recycled row whose map is already ready moves to the new place here.
                    if (googleMap != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                        addMarker(latLng);
                    }
                    // Shown, for example, as "48.85 , 2.35".
                    latLngView.setText("" + lat + " , " + lon);

                    String dateTime = cursor.getString(cursor.getColumnIndex("Timestamp"));
                    dateView.setText(AppUtils.formatDateTime(dateTime));
                } catch (Exception e) {
                    Toast.makeText(context, "2131689586 " + e.toString(), Toast.LENGTH_SHORT).show();

                }
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The listener gets the holder's current adapter position, which RecyclerView
                // reports as -1 (NO_POSITION) while the row is being removed.
                final int position = getAdapterPosition();
                listener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final boolean consumed;
            // The listener's answer decides whether the long press is consumed; with no listener
            // it returns false and the event is passed on.
            if (listener != null) {
                final int position = getAdapterPosition();
                consumed = listener.onItemLongClick(position);
            } else {
                consumed = false;
            }
            return consumed;
        }

        @Override
        public void onMapReady(GoogleMap map) {
            MapsInitializer.initialize(context);
            googleMap = map;
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            // Camera and marker are set here only when bind has already stored a position.
            if (latLng != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                addMarker(latLng);
            }
        }

        protected void addMarker(LatLng latLng) {
            // The marker title is the plain pair, for example "48.85,2.35".
            String tag = "" + latLng.latitude + "," + latLng.longitude;
            MarkerOptions marker = new MarkerOptions()
                    .title(tag)
                    .position(latLng)
                    .visible(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_pin_single));
            if (googleMap != null) {
                // Clearing first keeps a reused map at a single marker after it is bound to
                // another row.
                googleMap.clear();
                googleMap.addMarker(marker);
            }
        }

        public interface FavesListener {
            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }
    }

}
