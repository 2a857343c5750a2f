/*
 * Swaps the launcher's main screens (home grid, app list, settings, speedometer, OBD, control
 * station, map and a purchase screen) in one container. Each screen's fragment is created on first
 * use and kept in a field, so later swaps reuse the same instance until RemoveFragments clears
 * them all. AnimateFirstLoad shows the home grid after a startup delay. SwapFragment slides the
 * container out, replaces its fragment a little later and slides it back in. The static
 * CurrentFragment holds the name of the last requested screen, and LaidOutError flags a swap that
 * was refused.
 */
package com.renvaren.dmd2launcher.Global.UIElements;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2launcher.Applications.ApplicationList;
import com.renvaren.dmd2launcher.ControlStation.ControlStation;
import com.renvaren.dmd2launcher.Dashboard.GridView;
import com.renvaren.dmd2launcher.Global.Classes.BillingInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.MapFragment;
import com.renvaren.dmd2launcher.OBD.OBDFragment;
import com.renvaren.dmd2launcher.Preferences.GlobalPreferences;
import com.renvaren.dmd2launcher.PurchaseAd.Ads;
import com.renvaren.dmd2launcher.Speedo.Speedo;

public class FragmentChange {

    /**
     * Fragment instances reused across swaps; each is null until first needed or after
     * RemoveFragments.
     */
    private Fragment GridViewFragment;
    private Fragment PreferencesFragment;
    private Fragment SpeedoFragment;
    private Fragment MapViewFragment;
    private Fragment PurchaseAd;
    private Fragment ControlStation;
    private Fragment OBD;
    private Fragment AppListFragment;

    /**
     * Holds one of the names SwapFragment switches on, or "home" after the first load. It is set
     * when a swap is requested, before the replacement runs.
     */
    public static String CurrentFragment;
    /**
     * Set true when SwapFragment refuses to run; nothing here clears it.
     */
    public static boolean LaidOutError = false;

    /**
     * Creates every screen fragment up front and, after 3250 ms, replaces the content of the view
     * with id res_id with the home grid.
     */
    public void AnimateFirstLoad(Context _context, int res_id, FragmentManager _fragmentManager) {
        if (GridViewFragment == null)
            GridViewFragment = new GridView();
        if (AppListFragment == null)
            AppListFragment = new ApplicationList();
        if (PreferencesFragment == null)
            PreferencesFragment = new GlobalPreferences();
        if (SpeedoFragment == null)
            SpeedoFragment = new Speedo();
        if (OBD == null)
            OBD = new OBDFragment();
        if (ControlStation == null)
            ControlStation = new ControlStation();
        if (MapViewFragment == null)
            MapViewFragment = new MapFragment();

        // The purchase screen is created here only when all five billing checks return false.
        // Otherwise PurchaseAd stays null and is made on demand if the "ads" screen is requested.
        if (!BillingInstance.getInstance().getMapViewActivation(_context)) {
            if (!BillingInstance.getInstance().getMapView12Activation(_context)) {
                if (!BillingInstance.getInstance().getMapViewLifeActivation(_context)) {
                    if (!BillingInstance.getInstance().getRoadbookActivation(_context)) {
                        if (!BillingInstance.getInstance().getNoAdsActivation(_context))
                        {
                            if (PurchaseAd == null)
                                PurchaseAd = new Ads();
                        }
                    }
                }
            }
        }

        CurrentFragment = "home";

        // The delayed task re-creates the grid if RemoveFragments nulled it during the wait, and
        // skips the commit if the FragmentManager has been destroyed in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (GridViewFragment == null)
                GridViewFragment = new GridView();
            if (_fragmentManager != null && !_fragmentManager.isDestroyed()) {
                FragmentTransaction fragmentTransaction = _fragmentManager.beginTransaction();
                fragmentTransaction.replace(res_id, GridViewFragment, "GRIDVIEW");
                fragmentTransaction.addToBackStack("main");
                // commitAllowingStateLoss lets the commit go through even after the activity's
                // state was saved, accepting that the change may be lost on restore.
                fragmentTransaction.commitAllowingStateLoss();
                // Set only when the commit was issued, so a destroyed manager leaves it unchanged.
                MainActivity.StartupAnimated = true;
            }
        }, 3250);

    }

    /**
     * left picks the direction: true slides the old content out to the right and then calls
     * Animate.viewSlideInLeft; false uses the mirror pair.
     */
    public void SwapFragment(String Fragment_Name, View fragment_container, FragmentManager _fragmentManager,boolean left)
    {
        // A missing view or manager, or a container that has not been laid out yet, aborts the
        // swap with no animation and no change to CurrentFragment.
        if (fragment_container == null || _fragmentManager == null || !fragment_container.isLaidOut())
        {
            LaidOutError = true;
            return;
        }
        // The id is read now so the delayed transaction targets the same container.
        final int id = fragment_container.getId();
        fragment_container.setVisibility(View.VISIBLE);
        if (left)
            YoYo.with(Techniques.SlideOutRight).duration(200).repeat(0).playOn(fragment_container);
        else
            YoYo.with(Techniques.SlideOutLeft).duration(200).repeat(0).playOn(fragment_container);

        // The 210 ms delay lets the 200 ms slide-out finish before the content is replaced. For
        // example, SwapFragment("map", v, fm, true) slides v out to the right, then at 210 ms puts
        // the MapFragment in under tag MAPVIEW with back stack name "main".
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (_fragmentManager != null && fragment_container != null) {
                FragmentTransaction fragmentTransaction;
                // Each case creates its fragment if needed and replaces the container's content
                // under a fixed tag. A name with no case replaces nothing, although
                // CurrentFragment still takes that name.
                switch (Fragment_Name) {
                    case "home":
                        if (GridViewFragment == null)
                            GridViewFragment = new GridView();
                        fragmentTransaction = _fragmentManager.beginTransaction();
                        fragmentTransaction.replace(id, GridViewFragment, "GRIDVIEW");
                        fragmentTransaction.addToBackStack("main");
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                    case "apps":
                        if (AppListFragment == null)
                            AppListFragment = new ApplicationList();
                        fragmentTransaction = _fragmentManager.beginTransaction();
                        fragmentTransaction.replace(id, AppListFragment, "APPLIST");
                        fragmentTransaction.addToBackStack("main");
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                    case "settings":
                        if (PreferencesFragment == null)
                            PreferencesFragment = new GlobalPreferences();
                        fragmentTransaction = _fragmentManager.beginTransaction();
                        fragmentTransaction.replace(id, PreferencesFragment, "GLOBALPREFERENCES");
                        fragmentTransaction.addToBackStack("main");
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                    case "speedometer":
                        if (SpeedoFragment == null)
                            SpeedoFragment = new Speedo();
                        fragmentTransaction = _fragmentManager.beginTransaction();
                        fragmentTransaction.replace(id, SpeedoFragment, "SPEEDOMETER");
                        fragmentTransaction.addToBackStack("main");
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                    case "obd":
                        if (OBD == null)
                            OBD = new OBDFragment();
                        fragmentTransaction = _fragmentManager.beginTransaction();
                        fragmentTransaction.replace(id, OBD, "OBD");
                        fragmentTransaction.addToBackStack("main");
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                    case "controlstation":
                        if (ControlStation == null)
                            ControlStation = new ControlStation();
                        fragmentTransaction = _fragmentManager.beginTransaction();
                        fragmentTransaction.replace(id, ControlStation, "CONTROLSTATION");
                        fragmentTransaction.addToBackStack("main");
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                    case "map":
                        if (MapViewFragment == null)
                            MapViewFragment = new MapFragment();
                        fragmentTransaction = _fragmentManager.beginTransaction();
                        fragmentTransaction.replace(id, MapViewFragment, "MAPVIEW");
                        fragmentTransaction.addToBackStack("main");
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                    // Reachable even when AnimateFirstLoad skipped creating the purchase screen,
                    // since it is created here if null.
                    case "ads":
                        if (PurchaseAd == null)
                            PurchaseAd = new Ads();
                        fragmentTransaction = _fragmentManager.beginTransaction();
                        fragmentTransaction.replace(id, PurchaseAd, "ADS");
                        fragmentTransaction.addToBackStack("main");
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                }
            }
        },210);
        CurrentFragment = Fragment_Name;
        // The slide-in starts right away, without waiting for the 210 ms replacement.
        if (left) {
            Animate.viewSlideInLeft(fragment_container);
        } else {
            Animate.viewSlideInRight(fragment_container);
        }

    }

    /**
     * Removes each held fragment in its own transaction, empties the container and nulls every
     * field, so the next load or swap builds fresh instances.
     */
    public void RemoveFragments(FragmentManager _fragmentManager, ConstraintLayout fragment_container)
    {
        if (_fragmentManager != null) {
            if (MapViewFragment != null)
                _fragmentManager.beginTransaction().remove(MapViewFragment).commitAllowingStateLoss();
            if (ControlStation != null)
                _fragmentManager.beginTransaction().remove(ControlStation).commitAllowingStateLoss();
            if (SpeedoFragment != null)
                _fragmentManager.beginTransaction().remove(SpeedoFragment).commitAllowingStateLoss();
            if (OBD != null)
                _fragmentManager.beginTransaction().remove(OBD).commitAllowingStateLoss();
            if (PreferencesFragment != null)
                _fragmentManager.beginTransaction().remove(PreferencesFragment).commitAllowingStateLoss();
            if (AppListFragment != null)
                _fragmentManager.beginTransaction().remove(AppListFragment).commitAllowingStateLoss();
            if (PurchaseAd != null)
                _fragmentManager.beginTransaction().remove(PurchaseAd).commitAllowingStateLoss();
            if (GridViewFragment != null)
                _fragmentManager.beginTransaction().remove(GridViewFragment).commitAllowingStateLoss();
        }
        if (fragment_container != null) {
            fragment_container.removeAllViews();
        }
        GridViewFragment = null;
        AppListFragment = null;
        PreferencesFragment = null;
        SpeedoFragment = null;
        OBD=null;
        ControlStation = null;
        MapViewFragment = null;
        PurchaseAd = null;
    }
}
