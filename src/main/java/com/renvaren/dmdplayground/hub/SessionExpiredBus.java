package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide signal that the Hub session is no longer valid.
 *
 * <p>Holds a set of listeners; {@link #setListener}/{@link #clearListener}
 * manage a single legacy slot inside that set. {@link #fire()}'s
 * "one-shot until {@link #reset()}" semantics apply to every listener
 * regardless of which method registered it.
 */
public final class SessionExpiredBus {

    /**
     * Known reason values for {@link #fire(String)}. The reason is only
     * recorded in {@link #lastReason()}; listeners are notified the same
     * way for every reason.
     */
    public static final String REASON_DEVICE_SIGNED_OUT = "device_signed_out";
    public static final String REASON_SIGNED_OUT_ALL = "signed_out_all";
    public static final String REASON_PASSWORD_CHANGED = "password_changed";

    /** Most recent reason passed to {@link #fire(String)}, or null when
     *  reset or fired with no reason. */
    private static volatile String lastReason = null;

    /**
     * The field is volatile, so this read needs no lock.
     */
    public static String lastReason() { return lastReason; }

    public interface Listener {
        void onSessionExpired();
    }

    private static final Object LOCK = new Object();
    private static final List<Listener> listeners = new ArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean alreadyFired = false;
    /** Listener registered via {@link #setListener}. {@link #clearListener}
     *  removes only this one, leaving any {@link #addListener}
     *  registrations intact. */
    private static Listener legacySlot = null;

    private SessionExpiredBus() {}

    /** Register a listener. Idempotent — re-adding the same instance is a
     *  no-op. If the bus has already fired (and not been reset), the new
     *  listener is notified on the main thread. */
    public static void addListener(@Nullable Listener l) {
        if (l == null) return;
        boolean replayFired = false;
        synchronized (LOCK) {
            if (!listeners.contains(l)) listeners.add(l);
            // Reading alreadyFired under the same lock that fire() sets it means a listener gets
            // one notification per firing: in fire()'s snapshot or through this replay, never
            // both.
            replayFired = alreadyFired;
        }
        if (replayFired) {
            MAIN.post(l::onSessionExpired);
        }
    }

    /** Remove a listener registered via {@link #addListener}. Safe to call
     *  with a null listener or one that was never registered. */
    public static void removeListener(@Nullable Listener l) {
        if (l == null) return;
        synchronized (LOCK) {
            listeners.remove(l);
        }
    }

    /** Replace the legacy single-slot listener. The new listener is
     *  notified on the main thread when the bus has already fired. */
    public static void setListener(@SuppressWarnings("NullableProblems") Listener listener) {
        boolean replayFired = false;
        synchronized (LOCK) {
            // Remove the previous legacy-slot registration so back-to-back
            // calls don't accumulate dead instances.
            if (legacySlot != null) listeners.remove(legacySlot);
            // A null listener just empties the legacy slot, like clearListener().
            legacySlot = listener;
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
            replayFired = listener != null && alreadyFired;
        }
        if (replayFired) {
            MAIN.post(listener::onSessionExpired);
        }
    }

    /** Remove the listener registered via {@link #setListener}. Other
     *  listeners (e.g. {@link #addListener} consumers) remain. */
    public static void clearListener() {
        synchronized (LOCK) {
            if (legacySlot != null) {
                listeners.remove(legacySlot);
                legacySlot = null;
            }
        }
    }

    /** Reset the one-shot latch so the next fire() is delivered, and clear
     *  the last reason. */
    public static void reset() {
        // Only the latch and reason are cleared; registered listeners stay and will receive the
        // next fire().
        alreadyFired = false;
        lastReason = null;
    }

    /** Fire the session-expired signal. Idempotent: the first call after a
     *  reset() will dispatch to all registered listeners; subsequent calls
     *  are no-ops. Equivalent to {@link #fire(String)} with a null reason. */
    public static void fire() {
        fire(null);
    }

    /**
     * Fire with an optional {@code reason}, recorded in
     * {@link #lastReason()}; an empty reason is stored as null.
     */
    public static void fire(@Nullable String reason) {
        List<Listener> snapshot;
        synchronized (LOCK) {
            if (alreadyFired) return;
            alreadyFired = true;
            lastReason = (reason == null || reason.isEmpty()) ? null : reason;
            // Listeners are copied and posted outside the lock, so callbacks may add or remove
            // listeners; removing one after this point does not cancel its queued notification.
            snapshot = new ArrayList<>(listeners);
        }
        for (Listener l : snapshot) {
            // Posting delivers on the main thread even when fire() is called from it, so no
            // listener runs inside fire().
            MAIN.post(l::onSessionExpired);
        }
    }
}
