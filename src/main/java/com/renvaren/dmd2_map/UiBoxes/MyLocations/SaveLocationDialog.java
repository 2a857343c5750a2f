/*
 * Shows a dialog over the map for naming, describing and choosing a symbol for a location, then
 * saving it as an EntityLocations row. show inflates and wires the layout on first use and
 * re-attaches the same view on later calls; a posted runnable fades the box in and preselects the
 * first waypoint type, so selectedPoiType is set before any save. tapOnMap swaps the box for a
 * crosshair pin in a temporary marker layer, and setSaveLocation records a point picked on the map
 * that then overrides the original location in autoFill and saveWaypoint. The buttons and the
 * controller back key close through the owner's SaveLocationInterface, and closeBox removes the
 * pin layer and the view.
 */
package com.renvaren.dmd2_map.UiBoxes.MyLocations;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityLocations;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.RecorderWaypointCatAdapter;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.WaypointTypes;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;
import java.util.Locale;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class SaveLocationDialog {
    private final ViewGroup toAttachBoxes;
    private final MapInstance mapInstance;
    private final SaveLocationInterface locationInterface;
    private View inflatedView;
    private ConstraintLayout dialogBox, dialog_back,notifications,set_position,button_1,button_2,delete_button, show_button;
    private AppCompatEditText description_input, name_input;
    private AppCompatImageView hide_keyboard_button;
    private SwitchMaterial enable_line_switch,enable_switch;
    private InputMethodManager inputMethodManager;
    private String initialName,initialDescription;
    /**
     * location is the point given to show; manualLocationPoint is set only by setSaveLocation,
     * reset to null on every show, and when non-null it replaces location for the pin, the
     * auto-filled coordinates and the saved row.
     */
    private GeoPoint location,manualLocationPoint;
    private GridView AppsGrid;
    /**
     * Set by the grid click listener; saveWaypoint dereferences it, so it relies on the first-item
     * preselection that show posts.
     */
    private WaypointTypes selectedPoiType=null;
    private RecorderWaypointCatAdapter poiCatAdapter;
    /**
     * Marker layer created lazily by getWaypointItemizedMarkers; tapOnMap, setSaveLocation and
     * closeBox remove it from the source manager and null it, so the next pin builds a new layer.
     */
    private ItemizedLayer pointPin;
    /**
     * 0 means button_1 (save) has controller focus, 1 means button_2 (close); doControllerAction
     * reads it on enter.
     */
    private int selectionFocus=0;
    /**
     * The single crosshair marker currently shown; addPinOnMap removes the previous one before
     * adding a new one.
     */
    private MarkerItem item;

    /**
     * Only stores references; no view exists until show inflates it.
     */
    public  SaveLocationDialog(MapInstance mapInstance, ViewGroup toAttachBoxes, SaveLocationInterface locationInterface){
        this.mapInstance =mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.locationInterface=locationInterface;
        this.manualLocationPoint = null;

    }

    public void show(GeoPoint location,String initialName, String initialDescription) {
        this.location=location;
        this.initialName=initialName;
        this.initialDescription=initialDescription;
        this.selectionFocus=0;
        this.manualLocationPoint = null;
        // The layout is inflated and wired only when inflatedView is null, which is the first call
        // or after closeBox nulled it. On later calls the inputs keep whatever text they already
        // had, because initialName and initialDescription are applied only inside this branch.
        if (inflatedView == null) {
            LayoutInflater inflater = mapInstance.getLayoutInflater();
            // attachToRoot is false, so the view is attached by the addView call after this block.
            inflatedView = inflater.inflate(R.layout.map_my_locations_save, toAttachBoxes, false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            notifications = inflatedView.findViewById(R.id.notifications);
            notifications.setVisibility(View.GONE);
            set_position = inflatedView.findViewById(R.id.set_position);
            enable_switch = inflatedView.findViewById(R.id.enable_switch);
            enable_line_switch = inflatedView.findViewById(R.id.enable_line_switch);


            button_1=inflatedView.findViewById(R.id.button_1);
            button_2=inflatedView.findViewById(R.id.button_2);
            hide_keyboard_button =  inflatedView.findViewById(com.renvaren.dmd2_dialogs.R.id.hide_keyboard_button);
            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // button_1 saves. The background swap marks it selected, using left/right pieces in
            // landscape and top/bottom pieces in portrait, before the press animation runs
            // saveWaypoint.
            button_1.setOnClickListener((view) -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(this::saveWaypoint,button_1);
            });
            button_2.setOnClickListener((view) -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }

                // Cancelling only asks the owner to close; nothing is written.
                Animate.buttonPressCallback(locationInterface::closeSaveLocationDialog,button_2);

            });

            name_input = inflatedView.findViewById(R.id.name_input);
            // An empty or null initial name is replaced by a timestamp, short date then " - " then
            // the time in 12h or 24h form per the map preferences.
            if(initialName==null||initialName.equals("")) {
                String text = (Conversions.getShortDateFromLongMsWithYear(System.currentTimeMillis())+" - "+Conversions.getHoursFromLongMs(System.currentTimeMillis(),mapInstance.getPreferencesManagerMap().isClock24h()));
                name_input.setText(text);
            }else{
                name_input.setText(initialName);
            }
            name_input.setOnClickListener((view)->{
                hide_keyboard_button.setVisibility(View.VISIBLE);
            });
            // The hide-keyboard button shows only while a field has focus; losing focus also hides
            // the soft keyboard.
            name_input.setOnFocusChangeListener((view,hasFocus) -> {
                if(hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                }else{
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });




            description_input = inflatedView.findViewById(R.id.description_input);
            if(initialDescription!=null&&!initialDescription.equals("")) {
                description_input.setText(initialDescription);
            }
            description_input.setOnClickListener((view)->{
                hide_keyboard_button.setVisibility(View.VISIBLE);
            });
            description_input.setOnFocusChangeListener((view,hasFocus) -> {
                if(hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                }else{
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(description_input.getWindowToken(), 0);
                }
            });



            // Uses name_input's window token, which is the same window as description_input, so
            // this hides the keyboard opened from either field.
            hide_keyboard_button.setOnClickListener((view)->{
                Animate.buttonPressCallback(()-> {
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                },hide_keyboard_button);
            });


            // Runs autoFill, which rewrites the name and description with coordinates and a
            // timestamp.
            show_button = inflatedView.findViewById(R.id.show_button);
            show_button.setOnClickListener((view) -> {
                        Animate.buttonPressCallback(this::autoFill,show_button);}
                    );

            // Both delete_button and set_position toggle map-picking mode through tapOnMap.
            delete_button = inflatedView.findViewById(R.id.delete_button);
            delete_button.setOnClickListener((view) -> {
                        Animate.buttonPressCallback(this::tapOnMap,delete_button);
                    }
            );
            set_position.setOnClickListener((view) -> {
                        Animate.buttonPressCallback(this::tapOnMap,set_position);
                    }
            );

            AppsGrid = inflatedView.findViewById(R.id.appsGrid);

            // The grid lists the types from GpxUtils.getMyPlacesList; a tap hides the keyboard and
            // stores the tapped WaypointTypes as the symbol for the saved row.
            poiCatAdapter = new RecorderWaypointCatAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, GpxUtils.getMyPlacesList());
            AppsGrid.setAdapter(poiCatAdapter);
            AppsGrid.setOnItemClickListener((parent, view, position, id) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                selectedPoiType = (WaypointTypes) parent.getItemAtPosition(position);
            });

        } else {
            // A View can have only one parent, so the already-inflated view is detached before
            // addView re-attaches it; adding an attached child would throw IllegalStateException.
            toAttachBoxes.removeView(inflatedView);
        }
        // Kept invisible until the posted fade-in, so the box does not flash before animating.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);

        // Once attached, fade in and preselect the first waypoint type
        toAttachBoxes.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
            AppsGrid.requestFocusFromTouch();
            // performItemClick at position 0 runs the grid listener, which is what sets
            // selectedPoiType to the first type; without it saveWaypoint would read a null type.
            AppsGrid.performItemClick(AppsGrid.getAdapter().getView(0,null,null),0,AppsGrid.getItemIdAtPosition(0));
            AppsGrid.getAdapter().getView(0,null,null).setActivated(true);
            AppsGrid.setItemChecked(0,true);
            AppsGrid.setSelection(0);
            AppsGrid.getAdapter().getView(0,null,null).performClick();
            poiCatAdapter.notifyDataSetChanged();
            // Puts focus on the save button, matching selectionFocus 0 set earlier in show.
            button_1.requestFocus();
        });
    }

    /**
     * Refills the inputs, appending coordinates and a timestamp. A point picked on the map is used
     * over the original location.
     */
    private void autoFill(){
        // A local copy shadows the field so a point picked on the map takes priority.
        GeoPoint location = manualLocationPoint != null ? manualLocationPoint : this.location;

        // Without an initial name, the name becomes a fresh timestamp and the description gets a
        // coordinates line, e.g. latitude 51.50735 and longitude -0.12776 give "<label>:
        // 51.5074,-0.1278". Locale.UK forces a dot as decimal separator whatever the device
        // locale.
        if(initialName==null||initialName.equals("")) {
            name_input.setText(Conversions.getShortDateFromLongMsWithYear(System.currentTimeMillis())+" - "+Conversions.getHoursFromLongMs(System.currentTimeMillis(),mapInstance.getPreferencesManagerMap().isClock24h()));
            if(initialDescription!=null&&!initialDescription.equals("")) {
                // Any text typed into the description is replaced; only initialDescription is
                // carried over, followed by the coordinates line.
                description_input.setText(initialDescription+"\n" + mapInstance.getContext().getString(R.string.map_poi_coordinates) + ": " + String.format(Locale.UK, "%.4f", location.getLatitude()) + "," + String.format(Locale.UK, "%.4f", location.getLongitude()));
            }else {
                description_input.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates) + ": " + String.format(Locale.UK, "%.4f", location.getLatitude()) + "," + String.format(Locale.UK, "%.4f", location.getLongitude()));
            }
        }else{
            // With an initial name the name is restored unchanged and the timestamp moves to a
            // last line of the description instead.
            name_input.setText(initialName);
            if(initialDescription!=null&&!initialDescription.equals("")) {
                description_input.setText(initialDescription+"\n" + mapInstance.getContext().getString(R.string.map_poi_coordinates) + ": " + String.format(Locale.UK, "%.4f", location.getLatitude()) + "," + String.format(Locale.UK, "%.4f", location.getLongitude())+"\n"+Conversions.getShortDateFromLongMsWithYear(System.currentTimeMillis())+" - "+Conversions.getHoursFromLongMs(System.currentTimeMillis(),mapInstance.getPreferencesManagerMap().isClock24h()));
            }else {
                description_input.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates) + ": " + String.format(Locale.UK, "%.4f", location.getLatitude()) + "," + String.format(Locale.UK, "%.4f", location.getLongitude())+"\n"+Conversions.getShortDateFromLongMsWithYear(System.currentTimeMillis())+" - "+Conversions.getHoursFromLongMs(System.currentTimeMillis(),mapInstance.getPreferencesManagerMap().isClock24h()));
            }
        }
    }
    /**
     * Builds an EntityLocations from the inputs and inserts it on the database write executor.
     * Empty name or description fall back to string resources, altitude is always 0, and the
     * symbol comes from selectedPoiType.
     */
    private void saveWaypoint() {

        String name;
        String description;

        if(name_input.getText()==null||name_input.getText().toString().equals("")) {
            name=mapInstance.getContext().getString(R.string.location_manager_save_location_unnamed);
        }else{
            name=name_input.getText().toString();
        }
        if(description_input.getText()==null||description_input.getText().toString().equals("")) {
            description=mapInstance.getContext().getString(R.string.location_manager_save_location_no_description);
        }else{
            description=description_input.getText().toString();
        }
        // A point picked on the map is saved instead of the location passed to show; both branches
        // build the same row apart from the coordinates.
        if(manualLocationPoint!=null) {
            EntityLocations locations=new EntityLocations();
            locations.setTitle(name);
            locations.setDescription(description);
            locations.setSymbol(selectedPoiType.getSymbolText());
            locations.setLatitude(manualLocationPoint.getLatitude());
            locations.setLongitude(manualLocationPoint.getLongitude());
            locations.setShowLineOnMap(enable_line_switch.isChecked());
            locations.setAltitude(0);
            locations.setShowOnMap(enable_switch.isChecked());

            // The handler is bound to the main looper so the map reload after the insert runs on
            // the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                // insert runs off the UI thread and its returned row id is stored on the entity
                // before the line is drawn with it.
                locations.id=mapInstance.getDatabase().daoEntityLocations().insert(locations);
                // The switches are read on the executor thread after the insert; when showing on
                // the map is enabled, the locations are reloaded on the main thread.
                if(enable_switch.isChecked()) {
                    handler.post(() -> mapInstance.getUiManager().getPoiSearch().loadLocationsToMap());
                }
                if(enable_line_switch.isChecked()) {
                    // Unlike the reload above, this call is not posted to the handler and runs on
                    // the executor thread.
                    mapInstance.getGpxManager().addLocationLineOnMap(locations);
                }
            });
        }
        else{
            EntityLocations locations=new EntityLocations();
            locations.setTitle(name);
            locations.setDescription(description);
            locations.setSymbol(selectedPoiType.getSymbolText());
            locations.setLatitude(location.getLatitude());
            locations.setLongitude(location.getLongitude());
            locations.setShowLineOnMap(enable_line_switch.isChecked());
            locations.setAltitude(0);
            locations.setShowOnMap(enable_switch.isChecked());

            Handler handler = new Handler(Looper.getMainLooper());
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                locations.id=mapInstance.getDatabase().daoEntityLocations().insert(locations);
                if(enable_switch.isChecked()) {
                    handler.post(() -> mapInstance.getUiManager().getPoiSearch().loadLocationsToMap());
                }
                if(enable_line_switch.isChecked()) {
                    mapInstance.getGpxManager().addLocationLineOnMap(locations);
                }
            });

        }


        // The toast and close run right away, without waiting for the background insert to finish.
        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.location_manager_save_location_saved), Toast.LENGTH_SHORT).show();
        locationInterface.closeSaveLocationDialog();

    }
    /**
     * Creates the marker layer on first use with a green flag as the layer's default symbol and
     * registers it with the source manager; returns the existing layer until something nulls
     * pointPin.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.gpx_pin_greenflag)));
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, mapInstance.getUiManager());
            mapInstance.getSourceManager().addLayer(pointPin);
        }


        return pointPin;
    }

    /**
     * Keeps at most one pin: any previous item is removed and the layer refreshed before the new
     * crosshair is added.
     */
    private void addPinOnMap(String name, double lat, double lon){
        if(item!=null) {
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }
        AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair)));
        // CENTER hotspot puts the middle of the crosshair, not its bottom edge, on the
        // coordinates.
        MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);

        item=new MarkerItem(name, "", new GeoPoint(lat, lon));
        item.setMarker(symbol);

        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();

    }


    // Toggles between the dialog and picking a position on the map
    private void tapOnMap() {
        // When the box is visible this enters picking mode: the transparent, non-clickable
        // backdrop lets touches reach the map, the notification strip shows, and a pin marks the
        // current point. Otherwise the darkened, clickable backdrop and the box return and the pin
        // layer is removed.
        if(dialogBox.getVisibility()==View.VISIBLE){
            dialog_back.setBackgroundResource(R.drawable.transparent);
            dialog_back.setClickable(false);
            dialogBox.setVisibility(View.GONE);
            notifications.setVisibility(View.VISIBLE);
            if(manualLocationPoint!=null) {
                addPinOnMap("New Location",manualLocationPoint.getLatitude(),manualLocationPoint.getLongitude());
            }
            else{
                addPinOnMap("New Location",location.getLatitude(),location.getLongitude());
            }

        }else{
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            dialog_back.setClickable(true);
            dialogBox.setVisibility(View.VISIBLE);
            notifications.setVisibility(View.GONE);
            if(pointPin!=null) {
                if (item != null) {
                    pointPin.removeItem(item);
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                // Nulling pointPin makes getWaypointItemizedMarkers build and register a new layer
                // for the next pin.
                pointPin = null;
            }
        }

    }

    /**
     * Records a point picked on the map; it must not be null since its coordinates are read below.
     * The old layer is dropped and a new pin placed there, and the box stays hidden, so picking
     * continues until tapOnMap is called again.
     */
    public void setSaveLocation(GeoPoint point){
        manualLocationPoint=point;
        if(pointPin!=null) {
            if (item != null) {
                pointPin.removeItem(item);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin = null;
        }
        addPinOnMap("New Location",manualLocationPoint.getLatitude(),manualLocationPoint.getLongitude());
    }

    /**
     * Removes the pin layer and detaches the view; nulling inflatedView makes the next show
     * inflate and wire a fresh layout. Following the user's location is then resumed.
     */
    public void closeBox() {
        if(pointPin!=null) {
            if (item != null) {
                pointPin.removeItem(item);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin = null;
        }
        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
        mapInstance.getMapControls().resumeFollowLocationStateOnly();
    }



    /**
     * button_1 is null until show has inflated the layout, so keys arriving before that are
     * ignored.
     */
    public void doControllerAction(ControllerManager.controllerKeys key){
        if(button_1!=null) {
            if (key == ControllerManager.controllerKeys.back) {
                locationInterface.closeSaveLocationDialog();
            } else if (key == ControllerManager.controllerKeys.right) {
                selectionFocus = 1;
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }
            } else if (key == ControllerManager.controllerKeys.left) {
                selectionFocus = 0;
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                }

            } else if (key == ControllerManager.controllerKeys.up) {
                selectionFocus = 0;
                if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                }

            } else if (key == ControllerManager.controllerKeys.down) {
                selectionFocus = 1;
                if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                }

            } else if (key == ControllerManager.controllerKeys.enter) {
                if (selectionFocus == 0) {
                    button_1.callOnClick();
                } else {
                    button_2.callOnClick();
                }
            }
        }
    }
}
