package com.renvaren.dmdplayground.hub.signature;

import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signature track — a GPX trail whose coverage is tracked.
 *
 * <p>All progress fields are optional at load time (a fresh track starts
 * with an empty bitmap and 0%).
 *
 * <p><b>Memory:</b> centerline is a list of {@code double[]{lat, lon}}
 * samples.
 *
 * <p><b>Serialization:</b> the covered-sample bitmap is stored as a Base64
 * string, not a JSON array of integers.
 *
 * <p><b>Concurrency:</b> NOT thread-safe. The transient {@code dirty} flag is
 * read/written without synchronization.
 */
public class SignatureTrack {

    public String fileKey;
    public String fileName;
    /** Centerline samples as {@code double[]{lat, lon}} pairs. */
    public List<double[]> centerline = new ArrayList<>();
    /** Bit N = sample N covered. */
    public byte[] coveredBitmap = new byte[0];

    public double bestCoveragePct = 0.0;
    public long durationSeconds = 0L;
    public long firstCapturedAt = 0L;
    public long lastCapturedAt = 0L;
    public long localCompletedAt = 0L;
    /**
     * Percent of samples that must be covered; isThresholdMet() compares coveragePercent() against
     * it.
     */
    public int threshold = 90;

    // Last known position.
    public double lastPosLat = Double.NaN;
    public double lastPosLon = Double.NaN;
    public long lastPosTs = 0L;

    /** Set when a sample newly becomes covered. */
    public transient boolean dirty = false;

    // -------------------------------------------------------------------------
    // Geographic spatial index (transient — rebuilt from `centerline` on demand)
    // -------------------------------------------------------------------------
    // Sparse lat/lon grid keyed against `centerline`. Each cell stores the
    // sample indices that fall inside it, so markNearby() only scans the
    // neighborhood of a point instead of the whole centerline.
    //
    // References `centerline` by identity — whenever the field is reassigned
    // the next markNearby() notices `indexedSource != centerline` and re-grids
    // lazily. If the contents of the same list are replaced, set
    // `cellIndex = null` explicitly.
    //
    // Resolution: 100 m cell size along the meridian, and the derived
    // longitude size so the cell is also ~100 m wide at the track's highest
    // latitude.
    /** Flat cell-key → int[] sample indices. {@code null} == not yet built. */
    public transient Map<Long, int[]> cellIndex;
    /** The centerline list the index was built against — detects reassignment. */
    public transient List<double[]> indexedSource;
    /** Derived cell size in degrees of latitude / longitude (centerline-dependent). */
    public transient double cellLatSize;
    public transient double cellLonSize;

    public SignatureTrack() {}

    public SignatureTrack(String fileKey, String fileName) {
        this.fileKey = fileKey;
        this.fileName = fileName;
    }

    // -------------------------------------------------------------------------
    // Derived state
    // -------------------------------------------------------------------------

    public int sampleCount() {
        return centerline != null ? centerline.size() : 0;
    }

    /**
     * Counts every set bit, including bits past the last sample. The & 0xFF stops sign extension
     * from adding 24 bits for negative bytes.
     */
    public int coveredCount() {
        if (coveredBitmap == null) return 0;
        int total = 0;
        for (byte b : coveredBitmap) {
            total += Integer.bitCount(b & 0xFF);
        }
        return total;
    }

    /**
     * For example, 45 of 50 samples covered gives 90.0, which meets the default threshold of 90.
     */
    public double coveragePercent() {
        int n = sampleCount();
        if (n == 0) return 0.0;
        return 100.0 * coveredCount() / n;
    }

    public boolean isCompleted() { return localCompletedAt > 0; }

    public boolean hasLastPosition() {
        return lastPosTs > 0 && !Double.isNaN(lastPosLat) && !Double.isNaN(lastPosLon);
    }

    public boolean isThresholdMet() {
        return coveragePercent() >= (double) threshold;
    }

    /** Replaces the bitmap with an all-uncovered one sized to the centerline. */
    public void resetCoverage() {
        // (n + 7) >>> 3 rounds up to whole bytes, so 17 samples need 3. The dirty flag is left
        // unchanged.
        coveredBitmap = new byte[(sampleCount() + 7) >>> 3];
    }

    public boolean isCovered(int index) {
        if (index < 0 || coveredBitmap == null) return false;
        // Bits are stored low bit first: index 10 is byte 1 under mask 1 << 2.
        int byteIdx = index >>> 3;
        if (byteIdx >= coveredBitmap.length) return false;
        return (coveredBitmap[byteIdx] & (1 << (index & 7))) != 0;
    }

    /**
     * Sets the covered bit and grows the bitmap as needed. Returns true if
     * the bit flipped from 0→1 this call; the dirty flag is set only on that
     * transition.
     */
    public boolean markCovered(int index) {
        if (index < 0) return false;
        int byteIdx = index >>> 3;
        if (coveredBitmap == null || byteIdx >= coveredBitmap.length) {
            // Grows to exactly byteIdx + 1 bytes. The index is not checked against sampleCount().
            byte[] grown = new byte[byteIdx + 1];
            if (coveredBitmap != null) System.arraycopy(coveredBitmap, 0, grown, 0, coveredBitmap.length);
            coveredBitmap = grown;
        }
        int mask = 1 << (index & 7);
        if ((coveredBitmap[byteIdx] & mask) != 0) return false;
        coveredBitmap[byteIdx] |= mask;
        dirty = true;
        return true;
    }

    /**
     * Marks every sample within 100 m of {@code (lat, lon)} as covered.
     * Returns true if at least one new sample was marked.
     *
     * <p><b>Performance:</b> uses the {@code cellIndex} grid so only the
     * samples in the 3×3 cells around the point are scanned. Builds the grid
     * lazily on first call (or after the centerline changed).
     */
    public boolean markNearby(double lat, double lon) {
        ensureIndex();
        if (cellIndex == null) return false;   // empty centerline — nothing to mark

        // Must match the cell formula in rebuildIndex(), or lookups hit the wrong buckets.
        // Searching one cell around is enough because cells are about 100 m or more on each side,
        // except above about 78° latitude, where the 0.2 floor makes them narrower.
        int latCell = (int) Math.floor(lat / cellLatSize);
        int lonCell = (int) Math.floor(lon / cellLonSize);
        boolean anyNew = false;
        for (int di = -1; di <= 1; di++) {
            for (int dj = -1; dj <= 1; dj++) {
                int[] bucket = cellIndex.get(cellKey(latCell + di, lonCell + dj));
                if (bucket == null) continue;
                for (int idx : bucket) {
                    // Covered samples are skipped before the costlier distance test.
                    if (isCovered(idx)) continue;
                    double[] s = centerline.get(idx);
                    // The limit is inclusive: a sample exactly 100 m away is marked.
                    if (CenterlineSampler.haversineMeters(lat, lon, s[0], s[1])
                            > 100.0) continue;
                    if (markCovered(idx)) anyNew = true;
                }
            }
        }
        return anyNew;
    }

    /** Pack two signed int cell coordinates into one long key. */
    public static long cellKey(int latCell, int lonCell) {
        // Masking stops a negative longitude from sign-extending over the latitude bits: (0, -1)
        // gives 0x00000000FFFFFFFF and (-1, 0) gives 0xFFFFFFFF00000000.
        return ((long) latCell << 32) ^ (lonCell & 0xFFFFFFFFL);
    }

    /** Ensures the index exists and matches the current centerline. No-op in the common case. */
    public final void ensureIndex() {
        if (cellIndex == null || indexedSource != centerline) {
            rebuildIndex();
        }
    }

    /**
     * Rebuild the geographic grid against the current centerline. Called
     * lazily from {@link #ensureIndex()}; can also be called directly after
     * changing the centerline in place.
     */
    public final void rebuildIndex() {
        indexedSource = centerline;
        int n = centerline == null ? 0 : centerline.size();
        if (n == 0) { cellIndex = null; return; }

        double latMax = 0.0;
        for (int i = 0; i < n; i++) {
            latMax = Math.max(latMax, Math.abs(centerline.get(i)[0]));
        }
        // Longitude degrees shrink with cos(lat). Size the cells for the
        // largest |lat| and floor the factor at 0.2 so cells near the poles
        // don't get too wide.
        double shrink = Math.max(Math.cos(Math.toRadians(latMax)), 0.2);

        // About 111,320 m per degree of latitude, so a cell is about 0.000898° high. At 60° the
        // factor is 0.5 and a cell is about 0.0018° wide.
        cellLatSize = 100.0 / 111_320.0;
        cellLonSize = 100.0 / (111_320.0 * shrink);

        // Two-pass: collect indices into per-cell ArrayLists, then flatten
        // to fixed-size int[] arrays.
        Map<Long, List<Integer>> tmp = new HashMap<>();
        for (int i = 0; i < n; i++) {
            double[] s = centerline.get(i);
            int latCell = (int) Math.floor(s[0] / cellLatSize);
            int lonCell = (int) Math.floor(s[1] / cellLonSize);
            long key = cellKey(latCell, lonCell);
            List<Integer> bucket = tmp.get(key);
            if (bucket == null) { bucket = new ArrayList<>(); tmp.put(key, bucket); }
            bucket.add(i);
        }
        // Double capacity keeps the map under the default 0.75 load factor, so it doesn't rehash
        // while filling.
        Map<Long, int[]> dense = new HashMap<>(tmp.size() * 2);
        for (Map.Entry<Long, List<Integer>> e : tmp.entrySet()) {
            List<Integer> src = e.getValue();
            int[] flat = new int[src.size()];
            for (int k = 0; k < flat.length; k++) flat[k] = src.get(k);
            dense.put(e.getKey(), flat);
        }
        cellIndex = dense;
    }

    /** JSON round-trip, including the centerline samples. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("file_key", fileKey);
        if (fileName != null) o.put("file_name", fileName);

        JSONArray cExport = new JSONArray();
        for (double[] s : centerline) {
            JSONArray pair = new JSONArray();
            pair.put(s[0]);
            pair.put(s[1]);
            cExport.put(pair);
        }
        o.put("centerline_samples", cExport);

        // Bitmap as Base64, no line wrapping.
        o.put("covered_bitmap", Base64.encodeToString(coveredBitmap, Base64.NO_WRAP));

        o.put("best_coverage_pct", bestCoveragePct);
        o.put("duration_s_accumulated", durationSeconds);
        o.put("first_captured_at", firstCapturedAt);
        o.put("last_captured_at", lastCapturedAt);
        o.put("local_completed_at", localCompletedAt);
        o.put("threshold", threshold);
        // The three position fields are written together or not at all. Absent ones load back as
        // NaN and 0.
        if (hasLastPosition()) {
            o.put("last_pos_lat", lastPosLat);
            o.put("last_pos_lon", lastPosLon);
            o.put("last_pos_ts", lastPosTs);
        }
        return o;
    }

    public static SignatureTrack fromJson(JSONObject o) {
        SignatureTrack t = new SignatureTrack();
        // A missing name loads as an empty string, not null, so a later toJson() writes file_name
        // as "".
        t.fileKey = o.optString("file_key", "");
        t.fileName = o.optString("file_name", "");
        JSONArray cIn = o.optJSONArray("centerline_samples");
        if (cIn != null) {
            for (int i = 0; i < cIn.length(); i++) {
                JSONArray pair = cIn.optJSONArray(i);
                // Short or non-array pairs are skipped, which shifts the indices of later samples
                // against the stored bitmap. Non-numeric values become 0.0.
                if (pair == null || pair.length() < 2) continue;
                t.centerline.add(new double[]{pair.optDouble(0, 0.0), pair.optDouble(1, 0.0)});
            }
        }
        String bitmapB64 = o.optString("covered_bitmap", "");
        if (!bitmapB64.isEmpty()) {
            try {
                // The decoded length is not checked against the sample count. isCovered() reads
                // missing bytes as uncovered, and markCovered() grows the array.
                t.coveredBitmap = Base64.decode(bitmapB64, Base64.NO_WRAP);
            } catch (IllegalArgumentException bad) {
                // Corrupted bitmap — don't crash on load, just drop coverage
                // so the centerline still loads.
                t.coveredBitmap = new byte[(t.sampleCount() + 7) >>> 3];
            }
        } else {
            t.coveredBitmap = new byte[(t.sampleCount() + 7) >>> 3];
        }
        t.bestCoveragePct = o.optDouble("best_coverage_pct", 0.0);
        t.durationSeconds = o.optLong("duration_s_accumulated", 0L);
        t.firstCapturedAt = o.optLong("first_captured_at", 0L);
        t.lastCapturedAt = o.optLong("last_captured_at", 0L);
        t.localCompletedAt = o.optLong("local_completed_at", 0L);
        t.threshold = o.optInt("threshold", 90);
        t.lastPosLat = o.optDouble("last_pos_lat", Double.NaN);
        t.lastPosLon = o.optDouble("last_pos_lon", Double.NaN);
        t.lastPosTs = o.optLong("last_pos_ts", 0L);
        // dirty stays false and the cell index stays unbuilt until the first markNearby().
        return t;
    }
}
