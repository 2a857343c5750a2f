package com.renvaren.dmdplayground.map.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Road-colour manipulation for rendertheme XML: recolours the line,
 * stipple and outline styling of each road class. Stateless.
 */
public abstract class ThemeUtils {

    /** The map base themes. */
    public enum MapTheme {
        /**
         * key is the lowercase token for each theme; all() builds a new array on each call, so
         * callers may modify it.
         */
        LIGHT("light"), DARK("dark"), HC("hc");

        public final String key;

        MapTheme(String key) {
            this.key = key;
        }

        public static MapTheme[] all() {
            return new MapTheme[]{LIGHT, DARK, HC};
        }

        /** Infer the theme from its stylesheet filename. */
        public static MapTheme fromFileName(String name) {
            // Exact, case-sensitive match. Any other name, including null, falls back to LIGHT.
            if ("topo_dark.xml".equals(name)) {
                return DARK;
            }
            if ("topo_light_hc.xml".equals(name)) {
                return HC;
            }
            return LIGHT;
        }
    }

    /** The road class keys, in the order their colours are applied. */
    public static final List<String> roadClasses = Collections.unmodifiableList(
            Arrays.asList("motorway", "trunk", "primary", "secondary",
                    "tertiary", "minor", "track", "path"));

    /**
     * The style-line id(s) each class's colour controls. For "track"
     * the :rider variants of the track blocks are recoloured instead.
     */
    public static final Map<String, String[]> layerIdsByRoad = new LinkedHashMap<>();

    static {
        // Order matches roadClasses. getRoadColour reads only the first id of each entry.
        // applyRoadColours never uses the "track" entry, because tracks go through the :rider
        // path.
        layerIdsByRoad.put("motorway", new String[]{"highway:z11"});
        layerIdsByRoad.put("trunk", new String[]{"trunk", "trunk_link"});
        layerIdsByRoad.put("primary", new String[]{"primary:z11"});
        layerIdsByRoad.put("secondary", new String[]{"secondary:z11"});
        layerIdsByRoad.put("tertiary", new String[]{"tertiary"});
        layerIdsByRoad.put("minor", new String[]{"minor"});
        layerIdsByRoad.put("track", new String[]{"dmd2_track_unclassified"});
        layerIdsByRoad.put("path", new String[]{"dmd2_path"});
    }

    /**
     * road class → ids of the &lt;!--COLOUR:id--&gt; markers whose
     * following &lt;line&gt; is recoloured as well.
     */
    public static final Map<String, String[]> colourLayerIdsByRoad = new LinkedHashMap<>();

    static {
        colourLayerIdsByRoad.put("motorway", new String[]{"motorway"});
        colourLayerIdsByRoad.put("trunk", new String[]{"trunk", "trunk_link"});
        colourLayerIdsByRoad.put("primary", new String[]{"primary"});
        colourLayerIdsByRoad.put("secondary", new String[]{"secondary"});
    }

    /**
     * Recolour road styling in a rendertheme XML.
     *
     * roadColours maps road-class key → colour (see {@link #roadClasses}).
     * A class with no entry, or a null/empty map, leaves its colour
     * unchanged. Returns the (possibly rewritten) XML text.
     */
    public static String applyRoadColours(String xml, Map<String, Integer> roadColours) {
        // Returns the same xml instance untouched. Keys not listed in roadClasses are never read.
        if (roadColours == null || roadColours.isEmpty()) {
            return xml;
        }
        for (String road : roadClasses) {
            Integer rgb = roadColours.get(road);
            if (rgb == null) {
                continue;
            }
            // The alpha byte is dropped here, so every recoloured stroke is written as #rrggbb.
            String hex = formatHexColour(rgb);
            // Style-line ids recoloured for this class; <line>s using
            // them get a recoloured outline below.
            List<String> styleLayers;
            if ("track".equals(road)) {
                // Ids already ending in ":rider" are kept as they are, and others get ":rider"
                // added. Either way the list names the variants the track blocks point at once
                // addRiderStyleLines has run, which is what the outline pass below matches on.
                styleLayers = collectRiderIds(xml);
                // Tracks get :rider style-line variants carrying the
                // colour, and the track blocks are repointed to them.
                xml = addRiderStyleLines(xml, hex);
            } else {
                styleLayers = Arrays.asList(layerIdsByRoad.get(road));
                for (String id : styleLayers) {
                    xml = recolourStyleLine(xml, id, hex);
                }
            }
            // Only motorway, trunk, primary and secondary have COLOUR markers. The other classes
            // get null and skip this step.
            String[] colourLayers = colourLayerIdsByRoad.get(road);
            if (colourLayers != null) {
                for (String id : colourLayers) {
                    xml = recolourComment(xml, id, hex);
                }
            }
            // Runs last for each class, on the already recoloured text. It only matches <line>s
            // whose use= is in styleLayers.
            xml = applyOutlineColours(xml, road, styleLayers, rgb);
        }
        return xml;
    }

    public static final Pattern strokeAttrPattern = Pattern.compile("\\sstroke=\"[^\"]*\"");

    public static final Pattern lineTagPattern = Pattern.compile("<line\\b[^>]*>");

    /**
     * For every &lt;line&gt; that uses one of layerIds and has a visible
     * outline, points the outline at a per-class copy of its
     * outline-layer. The copy is inserted after the original and stroked
     * with the darkened road colour.
     */
    public static String applyOutlineColours(String xml, String road,
            List layerIds, int rgb) {
        // Keyed by original outline id, in insertion order, so an outline-layer shared by several
        // <line>s of this class is cloned once.
        Map remap = new LinkedHashMap();
        Matcher lm = lineTagPattern.matcher(xml);
        StringBuilder sb = new StringBuilder(xml.length() + 256);
        int copyFrom = 0;
        while (lm.find()) {
            String line = lm.group();
            String use = getAttribute(line, "use");
            String outline = getAttribute(line, "outline");
            if (use != null && outline != null && layerIds.contains(use)) {
                // Reads the outline colour from the input xml. This pass only rewrites <line>
                // tags, so the outline-layers are unchanged at this point.
                Integer outlineRgb = getOutlineColour(xml, outline);
                // Invisible outlines keep pointing at the shared original layer and get no
                // per-class copy.
                if (outlineRgb != null && isVisibleColour(outlineRgb)) {
                    // For example, road "primary" and outline "casing" give
                    // "dmd2case_primary_casing".
                    String newId = "dmd2case_" + road + "_" + outline;
                    remap.put(outline, newId);
                    sb.append(xml, copyFrom, lm.start());
                    sb.append(line.replace(
                            "outline=\"" + outline + "\"",
                            "outline=\"" + newId + "\""));
                    copyFrom = lm.end();
                }
            }
        }
        sb.append(xml, copyFrom, xml.length());
        String text = sb.toString();
        String hex = formatHexColour(darkenColour(rgb));
        Iterator it = remap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Only the first outline-layer with that id is cloned. The original stays in place, so
            // other classes still use its colour.
            Matcher om = outlineLayerPattern((String) entry.getKey())
                    .matcher(text);
            if (!om.find()) {
                continue;
            }
            String clone = setStroke(om.group(), "<outline-layer", hex)
                    .replace("id=\"" + (String) entry.getKey() + "\"",
                            "id=\"" + (String) entry.getValue() + "\"");
            // The clone is inserted right after the original's opening tag.
            text = text.substring(0, om.end())
                    + "\n        " + clone + text.substring(om.end());
        }
        return text;
    }

    /**
     * The colours a road prints, as {line, outline}: the configured
     * colour or else the style-line's colour (through its use= chain),
     * and the outline-layer's stroke - replaced by the darkened configured
     * colour when it is visible. 0 where nothing was resolved.
     */
    public static int[] resolveColours(String xml,
            Map<String, Integer> prefs, String styleLayer,
            String outlineLayer, String roadKey) {
        // Either prefs or roadKey being null means no configured colour.
        Integer configured = roadKey != null && prefs != null
                ? prefs.get(roadKey) : null;
        Integer stroke = configured != null ? configured
                : findStippleColour(xml, styleLayer);
        Integer outline = outlineLayer != null
                ? getOutlineColour(xml, outlineLayer) : null;
        // The same rule applyOutlineColours uses: only a visible outline takes the darkened
        // configured colour.
        if (configured != null && outline != null && isVisibleColour(outline)) {
            outline = darkenColour(configured);
        }
        // 0 also results from a parsed #00000000, so callers cannot tell "unresolved" from
        // transparent black.
        return new int[]{
                stroke != null ? stroke : 0,
                outline != null ? outline : 0
        };
    }

    public static boolean isVisibleColour(int colour) {
        // ARGB: alpha must be at least 128 and the brightest channel at least 80. For example,
        // 0xFF303030 (max 48) is invisible and 0x80FFFFFF is visible.
        return (colour >>> 24 & 0xFF) >= 128
                && Math.max(colour >> 16 & 0xFF,
                Math.max(colour >> 8 & 0xFF, colour & 0xFF)) >= 80;
    }

    public static int darkenColour(int rgb) {
        // Each channel is scaled by 0.65 and rounded, and alpha is forced to 0xFF. For example,
        // 0x00FF8000 becomes 0xFFA65300 (255→166, 128→83, 0→0).
        int red = Math.round(((rgb >> 16) & 0xFF) * 0.65f);
        int green = Math.round(((rgb >> 8) & 0xFF) * 0.65f);
        int blue = Math.round((rgb & 0xFF) * 0.65f);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public static Integer getOutlineColour(String xml, String outlineId) {
        Matcher m = outlineLayerPattern(outlineId).matcher(xml);
        // Null when there is no such layer, no stroke, or a stroke parseColour rejects.
        if (!m.find()) {
            return null;
        }
        String stroke = getAttribute(m.group(), "stroke");
        return stroke != null ? parseColour(stroke) : null;
    }

    public static Pattern outlineLayerPattern(String id) {
        // The id is quoted so that characters such as ':' or '.' match literally. The leading \s
        // stops "xid=" from counting as id=.
        return Pattern.compile("<outline-layer\\b[^>]*\\sid=\"" +
                Pattern.quote(id) + "\"[^>]*>");
    }

    public static Integer getRoadColour(String xml, String road) {
        String[] layers = layerIdsByRoad.get(road);
        if (layers == null) {
            return null;
        }
        return findStippleColour(xml, layers[0]);
    }

    /**
     * The stipple-stroke, or else stroke, of a style-line, following its
     * use= references up to four levels deep.
     */
    public static Integer findStippleColour(String xml, String layerId) {
        String id = layerId;
        // At most four style-lines are examined. A missing id, a longer chain or a cycle yields
        // null.
        for (int depth = 0; id != null && depth < 4; depth++) {
            Matcher m = styleLinePattern(id).matcher(xml);
            if (!m.find()) {
                return null;
            }
            String line = m.group();
            String stroke = getAttribute(line, "stipple-stroke");
            if (stroke == null) {
                stroke = getAttribute(line, "stroke");
            }
            // A stroke that does not parse ends the search with null. It does not fall through to
            // use=.
            if (stroke != null) {
                return parseColour(stroke);
            }
            id = getAttribute(line, "use");
        }
        return null;
    }

    public static Pattern styleLinePattern(String id) {
        return Pattern.compile("<style-line\\b[^>]*\\sid=\"" +
                Pattern.quote(id) + "\"[^>]*>");
    }

    public static String getAttribute(String tag, String name) {
        // The required leading whitespace keeps "stroke" from matching inside "stipple-stroke".
        // Only the first occurrence is read.
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"")
                .matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    public static Integer parseColour(String value) {
        if (value == null || !value.startsWith("#")) {
            return null;
        }
        try {
            // #RRGGBB becomes opaque. Parsed as long because #AARRGGBB can exceed
            // Integer.MAX_VALUE (#FF000000); the cast keeps the bits. Other lengths, such as #RGB,
            // give null.
            if (value.length() == 7) {
                return 0xFF000000 | (int) Long.parseLong(value.substring(1), 16);
            }
            if (value.length() == 9) {
                return (int) Long.parseLong(value.substring(1), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /*
     * Recolour primitives. Each rewrites only stroke= values, leaving
     * all other text and attributes untouched.
     */

    public static String formatHexColour(int rgb) {
        // For example, 0x80123456 gives "#123456": always six lowercase digits, with no alpha.
        return String.format(Locale.US, "#%06x", rgb & 0xFFFFFF);
    }

    public static String recolourStyleLine(String xml, String id, String hex) {
        Matcher m = styleLinePattern(id).matcher(xml);
        StringBuilder sb = new StringBuilder(xml.length() + 64);
        int copyFrom = 0;
        // Rewrites every style-line carrying that id, not just the first.
        while (m.find()) {
            sb.append(xml, copyFrom, m.start());
            sb.append(setStroke(m.group(), "<style-line", hex));
            copyFrom = m.end();
        }
        sb.append(xml, copyFrom, xml.length());
        return sb.toString();
    }

    public static String recolourComment(String xml, String id, String hex) {
        String marker = "<!--COLOUR:" + id + "-->";
        StringBuilder sb = new StringBuilder(xml.length() + 64);
        int copyFrom = 0;
        int searchFrom = xml.indexOf(marker);
        while (searchFrom >= 0) {
            // The following <line> defines this layer's colour. Refuse
            // to jump more than 80 characters away - an orphaned marker
            // must not reach and recolour an unrelated layer further
            // down the file.
            int lineStart = xml.indexOf("<line",
                    searchFrom + marker.length());
            // Only the first '>' after "<line" is taken as the tag's end.
            int lineEnd = lineStart < 0 ? -1 : xml.indexOf('>', lineStart);
            if (lineStart >= 0 && lineEnd >= 0 &&
                    lineStart <= searchFrom + marker.length() + 80) {
                sb.append(xml, copyFrom, lineStart);
                int end = lineEnd + 1;
                sb.append(setStroke(xml.substring(lineStart, end), "<line", hex));
                copyFrom = end;
                // The next search starts after the rewritten tag, so a marker inside it is not
                // handled twice.
                searchFrom = xml.indexOf(marker, copyFrom);
            } else {
                searchFrom = xml.indexOf(marker, searchFrom + marker.length());
            }
        }
        sb.append(xml, copyFrom, xml.length());
        return sb.toString();
    }

    /**
     * Replace a tag's stroke= value (or insert one after the element
     * name when the tag has no stroke attribute yet).
     */
    public static String setStroke(String tag, String elementName, String hex) {
        // The leading \s leaves stipple-stroke and similar attributes alone. Only the first
        // stroke= is replaced.
        Matcher m = strokeAttrPattern.matcher(tag);
        if (m.find()) {
            return tag.substring(0, m.start()) + " stroke=\"" + hex + "\""
                    + tag.substring(m.end());
        }
        // Assumes tag begins with elementName. For example, <line use="x"/> becomes <line
        // stroke="#aabbcc" use="x"/>.
        return elementName + " stroke=\"" + hex + "\"" + tag.substring(elementName.length());
    }

    // --- Track recolouring (see applyRoadColours) ---

    public static final Pattern trackUsePattern =
            Pattern.compile("use=\"(dmd2_track_[a-z0-9_]+)\"");

    /**
     * ':' is outside the id class, so ids already carrying :rider never match. This applies to
     * trackUsePattern too, so a repointed use= is not repointed again.
     */
    public static final Pattern trackStyleLinePattern =
            Pattern.compile("<style-line\\b[^>]*\\sid=\"(dmd2_track_[a-z0-9_]+)\"[^>]*>");

    /** Start/end offsets of the &lt;m&gt; blocks following each ROAD:track marker. */
    public static List<int[]> findTrackBlocks(String xml) {
        List<int[]> blocks = new ArrayList<int[]>();
        String marker = "<!--ROAD:track-->";
        int searchFrom = xml.indexOf(marker);
        while (searchFrom >= 0) {
            // Takes the first "<m" after the marker without checking that the tag name is exactly
            // m.
            int mStart = xml.indexOf("<m", searchFrom + marker.length());
            int end = mStart < 0 ? -1 : findTrackBlockEnd(xml, mStart);
            if (end < 0) {
                break;
            }
            blocks.add(new int[]{mStart, end});
            // Resumes after the block, so markers inside it are skipped. The first marker without
            // a closable block ends the scan.
            searchFrom = xml.indexOf(marker, end);
        }
        return blocks;
    }

    /**
     * End offset of the &lt;m&gt; element starting at mStart, or -1.
     * Comments are skipped to their '-->', self-closing &lt;m/&gt; tags do
     * not nest, and a '&lt;m' that starts a longer tag name is not an
     * opening.
     */
    public static int findTrackBlockEnd(String xml, int mStart) {
        // Depth counts open <m> elements. The result is the offset just past the </m> that brings
        // depth back to 0.
        int depth = 0;
        int searchFrom = mStart;
        while (searchFrom < xml.length()) {
            int open = xml.indexOf("<m", searchFrom);
            int close = xml.indexOf("</m>", searchFrom);
            int comment = xml.indexOf("<!--", searchFrom);
            if (close < 0) {
                return -1;
            }
            // A comment before the next open and close is skipped whole, so <m> or </m> text
            // inside comments does not count.
            if (comment >= 0 && comment < close &&
                    (open < 0 || comment < open)) {
                int commentClose = xml.indexOf("-->", comment + 4);
                if (commentClose < 0) {
                    return -1;
                }
                searchFrom = commentClose + 3;
            } else if (open >= 0 && open < close &&
                    isLineTagStart(xml, open)) {
                int openEnd = xml.indexOf('>', open);
                if (openEnd < 0) {
                    return -1;
                }
                // A tag ending in "/>" opens nothing.
                if (xml.charAt(openEnd - 1) != '/') {
                    depth++;
                }
                searchFrom = openEnd + 1;
            } else if (open >= 0 && open < close) {
                searchFrom = open + 2; // '<m' starting another tag name
            } else {
                depth--;
                searchFrom = close + 4;
                if (depth == 0) {
                    return searchFrom;
                }
            }
        }
        return -1;
    }

    public static boolean isLineTagStart(String xml, int tagStart) {
        // Past the end of the string counts as a space. '\r' is not among the accepted followers.
        char next = tagStart + 2 < xml.length()
                ? xml.charAt(tagStart + 2) : ' ';
        return next == ' ' || next == '>' || next == '\n'
                || next == '\t' || next == '/';
    }

    /**
     * Adds a :rider variant after every dmd2_track_* style-line, stroked
     * with hex, and repoints the use= references inside the ROAD:track
     * blocks to those variants.
     */
    public static String addRiderStyleLines(String xml, String hex) {
        // 1) one :rider style-line per track style-line.
        StringBuilder sb = new StringBuilder(xml.length() + 1024);
        Matcher sm = trackStyleLinePattern.matcher(xml);
        int from = 0;
        while (sm.find()) {
            String id = sm.group(1);
            if (id.endsWith(":rider")) {
                continue;
            }
            // Each variant is self-closing and inherits from the original through use=, overriding
            // only stroke.
            sb.append(xml, from, sm.end()).append("\n    <style-line id=\"")
                    .append(id).append(":rider\" use=\"").append(id)
                    .append("\" stroke=\"").append(hex).append("\" />");
            from = sm.end();
        }
        xml = sb.append(xml, from, xml.length()).toString();
        // 2) point the track blocks' use= references at the variants.
        List<int[]> blocks = findTrackBlocks(xml);
        // Works backwards because each replacement lengthens its block and would shift the offsets
        // of later blocks.
        for (int i = blocks.size() - 1; i >= 0; i--) {
            int[] span = blocks.get(i);
            String block = xml.substring(span[0], span[1]);
            String safe = trackUsePattern
                    .matcher(block).replaceAll("use=\"$1:rider\"");
            xml = xml.substring(0, span[0]) + safe + xml.substring(span[1]);
        }
        return xml;
    }

    public static List collectRiderIds(String xml) {
        // Removes duplicates and keeps the order of first appearance. The list is empty when there
        // are no ROAD:track blocks.
        Set ids = new LinkedHashSet();
        List<int[]> blocks = findTrackBlocks(xml);
        for (int[] span : blocks) {
            String block = xml.substring(span[0], span[1]);
            Matcher m = trackUsePattern.matcher(block);
            while (m.find()) {
                String current = m.group(1);
                ids.add(current.endsWith(":rider") ? current : current.concat(":rider"));
            }
        }
        return new ArrayList(ids);
    }

}
