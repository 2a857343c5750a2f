/*
 * Converts a zipped KML archive by listing its .kml entries, sorting them, running each through
 * the KML reader and merging all tracks, routes and waypoints into one GpxFile. Entry count and
 * size are limited twice: first from the sizes declared in the archive directory, then by counting
 * the bytes actually decompressed across all entries. Any limit breach or archive error returns
 * MALFORMED. An archive whose entries yield nothing returns the last entry failure, or EMPTY.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * KMZ (zipped KML) → {@link GpxFile} reader. Opens the archive, collects
 * every {@code .kml} entry (deterministic order with {@code doc.kml} first),
 * runs each through {@link KmlReader}, and merges the results into one
 * GPX file.
 */
public abstract class KmzReader {

    // Limits on the number and total uncompressed size of KML entries.
    private static final int MAX_KML_ENTRIES = 64;
    private static final long MAX_UNCOMPRESSED_BYTES = 128L * 1024 * 1024; // 128 MiB

    /**
     * Reads a KMZ archive and merges every embedded KML into one GpxFile.
     */
    public static ConvertResult readKmz(File kmzFile, String displayName) {
        List<String> kmlEntries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(kmzFile)) {
            long totalBytes = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName();
                if (!entryName.toLowerCase(Locale.ROOT).endsWith(".kml")) {
                    continue;
                }
                // getSize returns -1 when the size is unknown, so it counts as 0 here; the
                // decompressed-byte count below still enforces the cap.
                totalBytes += Math.max(0, entry.getSize());
                kmlEntries.add(entryName);
                // Checked after adding, so the 65th KML entry, or the entry that pushes the
                // declared total past 128 MiB, refuses the whole archive.
                if (kmlEntries.size() > MAX_KML_ENTRIES
                        || totalBytes > MAX_UNCOMPRESSED_BYTES) {
                    Log.w("Intake", "KMZ " + displayName
                            + " exceeds entry/size limits — refusing");
                    return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
                }
            }

            if (kmlEntries.isEmpty()) {
                return ConvertResult.failure(ConvertResult.FailureReason.EMPTY);
            }

            // Deterministic merge order: doc.kml first, the rest alphabetical.
            Collections.sort(kmlEntries, (a, b) -> {
                // Any path ending in doc.kml, such as "files/doc.kml", sorts first. The rest sort
                // case-insensitively, e.g. "b.kml" after "A.kml".
                boolean aDoc = a.toLowerCase(Locale.ROOT).endsWith("doc.kml");
                boolean bDoc = b.toLowerCase(Locale.ROOT).endsWith("doc.kml");
                if (aDoc != bDoc) {
                    return aDoc ? -1 : 1;
                }
                return a.compareToIgnoreCase(b);
            });

            GpxFile merged = new GpxFile(KmlReader.stripExtension(displayName), "kmz://" + displayName);
            ConvertResult.FailureReason lastFailure = null;
            // The directory's sizes may be wrong, so the bytes actually read count against the
            // same size limit.
            long[] readBytes = {0};
            for (String entryName : kmlEntries) {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry == null) {
                    continue;
                }
                try (InputStream kmlStream = new FilterInputStream(zip.getInputStream(entry)) {
                    @Override
                    public int read() throws IOException {
                        int b = super.read();
                        // Only real bytes are counted, not the -1 end-of-stream marker.
                        if (b >= 0 && ++readBytes[0] > MAX_UNCOMPRESSED_BYTES) throw new IOException("KMZ too large");
                        return b;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len);
                        if (n > 0 && (readBytes[0] += n) > MAX_UNCOMPRESSED_BYTES) throw new IOException("KMZ too large");
                        return n;
                    }
                }) {
                    // readKml catches its own exceptions, so a "too large" error thrown from the
                    // stream comes back as an ordinary failure result. The check below detects
                    // that case and aborts the whole archive.
                    ConvertResult sub = KmlReader.readKml(kmlStream, entryName);
                    if (readBytes[0] > MAX_UNCOMPRESSED_BYTES) {
                        Log.w("Intake", "KMZ " + displayName
                                + " exceeds entry/size limits — refusing");
                        return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
                    }
                    // A failed entry is skipped so other entries can still contribute; only the
                    // most recent failure reason is kept for the final result.
                    if (!sub.isSuccess() || sub.gpx == null) {
                        lastFailure = sub.failure;
                        continue;
                    }
                    merged.getTracks().addAll(sub.gpx.getTracks());
                    merged.getRoutes().addAll(sub.gpx.getRoutes());
                    merged.getWaypoints().addAll(sub.gpx.getWaypoints());
                }
            }

            // If no entry contributed anything, the last failed entry's reason, e.g.
            // NETWORK_LINK_ONLY, is passed on instead of EMPTY.
            if (merged.getTracks().isEmpty() && merged.getWaypoints().isEmpty()
                    && merged.getRoutes().isEmpty()) {
                return ConvertResult.failure(lastFailure != null
                        ? lastFailure
                        : ConvertResult.FailureReason.EMPTY);
            }
            Log.i("Intake", "KMZ → GPX: merged " + kmlEntries.size()
                    + " KML entr(ies) from " + displayName);
            return ConvertResult.success(merged);
        } catch (Exception e) {
            Log.e("Intake", "KMZ read failed for " + displayName + ": " + e.getMessage(), e);
            return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
        }
    }
}
