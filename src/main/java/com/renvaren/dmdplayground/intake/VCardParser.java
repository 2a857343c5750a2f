package com.renvaren.dmdplayground.intake;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the address and any GEO coordinate from a vCard contact file.
 *
 * <p>Folded lines and quoted-printable values are handled; a field that cannot be read
 * comes out blank.
 */
public abstract class VCardParser {
    /** What was recoverable from one card. */
    public static final class VCardResult {
        /**
         * [lat, lng] from parseGeo, already range-checked; null when no GEO line parsed.
         */
        public final double[] geo;
        /**
         * Null when the card has no ADR that formats to text; a card with only a GEO is still
         * returned.
         */
        public final String address;
        /**
         * First non-empty FN; null when none.
         */
        public final String name;

        public VCardResult(double[] geo, String address, String name) {
            this.geo = geo;
            this.address = address;
            this.name = name;
        }
    }

    /** Cap a runaway file rather than buffer it whole. */
    private static final int MAX_LINES = 2000;

    /**
     * Read a .vcf off disk. Returns null if the file cannot be read or if the card
     * carries neither an address nor a GEO tag.
     */
    public static @Nullable VCardResult readCard(@Nullable File file) {
        // A missing path or a directory returns null without logging.
        if (file == null || !file.isFile()) return null;
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && lines.size() < MAX_LINES) {
                lines.add(line);
            }
        } catch (Exception e) {
            Log.w(IntakeManager.TAG, "vCard read failed for " + file.getName()
                    + ": " + e.getMessage());
            return null;
        }
        VCardResult result = parseCard(lines);
        if (result == null) {
            Log.i(IntakeManager.TAG, "vCard " + file.getName() + " carries no address or GEO tag");
        }
        return result;
    }

    /**
     * Pure parse over the card's lines.
     * Takes the first FN, the first ADR, and the last GEO, wherever in the card they sit.
     */
    public static @Nullable VCardResult parseCard(@NonNull List<String> rawLines) {
        String name = null;
        String address = null;
        double[] geo = null;

        for (String line : unfoldLines(rawLines)) {
            int colon = line.indexOf(':');
            // Skips lines with no colon and lines whose property name would be empty.
            if (colon <= 0) continue;

            String nameSection = line.substring(0, colon);
            String[] nameParts = nameSection.split(";");
            // Upper-cased, so "fn" and "Fn" match "FN"; the parameters after ';' are passed on for
            // decoding.
            String prop = nameParts[0].trim().toUpperCase(Locale.ROOT);
            // {item1.FN} — grouped property names carry a leading "group."
            int dot = prop.lastIndexOf('.');
            // "ITEM1.ADR" becomes "ADR".
            if (dot >= 0) prop = prop.substring(dot + 1);

            // Only the first colon splits, so colons inside the value survive:
            // "GEO:geo:37.4,-122.1" yields "geo:37.4,-122.1".
            String value = decodeQuotedPrintable(line.substring(colon + 1), nameParts).trim();

            // An empty FN does not take the slot; a later non-empty FN still can.
            if ("FN".equals(prop) && name == null) {
                if (!value.isEmpty()) name = value;
            } else if ("GEO".equals(prop)) {
                // Each GEO replaces the previous result, so the last one decides; one that fails
                // to parse leaves null.
                geo = parseGeo(value);
            } else if ("ADR".equals(prop) && address == null) {
                // An ADR that formats to null leaves the slot open for a later ADR.
                address = formatAddress(value);
            }
        }

        // A name alone is not enough to return a result.
        if (geo == null && (address == null || address.isEmpty())) return null;
        return new VCardResult(geo, address, name);
    }

    /**
     * Re-join folded logical lines: a line folded immediately continues on the next line
     * once its leading whitespace is stripped. Quoted-printable soft breaks (a trailing
     * '=') also join, so decoding can work on one complete value.
     */
    public static @NonNull List<String> unfoldLines(@NonNull List<String> raw) {
        List<String> out = new ArrayList<>();
        StringBuilder current = null;
        boolean softBreak = false;
        for (String line : raw) {
            // Null entries are skipped without ending the current logical line.
            if (line == null) continue;
            // After a soft break any next line continues, even an empty or unindented one; a
            // leading-space line with nothing before it starts a new line.
            boolean isContinuation = current != null
                    && (softBreak || (!line.isEmpty()
                        && (line.charAt(0) == ' ' || line.charAt(0) == '\t')));
            if (isContinuation) {
                // Drop the single leading whitespace character a fold introduced.
                current.append(softBreak ? line : line.substring(1));
            } else {
                if (current != null) out.add(current.toString());
                current = new StringBuilder(line);
            }
            // Checked only on quoted-printable lines, so a plain value ending in '=' keeps it.
            softBreak = isQuotedPrintableLine(current) && current.length() > 0
                    && current.charAt(current.length() - 1) == '=';
            if (softBreak) {
                // '=' is the soft-break marker, not content.
                current.setLength(current.length() - 1);
            }
        }
        // Flush the last logical line.
        if (current != null) out.add(current.toString());
        return out;
    }

    /** Does this logical line declare a quoted-printable body? */
    public static boolean isQuotedPrintableLine(@NonNull CharSequence logical) {
        String line = logical.toString();
        int colon = line.indexOf(':');
        // With no colon the whole line is treated as the header.
        String header = (colon >= 0 ? line.substring(0, colon) : line)
                .toUpperCase(Locale.ROOT);
        // A substring match, so both "ENCODING=QUOTED-PRINTABLE" and a bare "QUOTED-PRINTABLE"
        // parameter count.
        return header.contains("QUOTED-PRINTABLE");
    }

    /**
     * Decode a quoted-printable value if the property declared it. Bytes are decoded in the
     * declared CHARSET (defaulting to UTF-8) so accented addresses survive.
     */
    public static @NonNull String decodeQuotedPrintable(@NonNull String value, @NonNull String[] nameParts) {
        boolean qp = false;
        Charset charset = StandardCharsets.UTF_8;
        // Index 0 is the property name, not a parameter.
        for (int i = 1; i < nameParts.length; i++) {
            String param = nameParts[i].trim();
            String upper = param.toUpperCase(Locale.ROOT);
            if (upper.equals("QUOTED-PRINTABLE") || upper.equals("ENCODING=QUOTED-PRINTABLE")) {
                qp = true;
            } else if (upper.startsWith("CHARSET=")) {
                try {
                    // Quotes are stripped: CHARSET="ISO-8859-1" becomes ISO-8859-1.
                    String name = param.substring("CHARSET=".length()).replace("\"", "");
                    charset = Charset.forName(name);
                } catch (Exception ignored) {
                    // Unknown charset — keep the UTF-8 default rather than dropping the field.
                }
            }
        }
        // Non-encoded values come back unchanged; the charset is then unused.
        if (!qp) return value;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Needs two characters after '='; a trailing "=" or "=Z1" is kept as literal text.
            if (c == '=' && i + 2 < value.length()) {
                int hi = Character.digit(value.charAt(i + 1), 16);
                int lo = Character.digit(value.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    // "=C3=A9" writes bytes 0xC3 0xA9, which decode in UTF-8 to "é".
                    bytes.write((hi << 4) + lo);
                    i += 2;
                    continue;
                }
            }
            // Literal characters are re-encoded in the same charset so they join the escaped bytes
            // as one sequence.
            byte[] encoded = String.valueOf(c).getBytes(charset);
            bytes.write(encoded, 0, encoded.length);
        }
        return new String(bytes.toByteArray(), charset);
    }

    /**
     * Parse a GEO value into [lat, lng]. Accepts "lat;lng", "lat,lng" and a geo: URI.
     * Validates ranges.
     */
    @Nullable
    public static double[] parseGeo(@Nullable String value) {
        if (value == null || value.isEmpty()) return null;
        String v = value.trim();
        // The "geo:" prefix is matched case-insensitively.
        if (v.toLowerCase(Locale.ROOT).startsWith("geo:")) v = v.substring(4);

        // "geo:48.2,16.4;u=10" splits into 48.2, 16.4 and u=10; parts past the second are ignored.
        String[] parts = v.split("[;,]");
        if (parts.length < 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            // Bounds are inclusive: 90 and -180 are accepted.
            if (lat < -90 || lat > 90 || lng < -180 || lng > 180) return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException ignored) {
            // Not numeric: no coordinates.
            return null;
        }
    }

    /**
     * Format an ADR value into a single readable line. The value is seven
     * semicolon-separated components (PO box, extended, street, locality, region, postal,
     * country); the components from the street on are unescaped and joined with ", ".
     */
    public static @Nullable String formatAddress(@Nullable String value) {
        if (value == null || value.isEmpty()) return null;
        // Limit -1 keeps trailing empty fields; empty ones are skipped below.
        String[] components = value.split("(?<!\\\\);", -1);
        StringBuilder sb = new StringBuilder();
        // Start at index 2 (street .. country); 0 (PO box) and 1 (extended) are skipped.
        for (int i = 2; i < components.length; i++) {
            // ";;12 Main St;Springfield;;;USA" gives "12 Main St, Springfield, USA".
            String part = components[i]
                    .replace("\\,", ",")
                    .replace("\\;", ";")
                    .replace("\\n", ", ")
                    .replace("\\N", ", ")
                    .replace("\n", ", ")
                    .replace("\r", "")
                    .trim();
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(part);
        }
        // Null when every field from the street on is empty.
        return sb.length() == 0 ? null : sb.toString();
    }
}
