package com.renvaren.dmdplayground.osm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A rider's survey of a place's details (issues place_fix, place_fuel and place_hours), written
 * straight onto the mapped place where it can be matched surely, else sent as a note.
 * The answers stand in the record's tagText as "key=value" lines: name and brand for a fix, the
 * FuelTypes.SURVEY_KEYS answered yes or no for fuels, and for opening hours "answer" (same,
 * differs, 24/7 or unsure), "opening_hours" (the hours on the sign) and "was:opening_hours" (the
 * map's hours when surveyed).
 */
public final class PlaceEdits {

    public enum PlaceAction { EDIT, NOTE, ALREADY, DROP }

    /** The matched element and the tag changes to write (a null value removes the key). */
    public static final class PlaceMatch {
        public final PlaceAction action;
        public final String reason;
        public final String osmType;
        public final long osmId;
        public final int version;
        public final Map<String, String> changes;
        /** The element's values of the changed keys before the edit. */
        public final Map<String, String> changeValues;
        public final Map<String, String> originalTags;

        PlaceMatch(PlaceAction action, String reason, WayMatcher.MatchResult m,
                Map<String, String> changes, Map<String, String> changeValues) {
            this.action = action;
            this.reason = reason;
            this.osmType = m != null ? m.type : null;
            this.osmId = m != null ? m.id : 0L;
            this.version = m != null ? m.version : 0;
            this.originalTags = m != null ? m.tags : null;
            this.changes = changes;
            this.changeValues = changeValues;
        }
    }

    private PlaceEdits() {}

    /** Null when the report may be written onto the map, else why not (the same checks as a retag). */
    public static String skipReason(SurveyRecord r, EditDecider.TrackingState tracking) {
        PoiCategories.PoiCategory category = PoiCategories.findCategory(r.category);
        if (category == null || !FuelTypes.isFuelIssue(r.issue)) return "type";
        if (isUncertainPlace(r)) return "unsure";
        if (tracking == null || !tracking.active) return "switch_off";
        if (PauseZones.isInPausedZone(tracking.trackId, r.latitude, r.longitude)) return "paused";
        if (tracking.allowedTypes != null && !tracking.allowedTypes.contains(category.key)) return "type_off";
        if (!"ride".equals(r.sessionType) && !"sim".equals(r.sessionType)) return "remote";
        if (Double.isNaN(r.accuracyM) || r.accuracyM > 15.0) return "accuracy";
        if (Double.isNaN(r.speedKmh) || r.speedKmh > 8.0) return "moving";
        return null;
    }

    /** The rider was not sure which place the answer is about. */
    public static boolean isUncertainPlace(SurveyRecord r) {
        return "unsure".equals(answers(r).get("answer"));
    }

    public static PlaceMatch matchPlace(OsmStore store, SurveyRecord r, EditDecider.TrackingState tracking) {
        String stop = skipReason(r, tracking);
        if (stop != null) return new PlaceMatch(PlaceAction.NOTE, stop, null, null, null);
        WayMatcher.MatchResult m = WayMatcher.findBestMatch(store, r.category,
                PlaceRetagger.getReportLat(r), PlaceRetagger.getReportLon(r), r.mapName);
        if (m.status == WayMatcher.MatchStatus.NONE) return new PlaceMatch(PlaceAction.NOTE, "no_match", null, null, null);
        if (m.status == WayMatcher.MatchStatus.UNCLEAR) return new PlaceMatch(PlaceAction.DROP, "unclear", null, null, null);
        if ("relation".equals(m.type)) return new PlaceMatch(PlaceAction.NOTE, "relation", m, null, null);
        Map<String, String> wanted = wantedTags(r);
        if (wanted == null) return new PlaceMatch(PlaceAction.NOTE, "no_answer", m, null, null);
        Map<String, String> changes = new LinkedHashMap<>();
        Map<String, String> changeValues = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : wanted.entrySet()) {
            String before = m.tags.get(e.getKey());
            if (e.getValue().equals(before)) continue;
            changes.put(e.getKey(), e.getValue());
            changeValues.put(e.getKey(), before);
        }
        if (changes.isEmpty()) return new PlaceMatch(PlaceAction.ALREADY, null, m, changes, changeValues);
        return new PlaceMatch(PlaceAction.EDIT, null, m, changes, changeValues);
    }

    /** The tags the answer asks for, or null when it asks for none. */
    static Map<String, String> wantedTags(SurveyRecord r) {
        Map<String, String> wanted;
        if ("place_fix".equals(r.issue)) {
            wanted = fixTags(r);
        } else if ("place_fuel".equals(r.issue)) {
            wanted = fuelTags(r);
        } else {
            String answer = hoursAnswer(r);
            String hours = "24/7".equals(answer) ? "24/7" : "differs".equals(answer) ? hoursText(r) : null;
            wanted = new LinkedHashMap<>();
            if (hours != null && !hours.trim().isEmpty()) wanted.put("opening_hours", hours.trim());
        }
        return wanted.isEmpty() ? null : wanted;
    }

    public static Map<String, String> fixTags(SurveyRecord r) {
        Map<String, String> tags = new LinkedHashMap<>();
        for (String key : new String[]{"name", "brand"}) {
            String value = PoiCategories.normalizeName(answers(r).get(key));
            if (value != null) tags.put(key, value);
        }
        return tags;
    }

    public static Map<String, String> fuelTags(SurveyRecord r) {
        Map<String, String> tags = new LinkedHashMap<>();
        Map<String, String> answers = answers(r);
        for (String key : FuelTypes.SURVEY_KEYS) {
            String value = answers.get(key);
            if ("yes".equals(value) || "no".equals(value)) tags.put(key, value);
        }
        return tags;
    }

    public static String hoursAnswer(SurveyRecord r) { return answers(r).get("answer"); }

    public static String hoursText(SurveyRecord r) { return answers(r).get("opening_hours"); }

    public static String currentHours(SurveyRecord r) { return answers(r).get("was:opening_hours"); }

    private static Map<String, String> answers(SurveyRecord r) {
        return PoiCategories.parseTagText(r.tagText);
    }

    /** "yyyy-MM-dd" (UTC) of the ride, for the note's footer. */
    public static String rideLabel(long rideMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(rideMillis > 0 ? rideMillis : System.currentTimeMillis()));
    }

    /** Changeset comment: the place's label and the tags written. */
    public static String describeChange(SurveyRecord r, Map<String, String> changes) {
        StringBuilder sb = new StringBuilder(
                PoiCategories.getPoiLabel(r.category, PoiCategories.parseTagText(r.tagText)));
        String sep = ": ";
        for (Map.Entry<String, String> e : changes.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = ", ";
        }
        return sb.toString();
    }

    /** "key=value" lines; a null value (a removed key) is written "key=". */
    public static String encodeTags(Map<String, String> tags) {
        if (tags == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    /** The inverse of encodeTags: an empty value reads back as null. */
    public static Map<String, String> parseTags(String text) {
        Map<String, String> tags = new LinkedHashMap<>();
        Map<?, ?> parsed = PoiCategories.parseTagText(text);
        for (Map.Entry<?, ?> e : parsed.entrySet()) {
            String value = (String) e.getValue();
            tags.put((String) e.getKey(), value.isEmpty() ? null : value);
        }
        return tags;
    }

    /** original with changes applied; a null value removes the key. */
    public static Map<String, String> mergeTags(Map<String, String> original, Map<String, String> changes) {
        Map<String, String> merged = new LinkedHashMap<>(original);
        for (Map.Entry<String, String> e : changes.entrySet()) {
            if (e.getValue() == null) merged.remove(e.getKey()); else merged.put(e.getKey(), e.getValue());
        }
        return merged;
    }
}
