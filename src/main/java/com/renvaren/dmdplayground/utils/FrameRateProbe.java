package com.renvaren.dmdplayground.utils;

import android.os.Looper;
import android.view.Choreographer;

/**
 * Watches frame rate via Choreographer on the main thread. It counts frames over windows of at least 2 seconds
 * and reports once when the rate drops below 30 fps; a gap of more than 0.5 s between frames restarts the window.
 */
public class FrameRateProbe implements Choreographer.FrameCallback {
    public long lastFrameTime = 0;
    public long windowStart = 0;
    public int frames = 0;
    public boolean lowFpsReported = false;

    /**
     * Runs on the main thread once per frame. The callback re-posts itself after the try, so an
     * exception never stops the probe.
     */
    @Override public void doFrame(long frameTimeNanos) {
        try {
            if (lastFrameTime != 0) {
                long dt = frameTimeNanos - lastFrameTime;
                // A gap over 0.5 s counts as a pause. The window restarts and the report flag
                // clears, so a later slow window can report again.
                if (dt > MapPerfMonitor.FRAME_RESET_GAP_NANOS) {
                    // main thread was paused — reset window
                    windowStart = frameTimeNanos;
                    frames = 0;
                    lowFpsReported = false;
                } else {
                    frames++;
                    long span = frameTimeNanos - windowStart;
                    if (span >= 2_000_000_000L) { // ~2 s window
                        // The frame that opened the window is not counted. For example, 50 frames
                        // over a 2.5 s span gives 20 fps.
                        double fps = frames * 1_000_000_000.0 / span;
                        if (fps < MapPerfMonitor.LOW_FPS_THRESHOLD) {
                            if (!lowFpsReported) {
                                lowFpsReported = true;
                                // Span converted from ns to ms.
                                MapPerfMonitor.report("LOW_FPS", span / 1_000_000,
                                        fps, Looper.getMainLooper().getThread().getStackTrace());
                            }
                        } else {
                            lowFpsReported = false; // recovered
                        }
                        windowStart = frameTimeNanos;
                        frames = 0;
                    }
                }
            } else {
                // The first frame seen only opens the window.
                windowStart = frameTimeNanos;
            }
            lastFrameTime = frameTimeNanos;
        } catch (Throwable t) { /* probe must never crash */ }
        Choreographer.getInstance().postFrameCallback(this);
    }
}
