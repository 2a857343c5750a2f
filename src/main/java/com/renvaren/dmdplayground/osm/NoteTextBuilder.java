package com.renvaren.dmdplayground.osm;

import java.util.Locale;
import java.util.Map;

/**
 * Texts of the OSM notes for rider reports: the intro sentences, the "On the map"
 * block and the ride footer.
 */
public abstract class NoteTextBuilder {

    /** " On the map: "Name"." – skipped for null/blank names. */
    public static void appendOnTheMap(StringBuilder sb, String name) {
        // Whitespace-only names count as blank, and a printed name is trimmed.
        if (name == null || name.trim().isEmpty()) return;
        sb.append(" On the map: \"").append(name.trim()).append("\".");
    }

    /** " Surveyed on DATE." plus the ride footer; #DMD2Suggestions is optional. */
    public static String appendFooter(StringBuilder sb, String date, String rideType, boolean suggestions) {
        // This always writes "Surveyed on", so notes not reported on the spot cannot use this
        // footer.
        sb.append(" Surveyed on ").append(date).append('.');
        sb.append("\n\nSeen on a ").append(rideType == null || rideType.isEmpty() ? "motorcycle" : rideType);
        sb.append(" ride and reported with DMD2 #DMD2");
        if (suggestions) sb.append(' ').append("#DMD2Suggestions");
        // The whole text is returned, so callers can finish a builder with this call.
        return sb.toString();
    }

    /** Opening sentence of the closed note ("A DMD2 rider reports …"), null for an unknown category. */
    public static String buildClosedIntro(String poiCategoryKey, boolean gone) {
        PoiCategories.PoiCategory category = PoiCategories.findCategory(poiCategoryKey);
        if (category == null) return null;
        StringBuilder sb = new StringBuilder();
        // Labels are lowercased with Locale.ROOT so the text does not change with the device
        // language.
        sb.append("A DMD2 rider reports the ").append(category.label.toLowerCase(Locale.ROOT))
                .append(" here ").append(gone
                        ? "is gone: nothing is left of it." : "is closed for good.");
        return sb.toString();
    }

    /**
     * Note for a "place is closed" report.
     *
     * @param placeType   category key of the place
     * @param gone        true for a gone place, false for a closed one
     * @param mapName     name of the OSM element, may be null or blank
     * @param surveyed    true when reported on the spot
     * @param date        report date, already formatted by the caller
     * @param rideType    ride type, null or empty maps to "motorcycle"
     * @param suggestions true to append #DMD2Suggestions
     */
    public static String buildClosedNote(String placeType, boolean gone, String mapName,
                                         boolean surveyed, String date, String rideType,
                                         boolean suggestions) {
        // StringBuilder rejects a null string, so placeType must name a known category.
        // buildClosedIntro returns null otherwise.
        StringBuilder sb = new StringBuilder(buildClosedIntro(placeType, gone));
        appendOnTheMap(sb, mapName);
        // The footer is written inline here because appendFooter always writes "Surveyed on",
        // which does not fit a report made away from the spot.
        if (surveyed) {
            sb.append(" Surveyed on ").append(date).append('.');
        } else {
            sb.append(" Reported on ").append(date).append(" (not from the spot).");
        }
        sb.append(gone ? " Please check what is left and update or remove the place."
                : " Please check it and mark it disused if so.");
        // A null or empty ride type reads as "motorcycle", as in appendFooter.
        sb.append("\n\nSeen on a ").append(rideType == null || rideType.isEmpty() ? "motorcycle" : rideType);
        sb.append(" ride and reported with DMD2 #DMD2");
        if (suggestions) sb.append(" #DMD2Suggestions");
        return sb.toString();
    }

    /** Opening sentence of the name note, null for an unknown category. */
    public static String buildNameIntro(String poiCategoryKey) {
        PoiCategories.PoiCategory category = PoiCategories.findCategory(poiCategoryKey);
        if (category == null) return null;
        return "A DMD2 rider reports a different name or brand for the "
                + category.label.toLowerCase(Locale.ROOT) + " here.";
    }

    /** Note for a "place has a different name or brand" report, with the seen name/brand values. */
    public static String buildNameNote(String placeType, String mapName,
                                       Map<String, String> tags, String date, String rideType,
                                       boolean suggestions) {
        // tags must not be null. The name and brand sentences appear only for keys that are
        // present, with brand after name.
        StringBuilder sb = new StringBuilder(buildNameIntro(placeType));
        appendOnTheMap(sb, mapName);
        if (tags.get("name") != null) {
            sb.append(" Name seen on the place: \"").append(tags.get("name")).append("\".");
        }
        if (tags.get("brand") != null) {
            sb.append(" Brand seen on the sign: \"").append(tags.get("brand")).append("\".");
        }
        sb.append(" Surveyed on ").append(date).append('.');
        sb.append("\n\nSeen on a ").append(rideType == null || rideType.isEmpty() ? "motorcycle" : rideType);
        sb.append(" ride and reported with DMD2 #DMD2");
        if (suggestions) sb.append(" #DMD2Suggestions");
        return sb.toString();
    }

    public static String buildFuelIntro() {
        return "A DMD2 rider reports different fuels at the fuel station here.";
    }

    /** Note for a "fuels differ" report; lists the fuel tags seen at the pumps. */
    public static String buildFuelNote(String mapName, Map<String, String> observed,
                                       String date, String rideType, boolean suggestions) {
        StringBuilder sb = new StringBuilder(buildFuelIntro());
        appendOnTheMap(sb, mapName);
        sb.append(" Seen at the pumps:");
        // Entries are joined with "; " in the map's iteration order. An empty map leaves " Seen at
        // the pumps:." with nothing listed.
        boolean first = true;
        for (Map.Entry<String, String> e : observed.entrySet()) {
            sb.append(first ? " " : "; ").append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        sb.append(". Please check them against the map.");
        return appendFooter(sb, date, rideType, suggestions);
    }

    /** Opening sentence of the opening hours note, null for an unknown category. */
    public static String buildHoursIntro(String poiCategoryKey) {
        PoiCategories.PoiCategory category = PoiCategories.findCategory(poiCategoryKey);
        if (category == null) return null;
        return "A DMD2 rider reports different opening hours for the "
                + category.label.toLowerCase(Locale.ROOT) + " here.";
    }

    /** Note for an "opening hours differ" report; the map hours are left out when null. */
    public static String buildHoursNote(String poiCategoryKey, String mapName, String mapHours,
                                        String signHours, String date, String rideType,
                                        boolean suggestions) {
        StringBuilder sb = new StringBuilder(buildHoursIntro(poiCategoryKey));
        appendOnTheMap(sb, mapName);
        // A null mapHours drops the map sentence, but the sign hours are always written.
        if (mapHours != null) {
            sb.append(" Hours on the map: \"").append(mapHours).append("\".");
        }
        sb.append(" Hours on the sign: \"").append(signHours).append("\".");
        return appendFooter(sb, date, rideType, suggestions);
    }

    /**
     * "A X that is not in OpenStreetMap is here." — vowel-initial labels take "An ",
     * all others "A ". Without the primary tag in the tags, the first tag option of
     * the category is named instead.
     */
    public static String buildNotFoundText(String poiCategoryKey, Map<String, String> tags) {
        PoiCategories.PoiCategory category = PoiCategories.findCategory(poiCategoryKey);
        if (category == null) return null;
        String label = PoiCategories.getPoiLabel(poiCategoryKey, tags)
                .toLowerCase(Locale.ROOT);
        String example;
        // Without tags, or without the primary key in them, tagOptions.get(0) is named, so the
        // category needs at least one tag option.
        if (tags != null && tags.get(category.primaryKey()) != null) {
            example = category.primaryKey() + "=" + tags.get(category.primaryKey());
        } else {
            example = (String) category.tagOptions.get(0);
        }
        // Only the lowercased label's first letter is tested against a, e, i, o and u. For
        // example, "ice cream shop" gives "An ice cream shop …".
        return ("aeiou".indexOf(label.charAt(0)) >= 0 ? "An " : "A ")
                + label + " that is not in OpenStreetMap is here (" + example + ").";
    }

    /** Note for a place that is not in OpenStreetMap, with name, brand and repair service if known. */
    public static String buildServiceNote(String poiCategoryKey, Map<String, String> tags,
                                          String rideType, boolean suggestions) {
        StringBuilder sb = new StringBuilder(buildNotFoundText(poiCategoryKey, tags));
        if (tags != null) {
            if (tags.get("name") != null) {
                sb.append(" Name: ").append(tags.get("name")).append('.');
            }
            if (tags.get("brand") != null) {
                sb.append(" Brand: ").append(tags.get("brand")).append('.');
            }
            // Only the exact value "yes" adds the repairs sentence.
            if ("yes".equals(tags.get("service:vehicle:repair"))) {
                sb.append(" Does repairs.");
            }
        }
        sb.append("\n\nSeen on a ").append(rideType == null || rideType.isEmpty() ? "motorcycle" : rideType);
        sb.append(" ride and reported with DMD2 #DMD2");
        if (suggestions) sb.append(" #DMD2Suggestions");
        return sb.toString();
    }

    /** True when the row text (as produced by warningText) shows the report type. */
    public static boolean hasMatchingWarning(String rowText, String issue) {
        String text = warningText(issue);
        // This is a prefix match on the trimmed row text. A null or unknown issue never matches,
        // since warningText returns null for it.
        return text != null && rowText != null && rowText.trim().startsWith(text);
    }

    /** Opening sentence of a road warning note, null for an unknown issue. */
    public static String warningText(String issue) {
        if (issue == null) {
            return null;
        }
        switch (issue) {
            case "barrier":
                return "The road is blocked here (a barrier, chain, bollards or boulders).";
            case "ford":
                return "The road crosses water here (a ford).";
            case "gate":
                return "There is a gate across the road here.";
            case "washout":
                return "The road is washed out or badly damaged here.";
            case "low_clearance":
                return "Low clearance here (branches, a bridge or a tunnel): tall vehicles may not pass.";
            case "missing_track":
                return "A track that is not in OpenStreetMap passes here.";
            default:
                return null;
        }
    }

    /** Note for a road warning report, with detail text, road and GPS trace if given. */
    public static String buildWarningNote(String issue, String roadText, String barrierType,
                                          String gpsTrack, String rideType, boolean suggestions) {
        // warningText is null for an unknown issue and the StringBuilder constructor throws on
        // null, so only the six listed issues can be built.
        StringBuilder sb = new StringBuilder(warningText(issue));
        if (barrierType != null && !barrierType.trim().isEmpty()) {
            // The barrier type is added as free text after the sentence's full stop.
            sb.append(' ').append(barrierType.trim());
        }
        if (roadText != null && !roadText.trim().isEmpty()) {
            sb.append(" Road: ").append(roadText.trim()).append('.');
        }
        if (gpsTrack != null && !gpsTrack.trim().isEmpty()) {
            // The GPS trace goes in its own paragraph before the footer.
            sb.append("\n\nGPS trace: ").append(gpsTrack.trim());
        }
        sb.append("\n\nSeen on a ").append(rideType == null || rideType.isEmpty() ? "motorcycle" : rideType);
        sb.append(" ride and reported with DMD2 #DMD2");
        if (suggestions) sb.append(" #DMD2Suggestions");
        return sb.toString();
    }

}
