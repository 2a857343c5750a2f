/*
 * Assembles the app's settings catalogue and serialises it to one JSON object. The catalogue is a
 * fixed list of categories with sub-categories, plus a flat list of Setting records. buildSettings
 * creates an English-resolving context once and passes it to a fixed sequence of add* methods,
 * each appending to one shared list, so call order becomes the order of settings in the output.
 * Labels come from literals, from getResourceString (which yields an "@name" placeholder when a
 * resource is absent) or from ctx.getString on resource ids, which has no fallback. Zoom pickers
 * share the ZOOM_SCALE_LABELS table built at class load and take their floors and defaults from
 * the road, POI and label tables. Every member is static and only that table outlives a call, so
 * each build creates fresh objects.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.res.Configuration;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.map.offline.MapStyles;
import com.renvaren.dmdplayground.map.offline.StyleRecolorer;
import com.renvaren.dmdplayground.map.offline.ThemeUtils;
import com.renvaren.dmdplayground.map.offline.ZoomLevels;
import com.renvaren.dmdplayground.map.poi.LabelZoomTable;
import com.renvaren.dmdplayground.map.poi.PoiTypes;
import com.renvaren.dmdplayground.map.road.RoadColourStore;
import com.renvaren.dmdplayground.map.road.RoadTypes;
import com.renvaren.dmdplayground.map.road.RoadZoomRules;
import com.renvaren.dmdplayground.utils.AccentColors;
import com.renvaren.dmdplayground.utils.Distances;
import com.renvaren.dmdplayground.utils.MapScale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the settings catalogue (categories, sub-categories and settings)
 * and its JSON schema.
 */
public abstract class SettingsCatalog {
    // Scale-bar label for each zoom level from 3 to 21.
    public static final LinkedHashMap<Integer, String> ZOOM_SCALE_LABELS = new LinkedHashMap<>();
    static {
        // Fills the table once at class load with 19 entries, zooms 3 through 21 inclusive,
        // inserted in ascending order. Because it is a LinkedHashMap, zoomOptions walks it in that
        // same order on every call, so every zoom picker lists its stops in ascending zoom.
        // Changing this range changes which stops every zoom picker can offer and which themeZoom
        // values get a named Default label.
        for (int z = 3; z <= 21; z++)
            ZOOM_SCALE_LABELS.put(z, MapScale.formatScaleMetric(z));
    }

    /** A top-level settings category. */
    public static final class Category {
        /**
         * Identifier written as the category "id" in the JSON. Sub-category ids built here all
         * start with this id plus a dot. Setting.category holds a sub-category id, or the bare
         * category id for a category with no sub-categories, as with quick_actions.
         */
        public final String id;
        public final String label;
        /**
         * Icon name copied unchanged into the JSON "icon" field; nothing in this class reads or
         * checks it.
         */
        public final String icon;
        /**
         * Holds the caller's list as given, not a copy. The lists from Arrays.asList in
         * buildCategories are fixed-size, so adding to them later throws
         * UnsupportedOperationException; only the empty ArrayLists can grow.
         */
        public final List<SubCategory> subCategories;

        public Category(String id, String label, String icon, List<SubCategory> subs) {
            this.id = id; this.label = label; this.icon = icon;
            // A null list becomes an empty ArrayList, so buildJson can iterate subCategories
            // without a null check and still write an empty "sub_categories" array.
            this.subCategories = subs != null ? subs : new ArrayList<>();
        }
    }

    /** Sub-category under a category. */
    public static final class SubCategory {
        /**
         * Dotted id such as "map.roads.main" that Setting.category values refer to; the link is
         * only string equality, so a typo on either side leaves a setting pointing at no listed
         * sub-category.
         */
        public final String id;
        public final String label;
        /**
         * Plain value holder; buildJson writes both fields as a two-key object in the category's
         * "sub_categories" array.
         */
        public SubCategory(String id, String label) { this.id = id; this.label = label; }
    }

    /** One setting in the catalogue. */
    public static final class Setting {
        /**
         * Preference name inside prefsFile. Settings are grouped by the pair of prefsFile and key,
         * as in prefsKeysByFile; nothing in this class checks keys for uniqueness.
         */
        public final String key;
        /**
         * Name of the preferences store that holds the key, such as "DMDPlayground" or
         * "map_warnings". Some add* methods write everything to one file, while others switch
         * files partway through, so the file cannot be inferred from the method or the category.
         */
        public final String prefsFile;
        /**
         * Decides where the setting is listed and is independent of prefsFile; for example, the
         * battery and coolant alarm settings are listed under devices.alarms but stored in
         * map_warnings.
         */
        public final String category;
        public final String label;
        public final String description;
        /**
         * In the shown settings, "b" pairs with Boolean defaults, "i" with Integer defaults, "f"
         * with Double defaults, "s" with String defaults, and "S" with a multi_select whose
         * default is a list or null.
         */
        public final String type;       // 'b' | 's' | 'i' | 'f' | 'S'
        /**
         * Widgets used in this catalogue are toggle, dropdown, slider, number, text and
         * multi_select. Dropdown and multi_select settings carry options, while slider and number
         * settings carry min, max and step.
         */
        public final String widget;     // toggle | dropdown | slider | multi_select | etc.
        /**
         * Boxed default whose Java type follows the type code; buildJson writes it as is, with
         * null replaced by JSONObject.NULL. For most dropdowns here it equals one option's value
         * once turned into a string, e.g. Integer 250 and option "250".
         */
        public final Object defaultValue;
        /**
         * min, max and step are boxed so widgets without a range can leave them null; buildJson
         * writes null for each missing one. On zoom dropdowns they span the floor to 21, while the
         * option values 0 and 99 lie outside that span.
         */
        public final Double min;
        public final Double max;
        public final Double step;
        /**
         * Picker entries in display order. May be null, and buildJson treats an empty list exactly
         * like null.
         */
        public final List<Option> options;

        /**
         * Stores every argument as given, with no validation and no copying, so range and option
         * consistency is up to the caller. A list passed to several settings stays one shared
         * instance, as with the road colour and C2 action pickers.
         */
        public Setting(String key, String prefsFile, String category, String label,
                String description, String type, String widget, Object defaultValue,
                Double min, Double max, Double step, List<Option> options) {
            this.key = key; this.prefsFile = prefsFile; this.category = category;
            this.label = label; this.description = description; this.type = type;
            this.widget = widget; this.defaultValue = defaultValue;
            this.min = min; this.max = max; this.step = step; this.options = options;
        }
    }

    /** One picker entry for dropdown / multi_select widgets. */
    public static final class Option {
        /**
         * Stored value, always a string even for integer settings, e.g. "10" for a 10-second
         * timeout; it may also be empty, as in the theme-default road colour entry.
         */
        public final String value;
        public final String label;
        /**
         * Value and display label only; buildJson writes them as a "value"/"label" pair in list
         * order.
         */
        public Option(String value, String label) { this.value = value; this.label = label; }
    }

    // ------------------------------------------------------------------
    // Category metadata.
    // ------------------------------------------------------------------

    public static List<Category> buildCategories() {
        // Rebuilt on every call, with no caching. The order of the adds below is the order of
        // categories in the JSON.
        List<Category> cats = new ArrayList<>();

        // No setting built in buildSettings uses "identity" as its category, and it has no
        // sub-categories, so it is emitted with an empty sub_categories array.
        cats.add(new Category("identity", "Identity", "bx-id-card", new ArrayList<>()));
        // These ids must equal the category strings used in addHomeSettings ("home.active",
        // "home.layout1", "home.layout2"), since the two sides are linked only by equal strings.
        cats.add(new Category("home", "Home", "bx-home", Arrays.asList(
                new SubCategory("home.active", "Active home"),
                new SubCategory("home.layout1", "Home 1 layout"),
                new SubCategory("home.layout2", "Home 2 layout")
        )));

        // The map category holds most sub-categories, and its ids are the category strings passed
        // by the map add* methods. One sub-category can collect settings from different prefs
        // files; map.auto_poi, for instance, gets settings from auto_poi and DMDPlayground.
        cats.add(new Category("map", "Map", "bx-map", Arrays.asList(
                new SubCategory("map.warnings.navigation", "Warnings — Navigation"),
                new SubCategory("map.warnings.speed_limit", "Warnings — Speed limit"),
                new SubCategory("map.warnings.speed_cameras", "Warnings — Speed cameras"),
                new SubCategory("map.warnings.user_speed_1", "Warnings — User speed slot 1"),
                new SubCategory("map.warnings.user_speed_2", "Warnings — User speed slot 2"),
                new SubCategory("map.warnings.rider_reports", "Warnings — Rider reports"),
                new SubCategory("map.warnings.route_weather", "Warnings — Weather & fires on route"),
                new SubCategory("map.warnings.oneway", "Warnings — One-way roads"),
                new SubCategory("map.riding_groups", "Riding Groups"),
                new SubCategory("map.scale", "Scale"),
                new SubCategory("map.roads.highways", "Roads — Highways"),
                new SubCategory("map.roads.main", "Roads — Main roads"),
                new SubCategory("map.roads.urban", "Roads — Urban / minor"),
                new SubCategory("map.roads.paths", "Roads — Paths & trails"),
                new SubCategory("map.roads.pedestrian", "Roads — Pedestrian"),
                new SubCategory("map.roads.colours", "Roads — Colours"),
                new SubCategory("map.pois.fuel", "POIs — Fuel & charging"),
                new SubCategory("map.pois.food", "POIs — Food & drink"),
                new SubCategory("map.pois.accommodation", "POIs — Accommodation"),
                new SubCategory("map.pois.health", "POIs — Health"),
                new SubCategory("map.pois.tourism", "POIs — Tourism & leisure"),
                new SubCategory("map.pois.shopping", "POIs — Shopping & finance"),
                new SubCategory("map.pois.transport", "POIs — Transport"),
                new SubCategory("map.pois.education", "POIs — Education"),
                new SubCategory("map.pois.safety", "POIs — Safety & enforcement"),
                new SubCategory("map.pois.nature", "POIs — Nature"),
                new SubCategory("map.pois.amenity", "POIs — Amenity"),
                new SubCategory("map.pois.barriers", "POIs — Barriers & structures"),
                new SubCategory("map.labels.places", "Labels — Places"),
                new SubCategory("map.labels.roads", "Labels — Road names"),
                new SubCategory("map.labels.terrain", "Labels — Terrain"),
                new SubCategory("map.labels.water", "Labels — Water"),
                new SubCategory("map.labels.nature", "Labels — Nature"),
                new SubCategory("map.labels.poi", "Labels — POIs"),
                new SubCategory("map.labels.buildings", "Labels — Buildings"),
                new SubCategory("map.online.satellite", "Online layers — Satellite & raster"),
                new SubCategory("map.online.hillshading", "Online layers — Hillshading"),
                new SubCategory("map.online.gps_traces", "Online layers — Public GPS traces"),
                new SubCategory("map.online.weather", "Online layers — Weather"),
                new SubCategory("map.online.fire", "Online layers — Fire & hazards"),
                new SubCategory("map.routing", "Routing"),
                new SubCategory("map.camera", "Camera & follow"),
                new SubCategory("map.appearance", "Appearance"),
                new SubCategory("map.setup", "Map Visuals"),
                new SubCategory("map.elements", "UI & Controls"),
                new SubCategory("map.auto_poi", "Auto POI")
        )));
        // gpx.display receives settings from both addGpxRoutePoints and addGpxDisplay, and
        // gpx.overlays from addOverlaySettings; the recording sub-categories come from
        // addRecordingSettings.
        cats.add(new Category("gpx", "GPX & Navigation", "bx-trip", Arrays.asList(
                new SubCategory("gpx.warnings.away_from_track", "Warnings — Away from track"),
                new SubCategory("gpx.warnings.wrong_direction", "Warnings — Wrong direction"),
                new SubCategory("gpx.warnings.waypoint_proximity", "Warnings — Waypoint proximity"),
                new SubCategory("gpx.rerouting", "Route Re-Routing"),
                new SubCategory("gpx.recording.auto", "Recording — Auto record"),
                new SubCategory("gpx.recording.line", "Recording — Map line"),
                new SubCategory("gpx.recording.background", "Recording — Background"),
                new SubCategory("gpx.display", "Display"),
                new SubCategory("gpx.appearance", "Appearance"),
                new SubCategory("gpx.overlays", "Overlays")
        )));
        // Quick actions has no sub-categories, so addQuickActions uses the bare id "quick_actions"
        // as its Setting.category.
        cats.add(new Category("quick_actions", "Quick Actions", "bx-grid", new ArrayList<>()));
        // devices.alarms is filled by addMapWarnings rather than by a device method, while the
        // fuel, sync and power box sub-categories each get their own add* method.
        cats.add(new Category("devices", "Devices", "bx-devices", Arrays.asList(
                new SubCategory("devices.fuel", "Fuel simulator"),
                new SubCategory("devices.bmw", "BMW Sync"),
                new SubCategory("devices.powerbox", "Power Box"),
                new SubCategory("devices.alarms", "Vehicle alarms")
        )));
        // global.display gathers settings from several add* methods: localization (orientation,
        // auto lock), the scale factor, the menu bar, the accent colour and the font family.
        cats.add(new Category("global", "Global settings", "bx-cog", Arrays.asList(
                new SubCategory("global.localization", "Localization"),
                new SubCategory("global.display", "Display"),
                new SubCategory("global.sections", "App sections"),
                new SubCategory("global.menu_speedo", "Speedometer content"),
                new SubCategory("global.audio", "Audio"),
                new SubCategory("global.background", "Background activity")
        )));
        // Returns a new mutable outer list on each call, so a caller may reorder or extend it
        // without affecting later builds.
        return cats;
    }

    // ------------------------------------------------------------------
    // Settings list.
    // ------------------------------------------------------------------

    public static List<Setting> buildSettings(Context ctx) {
        // Resolves every label through a context whose locale is English, so getResourceString and
        // ctx.getString return English text whatever the device language. All add* methods receive
        // this context, never the original ctx.
        Context loc = localizedContext(ctx);
        // One list shared by every add* call below; each method appends in place and returns
        // nothing.
        List<Setting> out = new ArrayList<>();

        // The order of these calls fixes the order of settings in buildJson's output. Moving a
        // call reorders settings without changing any key, file or value.
        addHomeSettings(loc, out);
        addMapWarnings(loc, out);
        addGpxWarnings(loc, out);
        addRerouteSettings(loc, out);
        addFuelWarnings(loc, out);
        addMapScales(loc, out);
        addOnlineLayers(loc, out);
        addRoutingProfiles(loc, out);
        addLocalizationSettings(loc, out);
        addUserScaleFactor(loc, out);
        addMenuBarScale(loc, out);
        addAccentColour(loc, out);
        addFontFamily(loc, out);
        addQuickActions(loc, out);
        addRecordingSettings(loc, out);
        addRoadZooms(loc, out);
        addRoadColours(loc, out);
        addPoiZooms(loc, out);
        addLabelZooms(loc, out);
        addMapCameraSettings(loc, out);
        addGpxRoutePoints(loc, out);
        addMapAppearance(loc, out);
        addGpxAppearance(loc, out);
        addGpxDisplay(loc, out);
        addOverlaySettings(loc, out);
        addMapElements(loc, out);
        addAutoPoi(loc, out);
        addBmwTpmsSetting(loc, out);
        addPowerBoxSettings(loc, out);
        // Every call rebuilds all Setting objects and repeats every resource lookup; nothing is
        // cached between calls.
        return out;
    }

    /** Setting keys grouped by the prefs file they live in. */
    public static Map<String, Set<String>> prefsKeysByFile(Context ctx) {
        // Runs a full buildSettings pass and buckets each key under its prefsFile. For example,
        // keys from the audio, background, section, speedometer, camera and GPX display groups all
        // land in the one "DMDPlayground" set. So does "auto_poi_marker_hide_idx", although the
        // rest of its section is stored in "auto_poi".
        Map<String, Set<String>> keysByFile = new HashMap<>();
        for (Setting s : buildSettings(ctx)) {
            // Creates a set the first time a file appears. Because it is a HashSet, a key repeated
            // within one file is kept once, and key order within a file is unspecified.
            Set<String> keys = keysByFile.get(s.prefsFile);
            if (keys == null) {
                keys = new HashSet<>();
                keysByFile.put(s.prefsFile, keys);
            }
            keys.add(s.key);
        }
        // Only files that hold at least one setting become map keys; looking up any other file
        // name returns null, not an empty set.
        return keysByFile;
    }

    // ------------------------------------------------------------------
    // Context helpers.
    // ------------------------------------------------------------------

    /** Context whose resources always resolve in English. */
    public static Context localizedContext(Context base) {
        // Copies the base configuration, so only the locale changes; density, screen size and the
        // other fields stay as the device has them.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        // Forcing English makes the catalogue text the same on every device, so the JSON does not
        // depend on the rider's language.
        cfg.setLocale(Locale.ENGLISH);
        // createConfigurationContext returns a new context, and the base context and its resources
        // are left unchanged.
        return base.createConfigurationContext(cfg);
    }

    public static String getResourceString(Context ctx, String name) {
        try {
            // getIdentifier returns 0 for an unknown name, which is why 0 is tested before
            // getString. Any throwable raised inside the try, including one from a null context,
            // also ends in the placeholder.
            int id = ctx.getResources().getIdentifier(
                    name, "string", ctx.getPackageName());
            if (id != 0) return ctx.getString(id);
        } catch (Throwable ignored) {
            // Fall through to the "@name" placeholder.
        }
        // Placeholder path. Methods that call ctx.getString with a resource id, such as
        // addAccentColour and addRoadColours, have no such fallback: an invalid id throws
        // Resources.NotFoundException out of buildSettings.
        return "@" + name;
    }

    // ================== HOME ==================

    public static void addHomeSettings(Context ctx, List<Setting> out) {
        // All home settings live in the HomeSettings file. Labels, descriptions and option texts
        // in this section are literal English strings, not resource lookups.
        final String postHomeFile = "HomeSettings";
        final String postCategory = "home.active";
        // Integer setting whose default 1 corresponds to option "1"; "1" and "2" are the only
        // values offered.
        out.add(new Setting("current_home", postHomeFile, postCategory,
                "Active home screen",
                "Which of the two Home layouts is the landing screen when the rider "
                + "starts the app or taps the Home button. Each profile remembers its "
                + "own choice.",
                "i", "dropdown", 1, null, null, null, Arrays.asList(
                new Option("1", "Home 1"),
                new Option("2", "Home 2")
        )));

        // Home 1 — three rows.
        out.add(homeRowSetting(postHomeFile, "home.layout1", "row1_type",
                "Top row (Home 1)", "Module shown on the top of Home 1.", "APP_SHORTCUTS"));
        // Home 1 keys are row1_type to row3_type without a prefix, while Home 2 keys carry a
        // home2_ prefix. Both sets share one file, so the prefix is what keeps the two layouts'
        // rows apart.
        out.add(homeRowSetting(postHomeFile, "home.layout1", "row2_type",
                "Middle row (Home 1)", "Module shown in the middle of Home 1.", "GPS_DASHBOARD"));
        out.add(homeRowSetting(postHomeFile, "home.layout1", "row3_type",
                "Bottom row (Home 1)", "Module shown at the bottom of Home 1.", "INDICATORS"));

        // Home 2 — three rows.
        out.add(homeRowSetting(postHomeFile, "home.layout2", "home2_row1_type",
                "Top row (Home 2)", "Module shown on the top of Home 2.", "FAVORITE_LOCATIONS"));
        out.add(homeRowSetting(postHomeFile, "home.layout2", "home2_row2_type",
                "Middle row (Home 2)", "Module shown in the middle of Home 2.", "GPS_DASHBOARD"));
        out.add(homeRowSetting(postHomeFile, "home.layout2", "home2_row3_type",
                "Bottom row (Home 2)", "Module shown at the bottom of Home 2.", "TRIP_INFO"));
    }

    /**
     * Builds a string dropdown offering the same 20 module codes for every row, with a new option
     * list created on each call. The default passed in must be one of these codes, e.g.
     * "GPS_DASHBOARD" for both middle rows; "HIDDEN" is the code labelled Hide Row.
     */
    public static Setting homeRowSetting(String homeFile, String category,
                                          String key, String label, String description,
                                          String defaultType) {
        return new Setting(key, homeFile, category, label, description, "s",
                "dropdown", defaultType, null, null, null, Arrays.asList(
                new Option("APP_SHORTCUTS", "App Shortcuts"),
                new Option("FAVORITE_LOCATIONS", "Favorite Locations"),
                new Option("MEDIA_PLAYER", "Media Player"),
                new Option("INDICATORS", "Useful Indicators"),
                new Option("GPS_DASHBOARD", "GPS Dashboard"),
                new Option("TRIP_INFO", "Trip Info"),
                new Option("ODOMETER", "Odometer"),
                new Option("PROFILE_SWITCHER", "Profile Switcher"),
                new Option("OBD2_SENSORS", "OBD2 Sensors"),
                new Option("TPMS", "TPMS"),
                new Option("BMW_SYNC", "BMW Sync"),
                new Option("POWER_BOX", "Power Box"),
                new Option("FUEL_LEVEL", "Fuel Level"),
                new Option("MAINTENANCE", "Maintenance"),
                new Option("ACTION_CAMERAS", "Action Cameras"),
                new Option("LAST_NOTIFICATIONS", "Last Notifications"),
                new Option("WEATHER_DETAILS", "Weather Details"),
                new Option("SPEEDOMETER", "Speedometer"),
                new Option("BIG_CLOCK", "Big Clock"),
                new Option("HIDDEN", "Hide Row")
        ));
    }

    // ================== MAP: Warnings ==================

    public static void addMapWarnings(Context ctx, List<Setting> out) {
        // Every setting in this method goes to map_warnings, even though together they span ten
        // sub-categories, from navigation and speed limits through riding groups to the vehicle
        // alarms listed under devices.
        final String warningsFile = "map_warnings";
        final String cat = "map.warnings.navigation";

        // ---- Navigation ----
        out.add(new Setting("nav_flash", warningsFile, cat,
                getResourceString(ctx, "warnings_flash_screen"),
                getResourceString(ctx, "warnings_flash_screen_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Keys within a block share a prefix (nav_, speed_, speedcam_, battery_, coolant_, group_,
        // user_speed1_, user_speed2_) because everything sits in one file; a new block needs a
        // prefix that does not collide with these.
        out.add(new Setting("nav_mid_reminder", warningsFile, cat,
                getResourceString(ctx, "warnings_nav_mid_reminder"),
                getResourceString(ctx, "warnings_nav_mid_reminder_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        // ---- Speed limit ----
        final String slCat = "map.warnings.speed_limit";
        // The speed-limit block shows in the speedometer by default, while its flash and voice
        // toggles default off.
        out.add(new Setting("speed_show", warningsFile, slCat,
                getResourceString(ctx, "warnings_speed_show_in_speedo"),
                getResourceString(ctx, "warnings_speed_show_in_speedo_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Several toggles across blocks reuse the warnings_flash_screen and warnings_voice_warning
        // labels and differ only in description, so the key is the only distinct identifier for
        // them.
        out.add(new Setting("speed_flash", warningsFile, slCat,
                getResourceString(ctx, "warnings_flash_screen"),
                getResourceString(ctx, "warnings_speed_flash_screen_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("speed_voice", warningsFile, slCat,
                getResourceString(ctx, "warnings_voice_warning"),
                getResourceString(ctx, "warnings_voice_warning_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        // ---- Speed cameras ----
        final String scCat = "map.warnings.speed_cameras";
        // The speed-camera block is the only one here whose show, flash and voice toggles all
        // default on.
        out.add(new Setting("speedcam_show", warningsFile, scCat,
                getResourceString(ctx, "warnings_speedcam_show_in_speedo"),
                getResourceString(ctx, "warnings_speedcam_show_in_speedo_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("speedcam_flash", warningsFile, scCat,
                getResourceString(ctx, "warnings_flash_screen"),
                getResourceString(ctx, "warnings_speedcam_flash_screen_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("speedcam_voice", warningsFile, scCat,
                getResourceString(ctx, "warnings_voice_warning"),
                getResourceString(ctx, "warnings_speedcam_voice_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("speedcam_only_speeding", warningsFile, scCat,
                getResourceString(ctx, "warnings_speedcam_only_speeding"),
                getResourceString(ctx, "warnings_speedcam_only_speeding_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Integer dropdown of tolerance percentages. The default 0 matches option "0", and only
        // the four listed values are offered.
        out.add(new Setting("speedcam_tolerance_pct", warningsFile, scCat,
                getResourceString(ctx, "warnings_speedcam_tolerance"),
                getResourceString(ctx, "warnings_speedcam_tolerance_desc"),
                "i", "dropdown", 0, null, null, null, Arrays.asList(
                        new Option("0", "0 %"),
                        new Option("5", "5 %"),
                        new Option("10", "10 %"),
                        new Option("20", "20 %")
                )));

        // ---- Rider reports ----
        final String rrCat = "map.warnings.rider_reports";
        // Rider reports, one-way roads and route weather each have a single on-by-default toggle,
        // or two for weather and fires, with no flash or voice variants.
        out.add(new Setting("rider_reports_route", warningsFile, rrCat,
                getResourceString(ctx, "warnings_rider_reports_route"),
                getResourceString(ctx, "warnings_rider_reports_route_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));

        // ---- One-way roads ----
        final String owCat = "map.warnings.oneway";
        out.add(new Setting("oneway_check", warningsFile, owCat,
                getResourceString(ctx, "warnings_oneway_check"),
                getResourceString(ctx, "warnings_oneway_check_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));

        // ---- Route weather & fires ----
        final String rwCat = "map.warnings.route_weather";
        out.add(new Setting("route_weather", warningsFile, rwCat,
                getResourceString(ctx, "warnings_route_weather_forecast"),
                getResourceString(ctx, "warnings_route_weather_forecast_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("route_fires", warningsFile, rwCat,
                getResourceString(ctx, "warnings_route_fires"),
                getResourceString(ctx, "warnings_route_fires_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));

        // ---- Vehicle alarms ----
        final String vaCat = "devices.alarms";
        // The battery alarm toggles are listed under devices.alarms but stored in map_warnings.
        // Moving them in the UI means changing only the category; moving their storage means
        // changing the file.
        out.add(new Setting("battery_warn", warningsFile, vaCat,
                getResourceString(ctx, "warnings_battery_enabled"),
                getResourceString(ctx, "warnings_battery_enabled_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("battery_flash", warningsFile, vaCat,
                getResourceString(ctx, "warnings_flash_screen"),
                getResourceString(ctx, "warnings_battery_flash_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("battery_voice", warningsFile, vaCat,
                getResourceString(ctx, "warnings_voice_warning"),
                getResourceString(ctx, "warnings_battery_voice_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        // Engine-coolant temperature alarm. `coolant_limit_c` is stored in °C.
        out.add(new Setting("coolant_warn", warningsFile, vaCat,
                getResourceString(ctx, "coolant_warn_enabled"),
                getResourceString(ctx, "coolant_warn_enabled_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Number entry from 60 to 150 °C in steps of 1, default 110. The description is a literal,
        // unlike the resource-backed labels around it.
        out.add(new Setting("coolant_limit_c", warningsFile, vaCat,
                getResourceString(ctx, "coolant_warn_limit"),
                "Coolant limit in °C. The app shows it in the rider's unit.",
                "i", "number", 110, 60.0, 150.0, 1.0, null));
        out.add(new Setting("coolant_flash", warningsFile, vaCat,
                getResourceString(ctx, "warnings_flash_screen"),
                getResourceString(ctx, "coolant_warn_flash_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // The coolant voice toggle has a literal description and defaults on, unlike the battery
        // voice toggle above.
        out.add(new Setting("coolant_voice", warningsFile, vaCat,
                getResourceString(ctx, "warnings_voice_warning"),
                "Speaks a voice warning when the engine coolant temperature passes the limit.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));

        // ---- Riding groups alerts ----
        final String rgCat = "map.riding_groups";
        out.add(new Setting("group_far_warn", warningsFile, rgCat,
                getResourceString(ctx, "riding_groups_far_warn"),
                getResourceString(ctx, "riding_groups_far_warn_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Metres from 500 to 100000 in 500 m steps, 200 values in all, default 5000. The stored
        // unit stays metres whatever the rider's display units.
        out.add(new Setting("group_far_m", warningsFile, rgCat,
                getResourceString(ctx, "riding_groups_far_distance"),
                "Distance in metres. The app offers set stops in the rider's units.",
                "i", "number", 5000, 500.0, 100000.0, 500.0, null));
        out.add(new Setting("group_offline_warn", warningsFile, rgCat,
                getResourceString(ctx, "riding_groups_offline_warn"),
                getResourceString(ctx, "riding_groups_offline_warn_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Whole minutes from 1 to 60, default 5.
        out.add(new Setting("group_offline_min", warningsFile, rgCat,
                getResourceString(ctx, "riding_groups_offline_time"),
                "Minutes without a position before the warning.",
                "i", "number", 5, 1.0, 60.0, 1.0, null));
        out.add(new Setting("group_head_on_warn", warningsFile, rgCat,
                getResourceString(ctx, "riding_groups_head_on_warn"),
                getResourceString(ctx, "riding_groups_head_on_warn_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // The trails toggle gates the trail length below; both are stored in metres-based settings
        // of this same file.
        out.add(new Setting("group_trails", warningsFile, rgCat,
                getResourceString(ctx, "riding_groups_trails"),
                getResourceString(ctx, "riding_groups_trails_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Trail length from 1000 to 50000 m in 1000 m steps, 50 values, default 5000.
        out.add(new Setting("group_trail_m", warningsFile, rgCat,
                getResourceString(ctx, "riding_groups_trail_length"),
                "Trail length in metres. The app offers set stops in the rider's units.",
                "i", "number", 5000, 1000.0, 50000.0, 1000.0, null));
        // Riding-group flash defaults on and voice defaults off, the same split as the speed-limit
        // block.
        out.add(new Setting("group_warn_flash", warningsFile, rgCat,
                getResourceString(ctx, "warnings_flash_screen"),
                getResourceString(ctx, "riding_groups_flash_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("group_warn_voice", warningsFile, rgCat,
                getResourceString(ctx, "warnings_voice_warning"),
                getResourceString(ctx, "riding_groups_voice_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        // ---- User speed warnings (two slots, stored in km/h) ----
        final String usCat1 = "map.warnings.user_speed_1";
        final String usCat2 = "map.warnings.user_speed_2";
        // The two user-speed slots repeat the same four settings, with keys that differ only in
        // the digit after user_speed and with the same labels. Slot 1 defaults to 100 km/h and
        // slot 2 to 130.
        out.add(new Setting("user_speed1_enabled", warningsFile, usCat1,
                getResourceString(ctx, "warnings_user_speed_enabled"),
                getResourceString(ctx, "warnings_user_speed_enabled_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Range 20 to 250 km/h in 5 km/h steps gives 47 selectable values; both defaults, 100 and
        // 130, lie on that grid.
        out.add(new Setting("user_speed1_limit", warningsFile, usCat1,
                getResourceString(ctx, "warnings_user_speed_limit"),
                "Speed at which slot 1 fires. Stored in km/h; the app converts to mph for imperial-unit riders.",
                "i", "number", 100, 20.0, 250.0, 5.0, null));
        out.add(new Setting("user_speed1_flash", warningsFile, usCat1,
                getResourceString(ctx, "warnings_flash_screen"),
                getResourceString(ctx, "warnings_speed_flash_screen_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("user_speed1_voice", warningsFile, usCat1,
                getResourceString(ctx, "warnings_voice_warning"),
                getResourceString(ctx, "warnings_voice_warning_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("user_speed2_enabled", warningsFile, usCat2,
                getResourceString(ctx, "warnings_user_speed_enabled"),
                getResourceString(ctx, "warnings_user_speed_enabled_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("user_speed2_limit", warningsFile, usCat2,
                getResourceString(ctx, "warnings_user_speed_limit"),
                "Speed at which slot 2 fires. Stored in km/h; the app converts to mph for imperial-unit riders.",
                "i", "number", 130, 20.0, 250.0, 5.0, null));
        out.add(new Setting("user_speed2_flash", warningsFile, usCat2,
                getResourceString(ctx, "warnings_flash_screen"),
                getResourceString(ctx, "warnings_speed_flash_screen_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("user_speed2_voice", warningsFile, usCat2,
                getResourceString(ctx, "warnings_voice_warning"),
                getResourceString(ctx, "warnings_voice_warning_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
    }

    // ================== GPX: Warnings ==================

    public static void addGpxWarnings(Context ctx, List<Setting> out) {
        // Three GPX warnings (away from track, wrong direction, waypoint proximity) each get
        // enable, flash, voice and speedometer toggles in gpx_warnings. Keys are the warning name
        // plus a suffix, and most labels reuse the same gpx_warning_* resources.
        final String warningsFile = "gpx_warnings";

        final String awayCat = "gpx.warnings.away_from_track";
        out.add(new Setting("away_from_track_enabled", warningsFile, awayCat,
                getResourceString(ctx, "gpx_warning_enable"),
                getResourceString(ctx, "gpx_warning_enable_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("away_from_track_flash", warningsFile, awayCat,
                getResourceString(ctx, "gpx_warning_blink_led"),
                getResourceString(ctx, "gpx_warning_blink_led_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("away_from_track_voice", warningsFile, awayCat,
                getResourceString(ctx, "gpx_warning_voice"),
                getResourceString(ctx, "gpx_warning_voice_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("away_from_track_speedo", warningsFile, awayCat,
                getResourceString(ctx, "gpx_warning_speedo_indicator"),
                getResourceString(ctx, "gpx_warning_speedo_indicator_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        final String wdCat = "gpx.warnings.wrong_direction";
        // Wrong-direction warnings default to enabled, like away-from-track; waypoint proximity
        // further down defaults to disabled.
        out.add(new Setting("wrong_direction_enabled", warningsFile, wdCat,
                getResourceString(ctx, "gpx_warning_enable"),
                getResourceString(ctx, "gpx_warning_enable_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Unlike away-from-track, the wrong-direction warning flashes by default.
        out.add(new Setting("wrong_direction_flash", warningsFile, wdCat,
                getResourceString(ctx, "gpx_warning_blink_led"),
                getResourceString(ctx, "gpx_warning_blink_led_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("wrong_direction_voice", warningsFile, wdCat,
                getResourceString(ctx, "gpx_warning_voice"),
                getResourceString(ctx, "gpx_warning_voice_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("wrong_direction_speedo", warningsFile, wdCat,
                getResourceString(ctx, "gpx_warning_speedo_indicator"),
                getResourceString(ctx, "gpx_warning_speedo_indicator_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        final String wpCat = "gpx.warnings.waypoint_proximity";
        out.add(new Setting("waypoint_proximity_enabled", warningsFile, wpCat,
                getResourceString(ctx, "gpx_warning_waypoint_proximity_enable"),
                getResourceString(ctx, "gpx_warning_waypoint_proximity_enable_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Distance stored as integer metres. The default 250 matches option "250", and the larger
        // options keep metre values behind km labels, e.g. "2500" shown as 2.5 km.
        out.add(new Setting("waypoint_proximity_distance_m", warningsFile, wpCat,
                getResourceString(ctx, "gpx_warning_waypoint_proximity_distance"),
                "How close to a waypoint the rider has to come before the proximity warning fires.",
                "i", "dropdown", 250, null, null, null, Arrays.asList(
                new Option("100", "100 m"),
                new Option("250", "250 m"),
                new Option("500", "500 m"),
                new Option("1000", "1 km"),
                new Option("2500", "2.5 km"),
                new Option("5000", "5 km")
        )));
        out.add(new Setting("waypoint_proximity_flash", warningsFile, wpCat,
                getResourceString(ctx, "gpx_warning_blink_led"),
                getResourceString(ctx, "gpx_warning_blink_led_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("waypoint_proximity_voice", warningsFile, wpCat,
                getResourceString(ctx, "gpx_warning_voice"),
                getResourceString(ctx, "gpx_warning_voice_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("waypoint_proximity_speedo", warningsFile, wpCat,
                getResourceString(ctx, "gpx_warning_waypoint_proximity_speedo"),
                getResourceString(ctx, "gpx_warning_waypoint_proximity_speedo_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Repeat count from 0 to 2, where "0" is labelled Off and is the default; the repeat delay
        // below is in seconds with default 10.
        out.add(new Setting("waypoint_proximity_repeat", warningsFile, wpCat,
                getResourceString(ctx, "gpx_warning_waypoint_proximity_repeat"),
                getResourceString(ctx, "gpx_warning_waypoint_proximity_repeat_desc"),
                "i", "dropdown", 0, null, null, null, Arrays.asList(
                new Option("0", "Off"),
                new Option("1", "1"),
                new Option("2", "2")
        )));
        // Delay options are 5, 10 and 30 seconds, and the default 10 matches the middle option.
        out.add(new Setting("waypoint_proximity_repeat_delay_s", warningsFile, wpCat,
                getResourceString(ctx, "gpx_warning_waypoint_proximity_repeat_delay"),
                getResourceString(ctx, "gpx_warning_waypoint_proximity_repeat_delay_desc"),
                "i", "dropdown", 10, null, null, null, Arrays.asList(
                new Option("5", "5 s"),
                new Option("10", "10 s"),
                new Option("30", "30 s")
        )));
    }

    // ================== GPX: Reroute flow ==================

    public static void addRerouteSettings(Context ctx, List<Setting> out) {
        // Reroute settings live in their own gpx_rerouting file. Several dropdowns reuse the same
        // three choice labels, so their values line up: 0 to line, 1 to next point, 2 skip.
        final String file = "gpx_rerouting";
        final String cat = "gpx.rerouting";
        out.add(new Setting("reroute_dialog_enabled", file, cat,
                getResourceString(ctx, "gpx_reroute_dialog_enable"),
                getResourceString(ctx, "gpx_reroute_dialog_enable_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Integer dropdown whose default 0 selects the to-line choice.
        out.add(new Setting("reroute_default_method", file, cat,
                getResourceString(ctx, "gpx_reroute_method_title"),
                getResourceString(ctx, "gpx_reroute_method_desc"),
                "i", "dropdown", 0, null, null, null, Arrays.asList(
                new Option("0", getResourceString(ctx, "gpx_reroute_to_line")),
                new Option("1", getResourceString(ctx, "gpx_reroute_to_next_point")),
                new Option("2", getResourceString(ctx, "gpx_reroute_skip"))
        )));
        // Timeout options from 5 to 30 seconds; the default 10 matches option "10".
        out.add(new Setting("reroute_dialog_timeout_s", file, cat,
                getResourceString(ctx, "gpx_reroute_timeout_title"),
                getResourceString(ctx, "gpx_reroute_timeout_desc"),
                "i", "dropdown", 10, null, null, null, Arrays.asList(
                new Option("5", "5 s"),
                new Option("10", "10 s"),
                new Option("15", "15 s"),
                new Option("20", "20 s"),
                new Option("30", "30 s")
        )));
        // Adds value "3" for last used and lists it first. The default 3 selects it, and values 0
        // to 2 keep the same meaning as in reroute_default_method.
        out.add(new Setting("reroute_dialog_default_choice", file, cat,
                getResourceString(ctx, "gpx_reroute_default_title"),
                getResourceString(ctx, "gpx_reroute_default_desc"),
                "i", "dropdown", 3, null, null, null, Arrays.asList(
                new Option("3", getResourceString(ctx, "gpx_reroute_default_last_used")),
                new Option("0", getResourceString(ctx, "gpx_reroute_to_line")),
                new Option("1", getResourceString(ctx, "gpx_reroute_to_next_point")),
                new Option("2", getResourceString(ctx, "gpx_reroute_skip"))
        )));
        // The default 2 matches the third option, labelled by gpx_reroute_focus_once.
        out.add(new Setting("reroute_remote_focus_mode", file, cat,
                getResourceString(ctx, "gpx_reroute_focus_title"),
                getResourceString(ctx, "gpx_reroute_focus_desc"),
                "i", "dropdown", 2, null, null, null, Arrays.asList(
                new Option("0", getResourceString(ctx, "gpx_reroute_focus_always")),
                new Option("1", getResourceString(ctx, "gpx_reroute_focus_never")),
                new Option("2", getResourceString(ctx, "gpx_reroute_focus_once"))
        )));
    }

    // ================== FUEL warnings ==================

    public static void addFuelWarnings(Context ctx, List<Setting> out) {
        // Fuel warnings sit under devices.fuel in the fuel_warnings file. The flash label and
        // description come through flashScreenText and fuelFlashText, while the voice toggle
        // borrows the GPX voice resources.
        final String warningsFile = "fuel_warnings";
        final String cat = "devices.fuel";
        out.add(new Setting("low_fuel_enabled", warningsFile, cat,
                getResourceString(ctx, "fuel_low_warning"),
                getResourceString(ctx, "fuel_low_warning_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("low_fuel_flash", warningsFile, cat,
                flashScreenText(ctx),
                fuelFlashText(ctx),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("low_fuel_voice", warningsFile, cat,
                getResourceString(ctx, "gpx_warning_voice"),
                getResourceString(ctx, "gpx_warning_voice_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
    }

    // ================== Localization, scale, menu_bar, accent, quick actions, recording ==================

    public static void addLocalizationSettings(Context ctx, List<Setting> out) {
        // Unit and format preferences go to unit_utils_prefs. The method then switches to
        // display_utils_prefs and DMDPlayground for display, audio, background, section and
        // speedometer settings, so one method writes into three files.
        final String localFile = "unit_utils_prefs";
        final String cat = "global.localization";
        // Metric distance and Celsius both default on; when off they fall back to imperial and
        // Fahrenheit, going by their descriptions.
        out.add(new Setting("use_metric_distance", localFile, cat,
                getResourceString(ctx, "localizations_distance"),
                "Metric (km / km/h) when ON, imperial (mi / mph) when OFF.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("use_celsius", localFile, cat,
                getResourceString(ctx, "localizations_temperature"),
                "Celsius when ON, Fahrenheit when OFF.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("use_24h_time", localFile, cat,
                "Time format",
                "24-hour clock when ON, 12-hour AM/PM when OFF.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Defaults off; the label comes from a resource while the description is a literal.
        out.add(new Setting("status_bar_date", localFile, cat,
                getResourceString(ctx, "localizations_status_bar_clock"),
                "Status bar clock also shows the weekday and date when ON.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        // Altitude and speed units default to "auto", listed first; "m"/"ft" and "kmh"/"mph" are
        // the only overrides offered.
        out.add(new Setting("altitude_unit", localFile, cat,
                getResourceString(ctx, "localizations_altitude"),
                "Auto follows the distance unit (km → m, mi → ft). Override here when needed.",
                "s", "dropdown", "auto", null, null, null, Arrays.asList(
                new Option("auto", "Auto"),
                new Option("m", getResourceString(ctx, "localizations_altitude_meters")),
                new Option("ft", getResourceString(ctx, "localizations_altitude_feet"))
        )));

        // The description is built with + across two literals, so its wording lives only here.
        out.add(new Setting("speed_unit", localFile, cat,
                getResourceString(ctx, "localizations_speed"),
                "Auto follows the distance unit (km → km/h, mi → mph). Override to read speed "
                        + "in mph while keeping distances in km.",
                "s", "dropdown", "auto", null, null, null, Arrays.asList(
                new Option("auto", "Auto"),
                new Option("kmh", getResourceString(ctx, "localizations_speed_kmh")),
                new Option("mph", getResourceString(ctx, "localizations_speed_mph"))
        )));

        // Pressure unit defaults to "bar", the first of three options, and its label is a literal
        // rather than a resource.
        out.add(new Setting("pressure_unit", localFile, cat,
                "Pressure unit",
                "Used by TPMS displays + the fuel simulator's atmospheric model.",
                "s", "dropdown", "bar", null, null, null, Arrays.asList(
                new Option("bar", getResourceString(ctx, "localizations_pressure_bar")),
                new Option("psi", getResourceString(ctx, "localizations_pressure_psi")),
                new Option("kpa", getResourceString(ctx, "localizations_pressure_kpa"))
        )));

        final String dispCat = "global.display";
        // Orientation lock defaults to "sensor", the first of five plain-string values.
        out.add(new Setting("orientation_lock", "display_utils_prefs", dispCat,
                getResourceString(ctx, "orientation_lock"),
                getResourceString(ctx, "orientation_lock_desc"),
                "s", "dropdown", "sensor", null, null, null, Arrays.asList(
                new Option("sensor", getResourceString(ctx, "orientation_sensor")),
                new Option("portrait", getResourceString(ctx, "orientation_portrait")),
                new Option("reverse_portrait", getResourceString(ctx, "orientation_reverse_portrait")),
                new Option("landscape", getResourceString(ctx, "orientation_landscape")),
                new Option("reverse_landscape", getResourceString(ctx, "orientation_reverse_landscape"))
        )));

        // The default is a primitive false literal that autoboxes to Boolean, the same as
        // Boolean.FALSE elsewhere.
        out.add(new Setting("auto_lock_while_moving", "display_utils_prefs", dispCat,
                getResourceString(ctx, "auto_lock_moving_title"),
                "Locks the touchscreen while riding and unlocks it when you stop.",
                "b", "toggle", false, null, null, null, null));

        final String audioCat = "global.audio";
        // Slider from 0.0 to 1.0 in 0.05 steps gives 21 positions, with the default 1.0 at the
        // top.
        out.add(new Setting("nav_voice_volume", "DMDPlayground", audioCat,
                getResourceString(ctx, "audio_voice_volume"),
                getResourceString(ctx, "audio_voice_volume_desc"),
                "f", "slider", 1.0, 0.0, 1.0, 0.05, null));

        // The speed-based volume toggle defaults off; the start, full and raise settings below
        // follow it in the same file.
        out.add(new Setting("speed_volume_enabled", "DMDPlayground", audioCat,
                getResourceString(ctx, "audio_speed_volume_title"),
                getResourceString(ctx, "audio_speed_volume_desc"),
                "b", "toggle", false, null, null, null, null));
        // Stored in km/h; min/max/step below are km/h values.
        out.add(new Setting("speed_volume_start_kmh", "DMDPlayground", audioCat,
                getResourceString(ctx, "audio_speed_volume_start"),
                "Speed the raise starts at. Stored in km/h; the app shows mph for imperial-unit riders.",
                "f", "slider", 50.0, 20.0, 150.0, 5.0, null));
        // Range 30 to 200 km/h against the start slider's 20 to 150, both in 5 km/h steps. The
        // default 120 sits 70 km/h above the start default 50.
        out.add(new Setting("speed_volume_full_kmh", "DMDPlayground", audioCat,
                getResourceString(ctx, "audio_speed_volume_full"),
                "Speed the whole raise is reached at, at least 10 km/h above the start. Stored in km/h.",
                "f", "slider", 120.0, 30.0, 200.0, 5.0, null));
        // Whole-number entry from 1 to 6, default 3.
        out.add(new Setting("speed_volume_max_raise", "DMDPlayground", audioCat,
                getResourceString(ctx, "audio_speed_volume_max"),
                getResourceString(ctx, "audio_speed_volume_max_desc"),
                "i", "number", 3, 1.0, 6.0, 1.0, null));

        final String bgCat = "global.background";
        // The first four background toggles default to true, written as primitive literals that
        // autobox to Boolean exactly like Boolean.TRUE.
        out.add(new Setting("bg_trip_computer_enabled", "DMDPlayground", bgCat,
                getResourceString(ctx, "bg_trip_computer_title"),
                getResourceString(ctx, "bg_trip_computer_desc"),
                "b", "toggle", true, null, null, null, null));
        out.add(new Setting("bg_group_riding_enabled", "DMDPlayground", bgCat,
                getResourceString(ctx, "bg_group_riding_title"),
                getResourceString(ctx, "bg_group_riding_desc"),
                "b", "toggle", true, null, null, null, null));
        out.add(new Setting("bg_gpx_recorder_enabled", "DMDPlayground", bgCat,
                getResourceString(ctx, "bg_gpx_recorder_title"),
                getResourceString(ctx, "bg_gpx_recorder_desc"),
                "b", "toggle", true, null, null, null, null));
        out.add(new Setting("bg_voice_progress_enabled", "DMDPlayground", bgCat,
                getResourceString(ctx, "bg_voice_progress_title"),
                getResourceString(ctx, "bg_voice_progress_desc"),
                "b", "toggle", true, null, null, null, null));

        // One visibility toggle per app section.
        final String sectCat = "global.sections";
        // One visibility toggle per section (home, devices, roadbook), each defaulting to true,
        // all in DMDPlayground under global.sections.
        out.add(new Setting("sections_home_enabled", "DMDPlayground", sectCat,
                getResourceString(ctx, "sections_home_title"),
                getResourceString(ctx, "sections_home_desc"),
                "b", "toggle", true, null, null, null, null));
        out.add(new Setting("sections_devices_enabled", "DMDPlayground", sectCat,
                getResourceString(ctx, "sections_devices_title"),
                getResourceString(ctx, "sections_devices_desc"),
                "b", "toggle", true, null, null, null, null));
        out.add(new Setting("sections_roadbook_enabled", "DMDPlayground", sectCat,
                getResourceString(ctx, "sections_roadbook_title"),
                getResourceString(ctx, "sections_roadbook_desc"),
                "b", "toggle", true, null, null, null, null));

        // Speedometer content per section.
        out.add(speedoContentSetting(ctx, "speedo_content_home", getResourceString(ctx, "sections_home_title")));
        // The section label is resolved once and passed in, so the same text becomes both the
        // setting label and part of its description; if the resource is missing, both show
        // "@sections_map_title".
        out.add(speedoContentSetting(ctx, "speedo_content_map", getResourceString(ctx, "sections_map_title")));
        out.add(speedoContentSetting(ctx, "speedo_content_devices", getResourceString(ctx, "sections_devices_title")));
        out.add(speedoContentSetting(ctx, "speedo_content_roadbook", getResourceString(ctx, "sections_roadbook_title")));

        // Picture-in-picture mode goes into the background sub-category with default "auto", the
        // first of three options; its label is a literal.
        out.add(new Setting("bg_pip_mode", "DMDPlayground", bgCat,
                "Picture-in-Picture",
                getResourceString(ctx, "bg_pip_auto_desc"),
                "s", "dropdown", "auto", null, null, null, Arrays.asList(
                new Option("auto", getResourceString(ctx, "bg_pip_auto_title")),
                new Option("always", getResourceString(ctx, "bg_pip_always_title")),
                new Option("never", getResourceString(ctx, "bg_pip_never_title"))
        )));

        // Appends a literal sentence to the resource text, so the added words stay even if the
        // resource changes; the toggle defaults off.
        out.add(new Setting("bg_activity_recognition_enabled", "DMDPlayground", bgCat,
                getResourceString(ctx, "bg_activity_recognition_title"),
                getResourceString(ctx, "bg_activity_recognition_desc") + " Requires Android's "
                        + "activity-recognition permission on the device.",
                "b", "toggle", false, null, null, null, null));
    }

    /**
     * All speedometer-content settings share the DMDPlayground file and the global.menu_speedo
     * sub-category, and differ only in key and section label. The 11 options are rebuilt on each
     * call, with default "SPEED".
     */
    public static Setting speedoContentSetting(Context ctx, String key, String sectionLabel) {
        return new Setting(key, "DMDPlayground", "global.menu_speedo",
                sectionLabel,
                "What the speedometer area shows while the " + sectionLabel
                        + " section is active.",
                "s", "dropdown", "SPEED", null, null, null, Arrays.asList(
                new Option("SPEED", getResourceString(ctx, "menu_speedo_opt_speed")),
                new Option("TRIP_DISTANCE", getResourceString(ctx, "menu_speedo_opt_trip")),
                new Option("ALTITUDE", getResourceString(ctx, "menu_speedo_opt_altitude")),
                new Option("BEARING", getResourceString(ctx, "menu_speedo_opt_bearing")),
                new Option("BEARING_CARDINAL", getResourceString(ctx, "menu_speedo_opt_bearing_cardinal")),
                new Option("OBD_RPM", getResourceString(ctx, "menu_speedo_opt_obd_rpm")),
                new Option("OBD_COOLANT", getResourceString(ctx, "menu_speedo_opt_obd_coolant")),
                new Option("OBD_GEAR", getResourceString(ctx, "menu_speedo_opt_obd_gear")),
                new Option("TPMS", getResourceString(ctx, "menu_speedo_opt_tpms")),
                new Option("BMW_RPM", getResourceString(ctx, "menu_speedo_opt_bmw_rpm")),
                new Option("BMW_TPMS", getResourceString(ctx, "menu_speedo_opt_bmw_tpms"))
        ));
    }

    /**
     * Slider from 0.85 to 1.20 in 0.05 steps gives 8 positions, and the default 1.0 is one of
     * them.
     */
    public static void addUserScaleFactor(Context ctx, List<Setting> out) {
        out.add(new Setting("user_scale_factor", "display_utils_prefs", "global.display",
                getResourceString(ctx, "display_scale"),
                "Scales the entire app interface. 1.0 = default; below shrinks, above enlarges. Changing it restarts the app on the device.",
                "f", "slider", 1.0, 0.85, 1.20, 0.05, null));
    }

    /**
     * Steps of 0.25 between 1.0 and 1.5 give exactly three positions, matching the three sizes
     * named in the description; the default is the smallest.
     */
    public static void addMenuBarScale(Context ctx, List<Setting> out) {
        out.add(new Setting("menu_bar_scale", "display_utils_prefs", "global.display",
                getResourceString(ctx, "menu_bar_size"),
                "Makes the bottom menu bar and its buttons bigger. 1.0 = Standard, "
                        + "1.25 = Large, 1.5 = Extra large. Changing it restarts the app "
                        + "on the device.",
                "f", "slider", 1.0, 1.0, 1.5, 0.25, null));
    }

    /**
     * Builds one option per entry in AccentColors.ACCENTS, in that array's order, labelled with
     * ctx.getString on the entry's label resource id. Unlike getResourceString there is no
     * placeholder, so an invalid id throws and stops the whole build.
     */
    public static void addAccentColour(Context ctx, List<Setting> out) {
        List<Option> opts = new ArrayList<>();
        for (AccentColors.Accent accent : AccentColors.ACCENTS) {
            opts.add(new Option(accent.id, ctx.getString(accent.labelRes)));
        }
        // The default is DEFAULT_ACCENT.id, so that id needs to be among the ACCENTS values for a
        // picker to show it as selected.
        out.add(new Setting("accent_color", "display_utils_prefs", "global.display",
                getResourceString(ctx, "accent_color"),
                "The color of buttons, highlights and selected items in the app. "
                        + "Applies at once on the device.",
                "s", "dropdown", AccentColors.DEFAULT_ACCENT.id, null, null, null, opts));
    }

    /**
     * Option values are the names from Distances.familyNames, in that order, each labelled through
     * getFamily(font).labelRes.
     */
    public static void addFontFamily(Context ctx, List<Setting> out) {
        List<Option> opts = new ArrayList<>();
        // A label resource missing for any font throws here, as with the accent colours. The
        // default is the literal "default", which needs a matching entry in familyNames to show as
        // selected.
        for (String font : Distances.familyNames) {
            opts.add(new Option(font, ctx.getString(Distances.getFamily(font).labelRes)));
        }
        out.add(new Setting("font_family", "display_utils_prefs", "global.display",
                getResourceString(ctx, "font_title"),
                "The typeface used for all text in the app. Changing it restarts the app on the device.",
                "s", "dropdown", "default", null, null, null, opts));
    }

    /**
     * A single multi_select whose stored value is the set of hidden action ids, so the empty
     * default list means every listed action is visible. Category and prefs file share the name
     * quick_actions.
     */
    public static void addQuickActions(Context ctx, List<Setting> out) {
        final String cat = "quick_actions";
        final String prefs = "quick_actions";
        // The key "hidden" is scoped by the quick_actions file. Some option labels are literals
        // rather than resources, e.g. Tilt Map, Next Song and Play / Pause.
        out.add(new Setting("hidden", prefs, cat,
                "Hidden quick actions",
                "Check the actions you want HIDDEN from the remote-controller menu. "
                + "Unchecked = visible. The full list mirrors the in-app picker; "
                + "fixed actions (Help Me, finish-nav, camera-record etc.) and "
                + "per-paired-camera shortcuts are managed on-device and never "
                + "appear here.",
                "S", "multi_select", new ArrayList<>(), null, null, null, Arrays.asList(
                new Option("quick_save_location", getResourceString(ctx, "quick_actions_save_locations")),
                new Option("toggle_auto_zoom", getResourceString(ctx, "quick_actions_auto_zoom")),
                new Option("toggle_tilt_map", "Tilt Map"),
                new Option("gpx_recorder", getResourceString(ctx, "quick_actions_gpx_recorder")),
                new Option("toggle_nav_voice", getResourceString(ctx, "quick_actions_nav_voice")),
                new Option("toggle_map_theme", getResourceString(ctx, "quick_actions_map_theme")),
                new Option("toggle_user_speed", getResourceString(ctx, "quick_actions_user_speed")),
                new Option("toggle_esri_satellite", getResourceString(ctx, "quick_actions_esri_satellite")),
                new Option("media_next", "Next Song"),
                new Option("media_play_pause", "Play / Pause"),
                new Option("toggle_hillshading", getResourceString(ctx, "quick_actions_hillshading")),
                new Option("toggle_precipitation", getResourceString(ctx, "quick_actions_precipitation")),
                new Option("toggle_offline_content", getResourceString(ctx, "quick_actions_offline_content")),
                new Option("toggle_distance_circles", getResourceString(ctx, "quick_actions_distance_circles"))
        )));
    }

    /**
     * Auto-record settings and recording-line settings share gpx_recording_state but appear under
     * two sub-categories, gpx.recording.auto and gpx.recording.line.
     */
    public static void addRecordingSettings(Context ctx, List<Setting> out) {
        final String recFile = "gpx_recording_state";
        final String cat = "gpx.recording.auto";

        out.add(new Setting("auto_record_enabled", recFile, cat,
                getResourceString(ctx, "gpx_recorder_auto_record_enable"),
                getResourceString(ctx, "gpx_recorder_auto_record_enable_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Values are upper-case codes, "DAILY" (the default) and "AFTER_STOPPING"; per the
        // description, the stop duration below applies to the second mode.
        out.add(new Setting("auto_record_mode", recFile, cat,
                getResourceString(ctx, "gpx_recorder_mode"),
                "Daily — finish the current recording at midnight and start fresh; "
                + "After Stopping — finish once the rider has been stopped for the "
                + "configured Stop Duration.",
                "s", "dropdown", "DAILY", null, null, null, Arrays.asList(
                new Option("DAILY", getResourceString(ctx, "gpx_recorder_mode_daily")),
                new Option("AFTER_STOPPING", getResourceString(ctx, "gpx_recorder_mode_after_stopping"))
        )));
        // Duration codes from MIN_30 to HOUR_12, with default HOUR_1.
        out.add(new Setting("stop_duration", recFile, cat,
                getResourceString(ctx, "gpx_recorder_stop_duration"),
                getResourceString(ctx, "gpx_recorder_stop_duration_desc"),
                "s", "dropdown", "HOUR_1", null, null, null, Arrays.asList(
                new Option("MIN_30", getResourceString(ctx, "gpx_recorder_stop_30min")),
                new Option("HOUR_1", getResourceString(ctx, "gpx_recorder_stop_1hour")),
                new Option("HOUR_2", getResourceString(ctx, "gpx_recorder_stop_2hours")),
                new Option("HOUR_5", getResourceString(ctx, "gpx_recorder_stop_5hours")),
                new Option("HOUR_12", getResourceString(ctx, "gpx_recorder_stop_12hours"))
        )));
        // Threshold codes OFF, KM_1, KM_5 and KM_10, with default KM_1; the values are codes, not
        // numbers of metres.
        out.add(new Setting("ignore_below_distance", recFile, cat,
                getResourceString(ctx, "auto_record_ignore_if"),
                "Auto-recorded tracks shorter than this distance are discarded "
                + "silently — keeps the GPX folder free of noise from "
                + "\"walked to the bike, came back\" micro-trips.",
                "s", "dropdown", "KM_1", null, null, null, Arrays.asList(
                new Option("OFF", getResourceString(ctx, "auto_record_ignore_off")),
                new Option("KM_1", getResourceString(ctx, "auto_record_ignore_1km")),
                new Option("KM_5", getResourceString(ctx, "auto_record_ignore_5km")),
                new Option("KM_10", getResourceString(ctx, "auto_record_ignore_10km"))
        )));
        // Filing codes NONE, MONTHLY and YEARLY, defaulting to NONE.
        out.add(new Setting("organize_mode", recFile, cat,
                getResourceString(ctx, "gpx_recorder_organize"),
                "How auto-recorded tracks are filed in the rider's GPX library.",
                "s", "dropdown", "NONE", null, null, null, Arrays.asList(
                new Option("NONE", getResourceString(ctx, "gpx_recorder_organize_none")),
                new Option("MONTHLY", getResourceString(ctx, "gpx_recorder_organize_monthly")),
                new Option("YEARLY", getResourceString(ctx, "gpx_recorder_organize_yearly"))
        )));
        // Whether an automatic recording's filename carries the time it
        // started or the time it ended.
        out.add(new Setting("file_name_time", recFile, cat,
                getResourceString(ctx, "gpx_recorder_file_name_time"),
                "Whether a recording's automatic name carries the time it started or the time it ended.",
                "s", "dropdown", "END", null, null, null, Arrays.asList(
                new Option("START", getResourceString(ctx, "gpx_recorder_file_name_time_start")),
                new Option("END", getResourceString(ctx, "gpx_recorder_file_name_time_end"))
        )));

        final String lineCat = "gpx.recording.line";
        // The recording-line settings switch to lineCat while keeping recFile, so they share
        // storage with the auto-record block.
        out.add(new Setting("show_recording_path", recFile, lineCat,
                getResourceString(ctx, "gpx_recorder_line_show"),
                getResourceString(ctx, "gpx_recorder_line_show_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Integer percent dropdown from 40 to 100 in steps of 20, default 80, with values stored
        // as plain numbers.
        out.add(new Setting("recording_path_transparency", recFile, lineCat,
                getResourceString(ctx, "gpx_recorder_line_transparency"),
                "Opacity of the recording line on the map (percent — 100 = fully visible).",
                "i", "dropdown", 80, null, null, null, Arrays.asList(
                new Option("40", "40%"),
                new Option("60", "60%"),
                new Option("80", "80%"),
                new Option("100", "100%")
        )));
        // Defaults to a solid line; the dashed style is the ON state.
        out.add(new Setting("recording_path_dashed", recFile, lineCat,
                getResourceString(ctx, "gpx_recorder_line_style"),
                "Solid line when OFF, dashed when ON.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
    }

    // ================== MAP: Scale ==================

    public static void addMapScales(Context ctx, List<Setting> out) {
        // Three float sliders in map_scale_prefs. Per their descriptions, the labels and symbols
        // scales multiply on top of map_scale, so with the defaults text gets 1.3 × 0.9 ≈ 1.17 and
        // symbols 1.3 × 1.6 ≈ 2.08.
        final String file = "map_scale_prefs";
        final String cat = "map.scale";
        // Range from 1.0 to 4.0 in 0.1 steps, default 1.3.
        out.add(new Setting("map_scale", file, cat,
                "Map Scale",
                "Global map rendering scale (roads, terrain, everything).",
                "f", "slider", 1.3, 1.0, 4.0, 0.1, null));
        // Labels range from 0.5 to 1.3 and symbols from 1.0 to 2.3, both in 0.1 steps.
        out.add(new Setting("labels_scale", file, cat,
                "Labels Scale",
                "Text labels only (road names, place names). Multiplies on top of Map Scale.",
                "f", "slider", 0.9, 0.5, 1.3, 0.1, null));
        out.add(new Setting("symbols_scale", file, cat,
                "Symbols Scale",
                "POI and symbol icons. Multiplies on top of Map Scale.",
                "f", "slider", 1.6, 1.0, 2.3, 0.1, null));
    }

    // ================== MAP: Online layers ==================

    public static void addOnlineLayers(Context ctx, List<Setting> out) {
        // All online-layer settings live in online_layers, split across five sub-categories. Each
        // group includes an opacity slider from 0.0 to 1.0 in 0.05 steps next to its toggle or
        // picker.
        final String file = "online_layers";

        // ---- 1. Satellite & raster basemap ----
        final String satCat = "map.online.satellite";
        // The default is the empty value, which is also the first option's value, labelled by
        // online_layers_none. The three licensed entries get a literal " (license)" suffix
        // appended to their resource label.
        out.add(new Setting("active_raster", file, satCat,
                getResourceString(ctx, "online_layers_satellite_raster"),
                "One raster basemap at a time. Norway / Czech / France need an "
                        + "active DMD license to draw tiles; picking them without "
                        + "one stays as a no-op on the device.",
                "s", "dropdown", "", null, null, null, Arrays.asList(
                new Option("", getResourceString(ctx, "online_layers_none")),
                new Option("ESRI_SATELLITE", getResourceString(ctx, "online_layers_esri_satellite")),
                new Option("US_TOPO", getResourceString(ctx, "online_layers_us_topo")),
                new Option("SWEDEN_LANTMATERIET", getResourceString(ctx, "online_layers_sweden")),
                new Option("AUSTRALIA_GEOSCIENCE", getResourceString(ctx, "online_layers_australia")),
                new Option("NORWAY_KARTVERKET", getResourceString(ctx, "online_layers_norway") + " (license)"),
                new Option("CZECH_ZM50", getResourceString(ctx, "online_layers_czech") + " (license)"),
                new Option("FRANCE_IGN", getResourceString(ctx, "online_layers_france_ign") + " (license)")
        )));
        out.add(new Setting("raster_alpha", file, satCat,
                getResourceString(ctx, "online_layers_transparency"),
                "Opacity of the active raster layer. 1.0 = fully visible, "
                        + "0.0 = invisible.",
                "f", "slider", 1.0, 0.0, 1.0, 0.05, null));
        // Defaults off; per its description it lets the raster stay at full opacity by drawing
        // roads on top.
        out.add(new Setting("roads_over_raster", file, satCat,
                getResourceString(ctx, "online_layers_roads_over_raster"),
                "Draws the offline map's roads, tracks and labels over the "
                        + "satellite / raster layer (its area fills are left out), "
                        + "so the layer can stay at full opacity.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        // ---- 2. Hillshading (terrain) ----
        final String hillCat = "map.online.hillshading";
        out.add(new Setting("hillshading_enabled", file, hillCat,
                getResourceString(ctx, "online_layers_hillshading"),
                "Adds 3D-like terrain shading to the map.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Hillshading defaults to 0.1 opacity, while the raster, GPS-trace and weather layers
        // default to 1.0.
        out.add(new Setting("hillshading_alpha", file, hillCat,
                getResourceString(ctx, "online_layers_transparency"),
                "Opacity of the hillshading layer.",
                "f", "slider", 0.1, 0.0, 1.0, 0.05, null));

        // ---- 3. Public GPS traces ----
        final String tracesCat = "map.online.gps_traces";
        out.add(new Setting("gps_traces_enabled", file, tracesCat,
                getResourceString(ctx, "online_layers_gps_traces"),
                "Overlays anonymised public GPS tracks (OSM Tracelayer) — "
                        + "useful for spotting unmapped trails.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("gps_traces_alpha", file, tracesCat,
                getResourceString(ctx, "online_layers_transparency"),
                "Opacity of the GPS-traces layer.",
                "f", "slider", 1.0, 0.0, 1.0, 0.05, null));

        // ---- 4. Weather tiles ----
        final String weatherCat = "map.online.weather";
        out.add(new Setting("weather_precip_enabled", file, weatherCat,
                getResourceString(ctx, "online_layers_precipitation"),
                "Live precipitation tiles.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("weather_wind_enabled", file, weatherCat,
                getResourceString(ctx, "online_layers_wind"),
                "Live wind tiles.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("weather_temp_enabled", file, weatherCat,
                getResourceString(ctx, "online_layers_temperature"),
                "Live temperature tiles.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // One alpha value covers all three weather toggles, so the three overlays cannot differ in
        // opacity.
        out.add(new Setting("weather_alpha", file, weatherCat,
                getResourceString(ctx, "online_layers_transparency"),
                "Opacity shared by all three weather overlays.",
                "f", "slider", 1.0, 0.0, 1.0, 0.05, null));

        // ---- 5. Fire & hazards ----
        final String fireCat = "map.online.fire";
        // Every fire and hazard toggle defaults off; only the no-ride overlay opacity below has a
        // non-boolean value.
        out.add(new Setting("active_fires_enabled", file, fireCat,
                getResourceString(ctx, "online_layers_active_fires_toggle"),
                "Near-real-time active fire detections (NASA FIRMS / GIBS, "
                        + "VIIRS + MODIS). Awareness only — not a safety-critical "
                        + "source.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("fire_danger_enabled", file, fireCat,
                getResourceString(ctx, "online_layers_fire_danger_toggle"),
                "Copernicus GWIS Fire Weather Index forecast overlay.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("air_quality_enabled", file, fireCat,
                getResourceString(ctx, "online_layers_air_quality_toggle"),
                "Copernicus CAMS PM2.5 forecast overlay (air quality, "
                        + "smoke and haze).",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("apps_pt_enabled", file, fireCat,
                "Portugal APPS overlay",
                "Shades Portugal's APPS zones (critical forest areas with "
                        + "legal access restrictions). Draws only when the "
                        + "Portugal Avisos module is active on the device.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Opacity defaults to 0.5, halfway between the 0.0 and 1.0 ends.
        out.add(new Setting("apps_noride_alpha", file, fireCat,
                getResourceString(ctx, "portugal_avisos_noride_opacity"),
                "Opacity of the Portugal no-ride-today overlay (APPS "
                        + "circulation bans).",
                "f", "slider", 0.5, 0.0, 1.0, 0.05, null));
    }

    // ================== MAP: Routing profiles ==================

    public static void addRoutingProfiles(Context ctx, List<Setting> out) {
        // The profile picker and all modifiers are stored in routing_profile_prefs under
        // map.routing. The default profile is "road-fast", the first of 13 options, and the values
        // are hyphenated codes.
        final String file = "routing_profile_prefs";
        final String cat = "map.routing";
        out.add(new Setting("selected_profile", file, cat,
                getResourceString(ctx, "nav_profile_title"),
                "Drives every BRouter request the app makes. Modifiers below "
                        + "are appended to the chosen profile at calculation time; "
                        + "the engine ignores ones that don't apply to the active "
                        + "profile.",
                "s", "dropdown", "road-fast", null, null, null, Arrays.asList(
                new Option("road-fast", getResourceString(ctx, "nav_profile_road_fast")),
                new Option("road-fun", getResourceString(ctx, "nav_profile_road_fun")),
                new Option("offroad-easy", getResourceString(ctx, "nav_profile_offroad_easy")),
                new Option("offroad-medium", getResourceString(ctx, "nav_profile_offroad_medium")),
                new Option("offroad-hard", getResourceString(ctx, "nav_profile_offroad_hard")),
                new Option("adventure-advanced", getResourceString(ctx, "nav_profile_adventure")),
                new Option("4x4-road", getResourceString(ctx, "nav_profile_4x4_road")),
                new Option("4x4-scenic", getResourceString(ctx, "nav_profile_4x4_scenic")),
                new Option("4x4-match-any", getResourceString(ctx, "nav_profile_4x4_match_any")),
                new Option("4x4-easy", getResourceString(ctx, "nav_profile_4x4_easy")),
                new Option("4x4-medium", getResourceString(ctx, "nav_profile_4x4_medium")),
                new Option("4x4-hard", getResourceString(ctx, "nav_profile_4x4_hard")),
                new Option("truck", getResourceString(ctx, "nav_profile_truck"))
        )));

        // Modifier toggles: tolls, motorways, river, primary and secondary default off, while
        // town, forest, tertiary and urban default on.
        out.add(new Setting("avoid_tolls", file, cat,
                getResourceString(ctx, "nav_avoid_tolls"),
                "Skip toll roads on road profiles.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("avoid_motorways", file, cat,
                getResourceString(ctx, "nav_avoid_motorways"),
                "Avoid motorways / autobahns on road profiles.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("consider_town", file, cat,
                getResourceString(ctx, "nav_avoid_cities"),
                "Bias Road Fun away from urban centres.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("consider_forest", file, cat,
                getResourceString(ctx, "nav_prefer_forests"),
                "Bias Road Fun toward forested areas.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("consider_river", file, cat,
                getResourceString(ctx, "nav_prefer_rivers"),
                "Bias Road Fun toward river valleys.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("avoid_primary", file, cat,
                getResourceString(ctx, "nav_avoid_primary"),
                "Discourage primary roads (trunk-class).",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("avoid_secondary", file, cat,
                getResourceString(ctx, "nav_avoid_secondary"),
                "Discourage secondary roads.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("avoid_tertiary", file, cat,
                getResourceString(ctx, "nav_avoid_tertiary"),
                "Discourage tertiary roads.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("avoid_urban", file, cat,
                getResourceString(ctx, "nav_avoid_urban"),
                "Discourage urban / residential surface streets.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));

        // Rider pace: ETA factors per profile group.
        final double paceDefault = 1.0;
        // Shared range for the three pace sliders: 0.7 to 1.5 in 0.05 steps gives 17 positions,
        // with the default 1.0 in between. Per the descriptions, 1.10 means 10% longer than
        // predicted.
        final double paceMin = 0.7;
        final double paceMax = 1.5;
        final double paceStep = 0.05;
        // The label joins the title and group resources with " · "; if either resource is missing,
        // its "@..." placeholder appears inside the joined text.
        out.add(new Setting("rider_pace_road", file, cat,
                getResourceString(ctx, "rider_pace_title") + " · "
                        + getResourceString(ctx, "rider_pace_road"),
                "ETA factor for road profiles (Road Fast, Road Fun, GPX "
                        + "matching, tracks): 1.10 = you take 10% longer than predicted.",
                "f", "slider", paceDefault, paceMin, paceMax, paceStep, null));
        out.add(new Setting("rider_pace_offroad", file, cat,
                getResourceString(ctx, "rider_pace_title") + " · "
                        + getResourceString(ctx, "rider_pace_offroad"),
                "ETA factor for the offroad profiles: 1.10 = you take 10% longer than predicted.",
                "f", "slider", paceDefault, paceMin, paceMax, paceStep, null));
        out.add(new Setting("rider_pace_adventure", file, cat,
                getResourceString(ctx, "rider_pace_title") + " · "
                        + getResourceString(ctx, "rider_pace_adventure"),
                "ETA factor for Adventure Advanced: 1.10 = you take 10% longer than predicted.",
                "f", "slider", paceDefault, paceMin, paceMax, paceStep, null));
    }

    // ================== MAP: Road zooms & colours ==================

    public static void addRoadZoom(Context ctx, List<Setting> out, String category,
                                   String roadType, String labelRes) {
        // The key is "road_zoom_" plus the road type, e.g. "motorway" gives "road_zoom_motorway".
        // themeZoomForKey later strips the 10-character prefix to find the theme zoom, so both
        // prefixes must stay identical. The lowest offered zoom comes from roadMinZoom.
        out.add(zoomSetting(ctx, "road_zoom_prefs", category, "road_zoom_" + roadType,
                labelRes, roadMinZoom(roadType)));
    }

    /**
     * Eighteen road types in five sub-categories. Each label resource is "road_" plus the type,
     * and this call order is the display order.
     */
    public static void addRoadZooms(Context ctx, List<Setting> out) {
        addRoadZoom(ctx, out, "map.roads.highways", "motorway", "road_motorway");
        addRoadZoom(ctx, out, "map.roads.highways", "trunk", "road_trunk");
        addRoadZoom(ctx, out, "map.roads.highways", "trunk_link", "road_trunk_link");
        addRoadZoom(ctx, out, "map.roads.main", "primary", "road_primary");
        addRoadZoom(ctx, out, "map.roads.main", "secondary", "road_secondary");
        addRoadZoom(ctx, out, "map.roads.main", "tertiary", "road_tertiary");
        addRoadZoom(ctx, out, "map.roads.urban", "residential", "road_residential");
        addRoadZoom(ctx, out, "map.roads.urban", "minor", "road_minor");
        addRoadZoom(ctx, out, "map.roads.urban", "service", "road_service");
        addRoadZoom(ctx, out, "map.roads.urban", "construction", "road_construction");
        addRoadZoom(ctx, out, "map.roads.paths", "track", "road_track");
        addRoadZoom(ctx, out, "map.roads.paths", "path", "road_path");
        addRoadZoom(ctx, out, "map.roads.paths", "bridleway", "road_bridleway");
        addRoadZoom(ctx, out, "map.roads.pedestrian", "byway", "road_byway");
        addRoadZoom(ctx, out, "map.roads.pedestrian", "pedestrian", "road_pedestrian");
        addRoadZoom(ctx, out, "map.roads.pedestrian", "footway", "road_footway");
        addRoadZoom(ctx, out, "map.roads.pedestrian", "cycleway", "road_cycleway");
        addRoadZoom(ctx, out, "map.roads.pedestrian", "steps", "road_steps");
    }

    /**
     * Builds one shared colour option list, then a colour-scheme preset dropdown, then one colour
     * dropdown per map theme and road class, all in road_colour_prefs under map.roads.colours.
     */
    public static void addRoadColours(Context ctx, List<Setting> out) {
        // Colour picker shared by every per-road colour setting; "" keeps the theme colour.
        List<Option> colourOpts = new ArrayList<>();
        // Listed first, so the theme-default entry heads every colour picker; each per-road
        // setting below uses "" as its default to select it.
        colourOpts.add(new Option("", ctx.getString(ResourceIds2.road_colour_theme_default)));
        int[] colours = RoadColourStore.ROAD_COLOURS;
        int[] colourNames = RoadColourStore.COLOUR_RES_IDS;
        // COLOUR_RES_IDS is read at the same index as ROAD_COLOURS, so it must be at least as long and in
        // the same order. Option values are hex strings from formatHexColour, not colour ints or
        // resource ids.
        for (int i = 0; i < colours.length; i++) {
            colourOpts.add(new Option(StyleRecolorer.formatHexColour(colours[i]), ctx.getString(colourNames[i])));
        }

        List<Option> presetOpts = new ArrayList<>();
        // Three presets whose values are the ColorScheme keys; STANDARD is both the first option
        // and the default.
        presetOpts.add(new Option(MapStyles.ColorScheme.STANDARD.key,
                ctx.getString(ResourceIds2.road_colour_preset_standard)));
        presetOpts.add(new Option(MapStyles.ColorScheme.RED_GREEN.key,
                ctx.getString(ResourceIds2.road_colour_preset_red_green)));
        presetOpts.add(new Option(MapStyles.ColorScheme.BLUE_YELLOW.key,
                ctx.getString(ResourceIds2.road_colour_preset_blue_yellow)));
        // The preset label uses ctx.getString on a resource id, so a missing resource throws
        // instead of falling back to a placeholder.
        out.add(new Setting("road_colour_preset", "road_colour_prefs", "map.roads.colours",
                ctx.getString(ResourceIds2.road_colour_preset_title),
                "Colours for colour-blind eyes on the light, dark and high contrast maps: surface stripes, track lines and roads. The road colours below draw on top of it.",
                "s", "dropdown", MapStyles.ColorScheme.STANDARD.key, null, null, null, presetOpts));

        // One colour setting per map variant and road type.
        int[] variantNames = {ResourceIds2.road_colour_map_light, ResourceIds2.road_colour_map_dark,
                ResourceIds2.road_colour_map_high_contrast};
        ThemeUtils.MapTheme[] variants = ThemeUtils.MapTheme.values();
        // variantNames is indexed with the same i as MapTheme.values(). The array must list its
        // labels in the enum's declaration order and hold at least as many entries as there are
        // variants. Otherwise a colour setting gets the wrong map name, or the lookup throws
        // ArrayIndexOutOfBoundsException. Each variant times each road type yields one setting;
        // for example, 3 variants and 7 road types make 21 settings.
        for (int i = 0; i < variants.length; i++) {
            // The key comes from RoadColourStore.colourKey, so the catalogue and the store agree on
            // key names only as long as both go through that method.
            for (String roadType : ThemeUtils.roadClasses) {
                String key = RoadColourStore.colourKey(variants[i], roadType);
                // The label comes from a format resource with two arguments, the road type name
                // from roadTypeLabelRes and the map variant name; ctx.getString throws if any of
                // the three ids is invalid.
                String label = ctx.getString(ResourceIds2.road_colour_setting_label,
                        ctx.getString(roadTypeLabelRes(roadType)), ctx.getString(variantNames[i]));
                // Every colour setting gets the same colourOpts instance. It is not modified after
                // this point, but any change to it would change every colour picker at once.
                out.add(new Setting(key, "road_colour_prefs", "map.roads.colours", label,
                        "The road's colour on this map. Theme default keeps the map's own colour.",
                        "s", "dropdown", "", null, null, null, colourOpts));
            }
        }
    }

    /**
     * Maps the seven named road classes to their own label resources and anything else to
     * road_type_other. A null roadType throws NullPointerException, because a switch on a String
     * dereferences it.
     */
    public static int roadTypeLabelRes(String roadType) {
        switch (roadType) {
            case "tertiary":
                return ResourceIds2.road_type_tertiary;
            case "secondary":
                return ResourceIds2.road_type_secondary;
            case "primary":
                return ResourceIds2.road_type_primary;
            case "motorway":
                return ResourceIds2.road_type_motorway;
            case "path":
                return ResourceIds2.road_type_path;
            case "track":
                return ResourceIds2.road_type_track;
            case "trunk":
                return ResourceIds2.road_type_trunk;
            default:
                return ResourceIds2.road_type_other;
        }
    }

    /**
     * Returns 6 for a road type that RoadTypes does not know; otherwise returns the smallest
     * minimum zoom RoadZoomRules reports for the type across its levels. That value becomes both
     * the setting's min and the lowest zoom zoomOptions offers.
     */
    public static int roadMinZoom(String roadType) {
        if (RoadTypes.getRoad(roadType) == null) {
            return 6;
        }
        return RoadZoomRules.minZoomAcrossLevels(roadType);
    }

    // ================== MAP: POI & label zooms ==================

    public static void addPoiZooms(Context ctx, List<Setting> out) {
        // Every call here passes poi_zoom_prefs, so each POI picker starts at zoom 8 or higher.
        // Key suffixes after "poi_zoom_" must match PoiTypes ids, or the type's own floor and
        // theme default are skipped.
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.fuel", "poi_zoom_amenity_fuel", "poi_fuel_station"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.fuel", "poi_zoom_amenity_charging_station", "poi_ev_charging"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_restaurant", "poi_restaurant"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_cafe", "poi_cafe"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_fast_food", "poi_fast_food"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_bar", "poi_bar"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_pub", "poi_pub"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.food", "poi_zoom_amenity_drinking_water", "poi_drinking_water"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_hotel", "poi_hotel"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_motel", "poi_motel"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_hostel", "poi_hostel"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_camp_site", "poi_campsite"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_caravan_site",
                "poi_caravan_site"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_alpine_hut", "poi_alpine_hut"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_wilderness_hut",
                "poi_wilderness_hut"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_chalet", "poi_chalet"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_tourism_picnic_site",
                "poi_picnic_site"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.accommodation", "poi_zoom_amenity_shelter", "poi_shelter"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.health", "poi_zoom_amenity_hospital", "poi_hospital"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.health", "poi_zoom_amenity_pharmacy", "poi_pharmacy"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_tourism_viewpoint", "poi_viewpoint"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_tourism_attraction", "poi_attraction"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_tourism_museum", "poi_museum"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_tourism_information", "poi_information"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_castle", "poi_castle"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_ruins", "poi_ruins"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_memorial", "poi_memorial"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_monument", "poi_monument"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_historic_other", "poi_historic_other"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_leisure_swimming", "poi_swimming"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_amenity_cinema", "poi_cinema"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.tourism", "poi_zoom_amenity_theatre", "poi_theatre"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_shop_supermarket", "poi_supermarket"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_shop_bakery", "poi_bakery"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_shop_motorcycle", "poi_motorcycle_shop"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_shop_motorcycle_repair",
                "poi_motorcycle_repair"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_amenity_atm", "poi_atm"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_amenity_bank", "poi_bank"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.shopping", "poi_zoom_amenity_post_office", "poi_post_office"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_aeroway_airport", "poi_airport"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_aeroway_helipad", "poi_helipad"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_parking", "poi_parking"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_motorcycle_parking",
                "poi_motorcycle_parking"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_bus_station", "poi_bus_station"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_bicycle_rental",
                "poi_bicycle_rental"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_amenity_motorcycle_rental",
                "poi_motorcycle_rental"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_railway_station", "poi_train_station"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_railway_halt", "poi_tram_stop"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_railway_level_crossing",
                "poi_level_crossing"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_railway_crossing", "poi_railway_crossing"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_mini_roundabout", "poi_mini_roundabout"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_motorway_junction",
                "poi_motorway_junction"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_services", "poi_services"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.transport", "poi_zoom_rest_area", "poi_rest_area"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.education", "poi_zoom_amenity_kindergarten", "poi_kindergarten"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.education", "poi_zoom_amenity_school", "poi_school"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.education", "poi_zoom_amenity_university", "poi_university"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.education", "poi_zoom_amenity_library", "poi_library"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_speed_camera", "poi_speed_camera"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_speed_camera_enforcement",
                "poi_speed_camera_enforcement"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_traffic_signals", "poi_traffic_signals"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_traffic_calming", "poi_traffic_calming"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_traffic_calming_type",
                "poi_traffic_calming_type"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_highway_stop", "poi_stop_sign"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.safety", "poi_zoom_highway_give_way", "poi_give_way"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_peak", "poi_peak"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_volcano", "poi_volcano"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_cave", "poi_cave_entrance"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_waterfall", "poi_waterfall"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_hot_spring", "poi_hot_spring"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_spring", "poi_spring"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_lake", "poi_lake"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_natural_beach", "poi_beach"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.nature", "poi_zoom_mountain_pass", "poi_mountain_pass"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_toilets", "poi_toilets"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_bench", "poi_bench"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_fountain", "poi_fountain"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_place_of_worship",
                "poi_place_of_worship"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_fire_station", "poi_fire_station"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_post_box", "poi_post_box"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_recycling", "poi_recycling"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.amenity", "poi_zoom_amenity_telephone", "poi_telephone"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_border_control",
                "poi_border_control"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_toll_booth", "poi_toll_booth"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_gate", "poi_gate"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_lift_gate", "poi_lift_gate"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_ford", "poi_ford"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_bollard", "poi_bollard"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_block", "poi_block"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_cycle_barrier",
                "poi_cycle_barrier"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_kissing_gate", "poi_kissing_gate"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_turnstile", "poi_turnstile"));
        out.add(poiZoomSetting(ctx, "poi_zoom_prefs", "map.pois.barriers", "poi_zoom_barrier_stile", "poi_stile"));
    }

    /**
     * Uses the rule's defaultZoom as the lowest offered zoom, falling back to 6 for an unknown
     * label type. The key is "label_zoom_" plus the type; themeZoomForKey strips that prefix again
     * and reads the rule's zoom field for the Default label, so the two lookups read different
     * fields of the same rule.
     */
    public static void addLabelZoom(Context ctx, List<Setting> out, String category,
                                    String labelType, String labelRes) {
        LabelZoomTable.LabelRule entry = LabelZoomTable.getRule(labelType);
        int minZoom = entry != null ? entry.defaultZoom : 6;
        out.add(zoomSetting(ctx, "label_zoom_prefs", category, "label_zoom_" + labelType, labelRes, minZoom));
    }

    /**
     * Road-name labels reuse the road_* label resources of the road zoom settings, while other
     * label kinds use label_* resources. The type strings must match LabelZoomTable rule names for
     * the floor and default to apply.
     */
    public static void addLabelZooms(Context ctx, List<Setting> out) {
        addLabelZoom(ctx, out, "map.labels.places", "place_country", "label_place_country");
        addLabelZoom(ctx, out, "map.labels.places", "place_island", "label_place_island");
        addLabelZoom(ctx, out, "map.labels.places", "place_city", "label_place_city");
        addLabelZoom(ctx, out, "map.labels.places", "place_town", "label_place_town");
        addLabelZoom(ctx, out, "map.labels.places", "place_village", "label_place_village");
        addLabelZoom(ctx, out, "map.labels.places", "place_suburb", "label_place_suburb");
        addLabelZoom(ctx, out, "map.labels.places", "place_hamlet", "label_place_hamlet");
        addLabelZoom(ctx, out, "map.labels.places", "place_locality", "label_place_locality");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_motorway", "road_motorway");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_trunk", "road_trunk");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_primary", "road_primary");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_secondary", "road_secondary");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_tertiary", "road_tertiary");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_minor", "road_minor");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_residential", "road_residential");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_track", "road_track");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_path", "road_path");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_bridleway", "road_bridleway");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_byway", "road_byway");
        addLabelZoom(ctx, out, "map.labels.roads", "road_name_pedestrian", "road_pedestrian");
        addLabelZoom(ctx, out, "map.labels.terrain", "terrain_peak", "label_terrain_peak");
        addLabelZoom(ctx, out, "map.labels.terrain", "terrain_volcano", "label_terrain_volcano");
        addLabelZoom(ctx, out, "map.labels.water", "water_river", "label_water_river");
        addLabelZoom(ctx, out, "map.labels.water", "water_lake", "label_water_lake");
        addLabelZoom(ctx, out, "map.labels.nature", "natural_waterfall", "label_natural_waterfall");
        addLabelZoom(ctx, out, "map.labels.nature", "natural_hot_spring", "label_natural_hot_spring");
        addLabelZoom(ctx, out, "map.labels.nature", "natural_spring", "label_natural_spring");
        addLabelZoom(ctx, out, "map.labels.nature", "natural_beach", "label_natural_beach");
        addLabelZoom(ctx, out, "map.labels.nature", "mountain_pass", "label_mountain_pass");
        addLabelZoom(ctx, out, "map.labels.nature", "protected_area", "label_protected_area");
        addLabelZoom(ctx, out, "map.labels.poi", "historic_castle", "label_historic_castle");
        addLabelZoom(ctx, out, "map.labels.poi", "historic_ruins", "label_historic_ruins");
        addLabelZoom(ctx, out, "map.labels.poi", "historic_memorial", "label_historic_memorial");
        addLabelZoom(ctx, out, "map.labels.poi", "historic_monument", "label_historic_monument");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_viewpoint", "label_tourism_viewpoint");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_picnic_site", "label_tourism_picnic_site");
        addLabelZoom(ctx, out, "map.labels.poi", "natural_cave", "label_natural_cave");
        addLabelZoom(ctx, out, "map.labels.poi", "railway_station", "label_railway_station");
        addLabelZoom(ctx, out, "map.labels.poi", "railway_halt", "label_railway_halt");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_fuel", "label_amenity_fuel");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_charging_station", "label_amenity_charging_station");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_restaurant", "label_amenity_restaurant");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_cafe", "label_amenity_cafe");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_fast_food", "label_amenity_fast_food");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_bar", "label_amenity_bar");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_pub", "label_amenity_pub");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_drinking_water", "label_amenity_drinking_water");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_hotel", "label_tourism_hotel");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_motel", "label_tourism_motel");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_hostel", "label_tourism_hostel");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_camp_site", "label_tourism_camp_site");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_caravan_site", "label_tourism_caravan_site");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_alpine_hut", "label_tourism_alpine_hut");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_wilderness_hut", "label_tourism_wilderness_hut");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_chalet", "label_tourism_chalet");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_shelter", "label_amenity_shelter");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_hospital", "label_amenity_hospital");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_pharmacy", "label_amenity_pharmacy");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_attraction", "label_tourism_attraction");
        addLabelZoom(ctx, out, "map.labels.poi", "tourism_museum", "label_tourism_museum");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_cinema", "label_amenity_cinema");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_theatre", "label_amenity_theatre");
        addLabelZoom(ctx, out, "map.labels.poi", "shop_supermarket", "label_shop_supermarket");
        addLabelZoom(ctx, out, "map.labels.poi", "shop_bakery", "label_shop_bakery");
        addLabelZoom(ctx, out, "map.labels.poi", "shop_motorcycle", "label_shop_motorcycle");
        addLabelZoom(ctx, out, "map.labels.poi", "shop_motorcycle_repair", "label_shop_motorcycle_repair");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_atm", "label_amenity_atm");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_bank", "label_amenity_bank");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_post_office", "label_amenity_post_office");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_parking", "label_amenity_parking");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_motorcycle_parking", "label_amenity_motorcycle_parking");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_bus_station", "label_amenity_bus_station");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_bicycle_rental", "label_amenity_bicycle_rental");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_motorcycle_rental", "label_amenity_motorcycle_rental");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_kindergarten", "label_amenity_kindergarten");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_school", "label_amenity_school");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_university", "label_amenity_university");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_library", "label_amenity_library");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_toilets", "label_amenity_toilets");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_bench", "label_amenity_bench");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_fountain", "label_amenity_fountain");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_place_of_worship", "label_amenity_place_of_worship");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_fire_station", "label_amenity_fire_station");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_post_box", "label_amenity_post_box");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_recycling", "label_amenity_recycling");
        addLabelZoom(ctx, out, "map.labels.poi", "amenity_telephone", "label_amenity_telephone");
        addLabelZoom(ctx, out, "map.labels.buildings", "building_addr", "label_building_addr");
    }

    /** Zoom setting for a POI; POI prefs never go below zoom 8 or the type's own minimum. */
    public static Setting poiZoomSetting(Context ctx, String prefsFile, String category,
                                         String key, String labelRes) {
        // Starts at 8 for poi_zoom_prefs and 6 for any other file, then raises the floor to the
        // POI's initialZoom when that is higher. For example, a POI type with initialZoom 12 gets
        // options from 12 up, while one with initialZoom 5 still starts at 8.
        int minZoom;
        if ("poi_zoom_prefs".equals(prefsFile)) {
            minZoom = 8;
        } else {
            minZoom = 6;
        }
        // substring(9) drops the "poi_zoom_" prefix, e.g. "poi_zoom_amenity_fuel" becomes
        // "amenity_fuel"; an unknown id leaves the floor unchanged.
        if ("poi_zoom_prefs".equals(prefsFile) && key.startsWith("poi_zoom_")) {
            PoiTypes.Poi poi = PoiTypes.getPoi(key.substring(9));
            if (poi != null) {
                minZoom = Math.max(minZoom, poi.initialZoom);
            }
        }
        return zoomSetting(ctx, prefsFile, category, key, labelRes, minZoom);
    }

    /**
     * Builds an integer dropdown whose default 0 is the theme-default sentinel, with min at the
     * floor and max at 21; the options come from zoomOptions with the theme zoom for the key. All
     * zoom settings share the same literal description.
     */
    public static Setting zoomSetting(Context ctx, String prefsFile, String category,
                                      String key, String labelRes, int minZoom) {
        return new Setting(key, prefsFile, category, getResourceString(ctx, labelRes),
                "Lowest zoom (closest distance) at which this appears on the map. \"Default\" uses the theme value; \"Hidden\" never renders. Larger distances = visible further out.",
                "i", "dropdown", 0, (double) minZoom, 21.0, 1.0,
                zoomOptions(minZoom, themeZoomForKey(key)));
    }

    /** Options: "0" = theme default, each supported zoom from {@code minZoom}, "99" = hidden. */
    public static List<Option> zoomOptions(int minZoom, int themeZoom) {
        // Returns the "0" sentinel first, then each zoom from ZOOM_SCALE_LABELS that is at least
        // minZoom and accepted by ZoomLevels, then "99". For example, with minZoom 8, zooms 3 to 7
        // are skipped and the remaining supported zooms follow in ascending order.
        List<Option> opts = new ArrayList<>();
        String themeLabel = ZOOM_SCALE_LABELS.get(themeZoom);
        // A themeZoom of -1, or any zoom outside 3 to 21, has no entry in the table, so the option
        // reads plain "Default" instead of naming a scale.
        opts.add(new Option("0", themeLabel != null ? "Default (" + themeLabel + ")" : "Default"));
        for (Map.Entry<Integer, String> entry : ZOOM_SCALE_LABELS.entrySet()) {
            int zoom = entry.getKey();
            // A zoom is offered only if it passes both tests: it is not below the floor, and it is
            // a supported level. A minZoom above 21 leaves only Default and Hidden.
            if (zoom < minZoom || !ZoomLevels.isLevel(zoom)) {
                continue;
            }
            opts.add(new Option(Integer.toString(zoom), entry.getValue()));
        }
        // Hidden is always last, with the value 99, outside the 3 to 21 zoom range, so it cannot
        // clash with a real zoom.
        opts.add(new Option("99", "Hidden"));
        return opts;
    }

    /** Theme zoom for a road/POI/label zoom key, or -1 when unknown. */
    public static int themeZoomForKey(String key) {
        // Dispatches on the key prefix and strips it by length: 10 characters for "road_zoom_", 9
        // for "poi_zoom_" and 11 for "label_zoom_". Road and POI lookups return the type's
        // defaultZoom, while labels return the rule's zoom. A miss or an unknown prefix returns
        // -1, which zoomOptions renders as plain Default.
        if (key.startsWith("road_zoom_")) {
            RoadTypes.RoadType road = RoadTypes.getRoad(key.substring(10));
            if (road != null) {
                return road.defaultZoom;
            }
            return -1;
        }
        if (key.startsWith("poi_zoom_")) {
            PoiTypes.Poi poi = PoiTypes.getPoi(key.substring(9));
            if (poi != null) {
                return poi.defaultZoom;
            }
            return -1;
        }
        if (key.startsWith("label_zoom_")) {
            LabelZoomTable.LabelRule label = LabelZoomTable.getRule(key.substring(11));
            if (label != null) {
                return label.zoom;
            }
        }
        return -1;
    }

    // ================== Map camera & follow ==================

    public static void addMapCameraSettings(Context ctx, List<Setting> out) {
        // Camera settings go to DMDPlayground under map.camera. Several of their ranges, defaults
        // and description numbers are read from MapFollowManager at build time.
        final String file = "DMDPlayground";
        final String cat = "map.camera";
        // The default "bearing_up" is the first of three modes, and "not_following" is the free
        // mode.
        out.add(new Setting("map_follow_mode", file, cat,
                "Follow mode",
                "How the map tracks the rider. Bearing up rotates the map to "
                        + "the direction of travel. North up keeps north fixed at "
                        + "the top. Free mode disables auto-follow — the rider "
                        + "pans manually.",
                "s", "dropdown", "bearing_up", null, null, null, Arrays.asList(
                new Option("bearing_up", getResourceString(ctx, "follow_mode_compass")),
                new Option("north_up", getResourceString(ctx, "follow_mode_north")),
                new Option("not_following", getResourceString(ctx, "follow_mode_free"))
        )));
        // Auto zoom defaults off; the delay, curve and pause settings below describe its
        // behaviour.
        out.add(new Setting("map_auto_zoom", file, cat,
                "Auto zoom",
                "Automatically adjusts map zoom based on the rider's speed "
                        + "(closer at low speed, wider at highway speeds). The "
                        + "separate Turn preview setting controls the extra "
                        + "zoom-out before navigation turns.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Integer seconds from 0 to 30, default 8; per the description, 0 turns the delay off.
        out.add(new Setting("map_auto_zoom_in_delay_s", file, cat,
                "Auto zoom — zoom in delay",
                "Seconds a lower speed must hold before auto zoom is allowed "
                        + "to zoom back IN. Stops the map snapping in on a "
                        + "momentary speed dip at cruise. Zooming OUT when the "
                        + "rider speeds up is unaffected. 0 disables the delay.",
                "i", "slider", 8, 0.0, 30.0, 1.0, null));
        // Speed steps of the camera curve: [first step, second step, default top speed].
        final int[] camSpeeds = MapFollowManager.getAutoZoomBracketSpeedsKmh();
        // camSpeeds is read at indexes 0, 1 and 2, so getAutoZoomBracketSpeedsKmh must return at least three
        // entries. Descriptions are built from those live values, so their numbers follow
        // MapFollowManager without edits here.
        final String camCurveText = "steps at " + camSpeeds[0] + " and " + camSpeeds[1]
                + " km/h, then glides to the far end between " + camSpeeds[1] + " km/h"
                + " and the top speed";
        // Default, min, max and step are all read from MapFollowManager, boxed to Integer for the
        // default and to Double for the range, so the JSON carries whatever that class returns.
        out.add(new Setting("map_auto_zoom_top_speed_kmh", file, cat,
                "Auto zoom — top speed",
                "Speed in km/h at which the zoom and tilt curves reach their far end. Above it the view "
                        + "stops changing, so a rider who cruises well past the default "
                        + camSpeeds[2] + " km/h should raise it. Applies in km/h whatever units the app "
                        + "is displaying.",
                "i", "slider", Integer.valueOf(MapFollowManager.getAutoZoomTopSpeedDefaultKmh()),
                Double.valueOf(MapFollowManager.getAutoZoomTopSpeedMinKmh()),
                Double.valueOf(MapFollowManager.getAutoZoomTopSpeedMaxKmh()),
                Double.valueOf(MapFollowManager.getAutoZoomTopSpeedStepKmh()), null));
        // Zoom level to scale-bar distance legend for the description.
        final StringBuilder scaleLegend = new StringBuilder();
        // z takes the values 12, 14, 16, 18 and 20, giving five comma-separated entries such as
        // "12 ≈ <scale>"; this matches the 12 to 20 range of the zoom sliders below.
        for (int z = 12; z <= 20; z += 2) {
            if (scaleLegend.length() > 0) scaleLegend.append(", ");
            scaleLegend.append(z).append(" ≈ ")
                    .append(MapScale.formatScaleMetric(z));
        }
        // Label and description embed camSpeeds[0] and the legend. The range is 12 to 20 in 0.5
        // steps, 17 positions, and the default comes from MapFollowManager.
        out.add(new Setting("map_auto_zoom_rest_level", file, cat,
                "Auto zoom — zoom up to " + camSpeeds[0] + " km/h",
                "Zoom level the map holds below " + camSpeeds[0] + " km/h — the close end of the "
                        + "auto zoom curve. The app shows these as scale-bar distances ("
                        + scaleLegend + "). Higher is closer in. Must stay at or above the highway "
                        + "value; the view " + camCurveText + ".",
                "f", "slider", MapFollowManager.getAutoZoomRestDefault(), 12.0, 20.0, 0.5, null));
        // Same range and step as the rest level, with a fixed default of 16.0. The description
        // states the ordering rule between the two values, but the catalogue does not link the
        // settings.
        out.add(new Setting("map_auto_zoom_speed_level", file, cat,
                "Auto zoom — zoom at top speed",
                "Zoom level the map holds at and above the top speed — the wide end of the auto zoom "
                        + "curve. Same scale mapping as the stopped value; lower is further out. Must "
                        + "stay at or below the stopped value. The distances above are the map's own "
                        + "scale-bar readings, which step 1/2/5 — set the two ends at least one step "
                        + "apart or the scale bar will read the same at both.",
                "f", "slider", 16.0, 12.0, 20.0, 0.5, null));
        // Auto tilt defaults off; the two tilt sliders below set its ends.
        out.add(new Setting("map_auto_tilt", file, cat,
                "Auto tilt",
                "Automatically tilts the map to a 3D perspective view at "
                        + "higher speeds.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Degrees from 0 to 60 in steps of 1, with the default 60 at the maximum.
        out.add(new Setting("map_auto_tilt_rest_deg", file, cat,
                "Auto tilt — tilt up to " + camSpeeds[0] + " km/h",
                "Map lean below " + camSpeeds[0] + " km/h, in degrees. 0 is "
                        + "flat top-down, 60 is the maximum lean. The lean "
                        + camCurveText + ". Only applies in the 3D travel mode.",
                "f", "slider", 60.0, 0.0, 60.0, 1.0, null));
        // Same range as the rest tilt, default 38.
        out.add(new Setting("map_auto_tilt_speed_deg", file, cat,
                "Auto tilt — tilt at top speed",
                "Map lean at and above the top speed, in degrees. Unlike the "
                        + "zoom pair this may be set ABOVE the stopped value for "
                        + "a more pronounced 3D view on motorways. Only applies "
                        + "in the 3D travel mode.",
                "f", "slider", 38.0, 0.0, 60.0, 1.0, null));
        // Seconds from 0 to 60, default 10.
        out.add(new Setting("map_auto_zoom_pause_s", file, cat,
                "Auto zoom — pause after manual zoom",
                "Seconds auto zoom stands down after the rider zooms by hand, "
                        + "so their zoom stays put. Covers the remote controller, "
                        + "mapped buttons and the on-screen +/- buttons. Re-arms "
                        + "on every press. 0 disables the pause.",
                "i", "slider", 10, 0.0, 60.0, 1.0, null));
        // Read once and spliced into the start-distance description, so that text follows
        // MapFollowManager.
        final int previewGrowthKmh = MapFollowManager.getTurnPreviewGrowthSpeedKmh();
        out.add(new Setting("map_turn_preview", file, cat,
                "Turn preview",
                "While navigating with auto zoom on, the view flattens and zooms "
                        + "out as a turn approaches so the manoeuvre comes into view, "
                        + "then returns to the speed-based view. Off = the speed curve "
                        + "alone drives the camera, even while navigating.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Metres from 150 to 800 in 50 m steps, 14 positions, default 350.
        out.add(new Setting("map_turn_preview_start_m", file, cat,
                "Turn preview — start distance",
                "How far before a turn the preview begins, in meters. Above "
                        + previewGrowthKmh + " km/h the window keeps growing "
                        + "with speed in proportion to this base (at the 350 m "
                        + "default it reaches about 600 m at 100 km/h), so it "
                        + "always covers roughly the same riding time.",
                "i", "slider", 350, 150.0, 800.0, 50.0, null));
        // Zoom levels from 0 to 4 in 0.5 steps, 9 positions, default 2.0.
        out.add(new Setting("map_turn_preview_max_zoom_out", file, cat,
                "Turn preview — max zoom out",
                "The most the preview may zoom out below the speed-based level, "
                        + "in zoom levels. The view is flattened first; zoom only "
                        + "moves if the turn still doesn't fit on screen, and never "
                        + "goes below zoom level 14"
                        + ". 0 = tilt-only preview that never changes zoom.",
                "f", "slider", 2.0, 0.0, 4.0, 0.5, null));
        // Defaults off, so the on-map zoom buttons show unless the rider turns this on.
        out.add(new Setting("map_hide_zoom_buttons", file, cat,
                "Hide on-map zoom buttons",
                "Hides the floating +/- zoom buttons on the map. Useful on "
                        + "touchscreen-less setups or when the rider zooms with the "
                        + "remote controller only.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
    }

    // ================== GPX: Route line points ==================

    public static void addGpxRoutePoints(Context ctx, List<Setting> out) {
        // A single toggle in DMDPlayground under gpx.display; addGpxDisplay adds the rest of that
        // sub-category later in the build.
        out.add(new Setting("gpx_show_route_points", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "gpx_show_route_points"),
                getResourceString(ctx, "gpx_show_route_points_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
    }

    // ================== MAP: Appearance ==================

    public static void addMapAppearance(Context ctx, List<Setting> out) {
        // Theme, high contrast and language are all stored in DMDPlayground. Theme defaults to
        // "light" and language to "en", each the first option of its list.
        final String file = "DMDPlayground";
        final String cat = "map.appearance";

        out.add(new Setting("map_theme", file, cat,
                getResourceString(ctx, "map_theme"),
                getResourceString(ctx, "map_theme_desc"),
                "s", "dropdown", "light", null, null, null, Arrays.asList(
                new Option("light", getResourceString(ctx, "map_theme_light")),
                new Option("dark", getResourceString(ctx, "map_theme_dark")),
                new Option("auto", getResourceString(ctx, "map_theme_auto")),
                new Option("app", getResourceString(ctx, "map_theme_app"))
        )));
        out.add(new Setting("map_high_contrast", file, cat,
                getResourceString(ctx, "map_high_contrast"),
                getResourceString(ctx, "map_high_contrast_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("map_language", file, cat,
                getResourceString(ctx, "map_language"),
                getResourceString(ctx, "map_language_desc"),
                "s", "dropdown", "en", null, null, null, Arrays.asList(
                new Option("en", getResourceString(ctx, "map_lang_en")),
                new Option("de", getResourceString(ctx, "map_lang_de")),
                new Option("fr", getResourceString(ctx, "map_lang_fr")),
                new Option("es", getResourceString(ctx, "map_lang_es")),
                new Option("local", getResourceString(ctx, "map_lang_local"))
        )));
    }

    // ================== GPX > Appearance ==================

    public static void addGpxAppearance(Context ctx, List<Setting> out) {
        final String file = "DMDPlayground";
        final String cat = "gpx.appearance";
        // Float width from 1.0 to 20.0 in 0.5 steps, default 5.0.
        out.add(new Setting("gpx_line_thickness", file, cat,
                getResourceString(ctx, "gpx_appearance_line_thickness"),
                "Stroke width of all GPX track and route lines on the map.",
                "f", "slider", 5.0, 1.0, 20.0, 0.5, null));
        // Integer percent from 10 to 100 in steps of 5, 19 positions, default 100.
        out.add(new Setting("gpx_line_opacity", file, cat,
                getResourceString(ctx, "gpx_appearance_line_opacity"),
                "How transparent GPX lines are. 10 = faint, 100 = solid.",
                "i", "slider", 100, 10.0, 100.0, 5.0, null));
        out.add(new Setting("gpx_ridden_part", file, cat,
                getResourceString(ctx, "gpx_ridden_part"),
                getResourceString(ctx, "gpx_ridden_part_desc"),
                "i", "dropdown", 0, null, null, null, Arrays.asList(
                new Option("0", getResourceString(ctx, "gpx_ridden_part_show")),
                new Option("1", getResourceString(ctx, "gpx_ridden_part_dim")),
                new Option("2", getResourceString(ctx, "gpx_ridden_part_hide"))
        )));
        // Pixels from 12 to 80 in steps of 2, 35 positions, default 44.
        out.add(new Setting("gpx_waypoint_size", file, cat,
                getResourceString(ctx, "gpx_appearance_pin_size"),
                "Pixel size of waypoint pins on the map. Bigger = easier to tap on a touchscreen.",
                "i", "slider", 44, 12.0, 80.0, 2.0, null));
        out.add(new Setting("gpx_show_waypoint_labels", file, cat,
                getResourceString(ctx, "gpx_show_waypoint_labels"),
                getResourceString(ctx, "gpx_show_waypoint_labels_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Percent from 50 to 200 in steps of 5, 31 positions, default 100.
        out.add(new Setting("gpx_arrow_size_percent", file, cat,
                getResourceString(ctx, "gpx_appearance_arrow_size"),
                "Size of the direction chevrons drawn along GPX lines, as a percentage of the standard size.",
                "i", "slider", 100, 50.0, 200.0, 5.0, null));
        // Percent from 100 to 200 in steps of 5, 21 positions, with the default 100 at the bottom.
        out.add(new Setting("gpx_waypoint_label_size_percent", file, cat,
                getResourceString(ctx, "gpx_appearance_label_size"),
                "Waypoint name-label text size as a percentage of the standard size. 100 is the bold font's legibility floor — the size only grows from there.",
                "i", "slider", 100, 100.0, 200.0, 5.0, null));
        // Visible-map widths (metres) offered for the label hide threshold; stored as the index.
        final int[] waypointLabelSpansM = {
                1_000, 2_000, 3_000, 5_000, 8_000,
                10_000, 15_000, 20_000, 30_000, 50_000, 100_000
        };
        // Turns each span into an option whose value is its index and whose label is its whole
        // kilometres. For example, index 3 holds 5000 m and shows "5 km", which is the default
        // below. Integer division is exact because every span is a multiple of 1000.
        final List<Option> waypointLabelHideOpts = new ArrayList<>(waypointLabelSpansM.length);
        for (int i = 0; i < waypointLabelSpansM.length; i++) {
            waypointLabelHideOpts.add(new Option(String.valueOf(i), waypointLabelSpansM[i] / 1000 + " km"));
        }
        // Because the stored value is the index, reordering or inserting spans changes what
        // already-saved indexes mean.
        out.add(new Setting("gpx_waypoint_label_hide_idx", file, cat,
                getResourceString(ctx, "gpx_appearance_hide_labels_zoom"),
                "Waypoint labels collapse to plain pins once the visible map is wider than this. "
                        + "Metric ladder — the app shows miles for imperial riders.",
                "i", "dropdown", 3, null, null, null, waypointLabelHideOpts));
        // Colour overrides for track and route lines; empty means not set.
        out.add(new Setting("gpx_override_track_color", file, cat,
                getResourceString(ctx, "gpx_override_track_color"),
                getResourceString(ctx, "gpx_override_track_color_desc"),
                "s", "text", "", null, null, null, null));
        // Free text, empty by default, like the track override above.
        out.add(new Setting("gpx_override_route_color", file, cat,
                getResourceString(ctx, "gpx_override_route_color"),
                getResourceString(ctx, "gpx_override_route_color_desc"),
                "s", "text", "", null, null, null, null));
    }

    // ================== GPX > Display ==================

    public static void addGpxDisplay(Context ctx, List<Setting> out) {
        final String file = "DMDPlayground";
        out.add(new Setting("gpx_distance_pins_enabled", file, "gpx.display",
                getResourceString(ctx, "gpx_distance_pins"),
                getResourceString(ctx, "gpx_distance_pins_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Stored values are indexes, not distances, and the options are listed by distance rather
        // than by index: "5" shows 10 and "2" shows 100. The default 2 therefore selects the 100
        // entry.
        out.add(new Setting("gpx_distance_pins_interval_idx", file, "gpx.display",
                getResourceString(ctx, "gpx_distance_pins_interval"),
                "Spacing between distance pins, in the rider's distance unit (km for metric riders, miles for imperial).",
                "i", "dropdown", 2, null, null, null, Arrays.asList(
                new Option("5", "10"),
                new Option("6", "20"),
                new Option("0", "25"),
                new Option("1", "50"),
                new Option("2", "100"),
                new Option("3", "250"),
                new Option("4", "500")
        )));
        // Percent from 100 to 200 in steps of 5, default 100.
        out.add(new Setting("gpx_distance_pins_size_percent", file, "gpx.display",
                getResourceString(ctx, "gpx_distance_pins_size"),
                "Size of the distance pins' labels on the map, in percent (100 = standard).",
                "i", "slider", 100, 100.0, 200.0, 5.0, null));
        // Both progress ETA toggles default on, while the three-waypoint and compact variants
        // below default off.
        out.add(new Setting("gpx_show_track_route_eta", "DMDPlayground", "gpx.display",
                "Track / route progress",
                "Show running distance + ETA along the active track or route in the progress box.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("gpx_show_next_waypoint_eta", "DMDPlayground", "gpx.display",
                "Next-waypoint progress",
                "Show remaining distance + ETA to the next route waypoint.",
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("gpx_show_next_three_waypoints", "DMDPlayground", "gpx.display",
                "Next 3 waypoints",
                "Show up to three upcoming waypoints on the progress card instead of one (landscape, as the card has room). Priority Waypoints always show.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("gpx_compact_progress", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "gpx_compact_progress"),
                getResourceString(ctx, "gpx_compact_progress_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        // ---- stat-segment + line-coloring toggles ----
        out.add(new Setting("gpx_show_paved_unpaved", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "gpx_show_paved_unpaved"),
                getResourceString(ctx, "gpx_show_paved_unpaved_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("gpx_use_slope_coloring", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "gpx_use_slope_coloring"),
                getResourceString(ctx, "gpx_use_slope_coloring_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("gpx_use_speed_coloring", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "gpx_use_speed_coloring"),
                getResourceString(ctx, "gpx_use_speed_coloring_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));

        // ---- Map-overlay warnings ----
        out.add(new Setting("gpx_show_slope_warnings", "DMDPlayground", "gpx.display",
                "Slope warnings",
                "While the rider is following a file, pin the next few steep sections (15%+) ahead on the line.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("gpx_show_unpaved_warnings", "DMDPlayground", "gpx.display",
                "Unpaved warnings",
                "While the rider is following a file, pin where the next few unpaved sections start ahead on the line.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("gpx_show_overlap_arrows", "DMDPlayground", "gpx.display",
                "Overlap arrows",
                "Add direction arrows where a track loops back over itself so the rider can tell which leg they're on.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Speed-limit pins default on, unlike the other line-overlay warnings in this group.
        out.add(new Setting("gpx_show_speed_limit_pins", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "gpx_speed_limit_pins"),
                getResourceString(ctx, "gpx_speed_limit_pins_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));

        // ---- GPX track navigation ----
        out.add(new Setting("gpx_track_navigation_mode", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "gpx_track_navigation"),
                getResourceString(ctx, "gpx_track_navigation_desc"),
                "i", "dropdown", 0, null, null, null, Arrays.asList(
                new Option("0", getResourceString(ctx, "track_nav_mode_off")),
                new Option("1", getResourceString(ctx, "track_nav_mode_tbt")),
                new Option("2", getResourceString(ctx, "track_nav_mode_curve")),
                new Option("3", getResourceString(ctx, "track_nav_mode_hybrid"))
        )));
        // Curve alert flash and voice default off, while the route-line toggle below defaults on.
        out.add(new Setting("gpx_track_nav_curve_alert_flash", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "track_nav_curve_alerts_flash"),
                getResourceString(ctx, "track_nav_curve_alerts_flash_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("gpx_track_nav_curve_alert_voice", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "track_nav_curve_alerts_voice"),
                getResourceString(ctx, "track_nav_curve_alerts_voice_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("gpx_track_nav_route_line", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "track_nav_route_line"),
                getResourceString(ctx, "track_nav_route_line_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // The label concatenates three resources with ": " and " / ", so a missing one shows up as
        // an "@..." placeholder inside the combined text. Value 0 draws the whole line and 1 only
        // the detours.
        out.add(new Setting("gpx_track_nav_route_line_mode", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "track_nav_route_line") + ": "
                        + getResourceString(ctx, "track_nav_route_line_whole") + " / "
                        + getResourceString(ctx, "track_nav_route_line_detours"),
                "Draw the whole routed line, or only where it leaves the track line.",
                "i", "dropdown", 0, null, null, null, Arrays.asList(
                new Option("0", getResourceString(ctx, "track_nav_route_line_whole")),
                new Option("1", getResourceString(ctx, "track_nav_route_line_detours"))
        )));
        // Float width from 1.0 to 10.0 in 0.5 steps, 19 positions, default 3.5.
        out.add(new Setting("gpx_track_nav_route_line_width", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "track_nav_route_line_width"),
                "Width of the routed line, on the Line Thickness scale.",
                "f", "slider", 3.5, 1.0, 10.0, 0.5, null));
        // Free text with an empty default; the #RRGGBB form is stated only in the description.
        out.add(new Setting("gpx_track_nav_route_line_color", "DMDPlayground", "gpx.display",
                getResourceString(ctx, "track_nav_route_line_color"),
                "Colour of the routed line, as #RRGGBB.",
                "s", "text", "", null, null, null, null));
    }

    // ================== OVERLAYS ==================

    public static void addOverlaySettings(Context ctx, List<Setting> out) {
        // Overlay settings sit in map_overlays under gpx.overlays; the overlay ids are listed once
        // and passed to the multi_select.
        final String file = "map_overlays";
        final String cat = "gpx.overlays";

        // Fixed-size list of overlay ids with literal English labels; its order is the order the
        // picker shows.
        final List<Option> opts = Arrays.asList(
                new Option("progress", "Progress box"),
                new Option("trip_distance", "Trip distance"),
                new Option("trip_total_time", "Trip total time"),
                new Option("trip_travel_time", "Trip travel time"),
                new Option("trip_stop_time", "Trip stopped time"),
                new Option("speed", "Current speed"),
                new Option("avg_speed", "Average moving speed"),
                new Option("avg_speed_total", "Average speed over total time"),
                new Option("altitude", "Altitude"),
                new Option("air_pressure", "Air pressure (barometer)"),
                new Option("heading", "Heading"),
                new Option("heading_cardinal", "Heading (compass point)"),
                new Option("clock", "Clock"),
                new Option("road_name", "Current road name"),
                new Option("dest_distance", "Distance to destination"),
                new Option("dest_eta", "ETA at destination"),
                new Option("recorder", "GPX recorder"),
                new Option("rec_distance", "GPX recording distance"),
                new Option("rec_time", "GPX recording time"),
                new Option("media_player", "Media player"),
                new Option("bmw_rpm", "BMW — RPM"),
                new Option("bmw_gear", "BMW — gear"),
                new Option("bmw_coolant", "BMW — coolant temp"),
                new Option("bmw_ambient", "BMW — ambient temp"),
                new Option("bmw_throttle", "BMW — throttle %"),
                new Option("bmw_tpms", "BMW — TPMS"),
                new Option("dmd_tpms", "DMD TPMS"),
                new Option("fuel_simulator", "Fuel simulator"),
                new Option("obd_sensors", "OBD2 sensors")
        );

        // Multi-select picker — list of all overlay ids the rider can enable.
        out.add(new Setting("enabled_overlays", file, cat,
                "Enabled overlays",
                "Pick which on-map overlays render. Each rider profile keeps its "
                + "own set — Mike's setup can show fuel + media, John's can show "
                + "RPM + coolant only.",
                "S", "multi_select", null, null, null, null, opts));

        // Master toggle defaulting off; per its description it overrides the picker selection.
        out.add(new Setting("hide_all_overlays", file, cat,
                "Hide all overlays",
                "Master toggle that hides every overlay regardless of the picker above. "
                + "Useful for screenshots or focused riding.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
    }

    // ================== MAP: Map elements ==================

    public static void addMapElements(Context ctx, List<Setting> out) {
        // Everything goes to DMDPlayground. The scale bar and the follow, sensor and circle
        // toggles use map.elements, while contour, POI, label and landcover visibility use
        // map.setup.
        final String file = "DMDPlayground";
        final String cat = "map.elements";
        out.add(new Setting("map_scale_bar_visible", file, cat,
                getResourceString(ctx, "map_other_elements_show_scale"),
                getResourceString(ctx, "map_other_elements_show_scale_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        final String mapSetup = "map.setup";
        // The four visibility toggles under map.setup all default on.
        out.add(new Setting("map_contour_lines_visible", file, mapSetup,
                getResourceString(ctx, "map_other_elements_altitude_lines"),
                getResourceString(ctx, "map_other_elements_altitude_lines_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("map_pois_visible", file, mapSetup,
                getResourceString(ctx, "map_elements_pois"),
                getResourceString(ctx, "map_elements_pois_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("map_labels_visible", file, mapSetup,
                getResourceString(ctx, "map_elements_labels"),
                getResourceString(ctx, "map_elements_labels_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("map_landcover_visible", file, mapSetup,
                getResourceString(ctx, "map_elements_landcover"),
                getResourceString(ctx, "map_elements_landcover_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // The category is written as a literal rather than through cat, which holds the same
        // "map.elements" value.
        out.add(new Setting("map_skip_follow_pause_north", file, "map.elements",
                getResourceString(ctx, "map_other_elements_skip_follow_north"),
                getResourceString(ctx, "map_other_elements_skip_follow_north_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        out.add(new Setting("map_auto_resume_follow", file, "map.elements",
                getResourceString(ctx, "map_other_elements_auto_resume_follow"),
                getResourceString(ctx, "map_other_elements_auto_resume_follow_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // The disable toggles for north-up and 3D travel default off, so both modes stay available
        // unless the rider turns them off.
        out.add(new Setting("map_disable_north_up_mode", file, "map.elements",
                getResourceString(ctx, "map_other_elements_disable_north_up"),
                getResourceString(ctx, "map_other_elements_disable_north_up_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("map_disable_3d_travel", file, "map.elements",
                getResourceString(ctx, "map_other_elements_disable_3d"),
                getResourceString(ctx, "map_other_elements_disable_3d_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("map_use_magnetic_sensor", file, "map.elements",
                getResourceString(ctx, "map_other_elements_use_magnetic_sensor"),
                getResourceString(ctx, "map_other_elements_use_magnetic_sensor_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        out.add(new Setting("map_snap_to_road_hybrid", file, "map.elements",
                getResourceString(ctx, "map_other_elements_snap_to_road_hybrid"),
                getResourceString(ctx, "map_other_elements_snap_to_road_hybrid_desc"),
                "b", "toggle", Boolean.FALSE, null, null, null, null));
        // Same label resource as the Quick Actions picker entry.
        out.add(new Setting("map_distance_circles", file, "map.elements",
                getResourceString(ctx, "quick_actions_distance_circles"),
                "Concentric distance rings around your position so ranges "
                + "can be judged at a glance.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
    }

    // ================== MAP: Auto POI ==================

    public static void addAutoPoi(Context ctx, List<Setting> out) {
        // Most auto-POI settings use the auto_poi file with generic keys such as "enabled" and
        // "slot_0"; the marker-hide index at the end goes to DMDPlayground instead.
        final String file = "auto_poi";
        final String cat = "map.auto_poi";

        out.add(new Setting("enabled", file, cat,
                getResourceString(ctx, "auto_poi_enable"),
                getResourceString(ctx, "auto_poi_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Slot keys count from slot_0 while labels count from 1. Defaults are POI category names
        // as plain text, and the fourth slot defaults to empty.
        out.add(new Setting("slot_0", file, cat,
                "Slot 1 category",
                "Which POI category occupies the first auto-POI slot (e.g. Fuel). "
                + "Edit from the app to pick from the visual list.",
                "s", "text", "Fuel", null, null, null, null));
        out.add(new Setting("slot_1", file, cat,
                "Slot 2 category",
                "Which POI category occupies the second auto-POI slot.",
                "s", "text", "Viewpoints", null, null, null, null));
        out.add(new Setting("slot_2", file, cat,
                "Slot 3 category",
                "Which POI category occupies the third auto-POI slot.",
                "s", "text", "Nature", null, null, null, null));
        out.add(new Setting("slot_3", file, cat,
                "Slot 4 category",
                "Which POI category occupies the fourth auto-POI slot.",
                "s", "text", "", null, null, null, null));
        // Search radius, stored in metres.
        out.add(new Setting("search_radius_m", file, cat,
                getResourceString(ctx, "auto_poi_radius"),
                "How far from the active Nav/GPX line — or from the rider "
                        + "when not following one — to look for POIs, in metres. "
                        + "The app offers 500 m / 1 / 2 / 5 / 10 km pills and "
                        + "converts to mi for imperial riders at display time.",
                "i", "slider", 500, 500.0, 10000.0, 500.0, null));
        // Defaults on; it sits between the radius and the marker-hide index in the same
        // sub-category.
        out.add(new Setting("extend_if_none", file, cat,
                getResourceString(ctx, "auto_poi_extend_if_none"),
                getResourceString(ctx, "auto_poi_extend_if_none_desc"),
                "b", "toggle", Boolean.TRUE, null, null, null, null));
        // Marker-hide distance, stored as an index into the option list.
        out.add(new Setting("auto_poi_marker_hide_idx", "DMDPlayground", cat,
                getResourceString(ctx, "auto_poi_hide_beyond"),
                getResourceString(ctx, "auto_poi_hide_beyond_desc"),
                "i", "dropdown", 3, null, null, null, Arrays.asList(
                new Option("0", "2 km"),
                new Option("1", "5 km"),
                new Option("2", "10 km"),
                new Option("3", getResourceString(ctx, "auto_poi_hide_beyond_always"))
        )));
    }

    // ================== Devices: per-device prefs ==================

    public static void addPowerBoxSettings(Context ctx, List<Setting> out) {
        // Settings in PowerBoxPrefs under devices.powerbox: two C2 action dropdowns sharing one
        // option list, the switch those actions drive, then per-profile switch states.
        final String file = "PowerBoxPrefs";
        final String cat = "devices.powerbox";

        // What the board's C2 input does when it switches on / off.
        List<Option> fnOpts = Arrays.asList(
                new Option("0", getResourceString(ctx, "devices_powerbox_c2_do_nothing")),
                new Option("1", getResourceString(ctx, "devices_powerbox_c2_load_p1")),
                new Option("2", getResourceString(ctx, "devices_powerbox_c2_load_p2")),
                new Option("3", getResourceString(ctx, "devices_powerbox_c2_switch_on")),
                new Option("4", getResourceString(ctx, "devices_powerbox_c2_switch_off")));
        // The on and off actions share fnOpts and both default to "0", the do-nothing entry;
        // values are digit strings, matching type "s".
        out.add(new Setting("powerbox_c2_function", file, cat,
                getResourceString(ctx, "devices_powerbox_c2_on_action"),
                "What the Power Box does when its C2 contact input switches on.",
                "s", "dropdown", "0", null, null, null, fnOpts));
        out.add(new Setting("powerbox_c2_off_function", file, cat,
                getResourceString(ctx, "devices_powerbox_c2_off_action"),
                "What the Power Box does when its C2 contact input switches off.",
                "s", "dropdown", "0", null, null, null, fnOpts));
        // Options "1" to "6", labelled Switch 1 to Switch 6, with default "1".
        List<Option> swOpts = new ArrayList<>();
        for (int sw = 1; sw <= 6; sw++) swOpts.add(new Option(String.valueOf(sw), "Switch " + sw));
        out.add(new Setting("powerbox_c2_function_switch", file, cat,
                getResourceString(ctx, "devices_powerbox_c2_switch"),
                "The switch the \"Turn a switch on / off\" C2 actions drive — one for both.",
                "s", "dropdown", "1", null, null, null, swOpts));

        // Per-profile state: six switch states + idle detection.
        for (int p = 1; p <= 2; p++) {
            // p is 1 or 2, so the ternary picks one of two profile label resources; a third
            // profile would need both the loop bound and this choice changed.
            String profLabel = getResourceString(ctx,
                    p == 1 ? "devices_powerbox_profile_1" : "devices_powerbox_profile_2");
            // Six switch toggles per profile, with keys profile<p>_sw<n> such as profile2_sw4, all
            // defaulting off. With the idle toggle that makes seven settings per profile, fourteen
            // in all.
            for (int sw = 1; sw <= 6; sw++) {
                out.add(new Setting("profile" + p + "_sw" + sw, file, cat,
                        profLabel + ": Switch " + sw,
                        "Switch " + sw + " is on when " + profLabel + " is loaded.",
                        "b", "toggle", Boolean.FALSE, null, null, null, null));
            }
            // Idle detection defaults on for both profiles.
            out.add(new Setting("profile" + p + "_idle_state", file, cat,
                    profLabel + ": " + getResourceString(ctx, "devices_powerbox_idle_detection"),
                    "Idle detection when " + profLabel + " is loaded.",
                    "b", "toggle", Boolean.TRUE, null, null, null, null));
        }
    }

    /**
     * Adds the one hide-tyre-pressure toggle for its device sub-category, defaulting off, with a
     * literal description.
     */
    public static void addBmwTpmsSetting(Context ctx, List<Setting> out) {
        final String file = "bmw_sync_box";
        final String cat = "devices.bmw";
        out.add(new Setting("hide_tpms", file, cat,
                getResourceString(ctx, "devices_bmw_hide_tpms"),
                "Some models carry no tyre-pressure sensors: hide the TPMS cell "
                        + "from the BMW Sync row and detail view, the full-screen dash, "
                        + "the map overlay list and the speedo menu.",
                "b", "toggle", Boolean.FALSE, null, null, null, null));
    }

    // ================== Quick string helpers ==================

    public static String flashScreenText(Context ctx) {
        // Thin wrapper so the fuel section's flash label is named in one place; it behaves exactly
        // like getResourceString, including the placeholder.
        return getResourceString(ctx, "warnings_flash_screen");
    }

    public static String fuelFlashText(Context ctx) {
        // Same wrapper pattern for the fuel flash description resource.
        return getResourceString(ctx, "warnings_fuel_flash_screen_desc");
    }

    // ================== JSON output ==================

    public static JSONObject buildJson(Context ctx) throws JSONException {
        // Header values are fixed literals written as is. None is derived from the catalogue, so
        // changing the catalogue does not change them by itself.
        JSONObject root = new JSONObject();
        root.put("schema_version", 1);
        root.put("version_code", 400152);
        root.put("version_name", "4.053");
        root.put("catalog_generation", 22);

        // Categories are serialised from a fresh buildCategories call, in list order, each with
        // its sub-categories as id/label pairs.
        JSONArray cats = new JSONArray();
        for (Category c : buildCategories()) {
            JSONObject obj = new JSONObject();
            obj.put("id", c.id);
            obj.put("label", c.label);
            obj.put("icon", c.icon);
            JSONArray subs = new JSONArray();
            for (SubCategory s : c.subCategories) {
                JSONObject sub = new JSONObject();
                sub.put("id", s.id);
                sub.put("label", s.label);
                subs.put(sub);
            }
            // Always present, even when empty, as for identity and quick_actions.
            obj.put("sub_categories", subs);
            cats.put(obj);
        }
        root.put("categories", cats);

        // Settings come from a fresh buildSettings pass, so resource text is English and the order
        // follows the add* sequence.
        JSONArray settings = new JSONArray();
        for (Setting s : buildSettings(ctx)) {
            JSONObject obj = new JSONObject();
            obj.put("key", s.key);
            obj.put("prefs_file", s.prefsFile);
            obj.put("category", s.category);
            obj.put("label", s.label);
            obj.put("description", s.description);
            obj.put("type", s.type);
            obj.put("widget", s.widget);
            // A null default, as for enabled_overlays, becomes JSON null; other defaults are
            // handed to put as they are, so their boxed type decides how they are written.
            Object def = s.defaultValue;
            if (def == null) {
                def = JSONObject.NULL;
            }
            obj.put("default", def);
            // Each missing range field is written as an explicit null, so every setting object
            // carries min, max and step keys.
            obj.put("min", s.min == null ? JSONObject.NULL : s.min);
            obj.put("max", s.max == null ? JSONObject.NULL : s.max);
            obj.put("step", s.step == null ? JSONObject.NULL : s.step);
            // An empty option list is written as null, just like a missing one, so consumers only
            // need to check for null.
            if (s.options != null && !s.options.isEmpty()) {
                JSONArray opts = new JSONArray();
                // Options keep their list order, and their values stay strings.
                for (Option o : s.options) {
                    JSONObject opt = new JSONObject();
                    opt.put("value", o.value);
                    opt.put("label", o.label);
                    opts.put(opt);
                }
                obj.put("options", opts);
            } else {
                obj.put("options", JSONObject.NULL);
            }
            settings.put(obj);
        }
        root.put("settings", settings);

        // Any JSONException raised by put propagates to the caller; nothing in this method catches
        // it.
        return root;
    }
}
