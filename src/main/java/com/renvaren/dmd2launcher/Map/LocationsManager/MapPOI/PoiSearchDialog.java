/*
 * Shows a map-side panel for finding points of interest in the .poi files that sit beside the
 * loaded map files. The panel opens on a grid of categories and then shows a distance-sorted
 * result list with a details box, a pin on the map, and actions to navigate, save, share, open a
 * website or dial. show inflates or reattaches the panel. A category tap runs showCatContent, and
 * the search button runs the keyword search, whose partial results checkCollectedPOI merges on the
 * main thread into the shared collectedPoiWrapped list behind the adapter. doControllerAction
 * drives the same views from remote-control keys through four focus fields, and closeBox tears
 * everything down.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI;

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
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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

/**
 * Holds one panel at a time. The view tree is built lazily on the first show after construction or
 * after closeBox, and the same object is reused across shows.
 */
public class PoiSearchDialog {
    private final MapInstance mapInstance;
    /**
     * Map layer holding the single marker for the selected POI. getWaypointItemizedMarkers creates
     * it lazily, and closeBox removes it from the map and nulls it.
     */
    private ItemizedLayer pointPin;
    /**
     * Marker currently in pointPin. addPinOnMap removes it before adding its replacement, so the
     * layer shows at most one pin.
     */
    private MarkerItem item;
    /**
     * Container the panel is attached to and removed from.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Notified through nullifyRoot when the panel closes.
     */
    private final PoiInterface poiInterface;

    /**
     * True while the POI list, rather than the category grid, is on screen. Button2 reads it to
     * decide between going back to the grid and closing the panel.
     */
    private boolean uiListMode = false;
    private ConstraintLayout poi_list_container;
    private ProgressBar loading_spinner;
    private ConstraintLayout widget_details_box;
    private ListView poiList;
    private GridView AppsGrid;
    /**
     * Adapter over collectedPoiWrapped. It is null until showPoiList first gets results, and null
     * again after closeBox; showPoiList and checkCollectedPOI use that to tell a first batch from
     * a later one.
     */
    private PoiListAdapter poiListAdapter;
    private ConstraintLayout delete_button;
    private ConstraintLayout dialogBox;
    private ConstraintLayout dialog_back;
    private ConstraintLayout show_button;
    private ConstraintLayout share_button;
    private ConstraintLayout advanced_button;
    private ConstraintLayout dialog_content;
    /**
     * Centre for category searches and for every distance value. show sets it from its argument,
     * while the keyword search overwrites it with the device location.
     */
    private GeoPoint locationToSearch = null;

    private ConstraintLayout Button1;
    private ConstraintLayout Button2;
    private AppCompatTextView button_1_text;
    private Space left_space;
    private AppCompatTextView poi_name;
    private AppCompatTextView poi_address;
    private AppCompatTextView poi_phone;
    private AppCompatTextView poi_url;
    private AppCompatTextView distance_text;
    /**
     * POI whose details are shown and that all five action methods act on. It is null until a row
     * is clicked or a keyword batch arrives, and closeBox clears it.
     */
    private PoiWrapper selectedPoiWrapper;
    /**
     * Open keyword input dialog, kept so that a second request closes the first one before opening
     * a new one.
     */
    public DMDDialog searchByNameDialog = null;
    /**
     * Category chosen in the grid; its ids become the category filter of both search kinds. show
     * and Button2 reset it to null.
     */
    private PoiCategory selectedCat;
    /**
     * Set once showPoiList has auto-clicked its first row, so later row clicks can be told apart
     * from that automatic one.
     */
    private boolean firstTrackClicked = false;
    private AppCompatImageView minimize;
    /**
     * True while toggleMinimize has the panel in its reduced layout; closeBox resets it because a
     * freshly inflated panel starts expanded.
     */
    private boolean minimized = false;
    /**
     * Shared backing list of poiListAdapter. Entries are added and re-sorted in place, and the
     * adapter is notified after changes so the ListView matches it.
     */
    private List<PoiWrapper> collectedPoiWrapped;
    private Handler delayedBoxTransparency = null;
    /**
     * Root of the inflated panel. A null value means the panel is not built, so the next show
     * inflates it again and wires all listeners.
     */
    private View inflatedView;

    /**
     * Remote-control state. dialogLevel is 1 for the category grid and 2 for the POI list.
     * sectionFocus is 1 for the bottom buttons and 2 for the grid. buttonSelection picks Button1
     * or Button2. poiOption is 0 for the list and 1 to 4 for the four action buttons.
     */
    private int dialogLevel = 1;
    private int sectionFocus = 2;
    private int buttonSelection = 1;
    private int poiOption = 0;
    /**
     * Time in milliseconds of the last accepted list step; up and down keys within 1000 ms of it
     * are ignored.
     */
    private long lastKeyPress = 0;

    /**
     * Only stores its collaborators; no views exist until show runs.
     */
    public PoiSearchDialog(MapInstance _mapInstance, ViewGroup box, PoiInterface _poi) {
        mapInstance = _mapInstance;
        toAttachBoxes = box;
        poiInterface = _poi;
    }

    public void show(GeoPoint locationToSearch) {
        uiListMode = false;
        // A point at exactly 0,0 is treated as no fix yet. Only a toast is shown, and nothing is
        // inflated or stored.
        if (locationToSearch.getLatitude() == 0 && locationToSearch.getLongitude() == 0) {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
        } else {
            this.locationToSearch = locationToSearch;
            selectedCat = null;
            // Views and listeners are built only when no panel exists. After closeBox nulls
            // inflatedView, this block runs again on the next show.
            if (inflatedView == null) {
                inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.poisearch_root, toAttachBoxes, false);
                dialogBox = inflatedView.findViewById(R.id.dialog_box);
                poi_list_container = inflatedView.findViewById(R.id.poi_list_container);
                // The result area starts hidden, because the category grid is the first screen.
                poi_list_container.setVisibility(View.INVISIBLE);
                loading_spinner = inflatedView.findViewById(R.id.loading_spinner);
                poiList = inflatedView.findViewById(R.id.poiList);
                widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
                poi_name = inflatedView.findViewById(R.id.poi_name);
                poi_address = inflatedView.findViewById(R.id.poi_address);
                poi_phone = inflatedView.findViewById(R.id.poi_phone);
                poi_url = inflatedView.findViewById(R.id.poi_url);
                // Each clickable control passes its work, together with the pressed view, to
                // Animate.buttonPressCallback. From that callback the work is posted to the main
                // thread handler as a separate task.
                poi_url.setOnClickListener(
                        v -> Animate.buttonPressCallback(() -> {
                            mapInstance.getMainThreadHandler().post(this::visitURL);
                        }, poi_url)
                );

                distance_text = inflatedView.findViewById(R.id.distance_text);
                minimize = inflatedView.findViewById(R.id.minimize);
                minimize.setOnClickListener(
                        v -> Animate.buttonPressCallback(() -> {
                            mapInstance.getMainThreadHandler().post(this::toggleMinimize);
                        }, minimize)
                );
                // The minimize control only applies to the result list, so it stays hidden while
                // the grid is shown.
                minimize.setVisibility(View.INVISIBLE);

                delete_button = inflatedView.findViewById(R.id.delete_button);
                show_button = inflatedView.findViewById(R.id.show_button);
                share_button = inflatedView.findViewById(R.id.share_button);
                advanced_button = inflatedView.findViewById(R.id.advanced_button);
                // By the methods they call, delete_button opens the keyword search dialog,
                // show_button saves the POI to the user's locations, share_button shares it, and
                // advanced_button dials its number. poiOption 1 to 4 in doControllerAction follow
                // this order.
                delete_button.setOnClickListener(
                        v -> Animate.buttonPressCallback(() -> {
                            mapInstance.getMainThreadHandler().post(this::searchByName);
                        }, delete_button)
                );
                show_button.setOnClickListener(
                        v -> Animate.buttonPressCallback(() -> {
                            mapInstance.getMainThreadHandler().post(this::searchPOIOnline);
                        }, show_button)
                );
                share_button.setOnClickListener(
                        v -> Animate.buttonPressCallback(() -> {
                            mapInstance.getMainThreadHandler().post(this::sharePoi);
                        }, share_button)
                );
                advanced_button.setOnClickListener(
                        v -> Animate.buttonPressCallback(() -> {
                            mapInstance.getMainThreadHandler().post(this::callPoi);
                        }, advanced_button)
                );

                Button1 = inflatedView.findViewById(R.id.button_1);
                button_1_text = inflatedView.findViewById(R.id.button_1_text);
                // Button1 first paints itself selected and Button2 unselected, using left/right
                // drawables in landscape and top/bottom ones otherwise, and then runs navigatePoi.
                Button1.setOnClickListener(v -> {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        Button1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    } else {
                        Button1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        Button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    }
                    Animate.buttonPressCallback(() -> {
                        mapInstance.getMainThreadHandler().post(this::navigatePoi);
                    }, Button1);
                });

                Button2 = inflatedView.findViewById(R.id.button_2);
                Button2.setOnClickListener(v -> {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        Button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        Button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                    } else {
                        Button1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                        Button2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    }
                    Animate.buttonPressCallback(() -> {
                        mapInstance.getMainThreadHandler().post(() -> {
                            // In list mode Button2 goes back to the category grid: it swaps the
                            // visible views and resets the controller fields to the grid state. On
                            // the grid it closes the panel and reopens the locations manager root.
                            selectedCat = null;
                            if (uiListMode){
                                // A minimized panel is restored first, which brings Button1 back
                                // and rewrites the layout weights that minimizing changed.
                                if (minimized){
                                    toggleMinimize();
                                }
                                uiListMode = false;
                                if (AppsGrid != null ) AppsGrid.setVisibility(View.VISIBLE);
                                if (poi_list_container != null ) poi_list_container.setVisibility(View.INVISIBLE);
                                if (loading_spinner != null ) loading_spinner.setVisibility(View.INVISIBLE);
                                if (poiList != null ) poiList.setVisibility(View.INVISIBLE);
                                if (widget_details_box != null ) widget_details_box.setVisibility(View.INVISIBLE);
                                if (minimize != null ) minimize.setVisibility(View.INVISIBLE);

                                dialogLevel = 1;
                                sectionFocus = 2;
                                buttonSelection = 1;
                                poiOption = 0;
                                Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            }else {
                                closeBox();
                                mapInstance.getLocationsManager().showLocationManagerRoot();
                            }
                        });
                    }, Button2);
                });

                AppsGrid = inflatedView.findViewById(R.id.appsGrid);
                AppsGrid.setVisibility(View.VISIBLE);
                // Categories come from the POI search manager, and each grid cell is one
                // PoiCategory.
                PoiCatAdapter adapter = new PoiCatAdapter(mapInstance.getContext(), R.layout.poisearch_cat_item, mapInstance.getLocationsManager().getPoiSearchManager().getPoiCategories());
                AppsGrid.setAdapter(adapter);

                dialogLevel = 1;
                sectionFocus = 2;
                poiOption = 0;
                // The first cell is selected in touch mode and then painted in a posted task, so
                // the grid has laid out its children; before layout getSelectedView can be null.
                AppsGrid.requestFocusFromTouch();
                AppsGrid.setSelection(0);
                AppsGrid.post(() -> {
                    if (AppsGrid.getSelectedView() != null) {
                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                    } else {
                        dialogLevel = 1;
                        sectionFocus = 1;
                        buttonSelection = 1;
                        poiOption = 0;

                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            Button1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        } else {
                            Button1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        }
                    }
                });

                AppsGrid.setOnItemClickListener((parent, clickedView, position, id) -> {
                    // A category opens only when the loaded map list holds more than one file.
                    // Otherwise a toast says no offline map is loaded.
                    if (mapInstance.getSourceManager().getLoadedMaps() != null && !mapInstance.getSourceManager().getLoadedMaps().isEmpty() && mapInstance.getSourceManager().getLoadedMaps().size() > 1) {
                        showCatContent((PoiCategory) parent.getItemAtPosition(position));
                    } else {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_offline_map_loaded), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // The panel is removed and re-added, so it becomes the last child of the container and
            // is never attached twice; addView on a view that still has a parent throws. The panel
            // stays invisible until the posted fade-in starts.
            dialogBox.setVisibility(View.INVISIBLE);
            toAttachBoxes.removeView(inflatedView);
            toAttachBoxes.addView(inflatedView);
            // The fade-in is posted so it starts after the panel is attached; it lasts 150 ms and
            // plays once.
            inflatedView.post(() -> {
                YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
                dialogBox.setVisibility(View.VISIBLE);
            });
        }
        // delete_button is non-null only once a panel has been inflated, so this label update is
        // skipped until then. In trip-planner mode Button1 adds the POI to the planner instead of
        // navigating, and its label says so.
        if (delete_button != null) {
            if (mapInstance.getTripPlannerState()) {
                button_1_text.setText("Add To Planner");
            } else {
                button_1_text.setText(mapInstance.getContext().getString(R.string.map_long_press_point_navigate));
            }
        }
    }

    /**
     * Runs a category search around locationToSearch across every loaded map's POI file and shows
     * the merged list. The UI switches to the spinner at once. The query is handed to
     * runInSingleThread_1, and its outcome is posted back through a main-looper Handler, either to
     * showPoiList or back to the grid with a no-result toast.
     */
    private void showCatContent(PoiCategory poiCat) {

        // Old results are cleared and the adapter is notified before the spinner shows, so the
        // previous category's rows are not left behind.
        if (collectedPoiWrapped != null) collectedPoiWrapped.clear();
        if (poiListAdapter != null) poiListAdapter.notifyDataSetChanged();

        dialogLevel = 2;
        poiOption = 0;
        selectedCat = poiCat;
        if (AppsGrid != null) AppsGrid.setVisibility(View.INVISIBLE);
        if (poi_list_container != null) poi_list_container.setVisibility(View.VISIBLE);
        if (loading_spinner != null) loading_spinner.setVisibility(View.VISIBLE);
        if (poiList != null) poiList.setVisibility(View.INVISIBLE);
        if (widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
        if (minimize != null) minimize.setVisibility(View.INVISIBLE);
        // Bound to the main looper so the queued work can post its UI changes back.
        Handler handler = new Handler(Looper.getMainLooper());
        mapInstance.runInSingleThread_1(() -> {
            List<PoiWrapper> collectAct = new ArrayList<>();
            List<File> mapPoiFiles = new ArrayList<>();
            for (File map : mapInstance.getSourceManager().getLoadedMaps()) {
                // Each loaded map whose path does not contain "world" is mapped to a POI file by
                // swapping osm.map for osm.poi in its path. For example, maps/de.osm.map becomes
                // maps/de.osm.poi.
                if (!map.getAbsolutePath().contains("world")) {
                    mapPoiFiles.add(new File(map.getAbsolutePath().replace("osm.map", "osm.poi")));
                }
            }
            if (!mapPoiFiles.isEmpty()) {

                for (File file : mapPoiFiles) {
                    PoiPersistenceManager pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                    List<PointOfInterest> poiList = new ArrayList<>();
                    // Errors while reading the file info or querying land in the empty catch, so
                    // that file adds no results; pm is closed after the catch either way.
                    try {
                        PoiFileInfo poiFileinfo = pm.getPoiFileInfo();
                        if (pm.isValidDataBase()) {
                            if (locationToSearch != null) {
                                // Only files whose bounds contain the search point are queried, so
                                // a point covered by one country file searches that file alone.
                                if (poiFileinfo.bounds.contains(locationToSearch.getLatitude(), locationToSearch.getLongitude())) {
                                    PoiCategoryManager poiCategoryManager = pm.getCategoryManager();
                                    PoiCategoryFilter poiCategoryFilter = new WhitelistPoiCategoryFilter();
                                    // Defaults are 30000 m and 30 results, overridden per category
                                    // id by substring. Ids are processed in order, so the last
                                    // matching id wins: ids Fuel then Hospital give 25000/40 and
                                    // then 100000/30.
                                    int radius = 30000;
                                    int maxResults = 30;
                                    for (String category : selectedCat.getIds()) {
                                        // EV Charging ids are added by numeric category id instead
                                        // of by title, and they widen the search to 100000 m with
                                        // 50 results.
                                        if (category.contains("EV Charging")) {
                                            radius = 100000;
                                            maxResults = 50;
                                            poiCategoryFilter.addCategory(poiCategoryManager.getPoiCategoryByID(112));
                                        } else {
                                            poiCategoryFilter.addCategory(poiCategoryManager.getPoiCategoryByTitle(category));
                                        }
                                        // These checks run for every id after the EV branch, so an
                                        // EV id that also contains one of these words takes the
                                        // later values.
                                        if (category.contains("Fuel") || category.contains("Restaurant") || category.contains("Cafes")) {
                                            radius = 25000;
                                            maxResults = 40;
                                        } else if (category.contains("Repair")) {
                                            radius = 50000;
                                            maxResults = 20;
                                        } else if (category.contains("Rental")) {
                                            radius = 50000;
                                            maxResults = 25;
                                        } else if (category.contains("Camping")) {
                                            radius = 60000;
                                            maxResults = 30;
                                        } else if (category.contains("Hospital")) {
                                            radius = 100000;
                                            maxResults = 30;
                                        }
                                    }
                                    Collection<PointOfInterest> poiCol;
                                    if (locationToSearch == null) {
                                        poiCol = pm.findInRect(poiFileinfo.bounds, poiCategoryFilter, null, new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), maxResults, true);
                                        if (poiCol != null && !poiCol.isEmpty()) poiList.addAll(poiCol);
                                    } else {
                                        // Searches around the point. With fewer than 2 hits it
                                        // retries with three times the radius, so 30000 m becomes
                                        // 90000 m, and the retry's result replaces the first one.
                                        poiCol = pm.findNearPosition(new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), radius, poiCategoryFilter, null, new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), maxResults, true);
                                        if (poiCol.size() < 2) {
                                            poiCol = pm.findNearPosition(new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), radius * 3, poiCategoryFilter, null, new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), maxResults, true);
                                        }
                                        if (!poiCol.isEmpty()) poiList.addAll(poiCol);
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    pm.close();
                    // Each named POI is wrapped with its distance from the search point and with
                    // the language derived from the map file name. Unnamed POIs are skipped, and a
                    // POI with the same name and exact coordinates as an earlier entry from any
                    // file is dropped.
                    if (!poiList.isEmpty()) {
                        next:
                        for (PointOfInterest poi : poiList) {
                            if (poi.getName() != null) {
                                if (locationToSearch == null) {
                                    collectAct.add(new PoiWrapper(poi, 0, SourceManager.getLatinLanguage(file.getName().replace("osm.poi", "osm.map"), mapInstance.getPreferencesManagerMap().getMapLanguageMode())));
                                } else {
                                    for (PoiWrapper poiW : collectAct) {
                                        if (poiW.getPointOfInterest().getName().equals(poi.getName()) && poiW.getPointOfInterest().getLatitude() == poi.getLatitude() && poiW.getPointOfInterest().getLongitude() == poi.getLongitude()) {
                                            continue next;
                                        }
                                    }
                                    collectAct.add(new PoiWrapper(poi, GpxUtils.Distance(locationToSearch.getLatitude(), locationToSearch.getLongitude(), 0, poi.getLatitude(), poi.getLongitude(), 0), SourceManager.getLatinLanguage(file.getName().replace("osm.poi", "osm.map"), mapInstance.getPreferencesManagerMap().getMapLanguageMode())));
                                }
                            }
                        }
                    }
                }
                if (!collectAct.isEmpty()) {
                    // The merged list is sorted by distance and cut to its first 100 entries, so a
                    // search across many files yields at most 100 rows.
                    collectAct.sort(Comparator.comparingDouble(PoiWrapper::getDistance));
                    if (collectAct.size() > 100) {
                        // keep only the 100 nearest results
                        collectAct.subList(100, collectAct.size()).clear();
                    }
                    handler.post(() -> {
                        if (collectAct != null && !collectAct.isEmpty()) {
                            // Results are shown only while the map instance is resumed; otherwise
                            // this post does nothing.
                            if (mapInstance.isResumed) {
                                showPoiList(collectAct, 0);
                            }
                        }
                    });
                } else {
                    // No match in any queried file: the panel returns to the grid and tells the
                    // user.
                    handler.post(() -> {
                        uiListMode = false;
                        if (AppsGrid != null) AppsGrid.setVisibility(View.VISIBLE);
                        if (poi_list_container != null) poi_list_container.setVisibility(View.INVISIBLE);
                        if (loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
                        if (poiList != null) poiList.setVisibility(View.INVISIBLE);
                        if (widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
                        if (minimize != null) minimize.setVisibility(View.INVISIBLE);
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
                    });
                }
            } else {
                // No POI file could be derived from the loaded maps, so the panel falls back to
                // the grid in the same way.
                handler.post(() -> {
                    uiListMode = false;
                    if (AppsGrid != null) AppsGrid.setVisibility(View.VISIBLE);
                    if (poi_list_container != null) poi_list_container.setVisibility(View.INVISIBLE);
                    if (loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
                    if (poiList != null) poiList.setVisibility(View.INVISIBLE);
                    if (widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
                    if (minimize != null) minimize.setVisibility(View.INVISIBLE);
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Runs a keyword search around the device location. It needs a non-empty key and a location
     * that is not 0,0; otherwise it only shows a toast. It clears the shared result list, shows
     * the spinner, and then hands three queries per POI file to runInBackgroundSlowMulti. Each
     * non-empty result reaches checkCollectedPOI, so the list grows as the queries finish.
     */
    private void searchByName(final String keyRoot) {
        if ((keyRoot != null && !keyRoot.isEmpty()) && (mapInstance.location != null && (mapInstance.location.getLatitude() != 0 || mapInstance.location.getLongitude() != 0))) {
            if (collectedPoiWrapped != null) {
                collectedPoiWrapped.clear();
                if (poiListAdapter != null) poiListAdapter.notifyDataSetChanged();
            } else {
                collectedPoiWrapped = new ArrayList<>();
            }
            // Keyword results are measured from the current device position, which replaces the
            // point passed to show.
            locationToSearch = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
            if (AppsGrid != null) AppsGrid.setVisibility(View.INVISIBLE);
            if (poi_list_container != null) poi_list_container.setVisibility(View.VISIBLE);
            if (loading_spinner != null) loading_spinner.setVisibility(View.VISIBLE);
            if (poiList != null) poiList.setVisibility(View.INVISIBLE);
            if (widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
            if (minimize != null) minimize.setVisibility(View.INVISIBLE);
            final String key = keyRoot;
            mapInstance.runInSingleThread_1(() -> {
                List<File> mapPoiFiles = new ArrayList<>();
                if (mapInstance.getSourceManager() != null && mapInstance.getSourceManager().getLoadedMaps() != null) {
                    for (File map : mapInstance.getSourceManager().getLoadedMaps()) {
                        if (!map.getAbsolutePath().contains("world")) {
                            mapPoiFiles.add(new File(map.getAbsolutePath().replace("osm.map", "osm.poi")));
                        }
                    }
                }
                if (!mapPoiFiles.isEmpty()) {
                    for (File file : mapPoiFiles) {
                        mapInstance.runInBackgroundSlowMulti(() -> {
                            PoiPersistenceManager pm;
                            pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                            Collection<PointOfInterest> collectionAct;
                            if (pm.isValidDataBase()) {
                                PoiCategoryManager poiCategoryManager = pm.getCategoryManager();
                                PoiCategoryFilter poiCategoryFilter = new WhitelistPoiCategoryFilter();
                                // A tag pattern of "*" paired with the key is passed as the
                                // query's tag filter. The category filter is the root category on
                                // the grid, or the selected category's titles on the list.
                                // dialogLevel is read when each task runs, not when it is queued.
                                List<Tag> tags = new ArrayList<>();
                                tags.add(new Tag("*", key));
                                try {
                                    if (dialogLevel == 1) {
                                        poiCategoryFilter.addCategory(poiCategoryManager.getRootCategory());
                                    } else {
                                        if (selectedCat != null) {
                                            for (String title : selectedCat.getIds()) {
                                                poiCategoryFilter.addCategory(poiCategoryManager.getPoiCategoryByTitle(title));
                                            }
                                        }
                                    }
                                    // First query: within 50000 m of the search point, at most 10
                                    // results.
                                    collectionAct = pm.findNearPosition(new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), 50000, poiCategoryFilter, tags, new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), 10, true);
                                    if (collectionAct != null && !collectionAct.isEmpty()) {
                                        checkCollectedPOI(file, collectionAct, key);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            pm.close();
                        });
                        mapInstance.runInBackgroundSlowMulti(() -> {
                            PoiPersistenceManager pm;
                            pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                            Collection<PointOfInterest> collectionAct;
                            if (pm.isValidDataBase()) {
                                PoiCategoryManager poiCategoryManager = pm.getCategoryManager();
                                PoiCategoryFilter poiCategoryFilter = new WhitelistPoiCategoryFilter();
                                List<Tag> tags = new ArrayList<>();
                                tags.add(new Tag("*", key));
                                try {
                                    if (dialogLevel == 1) {
                                        poiCategoryFilter.addCategory(poiCategoryManager.getRootCategory());
                                    } else {
                                        if (selectedCat != null) {
                                            for (String title : selectedCat.getIds()) {
                                                poiCategoryFilter.addCategory(poiCategoryManager.getPoiCategoryByTitle(title));
                                            }
                                        }
                                    }
                                    // Second query: within 300000 m, at most 30 results. Its hits
                                    // overlap the first query's, and checkCollectedPOI drops the
                                    // repeats.
                                    collectionAct = pm.findNearPosition(new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), 300000, poiCategoryFilter, tags, new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), 30, true);
                                    if (collectionAct != null && !collectionAct.isEmpty()) {
                                        checkCollectedPOI(file, collectionAct, key);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            pm.close();
                        });
                        mapInstance.runInBackgroundSlowMulti(() -> {
                            PoiPersistenceManager pm;
                            pm = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(file.getAbsolutePath(), true);
                            PoiFileInfo poiFileInfo = pm.getPoiFileInfo();
                            Collection<PointOfInterest> collectionAct;
                            if (pm.isValidDataBase()) {
                                PoiCategoryManager poiCategoryManager = pm.getCategoryManager();
                                PoiCategoryFilter poiCategoryFilter = new WhitelistPoiCategoryFilter();
                                List<Tag> tags = new ArrayList<>();
                                tags.add(new Tag("*", key));
                                try {
                                    if (dialogLevel == 1) {
                                        poiCategoryFilter.addCategory(poiCategoryManager.getRootCategory());
                                    } else {
                                        if (selectedCat != null) {
                                            for (String title : selectedCat.getIds()) {
                                                poiCategoryFilter.addCategory(poiCategoryManager.getPoiCategoryByTitle(title));
                                            }
                                        }
                                    }
                                    double widthInMeters;
                                    double hieghtInMeters;
                                    int maxR;
                                    // Third query covers the whole file from the centre of its
                                    // bounds. The radius is the larger of the two spans times
                                    // 111320, divided by 1.5. For example, spans 2.0 and 3.0 give
                                    // 222640 and 333960, so maxR is 333960 / 1.5 = 222640.
                                    widthInMeters = (poiFileInfo.bounds.getLatitudeSpan() * 111320);
                                    hieghtInMeters = (poiFileInfo.bounds.getLongitudeSpan() * 111320);
                                    if (widthInMeters > hieghtInMeters) {
                                        maxR = (int) (widthInMeters / 1.5);
                                    } else {
                                        maxR = (int) (hieghtInMeters / 1.5);
                                    }
                                    collectionAct = pm.findNearPosition(poiFileInfo.bounds.getCenterPoint(), maxR, poiCategoryFilter, tags, poiFileInfo.bounds.getCenterPoint(), 50, true);
                                    if (collectionAct != null && !collectionAct.isEmpty()) {
                                        checkCollectedPOI(file, collectionAct, key);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            pm.close();
                        });
                    }
                } else {
                    // No POI file was derived from the loaded maps, so only a toast is shown.
                    mapInstance.getMainThreadHandler().post(() -> {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
                    });
                }
            });
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_not_a_valid_keyword), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Merges one query's results into collectedPoiWrapped in a main-thread task, so batches from
     * the parallel queries are merged one at a time. A POI is kept only if its default name, its
     * "en" name or its name for the locale's country code contains the key, ignoring case, and it
     * is not already collected with the same name and exact coordinates.
     */
    private void checkCollectedPOI(File file, Collection<PointOfInterest> collectionAct, String key) {
        mapInstance.getMainThreadHandler().post(() -> {
            List<PoiWrapper> newData = new ArrayList<>();
            if (!collectionAct.isEmpty()) {
                next:
                for (PointOfInterest poi : collectionAct) {
                    // The country code of the first configured locale is passed as the language
                    // argument of getName.
                    String iso = mapInstance.getContext().getResources().getConfiguration().getLocales().get(0).getCountry();
                    if (poi.getName() != null && (poi.getName().toLowerCase().contains(key.toLowerCase()) || poi.getName("en").toLowerCase().contains(key.toLowerCase()) || poi.getName(iso).toLowerCase().contains(key.toLowerCase()))) {
                        if (!collectedPoiWrapped.isEmpty()) {
                            for (PoiWrapper poiW : collectedPoiWrapped) {
                                if (poiW.getPointOfInterest().getName().equals(poi.getName()) && poiW.getPointOfInterest().getLatitude() == poi.getLatitude() && poiW.getPointOfInterest().getLongitude() == poi.getLongitude()) {
                                    continue next;
                                }
                            }
                            newData.add(new PoiWrapper(poi, GpxUtils.Distance(locationToSearch.getLatitude(), locationToSearch.getLongitude(), 0, poi.getLatitude(), poi.getLongitude(), 0), SourceManager.getLatinLanguage(file.getName().replace("osm.poi", "osm.map"), mapInstance.getPreferencesManagerMap().getMapLanguageMode())));
                        } else {
                            newData.add(new PoiWrapper(poi, GpxUtils.Distance(locationToSearch.getLatitude(), locationToSearch.getLongitude(), 0, poi.getLatitude(), poi.getLongitude(), 0), SourceManager.getLatinLanguage(file.getName().replace("osm.poi", "osm.map"), mapInstance.getPreferencesManagerMap().getMapLanguageMode())));
                        }
                    }
                }
            }
            if (!newData.isEmpty()) {
                // Each batch is sorted by distance and trimmed before it joins the shared list.
                newData.sort(Comparator.comparingDouble(PoiWrapper::getDistance));
                if (newData.size() > 101) {
                    // keep only the 100 nearest results
                    newData.subList(100, newData.size()).clear();
                }
                ((Runnable) () -> {
                    // After the merge the whole list is re-sorted by keyword score. List.sort is
                    // stable, so entries with equal scores keep their earlier order. The first
                    // entry becomes the selected POI, which pins it and fills the details box.
                    collectedPoiWrapped.addAll(newData);
                    sortItemsByKeyword(collectedPoiWrapped, key);
                    selectedPoiWrapper = collectedPoiWrapped.get(0);
                    ProcessPoiClick();
                    // Once the adapter exists, only the list views are switched on and the adapter
                    // is notified. On the first batch, showPoiList creates the adapter and its own
                    // list.
                    if (poiListAdapter != null) {
                        uiListMode = true;
                        if (loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
                        if (poiList != null) poiList.setVisibility(View.VISIBLE);
                        if (widget_details_box != null) widget_details_box.setVisibility(View.VISIBLE);
                        if (minimize != null) minimize.setVisibility(View.VISIBLE);
                        poiListAdapter.notifyDataSetChanged();
                    } else {
                        showPoiList(collectedPoiWrapped, 0);
                    }
                }).run();
            }
        });
    }

    /**
     * Scores how well name matches keyword, ignoring case: 100 if equal, 50 for a prefix, 10 if it
     * contains the keyword, and 0 otherwise or when either is null. For keyword cafe, Cafe scores
     * 100, Cafe Central 50 and Old Cafe 10.
     */
    public static int matchScore(String keyword, String name) {
        if (keyword == null || name == null) return 0;

        keyword = keyword.toLowerCase();
        name = name.toLowerCase();

        if (name.equals(keyword)) return 100;                     // Exact match
        if (name.startsWith(keyword)) return 50;                  // Prefix
        if (name.contains(keyword)) return 10;                    // Contains

        return 0;
    }

    /**
     * Sorts items in place by descending matchScore of each POI's default name; ties keep their
     * order because List.sort is stable.
     */
    public static void sortItemsByKeyword(List<PoiWrapper> items, String keyword) {
        items.sort(Comparator.comparingInt((PoiWrapper e) -> matchScore(keyword, e.getPointOfInterest().getName()))
                .reversed());
    }

    /**
     * Switches the panel to the result list and feeds it. On the first call since closeBox, it
     * copies the items into a new collectedPoiWrapped and builds the adapter and row click
     * listener; later calls append to the existing list. After layout it clicks row scrollTo, so
     * that row is pinned and shown in the details box. Empty or null input returns to the grid
     * with a no-result toast.
     */
    private void showPoiList(List<PoiWrapper> _collectedPoiWrapped, int scrollTo) {
        dialogLevel = 2;
        poiOption = 0;
        // Reset so the automatic click below counts as the first one.
        firstTrackClicked = false;
        if (_collectedPoiWrapped != null && !_collectedPoiWrapped.isEmpty()) {
            uiListMode = true;
            if (loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
            if (poiList != null) poiList.setVisibility(View.VISIBLE);
            if (widget_details_box != null) widget_details_box.setVisibility(View.VISIBLE);
            if (minimize != null) minimize.setVisibility(View.VISIBLE);
            if (poiListAdapter == null) {
                collectedPoiWrapped = new ArrayList<>();
                collectedPoiWrapped.addAll(_collectedPoiWrapped);
                poiListAdapter = new PoiListAdapter(mapInstance.getContext(), R.layout.poisearch_poi_line, collectedPoiWrapped, mapInstance);
                poiList.setAdapter(poiListAdapter);
                AppsGrid.requestFocusFromTouch();
                poiList.setSelection(0);
                // A row click moves the map to the POI, and then ProcessPoiClick pins it and
                // refreshes the details box.
                poiList.setOnItemClickListener((parent, clickedView, position1, id) -> {
                    selectedPoiWrapper = (PoiWrapper) parent.getItemAtPosition(position1);
                    mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude()), false);
                    if (firstTrackClicked && !minimized) {
                        setBoxVisibility(false);
                    }
                    ProcessPoiClick();
                });
            } else {
                collectedPoiWrapped.addAll(_collectedPoiWrapped);
                if (poiListAdapter != null) poiListAdapter.notifyDataSetChanged();
            }
            // The automatic click waits for layout and runs only while the map view exists and the
            // instance is resumed. Any exception there is swallowed, and firstTrackClicked then
            // stays false.
            poiList.post(() -> {
                if (mapInstance.VTMMapView != null && mapInstance.isResumed) {
                    try {
                        if (poiList.getAdapter() != null && poiList.getAdapter().getView(scrollTo, null, null) != null) {
                            poiList.requestFocusFromTouch();
                            poiList.performItemClick(poiList.getAdapter().getView(scrollTo, null, null), scrollTo, poiList.getItemIdAtPosition(scrollTo));
                            if (poiListAdapter != null) poiListAdapter.notifyDataSetChanged();
                            poiList.setSelectionFromTop(scrollTo, 0);
                            firstTrackClicked = true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } else {
            uiListMode = false;
            if (AppsGrid != null) AppsGrid.setVisibility(View.VISIBLE);
            if (poi_list_container != null) poi_list_container.setVisibility(View.INVISIBLE);
            if (loading_spinner != null) loading_spinner.setVisibility(View.INVISIBLE);
            if (poiList != null) poiList.setVisibility(View.INVISIBLE);
            if (widget_details_box != null) widget_details_box.setVisibility(View.INVISIBLE);
            if (minimize != null) minimize.setVisibility(View.INVISIBLE);
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_error_no_poi_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pins selectedPoiWrapper on the map and fills the details box from its tags;
     * selectedPoiWrapper must be non-null. Tag keys match by substring, so phone also matches
     * contact:phone, and when several keys match, the last tag wins. Double spaces are removed
     * from values, missing values show placeholder strings, and opening hours go into
     * distance_text.
     */
    private void ProcessPoiClick() {
        addPinOnMap(selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()), selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude());
        poi_name.setText(selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()));
        String address = "";
        String houseNumber = "";
        String phone = "";
        String website = "";
        String openingHours = "";
        for (Tag tag : selectedPoiWrapper.getPointOfInterest().getTags()) {
            if (tag.key.contains("opening_hours")) {
                openingHours = tag.value.replace("  ", "");
            }
            if (tag.key.contains("addr:street")) {
                address = tag.value.replace("  ", "");
            }
            if (tag.key.contains("addr:housenumber")) {
                houseNumber = tag.value.replace("  ", "");
            }
            if (tag.key.contains("phone")) {
                phone = tag.value.replace("  ", "");
            }
            if (tag.key.contains("brand:website")) {
                website = tag.value.replace("  ", "");
            }
        }
        // Street and house number are joined as street, number, so Main St and 5 give Main St, 5.
        // A house number without a street is not shown.
        if (!address.equals("")) {
            if (!houseNumber.equals("")) {
                poi_address.setText(address + ", " + houseNumber);
            } else {
                poi_address.setText(address);
            }
        } else {
            poi_address.setText(mapInstance.getContext().getString(R.string.map_poi_no_address));
        }
        if (!phone.equals("")) {
            poi_phone.setText(phone);
        } else {
            poi_phone.setText(mapInstance.getContext().getString(R.string.map_poi_no_phone));
        }
        if (!website.equals("")) {
            poi_url.setText(website);
        } else {
            poi_url.setText(mapInstance.getContext().getString(R.string.map_poi_no_website));
        }

        if (!openingHours.equals("")) {
            distance_text.setText(openingHours);
        } else {
            distance_text.setText(mapInstance.getContext().getString(R.string.map_poi_no_opening_hours));
        }
    }

    /**
     * Opens the keyword input dialog, closing any earlier one first. The callback also closes it
     * and ignores an empty value or one equal to the cancel label. It strips trailing whitespace
     * and, when the key ends with a dot, removes every dot, so St. Anna. becomes St Anna. The
     * cleaned key goes to searchByName(String).
     */
    private void searchByName() {
        if (searchByNameDialog != null) {
            searchByNameDialog.close();
            searchByNameDialog = null;
        }

        dialogOutput dialogOutput = value -> {
            if (searchByNameDialog != null) {
                searchByNameDialog.close();
                searchByNameDialog = null;
            }
            if (value.equals(mapInstance.getContext().getResources().getString(R.string.cancel)) || value.isEmpty()) {
                return;
            }
            String key = value.stripTrailing();
            if (key.endsWith(".")) {
                key = key.replace(".", "");
            }
            searchByName(key);
        };
        searchByNameDialog = mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(dialogOutput, mapInstance.getContext().getResources().getString(R.string.map_poi_search_dialog_title), "", mapInstance.getContext().getResources().getString(R.string.map_poi_search_button), mapInstance.getContext().getResources().getString(R.string.cancel), "", AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag), false, true, true);
    }

    /**
     * In trip-planner mode it adds the selected point, with its default name, to the planner;
     * otherwise it constructs a NavigateChoiceDialog for the point. In both cases the panel then
     * closes. With nothing selected, only a toast is shown.
     */
    private void navigatePoi() {
        if (selectedPoiWrapper != null) {
            if (mapInstance.getTripPlannerState()) {
                mapInstance.getTripPlannerManager().addNewPlannerPoint(new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude()), selectedPoiWrapper.getPointOfInterest().getName());
            } else {
                NavigateChoiceDialog navigateChoiceDialog = new NavigateChoiceDialog(mapInstance, new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude()));
            }
            closeBox();
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_location_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the selected POI to the user's locations, with its localized name as title and a
     * description of name, street and house number joined by commas, such as Cafe, Main St, 5. The
     * panel then closes.
     */
    private void searchPOIOnline() {
        if (selectedPoiWrapper != null) {
            String name;
            String value;
            String address = "";
            String houseNumber = "";
            name = selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage());
            value = selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage());
            for (Tag tag : selectedPoiWrapper.getPointOfInterest().getTags()) {
                if (tag.key.contains("addr:street")) {
                    address = tag.value.replace("  ", "");
                }
                if (tag.key.contains("addr:housenumber")) {
                    houseNumber = tag.value.replace("  ", "");
                }
            }
            if (!address.equals("")) {
                value = value + ", " + address;
            }
            if (!houseNumber.equals("")) {
                value = value + ", " + houseNumber;
            }
            mapInstance.getLocationsManager().getMyLocationsManager().saveMyLocation(new GeoPoint(selectedPoiWrapper.getPointOfInterest().getLatitude(), selectedPoiWrapper.getPointOfInterest().getLongitude()), name, value);
            closeBox();
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_location_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the value of the last brand:website tag with an ACTION_VIEW intent. A failure to start
     * it, such as no app handling the link, is only logged.
     */
    private void visitURL() {
        if (selectedPoiWrapper != null) {
            String url = "";
            for (Tag tag : selectedPoiWrapper.getPointOfInterest().getTags()) {
                if (tag.key.contains("brand:website")) {
                    url = tag.value.replace("  ", "");
                }
            }
            if (!url.equals("")) {
                try {
                    Uri webpage = Uri.parse(url);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    mapInstance.getContext().startActivity(myIntent);
                } catch (Exception e) {
                    Log.v("DMD2", e.getMessage());
                }
            } else {
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_website), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_location_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares a plain-text map query link built from the coordinates, ending for example in
     * ?q=10.0,20.0, through a chooser, with the localized name as the title.
     */
    private void sharePoi() {
        if (selectedPoiWrapper != null) {
            String sharepoint = "https://maps.google.com/?q=" + selectedPoiWrapper.getPointOfInterest().getLatitude() + "," + selectedPoiWrapper.getPointOfInterest().getLongitude();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, selectedPoiWrapper.getPointOfInterest().getName(selectedPoiWrapper.getLanguage()));
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharepoint);
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app));
            mapInstance.getContext().startActivity(shareIntent);
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_location_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the dialer, without placing a call, with the last tag whose key contains phone. All
     * spaces are removed first, so +1 555 0100 becomes +15550100. A missing number or a missing
     * dialer app produces a toast.
     */
    private void callPoi() {
        if (selectedPoiWrapper != null) {
            String phone = "";
            for (Tag tag : selectedPoiWrapper.getPointOfInterest().getTags()) {
                if (tag.key.contains("phone")) {
                    phone = tag.value.replace("  ", "");
                }
            }
            phone = phone.replace(" ", "");
            if (phone.equals("")) {
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_phone_available_error), Toast.LENGTH_LONG).show();
            } else {
                try {
                    Uri number = Uri.fromParts("tel", phone, null);
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                    mapInstance.getContext().startActivity(callIntent);
                } catch (Exception e) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_phone_app_available_error), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_location_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the pin and its layer, detaches the panel, and drops the view and result references,
     * so the next show builds a fresh panel and adapter. It does nothing when no panel is built.
     */
    public void closeBox() {
        if (inflatedView != null) {
            if (pointPin != null) {
                if (item != null) pointPin.removeItem(item);
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin = null;
            }
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            poiInterface.nullifyRoot();
            selectedPoiWrapper = null;
            poiListAdapter = null;
            dialog_back = null;
            dialog_content = null;
            left_space = null;
            minimized = false;
        }
    }

    public void setBoxVisibility(boolean show) {

    }

    /**
     * Switches between the full panel and a minimized strip. Minimizing hides the details box and
     * Button1, makes the backdrop transparent and not clickable, and shrinks the spacing through
     * ConstraintSet weights. Restoring writes back fixed weights, with a tablet-specific ratio in
     * landscape, so these numbers decide the expanded layout. The cached lookups are cleared by
     * closeBox and found again after re-inflation.
     */
    private void toggleMinimize() {
        if (dialog_back == null) {
            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
        }
        if (left_space == null) {
            left_space = inflatedView.findViewById(R.id.left_space);
        }
        if (!minimized) {
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            Button1.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                // Each ConstraintSet is cloned from the current layout, changed and applied back,
                // so only the weights and ratio set here change.
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 150);
                set.setVerticalWeight(R.id.top_space, 0);
                set.setVerticalWeight(R.id.bottom_space, 0);
                set.setDimensionRatio(R.id.dialog_box, "");
                set.applyTo(dialog_back);

                set = new ConstraintSet();
                set.clone(dialog_content);
                set.setVerticalWeight(R.id.dialog_title, 8);
                set.setVerticalWeight(R.id.appsGrid, 92);
                set.applyTo(dialog_content);

                set = new ConstraintSet();
                set.clone(dialogBox);
                set.setVerticalWeight(R.id.dialog_content, 80);
                set.setVerticalWeight(R.id.Buttons, 15);
                set.applyTo(dialogBox);
            } else {
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space, 90);
                set.setVerticalWeight(R.id.bottom_space, 0);
                set.setHorizontalWeight(R.id.left_space, 0);
                set.setHorizontalWeight(R.id.right_space, 0);
                set.applyTo(dialog_back);

                set = new ConstraintSet();
                set.clone(dialogBox);
                set.setVerticalWeight(R.id.Buttons, 18);
                set.applyTo(dialogBox);

                set = new ConstraintSet();
                set.clone(dialog_content);
                set.setVerticalWeight(R.id.dialog_title, 13);
                set.applyTo(dialog_content);
            }
        } else {
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Button1.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 3);
                set.setHorizontalWeight(R.id.left_space, 3);
                if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
                    set.setDimensionRatio(R.id.dialog_box, "2:1.1");
                    set.setVerticalWeight(R.id.top_space, 3);
                    set.setVerticalWeight(R.id.bottom_space, 3);
                } else {
                    set.setVerticalWeight(R.id.top_space, 1);
                    set.setVerticalWeight(R.id.bottom_space, 1);
                }
                set.applyTo(dialog_back);

                set = new ConstraintSet();
                set.clone(dialog_content);
                set.setVerticalWeight(R.id.dialog_title, 10);
                set.setVerticalWeight(R.id.appsGrid, 90);
                set.applyTo(dialog_content);

                set = new ConstraintSet();
                set.clone(dialogBox);
                set.setVerticalWeight(R.id.dialog_content, 80);
                set.setVerticalWeight(R.id.Buttons, 20);
                set.applyTo(dialogBox);
            } else {
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space, 1);
                set.setVerticalWeight(R.id.bottom_space, 1);
                set.setHorizontalWeight(R.id.left_space, 1);
                set.setHorizontalWeight(R.id.right_space, 1);
                set.applyTo(dialog_back);

                set = new ConstraintSet();
                set.clone(dialogBox);
                set.setVerticalWeight(R.id.Buttons, 20);
                set.applyTo(dialogBox);

                set = new ConstraintSet();
                set.clone(dialog_content);
                set.setVerticalWeight(R.id.dialog_title, 6);
                set.applyTo(dialog_content);
            }

        }
    }

    /**
     * Returns the pin layer, creating it and adding it to the map on first use. Tapping the pin
     * shows a toast, closes the panel at once, and after 2000 ms toggles the POI search manager at
     * the pin's point. Both gesture handlers return false.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            final Bitmap bitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag));
            MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER, true);
            ItemizedLayer.OnItemGestureListener<MarkerInterface> listener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_show_pin_for_location), Toast.LENGTH_LONG).show();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> mapInstance.getLocationsManager().getPoiSearchManager().toggle(new GeoPoint(item.getPoint().getLatitude(), item.getPoint().getLongitude())), 2000);
                    closeBox();
                    return false;
                }

                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            };
            pointPin = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), markerSymbol, listener);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Replaces the current marker with a crosshair at the given point. The side length is the
     * screen width divided by 90 in landscape or by 35 otherwise, using integer division, then
     * multiplied by 5. On a 1080 px wide portrait screen, 1080/35 = 30, so the side is 150 px.
     */
    private void addPinOnMap(String title, double latitude, double longitude) {
        if (item != null) {
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }
        Bitmap bitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair));
        int size = mapInstance.getWidthPixels();
        int markerSize;
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            markerSize = size / 90;
        } else {
            markerSize = size / 35;
        }
        markerSize = markerSize * 5;
        // Scaled to a square regardless of the drawable's own aspect ratio.
        bitmap = Bitmap.createScaledBitmap(bitmap, markerSize, markerSize, false);
        MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER, true);
        // The marker takes the POI's localized name as title and an empty description.
        item = new MarkerItem(title, "", new GeoPoint(latitude, longitude));
        item.setMarker(markerSymbol);
        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }

    /**
     * Moves the pin layer to the end of the map's layer list, after any layers added since it was
     * created.
     */
    public void setLayersOrder() {
        if (pointPin != null) {
            mapInstance.getMapView().map().layers().remove(pointPin);
            mapInstance.getMapView().map().layers().add(pointPin);
        }
    }

    /**
     * Drives the panel from remote-control keys through the focus fields, not Android focus.
     * button_2_long always presses Button2. On the grid, arrows move between cells and the bottom
     * buttons, and button_1 activates. On the list, up and down step through rows, and button_1
     * enters the action row, where left and right cycle and button_1 presses. Nothing happens
     * until show has built the panel once.
     */
    public void doControllerAction(RemoteControllerKeys.controllerKeyTypes key) {
        if (Button2 != null) {
            // After pressing Button2, the long press still falls through to the level checks
            // below.
            if (key == RemoteControllerKeys.controllerKeyTypes.button_2_long) {
                sectionFocus = 1;
                buttonSelection = 1;
                Button2.callOnClick();
            }
            if (dialogLevel == 1) {
                if (key == RemoteControllerKeys.controllerKeyTypes.button_2) {
                    sectionFocus = 1;
                    buttonSelection = 1;
                    Button2.callOnClick();
                } else {
                    if (sectionFocus == 1) {
                        // Bottom buttons: button_1 presses whichever of the two is highlighted.
                        if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {
                            if (buttonSelection == 1) {
                                Button1.callOnClick();
                            } else if (buttonSelection == 2) {
                                Button2.callOnClick();
                            }
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.right) {
                            if (buttonSelection == 2) {
                                sectionFocus = 2;
                                Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                Button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(0);
                                AppsGrid.post(() -> {
                                    if (AppsGrid.getSelectedView() != null) AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                                });
                            } else {
                                buttonSelection = 2;
                                Button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                Button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                            }
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.left) {
                            if (buttonSelection == 1) {
                                sectionFocus = 2;
                                Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                Button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                                AppsGrid.requestFocusFromTouch();
                                AppsGrid.setSelection(0);
                                AppsGrid.post(() -> {
                                    if (AppsGrid.getSelectedView() != null) {
                                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                                    }
                                });
                            } else {
                                buttonSelection = 1;
                                Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                Button1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                            }
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.up) {
                            sectionFocus = 2;
                            Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            Button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                            AppsGrid.requestFocusFromTouch();
                            AppsGrid.setSelection(0);
                            AppsGrid.post(() -> {
                                if (AppsGrid.getSelectedView() != null) {
                                    AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                                }
                            });
                        }
                    } else if (sectionFocus == 2) {

                        // button_1 on the grid simulates a click on the selected cell and switches
                        // to list level. After 500 ms it toggles minimize through its click
                        // handler.
                        if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {
                            View view = AppsGrid.getAdapter().getView(AppsGrid.getSelectedItemPosition(), null, null);
                            AppsGrid.performItemClick(view, AppsGrid.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(AppsGrid.getSelectedItemPosition()));
                            dialogLevel = 2;
                            if (poiList != null)
                                poiList.postDelayed(() -> {
                                    minimize.callOnClick();
                                }, 500);
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.right) {
                            AppsGrid.requestFocusFromTouch();
                            // Right steps to the next cell; with no selected item or on the last
                            // cell, focus leaves the grid for Button1. The highlight moves by
                            // repainting the old cell dark and then, after layout, the new cell
                            // with the accent fill.
                            if (AppsGrid.getSelectedItem() != null && AppsGrid.getSelectedItemPosition() != AppsGrid.getAdapter().getCount() - 1) {
                                if (AppsGrid.getSelectedItemPosition() == -1) {
                                    for (int i = 0; i < AppsGrid.getChildCount(); i++) {
                                        AppsGrid.getChildAt(i).setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                    }
                                    AppsGrid.setSelection(0);
                                    AppsGrid.post(() -> {
                                        if (AppsGrid.getSelectedView() != null) {
                                            AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                                        }
                                    });
                                } else {
                                    AppsGrid.requestFocusFromTouch();
                                    if (AppsGrid.getSelectedView() != null) {
                                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                    }
                                    AppsGrid.setSelectionFromTop(AppsGrid.getSelectedItemPosition() + 1, 0);
                                    AppsGrid.post(() -> {
                                        if (AppsGrid.getSelectedView() != null) {
                                            AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                                        }
                                    });
                                }
                            } else {
                                if (AppsGrid.getSelectedView() != null) {
                                    AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                }
                                sectionFocus = 1;
                                buttonSelection = 1;
                                Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                Button1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                            }
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.left) {
                            // Left steps to the previous cell; from the first cell, focus moves to
                            // Button1.
                            if (AppsGrid.getSelectedItemPosition() > 0) {
                                if (AppsGrid.getSelectedItemPosition() == -1) {
                                    for (int i = 0; i < AppsGrid.getChildCount(); i++) {
                                        AppsGrid.getChildAt(i).setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                    }
                                    AppsGrid.requestFocusFromTouch();
                                    AppsGrid.setSelection(0);
                                    AppsGrid.post(() -> {
                                        if (AppsGrid.getSelectedView() != null) {
                                            AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                                        }
                                    });
                                } else {
                                    AppsGrid.requestFocusFromTouch();
                                    if (AppsGrid.getSelectedView() != null) {
                                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                    }
                                    AppsGrid.setSelectionFromTop(AppsGrid.getSelectedItemPosition() - 1, 0);
                                    AppsGrid.post(() -> {
                                        if (AppsGrid.getSelectedView() != null) {
                                            AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_fill_accent);
                                        }
                                    });
                                }
                            } else {
                                if (Button2 != null && Button1 != null) {
                                    if (AppsGrid != null && AppsGrid.getSelectedView() != null)
                                        AppsGrid.getSelectedView().setBackgroundResource(R.drawable.global_box_contour_thin_dark);
                                    sectionFocus = 1;
                                    buttonSelection = 1;
                                    Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                                    Button1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                                }
                            }
                        }
                    }
                }
            } else if (dialogLevel == 2) {
                // On the list, button_2 resets the controller fields to the grid state and presses
                // Button2, which returns to the grid while in list mode.
                if (key == RemoteControllerKeys.controllerKeyTypes.button_2) {
                    dialogLevel = 1;
                    sectionFocus = 2;
                    buttonSelection = 1;
                    poiOption = 0;
                    Button2.callOnClick();
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        Button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    } else {
                        Button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    }
                } else {
                    if (poiOption == 0) {
                        // button_1 leaves the list for the action row and highlights delete_button
                        // as option 1.
                        if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {
                            delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            poiOption = 1;
                            poiList.setSelected(false);
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.down) {
                            poiList.requestFocusFromTouch();
                            // Down advances one row, at most once per 1000 ms and never past the
                            // last row; with no position it selects row 0. The row is then clicked
                            // after layout, so the pin and details follow the selection.
                            if (poiList != null && poiList.getSelectedItem() != null && (poiList.getSelectedItemPosition() != poiList.getAdapter().getCount() - 1) && (((System.currentTimeMillis() - lastKeyPress) > 1000))) {
                                lastKeyPress = System.currentTimeMillis();
                                if (poiList.getSelectedItemPosition() == -1) {
                                    poiList.setSelectionFromTop(0, 0);
                                } else {
                                    poiList.setSelectionFromTop(poiList.getSelectedItemPosition() + 1, 0);
                                }
                                if (poiListAdapter != null) poiListAdapter.notifyDataSetChanged();
                                poiList.post(() -> {
                                    poiList.performItemClick(poiList.getAdapter().getView(poiList.getSelectedItemPosition(), null, null), poiList.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(poiList.getSelectedItemPosition()));
                                });
                            }
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.up) {
                            // Up steps one row back under the same 1000 ms limit, stopping at row
                            // 0.
                            if (poiList != null && poiList.getSelectedItem() != null && ((System.currentTimeMillis() - lastKeyPress) > 1000)) {
                                lastKeyPress = System.currentTimeMillis();
                                poiList.requestFocusFromTouch();
                                if (poiList.getSelectedItemPosition() < 1) {
                                    poiList.setSelectionFromTop(0, 0);
                                } else {
                                    poiList.setSelectionFromTop(poiList.getSelectedItemPosition() - 1, 0);
                                }
                                if (poiListAdapter != null) poiListAdapter.notifyDataSetChanged();
                                poiList.post(() -> {
                                    poiList.performItemClick(poiList.getAdapter().getView(poiList.getSelectedItemPosition(), null, null), poiList.getSelectedItemPosition(), AppsGrid.getItemIdAtPosition(poiList.getSelectedItemPosition()));
                                });
                            }
                        }
                    } else {
                        // Option numbers map to buttons in order: 1 delete_button, 2 show_button,
                        // 3 share_button, 4 advanced_button.
                        if (key == RemoteControllerKeys.controllerKeyTypes.button_1) {
                            if (poiOption == 1) {
                                delete_button.callOnClick();
                            } else if (poiOption == 2) {
                                show_button.callOnClick();
                            } else if (poiOption == 3) {
                                share_button.callOnClick();
                            } else if (poiOption == 4) {
                                advanced_button.callOnClick();
                            }

                        } else if (key == RemoteControllerKeys.controllerKeyTypes.right) {
                            // Right cycles 1, 2, 3, 4 and back to 1, moving the accent fill along
                            // with it; left cycles the other way.
                            if (poiOption == 1) {
                                poiOption = 2;
                                delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                show_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            } else if (poiOption == 3) {
                                poiOption = 4;
                                share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                advanced_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            } else if (poiOption == 2) {
                                poiOption = 3;
                                show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                share_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            } else if (poiOption == 4) {
                                poiOption = 1;
                                advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.left) {
                            if (poiOption == 2) {
                                poiOption = 1;
                                show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                delete_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            } else if (poiOption == 4) {
                                poiOption = 3;
                                advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                share_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            } else if (poiOption == 3) {
                                poiOption = 2;
                                share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                show_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            } else if (poiOption == 1) {
                                poiOption = 4;
                                delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                                advanced_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                            }
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.down) {
                            // Down or up from the action row clears every button highlight,
                            // minimizes the panel if needed, and returns to list mode. It then
                            // reruns the same key there, so the list moves one row; with poiOption
                            // at 0 the repeat cannot recurse again.
                            delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            if (!minimized) toggleMinimize();
                            poiOption = 0;
                            doControllerAction(RemoteControllerKeys.controllerKeyTypes.down);
                        } else if (key == RemoteControllerKeys.controllerKeyTypes.up) {
                            delete_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            advanced_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            share_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            show_button.setBackgroundResource(R.drawable.global_button_outlines_gray_unselected);
                            if (!minimized) toggleMinimize();
                            poiOption = 0;
                            doControllerAction(RemoteControllerKeys.controllerKeyTypes.up);
                        }
                    }
                }
            }
        }
    }
}
