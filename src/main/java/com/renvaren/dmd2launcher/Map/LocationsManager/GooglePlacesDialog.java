/*
 * Provides a map place-search panel. While the input has four or more characters, it shows place
 * autocomplete suggestions; otherwise it shows a history list loaded from the app database.
 * Picking a suggestion or a history row sets one of two selection fields. The selected place then
 * gets a single flag pin, the map animates to it, and its distance from the current location is
 * shown. The open, share and save buttons act on whichever selection is set, and a suggestion
 * takes precedence over a history row. showDialog must run first because it inflates the view and
 * binds the other methods' fields.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.renvaren.dmd2launcher.Map.UiBoxes.PlaceSearch.PlaceSearchHistoryAdapter;
import com.renvaren.dmd2launcher.Map.UiBoxes.PlaceSearch.PlacesAutoCompleteAdapter;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class GooglePlacesDialog implements PlacesAutoCompleteAdapter.ClickListener {
    /**
     * These view fields stay null until the first showDialog call, so closeBox checks inflatedView
     * before touching them and the click handlers only run once the view exists.
     */
    private ConstraintLayout dialogBox, widget_details_box, share_button, save_button;
    private AppCompatTextView poi_address, instructions;
    private ConstraintLayout dialog_back, dialog_content;
    private Space left_space;
    private AppCompatImageView hide_keyboard_button;
    private PlacesAutoCompleteAdapter mAutoCompleteAdapter;
    private AppCompatEditText place_input;
    private ConstraintLayout Open, Close;
    /**
     * The inflated panel is built once and reused on every later showDialog. Its presence is the
     * test for whether the views have been bound.
     */
    View inflatedView;
    private boolean minimized = false;
    private InputMethodManager inputMethodManager;
    /**
     * The suggestion picked from autocomplete. A history-row click resets it to null so that the
     * clickedPlace branches take over in ProcessPoiClick, navigatePoi, sharePoi and saveLocation.
     */
    private Place selectedPlace = null;
    /**
     * The history entry picked from the list. It is consulted only when selectedPlace is null or
     * has no location.
     */
    private EntityPlaceHistory clickedPlace = null;
    private AppCompatImageView minimize;
    /**
     * The one pin this panel has on the map; addPinOnMap removes it before adding the next, so at
     * most one such pin is shown.
     */
    private MarkerItem item;
    private final PlacesClient placesClient;
    private final MapInstance mapInstance;
    private TextWatcher inputWatcher;
    ListView recyclerViewHistory;
    PlaceSearchHistoryAdapter historyAdapter;

    /**
     * Backs the history adapter. showDialog replaces it on each open, and it is swapped on the
     * main thread once the database read returns.
     */
    List<EntityPlaceHistory> historyList;

    public GooglePlacesDialog(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
        // One Places client is created per panel instance and shared with the autocomplete adapter
        // built in showDialog.
        placesClient = Places.createClient(mapInstance.getContext());
    }

    public void showDialog() {

        // Inflation and listener binding happen only on the first call. Later calls reuse the same
        // views and only refresh the watcher, the history and the attachment.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_place_search, mapInstance.getDialogsContainer(), false);
            inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            share_button = inflatedView.findViewById(R.id.share_button);
            poi_address = inflatedView.findViewById(R.id.poi_phone);
            instructions = inflatedView.findViewById(R.id.instructions);

            dialog_back = inflatedView.findViewById(R.id.dialog_back);
            dialog_content = inflatedView.findViewById(R.id.dialog_content);
            left_space = inflatedView.findViewById(R.id.left_space);

            minimize = inflatedView.findViewById(R.id.minimize);
            minimize.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
            }, minimize));

            Open = inflatedView.findViewById(R.id.button_1);
            Open.setOnClickListener(v -> {
                // The selected or unselected drawable depends on orientation: left/right shapes in
                // landscape and top/bottom shapes in portrait, matching how the two buttons sit
                // side by side or stacked.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);

                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                // Navigation is posted to the main thread after the press animation callback, so
                // navigatePoi runs on the UI thread.
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::navigatePoi), Open);

            });
            Close = inflatedView.findViewById(R.id.button_2);
            Close.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_right);

                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    Close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(() -> {
                    closeBox();
                    // A current location of exactly 0,0 is treated as having no fix yet. In that
                    // case the nearby search is not opened and a toast is shown instead.
                    if (mapInstance.location.getLatitude() == 0 && mapInstance.location.getLongitude() == 0) {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                    } else {
                        // The panel has already been removed by closeBox, so the nearby search
                        // toggles open at the current coordinates in its place.
                        mapInstance.getUiManager().getPoiSearch().toggle(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                    }
                }, Close);


            });

            share_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::sharePoi), share_button));

            save_button = inflatedView.findViewById(R.id.save_button);
            save_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::saveLocation), save_button));

            place_input = inflatedView.findViewById(R.id.place_input);
            hide_keyboard_button = inflatedView.findViewById(R.id.hide_keyboard_button);

            // Losing focus hides both the keyboard and the hide button. This means the hide button
            // only needs to move focus elsewhere to close the keyboard.
            place_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);

                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    // Hide the Keyboard
                    inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                }
            });

            place_input.setOnClickListener(v -> {
                hide_keyboard_button.setVisibility(View.VISIBLE);
            });

            hide_keyboard_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                        // Open is made focusable first because requestFocus has no effect on a
                        // view that is not focusable. Taking focus off place_input fires its focus
                        // listener as well.
                        Open.setFocusable(true);
                        Open.requestFocus();
                        // Hide the Keyboard
                        inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                        hide_keyboard_button.setVisibility(View.INVISIBLE);
                    }),
                    hide_keyboard_button));

            // Despite its name, this field is a ListView that holds the search history. The
            // RecyclerView below holds the live suggestions.
            recyclerViewHistory = inflatedView.findViewById(R.id.poiList2);
            recyclerViewHistory.setOnItemClickListener((arg0, arg1, position, id) -> {
                // grab item at position
                clickedPlace = (EntityPlaceHistory) arg0.getItemAtPosition(position);
                if (clickedPlace != null) {
                    selectedPlace = null;
                    hide_keyboard_button.setVisibility(View.INVISIBLE);

                    // Hide the Keyboard
                    inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);

                    // Only Open is restyled as selected here. Close keeps whatever background it
                    // last had.
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    } else {
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    }

                    ProcessPoiClick();

                }
            });

            RecyclerView recyclerView = inflatedView.findViewById(R.id.poiList);
            // Suggestions start hidden, and the history list is shown until the text is long
            // enough to search.
            recyclerView.setVisibility(View.GONE);

            inputWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The threshold is more than three characters. For example, "caf" (3) keeps
                    // the history visible, while "cafe" (4) hides the instructions and history and
                    // sends "cafe" in lower case to the autocomplete filter on every further
                    // keystroke.
                    if (s.length() > 3) {
                        instructions.setVisibility(View.GONE);
                        recyclerViewHistory.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        searchKeywork(s.toString().toLowerCase());
                    } else {
                        // Dropping back to three or fewer characters brings history back but
                        // leaves the instructions hidden if they were hidden before.
                        recyclerViewHistory.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };


            // The current coordinates are read once here, at first inflation, and handed to the
            // adapter. Later opens reuse this same adapter.
            mAutoCompleteAdapter = new PlacesAutoCompleteAdapter(mapInstance.getContext(), placesClient, new LatLng(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()), mapInstance);
            recyclerView.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));
            // Suggestion taps come back to click(Place) on this panel.
            mAutoCompleteAdapter.setClickListener(this);
            recyclerView.setAdapter(mAutoCompleteAdapter);

        }
        // Removing first keeps the watcher registered once, even though showDialog can run many
        // times on the same input field.
        place_input.removeTextChangedListener(inputWatcher);
        place_input.addTextChangedListener(inputWatcher);
        // Emptying the old list before the new query stops stale rows from showing while the
        // database read runs.
        if (historyList != null && historyAdapter != null) {
            historyList.clear();
            historyAdapter.notifyDataSetChanged();
        }
        historyList = new ArrayList<>();
        // The read runs on the database executor, off the main thread. Only the adapter swap is
        // posted back to the main thread.
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
            List<EntityPlaceHistory> newList = mapInstance.getDatabase().daoEntityPlaceHistory().getAllPlaceHistory();
            if ((newList != null) && (!newList.isEmpty())) {

                // At most one entry is deleted per open, namely the first one returned. For
                // example, 12 stored rows become 11 in both the database and the list shown, not
                // 10.
                if (newList.size() > 10) {
                    mapInstance.getDatabase().daoEntityPlaceHistory().deleteById(newList.get(0).getId());
                    newList.remove(0);
                }

                // Reversing flips the order the DAO returns, so the last row it returns is listed
                // first.
                Collections.reverse(newList);
                mapInstance.getMainThreadHandler().post(() -> {
                    historyList = newList;
                    // When the database has no history, this branch never runs. The instructions
                    // stay visible and the adapter emptied above stays in place.
                    instructions.setVisibility(View.GONE);
                    historyAdapter = new PlaceSearchHistoryAdapter(mapInstance.getContext(), R.layout.poisearch_poi_line, historyList, mapInstance);
                    recyclerViewHistory.setAdapter(historyAdapter);
                });
            }
        });
        recyclerViewHistory.setVisibility(View.VISIBLE);

        // A view with a parent cannot be added again, so it is removed first. This also puts the
        // panel last, on top of the other dialogs in the container.
        mapInstance.getDialogsContainer().removeView(inflatedView);
        mapInstance.getDialogsContainer().addView(inflatedView);
        // Focus is requested after the view is attached and laid out. Requesting it before
        // attachment would have no effect.
        inflatedView.post(() -> {
            place_input.setFocusable(true);
            place_input.requestFocus();
        });

    }


    /**
     * Removing the watcher stops text changes made while the panel is detached from triggering
     * searches. The views themselves are kept for the next showDialog.
     */
    public void closeBox() {
        if (inflatedView != null) {
            place_input.removeTextChangedListener(inputWatcher);
            mapInstance.getDialogsContainer().removeView(inflatedView);
        }
    }

    @Override
    public void click(Place place) {
        hide_keyboard_button.setVisibility(View.INVISIBLE);

        // Hide the Keyboard
        inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);


        // The earlier clickedPlace is not cleared, but ProcessPoiClick and the button actions
        // check selectedPlace first, so this suggestion wins.
        selectedPlace = place;


        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
        } else {
            Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
        }

        ProcessPoiClick();
    }


    private void searchKeywork(String s) {

        // Filtering runs through the adapter's Filter, and the adapter updates its own
        // RecyclerView with the results.
        mAutoCompleteAdapter.getFilter().filter(s);

    }


    private void ProcessPoiClick() {


        // A suggestion without a location falls through to the history branch, so the previous
        // history pick is shown instead if one exists.
        if ((selectedPlace != null) && (selectedPlace.getLocation() != null)) {
            addPinOnMap(selectedPlace.getDisplayName(), selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude);
            // The two branches differ only in the second argument to animateToLocationAndPause:
            // false for suggestions, true for history rows.
            mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude), false);
            // Both points use altitude 0. The distance to the current location is formatted with
            // the miles preference and shown in poi_address.
            double distanceFromMe = GpxUtils.Distance(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude, 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0.0);
            poi_address.setText(Conversions.distanceFromMetersToString(distanceFromMe, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
        } else if (clickedPlace != null) {
            addPinOnMap(clickedPlace.getTitle(), clickedPlace.getLatitude(), clickedPlace.getLongitude());
            mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(clickedPlace.getLatitude(), clickedPlace.getLongitude()), true);
            double distanceFromMe = GpxUtils.Distance(clickedPlace.getLatitude(), clickedPlace.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0.0);
            poi_address.setText(Conversions.distanceFromMetersToString(distanceFromMe, mapInstance.getPreferencesManagerMap().getUseMiles(), true));

        }
    }

    private void navigatePoi() {
        if (selectedPlace != null) {
            // Only a suggestion is recorded to history. An entry picked from the history list is
            // already stored.
            addToHistory(selectedPlace);
            closeBox();
            new NavigateChoiceDialog(mapInstance, new GeoPoint(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude));

        } else if (clickedPlace != null) {
            closeBox();
            new NavigateChoiceDialog(mapInstance, new GeoPoint(clickedPlace.getLatitude(), clickedPlace.getLongitude()));
        }
    }

    private void sharePoi() {
        if ((selectedPlace != null) && (selectedPlace.getLocation() != null)) {

            // "Location" is used as the share title when the place has no display name.
            String poiName = "Location";
            if (selectedPlace.getDisplayName() != null) {
                poiName = selectedPlace.getDisplayName();
            }
            addToHistory(selectedPlace);
            // The shared text is a maps query link built from the raw latitude and longitude,
            // joined by a comma.
            String url = "https://maps.google.com/?q=" + selectedPlace.getLocation().latitude + "," + selectedPlace.getLocation().longitude;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, poiName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            // The chooser lets the user pick the target app. Unlike navigatePoi and saveLocation,
            // the panel stays open.
            mapInstance.getContext().startActivity(Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));

        } else if ((clickedPlace != null) && (clickedPlace.getLatitude() != null)) {

            String poiName = "Location";
            if (clickedPlace.getTitle() != null) {
                poiName = clickedPlace.getTitle();
            }

            String url = "https://maps.google.com/?q=" + clickedPlace.getLatitude() + "," + clickedPlace.getLongitude();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, poiName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));


        }
    }


    private void saveLocation() {


        if ((selectedPlace != null) && (selectedPlace.getLocation() != null)) {
            // The panel is closed before the save dialog opens, and the name and formatted address
            // are passed so the save dialog can show them.
            closeBox();
            mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude), selectedPlace.getDisplayName(), selectedPlace.getFormattedAddress());

        } else if ((clickedPlace != null) && (clickedPlace.getLatitude() != null)) {
            closeBox();
            // History entries get the same "Location" fallback title as sharing does, while a
            // suggestion's display name is passed unchanged.
            String poiName = "Location";
            if (clickedPlace.getTitle() != null) {
                poiName = clickedPlace.getTitle();
            }

            mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(clickedPlace.getLatitude(), clickedPlace.getLongitude()), poiName, clickedPlace.getAddress());


        }
    }

    private void addToHistory(Place place) {
        // Places with no name, an empty name or no location are not recorded at all.
        if ((place.getDisplayName() != null) && (!place.getDisplayName().isEmpty()) && (place.getLocation() != null)) {
            // The duplicate check and the insert both run on the database executor, so the caller
            // returns at once and the insert finishes later.
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                boolean existsInDb = false;
                List<EntityPlaceHistory> newList = mapInstance.getDatabase().daoEntityPlaceHistory().getAllPlaceHistory();
                for (EntityPlaceHistory entityPlaceHistory : newList) {
                    // A duplicate must match the title and both coordinates exactly, using double
                    // equality. The same name at slightly different coordinates is stored as a new
                    // row.
                    if (entityPlaceHistory.getTitle().equals(place.getDisplayName()) && entityPlaceHistory.getLatitude() == place.getLocation().latitude && entityPlaceHistory.getLongitude() == place.getLocation().longitude) {
                        existsInDb = true;
                    }
                }
                if (!existsInDb) {
                    EntityPlaceHistory qaPlace = new EntityPlaceHistory();
                    // The address is only set when the place has a formatted address. Otherwise
                    // the entity keeps its default.
                    if (place.getFormattedAddress() != null) {
                        qaPlace.setAddress(place.getFormattedAddress());
                    }
                    qaPlace.setTitle(place.getDisplayName());
                    qaPlace.setLatitude(place.getLocation().latitude);
                    qaPlace.setLongitude(place.getLocation().longitude);
                    mapInstance.getDatabase().daoEntityPlaceHistory().insert(qaPlace);
                }


            });

        }

    }

    /**
     * Created on first use and then reused, so every pin from this panel goes onto one map layer.
     */
    private ItemizedLayer pointPin;

    private ItemizedLayer getWaypointItemizedMarkers() {

        if (pointPin == null) {
            // The green flag is only the layer's default symbol. Each item added by addPinOnMap
            // sets its own blue flag marker.
            AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag)));
            MarkerSymbol defaultMarker = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), defaultMarker, null);
            // Registering the layer with the source manager is what makes it appear on the map.
            // That happens only once, when the layer is created.
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }


    private void addPinOnMap(String name, double lat, double lon) {
        if (item != null) {
            // The previous pin is removed and the layer updated before the new one is added, so a
            // new selection replaces the old pin instead of adding to it.
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }

        AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_blueflag)));
        MarkerSymbol flagMarker = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        // The marker's title is the place name and its description is left empty.
        item = new MarkerItem(name, "", new GeoPoint(lat, lon));
        item.setMarker(flagMarker);
        getWaypointItemizedMarkers().addItem(item);
        // update() is called after addItem so the layer redraws with the new pin.
        getWaypointItemizedMarkers().update();
    }


}
