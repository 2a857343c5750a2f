/*
 * Connects the app to a group-sharing web service: account login and registration, group and
 * member lookups, posting the user's own location, relaying positions of members heard only over
 * LoRa, and polling for navigation destinations set on the website. The session token and password
 * are kept in SharedPreferences, encrypted with an AES-GCM key held in the Android Keystore, and
 * each authenticated request reads the token back into a Bearer header. Network work runs on
 * MapInstance background runners, with OkHttp calls tracked in a queue so onDestroy can cancel
 * them, and results go back through callback interfaces, often posted to the main-thread handler.
 * The HTTP client is assigned only in validateLogin and validateRegister, so calls that go through
 * enqueueCall expect one of them to have run first. A 401 reply clears the token and fires the
 * session-expired callback.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.WebAPI;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.github.javiersantos.piracychecker.utils.LibraryUtilsKt;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupGpxServer;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupGpxServerInterface;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.ActiveGroupData;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.GroupInfo;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityIgnoredGroupUsers;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.DeviceIdentity;
import com.renvaren.dmd2launcher.Utility.HubHttpClient;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

/**
 * WebApiManager - API layer for the app with group and user management.
 *
 * Features:
 * - shared HTTP client
 * - cancellable OkHttp calls and safe lifecycle shutdown
 * - UI callbacks only posted if instance still alive
 * - JSON input escaping for posting
 * - encrypted storage of sensitive data via Android Keystore + AES-GCM
 * - parseGroupObject uses safe extractId that handles $oid and other shapes
 */
@SuppressWarnings({"unused", "IOStreamConstructor", "ImplicitArrayToString"})
public class WebApiManager {

    // ─── Core State ─────────────────────────────────────────────────────────
    private final MapInstance mapInstance;
    // Holds the encrypted token and password, email, user id, group-file markers and the member
    // cache; the active group id lives in the map preferences instead (see getLastGroupID).
    private final SharedPreferences pref;
    // Stays null until validateLogin or validateRegister assigns the shared HubHttpClient
    // instance; onDestroy compares it against that instance before touching the dispatcher, pool
    // or cache.
    private OkHttpClient client;

    // Read from background runners, OkHttp threads and the polling executor, hence volatile. It is
    // set only in the constructor and onDestroy, so once true this instance refuses new work for
    // good and most callbacks are suppressed.
    private volatile boolean destroyed;

    // Main thread handler for posting UI callbacks
    private final Handler mainThreadHandler;

    // Active OkHttp calls -- tracked so they can be cancelled on destroy
    private final ConcurrentLinkedQueue<Call> activeCalls = new ConcurrentLinkedQueue<>();

    // Endpoints are appended directly, so the trailing slash is required. The HttpUrl builders
    // further down spell the host out separately, so changing this constant alone does not move
    // those requests.
    public static final String SERVER_URL = "https://app.ridegroup.example/";

    // Null until validateLogin or validateRegister runs. onDestroy sets it back to null.
    private UserInfo userInfo;
    // The stored value is either legacy plaintext or an ENC_PREFIX value written by
    // encryptToString; getSavedUserToken accepts both.
    @SuppressWarnings("FieldCanBeLocal")
    private static final String USER_TOKEN_PREF_KEY = "webapi_token";

    // Posted, not run inline, by handleTokenExpired, so it runs on the main thread even when the
    // 401 arrives on a worker.
    private Runnable onSessionExpiredCallback = null;
    // Set true only after a successful login or registration, and cleared on logout, setLoggedOut
    // and token expiry.
    private volatile boolean isLoggedIn = false;

    // At most one group-GPX notice dialog is open at a time; it is read and written only inside
    // main-thread posts.
    private DMDDialog groupGpxLoaded = null;

    // Time of the last full group refresh; with GROUP_FETCH_THROTTLE_MS at 20000, a refresh at t=0
    // makes a call for the same group at t=15 s fetch members only, while one at t=21 s refreshes
    // the group again.
    private long lastGroupDataFetch = 0;
    private static final long GROUP_FETCH_THROTTLE_MS = 20_000;
    // Lets only one full group refresh run at a time; a concurrent caller falls back to the member
    // fetch.
    private final AtomicBoolean groupFetchInProgress = new AtomicBoolean(false);

    // Snapshot of the last post that got HTTP 200; postLocationToAccount compares against it to
    // skip posts that would repeat the same state.
    private boolean sentOnce = false;
    private boolean lastLocationShareState = false;
    private boolean lastNeedsHelp = false;

    // Time of the last post attempt that passed the throttle, not of the last success.
    private long lastUpdateTime = 0;
    // Position used by the throttle's distance check; it is refreshed only after a 200 reply, or
    // on the very first call.
    private Location lastLocation;

    // One-shot flag: when true, the next postUserDataToAdvHub will include
    // "force_claim":true to override the device conflict. Set by forceClaimDevice().
    private volatile boolean pendingForceClaim = false;

    // App signature for device identification (set once, used in location updates)
    private String appSource = null;

    //--------------------- Encryption ------------------------
    private static final String PASS_KEY_ALIAS = "dmd2_webapi_password_key";
    // Same storage scheme as the token: plaintext from older entries is migrated to the ENC_PREFIX
    // form on first read.
    private static final String PASS_PREF_KEY = "webapi_password";
    // GCM appends a 128-bit (16-byte) authentication tag to the ciphertext; decryption must use
    // the same length or the tag check fails.
    private static final int GCM_TAG_LENGTH_BITS = 128;
    // Encrypted values are stored as ENC_PREFIX + Base64(IV) + ":" + Base64(ciphertext with tag).
    // Standard Base64 has no colon, so the first colon after the prefix separates the two fields.
    private static final String ENC_PREFIX = "ENC:";

    // --------------------------- NAV SYSTEMS -------------------------
    // Last destination ID the user dismissed -- prevents re-showing the same dismissed command
    private String lastDismissedDestId = null;
    // Guard to prevent stacking multiple navigation popups
    private volatile boolean navDestDialogShowing = false;
    // Guard to prevent double-starting polling
    private volatile boolean navDestPollingStarted = false;
    // Executor for scheduled polling
    private ScheduledExecutorService navDestScheduler;
    // Reference to the currently displayed navigation dialog
    private DMDDialog navDestDialog = null;

    // No network setup happens here; client stays null until a login or registration call.
    public WebApiManager(MapInstance mapActivity, SharedPreferences sharedPreferences) {
        this.mapInstance = mapActivity;
        this.pref = sharedPreferences;
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        destroyed = false;
    }
    //#################################################################################################################

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }


    /*
     * Get the cached user token for API calls
     * returns the token, or empty string if no token is saved
     */
    public String getSavedUserToken() {
        // Returns the decrypted token, the plaintext of a legacy entry, or "" when nothing is
        // stored or decryption fails. A failed decrypt leaves the stored value in place, so every
        // later read fails the same way until a new token is saved.
        String stored = pref.getString(USER_TOKEN_PREF_KEY, "");
        if (stored.isEmpty()) return "";

        // A wrong key, altered text or a bad format all throw inside decryptFromString, and
        // callers then see "" and act as if logged out.
        if (stored.startsWith(ENC_PREFIX)) {
            try {
                return decryptFromString(stored);
            } catch (Exception e) {
                return "";
            }
        }

        // one-time migrate plaintext -> encrypted
        try {
            // Migration is best effort: the plaintext is returned whether or not re-encryption and
            // the write succeed.
            String enc = encryptToString(stored);
            pref.edit().putString(USER_TOKEN_PREF_KEY, enc).apply();
        } catch (Exception ignored) {
        }
        return stored;
    }

    /**
     * Store the user token encrypted with the Keystore key
     */
    private void setSavedUserToken(String token) {
        // A login reply without user_token therefore leaves any previous token in place rather
        // than erasing it.
        if (token == null || token.isEmpty()) return;
        try {
            // Each save encrypts with a new IV, so the stored text differs between saves of the
            // same token.
            pref.edit().putString(USER_TOKEN_PREF_KEY, encryptToString(token)).apply();
        } catch (Exception e) {
            // Fallback to unencrypted storage if encryption fails
            pref.edit().putString(USER_TOKEN_PREF_KEY, token).apply();
        }
    }

    /**
     * Get the Authorization header value with Bearer prefix
     */
    private String getBearerAuth() {
        return "Bearer " + getSavedUserToken();
    }

    /**
     * Set a callback to be invoked when the session expires.
     */
    public void setOnSessionExpiredCallback(Runnable callback) {
        this.onSessionExpiredCallback = callback;
    }

    /**
     * Handle an expired/invalid token response.
     */
    private void handleTokenExpired() {
        // Writes "" instead of removing the key; getSavedUserToken treats both the same. Called
        // from worker threads after a 401.
        pref.edit().putString(USER_TOKEN_PREF_KEY, "").apply();
        isLoggedIn = false;
        if (onSessionExpiredCallback != null) {
            mainThreadHandler.post(onSessionExpiredCallback);
        }
    }

    public void logout() {
        // Read before the clear below, because the logout request needs the old token for its
        // Authorization header.
        final String oldToken = getSavedUserToken();
        pref.edit().putString(USER_TOKEN_PREF_KEY, "").apply();
        isLoggedIn = false;

        // Fire-and-forget: notify server the token is invalid
        // Only attempt if there was actually a token to invalidate
        if (!oldToken.isEmpty()) {
            // The local session is already cleared before this runs, so the user is logged out
            // locally whatever the server replies.
            mapInstance.runInBackgroundSlowMultiGroup(() -> {
                try {
                    Request logoutReq = new Request.Builder()
                            .url(SERVER_URL + "api/logout.php")
                            .header("Authorization", "Bearer " + oldToken)
                            .post(RequestBody.create("{}", MediaType.get("application/json")))
                            .build();
                    // Registered through enqueueCall so onDestroy can cancel it, then executed
                    // synchronously on the background runner.
                    Call call = enqueueCall(logoutReq);
                    Response response = call.execute();
                    // Closing the response releases its connection back to OkHttp.
                    if (response != null) response.close();
                } catch (Exception ignored) {
                    // Best-effort: if the server is unreachable, the user
                    // deliberately logged out anyway. Token is already cleared locally.
                }
            });
        }
    }

    /*
     * Get or create a SecretKey in AndroidKeystore for DMD2 password encryption.
     */
    private SecretKey getOrCreateSecretKey() throws Exception {
        // Fetches the AES key under PASS_KEY_ALIAS, generating it when the alias is missing or its
        // key cannot be read. The spec restricts the key to GCM with no padding, which matches the
        // "AES/GCM/NoPadding" transformation used by encryptToString and decryptFromString.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before use; it takes no input stream.
        keyStore.load(null);
        if (!keyStore.containsAlias(PASS_KEY_ALIAS)) {
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    PASS_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            keyGen.init(spec);
            return keyGen.generateKey();
        } else {
            // Keystore keys carry no password, so null is passed.
            SecretKey key = (SecretKey) keyStore.getKey(PASS_KEY_ALIAS, null);
            if (key == null) {
                KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        PASS_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
                keyGen.init(spec);
                return keyGen.generateKey();
            }
            return key;
        }
    }

    /**
     * Encrypt and return a string of plaintext.
     */
    private String encryptToString(String plaintext) throws Exception {
        // Null yields "" with no prefix, which decryptFromString maps back to "".
        if (plaintext == null) return "";
        SecretKey key = getOrCreateSecretKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider generates a fresh one; getIV reads it back so it can
        // be stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        // The output is the ciphertext followed by the GCM tag, so even an empty plaintext
        // produces 16 bytes here.
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        String ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP);
        String ctB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        return ENC_PREFIX + ivB64 + ":" + ctB64;
    }

    /**
     * Decrypt a value produced by encryptToString.
     */
    private String decryptFromString(String encValue) throws Exception {
        // Values without the prefix are handed back unchanged, so legacy plaintext passes through
        // untouched.
        if (encValue == null || encValue.isEmpty()) return "";
        if (!encValue.startsWith(ENC_PREFIX)) return encValue;
        String payload = encValue.substring(ENC_PREFIX.length());
        // The limit of 2 keeps everything after the first colon as ciphertext; anything but two
        // fields is rejected.
        String[] parts = payload.split(":", 2);
        if (parts.length != 2) throw new IllegalArgumentException("Bad encrypted format");
        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] ct = Base64.decode(parts[1], Base64.NO_WRAP);
        SecretKey key = getOrCreateSecretKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The stored IV and the 128-bit tag length rebuild the encryption parameters; if the key,
        // IV or ciphertext no longer match, doFinal throws instead of returning text.
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        byte[] plaintext = cipher.doFinal(ct);
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    // Null until validateLogin or validateRegister creates it, and again after onDestroy.
    public UserInfo getUserMe() {
        return userInfo;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    // Flips only the flag; the stored token and credentials remain, unlike logout.
    public void setLoggedOut() {
        isLoggedIn = false;
    }

    // Reads the active group id from the map preferences; if the read throws, for example when the
    // key holds a non-string value, the entry is reset to "" and "" is returned.
    public String getLastGroupID() {
        String groupID;
        try {
            groupID = mapInstance.getPreferencesManagerMap().getMapPreferences().getString("groupmanager_groupid", "");
        } catch (Exception e) {
            groupID = "";
            mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("groupmanager_groupid", "").apply();
        }
        return groupID;
    }

    public void setLastGroupID(String id) {
        mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("groupmanager_groupid", id).apply();
    }

    //--------------------------- Login ----------------------------------------------------------/

    public static boolean gotUserLoginSaved(SharedPreferences pref) {
        // True only when both an email and a password entry exist; it checks presence, not whether
        // the password can still be decrypted.
        return !pref.getString("webapi_email", "").isEmpty() && !pref.getString(PASS_PREF_KEY, "").isEmpty();
    }

    public String getSavedUserEmail() {
        return pref.getString("webapi_email", "");
    }

    // Same read-and-migrate logic as getSavedUserToken: "" when missing or undecryptable,
    // plaintext returned even if its migration fails.
    public String getSavedPassword() {
        String stored = pref.getString(PASS_PREF_KEY, "");
        if (stored.isEmpty()) return "";

        // Already encrypted
        if (stored.startsWith(ENC_PREFIX)) {
            try {
                return decryptFromString(stored);
            } catch (Exception e) {
                return "";
            }
        }

        // Found plaintext -> migrate to encrypted format
        try {
            String enc = encryptToString(stored);
            pref.edit().putString(PASS_PREF_KEY, enc).apply();
        } catch (Exception ignored) {
        }
        return stored;
    }

    /**
     * Encrypt and save password. Falls back to plaintext if encryption fails.
     */
    public void setSavedPassword(String pass) {
        // Null is stored as an encrypted empty string; because of the GCM tag that stored value is
        // still non-empty.
        if (pass == null) pass = "";
        try {
            String enc = encryptToString(pass);
            pref.edit().putString(PASS_PREF_KEY, enc).apply();
        } catch (Exception e) {
            pref.edit().putString(PASS_PREF_KEY, pass).apply();
        }
    }

    // Written by successful login and registration and compared against member ids to skip the
    // user's own entry.
    public String getSavedUserId() {
        return pref.getString("webapi_id", "");
    }

    // Falls back to "" if the preference read throws.
    public String getLastGroupFileId() {
        String k;
        try {
            k = pref.getString("webapi_last_group_file_id", "");
        } catch (Exception e) {
            k = "";
        }
        return k;
    }

    // -1 means no group file is recorded; it is the value written whenever the markers are
    // cleared.
    public long getLastGroupFileDate() {
        return pref.getLong("webapi_last_group_file_date", -1);
    }

    public String getLoadedGroupFile() {
        return pref.getString("webapi_last_group_file_name", "");
    }

    //--------------------------- Networking Helpers --------------------------------------------/

    /**
     * Return trimmed string or null if missing/empty.
     */
    private static String optTrimmedString(JSONObject obj, String key) {
        // optString with a null fallback returns null for a missing key; whitespace-only values
        // also become null, so callers need just one null check.
        if (obj == null || key == null) return null;
        String v = obj.optString(key, null);
        if (v == null) return null;
        v = v.trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * Create an OkHttp call and register it in activeCalls.
     */
    private Call enqueueCall(Request request) {
        // Only creates and registers the call; it is not started. Callers run it with execute() or
        // enqueue() and must remove it from activeCalls when done so onDestroy cancels only live
        // calls.
        Call call = client.newCall(request);
        activeCalls.add(call);
        return call;
    }

    /**
     * Thrown when a server response indicates an expired or invalid token (HTTP 401).
     */
    static final class TokenExpiredException extends IOException {
        /**
         * Subclasses IOException so execBody can declare one exception type; callers catch it
         * before IOException to tell expiry apart from other failures.
         */
        TokenExpiredException() {
            super("Token expired (HTTP 401)");
        }
    }

    /**
     * Execute a request synchronously, check for 401, and return the response body.
     */
    private String execBody(Request request) throws IOException {
        // Registers the call, refuses to run after destroy, executes synchronously, and returns
        // the body text for 2xx replies. A 401 throws TokenExpiredException, any other non-2xx
        // throws IOException("HTTP code"), and the call is unregistered on every path.
        Call call = enqueueCall(request);
        // If destroyed is set between construction and execution, cancel immediately
        if (destroyed) {
            // The check is made after registration so that a destroy racing with registration
            // still finds the call either in the queue or cancelled here.
            if (!call.isCanceled()) call.cancel();
        }
        if (destroyed) throw new IOException("Destroyed");
        // try-with-resources closes the response, and with it the body, after the text is read.
        try (Response response = call.execute()) {
            if (response.code() == 401) {
                throw new TokenExpiredException();
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            activeCalls.remove(call);
        }
    }

    // Text that is not a JSON array, such as an error object, yields an empty array, so the loops
    // over it simply run zero times.
    public static JSONArray toArrayOrEmpty(String s) {
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // Unparseable text yields an empty object, which parseGroupObject then rejects for lacking an
    // id.
    public static JSONObject toObjectOrEmpty(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Safely extract an ID string from a JSON object for a given key.
     * Handles plain strings, objects like {"$oid": "..."} and fallback .toString()
     */
    static String extractId(JSONObject obj, String key) {
        // Examples: {"_id":"  a1 "} gives "a1"; {"_id":{"$oid":"a1"}} gives "a1"; the string
        // "{\"$oid\":\"a1\"}" is parsed and also gives "a1"; {"_id":12} gives "12"; a missing key
        // gives "". An object without $oid falls back to its JSON text.
        if (obj == null || key == null) return "";
        Object v = obj.opt(key);
        if (v == null) return "";
        if (v instanceof String) {
            String s = ((String) v).trim();
            // handle stringified JSON containing "$oid"
            if (s.startsWith("{")) {
                try {
                    JSONObject o = new JSONObject(s);
                    String oid = o.optString("$oid", "").trim();
                    if (!oid.isEmpty()) return oid;
                } catch (JSONException ignored) {
                }
            }
            // A string that starts with "{" but is not valid JSON, or has no $oid, is returned
            // trimmed as it is.
            return s;
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            String oid = o.optString("$oid", "").trim();
            if (!oid.isEmpty()) return oid;
            return v.toString();
        } else {
            return v.toString();
        }
    }

    /**
     * Parse a group JSON object into a GroupInfo instance.
     * Uses extractId for _id so Mongo ObjectId shapes are handled.
     */
    private static GroupInfo parseGroupObject(JSONObject group) {
        // Returns null for a null input or when the id, name or owner is empty, so callers can
        // drop incomplete groups with one null check. The owner is read with optString, not
        // extractId, so only string-shaped owner ids work here.
        if (group == null) return null;

        String groupId = extractId(group, "_id");
        String ownerId = group.optString("owner", "");
        String groupName = group.optString("name", "");

        String imageRaw = optTrimmedString(group, "image1_url");
        String groupImage = imageRaw;
        if (groupImage != null && !groupImage.isEmpty() && !groupImage.contains("https://")) {
            groupImage = SERVER_URL + groupImage;
        }
        String desc = optTrimmedString(group, "description");
        // The image may be null and the description falls back to "", so only the three identity
        // fields are required.
        if (groupId.isEmpty() || groupName.isEmpty() || ownerId.isEmpty()) return null;
        return new GroupInfo(groupId, groupName, groupImage, ownerId, desc != null ? desc : "");
    }

    //--------------------------- Validate login and other calls ----------------------------------/

    /**
     * Validate userAccount email, password with the HUB API
     */
    public void validateLogin(LoginCallback mw, final String email, final String password) {
        // Result codes sent to loginReply: 1 success, 2 email not verified, 3 more than four bad
        // login attempts, 429 rate limited, 0 anything else. The callback is held weakly on the
        // background path so a pending request does not keep the caller alive.
        WeakReference<LoginCallback> wmw = new WeakReference<>(mw);
        if (destroyed) {
            if (mw != null) mainThreadHandler.post(() -> mw.loginReply(0));
            return;
        }

        // Created with just the email; the other fields are filled only on a successful login.
        if (userInfo == null) {
            userInfo = new UserInfo();
            userInfo.setUserEmail(email);
        }

        // The first login or registration call is what gives this instance its HTTP client.
        if (client == null) client = HubHttpClient.getInstance();
        mapInstance.runInBackgroundSlowMultiGroup(() -> {
            if (destroyed) {
                LoginCallback wm1 = wmw.get();
                if (wm1 != null) mainThreadHandler.post(() -> wm1.loginReply(0));
                return;
            }

            JSONObject jsonObject = new JSONObject();
            // FixedJson only changes quoted spans followed by a non-word character, so a password
            // such as secret passes through unchanged; JSONObject then escapes the value once more
            // when it is serialised.
            String pass = new FixedJson(password).value();
            try {
                // Lower-cased both here and in the stored email, so the saved login matches what
                // the server was sent.
                jsonObject.put("email", email.toLowerCase());
                jsonObject.put("password", pass);
            } catch (JSONException e) {
                Log.v("LoginResponse", "Exception1: " + e.getMessage());
            }

            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonObject.toString(), JSON);

            Request request = new Request.Builder()
                    .url(SERVER_URL + "api/dmd_connector.php")
                    .post(requestBody)
                    .build();

            Call call = null;
            String reply = null;
            try {
                call = enqueueCall(request);
                // Registration and the destroy check happen in this order so a destroy that lands
                // in between still gets the call cancelled.
                if (destroyed) {
                    if (!call.isCanceled()) call.cancel();
                }
                if (destroyed) {
                    LoginCallback wm2 = wmw.get();
                    if (wm2 != null) mainThreadHandler.post(() -> wm2.loginReply(0));
                    return;
                }

                // Any HTTP status reaches the branches below; only transport failures and
                // cancellation end up in the IOException handler.
                try (Response response = call.execute()) {
                    if (!destroyed) {
                        int responseCode = response.code();
                        if (response.body() != null) reply = response.body().string();

                        if (responseCode == 200 && reply != null) {
                            try {
                                JSONObject jObject = new JSONObject(reply);
                                // Credentials, id and token are stored before the verification and
                                // attempt checks, so they are saved even when the result is 2 or
                                // 3.
                                setSavedPassword(password);
                                pref.edit()
                                        .putString("webapi_id", extractId(jObject, "_id"))
                                        .putString("webapi_email", email.toLowerCase())
                                        .putString("webapi_display_name", jObject.optString("displayname", ""))
                                        .apply();

                                // Store user token encrypted
                                String newToken = jObject.optString("user_token", "");
                                setSavedUserToken(newToken);

                                // A reply without email_verified counts as verified.
                                boolean emailVerified = jObject.optBoolean("email_verified", true);
                                int badLoginAttempts = jObject.optInt("bad_login_attempts", 0);

                                // Determine result but always deliver the final callback below
                                final int loginResult;
                                if (!emailVerified) {
                                    loginResult = 2; // email not verified
                                } else if (badLoginAttempts > 4) {
                                    loginResult = 3; // bad login attempts exceeded
                                } else {
                                    isLoggedIn = true;
                                    // Start navigation destination polling now that we have a valid session
                                    startNavDestinationPolling();
                                    userInfo.setUserEmail(jObject.optString("email", ""));
                                    userInfo.setUserDisplayName(jObject.optString("displayname", ""));
                                    userInfo.setUserId(extractId(jObject, "_id"));
                                    userInfo.setUserUrl(SERVER_URL + "users/view/" +
                                            userInfo.getUserId() + "/");
                                    // The default avatar is used only when the key is absent; a
                                    // present but empty avatar_url is stored as "".
                                    if (jObject.has("avatar_url")) {
                                        userInfo.setUserAvatar(jObject.optString("avatar_url", ""));
                                    } else {
                                        userInfo.setUserAvatar("https://media.navsite.example/assets/img/avatar/default.png");
                                    }
                                    // Tells the locations manager that the hub session is up; this
                                    // happens only on result 1.
                                    mapInstance.getLocationsManager().hubLoginStatus(true);
                                    loginResult = 1;
                                }
                                // Always deliver callback so loading spinner is cleared
                                if (!destroyed) {
                                    LoginCallback wm3 = wmw.get();
                                    if (wm3 != null) mainThreadHandler.post(() -> wm3.loginReply(loginResult));
                                }
                            } catch (Exception e) {
                                // Always deliver callback so loading spinner is cleared
                                LoginCallback wm3 = wmw.get();
                                if (wm3 != null && !destroyed) mainThreadHandler.post(() -> wm3.loginReply(0));
                            }
                        } else if (responseCode == 429) {
                            // Rate limited
                            LoginCallback wm3 = wmw.get();
                            if (wm3 != null && !destroyed) mainThreadHandler.post(() -> wm3.loginReply(429));
                        } else {
                            LoginCallback wm3 = wmw.get(); // Wrong credentials, HTTP hiccup, etc.
                            if (wm3 != null && !destroyed) mainThreadHandler.post(() -> wm3.loginReply(0));
                        }
                    }
                } catch (IOException e) {
                    Log.v("LoginResponse", "Exception2: " + e.getMessage());
                    LoginCallback wm3 = wmw.get(); // ensure we respond in failure path
                    if (wm3 != null && !destroyed) mainThreadHandler.post(() -> wm3.loginReply(0));
                }
            } finally {
                // Unregisters the call on every exit, including the early destroyed return.
                if (call != null) {
                    activeCalls.remove(call);
                    if (destroyed) if (!call.isCanceled()) call.cancel();
                }
            }
        });
    }

    //--------------------------- OTHER API CALLS -----------------------------------------------/

    private ArrayList<GroupInfo> getGroupsIamMember(String email) {
        // Runs on the caller's background thread: one request lists memberships, then each entry's
        // group_id costs one getGroupData request, so N memberships make N+1 requests. Failures
        // are swallowed and whatever was collected is returned; a 401 on the listing also clears
        // the session.
        ArrayList<GroupInfo> gi = new ArrayList<>();

        // HttpUrl percent-encodes the email, so characters such as '+' arrive intact.
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("app.ridegroup.example")
                .addPathSegment("api")
                .addPathSegment("group_proxy.php")
                .addQueryParameter("action", "groupmembers")
                .addQueryParameter("email", email)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", getBearerAuth())
                .get()
                .build();

        try {
            if (!destroyed) {
                String json = execBody(request);
                JSONArray jArray = toArrayOrEmpty(json);
                for (int i = 0; i < jArray.length(); i++) {
                    // Stops early on destroy and returns the groups gathered so far.
                    if (destroyed) return gi;
                    JSONObject jObject = jArray.optJSONObject(i);
                    if (jObject != null) {
                        final String entryGroupID = jObject.optString("group_id", "");
                        if (!entryGroupID.isEmpty()) {
                            GroupInfo gf = getGroupData(entryGroupID);
                            if (gf != null) gi.add(gf);
                        }
                    }
                }
            }
            return gi;
        } catch (TokenExpiredException e) {
            handleTokenExpired();
        } catch (IOException ignored) {
        }
        return gi;
    }

    // Returns the parsed group, or null when destroyed, on any network or HTTP failure, or when
    // parseGroupObject rejects the reply.
    private GroupInfo getGroupData(String _id) {
        GroupInfo groupFinal = null;
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("app.ridegroup.example")
                .addPathSegment("api")
                .addPathSegment("group_proxy.php")
                .addQueryParameter("action", "group")
                .addQueryParameter("group_id", _id)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", getBearerAuth())
                .get()
                .build();

        try {
            if (!destroyed) {
                String json = execBody(request);
                JSONObject group = toObjectOrEmpty(json);
                return parseGroupObject(group);
            }
        } catch (TokenExpiredException e) {
            handleTokenExpired();
        } catch (IOException ignored) {
        }
        return groupFinal;
    }

    // Needs a logged-in userInfo with an id. Combines the groups the user belongs to with those
    // they own, then reports setGroups, noGroupsError or error403 on the main thread.
    public void getGroups(UserGroupsCallback mw) {
        if (userInfo == null || userInfo.getUserId().isEmpty()) {
            // This early path posts through the strong reference, since the weak one is created
            // only inside the task.
            mainThreadHandler.post(mw::noGroupsError);
            return;
        }

        mapInstance.runInBackgroundSlowMultiGroup(() -> {
            WeakReference<UserGroupsCallback> wmw = new WeakReference<>(mw);
            if (destroyed) {
                UserGroupsCallback wm1 = wmw.get();
                if (wm1 != null) mainThreadHandler.post(wm1::noGroupsError);
                return;
            }

            // With no token the request is never made and error403 is reported straight away.
            if (getSavedUserToken().isEmpty()) {
                UserGroupsCallback wm1 = wmw.get();
                if (wm1 != null && !destroyed) mainThreadHandler.post(wm1::error403);
                return;
            }

            // Member groups are fetched first; failures there leave the list short but do not stop
            // the owned-groups request.
            ArrayList<GroupInfo> groupNames = getGroupsIamMember(userInfo.getUserEmail());

            // Also get groups where the user is the OWNER
            final HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("app.ridegroup.example")
                    .addPathSegment("api")
                    .addPathSegment("group_proxy.php")
                    .addQueryParameter("action", "mygroups")
                    .addQueryParameter("user_id", userInfo.getUserId())
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", getBearerAuth())
                    .get()
                    .build();

            try {
                if (!destroyed) {
                    String json = execBody(request);
                    JSONArray jArray = toArrayOrEmpty(json);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject group = jArray.optJSONObject(i);
                        GroupInfo gi = parseGroupObject(group);
                        if (gi != null) groupNames.add(gi);
                    }
                }
            } catch (TokenExpiredException e) {
                handleTokenExpired();
                UserGroupsCallback wm2 = wmw.get();
                if (wm2 != null && !destroyed) mainThreadHandler.post(wm2::error403);
                return;
            } catch (IOException ignored) {
            }

            UserGroupsCallback mw2 = wmw.get();
            if (mw2 != null && !destroyed) {
                if (!groupNames.isEmpty()) {
                    // The copy is what the posted lambda captures, so the callback gets its own
                    // list.
                    List<GroupInfo> groupNamesFinal = new ArrayList<>(groupNames);
                    mainThreadHandler.post(() -> mw2.setGroups(groupNamesFinal));
                } else {
                    mainThreadHandler.post(mw2::noGroupsError);
                }
            }
        });
    }

    // Runs on the main thread: closes any notice already shown and opens a new one-button dialog
    // whose button closes it, keeping at most one on screen.
    private void showGroupFileLoaded() {
        mapInstance.getMainThreadHandler().post(() -> {
            if (groupGpxLoaded != null) {
                groupGpxLoaded.close();
                groupGpxLoaded = null;
            }
            dialogOutput diO = input -> {
                if (groupGpxLoaded != null) {
                    groupGpxLoaded.close();
                    groupGpxLoaded = null;
                }
            };
            groupGpxLoaded = mapInstance.getUiManager().getDialogManager().oneButtonDialog(diO,
                    mapInstance.getContext().getResources().getString(R.string.group_manager_group_gpx_notice_title),
                    mapInstance.getContext().getResources().getString(R.string.group_manager_group_gpx_notice_message),
                    mapInstance.getContext().getResources().getString(R.string.ok),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.group_yes_gpx), true);
        });
    }

    // Refreshes group details into summaryFile, keeps the group GPX file in step with the server,
    // then fetches members. Early exits call errorConnecting and queueProcessed synchronously on
    // the caller's thread; a completed refresh hands off to getGroupMembers, which reports in
    // turn.
    public void getGroupData(ActiveGroupData summaryFile, GroupDataUpdateCallback mw, String groupID) {
        if (mw == null) return;
        if (destroyed) {
            mw.errorConnecting();
            mw.queueProcessed();
            return;
        }
        if (summaryFile == null || groupID == null || groupID.isEmpty()) {
            mw.errorConnecting();
            mw.queueProcessed();
            return;
        }

        long now = System.currentTimeMillis();
        // Example: a refresh of group g1 at t=0 and another call for g1 at t=12 s skip straight to
        // members; a call for a different group id is never throttled.
        if (groupID.equals(getLastGroupID()) && (now - lastGroupDataFetch) <= GROUP_FETCH_THROTTLE_MS) {
            getGroupMembers(mw, summaryFile);
            return;
        }

        // If another refresh holds the flag, this caller still gets a member update instead of
        // waiting.
        if (!groupFetchInProgress.compareAndSet(false, true)) {
            getGroupMembers(mw, summaryFile);
            return;
        }
        // Stamped before the request starts, so a failed refresh still throttles the next 20
        // seconds.
        lastGroupDataFetch = now;

        mapInstance.runInBackgroundSlowMultiGroup(() -> {
            try {
                if (destroyed) {
                    mw.queueProcessed();
                    return;
                }

                // The overloaded getGroupData(String) makes a blocking request on this background
                // thread.
                GroupInfo groupData = getGroupData(groupID);
                if (groupData == null) {
                    mw.errorConnecting();
                    mw.queueProcessed();
                    return;
                }

                summaryFile.setGroupId(groupData.getGroupId());
                summaryFile.setGroupName(groupData.getGroupName());
                summaryFile.setGroupImage(groupData.getGroupImageUrl());
                summaryFile.setGroupURL(SERVER_URL + "account/profile/groups/view/" + groupData.getGroupId());
                summaryFile.setGroupOwner(groupData.getGroupOwnerId());

                // The GPX check is skipped while another download is in progress, as flagged by
                // GroupGpxServer.DOWNLOADING_GROUP_FILE.
                boolean yesLoadGroup = mapInstance.getPreferencesManagerMap().getLoadGroupGPX();
                if (yesLoadGroup && !GroupGpxServer.DOWNLOADING_GROUP_FILE) {
                    int has = 0;
                    int good = 0;
                    long groupLastUpdate = 0L;
                    HttpsURLConnection urlConnection = null;
                    try {
                        // A HEAD request with 500 ms timeouts checks for the group file without
                        // downloading it. Outcomes: 200 sets has=1, good=1 and reads
                        // Last-Modified; 404 sets has=1, good=0; other codes set has=0, good=1; an
                        // exception leaves both at 0.
                        URL fileUrl = new URL("https://api.ridegroup.example/group_gpx/uploads/" + groupData.getGroupId() + ".gpx");
                        urlConnection = (HttpsURLConnection) fileUrl.openConnection();
                        urlConnection.setRequestMethod("HEAD");
                        urlConnection.setConnectTimeout(500);
                        urlConnection.setReadTimeout(500);
                        urlConnection.setInstanceFollowRedirects(false);
                        urlConnection.setUseCaches(false);
                        int responseCode = urlConnection.getResponseCode();
                        if (responseCode == 200) {
                            has = 1;
                            good = 1;
                            // getLastModified returns 0 when the header is absent, and 0 is then
                            // compared with the stored date below.
                            groupLastUpdate = urlConnection.getLastModified();
                        } else if (responseCode == 404) {
                            has = 1;
                            good = 0;
                        } else {
                            has = 0;
                            good = 1;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (urlConnection != null) {
                            try {
                                urlConnection.disconnect();
                            } catch (Throwable ignored) {
                            }
                        }
                    }

                    // Only has=1, good=1 (a 200 reply) leads to keeping or fetching the file;
                    // has=1, good=0 (a 404) leads to removal; other results change nothing.
                    if (has != 0 && good != 0) {
                        summaryFile.setHasGroupGpx(true);
                        String loadedGroupFile = getLoadedGroupFile();
                        long lastFileDate = getLastGroupFileDate();
                        String lastFileId = getLastGroupFileId();
                        // A download is needed when no file is recorded, the server date differs,
                        // or the recorded file belongs to another group; for example a stored date
                        // of 1000 against a server date of 2000 triggers it.
                        if (loadedGroupFile.isEmpty() || lastFileDate != groupLastUpdate || !lastFileId.equals(summaryFile.getGroupId())) {
                            // The markers are cleared before the old files are deleted and the new
                            // one is fetched; the failed() handler clears them again.
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("webapi_last_group_file_name", "");
                            editor.putLong("webapi_last_group_file_date", -1);
                            editor.putString("webapi_last_group_file_id", "");
                            editor.apply();
                            // Deleting the old group files and fetching the new one run as a
                            // separate background task so this refresh can go on to fetch members.
                            mapInstance.runInBackgroundSlowMultiGroup(() -> {
                                mapInstance.getGpxManager().deleteAllGroupGPX();
                                // The file is saved as <storage>/User/GPX/Imported/<groupId>.gpx;
                                // the else-branch below checks the same path.
                                File groupGPXfile = new File(mapInstance.getStorageDir() + "/User/GPX/Imported/" + summaryFile.getGroupId() + ".gpx");
                                GroupGpxServerInterface ggsi = new GroupGpxServerInterface() {
                                    @Override
                                    public void success() {
                                        summaryFile.setHasGroupGpx(true);
                                        // The file is handed to the GPX manager through
                                        // runInBackgroundSlowMulti with 2000 as the second
                                        // argument, and the notice dialog follows only when the
                                        // warning preference is on.
                                        mapInstance.runInBackgroundSlowMulti(() -> {
                                            mapInstance.getGpxManager().loadGpx(groupGPXfile, GpxFile.gpxType.group_gpx, false, true);
                                            if (mapInstance.getPreferencesManagerMap().getLoadGroupGPXWarning()) showGroupFileLoaded();
                                        }, 2000);
                                    }
                                    @Override
                                    public void failed() {
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString("webapi_last_group_file_name", "");
                                        editor.putLong("webapi_last_group_file_date", -1);
                                        editor.putString("webapi_last_group_file_id", "");
                                        editor.apply();
                                        // Resetting the download flag lets the next refresh try
                                        // again.
                                        GroupGpxServer.DOWNLOADING_GROUP_FILE = false;
                                    }
                                };
                                GroupGpxServer.getFile(ggsi, groupGPXfile, summaryFile.getGroupId(), mapInstance.getPreferencesManagerMap().getMapPreferences());
                            });
                        } else {
                            // Markers match the server, yet the file may be gone from disk; in
                            // that case it is fetched again without clearing the markers.
                            if (!summaryFile.getGroupId().isEmpty()) {
                                File groupGPXfile = new File(mapInstance.getStorageDir() + "/User/GPX/Imported/" + summaryFile.getGroupId() + ".gpx");
                                if (!groupGPXfile.exists()) {
                                    mapInstance.getGpxManager().deleteAllGroupGPX();
                                    GroupGpxServerInterface ggsi = new GroupGpxServerInterface() {
                                        @Override
                                        public void success() {
                                            summaryFile.setHasGroupGpx(true);
                                            mapInstance.runInBackgroundSlowMulti(() -> {
                                                mapInstance.getGpxManager().loadGpx(groupGPXfile, GpxFile.gpxType.group_gpx, false, true);
                                                if (mapInstance.getPreferencesManagerMap().getLoadGroupGPXWarning()) showGroupFileLoaded();
                                            }, 2000);
                                        }
                                        @Override
                                        public void failed() {
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString("webapi_last_group_file_name", "");
                                            editor.putLong("webapi_last_group_file_date", -1);
                                            editor.putString("webapi_last_group_file_id", "");
                                            editor.apply();
                                            GroupGpxServer.DOWNLOADING_GROUP_FILE = false;
                                        }
                                    };
                                    GroupGpxServer.getFile(ggsi, groupGPXfile, summaryFile.getGroupId(), mapInstance.getPreferencesManagerMap().getMapPreferences());
                                }
                            }
                        }
                    } else if (has != 0) {
                        GroupGpxServer.DOWNLOADING_GROUP_FILE = false;
                        summaryFile.setHasGroupGpx(false);
                        if (!getLoadedGroupFile().isEmpty()) {
                            mapInstance.getGpxManager().deleteGpxByFileName(getLoadedGroupFile());
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("webapi_last_group_file_name", "");
                            editor.putLong("webapi_last_group_file_date", -1);
                            editor.putString("webapi_last_group_file_id", "");
                            editor.apply();
                        }
                    }
                } else if (!yesLoadGroup) {
                    GroupGpxServer.DOWNLOADING_GROUP_FILE = false;
                    if (!getLoadedGroupFile().isEmpty()) {
                        mapInstance.getGpxManager().deleteGpxByFileName(getLoadedGroupFile());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("webapi_last_group_file_name", "");
                        editor.putLong("webapi_last_group_file_date", -1);
                        editor.putString("webapi_last_group_file_id", "");
                        editor.apply();
                    }
                }

                // Members are fetched on this worker after the group details are in place.
                if (!destroyed) getGroupMembers(mw, summaryFile);
            } finally {
                // Released in finally so an exception in the GPX handling cannot leave every later
                // refresh stuck on members only.
                groupFetchInProgress.set(false);
            }
        });
    }

    // Needs a saved user id and a group id in summaryFile. It fetches the member list, upserts
    // each member except the user, caches the result and ends with queueProcessed. All callbacks
    // run on the calling or worker thread, not the main thread.
    private void getGroupMembers(GroupDataUpdateCallback mw, ActiveGroupData summaryFile) {
        if (mw == null) return;
        if (destroyed) {
            mw.queueProcessed();
            return;
        }

        if (getSavedUserId().isEmpty() || summaryFile == null || summaryFile.getGroupId() == null || summaryFile.getGroupId().isEmpty()) {
            mw.errorConnecting();
            mw.queueProcessed();
            return;
        }

        mapInstance.runInBackgroundSlowMultiGroup(() -> {
            if (destroyed) {
                mw.queueProcessed();
                return;
            }

            final HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("app.ridegroup.example")
                    .addPathSegment("api")
                    .addPathSegment("group_proxy.php")
                    .addQueryParameter("action", "members")
                    .addQueryParameter("group_id", summaryFile.getGroupId())
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", getBearerAuth())
                    .get()
                    .build();

            // Executed directly rather than through execBody so that 401 and other status codes
            // can be mapped to different callbacks.
            Call call = enqueueCall(request);
            try (Response response = call.execute()) {
                if (destroyed) {
                    mw.queueProcessed();
                    return;
                }

                // A 401 clears the session and reports error403 along with queueProcessed.
                if (response.code() == 401) {
                    handleTokenExpired();
                    mw.error403();
                    mw.queueProcessed();
                    return;
                }

                if (response.code() != 200) {
                    mw.errorConnecting();
                    mw.queueProcessed();
                    return;
                }

                JSONArray jArray = toArrayOrEmpty(response.body().string());
                // Stops on destroy; members processed so far are still cached below.
                for (int i = 0; i < jArray.length() && !destroyed; i++) {
                    JSONObject jUser = jArray.optJSONObject(i);
                    if (jUser == null) continue;

                    String userIdMember = extractId(jUser, "_id");
                    if (userIdMember.isEmpty()) continue;
                    // The user's own entry is skipped, matching the filter in cacheGroupMembers
                    // and loadCachedGroupMembers.
                    if (userIdMember.equals(getSavedUserId())) continue;

                    upsertGroupMemberFromJson(jUser, summaryFile, mw);
                }

                cacheGroupMembers(summaryFile);
                mw.queueProcessed();
            } catch (IOException ignored) {
                if (!destroyed) {
                    mw.errorConnecting();
                    mw.queueProcessed();
                }
            } finally {
                activeCalls.remove(call);
            }
        });
    }

    /**
     * Parse a JSON object from the server and upsert it into the active group data.
     * <p>
     * Delay guard: skip updating the member's location if their last update
     * came from LoRa within the last 10 seconds.
     */
    private void upsertGroupMemberFromJson(JSONObject jObj, @NonNull ActiveGroupData summaryFile, GroupDataUpdateCallback mw) {
        // Finds the member in summaryFile by id, or creates a new one, then refreshes profile,
        // help and share state on every call. Location, speed and timestamp change only for new
        // members, or when the server timestamp is newer and no LoRa update arrived in the last 10
        // seconds.
        UserInfo userInfoGD = null;
        final String userId = extractId(jObj, "_id");
        if (summaryFile.getMembers() != null && !summaryFile.getMembers().isEmpty()) {
            for (UserInfo curUi : summaryFile.getMembers()) {
                if (curUi != null && curUi.getUserId().equals(userId)) {
                    userInfoGD = curUi;
                    break;
                }
            }
        }

        boolean isNew = false;
        if (userInfoGD == null) {
            userInfoGD = new UserInfo();
            userInfoGD.setUserId(extractId(jObj, "_id"));
            isNew = true;
        }
        /////////////
        List<EntityIgnoredGroupUsers> user = mapInstance.getDatabase().daoEntityIgnoredGroupUsers().getUser(userInfoGD.getUserId());
        if (user == null || user.isEmpty()) {
            EntityIgnoredGroupUsers l = new EntityIgnoredGroupUsers();
            l.setId(userInfoGD.getUserId());
            l.setIgnoreUser(false);
            mapInstance.getDatabase().daoEntityIgnoredGroupUsers().insert(l);
            userInfoGD.setIgnoreStatus(false);
        } else {
            userInfoGD.setIgnoreStatus(user.get(0).getIgnoreUser());
        }
        //////////////////////////
        userInfoGD.setUserDisplayName(jObj.optString("displayname", ""));
        userInfoGD.setUserUrl(SERVER_URL + "users/view/" + userInfoGD.getUserId() +"/");
        // The default avatar applies only when avatar_url is missing from the reply.
        userInfoGD.setUserAvatar(jObj.optString("avatar_url", "https://media.navsite.example/assets/img/avatar/default.png"));

        long groupLastUpdate = 0L;
        try {
            // optString turns a JSON number into its text as well, so numeric and string
            // timestamps both parse; anything non-numeric leaves 0, which never counts as newer
            // for an existing member.
            groupLastUpdate = Long.parseLong(jObj.optString("last_update", "0"));
        } catch (Throwable ignored) {
        }

        // True when the last update came from LoRa less than 10 seconds ago
        boolean stillOnWiFi = !isNew && userInfoGD.getLastUpdateSource() == UserInfo.UpdateSource.LORA
                && userInfoGD.getLastUpdate() > 0
                && (System.currentTimeMillis() - userInfoGD.getLastUpdate()) < 10_000;

        boolean updateLocation = false;
        // && binds tighter than ||, so this reads isNew || (!stillOnWiFi && newer). Example: an
        // existing member with lastUpdate 2000 and a server value of 1500 keeps the old location;
        // a LoRa update at t=100000 blocks a fetch at t=105000 because 5000 < 10000.
        if (isNew || !stillOnWiFi && groupLastUpdate > userInfoGD.getLastUpdate()) {
            updateLocation = true;
        }

        String helpStr = jObj.optString("help", "false");
        // optString turns a boolean true into "true", so JSON true, "TRUE" and "1" all mean help.
        userInfoGD.setNeedHelp("true".equalsIgnoreCase(helpStr) || "1".equals(helpStr));

        // The share state is read on every update, not only when the location is updated.
        String shareStr = jObj.optString("share_location", "false");
        boolean shareOn = "true".equalsIgnoreCase(shareStr) || "1".equals(shareStr);
        userInfoGD.setUserShareLocationState(shareOn);

        // Only decode/save location data if we are updating it
        if (updateLocation) {
            String locStr = jObj.optString("location", "");
            // An empty location clears the stored position and sets the distance to 0.
            if (locStr.isEmpty()) {
                userInfoGD.setUserLastLocation("");
                userInfoGD.setDistanceToMe(0);
            } else {
                // Plain "lat,lon" strings pass through getDencryptLocation unchanged.
                locStr = getDencryptLocation(locStr);
                userInfoGD.setUserLastLocation(locStr);

                // The distance is recomputed only when the device has a location and the string
                // has a comma; otherwise the previous distance stays.
                if (mapInstance.location != null && locStr.contains(",")) {
                    String[] latLon = locStr.split(",");
                    try {
                        double lat = Double.parseDouble(latLon[0]);
                        double lon = Double.parseDouble(latLon[1]);
                        // Uses GpxUtils.Distance with 0 passed as the third and sixth arguments; a
                        // malformed number or a missing part after the comma lands in the catch
                        // and sets the distance to 0.
                        double distanceToMe = GpxUtils.Distance(lat, lon, 0,
                                mapInstance.location.getLatitude(),
                                mapInstance.location.getLongitude(),
                                0);
                        userInfoGD.setDistanceToMe(distanceToMe);
                    } catch (Throwable ignored) {
                        userInfoGD.setDistanceToMe(0);
                    }
                }
            }

            try {
                userInfoGD.setSpeed(Double.parseDouble(jObj.optString("speed", "0")));
            } catch (Throwable ignored) {
                userInfoGD.setSpeed(0);
            }
            // Marking the source as INTERNET means a later stillOnWiFi check is false until LoRa
            // updates this member again.
            userInfoGD.setLastUpdate(groupLastUpdate);
            userInfoGD.setLastUpdateSource(UserInfo.UpdateSource.INTERNET);
        }

        // Fills the owner's display name for the group summary when the owner is among the
        // members.
        if (userInfoGD.getUserId().equals(summaryFile.getGroupOwner())) {
            summaryFile.setGroupOwnerName(userInfoGD.getUserDisplayName());
        }

        // Add to members list with the fresh data
        if (isNew) {
            // A new member is added before updateUserData, and the group manager is asked on the
            // main thread to refresh its list.
            summaryFile.addMember(userInfoGD);
            if (mw != null && !destroyed) {
                mw.updateUserData(userInfoGD);
                mapInstance.getMainThreadHandler().post(() -> {
                    if (mapInstance.groupManager != null) mapInstance.getGroupManager().notifyDataChange();
                });
            }
        } else {
            if (mw != null && !destroyed) mw.updateUserData(userInfoGD);
        }
    }

    /**
     * Cache the current group members and group info in SharedPreferences.
     * Called after each real API fetch of members.
     */
    private void cacheGroupMembers(ActiveGroupData summaryFile) {
        // Saves only id, display name and avatar per member, plus the group's name, owner, owner
        // name and image; locations are not cached. The user's own entry is left out.
        if (summaryFile == null) return;
        try {
            JSONArray cachedArray = new JSONArray();
            String currentUserId = getSavedUserId();
            for (UserInfo member : summaryFile.getMembers()) {
                if (member == null) continue;
                if (!currentUserId.isEmpty() && member.getUserId().equals(currentUserId)) continue;
                JSONObject entry = new JSONObject();
                entry.put("_id", member.getUserId());
                entry.put("displayname", member.getUserDisplayName());
                entry.put("avatar_url", member.getAvatarUrl());
                cachedArray.put(entry);
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("cached_group_members", cachedArray.toString());
            editor.putString("cached_group_name", summaryFile.getGroupName());
            editor.putString("cached_group_owner", summaryFile.getGroupOwner());
            editor.putString("cached_group_owner_name", summaryFile.getGroupOwnerName());
            editor.putString("cached_group_image", summaryFile.getGroupImageUrl());
            editor.apply();
            Log.d("DMD2Lora", "[WebApiManager] Cached " + cachedArray.length() + " group members to SharedPreferences");
        } catch (JSONException e) {
            Log.e("DMD2Lora", "[WebApiManager] Error caching group members", e);
        }
    }

    /**
     * Load cached group members and group info from SharedPreferences into
     * the ActiveGroupData. Only adds members not already present.
     */
    public void loadCachedGroupMembers(@Nullable ActiveGroupData summaryFile) {
        // Restores a cached member list, for example while offline. Group fields are overwritten
        // only by non-empty cached values, and members already present are left as they are.
        // Cached members start with sharing off and lastUpdate -1, so any real update counts as
        // newer.
        if (summaryFile == null) return;
        String cachedJson = pref.getString("cached_group_members", "");
        if (cachedJson.isEmpty()) return;

        // Restore group info
        String cachedName = pref.getString("cached_group_name", "");
        String cachedOwner = pref.getString("cached_group_owner", "");
        // The " - " fallback is non-empty, so when the key is missing the owner name is set to " -
        // ".
        String cachedOwnerName = pref.getString("cached_group_owner_name", " - ");
        String cachedImage = pref.getString("cached_group_image", "");

        if (!cachedName.isEmpty()) summaryFile.setGroupName(cachedName);
        if (!cachedOwner.isEmpty()) summaryFile.setGroupOwner(cachedOwner);
        if (!cachedOwnerName.isEmpty()) summaryFile.setGroupOwnerName(cachedOwnerName);
        if (!cachedImage.isEmpty()) summaryFile.setGroupImage(cachedImage);

        try {
            JSONArray array = new JSONArray(cachedJson);
            int loaded = 0;
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws for a non-object entry, which ends the whole load in the
                // JSONException handler.
                JSONObject entry = array.getJSONObject(i);
                String memberId = extractId(entry, "_id");
                if (memberId.isEmpty()) continue;

                // Don't add self
                String currentUserId = getSavedUserId();
                if (memberId.equals(currentUserId)) continue;

                // Check if already present
                boolean exists = false;
                for (UserInfo existing : summaryFile.getMembers()) {
                    if (existing != null && existing.getUserId().equals(memberId)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    UserInfo cachedUser = new UserInfo();
                    cachedUser.setUserId(memberId);
                    cachedUser.setUserDisplayName(entry.optString("displayname", ""));
                    cachedUser.setUserAvatar(entry.optString("avatar_url", ""));
                    cachedUser.setUserShareLocationState(false);
                    cachedUser.setLastUpdate(-1);

                    // Restore ignore status from DB
                    try {
                        // Only an existing row sets the ignore status; unlike
                        // upsertGroupMemberFromJson, no row is inserted here.
                        List<EntityIgnoredGroupUsers> user = mapInstance.getDatabase().daoEntityIgnoredGroupUsers().getUser(memberId);
                        if (user != null && !user.isEmpty()) {
                            cachedUser.setIgnoreStatus(user.get(0).getIgnoreUser());
                        }
                    } catch (Exception ignored) {
                    }

                    summaryFile.addMember(cachedUser);
                    loaded++;
                }
            }
            Log.d("DMD2Lora", "[WebApiManager] Loaded " + loaded + " cached group members from SharedPreferences");
        } catch (JSONException e) {
            Log.e("DMD2Lora", "[WebApiManager] Error loading cached group members", e);
        }
    }

    /**
     * Clear the cached group members from SharedPreferences.
     */
    public void clearCachedGroupMembers() {
        // Removes all five cache keys written by cacheGroupMembers.
        pref.edit()
                .remove("cached_group_members")
                .remove("cached_group_name")
                .remove("cached_group_owner")
                .remove("cached_group_owner_name")
                .remove("cached_group_image")
                .apply();
        Log.d("DMD2Lora", "[WebApiManager] Cleared cached group members");
    }

    /**
     * Force-claim this device. The next location update will include
     * the force_claim flag which overrides any device conflict.
     */
    public void forceClaimDevice() {
        // Sets the one-shot flag read by postUserDataToAdvHub and REQUIRE_USER_UPDATE, so the next
        // postLocationToAccount bypasses its throttle and sends the claim.
        pendingForceClaim = true;
        GroupGpxServer.REQUIRE_USER_UPDATE = true;
    }

    /**
     * Post location to the hub server. Throttled to avoid spamming.
     */
    public void postLocationToAccount(UserDataUpdateCallback mw, boolean sharingIsOn) {
        // Sends the user's state unless nothing changed: a post is skipped only when one has
        // already succeeded, no update is forced, the distance moved is 5 or less, share and help
        // state are unchanged and at most 5000 ms have passed. Example: moving 3 units after 4 s
        // with the same flags is skipped; the same at 6 s is sent.
        if (userInfo == null) {
            if (mw != null) mw.userUpdated();
            return;
        }

        if (mapInstance.location == null) {
            if (mw != null) mw.userUpdated();
            return;
        }

        mapInstance.runInBackgroundSlowMultiGroup(() -> {
            double distance;
            // Measured from the last attempt that passed the throttle, since lastUpdateTime is
            // stamped before the request runs.
            long lastT = System.currentTimeMillis() - lastUpdateTime;
            if (lastLocation != null) {
                distance = GpxUtils.Distance(lastLocation.getLatitude(), lastLocation.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
            } else {
                // On the first call the current position is remembered and a distance of 1000
                // guarantees the post is not skipped.
                lastLocation = mapInstance.location;
                distance = 1000;
            }
            boolean needHelp = mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("group_ride_i_need_help", false);
            if (sentOnce && !GroupGpxServer.REQUIRE_USER_UPDATE && !(distance > 5) && lastLocationShareState == sharingIsOn && lastNeedsHelp == needHelp && lastT <= 5000) {
                if (mw != null) mw.userUpdated();
                return;
            } else {
                lastUpdateTime = System.currentTimeMillis();
            }
            // The forced-update flag is cleared before posting, so a failed post does not force
            // the next one.
            GroupGpxServer.REQUIRE_USER_UPDATE = false;

            // postUserDataToAdvHub schedules its own background task, so this worker ends here.
            postUserDataToAdvHub(userInfo, mw, sharingIsOn);
        });
    }

    /**
     * Post user data (location, speed, share state) to the hub server,
     * including a "last_update" timestamp.
     */
    private void postUserDataToAdvHub(UserInfo userInfo, UserDataUpdateCallback mw, boolean sharingIsOn) {
        // Builds and posts the user's state. On 200 it records the snapshot the throttle compares
        // against; 409 reports deviceConflict with the other device's name; 401 clears the session
        // and reports error403. userUpdated is still called from finally on these paths.
        if (destroyed) {
            if (mw != null) mw.userUpdated();
            return;
        }

        if (userInfo == null || userInfo.getUserId() == null || userInfo.getUserId().isEmpty()) {
            if (mw != null) mw.userUpdated();
            return;
        }

        mapInstance.runInBackgroundSlowMultiGroup(() -> {
            if (destroyed) {
                if (mw != null) mw.userUpdated();
                return;
            }

            // Read once per instance from the first APK signature; "Could not get" is sent when
            // none can be read.
            if (appSource == null) {
                try {
                    String[] sign = LibraryUtilsKt.getApkSignatures(mapInstance.getContext());
                    if (sign != null && sign.length > 0) {
                        String sig = sign[0];
                        appSource = sig != null ? sig : "";
                    } else {
                        appSource = "";
                    }
                } catch (Throwable e) {
                    appSource = "";
                }
                if (appSource.isEmpty()) appSource = "Could not get";
            }

            JSONObject jObj = new JSONObject();
            try {
                jObj.put("_id", userInfo.getUserId());
                // The active group id comes from the map preferences through getLastGroupID.
                jObj.put("active_group_id", getLastGroupID());
                jObj.put("show_mph", mapInstance.getPreferencesManagerMap().getUseMiles());
                jObj.put("app_sig", appSource);
                jObj.put("playstore", String.valueOf(MapInstance.isPlayStoreInstall));
                jObj.put("map_license", String.valueOf(mapInstance.getLicensed()));
                jObj.put("device", android.os.Build.BRAND + " " + android.os.Build.MODEL);
                jObj.put("device_id", DeviceIdentity.getDeviceId(mapInstance.getContext()));
                jObj.put("device_name", DeviceIdentity.getDeviceName());

                boolean needHelp = mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("group_ride_i_need_help", false);
                jObj.put("help", needHelp);

                // Include force_claim if user requested device switch
                if (pendingForceClaim) {
                    // Cleared as soon as it is written into the body, so the claim is sent at most
                    // once even if this request then fails.
                    jObj.put("force_claim", true);
                    pendingForceClaim = false;
                }

                // Coordinates are sent as a "lat,lon" string, the same form
                // upsertGroupMemberFromJson reads back; speed is sent only while moving.
                if (sharingIsOn && mapInstance.location != null) {
                    jObj.put("location", mapInstance.location.getLatitude() + "," + mapInstance.location.getLongitude());
                    jObj.put("speed", mapInstance.moving ? String.valueOf(mapInstance.location.getSpeed()) : "0");
                    jObj.put("share_location", true);
                } else {
                    jObj.put("location", "");
                    jObj.put("speed", "0");
                    jObj.put("share_location", false);
                }
                // Sent as text milliseconds, the form upsertGroupMemberFromJson parses from
                // last_update.
                jObj.put("last_update", String.valueOf(System.currentTimeMillis()));
            } catch (JSONException e) {
                if (mw != null) mw.userUpdated();
                return;
            }

            JSONObject jOut = new JSONObject();
            try {
                // The payload is wrapped under a "data" key.
                jOut.put("data", jObj);
            } catch (JSONException ignored) {
            }

            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jOut.toString(), JSON);

            Request request = new Request.Builder()
                    .url(SERVER_URL + "api/location_update.php")
                    .post(requestBody)
                    .addHeader("Authorization", getBearerAuth())
                    .addHeader("Content-Type", "application/json")
                    .build();

            Call call = enqueueCall(request);
            try {
                if (destroyed) {
                    if (!call.isCanceled()) call.cancel();
                }

                if (destroyed) {
                    // The finally below reports userUpdated.
                    return;
                }

                try (Response response = call.execute()) {
                    if (!destroyed) {
                        // Only a 200 updates sentOnce and the snapshot; other codes leave them, so
                        // the throttle does not treat a failed post as sent.
                        if (response.code() == 200) {
                            sentOnce = true;
                            lastLocationShareState = sharingIsOn;
                            lastNeedsHelp = mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("group_ride_i_need_help", false);
                            lastLocation = mapInstance.location;
                        } else if (response.code() == 409) {
                            // Device conflict: another device is already tracking.
                            // Parse the response to get the active device name and
                            // notify the UI so it can show the conflict dialog.
                            String activeDeviceName = "";
                            // A missing or non-JSON body leaves the device name empty rather than
                            // skipping the callback.
                            try {
                                String bodyStr = null;
                                if (response.body() != null) {
                                    bodyStr = response.body().string();
                                }
                                if (bodyStr != null) {
                                    JSONObject rjObj = new JSONObject(bodyStr);
                                    activeDeviceName = rjObj.optString("active_device_name", "");
                                }
                            } catch (Exception ignored) {
                            }
                            if (mw != null) mw.deviceConflict(activeDeviceName);
                            return;
                        } else if (response.code() == 401) {
                            // Session expired -- clear cached user token
                            handleTokenExpired();
                            if (mw != null) mw.error403();
                            return;
                        }
                    }
                } catch (IOException ignored) {
                }
            } finally {
                // Both branches call userUpdated, so the finally reports on every exit,
                // including the destroyed exit above.
                if (mw != null && !destroyed)
                    mw.userUpdated();
                else if (mw != null)
                    mw.userUpdated();

                // Unregistered on every exit, including the destroyed return.
                activeCalls.remove(call);
                if (destroyed) {
                    if (!call.isCanceled()) call.cancel();
                }
            }
        });
    }

    // --------------------------- LORA RELAY ---------------------------------------------------/

    /**
     * Relay a LoRa-only group member's data to the server via the lora_relay.php
     * endpoint.
     */
    public void relayLoraUserToServer(String userId, double latitude, double longitude, double speed, boolean needsHelp, String groupId) {
        // Posts a member's position heard only over LoRa, along with speed, help state and group
        // id, as JSON numbers and a boolean. Missing ids or a destroyed instance send nothing, and
        // the reply is only logged.
        if (destroyed) return;
        if (userId == null || userId.isEmpty()) return;
        if (groupId == null || groupId.isEmpty()) return;

        mapInstance.runInBackgroundSlowMultiGroup(() -> {
            if (destroyed) return;
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("relay_user_id", userId);
                jObj.put("group_id", groupId);
                jObj.put("lat", latitude);
                jObj.put("lon", longitude);
                jObj.put("speed", speed);
                jObj.put("needs_help", needsHelp);

                MediaType JSON = MediaType.get("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(jObj.toString(), JSON);

                Request request = new Request.Builder()
                        .url(SERVER_URL + "api/lora_relay.php")
                        .post(requestBody)
                        .addHeader("Authorization", getBearerAuth())
                        .addHeader("Content-Type", "application/json")
                        .build();

                // A destroyed check after registration cancels the call even if onDestroy ran
                // while the body was being built.
                Call call = enqueueCall(request);
                try {
                    if (destroyed) {
                        if (!call.isCanceled()) call.cancel();
                        return;
                    }

                    try (Response response = call.execute()) {
                        Log.d("DMD2Lora", "[Relay] Posted LoRa-only user " + userId + " to server — response=" + response.code());
                    } catch (IOException e) {
                        Log.e("DMD2Lora", "[Relay] Network error relaying user " + userId, e);
                    }
                } finally {
                    activeCalls.remove(call);
                    if (destroyed) {
                        if (!call.isCanceled()) call.cancel();
                    }
                }
            } catch (JSONException e) {
                Log.e("DMD2Lora", "[Relay] JSON error for user " + userId, e);
            }
        });
    }

    /// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Deprecated
    private String getDencryptLocation(String locationString) {
        // Three cases: a string with a comma is returned as is; a string containing '%' or '@'
        // goes through a fixed chain of single-character replacements, each applied to the result
        // of the one before, so their order matters; anything else is returned unchanged.
        if (locationString == null || locationString.isEmpty()) return "";
        // plain "lat,lon" strings are returned as-is
        if (locationString.contains(",")) return locationString;
        // '%' or '@' marks an encoded location, otherwise return string directly.
        if (locationString.contains("%") || locationString.contains("@"))
            return locationString.replace("x", "1").replace("y", "2").replace("_", "3")
                    .replace("!", "4").replace("J", "5").replace("o", "6").replace("q", "7")
                    .replace("*", "8").replace(")", "9").replace("d", "0").replace("%", ",").replace("@", "-");
        return locationString;
    }

    @Deprecated
    private String getEncryptLocation(String locationString) {
        // Returns its input unchanged.
        return locationString;
    }

    // Escapes the text inside quoted spans of a string: for each match, the inner text goes
    // through Escaped twice, and the quote before it and the closing quote plus the following
    // character are kept.
    public static class FixedJson {
        private final String target;
        private final Pattern pattern;

        public FixedJson(String target) {
            // The default pattern matches a quote, the shortest text, a quote, then one character
            // that is neither a word character nor a quote. In "say \"hi\", ok" it matches
            // "\"hi\"," with group 1 = hi; text with no such span is never matched.
            this(target, Pattern.compile("\"(.+?)\"[^\\w\"]"));
        }

        public FixedJson(String target, Pattern pattern) {
            this.target = target;
            this.pattern = pattern;
        }

        /**
         * Offsets rebuild each match around the escaped group: the prefix is group(0) up to
         * start(1), and the suffix is the last end(0)-end(1) characters. For the match "\"hi\","
         * at offsets 4 to 9 with group 1 at 5 to 7, the prefix is the opening quote and the suffix
         * is the closing quote plus the comma.
         */
        public String value() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Matcher.replaceAll with a function is only available from API 34, so older
                // devices take the appendReplacement loop below, which builds the same text. In
                // both paths the returned string is read as a replacement string, so each
                // backslash pair is reduced to one backslash and a '$' followed by 0 or 1 is read
                // as a group reference; any other '$' is kept as written. Example: for the input
                // "a\b". the inner text is escaped twice to
                // a\\\\b, and after the replacement step the output is "a\\b".
                return pattern.matcher(target).replaceAll(matchResult -> literalDollars(
                        matchResult.group(0).substring(0, matchResult.start(1) - matchResult.start(0)) +
                                new Escaped((new Escaped(matchResult.group(1))).value()).value() +
                                matchResult.group(0).substring(matchResult.group(0).length() - (matchResult.end(0) - matchResult.end(1))))
                );
            }
            // appendReplacement copies the text between matches unchanged, and appendTail adds
            // whatever follows the last match.
            Matcher matcher = pattern.matcher(target);
            StringBuffer result = new StringBuffer();
            while (matcher.find())
                matcher.appendReplacement(result, literalDollars(
                        matcher.group(0).substring(0, matcher.start(1) - matcher.start(0)) +
                                (new Escaped((new Escaped(matcher.group(1))).value())).value() +
                                Objects.requireNonNull(matcher.group(0)).substring(matcher.group(0).length() - (matcher.end(0) - matcher.end(1))))
                );
            matcher.appendTail(result);
            return result.toString();
        }

        // Marks each '$' that is not a group 0 or 1 reference as a literal in a replacement string.
        private static String literalDollars(String replacement) {
            // Example: "a$b" becomes "a\\$b", which the replacement step turns back into "a$b";
            // "$1" is left as is and is read as group 1.
            return replacement.replaceAll("\\$(?![01])", "\\\\\\$");
        }
    }

    // Puts a backslash before each backslash or double quote; for example a"b\c becomes a\"b\\c.
    public static class Escaped {
        private final String target;
        private final Pattern pattern;

        public Escaped(String target) {
            this(target, Pattern.compile("[\\\\\"]"));
        }

        public Escaped(String target, Pattern pattern) {
            this.target = target;
            this.pattern = pattern;
        }

        public String value() {
            // In the replacement "\\\\$0", the escaped backslash is a literal backslash and $0
            // inserts the matched character.
            return pattern.matcher(target).replaceAll("\\\\$0");
        }
    }

    // ─── Navigate-to-Destination (Website Command) ──────────────────────────

    /**
     * Callback interface for navigation destination responses.
     */
    public interface NavigateToCallback {
        /**
         * checkNavigateToDestination posts both methods to the main thread.
         */
        void onDestinationAvailable(String destinationId, double lat, double lng, String name);

        void onNoDestination();
    }

    /**
     * Start polling the server for navigation destinations from the website.
     * <p>
     * Polls every 10 seconds. When a pending destination exists, shows a dialog
     * with "Go!" / "Dismiss" options. Only one popup at a time.
     */
    public void startNavDestinationPolling() {
        // Starts a single-thread scheduler that first runs after 5 s, then 10 s after each run
        // ends. Each run skips while a destination dialog is open or no token is saved, otherwise
        // it asks the server and opens the dialog when a destination arrives.
        if (navDestPollingStarted || destroyed) return;
        navDestPollingStarted = true;

        Log.d("DMD2Nav", "[NavDest] Polling started");
        navDestScheduler = Executors.newSingleThreadScheduledExecutor();
        // checkNavigateToDestination only enqueues its request, so each run ends at once and the
        // 10 s delay counts from sending, not from the reply.
        navDestScheduler.scheduleWithFixedDelay(() -> {
            if (destroyed || navDestDialogShowing) return;
            String token = getSavedUserToken();
            if (token == null || token.isEmpty()) {
                Log.d("DMD2Nav", "[NavDest] No token, skipping");
                return;
            }
            Log.d("DMD2Nav", "[NavDest] Checking...");
            checkNavigateToDestination(new NavigateToCallback() {
                @Override
                public void onDestinationAvailable(String destId, double lat, double lng, String name) {
                    Log.d("DMD2Nav", "[NavDest] Destination found: " + name + " (" + lat + "," + lng + ")");
                    // Checked again on the main thread because a dialog may have opened, or the
                    // instance been destroyed, while the request was in flight.
                    if (destroyed || navDestDialogShowing) return;
                    navDestDialogShowing = true;
                    showNavDestDialog(destId, lat, lng, name);
                }

                @Override
                public void onNoDestination() {
                    Log.d("DMD2Nav", "[NavDest] No destination");
                }
            });
        }, 5, 10, TimeUnit.SECONDS);
    }

    private void stopNavDestinationPolling() {
        // Resetting the flag would allow a restart, but startNavDestinationPolling also refuses
        // once destroyed is set.
        navDestPollingStarted = false;
        ScheduledExecutorService s = navDestScheduler;
        if (s != null) {
            try {
                // shutdownNow drops scheduled runs and interrupts a running one; a request already
                // enqueued with OkHttp is not affected by it.
                s.shutdownNow();
            } catch (Throwable ignored) {
            }
            navDestScheduler = null;
        }
    }

    /**
     * Show the navigation destination dialog on the main thread.
     */
    private void showNavDestDialog(String destinationId, double lat, double lng, String name) {
        // Runs on the main thread and replaces any open destination dialog. "Go!" accepts and
        // starts navigation; any other input dismisses. navDestDialogShowing is cleared when the
        // user answers or the dialog fails to open, which lets polling resume.
        mainThreadHandler.post(() -> {
            if (destroyed) {
                navDestDialogShowing = false;
                return;
            }
            try {
                if (navDestDialog != null) {
                    navDestDialog.close();
                    navDestDialog = null;
                }

                dialogOutput dialogOut = input -> {
                    if (navDestDialog != null) {
                        navDestDialog.close();
                        navDestDialog = null;
                    }
                    // The choice is matched against the button label, so the two must stay the
                    // same.
                    if ("Go!".equals(input)) {
                        respondToNavDestination(destinationId, "accept");
                        GeoPoint destPoint = new GeoPoint(lat, lng);
                        mapInstance.getModulesController().getMap().navigateToLocation(destPoint);
                    } else {
                        respondToNavDestination(destinationId, "dismiss");
                    }
                    navDestDialogShowing = false;
                };

                navDestDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                        dialogOut,
                        "Navigate To",
                        "Navigate to \"" + name + "\"?\n\nThis destination was set from the DMD HUB website.",
                        "Go!", "Dismiss",
                        AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),
                        true
                );
            } catch (Exception e) {
                Log.e("DMD2Nav", "[NavDest] Dialog error: " + e.getMessage());
                navDestDialogShowing = false;
            }
        });
    }

    /**
     * Check for a pending navigation destination from the website.
     * <p>
     * Requires a saved user token. The endpoint uses token-only auth --
     * no user_id in the URL.
     */
    public void checkNavigateToDestination(NavigateToCallback callback) {
        // Asynchronous: the request is enqueued and the callback methods are posted to the main
        // thread. Any failure, non-2xx status, missing field or a destination id equal to the last
        // dismissed one ends in onNoDestination.
        if (destroyed || callback == null) return;

        String token = getSavedUserToken();
        if (token == null || token.isEmpty()) return;

        // HttpUrl.parse returns null for a malformed URL, in which case nothing is sent and no
        // callback runs.
        HttpUrl url = HttpUrl.parse(SERVER_URL + "api/navigate-to.php");
        if (url == null) return;

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)
                .get()
                .build();

        Call call = enqueueCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                activeCalls.remove(call);
                Log.d("DMD2Nav", "[NavDest] Request failed: " + e.getMessage());
                mainThreadHandler.post(callback::onNoDestination);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                activeCalls.remove(call);
                // try-with-resources closes the body on every path, including the early return for
                // a dismissed id.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        String bodyStr = body.string();
                        // Only the first 200 characters are logged.
                        Log.d("DMD2Nav", "[NavDest] Response: " + bodyStr.substring(0, Math.min(bodyStr.length(), 200)));
                        JSONObject json = new JSONObject(bodyStr);

                        // Response format: { "success": true, "data": {...Destination...} }
                        boolean success = json.optBoolean("success", false);
                        if (success && json.has("data")) {
                            JSONObject destData = json.getJSONObject("data");
                            boolean hasDest = destData.optBoolean("has_destination", false);
                            if (hasDest) {
                                // getJSONObject, getString and getDouble throw when a field is
                                // missing, and the catch below turns that into onNoDestination.
                                JSONObject dest = destData.getJSONObject("destination");
                                String destId = dest.getString("id");

                                // Skip if the user already dismissed this destination
                                if (destId.equals(lastDismissedDestId)) {
                                    mainThreadHandler.post(callback::onNoDestination);
                                    return;
                                }

                                double lat = dest.getDouble("lat");
                                double lng = dest.getDouble("lng");
                                String name = dest.optString("name", "Unknown");
                                mainThreadHandler.post(() -> callback.onDestinationAvailable(destId, lat, lng, name));
                            } else {
                                mainThreadHandler.post(callback::onNoDestination);
                            }
                        } else {
                            mainThreadHandler.post(callback::onNoDestination);
                        }
                    } else {
                        Log.d("DMD2Nav", "[NavDest] HTTP " + response.code());
                        mainThreadHandler.post(callback::onNoDestination);
                    }
                } catch (Exception e) {
                    mainThreadHandler.post(callback::onNoDestination);
                }
            }
        });
    }

    /**
     * Respond to a navigation destination popup (accept or dismiss).
     * <p>
     * Requires a saved user token. The endpoint uses token-only auth.
     */
    public void respondToNavDestination(String destinationId, String action) {
        // Sends "accept" or "dismiss" for a destination, fire-and-forget. Only the latest
        // dismissed id is kept: after dismissing A and then B, A can appear again.
        if (destroyed || destinationId == null) return;
        // Track dismissed destinations so we don't re-show the same one
        if ("dismiss".equals(action)) {
            // Recorded before the token check, so the dismissal is remembered locally even when
            // nothing is sent.
            lastDismissedDestId = destinationId;
        }
        String token = getSavedUserToken();
        if (token == null || token.isEmpty()) return;

        try {
            JSONObject body = new JSONObject();
            body.put("action", action);
            body.put("destination_id", destinationId);

            Request request = new Request.Builder()
                    .url(SERVER_URL + "api/navigate-to.php")
                    .header("Authorization", "Bearer " + token)
                    .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                    .build();

            Call call = enqueueCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    activeCalls.remove(call);
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) {
                    activeCalls.remove(call);
                    // Closing the unread response releases its connection.
                    response.close();
                }
            });
        } catch (Exception ignored) {
        }
    }

    //##################################################################################################################

    public void onDestroy() {
        // Runs once: it stops polling, cancels tracked calls, empties the main-thread queue and
        // drops userInfo. The stored token, credentials and isLoggedIn are left as they are, and
        // since destroyed never resets, a new instance is needed afterwards.
        if (destroyed) return;
        destroyed = true;

        // Stop navigation destination polling
        stopNavDestinationPolling();

        // Cancel any in-flight OkHttp calls so worker threads don't block on network
        try {
            // Cancels a snapshot of the tracked calls, then clears the queue; workers blocked in
            // execute() are released with an IOException.
            for (Call c : new ArrayList<>(activeCalls)) {
                try {
                    if (c != null) {
                        if (!c.isCanceled()) c.cancel();
                    }
                } catch (Throwable ignored) {
                }
            }
            activeCalls.clear();
        } catch (Throwable ignored) {
        }

        try {
            // cancelAll, evictAll and closing the cache act on the client as a whole, so the
            // shared HubHttpClient instance is left untouched for its other users.
            if (client != null && client != HubHttpClient.getInstance()) client.dispatcher().cancelAll();
        } catch (Throwable ignored) {
        }
        try {
            if (client != null && client != HubHttpClient.getInstance()) client.connectionPool().evictAll();
        } catch (Throwable ignored) {
        }
        try {
            if (client != null && client != HubHttpClient.getInstance() && client.cache() != null) client.cache().close();
        } catch (Throwable ignored) {
        }

        // Clear main thread handler to prevent callbacks firing after destroy
        try {
            // Removes every pending post, including queued loginReply, setGroups and
            // session-expired callbacks, so none of them run after destroy.
            if (mainThreadHandler != null) mainThreadHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }

        try {
            groupFetchInProgress.set(false);
        } catch (Throwable ignored) {
        }
        // Resetting the throttle and flag means nothing carries over from this instance's refresh
        // state.
        lastGroupDataFetch = 0L;
        try {
            userInfo = null;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Validate registration email, password, display name with the HUB API
     */
    public void validateRegister(LoginCallback mw, final String email, final String password, final String displayname) {
        // Result codes sent to loginReply differ from validateLogin: 1 registered and logged in, 2
        // email already exists (409), 3 email not verified, 429 rate limited, 0 anything else.
        WeakReference<LoginCallback> wmw = new WeakReference<>(mw);
        if (destroyed) {
            if (mw != null) mainThreadHandler.post(() -> mw.loginReply(0));
            return;
        }

        if (client == null) client = HubHttpClient.getInstance();
        mapInstance.runInBackgroundSlowMultiGroup(() -> {
            if (destroyed) {
                LoginCallback wm1 = wmw.get();
                if (wm1 != null) mainThreadHandler.post(() -> wm1.loginReply(0));
                return;
            }

            JSONObject jsonObject = new JSONObject();
            // Password and display name both pass through FixedJson before JSONObject escapes them
            // again on serialisation.
            String pass = new FixedJson(password).value();
            String disp = new FixedJson(displayname).value();
            try {
                jsonObject.put("email", email.toLowerCase());
                jsonObject.put("password", pass);
                jsonObject.put("displayname", disp);
            } catch (JSONException e) {
                Log.v("RegisterResponse", "Exception1: " + e.getMessage());
            }

            MediaType JSON = MediaType.get("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(jsonObject.toString(), JSON);

            Request request = new Request.Builder()
                    .url(SERVER_URL + "api/account_register.php")
                    .post(requestBody)
                    .build();

            Call call = null;
            String reply = null;
            try {
                call = enqueueCall(request);

                if (destroyed) {
                    if (!call.isCanceled()) call.cancel();
                }
                if (destroyed) {
                    LoginCallback wm2 = wmw.get();
                    if (wm2 != null) mainThreadHandler.post(() -> wm2.loginReply(0));
                    return;
                }

                try (Response response = call.execute()) {
                    if (!destroyed) {
                        int responseCode = response.code();
                        if (response.body() != null) reply = response.body().string();

                        if (responseCode == 409) {
                            // Email exists
                            if (!destroyed) {
                                LoginCallback wm3 = wmw.get();
                                if (wm3 != null) mainThreadHandler.post(() -> wm3.loginReply(2));
                            }
                        } else if (responseCode == 429) {
                            // Rate limited
                            LoginCallback wm3 = wmw.get();
                            if (wm3 != null && !destroyed) mainThreadHandler.post(() -> wm3.loginReply(429));
                        } else if (responseCode == 502 || responseCode == 201 || responseCode == 400 || responseCode == 405 || responseCode == 204) {
                            // Server error or unexpected reply
                            if (!destroyed) {
                                LoginCallback wm3 = wmw.get();
                                if (wm3 != null) mainThreadHandler.post(() -> wm3.loginReply(0));
                            }
                        } else if (responseCode == 200) {
                            try {
                                JSONObject jObject = new JSONObject(reply);
                                // As in login, a missing email_verified counts as verified.
                                boolean emailVerified = jObject.optBoolean("email_verified", true);
                                if (!emailVerified) {
                                    if (!destroyed) {
                                        LoginCallback wm3 = wmw.get();
                                        if (wm3 != null) mainThreadHandler.post(() -> wm3.loginReply(3));
                                    }
                                } else {
                                    // Unlike validateLogin, credentials and token are stored only
                                    // once the email is verified.
                                    setSavedPassword(password);
                                    pref.edit().putString("webapi_id", extractId(jObject, "_id"))
                                            .putString("webapi_email", email.toLowerCase())
                                            .putString("webapi_display_name", jObject.optString("displayname", ""))
                                            .apply();
                                    // Store user token encrypted
                                    String newToken = jObject.optString("user_token", "");
                                    setSavedUserToken(newToken);

                                    // Created here when no login ran first; no avatar is set on
                                    // this path.
                                    if (userInfo == null) userInfo = new UserInfo();
                                    isLoggedIn = true;
                                    // Start navigation destination polling now that we have a valid session
                                    startNavDestinationPolling();
                                    userInfo.setUserEmail(jObject.optString("email", ""));
                                    userInfo.setUserDisplayName(jObject.optString("displayname", ""));
                                    userInfo.setUserId(extractId(jObject, "_id"));
                                    userInfo.setUserUrl(SERVER_URL + "users/view/" +
                                            userInfo.getUserId() + "/");

                                    if (!destroyed) {
                                        LoginCallback wm3 = wmw.get();
                                        if (wm3 != null) mainThreadHandler.post(() -> wm3.loginReply(1));
                                    }
                                }
                            } catch (Exception e) {
                                if (!destroyed) {
                                    LoginCallback wm3 = wmw.get();
                                    if (wm3 != null) mainThreadHandler.post(() -> wm3.loginReply(0));
                                }
                            }
                        } else {
                            if (!destroyed) {
                                LoginCallback wm3 = wmw.get();
                                if (wm3 != null) mainThreadHandler.post(() -> wm3.loginReply(0));
                            }
                        }
                    }
                } catch (IOException ignored) {
                    LoginCallback wm3 = wmw.get();
                    if (wm3 != null && !destroyed) mainThreadHandler.post(() -> wm3.loginReply(0));
                }

            } finally {
                // Unregisters the call on every exit and cancels it if a destroy happened
                // meanwhile.
                if (call != null) {
                    activeCalls.remove(call);
                    if (destroyed) {
                        if (!call.isCanceled()) call.cancel();
                    }
                }
            }
        });
    }
}
