/*
 * Runs the dialog for adding a waypoint to the GPX recording in progress, along with a map pin
 * that shows where the waypoint will go. show builds the layout the first time and wires every
 * listener, then attaches the view, fades it in and preselects the first waypoint type. The
 * confirm button posts saveWaypoint, which saves at the manually picked point if one exists and
 * otherwise at the location passed to show, then closes through gpxBoxInterface. tapOnMap switches
 * between the dialog and a map-picking mode, and setWaypointLocation stores the point picked
 * there. The pin lives in a marker layer that getWaypointItemizedMarkers creates lazily, and
 * closeBox removes that layer and detaches the dialog.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class RecorderAddWaypoint {
    private ConstraintLayout dialogBox;

    private ConstraintLayout dialog_back;
    private ConstraintLayout notifications;

    private ConstraintLayout button_1;
    private ConstraintLayout button_2;

    private AppCompatEditText description_input;
    private AppCompatEditText name_input;

    private AppCompatImageView hide_keyboard_button;

    private ConstraintLayout show_button;
    private ConstraintLayout delete_button;
    private ConstraintLayout set_position;

    private GridView AppsGrid;

    /**
     * Stays null until a grid item is clicked. The preselection posted by show clicks item 0, and
     * saveWaypoint reads its symbol text.
     */
    private WaypointTypes selectedPoiType=null;
    private RecorderWaypointCatAdapter poiCatAdapter;

    /**
     * Reset to null on every show and set only by setWaypointLocation. When it is non-null it
     * replaces the latitude and longitude of location in saveWaypoint and tapOnMap, but altitude
     * always comes from location.
     */
    private GeoPoint manualLocationPoint=null;

    /**
     * The single crosshair marker that is currently shown; addPinOnMap removes it before adding a
     * new one.
     */
    private MarkerItem item;
    /**
     * Created on demand by getWaypointItemizedMarkers and set back to null whenever the layer is
     * removed, so the next pin rebuilds it and adds it to the map again.
     */
    private ItemizedLayer pointPin;

    private final GpxRecorderInterface gpxBoxInterface;
    private final MapInstance mapInstance;
    /**
     * Null means the dialog has not been built. closeBox sets it to null, so the next show
     * inflates the layout again and rewires all listeners.
     */
    private View inflatedView;
    private Location location;

    private final ViewGroup toAttachBoxes;

    private InputMethodManager inputMethodManager;

    public RecorderAddWaypoint(MapInstance mapInstance,ViewGroup toAttachBoxes,GpxRecorderInterface gpxBoxInterface){
        this.mapInstance=mapInstance;

        this.toAttachBoxes=toAttachBoxes;
        this.gpxBoxInterface=gpxBoxInterface;

    }

    /**
     * Each call stores the location that supplies the default position and the altitude, and
     * clears any point picked earlier.
     */
    public void show(Location location){
        this.location=location;

        manualLocationPoint=null;

        if(inflatedView==null) {

            // Inflated with attachToRoot false so that it takes its layout params from
            // toAttachBoxes; it is added explicitly further down.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_recorder_add_waypoint, toAttachBoxes,false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);

            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            notifications = inflatedView.findViewById(R.id.notifications);

            notifications.setVisibility(View.GONE);

            set_position = inflatedView.findViewById(R.id.set_position);

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);

            hide_keyboard_button = inflatedView.findViewById(R.id.hide_keyboard_button);

            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Marks button_1 as selected using orientation-specific drawables, then posts
            // saveWaypoint to the main thread once the press animation has run.
            button_1.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }

                Animate.buttonPressCallback(() -> {
                    mapInstance.getMainThreadHandler().post(this::saveWaypoint);
                }, button_1);
            });

            button_2.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }

                // Cancels the dialog, so nothing is saved.
                Animate.buttonPressCallback(gpxBoxInterface::closeAddWaypoint, button_2);
            });

            name_input = inflatedView.findViewById(R.id.name_input);

            description_input = inflatedView.findViewById(R.id.description_input);

            name_input.setOnClickListener(view -> hide_keyboard_button.setVisibility(View.VISIBLE));
            // Both focus listeners show hide_keyboard_button only while a text field has focus,
            // and close the soft keyboard when the field loses focus.
            name_input.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });
            description_input.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(description_input.getWindowToken(), 0);
                }
            });

            description_input.setOnClickListener(view -> hide_keyboard_button.setVisibility(View.VISIBLE));

            show_button = inflatedView.findViewById(R.id.show_button);
            // Fills both text fields with the suggested defaults from autoFill.
            show_button.setOnClickListener(view -> {
                Animate.buttonPressCallback(() -> {
                    mapInstance.getMainThreadHandler().post(this::autoFill);
                }, show_button);
            });

            delete_button = inflatedView.findViewById(R.id.delete_button);
            // delete_button and set_position both toggle the map-picking mode through tapOnMap.
            delete_button.setOnClickListener(view -> {
                Animate.buttonPressCallback(() -> {
                    mapInstance.getMainThreadHandler().post(this::tapOnMap);
                }, delete_button);
            });

            set_position.setOnClickListener(view -> {
                Animate.buttonPressCallback(() -> {
                    mapInstance.getMainThreadHandler().post(this::tapOnMap);
                }, set_position);
            });

            AppsGrid = inflatedView.findViewById(R.id.appsGrid);

            hide_keyboard_button.setOnClickListener(view -> {
                // Uses the window token of name_input; both fields sit in the same attached view,
                // so this closes the keyboard whichever field opened it.
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                }), hide_keyboard_button);
            });

            poiCatAdapter = new RecorderWaypointCatAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, GpxUtils.getWaypointTypeList());

            AppsGrid.setAdapter(poiCatAdapter);
            AppsGrid.setOnItemClickListener((parent, clickedview, position, id) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);

                // Choosing a type also closes the keyboard, so the grid is not left covered.
                selectedPoiType = (WaypointTypes) parent.getItemAtPosition(position);
            });

        }else{
            // The view is already built and may still be attached; removing it first keeps addView
            // below from failing on a view that already has a parent.
            toAttachBoxes.removeView(inflatedView);
        }

        // Kept invisible until the posted block runs after layout, so the box does not show before
        // the fade-in starts.
        dialogBox.setVisibility(View.INVISIBLE);

        toAttachBoxes.addView(inflatedView);

        inflatedView.post(() -> {

            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);

            dialogBox.setVisibility(View.VISIBLE);

            // Preselect the first waypoint type
            AppsGrid.requestFocusFromTouch();
            // performItemClick at position 0 runs the item click listener above, which sets
            // selectedPoiType to the first type; setItemChecked and setSelection then mark
            // position 0 in the grid.
            AppsGrid.performItemClick(AppsGrid.getAdapter().getView(0, null, null), 0, AppsGrid.getItemIdAtPosition(0));

            AppsGrid.getAdapter().getView(0, null, null).setActivated(true);
            AppsGrid.setItemChecked(0,true);
            AppsGrid.setSelection(0);
            AppsGrid.getAdapter().getView(0, null, null).performClick();

            poiCatAdapter.notifyDataSetChanged();

        });

    }

    /**
     * Name is the label plus the waypoint count cast to int, plus one; with 4 saved waypoints it
     * becomes "<label> 5". Description is the recorded distance, in miles or kilometres as set in
     * the preference, then " - " and the current time in 12 or 24 hour form.
     */
    private void autoFill(){
        name_input.setText(mapInstance.getContext().getString(R.string.map_gpx_recorder_add_waypoint_number) +" "+ ((int) mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getWaypointsAmount() + 1));
        description_input.setText(Conversions.distanceFromMetersToString(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDistance(),mapInstance.getPreferencesManagerMap().getUseMiles(),true) +" - "+ Conversions.getHoursFromLongMs(System.currentTimeMillis(),mapInstance.getPreferencesManagerMap().isClock24h()));

    }

    private void saveWaypoint(){
        // The defaults are used only when getText returns null; a field that has text but is empty
        // is saved as an empty string.
        String name=name_input.getText()==null?mapInstance.getContext().getString(R.string.map_gpx_recorder_add_waypoint_number) +" "+ ((int) mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getWaypointsAmount() + 1):name_input.getText().toString();
        String desc=description_input.getText()==null?Conversions.distanceFromMetersToString((mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDistance()),mapInstance.getPreferencesManagerMap().getUseMiles(),true) +" - "+ Conversions.getHoursFromLongMs(System.currentTimeMillis(),mapInstance.getPreferencesManagerMap().isClock24h()):description_input.getText().toString();

        // A picked point replaces only latitude and longitude; altitude comes from the location
        // given to show in both branches.
        if(manualLocationPoint!=null) {
            mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().saveWaypoint(
                    name,
                    desc,
                    manualLocationPoint.getLatitude(),
                    manualLocationPoint.getLongitude(),
                    location.getAltitude(),
                    selectedPoiType.getSymbolText()
            );
        }else{
            mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().saveWaypoint(
                    name,
                    desc,
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    selectedPoiType.getSymbolText()
            );
        }

        // Closing goes through the interface, so whoever owns the dialog decides how it is torn
        // down.
        gpxBoxInterface.closeAddWaypoint();
    }

    /**
     * The layer's default symbol is a green flag anchored at the bottom centre. Items added by
     * addPinOnMap set their own crosshair symbol instead.
     */
    private ItemizedLayer getWaypointItemizedMarkers(){
        if(pointPin==null){
            AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag)));

            MarkerSymbol symbol = new MarkerSymbol(bitmap,MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);

            pointPin=new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol,null);

            mapInstance.getSourceManager().addLayer(pointPin);
        }

        return pointPin;
    }

    private void addPinOnMap(String name,double latitude,double longitude){
        // Removing the previous marker first keeps at most one pin on the layer.
        if(item!=null){
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }

        AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair)));
        // Anchored at the centre so the crosshair sits exactly on the coordinate.
        MarkerSymbol symbol = new MarkerSymbol(bitmap,MarkerSymbol.HotspotPlace.CENTER,true);

        item=new MarkerItem(name,"",new GeoPoint(latitude,longitude));
        item.setMarker(symbol);

        getWaypointItemizedMarkers().addItem(item);

        getWaypointItemizedMarkers().update();
    }

    /**
     * When the dialog is visible, this hides it and makes the backdrop transparent and not
     * clickable so taps reach the map, shows the notification strip and pins the current target.
     * Otherwise it restores the dimmed backdrop and the dialog and removes the pin layer.
     */
    private void tapOnMap() {
        if(dialogBox.getVisibility()==View.VISIBLE) {

            dialog_back.setBackgroundResource(R.drawable.transparent);
            dialog_back.setClickable(false);

            dialogBox.setVisibility(View.GONE);
            notifications.setVisibility(View.VISIBLE);

            if(manualLocationPoint!=null){
                addPinOnMap("New Waypoint",manualLocationPoint.getLatitude(),manualLocationPoint.getLongitude());

            }else {
                addPinOnMap("New Waypoint",location.getLatitude(),location.getLongitude());
            }

        }else{
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            dialog_back.setClickable(true);

            dialogBox.setVisibility(View.VISIBLE);
            notifications.setVisibility(View.GONE);

            if(pointPin!=null) {
                if(item!=null) {
                    pointPin.removeItem(item);
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin=null;
            }

        }
    }

    /**
     * Called with the point pressed on the map. The old layer is removed and a new one is built
     * around the new pin, and the dialog's visibility is left unchanged.
     */
    public void setWaypointLocation(GeoPoint screenPressPoint){
        manualLocationPoint=screenPressPoint;

        if(pointPin!=null) {
            if(item!=null) {
                pointPin.removeItem(item);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin=null;
        }

        addPinOnMap("New Waypoint",manualLocationPoint.getLatitude(),manualLocationPoint.getLongitude());

    }

    /**
     * Removes the pin layer and detaches the dialog. The picked point and selected type are not
     * cleared here: show resets the picked point and preselects the type again.
     */
    public void closeBox() {
        if(pointPin!=null) {
            if(item!=null) {
                pointPin.removeItem(item);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin=null;
        }
        if(inflatedView!=null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
    }
}
