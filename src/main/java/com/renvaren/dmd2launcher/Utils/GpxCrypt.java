package com.renvaren.dmd2launcher.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption at rest of downloaded GPX files (.gpxe): a 6-byte MAGIC, a 16-byte random IV, then
 * the GPX bytes under AES/CTR with the app's key. CTR lets the map parse a file while it is
 * decrypted as a stream.
 */
public final class GpxCrypt {
    static final byte[] MAGIC = "DMDGE1".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_LENGTH = 16;

    private GpxCrypt() {}

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.renvaren.dmd2launcher.gpx".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /** True when the file starts with MAGIC; false for plain files and unreadable paths. */
    public static boolean isEncryptedGpx(String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] head = new byte[MAGIC.length];
            return in.read(head) == MAGIC.length && Arrays.equals(head, MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    /** The encrypted file's content, or null when encryption fails. */
    public static byte[] encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain);
            byte[] out = new byte[MAGIC.length + IV_LENGTH + body.length];
            System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
            System.arraycopy(iv, 0, out, MAGIC.length, IV_LENGTH);
            System.arraycopy(body, 0, out, MAGIC.length + IV_LENGTH, body.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the header of an encrypted file from in and returns the plain GPX stream. */
    public static InputStream decryptingStream(InputStream in) throws IOException {
        byte[] header = new byte[MAGIC.length + IV_LENGTH];
        int read = 0;
        while (read < header.length) {
            int n = in.read(header, read, header.length - read);
            if (n < 0) throw new IOException("Encrypted GPX too short");
            read += n;
        }
        if (!Arrays.equals(Arrays.copyOf(header, MAGIC.length), MAGIC)) {
            throw new IOException("Not an encrypted GPX");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOfRange(header, MAGIC.length, header.length)));
            return new CipherInputStream(in, cipher);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
