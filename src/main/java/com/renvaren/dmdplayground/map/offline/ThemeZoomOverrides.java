/*
 * Rewrites a theme XML string by finding marker comments for POIs, labels and road types, then
 * changing the zoom-min attribute on the first <m tag that starts shortly after each marker. All
 * three methods use the same scan. For each override whose id the matching registry resolves, they
 * search forward from the start of the string and patch the tag. They then splice the new tag into
 * a rebuilt string and resume the search just past it. They keep no state and return the rebuilt
 * string, and only the road method can add a missing zoom-min attribute and logs counts.
 */
package com.renvaren.dmdplayground.map.offline;

import android.util.Log;

import com.renvaren.dmdplayground.map.poi.LabelRegistry;
import com.renvaren.dmdplayground.map.poi.PoiRegistry;
import com.renvaren.dmdplayground.map.road.RoadRegistry;

import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers that rewrite a vtm theme XML to apply per-entity zoom-min
 * overrides.
 *
 * Each entity is identified by a marker comment in the XML preceding its
 * rule. We locate the marker, then patch the first {@code <m >} tag that
 * follows within a short distance.
 */
public final class ThemeZoomOverrides {

    /**
     * Log tag for the road override messages only; the POI and label methods log nothing.
     */
    private static final String TAG = "MapFileManager";

    /**
     * Private constructor: the class only offers static methods and is never instantiated.
     */
    private ThemeZoomOverrides() {}

    /**
     * Patch a theme XML to apply per-POI zoom-min overrides. Returns the
     * input unchanged if overrides is empty.
     */
    public static String applyPoiZoomOverrides(String xml, Map<String, Integer> poiOverrides) {
        // Each entry is applied to the string left by the previous one. If ids "x" and "x_y" both
        // have overrides, a rule after a "<!--POI:x_y-->" marker is patched twice, and the entry
        // iterated last keeps its value.
        for (Map.Entry<String, Integer> override : poiOverrides.entrySet()) {
            String poiId = override.getKey();
            int zoom = override.getValue();
            // Ids that PoiRegistry.getById does not resolve are skipped without touching the XML.
            if (PoiRegistry.getById(poiId) == null) continue;

            // Prefix has no closing "-->", so sub-entity markers are found too. It also matches
            // longer ids that share the prefix, which the check below filters out.
            String markerStart = "<!--POI:" + poiId;
            int searchFrom = 0;
            while (searchFrom < xml.length()) {
                int markerPos = xml.indexOf(markerStart, searchFrom);
                if (markerPos < 0) break;
                // markerEnd is the index of "-->", so the marker text ends at markerEnd + 3. With
                // no terminator left, no later marker can be complete, so the loop stops.
                int markerEnd = xml.indexOf("-->", markerPos);
                if (markerEnd < 0) break;
                String fullMarker = xml.substring(markerPos, markerEnd + 3);
                // Accept the exact POI id or one of its sub-entities (id + "_" + suffix)
                String extractedId = fullMarker.replace("<!--POI:", "").replace("-->", "");
                // Worked example for poiId "x": "<!--POI:x-->" and "<!--POI:x_y-->" pass, while
                // "<!--POI:xy-->" is skipped by resuming just after its "-->".
                if (!extractedId.equals(poiId) && !extractedId.startsWith(poiId + "_")) {
                    searchFrom = markerEnd + 3;
                    continue;
                }
                int ruleStart = xml.indexOf("<m ", markerEnd);
                // The rule must start fewer than 200 characters after the marker ends, since
                // markerEnd + 203 is marker end + 200. Example: "-->" at 47 ends the marker at 50,
                // so a tag at 249 is patched and one at 250 is skipped.
                if (ruleStart < 0 || ruleStart >= markerEnd + 203) {
                    searchFrom = markerEnd + 3;
                    continue;
                }
                // indexOf gives -1 when no ">" follows. The character at ruleStart is "<", so the
                // result can never equal ruleStart, and this test only catches the missing ">"
                // case.
                int ruleEnd = xml.indexOf(">", ruleStart);
                if (ruleEnd <= ruleStart) {
                    searchFrom = markerEnd + 3;
                    continue;
                }
                String ruleTag = xml.substring(ruleStart, ruleEnd + 1);
                // Replaces only the first zoom-min whose quoted value is all digits. A tag without
                // one, or with a non-digit value, comes back unchanged.
                String newTag = ruleTag.replaceFirst("zoom-min=\"\\d+\"", "zoom-min=\"" + zoom + "\"");
                if (!newTag.equals(ruleTag)) {
                    // The new tag can differ in length from the old one, so the search resumes
                    // from a position in the rebuilt string, just past the patched tag.
                    xml = xml.substring(0, ruleStart) + newTag + xml.substring(ruleEnd + 1);
                    searchFrom = ruleStart + newTag.length();
                } else {
                    // No change means no numeric zoom-min; resuming past this marker keeps the
                    // loop moving forward.
                    searchFrom = markerEnd + 3;
                }
            }
        }
        return xml;
    }

    /**
     * Patch a theme XML to apply per-label zoom-min overrides. Returns the
     * input unchanged if overrides is empty.
     */
    public static String applyLabelZoomOverrides(String xml, Map<String, Integer> labelOverrides) {
        for (Map.Entry<String, Integer> override : labelOverrides.entrySet()) {
            String labelId = override.getKey();
            int zoom = override.getValue();
            if (LabelRegistry.getById(labelId) == null) continue;

            // The full marker, including "-->", is matched, so only the exact label id is patched
            // and sub-entities are not. This is the same string LabelRegistry stores as xmlMarker.
            String marker = "<!--LABEL:" + labelId + "-->";
            int searchFrom = 0;
            while (searchFrom < xml.length()) {
                int markerPos = xml.indexOf(marker, searchFrom);
                if (markerPos < 0) break;
                int ruleStart = xml.indexOf("<m ", markerPos + marker.length());
                // The window is 200 characters counted from the end of the marker, the same
                // distance the POI and road methods allow.
                if (ruleStart < 0 || ruleStart >= markerPos + marker.length() + 200) {
                    searchFrom = markerPos + marker.length();
                    continue;
                }
                int ruleEnd = xml.indexOf(">", ruleStart);
                if (ruleEnd <= ruleStart) {
                    searchFrom = markerPos + marker.length();
                    continue;
                }
                String ruleTag = xml.substring(ruleStart, ruleEnd + 1);
                String newTag = ruleTag.replaceFirst("zoom-min=\"\\d+\"", "zoom-min=\"" + zoom + "\"");
                if (!newTag.equals(ruleTag)) {
                    xml = xml.substring(0, ruleStart) + newTag + xml.substring(ruleEnd + 1);
                    searchFrom = ruleStart + newTag.length();
                } else {
                    searchFrom = markerPos + marker.length();
                }
            }
        }
        return xml;
    }

    /**
     * Patch a theme XML to apply per-road-type zoom-min overrides. Returns
     * the input unchanged if overrides is empty.
     */
    public static String applyRoadZoomOverrides(String xml, Map<String, Integer> roadOverrides) {
        // Sums patched tags over all road ids, used only in the final log line.
        int totalModified = 0;

        for (Map.Entry<String, Integer> override : roadOverrides.entrySet()) {
            String roadId = override.getKey();
            int zoom = override.getValue();
            // Unknown road ids are logged as a warning, whereas unknown POI or label ids are
            // skipped silently.
            if (RoadRegistry.getById(roadId) == null) {
                Log.w(TAG, "Road override skipped — unknown road: " + roadId);
                continue;
            }

            String markerPattern = "<!--ROAD:" + roadId;
            int modifiedForThis = 0;
            int searchFrom = 0;

            while (searchFrom < xml.length()) {
                int markerPos = xml.indexOf(markerPattern, searchFrom);
                if (markerPos < 0) break;

                int markerEnd = xml.indexOf("-->", markerPos);
                if (markerEnd < 0) break;

                String fullMarker = xml.substring(markerPos, markerEnd + 3);
                String extractedId = fullMarker.replace("<!--ROAD:", "").replace("-->", "");
                // Only an exact id match is accepted. For roadId "x", a "<!--ROAD:x_y-->" marker
                // is skipped, unlike in the POI method.
                if (!extractedId.equals(roadId)) {
                    searchFrom = markerEnd + 3;
                    continue;
                }

                int ruleStart = xml.indexOf("<m ", markerEnd);
                if (ruleStart < 0 || ruleStart >= markerEnd + 203) {
                    searchFrom = markerEnd + 3;
                    continue;
                }

                int ruleEnd = xml.indexOf(">", ruleStart);
                if (ruleEnd <= ruleStart) {
                    searchFrom = markerEnd + 3;
                    continue;
                }

                String ruleTag = xml.substring(ruleStart, ruleEnd + 1);
                String newTag;

                // A tag that already contains zoom-min= gets its numeric value replaced. Otherwise
                // the attribute is inserted right after "<m ", so for zoom 14 "<m k="v">" becomes
                // "<m zoom-min="14" k="v">".
                if (ruleTag.contains("zoom-min=")) {
                    newTag = ruleTag.replaceFirst("zoom-min=\"\\d+\"", "zoom-min=\"" + zoom + "\"");
                } else {
                    newTag = ruleTag.replaceFirst("<m ", "<m zoom-min=\"" + zoom + "\" ");
                }

                // Unchanged only when zoom-min= is present without a digits-only quoted value;
                // such a tag is left alone and not counted.
                if (!newTag.equals(ruleTag)) {
                    xml = xml.substring(0, ruleStart) + newTag + xml.substring(ruleEnd + 1);
                    searchFrom = ruleStart + newTag.length();
                    modifiedForThis++;
                } else {
                    searchFrom = markerEnd + 3;
                }
            }

            Log.d(TAG, "Road override: " + roadId + " → zoom " + zoom + " (" + modifiedForThis + " markers modified)");
            totalModified += modifiedForThis;
        }

        // size() counts every entry, including unknown roads that were skipped.
        Log.d(TAG, "Applied " + roadOverrides.size() + " road overrides, " + totalModified + " total XML modifications");
        return xml;
    }
}
