/*
 * Holds the single navigation state that other code reads and listens to: the current NavSession,
 * the latest progress snapshot and a copy-on-write listener list. setRoute, setRerouting and stop
 * each read the session once, decide whether anything changed, store the new session and only then
 * notify listeners, with the session callback first and the event second. updateProgress stores a
 * snapshot and passes it to every listener. Each publish and wrap method hands its component to
 * the ValueDispatcher of that type. Four dispatchers get a callback that calls the component's
 * shutdown-style method; the rest get a no-op.
 */
package com.renvaren.dmdplayground.nav;

import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.LocationProvider;
import com.renvaren.dmdplayground.map.NavVoice;
import com.renvaren.dmdplayground.map.SpeedCameraDetector;
import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide hub for navigation: the current {@link NavSession}, the latest progress,
 * the listeners notified of changes, and long-lived navigation components that are
 * published here and taken over again by later consumers.
 */
public final class NavCore {

    private static final String TAG = "NavCore";

    /**
     * Created when the class is loaded; instance() returns this same object on every call.
     */
    public static final NavCore INSTANCE = new NavCore();

    @NonNull
    public static NavCore instance() {
        return INSTANCE;
    }

    // ---- listeners ----------------------------------------------------------

    // Copy-on-write so notification can iterate without synchronization.
    @NonNull public final CopyOnWriteArrayList<NavListener> listeners = new CopyOnWriteArrayList<>();

    // ---- session ------------------------------------------------------------

    /** The current session; replaced as a whole on each change. */
    @NonNull
    public volatile NavSession session = NavSession.EMPTY;

    /**
     * Last snapshot passed to updateProgress. stop and setRoute(null) set it back to null. It is
     * volatile so a thread reading it sees the latest write without locking.
     */
    @Nullable public volatile GpxProgressTracker.ProgressSnapshot progress;

    // ---- published components -----------------------------------------------

    public final ValueDispatcher progressTrackerDispatcher =
            new ValueDispatcher(obj -> ((GpxProgressTracker) obj).shutdownWorker());
    public final ValueDispatcher speedCameraDispatcher =
            new ValueDispatcher(obj -> ((SpeedCameraDetector) obj).release());
    public final ValueDispatcher voiceDispatcher =
            new ValueDispatcher(obj -> ((NavVoice) obj).shutdown());
    public final ValueDispatcher locationDispatcher =
            new ValueDispatcher(obj -> ((LocationProvider) obj).destroy());
    /**
     * These dispatchers get a no-op callback; the four above release the object cast to their
     * component type.
     */
    public final ValueDispatcher routerDispatcher = new ValueDispatcher(obj -> { });
    public final ValueDispatcher controllerDispatcher = new ValueDispatcher(obj -> { });
    public final ValueDispatcher viewModelDispatcher = new ValueDispatcher(obj -> { });
    public final ValueDispatcher pendingDispatcher = new ValueDispatcher(obj -> { });
    public final ValueDispatcher throttleDispatcher = new ValueDispatcher(obj -> { });
    public final ValueDispatcher patchDispatcher = new ValueDispatcher(obj -> { });

    /**
     * Each publish method passes its argument unchanged to the dispatcher for that component type
     * and does nothing else.
     */
    public void publishLocationProvider(LocationProvider provider) {
        locationDispatcher.publish(provider);
    }

    public void publishPatchCalculator(PatchRerouteCalculator calculator) {
        patchDispatcher.publish(calculator);
    }

    public void publishViewModel(NavViewModel viewModel) {
        viewModelDispatcher.publish(viewModel);
    }

    public void publishRouterClient(BRouterClient client) {
        routerDispatcher.publish(client);
    }

    public void publishPendingDestination(PendingDestination pending) {
        pendingDispatcher.publish(pending);
    }

    public void publishRerouteThrottle(RerouteThrottle throttle) {
        throttleDispatcher.publish(throttle);
    }

    public void publishProgressTracker(GpxProgressTracker tracker) {
        progressTrackerDispatcher.publish(tracker);
    }

    public void publishSpeedCameraDetector(SpeedCameraDetector detector) {
        speedCameraDispatcher.publish(detector);
    }

    public void publishController(NavController controller) {
        controllerDispatcher.publish(controller);
    }

    public void publishVoice(NavVoice voice) {
        voiceDispatcher.publish(voice);
    }

    /**
     * Each wrap method casts whatever its dispatcher returns back to the component type. The cast
     * throws ClassCastException if the dispatcher returns an object of another type.
     */
    public NavController wrapController(NavController controller) {
        return (NavController) controllerDispatcher.wrap(controller);
    }

    public NavVoice wrapVoice(NavVoice voice) {
        return (NavVoice) voiceDispatcher.wrap(voice);
    }

    public LocationProvider wrapLocationProvider(LocationProvider provider) {
        return (LocationProvider) locationDispatcher.wrap(provider);
    }

    public PatchRerouteCalculator wrapPatchCalculator(PatchRerouteCalculator calculator) {
        return (PatchRerouteCalculator) patchDispatcher.wrap(calculator);
    }

    public NavViewModel wrapViewModel(NavViewModel viewModel) {
        return (NavViewModel) viewModelDispatcher.wrap(viewModel);
    }

    public BRouterClient wrapRouterClient(BRouterClient client) {
        return (BRouterClient) routerDispatcher.wrap(client);
    }

    public PendingDestination wrapPendingDestination(PendingDestination pending) {
        return (PendingDestination) pendingDispatcher.wrap(pending);
    }

    public RerouteThrottle wrapRerouteThrottle(RerouteThrottle throttle) {
        return (RerouteThrottle) throttleDispatcher.wrap(throttle);
    }

    public GpxProgressTracker wrapProgressTracker(GpxProgressTracker tracker) {
        return (GpxProgressTracker) progressTrackerDispatcher.wrap(tracker);
    }

    public SpeedCameraDetector wrapSpeedCameraDetector(SpeedCameraDetector detector) {
        return (SpeedCameraDetector) speedCameraDispatcher.wrap(detector);
    }

    // ---- session changes ----------------------------------------------------

    public void setRerouting(boolean rerouting) {
        // The volatile field is read once, so the comparison and withRerouting both use the same
        // session even if another call replaces it in between.
        NavSession current = this.session;
        // If the flag is unchanged, nothing is stored or sent, so listeners never see
        // REROUTE_STARTED twice in a row from here.
        if (current.rerouting == rerouting) {
            return;
        }
        // The field is assigned before listeners run, so a listener that reads session during
        // onSession sees the new value.
        notifySession(this.session = current.withRerouting(rerouting));
        notifyEvent(rerouting ? NavEvent.REROUTE_STARTED : NavEvent.REROUTE_ENDED);
    }

    public void stop() {
        NavSession current = this.session;
        // Progress is cleared even when no session is live, so a stale snapshot never survives a
        // stop.
        progress = null;
        // For example, a session with active false and rerouting true is reset to EMPTY and
        // onSession fires, but no STOPPED event is sent because navigation was never active.
        if (current.active || current.rerouting) {
            notifySession(this.session = NavSession.EMPTY);
            if (current.active) {
                notifyEvent(NavEvent.STOPPED);
            }
        }
    }

    /** Starts or replaces the session for {@code fileId}; a null id stops it. */
    public void setRoute(@Nullable String fileId, @Nullable String profile, boolean returnToRoute) {
        NavSession current = this.session;
        NavEvent event;
        NavSession next;
        // A null id behaves like stop, but only for an active session. Unlike stop, it leaves a
        // rerouting-only session and the progress snapshot as they are.
        if (fileId == null) {
            if (!current.active) {
                return;
            }
            event = NavEvent.STOPPED;
            next = NavSession.EMPTY;
            progress = null;
        } else {
            // When the same fileId is already active, the call is ignored even if profile or
            // returnToRoute differ, so those values change only with a different file.
            if (current.active && fileId.equals(current.fileId)) {
                return;
            }
            // For example, going from file "a" to file "b" while active gives ROUTE_REPLACED, and
            // starting from EMPTY gives STARTED.
            event = current.active ? NavEvent.ROUTE_REPLACED : NavEvent.STARTED;
            // The new session copies the current rerouting flag, so replacing the route during a
            // reroute does not clear it.
            next = new NavSession(true, fileId, profile, returnToRoute, current.rerouting);
        }
        // The session is stored before listeners are notified, matching the order used in
        // setRerouting.
        this.session = next;
        notifySession(next);
        notifyEvent(event);
    }

    public void postEvent(@Nullable NavEvent event) {
        if (event != null) {
            notifyEvent(event);
        }
    }

    /**
     * The snapshot is stored and sent as given, including null. Listeners therefore need to handle
     * a null progress value.
     */
    public void updateProgress(@Nullable GpxProgressTracker.ProgressSnapshot snapshot) {
        progress = snapshot;
        for (NavListener listener : listeners) {
            try {
                listener.onProgress(snapshot);
            } catch (RuntimeException t) {
                Log.w(TAG, "listener onProgress threw", t);
            }
        }
    }

    public void addLocationListener(@NonNull LocationProvider provider,
                                    @NonNull LocationProvider.LocationListener2 listener) {
        // Each call registers a new wrapper as the provider's extra listener, not the listener itself.
        provider.setExtraListener(new ForwardingListener(listener));
    }

    /** Wraps a location listener and forwards every callback to it. */
    public static final class ForwardingListener implements LocationProvider.LocationListener2 {

        @NonNull public final LocationProvider.LocationListener2 delegate;

        /**
         * The delegate is fixed at construction; every callback below forwards its arguments to it
         * unchanged.
         */
        public ForwardingListener(@NonNull LocationProvider.LocationListener2 delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onStatus(boolean enabled, float gpsAccuracyMeters) {
            delegate.onStatus(enabled, gpsAccuracyMeters);
        }

        @Override
        public void onStopped() {
            delegate.onStopped();
        }

        @Override
        public void onLocation(@NonNull Location location) {
            delegate.onLocation(location);
        }
    }

    // ---- bus ----------------------------------------------------------------

    private void notifyEvent(@NonNull NavEvent event) {
        // The loop runs over the list as it was when iteration began. A listener added or removed
        // during notification only takes effect on the next call.
        for (NavListener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (RuntimeException t) {
                // A listener must not be able to break the session for every other listener.
                Log.w(TAG, "listener onEvent threw", t);
            }
        }
    }

    /**
     * Each listener gets the same immutable session object, and one listener throwing does not
     * stop the others from being called.
     */
    private void notifySession(@NonNull NavSession value) {
        for (NavListener listener : listeners) {
            try {
                listener.onSession(value);
            } catch (RuntimeException t) {
                Log.w(TAG, "listener onSession threw", t);
            }
        }
    }
}
