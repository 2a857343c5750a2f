/*
 * Runs a place-search panel over the map. `show` inflates the panel and loads up to ten recent
 * searches from the database. Once more than three characters are typed, the panel swaps the
 * history list for suggestions from the Places autocomplete adapter. Picking a suggestion
 * (`click`) or a history row stores it in `selectedPlace` or `clickedPlace`; `ProcessPoiClick`
 * then drops a pin, moves the camera and fills the detail fields. The navigate, share and save
 * actions read whichever of the two is set, with `selectedPlace` taking priority. `closeBox` ends
 * one session and `destroy` detaches every listener for good.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.GooglePlaceSearch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.OpeningHours;
import com.google.android.libraries.places.api.model.Period;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TimeOfWeek;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityPlaceHistory;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Implements the autocomplete adapter's click listener, so the adapter calls back into `click`
 * with the chosen `Place`.
 */
public class GooglePlaceSearch implements GooglePlacesAutoCompleteAdapter.ClickListener {

    private final MapInstance mapInstance;

    /**
     * Non-null only while the panel is shown: `show` sets it, `closeBox` clears it, and `closeBox`
     * uses it as its guard.
     */
    View inflatedView;

    private ListView recyclerViewHistory;
    private AppCompatEditText place_input;
    private AppCompatImageView hide_keyboard_button;
    private InputMethodManager inputMethodManager;
    private AppCompatTextView instructions;
    private GooglePlaceSearchHistoryAdapter historyAdapter;
    /**
     * Starts as an empty list in `show` and is replaced on the main thread once stored history has
     * loaded.
     */
    private List<EntityPlaceHistory> historyList;

    private GooglePlacesAutoCompleteAdapter mAutoCompleteAdapter;

    private final PlacesClient placesClient;

    /**
     * Marker layer, created lazily by `getWaypointItemizedMarkers` and set back to null in
     * `closeBox` so the next pin gets a new layer.
     */
    private ItemizedLayer pointPin;

    /**
     * Makes `destroy` run at most once; `show` clears it so the instance can be shown again.
     */
    private boolean destroyed = false;

    private AppCompatTextView location_tags,location_tags2,location_tags3,location_tags4;
    private ConstraintLayout Open,Close,dialogBox,dialog_back,dialog_content,widget_details_box,share_button,save_button,call_button,website_button;
    private TextView button_1_text;
    private Space left_space;

    private AppCompatImageView minimize;

    /**
     * The one pin currently on the map; `addPinOnMap` replaces it and `closeBox` removes it.
     */
    private MarkerItem item;

    /**
     * Place chosen from the autocomplete suggestions; the actions prefer it over `clickedPlace`
     * when both are set.
     */
    private Place selectedPlace = null;
    /**
     * Row chosen from the stored history; picking a history row clears `selectedPlace` so the
     * history branch of each action runs.
     */
    private EntityPlaceHistory clickedPlace = null;

    private Handler delayedBoxTransparency = null;

    /**
     * True while the panel is collapsed to a strip by `toggleMinimize`; `show` resets it because
     * each inflate starts full size.
     */
    private boolean minimized = false;

    /**
     * Initializes the Places SDK only when it isn't already running, then makes the client that
     * the autocomplete adapter uses for its queries.
     */
    public GooglePlaceSearch(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
        if (!Places.isInitialized()) {
            Places.initializeWithNewPlacesApiEnabled(mapInstance.getContext(), "YOUR_PLACES_API_KEY");
        }
        placesClient = Places.createClient(mapInstance.getContext());
    }

    /**
     * Builds a new search panel around `lastPoint`, the point used to bias suggestions. Any panel
     * still open is closed first, and errors from that close are ignored. Without a license it
     * shows a toast and starts the purchase dialog instead of the panel.
     */
    public void show(GeoPoint lastPoint){
        if(inflatedView!=null){
            try {
                closeBox();
            }catch (Exception ignore){}
        }

        destroyed = false;
        if(!mapInstance.getLicensed()){
            Toast.makeText(mapInstance.getContext(),"Requires map plugin purchase!",Toast.LENGTH_LONG).show();
            mapInstance.getModulesController().getMap().startPurchaseDialog();
        }else {
            // The point (0.0, 0.0) is taken as no location yet; one nonzero coordinate is enough,
            // so (0.0, 5.0) still opens the panel.
            if(lastPoint.getLatitude() != 0.0 || lastPoint.getLongitude() != 0.0){
                inputMethodManager = (InputMethodManager) mapInstance.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);


                LayoutInflater layoutInflater = mapInstance.getLayoutInflater();
                // Inflated without attaching; the view joins the dialogs container only at the end
                // of this method, after every listener is wired.
                inflatedView = layoutInflater.inflate(R.layout.map_place_search, mapInstance.getDialogsContainer(), false);

                dialogBox = inflatedView.findViewById(R.id.dialog_box);
                widget_details_box = inflatedView.findViewById(R.id.widget_details_box);

                share_button = inflatedView.findViewById(R.id.share_button);

                instructions = inflatedView.findViewById(R.id.instructions);

                dialog_back = inflatedView.findViewById(R.id.dialog_back);
                dialog_content = inflatedView.findViewById(R.id.dialog_content);
                left_space = inflatedView.findViewById(R.id.left_space);

                call_button = inflatedView.findViewById(R.id.phone_button);
                website_button = inflatedView.findViewById(R.id.website_button);

                location_tags = inflatedView.findViewById(R.id.location_tags);
                location_tags2 = inflatedView.findViewById(R.id.location_tags2);
                // Views are looked up by id once here and kept in fields; the click handlers and
                // `ProcessPoiClick` use these references.
                location_tags3 = inflatedView.findViewById(R.id.location_tags4);
                location_tags4 = inflatedView.findViewById(R.id.location_tags3);

                // Calls directly when the CALL_PHONE permission is granted, otherwise opens the
                // dialer with the number filled in. Any error from the direct call also falls back
                // to the dialer. Taps do nothing while no Google place with a phone number is
                // selected.
                call_button.setOnClickListener(view -> {
                    if(selectedPlace!=null && selectedPlace.getInternationalPhoneNumber()!=null){
                        Animate.buttonPressCallback(() -> {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:"+selectedPlace.getInternationalPhoneNumber()));
                            try {
                                if (ContextCompat.checkSelfPermission(mapInstance.getContext(), Manifest.permission.CALL_PHONE) ==
                                        PackageManager.PERMISSION_GRANTED) {
                                    mapInstance.getContext().startActivity(intent);
                                }else{
                                    Intent intent1 = new Intent(Intent.ACTION_DIAL);
                                    intent1.setData(Uri.parse("tel:"+selectedPlace.getInternationalPhoneNumber()));
                                    mapInstance.getContext().startActivity(intent1);
                                }
                            } catch (Throwable t) {
                                Intent intent1 = new Intent(Intent.ACTION_DIAL);
                                intent1.setData(Uri.parse("tel:"+selectedPlace.getInternationalPhoneNumber()));
                                mapInstance.getContext().startActivity(intent1);
                            }

                        },call_button);
                    }
                });
                // Opens the place's website in whatever app handles the link; failures such as no
                // handler are ignored, and history picks never trigger it because `selectedPlace`
                // is null then.
                website_button.setOnClickListener(view -> {
                    if(selectedPlace!=null && selectedPlace.getWebsiteUri()!=null){
                        Animate.buttonPressCallback(() -> {
                            try {
                                mapInstance.getContext().startActivity(new Intent(Intent.ACTION_VIEW, selectedPlace.getWebsiteUri()));
                            }catch (Exception ignore){}

                        },website_button);
                    }
                });

                minimize = inflatedView.findViewById(R.id.minimize);
                // The toggle is posted to the main-thread handler after the press animation,
                // because it rebuilds constraint layouts.
                minimize.setOnClickListener(view -> {
                    Animate.buttonPressCallback(()->{
                        mapInstance.getMainThreadHandler().post(this::toggleMinimize);
                    },minimize);
                });

                Open = inflatedView.findViewById(R.id.button_1);
                button_1_text = inflatedView.findViewById(R.id.button_1_text);
                // Highlights this button and dims the other, using left/right drawables in
                // landscape and top/bottom ones in portrait. It then navigates to, or plans, the
                // selected place.
                Open.setOnClickListener(view -> {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    }else{
                        Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        Close.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    }
                    Animate.buttonPressCallback(()->{
                        mapInstance.getMainThreadHandler().post(this::navigatePoi);
                    },Open);
                });

                Close = inflatedView.findViewById(R.id.button_2);
                // Closes the panel and goes back to the location manager's root screen.
                Close.setOnClickListener(view -> {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        Close.setBackgroundResource(R.drawable.dialog_button_selected_right);
                    }else{
                        Open.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                        Close.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    }
                    Animate.buttonPressCallback(()->{
                        closeBox();
                        mapInstance.getLocationsManager().showLocationManagerRoot();
                    },Close);
                });

                share_button.setOnClickListener(view -> Animate.buttonPressCallback(()->{
                    mapInstance.getMainThreadHandler().post(this::sharePoi);
                },share_button));
                save_button = inflatedView.findViewById(R.id.save_button);
                save_button.setOnClickListener(view -> Animate.buttonPressCallback(()->{
                    mapInstance.getMainThreadHandler().post(this::saveLocation);
                },save_button));


                place_input = inflatedView.findViewById(R.id.place_input);
                hide_keyboard_button = inflatedView.findViewById(R.id.hide_keyboard_button);

                // Focus goes to the search field on open, so the keyboard-hide button appears
                // through the focus listener below.
                place_input.setFocusable(true);
                place_input.requestFocus();
                // Losing focus hides both the soft keyboard and the hide button, so they stay in
                // sync whichever control takes focus.
                place_input.setOnFocusChangeListener((view, b) -> {
                    if(b){
                        hide_keyboard_button.setVisibility(View.VISIBLE);
                    }else{
                        hide_keyboard_button.setVisibility(View.INVISIBLE);
                        inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                    }
                });

                place_input.setOnClickListener(view -> hide_keyboard_button.setVisibility(View.VISIBLE));

                // Moves focus to the `Open` button so the search field gives it up, then hides the
                // keyboard and the button.
                hide_keyboard_button.setOnClickListener(view -> Animate.buttonPressCallback(()->{
                    mapInstance.getMainThreadHandler().post(()->{
                        Open.setFocusable(true);
                        Open.requestFocus();
                        inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                        hide_keyboard_button.setVisibility(View.INVISIBLE);
                    });
                },hide_keyboard_button));

                // Place history list
                recyclerViewHistory = inflatedView.findViewById(R.id.poiList2);
                // Empty placeholder until the database read below finishes.
                historyList = new ArrayList<>();


                // History is read on the database executor, not the main thread. historyList is
                // reassigned in the posted main-thread block, where the adapter is built.
                // If no history exists, the instructions stay visible and the list keeps the empty
                // placeholder.
                mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                    // When more than ten entries are stored, one load deletes only the first
                    // returned entry. With 12 stored, one is deleted and 11 are shown. The list is
                    // reversed so the DAO's last entry appears first.
                    List<EntityPlaceHistory> loadedHistory = mapInstance.getDatabase().daoEntityPlaceHistory().getAllPlaceHistory();
                    if(loadedHistory!=null && !loadedHistory.isEmpty()){
                        if(loadedHistory.size() > 10){
                            mapInstance.getDatabase().daoEntityPlaceHistory().deleteById(loadedHistory.get(0).getId());
                            loadedHistory.remove(0);
                        }
                        Collections.reverse(loadedHistory);
                        // Views may only be touched on the main thread, so the adapter is created
                        // and attached inside this posted block.
                        mapInstance.getMainThreadHandler().post(()->{
                            historyList = loadedHistory;
                            instructions.setVisibility(View.GONE);
                            historyAdapter = new GooglePlaceSearchHistoryAdapter(mapInstance.getContext(),R.layout.poisearch_poi_line, historyList,mapInstance);
                            recyclerViewHistory.setAdapter(historyAdapter);
                        });
                    }
                });



                // Process history place click
                recyclerViewHistory.setOnItemClickListener((adapter, view, position, id) -> {
                    // A history pick clears `selectedPlace`, so `ProcessPoiClick` and the actions
                    // take their history branches.
                    EntityPlaceHistory historicPlace = (EntityPlaceHistory) adapter.getItemAtPosition(position);
                    if(historicPlace!=null){
                        clickedPlace = historicPlace;
                        selectedPlace = null;
                        hide_keyboard_button.setVisibility(View.INVISIBLE);
                        inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        }else{
                            Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
                        }
                        ProcessPoiClick();
                    }
                });

                // The panel opens on the history list; the suggestion list stays hidden until a
                // query is long enough.
                recyclerViewHistory.setVisibility(View.VISIBLE);
                RecyclerView recyclerView = inflatedView.findViewById(R.id.poiList);
                recyclerView.setVisibility(View.GONE);



                // Google search
                inputWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Four or more characters start a search; fewer bring back the history
                        // list. For example, "cafe" queries the adapter and "caf" shows history.
                        // The query is lowercased before filtering.
                        if (s.length() > 3) {
                            instructions.setVisibility(View.GONE);
                            recyclerViewHistory.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            searchKeywork(s.toString().toLowerCase());
                        } else{
                            recyclerViewHistory.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                };


                place_input.addTextChangedListener(inputWatcher);

                // Suggestions are biased to `lastPoint`; the adapter reports picks through `click`
                // on this object.
                mAutoCompleteAdapter = new GooglePlacesAutoCompleteAdapter(mapInstance.getContext(), placesClient, new LatLng(lastPoint.getLatitude(),lastPoint.getLongitude()),mapInstance);
                recyclerView.setLayoutManager(new LinearLayoutManager(mapInstance.getContext()));
                mAutoCompleteAdapter.setClickListener(this);
                recyclerView.setAdapter(mAutoCompleteAdapter);
                mAutoCompleteAdapter.notifyDataSetChanged();
                minimized = false;
                mapInstance.getDialogsContainer().removeView(inflatedView);
                mapInstance.getDialogsContainer().addView(inflatedView);
            }else{
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
            }
        }

        // `Open` is null only before the first successful inflate or after `destroy`. The label
        // says the place will be added to the trip planner when planner mode is on, otherwise that
        // it will be navigated to.
        if (Open != null) {
            if (mapInstance.getTripPlannerState()) {
                button_1_text.setText("Add To Planner");
            } else {
                button_1_text.setText(mapInstance.getContext().getString(R.string.map_long_press_point_navigate));
            }
        }

    }


    /**
     * Kept in a field so `closeBox` and `destroy` can detach exactly this watcher from the search
     * field.
     */
    private TextWatcher inputWatcher;
    @Override
    public void click(Place place) {
        hide_keyboard_button.setVisibility(View.INVISIBLE);
        inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
        selectedPlace = place;
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            Open.setBackgroundResource(R.drawable.dialog_button_selected_left);
        }else{
            Open.setBackgroundResource(R.drawable.dialog_button_selected_top);
        }
        ProcessPoiClick();
    }


    /**
     * Delegates to the adapter's `Filter`, which does the filtering off the main thread and
     * publishes the suggestions to the list when done.
     */
    private void searchKeywork(String query) {
        mAutoCompleteAdapter.getFilter().filter(query);
    }

    /**
     * Shows the current choice: pin, camera move, and for Google places the detail fields. A
     * Google place without a location falls through to the history branch, or does nothing if no
     * history row is set.
     */
    private void ProcessPoiClick(){
        if(selectedPlace!=null && selectedPlace.getLocation()!=null){

            addPinOnMap(selectedPlace.getDisplayName(), selectedPlace.getLocation().latitude, selectedPlace.getLocation().longitude);

            mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(selectedPlace.getLocation().latitude,selectedPlace.getLocation().longitude),false);
            if(!minimized){
                setBoxVisibility(false);
            }
            if(selectedPlace.getPlaceTypes()!=null){
                // The type list's text form loses its brackets, so a list of two types becomes
                // "TYPE_A, TYPE_B"; missing values show "-" at half opacity.
                location_tags.setText(selectedPlace.getPlaceTypes().toString().replace("[","").replace("]",""));
                location_tags.setAlpha(1.0f);
            }else{
                location_tags.setAlpha(0.5f);
                location_tags.setText("-");
            }
            // The call and website buttons are dimmed to 0.4 when the data behind them is missing;
            // their handlers also check for null before acting.
            if(selectedPlace.getInternationalPhoneNumber()!=null){
                location_tags2.setText(selectedPlace.getInternationalPhoneNumber());
                call_button.setAlpha(1.0f);
                location_tags2.setAlpha(1.0f);
            }else{
                location_tags2.setText("-");
                call_button.setAlpha(0.4f);
                location_tags2.setAlpha(0.5f);
            }
            if(selectedPlace.getRating()!=null){
                location_tags3.setText(mapInstance.getContext().getString(R.string.map_poi_search_rating)+" "+selectedPlace.getRating());
                location_tags3.setAlpha(1.0f);
            }else{
                location_tags3.setText("-");
                location_tags3.setAlpha(0.5f);
            }
            if(selectedPlace.getWebsiteUri()!=null){
                website_button.setAlpha(1f);
            }else{
                website_button.setAlpha(0.4f);
            }
            // Current opening hours are turned into an open-until, closed or no-hours line by
            // `buildOpenCloseTime`.
            if(selectedPlace.getCurrentOpeningHours()!=null){
                location_tags4.setText(buildOpenCloseTime(selectedPlace.getCurrentOpeningHours()));
                location_tags4.setAlpha(1.0f);
            }else{
                location_tags4.setText("-");
                location_tags4.setAlpha(0.5f);
            }
        }else if(clickedPlace!=null){
            addPinOnMap(clickedPlace.getTitle(), clickedPlace.getLatitude(), clickedPlace.getLongitude());

            mapInstance.getMapAnimator().animateToLocationAndPause(new GeoPoint(clickedPlace.getLatitude(),clickedPlace.getLongitude()),false);
            if(!minimized){
                setBoxVisibility(false);
            }
        }
    }

    /**
     * Acts on the current choice and then closes the panel. In trip-planner mode the point is
     * added to the planner under the place's name; otherwise a navigation choice dialog opens for
     * it. Only Google places are written to history, since history rows are already stored.
     */
    private void navigatePoi(){
        if(selectedPlace!=null){
            addToHistory(selectedPlace);
            if(mapInstance.getTripPlannerState()){
                // `requireNonNull` throws if the selected Google place has no location, so this
                // path expects a place with coordinates.
                mapInstance.getTripPlannerManager().addNewPlannerPoint(new GeoPoint(Objects.requireNonNull(selectedPlace.getLocation()).latitude,selectedPlace.getLocation().longitude),selectedPlace.getDisplayName());
            }else{
                new NavigateChoiceDialog(mapInstance,new GeoPoint(Objects.requireNonNull(selectedPlace.getLocation()).latitude,selectedPlace.getLocation().longitude));
            }
            closeBox();
        }else if(clickedPlace!=null){
            if(mapInstance.getTripPlannerState()){
                mapInstance.getTripPlannerManager().addNewPlannerPoint(new GeoPoint(clickedPlace.getLatitude(),clickedPlace.getLongitude()),clickedPlace.getTitle());
            }else{
                new NavigateChoiceDialog(mapInstance,new GeoPoint(clickedPlace.getLatitude(),clickedPlace.getLongitude()));
            }
            closeBox();
        }else{
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_location_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the place as plain text made of a maps query built from latitude and longitude, with
     * the name as the title. The title is "Location" when there is no name. Sharing a Google place
     * also records it in history.
     */
    private void sharePoi() {
        if(selectedPlace!=null && selectedPlace.getLocation()!=null){
            String sName = "Location";
            if(selectedPlace.getDisplayName()!=null){
                sName = selectedPlace.getDisplayName();
            }
            addToHistory(selectedPlace);
            String shareBody = "https://maps.google.com/?q="+ selectedPlace.getLocation().latitude +","+ selectedPlace.getLocation().longitude ;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, sName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sendIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        }else if(clickedPlace!=null && clickedPlace.getLatitude()!=null){
            String sName = "Location";
            if(clickedPlace.getTitle()!=null){
                sName = clickedPlace.getTitle();
            }
            String shareBody = "https://maps.google.com/?q="+ clickedPlace.getLatitude() +","+ clickedPlace.getLongitude() ;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TITLE, sName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sendIntent.setType("text/plain");
            mapInstance.getContext().startActivity(Intent.createChooser(sendIntent, mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        }
    }

    /**
     * Stores the choice through the "my locations" manager with its coordinates, name and address,
     * then closes the panel. A history row without a title is saved as "Location".
     */
    private void saveLocation(){
        if(selectedPlace!=null && selectedPlace.getLocation()!=null){
            mapInstance.getLocationsManager().getMyLocationsManager().saveMyLocation(new GeoPoint(selectedPlace.getLocation().latitude,selectedPlace.getLocation().longitude),selectedPlace.getDisplayName(),selectedPlace.getFormattedAddress());
            closeBox();
        }else if(clickedPlace!=null && clickedPlace.getLatitude()!=null){
            String placeName = "Location";
            if(clickedPlace.getTitle()!=null){
                placeName = clickedPlace.getTitle();
            }
            mapInstance.getLocationsManager().getMyLocationsManager().saveMyLocation(new GeoPoint(clickedPlace.getLatitude(),clickedPlace.getLongitude()),placeName,clickedPlace.getAddress());
            closeBox();
        }
    }


    /**
     * Records a Google place in history on the database executor, skipping places that lack a name
     * or location.
     */
    private void addToHistory(Place historicPlace){
        if(historicPlace.getDisplayName() != null && !historicPlace.getDisplayName().isEmpty() && historicPlace.getLocation() != null){
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                boolean sameFound = false;
                // A place counts as a duplicate only if its title matches and both coordinates are
                // exactly equal as doubles; the same name a little way off is stored as a new
                // entry.
                for(EntityPlaceHistory h: mapInstance.getDatabase().daoEntityPlaceHistory().getAllPlaceHistory()){
                    if(h.getTitle().equals(historicPlace.getDisplayName()) && h.getLatitude() == historicPlace.getLocation().latitude && h.getLongitude() == historicPlace.getLocation().longitude){
                        sameFound = true;
                    }
                }
                if(!sameFound){
                    EntityPlaceHistory poi = new EntityPlaceHistory();
                    if(historicPlace.getFormattedAddress()!=null){
                        poi.setAddress(historicPlace.getFormattedAddress());
                    }
                    poi.setTitle(historicPlace.getDisplayName());
                    poi.setLatitude(historicPlace.getLocation().latitude);
                    poi.setLongitude(historicPlace.getLocation().longitude);
                    mapInstance.getDatabase().daoEntityPlaceHistory().insert(poi);
                }
            });
        }
    }

    /********************************/
    /** MAP PIN LAYER AND LISTENER **/
    /******************************/

    private ItemizedLayer getWaypointItemizedMarkers(){
        // The layer's default symbol is a green flag, but `addPinOnMap` gives each item its own
        // blue-flag symbol. The layer is registered with the source manager once per creation.
        if(pointPin == null){
            android.graphics.Bitmap bitmapPoi = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag));
            AndroidBitmap androidBitmap = new AndroidBitmap(bitmapPoi);
            MarkerSymbol symbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            pointPin  = new SafeItemizedLayer(mapInstance.getMapView().map(),new ArrayList<>(), symbol,null);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    private void addPinOnMap(String placeName, double latitude, double longitude){
        // Only one pin is shown at a time: the previous item is removed and the layer redrawn
        // before the new one is added.
        if(item!=null){
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }
        android.graphics.Bitmap bitmapPoi = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_blueflag));
        AndroidBitmap androidBitmap = new AndroidBitmap(bitmapPoi);
        MarkerSymbol symbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

        item  = new MarkerItem(placeName, "", new GeoPoint(latitude,longitude));
        item.setMarker(symbol);
        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
        // Re-stacks the map layers after adding a pin; see `setLayersOrder` below for how this
        // layer is moved.
        mapInstance.getSourceManager().setLayersOrder();
    }

    /**
     * Removing and re-adding the layer moves it to the end of the map's layer list, so it draws
     * above the layers added before it. It does nothing while no pin layer exists.
     */
    public void setLayersOrder(){
        if(pointPin!=null){
            mapInstance.getMapView().map().layers().remove(pointPin);
            mapInstance.getMapView().map().layers().add(pointPin);
        }
    }


    /********************************/
    /** BOX ELEMENTS MINIMIZE/MAXIMIZE **/
    /******************************/

    private void toggleMinimize(){
        // Collapses or restores the panel by changing constraint weights. Each block clones the
        // current constraints of a layout, changes weights, and applies them back. Collapsing
        // hides the details and the navigate button and makes the backdrop transparent and not
        // clickable.
        if(!minimized){
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            Open.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.GONE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                // In landscape a right-space weight of 150 pushes the box to the left edge;
                // clearing the dimension ratio lets its height follow the weights.
                set.setHorizontalWeight(R.id.right_space,150);
                set.setVerticalWeight(R.id.top_space,0);
                set.setVerticalWeight(R.id.bottom_space,0);
                set.setDimensionRatio(R.id.dialog_box,"");
                set.applyTo(dialog_back);
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialog_content);
                set2.setVerticalWeight(R.id.dialog_title,8);
                set2.setVerticalWeight(R.id.appsGrid,92);
                set2.applyTo(dialog_content);
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialogBox);
                set3.setVerticalWeight(R.id.dialog_content,80);
                set3.setVerticalWeight(R.id.Buttons,15);
                set3.applyTo(dialogBox);
            }else{
                // In portrait a top-space weight of 90 against a bottom weight of 0 pushes the box
                // down to the bottom of the screen.
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space,90);
                set.setVerticalWeight(R.id.bottom_space,0);
                set.setHorizontalWeight(R.id.left_space,0);
                set.setHorizontalWeight(R.id.right_space,0);
                set.applyTo(dialog_back);
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialogBox);
                set3.setVerticalWeight(R.id.Buttons,18);
                set3.applyTo(dialogBox);
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialog_content);
                set2.setVerticalWeight(R.id.dialog_title,13);
                set2.applyTo(dialog_content);
            }




        }else{
            // Restoring brings back the darkened, clickable backdrop and the even space weights
            // that center the box.
            minimized = false;
            widget_details_box.setVisibility(View.VISIBLE);
            Open.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                left_space.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space,3);
                set.setHorizontalWeight(R.id.left_space,3);
                // Tablets get a fixed 2:1.1 box ratio with larger vertical margins; phones use
                // weights of 1 above and below.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)){
                    set.setDimensionRatio(R.id.dialog_box,"2:1.1");
                    set.setVerticalWeight(R.id.top_space,3);
                    set.setVerticalWeight(R.id.bottom_space,3);
                }else{
                    set.setVerticalWeight(R.id.top_space,1);
                    set.setVerticalWeight(R.id.bottom_space,1);
                }

                set.applyTo(dialog_back);
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialog_content);
                set2.setVerticalWeight(R.id.dialog_title,10);
                set2.setVerticalWeight(R.id.appsGrid,90);
                set2.applyTo(dialog_content);
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialogBox);
                set3.setVerticalWeight(R.id.dialog_content,80);
                set3.setVerticalWeight(R.id.Buttons,20);
                set3.applyTo(dialogBox);
            }else{
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setVerticalWeight(R.id.top_space,1);
                set.setVerticalWeight(R.id.bottom_space,1);
                set.setHorizontalWeight(R.id.left_space,1);
                set.setHorizontalWeight(R.id.right_space, 1);
                set.applyTo(dialog_back);
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialogBox);
                set3.setVerticalWeight(R.id.Buttons,20);
                set3.applyTo(dialogBox);
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialog_content);
                set2.setVerticalWeight(R.id.dialog_title, 6);
                set2.applyTo(dialog_content);
            }
        }
    }



    public void setBoxVisibility(boolean visible){
    }





    /**
     * Ends one session. It clears both selections, resets the input, removes the pin and its
     * layer, and takes the panel out of the container. Setting `inflatedView` to null makes a
     * second call a no-op. It assumes every view field was filled by the same `show`.
     */
    public void closeBox(){
        if(inflatedView!=null){
            selectedPlace= null;
            clickedPlace= null;
            mAutoCompleteAdapter.notifyDataSetChanged();
            inputMethodManager.hideSoftInputFromWindow(place_input.getWindowToken(), 0);
            // The text is cleared while the watcher is still attached, so the watcher sees an
            // empty query and switches back to the history list.
            if(place_input.length() > 0){
                Objects.requireNonNull(place_input.getText()).clear();
            }
            Open.requestFocus();
            place_input.removeTextChangedListener(inputWatcher);
            place_input.addTextChangedListener(null);
            place_input.clearFocus();
            Open.clearFocus();
            place_input.setFocusable(false);
            Open.setFocusable(false);

            // The layer reference is dropped along with the pin, so the next pin builds a new
            // layer through `getWaypointItemizedMarkers`.
            if(pointPin!=null){
                if(item!=null){
                    pointPin.removeItem(item);
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin = null;
            }
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView = null;
        }
    }

    /**
     * Final teardown, guarded so repeat calls return at once. It closes the panel, then detaches
     * listeners and adapters one at a time, each in its own try so a failure leaves the rest still
     * detached. Finally it drops the view references.
     */
    public void destroy(){
        if(destroyed) return;
        destroyed = true;

        // After deinitializing, `Places.isInitialized` reports false, so a new instance's
        // constructor initializes the SDK again.
        Places.deinitialize();

        try {
            closeBox();
        } catch (Exception ignored){
        }

        // Place search input
        try {
            if (place_input != null) {
                try {
                    place_input.setOnFocusChangeListener(null);
                } catch (Exception ignored) {
                }

                try {
                    place_input.setOnClickListener(null);
                } catch (Exception ignored) {
                }

                if (inputWatcher != null) {
                    place_input.removeTextChangedListener(inputWatcher);
                }
            }
        } catch (Exception ignored) {
        }
        inputWatcher = null;

        // Buttons
        try {
            if (Open != null) Open.setOnClickListener(null);
        } catch (Exception ignored) {
        }

        try {
            if (Close != null) Close.setOnClickListener(null);
        } catch (Exception ignored) {
        }

        try {
            if (share_button != null) share_button.setOnClickListener(null);
        } catch (Exception ignored) {
        }

        try {
            if (save_button != null) save_button.setOnClickListener(null);
        } catch (Exception ignored) {
        }

        try {
            if (hide_keyboard_button != null) hide_keyboard_button.setOnClickListener(null);
        } catch (Exception ignored) {
        }

        try {
            if (minimize != null) minimize.setOnClickListener(null);
        } catch (Exception ignored) {
        }

        // History ListView + Adapter
        try {
            if (recyclerViewHistory != null) {
                recyclerViewHistory.setOnItemClickListener(null);
                recyclerViewHistory.setAdapter(null);
            }
        } catch (Exception ignored) {
        }
        // The history list and adapter go with the view; the next `show` builds both again.
        historyAdapter = null;
        historyList = null;

        // Google autocomplete adapter + listener
        try {
            if (mAutoCompleteAdapter != null) {
                try {
                    mAutoCompleteAdapter.setClickListener(null);
                } catch (Throwable ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        mAutoCompleteAdapter = null;

        // Pin marker layer
        try {
            // Pin cleanup is repeated here in case `closeBox` failed before reaching it.
            if (pointPin != null) {
                try {
                    if (item != null) {
                        pointPin.removeItem(item);
                    }
                } catch (Exception ignored) {
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
            }
        } catch (Exception ignored) {
        }
        item = null;
        pointPin = null;

        // Drop view refs
        dialogBox = null;
        // Dropping the view references means this object no longer holds on to the inflated
        // hierarchy.
        widget_details_box = null;
        dialog_back = null;
        dialog_content = null;
        left_space = null;

        Open = null;
        Close = null;
        button_1_text = null;

        place_input = null;
        share_button = null;
        save_button = null;
        hide_keyboard_button = null;

        instructions = null;
        minimize = null;

        inflatedView = null;
        inputMethodManager = null;
    }


    /**
     * Returns a one-line opening status. It scans the periods for one with both open and close
     * dates whose span contains the current time. If one is found, the result is the "open until"
     * text plus the closing time in the device's time format; otherwise it is the closed text.
     * Missing or empty hours give the no-opening-hours text.
     */
    private String buildOpenCloseTime(OpeningHours openingHours){
        if(openingHours != null && !openingHours.getPeriods().isEmpty()){
            long currentTime = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            for(Period p : openingHours.getPeriods()){
                // Periods missing an open or close point, or a date on either point, are skipped
                // and cannot make the place count as open.
                if(p != null && p.getOpen() != null && p.getClose() != null){
                    TimeOfWeek open = p.getOpen();
                    TimeOfWeek close = p.getClose();

                    if(open.getDate() != null && close.getDate() != null){
                        Calendar openCal = Calendar.getInstance(tz);
                        openCal.set(Calendar.YEAR, open.getDate().getYear());
                        // The Places date has months counted from 1 while `Calendar` counts from
                        // 0, so month 3 becomes `Calendar.MONTH` 2.
                        openCal.set(Calendar.MONTH, (open.getDate().getMonth() - 1));
                        openCal.set(Calendar.DAY_OF_MONTH, open.getDate().getDay());

                        openCal.set(Calendar.HOUR_OF_DAY, open.getTime().getHours());
                        openCal.set(Calendar.MINUTE, open.getTime().getMinutes());
                        openCal.set(Calendar.SECOND, 0);
                        openCal.set(Calendar.MILLISECOND, 0);

                        Calendar closeCal = Calendar.getInstance(tz);
                        closeCal.set(Calendar.YEAR, close.getDate().getYear());
                        closeCal.set(Calendar.MONTH, (close.getDate().getMonth() - 1));
                        closeCal.set(Calendar.DAY_OF_MONTH, close.getDate().getDay());

                        closeCal.set(Calendar.HOUR_OF_DAY, close.getTime().getHours());
                        closeCal.set(Calendar.MINUTE, close.getTime().getMinutes());
                        closeCal.set(Calendar.SECOND, 0);
                        closeCal.set(Calendar.MILLISECOND, 0);

                        // Period ending past midnight
                        if(closeCal.before(openCal)){
                            // Example: open 22:00 and close 02:00 on the same date puts the close
                            // before the open, so one day is added to the close.
                            closeCal.add(Calendar.DAY_OF_YEAR, 1);
                        }

                        long openTime = openCal.getTimeInMillis();
                        long closeTime = closeCal.getTimeInMillis();

                        // The open moment counts as open and the close moment as closed: at
                        // exactly the closing minute this period does not match.
                        if(currentTime >= openTime && currentTime < closeTime){
                            String closeClock = DateFormat.getTimeFormat(mapInstance.getContext()).format(new Date(closeTime));
                            String untilText = mapInstance.getContext().getString(R.string.map_poi_search_open_until) + " " + closeClock;

                            return untilText;
                        }
                    }
                }
            }

            // Periods exist but none contains the current time, so the place is reported closed.
            return mapInstance.getContext().getString(R.string.map_poi_search_closed);
        }
        return mapInstance.getContext().getString(R.string.map_poi_no_opening_hours);
    }


}
