/*
 * Static rules that classify survey records of places: whether a report is recent, eligible, owned
 * by an author, confirmed on OSM or due for a retry, and which sync state it is in. The same
 * helpers match a record against nearby OSM candidates or other records. Matching uses
 * great-circle distance, category name lists or labels, and normalized names, and records can also
 * be filtered by free-text search terms. Category names and labels come from switch tables keyed
 * by the record's category string, refined for food and lodging by a subtype read from the
 * record's tag text. The class keeps no fields of its own.
 */
package com.renvaren.dmdplayground.map.places;

import com.renvaren.dmdplayground.osm.PlaceRetagger;
import com.renvaren.dmdplayground.osm.PoiCategories;
import com.renvaren.dmdplayground.osm.SurveyRecord;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rules for deciding the sync state of place reports and for matching them
 * against nearby places, categories and search terms.
 */
public abstract class PlaceMatcher {

    /**
     * Result of getSyncState; a record that is not a sync candidate gets null rather than a
     * constant.
     */
    public enum SyncState {
        NEEDS_YES, WAITING, ON_OSM
    }

    /** One OSM place to compare against: position, category name, and its tag map. */
    public static final class Candidate {
        /**
         * Degrees, as fed to distanceMeters.
         */
        public final double lat, lon;
        /**
         * Checked for membership in the getCategoryNamesFor lists, for example "Fuel stations";
         * the place's own name is read from the name entry of tags.
         */
        public final String name;
        public final Map<String, String> tags;
        public Candidate(double lat, double lon, String name, Map<String, String> tags) {
            this.lat = lat; this.lon = lon; this.name = name;
            // A null tag map becomes an empty immutable map, so matching code can call tags.get
            // without a null check.
            this.tags = tags == null ? Collections.<String, String>emptyMap() : tags;
        }
    }

    /**
     * True for an unsubmitted warning record whose status is not undone, dropped or already, that
     * is not a sent report with zero or fewer points, and whose age (now minus rideId, in
     * milliseconds) is under 180 days.
     */
    public static boolean isRecentEdit(SurveyRecord c, long now) {
        if (c == null || !c.isWarning() || c.submitted) return false;
        if ("undone".equals(c.status) || "dropped".equals(c.status) || "already".equals(c.status)) return false;
        if ("sent".equals(c.status) && c.pointCount <= 0) return false;
        // 180L*24*60*60*1000 is 15,552,000,000 ms; the long literal keeps the product from
        // overflowing int, which tops out near 2.1 billion.
        return (now - c.rideId) < 180L * 24 * 60 * 60 * 1000;
    }

    /** Like {@link #isRecentEdit} but only owned by this profile. */
    public static boolean isRecentEditFor(SurveyRecord c, long now, String selfAuthor) {
        // Ownership only narrows sent reports, since isOwnedBy treats every other status as owned
        // by anyone.
        return isRecentEdit(c, now) && isOwnedBy(c, selfAuthor);
    }

    /**
     * saved gives WAITING; held gives WAITING when pinned and NEEDS_YES otherwise; sent gives
     * ON_OSM only with a positive pointCount. Null records, non-warnings, submitted records and
     * any other status give null.
     */
    public static SyncState getSyncState(SurveyRecord c) {
        if (c == null || !c.isWarning() || c.submitted) return null;
        // A switch on a null string throws, so a missing status is handled before it.
        if (c.status == null) return null;
        switch (c.status) {
            case "saved":        return SyncState.WAITING;
            case "held":         return c.pinned ? SyncState.WAITING : SyncState.NEEDS_YES;
            case "sent":         return c.pointCount > 0 ? SyncState.ON_OSM : null;
            default:             return null;
        }
    }

    /**
     * True when some candidate within 30 m of the report position fits the record's category, by
     * name list or else by tag type, and its name tag agrees with the record's display name under
     * namesMatch. Because namesMatch accepts a blank name on either side, an unnamed record
     * matches any fitting candidate in range.
     */
    public static boolean hasNearbyMatch(SurveyRecord c, List<Candidate> nearby) {
        if (c == null || nearby == null) return false;
        List<String> wantedNames = getCategoryNamesFor(c.category);
        PoiCategories.PoiCategory wantedType = PoiCategories.findCategory(c.category);
        for (Candidate n : nearby) {
            if (distanceMeters(getLat(c), getLon(c), n.lat, n.lon) > 30.0) continue;
            boolean byName = n.name != null && wantedNames.contains(n.name);
            // The type test runs only when the name test failed; a null type leaves the name list
            // as the only way to match.
            boolean byType = !byName && wantedType != null && wantedType.matches(n.tags);
            if ((byName || byType) && namesMatch(getDisplayName(c), n.tags.get("name"))) return true;
        }
        return false;
    }

    /**
     * Food splits by subtype: subtype cafe gives "Cafe & Bar", any other or no subtype gives
     * "Restaurant". Unknown categories give null, which findNearbyByCategory and hasNearbyLabel
     * never match.
     */
    public static String getCategoryLabel(SurveyRecord c) {
        if (c == null || c.category == null) return null;
        switch (c.category) {
            case "food": return "cafe".equals(getSubtype(c)) ? "Cafe & Bar" : "Restaurant";
            case "lodging": return "Accommodation";
            case "fuel": return "Fuel";
            case "tyres": return "Car Repair";
            case "motorcycle": return "Moto Repair";
            case "drinking_water": return "WC & Water";
            case "camp_site": return "Camping";
            case "viewpoint": return "Viewpoints";
            default: return null;
        }
    }

    /** The brand tag from this place's OSM tags, or null when it has none. */
    public static String getBrand(SurveyRecord c) {
        String brand = (String) PoiCategories.parseTagText(c == null ? null : c.tagText).get("brand");
        // An empty brand is reported as null, the same as a missing tag.
        return brand == null || brand.isEmpty() ? null : brand;
    }

    /**
     * Looser than hasNearbyMatch: the radius is the category type's weight instead of 30 m, there
     * is no name check, and distance uses the record's latitude and longitude fields rather than
     * getLat and getLon. A category with no type returns false at once, so the name list alone
     * never suffices here.
     */
    public static boolean hasNearbyCandidate(SurveyRecord c, List<Candidate> nearby) {
        if (c == null || nearby == null || nearby.isEmpty()) return false;
        PoiCategories.PoiCategory wantedType = PoiCategories.findCategory(c.category);
        if (wantedType == null) return false;
        List<String> wantedNames = getCategoryNamesFor(c.category);
        double dist = wantedType.weight;
        for (Candidate n : nearby) {
            if (distanceMeters(c.latitude, c.longitude, n.lat, n.lon) > dist) continue;
            boolean byName = n.name != null && wantedNames.contains(n.name);
            boolean byType = !byName && wantedType.matches(n.tags);
            if (byName || byType) return true;
        }
        return false;
    }

    /**
     * Radius in metres: the category type's weight, or 50 when the record is null or its category
     * has no type.
     */
    public static double getSearchRadius(SurveyRecord c) {
        PoiCategories.PoiCategory t = c == null ? null : PoiCategories.findCategory(c.category);
        return t != null ? t.weight : 50.0;
    }

    public static String getNameOrDefault(SurveyRecord c, String defaultName) {
        String propName = getDisplayName(c);
        return propName != null ? propName : defaultName;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6,371,000 m, inputs in degrees.
     * Example: points 0.001 degrees of latitude apart give dLat of about 1.745e-5 radians, so
     * about 111 m.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Rounding can push sqrt(a) slightly above 1 for nearly antipodal points; the clamp keeps
        // asin from returning NaN.
        return r * 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    public static String normalizeText(String s) {
        if (s == null) return "";
        // NFD splits accented letters into base letter plus combining marks and the regex drops
        // the marks, so "Café " ends as "cafe". Locale.ROOT keeps lowercasing independent of the
        // device locale.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * category is a label from getCategoryLabel such as "Fuel", not a raw category. Returns a new
     * list of records within radiusM of the point, boundary included, sorted nearest first; null
     * input gives an empty list.
     */
    public static List<SurveyRecord> findNearbyByCategory(List<SurveyRecord> recs, final String category,
            double lat, double lon, double radiusM) {
        List<SurveyRecord> out = new ArrayList<SurveyRecord>();
        if (recs == null || category == null) return out;
        for (SurveyRecord r : recs) {
            if (!category.equals(getCategoryLabel(r))) continue;
            if (distanceMeters(lat, lon, r.latitude, r.longitude) <= radiusM) {
                out.add(r);
            }
        }
        Collections.sort(out, (a, b) -> Double.compare(
                distanceMeters(lat, lon, a.latitude, a.longitude),
                distanceMeters(lat, lon, b.latitude, b.longitude)));
        return out;
    }

    /**
     * The name tag wins; an empty or missing name falls back to brand, and an empty result becomes
     * null, so callers get a non-empty string or null.
     */
    public static String getDisplayName(SurveyRecord c) {
        Map<String, String> tags = PoiCategories.parseTagText(c == null ? null : c.tagText);
        String name = tags.get("name");
        if (name == null || name.isEmpty()) name = tags.get("brand");
        return name == null || name.isEmpty() ? null : name;
    }

    /**
     * Compares against other records: true when one within 30 m of (lat, lon) has a category whose
     * full name list contains wantedCategory and whose display name agrees with name. The broad
     * list is used, so "Cafes" matches any food record whatever its subtype.
     */
    public static boolean hasNearbyOfType(List<SurveyRecord> nearby, double lat, double lon, String wantedCategory, String name) {
        if (nearby == null || nearby.isEmpty()) return false;
        final double dist = 30.0;
        for (SurveyRecord n : nearby) {
            if (distanceMeters(getLat(n), getLon(n), lat, lon) > dist) continue;
            if (wantedCategory != null && getCategoryNamesFor(n.category).contains(wantedCategory)) {
                if (namesMatch(getDisplayName(n), name)) return true;
            }
        }
        return false;
    }

    /**
     * Same 30 m and name check as hasNearbyOfType, but against getCategoryLabel, so "Restaurant"
     * matches only food records without the cafe subtype.
     */
    public static boolean hasNearbyLabel(List<SurveyRecord> nearby, double lat, double lon, String wantedLabel, String name) {
        if (nearby == null || nearby.isEmpty() || wantedLabel == null) return false;
        final double dist = 30.0;
        for (SurveyRecord n : nearby) {
            if (distanceMeters(getLat(n), getLon(n), lat, lon) > dist) continue;
            if (wantedLabel.equals(getCategoryLabel(n))) {
                if (namesMatch(getDisplayName(n), name)) return true;
            }
        }
        return false;
    }

    /**
     * Report coordinates come from PlaceRetagger; hasNearbyMatch and the record-to-record checks
     * use these, while hasNearbyCandidate and findNearbyByCategory read the latitude and longitude
     * fields.
     */
    public static double getLat(SurveyRecord r) { return PlaceRetagger.getReportLat(r); }
    public static double getLon(SurveyRecord r) { return PlaceRetagger.getReportLon(r); }

    // --- Logic & State Checks ---
    public static boolean isRecentlyAdded(SurveyRecord c, long now) {
        // For eligible notes; unlike isRecentEdit only undone and dropped are excluded, under the
        // same 180-day limit.
        if (!isEligible(c)) return false;
        if ("undone".equals(c.status) || "dropped".equals(c.status)) return false;
        return (now - c.rideId) < (180L * 24 * 60 * 60 * 1000);
    }

    /**
     * Uses the narrow names from getCategoryNames, so a food record with subtype cafe matches only
     * when mapCategories contains "Cafes", not "Restaurants".
     */
    public static boolean hasAnyCategory(SurveyRecord c, List<String> mapCategories) {
        if (c == null || mapCategories == null) return false;
        List<String> myCats = getCategoryNames(c);
        for (String cat : myCats) {
            if (mapCategories.contains(cat)) return true;
        }
        return false;
    }

    public static boolean isEligible(SurveyRecord c) {
        return c != null && c.isNote() && PlaceRetagger.isPlaceClosed(c.issue);
    }

    /**
     * Reads the tag whose key is the category type's primary key; null when the category has no
     * type or the tag is absent. The record must be non-null.
     */
    public static String getSubtype(SurveyRecord c) {
        PoiCategories.PoiCategory type = PoiCategories.findCategory(c.category);
        if (type == null) return null;
        Map<String, String> tags = PoiCategories.parseTagText(c.tagText);
        return tags.get(type.primaryKey());
    }

    public static boolean needsRetry(SurveyRecord c, long now) {
        // Only confirmed reports qualify, and only once endTime is more than 86,400,000 ms in the
        // past.
        if (!isConfirmedOnOsm(c)) return false;
        return now > c.endTime + (24L * 60 * 60 * 1000); // Older than 1 day
    }

    /**
     * Every non-blank term must appear, normalized, as a substring of one haystack built from
     * name, brand, nearbyText, the POI label and the type label, joined by spaces. Example: terms
     * "Café" and "rome" against name "Cafe Roma" fail because "rome" is absent, while "roma" would
     * pass.
     */
    public static boolean matchesSearchTerms(SurveyRecord c, List<String> terms, String nearbyText) {
        if (c == null || terms == null || terms.isEmpty()) return false;

        Map<String, String> tags = PoiCategories.parseTagText(c.tagText);
        StringBuilder fields = new StringBuilder();

        for (String key : new String[]{"name", "brand"}) {
            String value = tags.get(key);
            if (value != null) {
                fields.append(normalizeText(value)).append(' ');
            }
        }

        if (nearbyText != null) {
            fields.append(normalizeText(nearbyText)).append(' ');
        }

        fields.append(normalizeText(PoiCategories.getPoiLabel(c.category, tags))).append(' ');

        PoiCategories.PoiCategory placeType = PoiCategories.findCategory(c.category);
        if (placeType != null) {
            fields.append(normalizeText(placeType.label));
        }

        String haystack = fields.toString();

        // Stays false until a non-empty term is seen, so a list of only blank terms does not match
        // everything.
        boolean matched = false;
        for (String term : terms) {
            String normalized = normalizeText(term);
            if (normalized.isEmpty()) continue;
            matched = true;
            if (!haystack.contains(normalized)) return false;
        }
        return matched;
    }

    public static boolean isConfirmedOnOsm(SurveyRecord c) {
        return c != null && "sent".equals(c.status) && c.pointCount > 0 && c.endTime > 0;
    }

    /** Whether a record belongs to the given author. Records without an author,
     * and records that are not sent, count as owned by everyone. */
    public static boolean isOwnedBy(SurveyRecord c, String author) {
        if (c == null || author == null) return true; // missing data counts as owned
        if (c.author == null || c.author.isEmpty()) return true; // unowned -> visible to every profile
        // Only sent reports are tied to their author.
        if (!"sent".equals(c.status)) return true;
        // Compared by exact, case-sensitive string equality.
        return c.author.equals(author);
    }

    // --- Raw Map Data Extraction ---
    public static List<String> getCategoryNames(SurveyRecord c) {
        // Food and lodging pick one name by subtype, falling back to "Restaurants" and "Hotels"
        // (food with subtype pub gives "Restaurants"); tyres and camp_site pick one name; other
        // categories use the full list from getCategoryNamesFor.
        if (c == null) return Collections.emptyList();
        if ("food".equals(c.category)) {
            String s = getSubtype(c);
            if ("cafe".equals(s)) return Collections.singletonList("Cafes");
            if ("fast_food".equals(s)) return Collections.singletonList("Fast food restaurants");
            return Collections.singletonList("Restaurants");
        }
        if ("lodging".equals(c.category)) {
            String s = getSubtype(c);
            if ("hostel".equals(s)) return Collections.singletonList("Hostels");
            if ("guest_house".equals(s)) return Collections.singletonList("Guest houses");
            if ("motel".equals(s)) return Collections.singletonList("Motels");
            return Collections.singletonList("Hotels");
        }
        if ("tyres".equals(c.category)) return Collections.singletonList("Car repairs");
        if ("camp_site".equals(c.category)) return Collections.singletonList("Camp sites");

        return getCategoryNamesFor(c.category);
    }

    /**
     * Null or unknown categories give an empty list. The lists come from Arrays.asList,
     * singletonList or emptyList, so callers cannot add or remove entries.
     */
    public static List<String> getCategoryNamesFor(String type) {
        if (type == null) return Collections.emptyList();
        switch (type) {
            case "food": return Arrays.asList("Restaurants", "Fast food restaurants", "Cafes", "Pubs", "Bars");
            case "fuel": return Collections.singletonList("Fuel stations");
            case "drinking_water": return Collections.singletonList("Drinking water sources");
            case "lodging": return Arrays.asList("Hotels", "Hostels", "Guest houses", "Motels", "Chalets");
            case "motorcycle": return Collections.singletonList("Motorcycles");
            case "tyres": return Arrays.asList("Tyres", "Car repairs");
            case "camp_site": return Arrays.asList("Camp sites", "Caravan sites");
            case "viewpoint": return Collections.singletonList("Viewpoints");
            default: return Collections.emptyList();
        }
    }

    // --- Status & Linguistic Rules ---
    public static boolean isPendingVerification(SurveyRecord c) {
        // An eligible sent note with createdAt and endTime set but updatedAt still zero or below.
        return isEligible(c) && "sent".equals(c.status) && c.createdAt > 0
                && c.updatedAt <= 0 && c.endTime > 0;
    }

    /**
     * A blank or null name on either side counts as a match; otherwise normalized names must be
     * equal, so "Café" equals "CAFE ".
     */
    public static boolean namesMatch(String rideName, String osmName) {
        String a = normalizeText(rideName);
        String b = normalizeText(osmName);
        if (a.isEmpty() || b.isEmpty()) return true;
        return a.equals(b);
    }
}
