package com.renvaren.dmd2launcher.Roadbook.OpenRally;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Heuristic detector for OpenRally GPX files.
 * Reads only the first 8KB to detect OpenRally namespace markers.
 */
public class OpenRallyDetector {

    private static final String TAG = "OpenRallyDetector";
    private static final String OPENRALLY_NAMESPACE = "openrally.org";
    private static final String OPENRALLY_TULIP = "openrally:tulip";
    private static final int SCAN_BYTES = 8192; // Only read first 8KB

    /**
     * Check if a GPX file is in OpenRally format.
     * Reads only the first 8KB of the file for fast detection.
     *
     * @param file the file to check
     * @return true if the file contains OpenRally markers in the first 8KB
     */
    public static boolean isOpenRallyGpx(File file) {
        // Logging only. The null, exists and canRead checks below decide the result.
        Log.i(TAG, "isOpenRallyGpx() called, file=" + (file != null ? file.getAbsolutePath() : "null"));
        if (file == null || !file.exists() || !file.canRead()) {
            Log.w(TAG, "File check failed: null=" + (file == null)
                    + ", exists=" + (file != null && file.exists())
                    + ", canRead=" + (file != null && file.canRead()));
            return false;
        }

        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[SCAN_BYTES];
            // One read() may return fewer than SCAN_BYTES bytes even when the file is longer.
            // Markers after what it returns are not seen. An empty file yields -1.
            int bytesRead = is.read(buffer);
            Log.i(TAG, "Read " + bytesRead + " bytes from file (size=" + file.length() + ")");
            if (bytesRead <= 0) {
                return false;
            }

            // A fixed byte cut can split a multi-byte UTF-8 character at the end. Both markers are
            // ASCII, so matching still works.
            String header = new String(buffer, 0, bytesRead, "UTF-8");

            // This is a plain substring match, and either marker is enough. The namespace text
            // appearing anywhere in the header counts.
            boolean hasNamespace = header.contains(OPENRALLY_NAMESPACE);
            boolean hasTulip = header.contains(OPENRALLY_TULIP);

            Log.i(TAG, "Detection result: hasNamespace=" + hasNamespace + ", hasTulip=" + hasTulip
                    + " \u2192 " + (hasNamespace || hasTulip));
            if (!(hasNamespace || hasTulip)) {
                Log.d(TAG, "Header snippet: " + header.substring(0, Math.min(500, header.length())));
            }

            return hasNamespace || hasTulip;
        } catch (Exception e) {
            Log.e(TAG, "Error checking file for OpenRally format: " + e.getMessage(), e);
            return false;
        }
    }
}
