/*
 * Resolves free-form POI type text to an icon resource id through getIconId. The raw text is first
 * checked against a shared cache. On a miss, normalize lower-cases it and collapses separators,
 * and matchFallback tries an exact hit in keywordIndex before scanning fallbackKeywords by
 * substring. keywordIndex is built once in the static initializer from the parallel keywordGroups
 * and categoryIds arrays, and fallbackKeywords pairs with fallbackIds by index the same way. The
 * cache is the only state that changes after class loading, and every caller shares it.
 */
package com.renvaren.dmdplayground.map.gpx;

import com.renvaren.dmdplayground.ResourceIds;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a free-form POI type string to an icon id. The normalized string is
 * first looked up exactly in the keyword groups, then matched by substring
 * against the fallback keyword groups, falling back to a default id.
 * Results are cached per raw string; the cache is cleared once it holds
 * 512 entries.
 */
public abstract class PoiTypeMapper {

    // Icon id for each entry of keywordGroups, by index.
    public static final int[] categoryIds = {
            ResourceIds.poiAirport,
            ResourceIds.poiAmusementPark,
            ResourceIds.poiAnchor,
            ResourceIds.poiOffRoad,
            ResourceIds.poiAtm,
            ResourceIds.poiTollBarrier,
            ResourceIds.poiHighlightedPosition,
            ResourceIds.poiBlueFlag,
            ResourceIds.poiBridge,
            ResourceIds.poiCamp,
            ResourceIds.poiCave,
            ResourceIds.poiCemetery,
            ResourceIds.poiFlag,
            ResourceIds.poiChurch,
            ResourceIds.poiDanger,
            ResourceIds.poiCoffee,
            ResourceIds.poiCrossing,
            ResourceIds.poiDam,
            ResourceIds.poiEasy,
            ResourceIds.poiExtreme,
            ResourceIds.poiHard,
            ResourceIds.poiMedium,
            ResourceIds.poiVeryEasy,
            ResourceIds.poiVeryHard,
            ResourceIds.poiTurnLeft,
            ResourceIds.poiTurnRight,
            ResourceIds.poiStraight,
            ResourceIds.poiUTurn,
            ResourceIds.poiFerry,
            ResourceIds.poiFishing,
            ResourceIds.poiFuel,
            ResourceIds.poiGreenFlag,
            ResourceIds.poiDirt,
            ResourceIds.poiGrass,
            ResourceIds.poiGravel,
            ResourceIds.poiIce,
            ResourceIds.poiMud,
            ResourceIds.poiPaved,
            ResourceIds.poiRock,
            ResourceIds.poiSand,
            ResourceIds.poiSnow,
            ResourceIds.poiMedical,
            ResourceIds.poiInfo,
            ResourceIds.poiInvisible,
            ResourceIds.poiLake,
            ResourceIds.poiLodging,
            ResourceIds.poiMilitary,
            ResourceIds.poiMuseum,
            ResourceIds.poiPark,
            ResourceIds.poiParking,
            ResourceIds.poiPharmacy,
            ResourceIds.poiPhone,
            ResourceIds.poiPicnic,
            ResourceIds.poiPolice,
            ResourceIds.poiRedFlag,
            ResourceIds.poiRepair,
            ResourceIds.poiHome,
            ResourceIds.poiRestaurant,
            ResourceIds.poiRestricted,
            ResourceIds.poiRestrooms,
            ResourceIds.poiRvPark,
            ResourceIds.poiScenic,
            ResourceIds.poiShopping,
            ResourceIds.poiSlow,
            ResourceIds.poiSummit,
            ResourceIds.poiMountainPass,
            ResourceIds.poiSwim,
            ResourceIds.poiFord,
            ResourceIds.poiWater,
            ResourceIds.poiWaypoint,
            ResourceIds.poiFence,
            ResourceIds.poiWork,
            ResourceIds.poiRuins,
            ResourceIds.poiTree,
            ResourceIds.poiRiver,
    };

    /**
     * Exact-match keys, paired by index with categoryIds. The static initializer reads
     * categoryIds[i] for each group, so the two arrays must keep the same order, and categoryIds
     * must be at least as long. Keys are written in the form normalize produces, lower case with
     * single spaces, so input "U-Turn" becomes "u turn" and hits its group. A key holding a comma,
     * hyphen, underscore or double space could never be reached.
     */
    public static final String[][] keywordGroups = {
            {"airport"},
            {"amusement", "amusement park", "amusement park/theme park", "attraction", "play"},
            {"anchor", "boat ramp", "dock", "marina"},
            {"4x4", "atv", "off road", "wheel", "off road area"},
            {"atm", "bank", "money", "bank / atm"},
            {"barrier", "gate", "toll", "toll booth", "toll / barrier"},
            {"highlightedposition"},
            {"blue circle", "blue flag", "blue pin", "circle blue", "flag blue", "navaid blue", "pin blue", "start of a good trail"},
            {"bridge"},
            {"camp", "campground", "camping", "tent", "wild camping spot"},
            {"cave", "mine"},
            {"cemetary", "cemetery", "grave"},
            {"end", "finish", "flag", "flag end", "flag start", "flag start end", "start", "start or end"},
            {"church", "mosque", "pray", "spiritual", "temple"},
            {"alert", "caution", "circle red", "danger", "danger (will not be public)", "danger area", "hazard", "red circle", "skull and crossbones", "warning"},
            {"bar", "coffee", "starbucks", "coffee / bar"},
            {"crossing", "crossroad", "junction", "tunnel"},
            {"dam"},
            {"easy"},
            {"extreme"},
            {"difficult", "hard"},
            {"medium", "moderate"},
            {"very easy"},
            {"very hard"},
            {"left", "turn left"},
            {"right", "turn right"},
            {"straight", "straight ahead", "go straight"},
            {"u turn", "uturn", "turn around"},
            {"ferry"},
            {"fish", "fish hatchery", "fishing", "fishing area", "fishing hot spot facility", "fishing spot"},
            {"fuel", "fuel station", "gas", "gas station", "petrol"},
            {"circle green", "flag green", "green circle", "green flag", "green pin", "navaid green", "pin green"},
            {"dirt"},
            {"grass"},
            {"gravel"},
            {"ice"},
            {"mud", "muddy"},
            {"paved"},
            {"rock", "rocky"},
            {"sand"},
            {"snow"},
            {"clinic", "doctor", "first aid", "hospital", "medical", "medical facility", "hospital / medical"},
            {"city", "contact", "contact smiley", "details", "info", "information", "notice"},
            {"invisible"},
            {"lake"},
            {"accommodation", "bed & breakfast", "bed and breakfast", "hostel", "hotel", "lodge", "lodging"},
            {"military", "tank", "troop", "war"},
            {"building", "city (large)", "city (medium)", "city (small)", "city hall", "civil", "famous building / museum or monument", "famous building or monument", "historic ruins", "monument", "museum", "museum/historical", "tourist", "museum / tourist attraction"},
            {"forest", "garden", "natural", "natural park or reserve", "park", "trees"},
            {"motorcycle & car parking", "parking", "parking area", "parking lot"},
            {"medication", "pharmacy"},
            {"phone", "phone or phone signal", "telephone"},
            {"picnic", "picnic area"},
            {"police", "police station"},
            {"flag red", "navaid red", "pin red", "red flag", "red pin"},
            {"car", "car rental", "car repair", "motorcycle repair", "repair", "service", "tools", "wrecker", "repair shop"},
            {"city (capitol)", "home", "house", "residence", "residence/city/town", "residential", "home (will not be public)"},
            {"fast food", "food", "pizza", "restaurant"},
            {"circle with x", "restricted", "restricted area", "x"},
            {"restrooms", "toilet", "wc", "restrooms / wc"},
            {"rv camping", "rv park", "rv parking", "rvcamping"},
            {"binoculars", "camera", "photo", "photography", "picture", "scenic", "scenic area", "scenic overlook", "view point", "viewpoint"},
            {"convenience store", "department store", "market", "marketplace", "shopping", "shopping center", "shopping mall", "store", "shopping / store"},
            {"slow", "slow down"},
            {"mountain", "peak", "summit"},
            {"col", "mountain pass", "pass"},
            {"beach", "river or lake", "swim", "swim (lake / river / beach)", "swimming", "swimming area"},
            {"ford", "water crossing"},
            {"drinking", "drinking water", "water", "water source"},
            {"block blue", "block green", "block red", "default", "diamond blue", "diamond green", "diamond red", "dot", "dot white", "geocache", "geocache found", "other", "other (will not be public)", "waypoint"},
            {"fence", "fence (will not be public)"},
            {"work", "work (will not be public)", "office"},
            {"ruins", "historic", "historic / ruins"},
            {"tree", "natural highlight"},
            {"river", "river or lake side"},
    };

    // Icon id for each entry of fallbackKeywords, by index.
    public static final int[] fallbackIds = {
            ResourceIds.poiRestaurant,
            ResourceIds.poiFuel,
            ResourceIds.poiLodging,
            ResourceIds.poiCamp,
            ResourceIds.poiMedical,
            ResourceIds.poiChurch,
            ResourceIds.poiParking,
            ResourceIds.poiPark,
            ResourceIds.poiMuseum,
            ResourceIds.poiPolice,
            ResourceIds.poiAirport,
            ResourceIds.poiShopping,
            ResourceIds.poiFishing,
            ResourceIds.poiRiver,
            ResourceIds.poiSwim,
            ResourceIds.poiLake,
            ResourceIds.poiBridge,
            ResourceIds.poiFlag,
            ResourceIds.poiSummit,
            ResourceIds.poiScenic,
            ResourceIds.poiDanger,
            ResourceIds.poiAnchor,
            ResourceIds.poiWater,
            ResourceIds.poiRepair,
            ResourceIds.poiInfo,
            ResourceIds.poiTollBarrier,
            ResourceIds.poiCemetery
    };

    /**
     * Substring keys, paired by index with fallbackIds and scanned in array order, so the first
     * group with a match wins. Order therefore decides overlaps: "parking" sits before "park", so
     * "parking garage" gets the parking icon, and "river fishing" gets the fishing icon because
     * "fish" precedes "river".
     */
    public static final String[][] fallbackKeywords = {
            {"restaurant", "food", "dining"},
            {"gas", "fuel", "petrol"},
            {"hotel", "lodge", "hostel", "motel"},
            {"camp", "tent"},
            {"hospital", "medical", "doctor"},
            {"church", "temple", "mosque"},
            {"parking"},
            {"park"},
            {"museum", "monument"},
            {"police"},
            {"airport", "airfield"},
            {"shop", "store", "market"},
            {"fish"},
            {"river"},
            {"swim", "beach"},
            {"lake"},
            {"bridge"},
            {"flag"},
            {"summit", "peak", "mountain"},
            {"scenic", "viewpoint", "overlook"},
            {"danger", "hazard", "warning", "skull"},
            {"anchor", "marina", "dock"},
            {"water", "drinking"},
            {"repair", "wreck", "mechanic"},
            {"info"},
            {"toll", "barrier", "gate"},
            {"cemetery", "grave"},
    };

    /**
     * Returned for null or empty input, and for text that no exact key and no substring key
     * matches.
     */
    public static final int defaultId = ResourceIds.poiWaypoint;
    /**
     * Maps a normalized keyword to its icon id for the exact-match step; it is filled only by the
     * static initializer and only read after that.
     */
    public static final Map<String, Integer> keywordIndex;

    // Raw type string -> icon id, cleared once it reaches CACHE_MAX entries.
    private static final int CACHE_MAX = 512;
    /**
     * Keyed by the raw, unnormalized text, so "Gas Station" and "gas station" take separate
     * entries even though they resolve to the same id. ConcurrentHashMap lets callers on several
     * threads read and fill it without external locking.
     */
    public static final Map<String, Integer> cache = new ConcurrentHashMap<>();

    static {
        // Sized at 512 up front so that loading every key needs fewer resizes.
        keywordIndex = new HashMap<>(512);
        for (int i = 0; i < keywordGroups.length; i++) {
            // put overwrites, so if the same key appeared in two groups, the later group's id
            // would be the one kept.
            for (String key : keywordGroups[i]) {
                keywordIndex.put(key, categoryIds[i]);
            }
        }
    }

    /**
     * Checks run in order: empty or null input, then the cache, then normalization and matching.
     * Only the last path writes to the cache, so a repeated lookup of the same raw text costs one
     * map read.
     */
    public static int getIconId(String poiType) {
        // Null is handled before the cache is touched, because ConcurrentHashMap throws on a null
        // key.
        if (poiType == null || poiType.isEmpty()) return defaultId;

        Integer cached = cache.get(poiType);
        if (cached != null) return cached;

        String key = normalize(poiType);
        // matchFallback covers both steps: the exact lookup in keywordIndex, then the substring
        // scan.
        int result = matchFallback(key);

        // When the cache holds CACHE_MAX entries it is emptied completely rather than losing a
        // single entry. The current result then becomes the first entry of the fresh cache.
        if (cache.size() >= CACHE_MAX) cache.clear();
        cache.put(poiType, result);
        return result;
    }

    /**
     * Example: "  Fuel_Station, 24-7 " is lower-cased, its leading spaces are dropped, each run of
     * '_', ',', ' ' or '-' becomes one space, and the trailing space is dropped, giving "fuel
     * station 24 7". That text misses keywordIndex and then matches "fuel" in fallbackKeywords.
     */
    public static String normalize(String raw) {
        // Locale.ROOT keeps lower-casing independent of the device locale; under a Turkish locale
        // "INFO" would become a dotless-i form that no key matches.
        String s = raw.toLowerCase(Locale.ROOT);

        StringBuilder sb = new StringBuilder(s.length());
        // The space is held back until the next kept character, so a run of separators yields one
        // space and separators at the end yield none.
        boolean pendingSpace = false;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // isWhitespace covers tabs and line breaks. isSpaceChar adds Unicode spaces that
            // isWhitespace excludes, such as the no-break space.
            if (c == ',' || c == '-' || c == '_' || Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                // Set only once something has been kept, so leading separators are dropped.
                if (sb.length() > 0) pendingSpace = true;
            } else {
                if (pendingSpace) {sb.append(' '); pendingSpace = false;}
                sb.append(c);
            }
        }

        // Text made only of separators, such as "--", becomes an empty string, which matches no
        // key and so ends at defaultId.
        return sb.toString();
    }

    /**
     * s is expected in normalized form, since both keywordIndex and fallbackKeywords hold
     * lower-case, single-spaced keys; getIconId normalizes before calling.
     */
    public static int matchFallback(String s) {
        // Exact keys take precedence: text equal to a keywordGroups entry returns that group's id
        // straight from keywordIndex and never reaches the substring scan.
        Integer indexed = keywordIndex.get(s);
        if (indexed != null) return indexed;

        for (int i = 0; i < fallbackKeywords.length; i++) {
            for (String key : fallbackKeywords[i]) {
                // contains matches inside words too. For example, "parkway" holds no earlier key
                // but contains "park", so it gets poiPark.
                if (s.contains(key)) {
                    return fallbackIds[i];
                }
            }
        }
        // Reached only when no substring key occurs anywhere in s.
        return defaultId;
    }
}
