package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.AdventureProfile;
import com.renvaren.dmdplayground.map.gpx.RoutingProfileManager;
import com.renvaren.dmdplayground.utils.IntegrityChecker;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a new {@code lookups.dat} when the server md5 differs from the
 * installed one, and wipes the {@code .rd5} files built against the old
 * lookup tables.
 */
public class LookupsUpdater {

    /**
     * Outcome of updateLookups(). Only UPDATED means the rd5 files were wiped and a new md5 was
     * recorded.
     */
    public enum UpdateResult {
        UP_TO_DATE,
        UPDATED,
        ENGINE_TOO_OLD,
        DOWNLOAD_FAILED,
        VERIFY_FAILED,
        NO_MANIFEST
    }

    private static final String TAG = "LookupsUpdater";

    /**
     * Keys in the "routing_lookups" preferences file. clearInstalledInfo and updateLookups must
     * use the same file name and keys.
     */
    private static final String PREF_INSTALLED_MD5 = "installed_md5";
    private static final String PREF_INSTALLED_VERSION = "installed_version";

    /**
     * Timeouts in milliseconds: 8 s to connect and 15 s between reads of the lookups download.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 8000;
    private static final int HTTP_READ_TIMEOUT = 15000;
    private static final int BUFFER_SIZE = 8192;

    public final Context appContext;
    public final ManifestFetcher manifestFetcher;
    public final File dataDir;

    public LookupsUpdater(Context context, ManifestFetcher manifestFetcher,
                          File dataDir) {
        this.appContext = context.getApplicationContext();
        this.manifestFetcher = manifestFetcher;
        this.dataDir = dataDir;
    }

    /**
     * Forget the recorded installed lookups md5 and version, so the next
     * {@link #updateLookups()} doesn't trust a cached MD5 and skip the
     * re-download.
     */
    public static void clearInstalledInfo(Context context) {
        context.getApplicationContext()
                .getSharedPreferences("routing_lookups", Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_INSTALLED_MD5)
                .remove(PREF_INSTALLED_VERSION)
                .apply();
    }

    /**
     * Ensure {@code lookups.dat} is up-to-date.
     *
     * @return {@link UpdateResult} describing the outcome
     */
    public UpdateResult updateLookups() {
        // getManifest() may return a cached copy when the network fails.
        ManifestFetcher.ManifestInfo manifest = manifestFetcher.getManifest();
        if (manifest == null) {
            Log.w(TAG, "No manifest available — keeping current lookups.dat");
            return UpdateResult.NO_MANIFEST;
        }

        // Checked before any download, so a lookups.dat that needs a newer engine is never
        // installed.
        if (!manifest.isEngineSupported()) {
            Log.w(TAG, "Engine too old: app=1.7.8"
                    + " required=" + manifest.engineMin);
            return UpdateResult.ENGINE_TOO_OLD;
        }

        File targetDir = RoutingProfileManager.profilesDir(dataDir);
        File lookupsFile = new File(targetDir, "lookups.dat");

        SharedPreferences prefs = appContext.getSharedPreferences(
                "routing_lookups", Context.MODE_PRIVATE);
        String installedMd5 = prefs.getString(PREF_INSTALLED_MD5, null);

        // If we've never recorded the installed md5 but a lookups.dat already
        // exists on disk, derive the md5 from the file and persist it.
        if (installedMd5 == null && lookupsFile.exists()) {
            // An unreadable file gives null. Null is not persisted and falls through to a fresh
            // download.
            installedMd5 = computeMd5(lookupsFile);
            if (installedMd5 != null) {
                prefs.edit().putString(PREF_INSTALLED_MD5, installedMd5).apply();
            }
        }

        // Case-insensitive because computeMd5 emits lowercase hex, while the manifest value may
        // not be. A null installed md5 never matches, so a missing file always leads to a
        // download.
        if (manifest.md5.equalsIgnoreCase(installedMd5)) {
            return UpdateResult.UP_TO_DATE;
        }

        Log.d(TAG, "lookups.dat update available: installed=" + installedMd5
                + " → server=" + manifest.md5);

        // Download to a temporary file, then verify md5 and rename.
        File tmpFile = new File(targetDir, "lookups.dat.tmp");
        HttpURLConnection conn = null;
        // Any exception in this block, including one mid-stream, deletes the partial temp file. A
        // truncated download is therefore never verified or installed.
        try {
            URL url = new URL(MapUrlTokens.appendToken(manifest.url));
            conn = (HttpURLConnection) url.openConnection();
            IntegrityChecker.addIntegrityHeaders(conn);
            conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(HTTP_READ_TIMEOUT);

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Only a 403 clears the URL token; other HTTP errors keep it.
                    MapUrlTokens.clearToken();
                }
                Log.w(TAG, "lookups.dat download HTTP " + responseCode
                        + " for " + manifest.url);
                return UpdateResult.DOWNLOAD_FAILED;
            }

            // Stream to temp file.
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(tmpFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "lookups.dat download failed: " + e.getMessage());
            tmpFile.delete();
            return UpdateResult.DOWNLOAD_FAILED;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Verify md5.
        String downloadedMd5 = computeMd5(tmpFile);
        // A mismatch deletes only the temp file. The installed lookups.dat is left untouched.
        if (downloadedMd5 == null || !manifest.md5.equalsIgnoreCase(downloadedMd5)) {
            Log.w(TAG, "lookups.dat md5 mismatch: expected=" + manifest.md5
                    + " got=" + downloadedMd5);
            tmpFile.delete();
            return UpdateResult.VERIFY_FAILED;
        }

        // Replace the installed file; if the first rename fails, delete the old file and retry.
        if (!tmpFile.renameTo(lookupsFile)) {
            lookupsFile.delete();
            if (!tmpFile.renameTo(lookupsFile)) {
                Log.e(TAG, "Failed to install lookups.dat");
                tmpFile.delete();
                return UpdateResult.DOWNLOAD_FAILED;
            }
        }

        // Wipe rd5 files built with the old lookup tables.
        int wiped = deleteRd5Files();
        Log.d(TAG, "lookups.dat installed (md5=" + downloadedMd5
                + "), wiped " + wiped + " stale rd5 files");

        // Also delete any stale lookups.dat left in the adventure-profile directory.
        File staleProfileLookups = new File(
                AdventureProfile.getProfileStorageDir(appContext),
                "lookups.dat");
        if (staleProfileLookups.exists() && !staleProfileLookups.delete()) {
            Log.w(TAG, "Could not remove stale adventure-profile lookups.dat");
        }

        // Written last. If the process stops before this point, the old md5 stays recorded and
        // still differs from the manifest, so the next call downloads again.
        prefs.edit()
                .putString(PREF_INSTALLED_MD5, downloadedMd5)
                .putInt(PREF_INSTALLED_VERSION, manifest.version)
                .apply();

        return UpdateResult.UPDATED;
    }

    /* ── Stale rd5 cleanup ─────────────────────────────────────── */

    public final int deleteRd5Files() {
        // Deletes every .rd5 directly in dataDir, regardless of version. listFiles returns null
        // when dataDir is missing or unreadable, which gives 0. The count includes only files
        // actually deleted.
        File[] rd5Files = dataDir.listFiles((dir, name) -> name.endsWith(".rd5"));
        if (rd5Files == null) return 0;

        int count = 0;
        for (File f : rd5Files) {
            if (f.delete()) count++;
        }
        return count;
    }

    /**
     * Deletes every rd5 in {@code dataDir} whose lookups version does not match
     * the current {@code lookups.dat}.
     *
     * @return names of the deleted files
     */
    public static List<String> wipeStaleRd5Files(File dataDir) {
        // Unlike deleteRd5Files, this keeps rd5 files whose version matches. Without a readable
        // lookups.dat, nothing is deleted.
        List<String> wiped = new ArrayList<>();
        File profilesDir = RoutingProfileManager.profilesDir(dataDir);
        File lookupsFile = new File(profilesDir, "lookups.dat");
        int[] currentLookups = null;
        if (lookupsFile.exists()) {
            try (InputStream in = new FileInputStream(lookupsFile)) {
                currentLookups = RoutingProfileManager.parseLookupVersion(in);
            } catch (Exception e) {
                // Can't read lookups — skip cleanup this time
            }
        }
        if (currentLookups == null) return wiped;

        File[] rd5Files = dataDir.listFiles((dir, name) -> name.endsWith(".rd5"));
        if (rd5Files == null) return wiped;

        for (File f : rd5Files) {
            int version = readLookupsVersion(f);
            // Files whose header can't be parsed (-1) are kept. Only element 0 of the parsed
            // lookups version is compared.
            if (version >= 0) {
                if (version != currentLookups[0]) {
                    if (f.delete()) wiped.add(f.getName());
                }
            }
        }
        if (!wiped.isEmpty()) {
            Log.d("LookupsUpdater", "Wiped " + wiped.size()
                    + " rd5 not built for lookupversion " + currentLookups[0]);
        }
        return wiped;
    }

    /**
     * Reads the first 8 bytes of an rd5 file and extracts the lookups version
     * (top 16 bits of the uint64 fileversion).
     *
     * @return the lookups version, or -1 if the file can't be parsed
     */
    public static int readLookupsVersion(File rd5File) {
        // Files shorter than 8 bytes throw EOFException and give -1. Example: a header starting
        // with bytes 00 0A gives 10. The short cast turns values of 0x8000 and above negative,
        // which callers treat as unparsable.
        try (DataInputStream in = new DataInputStream(new FileInputStream(rd5File))) {
            long fileversion = in.readLong(); // big-endian
            return (short) (fileversion >> 48);
        } catch (Exception e) {
            return -1; // can't parse — leave it alone
        }
    }

    /* ── MD5 helper ────────────────────────────────────────────── */

    public static String computeMd5(File file) {
        // Returns null for a missing or unreadable file. The 16-byte digest becomes 32 lowercase
        // hex characters, and %02x prints a negative byte such as -1 as "ff".
        if (!file.exists()) return null;
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16384];
            int read;
            while ((read = fis.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
