/*
 * Turns incoming ride and device events into an LED blink, a colour flash on two host-supplied
 * screen targets, and text handed to a message sink. Most on* methods read the clock, drop the
 * call during the startup grace window, apply a cooldown kept in that alert's own timestamp field,
 * and then re-read the flash and voice toggles before firing. blinkLed and flashScreens are the
 * shared output path. The ledWarningUntil field, shared by all alerts, stops a green blink from
 * cutting short a running non-green blink. Targets and sink may be null at any time, and release()
 * drops them together with the LED controller.
 */
package com.renvaren.dmdplayground.alerts;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.VoiceLocaleManager;

/**
 * Plays the user-chosen alert for each event, both visually and audibly.
 *
 * <p>Visuals are an LED blink through {@link LedBlinker} (when available) plus a flash on
 * the status and speedo targets supplied by the host. Spoken/displayed text goes to the
 * {@link MessageSink}. Each alert type has its own cooldown, and all alerts except group
 * ride, group help and notifications are suppressed during a short startup grace period.
 */
public class AlertManager {

    private static final String TAG = "AlertManager";

    /**
     * Visual flash target. The alert manager pushes a colour and a duration.
     */
    public interface FlashTarget {
        /**
         * Invoked directly from flashScreens on the alerting thread; the colour is packed ARGB,
         * for example 0xFFFF3B30 for the red warning flash.
         */
        void apply(int argbColor, long durationMs);
    }

    /** Receives text to speak or display. */
    public interface MessageSink {
        /**
         * Depending on the alert, this receives a raw key such as "SPEED_LIMIT:50" or
         * "USER_SPEED:1:70", a localized resource string, or a string passed in by the caller.
         */
        void show(String key);
    }

    // Flash colours (ARGB).
    private static final int FLASH_RED      = 0xFFFF3B30;
    /**
     * Used for non-urgent group-ride alerts and for direct-line alerts when not in proximity.
     */
    private static final int FLASH_ORANGE   = 0xFFFF9800;

    /**
     * Minimum gaps between fires of one alert type. A call inside the gap returns before the
     * timestamp is written, so the gap runs from the last fire, not from the last call.
     */
    private static final long APP_BATTERY_COOLDOWN_MS   = 30_000L;
    private static final long APP_COOLANT_COOLDOWN_MS   = 30_000L;
    private static final long APP_SPEEDCAM_COOLDOWN_MS  = 30_000L;
    private static final long APP_TPMS_COOLDOWN_MS      = 10_000L;
    private static final long APP_NOTIFICATION_COOLDOWN_MS = 200L;
    private static final long APP_GROUP_WARN_COOLDOWN_MS = 10_000L;
    private static final long APP_NAVIGATION_COOLDOWN_MS = 500L;
    private static final long APP_LOW_FUEL_COOLDOWN_MS   = 30_000L;

    private final Context appContext;
    private final MapWarningSettings settings;
    private final GpxWarningSettings trackSettings;
    private final FuelWarningSettings fuelMonitor;
    private final TpmsWarnings tpmsMonitor;

    /**
     * All timestamps start at 0, so the first call after the grace window always passes its
     * cooldown, because now minus 0 is far larger than any gap.
     */
    private long lastNavigationAt       = 0L;
    private long lastSpeedLimitAt       = 0L;
    private long lastUserSpeedSlot1At   = 0L;
    private long lastUserSpeedSlot2At   = 0L;
    private long lastSpeedCameraAt      = 0L;
    private long lastAwayFromTrackAt    = 0L;
    private long lastWrongDirectionAt   = 0L;
    private long lastLowFuelAt          = 0L;
    /**
     * Wall-clock deadline until which a non-green blink counts as still running; blinkLed reads
     * and writes it.
     */
    private long ledWarningUntil        = 0L;
    private long lastNotificationAt     = 0L;
    private long lastBatteryAt          = 0L;
    private long lastCoolantAt          = 0L;
    private long lastTpmsAt             = 0L;
    private long lastGroupRideAt        = 0L;
    private long lastTrackCurveAt       = 0L;
    /**
     * Key of the last camera that fired; the camera cooldown only applies when the next key equals
     * this one.
     */
    private String lastSpeedCameraKey   = null;

    // LED controller; only created on supported devices, released in release().
    private final boolean ledSupported;
    /**
     * Left null when the device is unsupported, the SDK is below 31, construction failed, or
     * release() has run; every LED call checks for null first.
     */
    private LedBlinker ledController;

    // Startup grace: most alerts are suppressed until this window closes.
    private static final long STARTUP_GRACE_MS = 10_000L;
    /**
     * Computed once, at construction, so the 10 s grace window starts when this instance is
     * created.
     */
    private final long startupGraceUntil = System.currentTimeMillis() + STARTUP_GRACE_MS;

    /**
     * Screen targets and the sink are plain fields with no synchronization; null means that output
     * is skipped.
     */
    private FlashTarget speedoTarget;
    private FlashTarget statusTarget;
    private MessageSink messageSink;

    /**
     * {@code true} when an alert should fire. With only-speeding enabled and a valid limit,
     * the speed must exceed the limit by more than the percentage tolerance; otherwise
     * always {@code true}.
     */
    public static boolean isOverThreshold(boolean onlySpeeding, int maxSpeed, float currentSpeed, int tolerancePercent) {
        // Example: a limit of 50 with a tolerance of 10 gives a threshold of 50 × 1.1 = 55. A
        // speed of 55 does not fire and 56 does. A limit of 0 or below always fires.
        if (!onlySpeeding || maxSpeed <= 0) return true;
        return currentSpeed > maxSpeed * (1.0f + tolerancePercent / 100f);
    }

    /**
     * Builds the four settings helpers from the application context, then tries to create the LED
     * controller.
     */
    public AlertManager(Context context) {
        // Only the application context is stored; the settings helpers, the brightness lookup and
        // localization all use it.
        this.appContext = context.getApplicationContext();

        settings      = new MapWarningSettings(appContext);
        trackSettings = new GpxWarningSettings(appContext);
        fuelMonitor   = new FuelWarningSettings(appContext);
        tpmsMonitor   = new TpmsWarnings(appContext);

        // The LED controller is only created on supported devices running API 31+.
        ledSupported = LicenseChecker.isMdt781Device();
        // blinkLed repeats the SDK 31 check, so a controller is never driven on an older SDK.
        if (ledSupported && Build.VERSION.SDK_INT >= 31) {
            try {
                // Any Throwable, including linkage errors, is caught and leaves the controller
                // null, so later blinks only log.
                ledController = new LedBlinker();
            } catch (Throwable t) {
                Log.w(TAG, "Failed to initialise LEDBlink: " + t.getMessage());
                ledController = null;
            }
        }
    }

    /**
     * Settings store for the alert configuration. The flash/voice toggles are
     * re-read on every alert fire.
     */
    public MapWarningSettings getSettings() {
        // The same instance is kept for the manager's whole life, and toggles are read from it
        // each time an alert fires.
        return settings;
    }

    public FuelWarningSettings getFuelMonitor() {
        return fuelMonitor;
    }

    // ── Wiring ────────────────────────────────────────────────────────────────

    /** Sets the status flash target. {@code null} detaches it. */
    public void setStatusTarget(FlashTarget t) { this.statusTarget = t; }

    /**
     * Sets the speedo flash target; null detaches it.
     */
    public void setSpeedoTarget(FlashTarget t) { this.speedoTarget = t; }

    /** Sets the voice/text message sink. {@code null} detaches it. */
    public void setMessageSink(MessageSink s) { this.messageSink = s; }

    /**
     * {@code true} while still inside the startup grace window. Logs each suppressed
     * call.
     */
    private boolean isInStartupGrace(long now, String name) {
        // Returns false as soon as the deadline has passed, so the log line appears only for calls
        // that are actually suppressed.
        if (now >= startupGraceUntil) return false;
        Log.i(TAG, "suppress " + name + " — still in startup grace ("
                + (startupGraceUntil - now) + "ms remaining)");
        return true;
    }

    /**
     * Releases the LED controller and detaches all targets and the message sink.
     */
    public void release() {
        // Errors from the controller are ignored. Nulling it makes later blinkLed and forceLedOff
        // calls return early.
        if (ledController != null) {
            try { ledController.release(); } catch (Throwable ignored) {}
            ledController = null;
        }
        statusTarget = null;
        speedoTarget = null;
        messageSink = null;
    }

    /** Context localized to the configured voice language, used to resolve spoken messages. */
    private Context getContext() {
        // Resolved again on every spoken message instead of being cached.
        return VoiceLocaleManager.localize(appContext);
    }

    // ── Notifications / navigation ────────────────────────────────────────────

    public void onNotification() {
        // Notifications — green pulse. No voice.
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn NOTIFICATION");
        // No grace check here, so notifications fire from the moment the instance exists, limited
        // only by the 200 ms gap.
        if (now - lastNotificationAt < APP_NOTIFICATION_COOLDOWN_MS) return;
        lastNotificationAt = now;

        // If a warning blink is still running, this green blink is dropped inside blinkLed, but
        // the screen flash still happens.
        blinkLed(LedBlinker.LedColor.GREEN, 4, 140);
        flashScreens(0xFF4CAF50, 1100L);
    }

    public void onNavigation() {
        // Navigation — blue pulse. No voice.
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn NAVIGATION");
        // The grace check comes before the cooldown check, so calls suppressed during grace never
        // advance lastNavigationAt.
        if (isInStartupGrace(now, "NAVIGATION")) return;
        if (now - lastNavigationAt < APP_NAVIGATION_COOLDOWN_MS) return;
        lastNavigationAt = now;

        // The timestamp is written before this toggle is read, so a call with flash off still
        // starts the 500 ms cooldown.
        if (settings.isNavFlash()) {
            Log.i(TAG, "fire NAVIGATION flash=true (blue)");
            blinkLed(LedBlinker.LedColor.BLUEDMD, 5, 140);
            flashScreens(0xFF00B4FF, 1500L);
        }
    }

    // ── Map overlay alerts ────────────────────────────────────────────────────

    public void onSpeedLimit(float speedMph, int maxSpeedMph) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn SPEED_LIMIT speed=" + speedMph + " limit=" + maxSpeedMph);
        if (isInStartupGrace(now, "SPEED_LIMIT")) return;
        // Hard-coded 2.5 s gap. It is recorded before the toggles are read, so a call with both
        // toggles off still blocks the next 2.5 s.
        if (now - lastSpeedLimitAt < 2_500L) return;
        lastSpeedLimitAt = now;

        // Sent as a raw key, not a localized string; the limit is appended, for example
        // "SPEED_LIMIT:50".
        String msg = "SPEED_LIMIT:" + maxSpeedMph;
        boolean wantFlash = settings.isSpeedFlash();
        boolean wantVoice = settings.isSpeedVoice();
        if (!wantFlash && !wantVoice) return;
        Log.i(TAG, "fire SPEED_LIMIT speed=" + speedMph + " limit=" + maxSpeedMph
                + " flash=" + wantFlash + " voice=" + wantVoice);

        if (wantFlash) {
            blinkLed(LedBlinker.LedColor.RED, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        // The voice check runs after the flash, so when both are on the screens flash before the
        // sink is called.
        if (wantVoice && messageSink != null) messageSink.show(msg);
    }

    public void onSpeedCamera(String key, int maxSpeedMph, float speedMph) {
        long now = System.currentTimeMillis();
        // Camera alerts can be disabled entirely for this device.
        if (!CameraLegalityGate.camerasAllowed(appContext)) return;
        Log.i(TAG, "callIn SPEED_CAMERA key=" + key + " maxSpeed=" + maxSpeedMph);
        if (isInStartupGrace(now, "SPEED_CAMERA")) return;
        // Only-if-speeding: fire only when the measured speed is over the limit (beyond
        // the percentage tolerance).
        if (!isOverThreshold(settings.isSpeedcamOnlySpeeding(), maxSpeedMph, speedMph, settings.getSpeedcamTolerance())) return;
        // Cooldown applies only when the same camera fires again. Different cameras
        // play immediately.
        if (key != null && key.equals(lastSpeedCameraKey) &&
                now - lastSpeedCameraAt < APP_SPEEDCAM_COOLDOWN_MS) return;
        // Reached only after the speeding threshold and the same-key cooldown have passed. A null
        // key never equals the stored key, so null-keyed cameras have no cooldown.
        lastSpeedCameraAt = now;
        lastSpeedCameraKey = key;

        // The same camera seen again within 30 s is dropped, while a different key fires at once
        // and becomes the new stored key.
        String msg = "SPEED_CAMERA:" + maxSpeedMph;
        boolean wantFlash = settings.isSpeedcamFlash();
        boolean wantVoice = settings.isSpeedcamVoice();
        if (!wantFlash && !wantVoice) return;
        Log.i(TAG, "fire SPEED_CAMERA key=" + key + " maxSpeed=" + maxSpeedMph
                + " flash=" + wantFlash + " voice=" + wantVoice);

        if (wantFlash) {
            blinkLed(LedBlinker.LedColor.RED, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        if (wantVoice && messageSink != null) messageSink.show(msg);
    }

    /**
     * Each slot has its own 2.5 s cooldown, and only slots 1 and 2 are recognised.
     */
    public void onUserSpeed(int slot, float speedMph, int thresholdMph) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn USER_SPEED slot=" + slot + " speed=" + speedMph + " threshold=" + thresholdMph);
        if (isInStartupGrace(now, "USER_SPEED")) return;

        if (slot == 1) {
            if (now - lastUserSpeedSlot1At < 2_500L) return;
            lastUserSpeedSlot1At = now;
        } else {
            // Any slot other than 1 or 2, for example 0 or 3, returns here without firing or
            // touching either timestamp.
            if (slot != 2 || now - lastUserSpeedSlot2At < 2_500L) return;
            lastUserSpeedSlot2At = now;
        }

        // After the slot check only 1 or 2 can reach here, so the else branch always means slot 2.
        boolean wantFlash = (slot == 1) ? settings.isUserSpeed1Flash() : settings.isUserSpeed2Flash();
        boolean wantVoice = (slot == 1) ? settings.isUserSpeed1Voice() : settings.isUserSpeed2Voice();
        if (!wantFlash && !wantVoice) return;
        Log.i(TAG, "fire USER_SPEED slot=" + slot + " speed=" + speedMph + " threshold=" + thresholdMph
                + " flash=" + wantFlash + " voice=" + wantVoice);

        if (wantFlash) {
            blinkLed(LedBlinker.LedColor.RED, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        if (wantVoice && messageSink != null) {
            // Raw key with slot and threshold, for example "USER_SPEED:1:70".
            messageSink.show("USER_SPEED:" + slot + ":" + thresholdMph);
        }
    }

    // ── Safety / vehicle alerts ───────────────────────────────────────────────

    public void onCoolant() {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn COOLANT");
        if (isInStartupGrace(now, "COOLANT")) return;
        // The enable toggle is checked before the cooldown, so a disabled alert does not consume
        // the 30 s gap.
        if (!settings.isCoolantWarn()) return;
        if (now - lastCoolantAt < APP_COOLANT_COOLDOWN_MS) return;
        lastCoolantAt = now;

        // There is no early return when both toggles are off, so such a call still sets
        // lastCoolantAt and then does nothing.
        boolean wantFlash = settings.isCoolantFlash();
        boolean wantVoice = settings.isCoolantVoice();
        if (wantFlash) {
            blinkLed(LedBlinker.LedColor.RED, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        if (wantVoice && messageSink != null) messageSink.show(getContext().getString(ResourceIds2.coolantAlert));
    }

    public void onBattery(BatteryMonitor.BatteryAlertType type) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn BATTERY " + type);
        if (isInStartupGrace(now, "BATTERY")) return;
        // The same order as coolant applies: grace, then enable, then the 30 s cooldown shared by
        // all three battery alert types.
        if (!settings.isBatteryWarn()) return;
        if (now - lastBatteryAt < APP_BATTERY_COOLDOWN_MS) return;
        lastBatteryAt = now;

        boolean wantFlash = settings.isBatteryFlash();
        boolean wantVoice = settings.isBatteryVoice();
        if (wantFlash) {
            blinkLed(LedBlinker.LedColor.RED, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        if (wantVoice && messageSink != null) {
            // LOW_BATTERY and NOT_CHARGING map to their own strings. Any other value, including
            // OVER_VOLTAGE or null, uses the over-voltage string.
            int resId = (type == BatteryMonitor.BatteryAlertType.LOW_BATTERY)
                    ? ResourceIds2.lowBatteryAlert
                    : (type == BatteryMonitor.BatteryAlertType.NOT_CHARGING)
                            ? ResourceIds2.notChargingAlert : ResourceIds2.overVoltageAlert;
            messageSink.show(getContext().getString(resId));
        }
    }

    public void onTpms(boolean testTrigger) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn TPMS test=" + testTrigger);
        // A test trigger skips grace and cooldown and leaves lastTpmsAt unchanged, so tests do not
        // delay a real alarm.
        if (!testTrigger) {
            if (isInStartupGrace(now, "TPMS")) return;
            if (now - lastTpmsAt < APP_TPMS_COOLDOWN_MS) return;
            lastTpmsAt = now;
        }
        // Flash only, with no voice path. The cooldown is already spent even if the flash alarm
        // toggle is off.
        if (!tpmsMonitor.isFlashAlarm()) return;
        Log.i(TAG, "fire TPMS flash=true test=" + testTrigger);
        blinkLed(LedBlinker.LedColor.RED, 15, 100);
        flashScreens(FLASH_RED, 2600L);
    }

    public void onLowFuel() {
        Log.i(TAG, "callIn LOW_FUEL");
        // The grace check uses its own clock read, and the cooldown below reads the clock again.
        if (isInStartupGrace(System.currentTimeMillis(), "LOW_FUEL")) return;
        // Disabled low-fuel alerts return before the cooldown, so they do not start the 30 s gap.
        if (!fuelMonitor.isLowFuelEnabled()) return;
        long now = System.currentTimeMillis();
        if (now - lastLowFuelAt < APP_LOW_FUEL_COOLDOWN_MS) return;
        lastLowFuelAt = now;

        boolean wantFlash = fuelMonitor.isLowFuelFlash();
        boolean wantVoice = fuelMonitor.isLowFuelVoice();
        if (!wantFlash && !wantVoice) return;

        if (wantFlash) {
            // The LED blinks orange while the screens get FLASH_RED.
            blinkLed(LedBlinker.LedColor.ORANGE, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        if (wantVoice && messageSink != null) messageSink.show(getContext().getString(ResourceIds2.lowFuelAlert));
    }

    // ── Group ride / help ─────────────────────────────────────────────────────

    public void onGroupHelp() {
        // Fires on every call: there is no grace check, cooldown or settings toggle.
        Log.i(TAG, "callIn GROUP_HELP");
        Log.i(TAG, "fire GROUP_HELP");
        // Flash only, no cooldown and no grace check.
        blinkLed(LedBlinker.LedColor.RED, 15, 100);
        flashScreens(FLASH_RED, 2600L);
    }

    public void onGroupRide(String bucketRandom, boolean outOfView) {
        // Group-ride notifications — at most one alert per 10 s unless urgent.
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn GROUP_RIDE urgent=" + outOfView);
        // An urgent (out-of-view) call bypasses the 10 s gap but still resets the timestamp, which
        // delays the next non-urgent alert.
        if (!outOfView && (now - lastGroupRideAt) < APP_GROUP_WARN_COOLDOWN_MS) return;
        lastGroupRideAt = now;

        // Red marks out-of-view and orange marks the rest, for both the LED and the screens.
        boolean wantFlash = settings.isGroupWarnFlash();
        if (wantFlash) {
            blinkLed(outOfView ? LedBlinker.LedColor.RED : LedBlinker.LedColor.ORANGE, 15, 100);
            flashScreens(outOfView ? FLASH_RED : FLASH_ORANGE, 2600L);
        }
        boolean wantVoice = settings.isGroupWarnVoice();
        // Voice needs a non-null string from the caller; an empty string is still passed to the
        // sink.
        if (wantVoice && bucketRandom != null && messageSink != null) messageSink.show(bucketRandom);
    }

    // ── GPX / track alerts ────────────────────────────────────────────────────

    public void onWaypointProximity(String name) {
        // No cooldown: each call that passes grace and the toggles fires, so the caller must limit
        // repeats.
        Log.i(TAG, "callIn WAYPOINT_PROXIMITY name=" + name);
        if (isInStartupGrace(System.currentTimeMillis(), "WAYPOINT_PROXIMITY")) return;
        if (!trackSettings.isWaypointProximityEnabled()) return;
        boolean wantFlash = trackSettings.isWaypointProximityFlash();
        boolean wantVoice = trackSettings.isWaypointProximityVoice();
        if (!wantFlash && !wantVoice) return;

        if (wantFlash) {
            blinkLed(LedBlinker.LedColor.ORANGE, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        if (wantVoice && messageSink != null) {
            // A non-empty name selects the formatted named string, while a null or empty name
            // selects the generic one.
            String msg = (name != null && !name.isEmpty())
                    ? getContext().getString(ResourceIds2.waypointNamedAlert, name)
                    : getContext().getString(ResourceIds2.waypointAlert);
            messageSink.show(msg);
        }
    }

    /**
     * Flashes unconditionally after the grace check. Neither the enable toggle nor the flash
     * toggle is consulted, and only the voice toggle gates speech.
     */
    public void onWaypointNavCard(String name, String messageKey) {
        Log.i(TAG, "callIn WAYPOINT_NAV_CARD name=" + name + " msg=" + (messageKey != null && !messageKey.isEmpty()));
        if (isInStartupGrace(System.currentTimeMillis(), "WAYPOINT_NAV_CARD")) return;
        boolean wantVoice = trackSettings.isWaypointProximityVoice();

        blinkLed(LedBlinker.LedColor.ORANGE, 15, 100);
        flashScreens(FLASH_RED, 2600L);

        if (wantVoice && messageSink != null) {
            String msg;
            // Precedence is a non-empty messageKey, then a non-empty name, then the generic
            // waypoint string.
            if (messageKey != null && !messageKey.isEmpty()) {
                msg = messageKey;
            } else if (name != null && !name.isEmpty()) {
                msg = getContext().getString(ResourceIds2.waypointNamedAlert, name);
            } else {
                msg = getContext().getString(ResourceIds2.waypointAlert);
            }
            messageSink.show(msg);
        }
    }

    /**
     * 3 s hard-coded cooldown, recorded before firing; no toggles are read, so every call that
     * passes fires.
     */
    public void onTrackNavCurve(int procentTreshold) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn TRACK_NAV_CURVE d=" + procentTreshold);
        if (isInStartupGrace(now, "TRACK_NAV_CURVE")) return;
        if (now - lastTrackCurveAt < 3_000L) return;
        lastTrackCurveAt = now;

        // A severity of 4 or more is red, exactly 3 is yellow, and anything lower, including zero
        // or negatives, is green. A green blink here is dropped while a warning blink is still
        // running.
        LedBlinker.LedColor color;
        int flashColor;
        if (procentTreshold >= 4)      { color = LedBlinker.LedColor.RED;    flashColor = 0xFFFF5252; }
        else if (procentTreshold == 3) { color = LedBlinker.LedColor.YELLOW; flashColor = 0xFFFFC107; }
        else                           { color = LedBlinker.LedColor.GREEN;  flashColor = 0xFF4CAF50; }
        Log.i(TAG, "fire TRACK_NAV_CURVE d=" + procentTreshold);

        // Colour-coded by curve severity.
        blinkLed(color, 4, 150);
        // Shorter 4 × 150 ms blink and a 1.5 s flash, compared with 15 × 100 ms and 2.6 s for
        // warnings.
        flashScreens(flashColor, 1500L);
    }

    /**
     * No cooldown. The flash and voice toggles are independent, and the flash style depends on
     * isProximity.
     */
    public void onDirectLineProximity(String bucketRandom, boolean isProximity) {
        Log.i(TAG, "callIn DIRECT_LINE_PROXIMITY near=" + isProximity);
        if (isInStartupGrace(System.currentTimeMillis(), "DIRECT_LINE_PROXIMITY")) return;
        if (!trackSettings.isDirectLineProximityEnabled()) return;
        // Proximity gives a red blink with a 2600 ms flash; otherwise an orange blink with a 1500
        // ms flash.
        if (trackSettings.isDirectLineProximityFlash()) {
            if (isProximity) {
                blinkLed(LedBlinker.LedColor.RED, 15, 100);
                flashScreens(FLASH_RED, 2600L);
            } else {
                blinkLed(LedBlinker.LedColor.ORANGE, 15, 100);
                flashScreens(FLASH_ORANGE, 1500L);
            }
        }
        // Unlike group ride, an empty string is also rejected here.
        if (trackSettings.isDirectLineProximityVoice() && messageSink != null && bucketRandom != null && !bucketRandom.isEmpty()) {
            messageSink.show(bucketRandom);
        }
    }

    /**
     * The enable check comes before logging, so disabled calls leave no log line.
     */
    public void onAwayFromTrack() {
        if (!trackSettings.isAwayFromTrackEnabled()) return;
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn AWAY_FROM_TRACK");
        if (isInStartupGrace(now, "AWAY_FROM_TRACK")) return;
        // 20 s gap. The timestamp is written only after the toggles confirm something will fire,
        // so a call with both off does not block the next one.
        if (now - lastAwayFromTrackAt < 20_000L) return;
        boolean wantFlash = trackSettings.isAwayFromTrackFlash();
        boolean wantVoice = trackSettings.isAwayFromTrackVoice();
        if (!wantFlash && !wantVoice) return;
        lastAwayFromTrackAt = now;

        if (wantFlash) {
            blinkLed(LedBlinker.LedColor.RED, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        if (wantVoice && messageSink != null) messageSink.show(getContext().getString(ResourceIds2.awayFromTrackAlert));
    }

    public void onWrongDirection() {
        if (!trackSettings.isWrongDirectionEnabled()) return;
        long now = System.currentTimeMillis();
        Log.i(TAG, "callIn WRONG_DIRECTION");
        if (isInStartupGrace(now, "WRONG_DIRECTION")) return;
        // 15 s gap, with the same write-after-toggle order as away-from-track.
        if (now - lastWrongDirectionAt < 15_000L) return;
        boolean wantFlash = trackSettings.isWrongDirectionFlash();
        boolean wantVoice = trackSettings.isWrongDirectionVoice();
        if (!wantFlash && !wantVoice) return;
        lastWrongDirectionAt = now;

        if (wantFlash) {
            blinkLed(LedBlinker.LedColor.RED, 15, 100);
            flashScreens(FLASH_RED, 2600L);
        }
        if (wantVoice && messageSink != null) messageSink.show(getContext().getString(ResourceIds2.wrongDirectionAlert));
    }

    // ── Cooldown reset ────────────────────────────────────────────────────────

    public void resetSpeedLimit()             { lastSpeedLimitAt = 0L; }

    /**
     * Slot 0 clears both slots; 1 or 2 clears one; any other value clears nothing.
     */
    public void resetUserSpeed(int slot) {
        if (slot == 1 || slot == 0) lastUserSpeedSlot1At = 0L;
        if (slot == 2 || slot == 0) lastUserSpeedSlot2At = 0L;
    }
    /**
     * Zeroing a timestamp lets the next call pass its cooldown at once, but it does not bypass the
     * grace window.
     */
    public void resetAwayFromTrack()          { lastAwayFromTrackAt = 0L; }
    public void resetWrongDirection()         { lastWrongDirectionAt = 0L; }
    public void resetFuelAlert()              { lastLowFuelAt = 0L; }

    // ── LED and screen flash ──────────────────────────────────────────────────

    /**
     * Blinks the LED in the given colour. A non-GREEN blink marks the LED as busy for
     * {@code repeats * 2 * phaseMs}; GREEN blinks requested during that time are dropped
     * so they cannot cut a warning short.
     */
    private void blinkLed(LedBlinker.LedColor color, int repeats, long phaseMs) {
        // Runs even without an LED controller, so the busy window and logging still apply on
        // unsupported devices.
        long now = System.currentTimeMillis();
        // Only green is ever gated; a red, orange or yellow blink always replaces whatever is
        // running.
        boolean greenGate = color == LedBlinker.LedColor.GREEN && now < ledWarningUntil;
        if (greenGate) {
            Log.i(TAG, "blinkLed color=" + color + " SUPPRESSED (warning LED in flight, "
                    + (ledWarningUntil - now) + "ms remaining) stack=" + callerName());
            return;
        }
        Log.i(TAG, "blinkLed color=" + color + " repeats=" + repeats
                + " phaseMs=" + phaseMs
                + " ledAvailable=" + (ledController != null)
                + " stack=" + callerName());
        if (color != LedBlinker.LedColor.GREEN) {
            // Example: 15 repeats × 2 × 100 ms marks the LED busy for 3000 ms. Yellow curve blinks
            // of 4 × 2 × 150 ms mark it busy for 1200 ms.
            ledWarningUntil = now + (long) repeats * 2L * phaseMs;
        }
        // The SDK check is repeated here because the controller is only valid from SDK 31.
        if (ledController == null || Build.VERSION.SDK_INT < 31) return;
        // Brightness is read on every blink, so a change to the system setting applies to the next
        // blink.
        try { ledController.blink(color, repeats, phaseMs, getScreenBrightness()); }
        catch (Throwable t) { Log.w(TAG, "blinkColor failed: " + t.getMessage()); }
    }

    /**
     * Used only for logging; a shorter stack or any failure yields "?".
     */
    private static String callerName() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            // [0] getStackTrace, [1] callerName, [2] blinkLed/flashScreens, [3] caller
            if (st.length > 3) return st[3].getMethodName() + "()";
        } catch (Throwable ignored) {}
        return "?";
    }

    /**
     * Flashes the status and speedo targets, whichever are attached.
     */
    private void flashScreens(int color, long durationMs) {
        // Integer.toHexString prints the full ARGB value, for example ffff3b30.
        Log.i(TAG, "flashScreens color=#" + Integer.toHexString(color)
                + " durationMs=" + durationMs
                + " statusTarget=" + (statusTarget != null)
                + " speedoTarget=" + (speedoTarget != null)
                + " stack=" + callerName());
        // The status target is called before the speedo target; an exception from the first
        // propagates and skips the second.
        if (statusTarget != null) statusTarget.apply(color, durationMs);
        if (speedoTarget != null) speedoTarget.apply(color, durationMs);
    }

    /**
     * Stops any LED blink immediately.
     */
    public void forceLedOff() {
        // Stops the hardware blink but leaves ledWarningUntil unchanged, so green blinks stay
        // dropped until that deadline passes.
        if (ledController == null) return;
        try {
            ledController.stopBlinking();
        } catch (Throwable t) {
            Log.w(TAG, "forceLedOff failed: " + t.getMessage());
        }
    }

    /**
     * LED brightness derived from the system screen brightness: doubled and clamped to
     * 150..255. Returns 255 when the setting cannot be read.
     */
    private int getScreenBrightness() {
        try {
            // The default of 255 applies when the setting is absent, and other failures land in
            // the catch that also returns 255.
            int v = Settings.System.getInt(
                    appContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    255);
            // Examples: 60 doubles to 120 and is clamped to 150; 100 gives 200; 200 doubles to 400
            // and is capped at 255.
            int scaled = v * 2;
            if (scaled < 150) scaled = 150;
            return scaled > 255 ? 255 : scaled;
        } catch (Throwable t) {
            return 255;
        }
    }

}
