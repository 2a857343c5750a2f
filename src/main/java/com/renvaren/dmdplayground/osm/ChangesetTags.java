/*
 * Builds changeset text: readable comments describing surveyed tags, gates, fords and ride POIs,
 * plus the ordered tag map that carries a comment. Every describe method builds one sentence and
 * passes it through truncate, so no value goes past 255 characters. describeSplitTrack calls
 * describeSurvey with a single made-up point and rewrites its wording. buildTagsWithOptions sets
 * the comment beside fixed source and hashtag values. clusterByDistance groups survey points by
 * distance and does not depend on the other methods.
 */
package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class ChangesetTags {
    /**
     * Null gives an empty string. Longer text keeps its first 255 chars, counted in UTF-16 units,
     * so a character made of two units can be split at the cut.
     */
    public static String truncate(String str) {
        if (str == null) return "";
        return str.length() <= 255 ? str : str.substring(0, 255);
    }

    /**
     * Example: two points with sampleIds 10 and 11, both trackType "track", with tags {surface}
     * and {smoothness}, builtFromPoints true and no vehicle, give "Surface and smoothness of 2
     * tracks, surveyed on a motorcycle ride".
     */
    public static String describeSurvey(List list, boolean builtFromPoints, String vehicle) {
        Set typeTokens = new LinkedHashSet();
        Set trackedRoads = new LinkedHashSet();
        boolean signs = false;
        boolean allTrack = true;
        String[][] mappings = {{"surface", "surface"}, {"smoothness", "smoothness"}, {"tracktype", "track type"}, {"est_width", "estimated width"}, {"4wd_only", "4x4-only sign"}};
        // Each mapping stops at the first point that has its key. The tokens therefore follow the
        // mapping order, not the point order, and each appears at most once.
        for (int t = 0; t < mappings.length; t++) {
            Iterator it = list.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (((SurveyPoint) it.next()).tags.contains(mappings[t][0])) {
                        typeTokens.add(mappings[t][1]);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // Roads are counted by distinct sampleId, so several points on one way count once. A
        // single point whose trackType is not "track" switches the noun to road or roads.
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            SurveyPoint p = (SurveyPoint) it2.next();
            trackedRoads.add(Long.valueOf(p.sampleId));
            if (!"track".equals(p.trackType)) allTrack = false;
            Iterator it3 = p.tags.iterator();
            while (it3.hasNext()) {
                if (ImproveRules.isAccessKey((String) it3.next())) {
                    signs = true;
                }
            }
        }
        if (signs) typeTokens.add("access from signs");
        String what = joinWithAnd(new ArrayList(typeTokens));
        // An empty list keeps allTrack true and counts 0, giving "Tags of 0 tracks, ...".
        if (what.isEmpty()) {
            what = "Tags";
        } else {
            what = Character.toUpperCase(what.charAt(0)) + what.substring(1);
        }
        int roads = trackedRoads.size();
        String thing = allTrack ? roads == 1 ? "track" : "tracks" : roads == 1 ? "road" : "roads";
        String rider = (vehicle == null || vehicle.isEmpty()) ? "motorcycle" : vehicle;
        String mode = builtFromPoints ? "surveyed on a " + rider + " ride" : "surveyed by " + rider;
        // "on" is used only when access signs are the sole token, as in "Access from signs on 1
        // road, surveyed by car"; everything else uses "of".
        return truncate(what + ((typeTokens.size() == 1 && signs) ? " on " : " of ") + roads + " " + thing + ", " + mode);
    }

    /**
     * Greedy grouping that depends on input order: each point joins the first cluster whose centre
     * lies within 5000 m, and otherwise starts a new cluster.
     */
    public static List clusterByDistance(List list) {
        List clusters = new ArrayList();
        // A centre is the cluster's first point and is never recomputed. Members can therefore be
        // up to 10 km apart, and a point near two centres goes to the older cluster.
        List centres = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            SurveyPoint p = (SurveyPoint) it.next();
            int found = -1;
            for (int i = 0; i < clusters.size(); i++) {
                double[] centre = (double[]) centres.get(i);
                if (OsmGeoMath.distanceMeters(centre[0], centre[1], p.lat, p.lon) <= 5000.0d) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                List cluster = new ArrayList();
                cluster.add(p);
                clusters.add(cluster);
                centres.add(new double[]{p.lat, p.lon});
            } else {
                ((List) clusters.get(found)).add(p);
            }
        }
        return clusters;
    }

    /**
     * Three or more items get commas, with " and " only before the last and no comma before it:
     * [a, b, c] gives "a, b and c".
     */
    public static String joinWithAnd(List items) {
        if (items.isEmpty()) return "";
        if (items.size() == 1) return (String) items.get(0);
        if (items.size() == 2) return ((String) items.get(0)) + " and " + ((String) items.get(1));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) out.append(i == items.size() - 1 ? " and " : ", ");
            out.append((String) items.get(i));
        }
        return out.toString();
    }

    /**
     * Extensions are dropped before forming the BCP 47 tag, so "de-DE-u-co-phonebk" becomes
     * "de-DE".
     */
    public static String languageTag(Locale locale) {
        return locale.stripExtensions().toLanguageTag();
    }

    /**
     * Example: tags {surface}, trackType "track" and no vehicle first give "Surface of 1 track,
     * surveyed on a motorcycle ride", which becomes "Surface of part of a track (split where the
     * ride began and ended), surveyed on a motorcycle ride". It is truncated again because the
     * inserted text can push it past the limit.
     */
    public static String describeSplitTrack(Set triggerTags, String trackType, String vehicle) {
        return truncate(describeSurvey(Collections.singletonList(new SurveyPoint(0L, trackType, triggerTags, 0.0d, 0.0d)), true, vehicle).replaceFirst(" (of|on) 1 (track|road), ", " $1 part of a $2 (split where the ride began and ended), "));
    }

    public static String describeRideSurvey(String category, Map tags, String vehicle) {
        String rider = (vehicle == null || vehicle.isEmpty()) ? "motorcycle" : vehicle;
        return truncate(PoiCategories.getPoiLabel(category, tags) + ", surveyed on a " + rider + " ride");
    }

    /**
     * Any kind other than "gate" is worded as a ford. Example: "gate", feature "river", trackType
     * "footway" and builtFromPoints false give "Gate where a river crosses a path, surveyed by
     * motorcycle".
     */
    public static String describeCrossing(String kind, String feature, String trackType, boolean builtFromPoints, String vehicle) {
        String thing = "gate".equals(kind) ? "Gate" : "Ford";
        String road = "track".equals(trackType) ? "track" : ("path".equals(trackType) || "bridleway".equals(trackType) || "footway".equals(trackType) || "cycleway".equals(trackType)) ? "path" : "road";
        String location = (feature == null || "stopped".equals(feature) || "map".equals(feature)) ? " on a " + road : " where a " + feature + " crosses a " + road;
        String rider = (vehicle == null || vehicle.isEmpty()) ? "motorcycle" : vehicle;
        String mode = builtFromPoints ? "surveyed on a " + rider + " ride" : "surveyed by " + rider;
        return truncate(thing + location + ", " + mode);
    }

    public static Map buildTags(String text, String app, String locale, boolean reviewRequested) {
        return buildTagsWithOptions(text, app, locale, reviewRequested, false);
    }

    /**
     * LinkedHashMap keeps insertion order, so tags come out in the order they are put. Locale and
     * review_requested are added only when given.
     */
    public static Map buildTagsWithOptions(String text, String app, String locale, boolean reviewRequested, boolean melPromoted) {
        Map fields = new LinkedHashMap();
        fields.put("created_by", truncate(app));
        fields.put("comment", melPromoted ? truncateWithSuffix(text, "#DMD2Suggestions") : truncate(text));
        fields.put("source", "survey");
        fields.put("hashtags", melPromoted ? "#DMD2;#DMD2Suggestions" : "#DMD2");
        if (locale != null && !locale.isEmpty()) fields.put("locale", truncate(locale));
        if (reviewRequested) fields.put("review_requested", "yes");
        return fields;
    }

    /**
     * The limit is 254 minus the suffix length, which leaves room for the joining space, so the
     * result never exceeds 255. With the 16-char suffix used above, the text is cut to 238 chars.
     */
    public static String truncateWithSuffix(String comment, String suffix) {
        String base = (comment == null ? "" : comment);
        int limit = 254 - suffix.length();
        if (base.length() > limit) base = base.substring(0, limit);
        return base + " " + suffix;
    }

    /**
     * One surveyed sample. The tags set is stored as given, not copied.
     */
    public static final class SurveyPoint {
        public final String trackType;
        public final double lat;
        public final double lon;
        public final Set tags;
        public final long sampleId;

        public SurveyPoint(long s, String t, Set tg, double la, double lo) {
            this.sampleId = s;
            this.trackType = t;
            this.tags = tg;
            this.lat = la;
            this.lon = lo;
        }
    }
}
