/*
 * Brings the map files in one storage directory in line with DownloadedMapEntry rows and cleans up
 * after interrupted work there. reconcileEntry and reclaimClassicFile rename files found under
 * other names to the name their row expects. claimedMapNames supplies the names other rows already
 * own, so one file is not adopted twice. swapInto replaces a live file through a parked "_old"
 * copy, and restoreInterruptedSwaps undoes a swap left half done. Every rename goes through
 * rename, which never overwrites an existing file.
 */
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

public final class MapLayoutReconcile {

    static final String SWAP_OLD_SUFFIX = "_old";

    private static final String CLASSIC_OAM_SUFFIX = "_oam.osm.map";

    private MapLayoutReconcile() {}

    public static int reconcileEntry(File storageDir, DownloadedMapEntry entry) {
        return reconcileEntry(storageDir, entry, null);
    }

    /**
     * Counts only main files renamed into place, not their -shm, -wal or _temp companions. With
     * path prefix P, a row name P + "x.db" whose file sits on disk as "x.db" is renamed to P +
     * "x.db", together with its -shm and -wal files. If the map file is still missing after that,
     * one classic "_oam.osm.map" file for the row's country is adopted unless another row claims
     * it.
     */
    public static int reconcileEntry(File storageDir, DownloadedMapEntry entry,
                                     Set<String> claimedFileNames) {
        if (storageDir == null || entry == null) return 0;
        String combinedPrefix = MapFileNaming.pathPrefix(entry.getPath());
        if (combinedPrefix.isEmpty()) return 0; // no path prefix: nothing to move
        String[] files = {
                entry.getFileName(),
                entry.getPoiFileName(),
                entry.getGeocodeFileName(),
                entry.getSpeedcamerasFileName()
        };
        int renamed = 0;
        for (String current : files) {
            if (current == null || !current.startsWith(combinedPrefix)) continue;
            String remainder = current.substring(combinedPrefix.length());
            if (remainder.isEmpty()) continue;
            if (rename(storageDir, remainder, current)) renamed++;
            if (current.endsWith(".db")) {
                rename(storageDir, remainder + "-shm", current + "-shm");
                rename(storageDir, remainder + "-wal", current + "-wal");
            }
            rename(storageDir, remainder + "_temp", current + "_temp");
        }
        String target = entry.getFileName();
        if (target != null && !target.isEmpty() && !new File(storageDir, target).exists()) {
            File match = classicOamMatch(storageDir, entry.getCountry());
            boolean claimedElsewhere = match != null && claimedFileNames != null
                    && claimedFileNames.contains(match.getName());
            if (match != null && !claimedElsewhere && rename(storageDir, match.getName(), target)) {
                renamed++;
            }
        }
        return renamed;
    }

    /**
     * Returns null when no file or more than one file matches, so an ambiguous country never picks
     * a file.
     */
    private static File classicOamMatch(File storageDir, String country) {
        String target = normalizeName(country);
        if (target.isEmpty()) return null;
        File[] all = storageDir.listFiles();
        if (all == null) return null;
        File match = null;
        for (File f : all) {
            String name = f.getName();
            if (!f.isFile() || !name.endsWith(CLASSIC_OAM_SUFFIX)) continue;
            String baseName = name.substring(0, name.length() - CLASSIC_OAM_SUFFIX.length());
            if (!normalizeName(baseName).equals(target)) continue;
            if (match != null) return null;
            match = f;
        }
        return match;
    }

    /**
     * The excluded row is skipped by identity and also by equal id, so a separate copy of the same
     * row does not claim its own file.
     */
    public static Set<String> claimedMapNames(Collection<DownloadedMapEntry> allRows,
                                              DownloadedMapEntry excluding) {
        Set<String> claimed = new HashSet<>();
        if (allRows == null) return claimed;
        for (DownloadedMapEntry row : allRows) {
            if (row == null || row == excluding) continue;
            if (excluding != null && row.getId() != null
                    && row.getId().equals(excluding.getId())) continue;
            String name = row.getFileName();
            if (name != null && !name.isEmpty()) claimed.add(name);
        }
        return claimed;
    }

    /**
     * Empty files and files claimed by any row are left out.
     */
    public static List<File> unlistedClassicMaps(File storageDir, Collection<DownloadedMapEntry> allRows) {
        List<File> unlisted = new ArrayList<>();
        if (storageDir == null) return unlisted;
        File[] all = storageDir.listFiles();
        if (all == null) return unlisted;
        Set<String> claimed = claimedMapNames(allRows, null);
        for (File f : all) {
            String name = f.getName();
            if (!f.isFile() || f.length() <= 0 || !MapFileNaming.isClassicOamFile(name)) continue;
            if (!claimed.contains(name)) unlisted.add(f);
        }
        return unlisted;
    }

    public static boolean isPathlessClassicRow(DownloadedMapEntry entry) {
        return entry != null
                && (entry.getPath() == null || entry.getPath().isEmpty())
                && MapFileNaming.isClassicOamFile(entry.getFileName());
    }

    /**
     * Example: " North_America " becomes "north-america".
     */
    public static String regionKey(String raw) {
        if (raw == null) return "";
        return raw.trim().toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replace(' ', '-');
    }

    /**
     * Rows with a blank country or continent never match, not even each other.
     */
    public static boolean sameRegion(DownloadedMapEntry a, DownloadedMapEntry b) {
        if (a == null || b == null) return false;
        String countryA = regionKey(a.getCountry());
        String countryB = regionKey(b.getCountry());
        String continentA = regionKey(a.getContinent());
        String continentB = regionKey(b.getContinent());
        return !countryA.isEmpty() && !continentA.isEmpty()
                && countryA.equals(countryB) && continentA.equals(continentB);
    }

    /**
     * Applies only to a row without path whose classic file is missing. A candidate is a ".map"
     * file whose name, up to the last "__", starts with the continent prefix minus its last two
     * characters. The part after that "__", normalized, must equal the country. Exactly one
     * unclaimed candidate must exist, otherwise nothing is renamed.
     */
    public static boolean reclaimClassicFile(File storageDir, DownloadedMapEntry entry,
                                             Set<String> claimedFileNames) {
        if (storageDir == null || !isPathlessClassicRow(entry)) return false;
        String target = entry.getFileName();
        if (new File(storageDir, target).exists()) return false;
        String country = normalizeName(entry.getCountry());
        String continentPrefix = MapFileNaming.pathPrefix(entry.getContinent());
        if (country.isEmpty() || continentPrefix.isEmpty()) return false;
        File[] all = storageDir.listFiles();
        if (all == null) return false;
        File match = null;
        for (File f : all) {
            String name = f.getName();
            if (!f.isFile() || !name.endsWith(".map")) continue;
            int sep = name.lastIndexOf("__");
            if (sep <= 0) continue;
            if (!name.substring(0, sep + 2).startsWith(
                    continentPrefix.substring(0, continentPrefix.length() - 2))) continue;
            String nameCountry = normalizeName(name.substring(sep + 2, name.length() - 4));
            if (!nameCountry.equals(country)) continue;
            if (claimedFileNames != null && claimedFileNames.contains(name)) continue;
            if (match != null) return false;
            match = f;
        }
        return match != null && rename(storageDir, match.getName(), target);
    }

    /**
     * Returns the bytes freed; a temp file whose age equals maxAgeMs is already stale, and a file
     * that cannot be deleted adds nothing.
     */
    public static long deleteStaleTemps(File storageDir, long maxAgeMs, long nowMs) {
        if (storageDir == null) return 0;
        long freed = 0;
        File[] all = storageDir.listFiles();
        if (all == null) return 0;
        for (File f : all) {
            String name = f.getName();
            boolean isTemp = name.endsWith(".map_temp") || name.endsWith(".poi_temp")
                    || name.endsWith(".db_temp");
            if (!f.isFile() || !isTemp) continue;
            if (nowMs - f.lastModified() >= maxAgeMs) {
                long size = f.length();
                if (f.delete()) freed += size;
            }
        }
        return freed;
    }

    /**
     * Tries a plain rename first. Otherwise it parks the live file as target + "_old", retries the
     * rename, then tries a copy, which counts only when the lengths match. Success deletes the
     * parked file and failure renames it back. A crash between steps leaves an "_old" file for
     * restoreInterruptedSwaps.
     */
    public static boolean swapInto(File fresh, File target) {
        if (fresh == null || target == null || !fresh.isFile()) return false;
        if (fresh.renameTo(target)) return true;

        File parked = new File(target.getPath() + SWAP_OLD_SUFFIX);
        boolean hadOld = target.exists();
        if (hadOld) {
            if (parked.exists() && !parked.delete()) return false;
            if (!target.renameTo(parked)) return false;
        }
        boolean swapped = fresh.renameTo(target);
        if (!swapped) {
            boolean copied = false;
            try {
                Files.copy(fresh.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                copied = target.length() == fresh.length();
            } catch (Exception ignored) {
            }
            if (copied) fresh.delete();
            else target.delete();
            swapped = copied;
        }
        if (hadOld) {
            if (swapped) parked.delete();
            else parked.renameTo(target);
        }
        return swapped;
    }

    /**
     * An "_old" map, POI or db file whose live file exists is a leftover and is deleted; one whose
     * live file is missing is renamed back and counted.
     */
    public static int restoreInterruptedSwaps(File storageDir) {
        if (storageDir == null) return 0;
        int restored = 0;
        File[] all = storageDir.listFiles();
        if (all == null) return 0;
        for (File f : all) {
            String name = f.getName();
            if (!f.isFile() || !name.endsWith(SWAP_OLD_SUFFIX)) continue;
            String livePath = name.substring(0, name.length() - SWAP_OLD_SUFFIX.length());
            if (!(livePath.endsWith(".map") || livePath.endsWith(".poi") || livePath.endsWith(".db"))) continue;
            File live = new File(storageDir, livePath);
            if (live.exists()) {
                f.delete();
            } else if (f.renameTo(live)) {
                restored++;
            }
        }
        return restored;
    }

    /**
     * Lowercases and keeps only ASCII letters and digits, so "Bosnia_Herzegovina" and
     * "bosnia-herzegovina" both give "bosniaherzegovina".
     */
    private static String normalizeName(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = Character.toLowerCase(raw.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Fails instead of overwriting when the destination exists, and also when the source is
     * missing.
     */
    private static boolean rename(File storageDir, String fromName, String toName) {
        File from = new File(storageDir, fromName);
        if (!from.exists()) return false;
        File to = new File(storageDir, toName);
        if (to.exists()) return false;
        return from.renameTo(to);
    }
}
