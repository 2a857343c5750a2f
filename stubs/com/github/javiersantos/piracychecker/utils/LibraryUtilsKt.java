// Stand-in for the piracychecker library (com.github.javiersantos:piracychecker), which no registry serves.
package com.github.javiersantos.piracychecker.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The app's signing certificates, each as the Base64 of its SHA-1 digest. */
public class LibraryUtilsKt {

    @SuppressWarnings("deprecation")
    public static String[] getApkSignatures(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null) return new String[0];
            String[] out = new String[signatures.length];
            MessageDigest sha = MessageDigest.getInstance("SHA");
            for (int i = 0; i < signatures.length; i++) {
                out[i] = Base64.encodeToString(sha.digest(signatures[i].toByteArray()), Base64.DEFAULT).trim();
            }
            return out;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return new String[0];
        }
    }
}
