package com.renvaren.dmdplayground.services;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.common.GoogleApiAvailability;
import androidx.core.content.ContextCompat;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.ActivityTransition;

/**
 * Wake gate for backgrounded services.
 *
 * Two wake sources:
 * - Activity recognition transitions - preferred.
 * - Significant Motion sensor - fallback when activity recognition is unavailable.
 *
 * Pause/resume decisions are delegated to a {@link GatePolicy} so this class
 * has no knowledge of any specific service.
 */
public final class ActivityGate {

    private static final String TAG = "BgActivityGate";
    /**
     * Motion reported less than 5 s after the gate last entered ACTIVE is ignored. lastMotionTime
     * is set only in enterActive, so this counts from the resume, not from the previous motion.
     */
    private static final long RESUME_DEBOUNCE_MS = 5_000L;

    private static final String ACTION_AR_TRANSITION =
            "com.renvaren.dmdplayground.ACTION_AR_TRANSITION";

    /**
     * Pauses on screen-off only when the host service decides pausing is safe.
     */
    public interface GatePolicy {
        /**
         * @return true if the gate may pause on the next screen-off event.
         */
        boolean allowsPause();

        /**
         * @return true if activity recognition may be used. Returning false skips it;
         * the {@link android.hardware.Sensor#TYPE_SIGNIFICANT_MOTION} sensor is used
         * instead when present.
         */
        boolean allowsActivityRecognition();

        /**
         * Called on screen-off when the gate moves from ACTIVE to IDLE_ARMED,
         * before the wake source is armed.
         */
        void onIdleArmed();

        /**
         * Called when the gate leaves IDLE_ARMED: on motion, screen-on,
         * a policy override, or stop().
         */
        void onGateEvent(GateEvent event);
    }

    public enum GateEvent {
        SCREEN_ON,
        MOTION_DETECTED,
        /**
         * The policy no longer allows pausing while IDLE_ARMED, or the gate
         * was stopped while IDLE_ARMED.
         */
        POLICY_OVERRIDE
    }

    public final Context context;
    public final GatePolicy policy;
    /**
     * Guards start() and stop() so that each one posts its handler work only once per start/stop
     * cycle.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Every state change runs on this thread. The receivers and the trigger listener only post
     * work to the handler.
     */
    public final HandlerThread thread;
    public final Handler handler;

    public SensorManager sensorManager;
    public Sensor motionSensor;

    public WakeMode wakeMode = WakeMode.DISABLED;
    /**
     * Written only on the handler thread. Volatile makes the latest value visible to reads from
     * any other thread.
     */
    public volatile GateState state = GateState.INACTIVE;
    // Wake lock held briefly after resuming.
    public PowerManager.WakeLock wakeLock;

    // Activity recognition transition path.
    public ActivityRecognitionClient arClient;
    public PendingIntent arPendingIntent;
    public final BroadcastReceiver arReceiver = new ArTransitionReceiver(this);

    public final BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
    /**
     * elapsedRealtime of the last entry into ACTIVE. Starts at 0, so it does not hold back motion
     * on the first arm.
     */
    public long lastMotionTime = 0;

    public enum WakeMode { ACTIVITY_RECOGNITION, SIGNIFICANT_MOTION, DISABLED }
    public enum GateState { INACTIVE, ACTIVE, IDLE_ARMED }

    public ActivityGate(Context context, GatePolicy policy) {
        // Receivers are registered and unregistered on this one application context, whatever
        // context the caller passed in.
        this.context = context.getApplicationContext();
        this.policy = policy;
        this.thread = new HandlerThread("BgActivityGate");
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public void start() {
        // Calling start() again without a stop() in between does nothing.
        if (!started.compareAndSet(false, true)) return;
        handler.post(this::startOnHandler);
    }

    /**
     * Builds a transition spec for the given activity type and transition type.
     */
    public static ActivityTransition newTransition(int activityType, int transitionType) {
        return new ActivityTransition.Builder().setActivityType(activityType).setActivityTransition(transitionType).build();
    }

    /**
     * Describes a {@link ActivityTransitionEvent} for logging, e.g. AR_STILL_EXIT.
     */
    public static String describeTransition(ActivityTransitionEvent t) {
        String act;
        // These codes match the ones in isQualifyingTransition and registerArTransitions. Unknown
        // codes still get a readable name: activity 5 with transition 0 gives "AR_ACT_5_ENTER".
        switch (t.getActivityType()) {
            case 0: act = "IN_VEHICLE"; break;
            case 1: act = "ON_BICYCLE"; break;
            case 2: act = "ON_FOOT"; break;
            case 3: act = "STILL"; break;
            case 7: act = "WALKING"; break;
            case 8: act = "RUNNING"; break;
            default: act = "ACT_" + t.getActivityType(); break;
        }
        // Any transition type other than 0 is reported as _EXIT.
        String dir = (t.getTransitionType() == 0) ? "_ENTER" : "_EXIT";
        return "AR_" + act + dir;
    }

    /**
     * True for transitions that should wake the gate: leaving STILL, or entering
     * IN_VEHICLE, ON_BICYCLE or ON_FOOT.
     */
    public static boolean isQualifyingTransition(ActivityTransitionEvent t) {
        int transitionType = t.getTransitionType();
        int activityType = t.getActivityType();
        // 3 with 1 means STILL exit, and 0 means enter. Keep this in step with the four specs
        // built in registerArTransitions.
        if (transitionType == 1 && activityType == 3) {
            return true;
        }
        if (transitionType == 0) {
            return activityType == 0 || activityType == 1 || activityType == 2;
        }
        return false;
    }

    /**
     * Rechecks {@link GatePolicy#allowsPause()} on the gate thread and resumes
     * if pausing is no longer allowed while gated.
     */
    public void recheckPolicyAsync() {
        handler.post(this::recheckPolicy);
    }

    /**
     * Resume an IDLE_ARMED gate (disarm wake listeners, transition to ACTIVE,
     * fire onGateEvent, arm 30s safety timer) if {@link GatePolicy#allowsPause()}
     * now returns false. No-ops in any other state.
     */
    public void recheckPolicy() {
        if (state != GateState.IDLE_ARMED) return;
        if (policy.allowsPause()) return;
        Log.i(TAG, "policy now denies pause while IDLE_ARMED; resuming");
        disarm();
        enterActive(GateEvent.POLICY_OVERRIDE);
    }

    /**
     * Resets the debounce clock first. Then it takes the wake lock before the callback, so the
     * device stays awake while the policy resumes work. During onGateEvent the state still reads
     * IDLE_ARMED.
     */
    public void enterActive(GateEvent event) {
        // Motion within RESUME_DEBOUNCE_MS of entering ACTIVE is debounced.
        lastMotionTime = SystemClock.elapsedRealtime();
        acquireWakeLock();
        policy.onGateEvent(event);
        state = GateState.ACTIVE;
        // The 30 s delay matches the acquire timeout in acquireWakeLock.
        handler.postDelayed(this::releaseWakeLock, 30_000);
    }

    public void onMotionDetected(String desc) {
        if (state != GateState.IDLE_ARMED) return;
        long now = SystemClock.elapsedRealtime();
        // For example, resumed at t=100000 ms, then screen off, then motion at t=103000 ms. The
        // gap of 3000 is under 5000, so the motion is dropped and the gate stays IDLE_ARMED.
        if (now - lastMotionTime < RESUME_DEBOUNCE_MS) {
            Log.d(TAG, "motion " + desc + " debounced");
            if (wakeMode == WakeMode.SIGNIFICANT_MOTION) {
                armSignificantMotion();
            }
            return;
        }
        Log.i(TAG, "motion " + desc + " -> ACTIVE");
        disarm();
        enterActive(GateEvent.MOTION_DETECTED);
    }

    /**
     * Only ACTIVE can move to IDLE_ARMED. onIdleArmed runs before the wake source is armed, and
     * the state changes only after arming.
     */
    public void handleScreenOff() {
        if (state != GateState.ACTIVE) return;
        if (!policy.allowsPause()) {
            Log.d(TAG, "screen off; policy denies pause; staying ACTIVE");
            return;
        }
        Log.i(TAG, "screen off -> IDLE_ARMED");
        policy.onIdleArmed();
        armWakeMode();
        state = GateState.IDLE_ARMED;
    }

    public void handleScreenOn() {
        if (state != GateState.IDLE_ARMED) return;
        Log.i(TAG, "screen on -> ACTIVE");
        disarm();
        enterActive(GateEvent.SCREEN_ON);
    }

    /**
     * Hands off to the gate handler thread to release any held wake lock.
     */
    public void releaseWakeLockAsync() {
        handler.post(this::releaseWakeLock);
    }

    /**
     * The lock is not reference counted, so one release frees it. The field is cleared even if
     * release throws.
     */
    /** Busy while the wake lock taken on the last resume is held (its first 30 s). */
    public boolean isBusy() {
        return wakeLock != null && wakeLock.isHeld();
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        wakeLock = null;
    }

    /**
     * Runs on the gate thread. This is the only place the wake mode is chosen, so a later change
     * in permission or availability takes effect only after stop() and start().
     */
    public void startOnHandler() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        wakeMode = chooseWakeMode();

        Log.i(TAG, "start; wakeMode=" + wakeMode);

        // No screen receiver is registered in this mode. When stop later tries to unregister it,
        // the exception is swallowed.
        if (wakeMode == WakeMode.DISABLED) {
            // No gate. Stay ACTIVE so policy.allowsPause() is never even consulted.
            state = GateState.ACTIVE;
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        ContextCompat.registerReceiver(context, screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // Set before the interactivity check because handleScreenOff acts only in ACTIVE.
        state = GateState.ACTIVE;

        // If the screen is already off when start() runs, no screen-off broadcast
        // will arrive. Jump straight to IDLE_ARMED (policy permitting).
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isInteractive()) {
            handleScreenOff();
        }
    }

    public void stop() {
        // Stopping twice, or stopping without a start, does nothing.
        if (!started.compareAndSet(true, false)) return;
        handler.post(this::stopOnHandler);
    }

    public void stopOnHandler() {
        Log.i(TAG, "stop");

        try { context.unregisterReceiver(screenReceiver); } catch (Exception ignored) {}
        // The policy hears about a stop only if it was paused. No wake lock is taken, and the
        // event is reported as POLICY_OVERRIDE.
        if (state == GateState.IDLE_ARMED) {
            disarm();
            policy.onGateEvent(GateEvent.POLICY_OVERRIDE);
        }
        releaseWakeLock();
        state = GateState.INACTIVE;
    }

    public void shutdown() {
        stop();
        // Posted after stop's work, so stopOnHandler runs first. quitSafely throws away delayed
        // messages that are not yet due, such as the 30 s release, and stopOnHandler has already
        // released the lock.
        handler.post(thread::quitSafely);
    }

    public WakeMode chooseWakeMode() {
        // Activity recognition wins over the sensor. If neither is available the gate never
        // pauses.
        if (canRecognizeActivity()) return WakeMode.ACTIVITY_RECOGNITION;
        if (hasSignificantMotionSensor()) return WakeMode.SIGNIFICANT_MOTION;
        return WakeMode.DISABLED;
    }

    public void armWakeMode() {
        switch (wakeMode) {
            case ACTIVITY_RECOGNITION:
                registerArTransitions();
                break;
            case SIGNIFICANT_MOTION:
                armSignificantMotion();
                break;
            case DISABLED:
            default:
                break;
        }
    }

    public void disarm() {
        switch (wakeMode) {
            case ACTIVITY_RECOGNITION:
                disarmAr();
                break;
            case SIGNIFICANT_MOTION:
                cancelSignificantMotion();
                break;
            case DISABLED:
            default:
                break;
        }
    }

    public boolean hasSignificantMotionSensor() {
        if (sensorManager == null) return false;
        // The true argument asks only for the wake-up variant of the sensor.
        return sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION, true) != null;
    }

    // -------------------------------------------------------------------------
    // Activity Recognition path
    // -------------------------------------------------------------------------

    public boolean canRecognizeActivity() {
        // The policy is checked first, so availability and permission are not queried when it
        // refuses. Any nonzero availability result disables this path.
        if (!policy.allowsActivityRecognition()) return false;
        int resultCode = GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(context);
        if (resultCode != 0) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true; // ACTIVITY_RECOGNITION is install-time before Q
    }

    public void registerArTransitions() {
        try {
            // A client and a pending intent are created again on every arm. The receiver is
            // registered before updates are requested, so the first broadcast has somewhere to go.
            arClient = ActivityRecognition.getClient(context);
            arPendingIntent = createTransitionPendingIntent();
            ContextCompat.registerReceiver(context, arReceiver, new IntentFilter(ACTION_AR_TRANSITION),
                    Context.RECEIVER_NOT_EXPORTED);

            // These four specs must be the same transitions that isQualifyingTransition accepts.
            List<ActivityTransition> transitions = new ArrayList<>();
            // STILL exit
            transitions.add(newTransition(3, 1));
            // IN_VEHICLE enter
            transitions.add(newTransition(0, 0));
            // ON_BICYCLE enter
            transitions.add(newTransition(1, 0));
            // ON_FOOT enter
            transitions.add(newTransition(2, 0));
            ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
            arClient.requestActivityTransitionUpdates(request, arPendingIntent)
                    .addOnFailureListener(e -> Log.e(TAG, "AR register failed", e));
        } catch (SecurityException se) {
            Log.e(TAG, "AR permission missing at runtime", se);
        }
    }

    public PendingIntent createTransitionPendingIntent() {
        // Limited to this package so the unexported receiver can get the broadcast.
        Intent intent = new Intent(ACTION_AR_TRANSITION).setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent for this action.
        // It must be mutable so the recognition service can attach the result extras that
        // ActivityTransitionResult reads.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ requires an explicit mutability flag.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    public void disarmAr() {
        // Order matters: stop the updates, unregister the receiver, then cancel the intent. Errors
        // are ignored so disarming works even if arming only half succeeded.
        if (arClient != null && arPendingIntent != null) {
            try { arClient.removeActivityTransitionUpdates(arPendingIntent); } catch (Exception ignored) {}
        }
        try { context.unregisterReceiver(arReceiver); } catch (Exception ignored) {}
        if (arPendingIntent != null) {
            arPendingIntent.cancel();
            arPendingIntent = null;
        }
    }

    /**
     * Forwards screen on/off broadcasts to the gate thread.
     */
    public static class ScreenStateReceiver extends BroadcastReceiver {
        private final ActivityGate gate;

        public ScreenStateReceiver(ActivityGate gate) {
            this.gate = gate;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Runs on the main thread. The action string is copied out, and the state work is
            // posted to the gate thread.
            if (intent == null || intent.getAction() == null) return;
            final String action = intent.getAction();
            gate.handler.post(() -> {
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    gate.handleScreenOff();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    gate.handleScreenOn();
                }
            });
        }
    }

    /**
     * Posts at most one motion event per broadcast, from the first qualifying transition it finds.
     */
    public static class ArTransitionReceiver extends BroadcastReceiver {
        private final ActivityGate gate;

        public ArTransitionReceiver(ActivityGate gate) {
            this.gate = gate;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null) return;
            if (!ActivityTransitionResult.hasResult(intent)) {
                return;
            }
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result == null) return;
            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                if (!isQualifyingTransition(event)) continue;
                final String desc = describeTransition(event);
                gate.handler.post(() -> gate.onMotionDetected(desc));
                return;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Significant Motion fallback path
    // -------------------------------------------------------------------------

    public static class MotionTriggerListener extends TriggerEventListener {
        private final ActivityGate gate;

        public MotionTriggerListener(ActivityGate gate) {
            this.gate = gate;
        }

        @Override
        public void onTrigger(TriggerEvent event) {
            // A trigger sensor fires once and then disarms itself. Another event needs
            // armSignificantMotion to run again.
            gate.handler.post(() -> gate.onMotionDetected("SIG_MOTION"));
        }
    }

    /**
     * The same instance must be passed to both requestTriggerSensor and cancelTriggerSensor.
     */
    public final TriggerEventListener triggerListener = new MotionTriggerListener(this);

    public void armSignificantMotion() {
        if (sensorManager == null) return;
        // Looked up again at arm time rather than reusing the result from chooseWakeMode.
        motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION, true);
        if (motionSensor == null) {
            // Hardware sensor disappeared between choose and arm; treat as DISABLED.
            Log.w(TAG, "sig motion sensor null at arm time; disabling gate");
            // From here on, arming and disarming do nothing until the next start. The state still
            // moves to IDLE_ARMED.
            wakeMode = WakeMode.DISABLED;
            return;
        }
        sensorManager.requestTriggerSensor(triggerListener, motionSensor);
    }

    public void cancelSignificantMotion() {
        if (sensorManager != null && motionSensor != null) {
            try { sensorManager.cancelTriggerSensor(triggerListener, motionSensor); } catch (Exception ignored) {}
        }
    }

    public void acquireWakeLock() {
        // A lock that is already held is kept as it is, and its timeout is not extended.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BgActivityGate:resume");
        wakeLock.setReferenceCounted(false);
        // The timeout frees the lock even if the delayed release never runs.
        wakeLock.acquire(30_000);
    }
}
