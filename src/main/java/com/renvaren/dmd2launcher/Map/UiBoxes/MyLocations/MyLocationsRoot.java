/*
 * Drives the saved-locations panel shown over the map. show inflates the layout once and wires its
 * listeners, then reads every saved location from the Room database on the write executor and
 * posts the result to the main thread, where loadLocationList binds it to the list and selects a
 * row. selectedLocation and selectedPosition are the state that every editor and action reads:
 * selecting a row fills the name, description, symbol and line switch, and each edit updates the
 * entity, queues a database update by id and refreshes the list. Most edits and deletes set
 * needsReload, which makes either bottom button reload map places before acting. toggleMinimize
 * switches between full and collapsed layouts, and closeBox detaches the view so the next show
 * inflates it again.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MyLocations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.RecorderWaypointCatAdapter;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.Map.UiBoxes.PoiSearch.PoiInterface;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Animations.Techniques;
import com.renvaren.dmd2launcher.Utils.Animations.YoYo;

import java.util.List;
import java.util.Objects;

import org.oscim.core.GeoPoint;

public class MyLocationsRoot {

    private final MapInstance mapInstance;
    /**
     * Receives the panel's save, close and collapse callbacks.
     */
    private final PoiInterface callingInterface;
    /**
     * Container the inflated panel is added to by show and removed from by closeBox.
     */
    private final ViewGroup toAttachBoxes;

    private ConstraintLayout dialogBox;
    private ConstraintLayout widget_details_box;
    private Space left_space;
    private ConstraintLayout dialog_back;
    private ConstraintLayout dialog_content;
    /**
     * Set by title, description, symbol and delete actions, and checked by both bottom buttons to
     * call loadLocationsToMap first.
     */
    private boolean needsReload = false;
    private InputMethodManager inputMethodManager;
    private ListView LocationsList;
    private LocationsListAdapter locationsListAdapter;
    private GridView appsGrid2;
    private AppCompatEditText name_input;
    private AppCompatImageView hide_keyboard_button;
    private AppCompatEditText description_input;
    private ConstraintLayout share_button;
    private SwitchMaterial show_line;
    private ConstraintLayout delete_button2;
    private AppCompatImageView color_circle;
    private ConstraintLayout navigate_button;
    private TextView navigate_button_text;

    /**
     * List position of the last clicked row; delete uses it to pick the row that was above the
     * deleted one.
     */
    private int selectedPosition = 0;

    private ConstraintLayout button_1;
    private ConstraintLayout button_2;

    private AppCompatTextView button_2_text;
    private AppCompatImageView minimize;
    private AppCompatTextView instructions;

    /**
     * The list read from the database and given to the adapter; delete removes entries from it
     * directly.
     */
    private List<EntityLocations> locationsLoaded;

    /**
     * Null until a row is clicked and again right after a delete, so every editor and action
     * checks it before writing.
     */
    private EntityLocations selectedLocation = null;
    /**
     * When true, clicking a row also animates the map to that location.
     */
    boolean minimized = false;
    /**
     * Null before the first show and after closeBox; show uses this to decide whether to inflate
     * and wire listeners.
     */
    private View inflatedView;


    public MyLocationsRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, PoiInterface callingInterface){
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.callingInterface = callingInterface;
    }

    /**
     * lastOpenPlace is passed to loadLocationList as a position counted among locations shown on
     * the map; 0 or less selects the first row.
     */
    public void show(int lastOpenPlace){

        // Listeners are wired only when a new view is inflated, so repeated show calls reuse the
        // same views, listeners and selection.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_my_locations_root, toAttachBoxes,false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
            left_space = inflatedView.findViewById(R.id.left_space);
            button_2_text = inflatedView.findViewById(R.id.button_2_text);
            instructions = inflatedView.findViewById(R.id.instructions);
            show_line = inflatedView.findViewById(R.id.show_line);
            // Applies the line toggle to the map at once, then persists it by id on the executor.
            show_line.setOnClickListener(v -> {

                if(selectedLocation!=null){
                    selectedLocation.setShowLineOnMap(show_line.isChecked());
                    if(show_line.isChecked()){

                        mapInstance.getGpxManager().addLocationLineOnMap(selectedLocation);
                    }
                    else{

                        mapInstance.getGpxManager().removeLocationLineOnMap(selectedLocation);
                    }
                    // Id and checked state are copied to locals so the background task writes the
                    // values from the moment of the click.
                    long locationId = selectedLocation.getId();
                    boolean showLine = show_line.isChecked();
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                        mapInstance.getDatabase().daoEntityLocations().updateShowLineOnMap(locationId,showLine);
                    });

                    locationsListAdapter.notifyDataSetChanged();
                }
            });






            hide_keyboard_button = inflatedView.findViewById(R.id.hide_keyboard_button);
            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);



            minimize = inflatedView.findViewById(R.id.minimize);
            // Runs the press animation, then posts the collapse or expand to the main thread.
            minimize.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(() -> {
                    toggleMinimize();
                });
            }, minimize));

            button_1 = inflatedView.findViewById(R.id.button_1);
            button_2 = inflatedView.findViewById(R.id.button_2);

            // Marks button_1 as selected, using left/right shaped drawables in landscape and
            // top/bottom ones in portrait.
            button_1.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }
                else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                // Reloads map places from the edited data before the save callback runs, but only
                // if an edit or delete happened.
                if(needsReload){
                    mapInstance.getUiManager().getPoiSearch().loadLocationsToMap();
                }
                Animate.buttonPressCallback(callingInterface::saveMyLocation,button_1);

            });
            // Mirrors button_1's highlighting, then closes the panel after the press animation.
            button_2.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }
                else{
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                if(needsReload){
                    mapInstance.getUiManager().getPoiSearch().loadLocationsToMap();
                }
                Animate.buttonPressCallback(() -> {

                    callingInterface.closeMyLocation(false);
                },button_2);

            });


            LocationsList = inflatedView.findViewById(R.id.appsGrid);
            name_input = inflatedView.findViewById(R.id.name_input);


            // Persists title edits. Selecting a row calls setText, which also fires this watcher
            // and queues a write of that location's own title.
            name_input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    if(selectedLocation!=null){

                        String title ="";
                        try {
                            title  = s.toString();
                        } catch (Exception ignored) {
                        }
                        // Empty text is not saved: clearing a title of "Camp" leaves "Camp" in the
                        // entity and database until a new character is typed.
                        if(!title.isEmpty()){

                            selectedLocation.setTitle(title);
                            String titleText = title;
                            long locationId = selectedLocation.getId();
                            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                                mapInstance.getDatabase().daoEntityLocations().updateTitle(locationId,titleText);
                            });
                            if(locationsListAdapter!=null){

                                locationsListAdapter.notifyDataSetChanged();
                            }
                            needsReload=true;

                        }

                    }
                }
            });

            name_input.setOnClickListener(v -> hide_keyboard_button.setVisibility(View.VISIBLE));
            // Shows the hide-keyboard button while the field has focus; losing focus hides both
            // the button and the soft keyboard.
            name_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {

                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);

                }
            });



            description_input = inflatedView.findViewById(R.id.description_input);
            description_input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Unlike the title, an empty description is saved.
                @Override
                public void afterTextChanged(Editable s) {
                    if(selectedLocation!=null){

                        selectedLocation.setDescription(s.toString());
                        long locationId = selectedLocation.getId();
                        String description = s.toString();
                        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                            mapInstance.getDatabase().daoEntityLocations().updateDescription(locationId,description);
                        });
                        if(locationsListAdapter!=null){

                            locationsListAdapter.notifyDataSetChanged();
                        }

                    }
                    // Set even when no location is selected.
                    needsReload=true;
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
            // name_input's window token also serves description_input, since both sit in the same
            // window.
            hide_keyboard_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(() -> {
                    inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                });

            }, hide_keyboard_button));
            color_circle = inflatedView.findViewById(R.id.color_circle);
            navigate_button = inflatedView.findViewById(R.id.navigate_button);
            navigate_button_text = inflatedView.findViewById(R.id.navigate_button_text);
            // Closes the panel first, then either hands the point to the trip planner as if it had
            // been long-pressed or opens the navigation choice dialog.
            navigate_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                callingInterface.closeMyLocation(true);
                if (selectedLocation != null) {


                    if(mapInstance.getTripPlannerState()){
                        mapInstance.getTripPlannerManager().screenLongPress(new GeoPoint(selectedLocation.getLatitude(),selectedLocation.getLongitude()));

                    }
                    else{
                        new NavigateChoiceDialog(mapInstance,new GeoPoint(selectedLocation.getLatitude(), selectedLocation.getLongitude()));
                    }

                }
            }, navigate_button));

            // The share action is bound to the view with id delete_button.
            share_button = inflatedView.findViewById(R.id.delete_button);
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post( ()->{

                shareLocation();
            }), share_button));
            // Opens the symbol grid; picking a symbol hides it again.
            color_circle.setOnClickListener(v -> Animate.buttonPressCallback(() -> appsGrid2.setVisibility(View.VISIBLE), color_circle));
            delete_button2 = inflatedView.findViewById(R.id.delete_button2);
            // Removes the location's map line and marker if they are shown, deletes the row by id
            // in the background, drops it from the loaded list and clears the selection, then
            // selects a neighbouring row.
            delete_button2.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post( ()->{

                if(selectedLocation !=null){

                    if(selectedLocation.getShowLineOnMap()){

                        mapInstance.getGpxManager().removeLocationLineOnMap(selectedLocation);
                    }

                    if(selectedLocation.getShowOnMap()){

                        mapInstance.getUiManager().getPoiSearch().setMyPlaceVisible(selectedLocation,false);
                    }

                    // Computed before the selection is cleared: deleting position 3 gives index 2,
                    // the row that was directly above.
                    int index = selectedPosition-1;
                    long locationId = selectedLocation.getId();
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {

                        mapInstance.getDatabase().daoEntityLocations().deleteById(locationId);
                    });

                    // locationsLoaded is the list handed to the adapter on each load, so removing
                    // from it and notifying updates the rows.
                    locationsLoaded.remove(selectedLocation);
                    selectedLocation =null;

                    if(locationsListAdapter!=null){

                        locationsListAdapter.notifyDataSetChanged();
                    }
                    // Deleting position 0 gives index -1, so the first row is selected instead,
                    // but only when the list view has more than one child view.
                    if(index>=0){

                        LocationsList.performItemClick(LocationsList.getAdapter().getView(index, null,null), index, LocationsList.getItemIdAtPosition(index));
                    }
                    else{
                        if(LocationsList.getChildCount()>1){

                            LocationsList.performItemClick(LocationsList.getAdapter().getView(0, null,null), 0, 0);
                        }
                    }
                }
                needsReload = true;
            }), delete_button2));

            // Symbol picker built from GpxUtils.getMyPlacesList, hidden until the color circle is
            // pressed.
            appsGrid2 = inflatedView.findViewById(R.id.appsGrid2);
            appsGrid2.setVisibility(View.GONE);
            RecorderWaypointCatAdapter adapter = new RecorderWaypointCatAdapter(mapInstance.getContext(), R.layout.map_dialog_recorder_waypoint_grid_item, GpxUtils.getMyPlacesList());
            appsGrid2.setAdapter(adapter);
            appsGrid2.setOnItemClickListener((parent, view, position, id) -> {
                hide_keyboard_button.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(name_input.getWindowToken(), 0);


                // A pick with no selected location does nothing beyond hiding the keyboard.
                WaypointTypes type = (WaypointTypes) parent.getItemAtPosition(position);
                if (selectedLocation != null) {
                    needsReload = true;
                    selectedLocation.setSymbol(type.getSymbolText());
                    appsGrid2.setVisibility(View.GONE);
                    // A null symbol text falls back to "other" when choosing the icon drawable.
                    color_circle.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(type.getSymbolText(), "other"))));
                    long locationId = selectedLocation.getId();
                    String symbol = selectedLocation.getSymbol();
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                        mapInstance.getDatabase().daoEntityLocations().updateSymbol(locationId,symbol);
                    });
                    if(locationsListAdapter!=null){

                        locationsListAdapter.notifyDataSetChanged();
                    }

                }
            });
        }

        // Kept invisible until the fade-in posted at the end of show, so the box does not flash
        // before the animation.
        dialogBox.setVisibility(View.INVISIBLE);


        // Hidden on every show, so a grid left open earlier starts closed.
        appsGrid2 = inflatedView.findViewById(R.id.appsGrid2);
        appsGrid2.setVisibility(View.GONE);

        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        // The query runs off the main thread, and the result is posted through a main-looper
        // handler because views may only be touched there.
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {

            List<EntityLocations> locationsList =  mapInstance.getDatabase().daoEntityLocations().getAllLocations();
            // A null or empty result posts nothing, so the instructions stay visible and the list
            // keeps any adapter it already had.
            if(locationsList!=null && !locationsList.isEmpty()) {
               mainThreadHandler.post(() -> {
                   instructions.setVisibility(View.INVISIBLE);
                   loadLocationList(locationsList,lastOpenPlace);
               });
            }
        });

        // The label follows the trip planner state at the moment show is called.
        if(navigate_button_text!=null){
            if(mapInstance.getTripPlannerState()){
                navigate_button_text.setText("Add To Planner");
            }
            else{
                navigate_button_text.setText(mapInstance.getContext().getString(R.string.map_long_press_point_navigate));
            }
        }

        // Removing first avoids the exception addView throws when the view still has a parent from
        // an earlier show.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);
        // Posted so the fade-in runs after the view is attached and laid out.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * selected counts only locations with getShowOnMap true; the selection it resolves to is
     * applied after the adapter is set.
     */
    private void loadLocationList(List<EntityLocations> locations,int selected){
        // A new list, or a newly inflated list view, needs a new adapter bound to it.
        boolean listChanged = locationsLoaded != locations || LocationsList.getAdapter() != locationsListAdapter;
        locationsLoaded=locations;
        if(locationsListAdapter ==null || listChanged) {

            locationsListAdapter = new LocationsListAdapter(mapInstance.getContext(), R.layout.list_line_icon_icon_text_text, locationsLoaded,mapInstance);
            LocationsList.setAdapter(locationsListAdapter);
            // Clicking a row makes it the selection and fills every editor from it; the setText
            // calls also fire the text watchers.
            LocationsList.setOnItemClickListener((parent, view, position, id) -> {
                EntityLocations location = (EntityLocations) parent.getItemAtPosition(position);
                selectedLocation = location;
                selectedPosition = position;

                if (selectedLocation != null) {

                    name_input.setText(location.getTitle());
                    description_input.setText(location.getDescription());
                    color_circle.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(location.getSymbol(), "other"))));
                    if(minimized){
                        mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(location.getLatitude(),location.getLongitude()),false);

                    }
                    show_line.setChecked(location.getShowLineOnMap());
                }

            });

            // Defers the initial selection to a later main-thread message, after the new adapter
            // has been set on the list.
            inflatedView.postDelayed(() -> {


                if (locationsLoaded != null && !locationsLoaded.isEmpty()) {

                    int index = 0;

                    // Example: selected 2 with showOnMap flags true, false, true, true: i0 is
                    // count 0, i1 is skipped, i2 is count 1, i3 is count 2 and matches, so index
                    // becomes 3. With no match, index stays 0.
                    if (selected > 0) {
                        button_2_text.setText(mapInstance.getContext().getString(R.string.close));

                        int indexfinal =0;

                        // The requested index counts only the locations shown on the map
                        for(int i =0; i<locations.size();i++){
                            EntityLocations item = locations.get(i);
                            if(item.getShowOnMap()){

                                if(selected == indexfinal){
                                    index=i;
                                    break;
                                }
                                indexfinal++;
                            }
                        }
                    }

                    LocationsList.requestFocusFromTouch();
                    // performItemClick runs the row listener so the editors fill as if the row had
                    // been tapped; the next lines mark and scroll to that row.
                    LocationsList.performItemClick(LocationsList.getAdapter().getView(index, null, null), index, LocationsList.getItemIdAtPosition(index));
                    LocationsList.getAdapter().getView(index, null, null).setActivated(true);
                    LocationsList.setItemChecked(index, true);
                    LocationsList.setSelectionFromTop(index, index);

                }
            }, 0);
        }
        else{
            // Same list and same adapter: only the rows are redrawn.
            locationsListAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Sends the title followed by a Google Maps query link, built from latitude and longitude
     * joined by a comma, through the system share chooser; it does nothing when no location is
     * selected.
     */
    private void shareLocation(){


        if(selectedLocation !=null){

            String lat = String.valueOf(selectedLocation.getLatitude());
            String lon = String.valueOf(selectedLocation.getLongitude());
            String latLng = selectedLocation.getTitle()+": https://maps.google.com/?q=" +lat+","+lon;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, latLng);
            sendIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        }
    }

    /**
     * Nulling inflatedView makes the next show inflate and wire a fresh view. Follow-location is
     * resumed even when no panel was shown.
     */
    public void closeBox(){
        if(inflatedView!=null){

            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
        }
        mapInstance.getMapControls().resumeFollowLocationStateOnly();
    }

    /**
     * Collapsing calls closeRoot, hides the details and button_1, and reshapes the constraints so
     * the map stays usable; expanding restores the full layout.
     */
    private void toggleMinimize(){

        if(!minimized) {

            callingInterface.closeRoot();
            button_2_text.setText(mapInstance.getContext().getString(R.string.close));
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            button_1.setVisibility(View.GONE);
            // Removes the darkened backdrop and stops it from taking clicks while collapsed.
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            // In landscape, the left space is removed, the right space gets most of the width and
            // the box's aspect ratio is dropped.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){

                left_space.setVisibility(View.GONE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space,120f);
                set.setDimensionRatio(R.id.dialog_box, "");
                set.applyTo(dialog_back);

            }
            else{

                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);

                // A top weight of 90 against a bottom weight of 0 pushes the collapsed box to the
                // bottom of the screen.
                set.setVerticalWeight(R.id.top_space,90f);
                set.setVerticalWeight(R.id.bottom_space,0f);
                set.setHorizontalWeight(R.id.left_space,0f);
                set.setHorizontalWeight(R.id.right_space,0f);
                set.applyTo(dialog_back);

                ConstraintSet buttonSet = new ConstraintSet();
                buttonSet.clone(dialogBox);
                buttonSet.setVerticalWeight(R.id.Buttons, 18);
                buttonSet.applyTo(dialogBox);
                ConstraintSet set4 = new ConstraintSet();
                set4.clone(dialog_content);
                set4.setVerticalWeight(R.id.dialog_title,8f);
                set4.setVerticalWeight(R.id.list_options_box,8f);
                set4.applyTo(dialog_content);
            }


        }
        else{
            // Restores the full-size weights: 1 for every space in portrait, and a right weight of
            // 3 with a 2:1.1 aspect ratio in landscape.
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            button_2.setVisibility(View.VISIBLE);
            button_1.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            widget_details_box.setVisibility(View.VISIBLE);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){

                left_space.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space,3f);
                set.setDimensionRatio(R.id.dialog_box, "2:1.1");
                set.applyTo(dialog_back);
            }
            else{
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space,1f);
                set.setVerticalWeight(R.id.bottom_space,1f);
                set.setHorizontalWeight(R.id.left_space,1f);
                set.setHorizontalWeight(R.id.right_space,1f);
                set.applyTo(dialog_back);
                ConstraintSet buttonSet = new ConstraintSet();
                buttonSet.clone(dialogBox);
                buttonSet.setVerticalWeight(R.id.Buttons, 26);
                buttonSet.applyTo(dialogBox);
                ConstraintSet set4 = new ConstraintSet();
                set4.clone(dialog_content);
                set4.setVerticalWeight(R.id.dialog_title,7f);
                set4.setVerticalWeight(R.id.list_options_box,7f);
                set4.applyTo(dialog_content);
            }
        }
    }

}
