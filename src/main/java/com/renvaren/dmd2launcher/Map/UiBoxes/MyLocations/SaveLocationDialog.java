/*
 * Shows a dialog over the map for saving a location with a name, a description, a category and two
 * visibility switches, then writes it to the locations database. show() inflates and wires the
 * layout once, and closeBox() detaches and drops it, so the next show() builds it again. The point
 * saved is the one given to show() unless setSaveLocation() has since supplied a manual point,
 * which then takes precedence in autoFill, saveWaypoint and tapOnMap. tapOnMap toggles between the
 * dialog and a map-picking mode that marks the current point with a crosshair pin on a lazily
 * created marker layer. The cancel button and a finished save both hand closing to the
 * SaveLocationInterface callback instead of calling closeBox directly.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MyLocations;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.RecorderWaypointCatAdapter;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Animations.Techniques;
import com.renvaren.dmd2launcher.Utils.Animations.YoYo;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.Locale;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class SaveLocationDialog {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private final SaveLocationInterface locationInterface;

    private View inflatedView;
    /**
     * View references are filled only when show() inflates the layout and stay set after
     * closeBox().
     */
    private ConstraintLayout dialogBox, dialog_back, notifications, set_position, show_button, delete_button, button_1, button_2;
    private AppCompatEditText name_input, description_input;
    private SwitchMaterial enable_switch, enable_line_switch;
    /**
     * Set by the category grid's item listener; saveWaypoint dereferences it, so show() fires a
     * click on the first grid item to make sure a category is chosen.
     */
    private WaypointTypes selectedPoiType = null;
    private GridView AppsGrid;
    private RecorderWaypointCatAdapter poiCatAdapter;
    private ItemizedLayer pointPin;
    private MarkerItem item;
    /**
     * location is the point passed to show(); manualLocationPoint, once set by setSaveLocation(),
     * overrides it everywhere a point is read.
     */
    private GeoPoint location, manualLocationPoint = null;
    /**
     * Kept so autoFill can rebuild the name and description from what the dialog was opened with.
     */
    private String initialName, initialDescription;
    private AppCompatImageView hide_keyboard_button;
    private InputMethodManager inputMethodManager;
    /**
     * Tracks the controller-selected button: 0 means button_1 (save) and 1 means button_2
     * (cancel); show() resets it to 0 to match the focus given to button_1.
     */
    private int selectionFocus = 0;


    public SaveLocationDialog(MapInstance mapInstance, ViewGroup toAttachBoxes, SaveLocationInterface locationInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.locationInterface = locationInterface;
    }

    /**
     * Each call forgets any earlier manual point and controller selection before the view is
     * attached.
     */
    public void show(GeoPoint location, String initialName, String initialDescription) {
        this.location = location;
        this.initialName = initialName;
        this.initialDescription = initialDescription;
        selectionFocus = 0;
        manualLocationPoint = null;

        // Inflation and the initial texts happen only when no view exists; if show() runs again
        // without closeBox(), the fields keep whatever text they already hold.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_my_locations_save, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            notifications = inflatedView.findViewById(R.id.notifications);
            notifications.setVisibility(View.GONE);
            set_position = inflatedView.findViewById(R.id.set_position);
            enable_switch = inflatedView.findViewById(R.id.enable_switch);
            enable_line_switch = inflatedView.findViewById(R.id.enable_line_switch);
            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);
            hide_keyboard_button = inflatedView.findViewById(R.id.hide_keyboard_button);
            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Marks button_1 as selected, using side-by-side or stacked drawables depending on the
            // orientation resource, then saves after the press animation, posted to the main
            // thread.
            button_1.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }

                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::saveWaypoint), button_1);
            });
            // The cancel button never saves; it only asks the owner to close the dialog.
            button_2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }

                Animate.buttonPressCallback(() -> locationInterface.closeSaveLocationDialog(), button_2);
            });
            name_input = inflatedView.findViewById(R.id.name_input);
            if (initialName != null && !initialName.isEmpty()) {
                name_input.setText(initialName);
            } else {
                // With no initial name, the default name is the current short date with year, " -
                // ", and the time in 12- or 24-hour form as set in the map preferences.
                name_input.setText(Conversions.getShortDateFromLongMsWithYear(System.currentTimeMillis()) + " - " + Conversions.getHoursFromLongMs(System.currentTimeMillis(), mapInstance.getPreferencesManagerMap().isClock24h()));
            }
            name_input.setOnClickListener(v -> hide_keyboard_button.setVisibility(View.VISIBLE));
            // Losing focus hides both the helper button and the soft keyboard, so moving to
            // another control does not leave the keyboard open.
            name_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });

            description_input = inflatedView.findViewById(R.id.description_input);
            if (initialDescription != null && !initialDescription.isEmpty()) {
                description_input.setText(initialDescription);
            }
            description_input.setOnClickListener(v -> hide_keyboard_button.setVisibility(View.VISIBLE));
            description_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(description_input.getWindowToken(), 0);
                }
            });

            // The helper button closes the keyboard on request and then hides itself until a text
            // field is touched or focused again.
            hide_keyboard_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                hide_keyboard_button.setVisibility(View.INVISIBLE);
            }), hide_keyboard_button));
            show_button = inflatedView.findViewById(R.id.show_button);
            // show_button fills the fields automatically, while delete_button and set_position
            // both switch into map-picking mode through tapOnMap.
            show_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::autoFill), show_button));
            delete_button = inflatedView.findViewById(R.id.delete_button);
            delete_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::tapOnMap), delete_button));
            set_position.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::tapOnMap), set_position));

            AppsGrid = inflatedView.findViewById(R.id.appsGrid);
            // The grid lists the categories from GpxUtils.getMyPlacesList(); the item picked
            // supplies the symbol text stored with the location.
            poiCatAdapter = new RecorderWaypointCatAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, GpxUtils.getMyPlacesList());
            AppsGrid.setAdapter(poiCatAdapter);
            // Choosing a category also closes the keyboard, so the grid stays in view.
            AppsGrid.setOnItemClickListener((adapterView, view, i, l) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                selectedPoiType = (WaypointTypes) adapterView.getItemAtPosition(i);
            });
        } else {
            // A view that already has a parent cannot be added again, because ViewGroup.addView
            // throws, so it is removed before being re-added below.
            toAttachBoxes.removeView(inflatedView);
        }


        // The box stays invisible until the posted block runs, so the fade-in starts from a hidden
        // state once the view is attached.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);
        toAttachBoxes.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
            AppsGrid.requestFocusFromTouch();
            // performItemClick invokes the grid's item listener, which sets selectedPoiType to the
            // first category; the following calls mark item 0 as checked and selected in the grid.
            AppsGrid.performItemClick(AppsGrid.getAdapter().getView(0, null, null), 0, AppsGrid.getItemIdAtPosition(0));
            AppsGrid.getAdapter().getView(0, null, null).setActivated(true);
            AppsGrid.setItemChecked(0, true);
            AppsGrid.setSelection(0);
            AppsGrid.getAdapter().getView(0, null, null).performClick();
            poiCatAdapter.notifyDataSetChanged();
            // Focus goes to the save button, matching selectionFocus 0 for controller input.
            button_1.requestFocus();
        });

    }

    /**
     * Restores the initial name, or a date-time name when there is none, and builds a description
     * of the optional initial description, a coordinates line and, only when an initial name
     * exists, a date-time line. For latitude 45.123456 and longitude 7.654321 the coordinates part
     * reads "<label>: 45.1235,7.6543"; Locale.US keeps the decimal point a dot in every locale.
     */
    private void autoFill() {
        GeoPoint location = manualLocationPoint != null ? manualLocationPoint : this.location;
        if (initialName != null && !initialName.isEmpty()) {
            name_input.setText(initialName);
            if (initialDescription != null && !initialDescription.isEmpty()) {
                description_input.setText(initialDescription + "\n" +
                        mapInstance.getContext().getString(R.string.map_poi_coordinates) + ": " +
                        String.format(Locale.US, "%.4f", location.getLatitude()) + "," +
                        String.format(Locale.US, "%.4f", location.getLongitude()) + "\n" +
                        Conversions.getShortDateFromLongMsWithYear(System.currentTimeMillis()) + " - " +
                        Conversions.getHoursFromLongMs(System.currentTimeMillis(), mapInstance.getPreferencesManagerMap().isClock24h()));
            } else {
                description_input.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates) + ": " +
                        String.format(Locale.US, "%.4f", location.getLatitude()) + "," +
                        String.format(Locale.US, "%.4f", location.getLongitude()) + "\n" +
                        Conversions.getShortDateFromLongMsWithYear(System.currentTimeMillis()) + " - " +
                        Conversions.getHoursFromLongMs(System.currentTimeMillis(), mapInstance.getPreferencesManagerMap().isClock24h()));
            }
        } else {
            name_input.setText(Conversions.getShortDateFromLongMsWithYear(System.currentTimeMillis()) +
                    " - " + Conversions.getHoursFromLongMs(System.currentTimeMillis(), mapInstance.getPreferencesManagerMap().isClock24h()));
            if (initialDescription != null && !initialDescription.isEmpty()) {
                description_input.setText(initialDescription + "\n" +
                        mapInstance.getContext().getString(R.string.map_poi_coordinates) + ": " +
                        String.format(Locale.US, "%.4f", location.getLatitude()) + "," +
                        String.format(Locale.US, "%.4f", location.getLongitude()));
            } else {
                description_input.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates) + ": " +
                        String.format(Locale.US, "%.4f", location.getLatitude()) + "," +
                        String.format(Locale.US, "%.4f", location.getLongitude()));
            }
        }
    }

    /**
     * Empty or null fields fall back to the "unnamed" and "no description" strings before the
     * entity is built.
     */
    private void saveWaypoint() {
        String name, description;

        if (name_input.getText() != null && !name_input.getText().toString().isEmpty()) {
            name = name_input.getText().toString();
        } else {
            name = mapInstance.getContext().getString(R.string.location_manager_save_location_unnamed);
        }
        if (description_input.getText() != null && !description_input.getText().toString().isEmpty()) {
            description = description_input.getText().toString();
        } else {
            description = mapInstance.getContext().getString(R.string.location_manager_save_location_no_description);
        }

        // The two branches differ only in the source of the coordinates; altitude is stored as 0.0
        // in both.
        if (manualLocationPoint != null) {
            //Manual location
            final EntityLocations locations = new EntityLocations();
            locations.setTitle(name);
            locations.setDescription(description);
            locations.setSymbol(selectedPoiType.getSymbolText());
            locations.setLatitude(manualLocationPoint.getLatitude());
            locations.setLongitude(manualLocationPoint.getLongitude());
            locations.setShowLineOnMap(enable_line_switch.isChecked());
            locations.setAltitude(0.0);
            locations.setShowOnMap(enable_switch.isChecked());

            // The insert runs on the database write executor; the map reload is posted to the main
            // looper because it updates the map UI, while the line is added directly on the
            // executor thread after the insert has set the entity id.
            Handler handler = new Handler(Looper.getMainLooper());
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                locations.id = mapInstance.getDatabase().daoEntityLocations().insert(locations);
                if (enable_switch.isChecked()) {
                    handler.post(() -> mapInstance.getUiManager().getPoiSearch().loadLocationsToMap());
                }
                if (enable_line_switch.isChecked()) {
                    mapInstance.getGpxManager().addLocationLineOnMap(locations);
                }
            });


        } else {
            //Automatic location
            final EntityLocations locations = new EntityLocations();
            locations.setTitle(name);
            locations.setDescription(description);
            locations.setSymbol(selectedPoiType.getSymbolText());
            locations.setLatitude(location.getLatitude());
            locations.setLongitude(location.getLongitude());
            locations.setShowLineOnMap(enable_line_switch.isChecked());
            locations.setAltitude(0.0);
            locations.setShowOnMap(enable_switch.isChecked());

            Handler handler = new Handler(Looper.getMainLooper());
            // Same flow as the manual branch: the switch states are read again when the executor
            // runs, and the id returned by insert is written back before the line is drawn.
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                locations.id = mapInstance.getDatabase().daoEntityLocations().insert(locations);
                if (enable_switch.isChecked()) {
                    handler.post(() -> mapInstance.getUiManager().getPoiSearch().loadLocationsToMap());
                }
                if (enable_line_switch.isChecked()) {
                    mapInstance.getGpxManager().addLocationLineOnMap(locations);
                }
            });
        }

        // The toast and the close request run at once, without waiting for the background insert
        // to finish.
        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.location_manager_save_location_saved), Toast.LENGTH_SHORT).show();
        locationInterface.closeSaveLocationDialog();
    }

    /**
     * Creates the marker layer on first use, with a green-flag default symbol anchored at its
     * bottom center, and registers it with the source manager; the other methods null pointPin
     * after removing the layer, so the next call builds a new one.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            MarkerSymbol mSymbol;
            AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag)));
            mSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), mSymbol, null);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Keeps at most one pin: any earlier item is removed before a new crosshair item is added, and
     * the item's own centered symbol replaces the layer's default symbol. update() is called after
     * each change so the layer shows it.
     */
    private void addPinOnMap(String id, double latitude, double longitude) {
        if (item != null) {
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }
        MarkerSymbol mSymbol;
        AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair)));
        mSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
        item = new MarkerItem(id, "", new GeoPoint(latitude, longitude));
        item.setMarker(mSymbol);
        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }

    /**
     * Switches mode based on whether the dialog box is visible. Going to picking mode makes the
     * backdrop transparent and not clickable so map taps get through, shows the notification bar
     * and pins the current point; going back restores the darkened backdrop and removes the pin
     * layer.
     */
    private void tapOnMap() {
        if (dialogBox.getVisibility() == View.VISIBLE) {
            dialog_back.setBackgroundResource(R.drawable.transparent);
            dialog_back.setClickable(false);
            dialogBox.setVisibility(View.GONE);
            notifications.setVisibility(View.VISIBLE);

            if (manualLocationPoint != null) {
                addPinOnMap("New Location", manualLocationPoint.getLatitude(), manualLocationPoint.getLongitude());
            } else {
                addPinOnMap("New Location", location.getLatitude(), location.getLongitude());
            }
        } else {
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            dialog_back.setClickable(true);
            dialogBox.setVisibility(View.VISIBLE);
            notifications.setVisibility(View.GONE);
            if (pointPin != null) {
                if (item != null) {
                    pointPin.removeItem(item);
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin = null;
            }
        }
    }

    /**
     * Stores the point that autoFill, saveWaypoint and a later tapOnMap will use, and rebuilds the
     * pin layer with a single pin there; the dialog stays hidden until tapOnMap runs again.
     */
    public void setSaveLocation(GeoPoint point) {
        manualLocationPoint = point;
        if (pointPin != null) {
            if (item != null) {
                pointPin.removeItem(item);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin = null;
        }
        addPinOnMap("New Location", manualLocationPoint.getLatitude(), manualLocationPoint.getLongitude());
    }

    /**
     * Removes the pin layer and detaches the view, then nulls inflatedView so the next show()
     * inflates a fresh layout with fresh texts, and finally resumes the map's follow-location
     * state.
     */
    public void closeBox() {
        if (pointPin != null) {
            if (item != null) {
                pointPin.removeItem(item);
            }
            mapInstance.getSourceManager().removeLayer(pointPin);
            pointPin = null;
        }
        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
        mapInstance.getMapControls().resumeFollowLocationStateOnly();
    }

    /**
     * Does nothing until the layout has been inflated once. Left and right repaint the buttons
     * only in landscape, and up and down only in portrait, but all four update selectionFocus;
     * button_1 then clicks whichever button is selected through callOnClick, which runs the same
     * listener as a touch.
     */
    public void doControllerAction(RemoteControllerKeys.controllerKeyTypes key) {
        if (button_1 != null) {
            if (key == RemoteControllerKeys.controllerKeyTypes.button_2 || key == RemoteControllerKeys.controllerKeyTypes.button_2_long) {
                locationInterface.closeSaveLocationDialog();
            } else if (key == RemoteControllerKeys.controllerKeyTypes.right) {
                selectionFocus = 1;
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }
            } else if (key == RemoteControllerKeys.controllerKeyTypes.left) {
                selectionFocus = 0;
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }
            } else if (key == RemoteControllerKeys.controllerKeyTypes.up) {
                selectionFocus = 0;
                if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
            } else if (key == RemoteControllerKeys.controllerKeyTypes.down) {
                selectionFocus = 1;
                if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
            } else if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {
                if (selectionFocus == 0) {
                    button_1.callOnClick();
                } else {
                    button_2.callOnClick();
                }
            }
        }
    }

}
