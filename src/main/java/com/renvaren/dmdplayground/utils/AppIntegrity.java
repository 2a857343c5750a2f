package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
 * Build-integrity verdict for this build.
 * <p>
 * Our servers (every host under {@link #OUR_DOMAINS}) are blocked for builds judged unofficial.
 * An official build keeps its package ({@link #OFFICIAL_PACKAGES}) and release-signing
 * certificate ({@link #OFFICIAL_SIGNERS}); the package and a signer are sent as headers with
 * every request to our hosts.
 * <p>
 * Gates:
 * <ul>
 *   <li>OkHttp — {@link #interceptor()} / {@link #headersInterceptor()}</li>
 *   <li>plain {@link HttpURLConnection} — {@link #prepare}</li>
 *   <li>anything else can ask {@link #isUnofficial()}</li>
 * </ul>
 * Call {@link #init} before anything reads the verdict.
 */
public final class AppIntegrity {

    private static final String TAG = "AppIntegrity";

    /** Our end-to-end header: the package that made the request. */
    public static final String HEADER_APP = "X-DMD-App";
    /** Our end-to-end header: the signing-certificate SHA-256 that made the request. */
    public static final String HEADER_SIGNER = "X-DMD-Signer";

    /** App-ids an official build may ship under. */
    static final Set<String> OFFICIAL_PACKAGES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "com.renvaren.dmdplayground",
                    "com.renvaren.dmd2launcher")));

    /**
     * SHA-256 (lower-case hex) of the DER-encoded release-signing certificates. A build is
     * official iff some APK-content signer matches here and (see {@link #evaluate}) its package
     * passes the package checks.
     */
    static final Set<String> OFFICIAL_SIGNERS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "ffaecca49bea4d65dfaa59af3c396ac1ab756107837917638bd706d64579ce56",
                    "bd8b9414b6e33db25d4d1f587370ad16ee101af0c5284dbdffaf596361cd968c")));

    /** Our server domains (subdomains included) that get the identifying headers. Others untouched. */
    private static final String[] OUR_DOMAINS = {
            "app-hub.example",
            "nav-service.example",
            "maps-cdn.example"
    };

    public enum Verdict { UNCHECKED, OFFICIAL, UNOFFICIAL }

    /**
     * Volatile because the interceptors and prepare() read these fields on network threads while
     * init() writes them.
     */
    private static volatile Verdict verdict = Verdict.UNCHECKED;
    private static volatile String reason = "";
    /** Package whose manifest is running — sent as {@link #HEADER_APP} (the runtime identity). */
    private static volatile String runtimePackage = "";
    /** One APK-content signer, sent as {@link #HEADER_SIGNER}; an official one is preferred. */
    private static volatile String signerHeader = "unknown";

    /** Thrown instead of reaching our servers when the build is unofficial. */
    public static final class UnofficialBuildException extends IOException {
        public UnofficialBuildException() {
            super("Unofficial DMD2 build: our servers are not available to this copy");
        }
    }

    private AppIntegrity() { /* static */ }

    /**
     * Read identity + signing certificates and compute the verdict. Never throws; on trouble
     * before a verdict is computed it stays {@link Verdict#UNCHECKED} and nothing is blocked.
     */
    public static void init(@NonNull Context context) {
        try {
            String pkg = context.getPackageName();
            Set<String> signers = readSigners(context, pkg);
            // Header values are set before evaluating, so requests carry the package and a signer
            // whatever the verdict.
            runtimePackage = pkg != null ? pkg : "";
            signerHeader = pickSignerHeader(signers);
            // The running package must equal the launcher's package.
            String launcherPackage = "com.renvaren.dmd2launcher";
            // Only UNOFFICIAL blocks anything; an UNCHECKED result leaves every request allowed.
            Result result = evaluate(pkg, launcherPackage, signers);
            verdict = result.verdict;
            reason = result.reason;
            Log.i(TAG, "Build integrity: " + result.verdict
                    + (result.reason.isEmpty() ? "" : " (" + result.reason + ")"));
            if (result.verdict == Verdict.UNOFFICIAL) {
                Log.w(TAG, "Unofficial build (" + result.reason + "): package " + pkg
                        + ", signer " + signerHeader
                        + " \u2014 our servers and licences are disabled in this copy");
            }
        } catch (Throwable t) {
            // Catching Throwable keeps init() from ever failing. The verdict keeps its previous
            // value, which is UNCHECKED on a first call.
            Log.w(TAG, "Integrity check skipped: " + t);
        }
    }

    public static boolean isUnofficial() {
        return verdict == Verdict.UNOFFICIAL;
    }

    @NonNull
    public static Verdict getVerdict() {
        return verdict;
    }

    @NonNull
    public static String getReason() {
        return reason;
    }

    /** Outcome of {@link #evaluate}: the verdict and a short reason. */
    static final class Result {
        final Verdict verdict;
        final String reason;
        Result(Verdict verdict, String reason) {
            this.verdict = verdict;
            this.reason = reason;
        }
    }

    /** Official iff the package equals the launcher's, is an official package, and some signer is official. */
    static Result evaluate(@Nullable String pkg,
                           @Nullable String launcherPackage,
                           @Nullable Set<String> signers) {
        // Missing identity data is inconclusive, never "unofficial" (benefit of the doubt).
        if (pkg == null || pkg.isEmpty()) {
            return new Result(Verdict.UNCHECKED, "package unreadable");
        }
        // An official build has the same package as the launcher.
        if (launcherPackage != null && !launcherPackage.isEmpty()
                && !pkg.equals(launcherPackage)) {
            return new Result(Verdict.UNOFFICIAL, "renamed");
        }
        if (!OFFICIAL_PACKAGES.contains(pkg)) {
            return new Result(Verdict.UNOFFICIAL, "package");
        }
        // Reached only after both package checks pass. Unreadable certificates therefore leave a
        // matching package UNCHECKED, while a package mismatch is already UNOFFICIAL.
        if (signers == null || signers.isEmpty()) {
            return new Result(Verdict.UNCHECKED, "signer unreadable");
        }
        for (String sig : signers) {
            // hex() already emits lower case; lowering here also accepts upper-case digests from
            // other callers.
            if (sig != null && OFFICIAL_SIGNERS.contains(sig.toLowerCase(Locale.ROOT))) {
                return new Result(Verdict.OFFICIAL, "");
            }
        }
        return new Result(Verdict.UNOFFICIAL, "signer");
    }

    /** True iff {@code host} is one of (or a subdomain of) our server domains. */
    static boolean isOurHost(@Nullable String host) {
        if (host == null || host.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        for (String domain : OUR_DOMAINS) {
            // The leading dot requires a label boundary: "api.app-hub.example" matches,
            // "xapp-hub.example" does not.
            if (h.equals(domain) || h.endsWith("." + domain)) return true;
        }
        return false;
    }

    /**
     * The OkHttp gate: requests to our hosts are blocked with {@link UnofficialBuildException}
     * when the build is unofficial and otherwise carry the identifying headers; everything else
     * passes untouched.
     */
    @NonNull
    public static Interceptor interceptor() {
        return chain -> {
            Request request = chain.request();
            if (!isOurHost(request.url().host())) return chain.proceed(request);
            // Thrown before proceed(), so the request never leaves the device. As an IOException
            // it reaches OkHttp callers as an ordinary call failure.
            if (isUnofficial()) throw new UnofficialBuildException();
            return chain.proceed(withHeaders(request));
        };
    }

    /**
     * Header-only variant of {@link #interceptor()}: requests to our hosts get the identifying
     * headers, nothing is blocked, everything else passes untouched.
     */
    @NonNull
    public static Interceptor headersInterceptor() {
        return chain -> {
            Request request = chain.request();
            if (!isOurHost(request.url().host())) return chain.proceed(request);
            return chain.proceed(withHeaders(request));
        };
    }

    /**
     * Gate for raw {@link HttpURLConnection} use: throws {@link UnofficialBuildException} for our
     * hosts when unofficial, otherwise adds the identifying headers. No-op for other hosts.
     */
    public static void prepare(@NonNull HttpURLConnection connection) throws IOException {
        // Must run before the connection connects, because HttpURLConnection rejects
        // setRequestProperty once connected.
        if (!isOurHost(connection.getURL().getHost())) return;
        if (isUnofficial()) throw new UnofficialBuildException();
        connection.setRequestProperty(HEADER_APP, runtimePackage);
        connection.setRequestProperty(HEADER_SIGNER, signerHeader);
    }

    // region internals

    private static Request withHeaders(Request request) {
        // header() replaces any value already set under these names rather than adding a second
        // one.
        return request.newBuilder()
                .header(HEADER_APP, runtimePackage)
                .header(HEADER_SIGNER, signerHeader)
                .build();
    }

    /** The official signer when present, else any one signer. */
    @NonNull
    private static String pickSignerHeader(@Nullable Set<String> signers) {
        if (signers == null || signers.isEmpty()) return "unknown";
        for (String sig : signers) {
            if (OFFICIAL_SIGNERS.contains(sig)) return sig;
        }
        // With several non-official signers the pick follows HashSet iteration order, so which one
        // is sent is not fixed.
        return signers.iterator().next();
    }

    /** SHA-256 of each APK-content signer certificate, or {@code null} if unreadable. */
    @Nullable
    private static Set<String> readSigners(@NonNull Context context, @Nullable String pkg) {
        if (pkg == null) return null;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) return null;
            Signature[] signatures = signingInfo.getApkContentsSigners();
            // No certificates is reported as null, the same as unreadable, so evaluate() treats it
            // as UNCHECKED.
            if (signatures == null || signatures.length == 0) return null;
            Set<String> out = new HashSet<>();
            // digest() resets the instance after each call, so one MessageDigest serves every
            // certificate.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature s : signatures) {
                out.add(hex(digest.digest(s.toByteArray())));
            }
            return out;
        } catch (Exception e) {
            Log.w(TAG, "Could not read signing certificates: " + e);
            return null;
        }
    }

    @NonNull
    static String hex(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // "%02x" formats a byte as unsigned: -1 gives "ff", 10 gives "0a". A 32-byte SHA-256
            // gives the 64 characters used in OFFICIAL_SIGNERS.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    // endregion
}
