package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Changeset comments and tags, and the grouping of edits into changesets.
 */
public final class ChangesetComposer {

    /**
     * Static helpers only; never instantiated.
     */
    private ChangesetComposer() {}

    /** The app-wide changeset hashtag. */
    public static final String HASHTAG = "#DMD2";

    /** The second hashtag, added for changesets of suggested edits. */
    public static final String HASHTAG_SUGGESTIONS = "#DMD2Suggestions";

    /** Longest value a tag is given; longer ones are clipped. */
    static final int MAX_TAG_LENGTH = 255;

    public static final class Change {
        public final long wayId;
        public final String highway;
        /** The keys written. */
        public final Set<String> keys;
        public final double lat;
        public final double lon;

        public Change(long wayId, String highway, Set<String> keys, double lat, double lon) {
            this.wayId = wayId;
            this.highway = highway;
            this.keys = keys;
            this.lat = lat;
            this.lon = lon;
        }
    }

    // ---- comments -----------------------------------------------------------------------------

    /**
     * What was written, as a reviewable sentence.
     * <p>
     * {@code "Surface and smoothness of 41 tracks, surveyed on a motorcycle ride"}
     */
    public static String comment(List<Change> changes, boolean fromRide, String bikeName) {
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        LinkedHashSet<Long> ways = new LinkedHashSet<>();
        boolean allTracks = true;
        boolean maxWidth = false;
        for (Change change : changes) {
            ways.add(change.wayId);
            if (!"track".equals(change.highway)) allTracks = false;
            // Any key ImproveRules.isAccessKey accepts adds the single phrase "access from signs",
            // however many such keys there are.
            for (String key : change.keys) if (ImproveRules.isAccessKey(key)) maxWidth = true;
        }
        // The order of these checks fixes the order of the words in the sentence, whatever order
        // the keys arrive in.
        if (changes.stream().anyMatch(c -> c.keys.contains("surface"))) fields.add("surface");
        if (changes.stream().anyMatch(c -> c.keys.contains("smoothness"))) fields.add("smoothness");
        if (changes.stream().anyMatch(c -> c.keys.contains("tracktype"))) fields.add("track type");
        if (changes.stream().anyMatch(c -> c.keys.contains("est_width"))) fields.add("estimated width");
        if (changes.stream().anyMatch(c -> c.keys.contains("4wd_only"))) fields.add("4x4-only sign");
        if (maxWidth) fields.add("access from signs");

        String what = joinWords(new ArrayList<>(fields));
        // With no recognised key the sentence starts with "Tags", so charAt(0) below never sees an
        // empty string.
        if (what.isEmpty()) what = "Tags";
        what = Character.toUpperCase(what.charAt(0)) + what.substring(1);

        // n counts distinct way ids, so several changes to one way count once. One non-track
        // change makes the whole sentence say "roads". An empty list gives "Tags of 0 tracks,
        // ...".
        int n = ways.size();
        String kind = allTracks ? (n == 1 ? "track" : "tracks") : (n == 1 ? "road" : "roads");
        String bike = (bikeName == null || bikeName.isEmpty()) ? "motorcycle" : bikeName;
        String source = fromRide ? "surveyed on a " + bike + " ride" : "surveyed by " + bike;

        // "on" when access from signs is the only thing written, "of" otherwise.
        String connector = (fields.size() == 1 && maxWidth) ? " on " : " of ";
        // Clipped to MAX_TAG_LENGTH, since a long bike name can push the sentence past it.
        return clip(what + connector + n + " " + kind + ", " + source);
    }

    /**
     * A gate or a ford, and the kind of way it sits on.
     */
    public static String pointComment(String marker, String gateKind, String roadHighway,
                                      boolean fromRide, String bikeName) {
        // Any marker other than "gate" reads as "Ford".
        String what = "gate".equals(marker) ? "Gate" : "Ford";
        // A null, "stopped" or "map" gate kind gives "on a track"; any other kind is named, e.g.
        // "Gate where a X crosses a road, ...".
        String road = (gateKind != null && !"stopped".equals(gateKind) && !"map".equals(gateKind))
                ? ("where a " + gateKind + " crosses a " + roadKind(roadHighway))
                : ("on a " + roadKind(roadHighway));
        String bike = (bikeName == null || bikeName.isEmpty()) ? "motorcycle" : bikeName;
        String source = fromRide ? "surveyed on a " + bike + " ride" : "surveyed by " + bike;
        return clip(what + " " + road + ", " + source);
    }

    private static String roadKind(String highway) {
        // Paths, bridleways, footways and cycleways all read as "path"; anything else but a track
        // reads as "road".
        if ("track".equals(highway)) return "track";
        if ("path".equals(highway) || "bridleway".equals(highway)
                || "footway".equals(highway) || "cycleway".equals(highway)) return "path";
        return "road";
    }

    /**
     * A single way that is part of a ride split where the ride began and ended.
     */
    public static String partComment(Set<String> keys, String highway, String bikeName) {
        // Reuses comment() so the wording stays in one place.
        String base = comment(Collections.singletonList(
                new Change(0L, highway, keys, 0, 0)), true, bikeName);
        // Keep the verb; only the note about the split is added.
        return clip(base.replaceFirst(" (of|on) 1 (track|road), ", " $1 part of a $2 (split where the ride began and ended), "));
    }

    // ---- tags ---------------------------------------------------------------------------------

    /** The non-geographic tags every changeset carries, including DMD2's hashtag. */
    public static Map<String, String> tags(String comment, String createdBy, String locale,
                                           boolean reviewRequested) {
        return tags(comment, createdBy, locale, reviewRequested, false);
    }

    /**
     * @param suggested true to add {@link #HASHTAG_SUGGESTIONS} alongside {@link #HASHTAG}
     */
    public static Map<String, String> tags(String comment, String createdBy, String locale,
                                           boolean reviewRequested, boolean suggested) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        // clip turns a null creator into "".
        out.put("created_by", clip(createdBy));
        // The suggestions hashtag is appended to the comment, which is trimmed to make room for it.
        out.put("comment", suggested ? withHashtag(comment, HASHTAG_SUGGESTIONS) : clip(comment));
        out.put("source", "survey");
        // Several hashtags are separated by ";".
        out.put("hashtags", suggested ? (HASHTAG + ";" + HASHTAG_SUGGESTIONS) : HASHTAG);
        // The locale tag is left out entirely when null or empty.
        if (locale != null && !locale.isEmpty()) out.put("locale", clip(locale));
        if (reviewRequested) out.put("review_requested", "yes");
        return out;
    }

    /** BCP 47 language tag, without extensions. */
    public static String localeTag(Locale locale) {
        // Locale "de_DE" gives "de-DE"; extensions such as "-u-..." are removed.
        return locale.stripExtensions().toLanguageTag();
    }

    // ---- grouping -----------------------------------------------------------------------------

    /**
     * Edits mapped within {@value #GROUP_RADIUS_M} m of a group's first edit share a changeset;
     * anything else starts another.
     */
    public static final double GROUP_RADIUS_M = 5_000;

    /**
     * First fit: a change joins the first group, in creation order, whose anchor lies within 5 km.
     * Anchors never move, so two edits in one group can be up to 10 km apart. Input order is kept
     * inside each group.
     */
    public static List<List<Change>> groupByArea(List<Change> changes) {
        List<List<Change>> groups = new ArrayList<>();
        List<double[]> anchors = new ArrayList<>();
        for (Change change : changes) {
            int found = -1;
            for (int i = 0; i < groups.size(); i++) {
                double[] a = anchors.get(i);
                if (OsmWayMatcher.distanceM(a[0], a[1], change.lat, change.lon) <= GROUP_RADIUS_M) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                List<Change> g = new ArrayList<>();
                g.add(change);
                groups.add(g);
                anchors.add(new double[]{change.lat, change.lon});
            } else {
                groups.get(found).add(change);
            }
        }
        return groups;
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static String joinWords(List<String> items) {
        // ["surface", "smoothness", "track type"] gives "surface, smoothness and track type",
        // without a comma before "and".
        if (items.isEmpty()) return "";
        if (items.size() == 1) return items.get(0);
        if (items.size() == 2) return items.get(0) + " and " + items.get(1);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) s.append(i == items.size() - 1 ? " and " : ", ");
            s.append(items.get(i));
        }
        return s.toString();
    }

    static String clip(String s) {
        // null becomes "", so a tag value is never null.
        if (s == null) return "";
        return s.length() <= MAX_TAG_LENGTH ? s : s.substring(0, MAX_TAG_LENGTH);
    }

    /**
     * Truncate {@code comment} so the given hashtag can be appended without exceeding
     * {@link #MAX_TAG_LENGTH}, then append it.
     */
    static String withHashtag(String comment, String hashtag) {
        // The extra 1 is the space before the hashtag. For "#DMD2Suggestions" (16 chars) reserve
        // is 17, the base at most 238 chars, and the result at most 255.
        final int reserve = hashtag.length() + 1;
        final int maxBase = MAX_TAG_LENGTH - reserve;
        String base = comment == null ? "" : comment;
        if (base.length() > maxBase) base = base.substring(0, maxBase);
        return base + " " + hashtag;
    }
}
