/*
 * Shows an in-app store screen that prices and sells three map-view plans (six months, twelve
 * months and lifetime), a roadbook unlock and an ad-removal unlock through a shared
 * BillingInstance singleton. StartupLogic checks connectivity and whether product details have
 * loaded, then PopulatePurchases fills in prices, paints each box by ownership and wires the tap
 * handlers. Each tap plays a short zoom animation and then runs a click method that either starts
 * a purchase flow, opens the Play subscription page, or shows a dialog. PendingCancel and
 * PendingPurchase carry state from those exits to onResume, which reconnects billing and reruns
 * StartupLogic after a delay so ownership is redrawn.
 */
package com.renvaren.dmd2launcher.Preferences.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingFlowParams;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.Global.Classes.BillingInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.R;

/**
 * Every method runs on the main thread: the click methods and StartupLogic are reached either from
 * UI listeners or from Handlers bound to the main Looper.
 */
public class Shop extends AppCompatActivity {
    /**
     * Set to the activity itself in onCreate; StartupLogic does nothing while it is still null.
     */
    Context context;

    /**
     * The tappable boxes below are repainted by PendingPurchases with a green fill for owned
     * items, a dark fill for subscriptions made redundant by a lifetime purchase, or the plain box
     * otherwise.
     */
    ConstraintLayout Map12MonthBox;
    ConstraintLayout Map6MonthBox;
    /**
     * Container for the ad-removal offer; it is hidden once any map plan or the roadbook is owned.
     */
    ConstraintLayout NoAdsBox;
    ConstraintLayout RoadBookBuyBox;
    ConstraintLayout NoAdsBoxBuyBox;

    /**
     * Set just before leaving for the Play subscription page so onResume knows to reload
     * ownership; it is cleared there on the next resume.
     */
    boolean PendingCancel=false;
    /**
     * Set just before a billing flow starts; onResume clears it and reloads ownership after the
     * flow returns.
     */
    boolean PendingPurchase=false;
    ConstraintLayout MapLifeMonthBox;
    /**
     * These two labels hold the one-time price for the roadbook and the ad-removal unlock.
     */
    TextView RoadBookBuyText;
    TextView NoAdsBoxBuyText;

    /**
     * These labels hold each map plan's price followed by " / " and the localized period label.
     */
    TextView Map6MonthBoxText;
    TextView Map12MonthBoxText;
    TextView MapLifeMonthBoxText;

    /**
     * Applies the theme before super.onCreate and setContentView, because a theme set after the
     * layout is inflated does not restyle the views already created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fantic build gets a different theme variant from every other build; the two calls
        // differ only in their last two arguments.
        if(MainActivity.AppVersionSet== MainActivity.AppVersion.fantic){
            StaticMethods.setTheme(this,false,true,0, 2);
        }else{
            StaticMethods.setTheme(this,false,false,0, 0);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop);

        // Must be assigned before StartupLogic, whose first check is context != null.
        context=this;

        Screen.KeepScreenOn(this);




        // All views are looked up before StartupLogic because PopulatePurchases writes to them
        // directly.
        Map6MonthBoxText=findViewById(R.id.Map6MonthBoxText);
        Map12MonthBoxText=findViewById(R.id.Map12MonthBoxText);
        MapLifeMonthBoxText=findViewById(R.id.MapLifeMonthBoxText);


        MapLifeMonthBox=findViewById(R.id.MapLifeMonthBox);
        Map12MonthBox=findViewById(R.id.Map12MonthBox);
        Map6MonthBox=findViewById(R.id.Map6MonthBox);
        RoadBookBuyText=findViewById(R.id.RoadBookBuyText);
        RoadBookBuyBox=findViewById(R.id.RoadBookBuyBox);
        NoAdsBox=findViewById(R.id.NoAdsBox);
        NoAdsBoxBuyText=findViewById(R.id.NoAdsBoxBuyText);
        NoAdsBoxBuyBox=findViewById(R.id.NoAdsBoxBuyBox);


        // Runs the initial connectivity and product check; onResume calls the same method again
        // after a purchase or cancellation.
        StartupLogic();

    }


    /**
     * Decides what the screen can show: if the billing singleton is missing nothing happens beyond
     * a log line, offline shows the quitting no-internet dialog, and missing six-month details go
     * to Error(1). Only MapViewSub is tested as the sign that product details have loaded;
     * PopulatePurchases then reads the other details without further checks.
     */
    private void StartupLogic(){

        if(context!=null) {
            if (BillingInstance.getInstance() != null) {
                if (!MainActivity.InternetConnected) {
                    Log.v("ShopCheck","No Internet");
                    Error(0);
                } else {
                    if (BillingInstance.getInstance().MapViewSub == null) {
                        Log.v("ShopCheck","MapViewSub is null");
                        Error(1);
                    } else {
                        PopulatePurchases();
                    }
                }
            } else {
                // With no billing instance the screen keeps its layout defaults, with no prices
                // and no tap handlers.
                Log.v("ShopCheck","Billing is null");
            }
        }
    }

    /**
     * Fills in every price label, paints each box by ownership and attaches the tap handlers. It
     * is safe to run more than once, since each call sets every background again and replaces the
     * listeners.
     */
    private void PopulatePurchases() {
        Log.v("ShopCheck","PopulatePurchases");

        // The text is the store-formatted price string, then " / ", then the period label from
        // resources.
        Map6MonthBoxText.setText(BillingInstance.getInstance().MapViewSub.getPrice()+" / "+getResources().getString(R.string.six_month));
        Map12MonthBoxText.setText(BillingInstance.getInstance().MapView12Sub.getPrice() +" / "+getResources().getString(R.string.one_year));
        MapLifeMonthBoxText.setText(BillingInstance.getInstance().MapViewLife.getPrice() +" / "+ getResources().getString(R.string.lifetime));


        // An owned twelve-month plan turns its box green and hides the ad-removal offer.
        if(BillingInstance.getInstance().getMapView12Activation(this)){
            Map12MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_fill_green));
            NoAdsBox.setVisibility(View.GONE);
        }else{
            Map12MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box));
        }

        if(BillingInstance.getInstance().getMapViewActivation(this)){
            Map6MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_fill_green));
            NoAdsBox.setVisibility(View.GONE);
        }else{
            Map6MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box));
        }

        // This lifetime check runs after the two subscription checks so it can override them: for
        // example, with six-month and lifetime both active, the six-month box is first painted
        // green and then overwritten here with the dark fill.
        if(BillingInstance.getInstance().getMapViewLifeActivation(this)){
            MapLifeMonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_fill_green));
            Map12MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_dark));
            Map6MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_dark));
            NoAdsBox.setVisibility(View.GONE);
        }else{
            MapLifeMonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box));
        }

        // When all three map plans report active, the result is the same painting as the lifetime
        // branch above, with lifetime green and both subscriptions dark.
        if(BillingInstance.getInstance().getMapViewActivation(this)&&BillingInstance.getInstance().getMapView12Activation(this)&&BillingInstance.getInstance().getMapViewLifeActivation(this)){
            MapLifeMonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_fill_green));
            Map12MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_dark));
            Map6MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_dark));
        }
        // When no map plan is active, every map box is reset to the plain style.
        if(!BillingInstance.getInstance().getMapViewActivation(this)&&!BillingInstance.getInstance().getMapView12Activation(this)&&!BillingInstance.getInstance().getMapViewLifeActivation(this)){
            MapLifeMonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box));
            Map12MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box));
            Map6MonthBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box));



        }

        // Each box's tap handler plays a 100 ms ZoomOut, then a ZoomIn that starts after a 100 ms
        // delay and also lasts 100 ms, so the pair finishes at 200 ms.
        Map6MonthBox.setOnClickListener(view->{
            Log.v("ShopCheck","6 momth click");
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(Map6MonthBox);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(Map6MonthBox);
            // Runs the click action at 200 ms, after the ZoomIn ends, so the dialog or billing
            // screen does not cover the animation.
            new Handler(Looper.getMainLooper()).postDelayed(this::Map6MonthClick, 200);
        });

        Map12MonthBox.setOnClickListener(view->{
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(Map12MonthBox);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(Map12MonthBox);
            new Handler(Looper.getMainLooper()).postDelayed(this::Map12MonthClick, 200);
        });

        MapLifeMonthBox.setOnClickListener(view->{
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(MapLifeMonthBox);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(MapLifeMonthBox);
            new Handler(Looper.getMainLooper()).postDelayed(this::MapLifeClick, 200);
        });

        // The roadbook is priced as a lifetime item, and owning it also hides the ad-removal
        // offer.
        RoadBookBuyText.setText(BillingInstance.getInstance().RoadbookSku.getPrice()+" / "+getResources().getString(R.string.lifetime));
        if(BillingInstance.getInstance().getRoadbookActivation(this)){
            RoadBookBuyBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_fill_green));
            NoAdsBox.setVisibility(View.GONE);
        }else{
            RoadBookBuyBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box));
        }
        RoadBookBuyBox.setOnClickListener(view->{
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(RoadBookBuyBox);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(RoadBookBuyBox);
            new Handler(Looper.getMainLooper()).postDelayed(this::RoadbookClick, 200);
        });

        // The ad-removal box only changes its own background; owning it does not hide anything
        // else.
        NoAdsBoxBuyText.setText(BillingInstance.getInstance().NoAdsSku.getPrice()+" / "+getResources().getString(R.string.lifetime));
        if(BillingInstance.getInstance().getNoAdsActivation(this)){
            NoAdsBoxBuyBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box_fill_green));
        }else{
            NoAdsBoxBuyBox.setBackground(AppCompatResources.getDrawable(this, R.drawable.button_box));
        }
        NoAdsBoxBuyBox.setOnClickListener(view->{
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(NoAdsBoxBuyBox);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(NoAdsBoxBuyBox);
            new Handler(Looper.getMainLooper()).postDelayed(this::NoAdsClick, 200);
        });
    }

    /**
     * Handles a tap on the six-month plan. If the plan is not owned and its details are loaded, an
     * owned lifetime plan gives an info dialog; an owned twelve-month plan gives a choice between
     * cancelling that plan and buying this one anyway; otherwise the purchase starts directly. If
     * the plan is already owned, the Play subscription page for it opens instead.
     */
    private void Map6MonthClick(){



        if(!BillingInstance.getInstance().getMapViewActivation(this)){
            if(BillingInstance.getInstance().MapViewSub!=null){
                if(BillingInstance.getInstance().getMapViewLifeActivation(this)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.lifetime_owned);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    // FLAG_NOT_FOCUSABLE is set on the dialog's window before show, so the dialog
                    // never takes key input focus and key events go to the window behind it.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    dialog.show();
                }else if(BillingInstance.getInstance().getMapView12Activation(this)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sub_already_owned);
                    // Cancelling opens the twelve-month plan's Play page; PendingCancel makes
                    // onResume reconnect and redraw when the user comes back.
                    builder.setPositiveButton(R.string.unsubscribe, (di, i) ->{
                        PendingCancel=true;
                        openPlaystoreAccount(BillingInstance.getInstance().MapView12Sub.getSku());
                    });
                    // Buying anyway starts the six-month flow while the twelve-month plan stays
                    // active.
                    builder.setNegativeButton(R.string.subscribe_new, (di, i) ->{
                        if (BillingInstance.getInstance().MapViewSub != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                            try {
                                PendingPurchase=true;
                                BillingFlowParams params = BillingFlowParams.newBuilder()
                                        .setSkuDetails(BillingInstance.getInstance().MapViewSub).build();

                                BillingInstance.getInstance().StartFlow(this, params);
                            } catch (Exception e) {
                                FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                                Error(1);
                            }
                        } else {
                            if (MainActivity.InternetConnected) {
                                Error(1);
                            } else {
                                Error(0);
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    dialog.show();
                }else {
                    // A flow starts only when the details exist, the singleton reports Connected,
                    // and its client exists and reports ready. If any of these fails, the error
                    // type is chosen by connectivity: online gives 1, offline gives 0.
                    if (BillingInstance.getInstance().MapViewSub != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                        try {
                            // PendingPurchase is set before StartFlow so that the resume after the
                            // billing screen closes reloads ownership.
                            PendingPurchase=true;
                            BillingFlowParams params = BillingFlowParams.newBuilder()
                                    .setSkuDetails(BillingInstance.getInstance().MapViewSub).build();

                            BillingInstance.getInstance().StartFlow(this, params);
                        } catch (Exception e) {
                            FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                            Error(1);
                        }
                    } else {
                        if (MainActivity.InternetConnected) {
                            Error(1);
                        } else {
                            Error(0);
                        }
                    }
                }

            }else{
                // Missing details are reported by connectivity: offline gives the quitting dialog,
                // online gives type 1.
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }else{
            // An owned plan sends the user to its Play subscription page.
            if(BillingInstance.getInstance().MapViewSub!=null){
                openPlaystoreAccount(BillingInstance.getInstance().MapViewSub.getSku());
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }

    }

    /**
     * Mirrors Map6MonthClick with the two subscriptions swapped: a lifetime plan blocks the
     * purchase with an info dialog, an owned six-month plan offers either cancelling it or buying
     * the twelve-month plan, and an owned twelve-month plan opens its own Play page.
     */
    private void Map12MonthClick(){
        if(!BillingInstance.getInstance().getMapView12Activation(this)){
            if(BillingInstance.getInstance().MapView12Sub!=null){
                if(BillingInstance.getInstance().getMapViewLifeActivation(this)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.lifetime_owned);
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    dialog.show();
                }else if(BillingInstance.getInstance().getMapViewActivation(this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sub_already_owned);
                    builder.setPositiveButton(R.string.unsubscribe, (di, i) -> {
                        PendingCancel = true;
                        // Cancelling here opens the six-month plan's Play page, not this plan's.
                        openPlaystoreAccount(BillingInstance.getInstance().MapViewSub.getSku());

                    });
                    builder.setNegativeButton(R.string.subscribe_new, (di, i) -> {
                        if (BillingInstance.getInstance().MapView12Sub != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                            try {
                                PendingPurchase = true;
                                BillingFlowParams params = BillingFlowParams.newBuilder()
                                        .setSkuDetails(BillingInstance.getInstance().MapView12Sub).build();

                                BillingInstance.getInstance().StartFlow(this, params);
                            } catch (Exception e) {
                                FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                                Error(1);
                            }
                        } else {
                            if (MainActivity.InternetConnected) {
                                Error(1);
                            } else {
                                Error(0);
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    dialog.show();
                }else {
                    // Uses the same four-part readiness test as the six-month path, but it checks
                    // MapView12Sub.
                    if (BillingInstance.getInstance().MapView12Sub != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                        try {
                            PendingPurchase = true;
                            BillingFlowParams params = BillingFlowParams.newBuilder()
                                    .setSkuDetails(BillingInstance.getInstance().MapView12Sub).build();

                            BillingInstance.getInstance().StartFlow(this, params);
                        } catch (Exception e) {
                            FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                            Error(1);
                        }
                    } else {
                        if (MainActivity.InternetConnected) {
                            Error(1);
                        } else {
                            Error(0);
                        }
                    }
                }
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }else{
            if(BillingInstance.getInstance().MapView12Sub!=null){
                openPlaystoreAccount(BillingInstance.getInstance().MapView12Sub.getSku());
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }
    }

    /**
     * Handles a tap on the lifetime plan. The twelve-month subscription is checked before the
     * six-month one, so with both active only a twelve-month cancellation is offered. An owned
     * lifetime plan gets a purchased-already dialog instead of a Play page.
     */
    private void MapLifeClick(){
        if(!BillingInstance.getInstance().getMapViewLifeActivation(this)){
            if(BillingInstance.getInstance().MapViewLife!=null){
                if(BillingInstance.getInstance().getMapView12Activation(this)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sub_already_owned);
                    // Cancelling leaves the lifetime purchase unstarted; the user comes back to a
                    // reloaded screen and taps again.
                    builder.setPositiveButton(R.string.unsubscribe, (di, i) ->{
                        PendingCancel=true;

                        openPlaystoreAccount(BillingInstance.getInstance().MapView12Sub.getSku());
                    });
                    // Buying anyway starts the lifetime flow without touching the active
                    // subscription.
                    builder.setNegativeButton(R.string.subscribe_new, (di, i) ->{
                        if (BillingInstance.getInstance().MapViewLife != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                            try {
                                PendingPurchase=true;
                                BillingFlowParams params = BillingFlowParams.newBuilder()
                                        .setSkuDetails(BillingInstance.getInstance().MapViewLife).build();

                                BillingInstance.getInstance().StartFlow(this, params);
                            } catch (Exception e) {
                                FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                                Error(1);
                            }
                        } else {
                            if (MainActivity.InternetConnected) {
                                Error(1);
                            } else {
                                Error(0);
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    dialog.show();
                }else if(BillingInstance.getInstance().getMapViewActivation(this)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sub_already_owned);
                    builder.setPositiveButton(R.string.unsubscribe, (di, i) ->{
                        PendingCancel=true;
                        openPlaystoreAccount(BillingInstance.getInstance().MapViewSub.getSku());
                    });
                    builder.setNegativeButton(R.string.subscribe_new, (di, i) ->{
                        if (BillingInstance.getInstance().MapViewLife != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                            try {
                                PendingPurchase=true;
                                BillingFlowParams params = BillingFlowParams.newBuilder()
                                        .setSkuDetails(BillingInstance.getInstance().MapViewLife).build();

                                BillingInstance.getInstance().StartFlow(this, params);
                            } catch (Exception e) {
                                FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                                Error(1);
                            }
                        } else {
                            if (MainActivity.InternetConnected) {
                                Error(1);
                            } else {
                                Error(0);
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    dialog.show();
                }else {
                    if (BillingInstance.getInstance().MapViewLife != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                        // Here PendingPurchase is set before the try rather than inside it. If the
                        // flow throws, the flag is set either way, and the next resume still
                        // reloads.
                        PendingPurchase=true;
                        try {
                            BillingFlowParams params = BillingFlowParams.newBuilder()
                                    .setSkuDetails(BillingInstance.getInstance().MapViewLife).build();

                            BillingInstance.getInstance().StartFlow(this, params);
                        } catch (Exception e) {
                            FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                            Error(1);
                        }
                    } else {
                        if (MainActivity.InternetConnected) {
                            Error(1);
                        } else {
                            Error(0);
                        }
                    }
                }
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }else{
            // The owned branch still needs MapViewLife to be loaded; otherwise it reports by
            // connectivity, as the unowned branch does.
            if(BillingInstance.getInstance().MapViewLife!=null){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.purchased_already);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                dialog.show();
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }
    }

    /**
     * Handles the one-time roadbook purchase. It starts the billing flow when the item is unowned
     * and billing is ready, and shows a purchased-already dialog when the item is owned. Missing
     * details or an unready client are reported by connectivity.
     */
    private void RoadbookClick(){
        if(!BillingInstance.getInstance().getRoadbookActivation(this)){
            if(BillingInstance.getInstance().RoadbookSku!=null){
                // The RoadbookSku null check is repeated here because this condition is the same
                // shared readiness test used by every purchase path.
                if (BillingInstance.getInstance().RoadbookSku != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                    try {
                        PendingPurchase=true;
                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                .setSkuDetails(BillingInstance.getInstance().RoadbookSku).build();

                        BillingInstance.getInstance().StartFlow(this, params);
                    } catch (Exception e) {
                        FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                        Error(1);
                    }
                } else {
                    if (MainActivity.InternetConnected) {
                        Error(1);
                    } else {
                        Error(0);
                    }
                }
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }else{
            if(BillingInstance.getInstance().RoadbookSku!=null){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.purchased_already);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                dialog.show();
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }
    }

    /**
     * Handles the one-time ad-removal purchase with the same structure and error routing as
     * RoadbookClick, using NoAdsSku and getNoAdsActivation.
     */
    private void NoAdsClick(){
        if(!BillingInstance.getInstance().getNoAdsActivation(this)){
            if(BillingInstance.getInstance().NoAdsSku!=null){
                if (BillingInstance.getInstance().NoAdsSku != null && BillingInstance.getInstance().Connected && BillingInstance.getInstance().Billing != null && BillingInstance.getInstance().Billing.isReady()) {
                    try {
                        PendingPurchase=true;
                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                .setSkuDetails(BillingInstance.getInstance().NoAdsSku).build();

                        BillingInstance.getInstance().StartFlow(this, params);
                    } catch (Exception e) {
                        FancyToast.makeText(this, getString(R.string.connection_error), FancyToast.LENGTH_SHORT, FancyToast.ERROR, false).show();
                        Error(1);
                    }
                } else {
                    if (MainActivity.InternetConnected) {
                        Error(1);
                    } else {
                        Error(0);
                    }
                }
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }else{
            if(BillingInstance.getInstance().NoAdsSku!=null){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.purchased_already);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                dialog.show();
            }else{
                if(MainActivity.InternetConnected) {
                    Error(1);
                }else{
                    Error(0);
                }
            }
        }
    }

    /**
     * Only type 0 has a case. It shows a no-internet dialog whose OK button finishes the activity,
     * so the user leaves the shop. Type 1, used by every caller for missing or unready billing,
     * matches no case in the switch.
     */
    private void Error(int type){
        //0 quit

        switch (type){
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_internet);
                builder.setPositiveButton(R.string.ok, (di, i) -> {
                    finish();
                });
                AlertDialog dialog = builder.create();
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                dialog.show();
                break;
        }

    }

    /**
     * Opens the Play subscription-management page for the given product id in whatever app handles
     * the URL. Any failure to start it, such as no activity being able to view the URL, is logged
     * and ignored, so the user stays on the shop screen.
     */
    private void openPlaystoreAccount(String id) {
        try{
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + id +"&package=com.renvaren.dmd2launcher")));
        }catch (Exception e){
            Log.v("DMDSHOP",e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Reloads ownership after the user returns from the Play page or a billing flow. The cancel
     * path waits 5000 ms and the purchase path waits 3000 ms after StartConnection before
     * rerunning StartupLogic. PendingCancel is checked first, so if both flags are set only it is
     * cleared, and PendingPurchase is handled on a later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(PendingCancel){
            PendingCancel=false;
            // Billing is reconnected before the delayed reload so that the ownership queries in
            // PopulatePurchases can see the changed purchase state.
            BillingInstance.getInstance().StartConnection(this);
            new Handler(Looper.getMainLooper()).postDelayed(this::StartupLogic, 5000);
        }else{
            if(PendingPurchase){
                PendingPurchase=false;
                BillingInstance.getInstance().StartConnection(this);
                new Handler(Looper.getMainLooper()).postDelayed(this::StartupLogic, 3000);
            }
        }
    }

    /**
     * Back and Escape both close the shop and are reported as handled. Every other key returns
     * false without calling the superclass handler, so the default key handling of the activity
     * does not run for them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }
        return false;
    }
}
