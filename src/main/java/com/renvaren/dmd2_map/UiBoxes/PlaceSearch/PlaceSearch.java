/*
 * Shows a place-search dialog over the map. When no dialog view exists, it builds one, loads
 * recent place history on the database executor, and switches between that history list and a
 * Places autocomplete list as the user types. Picking an autocomplete result sets selectedPlace,
 * and picking a history row sets clickedPlace; the navigate, share, save and pin code all check
 * selectedPlace first and fall back to clickedPlace. The pin for the chosen point lives in a
 * marker layer that is created on demand. closeBox removes that layer, detaches the view and sets
 * inflatedView to null, so the next show builds everything again.
 */
package com.renvaren.dmd2_map.UiBoxes.PlaceSearch;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Space;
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
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityPlaceHistory;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Implements the autocomplete adapter's click listener so that picking a suggestion calls
 * click(Place) on this object.
 */
public class PlaceSearch implements PlacesAutoCompleteAdapter.ClickListener {

    /**
     * The parent that the dialog view is added to in show and removed from in closeBox.
     */
    private final ViewGroup toAttachBoxes;
    /**
     * Created once in the constructor and handed to each new autocomplete adapter;
     * Places.createClient needs Places to have been initialized beforehand.
     */
    private final PlacesClient placesClient;
    private InputMethodManager inputMethodManager;
    /**
     * Open runs navigatePoi and Close runs closeBox followed by the POI search; each click swaps
     * their backgrounds to mark which one is selected, and Open also takes focus away from the
     * text input.
     */
    private ConstraintLayout Open;
    private ConstraintLayout Close;
    private AppCompatImageView hide_keyboard_button;

    private ConstraintLayout widget_details_box;
    private Space left_space;

    /**
     * Null means no dialog is built or it has been closed; show and closeBox both use this as
     * their state flag.
     */
    View inflatedView;

    private AppCompatTextView instructions;
    private AppCompatTextView poi_address;
    private AppCompatEditText place_input;
    private AppCompatImageView minimize;

    private TextWatcher inputWatcher;

    /**
     * Layer created on demand by getWaypointItemizedMarkers; closeBox sets it back to null after
     * removing it from the map.
     */
    private ItemizedLayer pointPin;
    /**
     * The one pin currently shown; addPinOnMap removes it before adding a new one, so at most one
     * pin is on the layer.
     */
    private MarkerItem item;
    private ConstraintLayout dialogBox;
    private ConstraintLayout share_button;
    private ConstraintLayout save_button;

    /**
     * Set by click(Place) from autocomplete; a history click clears it, but click(Place) leaves
     * clickedPlace alone, so the action methods must test this field first.
     */
    private Place selectedPlace=null;
    private PlacesAutoCompleteAdapter mAutoCompleteAdapter;
    ListView recyclerViewHistory;
    List<EntityPlaceHistory> historyList;
    PlaceSearchHistoryAdapter historyAdapter;
    private ConstraintLayout dialog_back;
    private ConstraintLayout dialog_content;
    /**
     * Kept so each setBoxVisibility call can cancel the pending alpha restore before it schedules
     * a new one.
     */
    private Handler delayedBoxTransparency =null;
    private EntityPlaceHistory clickedPlace =null;
    private final MapInstance mapInstance;
    /**
     * Flag read by toggleMinimize to pick a branch; show resets it to false.
     */
    private boolean minimized=false;

    /**
     * Only stores its collaborators and creates the Places client; no views are built until show.
     */
    public PlaceSearch(MapInstance mapInstance, ViewGroup toAttachBoxes) {
        this.mapInstance=mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        placesClient = Places.createClient(mapInstance.getContext());
    }


    public void show(GeoPoint location) {
        // Returns with a toast when the map instance is not licensed, before any view work
        // happens.
        if(!mapInstance.getLicensed())
        {
            Toast.makeText(mapInstance.getContext(),"Requires map plugin purchase!",Toast.LENGTH_LONG).show();
            return;
        }
        // A location of exactly (0,0) is treated as having no position fix yet, so the dialog is
        // not opened.
        if(location.getLatitude()==0 && location.getLongitude()==0) {
            Toast.makeText(mapInstance.getContext(),
                    mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet),Toast.LENGTH_SHORT).show();
            return;
        }
        // Fetched on every show; the focus listener, the keyboard button and closeBox all rely on
        // this reference.
        inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The view tree and its listeners are built only when no view exists; if show runs again
        // while the dialog is open, the existing view is just re-attached further down.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_place_search, toAttachBoxes, false);
            // A freshly built dialog starts with no selection, so the action buttons do nothing
            // until a place is picked.
            selectedPlace = null;
            clickedPlace = null;

            dialogBox = inflatedView.findViewById(R.id.dialog_box);
            widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
            share_button = inflatedView.findViewById(R.id.share_button);
            poi_address = inflatedView.findViewById(R.id.poi_phone);
            instructions = inflatedView.findViewById(R.id.instructions);
            dialog_back=inflatedView.findViewById(R.id.dialog_back);
            dialog_content=inflatedView.findViewById(R.id.dialog_content);
            left_space=inflatedView.findViewById(R.id.left_space);

            minimize = inflatedView.findViewById(R.id.minimize);
            minimize.setOnClickListener(v -> Animate.buttonPressCallback(this::toggleMinimize, minimize));
            Open = inflatedView.findViewById(R.id.button_1);
            // In landscape the buttons sit side by side and use left/right drawables, in portrait
            // top/bottom ones; after marking Open as selected, navigatePoi runs through the press
            // animation.
            Open.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                } else {
                    Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }
                Animate.buttonPressCallback(this::navigatePoi, Open);
            });
            Close = inflatedView.findViewById(R.id.button_2);
            // Marks Close as selected, closes this dialog and then toggles the POI search at
            // mapInstance.location; the zero check tests the location captured when show was
            // called.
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
                    if(location.getLatitude()==0 && location.getLongitude()==0) {
                        Toast.makeText(mapInstance.getContext(),
                                mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet),Toast.LENGTH_SHORT).show();
                    } else
                        mapInstance.getUiManager().getPoiSearch().toggle(new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude()));
                }, Close);
            });
            share_button.setOnClickListener(v -> Animate.buttonPressCallback(this::sharePoi, share_button));

            save_button=inflatedView.findViewById(R.id.save_button);
            save_button.setOnClickListener(v -> Animate.buttonPressCallback(this::saveLocation, save_button));

            place_input=inflatedView.findViewById(R.id.place_input);
            hide_keyboard_button=inflatedView.findViewById(com.renvaren.dmd2_dialogs.R.id.hide_keyboard_button);
            // The input is made focusable and given focus on each build, because closeBox turns
            // focusability off on the old view.
            place_input.setFocusable(true);
            place_input.requestFocus();
            // The hide-keyboard button is visible only while the input has focus, and losing focus
            // also hides the soft keyboard.
            place_input.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    hide_keyboard_button.setVisibility(View.VISIBLE);
                } else {
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                }
            });
            place_input.setOnClickListener(v -> hide_keyboard_button.setVisibility(View.VISIBLE));
            // Moves focus onto the Open button so the input loses focus; the soft keyboard is then
            // hidden directly as well.
            hide_keyboard_button.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                Open.setFocusable(true);
                Open.requestFocus();
                inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                hide_keyboard_button.setVisibility(View.INVISIBLE);
            }, hide_keyboard_button));

            recyclerViewHistory = inflatedView.findViewById(R.id.poiList2);
            historyList = new ArrayList<>();

            // History is read on the database executor, off the main thread, and the views are
            // updated through a post to the main-thread handler, since views may only be touched
            // there.
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {

                List<EntityPlaceHistory> loadedHistory = mapInstance.getDatabase().daoEntityPlaceHistory().getAllPlaceHistory();
                // With a null or empty history, the instructions stay visible and the history list
                // gets no adapter.
                if (loadedHistory != null && !loadedHistory.isEmpty()) {
                    // Drop the oldest entry once the history grows past ten
                    if (loadedHistory.size() > 10) {
                        // Only one row is removed per load, both from the database and from the
                        // in-memory list; a history of 13 rows shows 12 this time and shrinks by
                        // one more on each later build until it reaches 10.
                        mapInstance.getDatabase().daoEntityPlaceHistory().deleteById(loadedHistory.get(0).getId());
                        loadedHistory.remove(0);
                    }
                    // Reversed so that the row the DAO returns last is shown at the top of the
                    // list.
                    Collections.reverse(loadedHistory);

                    mapInstance.getMainThreadHandler().post(() -> {
                        // The loaded list replaces the empty placeholder on the main thread, just
                        // before the adapter is built from it.
                        historyList = loadedHistory;
                        instructions.setVisibility(View.GONE);
                        historyAdapter = new PlaceSearchHistoryAdapter(mapInstance.getContext(), R.layout.poisearch_poi_line, historyList,mapInstance);
                        recyclerViewHistory.setAdapter(historyAdapter);
                    });
                }
            });

            // A history pick clears selectedPlace so the actions use this entry, hides the
            // keyboard, dims the box briefly, marks Open as selected and then pins the place.
            recyclerViewHistory.setOnItemClickListener((parent, view, position, id) -> {
                clickedPlace = (EntityPlaceHistory) parent.getItemAtPosition(position);
                if(clickedPlace!=null) {
                    selectedPlace = null;
                    hide_keyboard_button.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                    setBoxVisibility(false);
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    else
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    ProcessPoiClick();
                }
                });

                recyclerViewHistory.setVisibility(View.VISIBLE);





            // The autocomplete list starts hidden and the history list shown; the text watcher
            // below switches between the two.
            RecyclerView recyclerView = inflatedView.findViewById(R.id.poiList);
            recyclerView.setVisibility(View.GONE);
                inputWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // With more than three characters, for example "cafe", the autocomplete list
                    // replaces history and a lower-cased query runs on every change; deleting back
                    // to "caf" shows history again without clearing the suggestions.
                    if (s.length() > 3) {
                        instructions.setVisibility(View.GONE);
                        recyclerViewHistory.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        searchKeywork(s.toString().toLowerCase());
                    }
                    else
                    {
                        recyclerViewHistory.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            place_input.addTextChangedListener(inputWatcher);

                // The adapter receives the location passed to show and reports picks back to this
                // object via setClickListener.
                mAutoCompleteAdapter = new PlacesAutoCompleteAdapter(mapInstance.getContext(), placesClient,new LatLng(location.getLatitude(),location.getLongitude()),mapInstance);
                recyclerView.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));
                mAutoCompleteAdapter.setClickListener(this);
                recyclerView.setAdapter(mAutoCompleteAdapter);
                mAutoCompleteAdapter.notifyDataSetChanged();

            }

        // The box is made invisible before it is re-attached, so it only appears through the fade
        // below.
        minimized=false;
        dialogBox.setVisibility(View.INVISIBLE);
        // Removing the view first lets addView succeed even when the view is still attached from
        // an earlier show, because addView rejects a child that already has a parent.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);

        // Posted so the fade-in starts after the view has been attached and laid out.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });

    }

    @Override
    public void click(Place place) {
        hide_keyboard_button.setVisibility(View.INVISIBLE);

        inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
        selectedPlace =place;
        setBoxVisibility(false);
        if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
        else
            Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
        ProcessPoiClick();
    }

    /**
     * Hands the text to the adapter's Filter, which filters on a worker thread and publishes
     * results on the main thread.
     */
    private void searchKeywork(String s)
    {
        mAutoCompleteAdapter.getFilter().filter(s);
    }

    /**
     * Only a false argument has an effect here: the whole view drops to half alpha at once and
     * returns to full alpha 1500 ms later; a second call within that window cancels the first
     * timer, so the 1500 ms starts again.
     */
    public void setBoxVisibility(boolean visibility)
    {
        if(delayedBoxTransparency!=null)
            delayedBoxTransparency.removeCallbacksAndMessages(null);

        if(inflatedView!=null)
        {
            if(!visibility)
            {
                inflatedView.setAlpha(0.5f);
                delayedBoxTransparency = new Handler(Looper.getMainLooper());
                delayedBoxTransparency.postDelayed(() -> {
                    // Rechecked when the timer fires because closeBox may have set the view to
                    // null in the meantime.
                    if(inflatedView!=null)
                        inflatedView.setAlpha(1f);
                }, 1500);
            }

        }

    }

    /**
     * Pins the chosen point, moves the camera there without changing the zoom, and writes the
     * distance from the current location into poi_address in miles or metric units, following the
     * preference.
     */
    private void ProcessPoiClick() {

        // An autocomplete place with no LatLng falls through to the history branch, which uses
        // clickedPlace if it is set.
        if (selectedPlace != null && selectedPlace.getLatLng() != null) {
            addPinOnMap(selectedPlace.getName(),selectedPlace.getLatLng().latitude,selectedPlace.getLatLng().longitude);
            mapInstance.getMapAnimator().animateToLocationNoZoomChange(new GeoPoint(selectedPlace.getLatLng().latitude,selectedPlace.getLatLng().longitude),false);
            // Both altitudes are passed as 0, and the distance is measured to mapInstance.location
            // at the moment of the click.
            double distance = GpxUtils.Distance(selectedPlace.getLatLng().latitude,selectedPlace.getLatLng().longitude,0,
                    mapInstance.location.getLatitude(),mapInstance.location.getLongitude(),0);
            poi_address.setText(Conversions.distanceFromMetersToString(distance,mapInstance.getPreferencesManagerMap().getUseMiles(),true));
        } else {
            if (clickedPlace != null ) {
                addPinOnMap(clickedPlace.getTitle(), clickedPlace.getLatitude(), clickedPlace.getLongitude());
                mapInstance.getMapAnimator().animateToLocationNoZoomChange(new GeoPoint(clickedPlace.getLatitude(),clickedPlace.getLongitude()),true);
                double distance = GpxUtils.Distance(clickedPlace.getLatitude(),clickedPlace.getLongitude(),0,
                        mapInstance.location.getLatitude(),mapInstance.location.getLongitude(),0);
                poi_address.setText(Conversions.distanceFromMetersToString(distance,mapInstance.getPreferencesManagerMap().getUseMiles(),true));
            }
        }
    }


    /**
     * Autocomplete picks are saved to history before navigating, history picks are not saved
     * again; closeBox runs before the navigation dialog opens and also removes the pin.
     */
    private void navigatePoi() {
        if (selectedPlace != null) {
            addToHistory(selectedPlace);
            closeBox();
            new NavigateChoiceDialog(mapInstance,new GeoPoint(selectedPlace.getLatLng().latitude,selectedPlace.getLatLng().longitude));
        } else {
            if ( clickedPlace != null ) {
                closeBox();
                new NavigateChoiceDialog(mapInstance,new GeoPoint(clickedPlace.getLatitude(),clickedPlace.getLongitude()));
            }
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent with the place name as title, "Location" when there
     * is no name, and a map query link whose query is latitude,longitude; for example 48.85 and
     * 2.35 give q=48.85,2.35.
     */
    private void sharePoi() {
        String title = "Location";

        if (selectedPlace != null && selectedPlace.getLatLng() != null) {
            String shareUrl;
            if (selectedPlace.getName() != null) {
                title = selectedPlace.getName();
            }
            // Only autocomplete picks are added to history when shared; history entries are not
            // added again.
            addToHistory(selectedPlace);
            shareUrl = "https://maps.google.com/?q=" + selectedPlace.getLatLng().latitude + "," + selectedPlace.getLatLng().longitude;
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            sharingIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(sharingIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        } else {
            if (clickedPlace != null) {
                // The latitude is a boxed value here, so a history row without coordinates is
                // skipped and nothing is shared.
                if (clickedPlace.getLatitude() != null) {
                    if (clickedPlace.getTitle() != null) {
                        title = clickedPlace.getTitle();
                    }
                    String shareUrl = "https://maps.google.com/?q=" + clickedPlace.getLatitude() + "," + clickedPlace.getLongitude();
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    sharingIntent.setType("text/plain");
                    mapInstance.getContext().startActivity(Intent.createChooser(sharingIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
                }
            }
        }
    }


    /**
     * Closes the dialog first, then opens the save dialog with the point, name and address; for
     * autocomplete picks the name is passed as it is, while history picks fall back to "Location".
     */
    private void saveLocation() {
        if (selectedPlace != null && selectedPlace.getLatLng() != null) {
            closeBox();
            mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(selectedPlace.getLatLng().latitude,selectedPlace.getLatLng().longitude),selectedPlace.getName(),selectedPlace.getAddress());
        } else {
            if (clickedPlace != null) {
                if (clickedPlace.getLatitude() != null) {
                    closeBox();
                    String title="Location";
                    if(clickedPlace.getTitle()!=null) {
                        title=clickedPlace.getTitle();
                    }
                    mapInstance.getUiManager().showSaveLocationDialog(new GeoPoint(clickedPlace.getLatitude(),clickedPlace.getLongitude()),title,clickedPlace.getAddress());
                }
            }
        }

    }

    /**
     * Needs a non-empty name and a LatLng; the duplicate check and the insert both run on the
     * database executor, so the caller returns before the row is written.
     */
    private void addToHistory(Place place) {
        if (place.getName() != null && !place.getName().isEmpty())
            if (place.getLatLng() != null) {
                mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                    boolean exists = false;
                    List<EntityPlaceHistory> list = mapInstance.getDatabase().daoEntityPlaceHistory().getAllPlaceHistory();
                    for (EntityPlaceHistory placeHistory : list) {
                        // A row counts as a duplicate only if the title and both coordinates are
                        // exactly equal; the same name with a latitude differing in the last digit
                        // is stored as a new row.
                        if (placeHistory.getTitle().equals(place.getName()) && placeHistory.getLatitude()==place.getLatLng().latitude && placeHistory.getLongitude()==place.getLatLng().longitude) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        EntityPlaceHistory history = new EntityPlaceHistory();
                        // The address is copied only when present; title and coordinates are
                        // always set.
                        if (place.getAddress() != null)
                            history.setAddress(place.getAddress());
                        history.setTitle(place.getName());
                        history.setLatitude(place.getLatLng().latitude);
                        history.setLongitude(place.getLatLng().longitude);
                        mapInstance.getDatabase().daoEntityPlaceHistory().insert(history);
                    }
                });
            }
    }


    /**
     * On first use it builds the layer with a green-flag default symbol and registers it with the
     * source manager once; after closeBox sets pointPin to null, the next pin creates and
     * registers a new layer.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if(pointPin==null) {
            AndroidBitmap bitmap2 = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),com.renvaren.gpxparser.R.drawable.gpx_pin_greenflag)));
            MarkerSymbol symbol2 = new MarkerSymbol(bitmap2, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<MarkerItem>(), symbol2, mapInstance.getUiManager());
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Each pin gets its own blue-flag symbol, which replaces the layer's default marker; update is
     * called after each change so the map redraws.
     */
    private void addPinOnMap(String title,double lat,double lon)
    {
        // The previous pin is removed first, so choosing a second place moves the pin instead of
        // adding another one.
        if(item!=null) {
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }

        AndroidBitmap bitmap1 = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_pin_blueflag)));
        MarkerSymbol symbol1 = new MarkerSymbol(bitmap1, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        item = new MarkerItem(title, "", new GeoPoint(lat,lon));
        item.setMarker(symbol1);

        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }

    /**
     * Minimizing hides the details and the Open button and clears the darkened backdrop; the
     * weights then push the box aside: in landscape the right spacer gets weight 120, in portrait
     * the top spacer gets 90 and the others 0.
     */
    private void toggleMinimize(){
        if(!minimized)
        {
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_maximize));
            minimized=true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            // While minimized the backdrop stops taking clicks and loses its darkening drawable.
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
            {
                left_space.setVisibility(View.GONE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 120);
                set.applyTo(dialog_back);
            }
            else
            {
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space, 90);
                set.setVerticalWeight(R.id.bottom_space, 0);
                set.setHorizontalWeight(R.id.left_space, 0);
                set.setHorizontalWeight(R.id.right_space, 0);
                set.applyTo(dialog_back);
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialogBox);
                // In portrait the button row and the title also get new weights, 18 and 13, to fit
                // the reduced box.
                set2.setVerticalWeight(R.id.Buttons, 18);
                set2.applyTo(dialogBox);
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialog_content);
                set3.setVerticalWeight(R.id.dialog_title, 13);
                set3.applyTo(dialog_content);
            }
        }
        else
        {
            // Restoring writes fixed weights: right spacer 3 in landscape; in portrait 1 for all
            // four spacers, 20 for the buttons and 6 for the title, whatever the layout held
            // before.
            minimize.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_gpxbox_minimize));
            minimized=false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
            {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 3);
                set.applyTo(dialog_back);
            }
            else
            {
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space, 1);
                set.setVerticalWeight(R.id.bottom_space, 1);
                set.setHorizontalWeight(R.id.left_space, 1);
                set.setHorizontalWeight(R.id.right_space, 1);
                set.applyTo(dialog_back);
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialogBox);
                set2.setVerticalWeight(R.id.Buttons, 20);
                set2.applyTo(dialogBox);
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialog_content);
                set3.setVerticalWeight(R.id.dialog_title, 6);
                set3.applyTo(dialog_content);
            }
        }

    }
    /**
     * Does nothing when no view exists; otherwise it tears down the input, the pin layer and the
     * view, then resumes following the location.
     */
    public void closeBox()
    {

        if(inflatedView!=null)
        {
            mAutoCompleteAdapter.notifyDataSetChanged();
            inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
            // The text is cleared while the watcher is still attached, so onTextChanged sees an
            // empty string and switches back to the history list before the watcher is removed.
            if(place_input.length()>0)
                Objects.requireNonNull(place_input.getText()).clear();
            Open.requestFocus();

            place_input.removeTextChangedListener(inputWatcher);
            place_input.addTextChangedListener(null);
            place_input.clearFocus();
            Open.clearFocus();
            // Focusability is turned off on the detached view; show turns it back on for the input
            // when it builds a new one.
            place_input.setFocusable(false);
            Open.setFocusable(false);


            // The item is removed and the layer taken off the map; setting pointPin to null makes
            // the next pin build a fresh layer.
            if(pointPin!=null) {
                if(item!=null){
                    pointPin.removeItem(item);
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin =null;

            }

            toAttachBoxes.removeView(inflatedView);
            // Setting this to null makes the next show inflate a new view, reload the history and
            // create a new autocomplete adapter.
            inflatedView = null;
            mapInstance.getMapControls().resumeFollowLocationStateOnly();
        }
    }

}
