/*
 * Decides whether this unit counts as a trusted DMD unit by joining a hardware model check with
 * package signing signals, and reports units where that verdict disagrees with the model check
 * alone. evaluate gathers the signals: the LicenseChecker model checks, whether /dev/elora exists,
 * whether the "android" package holds the expected platform certificate, and whether the own
 * package or a listed package is a system app signed with the DMD2 certificate. getVerdict builds
 * the resulting TrustVerdict once under a lock and keeps it in cachedVerdict. isTrustedDmdUnit
 * needs initContext to have run before it can evaluate; until then it answers from the model check
 * alone. reportMismatchAsync runs at most once per process on a background thread and writes a
 * report at most once per app version code.
 */
package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

public abstract class DeviceTrust {

    /**
     * Set only by getVerdict and never cleared here, so the signals are evaluated once per process
     * and every later caller sees the same verdict.
     */
    public static volatile TrustVerdict cachedVerdict;
    /**
     * Set by the first reportMismatchAsync call so that later calls return at once.
     */
    public static volatile boolean initStarted;
    /**
     * Null until initContext runs; while null, isTrustedDmdUnit cannot evaluate and falls back to
     * the model check.
     */
    public static volatile Context appContext;

    /** Packages checked for the DMD2 signing certificate besides the own package. */
    public static final String[] DMD_SYSTEM_PACKAGES = {
            "com.renvaren.dmd2launcher",
            "com.renvaren.wireddevices",
    };

    /** SHA-256 of the expected platform signer certificate, hex, no separators. */
    private static final String PLATFORM_CERT_SHA256_HEX =
            "ed3d9188be608f582e6be1b8eb1d620be2befb008f5e098f75406e517625eea6";

    /** SHA-256 of the DMD2 signing certificate, hex, no separators. */
    private static final String DMD2_SIGNER_CERT_SHA256_HEX =
            "ffaecca49bea4d65dfaa59af3c396ac1ab756107837917638bd706d64579ce56";

    private static final String TAG = "DeviceTrust";

    /**
     * Immutable snapshot of one evaluation; strongVerdict is always derived in the constructor
     * from the other flags, while oldVerdict is passed in, and evaluate passes modelMatch for it.
     */
    public static final class TrustVerdict {
        public final boolean modelMatch;       // MDT865 hardware detected
        public final boolean isT680;           // T680 unit detected
        public final boolean platformCertOk;   // "android" package is signed with the expected platform certificate
        public final boolean dmdSystemAppOk;   // at least one checked package is a system app signed with the DMD2 certificate
        public final boolean signalsReadable;  // platform cert check ran and the system app checks did not fail unreadably
        public final boolean isLoraModel;      // /dev/elora exists
        public final boolean oldVerdict;
        public final boolean strongVerdict;
        public final String platformCertSha256; // hex list of observed platform signer certs; empty when the check passed or unreadable
        public final String dmdSystemApps;      // comma list of package names that passed the system app check; empty when none

        public TrustVerdict(boolean modelMatch, boolean platformCertOk, boolean dmdSystemAppOk, boolean isLoraModel,
                     boolean oldVerdict, String platformCertSha256, String dmdSystemApps,
                     boolean signalsReadable, boolean isT680) {
            this.modelMatch = modelMatch;
            this.platformCertOk = platformCertOk;
            this.dmdSystemAppOk = dmdSystemAppOk;
            this.isLoraModel = isLoraModel;
            this.oldVerdict = oldVerdict;
            this.signalsReadable = signalsReadable;
            this.isT680 = isT680;
            this.strongVerdict = strongVerdict(modelMatch, signalsReadable, platformCertOk, dmdSystemAppOk, isT680);
            this.platformCertSha256 = platformCertSha256 != null ? platformCertSha256 : "";
            this.dmdSystemApps = dmdSystemApps != null ? dmdSystemApps : "";
        }

        /**
         * Since evaluate passes modelMatch as oldVerdict, this is true only when the model
         * matches, the signals were readable and the certificate checks failed, making
         * strongVerdict false.
         */
        public boolean isVerdictChanged() {
            return oldVerdict != strongVerdict;
        }

        /**
         * Also reports model-matching units whose signals could not be read, because there
         * strongVerdict falls back to true and isVerdictChanged alone would stay false.
         */
        public boolean shouldReport() {
            return isVerdictChanged() || (modelMatch && !signalsReadable);
        }
    }

    /**
     * Checks in a fixed order: a cached verdict wins; otherwise a failing or throwing model check
     * gives false; a matching model without a context gives true without caching anything; only
     * with a context is a full verdict built and cached.
     */
    public static boolean isTrustedDmdUnit() {
        TrustVerdict current = cachedVerdict;
        if (current != null) return current.strongVerdict;
        try {
            if (!LicenseChecker.isMdt865Device()) return false;
        } catch (Throwable ignored) {
            return false;
        }
        Context ctx = appContext;
        if (ctx == null) {
            Log.w(TAG, "isTrustedDmdUnit before init: model check only");
            return true;
        }
        return getVerdict(ctx).strongVerdict;
    }

    /**
     * Examples: model matches, signals readable, platform certificate ok, no DMD2 system app but a
     * T680 unit gives true; the same with isT680 false gives false; any non-matching model gives
     * false.
     */
    public static boolean strongVerdict(boolean modelMatch, boolean signalsReadable,
                                         boolean platformCertOk, boolean dmdSystemAppOk, boolean isT680) {
        if (!modelMatch) return false;
        // Signals that could not be read do not count against a matching model.
        if (!signalsReadable) return true;
        return platformCertOk && (dmdSystemAppOk || isT680);
    }

    public static void initContext(Context context) {
        if (context == null) return;
        Context applicationContext = context.getApplicationContext();
        // Uses the given context when getApplicationContext returns null.
        appContext = applicationContext != null ? applicationContext : context;
    }

    public static TrustVerdict getVerdict(Context context) {
        TrustVerdict current = cachedVerdict;
        if (current != null) return current;
        // The volatile read above skips the lock once a verdict exists; the second null check
        // inside the lock stops two first callers from both evaluating, and the context of
        // whichever caller enters first is the one used.
        synchronized (DeviceTrust.class) {
            if (cachedVerdict == null) {
                cachedVerdict = evaluate(context);
            }
            return cachedVerdict;
        }
    }

    public static void reportMismatchAsync(Context context) {
        if (context == null || initStarted) return;
        initStarted = true;
        // Uses the given context when getApplicationContext returns null.
        Context ctx = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        Thread t = new Thread(() -> {
            try {
                TrustVerdict verdict = getVerdict(ctx);
                Log.i(TAG, "verdict old=" + verdict.oldVerdict + " strong=" + verdict.strongVerdict
                        + " model=" + verdict.modelMatch
                        + " platformCert=" + verdict.platformCertOk
                        + " dmdSystemApp=" + verdict.dmdSystemAppOk
                        + " t680=" + verdict.isT680
                        + " readable=" + verdict.signalsReadable
                        + " lora=" + verdict.isLoraModel);

                // Checked before touching preferences so that agreeing verdicts do no disk work.
                if (!verdict.shouldReport()) return;

                String appVersion = "";
                long appVersionCode = 0;
                // If the version lookup throws, the report carries an empty version name and
                // version code 0.
                try {
                    PackageInfo pi = ctx.getPackageManager()
                            .getPackageInfo(ctx.getPackageName(), 0);
                    appVersionCode = pi.getLongVersionCode();
                    if (pi.versionName != null) appVersion = pi.versionName;
                } catch (Throwable ignored) {
                }

                SharedPreferences prefs = ctx.getSharedPreferences("device_trust", Context.MODE_PRIVATE);
                // The default of -1 means no report was ever written. Example: a stored 41 with a
                // current code of 42 gives a report and stores 42, so later launches on 42 write
                // nothing.
                long lastReportedVersion = prefs.getLong("mismatch_reported_version_code", -1L);
                if (!isMismatchToReport(verdict.shouldReport(), lastReportedVersion, appVersionCode)) return;

                // The version code is stored before the report is written, so a report that then
                // fails to write is not tried again for this version.
                prefs.edit().putLong("mismatch_reported_version_code", appVersionCode).apply();
                CrashReporter.writeManageServiceReport(
                        "dmd2_manage_device_trust_mismatch",
                        buildMismatchReport(verdict, Build.MODEL, Build.DEVICE, Build.MANUFACTURER,
                                Build.BRAND, Build.FINGERPRINT, appVersion, appVersionCode));
            } catch (Throwable ex) {
                Log.w(TAG, "device trust check failed: " + ex);
            }
        }, "DeviceTrust");
        // A daemon thread does not keep the JVM from exiting while the check runs.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reports only a mismatch not yet reported for this version code; for example, shouldReport
     * true with last 7 and current 8 gives true, and with last 8 and current 8 gives false.
     */
    public static boolean isMismatchToReport(boolean shouldReport, long lastReportedVersion, long appVersionCode) {
        return shouldReport && lastReportedVersion != appVersionCode;
    }

    public static String buildMismatchReport(TrustVerdict verdict,
                                              String model,
                                              String device,
                                              String manufacturer,
                                              String brand,
                                              String fingerprint,
                                              String appVersion,
                                              long appVersionCode) {
        StringBuilder report = new StringBuilder();
        report.append("Device trust mismatch (#2036) - old_verdict=").append(verdict.oldVerdict)
                .append(" strong_verdict=").append(verdict.strongVerdict)
                .append(" model_match=").append(verdict.modelMatch)
                .append(" platform_cert_ok=").append(verdict.platformCertOk)
                .append(" dmd_system_app_ok=").append(verdict.dmdSystemAppOk)
                .append(" is_lora_model=").append(verdict.isLoraModel)
                .append(" is_t680=").append(verdict.isT680)
                .append(" signals_readable=").append(verdict.signalsReadable)
                .append(" dmd_system_apps=[").append(verdict.dmdSystemApps).append(']')
                .append(" model=").append(model)
                .append(" device=").append(device)
                .append(" manufacturer=").append(manufacturer)
                .append(" brand=").append(brand)
                .append(" fingerprint=").append(fingerprint)
                .append(" app_version=").append(appVersion).append(" (").append(appVersionCode).append(')');
        // Observed platform signer hashes are appended only when the platform check did not pass;
        // an empty list shows as "unreadable".
        if (!verdict.platformCertOk) {
            report.append(" platform_cert_sha256=")
                    .append(verdict.platformCertSha256.isEmpty() ? "unreadable" : verdict.platformCertSha256);
        }
        return report.toString();
    }

    /**
     * Each probe is wrapped so that a throwing check yields false for that signal instead of
     * failing the whole evaluation.
     */
    public static TrustVerdict evaluate(Context context) {
        boolean modelMatch = false;
        try {
            modelMatch = LicenseChecker.isMdt865Device();
        } catch (Throwable ignored) {
            modelMatch = false;
        }
        boolean isMdt680 = false;
        try {
            isMdt680 = LicenseChecker.isMdt680Device();
        } catch (Throwable ignored) {
            isMdt680 = false;
        }
        boolean loraDev = false;
        try {
            loraDev = new File("/dev/elora").exists();
        } catch (Throwable ignored) {
        }

        PackageManager pm = null;
        try {
            pm = context.getPackageManager();
        } catch (Throwable ignored) {
        }

        boolean platformCertOk = false;
        // Tells "checked and not signed" apart from "could not check", which decides
        // signalsReadable below.
        boolean platformCertChecked = false;
        if (pm != null) {
            try {
                platformCertOk = pm.hasSigningCertificate(
                        "android",
                        hexToBytes(PLATFORM_CERT_SHA256_HEX),
                        PackageManager.CERT_INPUT_SHA256);
                platformCertChecked = true;
            } catch (Throwable t) {
                Log.w(TAG, "platform cert check failed: " + t);
            }
        }
        String platformCertSha256 = "";
        // The observed signer hashes are collected only for the mismatch report, so a passing
        // check leaves the string empty.
        if (pm != null && !platformCertOk) {
            platformCertSha256 = getPlatformCertSha256(pm);
        }

        boolean dmdSystemAppOk = false;
        boolean systemAppCheckFailed = false;
        StringBuilder passedApps = new StringBuilder();
        if (pm != null) {
            // Decoded once outside the loop and shared by every package check.
            byte[] expected = hexToBytes(DMD2_SIGNER_CERT_SHA256_HEX);
            String ownPkg = null;
            try {
                ownPkg = context.getPackageName();
            } catch (Throwable ignored) {
            }
            String[] toCheck = collectPackagesToCheck(ownPkg);
            // The loop does not stop at the first pass, so every passing package name ends up in
            // passedApps.
            for (String pkg : toCheck) {
                try {
                    if (hasTrustedSignature(pm, pkg, expected)) {
                        dmdSystemAppOk = true;
                        if (passedApps.length() > 0) passedApps.append(',');
                        passedApps.append(pkg);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                } catch (Throwable t) {
                    Log.w(TAG, "system app check failed for " + pkg + ": " + t);
                    systemAppCheckFailed = true;
                }
            }
        }

        // A failed system app check makes the signals unreadable unless some package passed.
        boolean signalsReadable = false;
        // Examples: platform check ran and one package threw while another passed gives readable;
        // none passed and one threw gives unreadable; no PackageManager or a throwing platform
        // check gives unreadable.
        if (pm != null && platformCertChecked) {
            signalsReadable = dmdSystemAppOk || !systemAppCheckFailed;
        }

        // modelMatch is passed as the old verdict, so the old verdict is the model check alone.
        return new TrustVerdict(modelMatch, platformCertOk, dmdSystemAppOk, loraDev, modelMatch,
                platformCertSha256, passedApps.toString(), signalsReadable, isMdt680);
    }

    /**
     * Returns the lowercase SHA-256 hex of each current signer of the "android" package, joined by
     * commas; any failure or missing signing info gives an empty string.
     */
    public static String getPlatformCertSha256(PackageManager pm) {
        try {
            PackageInfo pi = pm.getPackageInfo(
                    "android",
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi == null || pi.signingInfo == null) return "";
            Signature[] signers = pi.signingInfo.getApkContentsSigners();
            if (signers == null) return "";
            StringBuilder certs = new StringBuilder();
            for (Signature sig : signers) {
                if (certs.length() > 0) certs.append(',');
                certs.append(sha256Hex(sig.toByteArray()));
            }
            return certs.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Produces two lowercase hex digits per digest byte, so a SHA-256 result is 64 characters.
     */
    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(data);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0 to 255, so byte -1 prints as "ff"
            // rather than a sign-extended value.
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Own package first, then the listed packages in order; the set drops duplicates, so an own
     * package that is also listed is checked once. A null or empty own package is skipped.
     */
    public static String[] collectPackagesToCheck(String ownPkg) {
        LinkedHashSet<String> pkgs = new LinkedHashSet<>();
        if (ownPkg != null && !ownPkg.isEmpty()) pkgs.add(ownPkg);
        Collections.addAll(pkgs, DMD_SYSTEM_PACKAGES);
        return pkgs.toArray(new String[0]);
    }

    /**
     * Only a system app or an updated system app can pass; a normal installed app returns false
     * before the signer check. Throws NameNotFoundException when the package is not installed.
     */
    public static boolean hasTrustedSignature(PackageManager pm, String pkg, byte[] expected)
            throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
        if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
            return false;
        }
        return pm.hasSigningCertificate(pkg, expected, PackageManager.CERT_INPUT_SHA256);
    }

    /**
     * Reads two characters per byte, so "0aff" gives bytes 0x0a and 0xff; an odd trailing
     * character is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int idx = i * 2;
            b[i] = (byte) Integer.parseInt(hex.substring(idx, idx + 2), 16);
        }
        return b;
    }
}
