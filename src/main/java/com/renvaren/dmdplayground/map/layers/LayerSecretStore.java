/*
 * Keeps each layer's Credentials encrypted in a private prefs file keyed by layer id, using
 * AES-GCM under one Android Keystore key. writeSecret turns the credentials into JSON and encrypt
 * wraps it into a prefixed envelope of IV and cipher text. readSecret reverses this through
 * decrypt and Credentials.fromJson. getOrCreateKey loads the key from the Keystore, or generates
 * it on first use, and keeps it in a static field for later calls. The read, write and move
 * methods are synchronized on the store instance.
 */
package com.renvaren.dmdplayground.map.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;


/**
 * Android Keystore encryption of the secrets (API keys, tokens) of added layers
 *
 * <p>The cipher text sits in a prefs file, encrypted with AES-GCM under a Keystore key. Without
 * a usable crypto stack secrets are NOT saved, instead of falling back to plain text
 */
public final class LayerSecretStore {

    private static final String PREFS = "map_layer_secrets";
    private static final String KEY_ALIAS = "dmd_map_layer_secrets_v1";
    private static final String PREFIX = "gcm1:";

    /**
     * Created lazily by getInstance; the constructor uses only the application context to open the
     * prefs.
     */
    public static LayerSecretStore instance;
    /**
     * Set by getOrCreateKey after the first lookup or generation, so later calls skip the
     * Keystore.
     */
    public static SecretKey cachedKey;

    public final SharedPreferences prefs;

    public LayerSecretStore(@NonNull Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized LayerSecretStore getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new LayerSecretStore(context);
        }
        return instance;
    }

    /** the layer's secret, or null - no entry, empty entry, or broken one is the same */
    @Nullable
    public synchronized Credentials readSecret(@Nullable String layerId) {
        if (layerId == null) {
            return null;
        }
        // The layer id itself is the prefs key.
        String stored = prefs.getString(layerId, null);
        if (stored == null) {
            return null;
        }
        // Any failure in decryption, the GCM tag check or JSON parsing is logged by exception
        // class name only, never with the secret, and reads as no secret.
        try {
            return Credentials.fromJson(new JSONObject(decrypt(stored)));
        } catch (Exception e) {
            Log.w("LayerSecretStore", "secret for a layer could not be read: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /** @return false if the id is null or the secret could not be encrypted */
    public synchronized boolean writeSecret(@Nullable String layerId, @Nullable Credentials secret) {
        if (layerId == null) {
            return false;
        }
        // An empty secret deletes the entry instead of storing it, and counts as success;
        // readSecret then returns null.
        if (secret == null || secret.isEmpty()) {
            prefs.edit().remove(layerId).apply();
            return true;
        }
        try {
            // Secrets are written only in encrypted form. If the Keystore or the cipher fails,
            // nothing is written and any old entry stays.
            String envelope = encrypt(secret.toJson().toString());
            prefs.edit().putString(layerId, envelope).apply();
            return true;
        } catch (Exception e) {
            Log.e("LayerSecretStore", "secret could not be encrypted: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /** moves a secret from a source id to a target id; a secret already at the target is kept */
    public synchronized void moveSecret(@NonNull String fromId, @NonNull String toId) {
        // Going through readSecret and writeSecret re-encrypts the secret under a fresh IV. The
        // source entry is removed in every case, even when the target already had a secret.
        Credentials secret = readSecret(fromId);
        if (secret != null && readSecret(toId) == null) {
            writeSecret(toId, secret);
        }
        prefs.edit().remove(fromId).apply();
    }

    public static String encrypt(@NonNull String plain) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException,  BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // AES/GCM/NoPadding matches the block mode and padding that getOrCreateKey restricts the
        // key to.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        // The IV is chosen by the cipher during init. It must be stored next to the cipher text
        // because decrypt needs the same IV.
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The envelope is the prefix, the Base64 IV, a colon, then the Base64 cipher text with its
        // GCM tag. Base64 contains no colon, so decrypt can split on the first one.
        return PREFIX + Base64.encodeToString(iv, Base64.NO_WRAP)
                + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    public static String decrypt(@NonNull String envelope) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException,  BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!envelope.startsWith(PREFIX)) {
            // Entries without the prefix are refused
            Log.w("LayerSecretStore", "not encrypted");
            return null;
        }
        String rest = envelope.substring(PREFIX.length());
        // Limit 2 splits at the first colon only, giving the IV part and the cipher-text part.
        String[] parts = rest.split(":", 2);
        if (parts.length != 2) {
            Log.w("LayerSecretStore", "bad format");
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits. A changed cipher text or a different key makes
        // doFinal throw instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        SecretKey cached = cachedKey;
        if (cached != null) {
            return cached;
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with null parameters, before its aliases can be
        // queried.
        keyStore.load(null);
        SecretKey key = null;
        if (keyStore.containsAlias(KEY_ALIAS)) {
            key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        // A key is generated when the alias is missing or yields no key. It needs no user
        // authentication, so it can be used without the user unlocking anything.
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(false)
                    .setInvalidatedByBiometricEnrollment(false)
                    .build();
            generator.init(spec);
            key = generator.generateKey();
        }
        cachedKey = key;
        return key;
    }
}
