/*
 * Handles the purchase dialog. The positive button reopens the purchase options after a short
 * delay, the negative and alternate buttons start a purchase of the first or second product, and
 * dismissal is reported to MapScreen.
 */
package com.renvaren.dmdplayground;

import com.android.billingclient.api.ProductDetails;
import com.renvaren.dmdplayground.views.DialogManager;

public class PurchaseDialogListener implements DialogManager.DialogCallback {
   /**
    * This array must hold at least two products, because the handlers below read indices 0 and 1.
    */
   private final ProductDetails[] products;
   private final MapScreen screen;
   public PurchaseDialogListener(MapScreen screen, ProductDetails[] products) {
      this.products = products;
      this.screen = screen;
   }
      @Override
      public void onPositive() {
         // The purchase options are shown 250 ms later rather than inline.
         MapScreen.getMainHandler(screen).postDelayed(() -> MapScreen.showPurchaseOptions(screen), 250L);
      }
      @Override
      public void onAlternate() {
         // The alternate button buys products[1]; with fewer than two products this throws
         // ArrayIndexOutOfBoundsException.
         MapScreen.launchPurchase(screen,products[1]);
      }
      @Override
      public void onNegative() {
         // The negative button buys products[0].
         MapScreen.launchPurchase(screen,products[0]);
      }
      @Override
      public void onDismiss() {
         MapScreen.onDialogDismissed(screen);
      }
}
