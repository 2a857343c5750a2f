/*
 * Shows a settings overlay on top of the map. loadView hides the map widgets, attaches a
 * settings_with_exit layout to the overlays view and puts a fresh MapSettingsFragment into
 * R.id.main. unloadView, also reached from the exit button, detaches the overlay, calls
 * closeSettings and shows the widgets again. A non-null layoutView means the overlay is attached.
 */
package com.renvaren.dmd2_map.Settings;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;

public class MapSettingsView {

    private final MapInstance mapInstance;
    private final MapSettingsInterface mapSettingsInterface;

    private View layoutView;

    private ConstraintLayout exitButton;


    public MapSettingsView(MapInstance mi,MapSettingsInterface mapSettingsInterface) {
        this.mapInstance=mi;
        this.mapSettingsInterface=mapSettingsInterface;
    }


    public void loadView() {

        mapInstance.getCallbacksInterface().setWidgetsVisibility(false);

        // The layout is inflated only when none is held. An existing one is first removed, so the
        // addView below never receives a view that already has a parent.
        if (layoutView==null){
            layoutView = mapInstance.getLayoutInflater().inflate(R.layout.settings_with_exit,mapInstance.getUiManager().getOverlaysView(),false);
            exitButton = layoutView.findViewById(R.id.button_container);

            exitButton.setOnClickListener(v -> Animate.buttonPressCallback(this::unloadView,exitButton));

        }else{
            mapInstance.getUiManager().getOverlaysView().removeView(layoutView);
        }

        mapInstance.getUiManager().getOverlaysView().addView(layoutView);

        FragmentManager fragmentManager = mapInstance.getFragmentManager();
        MapSettingsFragment myPreferenceFragment = new MapSettingsFragment();
        // commitAllowingStateLoss lets the replace go through even after the host state has been
        // saved.
        fragmentManager.beginTransaction().replace(R.id.main,myPreferenceFragment).commitAllowingStateLoss();

    }

    public void unloadView(){
        if (layoutView!=null) {
            mapInstance.getUiManager().getOverlaysView().removeView(layoutView);
            mapSettingsInterface.closeSettings();
            mapInstance.getCallbacksInterface().setWidgetsVisibility(true);
            // Clearing the view makes the next loadView inflate again and makes repeated unloads
            // do nothing.
            layoutView=null;
        }
    }

    public void onPause() {

    }
    public void onResume() {

    }
}
