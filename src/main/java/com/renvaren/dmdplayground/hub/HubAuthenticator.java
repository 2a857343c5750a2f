package com.renvaren.dmdplayground.hub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 401 handler for authenticated HUB HTTP calls.
 *
 *  - Auth endpoints themselves are never retried.
 *  - A 401 while no token is stored is dropped silently.
 *  - Best-effort paths never tear down the session on their own.
 *  - A terminal server {@code error_code} on a core path fires SessionExpiredBus without
 *    attempting a refresh.
 *  - Otherwise a single refresh is attempted under {@code lock}, so concurrent callers
 *    coalesce; a transiently failing refresh leaves the session intact.
 */
public class HubAuthenticator implements Authenticator {

    private static final String TAG = "HubAuth";

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Paths whose 401 must never tear down the session — best-effort polls.
     */
    private static final String[] BEST_EFFORT_PATH_PREFIXES = {
            "/api/profile-version",
            "/api/profile-sync",
            "/api/profile-photo",
            "/api/profile-settings-catalog",
            "/api/personal-progress",
            "/api/ios/custom-layers",
            "/api/subscription.php",
            "/api/license.php",
    };

    // Hard cap on auth retries before we give up and deliver the 401 to the caller.
    private static final int MAX_RETRIES = 1;
    /**
     * peekBody copies at most this many bytes and leaves the real body unread for the caller. An
     * error_code placed after the first 2048 bytes is cut off, the JSON fails to parse, and the
     * 401 is handled as if it had no code (transient).
     */
    private static final int PEEK_BYTES = 2048;

    /**
     * Timeouts for the inline /auth/refresh call inside {@link #authenticate}.
     */
    private static final int REFRESH_CONNECT_TIMEOUT_S = 15;
    private static final int REFRESH_READ_TIMEOUT_S    = 20;
    private static final int REFRESH_CALL_TIMEOUT_S    = 30;

    /**
     * Minimum interval between consecutive /auth/refresh attempts against the same
     * refresh token. A 401 for the same token within this window is not refreshed again;
     * a different token bypasses the window.
     */
    private static final long REFRESH_RETRY_COOLDOWN_MS = 15_000;

    /**
     * Throttles for the on-disk report written by {@link #reportHubAuth}, one per bucket
     * (terminal vs. transient). The breadcrumb is written on every call.
     */
    private static final AtomicLong lastTransientReportMs = new AtomicLong(0L);
    private static final AtomicLong lastTerminalReportMs  = new AtomicLong(0L);
    /**
     * 5 * 60_000 = 300,000 ms (5 min) between transient reports, against 30 s for terminal ones.
     */
    private static final long TRANSIENT_REPORT_MIN_INTERVAL_MS = 5 * 60_000L;
    private static final long TERMINAL_REPORT_MIN_INTERVAL_MS  = 30_000L;

    /**
     * This is a plain prefix match, so any longer path that starts with one of these strings is
     * also best-effort, including sub-paths and query-free variants.
     */
    private static boolean isBestEffortPath(@NonNull String path) {
        for (String prefix : BEST_EFFORT_PATH_PREFIXES) {
            if (path.startsWith(prefix)) return true;
        }
        return false;
    }

    private final HubSessionStore session;
    private final HubApiService api;
    /**
     * Guards lastRefreshAttemptMs and lastTriedRefreshToken. Those fields are read and written
     * only inside synchronized (lock).
     */
    private final Object lock = new Object();
    /** Wall-clock ms (System.currentTimeMillis) of the most recent refresh attempt. */
    private long lastRefreshAttemptMs = 0L;
    /** The refresh token used by the most recent attempt (so we can coalesce only same-token retries). */
    @Nullable private String lastTriedRefreshToken = null;

    public HubAuthenticator(HubSessionStore session, HubApiService api) {
        this.session = session;
        this.api = api;
    }

    /**
     * Server signal that means the token itself is dead; a refresh would not help.
     * Anything not in this set is treated as potentially transient.
     */
    private static boolean isTerminalErrorCode(@Nullable String errorCode) {
        if (errorCode == null) return false;
        switch (errorCode) {
            case "refresh_invalid":
            case "refresh_expired":
            case "token_invalid":
            case "user_not_found":
                return true;
            default:
                return false;
        }
    }

    @Nullable
    private static String errorCodeFromBody(@Nullable String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            // optString with a null fallback gives null when the key is absent. Empty is folded
            // into null so callers test only for null. A body that is a JSON array or not JSON at
            // all lands in the catch.
            String code = new JSONObject(body).optString("error_code", null);
            return (code == null || code.isEmpty()) ? null : code;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The human-readable {@code reason} field on a failure response, if any. Passed on to
     * {@link SessionExpiredBus#fire(String)}. Null when the body has no reason.
     */
    @Nullable
    private static String reasonFromBody(@Nullable String body) {
        if (body == null || body.isEmpty()) return null;
        try {
            String reason = new JSONObject(body).optString("reason", null);
            return (reason == null || reason.isEmpty()) ? null : reason;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Append a HUB authenticator decision breadcrumb, and write an on-disk report
     * subject to the appropriate throttle window. Caller decides which bucket by
     * passing {@code firedSessionExpired} (terminal vs. transient).
     */
    private void reportHubAuth(@NonNull String event,
                               @NonNull String path,
                               int httpCode,
                               @Nullable String errorCode,
                               boolean bestEffort,
                               boolean firedSessionExpired) {
        reportHubAuth(event, path, httpCode, errorCode, bestEffort, firedSessionExpired, null);
    }

    /**
     * Breadcrumb + on-disk report for the HubAuthenticator decision, with the server
     * {@code reason} (when present) added to the report and diagnostics snapshot.
     */
    private void reportHubAuth(@NonNull String event,
                               @NonNull String path,
                               int httpCode,
                               @Nullable String errorCode,
                               boolean bestEffort,
                               boolean firedSessionExpired,
                               @Nullable String serverReason) {
        // Breadcrumb is written unthrottled.
        try {
            com.renvaren.dmdplayground.utils.CrashReporter.breadcrumb(
                    "hubauth",
                    event + " path=" + path + " http=" + httpCode
                            + " code=" + (errorCode != null ? errorCode : "none")
                            + " fired=" + firedSessionExpired);
        } catch (Throwable ignored) {}

        // Throttle decides whether to ALSO write an on-disk report. We use a
        // separate counter per bucket so a flurry of transient failures can't
        // starve a terminal record (and vice versa).
        boolean emitArtifact;
        if (firedSessionExpired) {
            long now = System.currentTimeMillis();
            long last = lastTerminalReportMs.get();
            // A zero start value means the first call in each bucket always writes a report. If
            // two threads both pass the time check, only the one whose compareAndSet wins writes,
            // so there is at most one report per window.
            emitArtifact = (now - last >= TERMINAL_REPORT_MIN_INTERVAL_MS)
                    && lastTerminalReportMs.compareAndSet(last, now);
        } else {
            long now = System.currentTimeMillis();
            long last = lastTransientReportMs.get();
            emitArtifact = (now - last >= TRANSIENT_REPORT_MIN_INTERVAL_MS)
                    && lastTransientReportMs.compareAndSet(last, now);
        }
        if (!emitArtifact) return;

        try {
            JSONObject artifact = new JSONObject();
            artifact.put("path", path);
            artifact.put("http_code", httpCode);
            artifact.put("error_code", errorCode != null ? errorCode : "none");
            artifact.put("best_effort", bestEffort);
            artifact.put("fired_session_expired", firedSessionExpired);
            // The server's own explanation for the rejection, if it sent one.
            if (serverReason != null && !serverReason.isEmpty()) {
                artifact.put("server_reason", serverReason);
            }
            // Stamp the session's diagnostic snapshot too.
            if (session != null) session.putDiagnostics(artifact);
            com.renvaren.dmdplayground.utils.CrashReporter.writeHubAuthReport(event, artifact);
        } catch (Throwable ignored) {
            // Diagnostic plumbing must NEVER impact request behavior.
        }
    }

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, @NonNull Response response) {
        // The encoded path excludes the query string, so prefix and suffix checks never see query
        // parameters.
        String path = response.request().url().encodedPath();
        boolean bestEffortPath = isBestEffortPath(path);

        // Returning null tells OkHttp to stop and hand this 401 response to the caller. endsWith
        // lets these match under any base path.
        if (path.endsWith("/auth/refresh") || path.endsWith("/auth/login") || path.endsWith("/auth/register")) {
            // Never retry auth endpoints themselves
            return null;
        }

        // A 401 while this device holds no token: there's nothing to refresh, so drop
        // silently and let the caller decide whether to surface the 401.
        if (session != null && !session.hasStoredToken()) {
            boolean everStored = session.hasEverStoredToken();
            android.util.Log.w(TAG, "401 on " + path + " with no token stored ("
                    + (everStored ? "signed out" : "never authed") + ") — suppressing session-expired");
            reportHubAuth(everStored ? "signed_out_401" : "never_authed_401",
                    path, response.code(), peekErrorCode(response), bestEffortPath, false);
            return null;
        }

        // MAX_RETRIES is 1. The first 401 (count 0) may go on to a refresh, and a 401 on the
        // retried request (count 1) always ends here.
        int retryCount = countAuthRetries(response);
        if (retryCount >= MAX_RETRIES) {
            // Retry budget exhausted. Three exit paths, picked by best-effort + server signal:
            //   - best-effort path  → give up quietly, never bounce the session
            //   - terminal signal   → emit session-expired
            //   - transient signal  → suppress + diagnostic, session preserved
            String errorCode = peekErrorCode(response);
            // The best-effort check comes before the terminal check, so a best-effort path never
            // fires SessionExpiredBus here, whatever the code.
            if (bestEffortPath) {
                android.util.Log.w(TAG, "Retry limit hit for " + path + " — giving up (best-effort, session preserved)");
                reportHubAuth("retry_cap_best_effort", path, response.code(), errorCode, true, false);
                return null;
            }
            if (isTerminalErrorCode(errorCode)) {
                android.util.Log.w(TAG, "Retry limit hit for " + path + " with terminal code " + errorCode + " — session expired");
                String reason = peekReason(response);
                reportHubAuth("retry_cap_terminal", path, response.code(), errorCode, false, true, reason);
                SessionExpiredBus.fire(reason);
                return null;
            }
            android.util.Log.w(TAG, "Retry limit hit for " + path + " without terminal code (" + errorCode + ") — transient, session preserved");
            reportHubAuth("retry_cap_transient", path, response.code(), errorCode, false, false);
            return null;
        }

        // A terminal server signal short-circuits the attempt: a refresh would not help.
        String errorCode = peekErrorCode(response);
        if (isTerminalErrorCode(errorCode)) {
            // On best-effort endpoints the signal alone is not acted on; a core endpoint
            // tears the session down instead.
            if (bestEffortPath) {
                android.util.Log.w(TAG, "Terminal error_code=" + errorCode + " on best-effort " + path
                        + " — NOT authoritative, session preserved (a core endpoint will tear down if truly dead)");
                reportHubAuth("first_401_terminal_best_effort", path, response.code(), errorCode, true, false, peekReason(response));
                return null;
            }
            android.util.Log.w(TAG, "Server returned error_code=" + errorCode + " on " + path + " — refresh won't help, session expired");
            String reason = peekReason(response);
            reportHubAuth("first_401_terminal", path, response.code(), errorCode, false, true, reason);
            SessionExpiredBus.fire(reason);
            return null;
        }

        // Concurrent 401s queue on this lock. The /auth/refresh call below runs while the lock is
        // held, so waiting callers can block for up to REFRESH_CALL_TIMEOUT_S (30 s).
        synchronized (lock) {
            String expiredAuth = session.getAuthToken();
            String headerAuth = response.request().header("Authorization");
            // If the stored token differs from the one this request sent, another caller has
            // already refreshed. The request is replayed with the stored token and no refresh is
            // made. A request sent without an Authorization header skips this shortcut and falls
            // through to a refresh.
            if (expiredAuth != null && !expiredAuth.isEmpty()
                    && headerAuth != null && !headerAuth.equals("Bearer " + expiredAuth)) {
                android.util.Log.d(TAG, "Token already refreshed by another caller — retrying " + path + " with stored token");
                return response.request().newBuilder()
                        .header("Authorization", "Bearer " + expiredAuth)
                        .build();
            }

            String refresh = session.getRefreshToken();
            if (refresh == null || refresh.isEmpty()) {
                // Without a refresh token there's nothing to refresh against. If we still
                // hold an auth token, core endpoints expire the session. If we hold no
                // token at all, the session was already torn down; stay quiet.
                if (session.hasStoredToken()) {
                    // Only treat as SESSION EXPIRED for core endpoints.
                    if (bestEffortPath) {
                        android.util.Log.w(TAG, "No refresh token stored — best-effort path " + path + ", session preserved");
                        reportHubAuth("no_refresh_token_best_effort", path, response.code(), null, true, false);
                    } else {
                        android.util.Log.w(TAG, "No refresh token stored — session expired");
                        reportHubAuth("no_refresh_token", path, response.code(), null, false, true);
                        SessionExpiredBus.fire();
                    }
                } else {
                    android.util.Log.w(TAG, "No refresh token AND no auth token on " + path + " — session already torn down, staying quiet");
                    reportHubAuth("no_refresh_token_already_cleared", path, response.code(), null, bestEffortPath, false);
                }
                return null;
            }

            // Per-token coalescing: if a refresh for the SAME token was attempted within
            // the cooldown window, suppress the repeat /auth/refresh and bail.
            // A different token bypasses the cooldown.
            long nowMs = System.currentTimeMillis();
            // The window only matters after a failed attempt, because success clears
            // lastTriedRefreshToken. Example: a refresh starts at t=0 and fails transiently. A 401
            // with the same refresh token at t=10 s returns null with no network call, and one at
            // t=16 s tries again.
            if (refresh.equals(lastTriedRefreshToken)
                    && (nowMs - lastRefreshAttemptMs) < REFRESH_RETRY_COOLDOWN_MS) {
                android.util.Log.d(TAG, "Refresh recently attempted for this token — coalescing "
                        + path + " (suppressing repeat /auth/refresh)");
                return null;
            }
            // Both fields are recorded before the network call, so the 15 s window is measured
            // from the start of the attempt, not its end.
            lastTriedRefreshToken = refresh;
            lastRefreshAttemptMs = nowMs;

            // On success, refreshTokenSync has already stored the new token in the session and in
            // api before returning it.
            String newToken = refreshTokenSync(refresh);
            if (newToken == null) {
                // refreshTokenSync already emitted SessionExpiredBus if the failure was
                // terminal. Otherwise the original 401 surfaces to the caller.
                return null;
            }
            // Refresh succeeded — clear the coalescing marker so the next 401
            // gets to attempt a fresh refresh.
            lastTriedRefreshToken = null;
            // header() replaces the old Authorization value instead of adding a second header.
            return response.request().newBuilder()
                    .header("Authorization", "Bearer " + newToken)
                    .build();
        }
    }

    /**
     * The priorResponse chain also contains redirects, not only earlier auth attempts. A 401
     * reached through one redirect therefore counts as already retried.
     */
    private int countAuthRetries(@NonNull Response response) {
        int count = 0;
        Response prior = response.priorResponse();
        while (prior != null) {
            count++;
            prior = prior.priorResponse();
        }
        return count;
    }

    @Nullable
    private String peekErrorCode(@NonNull Response response) {
        try {
            // try-with-resources closes only the peeked copy. The original response body stays
            // readable for the caller.
            try (okhttp3.ResponseBody peek = response.peekBody(PEEK_BYTES)) {
                return errorCodeFromBody(peek.string());
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The server's {@code reason} on a failure response, if present. */
    @Nullable
    private String peekReason(@NonNull Response response) {
        try {
            try (okhttp3.ResponseBody peek = response.peekBody(PEEK_BYTES)) {
                return reasonFromBody(peek.string());
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Calls /auth/refresh synchronously (called from OkHttp's dispatcher thread).
     *
     * Emits SessionExpiredBus only when the refresh is rejected with 401/403 carrying a
     * terminal {@code error_code}. Network failures, 429, other statuses and unparseable
     * bodies leave the session intact and return null.
     */
    @Nullable
    private String refreshTokenSync(@NonNull String refreshToken) {
        try {
            // This call runs synchronously on the calling thread. The connect, read and overall
            // call timeouts bound how long the lock in authenticate stays held.
            OkHttpClient refreshClient = com.renvaren.dmdplayground.utils.HubHttpClient.newBuilder()
                    .connectTimeout(REFRESH_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                    .readTimeout(REFRESH_READ_TIMEOUT_S, TimeUnit.SECONDS)
                    .callTimeout(REFRESH_CALL_TIMEOUT_S, TimeUnit.SECONDS)
                    .build();

            // Add the device metadata to the refresh body.
            JSONObject body;
            try {
                body = new JSONObject();
                body.put("refresh_token", refreshToken);
                HubApiService.putDeviceInfo(session.context, body);
            } catch (JSONException buildEx) {
                // The refresh request was never sent. Don't touch the session.
                android.util.Log.w(TAG, "Refresh request build failed — transient, session preserved");
                reportHubAuth("refresh_build_failed", "/auth/refresh", 0, null, false, false);
                return null;
            }

            Request refreshRequest = new Request.Builder()
                    .url(HubApiService.getBaseUrl() + "/auth/refresh")
                    .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE))
                    .addHeader("Accept", "application/json")
                    .addHeader("User-Agent", "DMD-HUB-Android/1.0")
                    .build();

            try (Response response = refreshClient.newCall(refreshRequest).execute()) {
                int code = response.code();
                // The whole body is read, with no byte cap. A missing body becomes "", which
                // yields no error_code and so a transient outcome.
                String respBody = response.body() != null ? response.body().string() : "";

                if (code == 200) {
                    // A 200 without an extractable token is treated as transient.
                    try {
                        JSONObject json = new JSONObject(respBody);
                        JSONObject data = json.optJSONObject("data");
                        // A missing refresh_token leaves newRefresh null, and it is passed to
                        // updateToken as is. Only the access token is required for success.
                        String newToken = data != null ? data.optString("token", null) : null;
                        String newRefresh = data != null ? data.optString("refresh_token", null) : null;

                        if (newToken != null && !newToken.isEmpty()) {
                            session.updateTokens(newToken, newRefresh);
                            api.setAccessToken(newToken);
                            android.util.Log.d(TAG, "Token refresh succeeded");
                            return newToken;
                        }
                        // Parsed as JSON but no token — not a terminal signal.
                        android.util.Log.w(TAG, "Refresh 200 but no token in body — transient, session preserved");
                        reportHubAuth("refresh_200_no_token", "/auth/refresh", code, null, false, false);
                        return null;
                    } catch (JSONException jsonEx) {
                        // Body wasn't JSON — not a terminal signal either.
                        android.util.Log.w(TAG, "Refresh 200 but non-JSON body (edge/proxy?) — transient, session preserved");
                        reportHubAuth("refresh_200_non_json", "/auth/refresh", code, null, false, false);
                        return null;
                    }
                }

                if (code == 429) {
                    // The refresh itself got rate-limited; back off.
                    android.util.Log.w(TAG, "Refresh rate-limited (429), backing off");
                    reportHubAuth("refresh_rate_limited", "/auth/refresh", code, null, false, false);
                    return null;
                }

                // Only a 401/403 carrying a terminal error_code expires the session.
                String refreshErrorCode = errorCodeFromBody(respBody);
                // A 403 with a terminal code also expires the session. A 401 or 403 with no code,
                // or with a non-terminal code, does not.
                if ((code == 401 || code == 403) && isTerminalErrorCode(refreshErrorCode)) {
                    android.util.Log.w(TAG, "Refresh rejected (" + code + " / " + refreshErrorCode + ") — session expired");
                    String reason = reasonFromBody(respBody);
                    reportHubAuth("refresh_terminal", "/auth/refresh", code, refreshErrorCode, false, true, reason);
                    SessionExpiredBus.fire(reason);
                    return null;
                }

                // Everything else, including 401/403 without a terminal code, is transient.
                android.util.Log.w(TAG, "Refresh failed transiently (" + code + (refreshErrorCode != null ? " / " + refreshErrorCode : "") + ") — session preserved, will retry");
                reportHubAuth("refresh_transient", "/auth/refresh", code, refreshErrorCode, false, false);
                return null;
            }
        } catch (IOException e) {
            // Transport-layer failure: keep the session.
            android.util.Log.d(TAG, "Refresh transport error (offline?): " + e.getMessage());
            // Timeouts are IOExceptions too, so a refresh that hits the 30 s call timeout also
            // leaves the session intact.
            return null;
        }
    }

}
