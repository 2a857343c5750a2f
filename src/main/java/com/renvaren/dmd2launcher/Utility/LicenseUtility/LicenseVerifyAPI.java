package com.renvaren.dmd2launcher.Utility.LicenseUtility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.Utils.Information;

import java.util.List;

/**
 * Decides at start whether the map plugin is unlocked. A refused piracy check (Main) unlocks
 * nothing. A DMD2 device has every feature; elsewhere a stored DMD2 Edition key is validated at
 * the licence server, else the Play Store purchases of the map (6 or 12 months, or lifetime) are
 * read. Whatever unlocks calls Map.setPurchased() on the main thread.
 */
public class LicenseVerifyAPI {

    /** Set by Main's piracy check once it has answered. */
    public static boolean LICENSE_CHECKED = false;
    /** Set when the piracy check refused (not installed from the store, or a patcher is present). */
    public static boolean DO_NOT_ALLOW = false;

    static final String[] MAP_PRODUCTS = {"mapview", "mapview_12", "mapview_lifetime"};

    private ModulesController modulesController;
    private BillingClient billingClient;

    /** No check is worth running once the piracy check refused: nothing can unlock then. */
    public static boolean doWeNeedLicenseChecks(Context context) {
        return !DO_NOT_ALLOW;
    }

    public void startValidations(ModulesController modulesController) {
        this.modulesController = modulesController;
        if (DO_NOT_ALLOW) return;
        if (Information.isDMD2Device(modulesController.getContext())) {
            unlockMap();
            return;
        }
        SharedPreferences base = modulesController.getPreferencesHelper().getPreferencesBase();
        String key = base.getString("dmd2_edition_key", "");
        if (!key.isEmpty() && base.getBoolean("dmd2_edition_activated_thork", false)) {
            DMD2EditionInterface reply = valid -> {
                if (valid) unlockMap();
                else startPlayStoreValidations();
            };
            ServerSideVerifications server = new ServerSideVerifications();
            if (key.toLowerCase().contains("fantic")) {
                server.validateDMD2EditionLicenseFantic(modulesController, reply, key);
            } else {
                server.validateDMD2EditionLicense(modulesController, reply, key);
            }
        } else {
            startPlayStoreValidations();
        }
    }

    private void startPlayStoreValidations() {
        billingClient = BillingClient.newBuilder(modulesController.getContext())
                .setListener((result, purchases) -> { })
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || billingClient == null) return;
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (r, list) -> checkPurchases(list));
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, list) -> checkPurchases(list));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void checkPurchases(List<Purchase> purchases) {
        if (hasMapPurchase(purchases)) unlockMap();
    }

    static boolean hasMapPurchase(List<Purchase> purchases) {
        if (purchases == null) return false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            for (String sku : purchase.getSkus()) {
                for (String product : MAP_PRODUCTS) {
                    if (product.equals(sku)) return true;
                }
            }
        }
        return false;
    }

    private void unlockMap() {
        ModulesController mc = modulesController;
        if (mc == null) return;
        mc.getMainThreadHandler().post(() -> {
            if (mc.getMap() != null) mc.getMap().setPurchased();
        });
    }

    public void onDestroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        modulesController = null;
    }
}
