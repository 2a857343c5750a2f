/*
 * Static helpers for map files: picking a drawable for a region name, returning fixed speed-camera
 * GPX addresses for a few regions, and deciding from a file name whether speed-camera data
 * applies. None of them keep state, so they can be called from anywhere with the given arguments.
 */
package com.renvaren.dmd2launcher.Map.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.R;

public class MapFilesUtils {

    /**
     * Matching is exact and case-sensitive on the region string, so "europe" or "Europe " fall
     * through to the GPX button drawable used for any unknown name; a null region throws
     * NullPointerException because switching on a String dereferences it.
     */
    public static Drawable getContinentIcon(Context contex, String region) {
        switch (region) {
            case "Africa":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_africa);
            case "Asia":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_asia);
            case "Canada":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_canada);
            case "Europe":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_europe);
            case "Middle America":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_middle_america);
            case "Middle East":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_middle_east);
            case "Oceania":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_oceania);
            case "Russia":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_russia);
            case "South America":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_south_america);
            case "USA":
                return AppCompatResources.getDrawable(contex,R.drawable.map_layers_downloader_usa);
        }

        return AppCompatResources.getDrawable(contex,R.drawable.ui_map_button_gpx);
    }



    /**
     * The five getters below take no input and each return one constant GPX address for a single
     * region or country.
     */
    public static String getUSASpeedCameraURL() {
        return "https://downloads.example/USA/USA_speed_camera.gpx";
    }
    public static String getCanadaSpeedCameraURL() {
        return "https://downloads.example/Canada/Canada_speed_camera.gpx";
    }

    public static String getOceaniaSpeedCameraURL() {
        return "https://downloads.example/Oceania/Oceania_speed_camera.gpx";
    }
    public static String getBrasilSpeedCameraURL() {
        return "https://downloads.example/SouthAmerica/Brasil_speed_camera.gpx";
    }
    public static String getRussiaSpeedCameraURL() {
        return "https://downloads.example/Russia/Russia_speed_camera.gpx";
    }

    /**
     * A case-sensitive substring test against the file name: a file named Kenya.map contains
     * "Kenya" and returns false, while France.map matches no entry and returns true, so any place
     * not listed counts as having speed cameras. A null name throws NullPointerException.
     */
    public static boolean gotSpeedCamera(String file) {
        // The names are grouped by continent, and the negation turns any match into false.
        return !(
                file.contains("Angola") ||
                        file.contains("Botswana") ||
                        file.contains("Burkina") ||
                        file.contains("Cameroon") ||
                        file.contains("CapeVerde") ||
                        file.contains("CentralAfrican") ||
                        file.contains("Chad") ||
                        file.contains("Congo") ||
                        file.contains("Cote-d-Ivoire") ||
                        file.contains("Ethiopia") ||
                        file.contains("Ghana") ||
                        file.contains("Kenya") ||
                        file.contains("LaReunion") ||
                        file.contains("Madagascar") ||
                        file.contains("Malawi") ||
                        file.contains("Mali") ||
                        file.contains("Mauritania") ||
                        file.contains("Mozambique") ||
                        file.contains("Niger") ||
                        file.contains("Nigeria") ||
                        file.contains("Seychelles") ||
                        file.contains("Uganda") ||
                        file.contains("WestAfrica") ||

                        file.contains("Bhutan") ||
                        file.contains("China") ||
                        file.contains("Maldives") ||
                        file.contains("Myanmar") ||
                        file.contains("Nepal") ||
                        file.contains("SriLanka") ||
                        file.contains("Tibet") ||

                        file.contains("Bermuda") ||
                        file.contains("CaribbeanSea") ||
                        file.contains("CostaRica") ||
                        file.contains("Cuba") ||
                        file.contains("ElSalvador") ||
                        file.contains("Honduras") ||
                        file.contains("Nicaragua") ||

                        file.contains("Libya") ||
                        file.contains("Sudan") ||
                        file.contains("Tajikistan") ||
                        file.contains("Turkmenistan") ||

                        file.contains("Bolivia") ||
                        file.contains("Galapagos") ||
                        file.contains("Paraguay") ||
                        file.contains("South-Georgia") ||
                        file.contains("Venezuela")
        );
    }

}
