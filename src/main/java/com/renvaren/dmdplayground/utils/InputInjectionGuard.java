package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.license.LicenseChecker;

import java.io.File;

/**
 * Guard against automation touch injection.
 *
 *   - {@link #shouldBlockTouch} classifies a single touch event; used from a dispatchTouchEvent
 *     override.
 *   - {@link #guardView} installs an accessibility delegate that intercepts ACTION_CLICK and
 *     ACTION_LONG_CLICK performed by accessibility services.
 *
 * Enforcement is off while touch exploration is enabled, and otherwise on only for unlicensed users
 * (debug builds: only when the debug force file exists). A detection starts a short freeze with a
 * countdown overlay; telemetry to the {@link Listener} is throttled.
 *
 * Touch heuristics stay unarmed until this install has seen at least one touch that does not look
 * injected; until then touches are let through.
 */
public final class InputInjectionGuard {

    private static final String TAG = "InputGuard";

    /**
     * These names key stored preferences. Renaming one abandons the values already saved under it.
     */
    private static final String PREFS = "input_injection_guard";
    private static final String KEY_TOTAL = "blocked_total";
    private static final String KEY_LAST_REASON = "last_reason";
    private static final String KEY_LAST_SERVICES = "last_services";
    private static final String KEY_TOUCH_CALIBRATED = "saw_real_touch";

    /** Debug-only: create this file in the external files dir to force enforcement on debug builds. */
    public static final String DEBUG_FORCE_FILE = "input_guard_force";

    // MotionEvent.FLAG_IS_ACCESSIBILITY_EVENT, only reported from API 34.
    private static final int FLAG_IS_ACCESSIBILITY_EVENT = 0x800;

    /** Minimum spacing between listener notifications. */
    private static final long WALL_THROTTLE_MS = 30_000L;
    /** How long a detection freezes all interaction behind the countdown overlay. */
    private static final long FREEZE_MS = 5000L;

    private static final String[] AUTOMATION_PACKAGES = {
            "com.arlosoft.macrodroid", "net.dinglisch.android.taskerm", "com.joaomgcd.autoinput",
            "com.llamalab.automate", "com.truedevelopersstudio.automatictap.autoclicker",
            "simplehat.clicker", "com.autoclicker.clicker"
    };

    /** Informational callback fired (throttled) whenever an injected input is blocked. */
    public interface Listener {
        /** {@code reason} is the matching category; {@code services} is a comma-joined list (may be empty). */
        void onInjectedInputBlocked(String reason, String services);
    }

    /**
     * Reports whether the escape hatch overlay is showing; while it is, detection is suspended so
     * no freeze is raised on top of it.
     */
    public interface EscapeHatch {
        boolean isShowing();
    }

    /** Process-wide instance, set by the constructor and cleared by detach(). Read by the guarded-view delegate. */
    private static volatile InputInjectionGuard current;

    /** The current guard, or null if none exists. */
    @Nullable
    public static InputInjectionGuard current() { return current; }

    private final Context appContext;
    private final SharedPreferences prefs;
    private final AccessibilityManager accessibility;
    private final LicenseChecker license;
    private final boolean debuggable;

    private final Handler main = new Handler(Looper.getMainLooper());

    @Nullable private Listener listener;
    @Nullable private EscapeHatch escapeHatch;

    @Nullable private View shieldRoot;

    private volatile boolean enforcing;
    private volatile boolean touchCalibrated;   // we have observed a touch that did not look injected
    private boolean loggedUncalibrated;         // one-shot diagnostic for touches passing before we arm
    private volatile String lastReason = "";

    private long lastWalkMs, lastWallMs;

    // Detection freeze + countdown overlay (both main thread). gestureAllowed is set when a down is
    // let through so the rest of that gesture passes too.
    private long frozenUntilMs;
    private boolean gestureAllowed;
    private final Runnable freezeTick = this::onFreezeTick;
    @Nullable private View countdownOverlay;
    @Nullable private TextView countdownText;

    private final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener =
            enabled -> refresh();

    // On every global layout while enforcing, re-guard so views added later also get the delegate.
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
        if (enforcing) guardTreeThrottled();
    };

    public InputInjectionGuard(@NonNull Context context, @NonNull LicenseChecker license) {
        appContext = context.getApplicationContext();
        this.license = license;
        accessibility = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        debuggable = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Calibration is persisted, so once a real touch has been seen, the heuristics stay armed
        // across restarts.
        touchCalibrated = prefs.getBoolean(KEY_TOUCH_CALIBRATED, false);
        if (accessibility != null) {
            accessibility.addTouchExplorationStateChangeListener(touchExplorationListener);
        }
        // Each new guard replaces the process-wide instance. detach() clears it only if it still
        // points at this guard, so a newer guard is not unset.
        current = this;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /** Register the escape-hatch query that suppresses detection while the hatch overlay is showing. */
    public void setEscapeHatch(@Nullable EscapeHatch escapeHatch) {
        this.escapeHatch = escapeHatch;
    }

    private boolean escapeHatchShowing() {
        // If the escape-hatch query throws, it is treated as not showing, so detection carries on.
        try {
            return escapeHatch != null && escapeHatch.isShowing();
        } catch (Exception e) {
            return false;
        }
    }

    /** Register the tree observer on the shield root and evaluate enforcement. */
    public void attach(@NonNull View shieldRoot) {
        this.shieldRoot = shieldRoot;
        shieldRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        refresh();
        Log.i(TAG, "attached; enforcing=" + enforcing + " debuggable=" + debuggable);
    }

    /** Unregister listeners and drop references. */
    public void detach() {
        if (accessibility != null) {
            accessibility.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
        if (shieldRoot != null) {
            shieldRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        setShield(false);
        endFreeze();
        shieldRoot = null;
        listener = null;
        escapeHatch = null;
        if (current == this) current = null;
    }

    /** Re-evaluate the decision (TalkBack toggle, license flip). Safe from a background thread. */
    public void refresh() {
        // Enforcement state, the shield and the view tree are only touched on the main thread, so
        // calls from other threads are reposted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::refresh);
            return;
        }
        boolean next = computeEnforcing();
        // The tree is walked only on the switch to enforcing, but the shield is reapplied on every
        // refresh.
        if (next != enforcing) {
            enforcing = next;
            Log.i(TAG, "enforcing=" + next + (debuggable ? " (debug force file)" : " (unlicensed)"));
            if (next && shieldRoot != null) {
                // The timestamp is stamped here so that the layout pass following this full walk
                // does not immediately trigger a second one.
                lastWalkMs = SystemClock.uptimeMillis();
                int guarded = guardTree(shieldRoot);
                Log.i(TAG, "guarded " + guarded + " views");
            }
        }
        setShield(next);
    }

    public boolean isEnforcing() { return enforcing; }

    private boolean computeEnforcing() {
        // Screen readers perform clicks through accessibility actions, so never enforce under them.
        if (accessibility != null && accessibility.isTouchExplorationEnabled()) return false;
        // Debug builds default to off; the force file turns enforcement on for testing.
        if (debuggable) {
            File externalFilesDir = appContext.getExternalFilesDir(null);
            // If the external files directory is unavailable, enforcement stays off on debug
            // builds.
            return externalFilesDir != null && new File(externalFilesDir, DEBUG_FORCE_FILE).exists();
        }
        // A null license checker means no enforcement.
        return license != null && !license.isLicensed();
    }

    /** Hide the shield root's descendants from accessibility services while enforcing. */
    private void setShield(boolean enforce) {
        if (shieldRoot == null) return;
        int target = enforce
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
        // The setter is only called when the mode actually changes, since refresh runs often.
        if (shieldRoot.getImportantForAccessibility() != target) {
            shieldRoot.setImportantForAccessibility(target);
        }
    }

    /**
     * Decide whether {@code event} should be consumed before it reaches the hierarchy.
     * Called from an Activity.dispatchTouchEvent override. Returns true to consume.
     * Only downs are classified; once a down is let through, the rest of its gesture passes too.
     */
    public boolean shouldBlockTouch(@Nullable MotionEvent event) {
        if (event == null) return false;
        int action = event.getActionMasked();
        boolean isDown = action == MotionEvent.ACTION_DOWN;
        boolean isUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

        // Debug builds re-check the force file on every down.
        if (debuggable && isDown) refresh();

        // A gesture already let through runs to completion; reset on its UP/CANCEL.
        if (gestureAllowed) {
            if (isUp) gestureAllowed = false;
            return false;
        }

        String reason = injectedReason(event);

        // Until this install has seen a touch that does not look injected, let everything through.
        if (!touchCalibrated) {
            if (isDown) {
                if (reason == null) markTouchCalibrated();
                else noteUncalibratedSkip(reason);
                // The down is let through whether or not it looked injected, and the rest of its
                // gesture follows via gestureAllowed.
                gestureAllowed = true;
            }
            return false;
        }

        // If enforcement turns off while a freeze is running, the freeze is cleared on the next
        // event. Otherwise the overlay would stay up and swallow touches until its deadline.
        if (!enforcing) {
            // Enforcement was dropped mid-freeze, so let touches flow again immediately.
            if (frozenUntilMs != 0L) endFreeze();
            if (isDown) gestureAllowed = true;
            return false;
        }

        // Escape hatch up: no detection while it is showing.
        if (escapeHatchShowing()) {
            if (isDown) gestureAllowed = true;
            return false;
        }

        // A freeze is in progress: swallow everything until it expires, regardless of origin.
        if (SystemClock.uptimeMillis() < frozenUntilMs) return true;

        if (reason == null) {
            if (isDown) gestureAllowed = true;
            return false;
        }
        // Record and freeze on the down only; the rest of an injected gesture is swallowed.
        if (isDown) {
            onBlocked(reason);
            startFreeze();
        }
        return true;
    }

    /** Start the freeze and show the countdown overlay (main thread). */
    private void startFreeze() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::startFreeze);
            return;
        }
        // A new detection during a freeze, such as a blocked accessibility click, pushes the
        // deadline out to a full FREEZE_MS from now. Removing the callback before posting keeps a
        // single tick loop running.
        frozenUntilMs = SystemClock.uptimeMillis() + FREEZE_MS;
        showCountdown();
        main.removeCallbacks(freezeTick);
        main.post(freezeTick);
    }

    // Main thread: re-render the remaining seconds, or end the freeze once time runs out.
    private void onFreezeTick() {
        long remaining = frozenUntilMs - SystemClock.uptimeMillis();
        if (remaining <= 0) { endFreeze(); return; }
        if (countdownText != null) {
            // Rounding up shows 5 for 4100 ms remaining and 1 for 1 ms. It never shows 0, because
            // remaining <= 0 ends the freeze first.
            int seconds = (int) Math.ceil(remaining / 1000.0);
            countdownText.setText(appContext.getString(R.string.input_guard_freeze_countdown, seconds));
        }
        // A 250 ms tick lets the seconds label change within a quarter second of the true
        // boundary.
        main.postDelayed(freezeTick, 250);
    }

    // Main thread: clear the freeze and take the countdown overlay down.
    private void endFreeze() {
        // A value of 0 means no freeze is active; shouldBlockTouch also tests for 0 to detect a
        // live freeze.
        frozenUntilMs = 0;
        main.removeCallbacks(freezeTick);
        hideCountdown();
    }

    // Main thread, guarded against re-entry so a burst of detections keeps one overlay up.
    private void showCountdown() {
        // The overlay can only be added when the shield root is a ViewGroup. Without one, the
        // freeze still runs, and ticks skip the text because countdownText stays null.
        if (!(shieldRoot instanceof ViewGroup) || countdownOverlay != null) return;
        Context ctx = shieldRoot.getContext();

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        // The card takes no clicks or focus, so it cannot become a target for the input it
        // reports.
        card.setClickable(false);
        card.setFocusable(false);
        int pad = DisplayUtils.getScaledPx(20);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppTheme.dyn(0xE6101418, 0xF2FFFFFF));
        bg.setCornerRadius(DisplayUtils.getScaledPx(14));
        bg.setStroke(DisplayUtils.getScaledPx(1), AppTheme.dyn(0x3FFFFFFF, AppTheme.border()));
        card.setBackground(bg);

        TextView title = new TextView(ctx);
        title.setText(R.string.input_guard_blocked_title);
        title.setTypeface(FontCache.getBold(ctx));
        title.setTextSize(DisplayUtils.applyScale(16));
        title.setTextColor(AppTheme.dyn(0xFF4FC3F7, AppTheme.accentText()));
        FontCache.applySharpRendering(title);
        card.addView(title);

        countdownText = new TextView(ctx);
        countdownText.setTypeface(FontCache.getRegular(ctx));
        countdownText.setTextSize(DisplayUtils.applyScale(15));
        countdownText.setTextColor(AppTheme.textPrimary());
        countdownText.setPadding(0, DisplayUtils.getScaledPx(6), 0, 0);
        countdownText.setText(appContext.getString(R.string.input_guard_freeze_countdown,
                (int) Math.ceil(FREEZE_MS / 1000.0)));
        FontCache.applySharpRendering(countdownText);
        card.addView(countdownText);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        card.setLayoutParams(lp);

        // The overlay reference is set here, so the next startFreeze during this freeze finds it
        // non-null and does not stack a second card.
        countdownOverlay = card;
        ((ViewGroup) shieldRoot).addView(card);
    }

    // Main thread: detach the countdown overlay and drop the reference, if one is up.
    private void hideCountdown() {
        // The overlay is removed only if it is still attached. The references are cleared either
        // way, so a later freeze builds a fresh overlay.
        if (countdownOverlay != null && countdownOverlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) countdownOverlay.getParent()).removeView(countdownOverlay);
        }
        countdownOverlay = null;
        countdownText = null;
    }

    /** @return a category if the event is almost certainly injected, or null for a real user touch. */
    static String injectedReason(@NonNull MotionEvent event) {
        // The accessibility flag is only read on API 34 and later, because earlier releases do not
        // report it, so on older devices this check never fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && (event.getFlags() & FLAG_IS_ACCESSIBILITY_EVENT) != 0) {
            return "accessibility_gesture";
        }
        int id = event.getDeviceId();
        // A negative device id never matches a physical input device, so any negative id counts as
        // injected.
        if (id < 0) return "virtual_device";
        // Device id 0 counts as injected only when no input device with that id exists.
        if (id == 0 && InputDevice.getDevice(0) == null) {
            return "unknown_device";
        }
        return null;
    }

    private void markTouchCalibrated() {
        touchCalibrated = true;
        prefs.edit().putBoolean(KEY_TOUCH_CALIBRATED, true).apply();
        Log.i(TAG, "touch heuristics armed (saw a real device id)");
    }

    // One-shot: log and breadcrumb the first touch seen while the heuristics were not yet armed.
    private void noteUncalibratedSkip(String reason) {
        // The diagnostic fires once per guard instance and is not persisted, so it repeats after a
        // restart.
        if (loggedUncalibrated) return;
        loggedUncalibrated = true;
        String services = enabledAutomationServices();
        Log.w(TAG, "touch heuristics NOT armed — this device has not yet produced a touch with a real "
                + "device id (first look: " + reason + "). Letting touches through until it does."
                + (services.isEmpty() ? "" : " automation services=" + services));
        CrashReporter.breadcrumb(TAG, "uncalibrated touch " + reason
                + (services.isEmpty() ? "" : " services=" + services));
    }

    /**
     * Block accessibility click injection on {@code view}. No-op if the view already carries our
     * delegate. Wraps any existing delegate so its behavior is preserved.
     */
    public static void guardView(@Nullable View view) {
        if (view == null) return;
        View.AccessibilityDelegate prev = previousDelegate(view);
        // A view that already carries a GuardDelegate is left alone, so repeated tree walks never
        // wrap the guard in itself.
        if (prev instanceof GuardDelegate) return;          // already guarded
        // The existing delegate can only be read on 29+; below that, don't risk replacing one.
        if (prev != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        view.setAccessibilityDelegate(new GuardDelegate(prev));
    }

    private static View.AccessibilityDelegate previousDelegate(@NonNull View view) {
        // getAccessibilityDelegate() is API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return view.getAccessibilityDelegate();
        }
        return null;
    }

    /** Guard an entire subtree. Skips nodes already carrying our delegate (safe to re-run). */
    static int guardTree(@NonNull View view) {
        int count = 0;
        // Only views newly given the delegate are counted. A second walk over an unchanged tree
        // returns 0.
        boolean already = previousDelegate(view) instanceof GuardDelegate;
        if (!already) {
            guardView(view);
            count++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += guardTree(group.getChildAt(i));
            }
        }
        return count;
    }

    // Minimum spacing between tree walks triggered by layout passes.
    private static final long GUARD_WALK_INTERVAL_MS = 500L;

    private void guardTreeThrottled() {
        long now = SystemClock.uptimeMillis();
        // Layout passes can arrive in bursts, so a walk runs at most once per 500 ms. Without a
        // shield root, nothing is walked.
        if (now - lastWalkMs < GUARD_WALK_INTERVAL_MS || shieldRoot == null) return;
        lastWalkMs = now;
        guardTree(shieldRoot);
    }

    // Record a blocked input: persist the count and last reason, log it, and notify the listener
    // (throttled).
    private void onBlocked(String reason) {
        lastReason = reason;
        String services = enabledAutomationServices();
        // The lifetime count is a read, increment and write on the preferences; apply() persists
        // it asynchronously.
        int swallowed = prefs.getInt(KEY_TOTAL, 0) + 1;
        prefs.edit()
                .putInt(KEY_TOTAL, swallowed)
                .putString(KEY_LAST_REASON, reason)
                .putString(KEY_LAST_SERVICES, services)
                .apply();

        CrashReporter.breadcrumb(TAG, "blocked " + reason + " total=" + swallowed
                + (services.isEmpty() ? "" : " services=" + services));
        Log.w(TAG, "Blocked injected input: " + reason + " total=" + swallowed
                + (services.isEmpty() ? "" : " services=" + services));

        long now = SystemClock.uptimeMillis();
        // lastWallMs of 0 means no notification has been sent yet, so the first block always
        // notifies. After that, the listener hears at most one block per 30 s, while every block
        // is still counted and logged.
        if (listener != null && (lastWallMs == 0 || now - lastWallMs >= WALL_THROTTLE_MS)) {
            lastWallMs = now;
            // The listener is captured now, so the posted callback still reaches it even if
            // detach() clears the field before the post runs.
            final Listener cb = listener;
            final String r = reason;
            final String s = services;
            main.post(() -> {
                if (cb != null) cb.onInjectedInputBlocked(r, s);
            });
        }
    }

    /** Lifetime blocked-injection count. */
    public int blockedTotal() {
        return prefs.getInt(KEY_TOTAL, 0);
    }

    @NonNull
    public String lastReason() { return lastReason; }

    /**
     * Comma-joined list of currently enabled accessibility services matching known automation apps.
     * Empty when none or when the setting cannot be read.
     */
    @NonNull
    public String enabledAutomationServices() {
        String enabled;
        try {
            enabled = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        } catch (Exception e) {
            return "";
        }
        // A missing or empty setting yields an empty string rather than null.
        if (enabled == null || enabled.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (String pkg : AUTOMATION_PACKAGES) {
            // This is a substring test on the raw setting value, so it matches any enabled service
            // entry that contains the package name.
            if (enabled.contains(pkg)) {
                if (out.length() > 0) out.append(',');
                out.append(pkg);
            }
        }
        return out.toString();
    }

    /**
     * Swallows ACTION_CLICK and ACTION_LONG_CLICK while the current guard is enforcing (and the
     * escape hatch is not showing); everything else is forwarded to the wrapped delegate.
     */
    private static final class GuardDelegate extends View.AccessibilityDelegate {
        @Nullable private final View.AccessibilityDelegate prev;

        GuardDelegate(@Nullable View.AccessibilityDelegate prev) {
            this.prev = prev;
        }

        @Override
        public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args) {
            // The delegate resolves the guard through the process-wide instance. With no guard, or
            // while not enforcing, every action is forwarded unchanged.
            InputInjectionGuard g = InputInjectionGuard.current();
            if (g != null && g.enforcing && !g.escapeHatchShowing() &&
                    (action == AccessibilityNodeInfo.ACTION_CLICK
                            || action == AccessibilityNodeInfo.ACTION_LONG_CLICK)) {
                g.onBlocked("accessibility_click");   // listener notification is throttled inside
                g.startFreeze();
                // Returning true reports the action as handled, so the requesting service sees
                // success while the click never reaches the view.
                return true;   // swallowed, no side effect
            }
            if (prev != null) {
                return prev.performAccessibilityAction(host, action, args);
            }
            return super.performAccessibilityAction(host, action, args);
        }

        /**
         * All other callbacks go to the wrapped delegate when one exists, otherwise to the
         * default, so guarding a view keeps its earlier accessibility behavior.
         */
        @Override public void sendAccessibilityEvent(@NonNull View host, int eventType) {
            if (prev != null) prev.sendAccessibilityEvent(host, eventType); else super.sendAccessibilityEvent(host, eventType);
        }
        @Override public void sendAccessibilityEventUnchecked(@NonNull View host, @NonNull AccessibilityEvent event) {
            if (prev != null) prev.sendAccessibilityEventUnchecked(host, event); else super.sendAccessibilityEventUnchecked(host, event);
        }
        @Override public boolean dispatchPopulateAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
            return prev != null ? prev.dispatchPopulateAccessibilityEvent(host, event)
                    : super.dispatchPopulateAccessibilityEvent(host, event);
        }
        @Override public void onPopulateAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
            if (prev != null) prev.onPopulateAccessibilityEvent(host, event); else super.onPopulateAccessibilityEvent(host, event);
        }
        @Override public void onInitializeAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
            if (prev != null) prev.onInitializeAccessibilityEvent(host, event); else super.onInitializeAccessibilityEvent(host, event);
        }
        @Override public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info) {
            if (prev != null) prev.onInitializeAccessibilityNodeInfo(host, info); else super.onInitializeAccessibilityNodeInfo(host, info);
        }
        @Override public void addExtraDataToAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info,
                                                                  @NonNull String extraDataKey, @Nullable Bundle arguments) {
            if (prev != null) prev.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
            else super.addExtraDataToAccessibilityNodeInfo(host, info, extraDataKey, arguments);
        }
        @Override public boolean onRequestSendAccessibilityEvent(@NonNull ViewGroup host, @NonNull View child,
                                                                 @NonNull AccessibilityEvent event) {
            return prev != null ? prev.onRequestSendAccessibilityEvent(host, child, event)
                    : super.onRequestSendAccessibilityEvent(host, child, event);
        }
        @Override public AccessibilityNodeProvider getAccessibilityNodeProvider(@NonNull View host) {
            return prev != null ? prev.getAccessibilityNodeProvider(host) : super.getAccessibilityNodeProvider(host);
        }
    }
}
