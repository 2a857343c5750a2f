/*
 * Tracks whether this device's serial is in the signed-in account's device registry. refresh,
 * register and release each queue one HTTP call on a shared single-thread executor and turn the
 * JSON answer into a Status. They store that Status in SharedPreferences next to the account email
 * and deliver the result on the main thread. getStatus reads only that stored pair, so it answers
 * UNKNOWN until an operation has stored a status for the same account. Every call goes through
 * request, which returns the HTTP code and a parsed body whenever it does not throw.
 */
package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.renvaren.dmdplayground.utils.AppIntegrity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers this device's serial with the account's device registry and keeps
 * the last known registration status in a local cache, scoped by account.
 */
public class DeviceRegistrationManager {

    private static final String TAG = "DeviceRegistration";
    private static final String BASE_URL =
            "https://app.device-registry.example/api/device_registry.php?action=";

    private static final String PREFS_NAME = "dmd_device_registration";
    /**
     * A stored status counts only for the email saved under this key; getStatus ignores it for any
     * other account.
     */
    private static final String KEY_ACCOUNT = "account_email";
    private static final String KEY_STATUS  = "status";
    /**
     * Set to wall-clock milliseconds on every store, in the same edit as the account and status.
     */
    private static final String KEY_CHECKED_AT  = "checked_at";

    /**
     * Because the executor runs one task at a time, a stalled call can hold later queued calls for
     * up to these limits.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS    = 15_000;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Every callback is posted here, so callers receive results on the main thread even though the
     * work runs on the executor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Single-threaded so registry requests run one at a time. */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Registration state of this device. {@link Status#REGISTERED_ELSEWHERE} is set when
     * the server refuses a registration because the serial is registered elsewhere,
     * and a later refresh that does not find the serial keeps it.
     */
    public enum Status { UNSUPPORTED, NO_SERIAL, UNKNOWN, NOT_REGISTERED, REGISTERED_HERE, REGISTERED_ELSEWHERE }

    public interface StatusCallback { void onStatus(Status status); }

    public interface ResultCallback {
        void onSuccess();

        /** The server refused the request; {@code error} is its error code
         *  (e.g. serial_registered_elsewhere / not_found) or http_&lt;code&gt;. */
        void onRefused(String error);

        /** The request could not be made or failed with an exception; the outcome
         *  is unknown, so re-read it with {@link #refresh}. */
        void onError(String internalError);
    }

    public DeviceRegistrationManager(Context context) {
        // Only the application context is kept, so holding a manager does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Registration is only available on DMD hardware. */
    public boolean isSupported() {
        return LicenseChecker.isDmdHardware();
    }

    public String getSerial() {
        return DmdDeviceSerial.read();
    }

    public String getMaskedSerial() {
        return DmdDeviceSerial.mask(getSerial());
    }

    /**
     * The last known status for {@code accountEmail}, from the local cache — no
     * network. Scoped by account so switching logins never shows someone else's
     * status. {@link Status#UNKNOWN} until a status has been stored for the account.
     */
    public Status getStatus(String accountEmail) {
        // The checks run in this order, so a device that is not DMD hardware reports UNSUPPORTED
        // even when a matching status is stored.
        if (!isSupported()) return Status.UNSUPPORTED;
        if (getSerial() == null) return Status.NO_SERIAL;
        if (accountEmail == null || accountEmail.isEmpty()) return Status.UNKNOWN;
        if (!accountEmail.equalsIgnoreCase(prefs.getString(KEY_ACCOUNT, ""))) {
            return Status.UNKNOWN;
        }
        try {
            // Falls back to UNKNOWN when the stored text is not a Status name.
            return Status.valueOf(prefs.getString(KEY_STATUS, Status.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            return Status.UNKNOWN;
        }
    }

    private void store(String accountEmail, Status status) {
        // The account and status are written in one edit, so they always change together. A null
        // email is stored as "", which getStatus never matches.
        prefs.edit()
                .putString(KEY_ACCOUNT, accountEmail != null ? accountEmail : "")
                .putString(KEY_STATUS, status.name())
                .putLong(KEY_CHECKED_AT, System.currentTimeMillis())
                .apply();
    }

    // ── Operations ──────────────────────────────────────────────────────────

    /**
     * Fetches the account's device list and derives whether this device's serial
     * is on it.
     */
    public void refresh(String bearerToken, String accountEmail,
                        StatusCallback callback) {
        String serial = getSerial();
        // Without hardware support, a serial or a token, the cached status is posted and no
        // request is made.
        if (!isSupported() || serial == null || bearerToken == null || bearerToken.isEmpty()) {
            post(callback, getStatus(accountEmail));
            return;
        }
        // Read on the caller's thread before queuing. It is posted when the call fails and is used
        // to decide whether REGISTERED_ELSEWHERE is kept.
        Status previous = getStatus(accountEmail);
        executor.execute(() -> {
            Status result;
            try {
                Response res = request("GET", "list", null, bearerToken);
                // A non-200 code or a missing or false success flag leaves the cache untouched.
                if (res.code != 200 || !res.json.optBoolean("success", false)) {
                    // Unusable answer: keep the last known state.
                    Log.w(TAG, "list failed: HTTP " + res.code);
                    post(callback, previous);
                    return;
                }
                JSONArray devices = res.json.optJSONArray("devices");
                boolean found = false;
                if (devices != null) {
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject d = devices.optJSONObject(i);
                        // The match is exact, so the server must return the serial in the same
                        // uppercase alphanumeric form that DmdDeviceSerial.normalize produces; for
                        // example "ab-12cd34" would not match "AB12CD34".
                        if (d != null && serial.equals(d.optString("serial", ""))) {
                            found = true;
                            break;
                        }
                    }
                }
                // Example: if the stored status is REGISTERED_ELSEWHERE and the list lacks the
                // serial, the status stays REGISTERED_ELSEWHERE; if the stored status is UNKNOWN,
                // it becomes NOT_REGISTERED.
                if (found) {
                    result = Status.REGISTERED_HERE;
                } else if (previous == Status.REGISTERED_ELSEWHERE) {
                    // A missing serial does not clear REGISTERED_ELSEWHERE.
                    result = Status.REGISTERED_ELSEWHERE;
                } else {
                    result = Status.NOT_REGISTERED;
                }
            } catch (Exception e) {
                Log.w(TAG, "refresh failed: " + e.getMessage());
                post(callback, previous);
                return;
            }
            // The status is stored under the email passed in, so it replaces a status cached for a
            // different account.
            store(accountEmail, result);
            Log.d(TAG, "refresh: " + DmdDeviceSerial.mask(serial) + " → " + result);
            post(callback, result);
        });
    }

    /** Registers this device's serial with the account. */
    public void register(String bearerToken, String accountEmail,
                         ResultCallback callback) {
        String serial = getSerial();
        // There is no isSupported check here, but DmdDeviceSerial.read returns null when the
        // device is not DMD hardware, so unsupported devices also get "unavailable".
        if (serial == null || bearerToken == null || bearerToken.isEmpty()) {
            postError(callback, "unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("serial", serial);
                // For example "Acme X1" when the manufacturer is Acme and the model is X1.
                body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                body.put("android_id", androidId());
                body.put("app_version", appVersion());
                body.put("client", "dmd2stable");

                Response res = request("POST", "register", body, bearerToken);
                // A success with already_registered set is still reported through onSuccess; the
                // flag only changes the log line.
                if (res.code == 200 && res.json.optBoolean("success", false)) {
                    store(accountEmail, Status.REGISTERED_HERE);
                    Log.d(TAG, "REGISTERED " + DmdDeviceSerial.mask(serial)
                            + (res.json.optBoolean("already_registered", false) ? " (already)" : ""));
                    mainHandler.post(callback::onSuccess);
                    return;
                }
                // When the body is not JSON, the parsed object is empty and the code becomes the
                // error; for example a 500 with an HTML page gives "http_500".
                String error = res.json.optString("error", "http_" + res.code);
                // Only this error changes the cache; other refusals leave the stored status as it
                // was.
                if ("serial_registered_elsewhere".equals(error)) {
                    store(accountEmail, Status.REGISTERED_ELSEWHERE);
                }
                Log.w(TAG, "register refused: " + error);
                mainHandler.post(() -> callback.onRefused(error));
            } catch (Exception e) {
                Log.w(TAG, "register failed: " + e.getMessage());
                // getMessage may be null, and postError then passes "".
                postError(callback, e.getMessage());
            }
        });
    }

    /** Removes this device's serial from the account's registry. */
    public void release(String bearerToken, String accountEmail,
                        ResultCallback callback) {
        String serial = getSerial();
        if (serial == null || bearerToken == null || bearerToken.isEmpty()) {
            postError(callback, "unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("serial", serial);
                Response res = request("POST", "release", body, bearerToken);
                if (res.code == 200 && res.json.optBoolean("success", false)) {
                    store(accountEmail, Status.NOT_REGISTERED);
                    Log.d(TAG, "RELEASED " + DmdDeviceSerial.mask(serial));
                    mainHandler.post(callback::onSuccess);
                    return;
                }
                String error = res.json.optString("error", "http_" + res.code);
                // The cache records the serial as gone, but the caller still gets onRefused with
                // "not_found".
                if ("not_found".equals(error)) {
                    // Already gone: record it as not registered.
                    store(accountEmail, Status.NOT_REGISTERED);
                }
                mainHandler.post(() -> callback.onRefused(error));
            } catch (Exception e) {
                Log.w(TAG, "release failed: " + e.getMessage());
                postError(callback, e.getMessage());
            }
        });
    }

    // ── Plumbing ────────────────────────────────────────────────────────────

    private void post(StatusCallback cb, Status status) {
        // A null callback is skipped; the work has already run and been stored.
        if (cb != null) mainHandler.post(() -> cb.onStatus(status));
    }

    private void postError(ResultCallback cb, String internalError) {
        if (cb != null) mainHandler.post(() -> cb.onError(internalError != null ? internalError : ""));
    }

    /**
     * Returns "" when the setting is absent or the lookup throws, so the request body always
     * receives a string.
     */
    private String androidId() {
        try {
            String id = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    private String appVersion() {
        try {
            // Any lookup failure yields an empty string instead of failing the register call.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** One HTTP round trip. The error body is parsed too, since it carries the
     *  server's {@code error} code. */
    private static Response request(String method, String action, JSONObject body,
                                    String bearerToken) throws Exception {
        URL url = new URL(BASE_URL + action);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        AppIntegrity.prepare(conn);
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            conn.setRequestProperty("User-Agent", "DMD-HUB-Android/1.0");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            // Only POST calls pass a body; the GET list call sends headers only.
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // Closing the stream finishes the request body before getResponseCode waits for
                // the reply.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }

            int code = conn.getResponseCode();
            // For status 400 and above, HttpURLConnection throws from getInputStream, so the error
            // stream is read instead; it can be null, which leaves the body empty.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
            }
            JSONObject json;
            try {
                // An empty or non-JSON body becomes an empty object, so callers' opt lookups fall
                // back to their defaults; for example success reads as false.
                json = new JSONObject(sb.toString());
            } catch (Exception e) {
                json = new JSONObject();
            }
            Log.d(TAG, "HTTP " + method + " " + action + " → " + code);
            return new Response(code, json);
        } finally {
            // The connection is released in the finally block, even when writing or reading
            // throws.
            conn.disconnect();
        }
    }

    /**
     * Holds the HTTP status code together with the parsed body, which is never null.
     */
    private static final class Response {
        final int code;
        final JSONObject json;

        Response(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }
    }
}
