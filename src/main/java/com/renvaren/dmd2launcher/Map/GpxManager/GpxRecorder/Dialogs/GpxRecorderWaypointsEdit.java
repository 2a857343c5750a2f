/*
 * Builds and shows a dialog for editing the waypoints held by the GPX recorder manager, attached
 * to the given parent view group. The view is inflated and wired on the first show() and reused on
 * later calls until closeBox() drops it. Clicking a list row loads that waypoint into the name and
 * description fields and the symbol icon, and the symbol grid changes the pending symbol in
 * selectedPoi. The save and delete handlers update the shared in-memory waypoint list on the main
 * thread, queue the matching database writes on the database's write executor, then redraw the
 * list and the map pins.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs;

import android.content.Context;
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
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.Objects;

public class GpxRecorderWaypointsEdit {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private final GpxRecorderInterface gpxBoxInterface;

    private ConstraintLayout dialogBox,delete_button,delete_button2,button_1,button_2;
    private View inflatedView;
    private ListView GpxTracksList;
    private AppCompatImageView hide_keyboard_button, color_circle;
    private InputMethodManager inputMethodManager;
    private AppCompatEditText name_input, description_input;
    /**
     * Pending symbol text, set from the clicked waypoint or from the symbol grid and written to
     * the waypoint on save.
     */
    private String selectedPoi="";


    private GridView appsGrid2;




    /**
     * Row last clicked in the list; the save and delete handlers do nothing while it is null.
     */
    private EntityRecorderWaypoint selectedWaypoint;

    /**
     * Wraps the manager's own waypoint list, so changes made to that list show after
     * notifyDataSetChanged.
     */
    private RecorderWaypointAdapter waypointAdapter;

    public GpxRecorderWaypointsEdit(MapInstance mapInstance, ViewGroup toAttachBoxes, GpxRecorderInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    public void show(){
        // Views and listeners are built only when no view is held; closeBox() clears it, so the
        // next show() inflates a new view with new adapters.
        if(inflatedView ==null){
            // attachToRoot is false because the view is added by hand below, on both the first and
            // later calls.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_recorder_waypoints_edit, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            GpxTracksList = inflatedView.findViewById(R.id.appsGrid);
            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);

            // The drawable pair depends on orientation: landscape uses the left/right pair and
            // portrait the top/bottom pair; the pressed button gets the selected drawable before
            // its callback runs.
            button_1.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::backToRoot,button_1);
            });

            button_2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(gpxBoxInterface::closeWaypointsEdit,button_2);
            });


            hide_keyboard_button= inflatedView.findViewById(R.id.hide_keyboard_button);
            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            name_input= inflatedView.findViewById(R.id.name_input);
            description_input= inflatedView.findViewById(R.id.description_input);
            color_circle= inflatedView.findViewById(R.id.color_circle);

            name_input.setOnClickListener(v->{
                hide_keyboard_button.setVisibility(View.VISIBLE);
            });

            // Losing focus hides both the hide-keyboard button and the soft keyboard for this
            // field.
            name_input.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus){
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });

            description_input.setOnClickListener(v->{
                hide_keyboard_button.setVisibility(View.VISIBLE);
            });

            description_input.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus){
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(description_input.getWindowToken(), 0);
                }
            });

            // The hiding is posted to the main thread handler and runs after the press animation
            // callback fires.
            hide_keyboard_button.setOnClickListener(v -> Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(() -> {
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                hide_keyboard_button.setVisibility(View.INVISIBLE);
            }),hide_keyboard_button));


            // appsGrid2 is assigned further down in this block; the lambda reads the field only
            // when tapped, after that assignment has run.
            color_circle.setOnClickListener(v -> Animate.buttonPressCallback(()-> appsGrid2.setVisibility(View.VISIBLE),color_circle));

            // The adapter uses the live list returned by the recorder manager, the same list the
            // delete handler removes from.
            waypointAdapter =  new RecorderWaypointAdapter(mapInstance.getContext(), R.layout.list_line_icon_text, mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getRecorderWaypoints());
            GpxTracksList.setAdapter(waypointAdapter);
            GpxTracksList.setOnItemClickListener((parent, view, position, id) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                // Leaving text entry when a row is picked keeps the keyboard from covering the
                // refreshed fields.
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                selectedWaypoint = ((EntityRecorderWaypoint) parent.getItemAtPosition(position));
                if(selectedWaypoint!=null){
                    name_input.setText(selectedWaypoint.getTitle());
                    description_input.setText(selectedWaypoint.getDescription());
                    color_circle.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(selectedWaypoint.getSymbol(), "other"))));
                    // This copies the raw symbol, which can be null; the icon above falls back to
                    // "other" in that case but selectedPoi stays null.
                    selectedPoi=selectedWaypoint.getSymbol();
                }
            });

            // select the first waypoint once the list is laid out
            inflatedView.postDelayed(() -> {
                GpxTracksList.requestFocusFromTouch();
                // performItemClick runs the item listener for row 0, so the fields open filled
                // with the first waypoint; a zero delay still defers this until the current layout
                // pass has run.
                GpxTracksList.performItemClick(GpxTracksList.getAdapter().getView(0, null, null), 0, GpxTracksList.getItemIdAtPosition(0));
                GpxTracksList.getAdapter().getView(0, null, null).setActivated(true);
                // Marking row 0 as checked keeps the list highlight in step with the waypoint just
                // loaded.
                GpxTracksList.setItemChecked(0,true);
                GpxTracksList.setSelectionFromTop(0,0);
            }, 0);

            appsGrid2 = inflatedView.findViewById(R.id.appsGrid2);
            // The symbol grid stays hidden until the colour circle is tapped, and hides again once
            // a symbol is chosen.
            appsGrid2.setVisibility(View.GONE);
            RecorderWaypointCatAdapter adapter2 =  new RecorderWaypointCatAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, GpxUtils.getWaypointTypeList());
            appsGrid2.setAdapter(adapter2);
            appsGrid2.setOnItemClickListener((parent, view, position, id) -> {
                // Only selectedPoi and the icon change here; the waypoint itself is not updated
                // until the save handler runs.
                selectedPoi = ((WaypointTypes) parent.getItemAtPosition(position)).getSymbolText();
                appsGrid2.setVisibility(View.GONE);
                color_circle.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(selectedPoi, "other"))));
            });

            // saves the edited title, description and symbol of the selected waypoint
            delete_button= inflatedView.findViewById(R.id.delete_button);
            // Work is posted to the main thread handler so the entity, list and pins are changed
            // on the UI thread after the press animation.
            delete_button.setOnClickListener(v -> Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(() ->{
                if(selectedWaypoint!=null){
                    selectedWaypoint.setTitle(Objects.requireNonNull(name_input.getText()).toString());
                    selectedWaypoint.setDescription(Objects.requireNonNull(description_input.getText()).toString());
                    selectedWaypoint.setSymbol(selectedPoi);
                    // Values are copied into finals so the background task writes fixed values and
                    // never reads the input widgets off the main thread.
                    final EntityRecorderWaypoint waypoint = selectedWaypoint;
                    final String title = name_input.getText().toString();
                    final String description = description_input.getText().toString();
                    final String symbol = selectedPoi;
                    // Three separate DAO updates run in order on the write executor; the in-memory
                    // entity has already been changed above, so the UI does not wait for them.
                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().databaseWriteExecutor.execute(() -> {
                        mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().daoWaypoints().updateTitle(title, waypoint.getId());
                        mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().daoWaypoints().updateDescription(description, waypoint.getId());
                        mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().daoWaypoints().updateSymbol(symbol, waypoint.getId());
                    });
                    // The adapter's list holds the same entity objects that were just edited, so a
                    // refresh is enough to show the new title.
                    waypointAdapter.notifyDataSetChanged();
                    // Pins are rebuilt from the full waypoint list, which picks up the new symbol
                    // and title.
                    mapInstance.getGpxRecorder().updateRecorderPins(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getRecorderWaypoints());
                }
            }),delete_button));

            delete_button2= inflatedView.findViewById(R.id.delete_button2);
            delete_button2.setOnClickListener(v -> Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(() ->{
                if(selectedWaypoint!=null) {
                    final EntityRecorderWaypoint waypoint = selectedWaypoint;
                    // The delete is queued by id, captured before the list removal below.
                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDatabase().daoWaypoints().deleteById(waypoint.getId()));
                    // Removing from the shared list drops the row from the adapter and from the
                    // pin update that follows.
                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getRecorderWaypoints().remove(selectedWaypoint);
                    waypointAdapter.notifyDataSetChanged();
                    mapInstance.getGpxRecorder().updateRecorderPins(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getRecorderWaypoints());
                }
            }),delete_button2));

        } else {
            // A view kept from an earlier show() may still be attached; it is removed first
            // because addView fails on a child that already has a parent.
            toAttachBoxes.removeView(inflatedView);

        }
        // The box starts invisible so it does not flash before the fade-in begins.
        dialogBox.setVisibility(View.INVISIBLE);

        toAttachBoxes.addView(inflatedView);
        // Posting delays the 150 ms fade-in until after the view has been attached.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Calling this when nothing is shown does nothing; afterwards show() rebuilds everything, and
     * selectedWaypoint and selectedPoi keep their old values until a row is clicked.
     */
    public void closeBox(){
        if(inflatedView !=null){
            toAttachBoxes.removeView(inflatedView);
            inflatedView =null;
        }

    }
}
