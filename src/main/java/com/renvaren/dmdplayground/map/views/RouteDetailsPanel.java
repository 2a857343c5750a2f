package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

/**
 * The details of a GPX file over the map: its name, routes and tracks, whether it shows on the
 * map, and its actions (back, show on the map, edit, share, save, remove, to or off the hub), told to the listener;
 * the listener's other actions have no control here.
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
        ColorPickerPanel.dress(this);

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

        LinearLayout actions = ColorPickerPanel.actionRow(this);
        ColorPickerPanel.add(actions, R.string.route_toolbar_back, listener::onBack);
        ColorPickerPanel.add(actions, R.string.route_details_open, () -> listener.onOpenRoute(track));
        ColorPickerPanel.add(actions, R.string.route_toolbar_edit, () -> listener.onEdit(track));
        ColorPickerPanel.add(actions, R.string.route_details_share, () -> listener.onShare(track));
        ColorPickerPanel.add(actions, R.string.route_toolbar_save, () -> listener.onSaveTrack(track));
        ColorPickerPanel.add(actions, R.string.route_details_remove, () -> listener.onRemoveAll(track));
        ColorPickerPanel.add(actions, com.renvaren.dmdplayground.ResourceIds2.hubGpxTitle, () -> listener.onNavigate(track));
        refresh();
        shownOnMap.setOnCheckedChangeListener((box, checked) -> listener.onSyncChanged(track, checked));
    }

    /** Shows the file's counts and whether it is on the map as they are now. */
    public void refresh() {
        summary.setText(getResources().getString(R.string.route_details_summary,
                track.getRoutes().size(), track.getTracks().size(), track.getWaypoints().size()));
        shownOnMap.setChecked(track.isVisible());
    }
}
