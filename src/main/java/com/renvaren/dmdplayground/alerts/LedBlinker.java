/*
 * Flashes one light found on an attached input device in a chosen colour a given number of times.
 * All work runs on one background HandlerThread. The constructor posts a scan that opens a lights
 * session on a light and wraps it in a LedBlinkTask. blink, stopBlinking and release post to the
 * same handler, so they run after that scan and touch activeBlinker only on that thread.
 * LedBlinkTask reposts itself every period, switching between the scaled colour and off until its
 * toggle budget runs out. Light control needs API level 31 (S); below it the scan and blink do
 * nothing.
 */
package com.renvaren.dmdplayground.alerts;

import android.graphics.Color;
import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsManager;
import android.hardware.lights.LightsRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputDevice;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LedBlinker {

    /**
     * allColors returns a new array on each call, in declaration order. LedBlinkTask.colorOf maps
     * each value to an ARGB colour.
     */
    public enum LedColor {
        RED, BLUE, BLUEDMD, GREEN, YELLOW, ORANGE, WHITE;

        public static LedColor[] allColors() {
            return new LedColor[]{RED, BLUE, BLUEDMD, GREEN, YELLOW, ORANGE, WHITE};
        }
    }

    /**
     * Read and written only inside runnables posted to handler, so all access happens on the blink
     * thread. It stays null when no light is found.
     */
    public LedBlinkTask activeBlinker = null;
    /**
     * This list is static and shared by every LedBlinker instance. Sessions are added when opened
     * and removed in LedBlinkTask.close.
     */
    public final static List activeSessions = Collections.synchronizedList(new ArrayList<>());

    public final HandlerThread thread;
    public final Handler handler;

    public LedBlinker() {
        thread = new HandlerThread("LEDBlinkThread");
        thread.start();
        handler = new Handler(thread.getLooper());

        handler.post(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            int[] ids = InputDevice.getDeviceIds();
            for (int id : ids) {
                InputDevice dev = InputDevice.getDevice(id);
                LightsManager lm = null;
                try {
                    // A missing device becomes an exception caught below, like any failure from
                    // getLightsManager, so that device is skipped.
                    Objects.requireNonNull(dev);
                    lm = dev.getLightsManager();
                } catch (Exception ignored) {
                }
                if (lm == null) continue;

                for (Light linfo : lm.getLights()) {
                    // Take a light named "RGB", or any light while none is chosen yet
                    if ("RGB".equals(linfo.getName()) || activeBlinker == null) {
                        LightsManager.LightsSession session = lm.openSession();
                        activeSessions.add(session);
                        activeBlinker = new LedBlinkTask(linfo, session, handler);
                        // Ends the whole scan at the first match, so this instance opens at most
                        // one session.
                        return;
                    }
                }
            }
        });
    }

    public void blink(final LedColor led, int times, long periodMs, int brightness) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        // Clamps the inputs before posting. For example, times 0 becomes 1 blink, periodMs -5
        // becomes 100, and brightness 300 becomes 255.
        final int toggles = Math.max(times, 1);
        final long period = periodMs <= 0 ? 100 : periodMs;
        final int b = Math.max(0, Math.min(255, brightness));
        if (handler == null) return;
        // Handler messages run in posting order, so this runs after the constructor's scan. If no
        // light was found, the call has no effect.
        handler.post(() -> {
            if (activeBlinker != null) {
                activeBlinker.start(led, toggles, period, b);
            }
        });
    }

    public void stopBlinking() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        if (handler == null || thread == null || !thread.isAlive()) return;
        // The latch lets the caller wait until cancel has run on the blink thread.
        CountDownLatch latch = new CountDownLatch(1);
        boolean posted = handler.post(() -> {
            try {
                if (activeBlinker != null) activeBlinker.cancel();
            } catch (Throwable ignored) {
            } finally {
                latch.countDown();
            }
        });
        if (posted) {
            // Waits at most 200 ms. On timeout the method returns while cancel may still be
            // pending. An interrupt is re-flagged rather than lost.
            try { latch.await(200, TimeUnit.MILLISECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * Has no API-level check, unlike blink. Below S, activeBlinker stays null, so only the thread
     * is stopped.
     */
    public void release() {
        if (handler == null || thread == null || !thread.isAlive()) return;
        CountDownLatch latch = new CountDownLatch(1);
        boolean posted = handler.post(() -> {
            try {
                if (activeBlinker != null) {
                    activeBlinker.close();
                    activeBlinker = null;
                }
            } finally {
                latch.countDown();
            }
        });
        if (posted) {
            try { latch.await(500, TimeUnit.MILLISECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // Runs after the close attempt. quitSafely handles messages already due but drops delayed
        // ones, such as the task's next toggle.
        thread.quitSafely();
    }

    public static class LedBlinkTask implements Runnable, Closeable {

        public final Light light;
        public final LightsManager.LightsSession session;
        public final Handler handler;

        /**
         * These fields are set by start and stepped by run, both on the handler thread.
         */
        public LedColor color = LedColor.RED;
        public int remainingToggles = 0;
        public long periodMs = 100;
        public boolean phaseOn = false;
        public boolean running = false;
        public int brightness = 255;

        public LedBlinkTask(Light light, LightsManager.LightsSession session, Handler handler) {
            this.light = light;
            this.session = session;
            this.handler = handler;
        }

        /**
         * The default branch returns white for any value not listed above.
         */
        public static int colorOf(LedColor c) {
            switch (c) {
                case RED: return Color.argb(255, 255, 0, 0);
                case BLUE: return Color.BLUE;
                case BLUEDMD: return Color.argb(255, 0, 180, 255);
                case GREEN: return Color.argb(255, 15, 255, 15);
                case YELLOW: return Color.argb(255, 255, 170, 0);
                case ORANGE: return Color.argb(255, 255, 120, 20);
                case WHITE: return Color.argb(255, 255, 255, 255);
                default: return Color.argb(255, 255, 255, 255);
            }
        }

        /**
         * Scales each colour channel by brightness/255 and forces alpha to 255. For example,
         * brightness 128 on ORANGE (255, 120, 20) gives (128, 60, 10). An argb of 0 yields black,
         * which turns the light off.
         */
        public final void applyArgb(int argb) {
            float s = brightness / 255f;
            int r = Math.round(((argb >> 16) & 0xFF) * s);
            int g = Math.round(((argb >> 8) & 0xFF) * s);
            int b = Math.round((argb & 0xFF) * s);
            int scaled = Color.argb(255, r, g, b);
            LightState state = LightStateBuilders.newBuilder().setColor(scaled).build();
            LightsRequest req = LightsRequestBuilders.newBuilder().addLight(light, state).build();
            session.requestLights(req);
        }

        @Override
        public void close() {
            // Each step is guarded separately, so a failure to switch the light off still lets the
            // session close and leave activeSessions.
            handler.removeCallbacks(this);
            try { applyArgb(0); } catch (Exception ignored) {}
            try { session.close(); } catch (Exception ignored) {}
            activeSessions.remove(session);
        }

        public void start(LedColor color, int times, long periodMs, int brightness) {
            this.color = color;
            // Each blink is an on and an off phase
            this.remainingToggles = Math.max(1, times) * 2;
            // Re-clamps values already clamped in blink, so the task also holds its ranges when
            // started directly.
            this.periodMs = Math.max(1, periodMs);
            this.phaseOn = false;
            this.brightness = brightness < 0 ? 0 : (brightness > 255 ? 255 : brightness);
            // Drops any pending toggle before reposting, so a restart never leaves two chains
            // running at twice the rate.
            if (running) handler.removeCallbacks(this);
            running = true;
            handler.post(this);
        }

        public void cancel() {
            // Leaves the session open, unlike close, so a later start can reuse it.
            handler.removeCallbacks(this);
            remainingToggles = 0;
            phaseOn = false;
            running = false;
            try { applyArgb(0); } catch (Exception ignored) {}
        }

        @Override
        public void run() {
            // With times 3, start sets 6 toggles: runs go on, off, on, off, on, off, then a
            // seventh run sees 0, writes black and clears running.
            if (remainingToggles <= 0) {
                applyArgb(0);
                running = false;
                return;
            }
            phaseOn = !phaseOn;
            remainingToggles--;
            if (phaseOn) {
                applyArgb(colorOf(color));
            } else {
                applyArgb(0);
            }
            // Reposts itself to schedule the next phase, about periodMs later.
            handler.postDelayed(this, periodMs);
        }
    }
}
