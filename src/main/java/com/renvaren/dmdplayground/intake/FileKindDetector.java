package com.renvaren.dmdplayground.intake;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Content-first file classification for the intake pipeline: the bytes
 * themselves are checked first, falling back to the file-name extension and
 * then the MIME type.
 */
public abstract class FileKindDetector {
    /**
     * Content sniff from the first bytes. Binary signatures are checked
     * first; text-based classification skips a UTF-8 BOM and a leading XML
     * declaration / comments. Returns {@link FileKind#UNKNOWN} when no
     * signature matches.
     */
    public static FileKind detectFromBytes(byte[] head) {
        // Every binary signature needs 4 bytes. Shorter heads, even "{}", skip the text checks
        // too, and detectKind falls back to the extension.
        if (head == null || head.length < 4) return FileKind.UNKNOWN;

        // Binary signatures first.
        if (head[0] == 0x25 && head[1] == 0x50 && head[2] == 0x44 && head[3] == 0x46) {
            return FileKind.PDF; // %PDF
        }
        // A plain ZIP archive; refineZipKind can tell a KMZ apart on a file.
        if (head[0] == 'P' && head[1] == 'K' && head[2] == 0x03 && head[3] == 0x04) {
            // This wins before the extension in detectKind, so a .kmz comes back ZIP here. Only
            // refineZipKind on the staged file tells it apart.
            return FileKind.ZIP;
        }
        if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) {
            return FileKind.IMAGE; // JPEG
        }
        if ((head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return FileKind.IMAGE; // PNG
        }
        // The length guard must come first, because indices 8 to 11 are read.
        if (head.length >= 12 && (head[0] == 0x0C || head[0] == 0x0E)
                && head[8] == '.' && head[9] == 'F' && head[10] == 'I' && head[11] == 'T') {
            return FileKind.FIT; // 12/14-byte FIT header + the ".FIT" data-type tag
        }

        String text = decodeText(head);
        if (text.isEmpty()) return FileKind.UNKNOWN;
        // An XML declaration or comment that runs past the end of the peeked bytes yields "",
        // which matches nothing below and gives UNKNOWN.
        String body = stripProlog(text);
        // The match is case-sensitive. A lower-case "begin:vcard" is left to the .vcf extension or
        // the MIME type.
        if (body.startsWith("BEGIN:VCARD")) return FileKind.VCARD;
        if (body.startsWith("<")) {
            String root = xmlRootName(body);
            if (root == null) return FileKind.UNKNOWN;
            // The name arrives lower-cased and without a prefix, so "<GPX" and "<g:gpx" both match
            // "gpx".
            switch (root) {
                case "gpx":            return FileKind.GPX;
                case "kml":            return FileKind.KML;
                case "trainingcenterdatabase": return FileKind.TCX;
                default:               return FileKind.UNKNOWN;
            }
        }
        // Only markers inside the peeked head count. Any JSON carrying one of these keys, for
        // example "geometry", is classed as GeoJSON.
        if (body.startsWith("{") || body.startsWith("[")) {
            // Not full JSON parsing — just a marker sniff that is specific
            // enough for classification.
            String lower = body.toLowerCase(Locale.ROOT);
            if (lower.contains("\"featurecollection\"")
                    || lower.contains("\"feature\"")
                    || lower.contains("\"linestring\"")
                    || lower.contains("\"multilinestring\"")
                    || lower.contains("\"geometry\"")
                    || lower.contains("\"coordinates\"")) {
                return FileKind.GEOJSON;
            }
        }
        return FileKind.UNKNOWN;
    }

    /**
     * For a {@code .zip} file: {@link FileKind#KMZ} if it contains a {@code
     * .kml} entry, otherwise {@link FileKind#ZIP}. Any read failure degrades
     * to the generic {@code ZIP}.
     */
    public static FileKind refineZipKind(File zip) {
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                // Any entry in any folder counts, case-insensitively, e.g. "files/Doc.KML". The
                // first match ends the scan.
                if (entries.nextElement().getName()
                        .toLowerCase(Locale.ROOT).endsWith(".kml")) {
                    return FileKind.KMZ;
                }
            }
        } catch (Exception e) {
            Log.w("Intake", "refineZip failed for " + zip.getName() + ": " + e.getMessage());
        }
        return FileKind.ZIP;
    }

    /**
     * Decode the bytes as UTF-8 text, skipping a UTF-8 BOM so the startsWith
     * checks see the first real character. Malformed bytes map to U+FFFD.
     */
    public static String decodeText(byte[] head) {
        int offset = 0;
        if (head.length >= 3
                && (head[0] & 0xFF) == 0xEF
                && (head[1] & 0xFF) == 0xBB
                && (head[2] & 0xFF) == 0xBF) {
            offset = 3;
        }
        try {
            // UTF_8 decoding replaces malformed input instead of throwing, so a multi-byte
            // character cut at the end of the head also becomes U+FFFD.
            return new String(head, offset, head.length - offset, StandardCharsets.UTF_8);
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Skip leading whitespace, the XML declaration ({@code <?...?>}), comments
     * ({@code <!--...-->}) and other {@code <!...>} declarations such as
     * {@code <!DOCTYPE ...>}. Returns the tail from the first real element,
     * or "".
     */
    public static String stripProlog(String text) {
        int i = 0;
        // The loop repeats so a chain of prolog items is skipped, e.g. "<?xml ...?>\n<!-- c
        // -->\n<gpx" gives "<gpx".
        while (i < text.length()) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            if (i >= text.length()) break;
            if (text.startsWith("<?", i)) {
                int end = text.indexOf("?>", i);
                if (end < 0) return "";
                i = end + 2;
            } else if (text.startsWith("<!--", i)) {
                int end = text.indexOf("-->", i);
                if (end < 0) return "";
                i = end + 3;
            } else if (text.startsWith("<!", i)) {
                int end = text.indexOf('>', i);
                if (end < 0) return "";
                i = end + 1;
            } else {
                break;
            }
        }
        // Input that is only whitespace and prolog yields "".
        if (i >= text.length()) return "";
        return text.substring(i);
    }

    /**
     * Root element name from a body that opens with {@code <}, lower-cased
     * and prefix-stripped ({@code <gpx1:gpx ...>} → {@code gpx}). Returns
     * null when no name can be read.
     */
    public static String xmlRootName(String body) {
        if (!body.startsWith("<")) return null;
        int i = 1;
        while (i < body.length()) {
            char c = body.charAt(i);
            // The scan stops at whitespace, '>' or '/', so "<gpx version=...>" gives "gpx" and
            // "<br/>" gives "br".
            if (c == '>' || c == '/' || Character.isWhitespace(c)) break;
            i++;
        }
        // This catches a body that is just "<". "<>" gets through here and is rejected by the
        // empty check below.
        if (i >= body.length() && (i - 1) == 0) return null;
        String name = body.substring(1, i);
        int colon = name.indexOf(':');
        // Only the text after the first colon is kept: "gpx1:gpx" gives "gpx".
        if (colon >= 0) name = name.substring(colon + 1);
        name = name.trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) return null;
        return name;
    }

    /**
     * Expects the lower-case, dot-prefixed form from extensionOf. "gpx" or ".GPX" gives UNKNOWN.
     */
    public static FileKind fromExtension(String ext) {
        if (ext == null || ext.isEmpty()) return FileKind.UNKNOWN;
        switch (ext) {
            case ".gpx":  return FileKind.GPX;
            case ".kml":  return FileKind.KML;
            case ".kmz":  return FileKind.KMZ;
            case ".geojson": return FileKind.GEOJSON;
            case ".tcx":  return FileKind.TCX;
            case ".fit": return FileKind.FIT;
            case ".itn": return FileKind.ITN;
            case ".csv":
            case ".tsv":  return FileKind.CSV;
            case ".pdf":  return FileKind.PDF;
            case ".vcf":  return FileKind.VCARD;
            case ".zip":  return FileKind.ZIP;
            case ".jpg": case ".jpeg": case ".png": case ".heic":
                return FileKind.IMAGE;
            default:      return FileKind.UNKNOWN;
        }
    }

    /**
     * Classify by MIME type — a fallback when neither the bytes nor the
     * extension answered. Parameters after ';' are ignored.
     */
    public static FileKind fromMimeType(String mime) {
        if (mime == null) return FileKind.UNKNOWN;
        // Example: " Text/CSV; charset=utf-8" becomes "text/csv".
        String m = mime.toLowerCase(Locale.ROOT).trim();
        int semi = m.indexOf(';');
        if (semi > 0) m = m.substring(0, semi).trim();

        if (m.equals("application/gpx+xml") || m.equals("application/gpx")
                || m.equals("text/gpx")
                || m.equals("application/vnd.google-earth.gpx")) return FileKind.GPX;
        if (m.equals("application/vnd.google-earth.kml+xml")
                || m.equals("application/kml")) return FileKind.KML;
        if (m.equals("application/vnd.google-earth.kmz")
                || m.equals("application/kmz")) return FileKind.KMZ;
        if (m.equals("application/geo+json")) return FileKind.GEOJSON;
        if (m.equals("application/vnd.garmin.tcx+xml")) return FileKind.TCX;
        if (m.equals("application/vnd.ant.fit")) return FileKind.FIT;
        if (m.equals("text/csv") || m.equals("text/tab-separated-values")) return FileKind.CSV;
        if (m.equals("application/pdf") || m.equals("application/x-pdf")) return FileKind.PDF;
        if (m.equals("text/vcard") || m.equals("text/x-vcard")) return FileKind.VCARD;
        if (m.equals("application/zip")) return FileKind.ZIP;
        if (m.startsWith("image/")) return FileKind.IMAGE;
        return FileKind.UNKNOWN;
    }

    /**
     * Resolve one file's kind: content sniff first, then the extension of
     * {@code name}, then the MIME type.
     */
    public static FileKind detectKind(byte[] head, String name, String mime) {
        // Bytes beat the name, so a PDF named .gpx is PDF. A byte-level ZIP is returned unrefined.
        FileKind byBytes = detectFromBytes(head);
        if (byBytes != FileKind.UNKNOWN) return byBytes;
        // name may be a full URI string. extensionOf drops its query.
        FileKind byName = fromExtension(IntakeStaging.extensionOf(name));
        if (byName != FileKind.UNKNOWN) return byName;
        return fromMimeType(mime);
    }
}
