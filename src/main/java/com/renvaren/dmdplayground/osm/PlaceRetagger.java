package com.renvaren.dmdplayground.osm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Analyzer for a "place is closed" report. When the one matching OSM element passes
 * all checks, the report becomes a retag that prefixes {@code disused:} to the
 * category tags of the element (shop=greengrocer becomes disused:shop=greengrocer)
 * and deletes the check_date: tags of the same keys. Anything that fails a check
 * becomes a note, with the reason as result.
 */
public abstract class PlaceRetagger {

    /** Business keys that mark an element as a place. */
    public static final String[] PLACE_KEYS = {"shop", "amenity", "tourism", "craft", "office"};

    public enum RetagAction { RETAG, NOTE, ALREADY }

    /** Result of the analysis, together with the original tags of the matched element. */
    public static final class RetagResult {
        public final RetagAction action;
        public final String note;        // reason code, null for RETAG
        public final String osmType;     // "node", "way" or "relation"
        public final long osmId;
        public final int version;
        /** null deletes the key (removes it), everything else sets it. */
        public final Map<String, String> changes;
        /** Original tag values of the changed keys. */
        public final Map<String, String> changeValues;
        public final Map<String, String> originalTags;

        private RetagResult(RetagAction action, String note, String osmType, long osmId,
                            int version, Map<String, String> changes,
                            Map<String, String> changeValues, Map<String, String> originalTags) {
            this.action = action;
            this.note = note;
            this.osmType = osmType;
            this.osmId = osmId;
            this.version = version;
            this.changes = changes;
            this.changeValues = changeValues;
            this.originalTags = originalTags;
        }

        public static RetagResult noteOnly(String reason) {
            return new RetagResult(RetagAction.NOTE, reason, null, 0, 0, null, null, null);
        }

        public static RetagResult noteWithMatch(String reason, WayMatcher.MatchResult m) {
            return new RetagResult(RetagAction.NOTE, reason, m.type, m.id, m.version, null, null, m.tags);
        }
    }

    /** Result for an element given as "node/&lt;id&gt;" or "way/&lt;id&gt;" that is taken as already closed. */
    public static RetagResult resolveElement(String ref, OsmStore store) {
        // The limit of 2 splits "way/123" into "way" and "123". Any type other than "node" is read
        // as a way.
        String[] parts = ref.split("/", 2);
        long id = Long.parseLong(parts[1]);
        Map<String, String> tags = "node".equals(parts[0]) ? store.nodes.get(id).tags
                : store.ways.get(id).tags;
        int version = "node".equals(parts[0]) ? store.nodes.get(id).version
                : store.ways.get(id).version;
        return new RetagResult(RetagAction.ALREADY, "already_closed", parts[0], id, version, null, null, tags);
    }

    /** Changeset comment for the retag of a closed place. */
    public static String buildChangesetComment(SurveyRecord r, String rideType) {
        // A null or empty ride type reads as "motorcycle".
        return new StringBuilder()
                .append(PoiCategories.getPoiLabel(r.category, PoiCategories.parseTagText(r.tagText)))
                .append(" closed for good (disused:), surveyed on a ")
                .append(rideType == null || rideType.isEmpty() ? "motorcycle" : rideType)
                .append(" ride").toString();
    }

    /**
     * The retag decision for a single place report: the state checks, the match and
     * the guards in one.
     */
    public static RetagResult matchReport(OsmStore store, SurveyRecord r,
                                          EditDecider.TrackingState tracking,
                                          String currentAnswer) {
        // a gone place still gets matched, every other skip reason leaves the report a note
        String stop = getSkipReason(r, tracking);
        if (stop != null && !"gone".equals(stop)) {
            return RetagResult.noteOnly(stop);
        }
        PoiCategories.PoiCategory primary = PoiCategories.findCategory(r.category);
        double matchLat = getReportLat(r);
        double matchLon = getReportLon(r);

        WayMatcher.MatchResult m = WayMatcher.findBestMatch(store, r.category,
                matchLat, matchLon, r.mapName);
        if (m.status == WayMatcher.MatchStatus.NONE) {
            // no match: an element of the category nearby is taken as already closed
            String existing = findNearestTagged(store, primary, matchLat, matchLon);
            if (existing != null) {
                return resolveElement(existing, store); // -> ALREADY
            }
            // Without a match, a gone report keeps its "gone" reason and every other report gets
            // "no_match".
            return RetagResult.noteOnly(stop != null ? stop : "no_match");
        }
        // Only "gone" can still be set here. It carries the matched element, so the note names it.
        if (stop != null) {
            return RetagResult.noteWithMatch(stop, m);
        }
        if (m.status == WayMatcher.MatchStatus.UNCLEAR) {
            // Unclear matches are noted without an element, so no id or tags travel with this
            // note.
            return RetagResult.noteOnly("unclear");
        }
        if ("relation".equals(m.type)) {
            return RetagResult.noteWithMatch("relation", m);
        }
        // Distance is taken from the record's own position, not from the getReportLat/getReportLon
        // coordinates used for matching. An unloaded node gives Double.MAX_VALUE and so "far".
        double dist = "node".equals(m.type)
                ? distanceToNode(store, m.id, r.latitude, r.longitude)
                : EditDecider.distanceToWay(store, store.ways.get(m.id),
                r.latitude, r.longitude);
        if (dist > 50.0) {
            return RetagResult.noteWithMatch("far", m);
        }
        // reference time: the record's own, else the current time of the tracking state
        long refMillis = r.rideId > 0 ? r.rideId
                : tracking != null ? tracking.currentTime : 0;
        // an edit of the element within 90 days counts as recent, unless it gave the same answer
        long[] editTimes = store.getEditTimes(m.type, m.id);
        String lastAnswer = store.getEditAnswer(m.type, m.id);
        boolean sameAnswer = currentAnswer != null && !currentAnswer.isEmpty()
                && currentAnswer.equals(lastAnswer);
        if (editTimes != null) {
            long lastEdit = editTimes[0];
            // 7776000000 ms is 90 days (90 × 86,400,000). If refMillis is 0, the difference is
            // negative, so any positive edit time counts as recent. An edit that gave the same
            // non-empty answer never blocks the retag.
            if (lastEdit > 0 && refMillis - lastEdit < 7776000000L && !sameAnswer) {
                return RetagResult.noteWithMatch("recent", m);
            }
        }
        if (hasRecentCheckDate(m.tags, refMillis)) {
            return RetagResult.noteWithMatch("checked", m);
        }
        // The guards run in this fixed order and the first one that fails names the note.
        // Reordering them changes the reason reported for an element that fails several.
        if (hasOtherBusinessTag(primary, m.tags)) {
            return RetagResult.noteWithMatch("other_business", m);
        }
        // A match carrying none of the plain key=value alternatives of the category is noted as
        // "shared".
        if (!hasSharedTag(primary, m.tags)) {
            return RetagResult.noteWithMatch("shared", m);
        }
        if ("node".equals(m.type)
                && isInsideBuilding(store, store.nodes.get(m.id))) {
            return RetagResult.noteWithMatch("building_other", m);
        }
        Map<String, String> changes = buildRetagMap(primary, m.tags);
        // This is empty only when no category pair is exact and no contact tag is present.
        if (changes.isEmpty()) {
            return RetagResult.noteWithMatch("nothing_to_prefix", m);
        }
        Map<String, String> changeValues = new LinkedHashMap<>();
        // These are the old values of every changed key. A disused: key absent from the element
        // maps to null, and a removed check_date: key maps to its date.
        for (String k : changes.keySet()) {
            changeValues.put(k, m.tags.get(k));
        }
        return new RetagResult(RetagAction.RETAG, null, m.type, m.id, m.version,
                changes, changeValues, m.tags);
    }

    /** Coordinates the matcher should use for the report. */
    public static double getReportLat(SurveyRecord r) {
        // A non-NaN elevationGain replaces the latitude for matching. NaN falls back to the
        // record's latitude.
        return Double.isNaN(r.elevationGain) ? r.latitude : r.elevationGain;
    }

    public static double getReportLon(SurveyRecord r) {
        // A non-NaN elevationLoss replaces the longitude for matching. NaN falls back to the
        // record's longitude.
        return Double.isNaN(r.elevationLoss) ? r.longitude : r.elevationLoss;
    }

    /**
     * The tag changes for a match: the category keys whose exact pair belongs to the
     * category and all contact tags get removed and re-added with the disused: prefix,
     * plus the removal of their check_date: tags.
     */
    public static Map<String, String> buildRetagMap(PoiCategories.PoiCategory primary,
                                                    Map<String, String> tags) {
        Map<String, String> changes = new LinkedHashMap<>();
        List<String> primaryKeys = getPrimaryKeys(primary);
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            String k = e.getKey();
            // containsPair needs the exact listed alternative. A key whose alternative has a
            // co-tag part (k=v+…) is therefore never prefixed here, while hasMatchingPair still
            // accepts it as this category's business.
            if (primaryKeys.contains(k) && containsPair(primary, k, e.getValue())) {
                keys.add(k);
            }
        }
        for (String k : tags.keySet()) {
            if (isContactTag(k) && !keys.contains(k)) {
                keys.add(k);
            }
        }
        // Each removal sits right before its disused: partner in insertion order. For
        // shop=greengrocer and phone=1 the map is shop→null, disused:shop→greengrocer, phone→null,
        // disused:phone→1, then check_date:shop→null if present.
        for (String k : keys) {
            changes.put(k, null);
            changes.put("disused:" + k, tags.get(k));
        }
        // This loop covers contact keys too, so check_date:opening_hours is removed along with
        // opening_hours.
        for (String k : keys) {
            if (tags.containsKey("check_date:" + k)) {
                changes.put("check_date:" + k, null);
            }
        }
        return changes;
    }

    /** True when check_date or survey:date lies less than 90 days before refMillis. */
    public static boolean hasRecentCheckDate(Map<String, String> tags, long refMillis) {
        for (Map.Entry<String, String> e : tags.entrySet()) {
            String k = e.getKey();
            if (!k.equals("check_date") && !k.equals("survey:date")) continue;
            // A missing or unparseable value gives 0 and never counts as recent.
            long ts = parseDate(e.getValue());
            if (ts > 0 && refMillis - ts < 7776000000L) return true;
        }
        return false;
    }

    /** Parses yyyy-MM-dd or yyyy-MM in UTC; 0 if missing or invalid. */
    public static long parseDate(String value) {
        long millis = 0L;
        if (value == null) {
            return 0L;
        }
        String date = value.trim();
        // A month-only value becomes the first day of that month: yyyy-MM plus "-01" makes 10
        // characters.
        if (date.length() == 7) {
            date = date.concat("-01");
        }
        if (date.length() != 10) {
            return 0L;
        }
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
        // thread-safe. Non-lenient parsing rejects month 13 or day 32 instead of rolling over.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            Date parsed = format.parse(date);
            if (parsed != null) {
                millis = parsed.getTime();
            }
        } catch (ParseException ignored) {}
        // The epoch day or any earlier date yields 0 or less, which callers treat as no date.
        return millis;
    }

    /**
     * One line per removed key: "key=old → disused:key=value" when the change holds the
     * disused: partner, else "key=old → replacement".
     */
    public static String describeChanges(Map<String, String> changes, Map<String, String> oldValues,
                                         String replacement) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : changes.entrySet()) {
            String k = e.getKey();
            // Only removals (null values) produce a line, and each one's disused: partner is
            // printed on that line. A check_date: removal has no partner, so it shows the
            // replacement text.
            if (e.getValue() != null) continue;
            String disusedKey = "disused:" + k;
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (changes.containsKey(disusedKey)) {
                sb.append(k).append('=').append(oldValues.get(k)).append(" \u2192 ")
                        .append(disusedKey).append('=').append(changes.get(disusedKey));
                continue;
            }
            sb.append(k).append('=').append(oldValues.get(k)).append(" \u2192 ").append(replacement);
        }
        return sb.toString();
    }

    /** Distance to a node of the store, Double.MAX_VALUE if it is not loaded. */
    public static double distanceToNode(OsmStore store, long id, double lat, double lon) {
        OsmStore.Node n = store.nodes.get(id);
        if (n == null) {
            return Double.MAX_VALUE;
        }
        return OsmGeoMath.distanceMeters(n.lat, n.lon, lat, lon);
    }

    /** First node or way of the category within 100 m, as "node/&lt;id&gt;" or "way/&lt;id&gt;"; null if none. */
    public static String findNearestTagged(OsmStore store, PoiCategories.PoiCategory category,
                                           double lat, double lon) {
        for (OsmStore.Node n : store.nodes.values()) {
            if (!category.matches(n.tags)) continue;
            // Nodes are scanned before ways, so any node within 100 m wins over a closer way.
            if (OsmGeoMath.distanceMeters(n.lat, n.lon, lat, lon) <= 100.0) {
                return "node/" + n.id;
            }
        }
        for (OsmStore.Way w : store.ways.values()) {
            if (!category.matches(w.tags)) continue;
            if (EditDecider.distanceToWay(store, w, lat, lon) <= 100.0) {
                return "way/" + w.id;
            }
        }
        return null;
    }

    /** Node only: inside a closed, fully loaded building way that carries a business key? */
    public static boolean isInsideBuilding(OsmStore store, OsmStore.Node n) {
        if (n == null) return false;
        for (OsmStore.Way w : store.ways.values()) {
            String b = w.getTag("building");
            // building=no does not count as a building.
            if (b == null || "no".equals(b)) continue;
            long[] refs = w.nodeIds;
            // A closed ring needs three distinct nodes plus the repeated first one, hence at least
            // four refs.
            if (refs.length < 4 || refs[0] != refs[refs.length - 1]) continue;
            // Partly loaded buildings are skipped because their polygon would be incomplete.
            if (!store.hasAllNodes(w)) continue;
            for (String k : PLACE_KEYS) {
                if (!w.tags.containsKey(k)) continue;
                if (EditDecider.isPointInPolygon(store.nodeCoords(w), n.lat, n.lon)) return true;
                break; // only the first business key of the way counts
            }
        }
        return false;
    }

    public static boolean isPlaceClosed(String issue) {
        return "place_closed".equals(issue) || "place_gone".equals(issue);
    }

    /** Contact and detail tags that get the disused: prefix along with the category. */
    public static boolean isContactTag(String key) {
        return key.equals("opening_hours") || key.startsWith("opening_hours:") || key.startsWith("fuel:")
                || key.equals("brand") || key.equals("brand:wikidata") || key.equals("brand:wikipedia")
                || key.equals("phone") || key.equals("contact:phone") || key.equals("website")
                || key.equals("contact:website");
    }

    /** Primary keys of the category alternatives. */
    public static List<String> getPrimaryKeys(PoiCategories.PoiCategory category) {
        List<String> keys = new ArrayList<>();
        for (String a : category.altTags) {
            // "shop=greengrocer+x" gives "shop": the co-tag part is cut first, then the value.
            // Duplicate keys keep their first position.
            String k = a.split("\\+", 2)[0].split("=", 2)[0];
            if (!keys.contains(k)) keys.add(k);
        }
        return keys;
    }

    public static boolean hasMatchingPair(PoiCategories.PoiCategory category, String key, String v) {
        for (String a : category.altTags) {
            // Every alternative must contain "=", otherwise parts[1] does not exist.
            String[] parts = a.split("\\+", 2)[0].split("=", 2);
            if (parts[0].equals(key) && parts[1].equals(v)) return true;
        }
        return false;
    }

    /** True when the category lists the exact alternative key=value. */
    public static boolean containsPair(PoiCategories.PoiCategory category, String key, String v) {
        return category.altTags.contains(key + "=" + v);
    }

    /**
     * Why the report cannot be retagged: "type", "gone", "switch_off", "paused",
     * "type_off", "remote", "accuracy" or "moving"; null if nothing stops it.
     */
    public static String getSkipReason(SurveyRecord r, EditDecider.TrackingState tracking) {
        PoiCategories.PoiCategory category = PoiCategories.findCategory(r.category);
        // Checks run in this order and the first hit wins. "gone" comes before the tracking
        // checks, so a gone report is never judged on switch, pause, type, source, accuracy or
        // speed.
        if (category == null || !isPlaceClosed(r.issue)) {
            return "type";
        }
        if ("place_gone".equals(r.issue)) {
            return "gone";
        }
        if (tracking == null || !tracking.active) {
            return "switch_off";
        }
        if (PauseZones.isInPausedZone(tracking.trackId, r.latitude, r.longitude)) {
            return "paused";
        }
        List<String> enabledTypes = tracking.allowedTypes;
        if (enabledTypes != null && !enabledTypes.contains(category.key)) {
            return "type_off";
        }
        if (!"ride".equals(r.sessionType) && !"sim".equals(r.sessionType)) {
            return "remote";
        }
        // A NaN accuracy or speed fails its check, the same as a value over 15.0 or 8.0.
        if (Double.isNaN(r.accuracyM) || r.accuracyM > 15.0) {
            return "accuracy";
        }
        if (Double.isNaN(r.speedKmh) || r.speedKmh > 8.0) {
            return "moving";
        }
        return null;
    }

    /** True when the element carries a business key whose value is not a pair of the category. */
    public static boolean hasOtherBusinessTag(PoiCategories.PoiCategory category,
                                              Map<String, String> tags) {
        for (String k : PLACE_KEYS) {
            String v = tags.get(k);
            // A value of "no" is not a business. Any other value not listed for this category
            // counts as other business, with co-tag parts ignored.
            if (v != null && !"no".equals(v) && !hasMatchingPair(category, k, v)) return true;
        }
        return false;
    }

    /** True when the element carries a plain key=value alternative of the category (without a co-tag part). */
    public static boolean hasSharedTag(PoiCategories.PoiCategory category, Map<String, String> tags) {
        for (String a : category.altTags) {
            if (a.contains("+")) continue;
            String[] parts = a.split("=", 2);
            if (parts[1].equals(tags.get(parts[0]))) return true;
        }
        return false;
    }
}
