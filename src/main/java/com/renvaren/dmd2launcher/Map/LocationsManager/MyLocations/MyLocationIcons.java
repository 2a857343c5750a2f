/*
 * Maps a saved-location category label to the drawable resource id of its map pin.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations;

import com.renvaren.dmd2launcher.R;

public class MyLocationIcons {
    /**
     * The label must not be null, since a switch on a null String throws NullPointerException.
     * LocationsListAdapter passes "" when it has no category.
     */
    public static int getIcon(String category) {


        // Matching is exact and case-sensitive, so "peak" or "Peak " falls through to the default.
        // Several labels share a pin: "View Point" and "Cave" both give the camera pin, and
        // "Danger (will not be public)" uses gpx_pin_circle_red.
        switch (category) {
            case "River or Lake Side":
                return R.drawable.places_pin_river;
            case "View Point":
            case "Cave": {
                return R.drawable.places_pin_camera;
            }
            case "Accommodation": {
                return R.drawable.places_pin_accomodation;
            }
            case "Historic / Ruins":
            case "Monument": {
                return R.drawable.places_pin_ruins;
            }
            case "Fuel Station": {
                return R.drawable.places_pin_fuel;
            }
            case "Home (will not be public)": {
                return R.drawable.places_pin_home;
            }
            case "Work (will not be public)": {
                return R.drawable.places_pin_work;
            }
            case "Start of a Good Trail": {
                return R.drawable.places_pin_blue_flag;
            }
            case "Fence (will not be public)": {
                return R.drawable.places_pin_fence;
            }
            case "Danger (will not be public)": {
                return R.drawable.gpx_pin_circle_red;
            }
            case "Wild Camping Spot":
            case "Campground": {
                return R.drawable.places_pin_camping;
            }
            case "Motorcycle & Car Parking":
            case "RV Parking": {
                return R.drawable.places_pin_park;
            }
            case "Picnic Area": {
                return R.drawable.places_pin_picnic;
            }
            case "Natural Highlight": {
                return R.drawable.places_pin_tree;
            }
            case "Swim (Lake / River / Beach)": {
                return R.drawable.places_pin_swim;
            }
            case "Water Source": {
                return R.drawable.places_pin_water;
            }
            case "Peak": {
                return R.drawable.places_pin_mountains;
            }
            case "Restaurant": {
                return R.drawable.places_pin_restaurant;
            }
        }
        // Any label not listed, including "", gets the red pin.
        return R.drawable.places_pin_red_pin;

    }
}
