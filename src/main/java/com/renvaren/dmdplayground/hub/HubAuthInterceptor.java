package com.renvaren.dmdplayground.hub;

import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Authenticator;
import unnamed.MediaType;
import unnamed.OkHttpClient;
import unnamed.Request;
import unnamed.RequestBody;
import unnamed.Response;
import unnamed.ResponseBody;
import unnamed.Route;

/**
 * OkHttp authenticator that handles HTTP 401 responses from the HUB API:
 *  1. Attempts a single token refresh (POST /auth/refresh) and retries the original request.
 *  2. If the server reports a terminal error code, declares the session expired so the UI
 *     can prompt re-login.
 */
public class HubAuthInterceptor implements Authenticator {

    /**
     * Every refresh request body is sent with this media type.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.e("application/json; charset=utf-8");

    public final HubSessionStore session;
    public final HubApiService api;

    public HubAuthInterceptor(HubSessionStore session, HubApiService api) {
        this.session = session;
        this.api = api;
    }

    /**
     * Paths whose 401 is non-authoritative — best-effort / optional HUB
     * sync endpoints. A 401 here means "that specific request wasn't
     * authorised", not "your session is dead". A terminal `error_code`
     * on the original response of these paths never declares the
     * session dead; it only kicks the core session check.
     */
    public static final String[] BEST_EFFORT_PATHS = new String[]{
            "/api/profile-version",
            "/api/profile-sync",
            "/api/profile-photo",
            "/api/profile-settings-catalog",
            "/api/personal-progress",
            "/api/ios/custom-layers",
            "/api/subscription.php",
            "/api/license.php",
            "/api/device_registry.php",
    };

    /** True when the path starts with one of {@link #BEST_EFFORT_PATHS}. */
    public static boolean isBestEffortPath(String path) {
        // Matching is by prefix, so sub-paths and query-less variants of a listed entry also count
        // as best-effort. A null path throws here, so callers must pass a non-null path.
        for (String prefix : BEST_EFFORT_PATHS) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Terminal `error_code` values treated as real session death on a
     * core endpoint. An unknown code counts as NOT terminal.
     */
    public static boolean isTerminalErrorCode(String errorCode) {
        if (errorCode == null) return false;
        // String switch compares exactly and is case-sensitive: "TOKEN_INVALID" is not terminal.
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

    /**
     * Returns the `error_code` of a JSON response body, or null on empty
     * input, malformed JSON or a missing / empty field.
     */
    public static String extractErrorCode(String body) {
        return extractJsonField(body, "error_code");
    }

    /** Returns the server-supplied `reason` of a JSON response body, or null. */
    public static String extractReason(String body) {
        return extractJsonField(body, "reason");
    }

    /** Reads a non-empty top-level string field from a JSON body; null otherwise. */
    public static String extractJsonField(String body, String key) {
        if (body != null && !body.isEmpty()) {
            try {
                // Only top-level keys are read. A body that is a JSON array or plain text throws
                // and ends as null, as does an empty string.
                String value = new JSONObject(body).optString(key, null);
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            } catch (JSONException ignored) { }
        }
        return null;
    }

    @Override
    public Request a(Route route, Response response) {
        String path = response.j0().m().c();

        // Auth endpoints can't use our standard refresh flow.
        if (path.endsWith("/auth/refresh")
                || path.endsWith("/auth/login")
                || path.endsWith("/auth/login-2fa")
                || path.endsWith("/auth/login-code")
                || path.endsWith("/auth/register")) {
            // Returning null gives up on this 401. Refreshing on a 401 from the auth endpoints
            // themselves would recurse into /auth/refresh.
            return null;
        }

        boolean isBestEffort = isBestEffortPath(path);

        // GUARD 1 — never let a 401 cause session teardown when no auth
        // token is stored at all: either the user never signed in or the
        // session has already been torn down.
        if (session != null && !session.hasAuthToken()) {
            // Log the distinction between "never authed" and "signed out".
            boolean hasEverAuthed = session.hasEverAuthed();
            Log.w("HubAuth", "401 on " + path + " with no token stored (" +
                    (hasEverAuthed ? "signed out" : "never authed") + ") — suppressing session-expired");
            reportSuppressedAuth(hasEverAuthed ? "signed_out_401" : "never_authed_401", path, response.i());
            return null;
        }

        // GUARD 2: If this is already a retry response, don't loop further.
        if (retryCount(response) >= 1) {
            // Read once and reused by all three branches below. A body that cannot be read yields
            // null, which counts as not terminal.
            String errorCode = readErrorCode(response);
            if (isBestEffort) {
                // Optional endpoint — do NOT touch the shared session.
                Log.w("HubAuth", "Retry limit hit for " + path
                        + " — giving up (best-effort, session preserved)");
                recordAuthEvent("retry_cap_best_effort", path, response.i(), errorCode, true, false);
                // A terminal code here may be a symptom of a dead session:
                // kick the (self-gated) core session check.
                if (isTerminalErrorCode(errorCode)) {
                    tryTriggerSessionCheck(System.currentTimeMillis());
                }
            } else if (isTerminalErrorCode(errorCode)) {
                // Core endpoint and the server says refresh will never work.
                Log.w("HubAuth", "Retry limit hit for " + path
                        + " with terminal code " + errorCode + " — session expired");
                String reason = readReason(response);
                recordAuthEvent("retry_cap_terminal", path, response.i(), errorCode, false, true, reason);
                // Only a core path with a recognised terminal code reaches session teardown after
                // a retry.
                HubSessionStore.declareSessionDeadAndNotify("retry_cap_terminal", reason);
            } else {
                // Core endpoint, retry cap hit, no recognised terminal
                // code: keep the session, only record the event.
                Log.w("HubAuth", "Retry limit hit for " + path
                        + " without terminal code (" + errorCode + ") — transient, session preserved");
                recordAuthEvent("retry_cap_transient", path, response.i(), errorCode, false, false);
            }
            return null;
        }

        // First-pass handling — same decision tree, different signal.
        String errorCode = readErrorCode(response);
        // A terminal code skips the refresh attempt entirely: the server has said refresh cannot
        // succeed.
        if (isTerminalErrorCode(errorCode)) {
            if (isBestEffort) {
                // Terminal code on an optional endpoint is about this
                // request only: keep the session, but kick the core
                // session check so a real death is detected quickly.
                Log.w("HubAuth", "Terminal error_code=" + errorCode + " on best-effort " + path
                        + " — NOT authoritative, session preserved" +
                        " (a core endpoint will tear down if truly dead)");
                recordAuthEvent("first_401_terminal_best_effort", path, response.i(), errorCode, true, false, readReason(response));
                // Self-gated by SESSION_CHECK_COOLDOWN_MS, so a burst of best-effort 401s runs the
                // hook at most once per 10 minutes.
                tryTriggerSessionCheck(System.currentTimeMillis());
                return null;
            }
            // Core endpoint named a terminal code: declare the session dead.
            Log.w("HubAuth", "Server returned error_code=" + errorCode + " on " + path + " — refresh won't help, session expired");
            String reason = readReason(response);
            recordAuthEvent("first_401_terminal", path, response.i(), errorCode, false, true, reason);
            // Returns without touching the refresh state, so the coalesce marker is left as it
            // was.
            HubSessionStore.declareSessionDeadAndNotify("first_401_terminal", reason);
            return null;
        }

        // No terminal code — try a single refresh.
        synchronized (lock) {
            // Re-read the current token — another thread may have refreshed already.
            String currentToken = session.getAuthToken();
            // Example: the request went out with "Bearer A" while the store now holds B. Another
            // caller refreshed while this one waited on the lock, so retry with B and skip the
            // network refresh. A request without an Authorization header falls through to a real
            // refresh.
            String authHeader = response.j0().e("Authorization");
            if (currentToken != null && !currentToken.isEmpty()
                    && authHeader != null && !authHeader.equals("Bearer " + currentToken)) {
                // Another thread already refreshed. Retry with the new token.
                Log.d("HubAuth", "Token already refreshed by another caller — retrying " + path + " with stored token");
                return response.j0().j()
                        .p("Authorization", "Bearer " + currentToken)
                        .b();
            }

            String refreshToken = session.getRefreshToken();
            if (refreshToken == null || refreshToken.isEmpty()) {
                // Best-effort paths never declare the session dead here.
                if (!session.hasAuthToken()) {
                    Log.w("HubAuth", "No refresh token AND no auth token on " + path
                            + " — session already torn down, staying quiet");
                    reportSuppressedAuth("no_refresh_token_already_cleared", path, response.i());
                } else if (isBestEffort) {
                    Log.w("HubAuth", "No refresh token stored — best-effort path "
                            + path + ", session preserved");
                    recordAuthEvent("no_refresh_token_best_effort", path, response.i(), null, true, false);
                } else {
                    Log.w("HubAuth", "No refresh token stored — session expired");
                    recordAuthEvent("no_refresh_token", path, response.i(), null, false, true);
                    HubSessionStore.declareSessionDead("no_refresh_token");
                }
                return null;
            }

            // Refresh-stampede coalescing: if a second caller arrives with
            // the SAME refresh token within REFRESH_COALESCE_WINDOW_MS, skip
            // launching a duplicate refresh and hand this response back as-is.
            long now = System.currentTimeMillis();
            // Example: a refresh with token R starts at t=0 and fails. Another 401 carrying R at
            // t=10s returns null with no second refresh. At t=16s a new refresh is allowed.
            if (refreshToken.equals(lastRefreshToken)
                    && now - lastRefreshMillis < REFRESH_COALESCE_WINDOW_MS) {
                Log.d("HubAuth", "Refresh recently attempted for this token — coalescing " + path
                        + " (suppressing repeat /auth/refresh)");
                return null;
            }
            // Set before the network call so the marker also covers a refresh that fails. Only
            // success clears it.
            lastRefreshToken = refreshToken;
            lastRefreshMillis = now;

            // Runs while holding the lock, so concurrent 401s wait here and then take the fast
            // path above once the new token is stored.
            String newToken = refreshToken(refreshToken);
            if (newToken == null) {
                return null; // Refresh failed — refreshToken() already declared session dead where appropriate.
            }
            // Success — clear the coalesce marker so a later genuine
            // expiry isn't suppressed by a stale window.
            lastRefreshToken = null;

            // Retry original request with fresh token.
            return response.j0().j()
                    .p("Authorization", "Bearer " + newToken)
                    .b();
        }
    }

    /** Guards the refresh and the coalesce state below. */
    public final Object lock = new Object();

    /**
     * Refresh-stampede coalesce state. Only mutated under {@link #lock}.
     *
     * <pre>
     *   lastRefreshToken:  the refresh-token value we most recently
     *                      launched a refresh against.
     *   lastRefreshMillis: System.currentTimeMillis() at that launch.
     * </pre>
     */
    public String lastRefreshToken;
    public long   lastRefreshMillis;

    /** Coalesce window for repeated refreshes with the same refresh token. */
    private static final long REFRESH_COALESCE_WINDOW_MS = 15_000L;

    /** Leaves a breadcrumb for a 401 that was deliberately not acted on. */
    public static void reportSuppressedAuth(String reason, String path, int code) {
        try {
            CrashReporter.addBreadcrumb(
                    "hubauth", reason + " path=" + path + " http=" + code + " fired=false");
        } catch (Throwable ignore) { }
    }

    /**
     * Counts how many links are followed from this response until null. Any value of 1 or more
     * means this 401 is itself a retry.
     */
    public final int retryCount(Response response) {
        int count = 0;
        Response prior = response.U();
        while (prior != null) {
            count++;
            prior = prior.U();
        }
        return count;
    }

    /**
     * Read the OkHttp response body non-destructively (peek without consuming).
     * Caps at 2KB — error_code field is always near the start.
     */
    public final String readErrorCode(Response response) {
        try (ResponseBody body = response.N(2048)) {
            // A body longer than the cap is cut, usually into invalid JSON, which yields null.
            return extractErrorCode(body.n());
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Read the server-supplied `reason` from a 401 response body. */
    public final String readReason(Response response) {
        try (ResponseBody body = response.N(2048)) {
            return extractReason(body.n());
        } catch (IOException ignored) {
            return null;
        }
    }

    public final String refreshToken(String refreshTokenValue) {
        // Use a short-timeout client for refresh.
        OkHttpClient client = HttpClientHolder.newClientBuilder()
                .f(15, TimeUnit.SECONDS)
                .U(20, TimeUnit.SECONDS)
                .e(30, TimeUnit.SECONDS)
                .c();

        JSONObject payload = new JSONObject();
        try {
            payload.put("refresh_token", refreshTokenValue);
            api.applyResponse(payload);
        } catch (JSONException e) {
            // Pre-flight JSON build — nothing we can do, transient.
            Log.w("HubAuth", "Refresh request build failed — transient, session preserved");
            recordAuthEvent("refresh_build_failed", "/auth/refresh", 0, null, false, false);
            return null;
        }

        Request request = new Request.Builder()
                .y(HubApiService.getIosBaseUrl() + "/auth/refresh")
                .s(RequestBody.e(payload.toString(), JSON_MEDIA_TYPE))
                .a("Accept", "application/json")
                .a("User-Agent", "DMD-HUB-Android/1.0")
                .b();

        try (Response response = client.B(request).f()) {
            int code = response.i();
            // An absent body becomes "", which fails JSON parsing on a 200 and gives a null error
            // code otherwise.
            String body = response.d() != null ? response.d().n() : "";

            if (code == 200) {
                // Guard for a 200 with a non-JSON body (proxy / edge error
                // page): treat as transient.
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data");
                    String newToken = data != null ? data.optString("token", null) : null;
                    String newRefresh = data != null ? data.optString("refresh_token", null) : null;

                    if (newToken == null || newToken.isEmpty()) {
                        Log.w("HubAuth", "Refresh 200 but no token in body — transient, session preserved");
                        recordAuthEvent("refresh_200_no_token", "/auth/refresh", code, null, false, false);
                        return null;
                    }

                    // Stored before returning so that callers blocked on the lock see the new
                    // token in their header comparison and skip a second refresh.
                    session.saveTokens(newToken, newRefresh);
                    api.setAccessToken(newToken);
                    Log.d("HubAuth", "Token refresh succeeded");
                    return newToken;
                } catch (JSONException parseErr) {
                    Log.w("HubAuth", "Refresh 200 but non-JSON body (edge/proxy?) — "
                            + "transient, session preserved");
                    recordAuthEvent("refresh_200_non_json", "/auth/refresh", code, null, false, false);
                    return null;
                }
            }

            // 429 = rate-limited: back off and report.
            if (code == 429) {
                Log.w("HubAuth", "Refresh rate-limited (429), backing off");
                recordAuthEvent("refresh_rate_limited", "/auth/refresh", code, null, false, false);
                return null;
            }

            // Only a 401/403 carrying a terminal error code is authoritative.
            // Any other failure is TRANSIENT — the session is left intact.
            String errCode = extractErrorCode(body);
            // Example: a 401 with an unknown code, a 403 with no body, or a 500 are all transient.
            // Only 401/403 plus a listed code tears the session down.
            boolean looksTerminal = (code == 401 || code == 403)
                    && (isTerminalErrorCode(errCode));

            if (looksTerminal) {
                Log.w("HubAuth", "Refresh rejected (" + code + " / " + errCode + ") — session expired");
                String reason = extractReason(body);
                recordAuthEvent("refresh_terminal", "/auth/refresh", code, errCode, false, true, reason);
                HubSessionStore.declareSessionDeadAndNotify("refresh_terminal", reason);
            } else {
                Log.w("HubAuth", "Refresh failed transiently ("
                        + code + (errCode != null ? " / " + errCode : "")
                        + ") — session preserved, will retry");
                recordAuthEvent("refresh_transient", "/auth/refresh", code, errCode, false, false);
            }
            return null;
        } catch (IOException e) {
            // Offline / network blip — not a session death, keep everything.
            Log.d("HubAuth", "Refresh transport error (offline?): " + e.getMessage());
            // No event is recorded here, only a log line.
            return null;
        }
    }

    public final void recordAuthEvent(String event, String path, int code, String errCode,
                                      boolean bestEffort, boolean fired) {
        recordAuthEvent(event, path, code, errCode, bestEffort, fired, null);
    }

    /**
     * Leaves a diagnostic breadcrumb and, rate-limited separately for
     * fired (session-death) and non-fired events, writes a HUB auth
     * report with the event context.
     */
    public final void recordAuthEvent(String event, String path, int code, String errCode,
                                      boolean bestEffort, boolean fired, String reason) {
        // Crash-reporter failures are swallowed so diagnostics can never turn a 401 into an
        // exception.
        try {
            // Always leave a breadcrumb so a subsequent crash surfaces
            // the auth activity that preceded it.
            CrashReporter.addBreadcrumb(
                    "hubauth", event + " path=" + path + " http=" + code
                            + " code=" + (errCode != null ? errCode : "none")
                            + " fired=" + fired);
        } catch (Throwable ignore) { }

        long now0 = System.currentTimeMillis();
        if (!fired) {
            long lastReport = lastReportMillis.get();
            // At most one fired=false report per 5 minutes (300,000 ms) and one fired=true report
            // per 30 seconds. The two buckets do not throttle each other.
            if (now0 - lastReport < NON_FIRED_REPORT_WINDOW_MS) return;
            // Losing the CAS means another thread just took the slot. That report is dropped
            // rather than retried.
            if (!lastReportMillis.compareAndSet(lastReport, now0)) return;
        } else {
            long lastFired = lastFiredReportMillis.get();
            if (now0 - lastFired < FIRED_REPORT_WINDOW_MS) return;
            if (!lastFiredReportMillis.compareAndSet(lastFired, now0)) return;
        }

        try {
            JSONObject ctx = new JSONObject();
            ctx.put("path", path);
            ctx.put("http_code", code);
            ctx.put("error_code", errCode != null ? errCode : "none");
            ctx.put("best_effort", bestEffort);
            ctx.put("fired_session_expired", fired);
            if (reason != null && !reason.isEmpty()) ctx.put("server_reason", reason);

            // Diagnostics are skipped only when session is null.
            if (session != null) session.putDiagnostics(ctx);

            CrashReporter.writeHubAuthReport(event, ctx);
        } catch (Throwable ignore) {
            // Diagnostic reporting must never break the auth path.
        }
    }

    /** Time of the last core session check; 0 = never in this process. */
    public static final AtomicLong lastSessionCheckMillis = new AtomicLong(0);

    /** Hook that runs the core session check; installed via {@link #setSessionCheckHook}. */
    public static volatile Runnable sessionCheckHook = null;

    /** Install (or clear) the session-check hook. */
    public static void setSessionCheckHook(Runnable hook) {
        sessionCheckHook = hook;
    }

    /**
     * Runs the core session-check hook, self-gated by a cooldown — no-op
     * if a check fired within {@link #SESSION_CHECK_COOLDOWN_MS}. Only the
     * first caller after the cooldown wins the CAS. Returns true when the
     * hook was invoked.
     */
    public static boolean tryTriggerSessionCheck(long now) {
        long previous = lastSessionCheckMillis.get();
        // 0 means never checked, so the first call in a process always passes regardless of the
        // value of now.
        if (previous != 0L && now - previous < SESSION_CHECK_COOLDOWN_MS) {
            return false;
        }
        // The timestamp is claimed before the hook is checked, so a call with no hook installed
        // still starts the 10-minute cooldown.
        if (!lastSessionCheckMillis.compareAndSet(previous, now)) {
            return false;
        }
        Runnable hook = sessionCheckHook;
        // Returns false without running anything when no hook is set. The cooldown has already
        // been claimed.
        if (hook == null) return false;
        try {
            // A throwing hook is logged and still reports true: the slot was used.
            hook.run();
        } catch (Throwable e) {
            Log.w("HubAuth", "Core session check failed to start: " + e.getMessage());
        }
        return true;
    }

    /** Minimum gap between fired=false diagnostic reports. */
    private static final long NON_FIRED_REPORT_WINDOW_MS = 300_000L;

    /** Minimum gap between fired=true diagnostic reports. */
    private static final long FIRED_REPORT_WINDOW_MS = 30_000L;

    /** Cooldown on the core session check. */
    private static final long SESSION_CHECK_COOLDOWN_MS = 10L * 60_000L;

    /** Last-write timestamp for the non-fired report bucket. */
    public static final AtomicLong lastReportMillis = new AtomicLong(0);

    /** Last-write timestamp for the fired=true report bucket. */
    public static final AtomicLong lastFiredReportMillis = new AtomicLong(0);
}
