package com.renvaren.dmdplayground.planner;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Planner preference I/O — session choices are saved under profile-scoped keys.
 */
public final class PlannerPrefs {

    /** Single daemon worker for preference writes. */
    public static final ExecutorService prefsWriter = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "planner-prefs");
        thread.setDaemon(true);
        return thread;
    });

    /** Asynchronous persist — never blocks the caller's thread. */
    public static void commitAsync(final SharedPreferences.Editor editor) {
        // A single worker applies writes in submission order, so an earlier write never lands
        // after a later one. Being a daemon, it does not hold the process open.
        prefsWriter.execute(editor::commit);
    }

    public final Context appContext;

    public PlannerPrefs(Context context) {
        // Falls back to the given context when it has no application context.
        this.appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        prefs(); // load the preferences early
    }

    /** Profile-scoped session key. */
    public final String profileKey(String baseKey) {
        // Keys follow the active profile, so switching profiles reads and writes a separate set of
        // choices.
        return ProfileManager.getInstance(appContext).scopedActiveKey(baseKey);
    }

    public final SharedPreferences prefs() {
        return appContext.getSharedPreferences("planner_prefs", Context.MODE_PRIVATE);
    }

    /** Persists the remembered route profile (skipped for empty and adventure profiles). */
    public void saveRouteProfile(RoutingProfile profile) {
        if (profile == null) return;
        String name = profile.getProfile();
        if (name.isEmpty() || name.startsWith("adventure")) return;
        commitAsync(prefs().edit().putString(profileKey("last_route_profile"), name));
    }

    /** Returns the remembered route profile. */
    public RoutingProfile loadRouteProfile() {
        return RoutingProfile.create(prefs().getString(profileKey("last_route_profile"), null), null);
    }

    /** Persists both reorder-stops session choices in one write. */
    public void saveStopOrder(RouteOptimizer.StartMode end, RouteOptimizer.CostMode metric) {
        // Values are stored as enum names. Renaming a StartMode or CostMode constant makes old
        // values read back as the default.
        commitAsync(prefs().edit()
                .putString(profileKey("stop_order_end"), end.name())
                .putString(profileKey("stop_order_metric"), metric.name()));
    }

    /** Reads the remembered reorder endpoint mode; KEEP on absent/unknown. */
    public RouteOptimizer.StartMode loadStopEnd() {
        String name = prefs().getString(profileKey("stop_order_end"), null);
        // A null or unknown name matches no constant and falls through to KEEP.
        for (RouteOptimizer.StartMode candidate : RouteOptimizer.StartMode.values()) {
            if (candidate.name().equals(name)) {
                return candidate;
            }
        }
        return RouteOptimizer.StartMode.KEEP;
    }

    /** Reads the remembered {@code stop_order_metric}; DISTANCE on absent/unknown. */
    public RouteOptimizer.CostMode loadMetric() {
        // Anything but exactly "TIME", null included, reads as DISTANCE.
        return RouteOptimizer.CostMode.TIME.name().equals(prefs().getString(profileKey("stop_order_metric"), null))
                ? RouteOptimizer.CostMode.TIME : RouteOptimizer.CostMode.DISTANCE;
    }

    /** Persists the remembered track-snap mode. */
    public void saveTrackMode(PlannerTrack.Mode mode) {
        if (mode == null) return;
        commitAsync(prefs().edit().putString(profileKey("last_track_mode"), mode.key));
    }

    /** Returns the remembered track-snap mode. */
    public PlannerTrack.Mode loadTrackMode() {
        return PlannerTrack.Mode.fromKey(prefs().getString(profileKey("last_track_mode"), null));
    }
}
