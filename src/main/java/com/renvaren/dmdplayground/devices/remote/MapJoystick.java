package com.renvaren.dmdplayground.devices.remote;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;

/**
 * Joystick-driven map panning via a Choreographer-synced animation loop.
 * <p>
 * Command format: {@code "D3L2"} — one or two groups of [U/D/L/R/X/Y][0-5].
 * U=up, D=down, L=left, R=right take a step 1-5; X0 and Y0 leave the
 * horizontal or vertical axis at rest. A two-group command must use both axes.
 * <p>
 * The Choreographer callback fires once per display refresh. All
 * deltas are derived from the actual inter-frame time.
 */
public class MapJoystick {

    /**
     * Choreographer.getInstance() belongs to the calling thread's Looper. Posting beginFrames
     * through this main-looper handler keeps the whole frame loop on the main thread, whatever
     * thread calls processJoy.
     */
    public final Handler            handler          = new Handler(Looper.getMainLooper());

    /**
     * Per-axis, per-orientation, per-step factors (pan target = extent / factor).
     * Step index is 0-based (0 = step 1, …, 4 = step 5).
     */
    public static final float[][][] panSteps = {
            // [0] vertical (up/down)
            {
                    {2.012f,2.04f,2.0807998f,2.1216f,2.142f},   // [0] portrait
                    {2.02f,2.06f,2.1216f,2.1623998f,2.2032f}        // [1] landscape
            },
            // [1] horizontal (left/right)
            {
                    {2.02f,2.06f,2.1216f,2.1623998f,2.2032f},   // [0] portrait
                    {2.012f,2.04f,2.0502f,2.0904f,2.1104999f}       // [1] landscape
            },
    };

    public final Context         context;
    public volatile Map          mapView;

    /** Fires once on the first animation frame of each pan session. */
    public Runnable              startCallback;

    public volatile int     axisY            = 0;    // target vertical   -5..+5 (axis 0)
    public volatile int     axisX            = 0;    // target horizontal -5..+5 (axis 1)
    public volatile boolean panning          = false;

    /** Nanosecond timestamp of the last processJoy() update; the loop self-stops if none arrives within the watchdog timeout. */
    public volatile long lastUpdateMs              = 0;
    /**
     * A held direction must be re-sent within this window or onFrame stops the loop. Timed
     * commands are subject to it as well.
     */
    private static final long JOY_WATCHDOG_TIMEOUT_MS = 800;

    /** Nanosecond deadline of a timed command, 0 when it has none. */
    public volatile long expiresAtNanos = 0;
    /** Set when a release arrives before a timed command has expired; the loop stops at the deadline. */
    public volatile boolean releasePending = false;

    public volatile String tag                  = "untagged"; // identifies the command source

    /** Skip counter: accumulates for this pan session, zeroed on each new pan start. */
    public long skippedFrames = 0;
    /** Skip counter: worst single-frame delta-ms this session. */
    public long maxSkipMs = 0;

    /** Overhead accumulator: total microseconds spent in applyPan() this session. */
    public long totalProcessJoyUs = 0;
    /** Overhead accumulator: worst single applyPan() call this session. */
    public long maxProcessJoyUs = 0;

    /** Nanosecond timestamp of the previous frame, for computing realFrac. 0 = first frame. */
    public long  lastFrameTimeNanos = 0;

    /** Total frames rendered this pan session. Used for diagnostic skip logging. */
    public int   frameCount         = 0;

    public final MapPosition     scratch           = new MapPosition();

    public boolean               mapInitialized    = false;
    /**
     * Sampled once in beginFrames. A rotation during a pan keeps the old factor row until the next
     * session.
     */
    public boolean               landscape;

    // Bound once — same instance reused by every postFrameCallback, avoids per-frame allocation.
    public final Choreographer.FrameCallback frameCallback = frameTimeNanos -> onFrame(frameTimeNanos);

    /**
     * The context is read only in beginFrames, to sample the orientation.
     */
    public MapJoystick(Context context) {
        this.context = context;
    }

    // -------------------------------------------------------------------------
    // Validation and axis helpers
    // -------------------------------------------------------------------------

    /**
     * Validate one step pair at {@code offset} inside {@code joy}.
     * Moving keys (U/D/L/R) need a digit 1-5; rest keys (X/Y) need '0'.
     * Caller must have already verified {@code offset + 1 < joy.length()}.
     */
    public static boolean isValidStep(String joy, int offset) {
        char key = joy.charAt(offset);
        char d   = joy.charAt(offset + 1);
        if (key == 'U' || key == 'D' || key == 'L' || key == 'R') return d >= '1' && d <= '5';
        if (key == 'X' || key == 'Y') return d == '0';
        return false;
    }

    /**
     * Return true if {@code joy} is a well-formed joystick command string:
     * 2 chars (a single step) or 4 chars (two steps on different
     * axes). Each step pair must pass {@link #isValidStep(String, int)} and
     * the two steps in a 2-step string must occupy different axes.
     */
    public static boolean isJoystickString(String joy) {
        int len = joy.length();
        // Length 3 or 5 and longer is rejected, so an unpaired trailing key never reaches
        // processJoy.
        if (len != 2 && len != 4) return false;
        if (!isValidStep(joy, 0)) return false;
        if (len == 2) return true;
        if (!isValidStep(joy, 2)) return false;
        // Same-axis pairs such as "U1D2" or "L1X0" are rejected. "X0Y0" passes and later stops the
        // loop.
        return axisOf(joy.charAt(0)) != axisOf(joy.charAt(2));
    }

    /** Axis index: 0 = vertical (UDY), 1 = horizontal (LRX). Only called with valid step keys. */
    public static int axisOf(char key) {
        // Any other char maps to 1. isJoystickString calls this only after both keys passed
        // isValidStep.
        return (key == 'U' || key == 'D' || key == 'Y') ? 0 : 1;
    }


    // -------------------------------------------------------------------------
    // Public state accessors
    // -------------------------------------------------------------------------

    public void reset() {
        // Same fields as clear(). releaseIfExpired calls this to stop at once.
        panning   = false;
        axisY     = 0;
        axisX     = 0;
        lastUpdateMs = 0;
        expiresAtNanos = 0;
        releasePending = false;
    }

    /**
     * Stop panning synchronously. Callable from any thread.
     * The frame-loop will honour this before its next reschedule.
     */
    public void clear() {
        panning      = false;
        axisY        = 0;
        axisX        = 0;
        lastUpdateMs = 0;
        expiresAtNanos = 0;
        releasePending = false;
    }

    /**
     * Look up the factor for a given axis and key magnitude in the current orientation.
     * {@code axis} 0 = vertical (U/D), 1 = horizontal (L/R).
     * {@code mag} 1-5. Out-of-range mag is clamped to the nearest valid step.
     */
    public final float lookupFactor(int axis, int mag) {
        // Every factor is above 2, so extent / factor stays short of the centre and the target
        // lies on the requested side. A larger factor puts the target farther from centre. With
        // mvH 1000, factor 2.012 gives 497.0, 3 px off centre, and 2.142 gives 466.9, 33 px off.
        int orientIdx = landscape ? 1 : 0;
        // mag 0 or below maps to step 1 and mag above 5 maps to step 5, keeping the index within
        // 0..4.
        int stepIdx   = Math.max(0, Math.min(mag - 1, 4));
        return panSteps[axis][orientIdx][stepIdx];
    }

    /** Returns the tag set on the last accepted {@link #processJoy} call, "untagged" before any. */
    public String getTag() {
        return tag;
    }

    public boolean isPanning() {
        return panning;
    }

    // -------------------------------------------------------------------------
    // Frame loop — driven by Choreographer
    // -------------------------------------------------------------------------

    /**
     * Called once per vsync by the Choreographer.
     * Computes {@code realFrac} from the actual inter-frame elapsed time, applies
     * the pan mutation, and schedules the next frame.
     *
     * @param frameTimeNanos monotonic nanosecond timestamp of this frame
     */
    public final void onFrame(long frameTimeNanos) {
        // Returning without posting ends the frame chain. Only beginFrames starts a new one.
        if (!panning) {
            // Clear the diagnostic counters so they don't carry over to the next session.
            skippedFrames = 0;
            maxSkipMs     = 0;
            totalProcessJoyUs = 0;
            maxProcessJoyUs   = 0;
            return;
        }

        // Watchdog: no processJoy() update for > JOY_WATCHDOG_TIMEOUT_MS → force-stops pan loop.
        long lastUpdate = lastUpdateMs;
        // Both values are in the System.nanoTime() time base, so they subtract directly. A value
        // of 0 means no live timestamp and skips the check.
        if (lastUpdate != 0 && (frameTimeNanos - lastUpdate) > JOY_WATCHDOG_TIMEOUT_MS * 1_000_000L) {
            Log.w("MapJoystick", "Watchdog: no processJoy() update for " + (frameTimeNanos - lastUpdate) / 1_000_000L
                    + "ms — force-stopping pan loop (axes Y=" + axisY + " X=" + axisX + ")");
            panning      = false;
            axisY        = 0;
            axisX        = 0;
            lastUpdateMs = 0;
            return;
        }

        // A deferred release takes effect once the timed command has expired.
        if (releasePending && frameTimeNanos >= expiresAtNanos) {
            // releaseIfExpired sets releasePending only while a deadline lies ahead, so the stop
            // lands on the first frame at or after that deadline.
            panning        = false;
            axisY          = 0;
            axisX          = 0;
            lastUpdateMs   = 0;
            expiresAtNanos = 0;
            releasePending = false;
            return;
        }

        // Read once so the whole frame uses one instance even if setMapView runs meanwhile. While
        // it is null the loop polls every vsync and lastFrameTimeNanos stays 0, so the first real
        // frame still uses the 16 ms default.
        Map mv = mapView;
        if (mv == null) {
            // MapView not registered — reschedule and wait.
            Choreographer.getInstance().postFrameCallback(frameCallback);
            return;
        }

        // Signal the first frame of this session.
        if (!mapInitialized) {
            // mapInitialized is reset in beginFrames, so the callback runs once per session, on
            // the main thread, and only after a MapView is present.
            mapInitialized = true;
            if (startCallback != null) startCallback.run();
        }

        // Compute real inter-frame time in ms. The first frame of this session has no prior timestamp, so we assume 16ms (60Hz).
        float deltaTimeMs;
        if (lastFrameTimeNanos == 0) {
            deltaTimeMs = 16f; // first frame of session: assume 60 Hz
        } else {
            deltaTimeMs = (frameTimeNanos - lastFrameTimeNanos) / 1_000_000f;
        }
        lastFrameTimeNanos = frameTimeNanos;

        // diagnostic skip counter — fires only on frame drops (>20ms)
        if (deltaTimeMs > 20f) {
            // At 60 Hz one missed vsync, about 33 ms, counts here. Jitter up to 20 ms does not.
            skippedFrames++;
            if (deltaTimeMs > maxSkipMs) maxSkipMs = (long) deltaTimeMs;
            Log.w("MapJoystick", "SKIP frame #" + frameCount + ": dt=" + (int) deltaTimeMs + "ms (expected ~16ms)");
        }

        // Cap at 50ms so a single very long pause can't apply
        // a sudden giant pan.
        float realFrac = Math.min(deltaTimeMs, 50f) / 45f;

        // Snapshot of the volatile targets, so a processJoy on another thread cannot change them
        // halfway through applyPan.
        int curAxisY = axisY;
        int curAxisX = axisX;

        // Time the applyPan() call only (not the whole onFrame).
        long joyStartNanos = System.nanoTime();
        // realFrac = min(dt, 50) / 45. A 16 ms frame gives about 0.36, 45 ms gives 1.0, and the 50
        // ms cap gives about 1.11, so one frame never moves more than 1.11 times the target
        // offset.
        applyPan(mv, curAxisY, curAxisX, realFrac);
        long joyElapsedUs = (System.nanoTime() - joyStartNanos) / 1000;
        totalProcessJoyUs += joyElapsedUs;
        if (joyElapsedUs > maxProcessJoyUs) maxProcessJoyUs = joyElapsedUs;

        // Counts only frames that reached applyPan. Polling frames without a MapView are not
        // counted.
        frameCount++;

        // Reschedule for the very next vsync.
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * Apply one frame's pan towards the stored {@code axisY}/{@code axisX} targets.
     *
     * @param mapView      the map view to mutate
     * @param axisY       vertical   -5..+5  (positive = up)
     * @param axisX       horizontal -5..+5  (positive = right)
     * @param realFrac     time-proportional lerp fraction (>1 = catch-up after skipped frame)
     */
    public final void applyPan(Map mapView, int axisY, int axisX, float realFrac) {
        float mvH = mapView.getHeight();
        float mvW = mapView.getWidth();
        // A zero or negative size leaves the map untouched. onFrame still reschedules, so panning
        // resumes once the size is positive.
        if (mvW <= 0 || mvH <= 0) return;

        float cxHalf = mvW / 2f;
        float cyHalf = mvH / 2f;

        // Per-axis target = extent / factor from the panSteps table.
        float targetX = cxHalf;   // neutral = screen horizontal centre
        float targetY = cyHalf;   // neutral = screen vertical centre

        // Vertical axis: axisY > 0 = up, axisY < 0 = down.
        if (axisY < 0) {
            // Down mirrors up below the centre. With mvH 1000 and D5 in portrait, 1000 -
            // 1000/2.142 gives 533.1.
            targetY = mvH - mvH / lookupFactor(0, -axisY);
        } else if (axisY > 0) {
            targetY = mvH / lookupFactor(0, axisY);
        }

        // Horizontal axis: axisX < 0 = left, axisX > 0 = right.
        if (axisX < 0) {
            targetX = mvW / lookupFactor(1, -axisX);
        } else if (axisX > 0) {
            // Right mirrors left. With mvW 1000 and R5 in landscape, 1000 - 1000/2.1105 gives
            // about 526.2, 26.2 px right of centre.
            targetX = mvW - mvW / lookupFactor(1, axisX);
        }

        // Lerp smoothly from current centre towards the target.
        //    realFrac<1 = normal; realFrac>1 = catch-up after a skipped frame.
        float newX = cxHalf + (targetX - cxHalf) * realFrac;
        // Every frame starts from the centre, not the previous point, so the shift per frame is
        // offset × realFrac. For the R5 example at 16 ms that is 26.2 × 0.36 ≈ 9.3 px.
        float newY = cyHalf + (targetY - cyHalf) * realFrac;

        float[] tilt = mapView.viewport().getMapViewCenter();
        if (tilt[0] != 0 || tilt[1]!= 0) {
            mapView.viewport().setMapViewCenter(0f, 0f);
        }

        // scratch is one shared instance reused every frame, so applyPan must not run on two
        // threads at once.
        mapView.getMapPosition(scratch);
        // Move the map position to the lerped screen point.
        scratch.setPosition(mapView.viewport().fromScreenPoint(newX, newY));
        mapView.setMapPosition(scratch);
        mapView.updateMap(true);
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Apply a joystick command string with no expiry.
     * Same as {@link #processJoy(String, String, long)} with a duration of 0.
     */
    public void processJoy(String joy, String sourceTag) {
        // With no deadline, releaseIfExpired stops such a command at once.
        processJoy(joy, sourceTag, 0L);
    }

    /**
     * Apply a joystick command string, replacing any existing active vector.
     * Format: {@code "D3L2"}, {@code "U1"}, {@code "X0"} — one or two groups of
     * [U/D/L/R/X/Y][0-5]. Malformed strings are rejected; empty strings are
     * ignored; a command leaving both axes at rest stops the loop.
     * {@code durationMs > 0} sets a deadline used by {@link #releaseIfExpired()};
     * 0 means indefinite.
     */
    public void processJoy(String joy, String sourceTag, long durationMs) {
        // Null, empty and malformed strings return without touching state, so a running pan
        // continues.
        if (joy == null || joy.isEmpty()) {
            return;
        }

        // Reject any string that isn't a well-formed joystick command.
        if (!isJoystickString(joy)) {
            Log.w("MapJoystick", "processJoy: rejecting non-joystick string \"" + joy + "\"");
            return;
        }

        int len = joy.length();

        int newAxisY = 0;
        int newAxisX = 0;

        // The string is already validated, so the bounds and 1..5 checks below always pass. X and
        // Y match neither branch and leave their axis at 0, and their '0' digit is passed over as
        // an unmatched char.
        for (int i = 0; i < len; i++) {
            char key = joy.charAt(i);

            if ((key == 'U' || key == 'D') && i + 1 < len) {
                int mag = joy.charAt(i + 1) - '0';
                if (mag >= 1 && mag <= 5) {
                    newAxisY = (key == 'U') ? mag : -mag;
                }
                i++;
            } else if ((key == 'L' || key == 'R') && i + 1 < len) {
                int mag = joy.charAt(i + 1) - '0';
                if (mag >= 1 && mag <= 5) {
                    newAxisX = (key == 'L') ? -mag : mag;
                }
                i++;
            }
        }

        // Reached by "X0", "Y0" and "X0Y0". A stop leaves tag unchanged.
        if (newAxisY == 0 && newAxisX == 0) {
            // Both axes zeroed — stop immediately.
            this.panning      = false;
            this.axisY        = 0;
            this.axisX        = 0;
            this.lastUpdateMs = 0;
            this.expiresAtNanos = 0;
            this.releasePending = false;
            return;
        }

        // Targets and timestamp are written before panning is raised below, so a loop started by
        // this call sees the new command.
        this.tag         = sourceTag;
        this.axisY       = newAxisY;
        this.axisX       = newAxisX;
        // Holds a System.nanoTime() value, which onFrame compares with Choreographer frame times.
        this.lastUpdateMs = System.nanoTime();
        // durationMs 300 gives a deadline 300 000 000 ns after lastUpdateMs. Every new command
        // replaces the deadline and clears a pending release.
        this.expiresAtNanos = durationMs > 0 ? this.lastUpdateMs + durationMs * 1_000_000L : 0;
        this.releasePending = false;

        // Only the idle-to-panning transition starts the loop. While panning, the running loop
        // picks up the new axes on its next frame.
        if (!panning) {
            panning = true;
            // Post the animation start so it always runs on the main thread.
            handler.post(this::beginFrames);
        }
    }

    /**
     * Release the joystick. A timed command still within its duration keeps
     * panning until its deadline; otherwise panning stops now.
     */
    public void releaseIfExpired() {
        // Defers only when a deadline exists and is still ahead. An untimed command or a passed
        // deadline stops at once.
        if (panning && expiresAtNanos != 0 && System.nanoTime() < expiresAtNanos) {
            releasePending = true;
            return;
        }
        reset();
    }

    /**
     * Register a callback to run on the first animation frame of each pan session.
     */
    public void setStartCallback(Runnable callback) {
        this.startCallback = callback;
    }

    /** Register the MapView so the animation loop can read map dimensions and centre. */
    public void setMapView(Map mapView) {
        this.mapView = mapView;
    }

    /**
     * Reset animation state and start the Choreographer frame loop.
     * Posted from processJoy() onto the main thread.
     */
    public final void beginFrames() {
        // A stop or release may have run between the post and this call. In that case no loop
        // starts.
        if (!panning) {
            return;
        }

        // Zero makes the first frame use the 16 ms default rather than the gap since the previous
        // session.
        lastFrameTimeNanos = 0;
        frameCount         = 0;
        mapInitialized     = false;
        landscape          = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Zero out the skip/processJoyTime diagnostic counters for this fresh pan session
        skippedFrames    = 0;
        maxSkipMs        = 0;
        totalProcessJoyUs = 0;
        maxProcessJoyUs   = 0;

        // Kick off the first frame callback. Each subsequent frame re-schedules from inside onFrame.
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }
}
