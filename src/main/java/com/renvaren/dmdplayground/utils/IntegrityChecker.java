package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Build-integrity check and the network guard.
 *
 * <p>A build is UNOFFICIAL when its package was renamed, is not on the allowlist, or is signed
 * by a certificate outside the allowlist. Requests from such a build to one of the trusted
 * hosts are refused.
 */
public abstract class IntegrityChecker {

    /** Accepted official application ids. */
    public static final Set<String> ALLOWED_PACKAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.renvaren.dmdplayground",
            "com.renvaren.dmd2launcher",
            "com.renvaren.ridaventure"
    )));

    /** Accepted lowercase SHA-256 fingerprints of the official APK signing certificates. */
    public static final Set<String> ALLOWED_SIGNER_HASHES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ffaecca49bea4d65dfaa59af3c396ac1ab756107837917638bd706d64579ce56",
            "bd8b9414b6e33db25d4d1f587370ad16ee101af0c5284dbdffaf596361cd968c"
    )));

    /** Hosts that receive the integrity headers and are refused to unofficial builds. */
    public static final String[] TRUSTED_HOSTS = {
            "service.example",
            "portal.example",
            "files.example",
    };

    /**
     * Starts UNCHECKED, and only UNOFFICIAL blocks requests, so trusted hosts stay reachable until
     * verifyIntegrity classifies the build, or for good if that check throws.
     */
    public static volatile IntegrityLevel integrityLevel = IntegrityLevel.UNCHECKED;
    public static volatile String integrityReason = "";
    public static volatile String appPackage = "";
    /**
     * Header value sent as X-DMD-Signer; "unknown" until verifyIntegrity runs or when no signer
     * could be read.
     */
    public static volatile String signerHash = "unknown";

    public enum IntegrityLevel {
        UNCHECKED, OFFICIAL, UNOFFICIAL
    }

    // ------------------------------------------------------------------
    // Build classification
    // ------------------------------------------------------------------

    /** Outcome of {@link #evaluate}: the level plus which check decided it. */
    public static final class IntegrityResult {
        public final IntegrityLevel level;
        public final String reason;

        public IntegrityResult(IntegrityLevel level, String reason) {
            this.level = level;
            this.reason = reason;
        }
    }

    /**
     * Compare a package name, the expected package name and a set of signer-certificate hashes
     * to the allowlists and return the matching integrity result. A missing package name or
     * unreadable signers give UNCHECKED.
     */
    public static IntegrityResult evaluate(String packageName, String renamedFrom, Set<String> signerHashes) {
        // The order of checks decides the reason: an unreadable package wins, then rename, then
        // allowlist, then signer.
        if (packageName == null || packageName.isEmpty()) {
            return new IntegrityResult(IntegrityLevel.UNCHECKED, "package unreadable");
        }
        // A null or empty expected id skips the rename check; otherwise any other package id is
        // "renamed" before the allowlist is consulted.
        if (renamedFrom != null && !renamedFrom.isEmpty() && !packageName.equals(renamedFrom)) {
            return new IntegrityResult(IntegrityLevel.UNOFFICIAL, "renamed");
        }
        if (!ALLOWED_PACKAGES.contains(packageName)) {
            return new IntegrityResult(IntegrityLevel.UNOFFICIAL, "package");
        }
        // Unreadable signers are treated as unknown, not as unofficial.
        if (signerHashes == null || signerHashes.isEmpty()) {
            return new IntegrityResult(IntegrityLevel.UNCHECKED, "signer unreadable");
        }
        // One allowlisted certificate is enough. Null entries are skipped, and hashes are
        // lowercased so uppercase hex also matches.
        for (String h : signerHashes) {
            if (h != null && ALLOWED_SIGNER_HASHES.contains(h.toLowerCase(Locale.ROOT))) {
                return new IntegrityResult(IntegrityLevel.OFFICIAL, "");
            }
        }
        // Signers were readable but none is on the allowlist.
        return new IntegrityResult(IntegrityLevel.UNOFFICIAL, "signer");
    }

    /** Reason from the last classification; empty when the build is official or unchecked so far. */
    public static String getIntegrityReason() {
        return integrityReason;
    }

    /**
     * Adds the integrity headers for trusted hosts but never refuses a request, whatever the
     * integrity level.
     */
    public static Interceptor createSigningInterceptor() {
        return chain -> {
            Request request = chain.request();
            if (!isTrustedHost(request.url().host())) {
                return chain.proceed(request);
            }
            return chain.proceed(withIntegrityHeaders(request));
        };
    }

    /**
     * Two lowercase hex digits per byte, negative bytes included (0xFF gives "ff"), so a 32-byte
     * SHA-256 digest becomes the 64-character form used in ALLOWED_SIGNER_HASHES.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /**
     * Classify the running build, cache the result and log it.
     */
    public static void verifyIntegrity(Context context) {
        try {
            String pkg = context.getPackageName();
            Set<String> hashes = readSignerHashes(context, pkg);
            // Stays empty when the package name is null, so the header is never the string "null".
            appPackage = pkg != null ? pkg : "";
            signerHash = pickSignerHash(hashes);
            // The expected id here is compared first, so a build with any other package id ends as
            // UNOFFICIAL "renamed".
            IntegrityResult r = evaluate(pkg, "com.renvaren.dmd2launcher", hashes);
            integrityReason = r.reason;
            // Written after the reason: a reader that sees the new volatile level also sees the
            // matching reason.
            integrityLevel = r.level;
            Log.i("AppIntegrity", "Build integrity: " + r.level
                    + (r.reason.isEmpty() ? "" : " (" + r.reason + ")"));
            if (r.level == IntegrityLevel.UNOFFICIAL) {
                Log.w("AppIntegrity", "Unofficial build (" + r.reason + "): package " + pkg
                        + ", signer " + signerHash + " \u2014 our servers and licences are disabled in this copy");
            }
        } catch (Throwable t) {
            // Any failure leaves the previous level in place (UNCHECKED on first run), so nothing
            // gets refused.
            Log.w("AppIntegrity", "Integrity check skipped: " + t);
        }
    }

    // ------------------------------------------------------------------
    // Network guard
    // ------------------------------------------------------------------

    /**
     * Like {@link #createSigningInterceptor}, but requests to the trusted hosts from an
     * UNOFFICIAL build are refused. Other hosts pass through unchanged.
     */
    public static Interceptor createStrictInterceptor() {
        return chain -> {
            Request request = chain.request();
            if (!isTrustedHost(request.url().host())) {
                return chain.proceed(request);
            }
            // It is an IOException subclass, so it goes through the caller's normal
            // network-failure path rather than crashing.
            if (isUnofficial()) throw new UnofficialBuildException();
            return chain.proceed(withIntegrityHeaders(request));
        };
    }

    /**
     * Case-insensitive; exact host or a subdomain. "api.service.example" matches, but
     * "myservice.example" does not, thanks to the leading dot.
     */
    public static boolean isTrustedHost(String host) {
        if (host == null || host.isEmpty()) return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String trusted : TRUSTED_HOSTS) {
            if (host.equals(trusted) || host.endsWith("." + trusted)) return true;
        }
        return false;
    }

    public static boolean isUnofficial() {
        return integrityLevel == IntegrityLevel.UNOFFICIAL;
    }

    public static String pickSignerHash(Set<String> hashes) {
        if (hashes == null || hashes.isEmpty()) return "unknown";
        for (String h : hashes) {
            // Exact comparison without lowercasing; this works because readSignerHashes stores
            // toHex output, which is already lowercase.
            if (ALLOWED_SIGNER_HASHES.contains(h)) return h;
        }
        // No allowlisted hash: the first in HashSet iteration order, which is unspecified when
        // there are several signers.
        return hashes.iterator().next();
    }

    /**
     * Add «X-DMD-App» and «X-DMD-Signer» to a trusted-host HttpURLConnection; refuses
     * the connection in an unofficial build.
     */
    public static void addIntegrityHeaders(HttpURLConnection connection) throws UnofficialBuildException {
        // Other hosts are left untouched, and they stay reachable even from an unofficial build.
        if (!isTrustedHost(connection.getURL().getHost())) return;
        if (isUnofficial()) throw new UnofficialBuildException();
        connection.setRequestProperty("X-DMD-App", appPackage);
        connection.setRequestProperty("X-DMD-Signer", signerHash);
    }

    /**
     * Read sha256 fingerprints of every signing certificate of the given
     * installed package. Returns null on any failure so the caller
     * degrades to UNCHECKED instead of crashing.
     */
    public static Set<String> readSignerHashes(Context context, String pkg) {
        try {
            if (pkg == null) return null;
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signing = info.signingInfo;
            if (signing == null) return null;
            Signature[] sigs = signing.getApkContentsSigners();
            if (sigs == null || sigs.length == 0) return null;
            Set<String> out = new HashSet<>();
            // digest() resets the instance after each call, so one MessageDigest serves every
            // signer.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : sigs) {
                out.add(toHex(md.digest(s.toByteArray())));
            }
            return out;
        } catch (Exception e) {
            Log.w("AppIntegrity", "Could not read signing certificates: " + e);
            return null;
        }
    }

    /**
     * header() replaces any existing value of the same name rather than adding a second one.
     */
    public static Request withIntegrityHeaders(Request request) {
        return request.newBuilder()
                .header("X-DMD-App", appPackage)
                .header("X-DMD-Signer", signerHash)
                .build();
    }

    public static final class UnofficialBuildException extends IOException {
        public UnofficialBuildException() {
            super("Unofficial DMD2 build: our servers are not available to this copy");
        }
    }
}
