/*
 * Reassembles a notification attribute response that may arrive in several chunks and reads out
 * its title, subtitle and message. startParsing resets all state and feeds in the first chunk, and
 * addData appends each later chunk. Both then rerun parseSegments, which resumes at the saved
 * offset and records where each of three attributes sits. Once isComplete reports that the buffer
 * has reached the computed end, extractAttributes decodes those ranges.
 */
package com.renvaren.dmdplayground.devices.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NotificationParser {

    public final ArrayList<Byte> buffer = new ArrayList<>();
    public boolean active = false;

    public final ArrayList<int[]> attributes = new ArrayList<>();
    /**
     * Attributes begin after a five-byte header, which is skipped without being read.
     */
    public int offset = 5;       // after header
    /**
     * Stays -1 until all three attribute headers have been found, so until then isComplete is
     * false and extractAttributes returns at once.
     */
    public int expectedLength = -1;

    public String title, subtitle, message;

    public String getTitle()    { return title; }

    public String getMessage()  { return message; }

    public String getSubtitle() { return subtitle; }

    /**
     * Start a new parsing session with the first data chunk.
     */
    public void startParsing(byte[] data) {
        active = true;
        buffer.clear();
        attributes.clear();
        offset = 5;
        expectedLength = -1;
        title = subtitle = message = null;
        appendBytes(data);
        parseSegments();
    }

    /**
     * Feed continuation data into the existing parser.
     */
    public void addData(byte[] data) {
        appendBytes(data);
        parseSegments();
    }

    public final void appendBytes(byte[] data) {
        if (data == null) return;
        for (byte b : data) buffer.add(b);
    }

    public boolean isComplete() {
        return expectedLength >= 0 && buffer.size() >= expectedLength;
    }

    public boolean isActive() { return active; }

    /**
     * Extract title/subtitle/message from the parsed buffer once the attribute layout is known.
     */
    public void extractAttributes() {
        if (expectedLength < 0) return;
        int n = buffer.size();
        for (int[] attr : attributes) {
            int type = attr[0], start = attr[1], len = attr[2];
            // readString stops at the current buffer size, so running this before isComplete
            // returns truncated values.
            String val = readString(start, len, n);
            // Ids 0, 1 and 3 are kept and other ids are ignored; a repeated id overwrites the
            // earlier value.
            switch (type) {
                case 0: title = val; break;
                case 1: subtitle = val; break;
                case 3: message = val; break;
            }
        }
    }

    public final String readString(int start, int len, int total) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = start; i < start + len && i < total; i++) {
            out.write(buffer.get(i));
        }
        try { return out.toString("UTF-8"); }
        catch (IOException e) { return ""; }
    }

    // Each attribute: id byte, 16-bit little-endian length, then the value bytes.
    public final void parseSegments() {
        int n = buffer.size();

        while (attributes.size() < 3) {
            // Only the three header bytes must be present here. The value may still be arriving,
            // since offset jumps past it and later chunks fill it in.
            if (offset + 3 > n) return;
            int type = ((byte) buffer.get(offset)) & 0xFF;
            // The length is little-endian: bytes 0x2C then 0x01 give 300. With 00 05 00 at offset
            // 5, the value fills bytes 8 to 12 and the next attribute starts at 13.
            int len  = toUnsignedShort(buffer.get(offset + 2), buffer.get(offset + 1));
            int start = offset + 3;
            attributes.add(new int[]{type, start, len});
            offset = start + len;
        }
        // This line is reached only after three attributes are found, so it holds the total byte
        // count the response needs.
        expectedLength = offset;
    }

    public final int toUnsignedShort(byte b2, byte b1) {
        return ((b2 & 0xFF) << 8) | (b1 & 0xFF);
    }
}
