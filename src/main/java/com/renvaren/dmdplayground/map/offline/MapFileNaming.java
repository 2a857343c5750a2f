package com.renvaren.dmdplayground.map.offline;

import java.util.Locale;

/**
 * Local file names of downloaded maps: a catalog path ("europe/germany") becomes the prefix
 * "europe__germany__" in front of the URL's file name, so maps of different regions can share one
 * folder. Classic (pre-catalog) downloads are single "_oam.osm.map" files without a prefix.
 */
final class MapFileNaming {
    static final String SEPARATOR = "__";
    private static final String CLASSIC_OAM_SUFFIX = "_oam.osm.map";

    private MapFileNaming() {
    }

    /** "Europe/Germany/" gives "europe__germany__"; null or blank gives "". */
    static String pathPrefix(String path) {
        if (path == null) return "";
        String p = path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (p.isEmpty()) return "";
        return p.toLowerCase(Locale.ROOT).replace(' ', '_').replace("/", SEPARATOR) + SEPARATOR;
    }

    /** The file name with the path's prefix in front, unless it already carries it. */
    static String apply(String path, String fileName) {
        if (fileName == null || fileName.isEmpty()) return "";
        String prefix = pathPrefix(path);
        return fileName.startsWith(prefix) ? fileName : prefix + fileName;
    }

    static boolean isClassicOamFile(String name) {
        return name != null && name.endsWith(CLASSIC_OAM_SUFFIX) && !name.contains(SEPARATOR);
    }
}
