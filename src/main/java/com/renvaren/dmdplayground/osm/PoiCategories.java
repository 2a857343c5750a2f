/*
 * Holds a fixed, ordered list of POI categories and the helpers that classify an element's tags,
 * label it for display and build tags for a new POI. Classification runs each category's
 * alternative tag conditions against a tag map through matchesPrefix. Building picks one of a
 * category's tagOptions and adds normalized name, brand and repair tags. parseTagText and
 * toTagText convert between a tag map and newline-separated key=value text.
 */
package com.renvaren.dmdplayground.osm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The static OSM POI category registry and tag helpers. A category is
 * detected by exact tag match against any of its "k=v" conditions.
 */
public abstract class PoiCategories {

    /**
     * tagOptions are the tag sets buildPoiTags may write, while altTags are what matching accepts,
     * so a category can recognise more than it creates: food creates restaurant, cafe or fast_food
     * but also matches pub and bar.
     */
    public static final class PoiCategory {
        public final String key;
        public final String label;
        public final double weight;
        public final List tagOptions;  // complete primary tag sets (first = default)
        public final List<String> altTags;     // "k=v" conditions, matched on the element (+ "+"-joined groups)

        public PoiCategory(String key, String label, double weight, String[] tagOptions, String... altTags) {
            this.key = key;
            this.label = label;
            this.weight = weight;
            this.tagOptions = Collections.unmodifiableList(Arrays.asList(tagOptions));
            this.altTags = Collections.unmodifiableList(Arrays.asList(altTags));
        }

        /**
         * Key part of the first tag option; for food, amenity=restaurant gives amenity.
         */
        public String primaryKey() {
            return ((String) tagOptions.get(0)).split("=", 2)[0];
        }

        public boolean matches(Map tags) {
            return matchesPrefix(tags, "");
        }

        /**
         * Uses the same conditions with a prefixed first key, so an element tagged
         * disused:amenity=fuel or abandoned:amenity=fuel counts as a disused fuel station.
         */
        public boolean matchesDisused(Map tags) {
            return matchesPrefix(tags, "disused:") || matchesPrefix(tags, "abandoned:");
        }

        /**
         * A condition holds when every +-separated k=v part equals the tag value exactly, and only
         * the first part gets the prefix. Example: with prefix disused: and
         * natural=spring+drinking_water=yes, the tags must hold disused:natural=spring and
         * drinking_water=yes. Null or empty tags never match.
         */
        public final boolean matchesPrefix(Map tags, String prefix) {
            if (tags == null || tags.isEmpty()) return false;
            for (int i = 0; i < altTags.size(); i++) {
                String[] keys = altTags.get(i).split("\\+");
                boolean all = true;
                for (int j = 0; j < keys.length; j++) {
                    String[] kv = keys[j].split("=", 2);
                    String key = j == 0 ? prefix + kv[0] : kv[0];
                    if (!kv[1].equals(tags.get(key))) { all = false; break; }
                }
                if (all) return true;
            }
            return false;
        }
    }

    /**
     * Order matters: categoryOf returns the first category that matches, and the first tagOptions
     * entry of each category is its default.
     */
    public static final List categories = Collections.unmodifiableList(Arrays.asList(
        new PoiCategory("fuel", "Fuel station", 75.0,
                new String[]{"amenity=fuel"},
                "amenity=fuel"),
        new PoiCategory("drinking_water", "Drinking water", 25.0,
                new String[]{"amenity=drinking_water"},
                "amenity=drinking_water", "amenity=water_point",
                "man_made=water_tap+drinking_water=yes",
                "natural=spring+drinking_water=yes"),
        new PoiCategory("camp_site", "Camp site", 150.0,
                new String[]{"tourism=camp_site"},
                "tourism=camp_site", "tourism=caravan_site"),
        new PoiCategory("motorcycle", "Motorcycle shop", 50.0,
                new String[]{"shop=motorcycle"},
                "shop=motorcycle", "shop=motorcycle_repair", "craft=motorcycle_repair"),
        new PoiCategory("tyres", "Tyre shop", 50.0,
                new String[]{"shop=tyres"},
                "shop=tyres", "shop=car_repair+service:vehicle:tyres=yes"),
        new PoiCategory("food", "Food", 30.0,
                new String[]{"amenity=restaurant", "amenity=cafe", "amenity=fast_food"},
                "amenity=restaurant", "amenity=cafe", "amenity=fast_food",
                "amenity=pub", "amenity=bar"),
        new PoiCategory("lodging", "Lodging", 40.0,
                new String[]{"tourism=hotel", "tourism=guest_house", "tourism=hostel", "tourism=motel"},
                "tourism=hotel", "tourism=guest_house", "tourism=hostel", "tourism=motel",
                "tourism=apartment", "tourism=chalet"),
        new PoiCategory("viewpoint", "Viewpoint", 50.0,
                new String[]{"tourism=viewpoint"},
                "tourism=viewpoint")
    ));

    public static List<PoiCategory> getCategories() { return categories; }

    /**
     * Linear search by exact key; a null or unknown key gives null.
     */
    public static PoiCategory findCategory(String key) {
        if (key == null) return null;
        Iterator it = categories.iterator();
        while (it.hasNext()) {
            PoiCategory category = (PoiCategory) it.next();
            if (category.key.equals(key)) return category;
        }
        return null;
    }

    /** Key of the first category whose tag conditions match the element tags. */
    public static String categoryOf(Map tags) {
        // Returns null when no category matches, which includes null or empty tags.
        Iterator it = categories.iterator();
        while (it.hasNext()) {
            PoiCategory category = (PoiCategory) it.next();
            if (category.matches(tags)) return category.key;
        }
        return null;
    }

    /**
     * Display label for a POI element: the category label, except categories
     * that group several tag sets ("amenity=cafe" -> "Cafe") show the value of
     * the category's primary key; unknown categories stay "Place".
     */
    public static String getPoiLabel(String key, Map tags) {
        // For food with amenity=fast_food the label is Fast food: underscores become spaces, the
        // first letter is upper-cased and the rest lower-cased. Single-option categories, and
        // grouped ones whose tags lack the primary key, keep the fixed label.
        PoiCategory category = findCategory(key);
        if (category == null) return "Place";
        if (category.tagOptions.size() > 1 && tags != null) {
            String value = (String) tags.get(category.primaryKey());
            if (value != null && !value.isEmpty()) {
                value = value.replace('_', ' ');
                return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase(Locale.ROOT);
            }
        }
        return category.label;
    }

    /** Build the final tag set for a POI capture; null if category/tag-set is unknown. */
    public static Map buildPoiTags(String categoryKey, String tagOption, String name, String brand,
                                   boolean isRepair) {
        // An empty or null tagOption falls back to the default; any other value must equal one
        // option exactly, or null is returned. Brand is kept only for fuel and the repair flag
        // only for motorcycle. Example: food, amenity=cafe and the name "  Corner   Cafe " give
        // amenity=cafe and name=Corner Cafe.
        PoiCategory category = findCategory(categoryKey);
        if (category == null) return null;
        if (tagOption == null || tagOption.isEmpty()) {
            tagOption = (String) category.tagOptions.get(0);
        }
        if (!category.tagOptions.contains(tagOption)) return null;
        LinkedHashMap tags = new LinkedHashMap();
        String[] kv = tagOption.split("=", 2);
        tags.put(kv[0], kv[1]);
        String normalizedName = normalizeName(name);
        if (normalizedName != null) tags.put("name", normalizedName);
        String normalizedBrand = "fuel".equals(category.key) ? normalizeName(brand) : null;
        if (normalizedBrand != null) tags.put("brand", normalizedBrand);
        if ("motorcycle".equals(category.key) && isRepair) {
            tags.put("service:vehicle:repair", "yes");
        }
        return tags;
    }

    /**
     * Each line is split at its first =, so a=b=c gives key a and value b=c; lines with no = or a
     * leading = are skipped. Keys and values are not trimmed, and a later duplicate key overwrites
     * the earlier one.
     */
    public static Map parseTagText(String text) {
        LinkedHashMap tags = new LinkedHashMap();
        if (text == null) return tags;
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            int equals = lines[i].indexOf('=');
            if (equals > 0) tags.put(lines[i].substring(0, equals), lines[i].substring(equals + 1));
        }
        return tags;
    }

    /**
     * Writes entries in map order joined by newlines, with no trailing newline, in the form
     * parseTagText reads.
     */
    public static String toTagText(Map tags) {
        StringBuilder sb = new StringBuilder();
        Iterator it = tags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (sb.length() > 0) sb.append('\n');
            sb.append((String) e.getKey()).append('=').append((String) e.getValue());
        }
        return sb.toString();
    }

    public static String normalizeName(String name) {
        if (name == null) return null;
        // Collapse runs of whitespace, trim, and cap at 255 characters.
        String text = name.trim().replaceAll("\\s+", " ");
        // Blank input returns null, so callers leave the tag out entirely.
        if (text.isEmpty()) return null;
        // Trimmed again after the cut because the 255th character may be a space, so the result
        // can be shorter than 255.
        if (text.length() > 255) text = text.substring(0, 255).trim();
        return text;
    }
}
