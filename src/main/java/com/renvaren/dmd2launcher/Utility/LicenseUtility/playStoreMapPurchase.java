package com.renvaren.dmd2launcher.Utility.LicenseUtility;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.Collections;
import java.util.List;

/**
 * Buys the map plugin subscription in the Play Store: period 1 is six months ("mapview"), 2 is
 * twelve months ("mapview_12"). A completed purchase is acknowledged and unlocks the map.
 */
public class playStoreMapPurchase {

    private BillingClient billingClient;

    public void purchase(Activity activity, ModulesController modulesController, int period) {
        String sku = period == 2 ? "mapview_12" : "mapview";
        billingClient = BillingClient.newBuilder(activity)
                .setListener((result, purchases) -> onPurchases(modulesController, result, purchases))
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showError(modulesController);
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(sku)).setType(BillingClient.SkuType.SUBS).build();
                billingClient.querySkuDetailsAsync(params, (r, details) -> {
                    if (r.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                        showError(modulesController);
                        return;
                    }
                    activity.runOnUiThread(() -> billingClient.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build()));
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void onPurchases(ModulesController modulesController, BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || !LicenseVerifyAPI.hasMapPurchase(purchases)) return;
        for (Purchase purchase : purchases) {
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), r -> { });
            }
        }
        modulesController.getMainThreadHandler().post(() -> {
            if (modulesController.getMap() != null) modulesController.getMap().setPurchased();
        });
    }

    private void showError(ModulesController modulesController) {
        modulesController.getMainThreadHandler().post(() -> Toast.makeText(modulesController.getContext(),
                R.string.connection_error, Toast.LENGTH_LONG).show());
    }
}
