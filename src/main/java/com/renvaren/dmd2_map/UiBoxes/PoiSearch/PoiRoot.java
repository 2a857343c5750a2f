/*
 * Runs the point-of-interest search box that sits over the map. A category grid is inflated first.
 * Tapping a category, entering a keyword, or passing in a list of track points starts a search.
 * Category and keyword searches query the .poi databases beside each loaded map file on a
 * background thread, then post the merged, distance-sorted results back to the main thread.
 * Picking a row recenters the map, places one flag marker on a lazily created marker layer, and
 * fills the details panel from the point's tags. Four action buttons then pass the selected point
 * to a navigation chooser, a save-location dialog, a share sheet or the dialer. Touch listeners
 * and doControllerAction drive the same views. dialogLevel, sectionFocus, buttonSelection and
 * poiOption record which section and button a controller has focused. closeBox removes the view
 * and the marker layer and calls nullifyRoot on the owning PoiInterface.
 */
package com.renvaren.dmd2_map.UiBoxes.PoiSearch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrackPOI;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.SourceManager;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.ControllerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

/**
 * One object owns one search box. The view is built lazily by show. closeBox drops it again, and a
 * later show call inflates a fresh copy because inflatedView is null again.
 */
public class PoiRoot {



    //Instances
    private final PoiInterface poiInterface;
    /**
     * Source of the context, the current GPS location, the loaded map files, the UI and GPX
     * managers and the marker-layer host used throughout.
     */
    private final MapInstance mapInstance;

    //Vars
    private final ViewGroup toAttachBoxes;
    /**
     * Null whenever the box is not on screen. show inflates it when null and closeBox resets it,
     * so it doubles as the "box is open" flag checked by setBoxVisibility and closeBox.
     */
    private View inflatedView;
    /**
     * True while a results list is shown. In that state the Close button reads "back" and returns
     * to the category grid instead of closing the box.
     */
    private boolean uiListMode = false;

    /**
     * Center used for file-bounds tests and distances. show sets it from the caller's point.
     * searchByName replaces it with the device's current location.
     */
    private GeoPoint locationToSearch=null;
    /**
     * At most one keyword dialog is kept. Every path that opens one first closes and nulls the
     * previous one, and the dialog's own callback does the same.
     */
    private DMDDialog searchByNameDialog=null;
    //From POI list
    private List<PoiWrapper> collectedPoiWrapped;
    /**
     * Built on the first non-empty result list and then reused. Later lists are copied into the
     * same collectedPoiWrapped instance so the adapter keeps pointing at live data.
     */
    private PoiListAdapter poiListAdapter;
    /**
     * Stays false until the automatic row click posted by showPoiList has run. Only after that do
     * manual row clicks fade the box through setBoxVisibility(false).
     */
    private boolean firstTrackClicked=false;
    /**
     * Tracks the compact layout applied by toggleMinimize. showPoiList re-applies that layout to a
     * new list while this stays true.
     */
    private boolean minimized=false;
    /**
     * Holds the pending callback that restores full opacity. It is cancelled on every
     * setBoxVisibility call so only the latest fade timer survives.
     */
    private Handler delayedBoxTransparency=null;

    //Controller vars
    private int dialogLevel=1; //1 Main dialog 2 POIs
    private int sectionFocus=2;// 1 Upper section 2 Center section
    private int buttonSelection=1;// 1 Left button 2 Right button
    /**
     * For values 1 to 4, each maps to the button whose click handler is navigatePoi,
     * searchPOIOnline, sharePoi and callPoi respectively.
     */
    private int poiOption=0;//0 POI list, 1-4 selected action button

    /**
     * Timestamp used to throttle controller up/down moves in the results list to one per 1000 ms.
     */
    private long lastKeyPress=0;


    /**
     * Only stores the collaborators. No view exists until show is called, so doControllerAction
     * does nothing before that because Close is still null.
     */
    public PoiRoot(final MapInstance _mapInstance, final ViewGroup _toAttachBoxes, final PoiInterface _poiInterface) {
        this.mapInstance = _mapInstance;
        this.toAttachBoxes = _toAttachBoxes;
        this.poiInterface = _poiInterface;
    }

    /**
     * Opens the box at the category grid. The view tree and its listeners are created only on the
     * first call after construction or after closeBox. Every call rebinds the center button and
     * fades the box in.
     */
    public void show(GeoPoint _locationToSearch){
        uiListMode = false;

        // A point at exactly latitude 0 and longitude 0 is treated as "no fix yet". The box is not
        // shown and locationToSearch keeps its old value.
        if(_locationToSearch.getLatitude()==0 && _locationToSearch.getLongitude()==0){
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet),Toast.LENGTH_SHORT).show();
            return;
        }
        locationToSearch = _locationToSearch;
        // Clearing the category means a keyword search started from the grid is not narrowed to a
        // category left over from an earlier visit.
        selectedCat=null;

        // All findViewById lookups and listener bindings happen only here. This keeps them from
        // being attached twice when show is called again on a box that is still inflated.
        if(inflatedView==null){
            // Inflated with attachToRoot false. The view is added to toAttachBoxes further down,
            // after the reuse path has also been handled.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.poisearch_root,toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);

            //UI LIST
            poi_list_container = inflatedView.findViewById(R.id.poi_list_container);poi_list_container.setVisibility(View.INVISIBLE);
            loading_spinner = inflatedView.findViewById(R.id.loading_spinner);
            poiList = inflatedView.findViewById(R.id.poiList);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            poi_name = inflatedView.findViewById(R.id.poi_name);
            poi_address = inflatedView.findViewById(R.id.poi_address);
            poi_phone = inflatedView.findViewById(R.id.poi_phone);
            poi_url = inflatedView.findViewById(R.id.poi_url);
            button_3_text = inflatedView.findViewById(R.id.button_3_text);
            // The center button starts as the coordinate-entry action. showCatContent later
            // relabels and rebinds it to keyword search within a category.
            button_3_text.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates));
            // A tap on the website line opens the tagged brand website through visitURL.
            poi_url.setOnClickListener(v -> Animate.buttonPressCallback(this::visitURL,poi_url));
            distance_text = inflatedView.findViewById(R.id.distance_text);
            minimize = inflatedView.findViewById(R.id.minimize);
            // The minimize control stays hidden until a non-empty list is on screen.
            minimize.setOnClickListener(v -> Animate.buttonPressCallback(this::toggleMinimize,minimize));
            minimize.setVisibility(View.INVISIBLE);

            delete_button = inflatedView.findViewById(R.id.delete_button);
            show_button = inflatedView.findViewById(R.id.show_button);
            share_button = inflatedView.findViewById(R.id.share_button);
            advanced_button = inflatedView.findViewById(R.id.advanced_button);
            button_2_text = inflatedView.findViewById(R.id.button_2_text);

            // These four bindings set what poiOption 1 to 4 trigger from the controller. They open
            // the navigation chooser, the save dialog, the share sheet and the dialer.
            delete_button.setOnClickListener(v -> Animate.buttonPressCallback(this::navigatePoi,delete_button));
            show_button.setOnClickListener(v -> Animate.buttonPressCallback(this::searchPOIOnline,show_button));
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(this::sharePoi,share_button));
            advanced_button.setOnClickListener(v -> Animate.buttonPressCallback(this::callPoi,advanced_button));


            //MAIN UI
            Open = inflatedView.findViewById(R.id.button_1);
            // Highlights Open and clears the other two buttons before handing off to
            // showMyLocations. The drawable set depends on orientation: left/center/right in
            // landscape, top/center/bottom in portrait.
            Open.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(poiInterface::showMyLocations,Open);
            });

            button_3 = inflatedView.findViewById(R.id.button_3);

            Close = inflatedView.findViewById(R.id.button_2);
            // In list mode this acts as Back: it undoes the minimized layout, hides every list
            // view, shows the grid again and resets the controller state to the grid. Outside list
            // mode it closes the box and resumes location following.
            Close.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(() -> {
                    selectedCat = null;
                    if(uiListMode){
                        // Un-minimizing must come first. toggleMinimize hid Open, button_3 and the
                        // details panel, and would otherwise leave them hidden on the grid screen.
                        if(minimized){
                            toggleMinimize();
                        }
                        uiListMode = false;
                        button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                        if (AppsGrid != null)AppsGrid.setVisibility(View.VISIBLE);
                        if (poi_list_container != null)poi_list_container.setVisibility(View.INVISIBLE);
                        if (loading_spinner != null)loading_spinner.setVisibility(View.INVISIBLE);
                        if (poiList != null)poiList.setVisibility(View.INVISIBLE);
                        if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
                        if (minimize != null)minimize.setVisibility(View.INVISIBLE);
                        // These values match the state after the first show, with focus on the
                        // grid, so controller input resumes there.
                        dialogLevel=1;
                        sectionFocus=2;
                        buttonSelection=1;
                        poiOption=0;
                        button_3_text.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates));
                        // Rebinding is needed because showCatContent replaced this listener with
                        // the keyword dialog. Without it the center button would keep searching by
                        // name after going back.
                        button_3.setOnClickListener(v1 -> {
                            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                                Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            }else{
                                Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                                Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            }
                            Animate.buttonPressCallback(() -> {
                                // A location passes when it exists and is not exactly (0, 0).
                                // Otherwise a toast is shown and the box stays open.
                                if (mapInstance.location!=null && (mapInstance.location.getLatitude()!=0 || mapInstance.location.getLongitude()!=0)) {
                                    closeBox(true);
                                    mapInstance.getUiManager().showCoordinateInput();
                                } else {
                                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                                }
                            }, button_3);
                        });
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);

                    }else {
                        // Outside list mode Close really closes. Passing true lets closeBox resume
                        // the map's follow-location state.
                        closeBox(true);
                    }
                },Close);
            });


            AppsGrid = inflatedView.findViewById(R.id.appsGrid);
            AppsGrid.setVisibility(View.VISIBLE);

            // The grid shows the category list held by the UI manager's POI search. Positions 0
            // and 1 are handled specially in the click listener below.
            PoiCatAdapter poiAdapter=new PoiCatAdapter(mapInstance.getContext(), R.layout.poisearch_cat_item,mapInstance.getUiManager().getPoiSearch().getPoiCategories());

            AppsGrid.setAdapter(poiAdapter);

            dialogLevel=1;
            sectionFocus=2;
            poiOption=0;
            // Focus and selection are set up so a controller can start on the first grid cell
            // without a touch.
            AppsGrid.requestFocusFromTouch();
            AppsGrid.setSelection(0);
            // The selected cell's view exists only after layout, so the highlight is posted. If
            // there is still no selected view, focus falls back to the button row with Open
            // highlighted.
            AppsGrid.post(() -> {
                if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                }else{
                    sectionFocus=1;
                    dialogLevel=1;
                    buttonSelection=1;
                    poiOption=0;
                    if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    }else{
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    }
                }
            });
            // Position 0 opens place search, position 1 opens the keyword dialog, and any other
            // position runs an offline category search through showCatContent.
            AppsGrid.setOnItemClickListener((parent, view, position, id) -> {
                if(position==0){
                    //Places search
                    closeBox(false);
                    if(!mapInstance.getLicensed()){
                        Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
                    }else{
                        // Place search is centered on the live device location, not on
                        // locationToSearch.
                        if(mapInstance.location!=null && (mapInstance.location.getLatitude()!=0 || mapInstance.location.getLongitude()!=0)){
                            GeoPoint currentLocation=new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                            mapInstance.getUiManager().getPlaceSearch().show(currentLocation);
                        }else {
                            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                        }
                    }
                }else if(position==1){
                    if(mapInstance.location!=null && (mapInstance.location.getLatitude()!=0 || mapInstance.location.getLongitude()!=0)){

                        // Closes any keyword dialog left open before creating a new one, keeping
                        // the one-dialog rule.
                        if(searchByNameDialog!=null){searchByNameDialog.close();searchByNameDialog=null;}

                        // The dialog reports a string. Anything other than the localized cancel
                        // label is taken as the keyword, so entered text that exactly equals that
                        // label is treated as cancel.
                        dialogOutput dialogOutput = dialogNumber -> {
                            if(searchByNameDialog!=null){searchByNameDialog.close();searchByNameDialog=null;}
                            if(!dialogNumber.equals(mapInstance.getContext().getResources().getString(R.string.cancel))){
                                searchByName(dialogNumber);
                            }
                        };

                        searchByNameDialog =mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(dialogOutput,mapInstance.getContext().getResources().getString(R.string.map_poi_search_dialog_title),
                                "",mapInstance.getContext().getResources().getString(R.string.map_poi_search_button),
                                mapInstance.getContext().getResources().getString(R.string.cancel),"", AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag),false,true,true);

                    }else {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                    }
                }
                else if(mapInstance.getSourceManager().getLoadedMaps()==null || mapInstance.getSourceManager().getLoadedMaps().isEmpty() || mapInstance.getSourceManager().getLoadedMaps().size()<=1){
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_offline_map_loaded), Toast.LENGTH_LONG).show();
                }
                else{
                    // The adapter's items are PoiCategory objects. The chosen one becomes
                    // selectedCat inside showCatContent.
                    PoiCategory poiCat= (PoiCategory) parent.getItemAtPosition(position);
                    showCatContent(poiCat);
                }
            });
        }
        // Runs on every show, including when the view is reused. This puts the center button back
        // to coordinate entry even if a category search had rebound it.
        button_3_text.setText(mapInstance.getContext().getString(R.string.map_poi_coordinates));
        button_3.setOnClickListener(v -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }else{
                Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }
            Animate.buttonPressCallback(() -> {
                if (mapInstance.location!=null && (mapInstance.location.getLatitude()!=0 || mapInstance.location.getLongitude()!=0)) {
                    closeBox(true);
                    mapInstance.getUiManager().showCoordinateInput();
                } else {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                }
            }, button_3);
        });



        // Hidden first so the fade-in posted below starts from invisible rather than flashing the
        // box at full opacity.
        dialogBox.setVisibility(View.INVISIBLE);
        // Removing before adding avoids adding a view that already has a parent, and it places the
        // box last, on top, in the container.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);
        // Posted so the fade runs after the view is attached and measured.
        inflatedView.post(() -> {YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);});
    }

    /**
     * Shows a caller-supplied list of track points. Entries are wrapped off the main thread, and
     * the row at _selectedPin is clicked once the list is laid out.
     */
    public void showListContent(List<GpxTrackPOI> _poiList, int _selectedPin){
        dialogLevel=2;
        poiOption=0;

        // The same visibility swap used by every search path: grid hidden, results panel and
        // spinner shown, list and details hidden until data arrives.
        if (AppsGrid != null)AppsGrid.setVisibility(View.INVISIBLE);
        if (poi_list_container != null)poi_list_container.setVisibility(View.VISIBLE);
        if (loading_spinner != null)loading_spinner.setVisibility(View.VISIBLE);
        if (poiList != null)poiList.setVisibility(View.INVISIBLE);
        if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
        if (minimize != null)minimize.setVisibility(View.INVISIBLE);
        // Runs on the GPX manager's single-thread executor, so this work is queued in order with
        // other tasks submitted there.
        mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
            try {
                List<PoiWrapper> collectedPoiWrappedTemp=new ArrayList<>();
                for(GpxTrackPOI gpxTrackPOI : _poiList){
                    // Once the map instance is flagged destroyed, the remaining points are skipped
                    // but the loop still runs to the end.
                    if(!MapInstance.DESTROYED){
                        // The distance is the one already computed on the track point, and the
                        // point's plain name is passed as the wrapper's language argument.
                        collectedPoiWrappedTemp.add(new PoiWrapper(gpxTrackPOI.getPointOfInterest(),gpxTrackPOI.getCalcDistanceFromMe(), gpxTrackPOI.getPointOfInterest().getName()));
                    }
                }

                // Trims to the first 100 entries only when there are more than 101. For example,
                // 150 wrapped points become 100, while exactly 101 pass through unchanged.
                if(collectedPoiWrappedTemp.size()>101){
                    List<PoiWrapper> temp = new ArrayList<>(collectedPoiWrappedTemp.subList(0, 100));
                    collectedPoiWrappedTemp.clear();
                    collectedPoiWrappedTemp.addAll(temp);
                }
                // UI work must run on the main thread, so the finished list and the pin index are
                // posted there.
                mapInstance.getMainThreadHandler().post(() ->showPoiList(collectedPoiWrappedTemp,_selectedPin));

            }catch (Exception ignored){
            }

        });
    }

    /**
     * Runs an offline search for one category around locationToSearch. Each map's .poi file is
     * queried on a new thread, and the merged list is posted back, or the grid is restored with a
     * "nothing found" toast.
     */
    private void showCatContent(PoiCategory _poiCat){
        // While a category is open, the center button becomes a keyword search. Because
        // dialogLevel is 2 by then, searchByName narrows the search to this category.
        button_3_text.setText(mapInstance.getContext().getString(R.string.map_poi_type_name));
        button_3.setOnClickListener(v1 -> {
            // Any keyword dialog still open is closed before the new one, so only the latest is
            // kept.
            if(searchByNameDialog!=null){searchByNameDialog.close();searchByNameDialog=null;}
            Animate.buttonPressCallback(() -> {
                dialogOutput dialogOutput = dialogNumber -> {
                    if(searchByNameDialog!=null){searchByNameDialog.close();searchByNameDialog=null;}
                    if(!dialogNumber.equals(mapInstance.getContext().getResources().getString(R.string.cancel))){
                        searchByName(dialogNumber);
                    }
                };

                searchByNameDialog =mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(dialogOutput,mapInstance.getContext().getResources().getString(R.string.map_poi_search_dialog_title),
                        "",mapInstance.getContext().getResources().getString(R.string.map_poi_search_button),
                        mapInstance.getContext().getResources().getString(R.string.cancel),"", AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag),false,true,true);

            },button_3);
        });
        dialogLevel=2;
        poiOption=0;
        selectedCat=_poiCat;
        if (AppsGrid != null)AppsGrid.setVisibility(View.INVISIBLE);
        if (poi_list_container != null)poi_list_container.setVisibility(View.VISIBLE);
        if (loading_spinner != null)loading_spinner.setVisibility(View.VISIBLE);
        if (poiList != null)poiList.setVisibility(View.INVISIBLE);
        if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
        if (minimize != null)minimize.setVisibility(View.INVISIBLE);
        // Handler on the main looper, used by the worker thread to post UI updates back.
        Handler handler = new Handler(Looper.getMainLooper());
        // A new raw thread per search. Repeated taps start overlapping searches, and each one
        // posts its own result.
        Thread thread = new Thread(() -> {
            List<PoiWrapper> collectedPoiWrappedTemp=new ArrayList<>();
            List<File> poiFiles= new ArrayList<File>();
            // Every loaded map except paths containing "world" maps to a .poi file by replacing
            // "osm.map" with "osm.poi". For example, regionA.osm.map becomes regionA.osm.poi.
            // Files that do not exist fail inside the per-file try block.
            for (File loadedMap : mapInstance.getSourceManager().getLoadedMaps()) {
                if(!MapInstance.DESTROYED){
                    if(!loadedMap.getAbsolutePath().contains("world")){
                        poiFiles.add(new File(loadedMap.getAbsolutePath().replace("osm.map","osm.poi")));
                    }
                }
            }
            if(!poiFiles.isEmpty()){
                for(File poiFile : poiFiles){
                    if(!MapInstance.DESTROYED) {
                        Collection<PointOfInterest> results = new ArrayList<>();
                        // Default search radius and result cap. The category loop below may
                        // replace them.
                        int nearbyRange=30000;
                        int poiLimit=30;
                        // Opened read-only for each file and closed after the query, whatever the
                        // outcome.
                        PoiPersistenceManager poiPersistenceManager = AndroidPoiPersistenceManagerFactory
                                .getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
                        try {
                            PoiFileInfo poiFileInfo = poiPersistenceManager.getPoiFileInfo();
                            if (poiPersistenceManager.isValidDataBase()) {
                                // Only files whose bounds contain the search point are queried.
                                // Any other file adds nothing, even when a matching point lies
                                // just across its border.
                                boolean isNearby=false;
                                if(locationToSearch!=null){
                                    if (poiFileInfo.bounds.contains(locationToSearch.getLatitude(), locationToSearch.getLongitude())) {
                                        isNearby = true;
                                    }
                                }

                                // A whitelist filter made of the category titles listed for the
                                // chosen PoiCategory, looked up in this file's own category tree.
                                PoiCategoryManager categoryManager = poiPersistenceManager.getCategoryManager();
                                PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();
                                // Each id adds its category, and the range and limit are
                                // overwritten on each match, so the last matching id decides. For
                                // example, ids Fuel then Hospital end at 100000 and 30. An id
                                // matching none of the keywords keeps whatever the previous id
                                // set.
                                for(String catId:selectedCat.getIds()){
                                    if(!MapInstance.DESTROYED){
                                        filter.addCategory(categoryManager.getPoiCategoryByTitle(catId));
                                        // Fuel, restaurants and cafes use a tight radius with a
                                        // larger cap. Repair, rental, camping and hospital widen
                                        // the radius and may lower the cap.
                                        if(!catId.contains("Fuel") && !catId.contains("Restaurant") && !catId.contains("Cafes")){
                                            if(catId.contains("Repair")){
                                                //Repair
                                                nearbyRange=50000;
                                                poiLimit=20;
                                            }else if(catId.contains("Rental")){
                                                //Rental
                                                nearbyRange=50000;
                                                poiLimit=25;
                                            }else if(catId.contains("Camping")){
                                                //Camping
                                                nearbyRange=60000;
                                                poiLimit=30;
                                            }else if(catId.contains("Hospital")){
                                                //Hospital
                                                nearbyRange=100000;
                                                poiLimit=30;
                                            }
                                        }else{
                                            nearbyRange=25000;
                                            poiLimit=40;
                                        }
                                    }
                                }
                                if (isNearby && locationToSearch==null) {
                                    Collection<PointOfInterest>temp = poiPersistenceManager.findInRect(
                                            poiFileInfo.bounds,
                                            filter,
                                            null,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), poiLimit,true);

                                    if(temp!=null && !temp.isEmpty()){
                                        results.addAll(temp);
                                    }
                                }else if(isNearby){
                                    // Asks for up to poiLimit points inside nearbyRange of the
                                    // search point. The same point is also passed as the ordering
                                    // point, and no tag patterns are given.
                                    Collection<PointOfInterest> temp =poiPersistenceManager.findNearPosition(
                                            new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()),
                                            nearbyRange,
                                            filter,
                                            null,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), poiLimit,true);
                                    // A sparse result of zero or one point triggers one retry with
                                    // triple the radius. For example, fuel goes from 25000 to
                                    // 75000, and the retry's result replaces the first one.
                                    if(temp.size()<2){
                                        temp =poiPersistenceManager.findNearPosition(
                                                new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()),
                                                nearbyRange*3,
                                                filter,
                                                null,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), poiLimit,true);
                                    }
                                    if(!temp.isEmpty()){
                                        results.addAll(temp);
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // Closed outside the try block so the database is released whether the
                        // query succeeded or threw.
                        poiPersistenceManager.close();

                        if(!results.isEmpty()){
                            for(PointOfInterest pointOfInterest : results){
                                if(!MapInstance.DESTROYED){
                                    // Unnamed points are dropped because the list and details
                                    // panel are built around a name.
                                    if(pointOfInterest.getName()!=null){

                                        //Only if it has a name
                                        if(locationToSearch!=null){
                                            // A point counts as a duplicate only when an earlier
                                            // entry has the same name and exactly the same
                                            // latitude and longitude. This covers maps whose .poi
                                            // files overlap.
                                            boolean outterincluded=false;
                                            for(PoiWrapper poi : collectedPoiWrappedTemp){
                                                if(!MapInstance.DESTROYED){
                                                    if(!poi.getPointOfInterest().getName().equals(pointOfInterest.getName()) ||
                                                            ((poi.getPointOfInterest().getLatitude()!=pointOfInterest.getLatitude()) || (poi.getPointOfInterest().getLongitude()!=pointOfInterest.getLongitude()))){

                                                    }else{
                                                        outterincluded=true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if(!outterincluded){
                                                //Add distance
                                                collectedPoiWrappedTemp.add(new PoiWrapper(pointOfInterest,GpxUtils.Distance(locationToSearch.getLatitude(),locationToSearch.getLongitude(),0,pointOfInterest.getLatitude(),pointOfInterest.getLongitude(),0),
                                                        SourceManager.getLatinLanguage(poiFile.getName().replace("osm.poi","osm.map"),mapInstance.getPreferencesManagerMap().getMapLanguageMode())));
                                            }
                                        }else{
                                            // Without a search center no distance can be computed,
                                            // so 0 is stored and duplicates are not checked.
                                            collectedPoiWrappedTemp.add(new PoiWrapper(pointOfInterest,0, SourceManager.getLatinLanguage(poiFile.getName().replace("osm.poi","osm.map"),mapInstance.getPreferencesManagerMap().getMapLanguageMode())));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Sorted nearest-first by the stored distance, so results from different files
                // interleave by distance.
                if(!collectedPoiWrappedTemp.isEmpty()){
                    //Order ArrayList
                    Collections.sort(collectedPoiWrappedTemp, Comparator.comparingDouble(PoiWrapper::getDistance));

                    // Keeps the 100 nearest. For example, 140 collected points become the first
                    // 100 after the sort.
                    if(collectedPoiWrappedTemp.size()>100){
                        List<PoiWrapper> temp= new ArrayList<>(collectedPoiWrappedTemp.subList(0, 100));
                        collectedPoiWrappedTemp.clear();
                        collectedPoiWrappedTemp.addAll(temp);
                    }
                    // Results always open with row 0, the nearest point, auto-selected.
                    handler.post(() -> showPoiList(collectedPoiWrappedTemp,0));
                }else{
                    // An empty merge goes back to the grid. uiListMode is cleared and Close is
                    // relabelled so the Close button behaves as close again.
                    handler.post(() -> {
                        uiListMode = false;
                        button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                        if (AppsGrid != null)AppsGrid.setVisibility(View.VISIBLE);
                        if (poi_list_container != null)poi_list_container.setVisibility(View.INVISIBLE);
                        if (loading_spinner != null)loading_spinner.setVisibility(View.INVISIBLE);
                        if (poiList != null)poiList.setVisibility(View.INVISIBLE);
                        if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
                        if (minimize != null)minimize.setVisibility(View.INVISIBLE);
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
                    });
                }

            }else{
                //Error no loaded maps with POI Files
               handler.post(() -> {

                   // Reached when every loaded map path contains "world". The user sees the same
                   // "no POI found" toast as for an empty result.
                   uiListMode = false;
                   button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                   if (AppsGrid != null)AppsGrid.setVisibility(View.VISIBLE);
                   if (poi_list_container != null)poi_list_container.setVisibility(View.INVISIBLE);
                   if (loading_spinner != null)loading_spinner.setVisibility(View.INVISIBLE);
                   if (poiList != null)poiList.setVisibility(View.INVISIBLE);
                   if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
                   if (minimize != null)minimize.setVisibility(View.INVISIBLE);
                   Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();

               });
            }

        });
        thread.start();
    }

    /**
     * Searches by keyword around the device's current location. It queries every non-"world" .poi
     * file, keeps names containing the keyword, and posts a distance-sorted list of at most 5
     * matches per file.
     */
    private void searchByName(String _name){
        // Null or empty keywords, and a missing or (0, 0) location, are rejected with the "not a
        // valid keyword" toast before any UI changes.
        if (_name!=null && !_name.equals("") && mapInstance.location!=null && (mapInstance.location.getLatitude()!=0 || mapInstance.location.getLongitude()!=0)){
            // The old results are cleared in place and the adapter notified, so the list shows
            // nothing while the new search runs. collectedPoiWrapped is created here when absent.
            if(collectedPoiWrapped!=null){
                collectedPoiWrapped.clear();
                if (poiListAdapter!=null)poiListAdapter.notifyDataSetChanged();
            }else{
                collectedPoiWrapped=new ArrayList<>();
            }

            // The center switches to the live location, so distances and the file-bounds test no
            // longer use the point given to show.
            locationToSearch=new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude());
            if (AppsGrid != null)AppsGrid.setVisibility(View.INVISIBLE);
            if (poi_list_container != null)poi_list_container.setVisibility(View.VISIBLE);
            if (loading_spinner != null)loading_spinner.setVisibility(View.VISIBLE);
            if (poiList != null)poiList.setVisibility(View.INVISIBLE);
            if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
            if (minimize != null)minimize.setVisibility(View.INVISIBLE);
            Handler handler = new Handler(Looper.getMainLooper());
            Thread thread = new Thread(() -> {
                List<PoiWrapper> collectedPoiWrappedTemp=new ArrayList<>();
                List<File> poiFiles= new ArrayList<File>();
                // Both the source manager and its map list are null-checked here before the loop,
                // unlike in the category search.
                if(mapInstance.getSourceManager()!=null && mapInstance.getSourceManager().getLoadedMaps()!=null){
                    for (File loadedMap : mapInstance.getSourceManager().getLoadedMaps()) {
                        if(!MapInstance.DESTROYED){
                            if(!loadedMap.getAbsolutePath().contains("world")){
                                poiFiles.add(new File(loadedMap.getAbsolutePath().replace("osm.map","osm.poi")));
                            }
                        }
                    }
                }
                if(!poiFiles.isEmpty()){
                    for(File poiFile : poiFiles){
                        if(!MapInstance.DESTROYED){
                            Collection<PointOfInterest> results = new ArrayList<>();
                            PoiPersistenceManager poiPersistenceManager = AndroidPoiPersistenceManagerFactory
                                    .getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
                            try {
                                PoiFileInfo poiFileInfo = poiPersistenceManager.getPoiFileInfo();
                                if (poiPersistenceManager.isValidDataBase()) {
                                    boolean isNearby=false;
                                    if (locationToSearch!=null && poiFileInfo.bounds.contains(locationToSearch.getLatitude(), locationToSearch.getLongitude())) {
                                        isNearby = true;
                                    }

                                    PoiCategoryManager categoryManager = poiPersistenceManager.getCategoryManager();
                                    PoiCategoryFilter filter = new WhitelistPoiCategoryFilter();


                                    // The keyword is passed to the query as a tag pattern with key
                                    // "*". Results are also filtered by name in Java below.
                                    List<Tag> tags=new ArrayList<>();
                                    tags.add(new Tag("*",_name));

                                    // From the grid (level 1) the filter takes the root category,
                                    // meaning everything. Inside a category it takes that
                                    // category's titles. At level 2 with no selectedCat the filter
                                    // gets no categories.
                                    if(dialogLevel==1){
                                        filter.addCategory(categoryManager.getRootCategory());
                                    }else if(selectedCat!=null){
                                        for(String catId:selectedCat.getIds()){
                                            filter.addCategory(categoryManager.getPoiCategoryByTitle(catId));
                                        }
                                    }



                                    // The radius is effectively unlimited, but only 5 results are
                                    // requested from each file. For example, three covering files
                                    // give at most 15 candidates before filtering.
                                    if (isNearby) {
                                        Collection<PointOfInterest> temp =poiPersistenceManager.findNearPosition(
                                                new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()),
                                                99999999,
                                                filter,
                                                tags,new LatLong(locationToSearch.getLatitude(),locationToSearch.getLongitude()), 5,true);
                                        if(temp!=null && !temp.isEmpty()){
                                            results.addAll(temp);
                                        }
                                    }
                                }
                            } catch (Exception ignored){}
                            poiPersistenceManager.close();
                            if(!results.isEmpty()){
                                for(PointOfInterest pointOfInterest : results){

                                    //Keyword search
                                    if(pointOfInterest.getName()!=null && pointOfInterest.getName().toLowerCase().contains(_name.toLowerCase())){
                                        if(locationToSearch==null){

                                            collectedPoiWrappedTemp.add(new PoiWrapper(pointOfInterest,0,SourceManager.getLatinLanguage(poiFile.getName().replace("osm.poi","osm.map"),mapInstance.getPreferencesManagerMap().getMapLanguageMode())));

                                        }else{

                                            boolean outterincluded=false;
                                            // Entries are added only while collectedPoiWrapped
                                            // exists. It is created or cleared before the thread
                                            // starts. Duplicates, meaning the same name and exact
                                            // coordinates, are skipped.
                                            if(collectedPoiWrapped!=null){
                                                for(PoiWrapper poi : collectedPoiWrappedTemp){
                                                    if(!poi.getPointOfInterest().getName().equals(pointOfInterest.getName()) ||
                                                            ((poi.getPointOfInterest().getLatitude()!=pointOfInterest.getLatitude()) || (poi.getPointOfInterest().getLongitude()!=pointOfInterest.getLongitude()))){

                                                    }else{
                                                        outterincluded=true;
                                                        break;
                                                    }
                                                }

                                                if(!outterincluded){
                                                    //Add distance
                                                    collectedPoiWrappedTemp.add(new PoiWrapper(pointOfInterest,GpxUtils.Distance(locationToSearch.getLatitude(),locationToSearch.getLongitude(),0,pointOfInterest.getLatitude(),pointOfInterest.getLongitude(),0),
                                                            SourceManager.getLatinLanguage(poiFile.getName().replace("osm.poi","osm.map"),mapInstance.getPreferencesManagerMap().getMapLanguageMode())));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Nearest first, then trimmed to 100 only when more than 101 remain.
                    if(!collectedPoiWrappedTemp.isEmpty()){
                        //Order ArrayList
                        Collections.sort(collectedPoiWrappedTemp, Comparator.comparingDouble(PoiWrapper::getDistance));

                        if(collectedPoiWrappedTemp.size()>101){
                            List<PoiWrapper> temp= new ArrayList<>(collectedPoiWrappedTemp.subList(0, 100));
                            collectedPoiWrappedTemp.clear();
                            collectedPoiWrappedTemp.addAll(temp);
                        }
                        handler.post(() -> showPoiList(collectedPoiWrappedTemp,0));
                    }else{
                        handler.post(() -> {
                            uiListMode = false;
                            button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                            if (AppsGrid != null)AppsGrid.setVisibility(View.VISIBLE);
                            if (poi_list_container != null)poi_list_container.setVisibility(View.INVISIBLE);
                            if (loading_spinner != null)loading_spinner.setVisibility(View.INVISIBLE);
                            if (poiList != null)poiList.setVisibility(View.INVISIBLE);
                            if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
                            if (minimize != null)minimize.setVisibility(View.INVISIBLE);
                            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
                        });
                    }

                }else{
                    //Error no loaded maps with POI Files
                    handler.post(() -> {
                        uiListMode = false;
                        button_2_text.setText(mapInstance.getContext().getString(R.string.close));
                        if (AppsGrid != null)AppsGrid.setVisibility(View.VISIBLE);
                        if (poi_list_container != null)poi_list_container.setVisibility(View.INVISIBLE);
                        if (loading_spinner != null)loading_spinner.setVisibility(View.INVISIBLE);
                        if (poiList != null)poiList.setVisibility(View.INVISIBLE);
                        if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
                        if (minimize != null)minimize.setVisibility(View.INVISIBLE);
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
                    });
                }
                // Marks the end of the worker thread in the verbose log, after the UI update has
                // been posted.
                Log.v("ThreadCheck","searchByName finished");
            });
            thread.start();

        }else{
            // Also shown when the keyword was fine but no usable location exists yet.
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_not_a_valid_keyword), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null on the grid and after show or Close. Set only by showCatContent, and read by both
     * search threads.
     */
    private PoiCategory selectedCat=null;
    /**
     * Set by a list-row click. The four action methods do nothing while it is null, and
     * ProcessPoiClick requires it to be set.
     */
    private PoiWrapper selectedPoiWrapper;
    /**
     * Main-thread only. An empty or null list restores the grid with a toast. Otherwise it fills
     * the shared list, then selects _selectedPin after layout.
     */
    private void showPoiList(List<PoiWrapper> _collectedPoiWrapped, int _selectedPin){
        dialogLevel=2;
        poiOption=0;
        // Reset so the automatic click posted below does not fade the box. Only clicks after it
        // do.
        firstTrackClicked=false;

        // Same fallback as the search threads. The box returns to grid mode and Close goes back to
        // closing.
        if(_collectedPoiWrapped==null || _collectedPoiWrapped.isEmpty()){
            //Nothing to list
            uiListMode = false;
            button_2_text.setText(mapInstance.getContext().getString(R.string.close));
            if (AppsGrid != null)AppsGrid.setVisibility(View.VISIBLE);
            if (poi_list_container != null)poi_list_container.setVisibility(View.INVISIBLE);
            if (loading_spinner != null)loading_spinner.setVisibility(View.INVISIBLE);
            if (poiList != null)poiList.setVisibility(View.INVISIBLE);
            if (widget_details_box != null)widget_details_box.setVisibility(View.INVISIBLE);
            if (minimize != null)minimize.setVisibility(View.INVISIBLE);
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();

        }else{
            // From here on Close acts as Back, until the user presses it or an empty result
            // arrives.
            uiListMode = true;
            button_2_text.setText(mapInstance.getContext().getString(R.string.back));

            if (loading_spinner != null)loading_spinner.setVisibility(View.INVISIBLE);
            if (poiList != null)poiList.setVisibility(View.VISIBLE);
            if (widget_details_box != null)widget_details_box.setVisibility(View.VISIBLE);
            if (minimize != null)minimize.setVisibility(View.VISIBLE);
            // The adapter and the row listener are created only once. Later lists reuse them by
            // refilling collectedPoiWrapped.
            if(poiListAdapter==null){
                //First list: create the adapter
                collectedPoiWrapped=new ArrayList<>();
                collectedPoiWrapped.addAll(_collectedPoiWrapped);
                poiListAdapter=new PoiListAdapter(mapInstance.getContext(), R.layout.poisearch_poi_line,collectedPoiWrapped,mapInstance);
                poiList.setAdapter(poiListAdapter);
                AppsGrid.requestFocusFromTouch();
                poiList.setSelection(0);

                // A row click recenters the map on the point without changing zoom, then updates
                // the pin and details through ProcessPoiClick.
                poiList.setOnItemClickListener((parent, view, position, id) -> {
                    selectedPoiWrapper = (PoiWrapper) parent.getItemAtPosition(position);
                    mapInstance.getMapAnimator().animateToLocationNoZoomChange(new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(),selectedPoiWrapper.getPointOfInterest().getLongitude()),false);

                    // After the first automatic click, each manual click fades the box to half
                    // opacity for 1.5 s so the recentered map shows through. This does not happen
                    // while minimized.
                    if(firstTrackClicked && !minimized){
                        setBoxVisibility(false);
                    }
                    ProcessPoiClick();
                });

            } else{
                // Refilling the same instance keeps the adapter bound to it. Assigning a new list
                // here would leave the adapter showing stale rows.
                collectedPoiWrapped.clear();
                collectedPoiWrapped.addAll(_collectedPoiWrapped);
                if(poiListAdapter!=null)poiListAdapter.notifyDataSetChanged();
            }
            // Posted so the rows exist. This simulates a click on _selectedPin, which fills
            // details and the pin, and scrolls that row to the top. An out-of-range index fails
            // silently and leaves firstTrackClicked false.
            poiList.post(() -> {
                try {
                    if(poiList.getAdapter()!=null && poiList.getAdapter().getView(_selectedPin, null, null)!=null){
                        poiList.requestFocusFromTouch();
                        poiList.performItemClick(poiList.getAdapter().getView(_selectedPin, null, null), _selectedPin, poiList.getItemIdAtPosition(_selectedPin));
                        if(poiListAdapter!=null)poiListAdapter.notifyDataSetChanged();
                        poiList.setSelectionFromTop(_selectedPin,0);
                        firstTrackClicked=true;
                    }
                }catch (Exception ignored){}
            });

            // A minimized box stays minimized across a new list, so the compact layout is
            // re-applied. The dialog_back and left_space lookups exist because minimized can only
            // be true after toggleMinimize has run.
            if(minimized){
                minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_maximize));
                minimized = true;
                widget_details_box.setVisibility(View.GONE);
                Open.setVisibility(View.GONE);
                button_3.setVisibility(View.GONE);
                dialog_back.setClickable(false);
                dialog_back.setBackgroundResource(R.drawable.transparent);
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    left_space.setVisibility(View.GONE);
                    ConstraintSet set = new ConstraintSet();
                    set.clone(dialog_back);
                    set.setHorizontalWeight(R.id.right_space,120);
                    set.applyTo(dialog_back);
                }else{
                    ConstraintSet set = new ConstraintSet();
                    set.clone(dialog_back);
                    set.setVerticalWeight(R.id.top_space,90);
                    set.setVerticalWeight(R.id.bottom_space,0);
                    set.setHorizontalWeight(R.id.left_space,0);
                    set.setHorizontalWeight(R.id.right_space,0);
                    set.applyTo(dialog_back);

                    ConstraintSet set2 = new ConstraintSet();
                    set2.clone(dialogBox);
                    set2.setVerticalWeight(R.id.Buttons,18);
                    set2.applyTo(dialogBox);

                    ConstraintSet set3 = new ConstraintSet();
                    set3.clone(dialog_content);
                    set3.setVerticalWeight(R.id.dialog_title,13);
                    set3.applyTo(dialog_content);
                }
            }
        }
    }

    /**
     * Requires selectedPoiWrapper. It replaces the map pin and fills name, address, phone, website
     * and opening hours, using fallback strings for any missing tag.
     */
    private void ProcessPoiClick(){
        addPinOnMap(selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()),selectedPoiWrapper.getPointOfInterest().getLatitude(),selectedPoiWrapper.getPointOfInterest().getLongitude());
        poi_name.setText(selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()));

        String streetName="";
        String houseNumber="";
        String phoneNumber="";
        String websiteUrl="";
        String openingHoursString="";

        // Keys are matched with contains, so several keys can feed one field and the last matching
        // tag wins. For example, both "phone" and "contact:phone" set the phone. Double spaces are
        // stripped from each value.
        for(Tag tag : selectedPoiWrapper.getPointOfInterest().getTags()){
            if(tag.key.contains("opening_hours")){
                openingHoursString=tag.value.replace("  ","");
            }
            if(tag.key.contains("addr:street")){
                streetName=tag.value.replace("  ","");
            }
            if(tag.key.contains("addr:housenumber")){
                houseNumber=tag.value.replace("  ","");
            }

            if(tag.key.contains("phone")){
                phoneNumber=tag.value.replace("  ","");
            }
            if(tag.key.contains("brand:website")){
                websiteUrl=tag.value.replace("  ","");
            }
        }

        // Street and number join as "Main St, 5". A house number without a street shows the "no
        // address" text.
        if(!streetName.equals("")){
            if(!houseNumber.equals("")){
                poi_address.setText(streetName+", "+houseNumber);
            }else{
                poi_address.setText(streetName);
            }
        }
        else{
            poi_address.setText(mapInstance.getContext().getString(R.string.map_poi_no_address));
        }
        if(!phoneNumber.equals("")){
            poi_phone.setText(phoneNumber);
        }
        else{
            poi_phone.setText(mapInstance.getContext().getString(R.string.map_poi_no_phone));
        }
        if(!websiteUrl.equals("")){
            poi_url.setText(websiteUrl);
        }
        else{
            poi_url.setText(mapInstance.getContext().getString(R.string.map_poi_no_website));
        }
        // Opening hours are shown in the view named distance_text, and the distance itself is not
        // shown here.
        if(!openingHoursString.equals("")){
            distance_text.setText(openingHoursString);
        }
        else{
            distance_text.setText(mapInstance.getContext().getString(R.string.map_poi_no_opening_hours));
        }
    }

    /**
     * Closes the box, resuming follow mode, before opening the navigation choice dialog for the
     * selected point's coordinates.
     */
    private void navigatePoi(){
        if(selectedPoiWrapper!=null){
            closeBox(true);

            new NavigateChoiceDialog(mapInstance,new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(),selectedPoiWrapper.getPointOfInterest().getLongitude()));

        }
    }

    /**
     * Opens the save-location dialog for the selected point. The name becomes the title, and the
     * address line is built as name, street, house number.
     */
    private void searchPOIOnline(){
        if(selectedPoiWrapper!=null){

            String POI_name=selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage());
            // The address text starts as the localized name. For example, "Cafe X" with street
            // "Main St" and number "5" becomes "Cafe X, Main St, 5".
            String address=selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage());

            String streetName="";
            String houseNumber="";
            for(Tag tag : selectedPoiWrapper.getPointOfInterest().getTags()){
                if(tag.key.contains("addr:street")){
                    streetName=tag.value.replace("  ","");
                }
                if(tag.key.contains("addr:housenumber")){
                    houseNumber=tag.value.replace("  ","");
                }
            }

            if(!streetName.equals("")){
                address=address+", "+streetName;
            }
            if(!houseNumber.equals("")){
                address=address+", "+houseNumber;
            }

            // Closed with false, so follow-location is not resumed while the save dialog is open.
            closeBox(false);
            mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(),selectedPoiWrapper.getPointOfInterest().getLongitude()),POI_name,address);

        }
    }
    /**
     * Only a "brand:website" key supplies the link, which is parsed and sent as a VIEW intent. If
     * startActivity throws, the error is only logged.
     */
    private void visitURL(){
        if(selectedPoiWrapper!=null){
            String websiteUrl="";
            for(Tag tag : selectedPoiWrapper.getPointOfInterest().getTags()){
                if(tag.key.contains("brand:website")){
                    websiteUrl=tag.value.replace("  ","");
                }
            }
            if(!websiteUrl.equals("")){
                try{
                    Uri webpage = Uri.parse(websiteUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW,webpage);
                    mapInstance.getContext().startActivity(intent);
                }catch (Exception e){
                    Log.v("DMD2",e.getMessage());
                }
            }else{
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_website),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shares plain text with a map query link made from the point's latitude and longitude. The
     * localized name goes in EXTRA_TITLE, and a chooser lets the user pick the target app.
     */
    private void sharePoi(){
        if(selectedPoiWrapper!=null){
            String shareBody = "https://maps.google.com/?q="+String.valueOf(selectedPoiWrapper.getPointOfInterest().getLatitude())+","+String.valueOf(selectedPoiWrapper.getPointOfInterest().getLongitude());
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TITLE, selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sharingIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(sharingIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        }
    }

    /**
     * Takes the last tag whose key contains "phone" and removes all spaces. For example, "12 34
     * 56" becomes "123456". An empty result shows a toast instead of dialling.
     */
    private void callPoi(){
        if(selectedPoiWrapper!=null){
            String phoneNumber="";
            for(Tag tag : selectedPoiWrapper.getPointOfInterest().getTags()){
                if(tag.key.contains("phone")){
                    phoneNumber=tag.value.replace("  ","");
                }
            }
            phoneNumber=phoneNumber.replace(" ","");
            if(phoneNumber.equals("")){
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_phone_available_error),Toast.LENGTH_LONG).show();
            }else{
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in. If no app can
                    // handle it, the exception is turned into a toast.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                    mapInstance.getContext().startActivity(callIntent);
                }catch (Exception e){
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_phone_app_available_error),Toast.LENGTH_LONG).show();
                }
            }
        }
    }



    /**
     * Passing false fades the whole box to 0.5 alpha and restores 1.0 after 1500 ms. Passing true
     * only cancels a pending restore. Either way, at most one restore timer exists.
     */
    public void setBoxVisibility(boolean _shouldAutoMinimize) {
        if (delayedBoxTransparency != null) {
            delayedBoxTransparency.removeCallbacksAndMessages(null);
        }
        if (inflatedView != null) {
            if(!_shouldAutoMinimize){
                inflatedView.setAlpha(0.5f);
                delayedBoxTransparency = new Handler(Looper.getMainLooper());

                // The view may have been closed within the 1.5 s, so it is checked again before
                // restoring opacity.
                delayedBoxTransparency.postDelayed(() -> {
                    if(inflatedView!=null) {
                        inflatedView.setAlpha(1.0f);
                    }
                }, 1500);
            }
        }
    }

    /**
     * No-op when already closed. Otherwise it removes the pin and its layer from the map, detaches
     * the view, and calls nullifyRoot on the owner. Only a true argument resumes follow-location
     * state.
     */
    public void closeBox(boolean _same_mode) {
        if (inflatedView != null) {
            // The marker is removed before its layer, and pointPin is nulled so the next pin
            // creates a new layer.
            if (pointPin != null) {
                if (item != null) {
                    pointPin.removeItem(item);
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin=null;
            }

            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            poiInterface.nullifyRoot();
            if (_same_mode) {
                mapInstance.getMapControls().resumeFollowLocationStateOnly();
            }
        }
    }

    /**
     * Created lazily by getWaypointItemizedMarkers and dropped by closeBox. It holds at most the
     * one marker in item.
     */
    private ItemizedLayer pointPin;
    /**
     * The single current marker. addPinOnMap removes the old one before adding a new one, so only
     * one flag shows.
     */
    private MarkerItem item;
    /**
     * Places a blue flag sized from screen width. Integer division happens before multiplying. For
     * example, a 1080 px portrait width gives (1080/35)*5 = 30*5 = 150 px, and a 2340 px landscape
     * width gives (2340/90)*5 = 26*5 = 130 px.
     */
    private void addPinOnMap(String _title,double _latitude, double _longitude) {
        if(item!=null){
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }
        Drawable drawable= AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_blueflag);
        Bitmap src= GpxUtils.drawableToBitmap(drawable);
        int maxSize=mapInstance.getWidthPixels();
        if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            maxSize=(maxSize/35)*5;
        }else{
            maxSize=(maxSize/90)*5;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(src, maxSize, maxSize, false);
        // The bottom-center hotspot puts the flag's base on the coordinate. This symbol overrides
        // the layer's default green flag for this item.
        MarkerSymbol symbol=new MarkerSymbol(new AndroidBitmap(scaled), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        item=new MarkerItem(_title,"",new GeoPoint(_latitude,_longitude));
        item.setMarker(symbol);
        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }

    /**
     * These view references are filled by show. dialog_back, dialog_content and left_space are
     * looked up lazily in toggleMinimize, the first time it runs.
     */
    private ConstraintLayout dialogBox;
    private ConstraintLayout Open;
    private ConstraintLayout Close;

    private GridView AppsGrid;

    private Space left_space;

    private ConstraintLayout dialog_back;
    private ConstraintLayout dialog_content;


    //UI LIST
    private ListView poiList;
    private ConstraintLayout poi_list_container;
    private ProgressBar loading_spinner;
    private ConstraintLayout widget_details_box;
    private AppCompatTextView poi_name;
    private AppCompatTextView poi_address;
    private AppCompatTextView poi_phone;
    private AppCompatTextView poi_url;
    private AppCompatTextView button_3_text;
    private AppCompatTextView distance_text;
    private AppCompatImageView minimize;

    private ConstraintLayout delete_button;
    private ConstraintLayout show_button;
    private ConstraintLayout share_button;
    private ConstraintLayout advanced_button;
    private AppCompatTextView button_2_text;

    /**
     * Center button whose listener is rebound by show, by Close in list mode, and by
     * showCatContent. Its label tracks the current binding.
     */
    private ConstraintLayout button_3;

    /**
     * Requires an inflated view. Minimizing hides the details, Open and center button, and makes
     * the backdrop transparent and non-clickable, so it stops taking taps. It also reshapes the
     * layout weights for the current orientation. Calling it again restores the normal layout.
     */
    private void toggleMinimize(){
        // Looked up once. left_space is handled separately because it is only needed for the
        // landscape layout.
        if(dialog_back==null){
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
        }

        if(left_space==null){
            left_space = inflatedView.findViewById(R.id.left_space);
        }

        if(!minimized){
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_maximize));
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            button_3.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            // Landscape hides the left spacer and gives the right spacer weight 120. Portrait
            // pushes the box down with top weight 90 and zero side and bottom weights, and makes
            // the buttons and title rows thinner.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                left_space.setVisibility(View.GONE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space,120);
                set.applyTo(dialog_back);
            }else{
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space,90);
                set.setVerticalWeight(R.id.bottom_space,0);
                set.setHorizontalWeight(R.id.left_space,0);
                set.setHorizontalWeight(R.id.right_space,0);
                set.applyTo(dialog_back);

                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialogBox);
                set2.setVerticalWeight(R.id.Buttons,18);
                set2.applyTo(dialogBox);

                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialog_content);
                set3.setVerticalWeight(R.id.dialog_title,13);
                set3.applyTo(dialog_content);
            }
        }else{
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            button_3.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            // Restores the normal layout. In landscape the right spacer weight goes back to 3. In
            // portrait all four spacers get weight 1, the buttons 25 and the title 6.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space,3);
                set.applyTo(dialog_back);
            }else{

                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space,1);
                set.setVerticalWeight(R.id.bottom_space,1);
                set.setHorizontalWeight(R.id.left_space,1);
                set.setHorizontalWeight(R.id.right_space,1);
                set.applyTo(dialog_back);

                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialogBox);
                set2.setVerticalWeight(R.id.Buttons,25);
                set2.applyTo(dialogBox);

                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialog_content);
                set3.setVerticalWeight(R.id.dialog_title,6);
                set3.applyTo(dialog_content);
            }
        }
    }

    /**
     * Builds the marker layer on first use with a green-flag default symbol and adds it to the
     * map. Later calls return the same layer until closeBox nulls it.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            Drawable drawable= AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.gpx_pin_greenflag);
            Bitmap src= GpxUtils.drawableToBitmap(drawable);
            MarkerSymbol symbol =new MarkerSymbol(new AndroidBitmap(src), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            ItemizedLayer.OnItemGestureListener<MarkerInterface> listener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {

                    // Tapping the pin closes the box, shows a hint, and after 2000 ms toggles the
                    // POI search centered on the tapped marker's point.
                    closeBox(false);
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_show_pin_for_location), Toast.LENGTH_LONG).show();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {

                        mapInstance.getUiManager().getPoiSearch().toggle(new GeoPoint(item.getPoint().getLatitude(),item.getPoint().getLongitude()));
                    },2000);
                    // Returning false leaves the tap unconsumed by this layer.
                    return false;
                }

                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            };
            // Starts with an empty item list. addPinOnMap adds the only marker.
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, listener);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }


    /**
     * Maps controller keys onto the same views as touch. Level 1 moves between the button row
     * (section 1) and the grid (section 2). Level 2 moves through the result list (poiOption 0) or
     * cycles the four action buttons (1 to 4). Nothing happens before show has created Close.
     */
    public void doControllerAction(ControllerManager.controllerKeys key){
        if(Close!=null){
            if(dialogLevel==1){
                // Back at level 1 clicks Close, which closes the box because list mode is off at
                // this level.
                if(key == ControllerManager.controllerKeys.back){
                    sectionFocus=1;
                    buttonSelection=1;
                    Close.callOnClick();
                }else if(sectionFocus==1){
                    if(key == ControllerManager.controllerKeys.enter){
                        if(buttonSelection==1){
                            Open.callOnClick();
                        }else if(buttonSelection==2){
                            Close.callOnClick();
                        }
                    }else if(key == ControllerManager.controllerKeys.right){
                        if(buttonSelection==2){
                            //Go to section clickList!
                            sectionFocus=2;
                            Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                            AppsGrid.requestFocusFromTouch();
                            AppsGrid.setSelection(0);
                            AppsGrid.post(() -> {
                                if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);}
                            });
                        }else{
                            buttonSelection=2;
                            Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                            Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                        }
                    }else if(key == ControllerManager.controllerKeys.left){
                        if(buttonSelection==1){
                            //Go to section clickList!
                            sectionFocus=2;
                            Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                            AppsGrid.requestFocusFromTouch();
                            AppsGrid.setSelection(0);
                            AppsGrid.post(() -> {
                                if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);}
                            });
                        }else{
                            buttonSelection=1;
                            Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        }
                    }else if(key == ControllerManager.controllerKeys.up){
                        //Go to section clickList!
                        sectionFocus=2;
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        AppsGrid.requestFocusFromTouch();
                        AppsGrid.setSelection(0);
                        AppsGrid.post(() -> {
                            if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);}
                        });
                    }
                }else if(sectionFocus==2){
                    // Enter clicks the selected grid cell and sets level 2. A posted click on
                    // minimize then puts the list into the compact layout once it appears.
                    if(key == ControllerManager.controllerKeys.enter){
                        View item = AppsGrid.getAdapter().getView(AppsGrid.getSelectedItemPosition(), null, null);
                        AppsGrid.performItemClick(item, AppsGrid.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(AppsGrid.getSelectedItemPosition()));
                        dialogLevel=2;
                        if(poiList!=null){
                            poiList.post(() -> minimize.callOnClick());
                        }
                    }else if(key == ControllerManager.controllerKeys.right){

                        AppsGrid.requestFocusFromTouch();

                        // Right advances one cell unless the selection is the last cell or absent.
                        // In that case focus goes to the button row with Open highlighted.
                        if(AppsGrid.getSelectedItem()!=null && AppsGrid.getSelectedItemPosition()!=AppsGrid.getAdapter().getCount()-1){

                            if(AppsGrid.getSelectedItemPosition()==-1){
                                for (int i = 0; i < AppsGrid.getChildCount(); i++) {
                                    AppsGrid.getChildAt(i).setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                }

                                AppsGrid.setSelection(0);
                                AppsGrid.post(() -> {
                                    if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);}
                                });
                            }else{
                                AppsGrid.requestFocusFromTouch();
                                if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);}
                                // The old cell's highlight is cleared before moving. The new
                                // highlight is posted because the selected view changes only after
                                // layout.
                                AppsGrid.setSelectionFromTop(AppsGrid.getSelectedItemPosition()+1,0);
                                AppsGrid.post(() -> {
                                    if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);}
                                });
                            }
                        }else{
                            if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);}
                            sectionFocus=1;
                            buttonSelection=1;
                            Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        }
                    }else if(key == ControllerManager.controllerKeys.left){
                        // Left steps back one cell while above position 0. At position 0 it
                        // returns to the button row with Open highlighted.
                        if(AppsGrid.getSelectedItemPosition()>0){
                            if(AppsGrid.getSelectedItemPosition()==-1){
                                for (int i = 0; i < AppsGrid.getChildCount(); i++) {
                                    AppsGrid.getChildAt(i).setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                }
                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(0);
                                AppsGrid.post(() -> {
                                    if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);}
                                });
                            }else{
                                AppsGrid.requestFocusFromTouch();
                                if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);}
                                AppsGrid.setSelectionFromTop(AppsGrid.getSelectedItemPosition()-1,0);
                                AppsGrid.post(() -> {
                                    if(AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);}
                                });
                            }

                        }else if(Close!=null && Open!=null){
                            if(AppsGrid!=null && AppsGrid.getSelectedView()!=null){AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);}
                            //Go back to section one
                            sectionFocus=1;
                            buttonSelection=1;
                            Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        }
                    }
                }
            }else if(dialogLevel==2){
                // Back at level 2 resets the controller state to the grid and clicks Close, which
                // in list mode returns to the grid. The Close highlight is then cleared for the
                // current orientation.
                if(key == ControllerManager.controllerKeys.back){
                    dialogLevel=1;
                    sectionFocus=2;
                    buttonSelection=1;
                    poiOption=0;
                    Close.callOnClick();
                    if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    }else{
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    }
                }else{
                    // poiOption 0 means the list has focus. Enter leaves minimized mode and
                    // focuses the first action button (poiOption 1).
                    if(poiOption==0){
                        if(key == ControllerManager.controllerKeys.enter){
                            if(minimized){
                                toggleMinimize();
                            }
                            delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);poiOption=1;poiList.setSelected(false);
                        }else if(key == ControllerManager.controllerKeys.down){
                            // Down moves at most once per second. For example, two presses 400 ms
                            // apart move one row. The posted item click then refreshes details and
                            // the pin for the new row, and the last row stops further moves.
                            poiList.requestFocusFromTouch();
                            if(poiList!=null && poiList.getSelectedItem()!=null && poiList.getSelectedItemPosition()!=poiList.getAdapter().getCount()-1
                                    && System.currentTimeMillis()-lastKeyPress>1000){
                                lastKeyPress=System.currentTimeMillis();

                                    if(poiList.getSelectedItemPosition()==-1){
                                        poiList.setSelectionFromTop(0, 0);
                                    }
                                    else{
                                        poiList.setSelectionFromTop(poiList.getSelectedItemPosition()+1, 0);
                                    }
                                    if(poiListAdapter!=null)poiListAdapter.notifyDataSetChanged();

                                poiList.post(() -> {
                                    poiList.performItemClick(poiList.getAdapter().getView(poiList.getSelectedItemPosition(), null, null), poiList.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(poiList.getSelectedItemPosition()));
                                });
                            }
                        }else if(key == ControllerManager.controllerKeys.up){
                            if(poiList!=null && poiList.getSelectedItem()!=null
                                    && System.currentTimeMillis()-lastKeyPress>1000){
                                lastKeyPress=System.currentTimeMillis();
                                poiList.requestFocusFromTouch();
                                // Up stays at row 0 when already at the top. Otherwise it steps
                                // back one row and clicks it after layout.
                                if(poiList.getSelectedItemPosition()<1){
                                    poiList.setSelectionFromTop(0, 0);
                                }
                                else{
                                    poiList.setSelectionFromTop(poiList.getSelectedItemPosition()-1, 0);
                                }
                                if(poiListAdapter!=null)poiListAdapter.notifyDataSetChanged();



                                poiList.post(() -> {
                                    poiList.performItemClick(poiList.getAdapter().getView(poiList.getSelectedItemPosition(), null, null), poiList.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(poiList.getSelectedItemPosition()));
                                });
                            }

                        }
                    }else{
                        // Enter clicks whichever of the four action buttons poiOption points to.
                        if(key == ControllerManager.controllerKeys.enter){
                            if(poiOption==1){delete_button.callOnClick();}else if(poiOption==2){show_button.callOnClick();}else if(poiOption==3){share_button.callOnClick();}else if(poiOption==4){advanced_button.callOnClick();}
                        }else if(key == ControllerManager.controllerKeys.right){
                            // Right cycles 1→2→3→4→1 and left cycles in reverse. Each step
                            // unhighlights the old button and highlights the new one.
                            if(poiOption==1){poiOption=2;delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);show_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);}
                            else if(poiOption==3){poiOption=4;share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);advanced_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);}
                            else if(poiOption==2){poiOption=3;show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);share_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);}
                            else if(poiOption==4){poiOption=1;advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);}
                        }else if(key == ControllerManager.controllerKeys.left){
                            if(poiOption==2){poiOption=1;show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);}
                            else if(poiOption==4){poiOption=3;advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);share_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);}
                            else if(poiOption==3){poiOption=2;share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);show_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);}
                            else if(poiOption==1){poiOption=4;delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);advanced_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);}
                        }else if(key == ControllerManager.controllerKeys.down){
                            // Down or up clears all action highlights, minimizes, and returns
                            // focus to the list. It then re-dispatches the same key, which is now
                            // handled as list movement because poiOption is 0, so the recursion
                            // ends after one call.
                            delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            if(!minimized){
                                toggleMinimize();
                            }
                            poiOption=0;
                            doControllerAction(ControllerManager.controllerKeys.down);
                        }else if(key == ControllerManager.controllerKeys.up){
                            delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            if(!minimized){
                                toggleMinimize();
                            }
                            poiOption=0;
                            doControllerAction(ControllerManager.controllerKeys.up);
                        }
                    }
                }
            }
        }
    }

}
