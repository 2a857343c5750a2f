/*
 * Shows a dialog over the map for adding a waypoint to the GPX recording: the user picks a
 * waypoint type from a grid, types or auto-fills a name and description, and may move the position
 * by tapping the map. show must run before the other methods, because it stores the Location that
 * saving and pin placement read and builds the views on first use. In map-picking mode, tapOnMap
 * hides the dialog and draws a crosshair pin on a map layer created on demand, and
 * setWaypointLocation records the tapped GeoPoint and moves the pin there. Saving passes the data
 * to the recorder manager and asks the interface to close the box, and closeBox removes the pin
 * layer and detaches the view.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.app.Service;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class RecorderAddWaypoint {
    /**
     * dialogBox is the card that fades in. dialog_back is the backdrop whose darkening and
     * clickability tapOnMap toggles. notifications is visible only while the card is hidden for
     * map picking.
     */
    private ConstraintLayout dialogBox, dialog_back, notifications, set_position, button_1, button_2, delete_button, show_button;
    private AppCompatEditText name_input, description_input;
    private AppCompatImageView hide_keyboard_button;
    private GridView AppsGrid;

    private final ViewGroup toAttachBoxes;
    private final GpxRecorderInterface gpxBoxInterface;
    private final MapInstance mapInstance;
    private View inflatedView;
    private RecorderWaypointCatAdapter poiCatAdapter;
    private InputMethodManager inputMethodManager;
    /**
     * Set only by the grid's item click listener. saveWaypoint reads it without a null check and
     * relies on the automatic click of item 0 that show performs.
     */
    private WaypointTypes selectedPoiType = null;
    /**
     * Position picked on the map; null means the device location is used. show resets it so that a
     * pick from an earlier showing never carries over.
     */
    private GeoPoint manualLocationPoint = null;
    /**
     * Device location from the last show call. Its altitude is saved for every waypoint, even when
     * a manual position replaces latitude and longitude.
     */
    private Location location;

    //Map markers
    private ItemizedLayer pointPin;
    private MarkerItem item;

    public RecorderAddWaypoint(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxRecorderInterface gpxBoxInterface){
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
        this.gpxBoxInterface=gpxBoxInterface;
    }

    public void show(Location location){
        this.location=location;
        manualLocationPoint=null;

        // A dialog that was already built is only detached here, because addView below throws if
        // the view still has a parent. The listeners and adapter from the first build are kept and
        // reused.
        if (inflatedView!=null){
            toAttachBoxes.removeView(inflatedView);

        } else{
            // attachToRoot is false because the view is added to the container by hand after its
            // setup.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_recorder_add_waypoint,toAttachBoxes,false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            notifications = inflatedView.findViewById(R.id.notifications);
            notifications.setVisibility(View.GONE);
            set_position = inflatedView.findViewById(R.id.set_position);
            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);
            hide_keyboard_button = inflatedView.findViewById(com.renvaren.dmd2_dialogs.R.id.hide_keyboard_button);


            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);

            button_1.setOnClickListener(v -> {
                // The landscape layout places the two buttons side by side, so left/right
                // drawables are used, and otherwise top/bottom. The pressed button is highlighted
                // before its animated callback runs.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);

                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);

                }
                Animate.buttonPressCallback(this::saveWaypoint,button_1 );

            });

            button_2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);

                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);

                }
                // Cancel leaves the closing to the owner through the interface, the same call
                // saveWaypoint ends with.
                Animate.buttonPressCallback(gpxBoxInterface::closeAddWaypoint,button_2 );

            });

            name_input = inflatedView.findViewById(R.id.name_input);
            description_input = inflatedView.findViewById(R.id.description_input);

            // Clicks show the hide-keyboard button as well as focus gains do, because a click on a
            // field that already has focus fires no focus change.
            name_input.setOnClickListener(v -> hide_keyboard_button.setVisibility(View.VISIBLE));

            name_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    // When a field loses focus, the keyboard closes and the hide button is hidden
                    // again.
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });

            description_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(description_input.getWindowToken(), 0);
                }
            });
            description_input.setOnClickListener(v -> hide_keyboard_button.setVisibility(View.VISIBLE));

            show_button = inflatedView.findViewById(R.id.show_button);
            // show_button runs autoFill, and delete_button toggles the same map-picking mode as
            // set_position.
            show_button.setOnClickListener(v-> Animate.buttonPressCallback(this::autoFill,show_button ));
            delete_button = inflatedView.findViewById(R.id.delete_button);
            delete_button.setOnClickListener(v-> Animate.buttonPressCallback(this::tapOnMap,delete_button ));


            set_position.setOnClickListener(v-> Animate.buttonPressCallback(this::tapOnMap,set_position ));

            AppsGrid = inflatedView.findViewById(R.id.appsGrid);

            hide_keyboard_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                // Uses name_input's window token even when the description field has focus; both
                // fields are in the same inflated view.
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                hide_keyboard_button.setVisibility(View.INVISIBLE);
            },hide_keyboard_button));


            // The grid lists the waypoint types from GpxUtils, and the item at position 0 becomes
            // the default choice in show.
            poiCatAdapter = new RecorderWaypointCatAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, GpxUtils.getWaypointTypeList());

            AppsGrid.setAdapter(poiCatAdapter);

            AppsGrid.setOnItemClickListener((parent, view, position, id) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                // Picking a type closes the keyboard first so it does not cover the grid.
                selectedPoiType = (WaypointTypes) parent.getItemAtPosition(position);
            });

        }

        // Kept invisible until the posted block below, so the fade-in starts from a laid-out view
        // instead of the card appearing at full opacity first.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);

        // Runs after the view is attached and laid out. performItemClick on position 0 fires the
        // listener above, which makes the first type the default selection, and the other calls
        // mark item 0 as checked and selected in the grid.
        inflatedView.post(()-> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
            AppsGrid.requestFocusFromTouch();
            AppsGrid.performItemClick(AppsGrid.getAdapter().getView(0, null, null), 0, AppsGrid.getItemIdAtPosition(0));
            AppsGrid.getAdapter().getView(0, null, null).setActivated(true);
            AppsGrid.setItemChecked(0,true);
            AppsGrid.setSelection(0);
            AppsGrid.getAdapter().getView(0, null, null).performClick();
            poiCatAdapter.notifyDataSetChanged();
        });



    }

    /**
     * The name is the numbered-waypoint label plus one more than the recorder's current count; the
     * cast applies to the count before the addition, so a count of 4 gives the label followed by
     * 5. The description joins the recorded distance, formatted using the miles preference, and
     * the current clock time with " - ".
     */
    private void autoFill(){
        name_input.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_add_waypoint_number)+" "+((int)mapInstance.getLocationServiceManager().getGpxRecorderManager().getWaypointsAmount()+1));
        description_input.setText(Conversions.distanceFromMetersToString(mapInstance.getGpxManager().getRecordingDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true)+" - "+Conversions.getHoursFromLongMs(System.currentTimeMillis(),mapInstance.getPreferencesManagerMap().isClock24h()));
    }

    private void saveWaypoint(){

        String waypoint_name, waypoint_description;
        // Falls back to the autoFill defaults only when getText returns null. A field left empty
        // is saved as an empty string.
        if(name_input.getText()==null){
            waypoint_name=mapInstance.getContext().getString(R.string.map_gpx_recorder_add_waypoint_number)+" "+((int)mapInstance.getLocationServiceManager().getGpxRecorderManager().getWaypointsAmount()+1);
        } else{
            waypoint_name=name_input.getText().toString();
        }

        if(description_input.getText()==null){
            waypoint_description=Conversions.distanceFromMetersToString(mapInstance.getGpxManager().getRecordingDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true)+" - "+Conversions.getHoursFromLongMs(System.currentTimeMillis(),mapInstance.getPreferencesManagerMap().isClock24h());
        } else{
            waypoint_description=description_input.getText().toString();
        }

        // A manual map position replaces latitude and longitude, but altitude still comes from the
        // device location.
        if (manualLocationPoint!=null){
            mapInstance.getLocationServiceManager().getGpxRecorderManager().saveWaypoint(waypoint_name,waypoint_description,manualLocationPoint.getLatitude(),manualLocationPoint.getLongitude(),location.getAltitude(),selectedPoiType.getSymbolText());
        } else{
            mapInstance.getLocationServiceManager().getGpxRecorderManager().saveWaypoint(waypoint_name,waypoint_description,location.getLatitude(),location.getLongitude(),location.getAltitude(),selectedPoiType.getSymbolText());
        }

        gpxBoxInterface.closeAddWaypoint();
    }


    /**
     * Creates the layer on first use and registers it with the source manager. The green flag is
     * the layer's default symbol, but addPinOnMap gives its item its own crosshair symbol.
     */
    private ItemizedLayer getWaypointItemizedMarkers(){
        if (pointPin ==null){
            AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.gpx_pin_greenflag)));
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(),symbol,mapInstance.getUiManager());
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    private void addPinOnMap(String name, double lat, double lon){
        // Only one pin is kept: the previous marker is removed and the layer redrawn before the
        // new one is added.
        if (item != null) {
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }

        AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair)));
        // The crosshair is anchored at its centre so its middle marks the coordinate.
        MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);

        item = new MarkerItem(name, "", new GeoPoint(lat,lon));
        item.setMarker(symbol);
        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }

    /**
     * Toggles between the dialog and map-picking mode. Entering picking mode drops the pin at the
     * manual position if one exists, and otherwise at the device location.
     */
    private void tapOnMap(){
        if(dialogBox.getVisibility()==View.VISIBLE){
            // A transparent, non-clickable backdrop stops taking touches, so the map beneath can
            // receive the tap that picks a position.
            dialog_back.setBackgroundResource(R.drawable.transparent);
            dialog_back.setClickable(false);
            dialogBox.setVisibility(View.GONE);
            notifications.setVisibility(View.VISIBLE);
            if(manualLocationPoint!=null){
                addPinOnMap("New Waypoint",manualLocationPoint.getLatitude(),manualLocationPoint.getLongitude());
            }else{
                addPinOnMap("New Waypoint",location.getLatitude(),location.getLongitude());
            }
        } else{
            // Returning to the dialog removes the whole pin layer; the next pin creates a new
            // layer through getWaypointItemizedMarkers.
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            dialog_back.setClickable(true);
            dialogBox.setVisibility(View.VISIBLE);
            notifications.setVisibility(View.GONE);
            if(pointPin!=null){
                if(item!=null){
                    pointPin.removeItem(item);
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin=null;
            }

        }
    }

    /**
     * Removes the current pin layer, then draws the pin at the tapped point on a newly created
     * layer. saveWaypoint will use this point until show runs again.
     */
    public void setWaypointLocation(GeoPoint point){
        manualLocationPoint=point;
        if(pointPin!=null){
            if(item!=null){
                pointPin.removeItem(item);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin=null;
        }
        addPinOnMap("New Waypoint",manualLocationPoint.getLatitude(),manualLocationPoint.getLongitude());
    }

    /**
     * Setting inflatedView to null makes the next show inflate and wire up a new view instead of
     * reusing this one.
     */
    public void closeBox(){
        if(pointPin!=null){
            if(item!=null){
                pointPin.removeItem(item);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin=null;
        }
        if(inflatedView!=null){
            toAttachBoxes.removeView(inflatedView);
            inflatedView =null;
        }
    }
}
