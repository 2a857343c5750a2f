/*
 * Translates a POI category label into the resource id of its icon drawable. Callers get an int
 * id, not a Drawable, and must load the drawable themselves.
 */
package com.renvaren.dmd2_map.utils;

import com.renvaren.dmd2_map.R;

public class PoiUtils {

    /**
     * Labels must match exactly, including case, spacing and punctuation such as the slash in
     * "Bank/ATM". Example: "Restaurant" gives ic_poi_food, while "restaurant" gives
     * ic_poi_default. A null label throws NullPointerException from the string switch.
     */
    public static int ReturnDrawablePOI(String str) {
        switch (str) {
            // Sponsor entries share the fallback icon, so they look the same as unknown labels.
            case "sponsor": {
                return R.drawable.ic_poi_default;
            }
            case "Attraction (Natural or Man-made)": {
                return R.drawable.ic_poi_attraction;
            }
            case "Bank/ATM": {
                return R.drawable.ic_poi_atm;
            }
            case "Activity Park": {
                return R.drawable.ic_poi_activity_park;
            }
            case "Bar or Coffee": {
                return R.drawable.ic_poi_coffe_bar;
            }
            case "Campground": {
                return R.drawable.ic_poi_campground;
            }
            // One label covers both cars and motorcycles, so both map to ic_poi_parking.
            case "Car or Motorcycle Parking": {
                return R.drawable.ic_poi_parking;
            }
            case "Car Repair": {
                return R.drawable.ic_poi_car_repair;
            }
            case "City with Services": {
                return R.drawable.ic_poi_city_with_services;
            }
            case "Convenience Store": {
                return R.drawable.ic_poi_convinience_store;
            }
            case "Drink or Refill Water": {
                return R.drawable.ic_poi_water_drink_refill;
            }
            case "Fishing Area": {
                return R.drawable.ic_poi_fishing_area;
            }
            case "Gas Station": {
                return R.drawable.ic_poi_gas_station;
            }
            case "Lodging or Hotel": {
                return R.drawable.ic_poi_lodging_hotel;
            }
            case "Medical Facility": {
                return R.drawable.ic_poi_hospital;
            }
            // The two motorcycle labels map to separate drawables for parts or gear and for
            // repair.
            case "Motorcycle Parts or Rider Gear": {
                return R.drawable.ic_poi_bike_rider_accessories;
            }
            case "Motorcycle Repair": {
                return R.drawable.ic_poi_bike_repair;
            }
            case "Museum or Tourist Attraction": {
                return R.drawable.ic_poi_museum_tourist;
            }
            case "National/Provincial Park or Reserve": {
                return R.drawable.ic_poi_natural_park;
            }
            case "Police Station": {
                return R.drawable.ic_poi_police;
            }
            case "Public Beach or Swimming Area": {
                return R.drawable.ic_poi_beach_swim;
            }
            case "Religious Establishment": {
                return R.drawable.ic_poi_church;
            }
            case "Rest or Picnic Area": {
                return R.drawable.ic_poi_picnic_rest;
            }
            case "Restaurant": {
                return R.drawable.ic_poi_food;
            }
            case "Renting Services": {
                return R.drawable.ic_poi_renting;
            }
            case "River or Lake": {
                return R.drawable.ic_poi_river_or_lake;
            }
            case "RV Park": {
                return R.drawable.ic_poi_rv_parking;
            }
            case "Wild Campsite": {
                return R.drawable.ic_poi_wild_campsite;
            }
            case "Telephone": {
                return R.drawable.ic_poi_phone;
            }
        }
        // Reached by any label outside the 29 listed cases.
        return R.drawable.ic_poi_default;
    }

}
