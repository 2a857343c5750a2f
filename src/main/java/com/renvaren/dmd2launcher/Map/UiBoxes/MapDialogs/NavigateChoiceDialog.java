/*
 * Starts navigation from the current location to a chosen point. With no fix (a null location, or
 * a latitude or longitude of exactly 0) it only shows a toast. With a fix, if the preference asks
 * for a choice, it opens a two-button dialog: one button starts the built-in trip planner and the
 * other opens an external app through a google.navigation intent. Without that preference it
 * starts the trip planner directly with a two-point route.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

public class NavigateChoiceDialog {


    /**
     * Holds the open choice dialog so the output callback can close it once a button is pressed.
     */
    private DMDDialog navigateChoiceDialog=null;
    public NavigateChoiceDialog(MapInstance mapInstance, final GeoPoint screenPressPoint){
        if (mapInstance.location != null && mapInstance.location.getLatitude() != 0 && mapInstance.location.getLongitude() != 0) {
            if (mapInstance.getPreferencesManagerMap().getAskExternalApp()) {
                if (navigateChoiceDialog != null) {
                    navigateChoiceDialog.close();
                    navigateChoiceDialog = null;
                }

                dialogOutput navigateChoiceDialogOutput = s -> {
                    if (navigateChoiceDialog != null) {
                        navigateChoiceDialog.close();
                        navigateChoiceDialog = null;
                    }
                    // The pressed button is found by comparing the returned text with the built-in
                    // label. Any other string, including the external-app label, takes the
                    // external path.
                    if (s.equals(mapInstance.getContext().getString(R.string.map_navigation_selection_dialog_use_dmd2))) {
                        if (screenPressPoint != null) {
                            List<GeoPoint> mapRoutePoints = new ArrayList<GeoPoint>();
                            mapRoutePoints.add(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                            mapRoutePoints.add(new GeoPoint(screenPressPoint.getLatitude(), screenPressPoint.getLongitude()));
                            mapInstance.getTripPlannerManager().start(mapRoutePoints);
                        }
                    } else {
                        if (screenPressPoint != null) {
                            // A point at 48.85837, 2.29448 gives
                            // "google.navigation:q=48.85837,2.29448". If no app can start it, the
                            // exception is only logged.
                            String uri = "google.navigation:q=" + String.valueOf(screenPressPoint.getLatitude()) + "," + String.valueOf(screenPressPoint.getLongitude());
                            try {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                                mapInstance.getContext().startActivity(Intent.createChooser(intent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_track_manager_select_nav_app)));
                            } catch (Exception ex) {
                                Log.v("DMD2", ex.toString());
                            }
                        }
                    }
                };
                navigateChoiceDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(navigateChoiceDialogOutput, mapInstance.getContext().getResources().getString(R.string.map_navigation_selection_dialog_title), mapInstance.getContext().getResources().getString(R.string.map_navigation_selection_dialog_message), mapInstance.getContext().getResources().getString(R.string.map_navigation_selection_dialog_use_dmd2), mapInstance.getContext().getResources().getString(R.string.map_navigation_selection_dialog_use_external), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon), true);
            } else {
                // The route holds the current location first and then the target, so the trip
                // planner gets exactly these two points.
                List<GeoPoint> mapRoutePoints = new ArrayList<GeoPoint>();
                mapRoutePoints.add(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                mapRoutePoints.add(new GeoPoint(screenPressPoint.getLatitude(), screenPressPoint.getLongitude()));
                mapInstance.getTripPlannerManager().start(mapRoutePoints);
            }
        } else {
            // Without a fix nothing is planned; the long toast is the only response.
            Toast toast = Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_route_planner_no_gps_fix), Toast.LENGTH_LONG);
            toast.show();
        }
    }



}
