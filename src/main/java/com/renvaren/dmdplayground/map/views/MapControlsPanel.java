package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.function.Consumer;

/**
 * The map's quick-actions panel, opened by the map toolbar's mode button: the track recorder's
 * buttons for its state, the map toggles (chips, lit while on) and the buttons that open the
 * other pages. Built in code, no XML layout; every press goes to the listener.
 */
public class MapControlsPanel {

    public interface ControlsListener {
        void onStartRecording();
        void onRecordPressed();
        void onResumeRecording();
        void onPauseRecording();
        void onStopRecording();
        void onStopClicked();
        void onHeadingToggled(boolean enabled);
        void onLocateToggled(boolean enabled);
        void onSpeedToggled(boolean enabled);
        void onZoomToggled(boolean enabled);
        void onTrackingToggled(boolean enabled);
        void onNotesToggled(boolean enabled);
        void onTripsClicked();
        void onWaypointsClicked();
        void onDownloadClicked();
        void onHelpClicked();
        void onSettingsClicked();
        void onMenuClicked();
        void onBadgeClicked();
        void onAddTripClicked();
        void onBackClicked();
        void onTrackModeChanged(String mode);
        void onShareClicked();
        void onExportClicked();
        void onThemeModeChanged(String mode);
    }

    public final Context context;
    public final ScrollView root;
    public final LinearLayout controls;

    /**
     * @param recordingState the recorder's state name (IDLE, RECORDING or PAUSED): idle offers
     *                       start, the others pause or resume (a long press: the record key) and
     *                       stop, which asks first (a long press stops at once)
     * @param toggles        heading up, locate, distance circles, OSM notes and the overlay cards
     *                       hidden, on or off
     */
    public MapControlsPanel(Context context, ControlsListener listener, String recordingState, boolean... toggles) {
        this.context = context;
        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        root = new ScrollView(context);
        root.addView(controls);
        boolean recording = "RECORDING".equals(recordingState);
        if ("IDLE".equals(recordingState)) {
            button(R.string.rec_start, listener::onStartRecording);
        } else {
            button(recording ? R.string.rec_pause : R.string.rec_resume,
                    recording ? listener::onPauseRecording : listener::onResumeRecording)
                    .setOnLongClickListener(v -> { listener.onRecordPressed(); return true; });
            button(R.string.rec_stop, listener::onStopClicked)
                    .setOnLongClickListener(v -> { listener.onStopRecording(); return true; });
        }
        LinearLayout chips = new LinearLayout(context);
        chips.setOrientation(LinearLayout.VERTICAL);
        toggle(chips, -1, R.string.quick_heading_up, toggles[0], listener::onHeadingToggled);
        toggle(chips, -1, R.string.quick_locate, toggles[1], listener::onLocateToggled);
        toggle(chips, -1, R.string.quick_distance_circles, toggles[2], listener::onZoomToggled);
        toggle(chips, -1, R.string.quick_osm_notes, toggles[3], listener::onNotesToggled);
        toggle(chips, -1, R.string.quick_hide_cards, toggles[4], listener::onTrackingToggled);
        controls.addView(chips);
        button(R.string.quick_share_location, listener::onShareClicked);
        button(R.string.quick_export_gpx, listener::onExportClicked);
        button(R.string.quick_trips, listener::onTripsClicked);
        button(R.string.quick_downloads, listener::onDownloadClicked);
        button(R.string.quick_settings, listener::onSettingsClicked);
        button(R.string.quick_menu, listener::onMenuClicked);
    }

    public final TextView button(int label, Runnable press) {
        TextView button = ThemeUtils.createOutlinedButton(context, context.getString(label), v -> press.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = DisplayUtils.getScaledPx(8);
        controls.addView(button, lp);
        return button;
    }

    /** A chip lit while on; a tap tells the listener the other state and lights the chip for it. */
    public final void toggle(LinearLayout chips, int at, int label, boolean on, Consumer<Boolean> changed) {
        TextView chip = ThemeUtils.createChip(context, context.getString(label), on ? 1 : 0);
        chip.setOnClickListener(v -> {
            int index = chips.indexOfChild(v);
            chips.removeView(v);
            changed.accept(!on);
            toggle(chips, index, label, !on, changed);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = DisplayUtils.getScaledPx(8);
        chips.addView(chip, at, lp);
    }

    public View getView() {
        return root;
    }
}
