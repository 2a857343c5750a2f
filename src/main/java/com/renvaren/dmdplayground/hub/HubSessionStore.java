package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;


/**
 * Stores and retrieves Hub auth tokens and cached user data.
 *
 * Tokens are AES/GCM encrypted with a key held in AndroidKeyStore before
 * being written to SharedPreferences.
 */
public class HubSessionStore {

    private static final String PREFS_NAME = "dmd_hub_session";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_CACHED_AVATAR_URL = "cached_avatar_url";

    private static final String AVATAR_CACHE_FILE = "hub_avatar.png";

    // Session health tracking — SharedPreferences (not encrypted, just flags and timestamps)
    private static final String PREFS_REAUTH = "dmd_hub_reauth";
    private static final String KEY_NEEDS_REAUTH = "needs_reauth";
    // Diagnostics-only stamps, kept in the re-auth prefs so they survive a session clear.
    private static final String KEY_LAST_AUTH_SUCCESS_MS = "last_auth_success_ms";
    private static final String KEY_TOKEN_EVER_STORED = "token_ever_stored";
    private static final String KEY_TOKEN_DECRYPT_LOST = "token_decrypt_lost";
    // Two-factor trust token (the HUB's 'remember code'), per account
    private static final String PREFS_TWO_FACTOR = "dmd_hub_two_factor";
    public boolean hasEverStoredToken() {
        // Kept in the re-auth prefs, so it stays true after clearSession.
        return reauthPrefs.getBoolean(KEY_TOKEN_EVER_STORED, false);
    }

    /**
     * One-time back-fill of the diagnostics stamps for installs that stored a
     * token before the stamps existed; called after a successful token read.
     */
    public final void backfillLegacyStamps() {
        try {
            // markAuthSuccess sets this flag too, so the back-fill runs at most once per install
            // and never overwrites a real success stamp.
            if (!reauthPrefs.getBoolean(KEY_TOKEN_EVER_STORED, false)) {
                reauthPrefs.edit()
                    .putBoolean(KEY_TOKEN_EVER_STORED, true)
                    .putLong(KEY_LAST_AUTH_SUCCESS_MS, System.currentTimeMillis())
                    .apply();
                android.util.Log.i("HubSession", "Back-filled legacy auth stamps (pre-diagnostics install)");
            }
        } catch (Throwable ignored) {}
    }

    public final Context context;
    public final SharedPreferences sessionPrefs;
    public final SharedPreferences reauthPrefs;

    // Application context of the last constructed store, used by the static
    // session-death breaker.
    public static volatile Context appContext;
    public HubSessionStore(Context context) {
        this.context = context.getApplicationContext();
        this.sessionPrefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.reauthPrefs = this.context.getSharedPreferences(PREFS_REAUTH, Context.MODE_PRIVATE);
        // Every construction overwrites this, including the warm-up thread's store. It always
        // holds the application context, never an activity.
        appContext = this.context;
    }

    /**
     * Warm the Keystore key off the main thread. Reading both tokens here
     * populates the static caches so later reads are memory-only.
     */
    public static void warmKeystoreAsync(android.content.Context context) {
        Context app = context.getApplicationContext();
        // The Keystore load and the decryptions run on a separate thread. Reading both tokens
        // fills cachedKey and both token caches.
        new Thread(() -> {
            try {
                HubSessionStore store = new HubSessionStore(app);
                store.getAuthToken();
                store.getRefreshToken();
            } catch (Throwable ignored) {}
        }, "hub-keystore-warmup").start();
    }

    public static void declareSessionDead(String source) {
        declareSessionDeadAndNotify(source, null);
    }

    /**
     * Clears a stored session after the server rejected it, raises the
     * re-auth flag and records the source.
     */
    public static void declareSessionDeadAndNotify(String source, String userEmail) {
        boolean cleared = false;
        // appContext is null until some store has been built in this process. In that case nothing
        // is cleared, but the API reset and the push notice still run.
        if (appContext != null) {
            try {
                HubSessionStore store = new HubSessionStore(appContext);
                // Only clear (and flag re-auth) when there was actually a session.
                if (store.hasStoredToken()) {
                    store.clearSession();
                    // Written to the re-auth prefs, which clearSession does not touch, so the flag
                    // outlives the cleared session.
                    store.setNeedsReauth(true);
                    cleared = true;
                }
            } catch (Throwable t) {
                android.util.Log.w("HubSession", "declareSessionDead: clear failed: " + t.getMessage());
            }
        }
        HubApiService.resetInstance();
        android.util.Log.w("HubSession", "Session declared dead by " + source
            + (cleared ? " — tokens cleared" : " — nothing stored"));
        try { CrashReporter.addBreadcrumb("hubauth", "session_dead: " + source + (cleared ? " (cleared)" : "")); } catch (Throwable ignored) {}
        HubPushIdentity.notifyAccountDeadPush(userEmail);
    }

    // Decrypted token cache: valid only while prefs still hold this exact ciphertext.
    public static final class CachedToken {
        public final String encryptedValue;
        public final String plainValue;

        public CachedToken(String encryptedValue, String plainValue) {
            this.encryptedValue = encryptedValue;
            this.plainValue = plainValue;
        }
    }

    public static volatile CachedToken cachedAuthToken;
    // Keystore key cache shared by every store instance.
    public static volatile javax.crypto.SecretKey cachedKey;

    // Refresh-token twin of cachedAuthToken.
    public static volatile CachedToken cachedRefreshToken;

    /**
     * True when a stored auth token exists in prefs, WITHOUT decrypting.
     */
    public boolean hasStoredToken() {
        String token = sessionPrefs.getString(KEY_AUTH_TOKEN, null);
        return token != null && !token.isEmpty();
    }

    public boolean hasValidToken() {
        // This decrypts and may migrate a plaintext token, unlike hasStoredToken.
        String token = getAuthToken();
        if (token == null || token.isEmpty()) return false;

        return true;
    }

    /**
     * True when the token decodes from Base64 to text holding one to four ':' separators.
     */
    public static boolean isValidTokenFormat(String token) {
        if (token != null && !token.isEmpty()) {
            try {
                // Base64.decode throws on malformed input, and that ends up as false. Example:
                // "YTpi" decodes to "a:b", which has one separator and is valid.
                String decoded = new String(Base64.decode(token, Base64.DEFAULT), StandardCharsets.UTF_8);
                int separators = 0;
                for (int i = 0; i < decoded.length(); i++) {
                    if (decoded.charAt(i) == ':') separators++;
                }
                // Five or more separators are rejected, as is text with none.
                if (separators > 0 && separators < 5) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Store tokens after successful login.
     */
    public void saveSession(String authToken, String refreshToken, HubUser user) {
        SharedPreferences.Editor editor = sessionPrefs.edit();

        // Encrypt tokens before storing
        editor.putString(KEY_AUTH_TOKEN, encryptOrKeepPlain(authToken));
        editor.putString(KEY_REFRESH_TOKEN, encryptOrKeepPlain(refreshToken));

        if (user != null) {
            editor.putString(KEY_USER_ID, user.getId());
            editor.putString(KEY_USER_NAME, user.getName());
            editor.putString(KEY_USER_EMAIL, user.getEmail());
            editor.putString(KEY_USER_AVATAR, user.getAvatar());
        }

        editor.apply();
        markAuthSuccess();
        // Falls back to the stored id when no user is given, so the receiver still gets an id.
        publishTokenToAdvSos(authToken, user != null ? user.getId() : getUserId());
    }

    /**
     * Store refreshed tokens; the refresh token is kept when none is given.
     */
    public void updateTokens(String authToken, String refreshToken) {
        SharedPreferences.Editor editor = sessionPrefs.edit();
        editor.putString(KEY_AUTH_TOKEN, encryptOrKeepPlain(authToken));
        // A null refresh token keeps the old one. An empty string is stored as "", and
        // getRefreshToken then reports that as no token.
        if (refreshToken != null) {
            editor.putString(KEY_REFRESH_TOKEN, encryptOrKeepPlain(refreshToken));
        }
        editor.apply();
        markAuthSuccess();
    }

    /**
     * Keep the HUB's 'remember this code' token for next time, encrypted at
     * rest and stored against a hash of the normalized account email.
     */
    public void saveTwoFactorTrust(String accountEmail, String deviceToken) {
        String key = trustKeyFor(accountEmail);
        if (key == null || deviceToken == null || deviceToken.isEmpty()) return;
        try {
            context.getSharedPreferences(PREFS_TWO_FACTOR, Context.MODE_PRIVATE)
                .edit().putString(key, encryptToken(deviceToken)).apply();
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Two-factor trust not kept: " + e.getMessage());
        }
    }

    public void setNeedsReauth(boolean needsReauth) {
        reauthPrefs.edit().putBoolean(KEY_NEEDS_REAUTH, needsReauth).apply();
    }

    /** True after a session was declared dead and the user must sign in again. */
    public boolean needsReauth() {
        return reauthPrefs.getBoolean(KEY_NEEDS_REAUTH, false);
    }

    /**
     * 60 seconds in milliseconds: 60 × 1000 = 60000.
     */
    private static final long STARTUP_VALIDATION_MAX_AGE_MS = 60L * 1000L;

    /**
     * The HUB sign-out: deletes the cached avatar, clears all session prefs
     * and tells AdvSOS the token is gone.
     */
    public void clearSession() {
        clearAvatarCache();
        // Clears only the session prefs file. The re-auth stamps and the two-factor trust live in
        // separate files and survive sign-out. The startup-validation stamp is wiped, so the next
        // start validates again.
        sessionPrefs.edit().clear().apply();
        // A null token is sent as "", which tells the receiver the session is gone.
        publishTokenToAdvSos(null, null);
    }

    public boolean shouldValidateOnStartup() {
        // The default of 0 makes the first check after install or sign-out always return true.
        // After that, validation runs at most once per 60 s.
        long lastValidation = sessionPrefs.getLong("last_startup_validation_ms", 0);
        return System.currentTimeMillis() - lastValidation >= STARTUP_VALIDATION_MAX_AGE_MS;
    }

    public void markStartupValidated() {
        sessionPrefs.edit()
            .putLong("last_startup_validation_ms", System.currentTimeMillis())
            .apply();
    }

    public final void markAuthSuccess() {
        reauthPrefs.edit()
            .putLong(KEY_LAST_AUTH_SUCCESS_MS, System.currentTimeMillis())
            .putBoolean(KEY_TOKEN_EVER_STORED, true)
            .putBoolean(KEY_TOKEN_DECRYPT_LOST, false)
            .apply();
    }

    /**
     * Adds session health fields to a diagnostics object without decrypting anything.
     */
    public void putDiagnostics(org.json.JSONObject d) {
        if (d == null) return;
        try {
            d.put("has_stored_auth_token", hasStoredToken());
            d.put("token_ever_stored", hasEverStoredToken());
            d.put("token_decrypt_lost", reauthPrefs.getBoolean(KEY_TOKEN_DECRYPT_LOST, false));
            d.put("needs_reauth", needsReauth());
            long lastOk = reauthPrefs.getLong(KEY_LAST_AUTH_SUCCESS_MS, 0);
            // -1 marks that no success was ever recorded. Otherwise the value is the age; for
            // example, a success 5000 ms ago gives 5000.
            d.put("last_success_age_ms", lastOk > 0 ? (System.currentTimeMillis() - lastOk) : -1);
        } catch (Throwable ignored) {}
    }

    /**
     * Re-ship the current token (or null when there is none) to AdvSOS.
     */
    public void publishCurrentToken() {
        // An unreadable or missing token is published as "", the same as a sign-out.
        String token = hasValidToken() ? getAuthToken() : null;
        publishTokenToAdvSos(token, getUserId());
    }

    /**
     * Hands the token and user id to AdvSOS through a permission-protected broadcast.
     */
    public final void publishTokenToAdvSos(String token, String userEmail) {
        // Only the length is logged, never the token. -1 means null.
        android.util.Log.i("HubSession", "AdvSOS handoff: publishing token len="
            + (token == null ? -1 : token.length()));
        try {
            Intent intent = new Intent("com.renvaren.advsos.theft");
            // The explicit package and the permission on sendBroadcast limit delivery to that one
            // app, and only if it holds the permission.
            intent.setPackage("com.renvaren.advsos");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("cmd", "hub_token");
            intent.putExtra("token", token == null ? "" : token);
            intent.putExtra("user_id", userEmail == null ? "" : userEmail);
            context.sendBroadcast(intent, "com.renvaren.advsos.permission.THEFT_CONTROL");
        } catch (Exception ignored) {}
    }

    public String getUserId() {
        // An empty stored id counts as no id.
        String id = sessionPrefs.getString(KEY_USER_ID, null);
        // getUserProfile, by contrast, still builds a profile for an empty id.
        return (id == null || id.isEmpty()) ? null : id;
    }

    public String getAuthToken() {
        String stored = sessionPrefs.getString(KEY_AUTH_TOKEN, null);
        if (stored == null || stored.isEmpty()) {
            android.util.Log.d("HubSession", "getToken: no token stored");
            return null;
        }

        if (stored.startsWith("ENC:")) {
            // Fast path: this exact ciphertext was already decrypted in this process.
            CachedToken cached = cachedAuthToken;
            // The cache hit needs the stored ciphertext to match exactly, so any new write to
            // prefs (a login, a refresh, a migration or a clear) bypasses the cache without
            // explicit invalidation.
            if (cached != null && stored.equals(cached.encryptedValue)
                && !cached.plainValue.isEmpty()) {
                return cached.plainValue;
            }
            // Encrypted format: decrypt
            String decrypted = decryptOrMarkLost(stored);
            if (decrypted != null && !decrypted.isEmpty()) {
                cachedAuthToken = new CachedToken(stored, decrypted);
                // Runs only after a real decryption, so only installs that can still read their
                // token get the stamps back-filled.
                backfillLegacyStamps();
                return decrypted;
            }
            // Decryption returned empty — Keystore key gone or corrupted.
            // Token is lost, session is broken.
            android.util.Log.w("HubSession", "getToken: encrypted token exists but decryption returned empty — session lost");
            return null;
        }

        // Plaintext token: migrate it to encrypted storage
        android.util.Log.d("HubSession", "getToken: migrating plaintext token to encrypted");
        // The plaintext is returned even when encryption fails, so the session keeps working. A
        // successful migration does not fill the cache, and the next read decrypts the new
        // ciphertext.
        try {
            String encrypted = encryptToken(stored);
            sessionPrefs.edit().putString(KEY_AUTH_TOKEN, encrypted).apply();
            return stored;
        } catch (Exception e) {
            android.util.Log.w("HubSession", "getToken: migration to encrypted failed: " + e.getMessage());
            return stored;
        }
    }

    public final String decryptOrMarkLost(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            return decryptToken(stored);
        } catch (Exception e) {
            // Dropping the cached key makes the next getOrCreateSessionKey reload from
            // AndroidKeyStore instead of reusing a key that just failed.
            cachedKey = null; // a broken key is never worth caching
            android.util.Log.w("HubSession", "Token decryption failed (Keystore key likely invalidated): " + e.getMessage());
            android.util.Log.w("HubSession", "Clearing session due to unrecoverable encryption key loss");
            // The flag stays set until markAuthSuccess clears it on the next login or token
            // update.
            try {
                reauthPrefs.edit()
                    .putBoolean(KEY_TOKEN_DECRYPT_LOST, true)
                    .apply();
            } catch (Throwable ignored) { /* best-effort; caller surfaces "" */ }
            return "";
        }
    }

    public String getRefreshToken() {
        String stored = sessionPrefs.getString(KEY_REFRESH_TOKEN, null);
        if (stored == null || stored.isEmpty()) return null;
        if (stored.startsWith("ENC:")) {
            // Same gate as getAuthToken.
            CachedToken cached = cachedRefreshToken;
            if (cached != null && stored.equals(cached.encryptedValue)
                && !cached.plainValue.isEmpty()) {
                return cached.plainValue;
            }
            String decrypted = decryptOrMarkLost(stored);
            if (decrypted == null || decrypted.isEmpty()) return null;
            // Refresh reads fill the cache but do not back-fill the stamps the way getAuthToken
            // does.
            cachedRefreshToken = new CachedToken(stored, decrypted);
            return decrypted;
        }
        // Plaintext — migrate
        try {
            String encrypted = encryptToken(stored);
            // If encryption fails, the plaintext stays in place and migration is tried again on
            // the next read.
            sessionPrefs.edit().putString(KEY_REFRESH_TOKEN, encrypted).apply();
        } catch (Exception ignored) {}
        return stored;
    }

    public void saveUserProfile(HubUser profile) {
        if (profile == null) return;
        sessionPrefs.edit()
            .putString(KEY_USER_ID, profile.getId())
            .putString(KEY_USER_NAME, profile.getName())
            .putString(KEY_USER_EMAIL, profile.getEmail())
            .putString(KEY_USER_AVATAR, profile.getAvatar())
            .apply();
    }

    /**
     * Writes the avatar bitmap to app storage and remembers its url.
     */
    public void cacheAvatar(Bitmap bitmap, String imageUrl) {
        if (bitmap == null || imageUrl == null) return;
        try {
            File file = new File(context.getFilesDir(), AVATAR_CACHE_FILE);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // PNG is lossless and ignores the quality value.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

            // The url is recorded only after the file is fully written, so a failed write leaves
            // the previous url.
            sessionPrefs.edit()
                .putString(KEY_CACHED_AVATAR_URL, imageUrl)
                .apply();
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Failed to cache avatar: " + e.getMessage());
        }
    }

    /**
     * Age of the on-disk avatar cache, or Long.MAX_VALUE when there isn't one.
     */
    public long getAvatarAgeMs() {
        File file = new File(context.getFilesDir(), AVATAR_CACHE_FILE);
        long lastModified = file.lastModified();
        // File.lastModified returns 0 for a missing file, which is reported as Long.MAX_VALUE, an
        // infinitely old cache.
        if (lastModified <= 0) return Long.MAX_VALUE;
        // Clamped at 0 so a file time in the future, for example after a clock change, never gives
        // a negative age.
        return Math.max(0L, System.currentTimeMillis() - lastModified);
    }

    public final void clearAvatarCache() {
        try {
            File file = new File(context.getFilesDir(), AVATAR_CACHE_FILE);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Failed to clear avatar cache: " + e.getMessage());
        }
    }

    public Bitmap loadCachedAvatar() {
        try {
            File file = new File(context.getFilesDir(), AVATAR_CACHE_FILE);
            if (!file.exists()) return null;

            FileInputStream fis = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Failed to load cached avatar: " + e.getMessage());
            return null;
        }
    }

    public String getCachedAvatarUrl() {
        return sessionPrefs.getString(KEY_CACHED_AVATAR_URL, null);
    }

    public HubUser getUserProfile() {
        String id = sessionPrefs.getString(KEY_USER_ID, null);
        // Only a missing id returns null. The name and email default to "" and the avatar to null.
        if (id == null) return null;

        HubUser profile = new HubUser();
        profile.setId(id);
        profile.setName(sessionPrefs.getString(KEY_USER_NAME, ""));
        profile.setEmail(sessionPrefs.getString(KEY_USER_EMAIL, ""));
        profile.setAvatar(sessionPrefs.getString(KEY_USER_AVATAR, null));

        return profile;
    }

    public String getUserEmail() {
        return sessionPrefs.getString(KEY_USER_EMAIL, "");
    }

    /**
     * Prefs key for an account's two-factor trust: "trust_" plus the hex
     * SHA-256 of the trimmed, lower-cased email; null when there is none.
     */
    public static String trustKeyFor(String accountEmail) {
        if (accountEmail == null) return null;
        String normalized = accountEmail.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isEmpty()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(normalized.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("trust_");
            for (byte b : digest) hex.append(String.format(java.util.Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public String getTwoFactorTrust(String accountEmail) {
        String key = trustKeyFor(accountEmail);
        if (key == null) return "";
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_TWO_FACTOR, Context.MODE_PRIVATE);
        String stored = prefs.getString(key, "");
        // Only "ENC:" values are accepted. Any other stored text reads as no trust.
        if (stored == null || !stored.startsWith("ENC:")) return "";
        try {
            return decryptToken(stored);
        } catch (Exception e) {
            cachedKey = null; // the key is broken: the cache must not outlive it
            android.util.Log.w("HubSession", "Two-factor trust unreadable, the HUB will ask for the code: " + e.getMessage());
            return "";
        }
    }

    // --- Encryption helpers ---

    /**
     * Encrypt a token with the session key (from Keystore).
     * If encryption fails (e.g., Keystore unavailable on some devices),
     * returns the plaintext token so at least the session works.
     */
    public final String encryptOrKeepPlain(String plainToken) {
        // Null and empty values pass through unencrypted, so they never get an "ENC:" prefix.
        if (plainToken == null || plainToken.isEmpty()) return plainToken;
        try {
            return encryptToken(plainToken);
        } catch (Exception e) {
            android.util.Log.w("HubSession", "Token encryption failed, storing plaintext: " + e.getMessage());
            return plainToken;
        }
    }

    /**
     * Encrypt with the session key using AES/GCM; the result is
     * "ENC:" + Base64(iv) + ":" + Base64(ciphertext).
     */
    public final String encryptToken(String token) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, BadPaddingException, InvalidKeyException, IllegalBlockSizeException {
        if (token == null) return "";
        SecretKey key = getOrCreateSessionKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates a fresh random one on every call. That IV
        // must be stored next to the ciphertext, because decryption cannot work without it.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the value on one line with no newlines. Example:
        // ENC:<iv>:<ciphertext+tag>.
        return "ENC:" + Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Decrypt an "ENC:" value with the session key; other values are returned as they are.
     */
    public final String decryptToken(String encoded) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException, NoSuchPaddingException, BadPaddingException, InvalidKeyException, IllegalBlockSizeException {
        if (encoded == null || encoded.isEmpty()) return "";
        if (!encoded.startsWith("ENC:")) return encoded; // already plaintext
        // Base64 text never contains ':', so with a limit of 2 the first field is always the whole
        // IV and the second is all of the ciphertext.
        String[] parts = encoded.substring(4).split(":", 2);
        if (parts.length != 2) {
            // Returns null, not "". Callers must check for both.
            android.util.Log.w("HubSession", "Bad encrypted format");
            return null;
        }

        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
        SecretKey key = getOrCreateSessionKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches what the cipher appends by default on encryption. If the
        // ciphertext was altered or the key is wrong, doFinal throws instead of returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    // --- Keystore key management ---

    private static final String SESSION_KEY_ALIAS = "dmd_hub_session_key";

    /**
     * Get the AES session key from AndroidKeyStore, creating it when missing.
     */
    public final SecretKey getOrCreateSessionKey() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException {
        SecretKey cached = cachedKey;
        if (cached != null) return cached;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        SecretKey key;
        if (!ks.containsAlias(SESSION_KEY_ALIAS)) {
            // First time — generate a new AES/GCM key in Keystore
            key = createSessionKey();
        } else {
            key = (SecretKey) ks.getKey(SESSION_KEY_ALIAS, null);
            // If the alias exists but has no usable key, a new key is generated under the same
            // alias. Anything encrypted earlier then fails in decryptOrMarkLost.
            if (key == null) {
                key = createSessionKey();
            }
        }
        // Two threads racing here may both load the key. Each ends up with an equivalent SecretKey
        // for the alias.
        cachedKey = key;
        return key;
    }

    public final SecretKey createSessionKey() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                SESSION_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                // User auth not required — token must work without user unlock
                .setUserAuthenticationRequired(false);

        // The key stays valid when new biometrics are enrolled, so stored tokens remain readable.
        builder.setInvalidatedByBiometricEnrollment(false);

        keyGen.init(builder.build());
        return keyGen.generateKey();
    }

}
