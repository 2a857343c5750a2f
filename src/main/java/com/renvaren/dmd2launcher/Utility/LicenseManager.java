/*
 * Decides whether the map, roadbook and OBD modules are unlocked, and keeps that answer in three
 * boolean fields that callers read through getMapState, getRoadbookState and getOBDState. The
 * constructor restores the fields from flags saved in shared preferences. It then starts one
 * background check chosen by device type: an edition-key check, an AJP check, Google Play Billing
 * purchase queries, or per-module key checks against a license server. A passing check sets the
 * fields, writes preference flags and posts setPurchased on the main thread to each module that
 * ModulesController reports as started. The buy methods run a Play Billing purchase flow or,
 * without the Play Store, a key-entry dialog backed by an HTTPS activation request.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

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
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_utils.CheckInternetStatus;
import com.renvaren.dmd2_utils.Information;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.AJPCheckInterface;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.DMD2EditionInterface;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.IndividualLicensesInterface;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.LicenseChecks;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.ServerSideVerifications;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LicenseManager {

    /**
     * Play Billing client shared by the startup checks and every buy method. A buy method replaces
     * it with a new client whenever it is null or not ready. queryPurchases ends its connection
     * once both purchase queries have finished.
     */
    private BillingClient Billing;
    /**
     * Set once in the constructor and never changed. It picks between the Play Billing path and
     * the key-based path in the constructor and in buyRoadbook, buyOBD and buyLifeTimeMap.
     */
    private final boolean isPlayStoreAvailable;
    /**
     * The three license flags start false and are read only through the get*State methods. They
     * are written from billing callbacks, server-check callbacks and activation threads as well as
     * from the main thread.
     */
    private boolean isMapLicensed = false;
    private boolean isRoadbookLicensed = false;
    private boolean isOBDLicensed = false;

    /**
     * Cached product details for the purchase flows. The startup queries in checkOneTimeSkus and
     * checkSubscriptionSkus fill them, or the matching start*Flow method fills them the first time
     * it runs. While a field is non-null, its flow reuses it and sends no new details query.
     */
    public SkuDetails Map6MonthDetails;
    public SkuDetails Map12MonthDetails;
    public SkuDetails MapLifeTimeDetails;
    private SkuDetails RoadbookDetails;
    private SkuDetails OBDDetails;


    /**
     * Created by whichever server check runs first and reused by every later check in this
     * instance.
     */
    private ServerSideVerifications serverSideVerifications;

    /**
     * Supplies the activity, preferences helper, dialog manager and module instances that every
     * method here relies on.
     */
    private final ModulesController modulesController;

    public boolean getPlayStoreAvailable()
    {
        return isPlayStoreAvailable;
    }

    /**
     * Picks exactly one license path. DMD2 devices unlock everything without any check. Devices
     * without the Play Store load saved key activations and re-verify the stored keys. A possible
     * edition device loads the saved flags of both sides and then validates the edition key. A
     * possible OEM AJP device unlocks everything from a stored OEMREGISTER flag, or else loads
     * saved Play purchases, and runs AJP validation in either case. Any other device loads saved
     * Play purchases and starts the live billing checks.
     */
    public LicenseManager(ModulesController modulesController)
    {
        this.modulesController=modulesController;

        // Computed once here, so a Play Store installed or removed while the app is running is not
        // seen until a new LicenseManager is built.
        isPlayStoreAvailable= Information.checkPlayStoreAvailable(modulesController.getActivity());

        // The Play Store decision is written to preferences on every construction, before any
        // branch is taken, including on DMD2 devices.
        modulesController.getPreferencesHelper().setIsPlayStoreDevice(isPlayStoreAvailable);

        if(!Information.isDMD2Device(modulesController.getActivity())) {

            if (isPlayStoreAvailable) {

                // The checks run in this order, so a device that qualifies for both the edition
                // path and the AJP path only takes the edition path.
                if(LicenseChecks.isDeviceWithPossibleDMDEdition()){
                    // Saved flags are applied before the network check starts, so modules unlocked
                    // in an earlier run stay unlocked while the check is still pending.
                    loadCheckPreviousBothSides();
                    startDMD2EditionValidations();
                }else if(LicenseChecks.isDevicePossibleOEMSideAJP()){

                    // A true OEMREGISTER flag unlocks all three modules at once. AJP validation
                    // still runs afterwards, and if it fails it reloads the Play flags, which can
                    // relock modules unlocked here.
                    boolean ajpReg=modulesController.getPreferencesHelper().getPreferences().getBoolean("OEMREGISTER",false);

                    if(ajpReg)
                    {
                        isMapLicensed=true;
                        isOBDLicensed=true;
                        isRoadbookLicensed=true;
                    }
                    else {
                        // Without OEMREGISTER, the modules start from the saved Play purchase
                        // flags until the AJP result arrives.
                        loadPlayStoreSidePrevActivations();
                    }
                    startAJPValidation();
                }else {
                    loadPlayStoreSidePrevActivations();
                    // Devices matching neither special case use only Play purchases: saved flags
                    // first, then the live billing chain.
                    startPlayStoreValidations();
                }

            } else {
                // Non-Play devices rely only on the *_activated_thork flags written by the
                // activate*License methods. The server check then confirms or revokes each one.
                loadServerSidePrevActivations();
                startServerIndividualLicensesCheck();
            }
        }else {
            // DMD2 devices are licensed outright. No billing client or server check is started, so
            // Billing stays null until a buy method creates one.
            isMapLicensed = true;
            isRoadbookLicensed = true;
            isOBDLicensed = true;
        }
    }

    /**
     * Restores the results of earlier key activations. A flag that was never written defaults to
     * false.
     */
    private void loadServerSidePrevActivations()
    {
        isMapLicensed = modulesController.getPreferencesHelper().getPreferences().getBoolean("map_activated_thork", false);
        isRoadbookLicensed = modulesController.getPreferencesHelper().getPreferences().getBoolean("roadbook_activated_thork", false);
        isOBDLicensed = modulesController.getPreferencesHelper().getPreferences().getBoolean("obd_activated_thork", false);
    }

    /**
     * Restores the flags written by setPurchased. The map counts as licensed when any one of its
     * lifetime, 6-month or 12-month flags is true; for example, map12_purchased alone is enough.
     */
    private void loadPlayStoreSidePrevActivations()
    {
        isOBDLicensed = (modulesController.getPreferencesHelper().getPreferences().getBoolean("obd_purchased",false));
        isRoadbookLicensed=(modulesController.getPreferencesHelper().getPreferences().getBoolean("roadbook_purchased",false));

        isMapLicensed = modulesController.getPreferencesHelper().getPreferences().getBoolean("mapview_lifetime_purchased", false) ||
                modulesController.getPreferencesHelper().getPreferences().getBoolean("map6_purchased", false) ||
                modulesController.getPreferencesHelper().getPreferences().getBoolean("map12_purchased", false);

    }

    /**
     * Combines both sources for edition devices. A stored edition activation unlocks all modules.
     * Otherwise a module is licensed when either its Play purchase flag or its key activation flag
     * is true, so a roadbook bought through Play and a map activated by key can both be on.
     */
    private void loadCheckPreviousBothSides()
    {
        if(modulesController.getPreferencesHelper().getPreferences().getBoolean("dmd2_edition_activated_thork", false))
        {
            isMapLicensed = true;
            isRoadbookLicensed = true;
            isOBDLicensed = true;
        }else {
            isOBDLicensed = (modulesController.getPreferencesHelper().getPreferences().getBoolean("obd_purchased", false)) ||
                    (modulesController.getPreferencesHelper().getPreferences().getBoolean("obd_activated_thork", false));
            isRoadbookLicensed = (modulesController.getPreferencesHelper().getPreferences().getBoolean("roadbook_purchased", false)) ||
                    (modulesController.getPreferencesHelper().getPreferences().getBoolean("roadbook_activated_thork", false));

            isMapLicensed = modulesController.getPreferencesHelper().getPreferences().getBoolean("mapview_lifetime_purchased", false) ||
                    modulesController.getPreferencesHelper().getPreferences().getBoolean("map6_purchased", false) ||
                    modulesController.getPreferencesHelper().getPreferences().getBoolean("map12_purchased", false) ||
                    modulesController.getPreferencesHelper().getPreferences().getBoolean("map_activated_thork", false);
        }
    }

    /**
     * Returns the value at call time. A background check that finishes later can still flip it,
     * and started modules learn of such changes only through setPurchased.
     */
    public boolean getRoadbookState(){
        return isRoadbookLicensed;
    }

    public boolean getOBDState(){
        return isOBDLicensed;
    }

    public boolean getMapState(){
        return isMapLicensed;
    }

    /**
     * Validates a saved edition key on the server. With no key, or when the server rejects the
     * key, it falls back to the Play Billing path after reloading the saved Play flags. While
     * offline it reposts itself on the main looper every 5000 ms (5 s), with no limit on the
     * number of attempts.
     */
    private void startDMD2EditionValidations()
    {
        // A main-looper handler, so the module setPurchased calls run on the UI thread whatever
        // thread delivers the verification result.
        final  Handler handler = new Handler(Looper.getMainLooper());

        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {

            // An empty stored key means no edition activation was ever attempted, so only the Play
            // side is checked.
            if (modulesController.getPreferencesHelper().getPreferences().getString("dmd2_edition_key", "").isEmpty()) {
                loadPlayStoreSidePrevActivations();
                startPlayStoreValidations();
            } else {

                // Callback passed to ServerSideVerifications. It is created before the validator,
                // so it must already hold the fallback and unlock logic when the request is sent.
                final DMD2EditionInterface dmdei = valid ->
                {
                    // A rejected edition key reloads the Play flags, which overwrite the full
                    // unlock that loadCheckPreviousBothSides may have applied from
                    // dmd2_edition_activated_thork.
                    if (!valid) {
                        loadPlayStoreSidePrevActivations();
                        startPlayStoreValidations();
                    } else {

                        isMapLicensed = true;
                        isRoadbookLicensed = true;
                        isOBDLicensed = true;

                        // Only modules that are already started are notified here. Modules started
                        // later can read the flags through the get*State getters.
                        handler.post(() ->
                        {
                            if (modulesController.isOBDStarted()) {
                                modulesController.getOBD().setPurchased();
                            }

                            if (modulesController.isMapStarted()) {
                                modulesController.getMap().setPurchased();
                            }

                            if (modulesController.isRoadbookStarted()) {
                                modulesController.getRoadbookView().setPurchased();
                            }

                        });
                    }

                };

                // Lazy creation, so devices that never reach a server check never build a
                // ServerSideVerifications.
                if (serverSideVerifications == null) {
                    serverSideVerifications = new ServerSideVerifications();
                }

                // The key is lowercased before the substring test, so the marker is matched
                // whatever its case. Keys that contain it go to the alternative edition validator;
                // all other keys use validateDMD2EditionLicense. The original, unlowered key is
                // sent in both cases.
                if(modulesController.getPreferencesHelper().getPreferences().getString("dmd2_edition_key", "").toLowerCase().contains("fantic"))
                {
                    serverSideVerifications.validateDMD2EditionLicenseFantic(modulesController,dmdei, modulesController.getPreferencesHelper().getPreferences().getString("dmd2_edition_key", ""));
                }else {
                    serverSideVerifications.validateDMD2EditionLicense(modulesController, dmdei, modulesController.getPreferencesHelper().getPreferences().getString("dmd2_edition_key", ""));
                }
            }
        }else {
            // Offline retry: the same method runs again 5000 ms later on the main looper and
            // repeats until a connection is seen.
            new Handler(Looper.getMainLooper()).postDelayed(this::startDMD2EditionValidations,5000);
        }
    }

    /**
     * Re-verifies the three stored per-module keys against the server. Each result, tagged
     * "roadbook", "map" or "obd", overwrites the matching field, so a rejected key revokes a
     * license that loadServerSidePrevActivations restored from saved flags. Offline, it retries
     * every 5000 ms.
     */
    private void startServerIndividualLicensesCheck()
    {

        final  Handler handler = new Handler(Looper.getMainLooper());

        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {


            // One callback serves all three validations and tells them apart by the type string.
            final IndividualLicensesInterface ili = (type, valid) ->
            {
                // A type string other than the three cases falls through the switch and changes
                // nothing.
                switch (type) {
                    case "roadbook":

                        if (!valid) {
                            // A false result only clears the field. No module is notified and the
                            // saved *_activated_thork flag is left as stored.
                            isRoadbookLicensed = false;
                        } else {
                            isRoadbookLicensed = true;
                            // Only a true result posts setPurchased, and only to a roadbook view
                            // that is already started.
                            handler.post(() ->
                            {
                                if (modulesController.isRoadbookStarted()) {
                                    modulesController.getRoadbookView().setPurchased();
                                }
                            });
                        }
                        break;
                    case "map":
                        if (!valid) {
                            isMapLicensed = false;
                        } else {
                            isMapLicensed = true;

                            handler.post(() ->
                            {
                                if (modulesController.isMapStarted()) {
                                    modulesController.getMap().setPurchased();
                                }
                            });
                        }

                        break;
                    case "obd":
                        if (!valid) {
                            isOBDLicensed = false;
                        } else {
                            isOBDLicensed = true;

                            handler.post(() ->
                            {
                                if (modulesController.isOBDStarted()) {
                                    modulesController.getOBD().setPurchased();
                                }
                            });
                        }
                        break;
                }
            };

            if (serverSideVerifications == null) {
                serverSideVerifications = new ServerSideVerifications();
            }

            // A key missing from preferences is sent as "0000", the same value the activate
            // methods store for empty input. So the three validations always run, even when no key
            // was ever entered.
            serverSideVerifications.validateRoadbookLicense(modulesController, ili, modulesController.getPreferencesHelper().getPreferences().getString("roadbook_key", "0000"));
            serverSideVerifications.validateOBDLicense(modulesController, ili, modulesController.getPreferencesHelper().getPreferences().getString("obd_key", "0000"));
            serverSideVerifications.validateMapLicense(modulesController, ili, modulesController.getPreferencesHelper().getPreferences().getString("map_key", "0000"));
        }else {
            new Handler(Looper.getMainLooper()).postDelayed(this::startServerIndividualLicensesCheck,5000);
        }
    }

    /**
     * Asks ServerSideVerifications for the AJP result. True unlocks all three modules and notifies
     * the started ones. False reloads the saved Play flags and starts the Play Billing chain,
     * replacing any unlock that OEMREGISTER gave in the constructor. Offline, it retries every
     * 5000 ms.
     */
    private void startAJPValidation()
    {
        final  Handler handler = new Handler(Looper.getMainLooper());

        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {

            if (serverSideVerifications == null) {
                serverSideVerifications = new ServerSideVerifications();
            }

            AJPCheckInterface  ajpci = valid ->
            {
                // On success the OEMREGISTER preference is not written here, so the fast unlock in
                // the constructor depends on that flag being stored somewhere else.
                if(valid)
                {
                    isMapLicensed = true;
                    isRoadbookLicensed = true;
                    isOBDLicensed = true;

                    handler.post(() ->
                    {
                        if (modulesController.isOBDStarted()) {
                            modulesController.getOBD().setPurchased();
                        }

                        if (modulesController.isMapStarted()) {
                            modulesController.getMap().setPurchased();
                        }

                        if (modulesController.isRoadbookStarted()) {
                            modulesController.getRoadbookView().setPurchased();
                        }

                    });
                }else {
                    loadPlayStoreSidePrevActivations();
                    startPlayStoreValidations();
                }

            };

            // The callback may run on any thread, which is why the main handler was built before
            // the request.
            serverSideVerifications.checkAJPVerification( modulesController,ajpci);

        }else {
            new Handler(Looper.getMainLooper()).postDelayed(this::startAJPValidation,5000);
        }

    }

    /**
     * Builds a new billing client and connects it. After setup reports OK, checkOneTimeSkus,
     * checkSubscriptionSkus and queryPurchases run in turn, each started only from the previous
     * step's successful callback. Offline, it retries every 5000 ms.
     */
    private void startPlayStoreValidations() {


        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {

            // This listener receives purchase updates later, including those from buy flows
            // launched on this client. OK lists go to handlePurchase for acknowledgement.
            // USER_CANCELED and ITEM_ALREADY_OWNED lists, when present, go to setNotPurchased.
            PurchasesUpdatedListener purchaseListener = (billingResult, list) ->
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    if (list != null) {
                        for (Purchase purchase : list) {
                            setNotPurchased(purchase);
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    if (list != null) {
                        for (Purchase purchase : list) {
                            setNotPurchased(purchase);
                        }
                    }

                }
            };

            // Replacing Billing discards any earlier client reference. With
            // enablePendingPurchases, pending purchases also reach handlePurchase, which acts only
            // on the PURCHASED state.
            Billing = BillingClient.newBuilder(modulesController.getActivity()).setListener(purchaseListener).enablePendingPurchases().build();
            Billing.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A setup failure or a disconnect ends the chain with no retry and no message.
                    // The license fields keep the values loaded from saved flags.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        checkOneTimeSkus();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {}
            });
        }else {
            new Handler(Looper.getMainLooper()).postDelayed(this::startPlayStoreValidations,5000);
        }
    }

    /**
     * Each flag turns true when its purchase query finishes, and whichever query finishes second
     * ends the billing connection. Neither flag is cleared anywhere in this class.
     */
    private boolean verifiedSingle = false;
    private boolean verifiedSubscription = false;

    /**
     * Loads details for the three one-time products and caches them for later purchase flows. The
     * subscription step is chained only after an OK, non-empty response, so an empty or failed
     * answer stops the startup check before any purchase is queried.
     */
    private void checkOneTimeSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add("roadbook");
        skuList.add("mapview_lifetime");
        skuList.add("obd");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        Billing.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList != null) {
                            if (!Objects.requireNonNull(skuDetailsList).isEmpty()) {
                                // Products missing from the response leave their cached details
                                // null. The matching start*Flow method then queries them again
                                // when the user buys.
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    if (skuDetails.getSku().equals("roadbook")) {
                                        RoadbookDetails = skuDetails;
                                    }
                                    if (skuDetails.getSku().equals("mapview_lifetime")) {
                                        MapLifeTimeDetails = skuDetails;
                                    }
                                    if (skuDetails.getSku().equals("obd")) {
                                        OBDDetails = skuDetails;
                                    }
                                }
                                // Called once per response, after the loop, so every cached detail
                                // is in place before subscriptions are queried.
                                checkSubscriptionSkus();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same pattern for the two subscription products: "mapview" fills Map6MonthDetails and
     * "mapview_12" fills Map12MonthDetails. queryPurchases runs only after an OK, non-empty
     * response.
     */
    private void checkSubscriptionSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add("mapview");
        skuList.add("mapview_12");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        Billing.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList != null)
                            if (!Objects.requireNonNull(skuDetailsList).isEmpty()) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    // Comparison uses exact string equality, so "mapview" never
                                    // matches "mapview_12".
                                    if (skuDetails.getSku().equals("mapview_12")) {
                                        Map12MonthDetails = skuDetails;

                                    } else if (skuDetails.getSku().equals("mapview")) {

                                        Map6MonthDetails = skuDetails;
                                    }
                                }
                                queryPurchases();
                            }
                    }
                }
        );
    }

    /**
     * Reconciles the saved flags with what Play reports. Each product found in PURCHASED state
     * goes to setPurchased. Each product absent from the result has its *_purchased preference
     * stored as false. For absent products the in-memory fields are left as they are, so only
     * preferences change until the flags are next loaded.
     */
    private void queryPurchases() {

        // The thread only issues the two queries. Their results arrive in billing callbacks, not
        // on this thread.
        Thread thread = new Thread(() ->
        {
            // Both queries are sent without waiting for each other, and their callbacks may finish
            // in either order. This is why each callback checks the other's verified flag before
            // ending the connection.
            Billing.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) ->
            {
                // On a non-OK response nothing is cleared and verifiedSingle stays false, so the
                // connection is not ended by this pair.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // These flags record only products found in the PURCHASED state. A pending
                    // purchase counts as not found, so its saved flag is set to false below.
                    boolean roadbook_found = false;
                    boolean lifetimemap_found= false;
                    boolean obd_found= false;
                    for (Purchase purchase : list) {
                        // getSkus returns a list, so contains matches whole product ids. Each
                        // purchase is counted under the first branch that matches.
                        if (purchase.getSkus().contains("roadbook")) {
                            if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                                setPurchased(purchase);
                                roadbook_found=true;
                            }
                        }else if (purchase.getSkus().contains("mapview_lifetime")) {
                            if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                                setPurchased(purchase);
                                lifetimemap_found = true;
                            }
                        }else if (purchase.getSkus().contains("obd")) {
                            if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                                setPurchased(purchase);
                                obd_found = true;
                            }
                        }
                    }

                    // Clears only the stored flag. For example, a refunded roadbook keeps
                    // isRoadbookLicensed true for this run, but loads as false on the next start.
                    if(!roadbook_found)
                    {
                        modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("roadbook_purchased", false).apply();
                    }

                    if(!lifetimemap_found)
                    {
                        modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("mapview_lifetime_purchased", false).apply();
                    }

                    if(!obd_found)
                    {
                        modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("obd_purchased", false).apply();
                    }

                    // After endConnection the client reports not ready, so the next buy call
                    // builds a new one.
                    verifiedSingle = true;
                    if (verifiedSubscription) {
                        Billing.endConnection();
                    }
                }
            });

            // Subscription query. Play lists only subscriptions that are still active, so an
            // expired plan is treated as absent.
            Billing.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, list) ->
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    boolean mapview_found = false;
                    boolean mapview12_found= false;

                    for (Purchase purchase : list) {
                        // Two separate ifs, unlike the else-if chain used for one-time products,
                        // so a purchase listing both subscription ids sets both flags.
                        if (purchase.getSkus().contains("mapview"))
                        {
                            if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                                setPurchased(purchase);
                                mapview_found=true;
                            }
                        }
                        if (purchase.getSkus().contains("mapview_12"))
                        {
                            if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED)
                            {
                                setPurchased(purchase);
                                mapview12_found=true;
                            }
                        }
                    }

                    // Each subscription flag is cleared on its own. For example, a lapsed 6-month
                    // plan sets map6_purchased false and leaves map12_purchased true if that plan
                    // is still found.
                    if(!mapview_found)
                    {
                        modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("map6_purchased", false).apply();
                    }

                    if(!mapview12_found)
                    {
                        modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("map12_purchased", false).apply();
                    }

                    verifiedSubscription = true;

                    if (verifiedSingle) {
                        Billing.endConnection();
                    }
                }
            });

        });

        thread.start();
    }

    /**
     * Marks one module as licensed from a purchase. It sets the field, saves the matching
     * *_purchased flag and posts setPurchased to the started module on the main thread. The
     * branches are tried in order and only the first match runs; a purchase with none of the five
     * known ids changes nothing.
     */
    private void setPurchased(Purchase purchase) {

        // A main-looper handler is required because this runs from billing callbacks and
        // acknowledgement listeners, not only on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        if (purchase.getSkus().contains("roadbook")) {

            isRoadbookLicensed = true;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("roadbook_purchased", true).apply();

            handler.post(() ->
            {
                if (modulesController.isRoadbookStarted()) {
                    modulesController.getRoadbookView().setPurchased();
                }
            });
        } else if (purchase.getSkus().contains("mapview"))
        {
            isMapLicensed = true;
            // The 6-month subscription id is "mapview", and its saved flag is named
            // map6_purchased. loadPlayStoreSidePrevActivations reads it under that name.
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("map6_purchased", true).apply();

            handler.post(() ->
            {

                if (modulesController.isMapStarted()) {
                    modulesController.getMap().setPurchased();
                }
            });
        }else if(purchase.getSkus().contains("mapview_12"))
        {
            isMapLicensed = true;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("map12_purchased", true).apply();

            handler.post(() ->
            {

                if (modulesController.isMapStarted()) {
                    modulesController.getMap().setPurchased();
                }
            });
        }else if(purchase.getSkus().contains("mapview_lifetime"))
        {
            isMapLicensed = true;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("mapview_lifetime_purchased", true).apply();

            handler.post(() ->
            {

                if (modulesController.isMapStarted()) {
                    modulesController.getMap().setPurchased();
                }
            });
        }else if(purchase.getSkus().contains("obd"))
        {
            isOBDLicensed = true;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("obd_purchased", true).apply();

            handler.post(() ->
            {
                if (modulesController.isOBDStarted()) {
                    modulesController.getOBD().setPurchased();
                }
            });
        }
    }

    /**
     * Mirror of setPurchased without any module notification. It clears the field and the stored
     * flag for the first matching product id. Clearing any one map product sets isMapLicensed
     * false even when another map purchase flag is still stored, until the flags are reloaded.
     */
    private void setNotPurchased(Purchase purchase)
    {
        if (purchase.getSkus().contains("roadbook")) {
            isRoadbookLicensed = false;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("roadbook_purchased", false).apply();
        } else if (purchase.getSkus().contains("mapview")){
            isMapLicensed = false;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("map6_purchased", false).apply();
        }else if (purchase.getSkus().contains("mapview_12")){
            isMapLicensed = false;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("map12_purchased", false).apply();
        }else if (purchase.getSkus().contains("mapview_lifetime")){
            isMapLicensed = false;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("mapview_lifetime_purchased", false).apply();
        }else if (purchase.getSkus().contains("obd")) {
            isOBDLicensed = false;
            modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("obd_purchased", false).apply();
        }
    }

    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged, and calls
     * setPurchased only when the acknowledgement returns OK. Purchases that are already
     * acknowledged, or pending, are left unchanged here; queryPurchases handles acknowledged ones
     * on its next run.
     */
    void handlePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {

            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // The purchase is captured by the listener, so the same object is used in setPurchased
            // once the acknowledgement succeeds.
            AcknowledgePurchaseResponseListener listener = billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setPurchased(purchase);
                }
            };

            Billing.acknowledgePurchase(acknowledgePurchaseParams, listener);
        }
    }

    /**
     * Entry point for buying the roadbook. Offline, it shows a short toast and does nothing else.
     * With the Play Store, it reuses a ready billing client or connects a new one before starting
     * the flow. Without the Play Store, it opens the key dialog.
     */
    public void buyRoadbook()
    {
        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {

            if (isPlayStoreAvailable) {
                // A client ended by queryPurchases, or never created on DMD2 and key-based
                // devices, is not ready, so a new one is built here. Its listener handles results
                // the same way as in startPlayStoreValidations.
                if (Billing == null || !Billing.isReady()) {
                    PurchasesUpdatedListener purchaseListener = (billingResult, list) ->
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            if (list != null) {
                                for (Purchase purchase : list) {
                                    setNotPurchased(purchase);
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            if (list != null) {
                                for (Purchase purchase : list) {
                                    setNotPurchased(purchase);
                                }
                            }
                        }
                    };

                    Billing = BillingClient.newBuilder(modulesController.getActivity()).setListener(purchaseListener).enablePendingPurchases().build();
                    Billing.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The flow starts only after a successful setup. A failed setup
                                // gives the user no feedback.
                                startRoadbookFlow();
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {}
                    });
                } else {
                    startRoadbookFlow();
                }
            } else {
                // Devices without the Play Store are sent to the key dialog, even on the DMD2
                // edition path.
                buyRoadbookNonPlayStore();
            }
        }else {
            Toast.makeText(modulesController.getActivity(),modulesController.getActivity().getString(R.string.connect_to_internet),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a three-button dialog. The insert-key button opens a text-input dialog whose value
     * goes to activateRoadbookLicense. The purchase button opens the product page in a browser.
     * Any other result only closes the dialog.
     */
    private void buyRoadbookNonPlayStore()
    {
        dialogOutput threeButton = s ->
        {
            // The dialog is closed first, so the input dialog that follows opens without the
            // three-button dialog under it.
            modulesController.getDialogManager().closeDialog();

            // The button is identified by comparing the returned string with its label, so the two
            // labels must differ in every locale.
            if(s.equals(modulesController.getActivity().getString(R.string.roadbook_insert_key))) {

                dialogOutput it = s1 -> {
                    modulesController.getDialogManager().closeDialog();
                    // The cancel label is treated as cancel. Any other string, even an empty one,
                    // is taken as the entered key.
                    if(!s1.equals(modulesController.getActivity().getResources().getString(R.string.cancel)))
                    {
                        activateRoadbookLicense(s1);
                    }
                };

                // The two empty-string arguments leave the input dialog's message and starting
                // value blank.
                modulesController.getDialogManager().inputTwoButtonDialog(it, modulesController.getActivity().getResources().getString(R.string.roadbook_insert_key_title), "", modulesController.getActivity().getResources().getString(R.string.roadbook_purchase_key_activate), modulesController.getActivity().getResources().getString(R.string.cancel), "", AppCompatResources.getDrawable(modulesController.getActivity(), R.drawable.menu_icon_roadbook), false, true);

            }else if(s.equals(modulesController.getActivity().getString(R.string.roadbook_purchase_key))){
                // A missing browser, or any other failure to start the view intent, is caught and
                // printed, so the app keeps running.
                try {

                    modulesController.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.vendor-shop.example/produto/dmd2-roadbook-license/")));

                }catch (Exception ignore){
                    ignore.printStackTrace();
                }
            }
        };

        modulesController.getDialogManager().threeButtonDialog(threeButton,modulesController.getActivity().getString(R.string.roadbook_non_playstore_purchase_title),modulesController.getActivity().getString(R.string.roadbook_non_playstore_purchase_message),modulesController.getActivity().getString(R.string.roadbook_insert_key),modulesController.getActivity().getString(R.string.roadbook_purchase_key),modulesController.getActivity().getString(R.string.cancel), AppCompatResources.getDrawable(modulesController.getActivity(), R.drawable.menu_icon_roadbook),true);
    }

    /**
     * Saves the key, then activates it on a background thread with an HTTPS GET whose path ends
     * with the key. Success needs status 200 or 201, a JSON body whose "success" reads as "true",
     * and data.productId equal to the roadbook's fixed id. On success roadbook_activated_thork is
     * set and data.updatedAt is saved as roadbook_activated_date.
     */
    private void activateRoadbookLicense(String licenseKey)
    {
        // Empty input becomes "0000", so the request path never ends in an empty key segment.
        if(licenseKey.equals(""))
            licenseKey="0000";

        // The key is saved before the server answers, so startServerIndividualLicensesCheck
        // re-verifies it on later starts even if this activation fails.
        modulesController.getPreferencesHelper().getPreferences().edit().putString("roadbook_key",licenseKey).apply();

        // The lambda can only capture a value that is never reassigned, so the possibly replaced
        // key is copied into a final local.
        String finalLicense = licenseKey;

        Thread thread = new Thread(() ->
        {
            // A MalformedURLException is only logged and leaves url null. In that case no request
            // is sent and no dialog is shown.
            URL url = null;

            try {
                url = new URL ("https://www.vendor-shop.example/wp-json/lmfwc/v2/licenses/activate/"+ finalLicense);
            } catch (MalformedURLException e) {
                Log.v("DMD2","Excepction: " + e.getMessage());
            }

            if(url!=null)
            {
                try
                {
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    String encoding;

                    // java.util.Base64 exists only from API 26 (O). Older devices use
                    // android.util.Base64 with NO_WRAP, so no newline ends up inside the header
                    // value.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        encoding= "Basic " + new String(java.util.Base64.getEncoder().encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes()));
                    else
                        encoding = "Basic " + new String(android.util.Base64.encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes(), android.util.Base64.NO_WRAP));
                    // The request is authorized with HTTP Basic, built from a fixed credential
                    // string in the app.
                    conn.setRequestProperty("Authorization", encoding);

                    // Caching is turned off so each activation reaches the server instead of
                    // reusing a stored response.
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    conn.connect();
                    // getResponseCode sends the request and blocks this background thread until
                    // the status arrives. Network failures throw and end in the outer catch.
                    int status = conn.getResponseCode();

                    // Any other status, redirects and 4xx replies included, shows the activation
                    // error dialog.
                    if (status == HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED)
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        String inputLine;
                        StringBuilder content = new StringBuilder();
                        // readLine strips line endings and each line gets a "\n" back. JSON
                        // parsing ignores this extra whitespace.
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine).append("\n");
                        }
                        in.close();

                        String jsoninfo = content.toString();

                        String expiresAt="";

                        try {

                            JSONObject jObj = new JSONObject(jsoninfo);

                            // Android's org.json getString turns a boolean true into "true", so
                            // the check below passes whether the server sends a boolean or a
                            // string.
                            String info = jObj.getString("success");

                            JSONObject obj = jObj.getJSONObject("data");

                            // A missing "data", "updatedAt" or "productId" throws JSONException,
                            // which the inner catch turns into the activation error dialog.
                            expiresAt = obj.getString("updatedAt");

                            String productId = obj.getString("productId");

                            String activationId="36577";

                            // A key that is valid but belongs to another product fails this test,
                            // so a key sold for one module cannot unlock another.
                            boolean productOk = productId.equals(activationId);

                            if (info.equals("true")&& productOk) {
                                // Only the saved flag changes here; the isRoadbookLicensed field
                                // keeps its value. showSuccessMessage notifies a started roadbook
                                // view, and the flag is read back the next time
                                // loadServerSidePrevActivations or loadCheckPreviousBothSides
                                // runs.
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("roadbook_activated_thork",true).apply();
                                modulesController.getPreferencesHelper().getPreferences().edit().putString("roadbook_activated_date",expiresAt).apply();
                                showSuccessMessage("roadbook");
                            }else {
                                // A rejected key also clears any earlier roadbook activation flag,
                                // while the key saved above stays in preferences.
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("roadbook_activated_thork",false).apply();
                                showActivationError();
                            }

                        } catch (Exception e) {
                            // A body that is not JSON, or lacks a field, ends here with the same
                            // generic error dialog.
                            showActivationError();
                        }

                    } else{//ERROR
                        showActivationError();
                    }

                }catch (Exception e) {
                    showActivationError();
                }
            }
        });


        thread.start();
    }

    /**
     * Uses the same request and checks as activateRoadbookLicense, but with the edition key and
     * its own fixed product id. On success it sets dmd2_edition_activated_thork and its date,
     * unlocks all three fields and notifies the started modules. It is public, so callers outside
     * this class can start it.
     */
    public void activateDMD2EditionLicenseFantic(String licenseKey)
    {
        Handler handler = new Handler(Looper.getMainLooper());

        if(licenseKey.isEmpty())
            licenseKey="0000";

        // Saved as dmd2_edition_key, which startDMD2EditionValidations checks again on later
        // starts.
        modulesController.getPreferencesHelper().getPreferences().edit().putString("dmd2_edition_key",licenseKey).apply();

        String finalLicense = licenseKey;

        Thread thread = new Thread(() ->
        {
            URL url = null;

            try {
                url = new URL ("https://www.vendor-shop.example/wp-json/lmfwc/v2/licenses/activate/"+ finalLicense);
            } catch (MalformedURLException e) {
                Log.v("DMD2","Excepction: " + e.getMessage());
            }

            if(url!=null)
            {
                try
                {
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    String encoding;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        encoding= "Basic " + new String(java.util.Base64.getEncoder().encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes()));
                    else
                        encoding = "Basic " + new String(android.util.Base64.encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes(), android.util.Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", encoding);

                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    conn.connect();
                    int status = conn.getResponseCode();

                    // Only 200 and 201 are read. Every other status ends in the error dialog and
                    // leaves the stored edition flag unchanged.
                    if (status == HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED)
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        String inputLine;
                        StringBuilder content = new StringBuilder();
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine).append("\n");
                        }
                        in.close();

                        String jsoninfo = content.toString();

                        String expiresAt="";

                        try {

                            JSONObject jObj = new JSONObject(jsoninfo);

                            String info = jObj.getString("success");

                            JSONObject obj = jObj.getJSONObject("data");

                            expiresAt = obj.getString("updatedAt");

                            String productId = obj.getString("productId");

                            String activationId="44531";

                            boolean productOk = productId.equals(activationId);

                            // Both conditions are needed: an accepted key for a different product
                            // fails here just as a rejected key does.
                            if (info.equals("true")&& productOk) {

                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("dmd2_edition_activated_thork",true).apply();
                                modulesController.getPreferencesHelper().getPreferences().edit().putString("dmd2_edition_activated_date",expiresAt).apply();
                                showSuccessMessage("dmd2ed");

                                // Unlike the per-module activations, this also sets the in-memory
                                // flags, so the get*State getters return true at once. A started
                                // module can receive setPurchased twice, once from
                                // showSuccessMessage and once from the post below, so setPurchased
                                // must accept repeated calls.
                                isMapLicensed = true;
                                isRoadbookLicensed = true;
                                isOBDLicensed = true;

                                handler.post(() ->
                                {
                                    if (modulesController.isOBDStarted()) {
                                        modulesController.getOBD().setPurchased();
                                    }

                                    if (modulesController.isMapStarted()) {
                                        modulesController.getMap().setPurchased();
                                    }

                                    if (modulesController.isRoadbookStarted()) {
                                        modulesController.getRoadbookView().setPurchased();
                                    }

                                });


                            }else {
                                // On failure the edition flag is cleared. The fields are not
                                // reset, so any unlock that already applies stays for the rest of
                                // this run.
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("dmd2_edition_activated_thork",false).apply();
                                showActivationError();
                            }

                        } catch (Exception e) {
                            showActivationError();
                        }

                    } else{//ERROR
                        showActivationError();
                    }

                }catch (Exception e) {
                    showActivationError();
                }
            }
        });

        thread.start();
    }

    /**
     * Same as activateDMD2EditionLicenseFantic, except for the expected product id and the extra
     * t93_message_shown flag stored on success.
     */
    public void activateDMD2EditionLicense(String licenseKey)
    {
        final  Handler handler = new Handler(Looper.getMainLooper());

        if(licenseKey.isEmpty())
            licenseKey="0000";

        modulesController.getPreferencesHelper().getPreferences().edit().putString("dmd2_edition_key",licenseKey).apply();

        String finalLicense = licenseKey;

        Thread thread = new Thread(() ->
        {
            URL url = null;

            try {
                url = new URL ("https://www.vendor-shop.example/wp-json/lmfwc/v2/licenses/activate/"+ finalLicense);
            } catch (MalformedURLException e) {
                Log.v("DMD2","Excepction: " + e.getMessage());
            }

            if(url!=null)
            {
                try
                {
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    String encoding;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        encoding= "Basic " + new String(java.util.Base64.getEncoder().encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes()));
                    else
                        encoding = "Basic " + new String(android.util.Base64.encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes(), android.util.Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", encoding);

                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    conn.connect();
                    int status = conn.getResponseCode();

                    if (status == HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED)
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        String inputLine;
                        StringBuilder content = new StringBuilder();
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine).append("\n");
                        }
                        in.close();

                        String jsoninfo = content.toString();

                        String expiresAt="";

                        try {

                            JSONObject jObj = new JSONObject(jsoninfo);

                            String info = jObj.getString("success");

                            JSONObject obj = jObj.getJSONObject("data");

                            expiresAt = obj.getString("updatedAt");

                            String productId = obj.getString("productId");

                            String activationId="38300";

                            boolean productOk = productId.equals(activationId);

                            if (info.equals("true")&& productOk) {

                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("dmd2_edition_activated_thork",true).apply();
                                modulesController.getPreferencesHelper().getPreferences().edit().putString("dmd2_edition_activated_date",expiresAt).apply();
                                showSuccessMessage("dmd2ed");
                                // t93_message_shown is set to true only here and is never read in
                                // this class.
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("t93_message_shown",true).apply();


                                isMapLicensed = true;
                                isRoadbookLicensed = true;
                                isOBDLicensed = true;

                                // As in the other edition activation, modules that are already
                                // started are notified twice, from showSuccessMessage and from
                                // this post.
                                handler.post(() ->
                                {
                                    if (modulesController.isOBDStarted()) {
                                        modulesController.getOBD().setPurchased();
                                    }

                                    if (modulesController.isMapStarted()) {
                                        modulesController.getMap().setPurchased();
                                    }

                                    if (modulesController.isRoadbookStarted()) {
                                        modulesController.getRoadbookView().setPurchased();
                                    }

                                });


                            }else {
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("dmd2_edition_activated_thork",false).apply();
                                showActivationError();
                            }

                        } catch (Exception e) {
                            showActivationError();
                        }

                    } else{//ERROR
                        showActivationError();
                    }

                }catch (Exception e) {
                    showActivationError();
                }
            }
        });



        thread.start();
    }

    /**
     * Launches the roadbook purchase screen. When the startup queries did not cache its details,
     * it queries them first and launches from that callback; otherwise it launches at once. An
     * empty or failed query launches nothing and shows no message.
     */
    private void startRoadbookFlow() {
        if (RoadbookDetails == null) {

            List<String> skuList = new ArrayList<>();
            skuList.add("roadbook");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            Billing.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null)
                                if (Objects.requireNonNull(skuDetailsList).size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails.getSku().equals("roadbook")) {
                                            RoadbookDetails = skuDetails;

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(RoadbookDetails).build();
                                            // The activity's current intent is replaced with an
                                            // empty Intent just before each launch. Every
                                            // start*Flow method does the same.
                                            modulesController.getActivity().setIntent(new Intent());
                                            // The purchase result arrives in the
                                            // PurchasesUpdatedListener of the client that launched
                                            // the flow, not as a return value.
                                            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);

                                        }

                                    }
                                }

                        }
                    });

        } else {
            // Cached details come from checkOneTimeSkus or an earlier call to this method.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(RoadbookDetails).build();
            modulesController.getActivity().setIntent(new Intent());
            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);
        }
    }

    /**
     * Follows the same structure as buyRoadbook, leading to startObdFlow or to the OBD key dialog.
     */
    public void buyOBD()
    {
        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {

            if (isPlayStoreAvailable) {
                // Readiness is checked at call time. A client that disconnects after this check
                // can still reach launchBillingFlow.
                if (Billing == null || !Billing.isReady()) {
                    PurchasesUpdatedListener purchaseListener = (billingResult, list) ->
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            if (list != null) {
                                for (Purchase purchase : list) {
                                    setNotPurchased(purchase);
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            if (list != null) {
                                for (Purchase purchase : list) {
                                    setNotPurchased(purchase);
                                }
                            }

                        }
                    };

                    Billing = BillingClient.newBuilder(modulesController.getActivity()).setListener(purchaseListener).enablePendingPurchases().build();
                    Billing.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                startObdFlow();
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {}
                    });
                } else {
                    startObdFlow();
                }
            } else {
                // Without the Play Store, the OBD purchase goes through a key activation.
                buyOBDNonPlayStore();
            }
        }else {
            Toast.makeText(modulesController.getActivity(),modulesController.getActivity().getString(R.string.connect_to_internet),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses the roadbook dialog strings with the OBD icon. Entered keys go to activateOBDLicense
     * and the purchase button opens the OBD product page.
     */
    private void buyOBDNonPlayStore()
    {
        dialogOutput threeButton = s ->
        {
            modulesController.getDialogManager().closeDialog();

            if(s.equals(modulesController.getActivity().getString(R.string.roadbook_insert_key))) {

                dialogOutput it = s1 -> {
                    modulesController.getDialogManager().closeDialog();
                    if(!s1.equals(modulesController.getActivity().getResources().getString(R.string.cancel)))
                    {
                        activateOBDLicense(s1);
                    }
                };

                modulesController.getDialogManager().inputTwoButtonDialog(it, modulesController.getActivity().getResources().getString(R.string.roadbook_insert_key_title), "", modulesController.getActivity().getResources().getString(R.string.roadbook_purchase_key_activate), modulesController.getActivity().getResources().getString(R.string.cancel), "", AppCompatResources.getDrawable(modulesController.getActivity(), R.drawable.menu_icon_obd), false, true);

            }else if(s.equals(modulesController.getActivity().getString(R.string.roadbook_purchase_key))){
                try {

                    modulesController.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.vendor-shop.example/produto/dmd2-obd2-license/")));

                }catch (Exception ignore){
                    ignore.printStackTrace();
                }
            }
        };

        modulesController.getDialogManager().threeButtonDialog(threeButton,modulesController.getActivity().getString(R.string.roadbook_non_playstore_purchase_title),modulesController.getActivity().getString(R.string.roadbook_non_playstore_purchase_message),modulesController.getActivity().getString(R.string.roadbook_insert_key),modulesController.getActivity().getString(R.string.roadbook_purchase_key),modulesController.getActivity().getString(R.string.cancel), AppCompatResources.getDrawable(modulesController.getActivity(), R.drawable.menu_icon_obd),true);
    }

    /**
     * Same activation as activateRoadbookLicense. It writes obd_key, obd_activated_thork and
     * obd_activated_date, and matches the OBD product id. isOBDLicensed is not changed here.
     */
    private void activateOBDLicense(String licenseKey)
    {
        if(licenseKey.equals(""))
            licenseKey="0000";

        // Saved under obd_key, the key that startServerIndividualLicensesCheck sends to
        // validateOBDLicense.
        modulesController.getPreferencesHelper().getPreferences().edit().putString("obd_key",licenseKey).apply();

        String finalLicense = licenseKey;

        Thread thread = new Thread(() ->
        {
            URL url = null;

            try {
                url = new URL ("https://www.vendor-shop.example/wp-json/lmfwc/v2/licenses/activate/"+ finalLicense);
            } catch (MalformedURLException e) {
                Log.v("DMD2","Excepction: " + e.getMessage());
            }

            if(url!=null)
            {
                try
                {
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    String encoding;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        encoding= "Basic " + new String(java.util.Base64.getEncoder().encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes()));
                    else
                        encoding = "Basic " + new String(android.util.Base64.encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes(), android.util.Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", encoding);

                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    conn.connect();
                    int status = conn.getResponseCode();

                    if (status == HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED)
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        String inputLine;
                        StringBuilder content = new StringBuilder();
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine).append("\n");
                        }
                        in.close();

                        String jsoninfo = content.toString();

                        String expiresAt="";

                        try {

                            JSONObject jObj = new JSONObject(jsoninfo);

                            String info = jObj.getString("success");

                            JSONObject obj = jObj.getJSONObject("data");

                            expiresAt = obj.getString("updatedAt");

                            String productId = obj.getString("productId");

                            String activationId="36588";

                            boolean productOk = productId.equals(activationId);

                            // Success needs both a truthy "success" and the OBD product id. Either
                            // one missing ends in the error dialog.
                            if (info.equals("true")&& productOk) {
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("obd_activated_thork",true).apply();
                                modulesController.getPreferencesHelper().getPreferences().edit().putString("obd_activated_date",expiresAt).apply();
                                showSuccessMessage("obd");
                            }else {
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("obd_activated_thork",false).apply();
                                showActivationError();
                            }

                        } catch (Exception e) {
                            showActivationError();
                        }

                    } else{//ERROR
                        showActivationError();
                    }

                }catch (Exception e) {
                    showActivationError();
                }
            }
        });



        thread.start();
    }

    /**
     * Launches the OBD purchase screen from cached details, or queries the "obd" one-time product
     * first.
     */
    private void startObdFlow() {
        if (OBDDetails == null) {

            List<String> skuList = new ArrayList<>();
            skuList.add("obd");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            Billing.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null)
                                if (Objects.requireNonNull(skuDetailsList).size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails.getSku().equals("obd")) {
                                            OBDDetails = skuDetails;

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(OBDDetails).build();
                                            modulesController.getActivity().setIntent(new Intent());
                                            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);

                                        }

                                    }
                                }

                        }
                    });

        } else {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(OBDDetails).build();
            modulesController.getActivity().setIntent(new Intent());
            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);
        }
    }

    /**
     * Lifetime map purchase. Devices without the Play Store get the map key dialog instead.
     */
    public void buyLifeTimeMap()
    {
        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {

            if (isPlayStoreAvailable) {
                if (Billing == null || !Billing.isReady()) {
                    PurchasesUpdatedListener purchaseListener = (billingResult, list) ->
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            if (list != null) {
                                for (Purchase purchase : list) {
                                    setNotPurchased(purchase);
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            if (list != null) {
                                for (Purchase purchase : list) {
                                    setNotPurchased(purchase);
                                }
                            }

                        }
                    };

                    Billing = BillingClient.newBuilder(modulesController.getActivity()).setListener(purchaseListener).enablePendingPurchases().build();
                    Billing.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                startLifeTimeMapFlow();
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {}
                    });
                } else {
                    // Reuses the already connected client. Its purchase results still go to the
                    // listener of the client that was built first.
                    startLifeTimeMapFlow();
                }
            } else {
                buyMapNonPlayStore();
            }
        }else {
            Toast.makeText(modulesController.getActivity(),modulesController.getActivity().getString(R.string.connect_to_internet),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entered keys go to activateMapLicense. The dialogs show the OBD icon with the roadbook
     * strings, and the purchase button opens the map product page.
     */
    private void buyMapNonPlayStore()
    {
        dialogOutput threeButton = s ->
        {
            modulesController.getDialogManager().closeDialog();

            if(s.equals(modulesController.getActivity().getString(R.string.roadbook_insert_key))) {

                dialogOutput it = s1 -> {
                    modulesController.getDialogManager().closeDialog();
                    if(!s1.equals(modulesController.getActivity().getResources().getString(R.string.cancel)))
                    {
                        activateMapLicense(s1);
                    }
                };

                modulesController.getDialogManager().inputTwoButtonDialog(it, modulesController.getActivity().getResources().getString(R.string.roadbook_insert_key_title), "", modulesController.getActivity().getResources().getString(R.string.roadbook_purchase_key_activate), modulesController.getActivity().getResources().getString(R.string.cancel), "", AppCompatResources.getDrawable(modulesController.getActivity(), R.drawable.menu_icon_obd), false, true);

            }else if(s.equals(modulesController.getActivity().getString(R.string.roadbook_purchase_key))){
                try {

                    modulesController.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.vendor-shop.example/produto/dmd2-map-license/")));

                }catch (Exception ignore){
                    ignore.printStackTrace();
                }
            }
        };

        modulesController.getDialogManager().threeButtonDialog(threeButton,modulesController.getActivity().getString(R.string.roadbook_non_playstore_purchase_title),modulesController.getActivity().getString(R.string.roadbook_non_playstore_purchase_message),modulesController.getActivity().getString(R.string.roadbook_insert_key),modulesController.getActivity().getString(R.string.roadbook_purchase_key),modulesController.getActivity().getString(R.string.cancel), AppCompatResources.getDrawable(modulesController.getActivity(), R.drawable.menu_icon_obd),true);
    }

    /**
     * Same activation as activateRoadbookLicense. It writes map_key, map_activated_thork and
     * map_activated_date, and matches the map product id. isMapLicensed is not changed here.
     */
    private void activateMapLicense(String licenseKey)
    {
        if(licenseKey.equals(""))
            licenseKey="0000";

        // Saved under map_key, the key that startServerIndividualLicensesCheck sends to
        // validateMapLicense.
        modulesController.getPreferencesHelper().getPreferences().edit().putString("map_key",licenseKey).apply();

        String finalLicense = licenseKey;

        Thread thread = new Thread(() ->
        {
            URL url = null;

            try {
                url = new URL ("https://www.vendor-shop.example/wp-json/lmfwc/v2/licenses/activate/"+ finalLicense);
            } catch (MalformedURLException e) {
                Log.v("DMD2","Excepction: " + e.getMessage());
            }

            if(url!=null)
            {
                try
                {
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    String encoding;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        encoding= "Basic " + new String(java.util.Base64.getEncoder().encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes()));
                    else
                        encoding = "Basic " + new String(android.util.Base64.encode("CONSUMER_KEY:CONSUMER_SECRET".getBytes(), android.util.Base64.NO_WRAP));
                    conn.setRequestProperty("Authorization", encoding);

                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    conn.connect();
                    int status = conn.getResponseCode();

                    if (status == HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED)
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                        String inputLine;
                        StringBuilder content = new StringBuilder();
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine).append("\n");
                        }
                        in.close();

                        String jsoninfo = content.toString();

                        String expiresAt="";

                        try {

                            JSONObject jObj = new JSONObject(jsoninfo);

                            String info = jObj.getString("success");

                            JSONObject obj = jObj.getJSONObject("data");

                            expiresAt = obj.getString("updatedAt");

                            String productId = obj.getString("productId");

                            String activationId="36592";

                            boolean productOk = productId.equals(activationId);

                            // A successful map activation sets only map_activated_thork. The Play
                            // map flags are left as they are, and loadCheckPreviousBothSides ORs
                            // all of them together.
                            if (info.equals("true")&& productOk) {
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("map_activated_thork",true).apply();
                                modulesController.getPreferencesHelper().getPreferences().edit().putString("map_activated_date",expiresAt).apply();
                                showSuccessMessage("map");
                            }else {
                                modulesController.getPreferencesHelper().getPreferences().edit().putBoolean("map_activated_thork",false).apply();
                                showActivationError();
                            }

                        } catch (Exception e) {
                            showActivationError();
                        }

                    } else{//ERROR
                        showActivationError();
                    }

                }catch (Exception e) {
                    showActivationError();
                }
            }
        });



        thread.start();
    }

    /**
     * Launches the lifetime map purchase as a one-time (INAPP) product, using cached details or
     * querying "mapview_lifetime" first.
     */
    private void startLifeTimeMapFlow() {
        if (MapLifeTimeDetails == null) {

            List<String> skuList = new ArrayList<>();
            skuList.add("mapview_lifetime");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            Billing.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null)
                                if (Objects.requireNonNull(skuDetailsList).size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails.getSku().equals("mapview_lifetime")) {
                                            MapLifeTimeDetails = skuDetails;

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(MapLifeTimeDetails).build();
                                            modulesController.getActivity().setIntent(new Intent());
                                            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);

                                        }

                                    }
                                }

                        }
                    });

        } else {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(MapLifeTimeDetails).build();
            modulesController.getActivity().setIntent(new Intent());
            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);
        }
    }

    /**
     * Unlike the other buy methods, this one does not check isPlayStoreAvailable and has no key
     * branch, so it always goes through Play Billing, even on devices without the Play Store.
     */
    public void buy12MonthMap()
    {
        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {

            if (Billing == null || !Billing.isReady()) {
                PurchasesUpdatedListener purchaseListener = (billingResult, list) ->
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        if (list != null) {
                            for (Purchase purchase : list) {
                                setNotPurchased(purchase);
                            }
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        if (list != null) {
                            for (Purchase purchase : list) {
                                setNotPurchased(purchase);
                            }
                        }

                    }
                };

                Billing = BillingClient.newBuilder(modulesController.getActivity()).setListener(purchaseListener).enablePendingPurchases().build();
                Billing.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            start12MonthMapFlow();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            } else {
                start12MonthMapFlow();
            }
        }else {
            Toast.makeText(modulesController.getActivity(),modulesController.getActivity().getString(R.string.connect_to_internet),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries with the SUBS type, because "mapview_12" was loaded by checkSubscriptionSkus as a
     * subscription. A one-time query would not return it.
     */
    private void start12MonthMapFlow() {
        if (Map12MonthDetails == null) {

            List<String> skuList = new ArrayList<>();
            skuList.add("mapview_12");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            Billing.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null)
                                if (Objects.requireNonNull(skuDetailsList).size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails.getSku().equals("mapview_12")) {
                                            Map12MonthDetails = skuDetails;

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(Map12MonthDetails).build();
                                            modulesController.getActivity().setIntent(new Intent());
                                            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);

                                        }

                                    }
                                }

                        }
                    });

        } else {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(Map12MonthDetails).build();
            modulesController.getActivity().setIntent(new Intent());
            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);
        }
    }

    /**
     * Works the same way as buy12MonthMap for the "mapview" subscription, with no Play Store check
     * and no key path.
     */
    public void buy6MonthMap()
    {
        boolean connected = CheckInternetStatus.isConnected(modulesController.getActivity());

        if(connected) {

            if (Billing == null || !Billing.isReady()) {
                PurchasesUpdatedListener purchaseListener = (billingResult, list) ->
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (Purchase purchase : list) {
                            handlePurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        if (list != null) {
                            for (Purchase purchase : list) {
                                setNotPurchased(purchase);
                            }
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        if (list != null) {
                            for (Purchase purchase : list) {
                                setNotPurchased(purchase);
                            }
                        }

                    }
                };

                Billing = BillingClient.newBuilder(modulesController.getActivity()).setListener(purchaseListener).enablePendingPurchases().build();
                Billing.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            start6MonthMapFlow();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            } else {
                start6MonthMapFlow();
            }
        }else {
            Toast.makeText(modulesController.getActivity(),modulesController.getActivity().getString(R.string.connect_to_internet),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Launches the "mapview" subscription flow and caches the details in Map6MonthDetails for
     * later calls.
     */
    private void start6MonthMapFlow() {
        if (Map6MonthDetails == null) {

            List<String> skuList = new ArrayList<>();
            skuList.add("mapview");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            Billing.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null)
                                if (Objects.requireNonNull(skuDetailsList).size() > 0) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails.getSku().equals("mapview")) {
                                            Map6MonthDetails = skuDetails;

                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(Map6MonthDetails).build();
                                            modulesController.getActivity().setIntent(new Intent());
                                            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);

                                        }

                                    }
                                }

                        }
                    });

        } else {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(Map6MonthDetails).build();
            modulesController.getActivity().setIntent(new Intent());
            Billing.launchBillingFlow(modulesController.getActivity(), billingFlowParams);
        }
    }

    /**
     * Posted to the main looper because it is called from activation threads. It shows a single
     * dialog that closes when its one button is pressed.
     */
    private void showActivationError()
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {

            dialogOutput oneButton = s ->
            {
                modulesController.getDialogManager().closeDialog();
            };

            modulesController.getDialogManager().oneButtonDialog(oneButton,modulesController.getActivity().getString(R.string.roadbook_purchase_key_activate_error_title),modulesController.getActivity().getString(R.string.roadbook_purchase_key_activate_error_message),modulesController.getActivity().getString(R.string.ok),AppCompatResources.getDrawable(modulesController.getActivity(),R.drawable.ic_launcher_foreground),true,true);
        });
    }

    /**
     * Shows the success dialog, then notifies the started modules for the given code. "roadbook",
     * "obd" and "map" each notify one module, and "dmd2ed" notifies all three. Any other code
     * shows only the dialog.
     */
    private void showSuccessMessage(String what)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {

            dialogOutput oneButton = s ->
            {
                modulesController.getDialogManager().closeDialog();
            };

            modulesController.getDialogManager().oneButtonDialog(oneButton,modulesController.getActivity().getString(R.string.roadbook_purchase_key_activate_success_title),modulesController.getActivity().getString(R.string.roadbook_purchase_key_activate_success_message),modulesController.getActivity().getString(R.string.ok),AppCompatResources.getDrawable(modulesController.getActivity(),R.drawable.ic_launcher_foreground),true,true);

            // The modules are notified right after the dialog opens, without waiting for the user
            // to close it.
            switch (what)
            {
                case "roadbook":
                    if(modulesController.isRoadbookStarted())
                    {
                        modulesController.getRoadbookView().setPurchased();
                    }
                    break;

                case "obd":
                    if(modulesController.isOBDStarted())
                    {
                        modulesController.getOBD().setPurchased();
                    }
                    break;

                case "map":
                    if(modulesController.isMapStarted())
                    {
                        modulesController.getMap().setPurchased();
                    }
                    break;
                case "dmd2ed":
                    if(modulesController.isOBDStarted())
                    {
                        modulesController.getOBD().setPurchased();
                    }
                    if(modulesController.isMapStarted())
                    {
                        modulesController.getMap().setPurchased();
                    }
                    if(modulesController.isRoadbookStarted())
                    {
                        modulesController.getRoadbookView().setPurchased();
                    }
                    break;
            }
        });
    }
}
