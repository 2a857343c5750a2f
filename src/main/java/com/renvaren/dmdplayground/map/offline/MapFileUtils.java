package com.renvaren.dmdplayground.map.offline;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** File system operations on the offline maps directory: matching, renaming, cleanup. */
public abstract class MapFileUtils {

    /**
     * File names of all given maps, skipping {@code current} and any map with
     * the same id.
     */
    public static Set<String> collectFileNames(Collection<OfflineMap> lists, OfflineMap current) {
        Set<String> keep = new HashSet<>();
        if (lists == null) return keep;
        for (OfflineMap map : lists) {
            if (map == null || map == current) continue;
            // Maps sharing current's id are skipped too. A map with a null id is never skipped
            // this way.
            if (current != null && map.getId() != null && map.getId().equals(current.getId())) continue;
            String full = map.getFullPath();
            if (full != null && !full.isEmpty()) keep.add(full);
        }
        return keep;
    }

    /**
     * The single {@code _oam.osm.map} file whose name, normalized, equals
     * {@code mapName} normalized; {@code null} when there is none or more than one.
     */
    public static File findOamFile(File rootDir, String mapName) {
        String wanted = normalizeKey(mapName);
        // Names with no ASCII letters or digits normalize to "" and never match.
        if (wanted.isEmpty()) return null;
        File[] files = rootDir.listFiles();
        if (files == null) return null;
        File found = null;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.endsWith("_oam.osm.map")) continue;
            String stem = name.substring(0, name.length() - "_oam.osm.map".length());
            if (!normalizeKey(stem).equals(wanted)) continue;
            if (found != null) return null; // two candidates -> not safe to take one
            found = file;
        }
        return found;
    }

    /**
     * Deletes {@code *.map_temp} / {@code *.poi_temp} / {@code *.db_temp}
     * files last modified at least {@code maxAgeMillis} before {@code now}.
     * Returns the bytes freed.
     */
    public static long deleteStaleTempFiles(File rootDir, long maxAgeMillis, long now) {
        if (rootDir == null) return 0;
        File[] files = rootDir.listFiles();
        if (files == null) return 0;
        long freed = 0;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile()) continue;
            if (!(name.endsWith(".map_temp") || name.endsWith(".poi_temp")
                    || name.endsWith(".db_temp"))) continue;
            // File.lastModified returns 0 when the time cannot be read, which makes the file count
            // as old enough to delete.
            if (now - file.lastModified() < maxAgeMillis) continue;
            long size = file.length();
            // The size is read before deleting. Only successful deletes add to the total.
            if (file.delete()) freed += size;
        }
        return freed;
    }

    /** {@code true} for a map without a path whose file name is a map file name. */
    public static boolean isStandalone(OfflineMap map) {
        return map != null && (map.getPath() == null || map.getPath().isEmpty())
                && MapNameUtils.isMapFileName(map.getFullPath());
    }

    /** Lower-cases and keeps only ASCII letters and digits. */
    public static String normalizeKey(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            // Non-ASCII letters are dropped, not folded. For example, "Côte d'Ivoire" becomes
            // "ctedivoire", unlike normalizeSlug.
            char c = Character.toLowerCase(value.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * For a standalone map whose file is missing, renames the single
     * {@code .map} file with the continent's prefix and the map's country
     * name (and not in {@code tabular}) to the map's file name.
     */
    public static boolean adoptMatchingFile(File rootDir, OfflineMap map, Set<String> tabular) {
        if (rootDir == null || !isStandalone(map)) return false;
        String expected = map.getFullPath();
        // If the expected file already exists, nothing is adopted.
        if (new File(rootDir, expected).exists()) return false;
        String country = normalizeKey(map.getCountry());
        String continent = MapNameUtils.toFilePrefix(map.getContinent());
        if (country.isEmpty() || continent.isEmpty()) return false;
        File[] files = rootDir.listFiles();
        if (files == null) return false;
        File match = null;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.endsWith(".map")) continue;
            // The country stem is the part after the last "__". Names without "__", or starting
            // with it, are skipped.
            int sep = name.lastIndexOf("__");
            if (sep <= 0) continue;
            if (!name.substring(0, sep + 2).startsWith(continent.substring(0, continent.length() - 2))) continue;
            String stem = name.substring(sep + 2, name.length() - ".map".length());
            if (!normalizeKey(stem).equals(country)) continue;
            // Files that belong to another map are never adopted.
            if (tabular != null && tabular.contains(name)) continue;
            if (match != null) return false; // two candidates -> not unambiguous
            match = file;
        }
        return match != null && renameFile(rootDir, match.getName(), expected);
    }

    /**
     * Renames the files of {@code map} that exist without its path prefix
     * (map, POI, geocode database, speed cameras) to their prefixed names,
     * then, if the map file is still missing, adopts the country's single OAM
     * file. Returns the number of files renamed, side-cars not counted.
     */
    public static int renameVariants(File rootDir, OfflineMap map, Set<String> tabular) {
        if (rootDir == null || map == null) return 0;
        int moved = 0;
        String oldBase = MapNameUtils.toFilePrefix(map.getPath());
        // An empty prefix would match every name, so nothing is renamed.
        if (oldBase.isEmpty()) return 0;
        // The file name without the prefix: <suffix> -> <oldBase><suffix>
        String[] fulls = {map.getFullPath(), map.getPoiPath(), map.getGeocodeDbPath(), map.getSpeedcamerasPath()};
        for (String full : fulls) {
            if (full == null || !full.startsWith(oldBase)) continue;
            // For example, a prefix "P" with the path "Px.map" gives the suffix "x.map", so
            // "x.map" is renamed to "Px.map".
            String suffix = full.substring(oldBase.length());
            if (suffix.isEmpty()) continue;
            // Only the main files are counted. The side-car and _temp renames below are not.
            if (renameFile(rootDir, suffix, full)) moved++;
            if (full.endsWith(".db")) {
                // SQLite side-cars follow the database
                renameFile(rootDir, suffix + "-shm", full + "-shm");
                renameFile(rootDir, suffix + "-wal", full + "-wal");
            }
            // A partial download is renamed too, so it stays paired with its final name.
            renameFile(rootDir, suffix + "_temp", full + "_temp");
        }
        // OAM: exactly one file for the country name, compared case-insensitively
        String full = map.getFullPath();
        // The OAM file is only adopted when the prefixed map file is still missing after the
        // renames above.
        if (full != null && !full.isEmpty() && !new File(rootDir, full).exists()) {
            File oam = findOamFile(rootDir, map.getCountry());
            if (oam != null && (tabular == null || !tabular.contains(oam.getName()))
                    && renameFile(rootDir, oam.getName(), full)) moved++;
        }
        return moved;
    }

    /** Trimmed, lower-cased, with underscores and spaces turned into dashes. */
    public static String normalizeName(String value) {
        if (value == null) return "";
        // For example, " Costa_Rica " becomes "costa-rica". Unlike normalizeKey, other punctuation
        // is kept.
        return value.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
    }

    /** Renames a file within the same directory; no-op if {@code to} already
     *  exists or {@code from} doesn't. */
    public static boolean renameFile(File rootDir, String from, String to) {
        File source = new File(rootDir, from);
        if (!source.exists()) return false;
        File target = new File(rootDir, to);
        // An existing target is never overwritten.
        if (target.exists()) return false;
        return source.renameTo(target);
    }

    /**
     * Restores {@code _old} backups of {@code .map}/{@code .poi}/{@code .db}
     * files whose regular file is missing and deletes those whose regular file
     * exists. Returns the number restored.
     */
    public static int restoreOldFiles(File rootDir) {
        if (rootDir == null) return 0;
        File[] files = rootDir.listFiles();
        if (files == null) return 0;
        int restored = 0;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.endsWith("_old")) continue;
            String regular = name.substring(0, name.length() - "_old".length());
            // Backups of other file types are left alone.
            if (!(regular.endsWith(".map") || regular.endsWith(".poi") || regular.endsWith(".db"))) continue;
            File target = new File(rootDir, regular);
            if (target.exists()) {
                // The regular file exists, the backup is no longer needed
                file.delete();
                continue;
            }
            if (file.renameTo(target)) restored++;
        }
        return restored;
    }

    /**
     * {@code true} if both maps have the same non-empty normalized country and
     * continent.
     */
    public static boolean isSameMap(OfflineMap a, OfflineMap b) {
        if (a == null || b == null) return false;
        String countryA = normalizeName(a.getCountry());
        String countryB = normalizeName(b.getCountry());
        String continentA = normalizeName(a.getContinent());
        String continentB = normalizeName(b.getContinent());
        // Two maps with empty countries or continents never count as the same.
        return !countryA.isEmpty() && !continentA.isEmpty()
                && countryA.equals(countryB) && continentA.equals(continentB);
    }

    /**
     * Moves {@code zipNew} to {@code zipTarget}. An existing target is first
     * moved to {@code zipTarget}+{@code _old}, deleted on success and put back
     * on failure.
     */
    public static boolean replaceFile(File zipNew, File zipTarget) {
        if (zipNew == null || zipTarget == null || !zipNew.isFile()) return false;
        // When the direct rename succeeds, no backup is made.
        if (zipNew.renameTo(zipTarget)) return true;
        File backup = new File(zipTarget.getPath() + "_old");
        boolean targetExisted = zipTarget.exists();
        if (targetExisted) {
            // A stale backup is removed first. If that fails, the method stops before the target
            // is touched.
            if (backup.exists() && !backup.delete()) return false;
            if (!zipTarget.renameTo(backup)) return false;
        }
        boolean moved = zipNew.renameTo(zipTarget);
        if (!moved) {
            // Rename failed: copy instead; a copy of another length counts as failed
            try {
                // If the copy throws, moved stays false and the failure path below runs.
                Files.copy(zipNew.toPath(), zipTarget.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                moved = zipTarget.length() == zipNew.length();
            } catch (Exception e2) {
            }
            // A failed copy's partial target is deleted so that the backup can be renamed back
            // into place.
            if (moved) zipNew.delete(); else zipTarget.delete();
        }
        if (targetExisted) {
            if (moved) backup.delete(); else backup.renameTo(zipTarget);
        }
        return moved;
    }

    /** Non-empty map files in the directory that none of the given maps references. */
    public static List<File> listUnreferencedMaps(File rootDir, Collection<OfflineMap> lists) {
        List<File> orphans = new ArrayList<>();
        if (rootDir == null) return orphans;
        File[] files = rootDir.listFiles();
        if (files == null) return orphans;
        // With a null current, the set holds every referenced file name.
        Set<String> base = collectFileNames(lists, null);
        for (File file : files) {
            String name = file.getName();
            // Empty files are not listed.
            if (!file.isFile() || file.length() <= 0) continue;
            if (!MapNameUtils.isMapFileName(name)) continue;
            if (base.contains(name)) continue;
            orphans.add(file);
        }
        return orphans;
    }
}
