package com.renvaren.dmdplayground.hub.signature;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The capture state of one hub signature track (sig_track): its resampled centerline with a
 * covered bit a sample, the rider's trail, and what the server said of the lap.
 */
public class SignatureTrackState {

    /** Coverage from which a lap is worth reporting to the hub (this build's choice: no file gives it). */
    public static final double MIN_COVERAGE_PCT = 10.0;

    public String trackId;
    public String trackName;
    public List<double[]> centerlineSamples = new ArrayList<>();
    /** Covered bits, low bit first: sample i is byte i / 8, mask 1 << (i % 8). */
    public byte[] coveredBitmap = new byte[0];
    /** Captured fixes {lat, lon[, alt][, time s]}, as SigTrackTracker.appendSample stores them. */
    public List<double[]> riderTrail = new ArrayList<>();
    public double bestCoveragePct;
    public long firstCapturedAt;
    public long lastCapturedAt;
    public long accumulatedDurationSeconds;
    /** The hub's completion threshold in percent; 80 until the hub answers (its default). */
    public int serverThreshold = 80;
    public long serverCompletedAt;
    public long lastPostAttemptAt;

    public SignatureTrackState(String trackId, String trackName) {
        this.trackId = trackId;
        this.trackName = trackName;
    }

    public int cellCount() {
        return centerlineSamples != null ? centerlineSamples.size() : 0;
    }

    public void resetBitmap() {
        coveredBitmap = new byte[(cellCount() + 7) >>> 3];
    }

    public boolean isCovered(int index) {
        int b = index >>> 3;
        return index >= 0 && b < coveredBitmap.length && (coveredBitmap[b] & (1 << (index & 7))) != 0;
    }

    /** Sets the sample's bit; true when it was not set before. */
    public boolean markCovered(int index) {
        if (index < 0 || index >= cellCount()) return false;
        int b = index >>> 3;
        if (b >= coveredBitmap.length) {
            byte[] grown = new byte[(cellCount() + 7) >>> 3];
            System.arraycopy(coveredBitmap, 0, grown, 0, coveredBitmap.length);
            coveredBitmap = grown;
        }
        int mask = 1 << (index & 7);
        if ((coveredBitmap[b] & mask) != 0) return false;
        coveredBitmap[b] |= mask;
        return true;
    }

    public double coveragePercent() {
        int n = cellCount();
        if (n == 0) return 0.0;
        int covered = 0;
        for (int i = 0; i < n; i++) if (isCovered(i)) covered++;
        return 100.0 * covered / n;
    }

    public boolean meetsMinimumCoverage() {
        return bestCoveragePct >= MIN_COVERAGE_PCT;
    }

    public boolean meetsServerThreshold() {
        return bestCoveragePct >= serverThreshold;
    }

    public boolean isServerCompleted() {
        return serverCompletedAt > 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("track_id", trackId);
        o.put("track_name", trackName);
        o.put("centerline", points(centerlineSamples));
        o.put("covered", android.util.Base64.encodeToString(coveredBitmap, android.util.Base64.NO_WRAP));
        o.put("trail", points(riderTrail));
        o.put("best_coverage_pct", bestCoveragePct);
        o.put("first_captured_at", firstCapturedAt);
        o.put("last_captured_at", lastCapturedAt);
        o.put("duration_s", accumulatedDurationSeconds);
        o.put("server_threshold", serverThreshold);
        o.put("server_completed_at", serverCompletedAt);
        o.put("last_post_attempt_at", lastPostAttemptAt);
        return o;
    }

    public static SignatureTrackState fromJson(JSONObject o) {
        SignatureTrackState t = new SignatureTrackState(o.optString("track_id", ""), o.optString("track_name", ""));
        t.centerlineSamples = points(o.optJSONArray("centerline"));
        t.coveredBitmap = android.util.Base64.decode(o.optString("covered", ""), android.util.Base64.NO_WRAP);
        t.riderTrail = points(o.optJSONArray("trail"));
        t.bestCoveragePct = o.optDouble("best_coverage_pct", 0.0);
        t.firstCapturedAt = o.optLong("first_captured_at", 0L);
        t.lastCapturedAt = o.optLong("last_captured_at", 0L);
        t.accumulatedDurationSeconds = o.optLong("duration_s", 0L);
        t.serverThreshold = o.optInt("server_threshold", 80);
        t.serverCompletedAt = o.optLong("server_completed_at", 0L);
        t.lastPostAttemptAt = o.optLong("last_post_attempt_at", 0L);
        return t;
    }

    static JSONArray points(List<double[]> pts) throws JSONException {
        JSONArray a = new JSONArray();
        for (double[] p : pts) {
            JSONArray q = new JSONArray();
            for (double v : p) q.put(v);
            a.put(q);
        }
        return a;
    }

    static List<double[]> points(JSONArray a) {
        List<double[]> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONArray q = a.optJSONArray(i);
            if (q == null) continue;
            double[] p = new double[q.length()];
            for (int j = 0; j < p.length; j++) p[j] = q.optDouble(j);
            out.add(p);
        }
        return out;
    }
}
