package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.renvaren.dmdplayground.map.offline.LookupsUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Copies routing profiles (.brf) and lookups.dat from assets to internal storage.
 */
public abstract class RoutingProfileManager {

    private static final String TAG = "RoutingProfileManager";
    /**
     * Bumping this string makes every install recopy all profiles and lookups.dat on the next
     * copyProfilesIfNeeded call. It is compared as text, not as a number.
     */
    private static final String PROFILES_VERSION = "30";

    /**
     * Each name is both the asset path and the target file name. profilesComplete checks exactly
     * this list, so a newly added entry triggers a recopy on installs that lack it.
     */
    public static final String[] PROFILE_FILES = {
        "match-any.brf",
        "gpx-match-any.brf",
        "gpx-match-track.brf",
        "road-fast.brf",
        "road-fun.brf",
        "offroad.brf",
        "offroad-easy.brf",
        "offroad-medium.brf",
        "offroad-hard.brf",
        // 4x4 profiles
        "4x4-road.brf",
        "4x4-scenic.brf",
        "4x4-match-any.brf",
        "4x4-easy.brf",
        "4x4-medium.brf",
        "4x4-hard.brf",
        // Truck
        "truck.brf"
    };

    /**
     * Copy profiles if they haven't been copied yet or if version changed.
     * Also copies lookups.dat unless the installed one is newer.
     * @param context    Application context
     * @param broutDir   The directory that holds the Profiles folder
     */
    public static synchronized void copyProfilesIfNeeded(Context context, File broutDir) {
        File profilesDir = profilesDir(broutDir);

        // Skip when the installed version matches and every file is present
        File versionFile = new File(profilesDir, ".version");
        // Any missing or empty file forces a full recopy even when the version matches.
        if (versionFile.exists() && PROFILES_VERSION.equals(readFirstLine(versionFile))
                && profilesComplete(profilesDir)) {
            return;
        }

        Log.d(TAG, "Copying BRF profiles version: " + PROFILES_VERSION);
        copyProfiles(context, profilesDir);
        copyLookupsFile(context, profilesDir);
        // The marker is written last, so an interrupted run leaves the old marker or none, and the
        // next call retries. Copy failures are only logged; files they leave absent or empty still
        // fail profilesComplete later.
        writeVersionFile(versionFile, PROFILES_VERSION);
    }

    /**
     * Force recopy all profiles and lookups.dat (for re-installation).
     */
    public static synchronized void forceCopyProfiles(Context context, File broutDir) {
        // Unlike copyProfilesIfNeeded, this leaves .version untouched, and a strictly newer
        // installed lookups.dat is still kept.
        File profilesDir = profilesDir(broutDir);
        copyProfiles(context, profilesDir);
        copyLookupsFile(context, profilesDir);
    }

    /** Returns the Profiles folder below {@code broutDir}, creating it when missing. */
    public static File profilesDir(File broutDir) {
        File profilesDir = new File(broutDir, "Profiles");
        if (!profilesDir.exists()) {
            // A mkdirs failure is ignored here; the later file writes then fail and are logged.
            profilesDir.mkdirs();
        }
        return profilesDir;
    }

    public static void copyProfiles(Context context, File profilesDir) {
        AssetManager am = context.getAssets();
        for (String fname : PROFILE_FILES) {
            File target = new File(profilesDir, fname);
            // Remove stale/corrupt files before copying
            if (target.exists()) {
                target.delete();
            }
            // Each file is copied on its own, so one missing asset is logged and the loop carries
            // on with the rest.
            try (InputStream is = am.open(fname);
                 OutputStream os = new FileOutputStream(target)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
                os.flush();
                Log.d(TAG, "Copied profile: " + fname);
            } catch (Exception e) {
                Log.e(TAG, "Failed to copy profile " + fname + ": " + e.getMessage());
                target.delete();
            }
        }
    }

    public static void copyLookupsFile(Context context, File profilesDir) {
        File target = new File(profilesDir, "lookups.dat");

        // Check if installed lookups.dat is newer than the bundled one
        if (target.exists() && target.length() > 0) {
            int[] installedVer = readLookupVersion(target);
            int[] assetVer = null;
            try (InputStream is = context.getAssets().open("lookups.dat")) {
                assetVer = parseLookupVersion(is);
            } catch (Exception e) {
                Log.w(TAG, "Could not read bundled lookups.dat version: " + e.getMessage());
            }
            // The installed file wins only when strictly newer. Equal versions, an unreadable
            // installed file (null) or an unreadable bundled file all lead to replacement.
            if (compareVersions(installedVer, assetVer) > 0) {
                // assetVer is non-null here, because compareVersions returns 0 when its second
                // argument is null.
                Log.d(TAG, "Keeping installed lookups.dat v" + installedVer[0] + "." + installedVer[1]
                        + " (newer than bundled v" + assetVer[0] + "." + assetVer[1] + ")");
                return;
            }
        }

        // Replace with bundled version
        if (target.exists()) {
            target.delete();
        }
        try (InputStream is = context.getAssets().open("lookups.dat");
             OutputStream os = new FileOutputStream(target)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            os.flush();
            Log.d(TAG, "Copied lookups.dat");
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy lookups.dat: " + e.getMessage());
        }

        // Reset the installed lookup info and drop the adventure-profile lookups copy.
        LookupsUpdater.clearInstalledInfo(context);
        // This runs after every replacement attempt, even a failed copy. It is skipped only when
        // the installed file was kept.
        File advLookups = new File(AdventureProfile.getProfileStorageDir(context), "lookups.dat");
        if (advLookups.exists() && !advLookups.delete()) {
            Log.w(TAG, "Could not remove adventure-profile lookups.dat");
        }
    }

    /** Returns int[]{lookupVersion, minorVersion} or null if unreadable. */
    public static int[] readLookupVersion(File file) {
        try (InputStream is = new FileInputStream(file)) {
            return parseLookupVersion(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans at most 20 lines and stops at ---context:. Example: ---lookupversion:10 and
     * ---minorversion:5 give {10, 5}. A missing minor line gives 0, and a missing or non-integer
     * lookupversion gives null. The stream is not closed here.
     */
    public static int[] parseLookupVersion(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            Integer lookupVersion = null;
            int minorVersion = 0;
            for (int i = 0; i < 20; i++) {
                String line = reader.readLine();
                if (line == null) break;
                line = line.trim();
                if (line.startsWith("---lookupversion:")) {
                    lookupVersion = Integer.parseInt(line.substring("---lookupversion:".length()).trim());
                } else if (line.startsWith("---minorversion:")) {
                    minorVersion = Integer.parseInt(line.substring("---minorversion:".length()).trim());
                } else if (line.startsWith("---context:")) {
                    break; // version info is before context section
                }
            }
            return lookupVersion != null ? new int[]{lookupVersion, minorVersion} : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Compare two version arrays. Returns >0 if a is newer, <0 if b is newer or a is null, 0 if equal or b is null. */
    public static int compareVersions(int[] a, int[] b) {
        // A null a ranks below anything, so a readable bundled file replaces an unreadable
        // installed one. A null b alone counts as equal.
        if (a == null || b == null) return a == null ? -1 : 0;
        // The major value decides first, so {9, 99} against {10, 0} is negative.
        if (a[0] != b[0]) return Integer.compare(a[0], b[0]);
        return Integer.compare(a[1], b[1]);
    }

    /**
     * Returns null for a missing, empty or unreadable file, and null never equals
     * PROFILES_VERSION.
     */
    public static String readFirstLine(File file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            return br.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    /** Check that all expected profile files exist and are non-empty. */
    public static boolean profilesComplete(File profilesDir) {
        for (String fname : PROFILE_FILES) {
            File f = new File(profilesDir, fname);
            // Zero length counts as missing, which catches files left empty by a failed copy.
            if (!f.exists() || f.length() == 0) {
                return false;
            }
        }
        File lookups = new File(profilesDir, "lookups.dat");
        return lookups.exists() && lookups.length() > 0;
    }

    /**
     * This overwrites the file. A failure is only logged, so the next copyProfilesIfNeeded copies
     * everything again.
     */
    public static void writeVersionFile(File file, String version) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write(version);
        } catch (Exception e) {
            Log.w(TAG, "Failed to write version file: " + e.getMessage());
        }
    }
}
