/*
 * Shows a map place-search box that has two sources of results. Input longer than three characters
 * filters a Places autocomplete list. Shorter input shows place history, which is read from the
 * app database on its executor. Picking an autocomplete result sets selectedPlace, and picking a
 * history row sets clickedPlace; either pick drops a blue flag pin, moves the map to it and shows
 * the distance from the current location. Navigate, Share and Save then act on selectedPlace when
 * it is set, otherwise on clickedPlace. closeBox tears down the view and the pin layer, destroy
 * also clears listeners and references, and every view field is bound only by a successful show.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.PlaceSearch;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityPlaceHistory;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * One instance is reused across openings, and each successful show rebinds every view field to a
 * newly inflated layout. The instance is also the autocomplete adapter's click listener, so
 * adapter picks arrive through click.
 */
public class PlaceSearch implements PlacesAutoCompleteAdapter.ClickListener {
    private final MapInstance mapInstance;

	/**
	 * Set by destroy and cleared again by show. The history post reads it so that a database read
	 * finishing after destroy leaves the views alone.
	 */
	private boolean destroyed = false;

    /**
     * Holds the pending alpha restore so that a newer dim or destroy can cancel it before it
     * fires.
     */
    private Handler delayedBoxTransparency=null;
    private ConstraintLayout dialogBox;
    /**
     * Autocomplete pick. It is nulled when a history row is tapped, but click does not null
     * clickedPlace, so every action checks this field first.
     */
    private Place selectedPlace=null;
    private TextWatcher inputWatcher;
    /**
     * History row pick, used by the actions only while selectedPlace is null.
     */
    private EntityPlaceHistory clickedPlace=null;
    /**
     * Tracks toggleMinimize's state; show resets it because a freshly inflated layout starts
     * expanded.
     */
    private boolean minimized =false;

    private Space left_space;
    private final PlacesClient placesClient;
    private PlacesAutoCompleteAdapter mAutoCompleteAdapter;
    private ConstraintLayout widget_details_box,Open,Close,share_button,dialog_back,dialog_content,save_button;
    private AppCompatImageView minimize,hide_keyboard_button;
    private AppCompatEditText place_input;
    private AppCompatTextView poi_address,instructions;
    private TextView button_1_text;

    /**
     * A ListView fed by PlaceSearchHistoryAdapter; the autocomplete list is the separate
     * RecyclerView found in show.
     */
    ListView recyclerViewHistory;

    View inflatedView;
    private InputMethodManager inputMethodManager;

    /**
     * Created once and shared by every autocomplete adapter that show builds. Places.createClient
     * needs the Places SDK to be initialized before this constructor runs.
     */
    public PlaceSearch(MapInstance mapInstance){
        this.mapInstance = mapInstance;
        placesClient = Places.createClient(mapInstance.getContext());
    }
    /**
     * geoPoint is both the location check and the bias point for autocomplete; a point of exactly
     * 0,0 counts as having no location yet.
     */
    public void show(GeoPoint geoPoint) {

        //Close a previously open box first.
        if(inflatedView!=null){
            // Failures while closing the earlier box are swallowed so that a stale view cannot
            // block opening a new one.
            try{
                closeBox();
            }catch (Exception ignore){
            }
        }
		// Cleared so that a box reopened after destroy lets its history post reach the views
		// again.
		destroyed = false;
        // Without a license only a toast and the purchase dialog appear, and nothing is inflated.
        if(!mapInstance.getLicensed()){
            Toast.makeText(mapInstance.getContext(),"Requires map plugin purchase!", Toast.LENGTH_LONG).show();
            mapInstance.getModulesController().getMap().startPurchaseDialog();
        } else if (geoPoint.getLatitude() == 0 && geoPoint.getLongitude() == 0) {
            //If no last Location Return.
            Toast.makeText(mapInstance.getContext(),  mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
        } else {

            // Fetched only on this branch, yet closeBox, click and the listeners below all use it,
            // so they depend on show having reached this point.
            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Inflated with attachToRoot false; it is added to the dialogs container at the end of
            // this branch, once all listeners are wired.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_place_search, mapInstance.getDialogsContainer(), false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            share_button = inflatedView.findViewById(R.id.share_button);
            // The view with id poi_phone is bound as poi_address, and ProcessPoiClick writes the
            // distance text into it.
            poi_address = inflatedView.findViewById(R.id.poi_phone);
            instructions = inflatedView.findViewById(R.id.instructions);

            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
            left_space = inflatedView.findViewById(R.id.left_space);

            minimize = inflatedView.findViewById(R.id.minimize);
            // The toggle is posted to the main thread handler after the press animation, so the
            // layout changes run on the UI thread.
            minimize.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(
                    this::toggleMinimize), minimize));
            //Navigate
            Open = inflatedView.findViewById(R.id.button_1);
            button_1_text = inflatedView.findViewById(R.id.button_1_text);
            // The orientation flag picks the drawable pair: left/right in landscape, top/bottom in
            // portrait. Open is shown as selected and Close as unselected before navigatePoi runs.
            Open.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(
                        this::navigatePoi), Open);
            });
            //Cancel
            Close = inflatedView.findViewById(R.id.button_2);
            Close.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                // The callback runs directly rather than through a post. It closes this box and
                // then reopens POI search centred on mapInstance.location, not on the geoPoint
                // passed to show.
                Animate.buttonPressCallback(() -> {
                    closeBox();
                    //Show Poi search on last location
                    if (geoPoint.getLatitude() == 0 && geoPoint.getLongitude() == 0) {
                        //If no last Location Return.
                        Toast.makeText(mapInstance.getContext(),  mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mapInstance.getUiManager().
                            getPoiSearch().toggle(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                }, Close);
            });
            //Share
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(
                    this::sharePoi), share_button));
            save_button = inflatedView.findViewById(R.id.save_button);
            save_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(
                    this::saveLocation), save_button));
            place_input = inflatedView.findViewById(R.id.place_input);
            hide_keyboard_button= inflatedView.findViewById(R.id.hide_keyboard_button);
            // Focus is requested before the focus listener below is attached, so this first focus
            // does not show the hide-keyboard button.
            place_input.setFocusable(true);
            place_input.requestFocus();

            // When focus is lost, the keyboard is closed and its button hidden; gaining focus only
            // shows the button.
            place_input.setOnFocusChangeListener((view, b) -> {
                if(b){
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                }else{
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                }
            });
            // A tap on the input shows the hide button even when focus did not change, as with the
            // initial focus set above.
            place_input.setOnClickListener(view -> hide_keyboard_button.setVisibility(View.VISIBLE));

            // Focus moves to Open, which is made focusable first so that requestFocus can succeed.
            // This takes focus away from the input, so its focus-loss branch also runs; the
            // keyboard is still hidden explicitly here.
            hide_keyboard_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                mapInstance.getMainThreadHandler().post(()->{
                    Open.setFocusable(true);
                    Open.requestFocus();
                    inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                });

            }, hide_keyboard_button));

            recyclerViewHistory = inflatedView.findViewById(R.id.poiList2);
            // Starts empty and stays empty when the database returns nothing; the post below
            // replaces it with the loaded list.
            historyList = new ArrayList<>();

            // Reads history on the database executor. Views are touched only inside the post to
            // the main thread handler. historyList is assigned inside that post.
            mapInstance.getDatabase().databaseWriteExecutor.execute(()->{
                //Load History in the view.
                List<EntityPlaceHistory> loadedHistory = mapInstance.getDatabase().daoEntityPlaceHistory().getAllPlaceHistory();
                // On an empty or null result the instructions text stays visible and no adapter is
                // set.
                if (loadedHistory != null&&!loadedHistory.isEmpty()) {
                    //Drop the oldest entry once there are more than 10 history items.
                    if (loadedHistory.size() > 10) {
                        // Removes only the first returned row, so one show trims at most one
                        // entry. For example, 12 stored rows leave 11.
                        mapInstance.getDatabase().daoEntityPlaceHistory().deleteById(loadedHistory.get(0).getId());
                        loadedHistory.remove(0);
                    }
                    // Reversed so that rows returned last are listed first.
                    Collections.reverse(loadedHistory);
                    mapInstance.getMainThreadHandler().post(()->{
                        // The read may finish after the box is closed or destroyed, and destroy
                        // nulls these views, so the post checks them before using them.
                        if (destroyed || instructions == null || recyclerViewHistory == null) return;
                        historyList = loadedHistory;
                        instructions.setVisibility(View.GONE);
                        //Prepare Adapter.
                        historyAdapter = new PlaceSearchHistoryAdapter(mapInstance.getContext(),
                                R.layout.poisearch_poi_line, historyList,mapInstance);
                        recyclerViewHistory.setAdapter(historyAdapter);

                    });
                }
            });

            // Handles a tap on a history row.
            recyclerViewHistory.setOnItemClickListener((a, v, position, id) -> {

                clickedPlace = (EntityPlaceHistory) a.getItemAtPosition(position);
                if (clickedPlace != null) {
                    // Cleared so that ProcessPoiClick and the three action buttons use the history
                    // row instead of an earlier autocomplete pick.
                    selectedPlace = null;
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);

                    //To organize the flow.
                    setBoxVisibility(false);
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    } else {
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    }

                    ProcessPoiClick();
                }
            });
            recyclerViewHistory.setVisibility(View.VISIBLE);

            // The autocomplete list; it stays hidden until the query passes the length threshold.
            RecyclerView recyclerView = inflatedView.findViewById(R.id.poiList);
            recyclerView.setVisibility(View.GONE);

            //Search On text change.
            inputWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The threshold is on raw length. "cafe" (4) is lowercased and filtered, while
                    // "caf" (3) switches back to history; the instructions text is not shown
                    // again.
                    if (s.length() > 3) {
                        instructions.setVisibility(View.GONE);
                        recyclerViewHistory.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        searchKeywork(s.toString().toLowerCase());
                    } else {
                        recyclerViewHistory.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            place_input.addTextChangedListener(inputWatcher);
            // Autocomplete is biased to the geoPoint passed to show, converted to a Maps LatLng.
            mAutoCompleteAdapter = new PlacesAutoCompleteAdapter(mapInstance.getContext(), placesClient,
                    new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()),mapInstance);
            recyclerView.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));
            mAutoCompleteAdapter.setClickListener(this);
            recyclerView.setAdapter(mAutoCompleteAdapter);
            mAutoCompleteAdapter.notifyDataSetChanged();

            minimized = false;
            // Removing first keeps addView from throwing if this view is already a child of the
            // container.
            mapInstance.getDialogsContainer().removeView(inflatedView);
            mapInstance.getDialogsContainer().addView(inflatedView);
        }


        // Runs on every path, including the unlicensed and no-location ones; Open stays null until
        // a show has inflated once. The label depends on trip planner state, since navigatePoi
        // sends planner-mode picks to the planner instead.
        if(Open!=null){
            if(mapInstance.getTripPlannerState()){
                button_1_text.setText("Add To Planner");
            }else{
                button_1_text.setText(mapInstance.getContext().getString(R.string.map_long_press_point_navigate));
            }
        }
    }

    @Override
    public void click(Place place) {
        hide_keyboard_button.setVisibility(View.INVISIBLE);
        inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
        selectedPlace = place;

        //To organize the flow.
        setBoxVisibility(false);

        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
        } else {
            Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
        }
        ProcessPoiClick();
    }

    private void searchKeywork(String keyword) {
        // The Filter runs the query asynchronously, and the adapter publishes its own results;
        // nothing returns here.
        mAutoCompleteAdapter.getFilter().filter(keyword);
    }

    /**
     * Passing false dims the box and schedules a restore. Passing true only cancels a pending
     * restore and leaves the alpha as it is.
     */
    public void setBoxVisibility(boolean isOn) {
        if (delayedBoxTransparency != null) {
            delayedBoxTransparency.removeCallbacksAndMessages(null);
        }

        if(inflatedView!=null){
            if (!isOn) {
                inflatedView.setAlpha(0.5f);

                //Return back to normal after 1.5 seconds
                delayedBoxTransparency = new Handler(Looper.getMainLooper());
                // The restore checks inflatedView again because closeBox may have cleared it
                // during the 1500 ms delay.
                delayedBoxTransparency.postDelayed(() -> {
                    if(inflatedView!=null) {
                        inflatedView.setAlpha(1f);
                    }
                }, 1500);
            }
        }
    }

    /**
     * An autocomplete pick is used only when it has a location; otherwise a history row is used.
     * Distance is measured from mapInstance.location with both altitudes set to 0, then formatted
     * in miles or metric by preference.
     */
    private void ProcessPoiClick() {
        if (selectedPlace != null && selectedPlace.getLocation() != null) {
            addPinOnMap(selectedPlace.getDisplayName(), selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude);
            mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude),false);
            double distance = GpxUtils.Distance(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude,0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(),0);
            poi_address.setText(Conversions.distanceFromMetersToString(distance,mapInstance.getPreferencesManagerMap().getUseMiles(),true));
        } else if (clickedPlace != null) {
            addPinOnMap(clickedPlace.getTitle(), clickedPlace.getLatitude(), clickedPlace.getLongitude());
            mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(clickedPlace.getLatitude(), clickedPlace.getLongitude()),true);
            double distance = GpxUtils.Distance(clickedPlace.getLatitude(), clickedPlace.getLongitude(),0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(),0);
            poi_address.setText(Conversions.distanceFromMetersToString(distance,mapInstance.getPreferencesManagerMap().getUseMiles(),true));
        }
    }

    PlaceSearchHistoryAdapter historyAdapter;
    List<EntityPlaceHistory> historyList;

    /**
     * Only autocomplete picks are added to history here, since history rows are already stored.
     * The box closes before the next step, which is the trip planner's long-press handler in
     * planner mode or else a NavigateChoiceDialog at the pick.
     */
    private void navigatePoi() {
        if (selectedPlace != null) {
            addToHistory(selectedPlace);
            closeBox();
            if (mapInstance.getTripPlannerState()) {
                mapInstance.getTripPlannerManager().screenLongPress(new GeoPoint(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude));
                return;
            }
            new NavigateChoiceDialog(mapInstance,new GeoPoint(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude));

        } else if (clickedPlace != null) {
            closeBox();
            if (mapInstance.getTripPlannerState()) {
                mapInstance.getTripPlannerManager().screenLongPress(new GeoPoint(clickedPlace.getLatitude(), clickedPlace.getLongitude()));
                return;
            }
            new NavigateChoiceDialog(mapInstance,new GeoPoint(clickedPlace.getLatitude(), clickedPlace.getLongitude()));
        }
    }

    /**
     * Builds a maps query of the form q=lat,lng from the raw doubles, for example q=48.85,2.35,
     * and opens a share chooser. The box stays open, and a missing title falls back to "Location".
     */
    private void sharePoi() {
        String title, shareUrl;
        if (selectedPlace != null && selectedPlace.getLocation() != null) {
            if (selectedPlace.getDisplayName() != null)
                title = selectedPlace.getDisplayName();
            else
                title = "Location";
            // Sharing counts as using the place, so autocomplete picks are recorded in history
            // here as well.
            addToHistory(selectedPlace);
            shareUrl = "https://maps.google.com/?q=" + selectedPlace.getLocation().latitude + "," + selectedPlace.getLocation().longitude;
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            shareIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(shareIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        } else if (clickedPlace != null && clickedPlace.getLatitude() != null) {
            if (clickedPlace.getTitle() != null)
                title = clickedPlace.getTitle();
            else
                title = "Location";
            shareUrl = "https://maps.google.com/?q=" + clickedPlace.getLatitude() + "," + clickedPlace.getLongitude();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            shareIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(shareIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        }
    }

    /**
     * Closes the box and opens the save dialog. An autocomplete pick passes its display name as it
     * is, while a history row falls back to "Location" when it has no title; the address may be
     * null in both cases.
     */
    private void saveLocation() {
        String title, address;
        if (selectedPlace != null && selectedPlace.getLocation() != null) {
            closeBox();
            address=selectedPlace.getFormattedAddress();
            title=selectedPlace.getDisplayName();
            mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude),title,address);
        } else if (clickedPlace != null && clickedPlace.getLatitude() != null) {
            closeBox();
            address=clickedPlace.getAddress();
            if (clickedPlace.getTitle() != null)
                title = clickedPlace.getTitle();
            else
                title = "Location";
            mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(clickedPlace.getLatitude(), clickedPlace.getLongitude()),title,address);
        }
    }

    /**
     * Places with no name or location are skipped. The remaining work runs on the database
     * executor, because it both reads and inserts.
     */
    private void addToHistory(Place place) {
        if (place.getDisplayName() == null || place.getDisplayName().isEmpty() || place.getLocation() == null) {
            return;
        }
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
            //Search for equal entries
            boolean alreadyInList = false;
            List<EntityPlaceHistory> entitiesList = mapInstance.getDatabase().daoEntityPlaceHistory().getAllPlaceHistory();
            for (EntityPlaceHistory tEntityPlaceHistory : entitiesList) {
                // A duplicate needs an equal title and coordinates equal under ==. A place with
                // the same name at slightly different coordinates is stored as a new row.
                if (tEntityPlaceHistory.getTitle().equals(place.getDisplayName())) {
                    if (tEntityPlaceHistory.getLatitude() == place.getLocation().latitude && tEntityPlaceHistory.getLongitude() == place.getLocation().longitude)
                        alreadyInList = true;
                }
            }
            if (alreadyInList) {
                return;
            }
            EntityPlaceHistory entityPlaceHistory = new EntityPlaceHistory();
            // The address is set only when Places returned one, so the entity keeps its default
            // otherwise.
            if(place.getFormattedAddress()!=null){
                entityPlaceHistory.setAddress(place.getFormattedAddress());
            }
            entityPlaceHistory.setTitle(place.getDisplayName());
            entityPlaceHistory.setLatitude(place.getLocation().latitude);
            entityPlaceHistory.setLongitude(place.getLocation().longitude);
            mapInstance.getDatabase().daoEntityPlaceHistory().insert(entityPlaceHistory);

        });
    }

    //Pin Markers
    private ItemizedLayer pointPin;
    private MarkerItem item;
    /**
     * Creates the marker layer lazily with a green flag default symbol and registers it once.
     * closeBox nulls pointPin, so the next pin creates and adds a new layer.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            android.graphics.Bitmap pointBitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag));
            Bitmap pointMarker = new AndroidBitmap(pointBitmap);
            MarkerSymbol symbol = new MarkerSymbol(pointMarker, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, null);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Only one search pin is kept: the previous item is removed before the new one is added. The
     * blue flag set on the item replaces the layer's default symbol.
     */
    private void addPinOnMap(String title, double latitude, double longitude) {
        if (item != null) {
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }
        android.graphics.Bitmap pointBitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_blueflag));
        Bitmap pointMarker = new AndroidBitmap(pointBitmap);
        MarkerSymbol symbol = new MarkerSymbol(pointMarker, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        //Add gpx point marker
        item = new MarkerItem(title, "", new GeoPoint(latitude, longitude));
        item.setMarker(symbol);
        getWaypointItemizedMarkers().addItem(item);
        // update makes the layer draw the changed item list.
        getWaypointItemizedMarkers().update();

    }

    /**
     * Minimizing hides the details and Open, and makes the dimmed backdrop transparent and
     * unclickable. Layout weights then shrink the box so the map can be used; the expanding branch
     * writes each changed weight and ratio back.
     */
    private void toggleMinimize() {
        if (!minimized) {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_maximize));
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                // In landscape the left space is hidden, the right space weight rises to 120 and
                // the box's aspect ratio is cleared, so the box narrows.
                constraintSet.setHorizontalWeight(R.id.right_space, 120);
                constraintSet.setDimensionRatio(R.id.dialog_box, "");
                constraintSet.applyTo(dialog_back);
            } else {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                // In portrait a top weight of 90 against a bottom weight of 0 pushes the box to
                // the bottom, and zero side weights let it span the full width.
                constraintSet.setVerticalWeight(R.id.top_space, 90);
                constraintSet.setVerticalWeight(R.id.bottom_space, 0);
                constraintSet.setHorizontalWeight(R.id.left_space, 0);
                constraintSet.setHorizontalWeight(R.id.right_space, 0);
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialogBox);
                constraintSet2.setVerticalWeight(R.id.Buttons, 18);
                constraintSet2.applyTo(dialogBox);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title, 13);
                constraintSet3.applyTo(dialog_content);
            }
        } else {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_gpxbox_minimize));
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space, 3);
                // Restores the landscape aspect ratio that minimizing cleared.
                constraintSet.setDimensionRatio(R.id.dialog_box, "2:1.1");
                constraintSet.applyTo(dialog_back);
            } else {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space, 1);
                constraintSet.setVerticalWeight(R.id.bottom_space, 1);
                constraintSet.setHorizontalWeight(R.id.left_space, 1);
                constraintSet.setHorizontalWeight(R.id.right_space, 1);
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialogBox);
                constraintSet2.setVerticalWeight(R.id.Buttons, 20);
                constraintSet2.applyTo(dialogBox);

                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title, 6);
                constraintSet3.applyTo(dialog_content);
            }
        }
    }

    /**
     * Does nothing when no box is open, so repeated calls and the call from destroy are harmless.
     */
    public void closeBox() {
        if(inflatedView!=null){
            mAutoCompleteAdapter.notifyDataSetChanged();

            inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
            // The text is cleared while the watcher is still attached, so onTextChanged sees
            // length 0 and switches the lists back to history.
            if (place_input.length() > 0) {
                Objects.requireNonNull(place_input.getText()).clear();
            }
            // Focus goes to Open before the input loses it and both are made unfocusable, so the
            // input's focus-loss listener runs while its views still exist.
            Open.requestFocus();
            place_input.removeTextChangedListener(inputWatcher);
            place_input.addTextChangedListener(null);
            place_input.clearFocus();
            Open.clearFocus();
            place_input.setFocusable(false);
            Open.setFocusable(false);
            // The pin and its whole layer are removed, and pointPin is nulled so the next pin
            // builds a new layer.
            if (pointPin != null) {
                if (item != null) {
                    pointPin.removeItem(item);
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin = null;
            }

            mapInstance.getDialogsContainer().removeView(inflatedView);
            // Nulling marks the box as closed for show, setBoxVisibility and later closeBox calls.
            inflatedView = null;

            // Map following resumes, since picking a place moved the map with
            // animateToLocationAndPause.
            mapInstance.getMapControls().resumeFollowLocationStateOnly();
        }
    }

	/**
	 * Runs at most once until show clears the flag. closeBox runs first, while the view references
	 * it uses are still set, and only then are they nulled.
	 */
	public void destroy() {
		if (destroyed) return;
		destroyed = true;

		// Release the Places SDK.
		Places.deinitialize();

		// Exceptions are swallowed so that teardown continues through the rest of the method.
		try { closeBox(); } catch (Exception ignore) {}

		// Cancel any delayed/pending UI callbacks
		try {
			if (delayedBoxTransparency != null) {
				delayedBoxTransparency.removeCallbacksAndMessages(null);
			}
		} catch (Exception ignore) {}
		// Nulled after cancelling, so a later setBoxVisibility has no handler to cancel and
		// creates a new one only when dimming.
		delayedBoxTransparency = null;

		// Remove listeners/callbacks
		try {
			if (place_input != null) {
				try { place_input.setOnFocusChangeListener(null); } catch (Exception ignore) {}
				try { place_input.setOnClickListener(null); } catch (Exception ignore) {}
				if (inputWatcher != null) {
                    place_input.removeTextChangedListener(inputWatcher);
                }
			}
		} catch (Exception ignore) {}

        this.inputWatcher = null;

		try { if (Open != null) Open.setOnClickListener(null); } catch (Exception ignore) {}
		try { if (Close != null) Close.setOnClickListener(null); } catch (Exception ignore) {}
		try { if (share_button != null) share_button.setOnClickListener(null); } catch (Exception ignore) {}
		try { if (save_button != null) save_button.setOnClickListener(null); } catch (Exception ignore) {}
		try { if (hide_keyboard_button != null) hide_keyboard_button.setOnClickListener(null); } catch (Exception ignore) {}
		try { if (minimize != null) minimize.setOnClickListener(null); } catch (Exception ignore) {}

		try {
			if (recyclerViewHistory != null) {
				recyclerViewHistory.setOnItemClickListener(null);
				// Detaching the adapter drops the list's reference to the history entries and to
				// mapInstance.
				recyclerViewHistory.setAdapter(null);
			}
		} catch (Exception ignore) {}
		historyAdapter = null;
		historyList = null;

		try {
			if (mAutoCompleteAdapter != null) {
				try { mAutoCompleteAdapter.setClickListener(null); } catch (Throwable ignore) {}
			}
		} catch (Exception ignore) {}
		this.mAutoCompleteAdapter = null;

		// Remove map markers layer
		try {
			// This cleanup runs only when pointPin is still set, for example when closeBox threw
			// before reaching its own removal.
			if (pointPin != null) {
				try {
					if (item != null) {
                        pointPin.removeItem(item);
                    }
				} catch (Exception ignore) {}
				mapInstance.getSourceManager().removeLayer(pointPin);
			}
		} catch (Exception ignore) {}
		this.item = null;
		this.pointPin = null;

		// Detach UI refs to help GC
		this.dialogBox = null;
		this.widget_details_box = null;
		this.dialog_back = null;
		this.dialog_content = null;
		this.left_space = null;

		this.Open = null;
		this.Close = null;
		this.button_1_text = null;
		this.place_input = null;
		this.share_button = null;
		this.save_button = null;
		this.poi_address = null;
		this.hide_keyboard_button = null;
		this.instructions = null;
		this.minimize = null;

		// With inflatedView null, a later setBoxVisibility or closeBox returns at once, and a
		// later show inflates a new layout.
		this.inflatedView = null;
		this.inputMethodManager = null;
	}
}
