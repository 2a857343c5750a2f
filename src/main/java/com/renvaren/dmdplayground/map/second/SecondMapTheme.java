/*
 * Builds a mapsforge render theme by reading an XML template from assets and replacing each
 * @@name@@ placeholder with a colour from the light or dark palette. Caller overrides change only
 * the road colours listed in roadKeys, and the motorway and major casings are then re-derived from
 * the overridden motorway and primary colours. The filled XML is kept as UTF-8 bytes and handed to
 * mapsforge as a new stream on each request. The menu callback, resource provider and path prefix
 * are left empty.
 */
package com.renvaren.dmdplayground.map.second;

import android.content.res.AssetManager;

import com.renvaren.dmdplayground.map.offline.StyleRecolorer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;

public final class SecondMapTheme implements XmlRenderTheme {

    /**
     * Every getRenderThemeAsStream call wraps these bytes in a new stream, so the theme can be
     * read more than once.
     */
    public final byte[] themeXml;
    public final boolean dark;

    public SecondMapTheme(byte[] themeXml, boolean dark) {
        this.themeXml = themeXml;
        this.dark = dark;
    }

    public static SecondMapTheme fromAssets(AssetManager assets, boolean dark,
                                            Map<String, Integer> colorOverrides)
            throws IOException {
        String template;
        try (InputStream input = assets.open("second_map/theme.xml")) {
            template = readText(input);
        }
        return create(template, dark, colorOverrides);
    }

    /**
     * Picks the palette from dark, applies the overrides to it, and then fills the template.
     */
    public static SecondMapTheme create(String template, boolean dark, Map<String, Integer> colorOverrides) {
        Map<String, String> colors = mergeColors(dark ? darkColors : lightColors, colorOverrides);
        String xml = fillPlaceholders(template, colors);
        return new SecondMapTheme(xml.getBytes(StandardCharsets.UTF_8), dark);
    }

    public static final Map<String, String> lightColors = colorMap(
            "bg", "#ffffff",
            "sea", "#a8c5e5",
            "land", "#f0f0f0",
            "water", "#a8c5e5",
            "water_line", "#8db3dc",
            "wood", "#c0e0ba",
            "park", "#cce5d2",
            "farm", "#efe9d4",
            "residential", "#e4e4e4",
            "industrial", "#e6e0d4",
            "building", "#e0ddd5",
            "motorway", "#d88000",
            "motorway_case", "#ba4f00",
            "trunk", "#fedb52",
            "primary", "#ffbf05",
            "secondary", "#ffbf05",
            "major_case", "#ba8c00",
            "tertiary", "#979797",
            "minor", "#ffffff",
            "minor_case", "#9a9a9a",
            "track", "#613900",
            "track_case", "#ebe0cc",
            "path", "#00957e",
            "bridleway", "#6e0068",
            "rail", "#8c8c8c",
            "text", "#33404a",
            "text_dim", "#5a6670",
            "halo", "#ffffff"
    );

    public static final Map<String, String> darkColors = colorMap(
            "bg", "#1a2636",
            "sea", "#07080c",
            "land", "#1a2636",
            "water", "#07080c",
            "water_line", "#2f4a6a",
            "wood", "#104735",
            "park", "#14433b",
            "farm", "#2c3a12",
            "residential", "#223048",
            "industrial", "#26303f",
            "building", "#26344e",
            "motorway", "#6b440b",
            "motorway_case", "#090e14",
            "trunk", "#55491b",
            "primary", "#61532c",
            "secondary", "#61532c",
            "major_case", "#090e14",
            "tertiary", "#66643f",
            "minor", "#494635",
            "minor_case", "#090e14",
            "track", "#93703a",
            "track_case", "#0f1724",
            "path", "#00957e",
            "bridleway", "#a0409a",
            "rail", "#5a6878",
            "text", "#d4dbe5",
            "text_dim", "#a0aab8",
            "halo", "#1d2025"
    );

    /**
     * Only these keys accept an override in mergeColors; an override for any other key is ignored.
     */
    public static final String[] roadKeys = {
            "motorway", "trunk", "primary", "secondary", "tertiary",
            "minor", "track", "path"
    };

    /**
     * Reads the arguments as key, value pairs in order, and the LinkedHashMap keeps that order.
     * The returned map cannot be modified, and an odd number of arguments ends in an
     * ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> colorMap(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * With no overrides, the shared palette itself is returned; otherwise a copy is changed, so
     * the static palettes keep their values. For example, a motorway override replaces motorway
     * and re-derives motorway_case, while a bg override has no effect.
     */
    public static Map<String, String> mergeColors(Map<String, String> defaults, Map<String, Integer> overrides) {
        if (overrides == null || overrides.isEmpty()) {
            return defaults;
        }
        Map<String, String> merged = new LinkedHashMap<>(defaults);
        for (String key : roadKeys) {
            Integer override = overrides.get(key);
            if (override != null) {
                merged.put(key, StyleRecolorer.formatHexColour(override));
            }
        }
        // Casing colours follow the overridden road colours.
        putDerivedColor(merged, "motorway_case", overrides.get("motorway"));
        // major_case follows only primary, so an override of secondary alone leaves it unchanged.
        putDerivedColor(merged, "major_case", overrides.get("primary"));
        return merged;
    }

    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("@@([a-z_]+)@@");

    /**
     * Replaces the placeholders one at a time; a name missing from colors logs a warning and
     * returns null rather than partial text. Values pass through appendReplacement, where '$' and
     * '\' have special meaning, and hex colours contain neither.
     */
    public static String fillPlaceholders(String template, Map<String, String> colors) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuffer result = new StringBuffer(template.length());
        while (matcher.find()) {
            String value = colors.get(matcher.group(1));
            if (value == null) {
                android.util.Log.w("SecondMapTheme", "Second Map theme: no colour for @@" + matcher.group(1) + "@@");
                return null;
            }
            matcher.appendReplacement(result, value);
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Collects the whole stream in 8 KB chunks and decodes it as UTF-8 only at the end, so a
     * multi-byte character split across two chunks still decodes correctly.
     */
    public static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Each row holds a palette key followed by two strings; sea and water share the same last two
     * strings.
     */
    public static final String[][] layerMappings = {
            {"bg", "rendertheme", "map-background"},
            {"sea", "style-area", "water"},
            {"water", "style-area", "water"},
            {"wood", "style-area", "wood"},
            {"park", "style-area", "lightgreen"},
            {"farm", "style-area", "agri-mid"},
            {"building", "style-area", "building"},
            {"motorway", "style-line", "highway:z11"},
            {"motorway_case", "outline-layer", "motorway"},
            {"trunk", "style-line", "trunk"},
            {"primary", "style-line", "primary:z11"},
            {"secondary", "style-line", "secondary:z11"},
            {"major_case", "outline-layer", "primary"},
            {"tertiary", "style-line", "tertiary"},
            {"track", "style-line", "dmd2_track_unclassified"},
            {"path", "style-line", "dmd2_path"},
            {"bridleway", "style-line", "dmd2_bridleway"}
    };

    public static final List baseLayers = Arrays.asList(
            "land", "water_line", "residential", "industrial", "minor", "minor_case",
            "track_case", "rail", "text", "text_dim", "halo");

    /**
     * Lists the same palette keys as baseLayers with track and bridleway added.
     */
    public static final List detailLayers = Arrays.asList(
            "land", "water_line", "residential", "industrial", "minor", "minor_case",
            "track", "track_case", "bridleway", "rail", "text", "text_dim", "halo");

    // Replaces the colour under key with a darkened base colour, only if the current one parses and is visible.
    public static void putDerivedColor(Map<String, String> colors, String key, Integer baseColour) {
        Integer current = StyleRecolorer.parseColour(colors.get(key));
        if (baseColour != null && current != null && StyleRecolorer.isVisibleColour(current)) {
            colors.put(key, StyleRecolorer.formatHexColour(StyleRecolorer.darkenColour(baseColour)));
        }
    }

    @Override
    public InputStream getRenderThemeAsStream() {
        return new ByteArrayInputStream(themeXml);
    }

    @Override
    public String getRelativePathPrefix() {
        return "";
    }

    @Override
    public XmlRenderThemeMenuCallback getMenuCallback() {
        return null;
    }

    @Override
    public void setMenuCallback(XmlRenderThemeMenuCallback callback) {
    }

    @Override
    public XmlThemeResourceProvider getResourceProvider() {
        return null;
    }

    @Override
    public void setResourceProvider(XmlThemeResourceProvider provider) {
    }

    /**
     * Equality and the hash depend only on dark, so two themes in the same mode count as equal
     * even when their overrides or XML differ.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof SecondMapTheme && ((SecondMapTheme) object).dark == dark;
    }

    @Override
    public int hashCode() {
        return dark ? 1 : 0;
    }
}
