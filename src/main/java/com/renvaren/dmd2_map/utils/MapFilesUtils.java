/*
 * Maps a continent name to its downloader icon drawable, loaded through AppCompatResources with
 * the given context.
 */
package com.renvaren.dmd2_map.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_map.R;

public class MapFilesUtils {
    /**
     * Matching is exact and case-sensitive, so "Europe" gets the Europe icon while "europe" falls
     * through to the default. A null continent throws NullPointerException from the string switch.
     */
    public static Drawable getContinentIcon(Context contex, String continent) {

        // Each case returns at once, so no case runs into the next one.
        switch (continent) {
            case "South America": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_south_america);
            }
            case "USA": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_usa);
            }
            case "Europe": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_europe);
            }
            case "Russia": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_russia);
            }
            case "Asia": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_asia);
            }
            case "Canada": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_canada);
            }
            case "Middle America": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_middle_america);
            }
            case "Middle East": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_middle_east);
            }
            case "Africa": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_africa);
            }
            case "Oceania": {
                return AppCompatResources.getDrawable(contex, R.drawable.map_layers_downloader_oceania);
            }
        }
        // Any name outside the ten listed cases gets the ui_map_button_gpx drawable.
        return AppCompatResources.getDrawable(contex, R.drawable.ui_map_button_gpx);
    }
}
