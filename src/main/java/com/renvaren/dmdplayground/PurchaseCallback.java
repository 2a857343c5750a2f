/*
 * Lets a dialog pick between two products: the positive button buys products[0] and the negative
 * buys products[1], so the array needs at least two entries. Dismissal is reported to the screen.
 */
package com.renvaren.dmdplayground;

import com.android.billingclient.api.ProductDetails;
import com.renvaren.dmdplayground.views.DialogManager;

public class PurchaseCallback implements DialogManager.DialogCallback {
    private final ProductDetails[] products;
    private final MapScreen screen;

    public PurchaseCallback(MapScreen screen, ProductDetails[] products) {
        this.products = products;
        this.screen = screen;
    }

    @Override
    public void onPositive() {
        MapScreen.launchPurchase(screen, products[0]);
    }

    @Override
    public void onNegative() {
        MapScreen.launchPurchase(screen, products[1]);
    }

    @Override
    public void onDismiss() {
        MapScreen.onDialogDismissed(screen);
    }
}
