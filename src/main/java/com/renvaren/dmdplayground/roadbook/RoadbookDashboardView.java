package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.map.HeadingSensorFusion;
import com.renvaren.dmdplayground.roadbook.openrally.Waypoint;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The roadbook dashboard beside the roadbook: the trip odometer (total and partial, with +/-
 * buttons), heading, the current entry or page, the validation target and counts, penalties and
 * the stage chrono. Taps on its start and end edges step the roadbook back and forth.
 */
public class RoadbookDashboardView extends LinearLayout {

    public enum Mode { EMPTY, PDF, OPEN_RALLY }

    public interface NavListener {
        void onEndEdgeTap();
        void onStartEdgeTap();
    }

    public interface TripAdjustListener {
        void adjustPartial(float deltaKm);
        void adjustTotal(float deltaKm);
    }

    public interface HdgBigListener { void onHdgBigChanged(boolean big); }

    public interface NavToPointListener { void onNavToPoint(double lat, double lon); }

    private final Map<String, TextView> instruments = new HashMap<>();
    private final Map<String, Boolean> guards = new HashMap<>();
    private final TextView total;
    private final TextView partial;
    private final LinearLayout buttons;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable chronoTick = new Runnable() {
        @Override public void run() {
            showChrono();
            if (chronoRunning) handler.postDelayed(this, 1000);
        }
    };

    private Mode mode = Mode.EMPTY;
    private NavListener navListener;
    private TripAdjustListener tripAdjustListener;
    private HdgBigListener hdgBigListener;
    private NavToPointListener navToPointListener;
    private Runnable onTripCardTap, onResultsTap, onAddNotesTap, onClearNotesTap;
    private HeadingSensorFusion headingSensor;
    private float totalKm, partialKm;
    private boolean showPartials = true, totalSingleDecimal, partialSingleDecimal, colorMatchCapPartial;
    private boolean hdgBig, capOnTop, screenLocked, forcePortrait, radiiAllowed = true, navToPointAllowed;
    private boolean chronoRunning;
    private long stageStartMs, chronoStartMs, chronoElapsedMs;
    private double upcomingLat, upcomingLon;
    private boolean hasUpcoming;

    public RoadbookDashboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        total = addText(28);
        total.setOnClickListener(v -> { if (onTripCardTap != null) onTripCardTap.run(); });
        partial = addText(22);
        for (String key : RoadbookController.DISPLAY_KEYS) instruments.put(key, addText(16));
        instruments.get("heading").setOnClickListener(v -> setHdgBig(!hdgBig, true));
        instruments.get("validation").setOnClickListener(v -> { if (onResultsTap != null) onResultsTap.run(); });
        instruments.get("next").setOnClickListener(v -> {
            if (navToPointAllowed && hasUpcoming && navToPointListener != null) {
                navToPointListener.onNavToPoint(upcomingLat, upcomingLon);
            }
        });
        buttons = new LinearLayout(context);
        addButton("\u2212", () -> adjust(-1));
        addButton("+", () -> adjust(1));
        addButton("\u25C0", () -> { if (navListener != null) navListener.onStartEdgeTap(); });
        addButton("\u25B6", () -> { if (navListener != null) navListener.onEndEdgeTap(); });
        addButton("\u270E", () -> { if (onAddNotesTap != null) onAddNotesTap.run(); });
        addButton("\u2716", () -> { if (onClearNotesTap != null) onClearNotesTap.run(); });
        addView(buttons);
        setShowOnScreenButtons(false);
        setEmptyMode();
    }

    private TextView addText(int sp) {
        TextView text = new TextView(getContext());
        text.setTextSize(sp);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    private void addButton(String label, Runnable action) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setTextSize(20);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(v -> { if (!screenLocked) action.run(); });
        buttons.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** One step of the shown resolution, on the partial counter when shown, else on the total. */
    private void adjust(int sign) {
        if (tripAdjustListener == null) return;
        UnitUtils units = UnitUtils.isInitialized() ? UnitUtils.getInstance() : null;
        if (showPartials) {
            float step = partialSingleDecimal ? 0.1f : 0.01f;
            tripAdjustListener.adjustPartial(sign * (float) (units != null ? units.toKm(step) : step));
        } else {
            float step = totalSingleDecimal ? 0.1f : 0.01f;
            tripAdjustListener.adjustTotal(sign * (float) (units != null ? units.toKm(step) : step));
        }
    }

    public void setNavListener(NavListener listener) { navListener = listener; }
    public void setTripAdjustListener(TripAdjustListener listener) { tripAdjustListener = listener; }
    public void setOnHdgBigChanged(HdgBigListener listener) { hdgBigListener = listener; }
    public void setOnNavToPointListener(NavToPointListener listener) { navToPointListener = listener; }
    public void setOnTripCardTap(Runnable r) { onTripCardTap = r; }
    public void setOnResultsTap(Runnable r) { onResultsTap = r; }
    public void setOnAddNotesTap(Runnable r) { onAddNotesTap = r; }
    public void setOnClearNotesTap(Runnable r) { onClearNotesTap = r; }
    public void setHeadingSensor(HeadingSensorFusion sensor) { headingSensor = sensor; }

    public void setMode(Mode mode) {
        this.mode = mode;
        refreshLayout();
    }

    public Mode getMode() { return mode; }

    /** No roadbook: the odometer stays, the roadbook's own instruments go blank. */
    public void setEmptyMode() {
        mode = Mode.EMPTY;
        for (TextView t : instruments.values()) t.setText("");
        stopChrono();
        chronoElapsedMs = 0;
        refreshLayout();
    }

    public void setOdometerValues(float totalKm, float partialKm) {
        this.totalKm = totalKm;
        this.partialKm = partialKm;
        total.setText(format(totalKm, totalSingleDecimal));
        partial.setText(format(partialKm, partialSingleDecimal));
    }

    private static String format(float km, boolean singleDecimal) {
        return String.format(Locale.ROOT, singleDecimal ? "%.1f" : "%.2f", km);
    }

    public void setShowPartials(boolean show) { showPartials = show; partial.setVisibility(show ? VISIBLE : GONE); }
    public void setTotalSingleDecimal(boolean single) { totalSingleDecimal = single; setOdometerValues(totalKm, partialKm); }
    public void setPartialSingleDecimal(boolean single) { partialSingleDecimal = single; setOdometerValues(totalKm, partialKm); }
    public void setShowOnScreenButtons(boolean show) { buttons.setVisibility(show ? VISIBLE : GONE); }

    /** The partial counter takes the heading's colour when set. */
    public void setColorMatchCapPartial(boolean match) {
        colorMatchCapPartial = match;
        partial.setTextColor(match ? instruments.get("heading").getCurrentTextColor() : total.getCurrentTextColor());
    }

    public void setHdgBig(boolean big) { setHdgBig(big, false); }

    private void setHdgBig(boolean big, boolean fromTap) {
        hdgBig = big;
        instruments.get("heading").setTextSize(big ? 28 : 16);
        if (fromTap && hdgBigListener != null) hdgBigListener.onHdgBigChanged(big);
    }

    /** The heading card goes above the odometer when set. */
    public void setCapOnTop(boolean onTop) {
        capOnTop = onTop;
        TextView heading = instruments.get("heading");
        removeView(heading);
        addView(heading, onTop ? 0 : indexOfChild(partial) + 1);
    }

    public void setGuardEnabled(String key, boolean enabled) {
        guards.put(key, enabled);
        refreshLayout();
    }

    public void setScreenLocked(boolean locked) { screenLocked = locked; }
    public void setForcePortrait(boolean force) { forcePortrait = force; }
    public void setRadiiAllowed(boolean allowed) { radiiAllowed = allowed; }
    public void setNavToPointAllowed(boolean allowed) { navToPointAllowed = allowed; }

    /** Shows each instrument the settings keep on; a roadbook's instruments only with a roadbook open. */
    public void refreshLayout() {
        for (Map.Entry<String, TextView> e : instruments.entrySet()) {
            boolean on = !Boolean.FALSE.equals(guards.get(e.getKey()));
            boolean needsRoadbook = !"speed".equals(e.getKey()) && !"heading".equals(e.getKey());
            e.getValue().setVisibility(on && (!needsRoadbook || mode != Mode.EMPTY) ? VISIBLE : GONE);
        }
    }

    /** PDF page (0-based) of count. */
    public void setWaypoint(int page, int count) {
        instruments.get("waypoint").setText(count > 0 ? (page + 1) + " / " + count : "");
    }

    public void setEntry(Waypoint wp) {
        if (wp == null) return;
        instruments.get("hazard").setText(wp.getName() != null ? wp.getName() : "");
        instruments.get("zone").setText(wp.getSpeed() > 0 ? wp.getSpeed() + " km/h" : "");
    }

    public void setEntryIndex(int index, int count) {
        instruments.get("waypoint").setText(count > 0 ? (index + 1) + " / " + count : "");
    }

    /** The zone's speed limit and where the current target lies. */
    public void setValidationTarget(Waypoint zone, int speedLimit, boolean hasTarget, double lat, double lon) {
        instruments.get("zone").setText(zone != null && speedLimit > 0 ? speedLimit + " km/h" : "");
        if (!hasTarget) instruments.get("next").setText("");
    }

    public void setUpcomingPoint(boolean has, double lat, double lon, String label, float clear, float open) {
        hasUpcoming = has;
        upcomingLat = lat;
        upcomingLon = lon;
        String radius = radiiAllowed && clear > 0 ? String.format(Locale.ROOT, " (%.0f m)", clear) : "";
        instruments.get("next").setText(has ? (label != null ? label : "") + radius : "");
    }

    public void setValidationCounts(int validated, int checkpoints, int missed) {
        instruments.get("validation").setText(checkpoints > 0
                ? validated + "/" + checkpoints + (missed > 0 ? "  \u2716" + missed : "") : "");
    }

    public void setPenalty(int seconds, int count, boolean inZone) {
        TextView penalty = instruments.get("penalty");
        penalty.setText(count > 0 ? count + " \u00D7 / " + seconds + " s" : "");
        penalty.setTextColor(inZone && count > 0 ? Color.RED : total.getCurrentTextColor());
    }

    public void setCurrentLocation(Location location) {
        if (location == null) return;
        if (location.hasSpeed()) {
            instruments.get("speed").setText(String.format(Locale.ROOT, "%.0f", location.getSpeed() * 3.6f));
        }
        if (location.hasBearing()) {
            instruments.get("heading").setText(String.format(Locale.ROOT, "%03.0f\u00B0", location.getBearing()));
        }
    }

    public void startStage() { stageStartMs = SystemClock.elapsedRealtime(); }

    public void startChrono() {
        if (chronoRunning) return;
        chronoRunning = true;
        chronoStartMs = SystemClock.elapsedRealtime();
        handler.post(chronoTick);
    }

    public void stopChrono() {
        if (chronoRunning) chronoElapsedMs += SystemClock.elapsedRealtime() - chronoStartMs;
        chronoRunning = false;
        handler.removeCallbacks(chronoTick);
        showChrono();
    }

    private void showChrono() {
        long ms = chronoElapsedMs + (chronoRunning ? SystemClock.elapsedRealtime() - chronoStartMs : 0);
        long s = ms / 1000;
        instruments.get("chrono").setText(ms > 0 || chronoRunning
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : "");
    }
}
