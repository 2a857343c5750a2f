package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client for the Hub signature-track endpoints: comments, ratings, completion,
 * sessions and reports.
 *
 * The device user token is sent in the {@code X-User-Token} header. All methods run on
 * a private single-thread executor; callbacks are dispatched to the main looper so
 * callers can update UI directly.
 */
public class SignatureTrackApi {

    /**
     * Shared by every JSON POST. postJson attaches it to the serialized body.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * May be null. Every call then proceeds as signed out.
     */
    public final HubSessionStore session;
    /**
     * There is one worker thread, so requests run one at a time in submission order. A slow upload
     * delays every later call.
     */
    public final ExecutorService executor;
    public final Handler mainHandler;

    public interface CommentListener {
        /** Fired on the main thread on success. */
        void onSuccess();
        /** Fired on the main thread on any failure (HTTP, network, IO). */
        void onError(int statusCode, String message);
    }

    public interface CompletionListener {
        /** Fired on the main thread on success. */
        void onSuccess(CompletionResult result);
        /** Fired on the main thread for any failure. statusCode 0 means no HTTP status. */
        void onFailure(int statusCode, String message, boolean retryable);
    }

    public interface ResetListener {
        void onSuccess();
        void onError(int statusCode, String message);
    }

    /** The rider's GPS track for a completion POST. */
    public static class CompletionPayload {
        public final String trackId;
        /** Each entry is one GPS sample, sent as a JSON array of numbers. */
        public final List<double[]> gpsTrack;
        /** Optional; omitted from the body when null. */
        public Integer durationSeconds;
        /** Optional capture timestamp; omitted from the body when null. */
        public Long capturedAt;
        /** Optional app version string; omitted from the body when null. */
        public String appVersion;

        public CompletionPayload(String trackId, List<double[]> gpsTrack) {
            this.trackId = trackId;
            this.gpsTrack = gpsTrack;
        }
    }

    /** Server response for a completion POST. */
    public static class CompletionResult {
        public boolean success;
        public double coveragePct;
        public double bestCoveragePct;
        public int threshold;
        /** Whether the track is currently marked complete. */
        public boolean completed;
        /** Completion timestamp, or null if absent or not positive. */
        public Long completedAt;
        public double riderDistanceKm;
        public int sampleCount;
        public int coveredCount;
    }

    /** HTTP failure carrying the status code and the server's error message on
     *  {@code message}. */
    public static class ApiException extends Exception {
        /**
         * The status code is the HTTP code. Callers pass 0 themselves when there is no HTTP
         * status.
         */
        public final int statusCode;
        /**
         * This holds only the server text, e.g. "Not available". getMessage() returns the prefixed
         * form, e.g. "HTTP 404: Not available". postSession and resetCompletion report that
         * prefixed form.
         */
        public final String message;
        public ApiException(int code, String message) {
            super("HTTP " + code + ": " + message);
            this.statusCode = code;
            this.message = message;
        }
    }

    public SignatureTrackApi(Context context, HubSessionStore sessionStore) {
        this.session = sessionStore;
        // The daemon flag keeps a queued or running request from holding the process open.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SignatureTrackApi");
            t.setDaemon(true);
            return t;
        });
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ========================================================================
    //  PUBLIC API
    // ========================================================================

    /**
     * POST a text comment to a track. Hits {@code /api/signature-track-comments/} with
     * action=add. A missing track id or user token is reported through the listener.
     */
    public void addComment(String trackId, String body, CommentListener listener) {
        // Validation runs on the caller's thread, but the error is still posted. The listener
        // therefore always fires later on the main thread, never inside this call.
        if (trackId == null || trackId.isEmpty()) {
            if (listener != null) mainHandler.post(() -> listener.onError(0, "missing track id"));
            return;
        }
        executor.execute(() -> {
            // The token is read when the task runs, not when it is queued. A sign-in or sign-out
            // in between is therefore seen.
            String token = session != null ? session.getAuthToken() : null;
            if (token == null || token.isEmpty()) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "Not signed in"));
                return;
            }
            try {
                JSONObject body2 = new JSONObject();
                body2.put("action", "add");
                body2.put("track_id", trackId);
                body2.put("body", body);
                postJson("/api/signature-track-comments/", body2, token);
                if (listener != null) mainHandler.post(listener::onSuccess);
            } catch (ApiException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(e.statusCode, e.message));
            } catch (IOException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, e.getMessage()));
            } catch (JSONException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "body build failed"));
            }
        });
    }

    /**
     * POST a comment with photos attached. Up to 4 photos are included as
     * {@code photo{i}} multipart file parts; null or empty entries are skipped.
     * Falls back to {@link #addComment} when {@code photos} is null or empty.
     */
    public void addCommentWithPhotos(String trackId, String body, List<byte[]> photos,
                                     CommentListener listener) {
        if (trackId == null || trackId.isEmpty()) {
            if (listener != null) mainHandler.post(() -> listener.onError(0, "missing track id"));
            return;
        }
        if (photos == null || photos.isEmpty()) {
            addComment(trackId, body, listener);
            return;
        }
        executor.execute(() -> {
            String token = session != null ? session.getAuthToken() : null;
            if (token == null || token.isEmpty()) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "Not signed in"));
                return;
            }
            try {
                // The boundary is unique per millisecond, so two uploads started in the same
                // millisecond share it.
                String boundary = "----SigCommentBoundary" + System.currentTimeMillis();
                MediaType jpegType = MediaType.parse("image/jpeg");
                MultipartBody.Builder builder = new MultipartBody.Builder(boundary)
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("action", "add")
                        .addFormDataPart("track_id", trackId)
                        .addFormDataPart("body", body != null ? body : "");
                // Entries past index 3 are dropped without any error.
                int photoSlots = Math.min(photos.size(), 4);
                for (int i = 0; i < photoSlots; i++) {
                    byte[] data = photos.get(i);
                    if (data == null || data.length == 0) continue;
                    // Field names keep the list index, so skipped entries leave gaps. For [a,
                    // null, c], the parts are photo0 and photo2.
                    String fieldName = "photo" + i;
                    builder.addFormDataPart(fieldName, "photo" + i + ".jpg", RequestBody.create(data, jpegType));
                }
                // Photo uploads get a longer 60s timeout.
                sendRequest("/api/signature-track-comments/", builder.build(), token, 60_000);
                if (listener != null) mainHandler.post(listener::onSuccess);
            } catch (ApiException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(e.statusCode, e.message));
            } catch (IOException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, e.getMessage()));
            }
        });
    }

    /** POST action=get to /api/signature-track-ratings/ — fetches the user's existing
     *  rating and the track's aggregates in a single round trip. The listener
     *  fires on the main thread. */
    public void fetchRating(String trackId, RatingListener listener) {
        if (trackId == null || trackId.isEmpty()) {
            if (listener != null) mainHandler.post(() -> listener.onError(0, "missing track id"));
            return;
        }
        // Unlike the other calls, this one does not require a token. When it is null or empty,
        // sendRequest sends no X-User-Token header.
        executor.execute(() -> {
            String token = session != null ? session.getAuthToken() : null;
            try {
                JSONObject body = new JSONObject();
                body.put("action", "get");
                body.put("track_id", trackId);
                String resp = postJson("/api/signature-track-ratings/", body, token);
                RatingInfo info = parseRating(resp);
                if (listener != null) mainHandler.post(() -> listener.onSuccess(info));
            } catch (ApiException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(e.statusCode, e.message));
            } catch (IOException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, e.getMessage()));
            } catch (JSONException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "bad response"));
            }
        });
    }

    /** POST action=submit with quality, difficulty and the attested flag. The listener
     *  receives the parsed rating state in the same shape as
     *  {@link #fetchRating(String, RatingListener)}. */
    public void submitRating(String trackId, int quality, int difficulty,
                             RatingListener listener) {
        if (trackId == null || trackId.isEmpty()) {
            if (listener != null) mainHandler.post(() -> listener.onError(0, "missing track id"));
            return;
        }
        executor.execute(() -> {
            String token = session != null ? session.getAuthToken() : null;
            if (token == null || token.isEmpty()) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "Not signed in"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", "submit");
                body.put("track_id", trackId);
                body.put("quality", quality);
                body.put("difficulty", difficulty);
                // This is always true. The caller has no way to send an unattested rating.
                body.put("attested", true);
                String resp = postJson("/api/signature-track-ratings/", body, token);
                RatingInfo info = parseRating(resp);
                if (listener != null) mainHandler.post(() -> listener.onSuccess(info));
            } catch (ApiException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(e.statusCode, e.message));
            } catch (IOException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, e.getMessage()));
            } catch (JSONException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "bad response"));
            }
        });
    }

    public interface RatingListener {
        void onSuccess(RatingInfo info);
        void onError(int statusCode, String message);
    }

    /** Server response shape — same one used for both {@code get} and {@code submit}
     *  actions, so the caller can drive a single bind-path. {@code null} fields
     *  mean "no rating from this user yet"; aggregates default to 0 when absent. */
    public static class RatingInfo {
        /** This user's quality rating, or null if they haven't rated yet. */
        public Integer quality;
        /** This user's difficulty rating, or null. */
        public Integer difficulty;
        public double avgQuality;
        public double avgDifficulty;
        public int count;
    }

    /**
     * Returns a RatingInfo even when both objects are absent: null user fields and zero
     * aggregates.
     */
    public final RatingInfo parseRating(String responseBody) throws JSONException {
        JSONObject root = new JSONObject(responseBody);
        RatingInfo out = new RatingInfo();
        JSONObject user = root.optJSONObject("rating");
        if (user != null) {
            // The has/isNull check keeps an explicit JSON null as "not rated" instead of letting
            // optInt turn it into 0.
            if (user.has("quality") && !user.isNull("quality")) {
                out.quality = user.optInt("quality", 0);
            }
            if (user.has("difficulty") && !user.isNull("difficulty")) {
                out.difficulty = user.optInt("difficulty", 0);
            }
        }
        JSONObject agg = root.optJSONObject("aggregates");
        if (agg != null) {
            out.avgQuality = agg.optDouble("avg_quality", 0.0);
            out.avgDifficulty = agg.optDouble("avg_difficulty", 0.0);
            out.count = agg.optInt("count", 0);
        }
        return out;
    }

    /** POST a signature-track session lifecycle event (start, heartbeat or end).
     *  The listener receives the server's active runner count. */
    public void startSession(String trackId, SessionListener listener) {
        postSession("start", trackId, listener);
    }
    public void sendHeartbeat(String trackId, SessionListener listener) {
        postSession("heartbeat", trackId, listener);
    }
    public void endSession(String trackId, SessionListener listener) {
        postSession("end", trackId, listener);
    }

    public interface SessionListener {
        void onSuccess(int activeRunnerCount);
        void onError(int statusCode, String message);
    }

    /**
     * Start, heartbeat and end share this path and differ only in the action string.
     */
    public final void postSession(String action, String trackId, SessionListener listener) {
        if (trackId == null || trackId.isEmpty()) {
            if (listener != null) mainHandler.post(() -> listener.onError(0, "missing signature_track_id"));
            return;
        }
        executor.execute(() -> {
            String token = session != null ? session.getAuthToken() : null;
            if (token == null || token.isEmpty()) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "no user token"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", action);
                body.put("signature_track_id", trackId);
                String resp = postJson("/api/signature-track-session/", body, token);
                int count = 0;
                try {
                    JSONObject data = new JSONObject(resp);
                    // A missing or unparseable active_count still counts as success, reported as 0
                    // runners.
                    count = data.optInt("active_count", 0);
                } catch (JSONException ignore) {}
                if (listener != null) {
                    final int countFinal = count;
                    mainHandler.post(() -> listener.onSuccess(countFinal));
                }
            } catch (ApiException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(e.statusCode, e.getMessage()));
            } catch (IOException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, e.getMessage() != null ? e.getMessage() : "network failure"));
            } catch (JSONException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "body build failed: " + e.getMessage()));
            }
        });
    }

    /** POST the rider's GPS track to score coverage. */
    public void submitCompletion(CompletionPayload payload, CompletionListener listener) {
        // There is no null check on the listener here. Every outcome reaches it.
        executor.execute(() -> {
            String token = session != null ? session.getAuthToken() : null;
            if (token == null || token.isEmpty()) {
                // A missing token is marked retryable, since signing in and resending can succeed.
                notifyFailure(listener, 0, "Not signed in", true);
                return;
            }
            JSONObject body;
            try {
                // Android's org.json rejects NaN and infinite numbers. One non-finite GPS value
                // fails the whole body here, and that failure is not retryable.
                body = buildCompletionBody(payload);
            } catch (JSONException e) {
                // Payload build failures are reported as non-retryable.
                notifyFailure(listener, 0, "Bad completion payload: " + e.getMessage(), false);
                return;
            }
            try {
                String responseBody = postJson("/api/signature-track-completion/", body, token);
                CompletionResult result = parseCompletion(responseBody);
                mainHandler.post(() -> listener.onSuccess(result));
            } catch (ApiException e) {
                boolean retry = isRetryable(e.statusCode);
                notifyFailure(listener, e.statusCode, e.message, retry);
            } catch (IOException e) {
                notifyFailure(listener, 0, "Network error: " + e.getMessage(), true);
            } catch (JSONException e) {
                // The upload reached the server, so a bad response is not retried. Retrying could
                // submit the same track twice.
                notifyFailure(listener, 0, "Server returned malformed JSON", false);
            }
        });
    }

    /** POST action=reset to clear the caller's completion progress for the track. */
    public void resetCompletion(String trackId, ResetListener listener) {
        if (trackId == null || trackId.isEmpty()) {
            if (listener != null) mainHandler.post(() -> listener.onError(0, "missing signature_track_id"));
            return;
        }
        executor.execute(() -> {
            String token = session != null ? session.getAuthToken() : null;
            if (token == null || token.isEmpty()) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "no user token"));
                return;
            }
            try {
                JSONObject body = new JSONObject();
                body.put("action", "reset");
                body.put("signature_track_id", trackId);
                postJson("/api/signature-track-completion/", body, token);
                if (listener != null) mainHandler.post(listener::onSuccess);
            } catch (ApiException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(e.statusCode, e.getMessage()));
            } catch (IOException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, e.getMessage() != null ? e.getMessage() : "network failure"));
            } catch (JSONException e) {
                if (listener != null) mainHandler.post(() -> listener.onError(0, "body build failed: " + e.getMessage()));
            }
        });
    }

    // ========================================================================
    //  REPORTS
    // ========================================================================

    public interface ReportListener {
        /** Fired on the main thread on success. */
        void onSuccess(ReportResult result);
        /** Fired on the main thread for any failure (HTTP, network, IO). */
        void onError(int statusCode, String message);
    }

    /** Parsed success payload from the report endpoint. */
    public static class ReportResult {
        public boolean success;
        public String reportId;
    }

    /**
     * Field bundle for {@link #submitReport}. {@code lat}/{@code lon} are optional and
     * only sent when both are present and finite.
     */
    public static class ReportPayload {
        public final String trackId;
        public final String reason;
        public final String body;
        public Double lat;            // optional
        public Double lon;            // optional

        public ReportPayload(String trackId, String reason, String body) {
            this.trackId = trackId;
            this.reason = reason;
            this.body = body;
        }
    }

    /** POST a report about a track. */
    public void submitReport(ReportPayload payload, ReportListener listener) {
        // The token check runs before the payload is touched, so "Not signed in" wins over a bad
        // payload.
        executor.execute(() -> {
            String token = session != null ? session.getAuthToken() : null;
            if (token == null || token.isEmpty()) {
                mainHandler.post(() -> listener.onError(0, "Not signed in"));
                return;
            }
            JSONObject body;
            try {
                body = buildReportBody(payload);
            } catch (JSONException e) {
                mainHandler.post(() -> listener.onError(0, "Bad report payload: " + e.getMessage()));
                return;
            }
            try {
                String responseBody = postJson("/api/signature-track-reports/", body, token);
                ReportResult result = parseReport(responseBody);
                mainHandler.post(() -> listener.onSuccess(result));
            } catch (ApiException e) {
                mainHandler.post(() -> listener.onError(e.statusCode, e.message));
            } catch (IOException e) {
                mainHandler.post(() -> listener.onError(0, "Network error: " + e.getMessage()));
            } catch (JSONException e) {
                mainHandler.post(() -> listener.onError(0, "Server returned malformed JSON"));
            }
        });
    }

    public final JSONObject buildReportBody(ReportPayload payload) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("action", "submit");
        body.put("track_id", payload.trackId);
        body.put("reason", payload.reason);
        body.put("body", payload.body);
        // Coordinates are only sent when both are present and finite.
        if (payload.lat != null && payload.lon != null
                && !Double.isNaN(payload.lat.doubleValue())
                && !Double.isNaN(payload.lon.doubleValue())
                && !Double.isInfinite(payload.lat.doubleValue())
                && !Double.isInfinite(payload.lon.doubleValue())) {
            body.put("lat", payload.lat.doubleValue());
            body.put("lon", payload.lon.doubleValue());
        }
        return body;
    }

    public final ReportResult parseReport(String responseBody) throws JSONException {
        JSONObject root = new JSONObject(responseBody);
        ReportResult out = new ReportResult();
        out.success = root.optBoolean("success", false);
        // A missing report_id becomes "", never null.
        out.reportId = root.optString("report_id", "");
        return out;
    }

    // ========================================================================
    //  INTERNALS
    // ========================================================================

    public final JSONObject buildCompletionBody(CompletionPayload p) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("signature_track_id", p.trackId);
        JSONArray track = new JSONArray();
        // Each sample row is copied value by value, so rows may differ in length. An empty row
        // becomes [].
        for (double[] row : p.gpsTrack) {
            JSONArray r = new JSONArray();
            for (double v : row) r.put(v);
            track.put(r);
        }
        root.put("gps_track", track);
        if (p.durationSeconds != null) root.put("duration_s", p.durationSeconds.intValue());
        if (p.capturedAt != null) root.put("captured_at", p.capturedAt.longValue());
        if (p.appVersion != null) root.put("app_version", p.appVersion);
        return root;
    }

    public final CompletionResult parseCompletion(String responseBody) throws JSONException {
        JSONObject root = new JSONObject(responseBody);
        CompletionResult out = new CompletionResult();
        out.success = root.optBoolean("success", false);
        out.coveragePct = root.optDouble("coverage_pct", 0.0);
        out.bestCoveragePct = root.optDouble("best_coverage_pct", 0.0);
        // When the server omits threshold, it is taken as 80.
        out.threshold = root.optInt("threshold", 80);
        out.completed = root.optBoolean("completed", false);
        if (root.has("completed_at") && !root.isNull("completed_at")) {
            // The value is null when the key is absent or null, and also for 0 or negative values.
            // For example, 0 gives null and 1700 gives 1700.
            long v = root.optLong("completed_at", 0L);
            out.completedAt = v > 0 ? Long.valueOf(v) : null;
        }
        out.riderDistanceKm = root.optDouble("rider_distance_km", 0.0);
        out.sampleCount = root.optInt("sample_count", 0);
        out.coveredCount = root.optInt("covered_count", 0);
        return out;
    }

    /**
     * Send a request and return the response body. The user token header is added when
     * present; non-2xx responses throw {@link ApiException} with the server's error message.
     */
    public final String sendRequest(String path, RequestBody requestBody, String userToken,
                                    int performTimeoutMs) throws ApiException, IOException {
        Request.Builder builder = new Request.Builder()
                .url("https://api.example" + path)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "TrackApp-Android/1.0")
                .post(requestBody);
        // With no token, the request goes out with no user header, and the server decides what an
        // anonymous call may do.
        if (userToken != null && !userToken.isEmpty()) {
            builder.addHeader("X-User-Token", userToken);
        }
        Request r = builder.build();
        Response resp = null;
        try {
            // Per-call client from the shared builder: 15s, the caller's timeout
            // twice, and a 120s overall cap.
            resp = HttpClientHolder
                    .newClientBuilder()
                    .connectTimeout(15_000L, TimeUnit.MILLISECONDS)
                    .readTimeout(performTimeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(performTimeoutMs, TimeUnit.MILLISECONDS)
                    .callTimeout(120_000L, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(r)
                    .execute();
            // The body is read before the status check, so a non-2xx response can still give its
            // "error" text. It is also read before the response is closed in the finally block.
            String body = resp.body() != null ? resp.body().string() : "";
            int code = resp.code();
            LegacyAuthMonitor.handleStatus(code);
            // Only 200–299 returns normally. For example, 204 returns the body, possibly "", while
            // 302 throws ApiException(302, ...).
            if (code < 200 || code >= 300) {
                throw new ApiException(code, errorMessageFor(body, code));
            }
            return body;
        } finally {
            // This closes the response on every path, including the throw above.
            if (resp != null) resp.close();
        }
    }

    /** Convenience wrapper for the JSON-body POST shape. Uses a 30s timeout. */
    public final String postJson(String path, JSONObject body, String userToken) throws ApiException, IOException {
        return sendRequest(path, RequestBody.create(body.toString(), JSON_MEDIA_TYPE),
                userToken, 30_000);
    }

    /** Pull the "error" string from the JSON envelope, falling back to the HTTP-status hint. */
    public final String errorMessageFor(String body, int code) {
        // The server's "error" string takes priority. A body that is not JSON, or has no "error"
        // key, falls through to the status hints.
        if (body != null && !body.isEmpty()) {
            try {
                JSONObject j = new JSONObject(body);
                String err = j.optString("error", "");
                if (!err.isEmpty()) return err;
            } catch (JSONException ignored) {}
        }
        switch (code) {
            case 401: return "Sign-in expired";
            case 404: return "Not available";
            case 405: return "Wrong request method";
        }
        // For example, 403 with an empty body gives "Server returned HTTP 403".
        return "Server returned HTTP " + code;
    }

    /**
     * This always posts to the main thread, so listener code never runs on the worker.
     */
    public final void notifyFailure(CompletionListener listener, int code, String message, boolean retry) {
        mainHandler.post(() -> listener.onFailure(code, message, retry));
    }

    /** Network errors (0), 401 and 5xx responses are retryable. */
    public final boolean isRetryable(int statusCode) {
        // For example, 0, 401 and 503 are retried, while 400, 403 and 404 are not.
        if (statusCode == 0) return true;          // no HTTP status
        if (statusCode == 401) return true;        // sign-in expired
        return statusCode >= 500;                  // server error
    }
}
