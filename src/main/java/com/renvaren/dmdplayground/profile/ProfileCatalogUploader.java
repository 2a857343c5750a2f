package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.utils.HubHttpClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs the app's entire user-setting catalog to
 * {@code /api/profile-settings-catalog.php}.
 *
 * <p>Scheduling logic:</p>
 * <ul>
 *   <li>{@link #uploadIfNeeded(String)} uploads when {@link #CURRENT_VERSION_CODE}
 *       has not been accepted yet, and re-uploads when it has but the catalog's
 *       <em>content</em> has changed since the last successful upload (hash
 *       mismatch).</li>
 *   <li>We only persist the hash/versionCode on a 2xx response with
 *       {@code accepted:true} — otherwise the upload is retried on the next
 *       launch.</li>
 * </ul>
 *
 * <p>All network work runs off the main thread on a single-thread
 * executor. HTTP uses a client from
 * {@link com.renvaren.dmdplayground.utils.HubHttpClient#newBuilder()}.</p>
 */
public final class ProfileCatalogUploader {

    /** Catalog version code recorded after an accepted upload. */
    private static final int CURRENT_VERSION_CODE = 400152;
    private static final String CATALOG_URL = "https://app.service.example/api/profile-settings-catalog.php";
    /**
     * Renaming this file or its keys loses the record of the last accepted upload, so the next
     * call uploads again.
     */
    private static final String PREFS_NAME = "profile_settings_catalog_uploader";

    /** Last accepted upload, used to skip re-posting an unchanged catalog. */
    private static final String PREF_LAST_UPLOADED_VERSION_CODE = "last_uploaded_version_code";
    private static final String PREF_LAST_UPLOADED_CONTENT_HASH = "last_uploaded_content_hash";

    public final Context appContext;
    public final HubSessionStore session;
    public final ExecutorService uploadExecutor;

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public ProfileCatalogUploader(Context context, HubSessionStore session) {
        // The application context is held because this object outlives any single screen.
        this.appContext = context.getApplicationContext();
        this.session = session;
        // A single daemon thread runs uploads one at a time in submission order and does not keep
        // the process alive.
        this.uploadExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SettingsCatalogUp");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Decides on the calling thread whether an upload is needed and, if so,
     * posts it to the background executor. Safe to call before the user has
     * logged in — nothing is uploaded until a later call finds a session.
     */
    public void uploadIfNeeded(String reason) {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int storedVersion = prefs.getInt(PREF_LAST_UPLOADED_VERSION_CODE, 0);

        // A version code that has not been accepted uploads without hashing. The stored default of
        // 0 means a first run always lands here.
        if (storedVersion != CURRENT_VERSION_CODE) {
            // This version code has not been accepted yet: upload regardless of content.
            if (!session.hasValidToken()) {
                Log.d("ProfileCatalogUp",
                        "uploadIfNeeded(" + reason + "): skipped — not logged in");
                return;
            }
            // upload() builds and hashes the catalog itself on the worker, so the stored hash is
            // of exactly the text that was sent.
            uploadExecutor.execute(() -> upload(reason, CURRENT_VERSION_CODE, prefs));
            return;
        }

        String currentHash;
        String storedHash;
        try {
            // On this path the catalog is built and hashed on the calling thread. Any failure
            // skips this call and stores nothing.
            currentHash = sha256Hex(SettingsCatalog.buildJson(appContext).toString());
            // The default "" never equals a 64-character hex hash, so a missing stored hash counts
            // as changed.
            storedHash = prefs.getString(PREF_LAST_UPLOADED_CONTENT_HASH, "");
        } catch (Exception ex) {
            Log.e("ProfileCatalogUp",
                    "uploadIfNeeded(" + reason + "): catalog build/hash failed", ex);
            return;
        }

        // Same version code and same content means there is nothing new to send.
        if (currentHash.equals(storedHash)) {
            Log.d("ProfileCatalogUp",
                    "uploadIfNeeded(" + reason + "): already up to date (stored="
                            + storedVersion + ", current=" + CURRENT_VERSION_CODE
                            + ", hash unchanged)");
            return;
        }

        // Catalog content has changed since the last accepted upload of
        // this version code: re-publish it.
        if (!session.hasValidToken()) {
            Log.d("ProfileCatalogUp",
                    "uploadIfNeeded(" + reason + "): content changed but skipped — not logged in");
            return;
        }
        Log.i("ProfileCatalogUp",
                "uploadIfNeeded(" + reason + "): catalog content changed under v"
                        + CURRENT_VERSION_CODE + " — re-uploading");
        uploadExecutor.execute(() -> upload(reason, CURRENT_VERSION_CODE, prefs));
    }

    /**
     * Perform the POST.
     *
     * <p>Any non 2xx or structured {@code accepted:false} response leaves
     * the cached version untouched so we try again next launch. Only an
     * explicit {@code accepted:true} persists the version code and hash.</p>
     */
    public final void upload(String reason, int versionCode, SharedPreferences prefs) {
        String token = session.getAuthToken();
        if (token == null || token.isEmpty()) {
            Log.d("ProfileCatalogUp", "doUpload(" + reason + "): aborted — no token");
            return;
        }

        String catalogJsonString;
        String hash;
        try {
            // The catalog is rebuilt here rather than reusing the caller's hash, because settings
            // may change between scheduling and running.
            catalogJsonString = SettingsCatalog.buildJson(appContext).toString();
            hash = sha256Hex(catalogJsonString);
        } catch (Exception ex) {
            Log.e("ProfileCatalogUp", "doUpload(" + reason + "): catalog build failed", ex);
            return;
        }

        Request request = new Request.Builder()
                .url(CATALOG_URL)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "DMD-Playground-Android/1.0")
                .addHeader("Authorization", "Bearer " + token)
                .post(RequestBody.create(catalogJsonString, JSON))
                .build();

        try (Response response = HubHttpClient.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()) {

            int code = response.code();
            // A missing body is treated as empty, which then fails the accepted check below.
            String body = (response.body() != null) ? response.body().string() : "";

            // A non-2xx status leaves prefs untouched, so a later uploadIfNeeded call uploads
            // again.
            if (code < 200 || code >= 300) {
                Log.w("ProfileCatalogUp",
                        "doUpload(" + reason + "): HTTP " + code + " — body=" + body);
                return;
            }

            // Only an explicit accepted:true records the upload; otherwise the
            // server already holds an equal or newer catalog.
            boolean accepted = body.contains("\"accepted\":true");
            // The match is on the exact text "accepted":true with no whitespace. Any other
            // spelling counts as not accepted and is retried later.
            if (accepted) {
                // The version code and hash are written in one edit so they always describe the
                // same upload. apply() persists asynchronously.
                prefs.edit()
                        .putInt(PREF_LAST_UPLOADED_VERSION_CODE, versionCode)
                        .putString(PREF_LAST_UPLOADED_CONTENT_HASH, hash)
                        .apply();
                Log.i("ProfileCatalogUp",
                        "doUpload(" + reason + "): catalog v" + versionCode
                                + " accepted");
            } else {
                Log.d("ProfileCatalogUp",
                        "doUpload(" + reason + "): no-op — server has equal or newer"
                                + " catalog (will retry next launch)");
            }

        } catch (IOException ex) {
            // Transport failures are only logged, and nothing is stored, so the upload is retried
            // on a later call.
            Log.w("ProfileCatalogUp",
                    "doUpload(" + reason + "): transport error: " + ex.getMessage());
        }
    }

    /**
     * Returns lowercase hex, two characters per byte: the 32-byte digest becomes 64 characters.
     */
    public static String sha256Hex(String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking with 0xFF keeps negative bytes as 00–ff instead of sign-extended ffffffff.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
