package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Verifies Play purchases with the license server in the background and stores
 * the verdicts locally.
 */
public class PurchaseReporter {

    /**
     * Holding the application context keeps no Activity alive.
     */
    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final SharedPreferences prefs;

    /**
     * These are volatile so values set on the caller's thread are seen by the executor thread.
     */
    public volatile Runnable postCallback;
    /**
     * The empty defaults mean no account and therefore no bearer token.
     */
    public volatile Supplier<String> accountSupplier = () -> "";
    public volatile Supplier<String> tokenSupplier = () -> "";

    /** Epoch ms of the last verify request, per hashed purchase token. */
    public final Map<String, Long> lastAttemptTimes = new ConcurrentHashMap<>();

    private static final String KEY_VERDICTS = "verdicts";

    /** Hashed tokens of the verifications currently running. */
    public final Set<String> inFlightKeys = ConcurrentHashMap.newKeySet();

    /** Epoch ms before which unforced verification is suppressed after a rate-limit response. */
    public volatile long backoffUntil = 0L;

    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.get("application/json; charset=utf-8");

    /** One worker, shared by every reporter, so the network call never blocks the caller. */
    public static final Executor VERIFY_EXECUTOR = Executors.newSingleThreadExecutor();

    public PurchaseReporter(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("play_purchase_reports", Context.MODE_PRIVATE);

        // Remove the pending_reports / reported_tokens entries if present.
        if (prefs.contains("pending_reports") || prefs.contains("reported_tokens")) {
            prefs.edit().remove("pending_reports").remove("reported_tokens").apply();
        }
    }

    /** Drops the suppliers and the callback. */
    public void reset() {
        // Stored verdicts, attempt times and the backoff are kept.
        accountSupplier = () -> "";
        tokenSupplier = () -> "";
        postCallback = null;
    }

    /** Supplies the bearer token for verify requests; null is ignored. */
    public void setTokenSupplier(Supplier<String> tokenSupplier) {
        if (tokenSupplier != null) {
            this.tokenSupplier = tokenSupplier;
        }
    }

    /** Registers a callback posted to the main thread after a new verdict is stored. */
    public void setPostCallback(Runnable postCallback) {
        this.postCallback = postCallback;
    }

    /**
     * Supplies the account name. It is read each time a purchase is checked;
     * null is ignored.
     */
    public void setAccountSupplier(Supplier<String> accountSupplier) {
        if (accountSupplier != null) {
            this.accountSupplier = accountSupplier;
        }
    }

    public void clearCache() {
        // Stored verdicts stay, but the next check may send a request at once.
        lastAttemptTimes.clear();
        backoffUntil = 0L;
    }

    /** The verdict stored for a purchase, or null if we have never verified it. */
    public LicenseState getVerdict(String purchaseToken) {
        if (purchaseToken == null || purchaseToken.isEmpty()) return null;
        // Verdicts are keyed by shortHash, so the raw token is never a stored key.
        return LicenseState.fromJson(loadJson(KEY_VERDICTS).optJSONObject(shortHash(purchaseToken)));
    }

    /**
     * Verifies a purchase the store is reporting, refreshing its verdict when one
     * is due. Work is done on the shared executor; an already-current verdict is
     * left alone and costs no request.
     */
    public void checkPurchase(String productId, String purchaseToken, String purchaseType,
                              boolean freshAccount) {
        if (purchaseToken == null || purchaseToken.isEmpty()) return;

        String key = shortHash(purchaseToken);
        long now = System.currentTimeMillis();
        // A fresh account bypasses the backoff and the refresh policy, but not the in-flight
        // check.
        if (!freshAccount && now < backoffUntil) return;

        // A check already running for this purchase will store its verdict.
        if (inFlightKeys.contains(key)) return;

        // The account is read on the caller's thread and passed into the task, so the verdict
        // belongs to the account at check time.
        String account = getAccountName();
        Long lastAttempt = lastAttemptTimes.get(key);
        if (!freshAccount && !VerificationPolicy.needsRefresh(
                getVerdict(purchaseToken), account,
                lastAttempt != null ? lastAttempt : 0L, now)) {
            return;
        }

        if (!inFlightKeys.add(key)) return;
        // Recorded before the request, so a failed request still counts as an attempt.
        lastAttemptTimes.put(key, now);
        VERIFY_EXECUTOR.execute(() -> {
            try {
                LicenseState verdict =
                        verifyRemotely(productId, purchaseToken, purchaseType, account);
                if (verdict != null) {
                    storeVerdict(key, verdict);
                    Runnable callback = postCallback;
                    // Posted only when a new verdict was stored.
                    if (callback != null) mainHandler.post(callback);
                }
            } finally {
                // Runs even if storeVerdict throws, so the key can never stay claimed.
                inFlightKeys.remove(key);
            }
        });
    }

    /** The trimmed account name as of this moment. */
    public String getAccountName() {
        try {
            String value = accountSupplier.get();
            return value != null ? value.trim() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Asks the server about one purchase and turns the answer into a verdict.
     * Returns null when no usable answer could be read - the previous verdict is
     * kept and the next pass decides whether to try again.
     */
    public final LicenseState verifyRemotely(String productId, String purchaseToken,
                                             String purchaseType, String account) {
        // The bearer token is only sent along with an account.
        String token = account.isEmpty() ? "" : getToken();
        Request request = buildVerifyRequest(productId, purchaseToken, purchaseType,
                appContext.getPackageName(), token);

        try (Response response = HttpClientHolder.newClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()) {

            int code = response.code();
            if (code == 200) {
                ResponseBody body = response.body();
                LicenseState verdict = LicenseState.parse(
                        body != null ? body.string() : "", account, System.currentTimeMillis());
                Log.d("PurchaseReporter", "Verify " + productId + " -> " + (verdict == null
                        ? "unreadable"
                        : verdict.state + (verdict.definitive ? "" : " (Google unreachable)")
                        + " owner=" + verdict.owner));
                return verdict;
            }
            // Only unforced checks wait out the backoff.
            if (code == 429) backoffUntil = System.currentTimeMillis() + RATE_LIMIT_BACKOFF_MS;
            Log.d("PurchaseReporter", "Verify " + productId + " -> HTTP " + code
                    + " (keeping the last answer)");
            return null;
        } catch (Exception e) {
            Log.d("PurchaseReporter", "Verify failed (retry later): " + e.getMessage());
            return null;
        }
    }

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    private static final long RATE_LIMIT_BACKOFF_MS = 60L * 60L * 1000L;

    /** The bearer token, trimmed, captured at the moment the request is built. */
    public final String getToken() {
        try {
            String value = tokenSupplier.get();
            return value != null ? value.trim() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Synchronized because it reads, edits and writes back the same stored string.
     */
    public final synchronized void storeVerdict(String key, LicenseState verdict) {
        JSONObject root = loadJson(KEY_VERDICTS);
        try {
            root.put(key, verdict.toJson());
        } catch (Exception ignored) {
        }
        // Keeps the 10 entries with the latest checked_at. An entry without checked_at counts as 0
        // and is dropped first.
        saveJson(KEY_VERDICTS, pruneEntries(root, "checked_at"));
    }

    /**
     * The epoch-ms a purchase token was first seen here, recorded once and then
     * kept.
     */
    public synchronized long firstSeen(String purchaseToken) {
        // A null token throws here.
        String key = shortHash(purchaseToken);
        JSONObject root = loadJson("first_seen");
        long existing = root.optLong(key, 0L);
        // Zero or negative counts as not yet recorded.
        if (existing > 0) return existing;
        long now = System.currentTimeMillis();
        try {
            root.put(key, now);
        } catch (Exception ignored) {
        }
        // Pruned by the stored time, so the earliest tokens go first. A token that returns after
        // pruning gets a new time.
        saveJson("first_seen", pruneEntries(root, null));
        return now;
    }

    public final void saveJson(String prefsKey, JSONObject obj) {
        // apply() updates the in-memory prefs at once, so the next loadJson sees the change.
        prefs.edit().putString(prefsKey, obj.toString()).apply();
    }

    public final JSONObject loadJson(String prefsKey) {
        try {
            // A missing or unreadable value gives an empty object, which the next save overwrites.
            return new JSONObject(prefs.getString(prefsKey, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Builds the verify request for one purchase. The bearer header is added only
     * when a token is given.
     */
    public static Request buildVerifyRequest(String productId, String purchaseToken,
                                         String purchaseType, String packageName, String token) {
        JSONObject payload = new JSONObject();
        try {
            // A null value makes org.json drop the key, so that field is omitted.
            payload.put("product_id", productId);
            payload.put("purchase_token", purchaseToken);
            payload.put("purchase_type", purchaseType);
            payload.put("package_name", packageName);
        } catch (Exception ignored) {
        }
        Request.Builder builder = new Request.Builder()
                .url(HttpUrl.get("https://app.service.example/api/subscription.php?action=verify"))
                .post(RequestBody.create(payload.toString(), JSON_MEDIA_TYPE));
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder.build();
    }

    private static final int MAX_ENTRIES = 10;

    /** Drops oldest entries (lowest sortKey, or value if sortKey is null) until size <= MAX_ENTRIES. */
    public static JSONObject pruneEntries(JSONObject obj, String sortKey) {
        // Mutates and returns the same object. Example: 12 entries take two passes and remove the
        // two lowest values.
        while (obj.length() > MAX_ENTRIES) {
            String oldestKey = null;
            long oldest = Long.MAX_VALUE;
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                long val;
                if (sortKey == null) {
                    val = obj.optLong(key, 0L);
                } else {
                    JSONObject entry = obj.optJSONObject(key);
                    val = entry != null ? entry.optLong(sortKey, 0L) : 0L;
                }
                // With equal values, the first key iterated is dropped.
                if (val < oldest) {
                    oldest = val;
                    oldestKey = key;
                }
            }
            // Only reached when every value is Long.MAX_VALUE. Without it the loop would never
            // end.
            if (oldestKey == null) break;
            obj.remove(oldestKey);
        }
        return obj;
    }

    /** First 8 bytes of the SHA-256 as 16 hex chars; the hash code in hex if that fails. */
    public static String shortHash(String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                // Formatter adds 256 to negative bytes, so each byte is always two characters.
                sb.append(String.format(Locale.ROOT, "%02x", bytes[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            // This form is up to 8 characters, so its keys differ in length from the digest form.
            return Integer.toHexString(token.hashCode());
        }
    }
}
