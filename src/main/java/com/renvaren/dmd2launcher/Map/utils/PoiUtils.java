/*
 * Maps a POI category label to the drawable resource id drawn for it, using a single string
 * switch; callers get an int id and must resolve it to a drawable themselves.
 */
package com.renvaren.dmd2launcher.Map.utils;

import com.renvaren.dmd2launcher.R;

public class PoiUtils {
    /**
     * Labels must match exactly, including case, spacing and punctuation such as the slash in
     * "Bank/ATM" or the parentheses in the attraction label; a null label throws
     * NullPointerException.
     */
    public static int ReturnDrawablePOI(String draw) {
        switch (draw) {
            case "Bar or Coffee":
                return R.drawable.ic_poi_coffe_bar;
            case "Restaurant":
                return R.drawable.ic_poi_food;
            case "Convenience Store":
                return R.drawable.ic_poi_convinience_store;
            case "Gas Station":
                return R.drawable.ic_poi_gas_station;
            case "Fishing Area":
                return R.drawable.ic_poi_fishing_area;
            case "Rest or Picnic Area":
                return R.drawable.ic_poi_picnic_rest;
            case "Lodging or Hotel":
                return R.drawable.ic_poi_lodging_hotel;
            case "Renting Services":
                return R.drawable.ic_poi_renting;
            case "Drink or Refill Water":
                return R.drawable.ic_poi_water_drink_refill;
            case "Bank/ATM":
                return R.drawable.ic_poi_atm;
            case "Campground":
                return R.drawable.ic_poi_campground;
            case "Attraction (Natural or Man-made)":
                return R.drawable.ic_poi_attraction;
            case "Telephone":
                return R.drawable.ic_poi_phone;
            case "Motorcycle Repair":
                return R.drawable.ic_poi_bike_repair;
            case "Motorcycle Parts or Rider Gear":
                return R.drawable.ic_poi_bike_rider_accessories;
            case "Car or Motorcycle Parking":
                return R.drawable.ic_poi_parking;
            case "Police Station":
                return R.drawable.ic_poi_police;
            case "Activity Park":
                return R.drawable.ic_poi_activity_park;
            case "National/Provincial Park or Reserve":
                return R.drawable.ic_poi_natural_park;
            case "Car Repair":
                return R.drawable.ic_poi_car_repair;
            case "Religious Establishment":
                return R.drawable.ic_poi_church;
            case "Medical Facility":
                return R.drawable.ic_poi_hospital;
            case "River or Lake":
                return R.drawable.ic_poi_river_or_lake;
            case "City with Services":
                return R.drawable.ic_poi_city_with_services;
            case "Wild Campsite":
                return R.drawable.ic_poi_wild_campsite;
            case "Public Beach or Swimming Area":
                return R.drawable.ic_poi_beach_swim;
            case "Museum or Tourist Attraction":
                return R.drawable.ic_poi_museum_tourist;
            case "RV Park":
                return R.drawable.ic_poi_rv_parking;
            // "sponsor" falls through to default, so it shares the generic icon with every
            // unrecognised label instead of having its own.
            case "sponsor":
            default:
                return R.drawable.ic_poi_default;
        }
    }
}
