/*
 * Turns a PDF held in a ByteBuffer into plain Java values: integers become Long, reals Double,
 * strings byte[], names PdfName, arrays List, dictionaries LinkedHashMap keyed by String, and
 * stream objects PdfStream. The constructor fills the offsets and compressed tables by following
 * the startxref chain, and falls back to rebuildXref, a byte scan for "N G obj" headers, when that
 * chain yields no trailer whose Root is a reference. getObject then loads objects lazily by
 * number, either from an indirect object at its offset or from a decoded object stream, and
 * memoizes every outcome in cache. Object streams are parsed by a child PdfReader over the decoded
 * bytes whose parent is this reader, so references resolve through getRoot against the top-level
 * tables. Stream data passes through decodeStream and inflate, and then applyPredictor.
 */
package com.renvaren.dmdplayground.map.geopdf;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;


/**
 * Minimal pure-Java PDF reader. Parses the object graph through the cross-reference table or
 * stream, and rebuilds the cross-reference by scanning the file when that fails.
 *
 * <p>Deliberately narrow: no encryption and no filters beyond {@code FlateDecode} with
 * PNG / TIFF predictors.
 */
public final class PdfReader {

    /** A parsed PDF indirect object reference; resolved against an xref on demand (memoized). */
    public static final class ObjectRef { public final int objectNumber, generation;
        /**
         * Only objectNumber is used for lookup: resolve and getObject ignore the generation.
         * toString gives the "12 0 R" form.
         */
        public ObjectRef(int o, int g) { objectNumber = o; generation = g; } @Override public String toString() { return objectNumber + " " + generation + " R"; } }

    /** A stream object: its dictionary plus the byte range of its (possibly encoded) data. */
    public static final class PdfStream {
        /**
         * offset is an absolute position in the owning reader's data, just past the stream keyword
         * and its end-of-line, and length is the byte count that readStream settled on.
         */
        public final Map<?, ?> dict; public final int offset; public final int length;
        public PdfStream(Map<?, ?> d, int off, int len) { dict = d; offset = off; length = len; } }

    /** A parsed PDF name object (e.g. {@code /Producer}). */
    public static final class PdfName { public final String value;
        /**
         * Equality by value lets constants such as new PdfName("XRef") match parsed values;
         * dictionary keys, however, are stored as plain Strings, so lookups are written as
         * get("Root").
         */
        public PdfName(String v) { value = v; } @Override public boolean equals(Object o) { return o instanceof PdfName && ((PdfName) o).value.equals(value); }
        @Override public int hashCode() { return value.hashCode(); } @Override public String toString() { return "/" + value; } }
    /** A parsed PDF keyword/operator token (e.g. {@code R}, {@code obj}, {@code BT}). */
    public static final class Keyword { public final String value; public Keyword(String v) { value = v; } @Override public String toString() { return value; } }

    /**
     * Checked failure for input that is not a PDF, a missing catalog, an unsupported filter, an
     * oversized stream, and bad Flate or predictor data.
     */
    public static final class PdfException extends Exception { public PdfException(String m) { super(m); } }

    /**
     * Read only with absolute get(index), so the buffer's position is never moved; length is the
     * limit captured at construction and bounds all scanning.
     */
    public final ByteBuffer data;
    public final int length;
    /**
     * Object number to byte offset of its "N G obj" header. Entries are first-come: readXrefTable
     * skips numbers already present here or in compressed, so the newest xref section read wins.
     */
    public final Map<Integer, Integer> offsets = new HashMap<>();
    /**
     * Object number to {object stream number, index inside that stream}.
     */
    public final Map<Integer, int[]> compressed = new HashMap<>();
    /**
     * Memo of getObject results, including null for objects that failed or are unknown, so those
     * are not retried.
     */
    public final Map<Integer, Object> cache = new HashMap<>();
    /**
     * Object stream number to its parsed entries by object number; an empty map marks a stream
     * that could not be decoded.
     */
    public final Map<Integer, Map<Integer, Object>> streamObjects = new HashMap<>();
    /**
     * Null for a top-level reader; set on child readers that wrap decoded object stream bytes.
     */
    public final PdfReader parent;
    /**
     * The first (newest) trailer met in the xref chain, or the dictionary chosen by rebuildXref.
     */
    public Map<?, ?> trailer;

    /**
     * Child constructor: no header check and no xref reading, so its tables stay empty and lookups
     * must go through getRoot.
     */
    public PdfReader(PdfReader parent, ByteBuffer data) { this.parent = parent; this.data = data; this.length = data.limit(); }

    public PdfReader(ByteBuffer input) throws PdfException {
        parent = null;
        this.data = input; this.length = input.limit();
        // Accepts the file when it starts with %PDF- or holds that marker within its first 1024
        // bytes, which allows leading junk.
        if ((length < 8 || !matchesAt(0, "%PDF-")) && indexOf("%PDF-", 0, Math.min(length, 1024)) < 0) {
            throw new PdfException("not a PDF");
        }
        boolean chain = false;
        // Malformed tokens or bad Flate data in the chain are swallowed so that the repair path
        // can still run.
        try { chain = readXrefChain(); } catch (RuntimeException | PdfException ignored) { /* rebuildXref */ }
        // Also rebuilds when a trailer was read but its Root is not a reference; rebuildXref
        // clears all tables before scanning.
        if (!chain || trailer == null || !(trailer.get("Root") instanceof ObjectRef)) rebuildXref();
        // Still null after repair when there is no XRef stream with Root, no trailer keyword and
        // no object typed Catalog.
        if (trailer == null || trailer.get("Root") == null) throw new PdfException("no document catalog");
    }

    public Map<?, ?> getTrailer() { return trailer; }
    /**
     * The top-level reader, which owns the xref tables used to resolve references.
     */
    public PdfReader getRoot() { return parent != null ? parent : this; }

    /**
     * Follows chains of references, since an object's body may itself be a reference. hops++ < 8
     * allows at most eight lookups; a value still a reference after that yields null, as does an
     * unknown object. Non-reference values come back unchanged.
     */
    public Object resolve(Object value) {
        int hops = 0;
        while (value instanceof ObjectRef && hops++ < 8) value = getObject(((ObjectRef) value).objectNumber);
        return value instanceof ObjectRef ? null : value;
    }

    /**
     * Streams yield their dictionary, so callers can read /Type from either kind; any other value
     * gives null.
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> asMap(Object value) {
        if (value instanceof Map) return (Map<Object, Object>) value;
        if (value instanceof PdfStream) return (Map<Object, Object>) ((PdfStream) value).dict;
        return null;
    }

    /**
     * Returns the parsed ArrayList itself, or null when the value is not an array.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /** Reads a number, or a number written as a string, as a {@code double}; returns {@code null} when absent or non-numeric. */
    public static Double asDouble(Object value) {
        // Long values from the parser come back as doubles; string bytes are read as trimmed
        // Latin-1 text, so "(12.5)" gives 12.5, and a failed parse falls through to null.
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof byte[]) try { return Double.parseDouble(new String((byte[]) value, java.nio.charset.StandardCharsets.ISO_8859_1).trim()); } catch (NumberFormatException ignored) { }
        return null;
    }

    /** Decodes a string-valued object (or {@link PdfName}) to a Java {@link String}, honoring UTF-16BE BOM in PDF strings. */
    public static String asString(Object value) {
        if (value instanceof PdfName) return ((PdfName) value).value;
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            // A leading FE FF byte-order mark selects UTF-16BE for the remaining bytes; otherwise
            // each byte maps to one Latin-1 char.
            if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF)
                return new String(b, 2, b.length - 2, java.nio.charset.StandardCharsets.UTF_16BE);
            return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        // Other values use String.valueOf, so Long 3 becomes "3"; names above come back without
        // their slash.
        return value == null ? null : String.valueOf(value);
    }

    /** Decodes a stream: applies the filter chain (Flate + PNG predictors) and returns the raw bytes. */
    public byte[] decodeStream(PdfStream stream) throws PdfException {
        // Caps the copy at 64 MiB (64 << 20 = 67,108,864 bytes) and rejects negative lengths
        // before allocating.
        if (stream.length < 0 || stream.length > 64 << 20) throw new PdfException("stream too large");
        byte[] raw = new byte[stream.length];
        // The offset is absolute in this reader's data, so the stream must live in the same buffer
        // that produced it.
        for (int i = 0; i < stream.length; i++) raw[i] = data.get(stream.offset + i);
        // Filter and DecodeParms may be indirect, so they resolve through the top-level reader.
        Object filter = getRoot().resolve(stream.dict.get("Filter"));
        Object parms = getRoot().resolve(stream.dict.get("DecodeParms"));
        List<Object> filters = new ArrayList<>();
        List<Object> parmsList = new ArrayList<>();
        // A single filter name is paired with the whole DecodeParms value.
        if (filter instanceof PdfName) { filters.add(filter); parmsList.add(parms); }
        else if (filter instanceof List) {
            filters.addAll(asList(filter));
            List<Object> p = parms instanceof List ? asList(parms) : null;
            // For a filter array, parameters are matched by index; missing entries, or a
            // DecodeParms that is not an array, leave null, which means no predictor.
            for (int i = 0; i < filters.size(); i++) parmsList.add(p != null && i < p.size() ? getRoot().resolve(p.get(i)) : null);
        }
        // Filters run in listed order, each output feeding the next; with no Filter entry the raw
        // bytes are returned unchanged.
        for (int i = 0; i < filters.size(); i++) {
            Object f = getRoot().resolve(filters.get(i));
            String name = f instanceof PdfName ? ((PdfName) f).value : "";
            // Any non-Flate filter aborts the whole decode; a non-name entry is tested as the
            // empty name and fails the same way.
            if (!name.equals("FlateDecode") && !name.equals("Fl")) throw new PdfException("unsupported filter " + name);
            raw = inflate(raw);
            raw = applyPredictor(raw, asMap(parmsList.get(i)));
        }
        return raw;
    }

    /**
     * With no parameters, or a Predictor absent or below 2, data is returned as is. Colors
     * defaults to 1, BitsPerComponent to 8 and Columns to 1.
     */
    public static byte[] applyPredictor(byte[] data, Map<?, ?> parms) throws PdfException {
        if (parms == null) return data;
        int predictor = parms.get("Predictor") instanceof Number ? asInt(parms.get("Predictor")) : 1;
        if (predictor < 2) return data;
        int colors = parms.get("Colors") instanceof Number ? asInt(parms.get("Colors")) : 1;
        int bpc = parms.get("BitsPerComponent") instanceof Number ? asInt(parms.get("BitsPerComponent")) : 8;
        int columns = parms.get("Columns") instanceof Number ? asInt(parms.get("Columns")) : 1;
        // At least one byte, so sub-byte pixels are predicted from the previous byte.
        int bytesPerPixel = Math.max(1, colors * bpc / 8);
        // Row length in bytes, rounded up: 3 colors at 8 bits and 4 columns give 12; 1 color at 1
        // bit and 10 columns give 2.
        int rowLen = (colors * bpc * columns + 7) / 8;
        if (predictor == 2) {
            // The TIFF predictor is handled only for 8-bit components.
            if (bpc != 8) throw new PdfException("unsupported TIFF predictor");
            byte[] result = data.clone();
            // Works in place left to right, so each left neighbor is already decoded; a trailing
            // partial row stays untouched.
            for (int row = 0; row + rowLen <= result.length; row += rowLen)
                for (int i = bytesPerPixel; i < rowLen; i++) result[row + i] = (byte) (result[row + i] + result[row + i - bytesPerPixel]);
            return result;
        }
        // PNG predictor: each row-plus-filter-byte record.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length);
        byte[] prev = new byte[rowLen], cur = new byte[rowLen];
        // Any predictor of 3 or more is treated as PNG: each record is one filter-type byte
        // followed by rowLen bytes. With Columns 4, records of 5 bytes yield 4 output bytes each.
        for (int off = 0; off < data.length; ) {
            int filter = data[off++] & 0xff;
            // A short last record is padded with zeros, so the output is always a whole number of
            // rows.
            int avail = Math.min(rowLen, data.length - off);
            System.arraycopy(data, off, cur, 0, avail);
            if (avail < rowLen) Arrays.fill(cur, avail, rowLen, (byte) 0);
            off += avail;
            for (int i = 0; i < rowLen; i++) {
                // a is the left byte, b the byte above and c the upper-left byte; bytes before the
                // first pixel count as 0, and the first row sees an all-zero prev.
                int a = i >= bytesPerPixel ? cur[i - bytesPerPixel] & 0xff : 0;
                int b = prev[i] & 0xff;
                int c = i >= bytesPerPixel ? prev[i - bytesPerPixel] & 0xff : 0;
                int v = cur[i] & 0xff;
                switch (filter) {
                    // Type 0 leaves the byte as is; type 1 (Sub) adds the left byte.
                    case 0: case 1: if (filter == 1) v += a; break;
                    case 2: v += b; break;
                    // Average uses floor division of the unsigned sum.
                    case 3: v += (a + b) / 2; break;
                    case 4: {
                        // Paeth picks the neighbor closest to a + b - c, breaking ties in favor of
                        // a, then b.
                        int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                        v += (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
                        break;
                    }
                    default: throw new PdfException("bad PNG predictor row");
                }
                // The byte cast reduces the sum modulo 256.
                cur[i] = (byte) v;
            }
            out.write(cur, 0, rowLen);
            // Swapping buffers makes the just-decoded row the "above" row; the old one is
            // overwritten by the next record.
            byte[] tmp = prev; prev = cur; cur = tmp;
        }
        return out.toByteArray();
    }

    public static byte[] inflate(byte[] input) throws PdfException {
        Inflater inflater = new Inflater();
        inflater.setInput(input);
        // Preallocates about three times the input size, with at least 64 bytes.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(Math.max(64, input.length * 3));
        byte[] buffer = new byte[16384];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Stops without error when no output comes because the input ran out (truncated
                // data) or a preset dictionary is needed, keeping what was produced.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
                // Checked after each chunk of up to 16384 bytes, so output can pass 64 MiB by at
                // most one chunk before the throw.
                if (out.size() > (64 << 20)) throw new PdfException("stream too large");
            }
        } catch (DataFormatException e) {
            // Corrupt data after some output keeps the partial result; failure is reported only
            // when nothing was inflated.
            if (out.size() == 0) throw new PdfException("bad Flate data");
        } finally { inflater.end(); }
        return out.toByteArray();
    }

    /**
     * A cursor over the buffer of the reader it was created from (PdfReader.this); local.new
     * Parser therefore reads a child's decoded bytes. pos is advanced by every read method.
     */
    public final class Parser {
        public int depth;
        public int pos;

        public Parser(int pos) { this.pos = pos; }

        /**
         * Returns Long, Double, byte[], PdfName, Boolean, List, Map or ObjectRef; null for the
         * null keyword or end of input; the ARRAY_END and DICT_END sentinels; and other keywords
         * such as obj, stream or trailer unchanged.
         */
        public Object readObject() {
            // Nesting beyond 64 throws IllegalStateException, which callers catch as a
            // RuntimeException.
            if (++depth > 64) { depth--; throw new IllegalStateException("too deep"); }
            try {
                Object token = readToken();
                // Looks ahead two tokens for a reference: "12 0 R" becomes ObjectRef(12, 0), while
                // "12 0 obj" rewinds to just after 12 and returns 12, so "1 2 3" stays three
                // numbers.
                if (token instanceof Number && !(token instanceof Double)) {
                    int save = pos;
                    Object gen = readToken();
                    if (gen instanceof Number && !(gen instanceof Double)) {
                        Object kw = readToken();
                        if (kw instanceof Keyword && "R".equals(((Keyword) kw).value))
                            return new ObjectRef(((Number) token).intValue(), ((Number) gen).intValue());
                    }
                    pos = save;
                    return token;
                }
                if (token == ARRAY_END || token == DICT_END || !(token instanceof Keyword)) return token;
                String kw = ((Keyword) token).value;
                if (kw.equals("[")) {
                    List<Object> array = new ArrayList<>();
                    while (pos < length) {
                        Object item = readObject();
                        // Ends at ] or at end of input; a stray >> inside an array is dropped.
                        if (item == ARRAY_END || (item == null && pos >= length)) break;
                        if (item == DICT_END) continue;
                        array.add(item);
                    }
                    return array;
                }
                if (kw.equals("<<")) {
                    Map<Object, Object> dict = new LinkedHashMap<>();
                    while (pos < length) {
                        Object key = readObject();
                        // A null key, from end of input or the null keyword, ends the dictionary;
                        // non-name keys are skipped one token at a time.
                        if (key == DICT_END || key == null) break;
                        if (!(key instanceof PdfName)) continue;
                        Object value = readObject();
                        // A key without a value ends the dictionary. Repeated keys keep the last
                        // value, and LinkedHashMap keeps file order.
                        if (value == DICT_END) break;
                        dict.put(((PdfName) key).value, value);
                    }
                    return dict;
                }
                if (kw.equals("true")) return Boolean.TRUE;
                if (kw.equals("false")) return Boolean.FALSE;
                if (kw.equals("null")) return null;
                return token;
            } finally {
                depth--;
            }
        }

        /** Reads an object; when a dictionary is followed by {@code stream}, returns a {@link PdfStream} instead. */
        public Object readStream() {
            // When the object is not a dictionary followed by stream, the cursor is rewound and
            // the object returned as is.
            Object dict = readObject();
            if (dict instanceof Map) {
                int save = pos;
                Object kw = readToken();
                if (kw instanceof Keyword && "stream".equals(((Keyword) kw).value)) {
                    // Skips exactly one end-of-line after the keyword: CR, LF or CRLF.
                    if (pos < length && getData(PdfReader.this).get(pos) == '\r') pos++;
                    if (pos < length && getData(PdfReader.this).get(pos) == '\n') pos++;
                    int start = pos;
                    Map<?, ?> dict2 = (Map<?, ?>) dict;
                    Object lengthObj = dict2.get("Length");
                    // /Length may be direct or indirect; an indirect one resolves through the
                    // top-level reader, and anything unusable becomes -1.
                    int streamLength = lengthObj instanceof Number ? ((Number) lengthObj).intValue()
                            : lengthObj instanceof ObjectRef ? (getRoot().resolve(lengthObj) instanceof Number ? ((Number) getRoot().resolve(lengthObj)).intValue() : -1) : -1;
                    // Falls back to scanning for the next "endstream" when Length is unusable,
                    // overruns the data, or is not followed by that keyword, trimming one LF and
                    // then one CR before it. For "stream\r\nABC\r\nendstream" the data is ABC,
                    // length 3.
                    if (streamLength < 0 || start + streamLength > length || !endstreamFollows(start + streamLength)) {
                        int end = indexOfIn(PdfReader.this, "endstream", start, length);
                        if (end < 0) end = length;
                        if (end > start && getData(PdfReader.this).get(end - 1) == '\n') end--;
                        if (end > start && getData(PdfReader.this).get(end - 1) == '\r') end--;
                        streamLength = end - start;
                    }
                    // Leaves the cursor at the end of the data so a caller can continue parsing.
                    pos = start + streamLength;
                    return new PdfStream(dict2, start, streamLength);
                }
                pos = save;
            }
            return dict;
        }

        /**
         * Whitespace is allowed between the end of the data and endstream.
         */
        public final boolean endstreamFollows(int at) {
            int p = skipWhitespaceOf(PdfReader.this, at);
            return matchesAtIn(PdfReader.this, p, "endstream");
        }

        /**
         * Skips whitespace and % comments up to the line end, and returns null at end of input.
         */
        public Object readToken() {
            while (pos < length) {
                byte b = getData(PdfReader.this).get(pos);
                if (isWhitespace(b)) { pos++; continue; }
                if (b == '%') { while (pos < length && getData(PdfReader.this).get(pos) != '\n' && getData(PdfReader.this).get(pos) != '\r') pos++; continue; }
                break;
            }
            if (pos >= length) return null;
            byte b = getData(PdfReader.this).get(pos);
            // [ is a Keyword so that readObject builds the array; ] is the bare sentinel.
            if (b == '[') { pos++; return new Keyword("["); }
            if (b == ']') { pos++; return ARRAY_END; }
            if (b == '<') {
                if (pos + 1 < length && getData(PdfReader.this).get(pos + 1) == '<') { pos += 2; return new Keyword("<<"); }
                pos++; return readHexString();
            }
            if (b == '>') {
                if (pos + 1 < length && getData(PdfReader.this).get(pos + 1) == '>') { pos += 2; return DICT_END; }
                // A lone > is skipped and the next token returned.
                pos++; return readToken();
            }
            if (b == '(') { pos++; return readLiteralString(); }
            if (b == '/') { pos++; return readName(); }
            if (b == '{' || b == '}' || b == ')') { pos++; return new Keyword(String.valueOf((char) b)); }
            // Anything else up to whitespace or a delimiter becomes a Keyword, such as obj, R or
            // true.
            if (isDigit(b) || b == '-' || b == '+' || b == '.') return readNumber();
            int start = pos;
            while (pos < length && !isWhitespace(getData(PdfReader.this).get(pos)) && !isDelimiter(getData(PdfReader.this).get(pos))) pos++;
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < pos; i++) sb.append((char) (getData(PdfReader.this).get(i) & 0xff));
            return new Keyword(sb.toString());
        }

        /**
         * A sign, then digits and dots; any dot makes a Double, so "4." gives 4.0 and ".5" gives
         * 0.5, otherwise a Long. Unparsable text such as "-" or "1.2.3" gives Long 0.
         */
        public final Object readNumber() {
            int start = pos;
            if (getData(PdfReader.this).get(pos) == '-' || getData(PdfReader.this).get(pos) == '+') pos++;
            boolean real = false;
            while (pos < length) {
                byte b = getData(PdfReader.this).get(pos);
                if (isDigit(b)) { pos++; continue; }
                if (b == '.') { real = true; pos++; continue; }
                break;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < pos; i++) sb.append((char) getData(PdfReader.this).get(i));
            String text = sb.toString();
            try { if (real) return Double.parseDouble(text); return Long.parseLong(text); } catch (NumberFormatException e) { return Long.valueOf(0); }
        }

        /**
         * The slash is already consumed. #xx is decoded to one char, so /A#20B gives "A B"; an
         * invalid escape is kept literally.
         */
        public final PdfName readName() {
            StringBuilder sb = new StringBuilder();
            while (pos < length) {
                byte b = getData(PdfReader.this).get(pos);
                if (isWhitespace(b) || isDelimiter(b)) break;
                if (b == '#' && pos + 2 < length) {
                    int x = Character.digit(getData(PdfReader.this).get(pos + 1), 16), y = Character.digit(getData(PdfReader.this).get(pos + 2), 16);
                    if (x >= 0 && y >= 0) { sb.append((char) (x * 16 + y)); pos += 3; continue; }
                }
                sb.append((char) (b & 0xff));
                pos++;
            }
            return new PdfName(sb.toString());
        }

        /**
         * Tracks paren depth so balanced unescaped parens stay in the text. Escapes map n, r, t, b
         * and f to control bytes; backslash plus end-of-line is removed; up to three octal digits
         * form one byte masked to 8 bits; any other escaped char, such as ( or \, is written as
         * itself. An unclosed string runs to the end of data.
         */
        public final byte[] readLiteralString() {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int depth = 1;
            while (pos < length) {
                byte b = getData(PdfReader.this).get(pos++);
                if (b == '(') { depth++; out.write(b); continue; }
                if (b == ')') { if (--depth == 0) break; out.write(b); continue; }
                if (b == '\\' && pos < length) {
                    b = getData(PdfReader.this).get(pos++);
                    switch (b) {
                        case 'n': out.write('\n'); break;
                        case 'r': out.write('\r'); break;
                        case 't': out.write('\t'); break;
                        case 'b': out.write('\b'); break;
                        case 'f': out.write('\f'); break;
                        case '\n': break;
                        case '\r': if (pos < length && getData(PdfReader.this).get(pos) == '\n') pos++; break;
                        default:
                            if (b >= '0' && b <= '7') {
                                int value = b - '0';
                                for (int i = 0; i < 2 && pos < length && getData(PdfReader.this).get(pos) >= '0' && getData(PdfReader.this).get(pos) <= '7'; i++)
                                    value = value * 8 + (getData(PdfReader.this).get(pos++) - '0');
                                out.write(value & 0xff);
                            } else out.write(b);
                    }
                    continue;
                }
                out.write(b);
            }
            return out.toByteArray();
        }

        /**
         * Skips non-hex bytes such as whitespace; an odd final digit is padded with zero, so <41
         * 4> gives bytes 0x41 and 0x40.
         */
        public final byte[] readHexString() {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int hi = -1;
            while (pos < length) {
                byte b = getData(PdfReader.this).get(pos++);
                if (b == '>') break;
                int d = Character.digit(b, 16);
                if (d < 0) continue;
                if (hi < 0) hi = d; else { out.write(hi * 16 + d); hi = -1; }
            }
            if (hi >= 0) out.write(hi * 16);
            return out.toByteArray();
        }
    }

    /**
     * Unique objects compared by identity, marking ] and >> so that they differ from any parsed
     * value, null included.
     */
    public static final Object ARRAY_END = new Object();
    public static final Object DICT_END = new Object();

    // ----- object loading and resolution -----

    public final Object getObject(int objectNumber) {
        // Offsets take precedence over compressed entries; rebuildXref clears this cache before
        // repopulating.
        if (cache.containsKey(objectNumber)) return cache.get(objectNumber);
        Object result = null;
        try {
            Integer offset = offsets.get(objectNumber);
            if (offset != null) result = readIndirectObject(offset);
            else {
                int[] location = compressed.get(objectNumber);
                if (location != null) result = loadFromObjectStream(location[0], objectNumber, location[1]);
            }
        } catch (RuntimeException ignored) { }
        cache.put(objectNumber, result);
        return result;
    }

    /**
     * Expects "N G obj" at the offset, without checking N against the requested number; a
     * following stream yields a PdfStream.
     */
    public final Object readIndirectObject(int offset) {
        Parser parser = new Parser(offset);
        Object number = parser.readObject();
        Object generation = parser.readObject();
        Object kw = parser.readObject();
        if (number instanceof Number && generation instanceof Number && kw instanceof Keyword && "obj".equals(((Keyword) kw).value))
            return parser.readStream();
        return null;
    }

    /**
     * Decodes the stream once and parses every entry into streamObjects. The map is registered
     * before decoding, so a re-entrant lookup of the same stream, for example via an indirect
     * Length, sees it empty, and a failed stream is not retried.
     */
    public final Object loadFromObjectStream(int streamObject, int wanted, int index) {
        Map<Integer, Object> entries = streamObjects.get(streamObject);
        if (entries == null) {
            entries = new HashMap<>();
            streamObjects.put(streamObject, entries);
            // The host must be listed in offsets; a host that is itself compressed is not
            // followed.
            Object host = offsets.containsKey(streamObject) ? readIndirectObject(offsets.get(streamObject)) : null;
            if (host instanceof PdfStream) {
                PdfStream stream = (PdfStream) host;
                byte[] data = null;
                try { data = decodeStream(stream); } catch (PdfException ignored) { }
                if (data != null) {
                    // The header holds count pairs of "objectNumber offset".
                    int count = objectCount(stream, data);
                    // Entry offsets are relative to First: with First 20 and offset 15, parsing
                    // starts at byte 35 of the decoded data.
                    int first = asInt(stream.dict.get("First"));
                    PdfReader local = new PdfReader(this, ByteBuffer.wrap(data));
                    Parser parser = local.new Parser(0);
                    int[] numbers = new int[count], offsetsArr = new int[count];
                    for (int i = 0; i < count; i++) {
                        numbers[i] = asInt(parser.readObject());
                        offsetsArr[i] = asInt(parser.readObject());
                    }
                    for (int i = 0; i < count; i++) {
                        // Entries are parsed independently with readObject, so one bad entry is
                        // skipped without losing the others.
                        try { entries.put(numbers[i], local.new Parser(first + offsetsArr[i]).readObject()); } catch (RuntimeException ignored) { }
                    }
                }
            }
        }
        return entries.get(wanted);
    }

    /**
     * Reads only the object numbers from the header, discarding each offset; a decode failure
     * gives an empty array.
     */
    public final int[] readObjStmNumbers(PdfStream stream) {
        byte[] data;
        try { data = decodeStream(stream); } catch (PdfException e) { return new int[0]; }
        int count = objectCount(stream, data);
        PdfReader local = new PdfReader(this, ByteBuffer.wrap(data));
        Parser parser = local.new Parser(0);
        int[] numbers = new int[count];
        for (int i = 0; i < numbers.length; i++) { numbers[i] = asInt(parser.readObject()); parser.readObject(); }
        return numbers;
    }

    /** The /N entry count of an object stream, limited to what its decoded header can hold. */
    private static int objectCount(PdfStream stream, byte[] data) {
        // Keeps an oversized /N from allocating more than the data can hold: N = 1,000,000 with
        // 400 decoded bytes gives 200; missing or negative N gives 0.
        return Math.max(0, Math.min(asInt(stream.dict.get("N")), data.length / 2));
    }

    // ----- xref table / stream / repair -----

    public final boolean readXrefChain() throws PdfException {
        // Finds the last startxref within the final 2048 bytes; 9 is its length.
        int start = lastIndexOf("startxref", Math.max(0, length - 2048), length);
        if (start < 0) return false;
        Parser parser = new Parser(start + 9);
        Object offsetObj = parser.readObject();
        if (!(offsetObj instanceof Number)) return false;
        int position = ((Number) offsetObj).intValue();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        // Follows Prev until the offset is non-positive, outside the data, or already visited,
        // which stops loops.
        while (position > 0 && position < length && seen.add(position)) {
            Map<?, ?> dict = readXrefTable(position);
            // Any unreadable section aborts the chain with false, sending the constructor to
            // rebuildXref.
            if (dict == null) return false;
            // Only the first (newest) trailer is kept; older sections only add object numbers not
            // yet present.
            if (trailer == null) trailer = dict;
            Object xrefStm = dict.get("XRefStm");
            // Hybrid file: the table entries from readXrefTable above are already in place, so
            // they beat the stream's entries for the same numbers; the stream's dictionary is
            // ignored.
            if (xrefStm instanceof Number) readXrefTable(((Number) xrefStm).intValue());
            Object prev = dict.get("Prev");
            position = prev instanceof Number ? ((Number) prev).intValue() : -1;
        }
        return trailer != null;
    }

    /**
     * Handles both forms: a classic "xref" table ending in a trailer dictionary, and an xref
     * stream whose dictionary serves as the trailer.
     */
    public final Map<?, ?> readXrefTable(int position) throws PdfException {
        position = skipWhitespace(position);
        if (matchesAt(position, "xref")) {
            Parser parser = new Parser(position + 4);
            while (true) {
                int sectionStart = parser.pos;
                // Each subsection is "first count" followed by count entries of "offset generation
                // n|f", until the trailer keyword appears.
                Object firstToken = parser.readObject();
                if (firstToken instanceof Keyword && ((Keyword) firstToken).value.equals("trailer")) {
                    Object dict = parser.readObject();
                    return asMap(dict);
                }
                // Any other token, including end of input, makes the section unreadable.
                if (!(firstToken instanceof Number)) { parser.pos = sectionStart; return null; }
                Object countToken = parser.readObject();
                if (!(countToken instanceof Number)) return null;
                int first = ((Number) firstToken).intValue(), count = ((Number) countToken).intValue();
                for (int i = 0; i < count; i++) {
                    Object off = parser.readObject(), gen = parser.readObject(), flag = parser.readObject();
                    if (!(off instanceof Number) || !(flag instanceof Keyword)) return null;
                    int objectNumber = first + i;
                    // Only in-use "n" entries are recorded; free "f" entries are skipped, and
                    // numbers already seen keep their earlier entry.
                    if ("n".equals(((Keyword) flag).value) && !offsets.containsKey(objectNumber) && !compressed.containsKey(objectNumber))
                        offsets.put(objectNumber, ((Number) off).intValue());
                }
            }
        }
        // An xref stream: `objnum gen obj <stream />`.
        Parser holder = new Parser(position);
        // Header "N G obj"; the third token is checked only for being a keyword.
        Object o1 = holder.readObject(), o2 = holder.readObject(), o3 = holder.readObject();
        if (o1 instanceof Number && o2 instanceof Number && o3 instanceof Keyword) {
            Object host = holder.readStream();
            if (!(host instanceof PdfStream)) return null;
            PdfStream stream = (PdfStream) host;
            // The stream must be typed /XRef; its decode errors propagate as PdfException.
            if (!new PdfName("XRef").equals(stream.dict.get("Type"))) return null;
            byte[] data = decodeStream(stream);
            List<Object> widths = asList(stream.dict.get("W"));
            if (widths == null || widths.size() < 3) return null;
            // /W gives the byte widths of the type, field1 and field2 of each entry.
            int w0 = asInt(widths.get(0)), w1 = asInt(widths.get(1)), w2 = asInt(widths.get(2));
            int entryLen = w0 + w1 + w2;
            if (entryLen <= 0) return null;
            List<Object> index = asList(stream.dict.get("Index"));
            List<Integer> ranges = new ArrayList<>();
            // Without /Index there is one range, from 0 to Size.
            if (index == null) { ranges.add(0); ranges.add(asInt(stream.dict.get("Size"))); }
            else for (Object o : index) ranges.add(asInt(o));
            int cursor = 0;
            // Index is read as (first, count) pairs; an odd trailing value is ignored.
            for (int r = 0; r + 1 < ranges.size(); r += 2) {
                int first = ranges.get(r), count = ranges.get(r + 1);
                for (int i = 0; i < count && cursor + entryLen <= data.length; i++, cursor += entryLen) {
                    // A type width of 0 means type 1. With W [1 2 1], bytes 01 00 0A 00 give
                    // offset 10, and 02 00 05 03 give index 3 in object stream 5; type 0 entries
                    // are skipped.
                    long type = w0 == 0 ? 1 : readBigEndian(data, cursor, w0);
                    long field1 = readBigEndian(data, cursor + w0, w1);
                    long field2 = readBigEndian(data, cursor + w0 + w1, w2);
                    int objectNumber = first + i;
                    if (offsets.containsKey(objectNumber) || compressed.containsKey(objectNumber)) continue;
                    if (type == 1) offsets.put(objectNumber, (int) field1);
                    else if (type == 2) compressed.put(objectNumber, new int[] {(int) field1, (int) field2});
                }
            }
            // This dictionary carries Root, Prev and Size, so it acts as the trailer.
            return stream.dict;
        }
        return null;
    }

    public final void rebuildXref() {
        // Discards everything read so far, including cached objects.
        offsets.clear(); compressed.clear(); cache.clear(); streamObjects.clear();
        int pos = 0;
        while (true) {
            // Every "obj" match is tested, including endobj and matches inside stream data; only a
            // "digits whitespace digits whitespace" prefix is accepted. For "12 0 obj" the scan
            // walks back over 0 and then 12.
            int at = indexOf("obj", pos, length);
            if (at < 0) break;
            pos = at + 3;
            int end = at - 1;
            while (end >= 0 && isWhitespace(byteAt(end))) end--;
            int genStart = end;
            while (genStart >= 0 && isDigit(byteAt(genStart))) genStart--;
            // No generation digits, as with "endobj", rejects the match.
            if (genStart == end) continue;
            int generation = parseDigits(genStart + 1, end + 1);
            if (genStart < 0 || !isWhitespace(byteAt(genStart))) continue;
            end = genStart;
            while (end >= 0 && isWhitespace(byteAt(end))) end--;
            int numStart = end;
            while (numStart >= 0 && isDigit(byteAt(numStart))) numStart--;
            // Number digits must be preceded by whitespace, a delimiter or the start of the file.
            if (numStart == end || !(numStart < 0 || isWhitespace(byteAt(numStart)) || isDelimiter(byteAt(numStart)))) continue;
            int objectNumber = parseDigits(numStart + 1, end + 1);
            // Later matches overwrite earlier ones, so the last definition in file order wins;
            // generations above 65535 are rejected.
            if (generation <= 65535) offsets.put(objectNumber, numStart + 1);
        }
        Map<?, ?> dict = null;
        for (Map.Entry<Integer, Integer> entry : new ArrayList<>(offsets.entrySet())) {
            Object o;
            try { o = readIndirectObject(entry.getValue()); } catch (RuntimeException e) { continue; }
            if (o instanceof PdfStream) {
                PdfStream s = (PdfStream) o;
                Object type = s.dict.get("Type");
                // Objects inside object streams are recorded as compressed with their header
                // index, unless they also have a direct offset.
                if (new PdfName("ObjStm").equals(type)) {
                    try {
                        int[] numbers = readObjStmNumbers(s);
                        for (int i = 0; i < numbers.length; i++) if (!offsets.containsKey(numbers[i]))
                            compressed.put(numbers[i], new int[] {entry.getKey(), i});
                    } catch (RuntimeException ignored) { }
                } else if (new PdfName("XRef").equals(type) && s.dict.get("Root") != null) dict = s.dict;
            }
        }
        if (dict == null) {
            // Fallback: the dictionary after the last "trailer" keyword in the file; 7 is the
            // keyword's length.
            int trailerAt = lastIndexOf("trailer", 0, length);
            if (trailerAt >= 0) {
                Object parsed = new Parser(trailerAt + 7).readObject();
                if (parsed instanceof Map) dict = asMap(parsed);
            }
        }
        // Last resort: a synthetic trailer holding only Root, pointing to the first object typed
        // Catalog found in HashMap order; resolving each candidate fills the cache.
        if (dict == null || dict.get("Root") == null) {
            for (int objectNumber : new ArrayList<>(offsets.keySet())) {
                Map<?, ?> catalog = asMap(resolve(new ObjectRef(objectNumber, 0)));
                if (catalog != null && new PdfName("Catalog").equals(catalog.get("Type"))) {
                    Map<Object, Object> rootOnly = new HashMap<>();
                    rootOnly.put("Root", new ObjectRef(objectNumber, 0));
                    dict = rootOnly;
                    break;
                }
            }
        }
        trailer = dict;
    }

    // ----- primitives -----

    public final byte byteAt(int position) { return getData(this).get(position); }
    /**
     * Static accessors that let Parser reach the members of its enclosing reader through
     * PdfReader.this.
     */
    public static ByteBuffer getData(PdfReader reader) { return reader.data; }
    public static int getLength(PdfReader reader) { return reader.length; }
    public static int indexOfIn(PdfReader reader, String needle, int from, int limit) { return reader.indexOf(needle, from, limit); }
    public static int skipWhitespaceOf(PdfReader reader, int index) { return reader.skipWhitespace(index); }
    public static boolean matchesAtIn(PdfReader reader, int index, String needle) { return reader.matchesAt(index, needle); }
    public static Object getArrayEnd() { return ARRAY_END; }
    public static Object getDictEnd() { return DICT_END; }
    /**
     * NUL and form feed count as whitespace along with space, tab, CR and LF.
     */
    public static boolean isWhitespace(byte b) { return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == 0x0c || b == 0x00; }
    public static boolean isDelimiter(byte b) { return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}' || b == '/' || b == '%'; }
    public static boolean isDigit(byte b) { return b >= '0' && b <= '9'; }

    /**
     * Returns the first non-whitespace position at or after the index, or length when none is
     * left.
     */
    public final int skipWhitespace(int position) {
        while (position < length && isWhitespace(data.get(position))) position++;
        return position;
    }

    /**
     * Compares bytes with chars truncated to a byte; positions out of range give false.
     */
    public final boolean matchesAt(int position, String value) {
        if (position < 0 || position + value.length() > length) return false;
        for (int i = 0; i < value.length(); i++) if (data.get(position + i) != (byte) value.charAt(i)) return false;
        return true;
    }

    /**
     * Forward search where the whole needle must end at or before limit; from is clamped to 0.
     */
    public final int indexOf(String needle, int from, int limit) {
        byte first = (byte) needle.charAt(0);
        for (int i = Math.max(0, from); i + needle.length() <= limit; i++)
            if (data.get(i) == first && matchesAt(i, needle)) return i;
        return -1;
    }

    /**
     * Backward search starting at limit minus the needle length and stopping at from.
     */
    public final int lastIndexOf(String needle, int from, int limit) {
        for (int i = limit - needle.length(); i >= Math.max(0, from); i--) if (matchesAt(i, needle)) return i;
        return -1;
    }

    /**
     * Expects ASCII digits. Reads at most ten of them and clamps to Integer.MAX_VALUE, so
     * "9999999999" gives 2147483647.
     */
    public final int parseDigits(int from, int to) {
        long value = 0;
        for (int i = from; i < to && i - from < 10; i++) value = value * 10 + (data.get(i) - '0');
        return (int) Math.min(Integer.MAX_VALUE, value);
    }

    /**
     * Width 0 gives 0; bytes 01 F4 with width 2 give 500.
     */
    public static long readBigEndian(byte[] data, int offset, int width) {
        long value = 0;
        for (int i = 0; i < width; i++) value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    /**
     * null and non-numbers give 0; doubles are truncated toward zero.
     */
    public static int asInt(Object value) { return value instanceof Number ? ((Number) value).intValue() : 0; }
}
