package com.renvaren.dmdplayground.license;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.Purchase;

/**
 * Owns the Google Play Billing connection: connects, queries product details
 * and purchases, launches the purchase flow, acknowledges purchases and reports
 * the resulting entitlement to {@link LicenseChecker}.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /** Receives purchase events on the main thread. */
    public interface BillingListener {
        /** Product details retrieved — safe to show price info. */
        void onReady();
        /** A purchase was completed — activate that product. */
        void onPurchased(String productId);
        /** Free-text status worth showing (pending, error, etc.). */
        void onStatus(String message);

        /** The Play status just changed — listeners should re-evaluate now. */
        void onEntitlementChanged();
    }

    public final Context context;
    public final LicenseChecker entitlementHost;
    public final PurchaseReporter entitlementCache;
    /**
     * Listener callbacks and LicenseChecker updates are posted here, so they run on the main
     * thread whichever thread Play's callbacks arrive on.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created once by startBilling and reused across reconnects. release() sets it to null, and
     * refreshEntitlements then returns early.
     */
    public BillingClient billingClient;
    public final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Counts disconnects since the last successful setup and caps retries at three. Only a
     * successful setup resets it.
     */
    public final AtomicInteger reconnectAttempts = new AtomicInteger(0);
    /**
     * elapsedRealtime of the last in-app message request. 0 means never asked, so the first call
     * is not throttled.
     */
    public volatile long lastInAppMessageMillis = 0L;

    /**
     * Copy-on-write, so the main-thread loops can iterate while addListener or release change the
     * list.
     */
    public final CopyOnWriteArrayList<BillingListener> listeners = new CopyOnWriteArrayList<>();

    // Product details — populated after service connected + queries complete.
    public volatile ProductDetails mapviewDetails;       // mapview        (SUBS)
    public volatile ProductDetails mapview12Details;     // mapview_12     (SUBS)
    public ProductDetails getMapview12Details()     { return mapview12Details; }

    public ProductDetails getMapviewDetails() { return mapviewDetails; }

    public PurchaseReporter getEntitlementCache() { return entitlementCache; }

    // Active purchases — cached so refresh() can re-evaluate entitlement without another query.
    public List<Purchase> purchases = Collections.emptyList();
    /** True once a purchase list has been applied at least once (distinguishes "no purchases" from "never queried"). */
    public boolean purchasesLoaded = false;

    /**
     * Tokens with an acknowledge request in flight. Prevents duplicate
     * acknowledge calls for the same token while a request is pending.
     */
    public final Set<String> pendingAcknowledgements = ConcurrentHashMap.newKeySet();

    public BillingManager(Context context, LicenseChecker entitlementHost) {
        // Only the application context is kept, so no Activity is held by this long-lived object.
        this.context = context.getApplicationContext();
        this.entitlementHost = entitlementHost;
        this.entitlementCache = new PurchaseReporter(this.context);
        // Re-apply the cached purchases whenever the verdict cache reports an update.
        this.entitlementCache.setPostCallback(this::applyCachedPurchases);
    }

    /** True once connected and at least one product detail has been retrieved. */
    public boolean isReadyToPurchase() {
        return connected.get() && (mapviewDetails != null || mapview12Details != null);
    }

    /**
     * Starts the purchase sheet for one product. The listener hears about the
     * result via {@link #onPurchasesUpdated}.
     */
    public boolean launchPurchaseFlow(Activity activity, ProductDetails details) {
        if (activity == null || details == null) {
            return false;
        }
        if (billingClient == null || !connected.get()) {
            return false;
        }
        // From API 34 the launch needs ActivityOptions'
        // setPendingIntentBackgroundActivityStartMode; skip it where that is missing.
        if (!BackgroundStartSupport.isBackgroundStartModeSupported()) {
            Log.w(TAG, "Purchase screen skipped: SDK_INT " + Build.VERSION.SDK_INT
                    + " but ActivityOptions lacks setPendingIntentBackgroundActivityStartMode");
            return false;
        }
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        // Subscriptions need an offer from selectOffer. A subscription without offers is not
        // launched, and false is returned.
        if ("subs".equals(details.getProductType())) {
            ProductDetails.SubscriptionOfferDetails offer = selectOffer(details);
            if (offer == null) {
                return false;
            }
            productParams.setOfferToken(offer.getOfferToken());
        }

        BillingFlowParams.Builder flowParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()));
        // Added to the flow only when PlayAccountTag gives a non-null hash of the cached token.
        String accountHash = PlayAccountTag.of(entitlementCache.getToken());
        if (accountHash != null) {
            flowParams.setObfuscatedAccountId(accountHash);
        }

        BillingResult result =
                billingClient.launchBillingFlow(activity, flowParams.build());
        // 0 only means the sheet was launched. The purchase outcome arrives later in
        // onPurchasesUpdated.
        return result.getResponseCode() == 0;
    }

    public void addListener(BillingListener listener) {
        // addIfAbsent keeps a listener from being called twice per event.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    /**
     * Resets the server verdict cache, re-applies all cached Play purchases and
     * re-queries Play Billing.
     */
    public void refresh() {
        // The verdict cache is cleared first, so the cached purchases are re-evaluated without old
        // verdicts before Play is queried again.
        entitlementCache.clearCache();
        applyCachedPurchases();
        refreshEntitlements();
    }

    /** Re-queries Play Billing only if already connected — does not initiate a connection. */
    public void refreshPurchasesIfConnected() {
        if (!connected.get()) return;
        queryPurchases();
    }

    // ── Connection ─────────────────────────────────────────────────────────────

    public void startBilling() {
        // Already connected: keep the client and just refresh.
        if (billingClient != null && connected.get()) {
            refreshEntitlements();
            return;
        }
        // The pending-purchases setting is applied only when the client is first built.
        if (billingClient == null) {
            billingClient = BillingClient
                    .newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        startConnection();
    }

    /**
     * If a delayed retry runs after release(), the client is null. That exception, like any other
     * thrown here, is logged and swallowed.
     */
    public final void startConnection() {
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == 0) {
                        connected.set(true);
                        reconnectAttempts.set(0);
                        Log.d(TAG, "Billing connected");
                        refreshEntitlements();
                    } else {
                        // A failed setup is only logged. Retries are scheduled only from
                        // onDisconnected.
                        Log.d(TAG, "Billing unavailable: " + result.getResponseCode() + " " + result.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connected.set(false);
                    // Retry at most three times, after 1 s, 2 s and 3 s.
                    if (reconnectAttempts.incrementAndGet() <= 3) {
                        Log.d(TAG, "Billing disconnected — reconnect attempt " + reconnectAttempts.get());
                        mainHandler.postDelayed(BillingManager.this::startConnection,
                                reconnectAttempts.get() * 1000L);
                    }
                }
            });
        } catch (Throwable t) {
            Log.d(TAG, "Billing startConnection failed: " + t.getMessage());
        }
    }

    /**
     * After release, startBilling builds a new client. Listeners must be added again because the
     * list is cleared.
     */
    public void release() {
        try { if (billingClient != null) billingClient.endConnection(); }
        catch (Throwable ignored) {}
        billingClient = null;
        connected.set(false);
        listeners.clear();
        entitlementCache.reset();
    }

    // ── Entitlement refresh ────────────────────────────────────────────────────

    /** Queries Play for purchases and subscription details. */
    public void refreshEntitlements() {
        if (billingClient == null || !connected.get()) return;
        queryPurchases();
        queryProductDetails();
    }

    /**
     * Asks Play to show its in-app messages for the user's purchases.
     * Throttled to once per 6 hours.
     */
    public void showInAppMessages(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (billingClient == null || !connected.get()) return;

        long now = SystemClock.elapsedRealtime();
        // 6 h = 6 × 60 × 60 × 1000 = 21,600,000 ms. elapsedRealtime is used, so wall-clock changes
        // do not affect the throttle.
        if (lastInAppMessageMillis != 0 && now - lastInAppMessageMillis < 6 * 60 * 60 * 1000L) return;
        // Set before the request, so a request that throws still counts toward the six hours.
        lastInAppMessageMillis = now;

        try {
            InAppMessageParams params = InAppMessageParams.newBuilder()
                    .addAllInAppMessageCategoriesToShow()
                    .build();
            BillingResult result =
                    billingClient.showInAppMessages(activity, params, res -> {
                        int code = res.getResponseCode();
                        Log.d(TAG, "In-app message result: " + code);
                        // A message that led to the subscription being changed
                        // means Play's state is no longer what we last read.
                        if (code == 1) {
                            Log.d(TAG, "In-app message changed the subscription — re-querying");
                            queryPurchases();
                        }
                    });
            Log.d(TAG, "Asked Play for in-app messages -> code " + result.getResponseCode() + " " + result.getDebugMessage());
        } catch (Throwable t) {
            Log.w(TAG, "showInAppMessages failed", t);
        }
    }

    /**
     * Formatted price of a product: the one-time price for in-app products, the
     * last pricing phase of the selected offer for subscriptions; null if unknown.
     */
    public String getFormattedPrice(ProductDetails details) {
        if (details == null) {
            return null;
        }
        try {
            if ("inapp".equals(details.getProductType())) {
                ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
                if (oneTime != null) {
                    return oneTime.getFormattedPrice();
                }
                return null;
            }
            ProductDetails.SubscriptionOfferDetails offer = selectOffer(details);
            if (offer == null) {
                return null;
            }
            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            if (phases.isEmpty()) {
                return null;
            }
            return phases.get(phases.size() - 1).getFormattedPrice();
        } catch (Throwable t) {
            // Any exception while reading the details yields null, the same as an unknown price.
            return null;
        }
    }

    /**
     * billingClient must be non-null. The callers here reach this only through a connected check.
     */
    public final void queryProductDetails() {
        List<QueryProductDetailsParams.Product> products = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("mapview")
                        .setProductType("subs").build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("mapview_12")
                        .setProductType("subs").build()
        );
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (result, detailsResult) -> {
                    // Only products present in the result overwrite their field. A failed query
                    // keeps earlier details and skips notifyReady. notifyReady runs even if
                    // neither product was returned.
                    if (result.getResponseCode() == 0) {
                        for (ProductDetails details : detailsResult) {
                            if ("mapview".equals(details.getProductId()))          mapviewDetails       = details;
                            else if ("mapview_12".equals(details.getProductId())) mapview12Details    = details;
                        }
                        notifyReady();
                    } else {
                        Log.d(TAG, "SUBS details query failed: " + result.getResponseCode());
                    }
                });
    }

    public final void notifyReady() {
        mainHandler.post(() -> {
            for (BillingListener l : listeners) l.onReady();
        });
    }

    public final void queryPurchases() {
        // Synchronized, because the two query callbacks may add to it from different threads.
        List<Purchase> collected = Collections.synchronizedList(new ArrayList<>());
        AtomicBoolean incomplete = new AtomicBoolean(false);
        // Must equal the number of queries issued below, or the merged list is never applied.
        AtomicInteger remaining = new AtomicInteger(2);

        // Merge the SUBS and INAPP results and apply them only once both
        // queries have reported back.
        Runnable done = () -> {
            if (remaining.decrementAndGet() != 0) return;
            // One failed query drops both results, so entitlement changes only on a full,
            // successful read.
            if (incomplete.get()) {
                // Keep the current entitlement: a partial list must not revoke it.
                Log.d(TAG, "Purchases query incomplete — keeping cached entitlement");
                return;
            }
            applyPurchases(collected);
        };

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build(),
                (res, purchaseList) -> {
                    if (res.getResponseCode() == 0) collected.addAll(purchaseList);
                    else              incomplete.set(true);
                    done.run();
                });

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                (res, purchaseList) -> {
                    if (res.getResponseCode() == 0) collected.addAll(purchaseList);
                    else              incomplete.set(true);
                    done.run();
                });
    }

    /** Re-applies cached purchases against the current server verdict cache (no new Play query). */
    public final void applyCachedPurchases() {
        List<Purchase> cached;
        synchronized (this) {
            // Nothing to re-apply before the first purchase list has been applied.
            if (!purchasesLoaded) return;
            // A copy is taken under the lock because applyPurchases replaces purchases.
            cached = new ArrayList<>(purchases);
        }
        applyPurchases(cached);
    }

    /**
     * Stores the list and always posts a verdict. An empty or all-unrecognised list revokes the
     * Play license and sets the DEFAULT status.
     */
    public final void applyPurchases(List<Purchase> purchaseList) {
        synchronized (this) {
            purchases = new ArrayList<>(purchaseList);
            purchasesLoaded = true;
        }

        // Unlock with the first acceptable purchase, preferring a lifetime one.
        // The status shown otherwise comes from the highest-ranked purchase.

        long nowServerTime = System.currentTimeMillis();
        boolean hasAcceptable = false;
        Purchase bestPurchase = null;
        String bestProductId = null;
        LicenseChecker.PlayStatus.VerificationState bestVerifState = null;
        Purchase worstPurchase = null;
        LicenseChecker.PlayStatus.VerificationState worstVerifState = null;

        for (Purchase p : purchaseList) {
            // Pending and other states are skipped entirely. They neither unlock nor affect the
            // displayed status.
            if (p.getPurchaseState() != 1
                    /* PURCHASED */) continue;

            String prodId = findProductId(p);
            // Purchases of unrecognised products are ignored. They are not acknowledged or ranked.
            if (prodId == null) continue;

            // Record the token and acknowledge it if still needed.
            acknowledgePurchase(p, prodId, false);

            String token   = p.getPurchaseToken();
            LicenseState verdict = entitlementCache.getVerdict(token);
            long firstSeenMs   = entitlementCache.firstSeen(token);
            LicenseChecker.PlayStatus.VerificationState verifState =
                    VerificationPolicy.computeVerification(verdict, firstSeenMs, nowServerTime);

            if (VerificationPolicy.isAcceptable(verifState)) {
                hasAcceptable = true;
                // The first acceptable purchase wins unless a lifetime purchase appears later.
                // Among several lifetime purchases, the last one wins.
                if (bestPurchase == null
                        || "mapview_lifetime".equals(prodId)) {
                    bestPurchase = p;
                    bestVerifState = verifState;
                    bestProductId = prodId;
                }
            }

            // Ranked over all purchases, acceptable or not. Used only when nothing is acceptable.
            if (worstPurchase == null ||
                    VerificationPolicy.toRank(verifState) > VerificationPolicy.toRank(worstVerifState)) {
                worstPurchase = p;
                worstVerifState = verifState;
            }
        }

        LicenseChecker.PlayStatus playState;
        if (bestPurchase != null) {
            playState = buildState(bestPurchase, bestVerifState);
        } else if (worstPurchase != null) {
            playState = buildState(worstPurchase, worstVerifState);
        } else {
            playState = LicenseChecker.PlayStatus.DEFAULT;
        }

        final boolean unlock = hasAcceptable;
        final String finalProductId = bestProductId;
        final LicenseChecker.PlayStatus finalState = playState;
        // Both LicenseChecker calls happen on the main thread. Listeners hear onEntitlementChanged
        // only when updatePlayStatus reports a change.
        mainHandler.post(() -> {
            LicenseChecker host = entitlementHost;
            if (unlock)
                host.setPlayEntitlement(true, finalProductId, "mapview_lifetime".equals(finalProductId) ? "lifetime" : "subscription");
            else
                host.setPlayEntitlement(false, null, null);

            if (host.updatePlayStatus(finalState)) {
                for (BillingListener l : listeners) l.onEntitlementChanged();
            }
        });
    }

    /** Picks the base plan (an offer without an offer id), else the first offer. */
    public final ProductDetails.SubscriptionOfferDetails selectOffer(ProductDetails details) {
        if (details == null) {
            return null;
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (offer.getOfferId() == null) {
                return offer;
            }
        }
        return offers.get(0);
    }

    public final LicenseChecker.PlayStatus buildState(Purchase p, LicenseChecker.PlayStatus.VerificationState verifState) {
        String purchaseToken = p.getPurchaseToken();
        LicenseState verdict = entitlementCache.getVerdict(purchaseToken);

        String currentUserEmail = entitlementCache.getToken();
        LicenseChecker.PlayStatus.OwnerType ownerType = LicenseChecker.PlayStatus.OwnerType.UNKNOWN;
        String ownerHint = "";
        // getToken() must not return null. An empty value means signed out.
        if (currentUserEmail.isEmpty()) {
            ownerType = LicenseChecker.PlayStatus.OwnerType.SIGNED_OUT;
        } else if (verdict != null && verdict.account.equals(currentUserEmail)) {
            switch (verdict.owner) {
                case "you":   ownerType = LicenseChecker.PlayStatus.OwnerType.YOU;      break;
                case "other": ownerType = LicenseChecker.PlayStatus.OwnerType.OTHER;    ownerHint = verdict.ownerHint; break;
                case "none":  ownerType = LicenseChecker.PlayStatus.OwnerType.UNLINKED; break;
            }
        }
        long firstGraceMs  = entitlementCache.firstSeen(purchaseToken);
        // Seven days after the token was first seen.
        long graceDeadline = firstGraceMs + 604800000L;

        return new LicenseChecker.PlayStatus(verifState, ownerType, ownerHint, graceDeadline);
    }

    // ── PurchasesUpdatedListener ───────────────────────────────────────────────

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        int code = billingResult.getResponseCode();

        // With a 0 result but a null list, this falls through to the final branch and is reported
        // as a failure.
        if (code == 0
                /* OK */ && purchaseList != null) {
            // Collect newly-PURCHASED entries.
            List<Purchase> newlyPurchased = new ArrayList<>();
            boolean anyPurchased = false;

            for (Purchase p : purchaseList) {
                String prodId = findProductId(p);
                if (prodId == null) continue;

                if (p.getPurchaseState() == 1
                        /* PURCHASED */) {
                    anyPurchased = true;
                    newlyPurchased.add(p);
                    // true marks the purchase as coming from the purchase flow rather than a
                    // query.
                    acknowledgePurchase(p, prodId, true);
                } else if (p.getPurchaseState() == 2
                        /* PENDING */) {
                    Log.d(TAG, "Purchase PENDING for " + prodId);
                }
            }

            if (anyPurchased) {
                // Re-evaluate every cached purchase together with the new ones,
                // not just the new ones.
                List<Purchase> merged = new ArrayList<>(newlyPurchased);
                // A fresh purchase replaces a cached one with the same token. Cached purchases
                // without a match are kept.
                synchronized (this) {
                    for (Purchase existing : purchases) {
                        boolean replaced = false;
                        for (Purchase fresh : newlyPurchased) {
                            if (fresh.getPurchaseToken().equals(existing.getPurchaseToken())) {
                                replaced = true;
                                break;
                            }
                        }
                        if (!replaced) merged.add(existing);
                    }
                }
                applyPurchases(merged);

                // Fire per-product listener callbacks.
                for (Purchase p : newlyPurchased) {
                    // Never null here, because only purchases with a recognised product were
                    // added.
                    final String prodId = findProductId(p);
                    mainHandler.post(() -> {
                        for (BillingListener l : listeners) l.onPurchased(prodId);
                    });
                }
            }
            // No purchase completed yet (e.g. still pending): report it as pending.
            if (!anyPurchased) {
                mainHandler.post(() -> {
                    for (BillingListener l : listeners) l.onStatus("pending");
                });
            }

        } else if (code == 1
                /* USER_CANCELED */) {
            Log.d(TAG, "Purchase canceled by user");

        } else if (code == 7
                /* ITEM_ALREADY_OWNED */) {
            // Already owned — re-query to pick it up.
            refreshEntitlements();

        } else {
            Log.w(TAG, "Purchase failed: " + code + " " + billingResult.getDebugMessage());
            // The billing result message is passed to onStatus as is.
            final String errMsg = billingResult.getDebugMessage();
            mainHandler.post(() -> {
                for (BillingListener l : listeners) l.onStatus(errMsg);
            });
        }
    }

    /** Returns the first recognised product ID from a purchase, or null if none matches. */
    public final String findProductId(Purchase p) {
        for (String prodId : p.getProducts()) {
            // The first recognised ID in getProducts() order wins.
            if ("mapview".equals(prodId) || "mapview_12".equals(prodId) || "mapview_lifetime".equals(prodId)) return prodId;
        }
        return null;
    }

    /**
     * Records the purchase token with the verdict cache and, unless the purchase
     * is already acknowledged or a request for its token is in flight, asks Play
     * to acknowledge it.
     *
     * @param p         the Purchase object to acknowledge
     * @param prodId    the product ID — used for the type and the log message
     * @param confirmed true if called from onPurchasesUpdated
     */
    public final void acknowledgePurchase(Purchase p, String prodId, boolean confirmed) {
        // Runs on every call, including for purchases already acknowledged.
        entitlementCache.checkPurchase(prodId, p.getPurchaseToken(),
                "mapview_lifetime".equals(prodId) ? "lifetime" : "subscription",
                confirmed);

        // Read once, so a concurrent release() cannot null the client between the check and the
        // call.
        final BillingClient client = billingClient;
        if (p.isAcknowledged() || client == null) return;

        // add() returns false while a request for this token is in flight.
        // The token is removed again if the acknowledge fails.
        if (!pendingAcknowledgements.add(p.getPurchaseToken())) return;

        AcknowledgePurchaseParams ackParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();
        client.acknowledgePurchase(
                ackParams,
                result -> {
                    Log.d(TAG, "Acknowledge " + prodId
                            + ": " + result.getResponseCode());
                    // After a success the token stays in the set, so this instance never
                    // re-acknowledges it.
                    if (result.getResponseCode() != 0) {
                        // Retryable: clear so the next purchase-update retries.
                        pendingAcknowledgements.remove(p.getPurchaseToken());
                    }
                });    }
}
