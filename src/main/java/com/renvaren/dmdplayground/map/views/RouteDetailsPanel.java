package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * The details of a GPX file over the map: its name, routes and tracks, whether it shows on the
 * map, and its actions, told to the listener.
 */
public class RouteDetailsPanel extends LinearLayout {

    public interface ActionListener {
        void onBack();
        void onEdit(GpxFile track);
        void onToggleFavorite(GpxFile track);
        void onWaypoints(GpxFile track);
        void onExport(GpxFile track);
        void onShare(GpxFile track);
        void onStatusClicked(GpxFile track);
        void onSaveTrack(GpxFile track);
        void onTracksSelected(GpxFile track);
        void onClearGroup(GpxFile track);
        void onRoutes(GpxFile track);
        void onRemoveAll(GpxFile track);
        void onOptionsChanged(GpxFile track, float distanceMeters, int elevationGain, boolean fromSelection);
        void onOpenRoute(GpxFile track);
        void onUpgrade(GpxFile track);
        void onSyncChanged(GpxFile track, boolean highlightOnMap);
        void onShowHint(GpxFile track);
        void onNavigate(GpxFile track);
    }

    public final GpxFile track;
    public final TextView summary;
    public final CheckBox shownOnMap;

    public RouteDetailsPanel(Context context, GpxFile track, ActionListener listener) {
        super(context);
        this.track = track;
        setOrientation(VERTICAL);
        int pad = DisplayUtils.getScaledPx(10);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(0xEE1A1A2E);
        setClickable(true);

        TextView title = new TextView(context);
        title.setText(track.getName());
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(title);
        summary = new TextView(context);
        summary.setTextColor(0xFFB0BEC5);
        addView(summary);
        shownOnMap = new CheckBox(context);
        shownOnMap.setText(R.string.route_details_shown);
        shownOnMap.setTextColor(0xFFFFFFFF);
        addView(shownOnMap);

        LinearLayout actions = new LinearLayout(context);
        add(actions, R.string.route_toolbar_back, listener::onBack);
        add(actions, R.string.route_details_open, () -> listener.onOpenRoute(track));
        add(actions, R.string.route_toolbar_edit, () -> listener.onEdit(track));
        add(actions, R.string.route_details_share, () -> listener.onShare(track));
        add(actions, R.string.route_toolbar_export, () -> listener.onExport(track));
        add(actions, R.string.route_toolbar_save, () -> listener.onSaveTrack(track));
        add(actions, R.string.route_details_waypoints, () -> listener.onWaypoints(track));
        add(actions, R.string.route_details_routes, () -> listener.onRoutes(track));
        add(actions, R.string.route_details_remove, () -> listener.onRemoveAll(track));
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(actions);
        addView(scroll, new LayoutParams(-1, -2));
        refresh();
        shownOnMap.setOnCheckedChangeListener((box, checked) -> listener.onSyncChanged(track, checked));
    }

    /** Shows the file's counts and whether it is on the map as they are now. */
    public void refresh() {
        summary.setText(getResources().getString(R.string.route_details_summary,
                track.getRoutes().size(), track.getTracks().size(), track.getWaypoints().size()));
        shownOnMap.setChecked(track.isVisible());
    }

    private void add(LinearLayout row, int label, Runnable action) {
        Button b = new Button(getContext());
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(v -> action.run());
        row.addView(b);
    }
}
