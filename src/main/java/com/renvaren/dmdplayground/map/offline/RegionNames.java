package com.renvaren.dmdplayground.map.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RegionNames {

    /** Split a pipe-separated name string into a list of region names. */
    public static List<String> splitNames(String pipeSeparated) {
        List<String> names = new ArrayList<>();
        // Null or empty input gives an empty list rather than one empty name. split also drops
        // trailing empty segments, so "a|b|" yields two names.
        if (pipeSeparated == null || pipeSeparated.isEmpty()) return names;
        for (String name : pipeSeparated.split("\\|")) {
            names.add(RegionDisplayNames.formatRegionName(name));
        }
        return names;
    }

    /**
     * Update the retired / replaced-by state of each map against the region names.
     *
     * <p>Maps contained in {@code installedIds} are un-retired; every other map that
     * has a path and is not downloading is retired and gets the names of its child
     * regions. Nothing is done while fewer than 50 region names are known.
     *
     * @param maps         the maps to check
     * @param installedIds maps that stay active
     * @param regionNames  {@code path → display-name} mapping
     * @return maps that were updated
     */
    public static List<OfflineMap> collectRegionUpdates(List<OfflineMap> maps,
                                              Set<?> installedIds,
                                              Map<String, String> regionNames) {
        List<OfflineMap> updated = new ArrayList<>();
        // Null maps or regionNames, or fewer than 50 region names, return an empty list and change
        // nothing. A near-empty region map therefore can't retire every map.
        if (maps == null || regionNames == null || regionNames.size() < 50) return updated;

        for (OfflineMap map : maps) {
            boolean wasInstalled = installedIds.contains(map);
            String replacedBy = "";
            boolean retired = !wasInstalled;

            if (!wasInstalled) {
                String parentPath = map.getPath();
                // Uninstalled maps without a path, or still downloading, are left exactly as they
                // are.
                if (parentPath == null || parentPath.isEmpty() || map.isDownloading()) {
                    continue;
                }
                replacedBy = buildChildNames(parentPath, regionNames);
            }

            // A retired map with a pending update or missing sidecars is written again even when
            // its retired state and replacedBy are unchanged, so those flags get cleared.
            boolean needsInvalidation = retired && (map.isUpdateAvailable() || map.isSidecarsMissing());
            if (map.isRetired() != retired || !replacedBy.equals(map.getReplacedBy()) || needsInvalidation) {
                map.setRetired(retired);
                map.setReplacedBy(replacedBy);
                if (retired) {
                    map.setUpdateAvailable(false);
                    map.setSidecarsMissing(false);
                }
                updated.add(map);
            }
        }
        return updated;
    }

    /**
     * Find the paths that extend {@code oldPath} with a {@code -} suffix (and no
     * further {@code /}) and build a pipe-separated list of their display names.
     */
    public static String buildChildNames(String oldPath, Map<String, String> regionNames) {
        // The "-" suffix matters. For "eu/de", "eu/de-north" matches, but "eu/dex" and
        // "eu/de-north/x" do not.
        String prefix = oldPath + "-";
        List<String> children = new ArrayList<>();

        for (String key : regionNames.keySet()) {
            if (key.startsWith(prefix)
                    && key.indexOf('/', prefix.length()) < 0) {
                children.add(key);
            }
        }

        // Sorting fixes the output order, which the map's key order does not guarantee. This keeps
        // the replacedBy comparison in collectRegionUpdates stable.
        Collections.sort(children);

        List<String> names = new ArrayList<>();
        for (String child : children) {
            String displayName = regionNames.get(child);
            // Falls back to the text after the last '/', e.g. "eu/de-south" gives "de-south". No
            // children yields "".
            if (displayName == null || displayName.isEmpty()) {
                int slash = child.lastIndexOf('/');
                displayName = child.substring(slash + 1);
            }
            names.add(displayName);
        }
        return String.join("|", names);
    }
}
