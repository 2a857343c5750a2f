package com.renvaren.dmdplayground.hub.lora;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.SystemClock;
import android.util.Log;

/**
 * Gate that only lets LoRa traffic proceed if the installed LoRa service
 * is signed by the expected certificate.
 */
public abstract class LoraSignatureGuard {

    /*
     * SHA-256 of the signing certificate that the LoRa service is expected
     * to be signed with. If this does not match the installed service
     * (or the service is missing), the LoRa path stays blocked.
     */
    public static final byte[] expectedCertificate = {
        (byte) 0xFF, (byte) 0xAE, (byte) 0xCC, (byte) 0xA4, (byte) 0x9B, (byte) 0xEA, (byte) 0x4D, (byte) 0x65,
        (byte) 0xDF, (byte) 0xAA, (byte) 0x59, (byte) 0xAF, (byte) 0x3C, (byte) 0x39, (byte) 0x6A, (byte) 0xC1,
        (byte) 0xAB, (byte) 0x75, (byte) 0x61, (byte) 0x07, (byte) 0x83, (byte) 0x79, (byte) 0x17, (byte) 0x63,
        (byte) 0x8B, (byte) 0xD7, (byte) 0x06, (byte) 0xD6, (byte) 0x45, (byte) 0x79, (byte) 0xCE, (byte) 0x56
    };


    /*Decodes a hex string into a byte array.*/
    public static byte[] hexToBytes(String hex) {
        // Odd-length input drops the last character, and a non-hex pair throws
        // NumberFormatException. Example: "0aFF" gives {0x0A, 0xFF}.
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /*Combines the results of the individual signature checks*/
    public static boolean allChecksPass(boolean certOk, String bridgePerm, boolean bridgePermSigned) {
        // A null defining package keeps the gate closed even if both flags are true.
        return certOk && (bridgePerm != null) && bridgePermSigned;
    }

    /*Core signature check logic against the expected certificate*/
    public static boolean isServiceSigned(PackageManager pm)
    {
        // Any exception from PackageManager is caught and reported as "not signed", so a failure
        // here closes the gate.
        try {
            byte[] fingerprint = expectedCertificate;
            // 1. Service package must be signed with the expected certificate (SHA-256).
            boolean certOk = pm.hasSigningCertificate(
                    "com.renvaren.dmdLora", fingerprint, PackageManager.CERT_INPUT_SHA256);
            // 2. The LoRa-bridge permission must be defined by a package signed with
            //    the same certificate.
            String bridgeDefiningPkg = null;
            boolean bridgePermSigned = false;
            try {
                PermissionInfo pi = pm.getPermissionInfo(
                        "com.renvaren.dmdlora.permission.LORA_BRIDGE", 0);
                bridgeDefiningPkg = pi.packageName;
                // The permission is only trusted if the package that defines it has the same
                // certificate as the service.
                bridgePermSigned = bridgeDefiningPkg != null
                        && pm.hasSigningCertificate(bridgeDefiningPkg, fingerprint,
                        PackageManager.CERT_INPUT_SHA256);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Permission isn't defined by anything installed — leave gate closed.
            }
            return allChecksPass(certOk, bridgeDefiningPkg, bridgePermSigned);
        } catch (Exception ignored) {
            return false;
        }
    }

    /*Caches result for 60s to avoid repeated PackageManager queries*/
    public static volatile long lastCheckMillis = -1L; // elapsedRealtime of last check; -1 = never
    public static volatile boolean loraAvailable = false; // cached result of that check
    public static volatile boolean warnedMissing = false; // log the "off" path only once

    /*1-minute window before re-checking the signature.*/
    private static final long CACHE_WINDOW_MS = 60_000L;

    /**
     * This forces the next isLoraAvailable call to re-check. It does not reset warnedMissing.
     */
    public static void invalidateCache() {
        lastCheckMillis = -1L;
    }

    public static boolean isLoraAvailable(Context context) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so wall-clock changes do not stretch or shorten the 60 s
        // window. The -1 sentinel always fails the first test.
        if (lastCheckMillis >= 0 && (now - lastCheckMillis) < CACHE_WINDOW_MS) {
            return loraAvailable;
        }

        // Two threads can both pass the window test and both run the check. The last writer wins.
        boolean nowAvailable = isServiceSigned(context.getPackageManager());
        // loraAvailable is written before lastCheckMillis. A reader that sees the new timestamp
        // therefore also sees the new result.
        loraAvailable = nowAvailable;
        lastCheckMillis = now;
        if (nowAvailable) {
            // Re-arm the warn-once latch so a later transition to "off" re-logs.
            warnedMissing = false;
        } else if (!warnedMissing) {
            warnedMissing = true;
            Log.w("DMD2PGLora",
                    "LoRa off: com.renvaren.dmdLora is missing or not signed by DMD — not talking to it");
        }

        return nowAvailable;
    }
}
