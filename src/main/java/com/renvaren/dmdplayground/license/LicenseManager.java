package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Single-device software license helper backed by the license endpoint
 * ({@code license.php?action=...}).
 *
 * <p>Three operations supported:
 * <ul>
 *   <li>{@link #activate(String, String, ActivationCallback)} — POST
 *       {@code action=activate}; binds the key to this device.</li>
 *   <li>{@link #verify(boolean, VerifyCallback)} — POST
 *       {@code action=verify}.</li>
 *   <li>{@link #release(ReleaseCallback)} — POST
 *       {@code action=release}.</li>
 * </ul>
 *
 * <p>Threading:
 * <ul>
 *   <li>Network calls run on a single-thread background executor.</li>
 *   <li>All callbacks are delivered on the main thread.</li>
 * </ul>
 *
 * <p>Persistence (SharedPreferences, file
 * {@code DMDPlayground}, via {@link #prefs}):
 * {@code license_offline_key}, {@code _product_id}, {@code _product_name},
 * {@code _activated_at}, {@code _last_verified}.
 */
public class LicenseManager {

    /** Async-callback contract for {@link #activate}. */
    public interface ActivationCallback {
        /** Server confirmed binding (or the device is already the bound one). */
        void onActivated(String productId, String productName);

        /** Server rejected the activation. */
        void onRejected(LicenseErrorCode error, String detail);

        /** Network or parsing failure — caller may retry. */
        void onError(String message);
    }

    /** Async-callback contract for {@link #verify}. */
    public interface VerifyCallback {
        /** Server confirmed binding is still valid. */
        void onValid(String productId, String productName);

        /** Server says no — {@code LicenseManager} already cleared its local state. */
        void onInvalid(LicenseErrorCode error);

        /** Network or parsing failure — local state is kept. */
        void onError(String message);
    }

    /** Async-callback contract for {@link #release}. */
    public interface ReleaseCallback {
        /** Server released the key; local state cleared. */
        void onReleased();

        /** Server rejected or the request failed; local state is kept. */
        void onError(String message);
    }

    /**
     * Stable error codes — never localised. Mirror the {@code error} field in
     * the server's JSON response so callers can {@code switch} on them without
     * string-matching.
     */
    public enum LicenseErrorCode {
        KEY_NOT_FOUND,
        KEY_REJECTED,
        KEY_BOUND_TO_OTHER_DEVICE,
        DEVICE_NOT_ELIGIBLE,
        DEVICE_MISMATCH,
        RELEASED,
        EXPIRED,
        UNKNOWN_PRODUCT,
        UPSTREAM_UNAVAILABLE,
        /**
         * The server asked for a signed-in account ({@code reason=login_required}).
         * Only reachable from {@link #activate}.
         */
        LOGIN_REQUIRED,
        SERVER_ERROR;

        /**
         * Map a server-side {@code error} field to a stable code. Unknown
         * strings collapse to {@link #SERVER_ERROR} so the UI never has to
         * switch on free-form text.
         */
        public static LicenseErrorCode fromServerError(String errorCode) {
            if (errorCode == null) return SERVER_ERROR;
            switch (errorCode) {
                case "key_not_found":           return KEY_NOT_FOUND;
                case "key_rejected":            return KEY_REJECTED;
                case "key_bound_to_other_device": return KEY_BOUND_TO_OTHER_DEVICE;
                case "device_not_eligible":     return DEVICE_NOT_ELIGIBLE;
                case "device_mismatch":         return DEVICE_MISMATCH;
                case "released":                return RELEASED;
                case "expired":                 return EXPIRED;
                case "unknown_product":         return UNKNOWN_PRODUCT;
                case "lmfwc_unavailable":       return UPSTREAM_UNAVAILABLE;
                default:                        return SERVER_ERROR;
            }
        }
    }

    /**
     * Renaming this file or any key below orphans state written by earlier runs, and hasKey()
     * would then report no key.
     */
    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_LICENSE = "license_offline_key";
    private static final String KEY_PRODUCT_ID = "license_offline_product_id";
    private static final String KEY_PRODUCT_NAME = "license_offline_product_name";
    private static final String KEY_ACTIVATED_AT = "license_offline_activated_at";
    private static final String KEY_LAST_VERIFIED = "license_offline_last_verified";

    private static final String BASE_URL = "https://app.license-server.example/api/license.php";

    /** 24 h throttle for non-forced verify calls. */
    private static final long VERIFY_BACKOFF_MS = 1440L * 60_000L;

    public static final MediaType MEDIA_TYPE_JSON =
            MediaType.get("application/json; charset=utf-8");

    /**
     * One static single thread shared by all instances, so activate, verify and release requests
     * run one at a time in submission order, never concurrently.
     */
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public final SharedPreferences prefs;
    public final Context appContext;
    /**
     * Every callback is posted here, so callers are always invoked on the main thread, even on
     * early exits that never reach the network.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Supplies the bearer token attached to requests. Returning null/blank
     * means no token is sent.
     */
    public volatile Supplier<String> tokenSupplier = () -> "";

    public LicenseManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Sets the bearer token provider; null resets it to "no token". */
    public void setTokenSupplier(Supplier<String> supplier) {
        this.tokenSupplier = supplier != null ? supplier : () -> "";
    }

    /**
     * Never throws and never returns null: a throwing or null-returning supplier yields "", which
     * postJson treats as no token. Surrounding whitespace is trimmed.
     */
    public final String getAuthToken() {
        try {
            String t = tokenSupplier.get();
            return t == null ? "" : t.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ── Activation ────────────────────────────────────────────────────────

    /**
     * Bind {@code rawKey} to this device. Idempotent on re-activation of the
     * same (key, device) pair. Network call runs on a background thread.
     *
     * @param userEmail Optional contact email, sent as {@code user_email}
     *                  when non-empty.
     */
    public void activate(String rawKey, String userEmail, ActivationCallback callback) {
        // Normalised before the empty check and before sending, so " abc-1 " and "ABC-1" are
        // submitted identically. A whitespace-only key counts as empty.
        String key = rawKey == null ? "" : rawKey.trim().toUpperCase();
        if (key.isEmpty()) {
            Log.w("LicenseDebug", "activate: rejected (empty key) — early exit before network");
            // Posted rather than called directly, so this result arrives asynchronously on the
            // main thread like the network outcomes.
            mainHandler.post(() -> callback.onError("Please enter a license key."));
            return;
        }
        Log.i("LicenseDebug", "activate: starting key=" + maskKey(key)
                + " device_id=" + maskDeviceId(DeviceFingerprint.getDeviceId(appContext))
                + " device_label=\"" + DeviceFingerprint.getDeviceDescription(appContext) + "\""
                + " user_email=" + ((userEmail != null && !userEmail.isEmpty()) ? "<set>" : "<none>"));
        EXECUTOR.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", key);
                body.put("device_id", DeviceFingerprint.getDeviceId(appContext));
                body.put("device_label", DeviceFingerprint.getDeviceDescription(appContext));
                addDeviceFields(body);
                if (userEmail != null && !userEmail.isEmpty()) {
                    body.put("user_email", userEmail);
                }
                JSONObject resp = postJson(BASE_URL + "?action=activate", body);
                // A missing or non-boolean success field counts as failure and falls through to
                // rejection handling.
                boolean ok = resp.optBoolean("success", false);
                if (ok) {
                    boolean idempotent = resp.optBoolean("already_bound_to_this_device", false);
                    Log.i("LicenseDebug", "activate: SUCCESS product_id="
                            + resp.optString("product_id", "?")
                            + " product_name=\"" + resp.optString("product_name", "?") + "\""
                            + (idempotent ? " (idempotent re-activation)" : " (fresh activation)"));
                    String productId = resp.optString("product_id", "");
                    String productName = resp.optString("product_name", "");
                    // If the server omits activated_at, the current local time is stored as an
                    // ISO-8601 instant string.
                    String activatedAt = resp.optString("activated_at", String.valueOf(Instant.now()));
                    // Persist the key the server returns, not the raw input;
                    // fall back to the entered key only if the field is absent.
                    String canonicalKey = resp.optString("key", "").trim();
                    // LAST_VERIFIED is set to now, so a non-forced verify within the next 24 h
                    // returns the cached result without a network call.
                    prefs.edit()
                            .putString(KEY_LICENSE, canonicalKey.isEmpty() ? key : canonicalKey)
                            .putString(KEY_PRODUCT_ID, productId)
                            .putString(KEY_PRODUCT_NAME, productName)
                            .putString(KEY_ACTIVATED_AT, activatedAt)
                            .putLong(KEY_LAST_VERIFIED, System.currentTimeMillis())
                            .apply();
                    mainHandler.post(() -> callback.onActivated(productId, productName));
                    return;
                }
                // A reply with no error field is reported as KEY_REJECTED.
                String err = resp.optString("error", "key_rejected");
                String detail = resp.optString("detail", "");
                // For these two errors, detail becomes a label the UI can show: the other device's
                // label (default "another device") or the eligible label (default "").
                if (err.equals("key_bound_to_other_device")) {
                    detail = resp.optString("current_device_label", "another device");
                } else if (err.equals("device_not_eligible")) {
                    detail = resp.optString("eligible_label", "");
                }
                LicenseErrorCode code;
                // reason=login_required wins over whatever the error field says.
                if ("login_required".equals(resp.optString("reason", ""))) {
                    code = LicenseErrorCode.LOGIN_REQUIRED;
                } else {
                    code = LicenseErrorCode.fromServerError(err);
                }
                Log.w("LicenseDebug", "activate: REJECTED error=" + err
                        + " reason=" + code + " detail=\"" + detail + "\"");
                // detail is reassigned above, so the lambda needs effectively final copies.
                final LicenseErrorCode finalCode = code;
                final String finalDetail = detail;
                mainHandler.post(() -> callback.onRejected(finalCode, finalDetail));
            } catch (Exception e) {
                Log.w("LicenseDebug", "activate: NETWORK ERROR — "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Log.w("OfflineKeyManager", "activate failed: " + e.getMessage(), e);
                String msg = e.getMessage() != null ? e.getMessage() : "network error";
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    // ── Verify ────────────────────────────────────────────────────────────

    /**
     * Check the stored key with the server.
     *
     * @param force When true, bypass the 24 h throttle. When false, return
     *              immediately with the cached valid state if
     *              {@code LAST_VERIFIED} is less than
     *              {@link #VERIFY_BACKOFF_MS} ago.
     */
    public void verify(boolean force, VerifyCallback callback) {
        // With no stored key, KEY_NOT_FOUND is reported without a network call.
        if (!hasKey()) {
            Log.i("LicenseDebug", "verify: skipped (no active key on this device)");
            mainHandler.post(() ->
                    callback.onInvalid(LicenseErrorCode.KEY_NOT_FOUND));
            return;
        }
        long lastVerified = prefs.getLong(KEY_LAST_VERIFIED, 0L);
        long now = System.currentTimeMillis();
        long age = now - lastVerified;
        // A missing LAST_VERIFIED reads as 0, making age the full epoch time, so the throttle
        // never applies. A clock set backwards gives a negative age, which counts as inside the
        // window.
        if (!force && age < VERIFY_BACKOFF_MS) {
            Log.i("LicenseDebug", "verify: backoff hit (last check "
                    + (age / 60_000L) + " min ago, backoff is "
                    + (VERIFY_BACKOFF_MS / 60_000L) + " min) — returning cached valid");
            // Reported as valid from prefs alone; the server is not asked.
            mainHandler.post(() ->
                    callback.onValid(getProductId(), getProductName()));
            return;
        }
        // Read on the calling thread, so the request carries the key stored at call time.
        final String storedKey = getStoredKey();
        Log.i("LicenseDebug", "verify: starting key=" + maskKey(storedKey)
                + " device_id=" + maskDeviceId(DeviceFingerprint.getDeviceId(appContext))
                + " force=" + force);
        EXECUTOR.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", storedKey);
                body.put("device_id", DeviceFingerprint.getDeviceId(appContext));
                addDeviceFields(body);
                JSONObject resp = postJson(BASE_URL + "?action=verify", body);
                boolean valid = resp.optBoolean("valid", false);
                if (valid) {
                    // Absent product fields keep the stored values.
                    String productId = resp.optString("product_id", getProductId());
                    String productName = resp.optString("product_name", getProductName());
                    Log.i("LicenseDebug", "verify: VALID product_id=" + productId);
                    prefs.edit()
                            .putString(KEY_PRODUCT_ID, productId)
                            .putString(KEY_PRODUCT_NAME, productName)
                            .putLong(KEY_LAST_VERIFIED, System.currentTimeMillis())
                            .apply();
                    mainHandler.post(() -> callback.onValid(productId, productName));
                    return;
                }
                // Any reply without valid=true, including one where valid is missing, counts as
                // invalid and wipes local state. Only exceptions keep it.
                String err = resp.optString("error", "server_error");
                LicenseErrorCode code = LicenseErrorCode.fromServerError(err);
                Log.w("LicenseDebug", "verify: INVALID — server says \"" + err
                        + "\" (reason=" + code + ") — wiping local state");
                // Cleared before the callback is posted, so onInvalid handlers already see
                // hasKey() as false.
                clearLocalState();
                mainHandler.post(() -> callback.onInvalid(code));
            } catch (Exception e) {
                Log.w("LicenseDebug", "verify: NETWORK ERROR — keeping cached state — "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Log.w("OfflineKeyManager", "verify failed: " + e.getMessage(), e);
                String msg = e.getMessage() != null ? e.getMessage() : "network error";
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    // ── Release ───────────────────────────────────────────────────────────

    /**
     * Release the active key on the server. Local state is cleared only when
     * the server confirms the release.
     */
    public void release(ReleaseCallback callback) {
        if (!hasKey()) {
            Log.w("LicenseDebug", "release: refused — no active key on this device");
            mainHandler.post(() ->
                    callback.onError("No active license key on this device."));
            return;
        }
        final String storedKey = getStoredKey();
        Log.i("LicenseDebug", "release: starting key=" + maskKey(storedKey)
                + " device_id=" + maskDeviceId(DeviceFingerprint.getDeviceId(appContext)));
        EXECUTOR.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", storedKey);
                body.put("device_id", DeviceFingerprint.getDeviceId(appContext));
                addDeviceFields(body);
                JSONObject resp = postJson(BASE_URL + "?action=release", body);
                // Only success=true clears local state. A rejection keeps the key so the user can
                // retry.
                boolean ok = resp.optBoolean("success", false);
                if (ok) {
                    Log.i("LicenseDebug", "release: SUCCESS — local state cleared");
                    clearLocalState();
                    mainHandler.post(callback::onReleased);
                } else {
                    String err = resp.optString("error", "server_error");
                    Log.w("LicenseDebug", "release: REJECTED — server says \"" + err + "\"");
                    mainHandler.post(() -> callback.onError("Release rejected: " + err));
                }
            } catch (Exception e) {
                Log.w("LicenseDebug", "release: NETWORK ERROR — "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
                Log.w("OfflineKeyManager", "release failed: " + e.getMessage(), e);
                String msg = e.getMessage() != null ? e.getMessage() : "network error";
                mainHandler.post(() -> callback.onError(msg));
            }
        });
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────

    /**
     * Adds the device fingerprint scheme ({@code v2}) and, when available, the
     * install fingerprint as {@code legacy_device_id}.
     */
    public final void addDeviceFields(JSONObject body) throws JSONException {
        // put overwrites any same-named field the caller set earlier.
        body.put("device_id_scheme", "v2");
        String legacy = DeviceFingerprint.getInstallFingerprint(appContext);
        if (!legacy.isEmpty()) body.put("legacy_device_id", legacy);
    }

    /**
     * Masks a key to its last 4 chars. Used everywhere a key is logged.
     */
    public static String maskKey(String raw) {
        // Examples: "ABCD-1234-WXYZ" becomes "…WXYZ". "AB" becomes "…AB", because short values are
        // shown whole behind the ellipsis.
        if (raw == null || raw.isEmpty()) return "<empty>";
        if (raw.length() <= 4) return "…" + raw;
        return "…" + raw.substring(raw.length() - 4);
    }

    /**
     * Masks a device id to its last 8 chars. Used in log statements that
     * identify a specific device.
     */
    public static String maskDeviceId(String raw) {
        // Same shape as maskKey with 8 chars: a 32-char id logs as "…" plus its last 8 chars.
        if (raw == null || raw.isEmpty()) return "<empty>";
        if (raw.length() <= 8) return "…" + raw;
        return "…" + raw.substring(raw.length() - 8);
    }

    /**
     * Redaction for a logged JSON body. Masks the {@code key}, {@code device_id}
     * and {@code legacy_device_id} fields while keeping the rest verbatim.
     */
    public static String redactJson(JSONObject body) {
        try {
            // Works on a copy parsed from the string form, so the caller's body is left unchanged.
            JSONObject copy = new JSONObject(body.toString());
            if (copy.has("key")) {
                String masked = maskKey(copy.optString("key", ""));
                copy.put("key", masked);
            }
            if (copy.has("device_id")) {
                String id = copy.optString("device_id", "");
                copy.put("device_id", maskDeviceId(id));
            }
            if (copy.has("legacy_device_id")) {
                copy.put("legacy_device_id", maskDeviceId(copy.optString("legacy_device_id", "")));
            }
            // device_id_scheme is a non-identifier enum tag — shown verbatim,
            // nothing to mask.
            return copy.toString();
        } catch (Exception ignored) {
            // Swallows any failure so that logging cannot break the request path.
            return "<unable to redact>";
        }
    }

    /**
     * POSTs {@code url} with a JSON body and returns the parsed JSON response,
     * whatever the HTTP status; callers branch on the response fields.
     */
    public final JSONObject postJson(String url, JSONObject body) throws JSONException, IOException {
        long t0 = System.currentTimeMillis();
        // Log the request with the key and device ids redacted.
        Log.d("LicenseDebug", "HTTP →  POST " + url + "  body=" + redactJson(body));

        // The body is serialised here, so later changes to body are not sent.
        Request.Builder request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .post(RequestBody.create(body.toString(), MEDIA_TYPE_JSON));
        // Only attached when a token is available.
        String token = getAuthToken();
        // A blank or failing supplier yields "", so no Authorization header is sent.
        if (!token.isEmpty()) {
            request.header("Authorization", "Bearer " + token);
        }
        // try-with-resources closes the response on every path, including the parse failure below.
        try (Response resp = HttpClientHolder.newClientBuilder()
                .connectTimeout(10_000, TimeUnit.MILLISECONDS)
                .readTimeout(15_000, TimeUnit.MILLISECONDS)
                .callTimeout(45_000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request.build())
                .execute()) {
            int code = resp.code();
            ResponseBody respBody = resp.body();
            // A null body is treated as "", which then fails JSON parsing below.
            String raw = respBody != null ? respBody.string() : "";
            long dt = System.currentTimeMillis() - t0;
            // The response may echo the key, so log it redacted when it is JSON.
            String shown = raw;
            // Redaction only shapes the log line. A non-JSON body is logged unredacted.
            try {
                shown = redactJson(new JSONObject(raw));
            } catch (JSONException ignored) {
                // Not JSON: logged as received.
            }
            // The logged body is capped at 500 chars plus a truncation marker.
            Log.d("LicenseDebug", "HTTP ←  " + code + " in " + dt + "ms"
                    + "  body=" + (shown.length() > 500
                            ? shown.substring(0, 500) + "…(truncated)" : shown));
            // Parsed whatever the status, so an error status with a JSON body is handled like any
            // reply. A non-JSON body throws JSONException, which callers report through onError.
            return new JSONObject(raw);
        }
    }

    // ── Local-state helpers ──────────────────────────────────────────────

    /** Wipe activation state from local persistence. */
    public void clearLocalState() {
        // All five keys go in one edit, so the in-memory prefs drop them together.
        prefs.edit()
                .remove(KEY_LICENSE)
                .remove(KEY_PRODUCT_ID)
                .remove(KEY_PRODUCT_NAME)
                .remove(KEY_ACTIVATED_AT)
                .remove(KEY_LAST_VERIFIED)
                .apply();
    }

    public String getActivatedAt() {
        return prefs.getString(KEY_ACTIVATED_AT, "");
    }

    public String getStoredKey() {
        return prefs.getString(KEY_LICENSE, "");
    }

    /** Returns the bound key with all but the last 4 chars replaced by dots. */
    public String getMaskedKey() {
        String k = getStoredKey();
        // Keys shorter than 4 chars are returned unmasked, and "" stays "". Example:
        // "ABCD-EFGH-IJKL-MNOP" becomes "•••• •••• •••• MNOP".
        if (k.length() < 4) return k;
        return "•••• •••• •••• " + k.substring(k.length() - 4);
    }

    public String getProductId() {
        return prefs.getString(KEY_PRODUCT_ID, "");
    }

    public String getProductName() {
        return prefs.getString(KEY_PRODUCT_NAME, "");
    }

    /** True iff a license key is currently bound on this device. */
    public boolean hasKey() {
        // Only the key entry decides this; the product fields may be empty.
        return !getStoredKey().isEmpty();
    }
}
