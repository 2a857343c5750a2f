/*
 * Keeps one shared Google Play Billing client and tracks which add-ons the user owns as five
 * boolean flags, each mirrored into a shared preference. StartConnection first loads the flags
 * from preferences and then connects. Once setup succeeds, it fetches product details and queries
 * owned purchases, and those results set or clear each flag through setPurchased and the
 * clear-if-absent blocks. Purchases made through StartFlow arrive at purchaseListener, which
 * acknowledges them before setting the flag. Each get...Activation method answers true from its
 * cached flag, and otherwise checks whether a matching companion package came from an accepted
 * store or the device matches a listed name or model.
 */
package com.renvaren.dmd2launcher.Global.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class BillingInstance
{
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built object. Destroy sets it back to null, so the next getInstance builds a fresh
     * instance.
     */
    private static volatile BillingInstance sSoleInstance;

    /**
     * Replaced each time a connection is started and set to null on disconnect or Destroy, so
     * every use first checks for null and isReady.
     */
    public BillingClient Billing = null;
    /**
     * Product details filled in asynchronously after a successful connection. Each stays null
     * until its details query returns, and also stays null if the store doesn't return that
     * product id.
     */
    public SkuDetails RoadbookSku = null;
    public SkuDetails MapViewSub = null;
    public SkuDetails MapView12Sub = null;
    public SkuDetails MapViewLife = null;
    public SkuDetails NoAdsSku= null;
    /**
     * Cached ownership flags, loaded from preferences in StartConnection and written back together
     * with their preference key whenever a purchase handler changes them.
     */
    private boolean RoadbookPlug = false;
    private boolean MapViewPlug = false;
    private boolean MapView12Plug = false;
    private boolean MapViewLifePlug = false;
    private boolean NoAdsPlug = false;

    /**
     * Becomes true only when billing setup returns OK. StartFlow launches directly only when this
     * flag, a non-null client and isReady all hold.
     */
    public boolean Connected = false;

    /**
     * Throws if an instance already exists, so only the first getInstance call can create the
     * shared object.
     */
    private BillingInstance()
    {
        if (sSoleInstance != null)
        {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static BillingInstance getInstance()
    {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both passed the outer one from each creating an instance.
        if (sSoleInstance == null)
        {
            synchronized (BillingInstance.class)
            {
                if (sSoleInstance == null)
                {
                    sSoleInstance = new BillingInstance();
                }
            }
        }

        return sSoleInstance;
    }

    /**
     * Returns true from the cached flag without any package scan. Only a false flag leads to the
     * installed-package check, which also honours the OEM registration preference and the listed
     * device names.
     */
    public boolean getMapViewActivation(Context context)
    {
        if (MapViewPlug)
        {
            return true;
        }

        return isPackageExistedOEM(context,"com.renvaren.dmd2map");
    }

    public boolean getMapView12Activation(Context context)
    {
        if (MapView12Plug)
        {
            return true;
        }

        return isPackageExistedOEM(context,"com.renvaren.dmd2map12");
    }

    public boolean getMapViewLifeActivation(Context context)
    {
        if (MapViewLifePlug)
        {
            return true;
        }

        return isPackageExistedOEM(context,"com.renvaren.dmd2map12");
    }

    /**
     * Uses isPackageExisted, which, unlike the map checks, has no model-plus-OEMREGISTER shortcut.
     */
    public boolean getRoadbookActivation(Context context)
    {
        if (RoadbookPlug)
        {
            return true;
        }

        return isPackageExisted(context,"com.renvaren.dmd2roadbook");
    }

    public boolean getNoAdsActivation(Context context)
    {
        if (NoAdsPlug)
        {
            return true;
        }

        return isPackageExisted(context,"com.renvaren.noadsplug");
    }

    public void StartConnection(final Context context)
    {
        Log.v("ShopCheck", "StartConnection Billing Instance");

        // Without a context no client is built, so no details or purchases are fetched and Billing
        // keeps its old value.
        if (context != null)
        {
            // Flags are read before connecting, so activation checks answer from the last known
            // state until the asynchronous purchase queries finish.
            RoadbookPlug = PreferencesInstance.getInstance().getPreferences(context).getBoolean("ROADBOOKPLUG",false);
            MapViewPlug = PreferencesInstance.getInstance().getPreferences(context).getBoolean("MAPVIEWPLUG",false);
            MapView12Plug = PreferencesInstance.getInstance().getPreferences(context).getBoolean("MAPVIEWPLUG12",false);
            MapViewLifePlug = PreferencesInstance.getInstance().getPreferences(context).getBoolean("MAPVIEWPLUGLIFE",false);
            NoAdsPlug = PreferencesInstance.getInstance().getPreferences(context).getBoolean("NOADSPLUG",false);

            // The library requires enablePendingPurchases before build. purchaseListener receives
            // the results of every flow launched on this client.
            Billing = BillingClient.newBuilder(context).setListener(purchaseListener).enablePendingPurchases().build();
            Billing.startConnection(new BillingClientStateListener()
            {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    Log.v("ShopCheck", "onBillingSetupFinished");


                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        Log.v("ShopCheck", "BillingResponseCode.OK");
                        // The three calls each start an independent asynchronous query, so their
                        // callbacks can finish in any order. Each callback writes only its own
                        // fields, which keeps the order harmless.
                        Connected = true;
                        getOneTimeSkus();
                        getSubscriptionSkus();
                        queryPurchases(context);
                    }
                    else
                    {
                        Log.v("ShopCheck", billingResult.getResponseCode() + "");
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    Log.v("ShopCheck", "onBillingServiceDisconnected");
                    // Nulling Billing makes later readiness checks fail, so StartFlow builds a new
                    // client instead of reusing the dropped one.
                    Connected = false;
                    Billing = null;
                }
            });
        }
        else
        {
            Log.v("ShopCheck","Context is null");
        }
    }

    /**
     * Fetches details for the three one-time products. It does nothing if the client is missing or
     * not yet ready.
     */
    private void getOneTimeSkus()
    {
        if (Billing != null && Billing.isReady())
        {
            List<String> skuList = new ArrayList<>();
            skuList.add("roadbook");
            skuList.add("mapview_lifetime");
            skuList.add("loads");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            // Matches the returned details by exact product id. An id the store leaves out keeps
            // its field unchanged, which is null before the first successful query.
            Billing.querySkuDetailsAsync(params.build(), (billingResult, list) ->
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (list != null && Objects.requireNonNull(list).size() > 0)
                    {
                         // Process the result.
                        for (SkuDetails skuDetails : list)
                        {
                            if (skuDetails.getSku().equals("roadbook"))
                            {
                                RoadbookSku = skuDetails;
                            }
                            if (skuDetails.getSku().equals("mapview_lifetime"))
                            {
                                MapViewLife = skuDetails;
                            }
                            if (skuDetails.getSku().equals("loads"))
                            {
                                NoAdsSku = skuDetails;
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Same as getOneTimeSkus, but for the two subscription ids queried with the SUBS type.
     */
    private void getSubscriptionSkus()
    {
        if (Billing != null && Billing.isReady())
        {
            List<String> skuList = new ArrayList<>();
            skuList.add("mapview");
            skuList.add("mapview_12");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            Billing.querySkuDetailsAsync(params.build(), (billingResult, list) ->
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (list != null && Objects.requireNonNull(list).size() > 0)
                    {
                         // Process the result.
                        for (SkuDetails skuDetails : list)
                        {
                            if (skuDetails.getSku().equals("mapview"))
                            {
                                MapViewSub = skuDetails;
                            }
                            if (skuDetails.getSku().equals("mapview_12"))
                            {
                                MapView12Sub = skuDetails;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the INAPP and SUBS purchase queries from two new threads, and their results return
     * through callbacks in either order. A null context or an unready client only marks the
     * instance as disconnected.
     */
    private void queryPurchases(Context Ctx)
    {
        if (Ctx != null)
        {
            if (Billing != null && Billing.isReady())
            {
                try
                {
                    Thread thread = new Thread(() ->
                    {

                        Billing.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                                (billingResult, purchases) ->
                                {
                                    int responseCode = billingResult.getResponseCode();

                                    if (responseCode == BillingClient.BillingResponseCode.OK)
                                    {
                                        onQueryINAPPPurchasesFinished(purchases);
                                    }
                                });
                    });
                    thread.start();
                }
                catch (Exception ex)
                {
                    Log.v("DMD2", ex.toString());
                }

                try
                {
                    Thread thread2 = new Thread(() ->
                    {

                        Billing.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                                (billingResult, purchases) ->
                                {
                                    int responseCode = billingResult.getResponseCode();

                                    if (responseCode == BillingClient.BillingResponseCode.OK)
                                    {
                                        onQuerySUBSPurchasesFinished(purchases);
                                    }
                                });
                    });
                    thread2.start();
                }
                catch (Exception ex)
                {
                    Log.v("DMD2", ex.toString());
                }
            }
            else
            {
                Connected = false;
            }
        }
        else
        {
            Connected = false;
        }
    }

    /**
     * Sets the flag for each owned one-time product, then saves false for any such product not
     * found. Only the PURCHASED state counts, so a pending purchase of roadbook leaves
     * foundRoadBook false and clears that flag.
     */
    private void onQueryINAPPPurchasesFinished(List<Purchase> queryPurchases)
    {
        boolean foundRoadBook = false;
        boolean foundMapViewLife = false;
        boolean foundNoAdsPlug = false;

        for (Purchase purchase: queryPurchases)
        {
            if (purchase.getSkus().contains("roadbook") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                setPurchased(purchase);
                foundRoadBook = true;
            }

            if (purchase.getSkus().contains("mapview_lifetime") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                setPurchased(purchase);
                foundMapViewLife = true;
            }

            if (purchase.getSkus().contains("loads") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                setPurchased(purchase);
                foundNoAdsPlug = true;
            }
        }

        // This runs only for an OK query result, because failed queries never call this method. An
        // empty list clears all three flags.
        if (!foundRoadBook)
        {
            RoadbookPlug = false;
            PreferencesInstance.getInstance().editor.putBoolean("ROADBOOKPLUG", false);
            PreferencesInstance.getInstance().editor.apply();
        }

        if (!foundMapViewLife)
        {
            MapViewLifePlug = false;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUGLIFE", false);
            PreferencesInstance.getInstance().editor.apply();
        }

        if (!foundNoAdsPlug)
        {
            NoAdsPlug = false;
            PreferencesInstance.getInstance().editor.putBoolean("NOADSPLUG", false);
            PreferencesInstance.getInstance().editor.apply();
        }
    }

    /**
     * Applies the same scheme to the two subscriptions: a product not returned in the PURCHASED
     * state has its flag set false and saved.
     */
    private void onQuerySUBSPurchasesFinished(List<Purchase> queryPurchases)
    {
        boolean foundMapView = false;
        boolean foundMapView12 = false;

        for (Purchase purchase: queryPurchases)
        {
            if (purchase.getSkus().contains("mapview") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                setPurchased(purchase);
                foundMapView = true;
            }

            if (purchase.getSkus().contains("mapview_12") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                setPurchased(purchase);
                foundMapView12 = true;
            }
        }

        if (!foundMapView)
        {
            MapViewPlug = false;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUG", false);
            PreferencesInstance.getInstance().editor.apply();
        }

        if (!foundMapView12)
        {
            MapView12Plug = false;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUG12", false);
            PreferencesInstance.getInstance().editor.apply();
        }
    }


    //Reacts to purchase updates coming from the billing flow
    private final PurchasesUpdatedListener purchaseListener = (billingResult, purchases) ->
    {
        // OK results go to handlePurchase, which sets a flag only through acknowledgement.
        // Cancelled or not-owned results clear the flags of whichever products are listed; a null
        // list does nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // Handle an error caused by a user cancelling the purchase flow.
            if (purchases != null)
            {
                for (Purchase purchase : purchases)
                {
                    setNotPurchased(purchase);
                }
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                setNotPurchased(purchase);
            }
        }

    };

    /**
     * Accepts a package only when its recorded installer is one of the two listed package names;
     * any other installer, or none, fails. From Android R it reads InstallSourceInfo, because
     * getInstallerPackageName is deprecated there.
     */
    boolean verifyInstallerId(Context context, String packagename)
    {
        // A list with valid installers package name
        List<String> validInstallers =
                new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        // The package name of the app that installed the target package
        String installer;

        // A variable to hold the whole installation source package
        InstallSourceInfo installSourceInfo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            try
            {
                installSourceInfo = context.getPackageManager().getInstallSourceInfo(packagename);
                installer = installSourceInfo.getInstallingPackageName();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.v("DMD2",e.toString());
                // An unknown package counts as having no installer, so the method returns false
                // instead of throwing.
                installer = null;
            }
        }
        else
        {
            // Before Android R the older PackageManager call gives the installer name directly.
            installer = context.getPackageManager().getInstallerPackageName(packagename);
        }

        // Check if the package is valid
        return installer != null && validInstallers.contains(installer);

    }

    private boolean isPackageExisted(Context context, String targetPackage)
    {
        // A device whose name contains either listed string is accepted without looking at
        // installed packages.
        if (getDeviceName().contains("CI-pad-v3") || getDeviceName().contains("CI_pad_v4"))
        {
            return true;
        }
        else
        {
            // Only count the package if it came from an authorized store
            PackageManager pm;
            pm = context.getPackageManager();

            List<ApplicationInfo> packages;
            // Both the package name and an accepted installer must match before the loop returns
            // true.
            packages = pm.getInstalledApplications(0);

            for (ApplicationInfo packageInfo : packages)
            {
                if (packageInfo.packageName.equals(targetPackage) && verifyInstallerId(context,targetPackage))
                {
                    return true;
                }
            }

            return false;
        }
    }

    private boolean isPackageExistedOEM(Context context, String targetPackage)
    {
        String model = android.os.Build.MODEL;

        // On either listed model, the check passes only when the stored OEMREGISTER preference is
        // true.
        boolean OEM = PreferencesInstance.getInstance().getPreferences(context).getBoolean("OEMREGISTER",false);

        if ((model.equals("SM-T290") || model.equals("SM-T220")) && OEM)
        {
            return true;
        }

        if (getDeviceName().contains("CI-pad-v3") || getDeviceName().contains("CI_pad_v4"))
        {
            return true;
        }
        else
        {
            // Any exception during the scan is swallowed, and the method then returns false.
            try
            {
                PackageManager pm;
                pm = context.getPackageManager();

                List<ApplicationInfo> packages;
                packages = pm.getInstalledApplications(0);

                for (ApplicationInfo packageInfo : packages)
                {
                    if (packageInfo.packageName.equals(targetPackage) && verifyInstallerId(context,targetPackage))
                    {
                        return true;
                    }
                }
            }
            catch (Exception ex)
            {
            }

            return false;
        }
    }

    /**
     * Avoids repeating the manufacturer when the model already begins with it. For example,
     * manufacturer "Foo" with model "foo 7" gives "foo 7", while model "T7" gives "Foo T7".
     */
    private String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
        {
            return model;
        }
        else
        {
            return manufacturer + " " + model;
        }
    }

    /**
     * Only PURCHASED items that are not yet acknowledged are acted on, and their flag is set from
     * the acknowledgement callback. A pending or already acknowledged purchase, or an unready
     * client, leaves the flags unchanged here.
     */
    void handlePurchase(Purchase purchase)
    {
        Log.v("purchaseTest","handle purchase called");

        if (Billing != null && Billing.isReady())
        {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                // Acknowledge the purchase if it hasn't already been acknowledged.

                if (!purchase.isAcknowledged())
                {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> setPurchased(purchase);
                    Billing.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        }
    }

    /**
     * Uses an else-if chain, so a purchase listing several products sets only the first match in
     * this order. Matching uses exact ids, so "mapview_12" does not match "mapview".
     */
    private void setPurchased(Purchase purchase)
    {
        if (purchase.getSkus().contains("roadbook"))
        {
            RoadbookPlug = true;
            PreferencesInstance.getInstance().editor.putBoolean("ROADBOOKPLUG",true);
            PreferencesInstance.getInstance().editor.apply();
        }else if (purchase.getSkus().contains("mapview"))
        {
            MapViewPlug = true;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUG",true);
            PreferencesInstance.getInstance().editor.apply();
        }else if (purchase.getSkus().contains("mapview_12"))
        {
            MapView12Plug = true;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUG12",true);
            PreferencesInstance.getInstance().editor.apply();
        }else if (purchase.getSkus().contains("mapview_lifetime"))
        {
            MapViewLifePlug = true;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUGLIFE",true);
            PreferencesInstance.getInstance().editor.apply();
        }
        else if (purchase.getSkus().contains("loads"))
        {
            NoAdsPlug = true;
            PreferencesInstance.getInstance().editor.putBoolean("NOADSPLUG",true);
            PreferencesInstance.getInstance().editor.apply();
        }
    }

    /**
     * Works like setPurchased, with the same order and exact-id matching, but writes false.
     */
    private void setNotPurchased(Purchase purchase)
    {
        if (purchase.getSkus().contains("roadbook"))
        {
            RoadbookPlug = false;
            PreferencesInstance.getInstance().editor.putBoolean("ROADBOOKPLUG",false);
            PreferencesInstance.getInstance().editor.apply();
        }else if (purchase.getSkus().contains("mapview"))
        {
            MapViewPlug = false;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUG",false);
            PreferencesInstance.getInstance().editor.apply();
        }else if (purchase.getSkus().contains("mapview_12"))
        {
            MapView12Plug = false;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUG12",false);
            PreferencesInstance.getInstance().editor.apply();
        }else if (purchase.getSkus().contains("mapview_lifetime"))
        {
            MapViewLifePlug = false;
            PreferencesInstance.getInstance().editor.putBoolean("MAPVIEWPLUGLIFE",false);
            PreferencesInstance.getInstance().editor.apply();
        }
        else if (purchase.getSkus().contains("loads"))
        {
            NoAdsPlug = false;
            PreferencesInstance.getInstance().editor.putBoolean("NOADSPLUG",false);
            PreferencesInstance.getInstance().editor.apply();
        }
    }


    /**
     * With a ready, connected client it launches at once. Otherwise it builds a new client and
     * launches from the setup callback, so a failed setup opens no flow.
     */
    public void StartFlow(Activity act, BillingFlowParams flowParams)
    {
        if (Billing != null && Billing.isReady() && Connected)
        {
            act.setIntent(new Intent());
            Billing.launchBillingFlow(act, flowParams);
        }
        else
        {
            // This new client becomes the shared Billing for later calls. Unlike StartConnection,
            // it neither reloads flags nor queries purchases.
            Billing = BillingClient.newBuilder(act).setListener(purchaseListener).enablePendingPurchases().build();
            Billing.startConnection(new BillingClientStateListener()
            {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                       // Billing is Ready at this point
                        Connected = true;
                        act.setIntent(new Intent());
                        Billing.launchBillingFlow(act, flowParams);
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    Connected = false;
                    Billing = null;
                }
            });
        }
    }

    /**
     * Clears the singleton reference, so the next getInstance builds an object with default fields
     * that StartConnection reloads from preferences.
     */
    public void Destroy()
    {
        if (Billing != null)
        {
            if (Billing.isReady())
            {
                // endConnection is called only on a ready client; a client that is still
                // connecting is just dropped.
                Billing.endConnection();
            }

            Billing = null;
        }

        RoadbookSku = null;
        MapViewSub= null;
        MapViewPlug = false;
        RoadbookPlug = false;

        sSoleInstance = null;
    }
}
