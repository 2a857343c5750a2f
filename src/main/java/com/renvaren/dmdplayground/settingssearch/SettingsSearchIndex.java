/*
 * build reads the catalog, maps screens by route, and emits screen entries first and row entries
 * after them. Both kinds pass through reachable, which tests the gate of every screen on the
 * parent chain. Breadcrumbs come from pathTo, which is memoized in a cache shared for the whole
 * build. Strings go through text, which strips printf arguments, or description, which rejects
 * them. dedupe keeps the first entry for each route, title and path.
 */
package com.renvaren.dmdplayground.settingssearch;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Builds the live search index from the static catalog: walks each screen's parent
 * chain to produce breadcrumbs, drops everything whose gate is closed, resolves the
 * strings from the app's own resources, and de-duplicates.
 */
public final class SettingsSearchIndex {

    /** Separator between breadcrumb segments. */
    static final String PATH_SEPARATOR = " › ";

    /** Matches printf arguments (%s/%d/%f and positional %1$s). */
    private static final Pattern FORMAT_ARG = Pattern.compile("%(\\d+\\$)?[sdf]");

    private SettingsSearchIndex() {
    }

    public static List<SettingsSearchMatcher.Entry> build(Context context, Predicate<String> gateOpen) {
        List<Screen> screens = SettingsSearchData.screens();
        List<Row> rows = SettingsSearchData.rows();

        Map<String, Screen> byRoute = new HashMap<>();
        for (Screen s : screens) {
            // If two screens share a route, the later one replaces the earlier in this map.
            byRoute.put(s.route, s);
        }

        List<SettingsSearchMatcher.Entry> out = new ArrayList<>(screens.size() + rows.size());
        // Shared by every pathTo call of this build, so each screen's breadcrumb is resolved once.
        Map<String, String> pathCache = new HashMap<>();

        for (Screen s : screens) {
            if (!reachable(s, byRoute, gateOpen)) {
                continue;
            }
            String title = text(context, s.titleRes);
            // An empty title, from resource id 0 or a failed lookup, keeps the screen out of the
            // index.
            if (title.isEmpty()) {
                continue;
            }
            // A screen's breadcrumb is its parent's path, so its own title is not repeated; the
            // null highlight marks it as a screen.
            out.add(new SettingsSearchMatcher.Entry(
                    title,
                    pathTo(s.parent, byRoute, context, pathCache),
                    description(context, s.descRes),
                    s.route,
                    null));
        }

        for (Row r : rows) {
            Screen host = byRoute.get(r.route);
            // A row is dropped when its host route is unknown or any screen on the host's chain is
            // gated off.
            if (host == null || !reachable(host, byRoute, gateOpen)) {
                continue;
            }
            if (r.when != null && !gateOpen.test(r.when)) {
                continue;
            }
            String label = text(context, r.labelRes);
            if (label.isEmpty()) {
                continue;
            }
            // Without flashRes, the row's own label is what gets highlighted.
            String flash = r.flashRes != 0 ? text(context, r.flashRes) : label;
            String path = pathTo(r.route, byRoute, context, pathCache);
            // Rows reached through a separate tappable label get that label appended
            // to the breadcrumb.
            if (r.flashRes != 0) {
                // For example, path "Display › Brightness" and flash "Advanced" give "Display ›
                // Brightness › Advanced".
                path = path + PATH_SEPARATOR + flash;
            }
            out.add(new SettingsSearchMatcher.Entry(
                    label,
                    path,
                    description(context, r.descRes),
                    r.route,
                    flash));
        }

        return dedupe(out);
    }

    private static boolean reachable(Screen s,
                                     Map<String, Screen> byRoute,
                                     Predicate<String> gateOpen) {
        Screen current = s;
        while (current != null) {
            // One closed gate anywhere up the chain hides the screen; a null gate always passes.
            if (current.when != null && !gateOpen.test(current.when)) {
                return false;
            }
            // A parent route missing from the map ends the walk and counts as reachable.
            current = current.parent != null ? byRoute.get(current.parent) : null;
        }
        return true;
    }

    private static String pathTo(String route,
                                 Map<String, Screen> byRoute,
                                 Context context,
                                 Map<String, String> cache) {
        // Null or unknown routes yield an empty breadcrumb, and the caller then uses the segment
        // alone.
        if (route == null) {
            return "";
        }
        String cached = cache.get(route);
        if (cached != null) {
            return cached;
        }
        Screen s = byRoute.get(route);
        if (s == null) {
            return "";
        }
        String parent = pathTo(s.parent, byRoute, context, cache);
        // pathRes, when set, gives a breadcrumb name that differs from the title.
        String segment = text(context, s.pathRes != 0 ? s.pathRes : s.titleRes);
        String path = parent.isEmpty() ? segment : parent + PATH_SEPARATOR + segment;
        // Only resolved screens are cached; unknown routes are looked up again each time.
        cache.put(route, path);
        return path;
    }

    private static List<SettingsSearchMatcher.Entry> dedupe(List<SettingsSearchMatcher.Entry> in) {
        Set<String> seen = new HashSet<>();
        List<SettingsSearchMatcher.Entry> out = new ArrayList<>(in.size());
        for (SettingsSearchMatcher.Entry e : in) {
            // The first entry with a given route, title and path wins, and input order is kept.
            if (seen.add(e.route + "\t" + e.title + "\t" + e.path)) {
                out.add(e);
            }
        }
        return out;
    }

    private static String text(Context context, int resId) {
        // For example, "Show %s nearby" becomes "Show  nearby", then "Show nearby" once the
        // whitespace collapses.
        return raw(context, resId)
                .replaceAll(FORMAT_ARG.pattern(), "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /** Null when the resource is empty or still holds format arguments, so unfilled
     *  templates never surface as garbage in the result list. */
    private static String description(Context context, int resId) {
        String raw = raw(context, resId);
        // Any printf argument left in the raw text makes the description null rather than
        // stripped.
        if (raw.isEmpty() || FORMAT_ARG.matcher(raw).find()) {
            return null;
        }
        return raw.replaceAll("\\s+", " ").trim();
    }

    private static String raw(Context context, int resId) {
        if (resId == 0) {
            return "";
        }
        try {
            return context.getString(resId);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** A settings screen; {@code route}/{@code parent} key the screens to each other. */
    static final class Screen {
        final String route;
        /**
         * Null for top-level screens; otherwise the route of the parent screen.
         */
        final String parent;
        final int titleRes;
        final int pathRes;
        final int descRes;
        /**
         * A gate key passed to gateOpen; null means the screen is always shown.
         */
        final String when;

        Screen(String route, String parent, int titleRes, int pathRes, int descRes, String when) {
            this.route = route;
            this.parent = parent;
            this.titleRes = titleRes;
            this.pathRes = pathRes;
            this.descRes = descRes;
            this.when = when;
        }
    }

    static final class Row {
        final String route;
        final int labelRes;
        final int descRes;
        final String when;
        /** 0 = highlight the row label itself; otherwise the label to highlight inside
         *  {@code route}, which is also appended to the breadcrumb. */
        final int flashRes;

        Row(String route, int labelRes, int descRes, String when, int flashRes) {
            this.route = route;
            this.labelRes = labelRes;
            this.descRes = descRes;
            this.when = when;
            this.flashRes = flashRes;
        }
    }
}
