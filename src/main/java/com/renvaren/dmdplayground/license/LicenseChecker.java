package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.HttpClientHolder;
import com.renvaren.dmdplayground.utils.IntegrityChecker;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * License check coordinator — validates license state for this device.
 *
 * ────────────────────────────────────────────────────────────────────────
 *  What we check
 * ────────────────────────────────────────────────────────────────────────
 *
 *   (a) DMD Navigation hardware. On a trusted DMD unit the device is
 *       flagged `is_dmd_device` and we always report licensed=true for it.
 *   (b) HUB license server — subscription.php?action=check is called with
 *       the user's HUB token (Authorization: Bearer) to validate a
 *       subscription license for non-DMD devices.
 *   (c) Play entitlement and the license key state, fed in separately and
 *       combined in {@link #hasAnyEntitlement()}.
 *
 * ────────────────────────────────────────────────────────────────────────
 *  Offline Resilience
 * ────────────────────────────────────────────────────────────────────────
 *
 * Cached license state (`is_licensed`, `product_id`) is persisted to the
 * `dmd_license` SharedPreferences file. On every check:
 *
 *   - Online + fresh response → update cache, needsRecheck = false
 *   - Online + HTTP 401 → keep cached state, needsRecheck = true
 *   - Online + other server error → keep cached state
 *   - Offline → keep cached state unchanged, needsRecheck = true
 *
 * Network state changes are monitored via ConnectivityManager. When a
 * network becomes available and a recheck is pending, the check is
 * automatically retried.
 *
 * ────────────────────────────────────────────────────────────────────────
 *  Security Hardening
 * ────────────────────────────────────────────────────────────────────────
 *
 * - Hardware license (dmd_device) is ONLY granted on trusted DMD
 *   hardware ({@link DeviceTrust#isTrustedDmdUnit()}). A stored hardware
 *   licence on any other device is cleared.
 * - The cached is_licensed/product_id/purchase_type from a server check
 *   have a 30-day max age; older caches require a fresh server check
 *   before the license is honoured.
 */
public class LicenseChecker {

    /** Single worker thread for the license server check. */
    public static final Executor networkExecutor = Executors.newSingleThreadExecutor();

    public final Context appContext;
    public final SharedPreferences prefs;

    public final LicenseManager authState;
    public final DeviceRegistrationManager deviceInfo;

    /** Listener notified when license state changes */
    public interface LicenseListener {
        void onLicenseChanged(boolean licensed, String productId, String purchaseType, boolean isDmdDevice);
    }

    public LicenseListener listener;

    /**
     * Provider for the HUB per-user token. The token is sent as
     * Authorization: Bearer on the subscription request. The supplier
     * may throw; that is treated as "no token".
     */
    public volatile java.util.function.Supplier<String> tokenSupplier = () -> "";

    /**
     * Play verification status: verification state, owner, a label and the
     * time it was checked.
     */
    public static final class PlayStatus {
        public enum VerificationState { NONE, VERIFIED, PENDING, UNCONFIRMED, REFUSED }
        public enum OwnerType { UNKNOWN, YOU, OTHER, UNLINKED, SIGNED_OUT }

        /**
         * Fallback that updatePlayStatus uses for a null status: no verification, unknown owner,
         * empty label, checked time 0.
         */
        public static final PlayStatus DEFAULT =
                new PlayStatus(VerificationState.NONE, OwnerType.UNKNOWN, "", 0L);

        public final VerificationState verification;
        public final OwnerType owner;
        public final String label;
        public final long checkedAt;

        public PlayStatus(VerificationState verification, OwnerType owner,
                          String label, long checkedAt) {
            this.verification = verification;
            this.owner = owner;
            // A null label becomes "" so equals and hashCode can use the label without a null
            // check.
            this.label = label == null ? "" : label;
            this.checkedAt = checkedAt;
        }

        /**
         * checkedAt is part of equality, so the same state stamped with a new time still counts as
         * a change in updatePlayStatus.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof PlayStatus)) return false;
            PlayStatus p = (PlayStatus) o;
            return verification == p.verification
                    && owner == p.owner
                    && label.equals(p.label)
                    && checkedAt == p.checkedAt;
        }

        @Override public int hashCode() {
            return java.util.Objects.hash(verification, owner, label, checkedAt);
        }

        @Override public String toString() {
            // Only state and owner appear here; label and time are left out of the log line.
            return verification + "/" + owner;
        }
    }

    /**
     * Only ever replaced as a whole PlayStatus object, never altered in place. It is for display
     * and does not feed hasAnyEntitlement.
     */
    public volatile PlayStatus playStatus = PlayStatus.DEFAULT;
    /**
     * Play cache, loaded from prefs only on the non-hardware path and rewritten by
     * setPlayEntitlement. The product and type strings are read only while playActive is true.
     */
    public boolean playActive = false;
    public String playProductId = "";
    public String playPurchaseType = "";

    // ── License state ──
    public boolean licensed = false;
    /**
     * True on a trusted DMD Navigation unit. Only ever set true when
     * {@link DeviceTrust#isTrustedDmdUnit()} is also true.
     * Once true, the licence is permanent: no server check, no 30-day
     * expiry, no per-email lookup.
     */
    public boolean isDmdDevice = false;
    public String productId = "";
    public String purchaseType = "";

    // ── Connectivity / retry state ──
    public boolean checkInFlight = false;
    /**
     * Set whenever the cached state could not be confirmed: offline, no token, 401, a stale cache,
     * or a cleared licence. Only a 200 response sets it back to false.
     */
    public boolean needsRecheck = false;
    public ConnectivityManager.NetworkCallback networkCallback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Stored HUB email used for retry on network reconnect */
    public String hubEmail = "";

    // ── Multi-listener support ──
    // The primary listener is fired first.
    /**
     * Additional listeners notified on license change. Thread-safe copy-on-
     * write so iteration is snapshot-consistent. Fired after the primary
     * listener.
     */
    public final CopyOnWriteArrayList<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    // ── Debug ──
    public final boolean isDebuggable;

    public LicenseChecker(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("dmd_license", Context.MODE_PRIVATE);
        authState = new LicenseManager(appContext);

        deviceInfo = new DeviceRegistrationManager(appContext);
        // Read from the flags of this build's ApplicationInfo. It gates the force-unlicensed
        // override in both directions.
        isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Release-safety: the debug-only force-unlicensed flag is meaningless
        // on a non-debuggable build, so strip any leftover one.
        if (!isDebuggable) {
            // Same "debug_settings" file and key that setForceUnlicensed writes and
            // isForcedUnlicensed reads.
            SharedPreferences debugPrefs = context.getSharedPreferences("debug_settings", Context.MODE_PRIVATE);
            if (debugPrefs.getBoolean("force_unlicensed", false)) {
                debugPrefs.edit().remove("force_unlicensed").apply();
                Log.w("LicenseChecker", "Cleared stale force-unlicensed flag on non-debuggable build");
            }
        }

        // ── Permanent DMD-hardware check ──
        // Only honoured on a trusted DMD Navigation unit. A stored
        // `is_dmd_device` / hardware flag alone is never trusted.
        isDmdDevice = isDmdHardware();
        // The hardware path rewrites the full licence to prefs on every start. It loads no Play
        // cache and registers no network callback, because hardware units never run a server
        // check.
        if (isDmdDevice) {
            licensed = true;
            productId = "dmd_device";
            purchaseType = "hardware";
            prefs.edit()
                    .putBoolean("is_licensed", true)
                    .putBoolean("is_dmd_device", true)
                    .putString("product_id", "dmd_device")
                    .putString("purchase_type", "hardware")
                    .apply();
            Log.d("LicenseChecker", "DMD Navigation device detected: "
                    + getDeviceDisplayName() + " — always licensed");
        } else {
            // A purchase_type of "hardware" alone is enough to clear the licence, even when
            // is_dmd_device was never set.
            if (prefs.getBoolean("is_dmd_device", false)
                    || "hardware".equals(prefs.getString("purchase_type", ""))) {
                Log.w("LicenseChecker", "Stored hardware licence on a device that is not a trusted DMD unit — cleared");
                prefs.edit()
                        .putBoolean("is_dmd_device", false)
                        .putBoolean("is_licensed", false)
                        .remove("product_id")
                        .remove("purchase_type")
                        .apply();
            }

            // Read after the clear above, so stripped values load as false and "".
            licensed = prefs.getBoolean("is_licensed", false);
            productId = prefs.getString("product_id", "");
            purchaseType = prefs.getString("purchase_type", "");

            // Play entitlement cache: survives restarts and offline, but is
            // demoted when it has not been re-confirmed for 30 days.
            playActive = prefs.getBoolean("play_active", false);
            playProductId = prefs.getString("play_product_id", "");
            playPurchaseType = prefs.getString("play_purchase_type", "");
            long playLastSeen = prefs.getLong("play_last_seen", 0);
            // A play_last_seen of 0 means it was never stamped and counts as stale. 2592000000 ms
            // = 30 × 86,400,000 ms, which is 30 days. The demotion is persisted, but the product
            // strings are kept.
            if (playActive && (playLastSeen <= 0
                    || System.currentTimeMillis() - playLastSeen > 2592000000L)) {
                Log.d("LicenseChecker", "Play entitlement cache stale (>30d) — demoting until Billing re-confirms");
                playActive = false;
                prefs.edit().putBoolean("play_active", false).apply();
            }

            // ── Cache staleness guard ──
            long cacheTime = prefs.getLong("last_check_time", 0);
            // Applies only when a check time was stored. Only the in-memory flag is cleared; prefs
            // keep is_licensed, so every start re-applies this test until a 200 response restamps
            // the time. Example: an age of 2,678,400,000 ms / 86,400,000 logs "31 days old".
            if (licensed && cacheTime > 0) {
                long cacheAge = System.currentTimeMillis() - cacheTime;
                if (cacheAge > 2592000000L) {
                    Log.w("LicenseChecker", "Cached license is "
                            + (cacheAge / 86400000L) + " days old (max 30) — invalidating until re-verified");
                    licensed = false;
                    needsRecheck = true;
                }
            }

            // Lets a check deferred while offline run once the default network returns.
            registerNetworkCallback();
            // No startup server check.
        }
    }

    /** True when the device is in the DMD hardware family and passes the trust check. */
    public static boolean isDmdHardware() {
        // A matching name is not enough; the trust check must also pass.
        return isMdt865Family(getDeviceName(), Build.DEVICE)
                && isTrustedDevice();
    }

    public static boolean isMdt680Device() {
        return isMdt680Model(getDeviceName(), Build.DEVICE);
    }

    public static boolean isMdt781Device() {
        return isMdt781Model(getDeviceName(), Build.DEVICE);
    }

    public static boolean isTrustedDevice() {
        return DeviceTrust.isTrustedDmdUnit();
    }

    /** Decides the family purely from the device name and Build.DEVICE. */
    public static boolean isMdt865Family(String deviceName, String deviceProd) {
        // This is the widest family test: it also accepts every MDT781 and MDT680 name.
        // Build.DEVICE is tested before the null check, so a null name can still match. contains()
        // is a case-sensitive substring test, while equals() needs the exact string.
        if (isMdt781Model(deviceName, deviceProd)) return true;
        if ("mdt680".equals(deviceProd)) return true;
        if (deviceName == null) return false;
        return deviceName.equals("DMD2-MDT865")
                || deviceName.contains("mdt865")
                || deviceName.contains("mdt880")
                || deviceName.equals("DMD-T665")
                || deviceName.equals("DMD-T865")
                || deviceName.equals("T865")
                || deviceName.equals("T880")
                || deviceName.equals("topicon T880")
                || deviceName.equals("T665")
                || deviceName.contains("mdt665")
                || deviceName.equals("T680")
                || deviceName.equals("topicon T680")
                || deviceName.contains("mdt680");
    }

    /**
     * Every name accepted here is also accepted by isMdt865Family.
     */
    public static boolean isMdt680Model(String deviceName, String deviceProd) {
        // Topicon T680 / mdt680, matched by Build.DEVICE or the model string.
        if ("mdt680".equals(deviceProd)) return true;
        if (deviceName == null) return false;
        return deviceName.equals("T680")
                || deviceName.equals("topicon T680")
                || deviceName.contains("mdt680");
    }

    public static boolean isMdt781Model(String deviceName, String deviceProd) {
        // MDT781 / NOR7E family, matched by Build.DEVICE or the model string.
        if ("mdt781".equals(deviceProd)) return true;
        if (deviceName == null) return false;
        return deviceName.contains("mdt781") || deviceName.equals("T781")
                || deviceName.equals("NOR7E")
                || deviceName.equals("topicon mdt781")
                || deviceName.equals("topicon T781")
                || deviceName.equals("topicon NOR7E");
    }

    /**
     * Same result as isMdt781Device.
     */
    public static boolean isMdt781Unit() {
        return isMdt781Device();
    }

    public static boolean isMdt865Device() {
        return isMdt865Family(getDeviceName(), Build.DEVICE);
    }

    /** Builds the authenticated subscription check request; null when there is no token. */
    public static Request buildSubscriptionRequest(String token) {
        // Null or empty gives no request. Tokens from getHubToken are trimmed, so a token of only
        // spaces also gives null. The request identifies the user by the token alone.
        if (token != null && !token.isEmpty()) {
            return new Request.Builder().get().header("Authorization", "Bearer ".concat(token))
                    .url(HttpUrl.get("https://app.license-hub.example/api/subscription.php?action=check")).build();
        }
        return null;
    }

    /**
     * Set the primary listener notified when license state changes.
     */
    public void setListener(LicenseListener l) {
        this.listener = l;
    }

    public DeviceRegistrationManager getDeviceInfo() { return deviceInfo; }

    /** License key state. */
    public LicenseManager getAuthState() { return authState; }

    /**
     * Flip the debug-only "force unlicensed" override. When true the checker
     * reports {@link #isLicensed()} / {@link #hasAnyEntitlement()} as false
     * without touching the underlying licence state. Turning it on is refused
     * on non-debuggable builds.
     */
    public void setForceUnlicensed(boolean on) {
        // Turning the flag off is always allowed, so a leftover flag can be cleared on any build.
        if (on && !isDebuggable) {
            Log.w("LicenseChecker", "Refusing force-unlicensed on non-debuggable build");
            return;
        }
        appContext.getSharedPreferences("debug_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("force_unlicensed", on)
                .apply();
        Log.d("LicenseChecker", "Debug force-unlicensed set to: " + on);
    }

    public String getLicenseDescription() {
        // The order decides the text: an unofficial build overrides even hardware, then hardware,
        // then the licence key, then the server licence. Play entitlement and the debug override
        // are not reflected here.
        if (IntegrityChecker.isUnofficial()) {
            return "Unofficial build — licences disabled ("
                    + IntegrityChecker.getIntegrityReason() + ")";
        }
        if (isDmdDevice) {
            return "DMD Navigation Device — Licensed";
        }
        if (authState.hasKey()) {
            switch (authState.getProductId()) {
                case "dmd2_edition":     return "DMD2 Edition — Active";
                case "dmd2_fantic":      return "DMD2 Fantic Edition — Active";
                case "mapview_lifetime": return "Map View Lifetime — Active";
                default: {
                    String n = authState.getProductName();
                    // Falls back to the raw product id when the key carries no product name.
                    return !n.isEmpty() ? n + " — Active" : "Licensed — " + authState.getProductId();
                }
            }
        }
        if (licensed) {
            switch (productId) {
                case "dmd_device_owner": return "Registered DMD Device — Licensed";
                case "woo_map_license": return "Map View Lifetime License — Active";
                case "mapview_lifetime": return "Map View Lifetime License — Active";
                case "mapview_12": return "Map View 12-Month Subscription — Active";
                case "mapview": return "Map View 6-Month Subscription — Active";
                default: return "Licensed — " + productId;
            }
        }
        return "No active license found";
    }

    /**
     * The cached server / hardware licence, unless the debug override forces
     * unlicensed or the build is unofficial.
     */
    public boolean isLicensed() {
        // Neither gate changes licensed, so turning the override off restores the previous answer.
        // This covers only the server or hardware licence; hasAnyEntitlement also counts Play and
        // the key.
        if (isForcedUnlicensed()) return false;
        if (IntegrityChecker.isUnofficial()) return false;
        return licensed;
    }

    /** True when this unit is a DMD Navigation device (permanent hardware licence). */
    public boolean isHardwareDevice() {
        return isDmdDevice;
    }

    /**
     * True when the debug override is forcing the app to behave unlicensed.
     * Only honoured on debuggable builds — see {@link #setForceUnlicensed(boolean)}.
     */
    public boolean isForcedUnlicensed() {
        // Release builds ignore the stored flag even if one is present.
        if (!isDebuggable) return false;
        return appContext.getSharedPreferences("debug_settings", Context.MODE_PRIVATE)
                .getBoolean("force_unlicensed", false);
    }

    /**
     * Poll for a subscription license if we're not already a DMD device
     * and the network is reachable. When offline, the check is marked for
     * retry by the network callback.
     */
    public void checkLicenseIfOnline(String userEmail) {
        if (isDmdDevice) {
            notifyListeners();
            return;
        }
        // Unlike checkLicenseWithEmail, a missing email here keeps the cached licence.
        if (userEmail == null || userEmail.isEmpty()) {
            Log.w("LicenseChecker", "Cannot check: no HUB email");
            notifyListeners();
            return;
        }
        // Stored before the connectivity test so onNetworkAvailable can retry with it.
        hubEmail = userEmail;
        if (!isNetworkConnected()) {
            Log.w("LicenseChecker", "Cannot check: offline (will retry when network returns)");
            needsRecheck = true;
            notifyListeners();
            return;
        }
        startServerCheck(userEmail);
    }

    /**
     * Provide the HUB per-user token supplier. Passing null installs a
     * supplier that returns an empty string, which disables the server
     * check.
     */
    public void setTokenSupplier(java.util.function.Supplier<String> supplier) {
        // The field always gets a non-null supplier, but authState receives the argument as given,
        // null included.
        this.tokenSupplier = supplier != null ? supplier : () -> "";
        authState.setTokenSupplier(supplier);
    }

    /** Product id of the active source: license key, then Play entitlement, then server licence. */
    public String getLicenseProductId() {
        // Precedence: licence key, then an active Play entitlement with a product, then the server
        // licence. getPurchaseType follows the same order and reports "lifetime" for a key.
        if (authState.hasKey()) return authState.getProductId();
        if (playActive && !playProductId.isEmpty()) return playProductId;
        return productId;
    }

    public String getPurchaseType() {
        if (authState.hasKey()) return "lifetime";
        if (playActive && !playPurchaseType.isEmpty()) return playPurchaseType;
        return purchaseType;
    }

    public void refresh() { notifyListeners(); }

    /** Notifies the primary listener, then the additional ones, on the main thread. */
    public final void notifyListeners() {
        // Calls from other threads are re-posted, so listeners always run on the main thread. The
        // values are computed once, so every listener gets the same snapshot.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::notifyListeners);
            return;
        }
        boolean entitled = hasAnyEntitlement();
        String product = getLicenseProductId();
        String type = getPurchaseType();
        LicenseListener primary = listener;
        if (primary != null) {
            // Throwable is caught so one failing listener cannot stop the ones after it.
            try {
                primary.onLicenseChanged(entitled, product, type, isDmdDevice);
            } catch (Throwable t) {
                Log.e("LicenseChecker", "primary listener threw", t);
            }
        }
        for (LicenseListener l : listeners) {
            try {
                l.onLicenseChanged(entitled, product, type, isDmdDevice);
            } catch (Throwable t) {
                Log.e("LicenseChecker", "additional listener threw", t);
            }
        }
    }

    /**
     * Called when the user signs out of HUB.
     *
     * DMD hardware keeps its permanent hardware licence. Non-DMD devices
     * reset the local subscription state and require a fresh server check
     * after the next login.
     */
    public void onHubLogout() {
        // Returns without notifying, because nothing changes for hardware.
        if (isDmdDevice) {
            return;
        }
        // A null email stops onNetworkAvailable from retrying until the next sign-in.
        hubEmail = null;
        clearSubscriptionLicense();
        Log.d("LicenseChecker", "HUB logout — subscription license revoked (DMD hardware / offline key unaffected)");
        notifyListeners();
    }

    /**
     * Called when HUB sign-in completes.
     * Starts a server check if online and the licence needs checking, and
     * stores the email for the check when the network returns.
     */
    public void onHubSignIn(String email) {
        if (isDmdDevice) return;
        if (email == null || email.isEmpty()) return;

        hubEmail = email;

        // A licensed, already verified cache is left alone. When offline, the stored email lets
        // the network callback retry later.
        if (isNetworkConnected() && (needsRecheck || !licensed)) {
            startServerCheck(email);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Network Connectivity Monitor (Offline + Retry)
    //  — register callback so we retry when network returns.
    // ══════════════════════════════════════════════════════════════════════

    /** Check if the active network is connected. */
    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /** Register network callback to automatically retry failed checks. */
    public final void registerNetworkCallback() {
        // Registers only once; repeated calls return here.
        if (networkCallback != null) return;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Called on a ConnectivityManager thread and posted so the retry logic runs on
                    // the main thread.
                    mainHandler.post(() -> onNetworkAvailable());
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
            Log.d("LicenseChecker", "Network availability listener registered");
        } catch (Exception e) {
            // Reset so the guard above does not block a later attempt.
            networkCallback = null;
            Log.w("LicenseChecker", "Failed to register network callback: " + e.getMessage());
        }
    }

    /** Called when network becomes available — retry the license check if pending. */
    public final void onNetworkAvailable() {
        // Only re-check when the cached state may not be verified and there
        // is a HUB email to check against.
        if (needsRecheck || !licensed) {
            String email = hubEmail;
            boolean hasEmail = email != null && !email.isEmpty();
            if (hasEmail && !checkInFlight) {
                Log.d("LicenseChecker", "Network available — running deferred license check");
                startServerCheck(hubEmail);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Public API — subscription license check
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Triggers a server check now if possible. If the network is unavailable,
     * keeps the cached license state and marks the check for retry.
     */
    public void checkLicenseWithEmail(String userEmail) {
        if (isDmdDevice) {
            // DMD hardware keeps its licence across logout/offline.
            Log.d("LicenseChecker", "DMD device — skipping server check");
            notifyListeners();
            return;
        }

        // Stored before the network test so a deferred retry has an email.
        if (userEmail != null && !userEmail.isEmpty()) {
            hubEmail = userEmail;
        }

        // Unlike checkLicenseIfOnline, a missing email revokes the cached subscription.
        if (userEmail == null || userEmail.isEmpty()) {
            Log.d("LicenseChecker", "No HUB email — revoking cached subscription license; will re-check after login");
            clearSubscriptionLicense();
            notifyListeners();
            return;
        }

        if (!isNetworkConnected()) {
            Log.d("LicenseChecker", "Offline — using cached license state: "
                    + licensed + " (will recheck when network returns)");
            needsRecheck = true;
            notifyListeners();
            return;
        }

        startServerCheck(userEmail);
    }

    /**
     * Strip the subscription license so a re-verification starts clean.
     * Never touches the is_dmd_device flag.
     */
    public final void clearSubscriptionLicense() {
        // Play and licence-key state are untouched. last_check_time is removed, so the 30-day
        // guard skips the cache until a 200 response stamps it again.
        licensed = false;
        productId = "";
        purchaseType = "";
        // Makes the next network-available callback or sign-in run a check.
        needsRecheck = true;
        prefs.edit()
                .putBoolean("is_licensed", false)
                .remove("product_id")
                .remove("purchase_type")
                .remove("last_check_time")
                .apply();
    }

    /**
     * Runs the subscription server check on the worker thread and caches
     * the result.
     */
    public final void startServerCheck(String userEmail) {
        // Only one check runs at a time. A second caller returns without notifying and relies on
        // the running check's notification. The flag is cleared on the no-token path and after the
        // request ends or fails with an Exception.
        if (checkInFlight) return;
        checkInFlight = true;
        Log.d("LicenseChecker", "Checking license with server");

        networkExecutor.execute(() -> {
            // Authenticate with the HUB token (Authorization: Bearer).
            Request request = buildSubscriptionRequest(getHubToken());
            if (request == null) {
                // No token yet. Keep cached state and retry on the next
                // network-available callback.
                Log.w("LicenseChecker", "No HUB token — keeping cached state until the rider signs in");
                // The stored email is kept, so the next network-available callback or sign-in
                // tries again.
                needsRecheck = true;
                checkInFlight = false;
                mainHandler.post(this::notifyListeners);
                return;
            }
            try {
                OkHttpClient client = HttpClientHolder.newClientBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .callTimeout(30, TimeUnit.SECONDS)
                        .build();
                // try-with-resources closes the response on every branch.
                try (Response response = client.newCall(request).execute()) {
                    // Missing fields default to false and "", so a 200 without has_subscription
                    // revokes the licence. A body that is not JSON throws, is caught below, and
                    // leaves the cache as it was.
                    if (response.code() == 200) {
                        ResponseBody body = response.body();
                        String json = body != null ? body.string() : "";
                        JSONObject data = new JSONObject(json);

                        boolean serverLicensed = data.optBoolean("has_subscription", false);
                        String serverProduct = data.optString("product_id", "");
                        String serverPurchaseType = data.optString("purchase_type", "");

                        Log.d("LicenseChecker", "Server response: licensed=" + serverLicensed
                                + " product=" + serverProduct + " type=" + serverPurchaseType);

                        // Written on the worker thread; listeners read them on the main thread
                        // after the post below.
                        licensed = serverLicensed;
                        productId = serverProduct;
                        purchaseType = serverPurchaseType;
                        needsRecheck = false; // Fresh server response — no longer stale

                        // Every 200 restarts the 30-day window, including an unlicensed answer.
                        prefs.edit()
                                .putBoolean("is_licensed", serverLicensed)
                                .putString("product_id", serverProduct)
                                .putString("purchase_type", serverPurchaseType)
                                .putLong("last_check_time", System.currentTimeMillis())
                                .apply();
                    } else if (response.code() == 401) {
                        // The token was rejected. Keep cached state and flag
                        // a recheck rather than switching to unlicensed.
                        Log.w("LicenseChecker", "Server check not authenticated (HTTP 401), keeping cached state");
                        // The licence stays as cached. Other status codes do not set needsRecheck,
                        // so they trigger no automatic retry unless one was already pending or the
                        // device is unlicensed.
                        needsRecheck = true;
                    } else {
                        Log.w("LicenseChecker", "Server check failed: HTTP " + response.code());
                    }
                }
            } catch (Exception e) {
                // Network and parse errors leave the licence fields and needsRecheck as they were.
                Log.e("LicenseChecker", "License check failed: " + e.getMessage());
            }
            checkInFlight = false;
            mainHandler.post(this::notifyListeners);
        });
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Helpers
    // ──────────────────────────────────────────────────────────────────────

    public static String getDeviceName() {
        // Topicon / DMD Navigation units report the model alone; other
        // devices get the manufacturer prefixed.
        String mfr = Build.MANUFACTURER;
        // The manufacturer match is exact, so "TOPICON" takes the prefixed path. Example: "Acme"
        // with model "X1" gives "Acme X1", while model "acme X1" is returned unchanged.
        if (mfr.equals("Topicon") || mfr.equals("topicon") || mfr.equals("DMD Navigation")) {
            return Build.MODEL;
        }
        String model = Build.MODEL;
        // Avoid duplicating MANUFACTURER prefix if MODEL already contains it
        if (model.toLowerCase().startsWith(mfr.toLowerCase())) {
            return model;
        }
        return mfr + " " + model;
    }

    /**
     * HUB per-user token, fetched on demand from the supplier. Empty string
     * when no token is available; the caller treats that as a fast-fail case.
     */
    public final String getHubToken() {
        try {
            String t = tokenSupplier.get();
            // A null token becomes "" and surrounding spaces are removed. buildSubscriptionRequest
            // returns null for "".
            return t == null ? "" : t.trim();
        } catch (Throwable ignored) {
            // Any exception from the supplier counts as "no token yet".
            return "";
        }
    }

    /** Manufacturer and model as used for the hardware check. */
    public final String getDeviceDisplayName() {
        // Same rule as getDeviceName; this one names the unit in the log.
        String mfr = Build.MANUFACTURER;
        if (mfr.equals("Topicon") || mfr.equals("topicon") || mfr.equals("DMD Navigation")) {
            return Build.MODEL;
        }
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(mfr.toLowerCase())) {
            return model;
        }
        return mfr + " " + model;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Play Store entitlement
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Feed the Play Store entitlement result. This is a parallel gate to the DMD
     * key/hardware path: it never touches isDmdDevice. Listeners are notified
     * when the overall entitlement changes.
     */
    public void setPlayEntitlement(boolean active, String product, String type) {
        // Captured before the change, so listeners fire only when the overall answer flips. A
        // change of product alone does not notify.
        boolean before = hasAnyEntitlement();
        playActive = active;
        // Inactive clears the product strings, so the persisted cache holds none.
        playProductId = active && product != null ? product : "";
        playPurchaseType = active && type != null ? type : "";
        // Every active grant re-stamps the last-seen time used by the
        // 30-day cache guard; revoking leaves the stamp alone.
        android.content.SharedPreferences.Editor e = prefs.edit()
                .putBoolean("play_active", playActive)
                .putString("play_product_id", playProductId)
                .putString("play_purchase_type", playPurchaseType);
        // Only an active grant restamps the time. A revocation keeps the old stamp.
        if (active) e.putLong("play_last_seen", System.currentTimeMillis());
        e.apply();
        Log.d("LicenseChecker", "Play entitlement -> " + active + (active ? " (" + playProductId + "/" + playPurchaseType + ")" : ""));
        if (before != hasAnyEntitlement()) notifyListeners();
    }

    /** Returns true when the status actually changed. */
    public boolean updatePlayStatus(PlayStatus status) {
        PlayStatus next = status == null ? PlayStatus.DEFAULT : status;
        // Null counts as DEFAULT. No listener is notified; callers act on the return value.
        if (next.equals(playStatus)) return false;

        playStatus = next;
        Log.d("LicenseChecker", "Play status -> " + next);
        return true;
    }

    public PlayStatus getPlayStatus() {
        return playStatus;
    }

    /** True when ANY entitlement source is active. */
    public boolean hasAnyEntitlement() {
        // Debug "force unlicensed" mirrors the no-entitlement gate exactly.
        if (isForcedUnlicensed()) return false;
        // Unofficial builds never get an entitlement.
        if (IntegrityChecker.isUnofficial()) return false;
        // A hardware unit is covered through licensed, which its path always sets to true.
        return licensed || playActive || authState.hasKey();
    }

}
