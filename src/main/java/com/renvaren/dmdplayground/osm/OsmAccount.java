package com.renvaren.dmdplayground.osm;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;


/**
 * The signed-in OSM account: the OAuth token used to act on a user's behalf, the server it was
 * issued by, and what is known about the account for display, kept in SharedPreferences. The
 * access token is encrypted at rest with an AES key kept in the Android Keystore.
 *
 * <p>A sign-in in progress keeps its verifier, state and server until it completes or is cleared.
 */
public final class OsmAccount {

    public final SharedPreferences prefs;

    /** Lazily created AES key in the Android Keystore, used to encrypt the stored access token. */
    private static final String KEY_ALIAS = "dmd_osm_token_key";
    /** Cached plaintext of the last-loaded token, invalidated when the encrypted blob changes
     *  (sign-in, sign-out). Saves a Keystore + GCM decrypt on every read. */
    public static volatile String[] cachedToken;  // {blob, plainToken}
    /** Cached Keystore key, loaded once per process. */
    public static volatile SecretKey cachedKey;

    public OsmAccount(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("dmd_osm_account", Context.MODE_PRIVATE);
    }

    public boolean isSignedIn() {
        // Signed in means a stored blob exists. Whether it still decrypts is only found out in
        // getToken.
        return !prefs.getString("token", "").isEmpty();
    }

    public OsmEnvironment getServer() {
        // Falls back to LIVE when no server has been stored.
        return OsmEnvironment.fromName(prefs.getString("server", OsmEnvironment.LIVE.name()));
    }

    public String getToken() {
        String blob = prefs.getString("token", "");
        if (blob.isEmpty()) return "";
        // Fast path: same blob as last time.
        String[] c = cachedToken;
        // One volatile read gets blob and plaintext as a matched pair. A changed blob misses the
        // cache and is decrypted afresh.
        if (c != null && c[0].equals(blob)) return c[1];
        // Slow path: decrypt (Keystore round-trip).
        try {
            String plain = decrypt(blob);
            cachedToken = new String[]{blob, plain};
            return plain;
        } catch (Exception e) {
            // Decryption failed: key lost or blob corrupted. Sign out so the user re-auths.
            Log.w("OsmAccount", "OSM token could not be decrypted, signing out: " + e.getMessage());
            // Clears the whole account, including any pending sign-in, so isSignedIn turns false
            // and the caller gets "".
            signOut();
            return "";
        }
    }

    public String getDisplayName() {
        return prefs.getString("display_name", "");
    }

    public int getChangesetCount() {
        // The server's count at sign-in plus the changesets counted here since then. Only the
        // second part grows, through incrementChangesets.
        return prefs.getInt("changesets_at_login", 0) + prefs.getInt("dmd_changesets", 0);
    }

    /** Whether trace upload (write_gpx) was granted, or null when unknown. */
    public Boolean getTraces() {
        // "" means unknown. Only the exact values "yes" and "no" map to a Boolean.
        String v = prefs.getString("traces", "");
        if ("yes".equals(v)) return true;
        if ("no".equals(v)) return false;
        return null;
    }

    /** Records whether trace upload is permitted. */
    public void setTraces(boolean yes) {
        prefs.edit().putString("traces", yes ? "yes" : "no").apply();
    }

    /** The server a sign-in is waiting on, captured when its authorization was started. */
    public OsmEnvironment getPendingServer() {
        // Falls back to LIVE when no pending server has been stored.
        return OsmEnvironment.fromName(prefs.getString("pending_server", OsmEnvironment.LIVE.name()));
    }

    public String getPendingState() {
        return prefs.getString("pending_state", "");
    }

    public String getPendingVerifier() {
        return prefs.getString("pending_verifier", "");
    }

    /**
     * Start a sign-in: remember the verifier, state, and server, so the code the user pastes back
     * can be checked and exchanged.
     */
    public void savePendingLogin(OsmEnvironment server, String verifier, String state) {
        prefs.edit()
                .putString("pending_server", server.name())
                .putString("pending_verifier", verifier)
                .putString("pending_state", state)
                .apply();
    }

    /** Forget a sign-in that was started but not finished. */
    public void clearPendingLogin() {
        prefs.edit().remove("pending_verifier").remove("pending_state").remove("pending_server").apply();
    }

    /** Store a completed sign-in; returns false, storing nothing, when the token cannot be encrypted. */
    public boolean saveLogin(OsmEnvironment server, String token, String scope,
            OsmApiClient.UserDetails user) {
        final String encryptedToken;
        try {
            // Encrypting first means a failure returns before any preference is touched.
            encryptedToken = encrypt(token);
        } catch (Exception e) {
            Log.w("OsmAccount", "OSM token encryption failed, not stored: " + e.getMessage());
            return false;
        }
        // Completing a sign-in drops the pending verifier, state and server in the same edit. A
        // null user is stored as id 0, name "" and count 0.
        SharedPreferences.Editor edit = prefs.edit()
                .putString("token", encryptedToken)
                .putString("server", server.name())
                .putLong("user_id", user != null ? user.userId : 0)
                .putString("display_name", user != null ? user.displayName : "")
                .putInt("changesets_at_login", user != null ? user.changesetCount : 0)
                .putInt("dmd_changesets", 0)
                .remove("pending_verifier")
                .remove("pending_state")
                .remove("pending_server");
        // The granted scope, read as the "traces" permission: is write_gpx among the scopes
        // granted. That decides whether a trace can be uploaded at all.
        if (scope != null && !scope.trim().isEmpty()) {
            // Example: "read_prefs write_gpx" splits into [read_prefs, write_gpx] and gives "yes".
            // The match is exact, so a scope like "write_gpx_all" would not count.
            edit.putString("traces", Arrays.asList(scope.trim().split("\\s+")).contains("write_gpx") ? "yes" : "no");
        } else {
            // A blank scope leaves the traces permission unknown (getTraces returns null) rather
            // than "no".
            edit.remove("traces");
        }
        edit.apply();
        return true;
    }

    public void signOut() {
        // Cleared first, so a stale plaintext is never served once the blob is gone.
        cachedToken = null;
        prefs.edit()
                .remove("token")
                .remove("server")
                .remove("user_id")
                .remove("display_name")
                .remove("changesets_at_login")
                .remove("dmd_changesets")
                .remove("traces")
                .remove("pending_verifier")
                .remove("pending_state")
                .remove("pending_server")
                .apply();
    }

    public void incrementChangesets() {
        // Counts up from 0 after each sign-in, since saveLogin resets it.
        prefs.edit().putInt("dmd_changesets", prefs.getInt("dmd_changesets", 0) + 1).apply();
    }

    // ── token encryption (Android Keystore + AES/GCM) ────────────────────

    /** Encrypt a token for storage. Output is "ENC:base64iv:base64ciphertext". */
    public static String encrypt(String token) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        // The cipher picks the IV at init; none is supplied here. It is stored beside the
        // ciphertext because decrypt needs the same one.
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        return "ENC:" + Base64.encodeToString(iv, Base64.NO_WRAP)
                + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    }

    /** Decrypt a stored token. Input is "ENC:base64iv:base64ciphertext". */
    public static String decrypt(String stored) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!stored.startsWith("ENC:")) { throw new IOException("Unencrypted token"); }
        // Base64 never contains ':', so splitting at the first colon after "ENC:" yields exactly
        // the IV and the ciphertext.
        String[] parts = stored.substring(4).split(":", 2);
        if (parts.length != 2) { throw new IOException("Bad token format"); }
        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(parts[1], Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the tag written at encryption. A wrong key or an
        // altered blob makes doFinal throw, which getToken turns into a sign-out.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    /** Return the Keystore AES key for this alias, creating it on first use. */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        if (cachedKey != null) return cachedKey;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with null parameters, before its aliases can be
        // queried.
        ks.load(null);
        SecretKey key = null;
        if (ks.containsAlias(KEY_ALIAS)) {
            key = (SecretKey) ks.getKey(KEY_ALIAS, null);
        }
        // A missing alias or an unreadable key yields a fresh key. Blobs encrypted under the old
        // key then fail to decrypt.
        if (key == null) {
            KeyGenerator kg = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(false)
                    .setInvalidatedByBiometricEnrollment(false)
                    .build());
            key = kg.generateKey();
        }
        // Cached for the process, so later calls skip the Keystore lookup.
        cachedKey = key;
        return key;
    }
}
