/*
 * Process-wide avoid switches and the link between stored zones and the route engine, held in
 * static volatile fields shared by routing and UI threads. Whether avoids apply is a per-profile
 * preference, while a global disabled flag makes the route filter downgrade blocks to avoids.
 * createRouteFilter builds the callback that turns active zones into avoid polygons per route
 * request, updating the avoiding flag and left-out count, which notifyLeftOut reports to the one
 * registered listener.
 */
package com.renvaren.dmdplayground.map.avoids;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.Collections;
import java.util.List;

public abstract class AvoidsManager {

    public interface LeftOutListener {
        void onLeftOut(int count);
    }

    /**
     * Only one listener is kept; setListener replaces any previous one.
     */
    public static volatile LeftOutListener sListener;
    public static volatile boolean sDisabled;
    public static volatile boolean sAvoidingRoute;
    public static volatile int sLeftOutCount;

    /**
     * Clears only when the given listener is still the registered one, so an old owner cannot
     * remove a newer listener.
     */
    public static void removeListener(LeftOutListener listener) {
        if (listener != null && sListener == listener) {
            sListener = null;
        }
    }

    public static void setDisabled(boolean disabled) {
        sDisabled = disabled;
    }

    public static boolean isDisabled() {
        return sDisabled;
    }

    /**
     * True only when the last filtered route held a block and blocking is not disabled.
     */
    public static boolean isAvoidingRoute() {
        return sAvoidingRoute && !sDisabled;
    }

    public static int getLeftOutCount() {
        return sLeftOutCount;
    }

    public static void resetLeftOutCount() {
        sLeftOutCount = 0;
    }

    /**
     * The key differs whenever the profile setting, the disabled flag or the store version
     * changes. Example: used, disabled, version 5 gives |av:1t:5; a null context reads as used
     * with version 0.
     */
    public static String cacheKey(Context context) {
        return "|av:" + (isUsedForProfile(context) ? 1 : 0)
                + (sDisabled ? "t" : "") + ":"
                + (context == null ? 0L : AvoidStore.getInstance(context).getVersion());
    }

    public static void setListener(LeftOutListener listener) {
        sListener = listener;
    }

    /**
     * Returns false without reading the store when disabled, off for the profile or given under
     * two points; otherwise checks the track against active zones at the current epoch second.
     */
    public static boolean routeCrosses(Context context, List<GpxPoint> points) {
        if (context == null || points == null || points.size() < 2 || sDisabled
                || !isUsedForProfile(context)) {
            return false;
        }
        double[] lats = new double[points.size()];
        double[] lons = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            lats[i] = points.get(i).getLatitude();
            lons[i] = points.get(i).getLongitude();
        }
        return AvoidGeometry.intersectsRoute(lats, lons,
                AvoidStore.getInstance(context).getActiveItems(),
                System.currentTimeMillis() / 1000);
    }

    public static BRouterClient.AvoidSource createRouteFilter(Context context) {
        // The returned filter holds only the application context, not the one passed in.
        final Context app = context.getApplicationContext();
        // Each call rereads the profile setting, active zones and clock. Both early exits clear
        // the avoiding flag and report zero left out, so an earlier count does not linger.
        return gpxPoints -> {
            if (!isUsedForProfile(app)) {
                sAvoidingRoute = false;
                notifyLeftOut(0);
                return Collections.emptyList();
            }
            long now = System.currentTimeMillis() / 1000;
            List<AvoidZone> active = AvoidStore.getInstance(app).getActiveItems();
            if (active.isEmpty()) {
                sAvoidingRoute = false;
                notifyLeftOut(0);
                return Collections.emptyList();
            }
            // With blocking disabled, block zones are passed on as avoids rather than dropped.
            List<AvoidZone> usable = AvoidGeometry.asAvoidances(active, sDisabled);
            double[] routeLats = null;
            double[] routeLons = null;
            // Null or empty points leave the route arrays null for buildAvoidSet.
            if (gpxPoints != null && !gpxPoints.isEmpty()) {
                routeLats = new double[gpxPoints.size()];
                routeLons = new double[gpxPoints.size()];
                for (int i = 0; i < gpxPoints.size(); i++) {
                    // The list arrives untyped, so each element is cast.
                    GpxPoint point = (GpxPoint) gpxPoints.get(i);
                    routeLats[i] = point.getLatitude();
                    routeLons[i] = point.getLongitude();
                }
            }
            AvoidPolygonBuilder.AvoidPolygonSet set =
                    AvoidPolygonBuilder.buildAvoidSet(usable, routeLats, routeLons, now);
            sAvoidingRoute = AvoidPolygonBuilder.hasBlock(set);
            notifyLeftOut(set.skippedCount);
            if (!set.polygons.isEmpty() || set.skippedCount > 0) {
                Log.d("MyAvoids", "route avoids: " + AvoidPolygonBuilder.describe(set));
            }
            return set.polygons;
        };
    }

    /**
     * Negative counts clamp to zero. The listener is read into a local once, so a concurrent
     * removeListener cannot null it between check and call, and anything it throws is logged so
     * the route filter still returns.
     */
    public static void notifyLeftOut(int count) {
        int previous = sLeftOutCount;
        sLeftOutCount = Math.max(0, count);
        LeftOutListener listener = sListener;
        // Skip the callback only when the count stays at zero
        if (listener != null && (sLeftOutCount != 0 || previous != 0)) {
            try {
                listener.onLeftOut(sLeftOutCount);
            } catch (Throwable t) {
                Log.w("MyAvoids", "left-out listener failed: " + t.getMessage());
            }
        }
    }

    public static void setUseForProfile(Context context, boolean use) {
        if (context == null) {
            return;
        }
        // The key is scoped to the active profile, so each profile keeps its own choice.
        String scoped = ProfileManager.getInstance(context).scopedActiveKey("use_my_avoids");
        context.getSharedPreferences("routing_profile_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean(scoped, use).apply();
    }

    /**
     * A null context counts as enabled, matching the stored default of true.
     */
    public static boolean isUsedForProfile(Context context) {
        if (context == null) {
            return true;
        }
        String scoped = ProfileManager.getInstance(context).scopedActiveKey("use_my_avoids");
        return context.getSharedPreferences("routing_profile_prefs", Context.MODE_PRIVATE)
                .getBoolean(scoped, true);
    }

    /**
     * Unlike the routing switch, this flag is one setting for all profiles.
     */
    public static void setShowOnMap(Context context, boolean show) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("my_avoids_map", Context.MODE_PRIVATE)
                .edit().putBoolean("show_on_map", show).apply();
    }

    public static boolean isShowOnMap(Context context) {
        return context == null
                || context.getSharedPreferences("my_avoids_map", Context.MODE_PRIVATE)
                .getBoolean("show_on_map", true);
    }
}
