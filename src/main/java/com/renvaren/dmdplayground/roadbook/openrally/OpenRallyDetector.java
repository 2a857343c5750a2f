package com.renvaren.dmdplayground.roadbook.openrally;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides, without parsing the whole document, whether a GPX file is an OpenRally file
 * rather than a plain GPX track.
 */
public abstract class OpenRallyDetector {

    /**
     * Group 1 captures the prefix bound to any namespace URI containing openrally.org. Only quoted
     * attribute values match, with single or double quotes.
     */
    public static final Pattern namespacePattern = Pattern.compile(
            "xmlns:([A-Za-z_][\\w.-]*)\\s*=\\s*[\"'][^\"']*openrally\\.org[^\"']*[\"']");

    /** Reads the first 256&nbsp;KB of the file and checks them with {@link #containsOpenRallyXml(String)}. */
    public static boolean isOpenRallyFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        // At most 256 KB is read. The loop is needed because one read may return fewer bytes than
        // asked. A multibyte UTF-8 character cut at the limit only decodes to a replacement
        // character.
        final int maxBytes = 256 * 1024;
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[maxBytes];
            int total = 0;
            int read;
            while (total < maxBytes && (read = inputStream.read(buffer, total, maxBytes - total)) > 0) {
                total += read;
            }
            return containsOpenRallyXml(new String(buffer, 0, total, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any read or decode failure counts as "not OpenRally" instead of propagating.
            return false;
        }
    }

    /**
     * True when the given XML string clearly contains OpenRally data, i.e. an OpenRally
     * namespace is declared AND at least one {@code <wpt>} block uses that prefix.
     */
    public static boolean containsOpenRallyXml(String xml) {
        if (xml == null) {
            return false;
        }
        // Namespace declarations are only searched in the first 8 KB, while waypoint blocks are
        // searched over the whole string.
        String limited = xml.length() > (8 * 1024) ? xml.substring(0, 8 * 1024) : xml;
        if (!limited.contains("openrally.org")) {
            return false;
        }

        List<String> multimediaPrefixes = new ArrayList<>();
        Matcher matcher = namespacePattern.matcher(limited);
        while (matcher.find()) {
            multimediaPrefixes.add("<" + matcher.group(1) + ":");
        }
        if (multimediaPrefixes.isEmpty()) {
            return false;
        }

        // At most 50 waypoint blocks are examined, so a file whose first 50 waypoints carry no
        // OpenRally element is reported as plain GPX.
        final int maxBlocks = 50;
        int index = 0;
        int offset = 0;

        while (index < maxBlocks) {
            int start = xml.indexOf("<wpt", offset);
            if (start < 0) {
                return false;
            }
            int end = xml.indexOf("</wpt>", start);
            // An unclosed waypoint block runs to the end of the string.
            if (end < 0) {
                end = xml.length();
            }
            String wptBlock = xml.substring(start, end);

            // Check if any declared OpenRally prefix appears inside the block
            for (String prefix : multimediaPrefixes) {
                if (wptBlock.contains(prefix)) {
                    return true;
                }
            }

            // 6 is the length of "</wpt>". When the block ran to the end, the offset passes the
            // length and the next indexOf returns -1.
            offset = end + 6;
            index++;
        }

        return false;
    }
}
