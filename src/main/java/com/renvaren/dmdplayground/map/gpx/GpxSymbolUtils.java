package com.renvaren.dmdplayground.map.gpx;

import com.renvaren.dmdplayground.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single source of truth: resolves a GPX waypoint {@code <sym>} name to a bundled
 * {@code R.drawable.gpx_pin_*} marker drawable.
 *
 * <p>Resolution normalizes the raw sym (lowercase, trim; collapse spaces/hyphens/underscores/commas),
 * then (1) tries an exact hit against an aliases-union HashMap, (2) falls back to an ordered substring
 * scan over coarse needles, and (3) defaults to {@code gpx_pin_other}. Results are memoized.
 *
 * Pure Java, no Android dependencies — the drawable ids are plain ints.
 */
public class GpxSymbolUtils {

    /** Bounded so a waypoint-heavy foreign file with thousands of distinct syms can't grow memory unbounded. */
    private static final int CACHE_LIMIT = 512;

    /**
     * Curated exact table: canonical drawable id -> aliases (a list, one drawable may have several names).
     */
    private static final int[] EXACT_ICONS = {
            R.drawable.gpx_pin_airport,
            R.drawable.gpx_pin_amusement_park,
            R.drawable.gpx_pin_anchor,
            R.drawable.gpx_pin_atv,
            R.drawable.gpx_pin_bank,
            R.drawable.gpx_pin_barrier,
            R.drawable.gpx_pin_blue,
            R.drawable.gpx_pin_blueflag,
            R.drawable.gpx_pin_bridge,
            R.drawable.gpx_pin_camping,
            R.drawable.gpx_pin_cave,
            R.drawable.gpx_pin_cemetary,
            R.drawable.gpx_pin_checkered,
            R.drawable.gpx_pin_church,
            R.drawable.gpx_pin_circle_red,
            R.drawable.gpx_pin_coffee,
            R.drawable.gpx_pin_crossing,
            R.drawable.gpx_pin_dam,
            R.drawable.gpx_pin_difficulty_easy,
            R.drawable.gpx_pin_difficulty_extreme,
            R.drawable.gpx_pin_difficulty_hard,
            R.drawable.gpx_pin_difficulty_medium,
            R.drawable.gpx_pin_difficulty_very_easy,
            R.drawable.gpx_pin_difficulty_very_hard,
            R.drawable.gpx_pin_ferry,
            R.drawable.gpx_pin_fishing,
            R.drawable.gpx_pin_gas_station,
            R.drawable.gpx_pin_greenflag,
            R.drawable.gpx_pin_ground_dirt,
            R.drawable.gpx_pin_ground_grass,
            R.drawable.gpx_pin_ground_gravel,
            R.drawable.gpx_pin_ground_ice,
            R.drawable.gpx_pin_ground_mud,
            R.drawable.gpx_pin_ground_paved,
            R.drawable.gpx_pin_ground_rock,
            R.drawable.gpx_pin_ground_sand,
            R.drawable.gpx_pin_ground_snow,
            R.drawable.gpx_pin_hospital,
            R.drawable.gpx_pin_information,
            R.drawable.gpx_pin_invisible,
            R.drawable.gpx_pin_lake,
            R.drawable.gpx_pin_lodging,
            R.drawable.gpx_pin_military,
            R.drawable.gpx_pin_museum,
            R.drawable.gpx_pin_park,
            R.drawable.gpx_pin_parking,
            R.drawable.gpx_pin_pharmacy,
            R.drawable.gpx_pin_phone,
            R.drawable.gpx_pin_picnic_area,
            R.drawable.gpx_pin_police,
            R.drawable.gpx_pin_redflag,
            R.drawable.gpx_pin_repair,
            R.drawable.gpx_pin_residential,
            R.drawable.gpx_pin_restaurant,
            R.drawable.gpx_pin_restricted,
            R.drawable.gpx_pin_restrooms,
            R.drawable.gpx_pin_rv_camping,
            R.drawable.gpx_pin_scenic,
            R.drawable.gpx_pin_shopping,
            R.drawable.gpx_pin_slow_down,
            R.drawable.gpx_pin_summit,
            R.drawable.gpx_pin_swim,
            R.drawable.gpx_pin_water_crossing,
            R.drawable.gpx_pin_waterdrink,
            R.drawable.gpx_pin_other
    };

    /** Aliases for each {@link #EXACT_ICONS} entry, index-aligned. Lowercase, normalized forms. */
    private static final String[][] EXACT_KEYS = {
            /* airport */            {"airport"},
            /* amusement_park */     {"amusement", "amusement park", "amusement park/theme park", "attraction", "play"},
            /* anchor */             {"anchor", "boat ramp", "dock", "marina"},
            /* atv */                {"4x4", "atv", "off road", "wheel"},
            /* bank */               {"atm", "bank", "money"},
            /* barrier */            {"barrier", "gate", "toll", "toll booth"},
            /* blue dot */           {"highlightedposition"},
            /* blue flag */          {"blue circle", "blue flag", "blue pin", "circle blue", "flag blue",
                                       "navaid blue", "pin blue", "start of a good trail"},
            /* bridge */             {"bridge"},
            /* camping */            {"camp", "campground", "camping", "tent", "wild camping spot"},
            /* cave */               {"cave", "mine"},
            /* cemetary */           {"cemetary", "cemetery", "grave"},
            /* checkered */          {"end", "finish", "flag", "flag end", "flag start",
                                       "flag start end", "start", "start or end"},
            /* church */             {"church", "mosque", "pray", "spiritual", "temple"},
            /* circle_red */         {"alert", "caution", "circle red", "danger", "danger (will not be public)",
                                       "danger area", "hazard", "red circle", "skull and crossbones", "warning"},
            /* coffee */             {"bar", "coffee", "starbucks"},
            /* crossing */           {"crossing", "crossroad", "junction", "tunnel"},
            /* dam */                {"dam"},
            /* difficulty_easy */    {"easy"},
            /* difficulty_extreme */ {"extreme"},
            /* difficulty_hard */    {"difficult", "hard"},
            /* difficulty_medium */  {"medium", "moderate"},
            /* difficulty_very_easy*/{"very easy"},
            /* difficulty_very_hard*/{"very hard"},
            /* ferry */              {"ferry"},
            /* fishing */            {"fish", "fish hatchery", "fishing", "fishing area", "fishing hot spot facility"},
            /* gas_station */        {"fuel", "fuel station", "gas", "gas station", "petrol"},
            /* greenflag */          {"circle green", "flag green", "green circle", "green flag",
                                       "green pin", "navaid green", "pin green"},
            /* ground_dirt */       {"dirt"},
            /* ground_grass */       {"grass"},
            /* ground_gravel */      {"gravel"},
            /* ground_ice */         {"ice"},
            /* ground_mud */         {"mud", "muddy"},
            /* ground_paved */       {"paved"},
            /* ground_rock */        {"rock", "rocky"},
            /* ground_sand */        {"sand"},
            /* ground_snow */        {"snow"},
            /* hospital */           {"clinic", "doctor", "first aid", "hospital", "medical", "medical facility"},
            /* information */        {"city", "contact", "contact smiley", "details", "info", "information", "notice"},
            /* invisible */          {"invisible"},
            /* lake */               {"lake", "river or lake side"},
            /* lodging */            {"accommodation", "bed & breakfast", "bed and breakfast", "hostel",
                                       "hotel", "lodge", "lodging"},
            /* military */           {"military", "tank", "troop", "war"},
            /* museum */             {"building", "city (large)", "city (medium)", "city (small)", "city hall",
                                       "civil", "famous building / museum or monument",
                                       "famous building or monument", "historic / ruins", "historic ruins",
                                       "monument", "museum", "museum/historical", "ruins", "tourist"},
            /* park */               {"forest", "garden", "natural", "natural highlight",
                                       "natural park or reserve", "park", "trees"},
            /* parking */            {"motorcycle & car parking", "parking", "parking area", "parking lot"},
            /* pharmacy */           {"medication", "pharmacy"},
            /* phone */              {"phone", "phone or phone signal", "telephone"},
            /* picnic_area */        {"picnic", "picnic area"},
            /* police */             {"police", "police station"},
            /* redflag */            {"flag red", "navaid red", "pin red", "red flag", "red pin"},
            /* repair */             {"car", "car rental", "car repair", "motorcycle repair",
                                       "repair", "service", "tools", "wrecker"},
            /* residential */        {"city (capitol)", "home", "house", "residence", "residence/city/town",
                                       "residential"},
            /* restaurant */         {"fast food", "food", "pizza", "restaurant"},
            /* restricted */         {"circle with x", "restricted", "restricted area", "x"},
            /* restrooms */          {"restrooms", "toilet", "wc"},
            /* rv_camping */         {"rv camping", "rv park", "rv parking", "rvcamping"},
            /* scenic */             {"binoculars", "camera", "photo", "photography", "picture", "scenic",
                                       "scenic area", "scenic overlook", "view point", "viewpoint"},
            /* shopping */           {"convenience store", "department store", "market", "marketplace",
                                       "shopping", "shopping center", "shopping mall", "store"},
            /* slow_down */          {"slow", "slow down"},
            /* summit */             {"mountain", "mountain pass", "peak", "summit"},
            /* swim */               {"beach", "river", "river or lake", "swim", "swim (lake / river / beach)",
                                       "swimming", "swimming area"},
            /* water_crossing */     {"ford", "water crossing"},
            /* waterdrink */         {"drinking", "drinking water", "water", "water source"},
            /* other */              {"block blue", "block green", "block red", "default", "diamond blue",
                                       "diamond green", "diamond red", "dot", "dot white",
                                       "fence (will not be public)", "geocache", "geocache found", "other",
                                       "other (will not be public)", "waypoint"},
    };

    /**
     * Ordered coarse substring fallback. Scanned in array order against the normalized sym; the FIRST
     * needle that is contained in the sym wins, so more specific entries come before more generic ones.
     */
    private static final int[] SUBSTRING_ICONS = {
            R.drawable.gpx_pin_restaurant,    // #1  restaurant, food, dining
            R.drawable.gpx_pin_gas_station,   // #2  gas, fuel, petrol
            R.drawable.gpx_pin_lodging,       // #3  hotel, lodge, hostel, motel
            R.drawable.gpx_pin_camping,       // #4  camp, tent
            R.drawable.gpx_pin_hospital,      // #5  hospital, medical, doctor
            R.drawable.gpx_pin_church,        // #6  church, temple, mosque
            R.drawable.gpx_pin_parking,       // #7  parking
            R.drawable.gpx_pin_park,          // #8  park
            R.drawable.gpx_pin_museum,        // #9  museum, monument
            R.drawable.gpx_pin_police,        // #10 police
            R.drawable.gpx_pin_airport,       // #11 airport, airfield
            R.drawable.gpx_pin_shopping,      // #12 shop, store, market
            R.drawable.gpx_pin_fishing,       // #13 fish  (pre-empts 'swim')
            R.drawable.gpx_pin_swim,          // #14 swim, beach, river
            R.drawable.gpx_pin_lake,          // #15 lake
            R.drawable.gpx_pin_bridge,        // #16 bridge
            R.drawable.gpx_pin_checkered,     // #17 flag
            R.drawable.gpx_pin_summit,        // #18 summit, peak, mountain
            R.drawable.gpx_pin_scenic,        // #19 scenic, viewpoint, overlook
            R.drawable.gpx_pin_circle_red,    // #20 danger, hazard, warning, skull
            R.drawable.gpx_pin_anchor,        // #21 anchor, marina, dock
            R.drawable.gpx_pin_waterdrink,    // #22 water, drinking
            R.drawable.gpx_pin_repair,        // #23 repair, wreck, mechanic
            R.drawable.gpx_pin_information,   // #24 info
            R.drawable.gpx_pin_barrier,       // #25 toll, barrier, gate
            R.drawable.gpx_pin_cemetary,      // #26 cemetery, grave  (LAST)
    };

    /** Needles for each {@link #SUBSTRING_ICONS} entry, index-aligned. Lowercase, contained-in-sym match. */
    private static final String[][] SUBSTRING_NEEDLES = {
            /* restaurant   */ {"restaurant", "food", "dining"},
            /* gas_station  */ {"gas", "fuel", "petrol"},
            /* lodging      */ {"hotel", "lodge", "hostel", "motel"},
            /* camping      */ {"camp", "tent"},
            /* hospital     */ {"hospital", "medical", "doctor"},
            /* church       */ {"church", "temple", "mosque"},
            /* parking      */ {"parking"},
            /* park         */ {"park"},
            /* museum       */ {"museum", "monument"},
            /* police       */ {"police"},
            /* airport      */ {"airport", "airfield"},
            /* shopping     */ {"shop", "store", "market"},
            /* fishing      */ {"fish"},
            /* swim         */ {"swim", "beach", "river"},
            /* lake         */ {"lake"},
            /* bridge       */ {"bridge"},
            /* checkered    */ {"flag"},
            /* summit       */ {"summit", "peak", "mountain"},
            /* scenic       */ {"scenic", "viewpoint", "overlook"},
            /* circle_red   */ {"danger", "hazard", "warning", "skull"},
            /* anchor       */ {"anchor", "marina", "dock"},
            /* waterdrink   */ {"water", "drinking"},
            /* repair       */ {"repair", "wreck", "mechanic"},
            /* information  */ {"info"},
            /* barrier      */ {"toll", "barrier", "gate"},
            /* cemetary     */ {"cemetery", "grave"},
    };

    /**
     * Returned for null or empty input and whenever neither the exact table nor any needle
     * matches, so callers always get a drawable id.
     */
    private static final int DEFAULT_ICON = R.drawable.gpx_pin_other;

    /**
     * Filled only by the static block below and only read afterwards; class initialization makes
     * the filled map visible to every thread before first use.
     */
    private static final Map<String, Integer> EXACT = new HashMap<>(512);

    static {
        // EXACT_KEYS and EXACT_ICONS are paired by index and must keep the same length and order.
        // An extra key row throws during class initialization, and an extra icon gets no aliases.
        // A one-row shift maps every later alias to the wrong pin. An alias listed twice keeps the
        // icon of its last row. Aliases must already be in normalize() form (lowercase, single
        // spaces, no '-', '_' or ','), or no normalized sym can ever equal them.
        for (int i = 0; i < EXACT_KEYS.length; i++) {
            final String[] aliases = EXACT_KEYS[i];
            final int icon = EXACT_ICONS[i];
            for (String alias : aliases) {
                EXACT.put(alias, icon);
            }
        }
    }

    /**
     * Keyed by the raw sym, not the normalized one. So "Gas Station" and "gas_station" each take
     * their own entry, but a repeated raw value skips normalization entirely.
     */
    private static final Map<String, Integer> CACHE = new ConcurrentHashMap<>();

    /**
     * Resolve a GPX {@code <sym>} to a markers drawable id.
     *
     * @param sym raw GPX sym string (maybe null/blank)
     * @return a real {@code R.drawable.gpx_pin_*} id (never 0). Blank/null returns the default.
     */
    public static int getDrawableForSym(String sym) {
        // ConcurrentHashMap rejects null keys, so null must be handled before the lookup. Empty
        // input is not cached. A whitespace-only sym passes this check, normalizes to "", matches
        // nothing and is cached as the default.
        if (sym == null || sym.isEmpty()) {
            return DEFAULT_ICON;
        }
        Integer hit = CACHE.get(sym);
        if (hit != null) {
            return hit;
        }
        int icon = resolve(normalize(sym));
        // Clearing the whole cache when it reaches CACHE_LIMIT keeps it near 512 entries. Dropped
        // syms are simply resolved again on their next lookup.
        if (CACHE.size() >= CACHE_LIMIT) {
            CACHE.clear(); // cheap eviction; size is already capped
        }
        CACHE.put(sym, icon);
        return icon;
    }

    /** Lowercase, trim, collapse runs of spaces/-/_/, into a single space. */
    static String normalize(String sym) {
        // Locale.ROOT keeps case folding independent of the device language. Under a Turkish
        // default locale, for example, "INFO" would lower to a dotless i and miss "info".
        final String lower = sym.toLowerCase(Locale.ROOT);
        final StringBuilder out = new StringBuilder(lower.length());
        boolean pendingSpace = false;
        for (int i = 0; i < lower.length(); i++) {
            final char c = lower.charAt(i);
            // Separators are space, '-', '_', ',' and any Unicode whitespace or space character
            // such as a no-break space. Other punctuation like '/', '&' and parentheses is kept,
            // which several multi-word aliases rely on.
            if (c == ' ' || c == '-' || c == '_' || c == ',' || Character.isWhitespace(c)
                    || Character.isSpaceChar(c)) {
                // Separators before the first kept character are dropped. A run of separators
                // becomes one space, written only when another character follows, so trailing ones
                // vanish too. Example: "  Gas__Station, " becomes "gas station".
                if (out.length() > 0) {
                    pendingSpace = true;
                }
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static int resolve(String key) {
        // The exact table is tried first so a full alias beats the coarse needles. "river or lake
        // side" is an exact lake, although the substring scan would find "river" first and give
        // swim.
        Integer exact = EXACT.get(key);
        if (exact != null) {
            return exact;
        }
        // Rows are scanned in array order and the first contained needle wins, so order decides
        // conflicts. "truck parking" hits "parking" before the bare "park" row, and "fishing
        // river" hits "fish" before "river". Needles also match inside longer words, e.g.
        // "campsite" contains "camp". Inserting a row changes the result for every sym that
        // matched a later row.
        for (int i = 0; i < SUBSTRING_NEEDLES.length; i++) {
            for (String needle : SUBSTRING_NEEDLES[i]) {
                if (key.contains(needle)) {
                    return SUBSTRING_ICONS[i];
                }
            }
        }
        // Also reached for an empty key, since "" contains none of the non-empty needles.
        return DEFAULT_ICON;
    }
}
