package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the "offline" license-key flow.
 *
 * <p>Holds the most recently activated user-entered key in
 * {@link SharedPreferences} and handles activate / verify / release
 * against the server.
 *
 * <p>Server-returned reject reasons land in {@link RejectReason} so the
 * caller can map them to user-facing error strings.
 *
 * <p>Threading: every network call runs on a background executor and
 * posts results back to the main looper.
 */
public class OfflineKeyManager {

    /**
     * TAG carries full stack traces; DEBUG_TAG carries the one-line activate/verify/release trace.
     */
    private static final String TAG = "OfflineKeyManager";
    /** Logcat tag for activate/verify/release diagnostics.
     *  Filter with {@code adb logcat -s LicenseDebug:V} to see only these. */
    private static final String DEBUG_TAG = "LicenseDebug";

    /**
     * This preferences file may hold more than the offline key, so clearLocalState removes only
     * the five entries below and never clears the whole file.
     */
    private static final String PREFS_NAME = "DMDPlayground";
    private static final String PREF_KEY = "license_offline_key";
    private static final String PREF_PRODUCT_ID = "license_offline_product_id";
    private static final String PREF_PRODUCT_NAME = "license_offline_product_name";
    private static final String PREF_ACTIVATED_AT = "license_offline_activated_at";
    private static final String PREF_LAST_VERIFIED = "license_offline_last_verified";

    private static final String ACTIVATE_URL =
        "https://licensing.example/api/license.php?action=activate";
    private static final String VERIFY_URL =
        "https://licensing.example/api/license.php?action=verify";
    private static final String RELEASE_URL =
        "https://licensing.example/api/license.php?action=release";

    /**
     * Connect and read limits apply per stage; CALL_TIMEOUT_MS caps the whole exchange, so one
     * call waits at most 45 s however the stages add up.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int CALL_TIMEOUT_MS = 45_000;

    private static final MediaType JSON_MEDIA_TYPE =
        MediaType.get("application/json; charset=utf-8");

    /** A freshness window for {@link #verify(boolean,VerifyCallback)}
     *  so repeated calls don't hammer the server. */
    private static final long VERIFY_BACKOFF_MS = 24L * 60L * 60L * 1000L;  // 24h

    /**
     * This executor is static and single-threaded, so requests from every instance run one at a
     * time in submission order. A slow call, up to 45 s, delays the ones queued behind it.
     */
    private static final Executor IO = Executors.newSingleThreadExecutor();

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Supplies the optional bearer sent as {@code Authorization} for account attribution. */
    private volatile Supplier<String> hubTokenSupplier = () -> "";

    public OfflineKeyManager(Context context) {
        // The application context is kept so queued background tasks never hold on to an Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Supply the bearer (or null for none) used for account attribution. */
    void setHubTokenSupplier(Supplier<String> supplier) {
        // A null supplier becomes one returning "", so safeHubToken never has to deal with a null
        // supplier.
        this.hubTokenSupplier = (supplier != null) ? supplier : (() -> "");
    }

    /**
     * The bearer for account attribution, or {@code ""} when none. A null result
     * or a throwing supplier yields the empty string.
     */
    private String safeHubToken() {
        // Any failure in the supplier only drops the Authorization header; it never fails the
        // request.
        try {
            String t = hubTokenSupplier.get();
            if (t == null) return "";
            // The token is trimmed so a whitespace-only token counts as none, because postJson
            // checks isEmpty.
            return t.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Whether this device currently holds an offline-tier license.
     * Cheap; reads {@link SharedPreferences} only — does not hit
     * the network. Use {@link #verify} when you need a freshness check.
     */
    public boolean hasActiveKey() {
        return !getKey().isEmpty();
    }

    /** The activated key, or {@code ""} when none. */
    public String getKey() {
        return prefs.getString(PREF_KEY, "");
    }

    /** Product id stored on the most recent successful activate/verify. */
    public String getProductId() {
        return prefs.getString(PREF_PRODUCT_ID, "");
    }

    /** Human-readable name stored on the most recent successful activate/verify. */
    public String getProductName() {
        return prefs.getString(PREF_PRODUCT_NAME, "");
    }

    /** Timestamp the server returned on activate. Empty when not activated. */
    public String getActivatedAt() {
        return prefs.getString(PREF_ACTIVATED_AT, "");
    }

    /** Last 4 chars of the activated key, prefixed by bullet groups — for
     *  display in the activation UI. Returns the whole key when it is
     *  shorter than 4 chars. */
    public String getMaskedKey() {
        String k = getKey();
        // Three bullet groups are always shown whatever the key length, e.g. "ABCD-EFGH-1234"
        // becomes "•••• •••• •••• 1234".
        if (k.length() < 4) return k;
        String tail = k.substring(k.length() - 4);
        return "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 "
            + "\u2022\u2022\u2022\u2022 " + tail;
    }

    /** Wipe the local key state. Does not call {@code action=release}. */
    public void clearLocalState() {
        // apply() writes to disk later, but the in-memory values change at once, so hasActiveKey()
        // is already false when this returns.
        prefs.edit()
            .remove(PREF_KEY)
            .remove(PREF_PRODUCT_ID)
            .remove(PREF_PRODUCT_NAME)
            .remove(PREF_ACTIVATED_AT)
            .remove(PREF_LAST_VERIFIED)
            .apply();
    }

    /** Reasons for activation/verification rejection. See {@link #fromString(String)}
     *  for the server-error-token mapping. */
    public enum RejectReason {
        KEY_NOT_FOUND,
        KEY_REJECTED,
        KEY_BOUND_TO_OTHER_DEVICE,
        DEVICE_NOT_ELIGIBLE,
        DEVICE_MISMATCH,
        RELEASED,
        EXPIRED,
        UNKNOWN_PRODUCT,
        UPSTREAM_UNAVAILABLE,    // server reported lmfwc_unavailable
        // The server asked for a fresh login rather than rejecting the key.
        LOGIN_REQUIRED,
        SERVER_ERROR,            // fallback for unrecognised errors
        ;

        /**
         * This never returns LOGIN_REQUIRED; only activate sets it, from the separate "reason"
         * field. Null and unrecognised tokens become SERVER_ERROR.
         */
        static RejectReason fromString(String error) {
            if (error == null) return SERVER_ERROR;
            switch (error) {
                case "key_not_found":              return KEY_NOT_FOUND;
                case "key_rejected":               return KEY_REJECTED;
                case "key_bound_to_other_device":  return KEY_BOUND_TO_OTHER_DEVICE;
                case "device_not_eligible":        return DEVICE_NOT_ELIGIBLE;
                case "device_mismatch":            return DEVICE_MISMATCH;
                case "released":                   return RELEASED;
                case "expired":                    return EXPIRED;
                case "unknown_product":            return UNKNOWN_PRODUCT;
                case "lmfwc_unavailable":          return UPSTREAM_UNAVAILABLE;
                default:                           return SERVER_ERROR;
            }
        }
    }

    /** Callback fired by {@link #activate}. Exactly one of the three
     *  callbacks fires per call, posted to the main looper. */
    public interface ActivateCallback {
        /** Activation accepted. {@code productId} + {@code productName}
         *  describe the granted bundle. */
        void onSuccess(String productId, String productName);
        /** Activation refused for a server-side reason. */
        void onReject(RejectReason reason, String detail);
        /** Network/protocol error — caller may retry. */
        void onError(String message);
    }

    /** Callback fired by {@link #verify}. */
    public interface VerifyCallback {
        /** Key is still valid on this device. {@code productId} reflects
         *  any drift from the previously cached value. */
        void onValid(String productId, String productName);
        /** Key no longer valid; the local state has already been cleared. */
        void onInvalid(RejectReason reason);
        /** Network/protocol error — keep the cached state, retry later. */
        void onError(String message);
    }

    /** Callback fired by {@link #release}. */
    public interface ReleaseCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * Activate {@code rawKey} on this device. {@code consumerEmail}
     * is optional — pass {@code null} or empty when there is none.
     *
     * <p>The user-entered key is normalised (trimmed + upper-cased)
     * before being sent on the wire. On success the key is persisted
     * to {@link SharedPreferences} so subsequent calls to
     * {@link #getKey} return it, and the verify-freshness timer is reset.
     *
     * <p>Callback fires on the main looper.
     */
    public void activate(String rawKey, String consumerEmail, ActivateCallback cb) {
        // The key is normalised as in " abcd-1234 " to "ABCD-1234". A whitespace-only key ends up
        // empty and is refused before any network call.
        final String key = rawKey == null ? "" : rawKey.trim().toUpperCase();
        if (key.isEmpty()) {
            Log.w(DEBUG_TAG, "activate: rejected (empty key) — early exit before network");
            // Even this local error is posted rather than called directly, so the callback always
            // arrives later, on the main looper.
            mainHandler.post(() -> cb.onError("Please enter a license key."));
            return;
        }
        Log.i(DEBUG_TAG, "activate: starting"
            + " key=" + maskKey(key)
            + " device_id=" + maskDeviceId(DeviceFingerprint.get(context))
            + " device_label=\"" + DeviceFingerprint.label(context) + "\""
            + " user_email=" + (consumerEmail != null && !consumerEmail.isEmpty() ? "<set>" : "<none>"));
        IO.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", key);
                body.put("device_id", DeviceFingerprint.get(context));
                body.put("device_label", DeviceFingerprint.label(context));
                putFingerprintExtras(body);
                if (consumerEmail != null && !consumerEmail.isEmpty()) {
                    body.put("user_email", consumerEmail);
                }
                JSONObject resp = postJson(ACTIVATE_URL, body);
                // A reply without "success" counts as a rejection, not an error.
                if (resp.optBoolean("success", false)) {
                    Log.i(DEBUG_TAG, "activate: SUCCESS"
                        + " product_id=" + resp.optString("product_id", "?")
                        + " product_name=\"" + resp.optString("product_name", "?") + "\""
                        + (resp.optBoolean("already_bound_to_this_device", false)
                            ? " (idempotent re-activation)" : " (fresh activation)"));
                    final String pid = resp.optString("product_id", "");
                    final String pname = resp.optString("product_name", "");
                    // The server's activated_at is preferred; otherwise the device's current
                    // instant is stored as an ISO-8601 string.
                    final String actAt = resp.optString("activated_at",
                        Instant.now().toString());
                    // A non-blank key echoed by the server replaces the normalised one sent.
                    // Resetting last-verified means a non-forced verify within 24 h is answered
                    // from cache.
                    final SharedPreferences.Editor ed = prefs.edit()
                        .putString(PREF_KEY, resp.optString("key", "").trim().isEmpty()
                            ? key : resp.optString("key", "").trim())
                        .putString(PREF_PRODUCT_ID, pid)
                        .putString(PREF_PRODUCT_NAME, pname)
                        .putString(PREF_ACTIVATED_AT, actAt)
                        .putLong(PREF_LAST_VERIFIED, System.currentTimeMillis());
                    ed.apply();
                    // pid and pname are passed as captured, so the callback does not depend on the
                    // asynchronous prefs write.
                    mainHandler.post(() -> cb.onSuccess(pid, pname));
                } else {
                    // A missing error token defaults to key_rejected (KEY_REJECTED), whereas
                    // verify and release default to server_error.
                    final String err = resp.optString("error", "key_rejected");
                    String detailStr = resp.optString("detail", "");
                    // For these two rejects the detail names the other device
                    // holding the activation, or the device the key is limited to.
                    if (err.equals("key_bound_to_other_device")) {
                        detailStr = resp.optString("current_device_label", "another device");
                    } else if (err.equals("device_not_eligible")) {
                        detailStr = resp.optString("eligible_label", "");
                    }
                    // Distinguish a login-required response from a genuine key reject.
                    final RejectReason reason = "login_required".equals(resp.optString("reason", ""))
                        ? RejectReason.LOGIN_REQUIRED : RejectReason.fromString(err);
                    Log.w(DEBUG_TAG, "activate: REJECTED"
                        + " error=" + err
                        + " reason=" + reason
                        + " detail=\"" + detailStr + "\"");
                    // This copy is needed because detailStr is reassigned and the lambda needs an
                    // effectively final value.
                    final String detail = detailStr;
                    mainHandler.post(() -> cb.onReject(reason, detail));
                }
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "activate: NETWORK ERROR — "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
                Log.w(TAG, "activate failed: " + e.getMessage(), e);
                // Some exceptions carry no message, so a fixed fallback text is used.
                final String msg = (e.getMessage() != null) ? e.getMessage() : "network error";
                mainHandler.post(() -> cb.onError(msg));
            }
        });
    }

    /**
     * Verify the locally-cached key is still valid on this device.
     * {@code force=false} respects the 24-hour freshness window — if a
     * verify was already recorded within the window, the callback fires
     * immediately with {@code onValid(productId, productName)} from cache.
     * {@code force=true} bypasses the backoff.
     *
     * <p>Callback fires on the main looper. On server-side rejection
     * the local state is wiped before the callback is posted, so the
     * caller can assume {@link #hasActiveKey} is false in the
     * {@code onInvalid} branch.
     */
    public void verify(boolean force, VerifyCallback cb) {
        // With no stored key this reports KEY_NOT_FOUND without touching the network or the stored
        // state.
        if (!hasActiveKey()) {
            Log.i(DEBUG_TAG, "verify: skipped (no active key on this device)");
            mainHandler.post(() -> cb.onInvalid(RejectReason.KEY_NOT_FOUND));
            return;
        }
        // A default of 0 means never verified, so the age exceeds the window and a check runs. A
        // clock set back before lastV gives a negative age, which also counts as inside the
        // window.
        final long lastV = prefs.getLong(PREF_LAST_VERIFIED, 0);
        final long now = System.currentTimeMillis();
        // For example, a verify 23 h ago is answered from cache, while one 25 h ago goes to the
        // server.
        if (!force && (now - lastV) < VERIFY_BACKOFF_MS) {
            Log.i(DEBUG_TAG, "verify: backoff hit"
                + " (last check " + ((now - lastV) / 60_000L) + " min ago,"
                + " backoff is " + (VERIFY_BACKOFF_MS / 60_000L) + " min)"
                + " — returning cached valid");
            mainHandler.post(() -> cb.onValid(getProductId(), getProductName()));
            return;
        }
        // The key is read now on the caller's thread; the request sends this value even if prefs
        // change before the task runs.
        final String k = getKey();
        Log.i(DEBUG_TAG, "verify: starting"
            + " key=" + maskKey(k)
            + " device_id=" + maskDeviceId(DeviceFingerprint.get(context))
            + " force=" + force);
        IO.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", k);
                body.put("device_id", DeviceFingerprint.get(context));
                putFingerprintExtras(body);
                JSONObject resp = postJson(VERIFY_URL, body);
                if (resp.optBoolean("valid", false)) {
                    // Fields the server omits fall back to the cached values, which are read on
                    // the IO thread at this point.
                    final String pid = resp.optString("product_id", getProductId());
                    final String pname = resp.optString("product_name", getProductName());
                    Log.i(DEBUG_TAG, "verify: VALID product_id=" + pid);
                    final SharedPreferences.Editor ed = prefs.edit()
                        .putString(PREF_PRODUCT_ID, pid)
                        .putString(PREF_PRODUCT_NAME, pname)
                        .putLong(PREF_LAST_VERIFIED, System.currentTimeMillis());
                    ed.apply();
                    mainHandler.post(() -> cb.onValid(pid, pname));
                } else {
                    // Every non-valid reply wipes local state, including one with no error token
                    // (SERVER_ERROR). Only exceptions keep the cache.
                    final String err = resp.optString("error", "server_error");
                    final RejectReason reason = RejectReason.fromString(err);
                    Log.w(DEBUG_TAG, "verify: INVALID — server says \"" + err + "\""
                        + " (reason=" + reason + ") — wiping local state");
                    // The state is cleared before posting, so onInvalid already sees
                    // hasActiveKey() as false.
                    clearLocalState();
                    mainHandler.post(() -> cb.onInvalid(reason));
                }
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "verify: NETWORK ERROR — keeping cached state — "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
                Log.w(TAG, "verify failed: " + e.getMessage(), e);
                final String msg = (e.getMessage() != null) ? e.getMessage() : "network error";
                mainHandler.post(() -> cb.onError(msg));
            }
        });
    }

    /**
     * Release the currently activated key from this device. On
     * success the local SharedPreferences state is wiped before the
     * callback is posted. On network error the local state is preserved
     * so the user can retry without re-typing the key.
     */
    public void release(ReleaseCallback cb) {
        if (!hasActiveKey()) {
            Log.w(DEBUG_TAG, "release: refused — no active key on this device");
            mainHandler.post(() -> cb.onError("No active license key on this device."));
            return;
        }
        // The key is captured before queueing, for the same reason as in verify.
        final String k = getKey();
        Log.i(DEBUG_TAG, "release: starting"
            + " key=" + maskKey(k)
            + " device_id=" + maskDeviceId(DeviceFingerprint.get(context)));
        IO.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("key", k);
                body.put("device_id", DeviceFingerprint.get(context));
                putFingerprintExtras(body);
                JSONObject resp = postJson(RELEASE_URL, body);
                if (resp.optBoolean("success", false)) {
                    Log.i(DEBUG_TAG, "release: SUCCESS — local state cleared");
                    // The state is cleared before posting, so onSuccess already sees no key. A
                    // server rejection below leaves local state intact.
                    clearLocalState();
                    mainHandler.post(cb::onSuccess);
                } else {
                    final String err = resp.optString("error", "server_error");
                    Log.w(DEBUG_TAG, "release: REJECTED — server says \"" + err + "\"");
                    mainHandler.post(() -> cb.onError("Release rejected: " + err));
                }
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "release: NETWORK ERROR — " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
                Log.w(TAG, "release failed: " + e.getMessage(), e);
                final String msg = (e.getMessage() != null) ? e.getMessage() : "network error";
                mainHandler.post(() -> cb.onError(msg));
            }
        });
    }

    // ── HTTP helpers ────────────────────────────────────────────────────────

    private JSONObject postJson(String url, JSONObject body)
            throws IOException, JSONException {
        long t0 = System.currentTimeMillis();
        Log.d(DEBUG_TAG, "HTTP →  POST " + url + "  body=" + redactBody(body));

        Request.Builder builder = new Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(RequestBody.create(body.toString(), JSON_MEDIA_TYPE));
        // The Authorization header is only added when a non-empty token is available.
        String hubToken = safeHubToken();
        if (!hubToken.isEmpty()) {
            builder.header("Authorization", "Bearer " + hubToken);
        }
        OkHttpClient client = HubHttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();
        // try-with-resources closes the response and frees the connection even when reading or
        // parsing throws.
        try (Response resp = client.newCall(builder.build()).execute()) {
            int code = resp.code();
            ResponseBody rb = resp.body();
            // A missing body becomes "", which JSONObject rejects with a JSONException, so the
            // caller reports onError.
            String respStr = (rb != null) ? rb.string() : "";
            // The logged reply body is cut at 500 characters.
            Log.d(DEBUG_TAG, "HTTP ←  " + code
                + " in " + (System.currentTimeMillis() - t0) + "ms"
                + "  body=" +
                ((respStr.length() > 500) ? respStr.substring(0, 500) + "…(truncated)" : respStr));
            // The HTTP status is not checked: any JSON body, whatever the code, is handed back as
            // the server's answer.
            return new JSONObject(respStr);
        }
    }

    /**
     * Every device-id-bearing request advertises the v2 scheme and, when
     * available, also carries this device's legacy device id.
     */
    private void putFingerprintExtras(JSONObject body) throws JSONException {
        // The scheme is always sent as "v2". legacy_device_id is left out entirely when empty.
        body.put("device_id_scheme", "v2");
        String legacy = DeviceFingerprint.legacy(context);
        if (!legacy.isEmpty()) {
            body.put("legacy_device_id", legacy);
        }
    }

    /** Redact the device_id and key fields out of the JSON body before it
     *  hits logcat. The mask is enough to correlate "this failed" with
     *  "that device" across log lines. */
    private static String redactBody(JSONObject body) {
        try {
            // The body is copied through toString so that masking never alters the object actually
            // sent.
            JSONObject redacted = new JSONObject(body.toString());
            if (redacted.has("key")) {
                redacted.put("key", maskKey(redacted.optString("key", "")));
            }
            if (redacted.has("device_id")) {
                redacted.put("device_id", maskDeviceId(redacted.optString("device_id", "")));
            }
            if (redacted.has("legacy_device_id")) {
                redacted.put("legacy_device_id", maskDeviceId(redacted.optString("legacy_device_id", "")));
            }
            return redacted.toString();
        } catch (Exception e) {
            return "<unable to redact>";
        }
    }

    private static String maskDeviceId(String id) {
        if (id == null || id.isEmpty()) return "<empty>";
        // For example, "0123456789abcdef" gives "…89abcdef"; ids of 8 characters or fewer are
        // shown whole.
        if (id.length() <= 8)  return "…" + id;
        return "…" + id.substring(id.length() - 8);
    }

    private static String maskKey(String key) {
        if (key == null || key.isEmpty()) return "<empty>";
        // For example, "ABCD-1234" gives "…1234"; keys of 4 characters or fewer are shown whole.
        if (key.length() <= 4)  return "…" + key;
        return "…" + key.substring(key.length() - 4);
    }
}
