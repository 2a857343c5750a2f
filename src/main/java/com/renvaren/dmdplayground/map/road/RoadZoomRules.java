package com.renvaren.dmdplayground.map.road;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RoadZoomRules {

    // ========== DEFAULT ZOOM BY ROAD TYPE AND PRESET ==========

    /** Every zoom option key. */
    public static final String[] ZOOM_LEVELS = {"1", "2", "3", "4", "4b", "5"};

    /**
     * Override zooms per zoom option, keyed by road name. Option 5 has no overrides.
     */
    public static final Map ZOOM_OVERRIDES = new HashMap();

    static {
        // Must run after ZOOM_OVERRIDES is initialized above. A later call for the same option and
        // road overwrites the earlier value. Values above a road's routingZoom are capped in
        // getOverrideZoom.
        setZoomOverride("1", 7, "secondary", "tertiary", "track", "path", "bridleway",
                "residential", "minor", "service");
        setZoomOverride("2", 7, "secondary", "tertiary", "track", "path", "bridleway");
        setZoomOverride("2", 8, "residential", "minor", "service");
        setZoomOverride("3", 7, "secondary", "track", "bridleway");
        setZoomOverride("3", 8, "tertiary", "path", "residential", "minor", "service");
        setZoomOverride("4", 8, "secondary", "tertiary", "track", "path", "bridleway");
        setZoomOverride("4", 10, "residential", "minor", "service");
        setZoomOverride("4b", 8, "secondary", "tertiary", "track");
        // Option 5 gets an empty map, so every road keeps its default zoom under it.
        ZOOM_OVERRIDES.put("5", new HashMap());
    }

    public static void setZoomOverride(String preset, int zoom, String... roads) {
        Map byRoad = (Map) ZOOM_OVERRIDES.get(preset);
        if (byRoad == null) {
            byRoad = new HashMap();
            ZOOM_OVERRIDES.put(preset, byRoad);
        }
        for (String road : roads) {
            byRoad.put(road, Integer.valueOf(zoom));
        }
    }

    /** The road's routingZoom, or 6 for unknown roads. */
    public static int getDefaultZoom(String roadType) {
        RoadTypes.RoadType rt = RoadTypes.getRoad(roadType);
        return rt != null ? rt.routingZoom : 6;
    }

    /**
     * The minimum zoom for a road under one zoom option: the option's override, never above
     * the road's default zoom.
     */
    public static int getOverrideZoom(String roadType, String presetKey) {
        int def = getDefaultZoom(roadType);
        Map byRoad = (Map) ZOOM_OVERRIDES.get(presetKey);
        Integer override = byRoad != null ? (Integer) byRoad.get(roadType) : null;
        // Overrides can only lower the zoom. Secondary under option "4" gives min(8, 10) = 8, and
        // motorway stays 6 under every option.
        return override != null ? Math.min(override.intValue(), def) : def;
    }

    /**
     * The lowest minimum zoom for this road across the active rules.
     */
    public static int getZoom(String roadType) {
        return getZoomForRules(roadType, rules);
    }

    /**
     * The lowest override zoom for this road across the given rules, or its default zoom
     * when there are no rules.
     */
    public static int getZoomForRules(String roadType, List rules) {
        // Without this, an empty list would return Integer.MAX_VALUE.
        if (rules.isEmpty()) {
            return getDefaultZoom(roadType);
        }
        int minZoom = Integer.MAX_VALUE;
        for (ZoomRule rule : (List<ZoomRule>) rules) {
            minZoom = Math.min(minZoom, getOverrideZoom(roadType, rule.presetKey));
        }
        return minZoom;
    }

    /**
     * {@link #getZoomRulesFor} against the active rules.
     */
    public static List getZoomRules(String roadType) {
        // Reading rules once here means the lowest zoom and the per-rule list come from the same
        // list, even if setRules runs concurrently.
        return getZoomRulesFor(roadType, rules);
    }

    /**
     * Every {@code (zoomLevel, minimumZoom)} pair among the given rules whose minimum zoom
     * for this road is above the lowest one across those rules.
     */
    public static List getZoomRulesFor(String roadType, List rules) {
        List capped = new ArrayList();
        int routingMinimum = getZoomForRules(roadType, rules);
        for (ZoomRule rule : (List<ZoomRule>) rules) {
            int minZoom = getOverrideZoom(roadType, rule.presetKey);
            // For example, residential under options "1" and "4" has a lowest zoom of 7, so only
            // option 4's pair, with zoom 10, is returned. A rule at the lowest zoom is never
            // included.
            if (minZoom > routingMinimum) {
                capped.add(new AbstractMap.SimpleImmutableEntry(rule.zoomLevel, Integer.valueOf(minZoom)));
            }
        }
        return capped;
    }

    /**
     * The lowest minimum zoom any zoom option allows for this road, starting from its
     * default zoom.
     */
    public static int minZoomAcrossLevels(String roadType) {
        int minZoom = getDefaultZoom(roadType);
        for (String zoomLevel : ZOOM_LEVELS) {
            // For example, residential comes out at 7, from option "1".
            minZoom = Math.min(minZoom, getOverrideZoom(roadType, zoomLevel));
        }
        return minZoom;
    }

    // ========== STYLESHEET ZOOM FILTER ==========

    /**
     * One zoom rule: a label and the zoom option key whose overrides it applies.
     */
    public static final class ZoomRule {
        public final String zoomLevel;
        public final String presetKey;

        public ZoomRule(String zoomLevel, String presetKey) {
            this.zoomLevel = zoomLevel;
            this.presetKey = presetKey;
        }
    }

    /** Active zoom rules. Empty means each road's default zoom applies. */
    public static volatile List rules = Collections.EMPTY_LIST;

    /** Matches a {@code road_zoom_option} assignment and captures its level. */
    public static final Pattern ZOOM_PATTERN = Pattern.compile(
            "(?i)\\broad_zoom_option\\s*=\\s*(4b|[1-5])\\b");

    /** Installs the active rules. Null installs an empty list. */
    public static void setRules(List newRules) {
        // The copy is wrapped as unmodifiable, so later changes to the caller's list never reach
        // readers. Swapping the whole reference means each reader sees one complete list.
        rules = newRules == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(new ArrayList(newRules));
    }

    /**
     * The {@code road_zoom_option} level named in the given content, lower-cased, or "5" when
     * the content is null or names none.
     */
    public static String zoomLevelOf(String web) {
        if (web == null) return "5";
        Matcher matcher = ZOOM_PATTERN.matcher(web);
        // Only the first assignment is used. The trailing \b rejects values like "45", and
        // lower-casing turns "4B" into the "4b" key used in ZOOM_LEVELS.
        if (matcher.find()) {
            return matcher.group(1).toLowerCase(Locale.ROOT);
        }
        return "5";
    }

}
