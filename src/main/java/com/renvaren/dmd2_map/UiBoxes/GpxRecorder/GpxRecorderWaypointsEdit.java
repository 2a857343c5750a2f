/*
 * Shows an editing dialog for recorded waypoints, with a list of the recorder's waypoints, title
 * and description fields, a symbol icon that opens a symbol grid, a save action, a delete action
 * and two navigation buttons. show() builds the layout and binds its listeners only when no view
 * exists, and on every call attaches the view to the host group with a short fade-in. closeBox()
 * detaches the view and drops it, so the next show() builds it again. Picking a list item loads
 * that waypoint into selectedWaypoint and the inputs, and picking a grid cell sets selectedPoi.
 * Save and delete change the in-memory waypoint list, refresh the list and the map pins, and hand
 * the matching database calls to the database's write executor.
 */
package com.renvaren.dmd2_map.UiBoxes.GpxRecorder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderWaypoint;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;

import java.util.Objects;

public class GpxRecorderWaypointsEdit {
    private final MapInstance mapInstance;
    private final GpxRecorderInterface gpxBoxInterface;

    /**
     * Null until show() inflates the layout and again after closeBox(); show() uses this to decide
     * whether to rebuild the view.
     */
    private View inflatedView;
    private final ViewGroup toAttachBoxes;

    private ConstraintLayout dialogBox;
    //buttons
    private ConstraintLayout button_1, button_2, delete_button, delete_button2;

    //list
    private ListView GpxTracksList;

    private AppCompatImageView hide_keyboard_button, color_circle;
    private InputMethodManager inputMethodManager;
    private AppCompatEditText name_input, description_input;

    private RecorderWaypointAdapter waypointAdapter;
    /**
     * The waypoint currently loaded into the inputs, set by a list click; save and delete act on
     * it and do nothing while it is null.
     */
    private EntityRecorderWaypoint selectedWaypoint;

    private GridView appsGrid2;

    /**
     * Symbol text that save writes to the waypoint; it is set from the clicked waypoint's symbol
     * or from a grid pick.
     */
    private String selectedPoi = "";


    public GpxRecorderWaypointsEdit(MapInstance mapInstance, ViewGroup ToAttachBoxes, GpxRecorderInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = ToAttachBoxes;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    public void show() {
        // Every listener below captures views from this inflation, so it runs only once per view;
        // after closeBox() clears inflatedView, the whole block runs again with a new adapter.
        if (inflatedView == null) {
            LayoutInflater inflater = mapInstance.getLayoutInflater();
            inflatedView = inflater.inflate(R.layout.map_dialog_recorder_waypoints_edit, toAttachBoxes, false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            GpxTracksList = inflatedView.findViewById(R.id.appsGrid);

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);

            // Marks this button selected and the other unselected before running its action;
            // landscape uses left/right drawables and portrait uses top/bottom ones to match the
            // button arrangement.
            button_1.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }

                Animate.buttonPressCallback(gpxBoxInterface::backToRoot, button_1);
            });

            button_2.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }

                Animate.buttonPressCallback(gpxBoxInterface::closeWaypointsEdit, button_2);
            });

            hide_keyboard_button = inflatedView.findViewById(com.renvaren.dmd2_dialogs.R.id.hide_keyboard_button);
            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

            name_input = inflatedView.findViewById(R.id.name_input);
            description_input = inflatedView.findViewById(R.id.description_input);

            color_circle = inflatedView.findViewById(R.id.color_circle);

            name_input.setOnClickListener(view -> hide_keyboard_button.setVisibility(View.VISIBLE));
            // Leaving a field hides both the helper button and the soft keyboard, so moving focus
            // away closes the keyboard without a separate tap.
            name_input.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });

            description_input.setOnClickListener(view -> hide_keyboard_button.setVisibility(View.VISIBLE));
            description_input.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(description_input.getWindowToken(), 0);
                }
            });

            // Hides the keyboard with name_input's window token whichever field has focus.
            hide_keyboard_button.setOnClickListener(view ->
                    Animate.buttonPressCallback(() -> {
                        inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                        hide_keyboard_button.setVisibility(View.INVISIBLE);
                    }, hide_keyboard_button));

            // The symbol grid starts GONE; tapping the icon shows it, and a grid pick hides it
            // again.
            color_circle.setOnClickListener(view -> Animate.buttonPressCallback(() -> appsGrid2.setVisibility(View.VISIBLE), color_circle));

            // The adapter is built from the list that getRecorderWaypoints() returns, which is the
            // same list that delete removes from and that updateRecorderPins receives.
            waypointAdapter = new RecorderWaypointAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_list_item, mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderWaypoints());
            GpxTracksList.setAdapter(waypointAdapter);

            GpxTracksList.setOnItemClickListener((adapterView, view, position, l) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);

                selectedWaypoint = (EntityRecorderWaypoint) adapterView.getItemAtPosition(position);
                if (selectedWaypoint != null) {
                    name_input.setText(selectedWaypoint.getTitle());
                    description_input.setText(selectedWaypoint.getDescription());
                    // A null symbol shows the "other" icon, but selectedPoi on the next line takes
                    // the raw value, so it can stay null.
                    color_circle.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(selectedWaypoint.getSymbol(), "other"))));
                    selectedPoi = selectedWaypoint.getSymbol();
                }
            });

            // Posting defers this until the list has been laid out; it fakes a click on row 0 so
            // the inputs start filled with the first waypoint and that row shows as checked.
            inflatedView.postDelayed(() -> {
                GpxTracksList.requestFocusFromTouch();
                GpxTracksList.performItemClick(GpxTracksList.getAdapter().getView(0, null, null), 0, GpxTracksList.getItemIdAtPosition(0));
                GpxTracksList.getAdapter().getView(0, null, null).setActivated(true);
                GpxTracksList.setItemChecked(0, true);
                GpxTracksList.setSelectionFromTop(0, 0);
            }, 0);

            appsGrid2 = inflatedView.findViewById(R.id.appsGrid2);
            appsGrid2.setVisibility(View.GONE);

            RecorderWaypointCatAdapter gridAdapter = new RecorderWaypointCatAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, GpxUtils.getWaypointTypeList());
            appsGrid2.setAdapter(gridAdapter);

            // Picking a symbol changes only selectedPoi and the icon; the waypoint is not touched
            // until the save action runs.
            appsGrid2.setOnItemClickListener((adapterView, view, position, l) -> {
                WaypointTypes selectedPoiType = (WaypointTypes) adapterView.getItemAtPosition(position);
                selectedPoi = selectedPoiType.getSymbolText();
                appsGrid2.setVisibility(View.GONE);

                color_circle.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(selectedPoi, "other"))));
            });

            delete_button = inflatedView.findViewById(R.id.delete_button);
            // Saves the edits: the entity is changed in memory first so the list and the map pins
            // can refresh straight away, while the three database updates keyed by the waypoint id
            // run later on the executor.
            delete_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (selectedWaypoint != null) {
                    selectedWaypoint.setTitle(name_input.getText().toString());
                    selectedWaypoint.setDescription(description_input.getText().toString());
                    selectedWaypoint.setSymbol(selectedPoi);

                    // The DAO calls run off the UI thread. They use the inputs, selectedPoi and
                    // waypoint as they were when the button was pressed.
                    final EntityRecorderWaypoint waypoint = selectedWaypoint;
                    final String title = name_input.getText().toString();
                    final String description = description_input.getText().toString();
                    final String symbol = selectedPoi;
                    mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().databaseWriteExecutor.execute(() -> {
                        mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().daoWaypoints().updateTitle(title, waypoint.getId());
                        mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().daoWaypoints().updateDescription(description, waypoint.getId());
                        mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().daoWaypoints().updateSymbol(symbol, waypoint.getId());
                    });
                    // Redraws the rows from the changed entity without waiting for the database
                    // writes.
                    waypointAdapter.notifyDataSetChanged();

                    // Rebuilds the map pins from the in-memory list, which already holds the new
                    // title, description and symbol.
                    mapInstance.getGpxManager().updateRecorderPins(mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderWaypoints());
                }
            }, delete_button));

            delete_button2 = inflatedView.findViewById(R.id.delete_button2);
            // Deletes the selected waypoint from the database by id on the write executor, then
            // removes it from the in-memory list on the UI thread, and refreshes the list and pins
            // from that list.
            delete_button2.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (selectedWaypoint != null) {
                    // Copied into a final local so the background task keeps the waypoint that was
                    // selected at the moment of the press.
                    final EntityRecorderWaypoint waypoint = selectedWaypoint;
                    mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getLocationServiceManager().getGpxRecorderManager().getDatabase().daoWaypoints().deleteById(waypoint.getId()));
                    mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderWaypoints().remove(selectedWaypoint);
                    waypointAdapter.notifyDataSetChanged();
                    mapInstance.getGpxManager().updateRecorderPins(mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderWaypoints());
                }
            }, delete_button2));

        } else {
            // A view that already has a parent cannot be added again, so the existing view is
            // detached before the addView below.
            toAttachBoxes.removeView(inflatedView);
        }
        // Kept invisible while attached so the box does not flash at full opacity before the
        // fade-in starts.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(inflatedView);

        // Runs after the view is attached; a 150 ms fade-in that plays once brings the box in, and
        // the box is made visible in the same step.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);

            dialogBox.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Safe to call when the box is not shown; clearing inflatedView makes the next show() inflate
     * and wire a fresh view.
     */
    public void closeBox() {
        if (inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
    }
}
