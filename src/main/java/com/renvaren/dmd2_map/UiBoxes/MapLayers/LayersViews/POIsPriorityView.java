/*
 * Builds the panel of switches that mark point-of-interest categories as priority on the map. The
 * first getView call inflates the layout and, for each category, sets the switch from its stored
 * preference and then registers a listener. On a toggle, the listener reads the current map theme
 * from the preferences manager, asks the source manager to set or clear the highlight for that
 * category in that theme, and then stores the new state. The panel has no sliders and takes no
 * visibility interface. removeView detaches the view but keeps it cached.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.SourceManager;

public class POIsPriorityView extends LayerView {

    /**
     * Set on the first getView call and reused after that, so each switch gets exactly one
     * listener.
     */
    private View inflatedView;
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    public POIsPriorityView(MapInstance mapInstance,
                            ViewGroup toAttachView) {

        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;

    }
    /**
     * This Function returns the view. If the view is not inflated, it inflates the view and returns it.
     * @return LayerView View
     */
    @Override
    public View getView() {

        if(inflatedView==null){
            // Inflated with attachToRoot false; toAttachView only supplies layout parameters, and
            // the caller adds the returned view.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_poi_priority,toAttachView,false);

            //Poi Priority ------------------------------------------------------------------------------------------------

            SwitchMaterial fuelPrioritySwitch = inflatedView.findViewById(R.id.fuel_enable_switch);
            // setChecked runs before the listener is attached, so restoring a stored true does not
            // call setThemePoiHighlight or rewrite the preference at inflation.
            fuelPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityFuel());
            fuelPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The theme is fetched inside the listener rather than captured at inflation, so
                // if the theme changes while the panel is cached, a later toggle highlights fuel
                // for the new theme.
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.fuel,isChecked);
                // The source manager is called before the preference is written; toggling on and
                // then off ends with setThemePoiHighlight called with false and the stored value
                // false.
                mapInstance.getPreferencesManagerMap().setPoiPriorityFuel(isChecked);

            });

            SwitchMaterial hospitalPrioritySwitch = inflatedView.findViewById(R.id.hospital_enable_switch);
            // Hospital follows the fuel pattern: the stored flag sets the switch, and each toggle
            // passes poiToChange.hospital with the current theme.
            hospitalPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityHospital());
            hospitalPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.hospital,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityHospital(isChecked);
            });

            SwitchMaterial peaksPrioritySwitch = inflatedView.findViewById(R.id.peaks_enable_switch);
            // Peaks works the same way; the enum constant passed must match the category of the
            // switch id, here peaks for peaks_enable_switch.
            peaksPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityPeaks());
            peaksPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.peaks,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityPeaks(isChecked);
            });

            SwitchMaterial parkingPrioritySwitch = inflatedView.findViewById(R.id.parking_enable_switch);
            // Parking: a stored true shows the switch checked, with no call to the source manager
            // until the user toggles it.
            parkingPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityParking());
            parkingPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.parking,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityParking(isChecked);
            });

            SwitchMaterial restaurantPrioritySwitch = inflatedView.findViewById(R.id.restaurant_enable_switch);
            // The restaurant switch is wired to poiToChange.restaurant and to the restaurant
            // preference getter and setter.
            restaurantPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityRestaurant());
            restaurantPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.restaurant,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityRestaurant(isChecked);
            });
            SwitchMaterial cafePrioritySwitch = inflatedView.findViewById(R.id.cafe_enable_switch);
            // Cafe and pub below are separate categories, each with its own preference getter and
            // setter.
            cafePrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityCafe());
            cafePrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.cafe,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityCafe(isChecked);
            });
            SwitchMaterial pubPrioritySwitch = inflatedView.findViewById(R.id.pub_enable_switch);
            pubPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityPub());
            // Pub: restoring a stored false leaves the switch unchecked and makes no calls.
            pubPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.pub,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityPub(isChecked);
            });
            SwitchMaterial hotelPrioritySwitch = inflatedView.findViewById(R.id.hotel_enable_switch);
            // Hotel and hostel are distinct constants, hotel and hostel, so each can be
            // prioritised on its own.
            hotelPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityHotel());
            hotelPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.hotel,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityHotel(isChecked);
            });
            SwitchMaterial hostelPrioritySwitch = inflatedView.findViewById(R.id.hostel_enable_switch);
            // Hostel toggles pass poiToChange.hostel and do not depend on the hotel switch above.
            hostelPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityHostel());
            hostelPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.hostel,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityHostel(isChecked);
            });
            SwitchMaterial campingPrioritySwitch = inflatedView.findViewById(R.id.camping_enable_switch);
            // Camping: a toggle reads getMapTheme at that moment and passes poiToChange.camping.
            campingPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityCamping());
            campingPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.camping,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityCamping(isChecked);
            });
            SwitchMaterial supermarketPrioritySwitch = inflatedView.findViewById(R.id.supermarket_enable_switch);
            // The preference accessors here have SuperMarket in their names, while the enum
            // constant is supermarket.
            supermarketPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPrioritySuperMarket());
            supermarketPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.supermarket,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPrioritySuperMarket(isChecked);
            });
            SwitchMaterial attractionPrioritySwitch = inflatedView.findViewById(R.id.attraction_enable_switch);
            // Attraction: the source manager gets poiToChange.attraction with the theme current at
            // the time of the toggle, and the Attraction preference is written afterwards.
            attractionPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityAttraction());
            attractionPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.attraction,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityAttraction(isChecked);
            });
            SwitchMaterial viewpointPrioritySwitch = inflatedView.findViewById(R.id.viewpoint_enable_switch);
            // Here the layout id viewpoint_enable_switch maps to poiToChange.view_point and to the
            // ViewPoint preference accessors.
            viewpointPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityViewPoint());
            viewpointPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.view_point,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityViewPoint(isChecked);
            });
            SwitchMaterial monumentPrioritySwitch = inflatedView.findViewById(R.id.monument_enable_switch);
            // Monument follows the same order: highlight call first, then preference write.
            monumentPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityMonument());
            monumentPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.monument,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityMonument(isChecked);
            });
            SwitchMaterial atmPrioritySwitch = inflatedView.findViewById(R.id.atm_enable_switch);
            // ATM and bank are separate switches with separate enum constants, atm and bank.
            atmPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityAtm());
            atmPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.atm,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityAtm(isChecked);
            });
            SwitchMaterial bankPrioritySwitch = inflatedView.findViewById(R.id.bank_enable_switch);
            // Bank is restored from getPoiPriorityBank; turning it off is stored as false after
            // the highlight call.
            bankPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityBank());
            bankPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.bank,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityBank(isChecked);
            });
            // The layout id barriergates_enable_switch maps to poiToChange.gates and to the Gates
            // preference accessors.
            SwitchMaterial gatesPrioritySwitch = inflatedView.findViewById(R.id.barriergates_enable_switch);
            gatesPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityGates());
            gatesPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.gates,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityGates(isChecked);
            });
            // The layout id drinkingwater_enable_switch maps to poiToChange.water and to the Water
            // preferences.
            SwitchMaterial waterPrioritySwitch = inflatedView.findViewById(R.id.drinkingwater_enable_switch);
            waterPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityWater());
            waterPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.water,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityWater(isChecked);
            });
            SwitchMaterial toiletsPrioritySwitch = inflatedView.findViewById(R.id.toilets_enable_switch);
            // Toilets is restored from getPoiPriorityToilets and toggled through
            // poiToChange.toilets.
            toiletsPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityToilets());
            toiletsPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.toilets,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityToilets(isChecked);
            });
            // The layout id bordercontrol_enable_switch maps to poiToChange.border_control and to
            // the BorderControl preference accessors.
            SwitchMaterial bordercontrolPrioritySwitch = inflatedView.findViewById(R.id.bordercontrol_enable_switch);
            bordercontrolPrioritySwitch.setChecked(mapInstance.getPreferencesManagerMap().getPoiPriorityBorderControl());
            bordercontrolPrioritySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getSourceManager().setThemePoiHighlight(mapInstance.getPreferencesManagerMap()
                        .getMapTheme(), SourceManager.poiToChange.border_control,isChecked);
                mapInstance.getPreferencesManagerMap().setPoiPriorityBorderControl(isChecked);
            });
            //-------------------------------------------------------------
        }
        // Every call after the first returns the cached panel, whose switches keep the listeners
        // registered on that first call.
        return inflatedView;
    }

    /**
     * This function removes the view from the view group
     */
    @Override
    public void removeView() {

        // Does nothing before the first getView or without a parent group. inflatedView is not
        // cleared, so the next getView returns the same panel without inflating it again.
        if(inflatedView !=null){

            if(toAttachView !=null) {
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
