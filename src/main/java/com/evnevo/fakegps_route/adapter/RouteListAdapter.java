/*
 * Lists saved routes from a cursor, each row with a stored thumbnail, title, travel mode,
 * distance, duration, speed, hold-or-repeat setting and formatted time. It inflates route_item
 * through the base class's inner CursorAdapter. Each bind moves the cursor to the position,
 * registers the holder, lets the inner bindView call RouteHolder.bind, and then sets the activated
 * state from the selection. Clicks and long clicks go to a RouteListener with the holder's adapter
 * position.
 */
package com.evnevo.fakegps_route.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.HM.fakegps.R;
import com.evnevo.fakegps_route.AppUtils;
import com.evnevo.fakegps_route.ThumbnailFiles;
import com.evnevo.fakegps_route.data.Preferences;

/**
 * The base class is extended as a raw type, so onBindViewHolder receives a plain
 * RecyclerView.ViewHolder and casts it to RouteHolder.
 */
public class RouteListAdapter extends CursorBaseAdapter {
    private static String TAG = RouteListAdapter.class.getSimpleName();

    private RouteHolder.RouteListener listener;

    public RouteListAdapter(Context context, Cursor cursor, RecyclerView recyclerView, RouteHolder.RouteListener listener) {
        super(context, recyclerView);
        this.listener = listener;
        initCursorAdapter(cursor, 0, R.layout.route_item, false);
    }


    public RouteHolder createHolder(final ViewGroup parent, final int viewType) {

        final View view = cursorAdapter.newView(context, cursorAdapter.getCursor(), parent);
        return new RouteHolder(view, context, listener);
    }


    public void bindHolder(final RouteHolder holder, final int position) {

        // Order matters: the cursor must be on this row and the holder registered before bindView,
        // which ignores its null view and binds the registered holder.
        cursorAdapter.getCursor().moveToPosition(position);
        holder.itemView.setLongClickable(true);
        holder.itemView.setClickable(true);

        setHolder(holder);
        cursorAdapter.bindView(null, context, cursorAdapter.getCursor());

        // A recycled holder gets its activated flag reset from this position's selection.
        holder.itemView.setActivated(isSelected(position));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindHolder((RouteHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public static class RouteHolder extends CursorViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView imageView;
        public TextView titleView;
        public TextView routeModeView;
        public TextView distanceView;
        public TextView dateView;
        public TextView durationView;
        public TextView speedView;
        public TextView willHoldView;

        /**
         * Holds the _id of the row last bound, and -1 before any bind.
         */
        long itemId = -1;
        Context context;
        public RelativeLayout layout;
        private RouteListener listener;

        public RouteHolder(final View view, Context context, final RouteListener listener) {
            super(view);
            this.context = context;
            view.setTag(getAdapterPosition());
            this.listener = listener;
            imageView = view.findViewById(R.id.routeImage);
            titleView = view.findViewById(R.id.titleView);
            routeModeView = view.findViewById(R.id.route_mode);
            distanceView = view.findViewById(R.id.distance);
            durationView = view.findViewById(R.id.duration);
            dateView = view.findViewById(R.id.datetime);
            speedView = view.findViewById(R.id.speed);
            willHoldView = view.findViewById(R.id.will_hold_or_repeat);
            // The listeners go on the whole row, so a tap anywhere in it reports the position.
            layout = view.findViewById(R.id.mainLayout);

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
                // The two try blocks are separate, so a failed thumbnail load is only logged and
                // the text fields are still filled.
                try {
                    // The thumbnail key is the row _id plus "_route". If no bitmap is found, the
                    // image view is hidden, as in a new row.
                    Bitmap thumbnail = ThumbnailFiles.loadThumb(context, (cursor.getString(cursor.getColumnIndex("_id")) + "_route"));
                    if (thumbnail != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(thumbnail);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                try {
                    Resources resources = context.getResources();
                    // From here on, a failure such as a missing column shows a toast and leaves
                    // later fields with the values of the row bound before.
                    itemId = cursor.getLong(cursor.getColumnIndex("_id"));

                    String routeTitle = cursor.getString(cursor.getColumnIndex("Title"));
                    titleView.setText(routeTitle);

                    String routeModeId = cursor.getString(cursor.getColumnIndex("RouteMode"));
                    // The stored mode id is turned into a travel mode through Preferences, and its
                    // text goes into the route_mode_textview template.
                    String travelModeName = Preferences.getRoutingTravelMode(context, routeModeId).toString();
                    String routeMode = String.format(resources.getString(R.string.route_mode_textview), travelModeName);
                    routeModeView.setText(routeMode);

                    double distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
                    // The distance is converted to the user's unit and shown with grouping and
                    // three decimals; 1234.5 in that unit gives "1,234.500" plus the unit label in
                    // an English locale.
                    String distanceText = String.format("%,1.3f %1s", AppUtils.convertDistance(context, distance), AppUtils.getDistanceUnitLabel(context));
                    distanceView.setText(String.format(resources.getString(R.string.distance_textview), distanceText));

                    // The Duration column goes to AppUtils.formatDuration, and the result is
                    // placed into the duration_textview template.
                    Double durationSeconds = cursor.getDouble(cursor.getColumnIndex("Duration"));
                    String duration = AppUtils.formatDuration(durationSeconds);
                    durationView.setText(duration);
                    durationView.setText(String.format(resources.getString(R.string.duration_textview), duration));

                    float speed = cursor.getFloat(cursor.getColumnIndex("Speed"));
                    // Speed formatting has its own try, so a failure here is only logged and the
                    // hold/repeat and date fields are still set.
                    try {
                        String speedText = String.format("%,1.2f %1s", speed, AppUtils.getSpeedUnitLabel(context));
                        speedView.setText(String.format(resources.getString(R.string.speed_textview), speedText));
                    } catch (Exception es) {
                        Log.e(TAG, "speed err" + es.toString());
                    }

                    // The text defaults to disabled, and a positive ShouldHold wins over
                    // ShouldRepeat, so a row with both set to 1 shows the hold text.
                    String repetition = resources.getString(R.string.is_repeat_hold_disabled_textview);
                    int willHold = cursor.getInt(cursor.getColumnIndex("ShouldHold"));
                    int willRepeat = cursor.getInt(cursor.getColumnIndex("ShouldRepeat"));
                    if (willHold > 0) {
                        repetition = resources.getString(R.string.is_hold_enabled_textview);
                    } else if (willRepeat > 0) {
                        repetition = resources.getString(R.string.is_repeat_enabled_textview);
                    }

                    willHoldView.setText(repetition);

                    // The string from the Timestamp column is reformatted for display by
                    // AppUtils.formatDateTime.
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
                // The listener gets the current adapter position, which RecyclerView reports as -1
                // (NO_POSITION) while the row is being removed.
                final int position = getAdapterPosition();
                listener.onItemClick(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final boolean consumed;
            // The listener decides whether the long press is consumed; without one the method
            // returns false, so the event goes on.
            if (listener != null) {
                final int position = getAdapterPosition();
                consumed = listener.onItemLongClick(position);
            } else {
                consumed = false;
            }
            return consumed;
        }


        /**
         * The callbacks get adapter positions, which match cursor rows because bindHolder moves
         * the cursor to that same position.
         */
        public interface RouteListener {
            void onItemClick(int position);

            boolean onItemLongClick(int position);
        }
    }

}
