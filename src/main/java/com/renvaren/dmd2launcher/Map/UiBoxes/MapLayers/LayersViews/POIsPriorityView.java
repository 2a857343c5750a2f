/*
 * Builds, on first request, a panel of 22 switches that each mark one point-of-interest category
 * as a priority. Each switch starts from its stored preference and, when toggled, first passes the
 * current map theme, its category constant and the new state to the map's SourceManager, then
 * saves the new state. The view is inflated once and cached, so listeners are wired a single time;
 * removeView only detaches it. Unlike the other layer panels with license checks, no switch here
 * is gated by the license.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.SourceManager;
import com.renvaren.dmd2launcher.R;

/**
 * Holds no state of its own beyond the cached view; every switch state lives in the preferences
 * manager, read once at inflation and written on each toggle.
 */
public class POIsPriorityView extends LayerView {

    /**
     * Created by the first getView call and never cleared, so the listeners below are attached
     * only once per instance, even across removeView and a later getView.
     */
    private View inflatedView;
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    public POIsPriorityView(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null)
        {
            // attachToRoot is false: the parent only supplies layout params, and the caller adds
            // the returned view.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_poi_priority, toAttachView,false);

            MaterialSwitch sw = inflatedView.findViewById(R.id.fuel_enable_switch);
            // The stored value is applied before the listener is attached, so restoring it does
            // not call setThemePoiHighlight or rewrite the preference during setup.
            sw.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityFuel());
            sw.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                // The theme is read from preferences at toggle time rather than captured at
                // inflation, so a theme change made while this panel exists is used by the next
                // toggle. The highlight call runs before the save; if it throws, the preference is
                // not written.
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.fuel,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityFuel(isChecked);
            });


            // Each block below repeats the fuel pattern: a layout id, a getter/setter pair and one
            // SourceManager.poiToChange constant. A new category needs all three wired the same
            // way in a new block placed before the return.
            MaterialSwitch sw2 = inflatedView.findViewById(R.id.hospital_enable_switch);
            sw2.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityHospital());
            sw2.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.hospital,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityHospital(isChecked);
            });

            MaterialSwitch sw3 = inflatedView.findViewById(R.id.peaks_enable_switch);
            sw3.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityPeaks());
            sw3.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.peaks,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityPeaks(isChecked);
            });

            MaterialSwitch sw4 = inflatedView.findViewById(R.id.parking_enable_switch);
            sw4.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityParking());
            sw4.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.parking,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityParking(isChecked);
            });


            // Restaurant, cafe and pub each have their own constant and preference pair, so each
            // can be prioritised independently of the others.
            MaterialSwitch sw5 = inflatedView.findViewById(R.id.restaurant_enable_switch);
            sw5.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityRestaurant());
            sw5.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.restaurant,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityRestaurant(isChecked);
            });


            MaterialSwitch sw6 = inflatedView.findViewById(R.id.cafe_enable_switch);
            sw6.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityCafe());
            sw6.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.cafe,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityCafe(isChecked);
            });


            MaterialSwitch sw7 = inflatedView.findViewById(R.id.pub_enable_switch);
            sw7.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityPub());
            sw7.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.pub,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityPub(isChecked);
            });


            // Hotel and hostel likewise use separate constants and preferences.
            MaterialSwitch sw8 = inflatedView.findViewById(R.id.hotel_enable_switch);
            sw8.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityHotel());
            sw8.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.hotel,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityHotel(isChecked);
            });

            MaterialSwitch sw9 = inflatedView.findViewById(R.id.hostel_enable_switch);
            sw9.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityHostel());
            sw9.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.hostel,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityHostel(isChecked);
            });


            MaterialSwitch sw10 = inflatedView.findViewById(R.id.camping_enable_switch);
            sw10.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityCamping());
            sw10.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.camping,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityCamping(isChecked);
            });

            // The preference methods here are spelled SuperMarket while the constant is
            // supermarket; both spellings are as declared elsewhere and must be kept when editing
            // this block.
            MaterialSwitch sw11 = inflatedView.findViewById(R.id.supermarket_enable_switch);
            sw11.setChecked(mapInstance.getPreferencesManagerMap().getPoiPrioritySuperMarket());
            sw11.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.supermarket,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPrioritySuperMarket(isChecked);
            });

            MaterialSwitch sw12 = inflatedView.findViewById(R.id.attraction_enable_switch);
            sw12.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityAttraction());
            sw12.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.attraction,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityAttraction(isChecked);
            });

            MaterialSwitch sw13 = inflatedView.findViewById(R.id.viewpoint_enable_switch);
            sw13.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityViewPoint());
            sw13.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                // The constant for this category is view_point with an underscore, unlike the
                // ViewPoint preference methods.
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.view_point,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityViewPoint(isChecked);
            });

            MaterialSwitch sw14 = inflatedView.findViewById(R.id.monument_enable_switch);
            sw14.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityMonument());
            sw14.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.monument,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityMonument(isChecked);
            });

            MaterialSwitch sw15 = inflatedView.findViewById(R.id.atm_enable_switch);
            sw15.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityAtm());
            sw15.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.atm,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityAtm(isChecked);
            });

            MaterialSwitch sw16 = inflatedView.findViewById(R.id.bank_enable_switch);
            sw16.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityBank());
            sw16.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.bank,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityBank(isChecked);
            });

            // The barriergates switch drives the gates constant and the PoiPriorityGates
            // preference.
            MaterialSwitch sw17 = inflatedView.findViewById(R.id.barriergates_enable_switch);
            sw17.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityGates());
            sw17.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.gates,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityGates(isChecked);
            });

            // The drinkingwater switch drives the water constant and the PoiPriorityWater
            // preference.
            MaterialSwitch sw18 = inflatedView.findViewById(R.id.drinkingwater_enable_switch);
            sw18.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityWater());
            sw18.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.water,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityWater(isChecked);
            });

            MaterialSwitch sw19 = inflatedView.findViewById(R.id.toilets_enable_switch);
            sw19.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityToilets());
            sw19.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.toilets,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityToilets(isChecked);
            });

            MaterialSwitch sw20 = inflatedView.findViewById(R.id.bordercontrol_enable_switch);
            sw20.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityBorderControl());
            sw20.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                // The constant is border_control with an underscore, unlike the BorderControl
                // preference methods.
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.border_control,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityBorderControl(isChecked);
            });

            // The recreation switch drives the picnic constant and the PoiPriorityPicnic
            // preference.
            MaterialSwitch sw21 = inflatedView.findViewById(R.id.recreation_enable_switch);
            sw21.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityPicnic());
            sw21.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.picnic,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityPicnic(isChecked);
            });

            // Last of the 22 blocks; the view returned below carries all of them wired.
            MaterialSwitch sw22 = inflatedView.findViewById(R.id.swimming_enable_switch);
            sw22.setChecked(mapInstance.getPreferencesManagerMap().getPoiPrioritySwimming());
            sw22.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap().getMapTheme(), SourceManager.poiToChange.swimming,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPrioritySwimming(isChecked);
            });
        }
        return inflatedView;
    }


    @Override
    public void removeView() {
        // A no-op before the first getView call or when no parent was given; the cached view is
        // kept for reuse.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }
    }
}
