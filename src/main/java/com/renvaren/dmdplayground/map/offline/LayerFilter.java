package com.renvaren.dmdplayground.map.offline;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renvaren.dmdplayground.map.poi.LabelZoomTable;

/**
 * Layer filters that remove map elements from a rendertheme XML with
 * plain string work. Stateless.
 */
public abstract class LayerFilter {

    public static final Pattern SYMBOL_TAG =
            Pattern.compile("<symbol\\b[^>]*\\bsrc=\"[^\"]*\"[^>]*/>");

    public static final Pattern TEXT_TAG =
            Pattern.compile("<(?:caption|pathText|text)\\b[^>]*/>");

    public static final Pattern AREA_TAG = Pattern.compile("<area\\b[^>]*/>");

    /**
     * Remove every text child (&lt;caption&gt;, &lt;pathText&gt;,
     * &lt;text&gt;) from the xml. This keeps all POI icon symbols and
     * area fills intact.
     */
    public static String removeTextLabels(String xml) {
        if (xml == null || xml.isEmpty()) {
            return xml;
        }
        // Only self-closing text tags match. Symbols and areas are untouched.
        return TEXT_TAG.matcher(xml).replaceAll("");
    }

    /**
     * Remove every &lt;area/&gt; tag except use="water" ones between the
     * themes' closed-ways comment and its end comment. The xml is left
     * unchanged when either comment is missing.
     */
    public static String removeNonWaterClosedWays(String xml) {
        if (xml == null || xml.isEmpty()) return xml;

        // The exact section named by the themes' comment is the boundary.
        final String BEGIN_COMMENT =
                "<!-- all closed ways that are not 'highway' or 'building' -->";
        final String END_COMMENT =
                "<!-- end landuse|natural|leisure|amenity|tourism -->";

        final int from = xml.indexOf(BEGIN_COMMENT);
        // The end comment is searched only after the begin comment. Only the first such section is
        // processed.
        final int to = from < 0 ? -1 : xml.indexOf(END_COMMENT, from);
        if (from < 0 || to < 0) {
            return xml; // unknown theme layout: leave it untouched
        }

        String region = xml.substring(from, to);
        Matcher m = AREA_TAG.matcher(region);
        StringBuilder sb = new StringBuilder(region.length());
        int copyFrom = 0;
        while (m.find()) {
            // keeping any use="water"
            if (m.group().contains("use=\"water\"")) continue;
            sb.append(region, copyFrom, m.start());
            copyFrom = m.end();
        }
        sb.append(region, copyFrom, region.length());

        // The begin comment stays inside region and the end comment stays in the tail, so both
        // remain in the output.
        return xml.substring(0, from) + sb + xml.substring(to);
    }

    /**
     * Remove POI symbols: every POIS-category label rule gets zoom 99,
     * then every &lt;symbol src=.../&gt; tag is stripped.
     */
    public static String removePoiSymbols(String xml) {
        if (xml == null || xml.isEmpty()) return xml;

        final Map<String, Integer> noPois = new LinkedHashMap<>();
        for (LabelZoomTable.LabelRule rule
                : LabelZoomTable.getRules()) {
            if (rule.category == LabelZoomTable.PoiCategory.POIS) {
                // A key repeated across rules is simply set to 99 again.
                noPois.put(rule.key, 99);
            }
        }
        xml = MapXmlZoomRewriter.applyLabelZoom(xml, noPois);
        // Only self-closing <symbol> tags that carry src= are stripped.
        return SYMBOL_TAG.matcher(xml).replaceAll("");
    }
}
