package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * App-level GPX colour overrides stored under gpx_override_track_color and
 * gpx_override_route_color. A set override only fills fields that are unset
 * on the parsed model.
 */
public abstract class ColorOverrides {

    public static String getTrackColorOverride(Context context) {
        // A null context and a stored null both read as empty, which means no override.
        if (context == null) return "";
        String v = getPrefs(context).getString("gpx_override_track_color", "");
        return v == null ? "" : v;
    }

    public static void setTrackColorOverride(Context context, String color) {
        if (context == null) return;
        // Null is stored as empty, which clears the override. apply() writes asynchronously.
        getPrefs(context).edit().putString("gpx_override_track_color", color != null ? color : "").apply();
    }

    public static String getRouteColorOverride(Context context) {
        if (context == null) return "";
        String v = getPrefs(context).getString("gpx_override_route_color", "");
        return v == null ? "" : v;
    }

    public static void setRouteColorOverride(Context context, String color) {
        if (context == null) return;
        getPrefs(context).edit().putString("gpx_override_route_color", color != null ? color : "").apply();
    }

    /** Parses a hex/named colour, returning {@code fallbackColor} when null
     *  or unparseable. */
    public static int parseColorOrDefault(String value, int fallbackColor) {
        return ColorParser.parseColorOrDefault(value, fallbackColor);
    }

    /** Applies configured overrides to tracks/routes that don't already
     *  carry a colour. Skips models that are recording, navigating or dirty.
     *  Returns true when at least one field was modified. */
    public static boolean applyColorOverrides(Context context, GpxFile model) {
        if (context == null || model == null) return false;
        // This returns before any preference is read, so models in these states are never changed.
        if (model.isRecording() || model.isNavigation() || model.isDirty()) return false;

        String trackOversde = getTrackColorOverride(context);
        String routeOversde = getRouteColorOverride(context);

        // With both overrides empty, no track or route is even looked at.
        if (trackOversde.isEmpty() && routeOversde.isEmpty()) return false;

        boolean modified = false;

        // Only apply swatch colours when the file didn't already supply one.
        if (!trackOversde.isEmpty()) {
            List<GpxTrack> tracks = model.getTracks();
            if (tracks != null) {
                for (GpxTrack track : tracks) {
                    // Only null or empty titles are filled, so existing values are never
                    // overwritten. Null entries are skipped.
                    if (track != null && !isNonEmpty(track.getTitle())) {
                        track.setTitle(trackOversde);
                        modified = true;
                    }
                }
            }
        }

        if (!routeOversde.isEmpty()) {
            List<GpxRoute> routes = model.getRoutes();
            if (routes != null) {
                for (GpxRoute route : routes) {
                    // The same rule applies to routes: only null or empty user colours are filled.
                    if (route != null && !isNonEmpty(route.getUserColor())) {
                        route.setUserColor(routeOversde);
                        modified = true;
                    }
                }
            }
        }

        return modified;
    }

    public static boolean isNonEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static SharedPreferences getPrefs(Context context) {
        // All overrides share the app-wide "DMDPlayground" preferences file.
        return context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE);
    }
}
