package com.renvaren.dmdplayground.recording.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.Locale;

/**
 * The track recorder's panel: the recording's state and figures, and the buttons that start,
 * pause, resume and stop it, mark a waypoint, discard it, and open the ride photos and the path
 * style. Stop opens the post-ride questions (RideAnswersView) for the named ride; the photos and
 * the path style open in the buttons' place (showPage). Every press goes to the listener.
 */
public class RecordingPanelView {

    public interface RecordingPanelListener {
        void onBackPressed();
        void onOpenSettings();
        void onDiscard();
        void onStart();
        void onResume();
        void onPause();
        void onAlertTapped();
        void onSaveFinished();
        void onMark();
        void onStop();
        void onSaveRide(String rideName, String rideType, String bike, int rating);
        void onOpenPhotos();
        void onNoteSaved(String message);
    }

    public final Context context;
    public final FrameLayout root;
    public final LinearLayout controls;
    public final TextView status;
    public final TextView startButton, pauseButton, resumeButton, stopButton, markButton, discardButton;
    public RecordingPanelListener listener;
    /** The view shown in the controls' place (questions, photos or path style), or null. */
    public View page;

    public RecordingPanelView(Context context) {
        this.context = context;
        root = new FrameLayout(context);
        root.setClickable(true);
        root.setBackgroundColor(ThemeUtils.getAltAccentColor());
        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(16);
        controls.setPadding(pad, pad, pad, pad);
        status = ThemeUtils.createLabel(context, context.getString(R.string.rec_idle));
        status.setOnClickListener(v -> { if (listener != null) listener.onAlertTapped(); });
        controls.addView(status);
        startButton = button(R.string.rec_start, () -> listener.onStart());
        pauseButton = button(R.string.rec_pause, () -> listener.onPause());
        resumeButton = button(R.string.rec_resume, () -> listener.onResume());
        stopButton = button(R.string.rec_stop, () -> listener.onStop());
        markButton = button(R.string.rec_waypoint, () -> listener.onMark());
        discardButton = button(R.string.rec_discard, () -> listener.onDiscard());
        button(R.string.rec_photos, () -> listener.onOpenPhotos());
        button(R.string.rec_path_style, () -> listener.onOpenSettings());
        button(R.string.close, this::close);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        showIdleState();
    }

    public final TextView button(int label, Runnable press) {
        TextView button = ThemeUtils.createOutlinedButton(context, context.getString(label), v -> {
            if (listener != null) press.run();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = DisplayUtils.getScaledPx(8);
        controls.addView(button, lp);
        return button;
    }

    public View getRoot() {
        return root;
    }

    public void setListener(RecordingPanelListener listener) {
        this.listener = listener;
    }

    /** Takes the panel off the screen it was shown over. */
    public void close() {
        if (root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
    }

    public void showIdleState() {
        showButtons(true, false, false);
        status.setText(R.string.rec_idle);
    }

    public void showRecordingState() {
        showButtons(false, true, false);
    }

    public void showPausedState() {
        showButtons(false, false, true);
    }

    /** Shows the buttons of the recorder's state, in place of any open page. */
    public void showState(GpxRecordingManager.RecordingState state) {
        if (state == GpxRecordingManager.RecordingState.RECORDING) showRecordingState();
        else if (state == GpxRecordingManager.RecordingState.PAUSED) showPausedState();
        else showIdleState();
    }

    public final void showButtons(boolean idle, boolean recording, boolean paused) {
        closePage();
        startButton.setVisibility(idle ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility(recording ? View.VISIBLE : View.GONE);
        resumeButton.setVisibility(paused ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(idle ? View.GONE : View.VISIBLE);
        markButton.setVisibility(idle ? View.GONE : View.VISIBLE);
        discardButton.setVisibility(idle ? View.GONE : View.VISIBLE);
    }

    /** The running figures: time, distance in km and the count of points and waypoints. */
    public void setStats(GpxRecordingManager.RecordingStats stats) {
        if (stats.state == null || stats.state == GpxRecordingManager.RecordingState.IDLE) return;
        status.setText(String.format(Locale.US, "%s · %.2f km · %d pts · %d wpts",
                GpxRecordingManager.formatDuration(stats.elapsedTime), stats.distance / 1000f,
                stats.pointCount, stats.waypointCount));
    }

    /**
     * Opens the post-ride questions for the stopped ride under its default name. Confirm saves it
     * with the answers, skip saves it with none; cancel goes back to the recording.
     */
    public void setRideName(String rideName) {
        RideAnswersView answers = new RideAnswersView(context, rideName);
        answers.setListener(new RideAnswersView.RideAnswersListener() {
            @Override
            public void onConfirm(String answer, String vehicle, String difficulty, int progress) {
                listener.onSaveRide(answer, vehicle, difficulty, progress);
                listener.onSaveFinished();
            }

            @Override
            public void onCancel() { listener.onBackPressed(); }

            @Override
            public void onSkip() {
                listener.onSaveRide(rideName, "", "", -1);
                listener.onSaveFinished();
            }
        });
        showPage(answers.getRoot());
    }

    /** Shows a page (questions, photos, path style) over the buttons until the state is shown again. */
    public void showPage(View view) {
        closePage();
        page = view;
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        controls.setVisibility(View.GONE);
    }

    public final void closePage() {
        if (page != null) root.removeView(page);
        page = null;
        controls.setVisibility(View.VISIBLE);
    }

    /** The quick actions' GPX track mode: the recorded path keeps its own style (the path style page). */
    public void setTrackMode(String mode) {
    }
}
