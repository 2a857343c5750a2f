/*
 * Reads a file at the given path, decrypts it in one step with AES in CBC mode, PKCS5 padding and
 * a fixed IV, and returns the plain bytes. Any failure, from a missing file to bad padding, is
 * logged and yields an empty array, so callers test the length instead of catching.
 */
package com.renvaren.dmd2_utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Decrypt {

    public static byte[] decryptedGPX(String fileLocation){
        byte[] decrypted = new byte[0];
        try {
            // placeholder: 16-byte AES key
            byte[] key = new byte[16];
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            byte[] ivBytes = new byte[] { (byte)0x00, (byte)0x66, (byte)0x55, (byte)0x44, (byte)0x33, (byte)0x22, (byte)0x11, (byte)0x00, (byte)0x00, (byte)0x11, (byte)0x22, (byte)0x33, (byte)0x44, (byte)0x55, (byte)0x77, (byte)0x77 };
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            InputStream is = new FileInputStream(fileLocation);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                int read;
                // The whole file is buffered first because doFinal needs the complete ciphertext
                // to strip the padding, so memory grows with file size.
                while ((read = is.read()) != -1) {
                    baos.write(read);
                }
            } finally {
                is.close();
            }

            // Ciphertext whose length is not a multiple of 16 bytes, or whose padding does not
            // check, makes doFinal throw, leaving the empty array to be returned.
            decrypted = cipher.doFinal(baos.toByteArray());
            Log.v("EventMode", "Decrypted GPX File");
        }catch (Exception e){
            Log.e("EventMode", "Failed to decrypt GPX file", e);
        }
        return decrypted;
    }

}
