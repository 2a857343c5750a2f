/*
 * Shows a map overlay for finding points of interest: a category grid, a result list with a detail
 * panel, and buttons to navigate to, save, share or call the chosen place. A category tap or a
 * name search reads the POI databases stored next to each loaded map file on a background thread.
 * Results are posted back to the main thread, where showPoiList and ProcessPoiClick fill the list
 * and the details and place a flag pin on the map. uiListMode, dialogLevel, sectionFocus,
 * buttonSelection and poiOption record which screen and control is active, and doControllerAction
 * drives the same handlers from a remote controller.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.PoiSearch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.SourceManager;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Animations.Techniques;
import com.renvaren.dmd2launcher.Utils.Animations.YoYo;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.mapsforge.poi.storage.WhitelistPoiCategoryFilter;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class PoiRoot {

    /**
     * Parent layout that the overlay is added to in show and removed from in closeBox.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Owner callback: Open calls showMyLocations on it, and closeBox calls nullifyRoot on it after
     * detaching the view.
     */
    private final PoiInterface poiInterface;
    private final MapInstance mapInstance;

    /**
     * Only stores the collaborators; no view is inflated or looked up until the first call to
     * show.
     */
    public PoiRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, PoiInterface poiInterface){
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.poiInterface = poiInterface;
    }

    /**
     * Null means the overlay is not attached. show inflates the layout when this is null, closeBox
     * sets it back to null, and main-thread posts from finished searches check it before touching
     * views.
     */
    private View inflatedView;
    private ConstraintLayout dialogBox;
    private AppCompatImageView minimize;
    private GridView AppsGrid;
    /**
     * True while the result list is on screen. The Close handler reads it to decide between going
     * back to the category grid and closing the whole box.
     */
    private boolean uiListMode = false;
    /**
     * Marker layer created lazily by getWaypointItemizedMarkers. item is the single flag currently
     * on it, and addPinOnMap replaces it on each selection.
     */
    private ItemizedLayer pointPin;
    private MarkerItem item;
    /**
     * Centre point for every search and distance. show sets it to the point it is given, and
     * searchByName replaces it with the device location. Background search tasks read it while
     * they run.
     */
    private GeoPoint locationToSearch = null;
    /**
     * Category whose ids build the whitelist filter. It is null while the grid is shown;
     * searchByName only uses it when dialogLevel is not 1.
     */
    private PoiCategory selectedCat;
    /**
     * The currently open name-input dialog. It is kept so that a second press of button_3, or the
     * dialog's own answer, closes the previous instance first.
     */
    public DMDDialog searchByNameDialog = null;
    private ConstraintLayout Open;
    private ConstraintLayout Close;
    private Space left_space;
    private ConstraintLayout poi_list_container;
    private ProgressBar loading_spinner;
    private ListView poiList;
    /**
     * Backing list of the result adapter. showPoiList appends to it on the main thread,
     * checkCollectedPOI merges into it under poiListLock, and each new search clears it first.
     */
    private List<PoiWrapper> collectedPoiWrapped;
    /**
     * The place that the pin, the detail panel and all four action buttons work on. Each action
     * method does nothing while this is null.
     */
    private PoiWrapper selectedPoiWrapper;
    private PoiListAdapter poiListAdapter;
    /**
     * Stays false until showPoiList's programmatic first selection has run. After that, only user
     * taps on the list dim the box through setBoxVisibility.
     */
    private boolean firstTrackClicked = false;
    /**
     * Tracks whether toggleMinimize has collapsed the box. The Close handler and the controller
     * key handling un-minimize or minimize depending on this flag.
     */
    private boolean minimized = false;
    private ConstraintLayout widget_details_box;
    private AppCompatTextView poi_name;
    private AppCompatTextView poi_address;
    private AppCompatTextView poi_phone;
    private AppCompatTextView poi_url;
    private AppCompatTextView distance_text;
    private ConstraintLayout dialog_content;
    private ConstraintLayout dialog_back;
    private ConstraintLayout delete_button;
    private ConstraintLayout share_button;
    private ConstraintLayout show_button;
    private ConstraintLayout advanced_button;
    private AppCompatTextView button_2_text;
    private TextView delete_button_text;
    private AppCompatTextView button_3_text;
    private ConstraintLayout button_3;
    /**
     * Handler that holds the pending alpha restore from setBoxVisibility, so that a newer call can
     * cancel the older restore.
     */
    private Handler delayedBoxTransparency = null;
    /**
     * Guards collectedPoiWrapped between the merge loop on the search thread and the addAll and
     * sort steps posted to the main thread.
     */
    private final Object poiListLock = new Object();

    /**
     * Opens the overlay centred on location. The first call, and the first call after closeBox,
     * inflates and wires the views; later calls reuse them. Every accepted call resets button_3 to
     * coordinate entry and re-attaches the view with a fade-in.
     */
    public void show(GeoPoint location){

        // Each show starts in grid mode, so the Close button closes the box instead of going back.
        uiListMode = false;

        // A point at exactly 0,0 latitude and longitude is read as having no location fix yet. For
        // example, show(new GeoPoint(0,0)) only shows a toast and leaves the box as it is.
        if(location.getLatitude() == 0 && location.getLongitude() == 0){

            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet),Toast.LENGTH_SHORT).show();

        }else {

            locationToSearch = location;
            // Clearing the category makes a later name search from the grid use the root category,
            // because searchByName checks dialogLevel and selectedCat.
            selectedCat = null;

            // Views and listeners are wired only when no layout is attached. After closeBox sets
            // inflatedView to null, this block runs again on the next show and looks up a fresh
            // set of views.
            if (inflatedView == null) {
                inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.poisearch_root, toAttachBoxes, false);

                dialogBox = inflatedView.findViewById(R.id.dialog_box);

                poi_list_container = inflatedView.findViewById(R.id.poi_list_container);

                // The list area, with its spinner, list and detail box, stays hidden until a
                // category or name search switches the box to list mode.
                poi_list_container.setVisibility(View.INVISIBLE);

                loading_spinner = inflatedView.findViewById(R.id.loading_spinner);
                poiList = inflatedView.findViewById(R.id.poiList);

                widget_details_box = inflatedView.findViewById(R.id.widget_details_box);

                poi_name = inflatedView.findViewById(R.id.poi_name);
                poi_address = inflatedView.findViewById(R.id.poi_address);
                poi_phone = inflatedView.findViewById(R.id.poi_phone);
                poi_url = inflatedView.findViewById(R.id.poi_url);

                button_3_text = inflatedView.findViewById(R.id.button_3_text);
                button_3_text.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates));

                // Each handler plays the press animation and then posts the action to the main
                // thread handler, so the action runs after the current touch event has finished.
                poi_url.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::VisitURL),poi_url));

                distance_text = inflatedView.findViewById(R.id.distance_text);

                minimize = inflatedView.findViewById(R.id.minimize);
                minimize.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::toggleMinimize), minimize));

                // Minimizing is offered only in list mode; showPoiList and checkCollectedPOI make
                // this button visible once results exist.
                minimize.setVisibility(View.INVISIBLE);

                delete_button = inflatedView.findViewById(R.id.delete_button);
                delete_button_text = inflatedView.findViewById(R.id.delete_button_text);
                show_button = inflatedView.findViewById(R.id.show_button);
                share_button = inflatedView.findViewById(R.id.share_button);
                advanced_button = inflatedView.findViewById(R.id.advanced_button);

                button_2_text = inflatedView.findViewById(R.id.button_2_text);

                // The ids do not match the actions: delete_button runs navigatePoi, show_button
                // runs searchPOIOnline (the save dialog), share_button runs sharePoi, and
                // advanced_button runs callPoi. Keep this mapping in mind when editing the layout
                // or the controller cycle.
                delete_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::navigatePoi), delete_button));
                show_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::searchPOIOnline), show_button));
                share_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::sharePoi), share_button));
                advanced_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::callPoi), advanced_button));

                Open = inflatedView.findViewById(R.id.button_1);

                // Highlights Open and unhighlights the other two buttons. Landscape uses left,
                // centre and right drawables; portrait uses top, centre and bottom. It then asks
                // the owner to show saved locations.
                Open.setOnClickListener(view -> {

                    if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    }else {
                        button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    }

                    Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                        poiInterface.showMyLocations();

                    }),Open);
                });

                // button_3 is looked up after Open's listener is attached. That listener only
                // reads button_3 when it is clicked, so the lookup order does not matter.
                button_3 = inflatedView.findViewById(R.id.button_3);

                Close = inflatedView.findViewById(R.id.button_2);

                // Close has two roles. In list mode it works as Back and restores the grid. In
                // grid mode it closes the box, first sending screenLongPress(null) when the trip
                // planner is active.
                Close.setOnClickListener(view -> {

                    if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                    }else{
                        button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                        Close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    }

                    Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                        selectedCat = null;

                        // Going back un-minimizes first, so the buttons and details hidden by
                        // minimizing reappear. It then restores the grid, resets the controller
                        // state to grid focus, and puts coordinate entry back on button_3, which
                        // showCatContent had replaced with name search.
                        if(uiListMode) {
                            if(minimized) toggleMinimize();
                            uiListMode = false;
                            button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                            if (AppsGrid != null) {
                                AppsGrid.setVisibility(View.VISIBLE);
                            }
                            if(poi_list_container != null) poi_list_container.setVisibility(View.INVISIBLE);
                            if(loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
                            if(poiList != null) poiList.setVisibility(View.INVISIBLE);
                            if(widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
                            if(minimize != null) minimize.setVisibility(View.INVISIBLE);

                            dialogLevel = 1;
                            sectionFocus = 2;
                            buttonSelection = 1;
                            poiOption = 0;

                            button_3_text.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates));

                            button_3.setOnClickListener(view1 -> {

                                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                    button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                                }else{
                                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                                    button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                                }

                                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                                    // Coordinate input opens only when the device location exists
                                    // and is not exactly 0,0; otherwise a toast is shown and the
                                    // box stays open.
                                    if(mapInstance.location != null && (mapInstance.location.getLatitude() != 0 || mapInstance.location.getLongitude() != 0)) {
                                        closeBox(true);
                                        mapInstance.getUiManager().showCoordinateInput();
                                    }else{
                                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet),Toast.LENGTH_SHORT).show();
                                    }
                                }),button_3);

                            });

                            Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);

                        }else{

                            // In trip planner mode the planner is notified with a null point
                            // before the box closes; outside that mode the box simply closes and
                            // follow-location resumes.
                            if(mapInstance.getTripPlannerState()){
                                mapInstance.getTripPlannerManager().screenLongPress(null);
                            }

                            closeBox(true);
                        }

                    }),Close);
                });

                AppsGrid = inflatedView.findViewById(R.id.appsGrid);
                AppsGrid.setVisibility(View.VISIBLE);

                // The grid shows the categories supplied by the POI search object. The click
                // handler below treats position 0 as a place search rather than a category.
                PoiCatAdapter adapter = new PoiCatAdapter(mapInstance.getContext(),R.layout.poisearch_cat_item,mapInstance.getUiManager().getPoiSearch().getPoiCategories());
                AppsGrid.setAdapter(adapter);

                dialogLevel = 1;
                sectionFocus = 2;
                poiOption = 0;

                // Selects and highlights the first cell after layout. If no cell view exists at
                // that moment, controller focus falls back to the Open button, with sectionFocus 1
                // and buttonSelection 1.
                AppsGrid.requestFocusFromTouch();
                AppsGrid.setSelection(0);
                AppsGrid.post(() -> {
                    if(AppsGrid.getSelectedView()!=null) {
                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                    }else{
                        dialogLevel = 1;
                        sectionFocus = 1;
                        buttonSelection = 1;
                        poiOption = 0;
                        if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        }else {
                            Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        }
                    }});

                AppsGrid.setOnItemClickListener((parent, view12, position, id) -> {


                    // Position 0 closes the box without resuming follow and then needs a licence.
                    // Without one, it shows a purchase toast and dialog; with one and a non-zero
                    // device location, it opens place search at that location.
                    if(position == 0) {

                        closeBox(false);
                        if(!mapInstance.getLicensed()){
                            Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
                            mapInstance.getModulesController().getMap().startPurchaseDialog();
                        }else {

                            if(mapInstance.location != null && (mapInstance.location.getLatitude() != 0 || mapInstance.location.getLongitude() != 0)) {
                                GeoPoint point = new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude());
                                mapInstance.getUiManager().getPlaceSearch().show(point);
                            }else{
                                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet),Toast.LENGTH_SHORT).show();
                            }
                        }

                    }else {

                        // A category search needs getLoadedMaps to be non-null and to hold more
                        // than one entry. With zero maps or one map, a toast reports that no
                        // offline map is loaded and the grid stays.
                        if (mapInstance.getSourceManager().getLoadedMaps() != null && !mapInstance.getSourceManager().getLoadedMaps().isEmpty() && mapInstance.getSourceManager().getLoadedMaps().size() > 1) {
                            showCatContent((PoiCategory) parent.getItemAtPosition(position));
                        } else {
                            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_offline_map_loaded), Toast.LENGTH_LONG).show();
                        }
                    }

                });
            }

            // This runs on every accepted show, so button_3 always starts as coordinate entry even
            // if an earlier session left it set to name search.
            button_3_text.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates));

            button_3.setOnClickListener(view1 -> {


                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                }else{
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                }

                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                    if(mapInstance.location != null && (mapInstance.location.getLatitude() != 0 || mapInstance.location.getLongitude() != 0)) {
                        closeBox(true);
                        mapInstance.getUiManager().showCoordinateInput();
                    }else{
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                    }
                }),button_3);

            });

            // The view is hidden, removed and re-added, so it is attached only once and sits last
            // among the parent's children. The 150 ms fade-in is posted so it plays after layout
            // and then makes the box visible.
            dialogBox.setVisibility(View.INVISIBLE);
            toAttachBoxes.removeView(inflatedView);
            toAttachBoxes.addView(inflatedView);

            inflatedView.post(() -> {
                YoYo.with(Techniques.FadeIn)
                        .duration(150)
                        .repeat(0)
                        .playOn(dialogBox);
                dialogBox.setVisibility(View.VISIBLE);});
        }

        // The label is refreshed whenever the buttons were looked up earlier, including on the
        // no-location path. In planner mode the text is the literal "Add To Planner", matching
        // navigatePoi, which then sends the point to the planner.
        if(delete_button!=null){
            if(mapInstance.getTripPlannerState()){
                delete_button_text.setText("Add To Planner");
            }else{
                delete_button_text.setText(mapInstance.getContext().getString(R.string.map_long_press_point_navigate));
            }

        }
    }

    /**
     * Switches to list mode for one category: it shows the spinner, repurposes button_3 as name
     * search, scans every POI file on runInSingleThread_1, and then posts either the sorted list
     * or a fallback to the grid with a toast.
     */
    private void showCatContent(PoiCategory poiCat){

        // Old rows are cleared and the adapter is notified, so stale results disappear while the
        // spinner runs.
        if(collectedPoiWrapped!=null) {
            collectedPoiWrapped.clear();
        }

        if(poiListAdapter!=null){
            poiListAdapter.notifyDataSetChanged();
        }

        button_3_text.setText(mapInstance.getContext().getString(R.string.map_poi_type_name));

        // In list mode, button_3 opens a text input dialog. Any dialog still open is closed first,
        // so only one is ever tracked in searchByNameDialog.
        button_3.setOnClickListener(view1 -> {

            if(searchByNameDialog!=null){
                searchByNameDialog.close();
                searchByNameDialog = null;
            }

            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {

                dialogOutput output = input -> {

                    if(searchByNameDialog!=null){
                        searchByNameDialog.close();
                        searchByNameDialog = null;
                    }

                    // An answer equal to the localized cancel text, or an empty answer, is
                    // ignored. Trailing whitespace is stripped; if the text then ends with a dot,
                    // every dot is removed, so "St. Mary." becomes "St Mary".
                    if(!input.equals(mapInstance.getContext().getResources().getString(R.string.cancel)) && !input.isEmpty()) {

                        String correctedInput = input.stripTrailing();
                        if(correctedInput.endsWith(".")){
                            correctedInput = correctedInput.replace(".","");
                        }

                        searchByName(correctedInput);
                    }
                };

                searchByNameDialog = mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(output,mapInstance.getContext().getResources().getString(R.string.map_poi_search_dialog_title),"",mapInstance.getContext().getResources().getString(R.string.map_poi_search_button),mapInstance.getContext().getResources().getString(R.string.cancel),"", AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_pin_greenflag),false,true,true);

            }),button_3);
        });

        // dialogLevel 2 points controller keys at the list, and makes searchByName filter by
        // selectedCat instead of the root category.
        dialogLevel = 2;
        poiOption = 0;

        selectedCat = poiCat;

        if(AppsGrid!=null) AppsGrid.setVisibility(View.INVISIBLE);
        if(poi_list_container != null) poi_list_container.setVisibility(View.VISIBLE);
        if(loading_spinner != null)  loading_spinner.setVisibility(View.VISIBLE);
        if(poiList != null) poiList.setVisibility( View.INVISIBLE);
        if(widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
        if(minimize != null) minimize.setVisibility(View.INVISIBLE);


        // Handler bound to the main looper, so the posts below update views on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        // The whole scan runs off the main thread on runInSingleThread_1. It reads selectedCat and
        // locationToSearch as they are when it runs, not when the tap happened.
        mapInstance.runInSingleThread_1(() -> {

            List<PoiWrapper> collectedPoiWrapped1 = new ArrayList<>();

            List<File> loadedPoiFiles = new ArrayList<>();

            // Each POI path comes from its map path by replacing "osm.map" with "osm.poi", so
            // "/maps/x.osm.map" becomes "/maps/x.osm.poi". Paths containing "world" are skipped.
            for (File f : mapInstance.getSourceManager().getLoadedMaps()){

                if(!f.getAbsolutePath().contains("world")) {
                    String modifiedPath = f.getAbsolutePath().replace("osm.map","osm.poi");
                    loadedPoiFiles.add(new File(modifiedPath));
                }
            }

            if (!loadedPoiFiles.isEmpty()) {
                for (File file : loadedPoiFiles) {
                    Collection<PointOfInterest> collectionFile = new ArrayList<>();

                    // Each database is opened read-only for one file and closed after its query,
                    // whether or not the query succeeded.
                    PoiPersistenceManager pois = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);

                    try {

                        PoiFileInfo poiInfo = pois.getPoiFileInfo();

                        // A file is queried only when its database is valid and its bounds contain
                        // the search point; any other file adds nothing.
                        if (pois.isValidDataBase() && locationToSearch != null && poiInfo.bounds.contains(locationToSearch.getLatitude(),locationToSearch.getLongitude())) {

                            PoiCategoryManager categoryManager = pois.getCategoryManager();
                            PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();

                            // Defaults are a radius of 30000 and 30 items. Each id adds its
                            // category to the whitelist, and ids containing certain words change
                            // both values. Later ids overwrite earlier ones, so ids
                            // ["Fuel","Repair"] end at 50000 and 20.
                            int maxItems = 30;
                            int radius = 30000;

                            for (String s : selectedCat.getIds()){
                                // An id containing "EV Charging" adds a fixed category ID instead
                                // of a title lookup, and raises the values to 100000 and 50.
                                if(s.contains("EV Charging")){
                                    filter.addCategory(categoryManager.getPoiCategoryByID(112));
                                    radius = 100000;
                                    maxItems = 50;
                                }else {
                                    filter.addCategory(categoryManager.getPoiCategoryByTitle(s));
                                }
                                if(s.contains("Fuel")){
                                    radius = 25000;
                                    maxItems = 40;
                                }else  if(s.contains("Restaurant") || s.contains("Cafes")){
                                    radius = 25000;
                                    maxItems = 40;
                                }else  if(s.contains("Repair")){
                                    radius = 50000;
                                    maxItems = 20;
                                }else  if(s.contains("Rental")){
                                    radius = 50000;
                                    maxItems = 25;
                                }else  if(s.contains("Camping")){
                                    radius = 60000;
                                    maxItems = 30;
                                }else  if(s.contains("Hospital")){
                                    radius = 100000;
                                    maxItems = 30;
                                }
                            }

                            if(locationToSearch!=null) {

                                 {
                                    Collection<PointOfInterest> collectionAct = pois.findNearPosition(new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), radius, filter,
                                            null,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()),maxItems,true);

                                    // When fewer than two places come back, the query repeats with
                                    // three times the radius and the same limit; for example, Fuel
                                    // goes from 25000 to 75000.
                                    if(collectionAct.size() < 2){
                                        collectionAct = pois.findNearPosition(new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), radius*3, filter,
                                                null,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()),maxItems,true);
                                    }

                                    if (!collectionAct.isEmpty())
                                        collectionFile.addAll(collectionAct);

                                }
                            }else{

                                Collection<PointOfInterest> collectionAct = pois.findInRect(poiInfo.bounds, filter, null,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), maxItems, true);
                                if (collectionAct != null && !collectionAct.isEmpty()){
                                    collectionFile.addAll(collectionAct);
                                }
                            }
                        }

                    } catch (Exception e) {

                    }

                    // Closed on both paths, because the catch above swallows any query exception
                    // and leaves collectionFile with what it had gathered.
                    pois.close();


                    if (!collectionFile.isEmpty()){

                        for(PointOfInterest pin: collectionFile){
                            // Places without a name are skipped, because the duplicate test and
                            // the list rows both rely on the name.
                            if(pin.getName()!=null) {

                                if (locationToSearch == null) {
                                    PoiWrapper pin_added = new PoiWrapper(pin, 0, SourceManager.getLatinLanguage(file.getName().replace("osm.poi", "osm.map"), mapInstance.getPreferencesManagerMap().getMapLanguageMode()));
                                    collectedPoiWrapped1.add(pin_added);
                                } else {

                                    boolean skip = false;
                                    // A place counts as a duplicate when an entry from an earlier
                                    // file has the same name and exactly equal latitude and
                                    // longitude. The scan is linear over the list gathered so far.
                                    for (PoiWrapper pw : collectedPoiWrapped1) {
                                        if (pw.getPointOfInterest().getName().equals(pin.getName()) &&
                                                pw.getPointOfInterest().getLatitude() == pin.getLatitude() && pw.getPointOfInterest().getLongitude() == pin.getLongitude()) {
                                            skip = true;
                                            break;
                                        }
                                    }
                                    if (!skip) {
                                        // The distance is measured from locationToSearch with both
                                        // altitudes passed as 0. The display language comes from
                                        // SourceManager.getLatinLanguage, using the matching map
                                        // file name and the map language preference.
                                        PoiWrapper pin_added = new PoiWrapper(pin, GpxUtils.Distance(locationToSearch.getLatitude(), locationToSearch.getLongitude(), 0, pin.getLatitude(), pin.getLongitude(), 0), SourceManager.getLatinLanguage(file.getName().replace("osm.poi", "osm.map"), mapInstance.getPreferencesManagerMap().getMapLanguageMode()));
                                        collectedPoiWrapped1.add(pin_added);
                                    }
                                }
                            }
                        }

                    }
                }

                if(!collectedPoiWrapped1.isEmpty()){

                    // Sorted by ascending distance across all files, then cut to the nearest 100;
                    // with 130 places, entries 100 to 129 are dropped.
                    Comparator<PoiWrapper> comparator = Comparator.comparingDouble(PoiWrapper::getDistance);
                    collectedPoiWrapped1.sort(comparator);

                    //drop the rest
                    if(collectedPoiWrapped1.size() > 100){
                        collectedPoiWrapped1.subList(100, collectedPoiWrapped1.size()).clear();
                    }

                    handler.post(() -> {
                        // Results are shown only while mapInstance.isResumed. If the map is
                        // paused, the post does nothing and the spinner stays as it was.
                        if(collectedPoiWrapped1 != null && !collectedPoiWrapped1.isEmpty() && mapInstance.isResumed) {
                            showPoiList(collectedPoiWrapped1,0);
                        }
                    });
                }else{

                    // No named place in any file: the grid is restored, Close becomes a close
                    // button again, and a no-result toast is shown.
                    handler.post(() -> {

                        uiListMode = false;
                        button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                        if (AppsGrid != null) {
                            AppsGrid.setVisibility(View.VISIBLE);
                        }
                        if(poi_list_container != null) poi_list_container.setVisibility(View.INVISIBLE);
                        if(loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
                        if(poiList != null) poiList.setVisibility(View.INVISIBLE);
                        if(widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
                        if(minimize != null) minimize.setVisibility(View.INVISIBLE);

                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
                    });
                }
            }else{
                // The same fallback applies when every loaded map was skipped and there is no POI
                // file to search.
                handler.post(() -> {

                    uiListMode = false;
                    button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                    if (AppsGrid != null) {
                        AppsGrid.setVisibility(View.VISIBLE);
                    }
                    if(poi_list_container != null) poi_list_container.setVisibility(View.INVISIBLE);
                    if(loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
                    if(poiList != null) poiList.setVisibility(View.INVISIBLE);
                    if(widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
                    if(minimize != null) minimize.setVisibility(View.INVISIBLE);

                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
                });
            }
        });

    }

    /**
     * Searches every POI file for places whose names contain keyWord, centred on the device
     * location. It needs a non-empty keyword and a location that is not exactly 0,0; otherwise it
     * only shows a toast. Each file gets three background queries, and each batch of hits goes
     * through checkCollectedPOI.
     */
    private void searchByName(String keyWord){
        if(keyWord != null && !keyWord.isEmpty() && mapInstance.location != null && (mapInstance.location.getLatitude() != 0 || mapInstance.location.getLongitude() != 0)) {

            // A fresh list is created only the first time. Later searches clear the existing list
            // and notify the adapter, so the old rows vanish before new batches arrive.
            if(collectedPoiWrapped!=null) {
                collectedPoiWrapped.clear();
                if(poiListAdapter!=null){
                    poiListAdapter.notifyDataSetChanged();
                }
            }else{
                collectedPoiWrapped = new ArrayList<>();
            }

            // The search centre moves to the device location, so distances in a name search are
            // measured from the user rather than from the point given to show.
            locationToSearch = new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude());

            if(AppsGrid!=null) AppsGrid.setVisibility(View.INVISIBLE);
            if(poi_list_container != null) poi_list_container.setVisibility(View.VISIBLE);
            if(loading_spinner != null)  loading_spinner.setVisibility(View.VISIBLE);
            if(poiList != null) poiList.setVisibility( View.INVISIBLE);
            if(widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
            if(minimize != null) minimize.setVisibility(View.INVISIBLE);

            // This outer task builds the file list and then starts three runInBackgroundSlowMulti
            // tasks per file. Those tasks may finish in any order, and each merges its hits
            // through checkCollectedPOI.
            mapInstance.runInSingleThread_1(() -> {
                List<File> loadedPoiFiles = new ArrayList<>();
                if (mapInstance.getSourceManager() != null && mapInstance.getSourceManager().getLoadedMaps() != null) {
                    for (File f : mapInstance.getSourceManager().getLoadedMaps()){
                        if(!f.getAbsolutePath().contains("world")) {
                            String modifiedPath = f.getAbsolutePath().replace("osm.map","osm.poi");
                            loadedPoiFiles.add(new File(modifiedPath));
                        }
                    }
                }

                if (!loadedPoiFiles.isEmpty()) {

                    for (File file : loadedPoiFiles) {

                        //By Point Of Interest Tag Strict
                        mapInstance.runInBackgroundSlowMulti(() -> {
                            PoiPersistenceManager pois = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                            if (pois.isValidDataBase()) {
                                PoiCategoryManager categoryManager = pois.getCategoryManager();

                                PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();

                                List<Tag> search = new ArrayList<>();
                                // The keyword goes to findNearPosition as a one-tag pattern list
                                // with key "*". Name matching is checked again in
                                // checkCollectedPOI.
                                Tag tag = new Tag("*",keyWord);
                                search.add(tag);

                                try {
                                    // A search started from the grid (dialogLevel 1) whitelists
                                    // the file's root category; one started from a category list
                                    // whitelists only the selected category's titles.
                                    if (dialogLevel == 1) {
                                        filter.addCategory(categoryManager.getRootCategory());
                                    } else {
                                        if (selectedCat != null) {
                                            for (String s : selectedCat.getIds()) {
                                                filter.addCategory(categoryManager.getPoiCategoryByTitle(s));
                                            }
                                        }
                                    }

                                    Collection<PointOfInterest> collectionNear = null;

                                    // First pass: the 10 closest matches within a radius of 50000
                                    // around the search centre, ordered from that point.
                                    int maxItems = 10;
                                    int radius = 50000;

                                    collectionNear = pois.findNearPosition(new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), radius, filter,
                                            search,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()),maxItems,true);

                                    if (collectionNear != null && !collectionNear.isEmpty()){
                                        checkCollectedPOI(file, collectionNear, keyWord);
                                    }

                                }catch (Exception e){
                                }
                            }
                            pois.close();
                        });



                        //By Point Of Interest Tag Large
                        mapInstance.runInBackgroundSlowMulti(() -> {
                            PoiPersistenceManager pois = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                            if (pois.isValidDataBase()) {
                                PoiCategoryManager categoryManager = pois.getCategoryManager();

                                PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();

                                List<Tag> search = new ArrayList<>();
                                Tag tag = new Tag("*",keyWord);
                                search.add(tag);

                                try {
                                    if (dialogLevel == 1) {
                                        filter.addCategory(categoryManager.getRootCategory());
                                    } else {
                                        if (selectedCat != null) {
                                            for (String s : selectedCat.getIds()) {
                                                filter.addCategory(categoryManager.getPoiCategoryByTitle(s));
                                            }
                                        }
                                    }

                                    Collection<PointOfInterest> collectionNear = null;

                                    // Second pass widens the radius to 300000 and the limit to 30,
                                    // so farther matches still show when the near pass finds few.
                                    int maxItems = 30;
                                    int radius = 300000;

                                    collectionNear = pois.findNearPosition(new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), radius, filter,
                                            search,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()),maxItems,true);

                                    if (collectionNear != null && !collectionNear.isEmpty()){
                                        checkCollectedPOI(file, collectionNear, keyWord);
                                    }

                                }catch (Exception e){
                                }
                            }
                            pois.close();
                        });


                        //By Point Of Interest Tag Max Size
                        mapInstance.runInBackgroundSlowMulti(() -> {
                            PoiPersistenceManager pois = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);

                            if (pois.isValidDataBase()) {
                                PoiCategoryManager categoryManager = pois.getCategoryManager();

                                PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();

                                List<Tag> search = new ArrayList<>();
                                Tag tag = new Tag("*",keyWord);
                                search.add(tag);

                                try {
                                    if (dialogLevel == 1) {
                                        filter.addCategory(categoryManager.getRootCategory());
                                    } else {
                                        if (selectedCat != null) {
                                            for (String s : selectedCat.getIds()) {
                                                filter.addCategory(categoryManager.getPoiCategoryByTitle(s));
                                            }
                                        }
                                    }

                                    Collection<PointOfInterest> collectionNear = null;

                                    PoiFileInfo poiInfo = pois.getPoiFileInfo();

                                    // Third pass covers the whole file. Degree spans are scaled by
                                    // 111320 and the larger one is divided by 1.5 to give a radius
                                    // from the bounds centre. Spans of 3 and 2 degrees give 333960
                                    // and 222640, so the radius is 222640 and the limit is 50.
                                    double latSpanMeters = 111320.0 * poiInfo.bounds.getLatitudeSpan(); // Approximation for latitude

                                    double lonSpanMeters = 111320.0 * poiInfo.bounds.getLongitudeSpan(); // Approximation for longitude

                                    int maxItems = 50;
                                    int radius;

                                    if(latSpanMeters > lonSpanMeters){
                                        radius = (int) (latSpanMeters/1.5);
                                    }else{
                                        radius = (int) (lonSpanMeters/1.5);
                                    }

                                    collectionNear = pois.findNearPosition(poiInfo.bounds.getCenterPoint(), radius, filter,
                                            search,poiInfo.bounds.getCenterPoint(),maxItems,true);

                                    if (collectionNear != null && !collectionNear.isEmpty()){
                                        checkCollectedPOI(file, collectionNear, keyWord);
                                    }

                                }catch (Exception e){
                                }
                            }
                            pois.close();
                        });

                    }
                }else{
                    // Posted because this branch runs on the background thread, and toasts need
                    // the main thread.
                    mapInstance.getMainThreadHandler().post(() -> Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show());
                }
            });

        }else{
            // This toast runs on the caller's thread, which is the main thread when the call comes
            // from the input dialog.
            Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_poi_not_a_valid_keyword), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on runInSingleThread_1. It keeps the places from one batch whose names match the
     * keyword, drops those already in collectedPoiWrapped, sorts and trims the rest, and posts
     * them to the main thread to merge, re-rank and select the best match.
     */
    private void checkCollectedPOI(File file, Collection<PointOfInterest> collectionAct, String keyWord){

        mapInstance.runInSingleThread_1(() -> {

            if (!collectionAct.isEmpty()) {

                List<PoiWrapper> newPoiWrapped = new ArrayList<>();

                synchronized (poiListLock) {
                for (PointOfInterest pin : collectionAct) {

                    // A place matches when its default name, its "en" name, or its name for the
                    // device locale's country code contains the keyword, ignoring case. The
                    // keyword "bar" matches "Sky Bar".
                    if (pin.getName() != null && (pin.getName().toLowerCase().contains(keyWord.toLowerCase()) || pin.getName("en").toLowerCase().contains(keyWord.toLowerCase()) || pin.getName(mapInstance.getContext().getResources().getConfiguration().locale.getCountry()).toLowerCase().contains(keyWord.toLowerCase()))) {

                        // Duplicates are checked against entries already merged into
                        // collectedPoiWrapped, using the same rule as in showCatContent: the same
                        // name and exactly equal latitude and longitude.
                        if (!collectedPoiWrapped.isEmpty()) {
                            boolean skip = false;
                            for (PoiWrapper pw : collectedPoiWrapped) {
                                if (pw.getPointOfInterest().getName().equals(pin.getName()) &&
                                        pw.getPointOfInterest().getLatitude() == pin.getLatitude() && pw.getPointOfInterest().getLongitude() == pin.getLongitude()) {
                                    skip = true;
                                    break;
                                }
                            }
                            if (!skip) {
                                PoiWrapper pin_added = new PoiWrapper(pin, GpxUtils.Distance(locationToSearch.getLatitude(), locationToSearch.getLongitude(), 0, pin.getLatitude(), pin.getLongitude(), 0), SourceManager.getLatinLanguage(file.getName().replace("osm.poi", "osm.map"), mapInstance.getPreferencesManagerMap().getMapLanguageMode()));
                                newPoiWrapped.add(pin_added);
                            }
                        } else {

                            PoiWrapper pin_added = new PoiWrapper(pin, GpxUtils.Distance(locationToSearch.getLatitude(), locationToSearch.getLongitude(), 0, pin.getLatitude(), pin.getLongitude(), 0), SourceManager.getLatinLanguage(file.getName().replace("osm.poi", "osm.map"), mapInstance.getPreferencesManagerMap().getMapLanguageMode()));
                            newPoiWrapped.add(pin_added);
                        }
                    }
                }
                }

                // Sorted by distance. When the batch holds more than 101 entries, everything from
                // index 100 on is dropped, so 150 hits become the nearest 100.
                if(!newPoiWrapped.isEmpty()){

                    Comparator<PoiWrapper> comparator = Comparator.comparingDouble(PoiWrapper::getDistance);
                    newPoiWrapped.sort(comparator);

                    //drop the rest
                    if(newPoiWrapped.size() > 101){
                        newPoiWrapped.subList(100, newPoiWrapped.size()).clear();
                    }

                    mapInstance.getMainThreadHandler().post(() -> {
                        // If the box was closed while the search ran, inflatedView is null and the
                        // batch is discarded without touching views.
                        if (inflatedView == null) return;
                        synchronized (poiListLock) {
                        collectedPoiWrapped.addAll(newPoiWrapped);
                        // The merged list is re-ranked by matchScore. List.sort is stable, so
                        // places with equal scores keep their earlier order. The top entry then
                        // becomes the selection, and its pin and details are shown.
                        sortItemsByKeyword(collectedPoiWrapped,keyWord);
                        }

                        selectedPoiWrapper = collectedPoiWrapped.get(0);

                        ProcessPoiClick();

                        // Once an adapter exists, the list views are switched on directly. The
                        // first batch ever shown has no adapter yet, so showPoiList builds it.
                        if(poiListAdapter!=null) {

                            uiListMode = true;
                            button_2_text.setText(mapInstance.getContext().getString(R.string.back));

                            if (loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
                            if (poiList != null) poiList.setVisibility(View.VISIBLE);
                            if (widget_details_box != null)
                                widget_details_box.setVisibility(View.VISIBLE);
                            if (minimize != null) minimize.setVisibility(View.VISIBLE);
                            poiListAdapter.notifyDataSetChanged();
                        }else {
                            showPoiList(collectedPoiWrapped, 0);
                        }
                    });

                }
            }
        });
    }

    /**
     * Scores how closely name fits keyword, ignoring case. For the keyword "bar": "Bar" scores
     * 100, "Barista" 50, "Sky Bar" 10, "Cafe" 0, and a null argument scores 0.
     */
    public static int matchScore(String keyword, String name) {
        if (keyword == null || name == null) return 0;

        keyword = keyword.toLowerCase();
        name = name.toLowerCase();

        if (name.equals(keyword)) return 100;
        if (name.startsWith(keyword)) return 50;
        if (name.contains(keyword)) return 10;

        return 0;
    }

    /**
     * Orders items by descending matchScore against their default name, so exact matches come
     * first, then prefixes, then substrings.
     */
    public static void sortItemsByKeyword(List<PoiWrapper> items, String keyword) {

        items.sort(Comparator.comparingInt((PoiWrapper pw) -> matchScore(keyword, pw.getPointOfInterest().getName())).reversed());

    }

    /**
     * Shows a non-empty result list in list mode and, after layout, clicks the row at
     * selectedIndex. An empty or null list returns to the grid with a toast.
     */
    private void showPoiList(List<PoiWrapper> _collectedPoiWrapped, int selectedIndex){

        dialogLevel = 2;
        poiOption = 0;
        firstTrackClicked = false;
        if(_collectedPoiWrapped!=null && !_collectedPoiWrapped.isEmpty()) {
            uiListMode = true;

            if (button_2_text != null) {
                button_2_text.setText(mapInstance.getContext().getString(R.string.back));
            }
            if (loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
            if (poiList != null) poiList.setVisibility(View.VISIBLE);
            if (widget_details_box != null) widget_details_box.setVisibility(View.VISIBLE);
            if (minimize != null) minimize.setVisibility(View.VISIBLE);

            // The first call creates the adapter over a new collectedPoiWrapped list filled from
            // the argument, and attaches the row-tap listener. Later calls append the argument to
            // collectedPoiWrapped and notify the adapter.
            if (poiListAdapter == null) {
                collectedPoiWrapped = new ArrayList<>();
                collectedPoiWrapped.addAll(_collectedPoiWrapped);
                poiListAdapter = new PoiListAdapter(mapInstance.getContext(), R.layout.poisearch_poi_line, collectedPoiWrapped, mapInstance);
                poiList.setAdapter(poiListAdapter);
                AppsGrid.requestFocusFromTouch();
                poiList.setSelection(0);
                // A tap makes the row the selection, animates the map to it, and fills pin and
                // details. After the first programmatic selection, each tap also dims the box for
                // a moment, unless the box is minimized.
                poiList.setOnItemClickListener((parent, view, position, id) -> {

                    selectedPoiWrapper = (PoiWrapper) parent.getItemAtPosition(position);

                    mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude()), false);

                    if (firstTrackClicked && !minimized) setBoxVisibility(false);

                    ProcessPoiClick();
                });
            } else {
                collectedPoiWrapped.addAll(_collectedPoiWrapped);
                if (poiListAdapter != null) {
                    poiListAdapter.notifyDataSetChanged();
                }
            }

            // After layout, the row at selectedIndex is clicked in code, so the first result gets
            // its pin and details. firstTrackClicked is set only afterwards, so this click does
            // not dim the box. It runs only while the map view exists and is resumed, and any
            // exception is ignored.
            poiList.post(() -> {
                if (mapInstance.VTMMapView != null && mapInstance.isResumed) {
                    try {
                        if (poiList.getAdapter() != null && poiList.getAdapter().getView(selectedIndex, null, null) != null) {
                            poiList.requestFocusFromTouch();
                            poiList.performItemClick(poiList.getAdapter().getView(selectedIndex, null, null), selectedIndex, poiList.getItemIdAtPosition(selectedIndex));
                            if (poiListAdapter != null) {
                                poiListAdapter.notifyDataSetChanged();
                            }
                            poiList.setSelectionFromTop(selectedIndex, 0);
                            firstTrackClicked = true;
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }else{
            // An empty or null list falls back to the grid, with Close reset to its close label
            // and a no-result toast.
            uiListMode = false;
            if(button_2_text!=null) {
                button_2_text.setText(mapInstance.getContext().getString(R.string.close));
            }
            if(AppsGrid!=null) {
                AppsGrid.setVisibility(View.VISIBLE);
            }
            if(poi_list_container != null) poi_list_container.setVisibility(View.INVISIBLE);
            if(loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
            if(poiList != null) poiList.setVisibility(View.INVISIBLE);
            if(widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
            if(minimize != null) minimize.setVisibility(View.INVISIBLE);

            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs selectedPoiWrapper to be set. It places the pin and then scans the tags by substring
     * of the key, so "contact:phone" also counts as phone. A later matching tag overwrites an
     * earlier one, and double spaces are removed from each value.
     */
    private void ProcessPoiClick(){

        addPinOnMap(selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()), selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude());

        poi_name.setText(selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()));

        String streetName = "";
        String houseNumber = "";
        String phone = "";
        String url = "";
        String openingHours = "";

        for (Tag t: selectedPoiWrapper.getPointOfInterest().getTags()){
            if(t.key.contains("opening_hours")) {
                openingHours = t.value.replace("  ","");
            }
            if(t.key.contains("addr:street")) {
                streetName = t.value.replace("  ","");
            }
            if(t.key.contains("addr:housenumber")) {
                houseNumber = t.value.replace("  ","");
            }
            if(t.key.contains("phone")) {
                phone = t.value.replace("  ","");
            }
            if(t.key.contains("brand:website")){
                url = t.value.replace("  ","");
            }
        }

        // The address is the street name followed by the house number when both exist, as in "Main
        // St, 12". Without a street, the no-address text is shown even if a house number exists.
        if(!streetName.equals("")) {

            if(!houseNumber.equals("")){
                poi_address.setText(streetName + ", " +houseNumber);
            }else{
                poi_address.setText(streetName);
            }
        }else{
            poi_address.setText(mapInstance.getContext().getString(R.string.map_poi_no_address));
        }

        if(!phone.equals("")) {
            poi_phone.setText(phone);
        }else{
            poi_phone.setText(mapInstance.getContext().getString(R.string.map_poi_no_phone));
        }

        if(!url.equals("")) {
            poi_url.setText(url);
        }else{
            poi_url.setText(mapInstance.getContext().getString(R.string.map_poi_no_website));
        }

        // The distance_text view shows the opening hours tag, or a no-opening-hours message.
        if(!openingHours.equals("")) {
            distance_text.setText(openingHours);
        }else{
            distance_text.setText(mapInstance.getContext().getString(R.string.map_poi_no_opening_hours));
        }
    }

    /**
     * Closes the box with follow-location resumed, then either sends the place to the trip planner
     * or constructs a NavigateChoiceDialog for it; that instance is not kept.
     */
    private void navigatePoi(){
        if(selectedPoiWrapper!=null) {
            closeBox(true);
            if(mapInstance.getTripPlannerState()){
                mapInstance.getTripPlannerManager().screenLongPress(new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude()));
            }else{
                NavigateChoiceDialog navigateChoiceDialog = new NavigateChoiceDialog(mapInstance, new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude()));
            }
        }

    }

    /**
     * Despite the name, this closes the box without resuming follow and opens the save-location
     * dialog. The dialog is prefilled with the place name and an address of name, street and house
     * number, such as "Cafe X, Main St, 12".
     */
    private void searchPOIOnline(){


        if(selectedPoiWrapper !=null){

            String poiName = selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage());
            String poiAddress = selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage());

            String streetName = "";
            String houseNumber = "";

            for (Tag t : selectedPoiWrapper.getPointOfInterest().getTags()){
                if(t.key.contains("addr:street")) {
                    streetName = t.value.replace("  ","");
                }

                if(t.key.contains("addr:housenumber")) {
                    houseNumber = t.value.replace("  ","");
                }
            }

            if(!streetName.equals("")) {
                poiAddress = poiAddress + ", " + streetName;
            }

            if(!houseNumber.equals("")) {
                poiAddress = poiAddress + ", " + houseNumber;
            }

            closeBox( false);

            mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude()),poiName,poiAddress);
        }
    }

    /**
     * Only the brand:website tag is used; the last such tag wins. Starting the view activity can
     * fail, and a failure is only logged.
     */
    private void VisitURL(){
        if(selectedPoiWrapper !=null){
            String url = "";
            for (Tag t : selectedPoiWrapper.getPointOfInterest().getTags()){
                if(t.key.contains("brand:website")){
                    url = t.value.replace("  ","");
                }
            }
            if(!url.equals("")){
                try {
                    Uri webpage = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    mapInstance.getContext().startActivity(intent);
                }catch (Exception e){
                    Log.v("DMD2", e.getMessage());
                }
            }else{
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_website),Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Shares a plain-text map link built from the place's latitude and longitude through the
     * system chooser, with the place name as the title extra.
     */
    private void sharePoi(){

        if(selectedPoiWrapper !=null) {

            String url = "https://maps.google.com/?q=" + String.valueOf(selectedPoiWrapper.getPointOfInterest().getLatitude()) + "," + String.valueOf(selectedPoiWrapper.getPointOfInterest().getLongitude());

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.putExtra(Intent.EXTRA_TITLE, selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()));
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");

            mapInstance.getContext().startActivity(Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        }

    }

    /**
     * Every space is removed from the phone tag, so "12 34 56" becomes "123456". The number then
     * opens in the dialer without calling, and if no app can handle it a toast is shown.
     */
    private void callPoi(){

        if(selectedPoiWrapper !=null){

            String phone = "";

            for (Tag t : selectedPoiWrapper.getPointOfInterest().getTags()){

                if(t.key.contains("phone")){
                    phone = t.value.replace("  ","");
                }
            }

            phone = phone.replace(" ","");

            if(phone.equals("")){
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_phone_available_error),Toast.LENGTH_LONG).show();
            }else{
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    mapInstance.getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_phone_app_available_error),Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Passing false sets the box to half opacity and restores full opacity after 1500 ms. Any
     * pending restore is cancelled first, so repeated taps extend the dimmed period. Passing true
     * only cancels a pending restore.
     */
    public void setBoxVisibility(boolean visible){
        if(delayedBoxTransparency!=null) {
            delayedBoxTransparency.removeCallbacksAndMessages(null);
        }

        if(inflatedView!=null && !visible) {
            inflatedView.setAlpha(0.5F);
            delayedBoxTransparency = new Handler(Looper.getMainLooper());
            delayedBoxTransparency.postDelayed(() -> {if(inflatedView!=null)inflatedView.setAlpha(1F);},1500);
        }
    }

    /**
     * Does nothing when the box is not attached. Otherwise it removes the pin and its layer,
     * detaches and forgets the view so the next show inflates a fresh one, and notifies the owner.
     * Pass true to resume follow-location afterwards.
     */
    public void closeBox(boolean resumeLocation){
        if(inflatedView != null){

            if (pointPin != null) {
                if (item != null) {
                    pointPin.removeItem(item);
                }

                mapInstance.getSourceManager().removeLayer(pointPin);

                pointPin = null;
            }

            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            poiInterface.nullifyRoot();

            if(resumeLocation){
                mapInstance.getMapControls().resumeFollowLocationStateOnly();
            }
        }
    }

    /**
     * Collapses or restores the box by changing ConstraintLayout weights. Minimizing hides the
     * details, Open and button_3, and makes the backdrop transparent and non-clickable, so the map
     * behind can be used. The child views are looked up on first use.
     */
    private void toggleMinimize(){

        if(inflatedView == null) return;

        if(dialog_back == null){
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
        }

        if(left_space == null){
            left_space = inflatedView.findViewById(R.id.left_space);
        }

        if(!minimized){

            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));

            minimized = true;

            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            button_3.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            // Landscape minimizing removes left_space, sets right_space's weight to 120 and clears
            // the box's aspect ratio. Restoring sets that weight back to 3 and the ratio back to
            // "2:1.1".
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                left_space.setVisibility(View.GONE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 120);
                constraintSet.setDimensionRatio(R.id.dialog_box,"");
                constraintSet.applyTo(dialog_back);

            }else {

                // Portrait minimizing gives top_space weight 90 and the other three spaces weight
                // 0, which pushes the box to the bottom. It also shrinks the Buttons and
                // dialog_title weights to 18 and 13, which restoring sets back to 25 and 6.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 90);
                constraintSet.setVerticalWeight(R.id.bottom_space, 0);
                constraintSet.setHorizontalWeight(R.id.left_space, 0);
                constraintSet.setHorizontalWeight(R.id.right_space, 0);
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet1 = new ConstraintSet();
                constraintSet1.clone(dialogBox);
                constraintSet1.setVerticalWeight(R.id.Buttons, 18);
                constraintSet1.applyTo(dialogBox);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_content);
                constraintSet2.setVerticalWeight(R.id.dialog_title, 13);
                constraintSet2.applyTo(dialog_content);
            }
        }else{

            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            button_3.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3);
                constraintSet.setDimensionRatio(R.id.dialog_box,"2:1.1");
                constraintSet.applyTo(dialog_back);

            }else {

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1);
                constraintSet.setHorizontalWeight(R.id.left_space, 1);
                constraintSet.setHorizontalWeight(R.id.right_space, 1);
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet1 = new ConstraintSet();
                constraintSet1.clone(dialogBox);
                constraintSet1.setVerticalWeight(R.id.Buttons, 25);
                constraintSet1.applyTo(dialogBox);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialog_content);
                constraintSet2.setVerticalWeight(R.id.dialog_title, 6);
                constraintSet2.applyTo(dialog_content);

            }
        }
    }

    /**
     * Creates the flag marker layer on first use, registers it with the source manager, and
     * returns the same layer until closeBox clears pointPin.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            MarkerSymbol bubbleDrawable = new MarkerSymbol(new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag))), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            ItemizedLayer.OnItemGestureListener gestoreMarker = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {

                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface currentItemLayer) {

                    // Tapping the pin closes the box, shows a hint, and 2000 ms later toggles the
                    // POI search at the pin's point. It returns false in both gesture callbacks.
                    closeBox(false);

                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_show_pin_for_location),Toast.LENGTH_LONG).show();

                    new Handler(Looper.getMainLooper()).postDelayed(() ->  mapInstance.getUiManager().getPoiSearch().toggle(new GeoPoint(currentItemLayer.getPoint().getLatitude(), currentItemLayer.getPoint().getLongitude())),2000);

                    return false;
                }

                @Override
                public boolean onItemLongPress(int i, MarkerInterface item) {
                    return false;
                }
            };

            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), bubbleDrawable, gestoreMarker);

            mapInstance.getSourceManager().addLayer(pointPin);

        }
        return pointPin;
    }

    /**
     * Replaces the previous flag with a blue flag at lat, lon and refreshes the layer. The layer
     * is created on demand if it does not exist yet.
     */
    private void addPinOnMap(String poiName, double lat, double lon){

        if (item != null) {

            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }

        Bitmap ok = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_blueflag));

        // The icon size is one thirty-fifth of the screen width in portrait, or one ninetieth in
        // landscape, times 5, using integer division. A width of 1080 gives 1080/35 = 30, so 150
        // pixels; a landscape width of 2400 gives 26, so 130 pixels.
        int size = (mapInstance.getWidthPixels()/35);

        if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            size =  (mapInstance.getWidthPixels()/90);
        }

        size = size * 5;

        Bitmap ok2 = Bitmap.createScaledBitmap(ok,size,size,false);

        MarkerSymbol bubbleDrawable = new MarkerSymbol(new AndroidBitmap(ok2), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

        item = new MarkerItem(poiName, "", new GeoPoint(lat, lon));
        item.setMarker(bubbleDrawable);

        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }

    /**
     * Time of the last accepted list up or down key, used to ignore repeats that arrive within
     * 1000 ms.
     */
    private long lastKeyPress = 0;

    /**
     * Controller state. sectionFocus 1 is the button row and 2 is the grid. buttonSelection 1 is
     * Open and 2 is Close. poiOption 0 moves through the list and 1 to 4 select action buttons.
     * dialogLevel 1 is the grid and 2 is the list.
     */
    private int sectionFocus = 2;
    private int buttonSelection = 1;
    private int poiOption = 0;
    private int dialogLevel = 1;
    /**
     * Maps remote controller keys onto the same handlers that touch input uses, moving highlights
     * by hand. It does nothing until show has looked up the Close button.
     */
    public void doControllerAction(RemoteControllerKeys.controllerKeyTypes key) {

        if(Close!=null) {

            // A long press of button 2 always triggers Close, whatever the level; the checks below
            // still run for the same key afterwards.
            if (key == RemoteControllerKeys.controllerKeyTypes.button_2_long) {

                sectionFocus = 1;
                buttonSelection = 1;
                Close.callOnClick();

            }

            if (dialogLevel == 1) {

                // On the grid level, button 2 means Close, which shuts the box because uiListMode
                // is false there.
                if (key == RemoteControllerKeys.controllerKeyTypes.button_2) {

                    sectionFocus = 1;
                    buttonSelection = 1;
                    Close.callOnClick();
                } else {

                    if (sectionFocus == 1) {

                        if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {

                            if (buttonSelection == 1) {

                                Open.callOnClick();
                                
                            } else if (buttonSelection == 2) {

                                Close.callOnClick();
                            }

                        } else if (key == RemoteControllerKeys.controllerKeyTypes.right) {

                            // Right on Close moves focus into the grid's first cell; right on Open
                            // moves the highlight to Close. Left mirrors this: left on Open enters
                            // the grid, and left on Close returns to Open.
                            if (buttonSelection == 2) {

                                sectionFocus = 2;
                                
                                Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);

                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(0);
                                AppsGrid.post(() -> {if(AppsGrid.getSelectedView()!=null) AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);});
                            } else {

                                buttonSelection = 2;

                                Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                            }

                        } else if (key == RemoteControllerKeys.controllerKeyTypes.left) {

                            if (buttonSelection == 1) {

                                sectionFocus = 2;

                                Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);

                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(0);
                                AppsGrid.post(() -> {if(AppsGrid.getSelectedView()!=null)AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);});
                            } else {

                                buttonSelection = 1;

                                Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                            }
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.up) {

                            // Up from the button row always moves focus to the grid's first cell.
                            sectionFocus = 2;

                            Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);

                            AppsGrid.requestFocusFromTouch();
                            AppsGrid.setSelection(0);
                            AppsGrid.post(() -> {if(AppsGrid.getSelectedView()!=null) AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);});

                        }
                    } else if (sectionFocus == 2) {
                        // Button 1 clicks the selected category, marks the list level, and 500 ms
                        // later clicks minimize, which toggles the box, if the list view has been
                        // looked up.
                        if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {

                            AppsGrid.performItemClick(AppsGrid.getAdapter().getView(AppsGrid.getSelectedItemPosition(), null, null), AppsGrid.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(AppsGrid.getSelectedItemPosition()));

                            dialogLevel = 2;

                            if(poiList!=null){
                                poiList.postDelayed(() -> minimize.callOnClick(),500);
                            }

                        } else if (key == RemoteControllerKeys.controllerKeyTypes.right) {
                            AppsGrid.requestFocusFromTouch();
                            // Right steps to the next cell. From the last cell, or when nothing is
                            // selected, focus moves to the Open button.
                            if(AppsGrid.getSelectedItem() != null && AppsGrid.getSelectedItemPosition()!= AppsGrid.getAdapter().getCount()-1) {

                                if(AppsGrid.getSelectedItemPosition() == -1){

                                    for(int i = 0; i < AppsGrid.getChildCount();i++){

                                        AppsGrid.getChildAt(i).setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                    }

                                    AppsGrid.setSelection(0);

                                    AppsGrid.post(() ->{ if(AppsGrid.getSelectedView()!=null)AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);});

                                }else {

                                    AppsGrid.requestFocusFromTouch();
                                    if(AppsGrid.getSelectedView()!=null) AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);

                                    AppsGrid.setSelectionFromTop(AppsGrid.getSelectedItemPosition() + 1, 0);
                                    AppsGrid.post(() ->{if(AppsGrid.getSelectedView()!=null)AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);});
                                }
                            }else{

                                if(AppsGrid.getSelectedView()!=null)AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                sectionFocus = 1;

                                buttonSelection = 1;

                                Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                Open.setBackgroundResource(R.drawable.dialog_button_selected_left);

                            }

                        } else if (key == RemoteControllerKeys.controllerKeyTypes.left) {

                            // Left steps back one cell; from the first cell, focus moves to the
                            // Open button.
                            if (AppsGrid.getSelectedItemPosition() > 0) {
                                if(AppsGrid.getSelectedItemPosition() == -1){

                                    for(int i = 0; i < AppsGrid.getChildCount();i++){

                                        AppsGrid.getChildAt(i).setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                    }
                                    AppsGrid.requestFocusFromTouch();
                                    AppsGrid.setSelection(0);
                                    AppsGrid.post(() -> {if(AppsGrid.getSelectedView()!=null) AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);});

                                }else {
                                    AppsGrid.requestFocusFromTouch();
                                    if(AppsGrid.getSelectedView()!=null) AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                    AppsGrid.setSelectionFromTop(AppsGrid.getSelectedItemPosition() - 1, 0);
                                    AppsGrid.post(() -> {if(AppsGrid.getSelectedView()!=null) AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);});
                                }
                            } else {

                               if(Open!=null && Close!=null && AppsGrid != null && AppsGrid.getSelectedView() != null)AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);

                               sectionFocus = 1;
                               buttonSelection = 1;

                               Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                               Open.setBackgroundResource(R.drawable.dialog_button_selected_left);

                            }

                        }
                    }
                }

            } else if (dialogLevel == 2) {

                // Button 2 on the list level resets the state to grid focus and clicks Close,
                // which works as Back in list mode, then clears Close's highlight for the current
                // orientation.
                if (key == RemoteControllerKeys.controllerKeyTypes.button_2) {
                    dialogLevel = 1;
                    sectionFocus = 2;
                    buttonSelection = 1;
                    poiOption = 0;
                    Close.callOnClick();
                    if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    }else {
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    }
                } else {

                    // With poiOption 0, button 1 highlights the first action button,
                    // delete_button, which runs navigatePoi. Down and up move the list selection
                    // and click the new row, so the map and details follow. A second press within
                    // 1000 ms, for example 600 ms later, is ignored.
                    if(poiOption == 0) {
                        if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {

                            delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            poiOption = 1;
                            poiList.setSelected(false);

                        } else if (key == RemoteControllerKeys.controllerKeyTypes.down) {
                            poiList.requestFocusFromTouch();
                            if (poiList != null && poiList.getSelectedItem() != null && poiList.getSelectedItemPosition() != poiList.getAdapter().getCount() - 1 && System.currentTimeMillis() - lastKeyPress > 1000) {

                                lastKeyPress = System.currentTimeMillis();

                                if (poiList.getSelectedItemPosition() == -1) {
                                    poiList.setSelectionFromTop(0, 0);
                                } else {
                                    poiList.setSelectionFromTop(poiList.getSelectedItemPosition() + 1, 0);
                                }

                                if (poiListAdapter != null) {
                                    poiListAdapter.notifyDataSetChanged();
                                }

                                poiList.post(() -> {
                                    poiList.performItemClick(poiList.getAdapter().getView(poiList.getSelectedItemPosition(), null, null), poiList.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(poiList.getSelectedItemPosition()));
                                });
                            }

                        } else if (key == RemoteControllerKeys.controllerKeyTypes.up) {

                            if (poiList != null && poiList.getSelectedItem() != null && System.currentTimeMillis() - lastKeyPress > 1000) {

                                lastKeyPress = System.currentTimeMillis();
                                poiList.requestFocusFromTouch();

                                if (poiList.getSelectedItemPosition() < 1) {
                                    poiList.setSelectionFromTop(0, 0);
                                } else {
                                    poiList.setSelectionFromTop(poiList.getSelectedItemPosition() - 1, 0);
                                }

                                if (poiListAdapter != null) {
                                    poiListAdapter.notifyDataSetChanged();
                                }

                                poiList.post(() -> {
                                    poiList.performItemClick(poiList.getAdapter().getView(poiList.getSelectedItemPosition(), null, null), poiList.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(poiList.getSelectedItemPosition()));
                                });

                            }
                        }
                    }else{
                        // With an action highlighted, button 1 clicks it. Right cycles 1, 2, 3, 4
                        // and back to 1, moving the accent drawable along, and left cycles the
                        // other way.
                        if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {
                            if(poiOption == 1){
                                delete_button.callOnClick();
                            }else if(poiOption == 2){
                                show_button.callOnClick();
                            }else if(poiOption == 3){
                                share_button.callOnClick();
                            }else if(poiOption == 4){
                                advanced_button.callOnClick();
                            }
                        }else if (key == RemoteControllerKeys.controllerKeyTypes.right) {
                            if(poiOption == 1){
                                poiOption = 2;
                                delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                show_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }else if(poiOption == 3){
                                poiOption = 4;
                                share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                advanced_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }else if(poiOption == 2){
                                poiOption = 3;
                                show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                share_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }else if(poiOption == 4){
                                poiOption = 1;
                                advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }
                        }else if (key == RemoteControllerKeys.controllerKeyTypes.left) {
                            if(poiOption == 2){
                                poiOption = 1;
                                show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }else if(poiOption == 4){
                                poiOption = 3;
                                advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                share_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }else if(poiOption == 3){
                                poiOption = 2;
                                share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                show_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }else if(poiOption == 1){
                                poiOption = 4;
                                delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                advanced_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }
                        }else if (key == RemoteControllerKeys.controllerKeyTypes.down) {
                            // Down or up leaves the action row: it clears every highlight,
                            // minimizes if needed, resets poiOption to 0 and handles the same key
                            // again, so the list moves at once. The recursion stops after one step
                            // because poiOption is now 0.
                            delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            if(!minimized) {
                                toggleMinimize();
                            }
                            poiOption = 0;
                            doControllerAction(RemoteControllerKeys.controllerKeyTypes.down);

                        }else if (key == RemoteControllerKeys.controllerKeyTypes.up) {
                            delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            if(!minimized) {
                                toggleMinimize();
                            }
                            poiOption = 0;
                            doControllerAction(RemoteControllerKeys.controllerKeyTypes.up);
                        }
                    }
                }
            }
        }
    }
}
