package com.renvaren.dmdplayground.map.offline;

/** Name rules of {@link OfflineMap} files; the same layout as {@link MapFileNaming}. */
final class MapNameUtils {
    private MapNameUtils() {
    }

    static String toFilePrefix(String path) {
        return MapFileNaming.pathPrefix(path);
    }

    static String joinPath(String path, String fileName) {
        return MapFileNaming.apply(path, fileName);
    }

    static String resolvePath(String path, String fileName) {
        return MapFileNaming.apply(path, fileName);
    }

    static boolean isMapFileName(String name) {
        return name != null && name.endsWith(".map") && name.length() > ".map".length();
    }
}
