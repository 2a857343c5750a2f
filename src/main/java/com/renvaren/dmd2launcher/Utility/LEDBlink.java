/*
 * Blinks a light found on an attached input device through the Android lights API, which needs API
 * 31 or later. A private HandlerThread does all the work. The constructor posts a search for a
 * usable light, and blinkColor and safeClose post onto the same looper, so they run after that
 * search and mLightBlinker is touched only on that thread. LightHandler reposts itself each phase
 * to switch the light between the scaled colour and black. Its close method turns the light off
 * and releases the lights session.
 */
package com.renvaren.dmd2launcher.Utility;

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
import java.util.List;
import java.util.Objects;

public class LEDBlink {

    private final Handler workerHandler;
    private final HandlerThread workerThread;
    /**
     * Stays null below API 31 or when no device offers a light. In that case blink requests are
     * silently dropped.
     */
    private LightHandler mLightBlinker = null;

    public LEDBlink() {
        workerThread = new HandlerThread("LEDBlinkThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // The search runs on the worker thread and stops at the first device whose lights manager
        // yields a light that passes the check below.
        workerHandler.post(() -> {
            if (Build.VERSION.SDK_INT < 31) return;
            int[] inputIds = InputDevice.getDeviceIds();
            for (int inputID : inputIds) {
                InputDevice inputDevice = InputDevice.getDevice(inputID);
                LightsManager lightsManager=null;
                try {
                    // A device can vanish between getDeviceIds and getDevice. Any exception here
                    // leaves lightsManager null, and the device is skipped.
                    lightsManager = Objects.requireNonNull(inputDevice).getLightsManager();
                }catch (Exception ignored){}
                if (lightsManager != null) {
                    List<Light> lightsList = lightsManager.getLights();
                    for (Light light : lightsList) {
                        // A light passes when it is named "RGB" or when no handler exists yet. The
                        // first light that passes opens the session and ends the whole search.
                        if(!"RGB".equals(light.getName()) && mLightBlinker!=null){
                            continue;
                        }
                        mLightBlinker = new LightHandler(light, lightsManager.openSession(), workerHandler);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Clamps its input before posting: blinkColor(RED, 0, -5, 300) becomes one on-off cycle with
     * 100 ms phases at brightness 255. Below API 31 it does nothing.
     */
    public void blinkColor(BlinkColor blinkColor, int times, long speedMs, int brightness) {
        if (Build.VERSION.SDK_INT >= 31) {
            final int cycles = Math.max(times, 1);
            final long speed = (speedMs <= 0) ? 100 : speedMs;
            final int brightVal = Math.max(0, Math.min(255, brightness));
            if(workerHandler!=null) {
                workerHandler.post(() -> {
                    if (mLightBlinker != null) mLightBlinker.blink(blinkColor, cycles, speed, brightVal);
                });
            }
        }
    }

    /**
     * Both steps are posted, so they run after any blink already queued. quitSafely then stops the
     * looper, and anything posted later is not run.
     */
    public void safeClose(){
        if(workerHandler!=null && workerThread!=null && workerThread.isAlive()) {
            workerHandler.post(() -> {
                if (mLightBlinker != null) {
                    mLightBlinker.close();
                    mLightBlinker = null;
                }
                workerThread.quitSafely();
            });
        }
    }

    /**
     * Runnable that drives one blink sequence on the worker handler by reposting itself after each
     * phase.
     */
    private static class LightHandler implements Runnable, Closeable {
        private final Handler mHandler;
        private final LightsManager.LightsSession SESSION;
        private final Light LIGHT;

        private BlinkColor color = BlinkColor.RED;
        private int stepsRemaining = 0;    // 2 * times
        private long phaseMs = 100;
        private boolean isOn = false;
        private boolean running = false;
        private int brightness = 255;

        public LightHandler(Light light, LightsManager.LightsSession session, Handler handler) {
            LIGHT = light;
            SESSION = session;
            mHandler = handler;
        }

        /**
         * A new request cancels a pending step so that two sequences never interleave. For times 3
         * and 200 ms this gives 6 steps (on, off, on, off, on, off) 200 ms apart, then a final run
         * that writes black and clears running.
         */
        void blink(BlinkColor color, int times, long speedMs, int brightness) {
            this.color = color;
            this.stepsRemaining = Math.max(1, times) * 2;
            this.phaseMs = Math.max(1, speedMs);
            this.isOn = false;
            this.brightness = Math.min(brightness, 255);
            this.brightness = Math.max(this.brightness, 0);
            if (running) mHandler.removeCallbacks(this);
            running = true;
            mHandler.post(this);
        }

        @Override
        public void run() {
            // Once the count is spent, the light is forced off and the runnable does not repost
            // itself, which ends the sequence.
            if (stepsRemaining <= 0) {
                applyColor(Color.BLACK);
                running = false;
                return;
            }
            // isOn starts false, so the first step switches the light on.
            isOn = !isOn;
            --stepsRemaining;
            if (isOn) {
                applyColor(resolveArgb(color));
            } else {
                applyColor(Color.BLACK);
            }
            mHandler.postDelayed(this, phaseMs);
        }

        /**
         * Brightness scales the colour channels while alpha stays 255. ORANGE (255, 120, 20) at
         * brightness 128 uses a factor of about 0.502 and becomes (128, 60, 10).
         */
        private void applyColor(int colorArgb) {
            float alphaF = (float)(brightness) / 255F;

            int r = Math.round(Color.red(colorArgb) * alphaF);
            int g = Math.round(Color.green(colorArgb) * alphaF);
            int b = Math.round(Color.blue(colorArgb) * alphaF);

            colorArgb = Color.argb(255, r, g, b);

            LightState state = new LightState.Builder()
                    .setColor(colorArgb)
                    .build();
            LightsRequest request = new LightsRequest.Builder()
                    .addLight(LIGHT, state)
                    .build();
            SESSION.requestLights(request);
        }

        /**
         * BLUEDMD and WHITE have no case here, so they take the default, full white.
         */
        private static int resolveArgb(BlinkColor blinkColor) {
            return switch (blinkColor) {
                case RED -> Color.argb(255, 255, 0, 0);
                case BLUE -> Color.argb(255, 0, 0, 255);
                case GREEN -> Color.argb(255, 15, 255, 15);
                case YELLOW -> Color.argb(255, 255, 170, 0);
                case ORANGE -> Color.argb(255, 255, 120, 20);
                default -> Color.argb(255, 255, 255, 255);
            };
        }

        /**
         * Each step is guarded on its own, so a failed switch-off still lets the session close. In
         * this file it is only called on the worker thread, from safeClose.
         */
        @Override
        public void close() {
            mHandler.removeCallbacks(this);
            try {
                applyColor(Color.BLACK);
            } catch (Exception ignored) {
            }
            try {
                SESSION.close();
            } catch (Exception ignored) {
            }
        }
    }

    public enum BlinkColor {
        RED, BLUE, BLUEDMD, GREEN, YELLOW, ORANGE, WHITE
    }
}
