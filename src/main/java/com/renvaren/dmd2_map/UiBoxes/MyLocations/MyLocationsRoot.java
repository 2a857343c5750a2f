/*
 * Shows a panel that lists the user's saved locations and lets them select one, rename it,
 * describe it, change its symbol, toggle its line on the map, navigate to it, share it or delete
 * it. show() inflates and wires the views only while no inflated view exists, then loads all
 * locations on the database executor and posts the result to the main thread, where
 * loadLocationList binds the adapter and clicks an initial row. Every edit changes the selected
 * in-memory entity first and then writes the single changed column on databaseWriteExecutor, using
 * the id captured on the main thread. Edits set needsReload, and either bottom button then reloads
 * the locations on the map before handing control back to the calling interface. closeBox drops
 * the inflated view so the next show() builds and wires a fresh one, and toggleMinimize swaps
 * layout weights between a full dialog and a small strip.
 */
package com.renvaren.dmd2_map.UiBoxes.MyLocations;

import static com.renvaren.dmd2_utils.Animate.buttonPressCallback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Space;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityLocations;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.RecorderWaypointCatAdapter;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.WaypointTypes;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_map.UiBoxes.PoiSearch.PoiInterface;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;

import java.util.List;
import java.util.Objects;

import org.oscim.core.GeoPoint;

public class MyLocationsRoot {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private final PoiInterface callingInterface;

    /**
     * Set by any title, description, symbol or delete change; read by both bottom buttons to
     * refresh map markers, and never cleared in this class.
     */
    private boolean needsReload = false;

    /**
     * Null until the first show() and again after closeBox(); its nullness decides whether show()
     * re-inflates and re-registers every listener.
     */
    private View inflatedView;

    private ConstraintLayout button_1, button_2, delete_button2, navigate_button,  share_button;

    private AppCompatTextView button_2_text, instructions;
    private AppCompatImageView hide_keyboard_button, minimize, color_circle;

    private AppCompatEditText name_input, description_input;
    private ConstraintLayout dialogBox, widget_details_box, dialog_back, dialog_content;

    private SwitchMaterial show_line;

    private Space left_space;
    private ListView LocationsList;
    private GridView appsGrid2;
    /**
     * Row index of the last clicked item; the delete handler uses it to choose which row to
     * reselect.
     */
    private int selectedPosition = 0;
    private LocationsListAdapter locationsListAdapter;
    /**
     * The list currently bound to the adapter; compared by reference in loadLocationList to decide
     * whether a new adapter is needed.
     */
    private List<EntityLocations> locationsLoaded;
    /**
     * Target of every edit handler; each handler does nothing to the entity while this is null.
     */
    private EntityLocations selectedLocation = null;
    private InputMethodManager inputMethodManager;
    /**
     * Also read by the list click listener: only while minimized does selecting a row pan the map
     * to it.
     */
    boolean minimized = false;

    /**
     * Only stores collaborators; no view exists until show() is called.
     */
    public MyLocationsRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, PoiInterface callingInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.callingInterface = callingInterface;
    }

    /**
     * reOpenLocation above zero picks a row by counting only locations shown on the map; zero or
     * below selects row 0.
     */
    public void show(int reOpenLocation){
        if (inflatedView==null){
            LayoutInflater layoutInflater = mapInstance.getLayoutInflater();
            // Inflated with attachToRoot false because show() attaches it itself further down,
            // removing any earlier copy first.
            inflatedView = layoutInflater.inflate(R.layout.map_my_locations_root, toAttachBoxes, false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);

            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
            left_space = inflatedView.findViewById(R.id.left_space);
            button_2_text = inflatedView.findViewById(R.id.button_2_text);
            instructions = inflatedView.findViewById(R.id.instructions);

            show_line = inflatedView.findViewById(R.id.show_line);
            // Keeps the map line, the entity flag and the stored column in step with the switch;
            // ignored while no location is selected.
            show_line.setOnClickListener(v -> {
                if (selectedLocation!=null){
                selectedLocation.setShowLineOnMap(show_line.isChecked());
                if (show_line.isChecked()){
                    mapInstance.getGpxManager().addLocationLineOnMap(selectedLocation);
                }else{
                    mapInstance.getGpxManager().removeLocationLineOnMap(selectedLocation);
                }
                // Id and checked state are copied into locals so the background write uses the
                // values from this click even if the selection changes before it runs.
                long lineLocationId = selectedLocation.getId();
                boolean lineChecked = show_line.isChecked();
                mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoEntityLocations().updateShowLineOnMap(lineLocationId,lineChecked));
                locationsListAdapter.notifyDataSetChanged();
                }
            });

            hide_keyboard_button = inflatedView.findViewById(R.id.hide_keyboard_button);
            inputMethodManager = (InputMethodManager)mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            minimize = inflatedView.findViewById(R.id.minimize);
            minimize.setOnClickListener(v -> buttonPressCallback(this::toggleMinimize,minimize));

            button_1  = inflatedView.findViewById(R.id.button_1);
            button_2 =  inflatedView.findViewById(R.id.button_2);
            // Highlights button_1 and dims button_2 with drawables matching the orientation:
            // left/right pieces in landscape, top/bottom in portrait.
            button_1.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                // Redraws map locations only if something was edited or deleted since the panel
                // opened.
                if (needsReload) {
                    mapInstance.getUiManager().getPoiSearch().loadLocationsToMap();
                }
                buttonPressCallback(callingInterface::saveMyLocation,button_1);
            });

            button_2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                if (needsReload) {
                    mapInstance.getUiManager().getPoiSearch().loadLocationsToMap();
                }
                // Passes false here, while the navigate button passes true.
                buttonPressCallback(()->callingInterface.closeMyLocation(false),button_2);
            });

            // The locations list view has the id appsGrid; the symbol grid is the separate
            // appsGrid2.
            LocationsList  = inflatedView.findViewById(R.id.appsGrid);



            name_input  = inflatedView.findViewById(R.id.name_input);
            // setText in the row click listener also fires this watcher, so selecting a row writes
            // its current title back and sets needsReload.
            name_input.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (selectedLocation!=null){
                        selectedLocation.setTitle(s.toString());
                        long titleLocationId = selectedLocation.getId();
                        String newTitle = s.toString();
                        mapInstance.getDatabase().databaseWriteExecutor.execute(() ->  mapInstance.getDatabase().daoEntityLocations().updateTitle(titleLocationId,newTitle));
                        if (locationsListAdapter!=null){
                            locationsListAdapter.notifyDataSetChanged();
                        }
                        // Unlike the description watcher below, needsReload changes here only when
                        // a location is selected.
                        needsReload = true;
                    }
                }
                public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void  onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            name_input.setOnClickListener(v -> hide_keyboard_button.setVisibility(View.VISIBLE));

            // Losing focus hides the keyboard and its dismiss button; gaining focus shows the
            // button.
            name_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                }
            });

            description_input  = inflatedView.findViewById(R.id.description_input);
            description_input.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (selectedLocation!=null){
                        selectedLocation.setDescription(s.toString());
                        long descriptionLocationId = selectedLocation.getId();
                        String newDescription = s.toString();
                        mapInstance.getDatabase().databaseWriteExecutor.execute(() ->  mapInstance.getDatabase().daoEntityLocations().updateDescription(descriptionLocationId,newDescription));
                        if (locationsListAdapter!=null){
                            locationsListAdapter.notifyDataSetChanged();
                        }
                    }
                    // Set even when no location is selected.
                    needsReload = true;
                }
                public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void  onTextChanged(CharSequence s, int start, int before, int count) {}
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

            // Uses name_input's window token for both inputs; they share the panel's window, so
            // either token closes the keyboard.
            hide_keyboard_button.setOnClickListener(v -> buttonPressCallback(() -> {
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                hide_keyboard_button.setVisibility(View.INVISIBLE);
            },hide_keyboard_button));

            color_circle  = inflatedView.findViewById(R.id.color_circle);

            navigate_button  = inflatedView.findViewById(R.id.navigate_button);
            // The close request is made first, and the navigation dialog is then built from the
            // selected coordinates; with no selection only the close happens.
            navigate_button.setOnClickListener(v -> buttonPressCallback(()->{
                callingInterface.closeMyLocation(true);
                if (selectedLocation!=null){
                    new NavigateChoiceDialog(mapInstance,new GeoPoint(selectedLocation.getLatitude(),selectedLocation.getLongitude()));
                }
            },navigate_button));

            share_button  = inflatedView.findViewById(R.id.delete_button);
            share_button.setOnClickListener(v -> buttonPressCallback(this::shareLocation,share_button));

            // The symbol grid stays hidden until the color circle is tapped, and is hidden again
            // after a symbol is picked.
            color_circle.setOnClickListener(v -> buttonPressCallback(()->appsGrid2.setVisibility(View.VISIBLE),color_circle));

            delete_button2  = inflatedView.findViewById(R.id.delete_button2);
            // Removes the map line and map marker only if they were shown, deletes the row by id
            // in the background, then drops the entity from the loaded list and clears the
            // selection before the list is refreshed.
            delete_button2.setOnClickListener(v -> buttonPressCallback(()-> {
                if (selectedLocation != null) {
                    if (selectedLocation.getShowLineOnMap()){
                        mapInstance.getGpxManager().removeLocationLineOnMap(selectedLocation);
                    }
                    if (selectedLocation.getShowOnMap()) {
                        mapInstance.getUiManager().getPoiSearch().setMyPlaceVisible(selectedLocation, false);
                    }
                    // Reselects the row above the deleted one: deleting row 3 clicks row 2.
                    // Deleting row 0 gives -1, so the next branch clicks row 0, which now holds
                    // what was row 1.
                    int indexToOpen = selectedPosition - 1;
                    long toDeleteId = selectedLocation.getId();
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoEntityLocations().deleteById(toDeleteId));
                    locationsLoaded.remove(selectedLocation);
                    selectedLocation = null;
                    if (locationsListAdapter != null) {
                        locationsListAdapter.notifyDataSetChanged();
                    }
                    if (indexToOpen >= 0) {
                        // getView with null arguments builds a throwaway row view; the click
                        // listener reads the item from the parent by position, so the view itself
                        // is not used for the selection.
                        LocationsList.performItemClick(LocationsList.getAdapter().getView(indexToOpen, null, null), indexToOpen, LocationsList.getItemIdAtPosition(indexToOpen));
                    } else if (LocationsList.getChildCount() > 1) {
                        LocationsList.performItemClick(LocationsList.getAdapter().getView(0, null, null), 0, 0);
                    }
                }
                needsReload = true;
            },delete_button2));

            appsGrid2 = inflatedView.findViewById(R.id.appsGrid2);
            appsGrid2.setVisibility(View.GONE);
            // Fills the symbol grid from GpxUtils.getMyPlacesList, the same symbol set used for
            // drawing saved locations.
            RecorderWaypointCatAdapter categoryAdapter = new RecorderWaypointCatAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, GpxUtils.getMyPlacesList());
            appsGrid2.setAdapter(categoryAdapter);

            // Picking a symbol hides the keyboard, stores the symbol text on the entity, closes
            // the grid and redraws the circle, using "other" when the item has no symbol text.
            appsGrid2.setOnItemClickListener((parent, view, position, id) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                WaypointTypes item = (WaypointTypes) parent.getItemAtPosition(position);
                if (selectedLocation!=null){
                    needsReload = true;
                    selectedLocation.setSymbol(item.getSymbolText());
                    appsGrid2.setVisibility(View.GONE);
                    color_circle.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(item.getSymbolText(),"other"))));
                    long symbolLocationId = selectedLocation.getId();
                    // Reads the symbol back from the entity so the background write stores exactly
                    // what the entity now holds.
                    String newSymbol = selectedLocation.getSymbol();
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoEntityLocations().updateSymbol(symbolLocationId,newSymbol));
                    if (locationsListAdapter!=null){
                        locationsListAdapter.notifyDataSetChanged();
                    }
                }
            });

        }
        // Runs on every show(), including reuse of an existing view: the box starts invisible and
        // is faded in after attachment.
        dialogBox.setVisibility(View.INVISIBLE);
        appsGrid2 = inflatedView.findViewById(R.id.appsGrid2);
        appsGrid2.setVisibility(View.GONE);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Queries off the main thread; an empty or null result posts nothing, so the instructions
        // text stays visible and no adapter is bound.
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
            // This local shadows the field; the field changes only inside loadLocationList on the
            // main thread.
            List<EntityLocations> locationsLoaded =  mapInstance.getDatabase().daoEntityLocations().getAllLocations();
            if (locationsLoaded!=null && !locationsLoaded.isEmpty()){
                mainHandler.post(() -> {
                    instructions.setVisibility(View.INVISIBLE);
                    loadLocationList(locationsLoaded, reOpenLocation);
                });
            }
        });
        // Removing before adding keeps a reused view from being added twice and places it as the
        // last child of the container.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);
        // Posted so the fade-in starts once the view is attached; it lasts 150 ms and plays once.
        inflatedView.post(()->{
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    private void loadLocationList(List<EntityLocations> locationsToLoad, int locationToSelect){
        // A new list, or a newly inflated list view, needs a new adapter bound to it.
        boolean listChanged = locationsLoaded != locationsToLoad || LocationsList.getAdapter() != locationsListAdapter;
        locationsLoaded = locationsToLoad;
        // The click listener and initial selection are set up whenever a new adapter is bound.
        // A load of the same list into the same view just notifies.
        if (locationsListAdapter==null || listChanged){
            locationsListAdapter = new LocationsListAdapter(mapInstance.getContext(),R.layout.map_my_locations_list_line,locationsLoaded, mapInstance);
            LocationsList.setAdapter(locationsListAdapter);
            // Registered only when a new adapter is bound, so re-inflated views get the listener
            // through the listChanged check.
            LocationsList.setOnItemClickListener((parent, view, position, id) -> {
                EntityLocations item = (EntityLocations) parent.getItemAtPosition(position);
                selectedLocation = item;
                selectedPosition = position;
                if (selectedLocation!=null){
                    name_input.setText(selectedLocation.getTitle());
                    description_input.setText(selectedLocation.getDescription());
                    // Falls back to the "other" drawable when the location has no symbol.
                    color_circle.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(selectedLocation.getSymbol(),"other"))));
                    if (minimized) {
                        mapInstance.getMapAnimator().animateToLocationNoZoomChange(new GeoPoint(selectedLocation.getLatitude(), selectedLocation.getLongitude()), false);
                    }
                    show_line.setChecked(selectedLocation.getShowLineOnMap());
                }
            });
            // Delayed by 0 ms, so it runs on a later main-loop pass after the adapter is set, and
            // still returns early if the list has become empty.
            inflatedView.postDelayed(()->{
                if (locationsLoaded==null || locationsLoaded.isEmpty()){
                    return;
                }
                int indexToClick = 0;
                // Example: with showOnMap flags [false, true, true, false, true] and
                // locationToSelect 2, the shown rows at 1, 2 and 4 get counts 0, 1 and 2, so
                // indexToClick becomes 4. If no shown row reaches the count, row 0 is clicked.
                if (locationToSelect>0) {
                    // Reopening at a given location labels button_2 as close, the same label
                    // minimizing sets.
                    button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                    // the requested index counts only locations shown on the map
                    int actualListIndex = 0;
                    for (int n =0; n<locationsToLoad.size();n++){
                        if (locationsToLoad.get(n).getShowOnMap()){
                            if (locationToSelect==actualListIndex){
                                indexToClick = n;
                                break;
                            }
                            actualListIndex++;
                        }
                    }
                }
                LocationsList.requestFocusFromTouch();
                // Clicking the row runs the listener above, which fills the inputs, the symbol
                // circle and the line switch from that location.
                LocationsList.performItemClick(LocationsList.getAdapter().getView(indexToClick, null, null), indexToClick,LocationsList.getItemIdAtPosition(indexToClick));
                LocationsList.getAdapter().getView(indexToClick, null, null).setActivated(true);
                LocationsList.setItemChecked(indexToClick, true);

                // Scrolls the chosen row into view, with a top offset in pixels equal to its
                // index.
                LocationsList.setSelectionFromTop(indexToClick, indexToClick);



            },0);


        }else{
            locationsListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shares the title followed by a map query link holding latitude and longitude joined by a
     * comma, e.g. 48.5 and 2.25 give q=48.5,2.25, sent as plain text through the system chooser;
     * nothing happens with no selection.
     */
    private void shareLocation(){
        if (selectedLocation!=null){
            String lat = String.valueOf(selectedLocation.getLatitude());
            String lon = String.valueOf(selectedLocation.getLongitude());
            String message = selectedLocation.getTitle()+": "+"https://maps.google.com/?q="+lat+","+lon;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app));
            mapInstance.getContext().startActivity(shareIntent);
        }
    }

    /**
     * Dropping the view forces the next show() to inflate and wire everything again; the adapter,
     * loaded list, selection and minimized flag are left as they are.
     */
    public void closeBox(){
        if (inflatedView!=null){
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
        mapInstance.getMapControls().resumeFollowLocationStateOnly();
    }

    /**
     * Minimizing calls closeRoot, hides the details and button_1, and makes the darkened backdrop
     * transparent and non-clickable; restoring reverses these changes.
     */
    private void toggleMinimize(){
        if (!minimized){
            callingInterface.closeRoot();
            button_2_text.setText(mapInstance.getContext().getString(R.string.close));
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_maximize));
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            button_1.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            // Landscape hides the left spacer and raises the right spacer's weight to 120, which
            // squeezes the box to a narrow strip; restoring sets that weight back to 3.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space,120);
                constraintSet.applyTo(dialog_back);
            }else{
                // Portrait gives the top spacer weight 90 and the bottom and side spacers 0,
                // pushing a full-width box to the bottom; restoring sets all four back to 1.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 90);
                constraintSet.setVerticalWeight(R.id.bottom_space, 0);
                constraintSet.setHorizontalWeight(R.id.left_space, 0);
                constraintSet.setHorizontalWeight(R.id.right_space, 0);
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialogBox);
                // The button row weight drops from 26 to 18, and the title and options weights
                // change from 7 to 8, so the shrunken box keeps room for its header and buttons.
                constraintSet2.setVerticalWeight(R.id.Buttons, 18);
                constraintSet2.applyTo(dialogBox);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title, 8);
                constraintSet3.setVerticalWeight(R.id.list_options_box, 8);
                constraintSet3.applyTo(dialog_content);
            }
        }else{
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_minimize));
            minimized = false;
            // button_2 is made visible here although minimizing never hides it.
            button_2.setVisibility(View.VISIBLE);
            button_1.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            widget_details_box.setVisibility(View.VISIBLE);
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space,3);
                constraintSet.applyTo(dialog_back);
            }else{
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1);
                constraintSet.setHorizontalWeight(R.id.left_space, 1);
                constraintSet.setHorizontalWeight(R.id.right_space, 1);
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialogBox);
                constraintSet2.setVerticalWeight(R.id.Buttons, 26);
                constraintSet2.applyTo(dialogBox);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title, 7);
                constraintSet3.setVerticalWeight(R.id.list_options_box, 7);
                constraintSet3.applyTo(dialog_content);
            }
        }
    }
}
