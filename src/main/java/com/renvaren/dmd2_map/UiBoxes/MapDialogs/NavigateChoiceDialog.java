/*
 * Handles a request to navigate to a map location, doing all its work in the constructor, so
 * creating an instance is the action. Without a usable position fix it only shows a toast. When
 * the preference to ask is off it goes straight to the in-app route calculation. Otherwise it
 * opens a two-button dialog whose callback either starts that calculation or hands the coordinates
 * to an external navigation app through a chooser.
 */
package com.renvaren.dmd2_map.UiBoxes.MapDialogs;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

import org.oscim.core.GeoPoint;

public class NavigateChoiceDialog {

    /**
     * Handle to the open dialog, kept so the button callback can close it and clear the reference
     * before acting on the choice.
     */
    private DMDDialog navigateChoiceDialog = null;

    public NavigateChoiceDialog(final MapInstance mapInstance, final GeoPoint location) {

        Log.v("NavigationWidget","NavigateChoiceDialog");
        // A missing location, or a latitude or longitude of exactly 0, counts as no fix, so a
        // position exactly on the equator or prime meridian also shows the no-fix toast.
        if (mapInstance.location != null && mapInstance.location.getLatitude() != 0 && mapInstance.location.getLongitude() != 0) {
            if (mapInstance.getPreferencesManagerMap().getNavAskExternalApp()) {
                if (navigateChoiceDialog != null) {
                    navigateChoiceDialog.close();
                    navigateChoiceDialog = null;
                }

                dialogOutput output = result -> {
                    if (navigateChoiceDialog != null) {
                        navigateChoiceDialog.close();
                        navigateChoiceDialog = null;
                    }
                    // The dialog reports the chosen button's text. Only a result equal to the
                    // in-app label runs the route calculation; every other result takes the
                    // external path.
                    if (result.equals(mapInstance.getContext().getString(R.string.map_navigation_selection_dialog_use_dmd2))) {
                        if (location != null) {
                            mapInstance.getRouteCalculator().StartCalculationDialog(location);
                        }
                    } else {
                        if (location != null) {
                            //now for external
                            try {
                                // For latitude 48.2 and longitude 16.37 this builds
                                // google.navigation:q=48.2,16.37.
                                String url = "google.navigation:q=" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                                Uri gmmIntentUri = Uri.parse(url);
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                // Wrapping the intent in a chooser lets the user pick any app that
                                // handles the URI; a failure to start is caught below and only
                                // logged.
                                mapInstance.getContext().startActivity(Intent.createChooser(mapIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_select_nav_app)));
                            } catch (Exception e) {
                                Log.v("DMD2",e.toString());
                            }
                        }
                    }
                };

                navigateChoiceDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(output,
                        mapInstance.getContext().getResources().getString(R.string.map_navigation_selection_dialog_title),
                        mapInstance.getContext().getResources().getString(R.string.map_navigation_selection_dialog_message),
                        mapInstance.getContext().getResources().getString(R.string.map_navigation_selection_dialog_use_dmd2),
                        mapInstance.getContext().getResources().getString(R.string.map_navigation_selection_dialog_use_external),
                        AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),true);

            } else {
                //calculate route
                mapInstance.getRouteCalculator().StartCalculationDialog(location);
            }
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_route_planner_no_gps_fix), Toast.LENGTH_LONG).show();
        }
    }
}
