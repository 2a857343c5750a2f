package com.renvaren.dmdplayground.map.offline;

import com.renvaren.dmdplayground.map.poi.LabelZoomTable;
import com.renvaren.dmdplayground.map.poi.PoiTypes;
import com.renvaren.dmdplayground.map.road.RoadTypes;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Patches an XML render theme by setting {@code zoom-min} attributes on
 * {@code <m>} marker elements identified by {@code <!--LABEL:key-->},
 * {@code <!--POI:key-->} and {@code <!--ROAD:key-->} comment anchors.
 *
 * <p>Only the marker following each anchor is changed; content outside
 * those markers is left untouched.
 */
public abstract class MapXmlZoomRewriter {

    /**
     * Pattern matching label/text elements inside a road marker.
     * First alternation: {@code <pathText ... k="name" ... />} — road names
     * rendered along the line geometry.
     * Second alternation: {@code <text ... use="road|major-road|track" ... />} —
     * text elements that use one of the road placeholders.
     * Both are wrapped in their own zoom-limited marker.
     */
    public static final Pattern roadLabelPattern = Pattern.compile(
            "<pathText\\b[^>]*?\\bk=\"name\"[^>]*?/>" +
            "|<text\\b[^>]*?\\buse=\"(?:road|major-road|track)\"[^>]*?/>");

    /**
     * Apply {@code zoom-min} overrides for each labelKey in
     * {@code labelOverrides}. Keys without a label rule are skipped; labels
     * tied to a road class are rewritten inside the road markers.
     */
    public static String applyLabelZoom(String xml, Map<String, Integer> labelOverrides) {
        // Each override is applied to the result of the previous one, so later entries see the
        // earlier edits.
        for (Map.Entry<String, Integer> e : labelOverrides.entrySet()) {
            String labelKey = e.getKey();
            int targetZoom = e.getValue();
            // Keys with no label rule are skipped without a log entry.
            LabelZoomTable.LabelRule rule = LabelZoomTable.getRule(labelKey);
            if (rule == null) continue;

            // Road-class labels are wrapped in new markers by applyRoadZoom rather than having an
            // existing zoom-min replaced.
            if (rule.roadClass != null) {
                // roadClass labels live inside road markers — use road-specific rewriting
                xml = applyRoadZoom(xml, rule.roadClass, targetZoom);
            } else {
                // Standalone label — find LABEL anchor and replace zoom-min on its marker
                String anchor = "<!--LABEL:" + labelKey + "-->";
                int searchFrom = 0;
                while (searchFrom < xml.length()) {
                    int anchorIdx = xml.indexOf(anchor, searchFrom);
                    if (anchorIdx < 0) break;

                    // The marker must start within 200 characters after the anchor. Otherwise a
                    // later marker belonging to another anchor could be edited.
                    int mIdx = xml.indexOf("<m ", anchorIdx + anchor.length());
                    if (mIdx >= 0 && mIdx < anchorIdx + anchor.length() + 200) {
                        // mEnd is the first '>' after "<m ", so elem is only the opening tag and
                        // the marker's children are untouched.
                        int mEnd = xml.indexOf(">", mIdx);
                        if (mEnd > mIdx) {
                            String elem = xml.substring(mIdx, mEnd + 1);
                            // This only replaces a zoom-min that is already there. A marker
                            // without one is left as is. targetZoom is an int, so the replacement
                            // never holds '$' or '\'.
                            String newElem = elem.replaceFirst(
                                    "zoom-min=\"\\d+\"",
                                    "zoom-min=\"" + targetZoom + "\"");
                            if (!newElem.equals(elem)) {
                                xml = xml.substring(0, mIdx) + newElem +
                                        xml.substring(mEnd + 1);
                                // The string length may have changed, so scanning resumes after
                                // the rewritten tag rather than at an offset taken from the old
                                // string.
                                searchFrom = mIdx + newElem.length();
                                continue;
                            }
                        }
                    }
                    // Reached when no marker is in range or no zoom-min was replaced; the anchor
                    // is passed over.
                    searchFrom = anchorIdx + anchor.length();
                }
            }
        }
        return xml;
    }

    /**
     * Apply {@code zoom-min} overrides for each poiFilterName in
     * {@code poiOverrides}. Handles the base anchor and any
     * {@code poiFilterName_...} variants; only existing {@code zoom-min}
     * values are replaced.
     */
    public static String applyPoiZoom(String xml, Map<String, Integer> poiOverrides) {
        for (Map.Entry<String, Integer> e : poiOverrides.entrySet()) {
            String poiName = e.getKey();
            int targetZoom = e.getValue();

            // POI names unknown to PoiTypes are skipped.
            if (PoiTypes.getPoi(poiName) == null) continue;

            // The prefix has no "-->" so that variant anchors are found. The exact check below
            // then keeps only the base name or "name_..." forms. For example, "fuel" matches
            // "fuel" and "fuel_lpg" but not "fuelx".
            String anchorPrefix = "<!--POI:" + poiName;
            int searchFrom = 0;
            while (searchFrom < xml.length()) {
                int anchorIdx = xml.indexOf(anchorPrefix, searchFrom);
                if (anchorIdx < 0) break;

                // A POI anchor with no closing "-->" ends the scan for this name.
                int anchorEnd = xml.indexOf("-->", anchorIdx);
                if (anchorEnd < 0) break;
                String anchorText = xml.substring(anchorIdx, anchorEnd + 3)
                        .replace("<!--POI:", "").replace("-->", "");
                if (!anchorText.equals(poiName) && !anchorText.startsWith(poiName + "_")) {
                    searchFrom = anchorEnd + 3;
                    continue;
                }

                int mIdx = xml.indexOf("<m ", anchorEnd + 3);
                if (mIdx >= 0 && mIdx < anchorEnd + 3 + 200) {
                    int mEnd = xml.indexOf(">", mIdx);
                    if (mEnd > mIdx) {
                        String elem = xml.substring(mIdx, mEnd + 1);
                        // As with labels, only an existing numeric zoom-min is replaced and none
                        // is inserted.
                        String newElem = elem.replaceFirst(
                                "zoom-min=\"\\d+\"",
                                "zoom-min=\"" + targetZoom + "\"");
                        if (!newElem.equals(elem)) {
                            xml = xml.substring(0, mIdx) + newElem +
                                    xml.substring(mEnd + 1);
                            searchFrom = mIdx + newElem.length();
                        } else {
                            searchFrom = anchorEnd + 3;
                        }
                    } else {
                        searchFrom = anchorEnd + 3;
                    }
                } else {
                    searchFrom = anchorEnd + 3;
                }
            }
        }
        return xml;
    }

    /**
     * Rewrite all label elements inside ROAD markers for a given roadClass
     * and its aliases.
     *
     * <p>Scans for {@code <!--ROAD:roadClass-->}, locates each {@code <m ...>}
     * marker block, and within that block finds both {@code <pathText k="name">}
     * and {@code <text use="road|major-road|track">} elements. Each is wrapped
     * in its own {@code <m zoom-min=...>} so it only shows from that zoom.
     */
    public static String applyRoadZoom(String xml, String roadClass, int targetZoom) {
        // The road class comes first, then its aliases. Each key runs its own pass over the xml
        // produced by the previous key.
        java.util.List<String> keysToProcess = new java.util.ArrayList<>();
        keysToProcess.add(roadClass);

        RoadTypes.RoadType road = RoadTypes.getRoad(roadClass);
        if (road != null && road.aliases != null) {
            java.util.Collections.addAll(keysToProcess, road.aliases);
        }

        for (String key : keysToProcess) {
            String anchor = "<!--ROAD:" + key + "-->";
            StringBuilder sb = null;
            // readFrom marks how much of xml has been copied into sb. searchFrom is where the next
            // anchor lookup starts.
            int readFrom = 0, searchFrom = 0;

            while (true) {
                int anchorIdx = xml.indexOf(anchor, searchFrom);
                if (anchorIdx < 0) break;
                // searchFrom is advanced before any continue, so an anchor without a nearby marker
                // cannot loop forever.
                searchFrom = anchorIdx + anchor.length();

                int mIdx = xml.indexOf("<m ", searchFrom);
                if (mIdx < 0 || mIdx >= searchFrom + 200) continue;

                int mEnd = findMarkerEnd(xml, mIdx);
                // With no closing </m> this key's scan stops. Text already copied is still flushed
                // below with the rest of xml.
                if (mEnd < 0) break;

                // The builder is only created once a marker is found, so a key with no anchor
                // leaves xml unchanged and uncopied.
                if (sb == null) sb = new StringBuilder(xml.length() + 4096);
                sb.append(xml, readFrom, mIdx);
                readFrom = mIdx;

                // xml is not reassigned until this key's loop ends, so every offset, including
                // this region, refers to the same string.
                Matcher matcher = roadLabelPattern.matcher(xml)
                        .region(mIdx, mEnd);
                while (matcher.find()) {
                    sb.append(xml, readFrom, matcher.start());
                    // Each matching label gets its own wrapper. Nothing checks for an earlier
                    // wrapper, so every call adds another layer.
                    sb.append("<m zoom-min=\"").append(targetZoom).append("\">");
                    sb.append(xml, matcher.start(), matcher.end());
                    sb.append("</m>");
                    readFrom = matcher.end();
                }

                sb.append(xml, readFrom, mEnd);
                readFrom = mEnd;
                // Scanning resumes after the whole marker block, so anchors inside it are never
                // processed twice.
                searchFrom = mEnd;
            }

            if (sb != null) {
                sb.append(xml, readFrom, xml.length());
                xml = sb.toString();
            }
        }
        return xml;
    }

    /**
     * Set {@code zoom-min} on the marker following each
     * {@code <!--ROAD:roadClass-->} anchor for every roadClass in
     * {@code roadOverrides}. For each matching road marker:
     *
     * <ul>
     *   <li>{@code <m>} (no zoom-min) → adds zoom-min attribute</li>
     *   <li>{@code <m zoom-min="X">} → replaces zoom-min value</li>
     * </ul>
     *
     * @param xml          modified XML string so far
     * @param roadOverrides roadClass → user-chosen zoom-min
     * @return XML with all matching road markers updated
     */
    public static String applyRoadZoomOverrides(String xml, Map<String, Integer> roadOverrides) {
        int totalMatches = 0;
        for (Map.Entry<String, Integer> e : roadOverrides.entrySet()) {
            String roadClass = e.getKey();
            int targetZoom = e.getValue();
            // Unknown road classes are logged and skipped.
            if (RoadTypes.getRoad(roadClass) == null) {
                android.util.Log.w("MapFileManager", "Road override skipped — unknown road: " + roadClass);
                continue;
            }

            String anchorPrefix = "<!--ROAD:" + roadClass;
            int searchFrom = 0;
            int modifications = 0;

            while (searchFrom < xml.length()) {
                int anchorIdx = xml.indexOf(anchorPrefix, searchFrom);
                if (anchorIdx < 0) break;

                int anchorEnd = xml.indexOf("-->", anchorIdx);
                if (anchorEnd < 0) break;
                String parsedName = xml.substring(anchorIdx, anchorEnd + 3)
                        .replace("<!--ROAD:", "").replace("-->", "");
                // Only an exact name is accepted, so the prefix "<!--ROAD:road" does not edit
                // "road_x" anchors.
                if (!parsedName.equals(roadClass)) {
                    searchFrom = anchorEnd + 3;
                    continue;
                }

                // The marker block (<m ...>...</m>) should follow within ~200 chars
                int mIdx = xml.indexOf("<m ", anchorEnd + 3);
                if (mIdx >= 0 && mIdx < anchorEnd + 3 + 200) {
                    int mEnd = xml.indexOf(">", mIdx);
                    if (mEnd > mIdx) {
                        String elem = xml.substring(mIdx, mEnd + 1);
                        String newElem;
                        // If zoom-min is present but not as quoted digits, replaceFirst changes
                        // nothing and the marker is skipped.
                        if (elem.contains("zoom-min=")) {
                            // Replace existing zoom-min value
                            newElem = elem.replaceFirst(
                                    "zoom-min=\"\\d+\"",
                                    "zoom-min=\"" + targetZoom + "\"");
                        } else {
                            // Insert zoom-min as the first attribute
                            newElem = elem.replaceFirst(
                                    "<m ",
                                    "<m zoom-min=\"" + targetZoom + "\" ");
                        }
                        // Unchanged markers are not counted in modifications.
                        if (!newElem.equals(elem)) {
                            xml = xml.substring(0, mIdx) + newElem +
                                    xml.substring(mEnd + 1);
                            searchFrom = mIdx + newElem.length();
                            modifications++;
                            continue;
                        }
                    }
                }
                searchFrom = anchorEnd + 3;
            }

            totalMatches += modifications;
            android.util.Log.d("MapFileManager",
                    "Road override: " + roadClass + " → zoom " + targetZoom +
                                    " (" + modifications + " markers modified)");
        }

        android.util.Log.d("MapFileManager",
                "Applied " + roadOverrides.size() + " road overrides, " +
                        totalMatches + " total XML modifications");
        return xml;
    }

    /**
     * Locate the offset just past the {@code </m>} that closes the marker
     * starting at {@code mIdx}, or -1 if there is none. Tracks nested markers,
     * skips comments, and does not count self-closing {@code <m .../>} tags.
     */
    public static int findMarkerEnd(String xml, int mIdx) {
        int searchFrom = mIdx;
        // depth goes to 1 on the opening tag at mIdx. mIdx is expected to point at a
        // non-self-closing "<m" tag, or depth never returns to 0 at the matching close.
        int depth = 0;
        int len = xml.length();

        while (searchFrom < len) {
            int bracket = xml.indexOf('<', searchFrom);
            if (bracket < 0) return -1;

            // Comments are skipped so that anchors or markup inside them are not counted as tags.
            if (xml.startsWith("<!--", bracket)) {
                int commentEnd = xml.indexOf("-->", bracket + 4);
                if (commentEnd < 0) return -1;
                searchFrom = commentEnd + 3;
                continue;
            }

            if (xml.startsWith("</m>", bracket)) {
                depth--;
                searchFrom = bracket + 4;
                // For example, "<m a><m b/></m>" from offset 0 returns 15: the self-closing tag
                // adds no depth.
                if (depth == 0) return searchFrom;
                continue;
            }

            // The name must be exactly "m", followed by '>' or whitespace, so tags such as "<mx"
            // are not counted.
            if (bracket + 2 < len && xml.charAt(bracket + 1) == 'm'
                    && (xml.charAt(bracket + 2) == '>'
                        || Character.isWhitespace(xml.charAt(bracket + 2)))) {
                int tagEnd = xml.indexOf('>', bracket);
                if (tagEnd < 0) return -1;
                boolean selfClosing = xml.charAt(tagEnd - 1) == '/';
                if (!selfClosing) {
                    depth++;
                }
                searchFrom = tagEnd + 1;
                continue;
            }

            // Any other tag is passed over without changing depth.
            searchFrom = bracket + 1;
        }
        return -1;
    }
}
