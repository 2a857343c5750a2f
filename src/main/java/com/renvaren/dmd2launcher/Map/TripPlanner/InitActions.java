/*
 * Places the bundled routing profiles (.brf files) and lookups.dat from the app's assets into a
 * Router/Profiles folder under the map instance's storage directory. copyProfilesIfNeeded is the
 * entry point. It compares a .version marker file with PROFILE_VERSION and checks that each
 * required file is present and non-empty. Only when either check fails does it run copyProfiles
 * and copyLookUps, which overwrite the files, and then write the marker. The getters return the
 * paths that this and other code use.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.content.res.AssetManager;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.MapInstance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;

public class InitActions {


    /**
     * The routing segment path comes from the instance's source manager, not from the profiles
     * folder.
     */
    public static String getSegmentPath(MapInstance mapInstance) {
        return mapInstance.getSourceManager().getMapRoutingPath();
    }

    public static File getSegmentFilePath(MapInstance mapInstance) {
        return new File(getSegmentPath(mapInstance));
    }

    public static String getProfilesPath(MapInstance mapInstance) {
        // The trailing slash lets callers append a bare file name directly.
        return mapInstance.getStorageDir() + "/Router/Profiles/";
    }

    // Version of the bundled profile files
    private static final String PROFILE_VERSION = "3.00276_v1";

    /**
     * Read version from .version file in profile directory
     */
    private static String readVersion(File versionFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(versionFile))) {
            // Only the first line is read. A missing or unreadable file returns null, which never
            // equals PROFILE_VERSION and so forces a copy.
            return reader.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Write version to .version file
     */
    private static void writeVersion(File versionFile, String version) {
        // A failed write is only logged; the marker then stays missing or outdated, so the next
        // call copies the files again.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile))) {
            writer.write(version);
        } catch (Exception e) {
            Log.w("DMD2", "Failed to write version file: " + e.getMessage());
        }
    }

    /**
     * Validate that all required profile files exist and are not empty
     */
    private static boolean validateProfiles(MapInstance mapInstance) {
        // This list holds the five profiles plus lookups.dat, which copyLookUps copies on its own.
        String[] requiredFiles = {
            "match-any.brf",
            "gpx-match-any.brf",
            "road-fast.brf",
            "road-fun.brf",
            "offroad.brf",
            "lookups.dat"
        };

        for (String fileName : requiredFiles) {
            File file = new File(getProfilesPath(mapInstance) + fileName);
            // A zero-length file counts as missing, which catches a copy that produced an empty
            // file.
            if (!file.exists() || file.length() == 0) {
                return false;
            }
        }
        return true;
    }

    public static void copyProfilesIfNeeded(MapInstance mapInstance) {
        File profilesDir = new File(getProfilesPath(mapInstance));
        if (!profilesDir.exists()) {
            profilesDir.mkdirs();
        }

        File versionFile = new File(profilesDir, ".version");
        boolean needsCopy = true;

        // needsCopy stays true when there is no marker, the version differs, or validation finds a
        // missing or empty file.
        if (versionFile.exists()) {
            String existingVersion = readVersion(versionFile);
            if (PROFILE_VERSION.equals(existingVersion)) {
                // Version matches, but validate files exist
                if (validateProfiles(mapInstance)) {
                    needsCopy = false;
                }
            }
        }

        if (needsCopy) {
            Log.v("DMD2", "Copying BRF profiles version: " + PROFILE_VERSION);
            // The files are copied before the marker is written. If the copies fail silently, the
            // marker can still match, but validateProfiles will find the missing files on the next
            // call.
            copyProfiles(mapInstance);
            copyLookUps(mapInstance);
            writeVersion(versionFile, PROFILE_VERSION);
        }
    }

    public static void copyProfiles(MapInstance mapInstance) {
        String assetPath;
        InputStream is;

        File fileDirs = new File(getProfilesPath(mapInstance));
        if (!fileDirs.exists()) {
            fileDirs.mkdirs();
        }

        String[] profileFiles = {
                "match-any.brf",
                "gpx-match-any.brf",
                "road-fast.brf",
                "road-fun.brf",
                "offroad.brf"
        };

        AssetManager assets = mapInstance.getContext().getAssets();

        for (String fileName : profileFiles) {
            File dataFile = new File(getProfilesPath(mapInstance) + fileName);

            // The old file is deleted first, so if the asset cannot be opened the profile is left
            // absent rather than outdated.
            if (dataFile.exists()) {
                dataFile.delete();
            }

            try {
                assetPath = fileName;
                is = assets.open(assetPath);

                // Data is copied in 4096-byte blocks. If writing fails, the partial file is
                // deleted so validation sees it as missing.
                try (OutputStream os = new FileOutputStream(getProfilesPath(mapInstance) + fileName)) {
                    byte[] b = new byte[4096];
                    int length;
                    while ((length = is.read(b)) != -1) {
                        os.write(b, 0, length);
                    }
                    os.flush();
                } catch (Exception ignored) {
                    dataFile.delete();
                }

                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {}
        }
    }

    public static void copyLookUps(MapInstance mapInstance) {
        File fileDirs = new File(getProfilesPath(mapInstance));
        if (!fileDirs.exists()) {
            fileDirs.mkdirs();
        }

        File dataFile = new File(getProfilesPath(mapInstance) + "lookups.dat");

        if (dataFile.exists()) {
            dataFile.delete();
        }

        AssetManager assets = mapInstance.getContext().getAssets();

        // Both streams are closed automatically. A failure is only logged and may leave a partial
        // lookups.dat in place.
        try (InputStream is = assets.open("lookups.dat");
             OutputStream os = new FileOutputStream(getProfilesPath(mapInstance) + "lookups.dat")) {
            byte[] b = new byte[4096];
            int length;
            while ((length = is.read(b)) != -1) {
                os.write(b, 0, length);
            }
            os.flush();
        } catch (Exception ex) {
            Log.v("DMD2", "Error Copy lookup File " + ex.getMessage());
        }
    }



}
